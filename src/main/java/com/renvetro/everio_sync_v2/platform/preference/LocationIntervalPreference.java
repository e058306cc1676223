/*
 * Seek-bar setting for a location interval. The slider position maps to a value by progress * add
 * + minValue, both read from integer resources, and the slider's upper bound comes from
 * location_period_max. A value of zero or below is shown as OFF_STRING with the unit hidden, in
 * both the summary row and the dialog. On the positive button the base class persists the
 * position, then onPreferenceChanged passes the mapped value to the optional Callback.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;

public class LocationIntervalPreference extends SeekBarPreference {

	//---------------------------------------------------------------------------
	// コールバック
	//---------------------------------------------------------------------------

	public interface Callback {

		void onLocationIntervalChanged(int interval);

	}


    //---------------------------------------------------------------------------
    // 定数
    //---------------------------------------------------------------------------

	private final String OFF_STRING;

	//---------------------------------------------------------------------------
	// フィールド
	//---------------------------------------------------------------------------

	private TextView dialogValue;
	private TextView dialogUnit;

	private Callback callback;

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
	public LocationIntervalPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle,
				R.layout.location_interval_setting,
				R.integer.location_period_max);

		if(context != null) {

			OFF_STRING = context.getString(R.string.SS13);

		} else {

			OFF_STRING = "";
			
		}
		
		callback = null;
		
		Resources res = context.getResources();
		add = res.getInteger(R.integer.location_period_add);
		minValue = res.getInteger(R.integer.location_period_min_value);

	}

	/**
	 * コンストラクタです。<br>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性
	 */
	public LocationIntervalPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDialogProgressChanged() {
		
		// Uses the mapped value, not the raw position. For example, if add were 5 and minValue 0,
		// position 3 would show 15. Any value at or below 0 shows OFF_STRING instead.
		int value = getValue();
		if (value > 0) {
			
			if (dialogValue != null) {
				dialogValue.setText(String.valueOf(getValue()));
			}

			if (dialogUnit != null) {
				dialogUnit.setVisibility(View.VISIBLE);
			}

		} else {

			if (dialogValue != null) {
				dialogValue.setText(OFF_STRING);
			}

			if (dialogUnit != null) {
				dialogUnit.setVisibility(View.GONE);
			}

		}

	}

	@Override
	protected void onPreferenceChanged() {
		
		// Called from the base class's positive-button path after commitProgress, so the stored
		// position already matches the value passed on.
		final int value = getValue();
		if (callback != null) {

			callback.onLocationIntervalChanged(value);

		}
		
	}

	/**
	 * 間隔OFFにします。<br>
	 */
	public void setOff() {
		// Position 0 leaves getValue() at minValue. commitProgress persists it and notifyChanged
		// rebinds the summary row, but onPreferenceChanged is not called, so the callback hears
		// nothing.
		setProgress(0);
		commitProgress();
	}


	/**
	 * 間隔を取得します。<br>
	 */
	public int getValue() {
		// Reads the in-dialog position. The base class restores it to the stored one when the
		// dialog closes without the positive button.
		return getProgress()*add + minValue;
	}


	/**
	 * コールバックを設定します。<br>
	 * 
	 * @param cb コールバック
	 *           
	 */
	public void setCallback(Callback cb) {
		callback = cb;
	}

	@Override
	protected void onBindView(View view) {

		TextView settingValue = (TextView)view.findViewById(R.id.location_interval_setting_value);
		TextView settingUnit = (TextView)view.findViewById(R.id.location_interval_setting_unit);

		int value = getValue();
		if (value > 0) {

			if (settingValue != null) {
				settingValue.setText(String.valueOf(getValue()));
			}

			if (settingUnit != null) {
				settingUnit.setVisibility(View.VISIBLE);
			}

		} else {

			if (settingValue != null) {
				settingValue.setText(OFF_STRING);
			}

			if (settingUnit != null) {
				settingUnit.setVisibility(View.GONE);
			}

		}

		super.onBindView(view);

	}
	
	@Override
	public void onBindDialogView(View view) {

		dialogValue = (TextView) view.findViewById(R.id.location_interval_dialog_value);
		dialogUnit = (TextView) view.findViewById(R.id.location_interval_dialog_unit);
		SeekBar sv = (SeekBar) view.findViewById(R.id.location_interval_dialog_seekbar);
		
		// Must come before super.onBindDialogView, which attaches the listener, max and starting
		// position only to a seek bar already registered here.
		setDialogSeekBar(sv);

		// Fills the value text once for the starting position, before the user moves the slider.
		onDialogProgressChanged();

		super.onBindDialogView(view);

	}
}
