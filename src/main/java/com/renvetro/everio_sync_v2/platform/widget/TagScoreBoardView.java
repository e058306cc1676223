/*
 * Drives a sports scoreboard screen that relays the user's scoring, marker, game start/end and
 * undo actions to a TagActionHandler running on its own background looper. It then redraws from
 * the TagStatus that handler reports back. Status, tagging and error callbacks arrive off the UI
 * thread and are posted through mHandler, so mState and every widget change happen on the thread
 * that built the view. Each user action first grays out the controls, and dispGameState re-enables
 * them from the next status. The host activity must call onResume, onPause and onDestroy, forward
 * its dialog and instance-state callbacks here, and set the HTTP client before onResume.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;
import com.renvetro.everio_sync_v2.TagSettingTeamListActivity;
import com.renvetro.everio_sync_v2.TagSettingTopActivity;
import com.renvetro.everio_sync_v2.middle.webapi.RemoconHttpImpl;
import com.renvetro.everio_sync_v2.platform.data.CssColor;
import com.renvetro.everio_sync_v2.platform.data.TagTypes;
import com.renvetro.everio_sync_v2.platform.database.TagDatabase;
import com.renvetro.everio_sync_v2.platform.dialog.TagScoreEditDialog;
import com.renvetro.everio_sync_v2.platform.dialog.TagTeamSelectDialog;
import com.renvetro.everio_sync_v2.platform.handler.TagActionHandler;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.preference.TagPreferenceManager;

import java.io.IOException;

/**
 * One object is the click listener for its own buttons, the point-button listener for both point
 * frames and the callback target of the tag handler, so all input and status paths meet in this
 * class.
 */
public class TagScoreBoardView extends RelativeLayout implements  android.view.View.OnClickListener, TagPointButtonsView.OnPointButtonClickListener, TagActionHandler.Callback {
	private static final String TAG = "EVERIO TagScoreBoardView";
	private static final boolean D = false;
	
	//-------------------------------------------------------------------
	private static final int GRAYOUTPATTERN_MARK = 0;
	/**
	 * Every grayout pattern, MARK included, takes the same branch in instantGrayout, so the value
	 * only labels why the caller grays out.
	 */
	private static final int GRAYOUTPATTERN_UNDO = 1;
	private static final int GRAYOUTPATTERN_INIT = 2;
	private static final int GRAYOUTPATTERN_ELSE = 3;

	/**
	 * Request codes for the settings screens; onActivityResult has an empty body, so neither
	 * result is handled here.
	 */
	private static final int REQCODE_SETTING = 1;
	private static final int REQCODE_TEAMSETTING = 2;
	
	//-------------------------------------------------------------------
	private ImageButton mIbGameStart;
	private ImageButton mIbGameEnd;
	private ImageButton mIbMark;
	private ImageButton mIbUndo;
	private Button mBtScoreTable;
	private ImageButton mIbRec;
	private ImageButton mIbRecPause;
	private ImageView mIvRecIndi;
	private CheckBox mCbGameEndCheck;
	
	/**
	 * In each of these arrays, index 0 is the team shown in point frame 00 and index 1 the team in
	 * frame 01.
	 */
	private TagScoreImageView[] mSiScore = new TagScoreImageView[2];      // ReadOnly
	private TextView[] mTvTeamName = new TextView[2];      // ReadOnly
	private TagPointButtonsView[] mPvPoints = new TagPointButtonsView[2]; // SelectOnly
	private View[] mVwTeamBg = new View[2];

	//-------------------------------------------------------------------
	private TagTypes.TagStatus mState;
	/**
	 * Team names picked on this device before a game; read from preferences in onResume and
	 * written back in onPause.
	 */
	private String mLocalTeamName0;
	private String mLocalTeamName1;
	/**
	 * Team names from the database, refreshed by modifyTeamListAdapter; it stays null if the
	 * database could never be read.
	 */
	private String[] mLocalTeamList;
	private RemoconHttpImpl mRemoconFunc;
	private TagDatabase mDb;
	private TagEffector mEffector;
	/**
	 * Bound to the looper of the thread that constructed the view, so runnables posted from
	 * handler callbacks run there.
	 */
	private Handler mHandler;
	private TagActionHandler mTagAction;
	/**
	 * True only between onResume and onPause; onError uses it to suppress the error dialog while
	 * the screen is not active.
	 */
	private boolean mIsActive;
	/**
	 * Tracks whether the blink animation is running so that setRecIcon does not restart it on
	 * every status update.
	 */
	private boolean mIsRecAnimMoving;
	/**
	 * Replaced by setHttpClientString; onResume hands the current instance to the tag handler and
	 * the remote controller, so a later replacement only takes effect at the next onResume.
	 */
	private HttpClientString httpCtrl = new HttpClientString();

	//-------------------------------------------------------------------
	private static final String KEY_STATE = "State";
	
	//if there are values which can not get from TagStatus, save views' data
	private static final String KEY_LOCAL_TEAMNAME_0 = "LocalTeamName0";
	private static final String KEY_LOCAL_TEAMNAME_1 = "LocalTeamName1";
	/**
	 * Display names and scores are saved apart from the local names, because during a game the
	 * board shows the names and scores from the status.
	 */
	private static final String KEY_DISP_TEAMNAME_0  = "DispTeamName0";
	private static final String KEY_DISP_TEAMNAME_1  = "DispTeamName1";
	private static final String KEY_DISP_TEAMSCORE_0 = "DispTeamScore0";
	private static final String KEY_DISP_TEAMSCORE_1 = "DispTeamScore1";
	
