/*
 * Dialog preference that edits a user name and password and stores them as one string joined by a
 * colon. onBindDialogView looks up the two fields and a checkbox and fills the fields by splitting
 * the KEY_PREF_HTTP_AUTH value at its first colon. It also tags the checkbox with the password
 * field. The checkbox listener reads that tag to switch the field between masked and visible
 * input. onClick writes user + ':' + pass only on the positive button.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;

public class InputUserPassPreference extends DialogPreference {

	//---------------------------------------------------------------------------
	// フィールド
	//---------------------------------------------------------------------------
	
    private final Context context;
    /**
     * Both fields stay null until the dialog is bound, or if the layout lacks their IDs. onClick
     * checks each one before reading it.
     */
    private TextView userText;
    private TextView passText;
    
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
	public InputUserPassPreference(Context cont, AttributeSet attrs, int defStyle) {
		super(cont, attrs, defStyle);
		
		this.context = cont;

		userText = null;
		passText = null;
		
	}

	/**
	 * コンストラクタです。
	 * 
	 * @param cont
	 * @param attrs
	 */
	public InputUserPassPreference(Context cont, AttributeSet attrs) {
		this(cont, attrs, 0);
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
		
		String user = null;
		String pass = null;

		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			
			if (userText != null) {
				user = userText.getText().toString();
			}
			
			if (passText != null) {
				pass = passText.getText().toString();
			}
			
			break;
		default:
			break;
		}

		// Persists only when the positive button was pressed and both fields were found. Two empty
		// fields store the single character ':'.
		if (user != null && pass != null) {
			String input = user+":"+pass;
			
			persistString(input);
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

		String user_pass = getSharedPreferences().getString(
			context.getString(R.string.KEY_PREF_HTTP_AUTH), null);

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

		CheckBox checkBox = (CheckBox)view.findViewById(R.id.input_user_pass_checkbox);
		userText = (TextView)view.findViewById(R.id.input_user_pass_text_user);
		passText = (TextView)view.findViewById(R.id.input_user_pass_text_pass);

		String user_pass = getSharedPreferences().getString(
			context.getString(R.string.KEY_PREF_HTTP_AUTH), null);
		
		if (user_pass != null) {
			
			// ユーザー名とパスワードに分割します(パスワード中の":"は保持します)
			String[] values = user_pass.split(":", 2);
			
			// The limit of 2 keeps later colons in the password, so 'bob:a:b' gives user 'bob' and
			// password 'a:b'. A value with no colon yields one element, and the fields keep their
			// layout text.
			if (values.length < 2) {
				values = null;
			}
			
			if (values != null) {
				
				if (userText != null) {
					userText.setText(values[0]);
				}
				
				if (passText != null) {
					passText.setText(values[1]);					
				}
				
			}
			
		}

		if (checkBox != null) {

			if (passText != null) {
				// The listener takes the password field from the checkbox's tag. If passText is
				// null the tag is left unset, the listener finds no TextView and clicks change
				// nothing.
				checkBox.setTag(passText);
			}
			
			checkBox.setOnClickListener(new CheckBoxClickListenerImpl());

		}

		super.onBindDialogView(view);

	}

	private class CheckBoxClickListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			boolean isChecked = false;
			
			TextView passText = null;
			CheckBox checkBox = null;
			
			if (v instanceof CheckBox) {
				checkBox = (CheckBox)v;
			}

			if (checkBox != null) {
				
				isChecked = checkBox.isChecked();

				Object temp = checkBox.getTag();
				if (temp instanceof TextView) {
					passText = (TextView)temp;
				}

			}

			if (passText != null) {
				
				// Checked shows the password as plain text through the visible-password variation.
				// Unchecked masks it again.
				if (isChecked) {
					passText.setInputType(InputType.TYPE_CLASS_TEXT |
										  InputType.TYPE_TEXT_VARIATION_NORMAL |
										  InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					passText.setInputType(InputType.TYPE_CLASS_TEXT |
										  InputType.TYPE_TEXT_VARIATION_NORMAL |
										  InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				
			}
			
		}
	}

}
