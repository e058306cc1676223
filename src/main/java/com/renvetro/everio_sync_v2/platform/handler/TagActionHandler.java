/*
 * Queues tagging commands as messages and runs each one as a blocking HTTP call on the handler's
 * looper, reporting results through Callback. The public tag* methods only post messages.
 * handleMessage ignores everything while paused or before setHttpClientString has supplied a
 * client. After each command the handler fetches the state and reschedules an ACTION_STATE poll,
 * so a single self-renewing poll chain runs until tagPause clears the queue. The specs and team
 * table fetched by ACTION_INIT shape later states: they supply the display lengths, the
 * post-command poll delay and the gid-to-team lookup used for names and colors.
 */
package com.renvetro.everio_sync_v2.platform.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvetro.everio_sync_v2.middle.webapi.TagHttpImpl;
import com.renvetro.everio_sync_v2.platform.data.CssColor;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.data.TagTypes;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

import java.util.ArrayList;
import java.util.Arrays;

public class TagActionHandler extends Handler {

	// constants for debug.
	private static final boolean D = false;
	private static final String TAG = "EVERIO" + " " + "TagActionHandler";

	/**
	 * All three methods are called on the looper's thread, from inside handleMessage.
	 */
	public interface Callback{
		public abstract void onStatusModified(TagTypes.TagStatus state);
		public abstract void onTagging(int action);
		public abstract void onError(int error, int action);
	}

	/**
	 * Replaced on each setHttpClientString call. It is volatile because tagPause, which may run on
	 * another thread, reads it to abort the request in flight.
	 */
	private volatile TagHttpImpl mHttpFunc;
	private final Callback mCb;
	private final boolean mNeedSpecs;
	private final boolean mNeedTeamTable;
	/**
	 * Each flag is set once its init fetch succeeds. tagStart uses the flags to decide whether
	 * ACTION_INIT must run again.
	 */
	private volatile boolean mIsGetSpecsDone;
	private volatile boolean mIsGetTeamTableDone;
	private volatile boolean mIsEnabledOverwriteMarker;
	/**
	 * Starts true, so no message is processed until tagStart. It is volatile because tagPause may
	 * flip it while a handler method is blocked in a request, and the handler methods recheck it
	 * between steps.
	 */
	private volatile boolean mIsPausing;

	public static final int ACTION_INIT = 1;
	public static final int ACTION_STATE = 2;
	public static final int ACTION_MARKER = 3;
	public static final int ACTION_GAMESTART = 4;
	public static final int ACTION_GAMEEND = 5;
	public static final int ACTION_SCOREADD = 6;
	public static final int ACTION_SCOREEDIT = 7;
	public static final int ACTION_CAPTION = 8;
	public static final int ACTION_UNDO = 9;

	private static final int DEFAULT_TIMEOUT = 2000;
	private static final long PERIODIC_INTERVAL = 5000;

	private volatile TagTypes.TagStatus mState;
	private ArrayList<Team> mTeamTable;

	/**
	 * These defaults stay in use until httpGetSpecs overwrites them from the specs response.
	 * mMarkerIntervalLimit becomes the delay before the next state poll after a successful
	 * command.
	 */
	private String mDefaultTeamsRef = null;
	private long mMarkerIntervalLimit = 5000;
	private int mTeamNameDispLen = 12;
	private int mPersonNameDispLen = 15;
	private int mTeamMbrsDispCount = 24;
	private int mGameTitleDispLen = 30;
	private int mCaptionDispLen = 16;

	private static class GameStartParam {
		public int
			sportsId;
		public String
			gameTitle;
		public Team
			team0,
			team1;
	}

	private static class ScoreAddParam {
		public int
			layer,
			id,
			pointL1,
			pointL2,
			pointL3;
		public boolean
			isTiebreak;
	}

	private static class ScoreEditParam {
		public int
			layer,
			id0,
			set0,
			point0,
			id1,
			set1,
			point1;
	}

	/**
	 * A gid of -1 marks a team that has not yet been matched in, or registered into, mTeamTable.
	 */
	private static class Team {
		public int gid;
		public String name;
		public String color;
		public String[] members;

		/**
		 * The member array is cloned, so later changes to the caller's array do not alter the
		 * stored team.
		 */
		public Team(int gid, String name, String color, String[] members) {
			this.gid = gid;
			if (name != null) {
				this.name = new String(name);
			}
			if (color != null) {
				this.color = new String(color);
			}
			if (members != null) {
				this.members = members.clone();
			}
		}

