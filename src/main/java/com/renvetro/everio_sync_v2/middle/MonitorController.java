/*
 * Starts and stops camera monitoring over HTTP through MonitorControlHttpImpl and turns its
 * asynchronous replies into Callback events. start() only sends a request while the controller is
 * idle. The reply handler then does one of three things: it stores and reports the MJPEG and audio
 * paths, resends an incomplete reply up to RETRY_MAX times, or reports failure as onStart(null,
 * null). A stop reply, or a failed stop, clears the paths, reports onStop and returns the
 * controller to idle. The paths are read and written under the object lock, since the reply
 * handler sets them and other callers read them.
 */
package com.renvetro.everio_sync_v2.middle;

import android.util.Log;

import com.renvetro.everio_sync_v2.middle.webapi.MonitorControlHttpImpl;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

/**
 * 監視開始、停止のWeb機能呼び出しを行うクラス
 */
public class MonitorController {

	/** D **/
	private static final boolean D = false;

	/** デバッグ用タグ */
	private static final String TAG = "EVERIO MonitorController";

	/**
	 * Upper bound on resends after a reply without paths; counting the first request, up to 21
	 * start requests can go out before failure is reported.
	 */
	private static final int RETRY_MAX = 20;

	/** 監視制御のクライアント */
	private final MonitorControlHttpImpl controlFunction;

	/** 監視制御の完了コールバック */
	private final ControlCallbackImpl controlCallback;

	/** MONITOR関連のイベントコールバック */
	private final Callback callback;

	/** MJPEGのパス */
	private String mjpeg;

	/** 音声パス */
	private String audio;

	/** アイドル状態 */
	private boolean isIdle;

	/**
	 * Resends made for the current start; start() resets it and the reply handler compares it with
	 * RETRY_MAX.
	 */
	private int retryCount;

	/**
	 * コンストラクタ.
	 *
	 * @param httpControl HTTPクライアント
	 * @param cb コールバック
	 */
	public MonitorController(HttpClientString httpControl, Callback cb) {
		if(null == httpControl) {
			this.controlFunction = null;
			this.controlCallback = null;
			throw new IllegalArgumentException();
		}
		this.controlCallback = new ControlCallbackImpl();
		// The reply handler is created first because the HTTP client is built around it; every
		// reply for this controller arrives through it.
		this. controlFunction = new MonitorControlHttpImpl(httpControl, controlCallback);
		this.callback = cb;
		this.mjpeg = null;
		this.audio = null;
		this.isIdle = true;
		this.retryCount = 0;
	}

	/**
	 * 監視開始リクエストを発行します.
	 *
	 * @return コール処理の結果
	 */
	public boolean start() {

		if(D) Log.i(TAG, "start().");

		boolean ret = false;
		// A start while an earlier one is pending or monitoring is running is refused, and returns
		// false without sending anything.
		if(isIdle()) {
			// Leaving idle before sending means a second start() is refused until a reply returns
			// the controller to idle.
			this.isIdle = false;
			this.retryCount = 0;
			ret = controlFunction.startRequest();
		}
		if(D) Log.i(TAG, "start(). result = " + ret);
		return ret;
	}

	/**
	 * 監視停止リクエストを発行します.
	 *
	 * @return コール処理の結果
	 */
	public boolean stop() {

		if(D) Log.i(TAG, "stop().");

		// Sent whatever the idle flag is; the idle state changes only when the stop reply or a
		// stop failure arrives.
		boolean ret = controlFunction.stopRequest();

		if(D) Log.i(TAG, "stop(). result = " + ret);
		return ret;
	}

	/**
	 * MJPEGのパスを取得する. 正常に取得できている時のみ有効.
	 *
	 * @return MJPEGのパスのコピー、null:取得していない
	 */
	public synchronized String getMjpegPath() {
		String ret = null;
		// Returns a new String so callers never hold the field's own instance; the field is null
		// until a successful start reply.
		if(null != this.mjpeg) {
			ret = new String(this.mjpeg);
		}
		return ret;
	}

	/**
	 * 音声のパスを取得する. 正常に取得できている時のみ有効.
	 *
	 * @return 音声のパスのコピー、null:取得していない
	 */
	public synchronized String getAudioPath() {
		String ret = null;
		if(null != this.audio) {
			ret = new String(this.audio);
		}
		return ret;
	}

	/**
	 * アイドルか否か判定する.
	 *
	 * @return true:アイドル状態
	 */
	public boolean isIdle() {
		return this.isIdle;
	}

