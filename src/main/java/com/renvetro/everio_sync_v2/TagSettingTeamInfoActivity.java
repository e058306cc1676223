/*
 * Edits one team's name and colour, or adds a new team when the intent carries no team name.
 * onCreate loads the team from TagDatabase, or gets an empty Team in add mode. It keeps the loaded
 * team in mTeamOriginal, edits a copy in mTeamCurrent, and snapshots every existing name for the
 * duplicate check. A two-row list shows the name and the colour, and each row opens a dialog that
 * writes into mTeamCurrent and into that row's Info. Save inserts or updates the team, and Delete
 * removes it; both then update matching local-team preference slots and return RESULT_OK.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.platform.data.CssColor;
import com.renvetro.everio_sync_v2.platform.database.TagDatabase;
import com.renvetro.everio_sync_v2.platform.dialog.TagTextInputDialog;
import com.renvetro.everio_sync_v2.platform.preference.IgnoreSleepPreference;
import com.renvetro.everio_sync_v2.platform.preference.TagPreferenceManager;

import java.io.IOException;
import java.util.ArrayList;

public class TagSettingTeamInfoActivity extends ListActivity {
    @SuppressWarnings("unused")
	private static final boolean D = false; // 各Activityのデバッグモードスイッチ


	private static final String TAG = "EVERIO TagSettingTeamInfoActivity";
    
    /**
     * getTeam or getTeamList creates this on first use. The Save and Delete handlers do nothing
     * while it is null.
     */
    private TagDatabase mDb;
    private TagDatabase.Team mTeamOriginal;
    private TagDatabase.Team mTeamCurrent;
    /**
     * This list is read once in onCreate and is not refreshed while the screen is open. It may be
     * null if the database read failed.
     */
    private String[] mTeamList;
    /**
     * This is true when the intent has no team name, including when there is no intent at all.
     */
    private boolean mAddMode;
    
    private TeamInfoAdapter mTeamInfoAdapter;
    
    private Button mBtDel;
    private Button mBtSave;
    
    private GridView mDlg_GvColor;
    private AlertDialog mDlg_Color;
    
    // Activityのオーバーライド関数
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_teaminfo);
        setTitle(R.string.SS302);
        
        mBtDel = (Button) findViewById(R.id.Button_Delete);
        mBtSave = (Button) findViewById(R.id.Button_Save);
        
        String teamName = null;
        boolean isRemovable = false;

        // 起動元から情報を取得
        Intent intent = getIntent();
        if (null!=intent) {
        	teamName = intent.getStringExtra(getString(R.string.KEY_EX_TAG_TEAMNAME));
        	isRemovable = intent.getBooleanExtra(getString(R.string.KEY_EX_TAG_ISREMOVABLE), false);
        }

        // In add mode mTeamOriginal.name stays whatever a new Team holds, so the duplicate check
        // compares against that.
        mAddMode = (null==teamName);

        // DBから対象データを取得します。
        mTeamOriginal = getTeam(teamName);
        // Edits go to the copy, while the original keeps the loaded name. That name is the key for
        // updateTeam and for matching the preference slots.
        mTeamCurrent = mTeamOriginal.copy();		// これは編集用のデータです
        mTeamList = getTeamList();                  // 既存のチーム名リストを取得します

        // 修正用削除ボタンの状態を変更します。追加時は無効
        mBtDel.setEnabled((!mAddMode && isRemovable));

        // 保存ボタンの状態を確認します。
        mBtSave.setEnabled(isSaveButtonEnabled());

        // ListAdapterの作成
        mTeamInfoAdapter = new TeamInfoAdapter(this);

        // ListAdapterに表示する内容をセット
        mTeamInfoAdapter.add(new Info(getString(R.string.SS301), mTeamCurrent.name, getString(R.string.SS364)));
        // Row order matters: onListItemClick, onPrepareDialog and both dialog listeners reach the
        // name at index 0 and the colour at index 1.
        mTeamInfoAdapter.add(new Info(getString(R.string.SS299), mTeamCurrent.color, getString(R.string.SS365)));

        // ListAdapterをListViewに設定
        setListAdapter(mTeamInfoAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        IgnoreSleepPreference.setKeepScreen(this);
    }
 
    public void onClick_Delete(View v) {
        if (null != mDb) {
            try {
            	mDb.deleteTeam(mTeamOriginal.name);
            	if (null != mTeamOriginal.name) {
                    // 削除チームを指定しているローカルチームがあれば、空欄にします
	                for (int i = 0; i < 2; i++) {
	                	// There are two local-team slots, 0 and 1. Each slot that names the
	                	// deleted team is cleared to null.
	                	if (mTeamOriginal.name.equals(TagPreferenceManager.getLocalTeamName(this, i))) {
	                    	TagPreferenceManager.setLocalTeamName(this, i, null);
	                	}
				    }
            	}
            	// This is reached only when no IOException was thrown. After a failure the screen
            	// stays open and no result is set.
            	setResult(RESULT_OK);
            	finish();
            } catch (IOException e) {
            	
            }
        }
    }

    
    public void onClick_Save(View v) {
        if (null != mDb) {
            try {
            	// Add mode inserts the edited team. Otherwise updateTeam gets the edited data plus
            	// the original name to find the row.
            	if (mAddMode) {
                    mDb.insertTeam(mTeamCurrent); // 新規追加

            	} else {
            		// 既存チームを更新
                    mDb.updateTeam(mTeamCurrent, mTeamOriginal.name);

	                if (null != mTeamOriginal.name) {
		                // ローカルチームがあれば更新
		                for (int i = 0; i < 2; i++) {
		                	// Slots that held the old name now follow the rename. For example, a
		                	// slot holding "Red" becomes "Blue" after Red is saved as Blue.
		                	if (mTeamOriginal.name.equals(TagPreferenceManager.getLocalTeamName(this, i))) {
		                    	TagPreferenceManager.setLocalTeamName(this, i, mTeamCurrent.name);
		                	}
	                	}
			        }
            	}
            	setResult(RESULT_OK); // コール元に成功を返す。
            	finish();
                
            } catch (IOException e) {

            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row 0 opens the name dialog and row 1 opens the colour grid.
        if (position == 0) {
            showDialog(DialogId.EDIT);
        } else if (position == 1) {
            showDialog(DialogId.COLOR);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case DialogId.EDIT: dlg = createDialogEdit(); break;
        case DialogId.COLOR: dlg = createDialogColor(); break;
        }
        return dlg;
    }

    /**
     * Only the name dialog needs refilling before each showing. The colour grid has no current
     * selection to restore.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        switch (id) {
        // The input is prefilled with the name currently shown in row 0, with no hint.
        case DialogId.EDIT:
        	((TagTextInputDialog) dlg).onPrepare(((Info) mTeamInfoAdapter.getItem(0)).text2, null);
        	break;
        }
    }

    
    // ***************************************************
    // ダイアログ
    // ***************************************************
    private interface DialogId {
        public static final int EDIT = 0;
        public static final int COLOR = 1;
    }

    
    // --------------------------------------------------------------------------------------------
    // チーム名変更ダイアログ
    // --------------------------------------------------------------------------------------------
    private Dialog createDialogEdit() {
        
    	// OKボタン押下時の処理
        TagTextInputDialog.OnDecideListener listener = new TagTextInputDialog.OnDecideListener() {

			// After a new name is entered, the Save button is checked again, because the name may
			// now be empty or a duplicate.
			@Override
			public void OnDecide(TagTextInputDialog dialog, String text, String hint) {
		        // 入力文字列をモデル(mTeamCurrent)とUIに反映
		        mTeamCurrent.name = text;
		        ((Info) mTeamInfoAdapter.getItem(0)).text2 = text;
		        mTeamInfoAdapter.notifyDataSetChanged();
		        
		        // 保存ボタンの状態を変更
		        mBtSave.setEnabled(isSaveButtonEnabled());
				
			}
            
        };

        // 表示部品(チーム名用テキスト入力ダイアログ)
        int iMaxLines = this.getResources().getInteger(R.integer.tag_max_length_teamname);
        // The second argument comes from the tag_max_length_teamname integer resource.
        TagTextInputDialog dialog = new TagTextInputDialog(this, iMaxLines);
        dialog.setTitle(R.string.SS301);
        
        // コールバックの登録
        dialog.setOnDecideListener(listener);

        return dialog;
    }

    
    // --------------------------------------------------------------------------------------------
    // チームカラー変更ダイアログ
    // --------------------------------------------------------------------------------------------
    private Dialog createDialogColor() {
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The picked item is a ColorUnit from ColorAdapter. Its CSS name becomes both the
                // model colour and the row 1 text.
                ColorUnit color = (ColorUnit) mDlg_GvColor.getItemAtPosition(position);
                
                // モデル(mTeamCurrent)とUIに反映
                mTeamCurrent.color = color.cssName;
                ((Info) mTeamInfoAdapter.getItem(1)).text2 = color.cssName;
                mTeamInfoAdapter.notifyDataSetChanged();
                
                // Dialogを閉じる
                mDlg_Color.dismiss();
            }

        };

        // The grid is built once along with the dialog. mDlg_Color keeps the dialog so the item
        // listener can dismiss it after a pick.
        mDlg_GvColor = new GridView(this);
        mDlg_GvColor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDlg_GvColor.setNumColumns(4);
        mDlg_GvColor.setVerticalSpacing(10);
        mDlg_GvColor.setHorizontalSpacing(10);

        // getView inflates its own item layout, so the layout id handed to ArrayAdapter is not
        // used to build the rows.
        ColorAdapter colorAdapter = new ColorAdapter(this, 0, getColorList());
        mDlg_GvColor.setAdapter(colorAdapter);
        mDlg_GvColor.setOnItemClickListener(listener);

        mDlg_Color = new AlertDialog.Builder(this).setTitle(R.string.SS299).setView(mDlg_GvColor).create();
        return mDlg_Color;
    }

    
    
    
    
    
    
    
    
    
    // ***************************************************
    // チーム情報を表示するListAdapterの実装
    // ***************************************************
    private static class Info {
        /**
         * text1 is the row label and text2 the current value. The hint shows in the second line
         * while text2 is empty.
         */
        String text1;
        String text2;
        String hint;

        Info(String text1, String text2, String hint) {
            this.text1 = text1;
            this.text2 = text2;
            this.hint = hint;
        }
    }

    
    // ListAdapterの実装
    private static class TeamInfoAdapter extends ArrayAdapter<Info> {
    	
        private LayoutInflater mInflater;

        public TeamInfoAdapter(Context context) {
            super(context, 0, new ArrayList<Info>());
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A recycled row is reused, and only its two texts and its hint are replaced.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = mInflater.inflate(android.R.layout.simple_list_item_2, null);
            }
            TextView tv1 = (TextView) v.findViewById(android.R.id.text1);
            TextView tv2 = (TextView) v.findViewById(android.R.id.text2);

            Info info = getItem(position);
            tv1.setText(info.text1);
            tv2.setText(info.text2);
            tv2.setHint(info.hint);

            return v;
        }
    }
    
    
    
    
    // ***************************************************
    // カラーダイアログを実現するListAdapterの実装
    // ***************************************************
    private static class ColorUnit {
        /**
         * cssName is shown and stored, textColor contrasts with the background, and drawable fills
         * the cell.
         */
        public String cssName;
        public int textColor;
        public Drawable drawable;
    }

    
    private static class ColorAdapter extends ArrayAdapter<ColorUnit> {
        private LayoutInflater mInflater;

        public ColorAdapter(Context context, int resource, ColorUnit[] objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        private static class ViewHolder {
            public LinearLayout background;
            public TextView text;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
        	ViewHolder holder;

            if (v == null) {
                v = mInflater.inflate(R.layout.tag_colorselect_item, null);

                holder = new ViewHolder();
                holder.background = (LinearLayout) v.findViewById(R.id.LinearLayout_Background);
                holder.text = (TextView) v.findViewById(R.id.TextView_Text);

                // The view holder is stored in the view's tag, so a recycled cell skips the
                // findViewById lookups.
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            ColorUnit item = getItem(position);
            // A null item leaves a recycled cell showing its previous colour.
            if (item != null) {
                holder.background.setBackgroundDrawable(null);
                holder.background.setBackgroundDrawable(item.drawable);
                holder.text.setTextColor(item.textColor);
                holder.text.setText(item.cssName);
            }

            return v;
        }
    }
    
    
    
    // 共通のユーティリティ関数
    // ---------------------------------------------------------------------------------------------
    private TagDatabase.Team getTeam(String teamName) {
        // A null name, or a failed database read, returns this empty Team instead of a stored one.
        TagDatabase.Team team = new TagDatabase.Team();
		if (mDb == null) {
			mDb = new TagDatabase(getApplicationContext());
		}
		if (null != teamName && null != mDb) {
	        try {
	            team = mDb.getTeam(teamName);
	        } catch (IOException e) {}
		}
        return team;
    }

    
    /**
     * This returns null if reading the names fails, and isContainsTeamName treats null as having
     * no names.
     */
    private String[] getTeamList() {
    	String[] teamList = null;
		if (mDb == null) {
			mDb = new TagDatabase(getApplicationContext());
		}
		if (null != mDb) {
			try {
				teamList = mDb.getTeamNames();
			} catch (IOException e) {}
		}
		return teamList;
    }

    
    private boolean isContainsTeamName(String newName) {
    	boolean bHitName = false;
    	if (null != mTeamList) {
			for (String name : mTeamList) {
				// The match uses String.equals, so "red" and "Red" count as different names.
				if (name.equals(newName)) {
					return true;
				}
			}
		}
		return bHitName;
    }
    
    
	private static ColorUnit[] getColorList() {
		String[] recommend = CssColor.getRecommendColorNames();
		ArrayList<ColorUnit> result = new ArrayList<ColorUnit>();

		for (String name : recommend) {
		    try {
		        ColorUnit color = new ColorUnit();
		        // Names that parse to 0, or that parseColor rejects with IllegalArgumentException,
		        // are left out of the grid.
		        int col = CssColor.parseColor(name);
		        if (col != 0) {
		            color.cssName = name;
		            color.drawable = CssColor.getTeamBoardBgDrawable(col, 4f);
		            // Dark colours get white text, and all other colours get black text.
		            color.textColor = CssColor.isDark(col) ? Color.WHITE : Color.BLACK;
		            result.add(color);
		        }
		    } catch (IllegalArgumentException e) {
		    }
		}

		return result.toArray(new ColorUnit[0]);
	}

	
    // 保存ボタンの有効状態を取得する。
    private boolean isSaveButtonEnabled() {
        // チーム名が空 or 既存のチーム名と重複する
        boolean bAvailable = !(
        		((null == mTeamCurrent.name) || (mTeamCurrent.name.equals("")))
        		|| ((isContainsTeamName(mTeamCurrent.name)&&!mTeamCurrent.name.equals(mTeamOriginal.name)))
    		);
		
        // Save is disabled when the name is null or empty, or when it matches an existing name
        // other than the team's own original name. For example, editing "Red" and leaving it as
        // "Red" keeps Save enabled. Adding a team named "Blue" while "Blue" already exists
        // disables it.
        return bAvailable;
    }
}