		/**
		 * Teams match on name, on color compared by its parsed int, and on members in order. gid
		 * is ignored, so a new Team with gid -1 finds its registered twin in mTeamTable. A color
		 * that parseColor rejects with IllegalArgumentException counts as 0, so two rejected
		 * colors compare equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof Team) {
				Team another = (Team) o;
				if (name == null ? another.name != null : !name.equals(another.name)) {
					return false;
				}
				int thisColor = 0;
				try {
					thisColor =  CssColor.parseColor(color);
				} catch(IllegalArgumentException e) {
				}
				int anotherColor = 0;
				try {
					anotherColor =  CssColor.parseColor(another.color);
				} catch(IllegalArgumentException e) {
				}
				if (thisColor != anotherColor) {
					return false;
				}
				if (!equalsMembers(another)) {
					return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Two null member arrays match, but a null array does not match an empty one.
		 */
		public boolean equalsMembers(Team another) {
			return (another != null)
					&& ((members == null && another.members == null)
							|| (members != null && another.members != null && Arrays.equals(members, another.members)));
		}

	}

	/**
	 * Nothing is sent until both setHttpClientString and tagStart have been called.
	 */
	public TagActionHandler(Looper looper, Callback callback, boolean requestSpecs, boolean requestTeamTable) {
		super(looper);

		mCb = callback;
		mNeedSpecs = requestSpecs;
		mNeedTeamTable = requestTeamTable;
		mIsGetSpecsDone = false;
		mIsGetTeamTableDone = false;
		mIsEnabledOverwriteMarker = false;
		mIsPausing = true;
	}

	public void setHttpClientString(HttpClientString httpClient) {
		mHttpFunc = new TagHttpImpl(httpClient, DEFAULT_TIMEOUT);
	}

	public void setEnabledOverwriteMarker(boolean isEnabled) {
		mIsEnabledOverwriteMarker = isEnabled;
	}

	/**
	 * Clears every queued action, including the poll chain, and aborts any request in flight.
	 * Messages posted afterwards are dropped by handleMessage until tagStart.
	 */
	public void tagPause() {
		removeMessagesAll();
		mIsPausing = true;
		if (mHttpFunc != null) {
			mHttpFunc.abort();
		}
	}

	public void tagStart() {
		mIsPausing = false;
		// Init runs again only while a requested fetch has not yet succeeded. Otherwise starting
		// just restarts the state poll.
		if ((mNeedSpecs && !mIsGetSpecsDone) || (mNeedTeamTable && !mIsGetTeamTableDone)) {
			tagInit();
		} else {
			tagState();
		}
	}

	public void tagInit() {
		obtainMessage(ACTION_INIT).sendToTarget();
	}

	public void tagState() {
		obtainMessage(ACTION_STATE).sendToTarget();
	}

	public void tagMarker() {
		// arg1 carries the marker type that handleMessageMarker passes to requestMarker.
		obtainMessage(ACTION_MARKER, 10, 0).sendToTarget();
	}

	public void tagGameStart(String sportsTitle, String teamName0, String teamColor0, String[] teamMember0, String teamName1, String teamColor1, String[] teamMember1) {
		GameStartParam param = new GameStartParam();

		// Both teams start with gid -1. handleMessageGameStart resolves them through the team
		// table or by registering them.
		param.sportsId = 0;
		if (sportsTitle != null) {
			param.gameTitle = new String(sportsTitle);
		} else {
			param.gameTitle = null;
		}
		param.team0 = new Team(-1, teamName0, teamColor0, teamMember0);
		param.team1 = new Team(-1, teamName1, teamColor1, teamMember1);

		obtainMessage(ACTION_GAMESTART, param).sendToTarget();
	}

	public void tagGameEnd() {
		obtainMessage(ACTION_GAMEEND).sendToTarget();
	}

	/**
	 * The layer count chosen by each overload (1, 2 or 3) goes to requestAddScore with the points.
	 * Levels beyond the layer count are sent as 0.
	 */
	public void tagScoreAdd(int lid, int scorePointL1, boolean isTiblreak) {
		tagScoreAdd(1, lid, scorePointL1, 0, 0, isTiblreak);
	}

