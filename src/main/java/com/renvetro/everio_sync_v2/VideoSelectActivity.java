/*
 * Segment list for one video: the duration is cut into consecutive segments of trimingLength
 * seconds, taken from a saved setting, and the user checks the ones to download. The list is built
 * from the intent extras and is kept across configuration changes through
 * onRetainNonConfigurationInstance, so checks survive a rotation. Each change of checks updates
 * the footer count and the button states through countChecks. After confirmation, the transfer
 * button sends all checked segments to DownloadActivity as parallel arrays and closes this screen.
 * The manual button, enabled only when nothing is checked, opens VideoManualActivity, and an OK
 * result from it closes this list too.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.platform.widget.VideoSelectAdapter;
import com.renvetro.everio_sync_v2.platform.widget.VideoSelectAdapter.Item;

import java.util.ArrayList;

public class VideoSelectActivity extends CustomListActivity
{
	private static final String TAG = "EVERIO " + VideoSelectActivity.class.getSimpleName();
    private static final boolean D = false;

	private static final int REQCODE_MANUAL = 1;

	private interface DialogId
	{
		public static final int TRANS = 1;
	}

	public static final String BASE = VideoSelectActivity.class.getName();
	public static final String KEY_INDEX = BASE + "key_index";
	public static final String KEY_DATE = BASE + "key_date";
	public static final String KEY_DURATION = BASE + "key_duration";
	public static final String KEY_FILETYPE = BASE + "key_filetype";

	private String date;
	private int index;
	private int duration;
	private int filetype;
	/**
	 * Segment length in seconds, built with the same step formula as the length seek bar in
	 * VideoManualActivity: setting * add + minValue.
	 */
	private int trimingLength;

	private VideoSelectAdapter adapter;

    private TextView tvAllNum;
    private TextView tvCheckedNum;
    private ImageButton ibTrans;
    private ImageButton ibManual;


	@Override
	public int getContentViewId()
	{
		return R.layout.video_select;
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

		Resources res = getResources();
		int add = res.getInteger(R.integer.video_length_add);
		int minValue = res.getInteger(R.integer.video_length_min_value);

		Intent intent = getIntent();

		index = intent.getIntExtra(KEY_INDEX, -1);
		duration = intent.getIntExtra(KEY_DURATION, -1);
		date = intent.getStringExtra(KEY_DATE);
		filetype = intent.getIntExtra(KEY_FILETYPE, MainService.DOWNLOAD_FILETYPE_VIDEO);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A missing setting reads as 0, so the segment length falls back to minValue.
		int trimingPoint = prefs.getInt(getString(R.string.KEY_PREF_MOV_DURATION), 0);
		trimingLength = trimingPoint * add + minValue;

		// 各GUIオブジェクトの取得
        tvCheckedNum = (TextView)findViewById(R.id.index_trans_footer_devidee);
        tvAllNum = (TextView)findViewById(R.id.index_trans_footer_devider);
        ibTrans = (ImageButton)findViewById(R.id.index_trans_footer_ibtn_trans);
        ibManual = (ImageButton)findViewById(R.id.header_index_btn_manual);

		// リスト要素表示
		VideSelectSaveData lastConf = (VideSelectSaveData) getLastNonConfigurationInstance();
		ArrayList<Item> list;
		if (lastConf != null && lastConf.list != null)
		{
			list = lastConf.list;
		}
		else
		{
			list = new ArrayList<VideoSelectAdapter.Item>();
			// Ceiling division: duration 250 with segments of 100 gives 3 items, 0-100, 100-200
			// and 200-250, with the last one cut at the video end.
			int listCount = (duration + trimingLength -1) / trimingLength;
			for (int i = 0; i < listCount; i++)
			{
				int startTime = trimingLength * i;
				int endTime = trimingLength * (i + 1);
				if (duration < endTime)
				{
					endTime = duration;
				}
				list.add(new VideoSelectAdapter.Item(startTime, endTime, false));
			}
		}

		adapter = new VideoSelectAdapter(getApplicationContext(), list);
        // アダプタの設定
        setListAdapter(adapter);

        if (tvAllNum != null)
        {
	        // The total count does not change after the list is built, so it is set only here;
	        // countChecks keeps the checked count up to date.
	        tvAllNum.setText(Integer.toString(adapter.getCount()));
        }

		countChecks();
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
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DialogId.TRANS:
			dialog = getDialogTrans();
			break;
		}
		return dialog;
	}

	@Override
	protected void actionServiceConnected()
	{

	}

	@Override
	public void actionServiceDisconnected()
	{

	}

	private Dialog getDialogTrans()
	{
		// The dialog is not cancelable, so it closes only through its two buttons.
		Dialog ret = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(R.string.SS344)
				.setPositiveButton(R.string.SS49, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface d, int which)
						{
                            // multiTransefer already calls finish(); the checks are cleared on the
                            // adapter afterwards.
                            multiTransefer();
                            adapter.setAllChecked(false);
                            adapter.notifyDataSetChanged();
						}
					})
				.setNegativeButton(R.string.SS17, null)
				.create();
		return ret;
	}


	  @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			switch (requestCode)
			{
			case REQCODE_MANUAL:
				if (RESULT_OK == resultCode)
				{
					// マニュアル画面が終了したら一覧も閉じる
					finish();
				}
				break;
			}
		}

		public void onClickBack(View v)
		{
			super.onBackPressed();
		}

	public void onClickManual(View v)
	{
		Intent intent = new Intent(getApplicationContext(), VideoManualActivity.class);
        intent.putExtra(VideoManualActivity.KEY_DATE, date);
        intent.putExtra(VideoManualActivity.KEY_INDEX, index);
        intent.putExtra(VideoManualActivity.KEY_DURATION, duration);
        intent.putExtra(VideoManualActivity.KEY_FILETYPE, filetype);
        startActivityForResult(intent, REQCODE_MANUAL);
	}
	/**
	 * 複数ダウンロードを行う。
	 */
	private void multiTransefer()
	{
		// ダウンロードファイルをアクティビティに格納していく
		if (adapter != null) {

			// Arrays are sized by the checked count and filled in list order, so entry i of every
			// array describes the same segment.
			int checkedCount = adapter.getCheckedCount();
			int[] startpoints = new int[checkedCount];

			// チェックが入っているリストから情報取得
			int listIndex = 0;
			for (int i = 0; i < adapter.getCount(); i++)
			{
				Item item = adapter.getItem(i);
				if (item.checked) {
					startpoints[listIndex] = item.startTime;
					listIndex++;
				}
			}

			int[] indexes = new int[checkedCount];
			// All segments come from one video, so index and filetype are the same in every entry.
			for (int i = 0; i < indexes.length; i++)
			{
				indexes[i] = index;
			}
			int[] durations = new int[checkedCount];
			for (int i = 0; i < durations.length; i++)
			{
				// Every entry gets trimingLength, but the last segment only runs to the video end,
				// as its item's endTime does.
				durations[i] = Math.min(trimingLength, duration - startpoints[i]);
			}
			int[] filetypes = new int[checkedCount];
			for (int i = 0; i < filetypes.length; i++)
			{
				filetypes[i] = filetype;
			}

			Intent intent = new Intent( getApplicationContext(), DownloadActivity.class);

	        intent.putExtra(DownloadActivity.KEY_NUM_OF_TRANSFERFILES, checkedCount);		// 転送予定ファイル数
	        intent.putExtra(DownloadActivity.KEY_INDEX_LIST, indexes);		// 転送予定ファイルIndex
	        intent.putExtra(DownloadActivity.KEY_START_POINT_LIST, startpoints);		// 転送予定ファイル開始時間
	        intent.putExtra(DownloadActivity.KEY_DURATION_LIST, durations);		// 転送予定ファイル長さ
	        intent.putExtra(DownloadActivity.KEY_FILETYPE_LIST, filetypes);		// 転送予定ファイルFiletype
	        startActivity(intent);
	        finish();
		}
	}

	/**
	 * 「All」が押された時にイベント
	 * @param v
	 */
	public void onClickAll(View v)
	{
		// All works as a toggle: when every item is checked it clears them all, otherwise it
		// checks them all, even when only some were checked. An empty list counts as all checked.
		boolean allChecked = adapter.getCount() == adapter.getCheckedCount();

        // チェック状態を変更
        adapter.setAllChecked(!allChecked);
        // リストの表示更新
        adapter.notifyDataSetChanged();

        // 数え直し
        countChecks();
	}

	/**
	 * Transボタンが押された時の処理。
	 */
    public void onClickTrans(View v)
    {
        // 転送確認ダイアログの表示
        showDialog(DialogId.TRANS);
    }

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        if(null != adapter)
        {
            Item item = adapter.getItem(position);
            // The item is changed in place; notifyDataSetChanged only redraws the list.
            item.checked = ! item.checked;
            adapter.notifyDataSetChanged();

            countChecks();
        }
    }

	/**
	 * 選択したアイテム数を更新する。
	 */
	private void countChecks()
	{
        int checkCount = adapter.getCheckedCount();
        if(null != tvCheckedNum)
        {
            tvCheckedNum.setText(String.valueOf(checkCount));
        }
        if (ibTrans != null)
        {
        	// Transfer needs at least one checked segment, while manual trimming is enabled only
        	// when none is checked, so the two buttons are never enabled at the same time.
        	ibTrans.setEnabled(1 <= checkCount);
        }
        if (ibManual != null)
        {
        	ibManual.setEnabled(checkCount > 0 ? false : true);
        }
	}

	/**
	 * Holder carried through a configuration change. It keeps only the item list, because onCreate
	 * reads everything else again from the intent and preferences.
	 */
	private class VideSelectSaveData
	{
		public ArrayList<Item> list;

		public VideSelectSaveData(ArrayList<Item> list)
		{
			this.list = list;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		Object obj;
		// With no adapter nothing is retained, and onCreate then builds a fresh list with nothing
		// checked.
		if (adapter != null)
		{
			obj = new VideSelectSaveData(adapter.getArrayList());
		}
		else
		{
			obj = null;
		}
		return obj;
	}
}
