/*
 * Lists every team name from TagDatabase and opens TagSettingTeamInfoActivity, either to add a
 * team with a null name or to edit the tapped one. The first two rows are passed as not removable.
 * Before launching, it records the first visible row and its pixel offset. On RESULT_OK it reloads
 * the list and scrolls back to that spot. The add button is enabled only while the number of teams
 * is below the tag_max_num_of_teams resource.
 */
package com.renvetro.everio_sync_v2;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.renvetro.everio_sync_v2.platform.database.TagDatabase;
import com.renvetro.everio_sync_v2.platform.preference.IgnoreSleepPreference;

import java.io.IOException;

//-----------------------------------------------------------------------------------------------------------------
// タグシステム用のTeam設定アクティビティ
// 
// ▼本Activityの見方
//　・基本的にどこから呼び出されるかを処理の始点とする。Activityのライフサイクルと操作部品定義はイベントドリブン
//　  なので、その場所で見つけるのが一番容易なため。なのでイベントハンドラである場合が多い。
//　・関数名が「on」で始まっているものは、各操作部品ごとのイベントハンドラごとに並んでいる。
//-----------------------------------------------------------------------------------------------------------------
public class TagSettingTeamListActivity extends ListActivity {
	private static final String TAG = "EVERIO TagSettingTeamListActivity";
	private static final boolean D = false;

	/**
	 * This code is sent by toTeamInfoActivity and checked in onActivityResult.
	 */
	private static final int REQUEST_CODE = 0;

	private TagDatabase mDb;
	private int mMaxNumOfTeams;
	/**
	 * mListPos is the first visible row, and mListPosY is that row's top offset in pixels, kept
	 * for restoring the scroll.
	 */
	private int mListPos;
	private int mListPosY;
		
	// UIパーツ
	private ImageButton mIbAdd;
	
	// ***************************************************
	// ライフサイクルイベント
	// ***************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// レイアウト設定
		setContentView(R.layout.tag_teamlist);
		setTitle(R.string.SS302);
		
		// UIパーツ取得
		mIbAdd = (ImageButton)findViewById(R.id.ImageButton_Add);
		mMaxNumOfTeams = getResources().getInteger(R.integer.tag_max_num_of_teams);

		// リスト表示
        loadList();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        IgnoreSleepPreference.setKeepScreen(this);
	}
	
	// ***************************************************
	// 各種ボタンクリックイベントハンドラ
	// ***************************************************
	public void onClick_Add(View v) {
        toTeamInfoActivity(null, false);
	}
	
	// ***************************************************
	// ListView Clickイベント
	// ***************************************************
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter is an ArrayAdapter of Strings, so each item is a team name.
		String teamName = (String) l.getAdapter().getItem(position);
		
		// 先頭2件のチームは削除不可にしています
        toTeamInfoActivity(teamName, position >= 2);
	}

	// ***************************************************
	// チーム詳細Activityの起動
	// ***************************************************
	private void toTeamInfoActivity(String teamName, boolean isRemovable) {
		// リストの表示位置を記録しておきます
		mListPos = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// With no rows on screen, the offset defaults to 0.
		mListPosY = (null != firstChild) ? firstChild.getTop() : 0;
		// 起動する
		Intent intent = new Intent(this, TagSettingTeamInfoActivity.class);
		// A null name puts TagSettingTeamInfoActivity into add mode.
		intent.putExtra(getString(R.string.KEY_EX_TAG_TEAMNAME), teamName);
		intent.putExtra(getString(R.string.KEY_EX_TAG_ISREMOVABLE), isRemovable);
        startActivityForResult(intent, REQUEST_CODE);
	}

	// チーム詳細Activityからの終了通知
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled child leaves the list and its scroll position unchanged.
		if (REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
			// リスト更新
			loadList();
			
			// リストを元の位置に戻します
			getListView().setSelectionFromTop(mListPos, mListPosY);
		}
	}
	

	// ***************************************************
	// リスト読み込み
	// ***************************************************
	private void loadList() {
		loadGeneralTeamList();
	}

	
	// ***************************************************
	// データベースアクセス部
	// ***************************************************
	private void loadGeneralTeamList() {
		String[] teamList = null;
        try {
        	// A new TagDatabase is created on each load. If the read fails, the previous adapter
        	// and add-button state stay as they were.
        	mDb = new TagDatabase(getApplicationContext());
			if (null != mDb) {
	            teamList = mDb.getTeamNames();
			}
        } catch (IOException e) {
            
        }
        if (null != teamList) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getApplicationContext(), android.R.layout.simple_list_item_1, teamList);
            setListAdapter(adapter);
            // For example, with a maximum of 10 and ten teams listed, the add button is disabled.
            mIbAdd.setEnabled(adapter.getCount() < mMaxNumOfTeams);
        }
	}

}
