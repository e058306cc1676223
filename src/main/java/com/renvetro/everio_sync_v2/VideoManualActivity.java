/*
 * Manual trim screen: the user picks a start time on a 24-hour TimePicker and a clip length on a
 * SeekBar, and download sends a single clip request to DownloadActivity. The video's index, date,
 * duration in seconds and file type arrive as intent extras. The duration is split into hourMax
 * and minuteMax so the picker can be clamped to the end of the video. On download the start and
 * length are shifted to fit inside the video, the result is set to OK, and this screen finishes.
 */
package com.renvetro.everio_sync_v2;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

public class VideoManualActivity extends CustomActivity
{
	private static final String TAG = "EVERIO " + VideoManualActivity.class.getSimpleName();
    private static final boolean D = false;

	private static final int INIT_HOUR = 0;
	private static final int INIT_MINUTE = 0;
	private static final int INIT_LENGTH = 0;

	public static final String BASE = VideoManualActivity.class.getName();
	public static final String KEY_DATE = BASE + "key_date";
	public static final String KEY_DURATION = BASE + "key_duration";
	public static final String KEY_INDEX = BASE + "key_index";
	public static final String KEY_FILETYPE = BASE + "key_filetype";


	private String date;
	private int index;
	private int duration;
	private int filetype;
	private TextView startPointTextView;
	private TextView lengthTextView;
	/**
	 * Hour and minute parts of duration, used as the latest start the picker may hold.
	 */
	private int hourMax;
	private int minuteMax;
	private int lengthMax;
	private int lengthAdd;
	private int lengthMinValue;
	/**
	 * Chosen start and clip length in seconds; onClickDownload adjusts both before sending them.
	 */
	private int startPoint;
	private int lengthValue;


	@Override
	public int getContentViewId()
	{
		return R.layout.video_manual;
	}

	// アクティビティ非終了の背景View
	@Override
	public View getBackgroundView()
	{
		return null;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		clearTitleImage();

		Intent intent = getIntent();

		index = intent.getIntExtra(KEY_INDEX, -1);
		date = intent.getStringExtra(KEY_DATE);
		// A missing extra gives -1, and then hourMax and minuteMax both come out as 0.
		duration = intent.getIntExtra(KEY_DURATION, -1);
        filetype = intent.getIntExtra(KEY_FILETYPE, MainService.DOWNLOAD_FILETYPE_VIDEO);

        // Example: duration 5000 gives hourMax 1 and minuteMax 23, because 5000 % 3600 = 1400 and
        // 1400 / 60 = 23; the leftover 20 seconds are dropped.
        hourMax = duration / 3600;
        minuteMax = (duration % 3600) / 60;

        if (date != null)
        {
    		setTitleText(date);
        }
        else
        {
        	setTitleText(R.string.SS12);
        }


		startPointTextView = (TextView) findViewById(R.id.video_manual_text_start_point);
		lengthTextView = (TextView) findViewById(R.id.video_manual_text_length);


        Resources res = getResources();
        lengthMax = res.getInteger(R.integer.video_length_max);
        lengthAdd = res.getInteger(R.integer.video_length_add);
        lengthMinValue = res.getInteger(R.integer.video_length_min_value);


        // With INIT_LENGTH at 0, the starting length is just lengthMinValue, which matches seek
        // bar progress 0.
        lengthValue = INIT_LENGTH * lengthAdd + lengthMinValue;
        startPoint = INIT_HOUR * 3600 + INIT_MINUTE * 60;

		TimePicker timePicker = (TimePicker) findViewById(R.id.video_manual_time_picker);
		if (timePicker != null)
		{
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(INIT_HOUR);
			timePicker.setCurrentMinute(INIT_MINUTE);
			// Blocking descendant focus keeps the picker's inner fields from taking focus.
			timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			timePicker.setOnTimeChangedListener(new OnTimeChangedListenerImpl());
		}

		SeekBar seekBar = (SeekBar) findViewById(R.id.video_manual_seek_bar);
		if (seekBar != null)
		{
			// The listener is attached last, so setting the progress and max here cannot overwrite
			// lengthValue.
			seekBar.setProgress(INIT_LENGTH);
			// The bar runs from 0 to lengthMax steps, so the longest clip is lengthMax * lengthAdd
			// + lengthMinValue.
			seekBar.setMax(lengthMax);
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImpl());
		}

