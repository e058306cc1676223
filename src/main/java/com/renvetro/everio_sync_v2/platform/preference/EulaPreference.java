/*
 * Dialog preference that adds only the two standard constructors and a button handler. The
 * handler's switch takes no action for the positive button or any other, so a click persists
 * nothing.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class EulaPreference extends DialogPreference {

	/**
	 * コンストラクタです。
	 * 
	 * @param cont
	 * @param attrs
	 * @param defStyle
	 */
	public EulaPreference(Context cont, AttributeSet attrs, int defStyle) {
		super(cont, attrs, defStyle);
		
	}

	/**
	 * コンストラクタです。
	 * 
	 * @param cont
	 * @param attrs
	 */
	public EulaPreference(Context cont, AttributeSet attrs) {
		this(cont, attrs, 0);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			
			break;
		default:
			break;
		}

	}



}
