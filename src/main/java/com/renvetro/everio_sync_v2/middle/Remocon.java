/*
 * Sends remote-control key commands over HTTP and keeps a small state machine, so a held key is
 * repeated and its release is sent in order. Views forward click, press and release events into
 * the matching methods. press and click only send while the state is IDLE, and release only
 * records the End command. Each HTTP reply decides the next step: a pressed key is resent, a
 * pending release sends its End command and waits for one more reply, and anything else returns to
 * IDLE. Each reply is also reported to the Callback with the command that was current when it
 * arrived.
 */
package com.renvetro.everio_sync_v2.middle;

import com.renvetro.everio_sync_v2.middle.webapi.RemoconHttpImpl;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.widget.BaseRemoconView;

public class Remocon {

	/** D **/
	private static final boolean D = false;
	/** デバッグ用タグ */
	private static final String TAG = "EVERIO Remocon";
	/** ステータス */
	private final RemoconState state;
	/** Remocon用クライアント */
	private final RemoconHttpImpl httpFunction;
	/** Remocon用のViewクライアント（リモコンUIの取り扱い用） */
	private final BaseRemoconView[] views;
	/** 結果のコールバック */
	private final Callback callback;

	public Remocon(HttpClientString httpClient, BaseRemoconView[] remoconViews, Callback cb) {
		this.state = new RemoconState();
		this.httpFunction = new RemoconHttpImpl(httpClient, new RemoconCallbackImpl());
		this.views = remoconViews;
		// A null view array is allowed; each view gets its own callback instance, which routes to
		// this object.
		if(null != this.views) {
			for(BaseRemoconView v: views) {
				v.setCallback(new ViewCallbackImpl());
			}
		}
		this.callback = cb;
	}

	public boolean press(final String cmd) {
		boolean ret = false;
		if(null != cmd) {
			// Moving to PRESS before sending makes the reply handler see PRESS and start repeating
			// the command.
			if(state.setPress(cmd)) {
				ret = httpFunction.request(cmd);
			}
		}
		// If nothing was sent, the state is reset to IDLE.
		if(false == ret) {
			state.setIdle();
		}
		return ret;
	}

	public boolean click(final String cmd) {
		boolean ret = false;
		if(null != cmd) {
			if(state.setClick(cmd)) {
				ret = httpFunction.request(cmd);
			}
		}
		if(false == ret) {
			state.setIdle();
		}
		return ret;
	}

	public boolean release(final String cmd) {
		boolean ret = false;
		// The release form of a command X is XEnd, built here and stored until it can be sent.
		final StringBuilder end = new StringBuilder(String.valueOf(cmd)).append("End");	// Endを付加する
		// Only succeeds while PRESS; the End command is sent later by the reply handler, after the
		// pending press request has been answered.
		if(state.setRelease(end.toString())) {
			// 状態遷移のみ行い、送信はPRESSのレスポンス受信時に行う。
			ret = true;
		}
		return ret;
	}

	private class ViewCallbackImpl implements BaseRemoconView.Callback {

		@Override
		public void onClicked(String code) {
			click(code);
		}

		@Override
		public void onPressed(String code) {
			press(code);
		}

		@Override
		public void onReleased(String code) {
			release(code);
		}
	};

	private class RemoconCallbackImpl implements RemoconHttpImpl.Callback {

		@Override
		public void onResponsed(boolean result) {
			boolean requestResult = false;
			// Captured before the state changes below, so the Callback reports the command this
			// reply belongs to even after setReleaseWait or setIdle clears it.
			final String cmdTemp = state.getCmd();
			if(result) {
				switch(state.get()) {
				case RemoconState.PRESS:	// Press成功
					// 押下中は同じコマンドを再送信する
					// The answered command: a release since then leaves its End to the next reply.
					requestResult = httpFunction.request(cmdTemp);
					break;
				case RemoconState.RELEASE:	// Releaseが来ていた
					// getCmd() here is the End command stored by setRelease. After it is sent the
					// state moves to RELEASE_WAIT, and its reply lands in the default branch and
					// returns to IDLE.
					requestResult = httpFunction.request(state.getCmd());
					state.setReleaseWait();
					break;
				default:
					// CLICK and RELEASE_WAIT both end here after their single reply.
					state.setIdle();
					break;
				}
			}
			// A failed reply, or a resend that could not be issued, ends the sequence, even for a
			// key still held.
			if(false == requestResult || false == result) {
				state.setIdle();
			}
			if(null != callback) {
				callback.onResponsed(cmdTemp, result);
			}
		}

