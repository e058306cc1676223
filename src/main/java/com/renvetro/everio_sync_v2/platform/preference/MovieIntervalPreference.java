/*
 * Seek-bar setting for a video length that maps slider position to progress * add + minValue, with
 * the upper bound from video_length_max. Unlike the location interval, it has no off state or
 * callback. The mapped value is always shown as a number, and the change hook does nothing, so the
 * positive button only persists the position through the base class.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;

public class MovieIntervalPreference extends SeekBarPreference {

	//---------------------------------------------------------------------------
	// フィールド
	//---------------------------------------------------------------------------

	private TextView settingValue;
	private TextView dialogValue;

	private int max;
	private int add;
	private int minValue;

	
	//---------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------
	
	/**
	 * コンストラクタです。<br>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性
	 * @param defStyle
	 *            スタイル
	 */
	public MovieIntervalPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle,
				R.layout.movie_interval_setting,
				R.integer.video_length_max);
		
		Resources res = context.getResources();
		
		add = res.getInteger(R.integer.video_length_add);
		minValue = res.getInteger(R.integer.video_length_min_value);

	}

	/**
	 * コンストラクタです。<br>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性
	 */
	public MovieIntervalPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDialogProgressChanged() {
		
		int value = getValue();
		if (dialogValue != null) {
			
			dialogValue.setText(String.valueOf(getValue()));

		}

	}

	@Override
	protected void onPreferenceChanged() {
	}

	/**
	 * 間隔を取得します。<br>
	 */
	public int getValue() {
		return getProgress()*add + minValue;
	}

	@Override
	protected void onBindView(View view) {

		// Kept from the latest bind. The base class's notifyChanged after a commit rebinds this
		// row, so the text follows the saved position.
		settingValue = (TextView)view.findViewById(R.id.movie_interval_setting_value);

		if (settingValue != null) {
			settingValue.setText(String.valueOf(getValue()));
		}

		super.onBindView(view);

	}

	@Override
	public void onBindDialogView(View view) {

		dialogValue = (TextView) view.findViewById(R.id.movie_interval_dialog_value);
		SeekBar sv = (SeekBar) view.findViewById(R.id.movie_interval_dialog_seekbar);

		// Registered before super.onBindDialogView so the base class can attach its listener and
		// range to it.
		setDialogSeekBar(sv);

		if (dialogValue != null) {
			// Sets the text for the starting position directly, since onDialogProgressChanged
			// otherwise runs only from the seek bar's change listener.
			dialogValue.setText(String.valueOf(getValue()));
		}

		super.onBindDialogView(view);

	}
}