	/**
	 * 監視開始時の{@link MonitorController.Callback#onStart(String, String)}をコールする.
	 *
	 * @param mjpegPath MJPEGのパス
	 * @param audioPath 音声のパス
	 */
	private void onStart(String mjpegPath, String audioPath) {
		if(null != callback) {
			callback.onStart(mjpegPath, audioPath);
		}
	}

	/**
	 * 開始失敗時の{@link MonitorController.Callback#onStart(String, String)}をコールする.
	 */
	private void onStartError() {
		if(null != callback) {
			// Failure is reported through onStart with both paths null, which Callback documents
			// as a failed start.
			callback.onStart(null, null);
		}
		this.isIdle = true;
	}

	/**
	 * 停止時の{@link MonitorController.Callback#onStop()}をコールする.
	 */
	private void onStop() {
		// 停止時
		clearPath();
		if(null != callback) {
			callback.onStop();
		}
		this.isIdle = true;
	}

	/**
	 * 再通信発行を行う.
	 * @return リクエスト発行の結果
	 */
	private boolean onStartRetry() {
		this.isIdle = true;
		return controlFunction.startRequest();
	}

	/**
	 * コントローラ内部のパスを更新する。
	 *
	 * @param mjpegPath MJPEGへのパス
	 * @param audioPath 音声へのパス
	 */
	private synchronized void setPath(String mjpegPath, String audioPath) {
		// A null argument leaves the previous value in place; the reply handler only calls this
		// when both paths are non-null.
		if(null != mjpegPath) {
			this.mjpeg = new String(mjpegPath);
		}
		if(null != audioPath) {
			this.audio = new String(audioPath);
		}
	}

	/**
	 * コントローラ内部のパスを消去する。
	 */
	private synchronized void clearPath() {
		this.mjpeg = null;
		this.audio = null;
	}

	/**
	 * 監視制御のコールバック実装
	 */
	private class ControlCallbackImpl implements MonitorControlHttpImpl.Callback {

		@Override
		public void onStartRequested(String mjpegPath, String audioPath, boolean isImpossible) {

			if(D) Log.i(TAG, "onStartRequested(). mjpegPath = " + mjpegPath + ", audioPath = " + audioPath + ", isImpossible = " + isImpossible);

			// Success needs both paths; a reply with only one path falls through to the impossible
			// check or to a retry.
			if(null != mjpegPath && null != audioPath) {
				// 成功時
				setPath(mjpegPath, audioPath);
				onStart(mjpegPath, audioPath);
			} else if(true == isImpossible) {
				// エラーLevel1. 実行不可
				onStartError();
			} else {
				// 上限回数までリトライする.
				if(retryCount < RETRY_MAX) {
					retryCount++;
					// If the resend itself cannot be issued, failure is reported at once rather
					// than waiting for a reply that will not come.
					if(false == onStartRetry()) {	// 再度送信
						onStartError();				// リクエストが正常に送れなければ、エラー通知
					}
				} else {
					onStartError();
				}
			}
		}

		@Override
		public void onStopRequested(boolean success) {
			if(D) Log.i(TAG, "onStopRequested(). success = " + success);
			onStop();
		}

		@Override
		public void onErrorResponsed(int error, int code) {

			if(D) Log.i(TAG, "onErrorResponsed(). error = " + error + ", code = " + code);

			// Only a failed stop is handled, and it is treated as a completed stop so the
			// controller still returns to idle; other error codes are ignored here.
			switch(error) {
			case MonitorControlHttpImpl.Callback.ERROR_STOP_FAILED:
				onStop();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * MonitorControlHttpImplでの処理結果に対してコールバックするためのイベント通知用インターフェース.
	 */
	public interface Callback {
		/**
		 * {@link MonitorController#start()}をコールした結果を通知する.<br>
		 * 正常に開始処理を完了した場合は、{@link MonitorController#getMjpegPath()}, {@link MonitorController#getAudioPath()}に有効な値が設定されている.
		 * nullの場合は監視開始に失敗したことを意味する.
		 *
		 * @param mjpegPath	MJPEGへのパス
		 * @param audioPath	音声へのパス
		 */
		void onStart(String mjpegPath, String audioPath);

		/**
		 * {@link MonitorController#stop()}をコールした結果を通知する.<br>
		 * エラー発生時にも停止時の処理を自動的に呼び出すため、この関数のコールバック通知がなければ,
		 * 監視停止済みか停止途中であると予測する for Release Specification.
		 */
		void onStop();
	}
}