		@Override
		public void onErrorResponsed(int error, int code) {
			// An error resets to IDLE without notifying the Callback.
			state.setIdle();
		}
	};

	/**
	 * リモコンの状態情報。
	 */
	public static class RemoconState {

		/** アイドル状態 */
		public static final int IDLE 			= 0x00;
		/** 押下状態 */
		public static final int PRESS 			= 0x01;
		/** リリース状態(リクエスト中) */
		public static final int RELEASE 		= 0x02;
		/** リリースリクエスト持ち状態(次の送信待ち) */
		public static final int RELEASE_WAIT	= 0x04;
		/** クリック状態 */
		public static final int CLICK 			= 0x0100;	/* リクエスト完了時にIDLEとする*/

		/**
		 * Holds one of IDLE, PRESS, RELEASE, RELEASE_WAIT or CLICK; cmd is the command tied to it
		 * and is null in IDLE and RELEASE_WAIT.
		 */
		private int state;
		private String cmd;

		/**
		 * 初期化.
		 */
		public RemoconState() {
			this.state = RemoconState.IDLE;
		}

		/**
		 * 状態を取得する。
		 *
		 * @return 状態を表す値。
		 */
		public synchronized int get() {
			return this.state;
		}

		/**
		 * 最後に状態を更新したコマンドを取得する。
		 *
		 * @return コマンドのコピー。コマンドが存在しない場合はnull。
		 */
		public synchronized String getCmd() {
			String ret = null;
			if(null != this.cmd) {
				ret = new String(this.cmd);
			}
			return ret;
		}

		/**
		 * 押下状態にする。(IDLE時のみ変更)
		 * 
		 * @param command コマンド
		 * @return 変更結果。true:変更済み false:変更できない状態
		 */
		public synchronized boolean setPress(final String command) {
			boolean ret = false;
			if(this.state == RemoconState.IDLE) {
				this.state = RemoconState.PRESS;
				this.cmd = new String(command);
				ret = true;
			}
			return ret;
		}

		/**
		 * リリースに設定する(PRESS時のみ変更)
		 *
		 * @param command コマンド
		 * @return 変更結果。true:変更済み false:変更できない状態
		 */
		public synchronized boolean setRelease(final String command) {
			boolean ret = false;
			if(RemoconState.PRESS == this.state) {
				this.state = RemoconState.RELEASE;
				ret = true;
				this.cmd = new String(command);
			}
			return ret;
		}

		/**
		 * リリースリクエスト待ち状態に設定する.
		 *
		 * @return 変更結果。true:変更済み false:変更できない状態
		 */
		public synchronized boolean setReleaseWait() {
			boolean ret = false;
			if(RemoconState.RELEASE == this.state) {
				this.state = RemoconState.RELEASE_WAIT;
				ret = true;
				this.cmd = null;
			}
			return ret;
		}

		/**
		 * CLICKに変更する。(IDLE時のみ変更)
		 *
		 * @param command コマンド
		 * @return 変更結果。true:変更済み false:変更できない状態
		 */
		public synchronized boolean setClick(final String command) {
			boolean ret = false;
			if(this.state == RemoconState.IDLE) {
				this.state = RemoconState.CLICK;
				ret = true;
				this.cmd = new String(command);
			}
			return ret;
		}

		/**
		 * IDLEに変更する.
		 *
		 * @return true:変更前がCLICKまたはRELEASE_WAITだった
		 */
		public synchronized boolean setIdle() {
			// The return value only reports whether a one-shot sequence ended; the state is forced
			// to IDLE from any state either way.
			boolean ret = false;
			if(RemoconState.CLICK == this.state ||
					RemoconState.RELEASE_WAIT == this.state) {
				ret = true;
			}
			this.state = RemoconState.IDLE;
			this.cmd = null;
			return ret;
		}
	}

	public interface Callback {
		/**
		 * コマンドの実行完了通知(成功・失敗は問わない)
		 * @param cmd 実行したコマンド
		 * @param result 実行成功：true, 実行失敗：false
		 */
		public void onResponsed(String cmd, boolean result);
	}
}