	public void tagScoreAdd(int lid, int scorePointL1, int scorePointL2, boolean isTiblreak) {
		tagScoreAdd(2, lid, scorePointL1, scorePointL2, 0, isTiblreak);
	}

	public void tagScoreAdd(int lid, int scorePointL1, int scorePointL2, int scorePointL3, boolean isTiebreak) {
		tagScoreAdd(3, lid, scorePointL1, scorePointL2, scorePointL3, isTiebreak);
	}

	public void tagScoreAdd(int layer, int lid, int scorePointL1, int scorePointL2, int scorePointL3, boolean isTiebreak) {
		ScoreAddParam param = new ScoreAddParam();
		param.layer = layer;
		param.id = lid;
		param.pointL1 = scorePointL1;
		param.pointL2 = scorePointL2;
		param.pointL3 = scorePointL3;
		param.isTiebreak = isTiebreak;

		obtainMessage(ACTION_SCOREADD, param).sendToTarget();
	}

	/**
	 * The one-layer edit sends 0 for both set numbers.
	 */
	public void tagScoreEdit(int lid0, int point0, int lid1, int point1) {
		tagScoreEdit(1, lid0, 0, point0, lid1, 0, point1);
	}

	public void tagScoreEdit(int lid0, int set0, int point0, int lid1, int set1, int point1) {
		tagScoreEdit(2, lid0, set0, point0, lid1, set1, point1);
	}

	public void tagScoreEdit(int layer, int lid0, int set0, int point0, int lid1, int set1, int point1) {
		ScoreEditParam param = new ScoreEditParam();
		param.layer = layer;
		param.id0 = lid0;
		param.set0 = set0;
		param.point0 = point0;
		param.id1 = lid1;
		param.set1 = set1;
		param.point1 = point1;

		obtainMessage(ACTION_SCOREEDIT, param).sendToTarget();
	}

	public void tagCaption(String comment) {
		obtainMessage(ACTION_CAPTION, comment).sendToTarget();
	}

	public void tagUndo() {
		obtainMessage(ACTION_UNDO).sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive while paused or before a client exists are consumed and lost, not
		// deferred.
		if (msg == null || mIsPausing || mHttpFunc == null) {
			return;
		}

		switch (msg.what) {
		case ACTION_INIT:
			handleMessageInit();
			break;

		case ACTION_STATE:
			// A plain poll reschedules itself every PERIODIC_INTERVAL.
			handleMessageState(ACTION_STATE, PERIODIC_INTERVAL);
			break;

		case ACTION_MARKER:
			handleMessageMarker(msg.arg1);
			break;

		case ACTION_GAMESTART:
			// The instanceof checks skip a null or mismatched obj, so tagCaption(null) is dropped
			// here without any callback.
			if (msg.obj instanceof GameStartParam) {
				GameStartParam param = (GameStartParam) msg.obj;
				handleMessageGameStart(param);
			}
			break;

		case ACTION_GAMEEND:
			handleMessageGameEnd();
			break;

		case ACTION_SCOREADD:
			if (msg.obj instanceof ScoreAddParam) {
				ScoreAddParam param = (ScoreAddParam) msg.obj;
				handleMessageScoreAdd(param);
			}
			break;

		case ACTION_SCOREEDIT:
			if (msg.obj instanceof ScoreEditParam) {
				ScoreEditParam param = (ScoreEditParam) msg.obj;
				handleMessageScoreEdit(param);
			}
			break;

		case ACTION_CAPTION:
			if (msg.obj instanceof String) {
				String caption = (String) msg.obj;
				handleMessageCaption(caption);
			}
			break;

		case ACTION_UNDO:
			handleMessageUndo();
			break;

		default:
			break;

		}
	}

