package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Base for dialog seek bar settings. curProgress tracks the slider while the dialog is open and is
 * persisted only by the positive button or commitProgress; closing the dialog otherwise restores
 * the stored value. Subclasses must call setDialogSeekBar before super.onBindDialogView.
 */
public abstract class SeekBarPreference extends DialogPreference {

	//---------------------------------------------------------------------------
	// フィールド
	//---------------------------------------------------------------------------

	private SeekBar dialogSeekBar;

	/** Maximum setting value */
	private int maxProgress;
	
	/** Current setting value */
	private int curProgress;

	
	//---------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------
	
	/**
	 * コンストラクタ<br>
	 * 
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param layout UI
	 * @param maxResId Maximum setting resources
	 */
	public SeekBarPreference(Context context, AttributeSet attrs, int layout, int maxResId) {
		
		this(context, attrs, 0, layout, maxResId);
		
	}

	/**
	 * コンストラクタ<br>
	 * 
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle スタイル
	 * @param layout UI
	 * @param maxResId Maximum setting resources
	 */
	public SeekBarPreference(Context context, AttributeSet attrs,
		int defStyle, int layout, int maxResId) {

		super(context, attrs, defStyle);

		setWidgetLayoutResource(layout);

		Resources res = context.getResources();
		
		// Upper bound of progress, read from an integer resource given by the subclass.
		maxProgress = res.getInteger(maxResId);
		curProgress = 0;

		dialogSeekBar = null;

	}


	/**
	 * 設定値をコミットします。<br>
	 */
	public void commitProgress() {
		persistInt(curProgress);
		// notifyChanged rebinds the summary view so onBindView shows the new value.
		notifyChanged();
	}

	/**
	 * 値を取得します。<br>
	 * 
	 */
	public int getProgress() {
		return curProgress;
	}

	/**
	 * 値を設定します。<br>
	 * 
	 */
	public void setProgress(int progress) {
		// Clamped only above; values below zero are kept as given.
		curProgress = (maxProgress < progress) ? maxProgress : progress;
	}

	/**
	 * UIへ値を設定します。<br>
	 * 
	 */
	protected abstract void onDialogProgressChanged();

	/**
	 * 値が変更されました。<br>
	 * 
	 */
	protected abstract void onPreferenceChanged();

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			commitProgress();
			// Listeners run after the value is persisted, so they can read the stored value.
			onPreferenceChanged();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancel, Back or a dismiss drops the slider's value: the stored one stands again.
		if (!positiveResult) {
			curProgress = getPersistedInt(curProgress);
		}
	}

	@Override
	public void onBindDialogView(View view) {

		if (dialogSeekBar != null) {

			dialogSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					setProgress(progress);
					onDialogProgressChanged();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			dialogSeekBar.setThumbOffset(10);
			// The max is set before the progress, so a stored value above the seek bar's previous
			// max is not clipped.
			dialogSeekBar.setMax(maxProgress);
			dialogSeekBar.setProgress(getProgress());

		}

		super.onBindDialogView(view);

	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		if (restoreValue) {
			
			// Falls back to 0 when nothing has been stored yet.
			curProgress = getPersistedInt(0);
			
		} else {

			// The XML default is an Integer from onGetDefaultValue and is written at once, so
			// later restores find it.
			int temp = (Integer)defaultValue;
			curProgress = temp;
			persistInt(temp);

		}

	}

	protected void setDialogSeekBar(SeekBar sb) {
		dialogSeekBar = sb;
	}

}