	//-------------------------------------------------------------------
	private static final int TEAMCOLOR_DEF1 = 0xffff0000;
	/**
	 * Opaque red and blue in ARGB; the color helpers treat 0 as "no color" and fall back to these.
	 */
	private static final int TEAMCOLOR_DEF2 = 0xff0000ff;

	//-------------------------------------------------------------------
	private interface DialogId {
		/**
		 * Ids given to Activity.showDialog; they only work if the host activity passes
		 * onCreateDialog and onPrepareDialog through to this view.
		 */
		int TEAM_SELECT = 0;
		int SCORE_EDIT = 1;
		int TEAM_OPTION = 2;
		int GAME_END = 3;
		int UNDO_CHECK = 4;
		int ERROR_COMM = 5;
	}

	/****************************************************************************
	 * Constructor
	 *  
	 */
	public TagScoreBoardView(Context context) {
		this(context, null);
	}

	/****************************************************************************
	 * Constructor
	 *  
	 */
	public TagScoreBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The layout is attached to this view before onCreate runs, because onCreate looks up the
		// children with this view's findViewById rather than the passed root.
		View root = inflate(context, R.layout.tag_scoreboard, this);
		onCreate(root);
	}

	/************************************************************************
	 * onCreate
	 * 
	 * @param view
	 *            ルートとなるView
	 *** 
	 */
	protected void onCreate(View view) {
		mIbGameStart = (ImageButton) findViewById(R.id.ImageButton_GameStart);
		mIbGameEnd = (ImageButton) findViewById(R.id.ImageButton_GameEnd);
		mIbMark = (ImageButton) findViewById(R.id.ImageButton_Mark);
		mIbUndo = (ImageButton) findViewById(R.id.ImageButton_Undo);
		mBtScoreTable = (Button) findViewById(R.id.Button_ScoreTable);
		mIbRec = (ImageButton) findViewById(R.id.ImageButton_Rec);
		mIbRecPause = (ImageButton) findViewById(R.id.ImageButton_RecPause);
		mIvRecIndi = (ImageView) findViewById(R.id.ImageView_RecIndi);
		mSiScore[0] = (TagScoreImageView) findViewById(R.id.TagScoreImageView_Score00);
		mSiScore[1] = (TagScoreImageView) findViewById(R.id.TagScoreImageView_Score01);
		mTvTeamName[0] = (TextView) findViewById(R.id.TextView_TeamName00);
		mTvTeamName[1] = (TextView) findViewById(R.id.TextView_TeamName01);
		mPvPoints[0] = (TagPointButtonsView) findViewById(R.id.TagPointButtonsView_PointFrame00);
		mPvPoints[1] = (TagPointButtonsView) findViewById(R.id.TagPointButtonsView_PointFrame01);
		mVwTeamBg[0] = findViewById(R.id.View_TeamBackground00);
		mVwTeamBg[1] = findViewById(R.id.View_TeamBackground01);

		mIbGameStart.setOnClickListener(this);
		mIbGameEnd.setOnClickListener(this);
		mIbMark.setOnClickListener(this);
		mIbUndo.setOnClickListener(this);
		mBtScoreTable.setOnClickListener(this);
		mIbRec.setOnClickListener(this);
		mIbRecPause.setOnClickListener(this);

		mEffector = new TagEffector(this);
		mHandler = new Handler();

		// The thread started here is stopped only when onDestroy quits its looper, so the view
		// must be destroyed explicitly.
		HandlerThread ht = new HandlerThread("TagActionThread"); //$NON-NLS-1$
		ht.start();
		// The tag handler runs on the background looper and calls the Callback methods of this
		// view from that thread.
		mTagAction = new TagActionHandler(ht.getLooper(), this, true, true);
	}

	/****************************************************************************
	 * setHttpClientString
	 *  
	 *** 
	 */
	public void setHttpClientString(HttpClientString httpCtrl) {
		// Must be called before onResume for the tag handler and the remote controller to use this
		// client.
		this.httpCtrl = httpCtrl;
	}

	/****************************************************************************
	 * onResume
	 *  
	 *** 
	 */
	public void onResume() {
		mIsActive = true;
		
		// shrink pixels of team names
		int padding;
		// Width over 10 on each side, e.g. a 300 px name field gets 30 px padding; before layout
		// the width is 0 and no padding is applied.
		padding = mTvTeamName[0].getWidth() / 10;
		mTvTeamName[0].setPadding(padding, 0, padding, 0);
		padding = mTvTeamName[1].getWidth() / 10;
		mTvTeamName[1].setPadding(padding, 0, padding, 0);
		
		// shrink pixels of team board background
		int margin;
		// Margin is width over 24 on each side, e.g. 480 px gives 20 px.
		margin = mVwTeamBg[0].getWidth() / 24;
		((RelativeLayout.LayoutParams) mVwTeamBg[0].getLayoutParams()).setMargins(margin, margin, margin, margin);
		margin = mVwTeamBg[1].getWidth() / 24;
		((RelativeLayout.LayoutParams) mVwTeamBg[1].getLayoutParams()).setMargins(margin, margin, margin, margin);

		// GUIのスコア、点数ボタンを読み込み値に更新
		modifyTeamListAdapter();
		// Point buttons come out disabled here and stay so until a status enables them.
		modifyPointButtons();

		// Scoreボードの表示を読み込み値に更新
		mLocalTeamName0 = TagPreferenceManager.getLocalTeamName(getContext(), 0);
		// Fills missing saved names from the database list, and only when the list has at least
		// two entries; with fewer entries a missing name stays null.
		mLocalTeamName1 = TagPreferenceManager.getLocalTeamName(getContext(), 1);
		// Example: the list is {A, B, C}, name 1 is saved as A and name 0 is missing, so name 0
		// becomes B rather than A to avoid the same team on both sides.
		if (mLocalTeamList != null && 2 <= mLocalTeamList.length) {	// Get 2 or more
			if (mLocalTeamName0 == null && mLocalTeamName1 == null) {
				// 初回使用時は一覧先頭から２つ持ってくる
				mLocalTeamName0 = mLocalTeamList[0];
				mLocalTeamName1 = mLocalTeamList[1];
			} else if (mLocalTeamName0 == null) {
				// 保存ﾁｰﾑが1データ保存済みなら、そいつと重複の無い先頭チームをセットする
				if (!(mLocalTeamName1.equals(mLocalTeamList[0]))) {
					mLocalTeamName0 = mLocalTeamList[0];
				} else {
					mLocalTeamName0 = mLocalTeamList[1];
				}
			} else if (mLocalTeamName1 == null) {
				// Mirror rule: if name 0 is saved as B, name 1 takes A instead of B.
				if (! (mLocalTeamName0.equals(mLocalTeamList[1]))) {
					mLocalTeamName1 = mLocalTeamList[1];
				} else {
					mLocalTeamName1 = mLocalTeamList[0];
				}
			}
		}
		mTvTeamName[0].setText(mLocalTeamName0);
		mTvTeamName[1].setText(mLocalTeamName1);
		// Before any status arrives the board colors come from the locally chosen teams; during a
		// game dispGameState switches to the teams from the status.
		setLocalTeamColor();

		// ボタンを一旦無効にし、状態取得後に反映させる
		instantGrayout(GRAYOUTPATTERN_INIT);

		// エフェクタのアニメーションを登録
		mEffector.registAnimation(TagEffector.EFFECT_NONE);

		// タグ通信制御ハンドラ開始
		mTagAction.setEnabledOverwriteMarker(TagPreferenceManager.getIsOverwriteMark(getContext()));
		// The client is passed before tagStart so that the handler starts with the current client.
		mTagAction.setHttpClientString(httpCtrl);
		mTagAction.tagStart();

		// リモコンコントローラの実装クラスを生成
		mRemoconFunc = new RemoconHttpImpl(httpCtrl, new RemoconCallback());
	}

	/****************************************************************************
	 * onPause
	 *  
	 *** 
	 */
	public void onPause() {
		// Clearing this first keeps a communication error that is posted during the pause from
		// opening a dialog.
		mIsActive = false;
		
		// チーム選択状態を保存
		TagPreferenceManager.setLocalTeamName(getContext(), 0, mLocalTeamName0);
		TagPreferenceManager.setLocalTeamName(getContext(), 1, mLocalTeamName1);

		mEffector.stopAnimationAll();
		
		// タグ通信制御ハンドラ解除
		mTagAction.tagPause();
		
		// リモコンコントローラの実装クラスを解放
		mRemoconFunc = null;
	}

	/****************************************************************************
	 * onDestroy
	 *  
	 *** 
	 */
	public void onDestroy() {
		// タグ通信制御ハンドラ解除
		mTagAction.getLooper().quit();
		// Click and dialog handlers check mTagAction for null, so after destroy they do nothing
		// instead of sending actions.
		mTagAction = null;
		
		mEffector = null;
		httpCtrl = null;
	}

	/****************************************************************************
	 * onSaveInstanceState
	 *  
	 *** 
	 */
	public void onSaveInstanceState(Bundle outState) {
		// mState may be null if no status arrived yet; restoring then leaves it null.
		outState.putParcelable(KEY_STATE, mState);
		outState.putString(KEY_DISP_TEAMNAME_0, mTvTeamName[0].getText().toString());
		outState.putString(KEY_DISP_TEAMNAME_1, mTvTeamName[1].getText().toString());
		outState.putInt(KEY_DISP_TEAMSCORE_0, mSiScore[0].getScore());
		outState.putInt(KEY_DISP_TEAMSCORE_1, mSiScore[1].getScore());
		outState.putString(KEY_LOCAL_TEAMNAME_0, mLocalTeamName0);
		outState.putString(KEY_LOCAL_TEAMNAME_1, mLocalTeamName1);
	}

	/****************************************************************************
	 * onRestoreInstanceState
	 *  
	 *** 
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the displayed names and scores so the board looks unchanged before a fresh
		// status arrives; dispGameState returns at once if the saved status was null.
		mLocalTeamName0 = savedInstanceState.getString(KEY_LOCAL_TEAMNAME_0);
		mLocalTeamName1 = savedInstanceState.getString(KEY_LOCAL_TEAMNAME_1);
		String dispTeamName0 = savedInstanceState.getString(KEY_DISP_TEAMNAME_0);
		String dispTeamName1 = savedInstanceState.getString(KEY_DISP_TEAMNAME_1);
		int sc0 = savedInstanceState.getInt(KEY_DISP_TEAMSCORE_0);
		int sc1 = savedInstanceState.getInt(KEY_DISP_TEAMSCORE_1);
		mTvTeamName[0].setText(dispTeamName0);
		mTvTeamName[1].setText(dispTeamName1);
		mSiScore[0].setScore(sc0, false);
		mSiScore[1].setScore(sc1, false);
		mState = savedInstanceState.getParcelable(KEY_STATE);
		dispGameState();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 画面内のViewをクリックした際のコールバック
	 * 
	 */
	@Override
	public void onClick(View v) {
		// Dispatches on the view id; ids without a case are ignored.
		switch (v.getId()) {
			case R.id.ImageButton_Rec:
			case R.id.ImageButton_RecPause:
				// The rec buttons carry their request string in the view tag; without a String
				// tag, or outside onResume/onPause, a click does nothing.
				Object tag = v.getTag();
				if (tag instanceof String && null != mRemoconFunc) {
					String strUrl = (String) tag;
					mRemoconFunc.request(strUrl);
				}
				break;
			case R.id.ImageButton_GameStart:
				if (null == mTagAction) break;

				// Names come from the displayed text, and the colors come from the database, which
				// returns null for a team it does not hold.
				String t0_name = mTvTeamName[0].getText().toString();
				String t1_name = mTvTeamName[1].getText().toString();
				String t0_color = getTeamColorByDb(t0_name);
				String t1_color = getTeamColorByDb(t1_name);
				
				// Starting a game with the same name on both sides is ignored, with no grayout and
				// no effect.
				if ( t0_name != null && t1_name != null && !t0_name.equals( t1_name ) ) {
					mTagAction.tagGameStart(null, t0_name, t0_color,
					 								  null, t1_name, t1_color, null);
					// Controls stay grayed until the handler reports the new status.
					instantGrayout(GRAYOUTPATTERN_ELSE);
					mEffector.registAnimation(TagEffector.EFFECT_GAMESTART);
				}
				break;
			case R.id.ImageButton_GameEnd:
				((Activity) getContext()).showDialog(DialogId.GAME_END);
				break;
			case R.id.Button_ScoreTable:
				// During a game the score table button opens score editing, and only if the status
				// allows it; outside a game it opens the team menu.
				if (isGameStarted()) {
					if (null != mState && mState.isEnabledScoreButton) {
						((Activity) getContext()).showDialog(DialogId.SCORE_EDIT);
					}
				} else {
					((Activity) getContext()).showDialog(DialogId.TEAM_OPTION);
				}
				break;
			case R.id.ImageButton_Undo:
				((Activity) getContext()).showDialog(DialogId.UNDO_CHECK);
				break;
			case R.id.ImageButton_Mark:
				if (null == mTagAction) break;

				// The marker is sent before the grayout, and the effect is only registered here;
				// onTagging starts it once the handler confirms.
				mTagAction.tagMarker();
				instantGrayout(GRAYOUTPATTERN_MARK);
				mEffector.registAnimation(TagEffector.EFFECT_MARK);
				break;
		}
	}

	/****************************************************************************
	 * 点数ボタンをクリックした際のコールバック
	 *  
	 *** 
	 */
	@Override
	public void onPointButtonClick(View v, int point, int parentViewId) {
		// 状態が取得できていない間は何もしない
		if (null == mState) return;

		// Frame 00 maps to team id 0 of the status, and any other frame maps to team id 1.
		int team = (parentViewId == R.id.TagPointButtonsView_PointFrame00) ? mState.teamId0 : mState.teamId1;

		if (null == mTagAction) return;

		// The effect is registered with the point value, and onTagging starts it when the score
		// add is confirmed.
		mTagAction.tagScoreAdd(team, point, false);
		instantGrayout(GRAYOUTPATTERN_ELSE);
		mEffector.registAnimation(TagEffector.EFFECT_SCOREADD, point);
	}
	
	/****************************************************************************
	 * 
	 *** 
	 */
	public Dialog onCreateDialog(int id, Bundle args) {
		// Unknown ids return null.
		Dialog dialog = null;
		
		// ダイアログの生成はDialogIDごとに異なるのでメソッドを振り分ける
		switch (id) {
		case DialogId.TEAM_SELECT:
			dialog = createDialogTeamSelect(id, args);
			break;
			
		case DialogId.SCORE_EDIT:
			dialog = createDialogScoreEdit(id, args);
			break;
			
		case DialogId.TEAM_OPTION:
			dialog = createDialogTeamOption(id, args);
			break;
			
		case DialogId.GAME_END:
			dialog = createDialogGameEnd(id, args);
			break;
			
		case DialogId.UNDO_CHECK:
			dialog = createDialogUndoCheck(id, args);
			break;
			
		case DialogId.ERROR_COMM:
			dialog = createDialogErrorAlert(id, args);
			break;
			
		default:
			break;
		}
		
		return dialog;
	}
	
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Only these three dialogs show changing data; the others are fixed once created.
		switch (id) {
		case DialogId.TEAM_SELECT:
			prepareDialogTeamSelect(id, dialog, args);
			break;
		case DialogId.SCORE_EDIT:
			prepareDialogScoreEdit(id, dialog, args);
			break;
		case DialogId.GAME_END:
			prepareDialogGameEnd(id, dialog, args);
			break;
		}
		
	}

	/****************************************************************************
	 * スコア設定画面に遷移する
	 *  
	 *** 
	 */
	public void toScoreSetting() {
		// Tells the settings screen whether a game is running.
		Intent intent = new Intent(getContext(), TagSettingTopActivity.class);
		intent.putExtra(TagSettingTopActivity.EXTRAKEY_ISGAMESTART, isGameStarted());

		((Activity) getContext()).startActivityForResult(intent, REQCODE_SETTING);
	}

	private Dialog createDialogTeamSelect(int id, Bundle args) {
		
		TagTeamSelectDialog dialog = new TagTeamSelectDialog(getContext());
		dialog.setOnTeamSelectedListener(new	TagTeamSelectDialog.OnTeamSelectedListener() {
			
			@Override
			public void OnTeamSelected(String teamName0, String teamName1) {
				// Choosing teams resets both displayed scores to 0 and recolors the boards for the
				// new pair.
				mLocalTeamName0 = teamName0;
				mLocalTeamName1 = teamName1;
				mTvTeamName[0].setText(mLocalTeamName0);
				mTvTeamName[1].setText(mLocalTeamName1);
				mSiScore[0].setScore(0, false);
				mSiScore[1].setScore(0, false);
				setLocalTeamColor();
			}
		});
		
		return dialog;
	}

	/****************************************************************************
	 *  チームオプションのダイアログを生成します
	 *  
	 * @param id ダイアログID（{@link DialogId#TEAM_OPTION}の定数値）
	 * @param args 生成補助情報
	 * @return 生成したダイアログ
	 *** 
	 */
	private Dialog createDialogTeamOption(int id, Bundle args) {
		CharSequence[] items = { getContext().getString(R.string.SS300),
										getContext().getString(R.string.SS302) };
		// Item 0 opens the team pick dialog, and item 1 opens the team list screen.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					((Activity) getContext()).showDialog(DialogId.TEAM_SELECT);	//チーム選択画面のみ選択
				} else if(which == 1) {
					Intent intent = new Intent(getContext(), TagSettingTeamListActivity.class);
					((Activity) getContext()).startActivityForResult(intent, REQCODE_TEAMSETTING);	//TeamSettingに飛ぶ
				}
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setItems(items, listener)
				.create();
		return dialog;
	}

	/****************************************************************************
	 *  編集ダイアログを生成します
	 *  <ul>
	 *  <li>表示前に準備が必要な場合は{@link #prepareDialogScoreEdit(int, Dialog, Bundle)}を実装</li>
	 *  </ul>
	 *  
	 * @param id ダイアログID（{@link DialogId#SCORE_EDIT}の定数値）
	 * @param args 生成補助情報
	 * @return 生成したダイアログ
	 *** 
	 */
	private Dialog createDialogScoreEdit(int id, Bundle args) {
		TagScoreEditDialog dialog = new TagScoreEditDialog(getContext());
		
		dialog.setOnDecideListener(new TagScoreEditDialog.OnDecideListener() {
			
			@Override
			public void OnDecide(int score0, int score1) {
				if (mState == null) return;
				
				// Differences are taken against the status scores, not the displayed ones.
				// Example: status 3-2 and entered 5-2 give diff0 = 2 and diff1 = 0, so only team 0
				// changes by +2; if both differences are 0, nothing is sent.
				int diff0 = score0 - mState.teamScore0;
				int diff1 = score1 - mState.teamScore1;

				if (0 != diff0 || 0 != diff1) {
					if (mTagAction != null) {
						mTagAction.tagScoreEdit(mState.teamId0, diff0, mState.teamId1, diff1);
						instantGrayout(GRAYOUTPATTERN_ELSE);
						mEffector.registAnimation(TagEffector.EFFECT_ELSE);
					}
				}
			}
		});
		
		return dialog;
	}

	/**
	 * 試合終了確認ダイアログを生成します
	 * 
	 * @param id ダイアログID（{@link DialogId#GAME_END}の定数値）
	 * @param args 生成補助情報
	 * @return 生成したダイアログ
	 */
	private Dialog createDialogGameEnd(int id, Bundle args) {
		// Reads the check box field when clicked, so it sees the box built by the latest
		// createDialogGameEnd.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mTagAction != null) {
					mTagAction.tagGameEnd();
					instantGrayout(GRAYOUTPATTERN_ELSE);
					mEffector.registAnimation(TagEffector.EFFECT_GAMEEND);
				}
				// 試合終了後の録画停止チェック状態を保存
				boolean checked = mCbGameEndCheck.isChecked();
				// The choice is saved even when no tag handler exists; onTagging reads it to
				// decide whether to pause recording after the game ends.
				TagPreferenceManager.setIsRecPauseWhenGameEnd(getContext(), checked);
			}
		};
		
		// The field is created here and set up in prepareDialogGameEnd, which needs this to run
		// first; Android prepares a dialog only after creating it.
		mCbGameEndCheck = new CheckBox(getContext());
		mCbGameEndCheck.setText(R.string.SS478);
		
		Dialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.SS268)
				.setMessage(R.string.SS284)
				.setView(mCbGameEndCheck)
				.setPositiveButton(R.string.SS16, positiveListener)
				.setNegativeButton(R.string.SS17, null)
				.create();

		return dialog;
	}

	private Dialog createDialogUndoCheck(int id, Bundle args) {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mTagAction != null) {
					mTagAction.tagUndo();
					instantGrayout(GRAYOUTPATTERN_UNDO);
					// Undo registers no effect, and onTagging does not start one for undo.
					mEffector.registAnimation(TagEffector.EFFECT_NONE);
				}
			}
		};

		Dialog dialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.SS324)
					.setPositiveButton(R.string.SS16, positiveListener)
					.setNegativeButton(R.string.SS17, null)
					.create();
		
		return dialog;
	}

	/****************************************************************************
	 *  通信エラーダイアログを生成します
	 *  
	 * @param id ダイアログID（{@link DialogId#ERROR_COMM}の定数値）
	 * @param args 生成補助情報
	 * @return 生成したダイアログ
	 *** 
	 */
	private Dialog createDialogErrorAlert(int id, Bundle args) {
		Dialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.SS306)
				.setPositiveButton(R.string.SS16, null)
				.create();

		return dialog;
	}
	
	private void prepareDialogTeamSelect(int id, Dialog dialog, Bundle args) {
		// The team list is reloaded each time the dialog opens, so edits made in the team list
		// screen appear; if it cannot be loaded, the dialog is not prepared.
		modifyTeamListAdapter();
		if (mLocalTeamList != null) {
			TagTeamSelectDialog teamSelectDialog = (TagTeamSelectDialog) dialog;
			teamSelectDialog.onPrepare(mLocalTeamList, mLocalTeamName0, mLocalTeamName1);
		}
	}
	
	private void prepareDialogScoreEdit(int id, Dialog dialog, Bundle args) {
		TagScoreEditDialog scoreEditDialog = (TagScoreEditDialog) dialog;
		// The dialog starts from the names and scores now displayed.
		scoreEditDialog.onPrepare((String) mTvTeamName[0].getText(), mSiScore[0].getScore(),
				  (String) mTvTeamName[1].getText(), mSiScore[1].getScore());
	}
	
	private void prepareDialogGameEnd(int id, Dialog dialog, Bundle args) {
		boolean isChecked = TagPreferenceManager.getIsRecPauseWhenGameEnd(getContext());
		// The box starts from the saved preference and is enabled only while the status reports
		// recording.
		mCbGameEndCheck.setChecked(isChecked);
		
		// 録画が無効な場合はチェック項目も無効な状態にしておく
		mCbGameEndCheck.setEnabled(mState != null && mState.videoRec);
	}

	/****************************************************************************
	 * チームのリストアダプターを更新します
	 *  
	 *** 
	 */
	private void modifyTeamListAdapter() {
		// The database is opened once and reused; on IOException the previous team list stays.
		try {
			if (null == mDb) {
				mDb = new TagDatabase(getContext());
			}
			if (mDb != null) {
				mLocalTeamList = mDb.getTeamNames();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/****************************************************************************
	 * 得点ボタンを更新します
	 *  
	 *** 
	 */
	private void modifyPointButtons() {
		// Both teams get the same number of buttons and the same four point values from
		// preferences.
		int numOfButtons = TagPreferenceManager.getNumOfPointButtons(getContext());
		int p1 = TagPreferenceManager.getPoint(getContext(), TagPreferenceManager.BUTTON_1);
		int p2 = TagPreferenceManager.getPoint(getContext(), TagPreferenceManager.BUTTON_2);
		int p3 = TagPreferenceManager.getPoint(getContext(), TagPreferenceManager.BUTTON_3);
		int p4 = TagPreferenceManager.getPoint(getContext(), TagPreferenceManager.BUTTON_4);
		mPvPoints[0].setNumOfButtons(numOfButtons);
		mPvPoints[0].setPoint(0, p1);
		mPvPoints[0].setPoint(1, p2);
		mPvPoints[0].setPoint(2, p3);
		mPvPoints[0].setPoint(3, p4);
		mPvPoints[1].setNumOfButtons(numOfButtons);
		mPvPoints[1].setPoint(0, p1);
		mPvPoints[1].setPoint(1, p2);
		mPvPoints[1].setPoint(2, p3);
		mPvPoints[1].setPoint(3, p4);
		// Disabled until dispGameState enables them from the status.
		mPvPoints[0].setEnabled(false);
		mPvPoints[1].setEnabled(false);
		mPvPoints[0].setOnPointButtonClickListener(this);
		mPvPoints[1].setOnPointButtonClickListener(this);
	}

	/****************************************************************************
	 * チーム名でDBを検索してチームカラーを取得します
	 *  
	 *** 
	 */
	private String getTeamColorByDb(String teamName) {
		// Returns null when the name is not found or the database cannot be read.
		TagDatabase.Team team = null;

		try {
			if (null == mDb) {
				mDb = new TagDatabase(getContext());
			}
			if (mDb != null) {
				team = mDb.getTeam(teamName);
			}
		} catch (IOException e) {
		}
		
		if (null == team) return null;
		return team.color;
	}

	/****************************************************************************
	 * 状態取得まで操作ボタンを一時的に無効にします
	 *  
	 *** 
	 */
	private void instantGrayout(int grayoutPattern) {
		// Every pattern disables the same controls; the rec buttons are left untouched so
		// recording can still be controlled.
		switch (grayoutPattern) {
			case GRAYOUTPATTERN_MARK:
			case GRAYOUTPATTERN_UNDO:
			case GRAYOUTPATTERN_INIT:
			case GRAYOUTPATTERN_ELSE:
				mIbUndo.setEnabled(false);
				mIbGameStart.setEnabled(false);
				mIbGameEnd.setEnabled(false);
				mIbMark.setEnabled(false);
				mBtScoreTable.setEnabled(false);
				mPvPoints[0].setEnabled(false);
				mPvPoints[1].setEnabled(false);
				break;
		}
	}
	
	/****************************************************************************
	 * カメラ側チームのチームカラー設定を反映する
	 * 色が無いときは既定色（赤／青）を使う
	 *  
	 *** 
	 */
	private void setCamsTeamColor() {
		// Colors come from the status teams, with 0 meaning missing. If both are missing, red and
		// blue are used. If one is missing, it takes the default that contrasts with the other:
		// when c1 is warm, for example orange, c0 becomes blue, and otherwise red.
		int c0 = getCamTeamColor(0);
		int c1 = getCamTeamColor(1);
		if (c0 == 0 && c1 == 0) {
			c0 = TEAMCOLOR_DEF1;
			c1 = TEAMCOLOR_DEF2;
		} else if (c0 == 0) {
			if (CssColor.isWarm(c1)) c0 = TEAMCOLOR_DEF2;
			else c0 = TEAMCOLOR_DEF1;
		} else if (c1 == 0) {
			if (CssColor.isWarm(c0)) c1 = TEAMCOLOR_DEF2;
			else c1 = TEAMCOLOR_DEF1;
		}
		setTeamBoardBgColor(0, c0);
		setTeamBoardBgColor(1, c1);
	}
	
	/****************************************************************************
	 * 選択中のローカルチームのチームカラー設定を反映する
	 *  
	 *** 
	 */
	private void setLocalTeamColor() {
		// Same fallback as setCamsTeamColor, applied to the locally chosen teams.
		int c0 = getLocalTeamColor(0);
		int c1 = getLocalTeamColor(1);
		if (c0 == 0 && c1 == 0) {
			c0 = TEAMCOLOR_DEF1;
			c1 = TEAMCOLOR_DEF2;
		} else if (c0 == 0) {
			if (CssColor.isWarm(c1)) c0 = TEAMCOLOR_DEF2;
			else c0 = TEAMCOLOR_DEF1;
		} else if (c1 == 0) {
			if (CssColor.isWarm(c0)) c1 = TEAMCOLOR_DEF2;
			else c1 = TEAMCOLOR_DEF1;
		}
		setTeamBoardBgColor(0, c0);
		setTeamBoardBgColor(1, c1);
	}

	private void setTeamBoardBgColor(int team, int color) {
		View view = null;
		if (team == 0) view = mVwTeamBg[0];
		else view = mVwTeamBg[1];
		
		// With a width of 0 before layout nothing is drawn; the next color update paints once the
		// view is measured.
		int vw = view.getWidth();
		if (vw > 0) {
			BgInfoHolder infoHolder = (BgInfoHolder) view.getTag();
			// The tag caches the last color and width, so the drawable is rebuilt only when one of
			// them changes.
			if (null == infoHolder
					|| 0 == infoHolder.color
					|| !(infoHolder.color == color)
					|| 0 >= infoHolder.viewWidth
					|| !(infoHolder.viewWidth == vw)) {
				// Integer arithmetic before the cast: width 480 gives 6720 / 240 = 28, and width
				// 100 gives 1400 / 240 = 5 after truncation.
				float cornerRadius = (float)(view.getWidth() * 14 / 240);
				Drawable d = CssColor.getTeamBoardBgDrawable(color, cornerRadius);
				
				view.setBackgroundDrawable(null);
				view.setBackgroundDrawable(d);
				view.setTag(new BgInfoHolder(color, vw));
			}
		}
	}
	
	/**
	 * Stored in the background view's tag to remember which color and width the current drawable
	 * was built for.
	 */
	private class BgInfoHolder {
		public int color;
		public int viewWidth;
		
		public BgInfoHolder(int color, int viewWidth) {
			this.color = color;
			this.viewWidth = viewWidth;
		}
	}
	
	/****************************************************************************
	 * 出場チームのチームカラーを返す（無ければDBから検索する）
	 *  
	 *** 
	 */
	private int getCamTeamColor(int team) {
		// A NullPointerException or IllegalArgumentException, such as from a missing status or a
		// missing or unparsable color, leaves 0. The database color for the status team name is
		// then tried, with the same handling.
		int fcolor = 0;
		try {
			if (team == 0) {
				fcolor = CssColor.parseColor(mState.teamColor0);
			} else {
				fcolor = CssColor.parseColor(mState.teamColor1);
			}
		} catch (NullPointerException  | IllegalArgumentException e) {}
		
		if (fcolor == 0) {
			try {
				fcolor = CssColor.parseColor(getTeamColorByDb(team == 0 ? mState.teamName0 : mState.teamName1));
			} catch (NullPointerException  | IllegalArgumentException e) {}
		}
		
		return fcolor;
	}
	
	/****************************************************************************
	 * “今選択中の”おのおのチームのチーム名をDBで検索してチームカラーを返す
	 *  
	 *** 
	 */
	private int getLocalTeamColor(int team) {
		// Returns 0 when the name, the database entry or its color is missing or cannot be parsed.
		int fcolor = 0;
		try {
			fcolor = CssColor.parseColor(getTeamColorByDb(team == 0 ? mLocalTeamName0 : mLocalTeamName1));					
		} catch (NullPointerException  | IllegalArgumentException e) {}
		return fcolor;
	}

	/**
	 * 試合が開始されているかを判定します.
	 * 
	 * @return true: 試合開始済 false: 未開始・終了済
	 */
	private boolean isGameStarted() {
		// With no status yet, this reports that no game is running.
		boolean ret = false;
		
		if (mState != null) {
			ret = mState.isGameStarted;
		}
		return ret;
	}

	/****************************************************************************
	 * ゲーム状態に応じてボタン活性や表示を切り替えます
	 *  
	 *** 
	 */
	private void dispGameState() {
		// Status flags set the controls first, and the checks that follow then override them, so
		// their order decides the final state.
		if (null == mState) return;

		// Effects are stopped only once no tag or marker is still waiting to take effect.
		if (!mState.isDelaying && !mState.isMarksDelaying) {
			mEffector.stopAnimationAll();	// タグ反映遅延中のアニメーションを停止する。
		}
		
		// Only during a game does the status replace the displayed scores, names and colors;
		// otherwise the local team choice stays on screen.
		if (mState.isGameStarted) {
			mSiScore[0].setScore(mState.teamScore0, true);
			mSiScore[1].setScore(mState.teamScore1, true);
			mTvTeamName[0].setText(mState.teamName0);
			mTvTeamName[1].setText(mState.teamName1);
			setCamsTeamColor();
		}
		setRecIcon(mState.videoRec);

		mIbGameStart.setEnabled(mState.isEnabledGameStartButton);
		mIbGameEnd.setEnabled(mState.isEnabledGameEndButton);
		mIbMark.setEnabled(mState.isEnabledMarkButton);
		mIbUndo.setEnabled(mState.isEnabledUndoButton);
		mPvPoints[0].setEnabled(mState.isEnabledScoreButton);		// スコアボタン有効状態で得点ボタンを制御
		mPvPoints[1].setEnabled(mState.isEnabledScoreButton);
		// 録画中でﾏｰｸ反映遅延中、スコアボタン無効かつマーク上書き有効の場合に、得点ボタンをenabledに上書きする
		if (mState.isGameStarted && mState.videoRec && mState.isMarksDelaying && !mState.isEnabledScoreButton
				&& TagPreferenceManager.getIsOverwriteMark(getContext())) {
			// Lets points be scored while a marker is still waiting, as long as recording is on
			// and marker overwrite is enabled in preferences.
			mPvPoints[0].setEnabled(true);
			mPvPoints[1].setEnabled(true);
		}
		// 試合中はスコアボタン有効かつ録画中の場合のみスコア表ボタンを有効にする
		if ((!mState.isGameStarted) || (mState.isEnabledScoreButton && mState.videoRec)) {
			// Outside a game the score table button is always enabled, because it then opens the
			// team menu.
			mBtScoreTable.setEnabled(true);
			mSiScore[0].setEnabled(true);
			mSiScore[1].setEnabled(true);
		} else {
			mBtScoreTable.setEnabled(false);
			mSiScore[0].setEnabled(false);
			mSiScore[1].setEnabled(false);
		}
		// ゲーム中スタートボタンは無効にする。
		if (mState.isGameStarted) {
			// These checks come after the status flags, so they win whatever the status reported.
			mIbGameStart.setEnabled(false);
		}
		// ゲーム中ではない場合にはマーカーボタンを無効にする。
		if (!mState.isGameStarted) {
			mIbMark.setEnabled(false);
		}
		// 録画中ではない場合にはundoボタンを無効にする。
		if (!mState.videoRec) {
			mIbUndo.setEnabled(false);
		}
	}

	/* (非 Javadoc)
	 * @see com.renvetro.everio_sync_v2.platform.handler.TagActionHandler.Callback#onStatusModified(com.renvetro.everio_sync_v2.platform.data.TagTypes.TagStatus)
	 */
	@Override
	public void onStatusModified(final TagTypes.TagStatus state) {
		// A null status is dropped; the assignment runs on the UI thread, so mState is only read
		// and written there.
		if (null != state) {
			mHandler.post(new Runnable() {
			    @Override
			    public void run() {
			    	mState = state;
			    	dispGameState();
			    }
			});
		}
	}

	/* (非 Javadoc)
	 * @see com.renvetro.everio_sync_v2.platform.handler.TagActionHandler.Callback#onTagging(int)
	 */
	@Override
	public void onTagging(final int action) {
		mHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	// 試合終了後の録画停止処理用リモートコールボタン
		    	if (action == TagActionHandler.ACTION_GAMEEND
		    			&& TagPreferenceManager.getIsRecPauseWhenGameEnd(getContext())) {
		    		// Goes through onClick, so the pause request is sent only if the button
		    		// carries a request string and the remote controller exists.
		    		mIbRecPause.performClick();
		    	}
		    	
		    	// Every confirmed action stops the running effects first.
		    	mEffector.stopAnimationAll();
		    	// Every action stops the running effects; only marker, game start and end, and score
		    	// add and edit start them again.
		    	switch (action) {
				case TagActionHandler.ACTION_MARKER:
				case TagActionHandler.ACTION_GAMESTART:
				case TagActionHandler.ACTION_GAMEEND:
				case TagActionHandler.ACTION_SCOREADD:
				case TagActionHandler.ACTION_SCOREEDIT:
					mEffector.startAnimation();	// アニメーション開始
					break;
		    	}
		    }
		});
	}

	/* (非 Javadoc)
	 * @see com.renvetro.everio_sync_v2.platform.handler.TagActionHandler.Callback#onError(int, int)
	 */
	@Override
	public void onError(int code, final int action) {
		// The error code and action are ignored; every error shows the same dialog, and only while
		// the view is active and the activity is not finishing.
		mHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	Activity activity = (Activity) getContext();
		    	if (mIsActive && !activity.isFinishing()) {
		    		activity.showDialog(DialogId.ERROR_COMM);	// 通信エラーダイアログを表示
		    	}
		    }
		});
	}

	/****************************************************************************
	 *  録画中か否かでRECボタンのデザインを変更します
	 *  
	 * @param isRecording true:録画中 false:停止中
	 *** 
	 */
	public void setRecIcon(boolean isRecording) {
		if (isRecording) {
			if (null != mIbRec) {
				// The background is cleared before the new resource is set.
				mIbRec.setBackgroundResource(0);
				mIbRec.setBackgroundResource(R.drawable.btn_base_score_rec);
			}
			
			// Starts the blink only on the change to recording; repeated recording statuses leave
			// the running animation alone.
			if (!mIsRecAnimMoving) {
				if (null != mIvRecIndi) {
					mIvRecIndi.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink));
				}
				mIsRecAnimMoving = true;
			}
		} else {
			if (null != mIbRec) {
				mIbRec.setBackgroundResource(0);
				mIbRec.setBackgroundResource(R.drawable.btn_base_score_recpause);
			}
			
			// Clears the animation only if one was started, then resets the flag.
			if (mIsRecAnimMoving) {
				if (null != mIvRecIndi) {
					mIvRecIndi.clearAnimation();
				}
				mIsRecAnimMoving = false;
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	private static class RemoconCallback implements RemoconHttpImpl.Callback {

		/**
		 * Responses from the remote controller are received and dropped.
		 */
		public RemoconCallback() { }

		@Override
		public void onResponsed(boolean result) { }

		@Override
		public void onErrorResponsed(int error, int code) { }
		
	}
}
