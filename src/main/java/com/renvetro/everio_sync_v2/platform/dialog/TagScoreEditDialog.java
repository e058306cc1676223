/*
 * A dialog for editing the scores of two named teams. The constructor inflates the layout and sets
 * OK and Cancel. onPrepare then finds the views by id and fills them, so it must run once the
 * dialog's views exist. On OK both fields are parsed and passed to OnDecideListener, with a blank
 * or invalid entry falling back to the score given in onPrepare. show also posts a request to
 * raise the soft keyboard on the first score field.
 */
package com.renvetro.everio_sync_v2.platform.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;

public class TagScoreEditDialog extends AlertDialog
{
    private static final boolean D = false;
    private static final String  TAG = "EVERIO " + TagScoreEditDialog.class.getSimpleName();

    private TextView[]      mTvTeam;
    private EditText[]      mEtScore;
    /**
     * The scores given to onPrepare, used by getInt when a field cannot be parsed.
     */
    private int             mOriginalScore0;
    private int             mOriginalScore1;

    /**
     * Bound to the looper of the thread that constructs the dialog, so the keyboard request runs
     * on that thread after show returns.
     */
    private Handler         mHandler = new Handler();

    private OnDecideListener mDecideListener;

    // インターフェイス定義
    public interface OnDecideListener 
    {
        /**
         * The scores arrive in the same team order as in onPrepare.
         */
        void OnDecide(int score0, int score1);
    }

    // コンストラクタ [public]
    public TagScoreEditDialog(Context context)
    {
        super(context);

        // Dialogのレイアウトを読み込む。
        LayoutInflater inflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setView(inflater.inflate(R.layout.tag_dlg_scoreedit, null));
        
        setIcon(0);
        setTitle(R.string.SS311);

        String ok  = (String)getContext().getText(R.string.SS322);
        String can = (String)getContext().getText(R.string.SS17);

        // OKボタン
        setButton(AlertDialog.BUTTON_POSITIVE, ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // For example, with an original score of 3, an empty field gives 3 and
                        // "12" gives 12.
                        int score0 = getInt(mEtScore[0], mOriginalScore0);
                        int score1 = getInt(mEtScore[1], mOriginalScore1);
                        if (mDecideListener != null) mDecideListener.OnDecide(score0, score1);
                    }
                }
        );
        // CANCELボタン
        setButton(AlertDialog.BUTTON_NEGATIVE, can, (OnClickListener)null);
    }

    public void onPrepare(String teamName0, int score0, String teamName1, int score1)
    {
        mOriginalScore0 = score0;
        mOriginalScore1 = score1;
        mTvTeam     = new TextView[2];
        mTvTeam[0]  = (TextView)findViewById(R.id.TextView_TeamName00);
        mTvTeam[1]  = (TextView)findViewById(R.id.TextView_TeamName01);
        mEtScore    = new EditText[2];
        mEtScore[0] = (EditText)findViewById(R.id.EditText_Score00);
        mEtScore[1] = (EditText)findViewById(R.id.EditText_Score01);

        mTvTeam[0].setText(teamName0);
        mTvTeam[1].setText(teamName1);

        mEtScore[0].setText(String.valueOf(score0));
        mEtScore[1].setText(String.valueOf(score1));

        // デフォルトのフォーカスは0とする
        mEtScore[0].requestFocus();
        // デフォルトのフォーカス0では文字列全選択
        mEtScore[0].selectAll();

        // Shared by both fields, so whichever field gains focus has its whole text selected.
        View.OnFocusChangeListener focusChangelistener = new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    EditText et = (EditText)v;
                    et.selectAll();
                }
            }
        };
        mEtScore[0].setOnFocusChangeListener(focusChangelistener);
        mEtScore[1].setOnFocusChangeListener(focusChangelistener);
    }

    public void setOnDecideListener(OnDecideListener listener)
    {
        mDecideListener = listener;
    }

    @Override
    public void show()
    {
        super.show();

        // ソフトキーボードを表示させる
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(mEtScore[0], 0);
            }
        });
    }

    /**
     * Returns the field's value, or defVal when the text fails to parse. Integer.valueOf accepts a
     * sign, so "-2" gives -2, while "" or an out-of-range value such as "99999999999" gives
     * defVal. A null field or null text is also caught and gives defVal.
     */
    private int getInt(EditText et, int defVal)
    {
        int ret = defVal;
        try
        {
            ret = Integer.valueOf(et.getText().toString());
        }
        catch (NullPointerException e){}
        catch (NumberFormatException e){}
        return ret;
    }
}