	private void handleMessageInit() {
		boolean isError = false;
		int nowAction = ACTION_INIT;
		int statusCode = 200;

		// The pause check is repeated because tagPause can run on another thread while a request
		// here is blocking.
		if (!mIsPausing) if (mNeedSpecs) {
			if (httpGetSpecs()) {
				mIsGetSpecsDone = true;
			} else {
				statusCode = mHttpFunc.getStatusCode();
				// A 503 failure is not reported to the callback, but it still triggers the retry
				// below.
				if (mCb != null && statusCode != 503) {
					mCb.onError(statusCode, nowAction);
				}
				isError = true;
			}
		}

		// the team table is only requested once the specs are available
		if (!mIsPausing && !isError) if (mNeedTeamTable) {
			if (httpGetTeamTable()) {
				mIsGetTeamTableDone = true;
			} else {
				statusCode = mHttpFunc.getStatusCode();
				if (mCb != null && statusCode != 503) {
					mCb.onError(statusCode, nowAction);
				}
				isError = true;
			}
		}

		// On failure the whole queue, including any action posted meanwhile, is cleared, and init
		// is retried after PERIODIC_INTERVAL. On success the state is fetched at once, which
		// starts the poll chain.
		if (isError) {
			removeMessagesAll();
			sendMessageDelayed(obtainMessage(ACTION_INIT), PERIODIC_INTERVAL);
		} else {
			handleMessageState(nowAction, PERIODIC_INTERVAL);
		}
	}

	private void handleMessageState(int nowAction, long delayMillis) {
		// The else belongs to the inner if, so onStatusModified fires only after a successful
		// fetch. While paused, neither callback runs.
		if (!mIsPausing) if (!httpGetState(nowAction)) {
			int statusCode = mHttpFunc.getStatusCode();
			if (mCb != null) {
				mCb.onError(statusCode, nowAction);
			}
		} else {
			if (mCb != null) {
				mCb.onStatusModified(mState);
			}
		}

		if (!mIsPausing) {
			// Removing the pending poll first keeps a single poll chain. Without it, each command
			// would add another repeating ACTION_STATE.
			removeMessages(ACTION_STATE);
			sendMessageDelayed(obtainMessage(ACTION_STATE), delayMillis);
		}
	}

	private void handleMessageMarker(int type) {
		boolean isError = false;
		int nowAction = ACTION_MARKER;
		// After a successful marker the next poll waits mMarkerIntervalLimit instead of
		// PERIODIC_INTERVAL, and the state fetched now has isMarksDelaying set.
		long delayMillis = mMarkerIntervalLimit;
		int statusCode = 200;

		if (!mIsPausing) if (!mHttpFunc.requestMarker(type)) {
			isError = true;
			statusCode = mHttpFunc.getStatusCode();
			if (mCb != null) {
				mCb.onError(statusCode, nowAction);
			}
		} else {
			if (mCb != null) {
				mCb.onTagging(nowAction);
			}
		}

		// A failed command skips the immediate state fetch and only schedules the next poll.
		if (isError) {
			removeMessages(ACTION_STATE);
			sendMessageDelayed(obtainMessage(ACTION_STATE), PERIODIC_INTERVAL);
		} else {
			handleMessageState(nowAction, delayMillis);
		}
	}

	private void handleMessageGameStart(GameStartParam param) {
		int team0id = -1;
		int team1id = -1;
		boolean isError = false;
		long delayMillis = mMarkerIntervalLimit;
		int nowAction = ACTION_GAMESTART;
		int statusCode = 200;

		// Both teams are resolved before the start request. If either comes back -1, or both
		// resolve to the same gid, no start request is sent and the action is reported as an
		// error.
		if (!mIsPausing) {
			team0id = httpSetTeam(param.team0);
			team1id = httpSetTeam(param.team1);
		}

		if (!mIsPausing) {
			boolean isOK = false;
			if (team0id >= 0 && team1id >= 0 && team0id != team1id) {
				isOK = mHttpFunc.requestGameStart(param.sportsId, param.gameTitle, team0id, team1id);
			}
			if (!isOK) {
				isError = true;
				statusCode = mHttpFunc.getStatusCode();
				if (mCb != null) {
					mCb.onError(statusCode, nowAction);
				}
			} else {
				if (mCb != null) {
					mCb.onTagging(nowAction);
				}
			}
		}

		if (isError) {
			removeMessages(ACTION_STATE);
			sendMessageDelayed(obtainMessage(ACTION_STATE), PERIODIC_INTERVAL);
		} else {
			handleMessageState(nowAction, delayMillis);
		}
	}

	private void handleMessageGameEnd() {
		boolean isError = false;
		long delayMillis = mMarkerIntervalLimit;
		int nowAction = ACTION_GAMEEND;
		int statusCode = 200;

		if (!mIsPausing) if (!mHttpFunc.requestGameEnd()) {
			isError = true;
			statusCode = mHttpFunc.getStatusCode();
			if (mCb != null) {
				mCb.onError(statusCode, nowAction);
			}
		} else {
			if (mCb != null) {
				mCb.onTagging(nowAction);
			}
		}

		if (isError) {
			removeMessages(ACTION_STATE);
			sendMessageDelayed(obtainMessage(ACTION_STATE), PERIODIC_INTERVAL);
		} else {
			handleMessageState(nowAction, delayMillis);
		}
	}