        setLengthTextView(lengthValue);
        setStartPointTextView(INIT_HOUR, INIT_MINUTE);
    }

    @Override
	public void onDestroy()
	{
		super.onDestroy();
	}

    @Override
	public void onResume()
	{
		super.onResume();

	}

    @Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void actionServiceConnected()
	{

	}

	@Override
	public void actionServiceDisconnected()
	{

	}

	public void onClickBack(View v)
	{
		super.onBackPressed();
	}

	public void onClickDownload(View v)
	{
		Intent intent = new Intent( getApplicationContext(), DownloadActivity.class);

		// Example with duration 600: a length of 900 becomes 600 starting at 0; a start of 500
		// with a length of 300 would end at 800, so the start moves back to 300.
		if (lengthValue > duration)
		{
			lengthValue = duration;
			startPoint = 0;
		}
		else
		{
			int endPoint = startPoint + lengthValue;
			if (endPoint > duration)
			{
				startPoint = duration - lengthValue;
			}
		}

		int numOfTransFerfiles = 1;
		int[] indexes = {index};
		int[] startPoints = {startPoint};
		// This local array shadows the duration field and carries the clip length, not the video
		// length.
		int[] duration = {lengthValue};
		int[] filetypes = {filetype};

        intent.putExtra(DownloadActivity.KEY_NUM_OF_TRANSFERFILES, numOfTransFerfiles);		// 転送予定ファイル数
        intent.putExtra(DownloadActivity.KEY_INDEX_LIST, indexes);		// 転送予定ファイルIndex
        intent.putExtra(DownloadActivity.KEY_FILETYPE_LIST, filetypes);		// 転送予定ファイルFiletype
        intent.putExtra(DownloadActivity.KEY_DURATION_LIST, duration);		// 転送予定ファイル長さ
        intent.putExtra(DownloadActivity.KEY_START_POINT_LIST, startPoints);		// 転送予定ファイル開始時間
        startActivity(intent);
        // VideoSelectActivity closes itself when it receives this OK result, so both screens are
        // left together.
        setResult(RESULT_OK);
        finish();
	}

	private void setStartPointTextView(int hour, int minute)
	{
		// 表示用テキストビューをセットする
		if (startPointTextView != null)
		{
			StringBuilder builder = new StringBuilder();
			// Example: hour 1 and minute 5 are shown as 01h05m.
			builder.append(String.format("%1$02d", hour));
			builder.append("h");
			builder.append(String.format("%1$02d", minute));
			builder.append("m");
			startPointTextView.setText(builder.toString());
		}
	}

	private void setLengthTextView(int length)
	{
		// 表示用テキストビューをセットする
		if (lengthTextView != null)
		{
			lengthTextView.setText(String.valueOf(length));
		}
	}

	private class OnTimeChangedListenerImpl implements TimePicker.OnTimeChangedListener
	{
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			// Past the video end, only one picker field is reset per call, but the stored start is
			// clamped to hourMax:minuteMax either way. Example: duration 5000 (1h23m) and a pick
			// of 2h10m resets the minutes to 23 and records 01h23m.
			int point = hourOfDay * 3600 + minute * 60;
			if (point > duration)
			{
				if (minute != minuteMax)
				{
					// 下二桁、分だけ更新
					view.setCurrentMinute(minuteMax);
				}
				else
				{
					// 上二桁、時だけ更新
					view.setCurrentHour(hourMax);
				}
				minute = minuteMax;
				hourOfDay = hourMax;
			}
			startPoint = hourOfDay * 3600 + minute * 60;

			setStartPointTextView(hourOfDay, minute);
		}
	}

	private class OnSeekBarChangeListenerImpl implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar view, int progress, boolean fromUser)
		{
			// Progress is counted in steps; for example, with a step of 10 and a minimum of 10,
			// progress 3 gives a length of 40.
			lengthValue = progress * lengthAdd + lengthMinValue;
			setLengthTextView(lengthValue);
		}

		@Override
		public void onStartTrackingTouch(SeekBar view)
		{
			// なにもしない
		}

		@Override
		public void onStopTrackingTouch(SeekBar view)
		{
			// なにもしない
		}
	}
}
