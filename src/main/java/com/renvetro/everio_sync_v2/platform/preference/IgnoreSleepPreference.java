/*
 * Checkbox preference for keeping the display on. A click toggles and saves the flag.
 * setKeepScreen then reads the value from the default shared preferences and adds or clears
 * FLAG_KEEP_SCREEN_ON on the hosting Activity's window.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;

import com.renvetro.everio_sync_v2.R;

public class IgnoreSleepPreference extends CheckBoxPreference {

	private static final boolean D = false;
	private static final String TAG = "EVERIO IgnoreSleepPreference";

	public IgnoreSleepPreference(Context context) {
		super(context);
	}

	public IgnoreSleepPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IgnoreSleepPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onClick() {
		super.onClick();

		// Runs after super.onClick because setKeepScreen reads the saved flag, not isChecked().
		// getContext() must be an Activity for anything to change.
		setKeepScreen(getContext());
	}

	/**
	 * ディスプレイ常時点灯の設定状態を取得する
	 * 
	 * @return 設定状態(true:点灯する false:点灯しない)
	 */
	public static boolean getPrefsValue(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String key = context.getString(R.string.KEY_PREF_IGNORE_SLEEP);
		// An unset key reads as false, so the screen is not kept on until the box has been checked
		// once.
		return pref.getBoolean(key, false);
	}

	/**
	 * 設定に応じてスリープ禁止設定を切り替え
	 * 
	 * @param context
	 */
	public static void setKeepScreen(Context context) {
		// Any non-Activity context, such as an application context, leaves the window flags
		// untouched.
		if (context instanceof Activity) {
			Window window = ((Activity) context).getWindow();

			if (getPrefsValue(context)) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

		}

	}
}