	private void handleMessageScoreAdd(ScoreAddParam param) {
		boolean isError = false;
		long delayMillis = mMarkerIntervalLimit;
		int nowAction = ACTION_SCOREADD;
		int statusCode = 200;

		// With overwrite enabled, a score added while the last state shows a marker delay and a
		// disabled score button first undoes that marker. A failed undo is neither reported nor
		// allowed to stop the score.
		if (!mIsPausing && mIsEnabledOverwriteMarker && mState != null) {
			if (mState.isMarksDelaying && !mState.isEnabledScoreButton) {
				if (!mHttpFunc.requestUndo()) {
					statusCode = mHttpFunc.getStatusCode();
				} else {
					if (mCb != null) {
						mCb.onTagging(ACTION_UNDO);
					}
				}
			}
		}

		// A tiebreak failure is reported, but the score is still sent.
		if (!mIsPausing) if (!httpTiebreak(param.isTiebreak)) {
			statusCode = mHttpFunc.getStatusCode();
			if (mCb != null) {
				mCb.onError(statusCode, nowAction);
			}
		}

		if (!mIsPausing) if (!mHttpFunc.requestAddScore(param.layer, param.id, param.pointL1, param.pointL2, param.pointL3)) {
			isError = true;
			statusCode = mHttpFunc.getStatusCode();
			if (mCb != null) {
				mCb.onError(statusCode, nowAction);
			}
		} else {
			if (mCb != null) {
				mCb.onTagging(nowAction);
			}
		}

		if (isError) {
			removeMessages(ACTION_STATE);
			sendMessageDelayed(obtainMessage(ACTION_STATE), PERIODIC_INTERVAL);
		} else {
			handleMessageState(nowAction, delayMillis);
		}
	}

	private void handleMessageScoreEdit(ScoreEditParam param) {
		boolean isError = false;
		long delayMillis = mMarkerIntervalLimit;
		int nowAction = ACTION_SCOREEDIT;
		int statusCode = 200;

		if (!mIsPausing) if (!mHttpFunc.requestEditScore(param.layer, param.id0, param.set0, param.point0, param.id1, param.set1, param.point1)) {
			isError = true;
			statusCode = mHttpFunc.getStatusCode();
			if (mCb != null) {
				mCb.onError(statusCode, nowAction);
			}
		} else {
			if (mCb != null) {
				mCb.onTagging(nowAction);
			}
		}

		if (isError) {
			removeMessages(ACTION_STATE);
			sendMessageDelayed(obtainMessage(ACTION_STATE), PERIODIC_INTERVAL);
		} else {
			handleMessageState(nowAction, delayMillis);
		}
	}

	private void handleMessageCaption(String comment) {
		boolean isError = false;
		long delayMillis = mMarkerIntervalLimit;
		int nowAction = ACTION_CAPTION;
		int statusCode = 200;

		if (!mIsPausing) if (!mHttpFunc.requestCaption(comment)) {
			isError = true;
			statusCode = mHttpFunc.getStatusCode();
			if (mCb != null) {
				mCb.onError(statusCode, nowAction);
			}
		} else {
			if (mCb != null) {
				mCb.onTagging(nowAction);
			}
		}

		if (isError) {
			removeMessages(ACTION_STATE);
			sendMessageDelayed(obtainMessage(ACTION_STATE), PERIODIC_INTERVAL);
		} else {
			handleMessageState(nowAction, delayMillis);
		}
	}

	private void handleMessageUndo() {
		boolean isError = false;
		// Undo waits PERIODIC_INTERVAL for the next poll, and the state fetched after it has
		// isDelaying false.
		long delayMillis = PERIODIC_INTERVAL;
		int nowAction = ACTION_UNDO;
		int statusCode = 200;

		if (!mIsPausing) if (!mHttpFunc.requestUndo()) {
			isError = true;
			statusCode = mHttpFunc.getStatusCode();
			if (mCb != null) {
				mCb.onError(statusCode, nowAction);
			}
		} else {
			if (mCb != null) {
				mCb.onTagging(nowAction);
			}
		}

		if (isError) {
			removeMessages(ACTION_STATE);
			sendMessageDelayed(obtainMessage(ACTION_STATE), PERIODIC_INTERVAL);
		} else {
			handleMessageState(nowAction, delayMillis);
		}
	}

