/*
 * A single-line text entry dialog. The constructor builds the input filters: printable ASCII only,
 * plus a length limit when maxLength is positive. onPrepare, run once the views exist, fills the
 * field with the text, hint, input type and filters. OK passes the dialog, the typed text and the
 * hint to OnDecideListener. setInputType and setFilters can be called before or after onPrepare:
 * they store the value and apply it at once only if the field has already been found.
 */
package com.renvetro.everio_sync_v2.platform.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.renvetro.everio_sync_v2.R;

public class TagTextInputDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    private static final boolean D = false;
    private static final String  TAG = "EVERIO " + TagTextInputDialog.class.getSimpleName();

    private EditText        mEtInput;
    private OnDecideListener mDecideListener;
    /**
     * The visible password variation shows the typed characters as they are.
     */
    private int             mInputType = InputType.TYPE_CLASS_TEXT |
                                         InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; // デフォルトは表示されるパスワード形式の入力
    private InputFilter[]   mFilters;

    // インターフェイス定義
    public interface OnDecideListener 
    {
        /**
         * The hint is the defStr given to onPrepare, returned as it stands.
         */
        void OnDecide(TagTextInputDialog dialog, String text, String hint);
    }

    // コンストラクタ [public]
    public TagTextInputDialog(Context context, int maxLength)
    {
        super(context);

        // 最大文字数の指定
        if (maxLength > 0)
        {
            mFilters = new InputFilter[] {new AsciiFilter(),
                                          new InputFilter.LengthFilter(maxLength)};
        }
        else{
            mFilters = new InputFilter[] {new AsciiFilter()};
        }

        // Dialogのレイアウトを読み込む。
        LayoutInflater inflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setView(inflater.inflate(R.layout.tag_dlg_textinput, null));
        setIcon(0);

        String ok  = (String)getContext().getText(R.string.SS16);
        String can = (String)getContext().getText(R.string.SS17);

        // OKボタン
        setButton(AlertDialog.BUTTON_POSITIVE, ok, this);
        // CANCELボタン
        setButton(AlertDialog.BUTTON_NEGATIVE, can, (DialogInterface.OnClickListener)null);
    }

    /**
     * orgStr becomes the editable text and defStr the hint. The stored input type and filters are
     * applied here because the field did not exist earlier.
     */
    public void onPrepare(String orgStr, String defStr)
    {
        mEtInput    = (EditText)findViewById(R.id.EditText_InputText);

        mEtInput.setText(orgStr);
        mEtInput.setHint(defStr);
        mEtInput.setInputType(mInputType);
        mEtInput.setFilters(mFilters);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only OK is routed here, since Cancel was given a null listener.
        if (which == AlertDialog.BUTTON_POSITIVE)
        {
            String orgStr = null;
            if (mEtInput.getText() != null) orgStr = mEtInput.getText().toString();
            String defStr = null;
            if (mEtInput.getHint() != null) defStr = mEtInput.getHint().toString();
            if (mDecideListener != null) mDecideListener.OnDecide(this, orgStr, defStr);
        }
    }

    public void setOnDecideListener(OnDecideListener listener)
    {
        mDecideListener = listener;
    }

    public void setInputType(int inputType)
    {
        mInputType = inputType;
        if (mEtInput != null)
            mEtInput.setInputType(mInputType);
    }

    public void setFilters(InputFilter[] filters)
    {
        // A null argument becomes an empty array, which removes all filtering, the ASCII filter
        // included.
        if (filters == null)
        {
            mFilters = new InputFilter[0];
        }
        else{
            mFilters = filters;
        }

        if (mEtInput != null)
            mEtInput.setFilters(mFilters);
    }

    /**
     * Rejects a whole inserted chunk if any character in it falls outside printable ASCII (space
     * through tilde). For example, typing "a" is kept, while pasting "abc" followed by an accented
     * letter inserts nothing.
     */
    private static class AsciiFilter implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend)
        {
            CharSequence ret;
            // The pattern is tested against the entire source text, not only the start..end range.
            String regex = "^[\\x20-\\x7E]+$";
            // 表示可能なASCII文字以外を含む入力は受け付けない
            if(source.toString().matches(regex) == false)
            {
                // Returning "" drops the input. A deletion passes an empty source, which fails the
                // one-or-more pattern, but "" is the same empty replacement, so deleting still
                // works.
                ret = "";
            }
            else{
                ret = source;
            }
            return ret;
        }
    }
}
