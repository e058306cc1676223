/*
 * Dialog preference for editing a URL as text. When the dialog is bound, the text field is found
 * by ID and prefilled from the KEY_PREF_URL entry of this preference's shared preferences. On the
 * positive button the field's contents are persisted under this preference's key.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;

public class InputUrlPreference extends DialogPreference {

	//---------------------------------------------------------------------------
	// フィールド
	//---------------------------------------------------------------------------
	
    private final Context context;
    /**
     * Null until onBindDialogView runs. Stays null if the dialog layout lacks input_url_text.
     */
    private TextView urlText;
    
	//---------------------------------------------------------------------------
	// Preferenceの実装
	//---------------------------------------------------------------------------

	/**
	 * コンストラクタです。
	 * 
	 * @param cont
	 * @param attrs
	 * @param defStyle
	 */
	public InputUrlPreference(Context cont, AttributeSet attrs, int defStyle) {
		super(cont, attrs, defStyle);
		
		this.context = cont;

		urlText = null;
		
	}

	/**
	 * コンストラクタです。
	 * 
	 * @param cont
	 * @param attrs
	 */
	public InputUrlPreference(Context cont, AttributeSet attrs) {
		this(cont, attrs, 0);
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
		
		String url = null;

		// Only the positive button sets url. The negative button or any other leaves it null, so
		// nothing is written.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			
			if (urlText != null) {
				url = urlText.getText().toString();
			}
			
			break;
		default:
			break;
		}

		// An emptied field is still persisted, as an empty string, because only null is skipped.
		if (url != null) {
			persistString(url);
		}

    }


	/**
	 * Viewにバインドされる処理をオーバーライドします。<br>
	 * 
	 * @param view 対象ビュー
	 * 
	 */
	@Override
	protected void onBindView(View view) {

		String url = getSharedPreferences().getString(
			context.getString(R.string.KEY_PREF_URL), null);

		super.onBindView(view);

	}

	/**
	 * Viewにバインドされる処理をオーバーライドします。<br>
	 * 
	 * @param view 対象ビュー
	 * 
	 */
	@Override
	public void onBindDialogView(View view) {

		urlText = (TextView)view.findViewById(R.id.input_url_text);

		String url = getSharedPreferences().getString(
			context.getString(R.string.KEY_PREF_URL), null);

		// With no stored URL, the field keeps whatever text the layout gives it.
		if (url != null && urlText != null) {
			urlText.setText(url);
		}

		super.onBindDialogView(view);

	}

}