	private boolean httpGetSpecs() {
		DataBundle db = mHttpFunc.requestSpecs();
		if (db == null) {
			return false;
		}

			mDefaultTeamsRef = db.getString("default-teams-ref");
			mMarkerIntervalLimit = db.getInt("marker-interval-limit");
			mTeamNameDispLen = db.getInt("team-name-disp-len");
			mPersonNameDispLen = db.getInt("person-name-disp-len");
			mTeamMbrsDispCount = db.getInt("team-mbrs-disp-count");
			mGameTitleDispLen = db.getInt("game-title-disp-len");
			mCaptionDispLen = db.getInt("caption-disp-len");

		return true;
	}

	private boolean httpGetTeamTable() {
		DataBundle db = mHttpFunc.requestTeamTable(mDefaultTeamsRef);
		if (db == null) {
			return false;
		}

		// The table is rebuilt from scratch. A response whose ok flag is false yields an empty
		// table but still counts as success, so init does not retry.
		mTeamTable = new ArrayList<Team>();

		if (db.getBool("ok")) {
			int[] gids = db.getIntArray("gids");
			for (int gid : gids) {
				// The per-team keys carry the gid as a suffix: gid 7 reads names.7, color.7 and
				// mbrs.7. Only the first name is kept.
				String[] names = db.getStringArray("names." + gid);
				String color = db.getString("color." + gid);
				String name = null;
				if (names != null && names.length > 0) {
					name = names[0];
				}
				String[] members = db.getStringArray("mbrs." + gid);
				mTeamTable.add(new Team(gid, name, color, members));
			}
		}

		return true;
	}

	private boolean httpGetState(int nowAction) {
		DataBundle db = mHttpFunc.requestState();

		if (db == null) {
			return false;
		}

		TagTypes.TagStatus state = new TagTypes.TagStatus();
		state.videoRec = db.getBool("video-rec");
		state.devFull = db.getBool("dev-full");
		state.devProtect = db.getBool("dev-protect");

		state.isGameStarted = db.getBool("isGameStarted");
		state.isEnabledMarkButton = db.getBool("isMarkEnabled");
		state.isEnabledGameStartButton = db.getBool("isGameStartEnabled");
		state.isEnabledGameEndButton = db.getBool("isGameEndEnabled");
		state.isEnabledScoreButton = db.getBool("isScoreEnabled");
		state.isEnabledCaptionButton = db.getBool("isCaptionEnabled");
		state.isEnabledUndoButton = db.getBool("isUndoEnabled");
		state.isTiebreak = db.getBool("isTiebreak");

		// Scores interleave the two teams: even indices hold team 0's levels 1 to 3 and odd
		// indices hold team 1's. For [5,3,1,0], team 0 gets 5 and 1 and team 1 gets 3 and 0.
		// Indices 4 and 5 then throw, which leaves both level-3 scores at their defaults.
		int[] score = db.getIntArray("scores");
		if (score != null) {
			try {
				state.teamScore0 = score[0];
				state.teamScore0_L2 = score[2];
				state.teamScore0_L3 = score[4];
			} catch(IndexOutOfBoundsException e) {
			}
			try {
				state.teamScore1 = score[1];
				state.teamScore1_L2 = score[3];
				state.teamScore1_L3 = score[5];
			} catch(IndexOutOfBoundsException e) {
			}
		}

		int[] gids = db.getIntArray("gids");
		if (gids != null && 2 <= gids.length && mTeamTable != null) {
			// Both ids start at 0, and the loop stops early only once both are positive. A gid
			// missing from the table leaves its id at 0 and its name, color and members unset.
			state.teamId0 = 0;
			state.teamId1 = 0;
			for (Team tablesRecord : mTeamTable) {
				if (state.teamId0 > 0 && state.teamId1 > 0) {
					break;
				}
				// A table entry with a null name or color throws inside new String, and the throw
				// is caught. The id for that side is already set, but its other fields stay unset
				// and the second gid is not checked against that entry.
				try {
					if (tablesRecord.gid == gids[0]) {
						state.teamId0 = tablesRecord.gid;
						state.teamName0 = new String(tablesRecord.name);
						state.teamColor0 = new String(tablesRecord.color);
						if (tablesRecord.members != null) {
							state.teamMember0 = new String[tablesRecord.members.length];
							for (int i = 0; i < state.teamMember0.length; i++) {
								state.teamMember0[i] = tablesRecord.members[i];
							}
						}
					}
					if (tablesRecord.gid == gids[1]) {
						state.teamId1 = tablesRecord.gid;
						state.teamName1 = new String(tablesRecord.name);
						state.teamColor1 = new String(tablesRecord.color);
						if (tablesRecord.members != null) {
							state.teamMember1 = new String[tablesRecord.members.length];
							for (int i = 0; i < state.teamMember1.length; i++) {
								state.teamMember1[i] = tablesRecord.members[i];
							}
						}
					}
				} catch (NullPointerException e) {
				} catch (IndexOutOfBoundsException e) {
				}
			}
		}

		// isDelaying is true after a marker, game start, game end, score add, score edit or
		// caption. isMarksDelaying is true only after a marker, and handleMessageScoreAdd reads it
		// for the overwrite.
		state.isDelaying = nowAction != ACTION_INIT && nowAction != ACTION_STATE && nowAction != ACTION_UNDO;
		state.isMarksDelaying = nowAction == ACTION_MARKER;
		state.nameDispLen = mTeamNameDispLen;
		state.playerNameDispLen = mPersonNameDispLen;
		state.playerNamesDispCount = mTeamMbrsDispCount;
		state.gameTitleDispLen = mGameTitleDispLen;
		state.captionDispLen = mCaptionDispLen;

		state.gameTitle = db.getString("gameTitle");
		state.caption = db.getString("captionComment");

		// mState is replaced only on success, so a failed fetch keeps the previous state for
		// httpTiebreak and the overwrite check.
		mState = state;
		return true;

	}

	private int httpSetTeam(Team team) {
		// Without a team table no team can be resolved, so a game start then fails on the -1.
		if (!mNeedTeamTable || team == null || mTeamTable == null) {
			return -1;
		}
		int retval = getTeamIdOnTable(team);
		if (retval < 0) {
			// Registration sends only the one name. The first returned gid is stored on the Team
			// and cached in mTeamTable, so a later start with an equal team skips this request.
			String[] names = new String[] {team.name};
			DataBundle db = mHttpFunc.requestSetTeam(names, team.color, team.members);
			if (db == null) {
				return -1;
			}
			int[] result = db.getIntArray("gids");
			if (result != null && 1 <= result.length) {
				retval = result[0];
				if (!mTeamTable.contains(team)) {
					team.gid = retval;
					mTeamTable.add(team);
				}
			}
		}
		return retval;
	}

	private boolean httpTiebreak(boolean isTiebreak) {
		boolean isOK = true;

		// A tiebreak request is sent only when the wanted value differs from the last known state.
		// With no state yet nothing is sent, and the result counts as success.
		if (mState != null) {
			if (!mState.isTiebreak && isTiebreak) {
				isOK = mHttpFunc.requestTiebreakStart();
			} else if (mState.isTiebreak && !isTiebreak) {
				isOK = mHttpFunc.requestTiebreakEnd();
			}
		}

		return isOK;
	}

	private int getTeamIdOnTable(Team team) {
		int retval = -1;
		try {
			// indexOf gives -1 for an unknown team, and get(-1) then throws
			// IndexOutOfBoundsException. A null table throws NullPointerException. Both cases map
			// to -1.
			int idx = mTeamTable.indexOf(team);
			retval = mTeamTable.get(idx).gid;
		} catch(NullPointerException e) {
			retval = -1;
		} catch(IndexOutOfBoundsException e) {
			retval = -1;
		}
		return retval;
	}

	private void removeMessagesAll() {
		removeMessages(ACTION_INIT);
		removeMessages(ACTION_STATE);
		removeMessages(ACTION_MARKER);
		removeMessages(ACTION_GAMESTART);
		removeMessages(ACTION_GAMEEND);
		removeMessages(ACTION_SCOREADD);
		removeMessages(ACTION_SCOREEDIT);
		removeMessages(ACTION_CAPTION);
		removeMessages(ACTION_UNDO);
	}
}
