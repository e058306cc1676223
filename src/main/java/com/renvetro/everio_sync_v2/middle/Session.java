/*
 * Manages a login session with the camera through three HTTP clients: one requests a session, one
 * refreshes it periodically, and one ends it. The reply to a session request is wrapped in a held
 * cookie store and passed to the Callback. Error and authentication failures map to separate
 * Callback methods. finish() only sends the end request while a cookie store is held, and get()
 * drops the held store before asking for a new one.
 */
package com.renvetro.everio_sync_v2.middle;

import android.util.Log;

import com.renvetro.everio_sync_v2.middle.webapi.SessionFinishHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.SessionHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.SessionUpdateHttpImpl;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.ParcelableCookieStore;

/**
 * セッション処理のWeb機能呼び出しを行うクラス
 */
public class Session {

	/** D **/
	private static final boolean D = false;
	/** デバッグ用タグ */
	private static final String TAG = "EVERIO Session";

	/** セッション要求のクライアント */
	private final SessionHttpImpl sessionImpl;
	/** セッション更新のクライアント */
	private final SessionUpdateHttpImpl sessionUpdateImpl;
	/** セッション終了のクライアント */
	private final SessionFinishHttpImpl sessionFinish;
	/** セッションの情報を通知するためのコールバック */
	private final Callback callback;


	/** Cookie */
	private volatile ParcelableCookieStore cookieStore;


	/**
	 * コンストラクタ.
	 */
	public Session(HttpClientString httpClient, Callback cb) throws IllegalArgumentException {

		// Each client gets its own callback object, so replies to the three request types are
		// handled separately.
		this.sessionImpl = new SessionHttpImpl(httpClient, new SessionCallbackImpl());
		this.sessionUpdateImpl = new SessionUpdateHttpImpl(httpClient, new SessionUpdateCallbackImpl());
		this.sessionFinish = new SessionFinishHttpImpl(httpClient, new SessionFinishCallbackImpl());
		this.callback = cb;

		// 初期化時のセッションはnull
		cookieStore = null;
	}

	/**
	 * セッション要求リクエストを発行します.
	 *
	 * @return true:コール処理OK false:コール処理NG
	 */
	public boolean get() {

		if(D) Log.i(TAG, "get().");

		// Dropping the old store first means finish() sends nothing until the new session has been
		// confirmed.
		cookieStore = null;

		boolean ret = sessionImpl.get();

		if(D) Log.i(TAG, "get(). ret = " + ret);
		return ret;
	}

	/**
	 * セッションの更新を開始する.<br>
	 * このセッション更新は内部で継続的に自動更新を行う.<br>
	 *
	 * @param periodMillis	ミリ秒単位
	 * @param path	更新対象のパス
	 * @return  true:コール処理OK false:コール処理NG
	 */
	public boolean start(int periodMillis, String path) {
		if(D) Log.i(TAG, "start().");
		// SessionUpdateHttpImpl repeats the refresh on its own; successful updates are only
		// logged, and failures reach onSessionUpdateError.
		return sessionUpdateImpl.start(periodMillis, path);
	}

	public void finish(){
		if(D) Log.i(TAG, "finish().");

		// Without a confirmed session there is nothing to end, so the request is skipped.
		if(cookieStore != null){
			if(D) Log.i(TAG, "finish(). do");
			sessionFinish.request();
		}
	}

	/**
	 * セッション処理を中断する.
	 */
	public void abort() {
		if(D) Log.i(TAG, "abort().");
		// The end-session client is not stopped here, and the held cookie store is kept.
		sessionImpl.stop();
		sessionUpdateImpl.stop();
	}

	public ParcelableCookieStore getCookieStore() {
		return new ParcelableCookieStore(this.cookieStore);
	}

	/**
	 * SessionHttpImplでの処理結果に対してコールバックするためのイベント通知用インターフェース.
	 */
	public interface Callback {

		/** ユーザ認証：失敗 */
		void onUserAuthFailed();

		/**
		 * セッション要求を発行した結果を通知する.<br>
		 * 正常にセッションを取得できた場合、CookieStoreを有効な値にする。
		 *
		 * @param cookieStore     セッション情報
		 */
		void onSessionConfirmed(ParcelableCookieStore cookieStore);

		/** セッション要求：失敗 */
		// TODO セッションのリトライを有効にするかどうかを検討
		void onRequestError();

		/** セッション要求：失敗 */
		// TODO セッションのリトライを有効にするかどうかを検討
		void onResponseError(int code);

		/** セッション更新：失敗 */
		void onSessionUpdateError();
	}

	/**
	 * セッション処理のコールバック
	 */
	private class SessionCallbackImpl implements SessionHttpImpl.Callback {

		@Override
		public void onResponsed(ParcelableCookieStore cookie) {

			if(D) Log.i(TAG, "onResponsed().");

			// The reply's store is wrapped in a new ParcelableCookieStore, and onSessionConfirmed
			// receives that held instance.
			cookieStore = new ParcelableCookieStore(cookie);
			if(null != callback) {
				callback.onSessionConfirmed(cookieStore);
			}
		}

		@Override
		public void onErrorResponsed(int error, int code) {

			if(D) Log.i(TAG, "onErrorResponsed(). error = " + error + ", code = " + code);

			if(null != callback) {

				// ERROR_REQUEST maps to onRequestError; ERROR_RESPONSE and any other value map to
				// onResponseError with the code.
				switch(error) {
				case SessionHttpImpl.Callback.ERROR_REQUEST:
					callback.onRequestError();
					break;
				case SessionHttpImpl.Callback.ERROR_RESPONSE:
					callback.onResponseError(code);
					break;
				default:
					callback.onResponseError(code);
					break;
				}
			}
		}

		@Override
		public void onAuthErrorResponsed() {

			if(D) Log.i(TAG, "onAuthErrorResponsed().");

			if(null != callback) {
				callback.onUserAuthFailed();
			}
		}

	}

	private class SessionUpdateCallbackImpl implements SessionUpdateHttpImpl.Callback {

		@Override
		public void onStopped() {
			if(D) Log.i(TAG, "onStopped().");
		}

		@Override
		public void onError() {

			if(D) Log.i(TAG, "onError().");

			if(callback != null) {
				callback.onSessionUpdateError();
			}
		}

		@Override
		public void onUpdate(ParcelableCookieStore cookie) {
			// Refreshed cookies are not stored; the held store stays the one from the session
			// request.
			if(D) Log.i(TAG, "onUpdate().");
		}

	}

	private class SessionFinishCallbackImpl implements SessionFinishHttpImpl.Callback {

		@Override
		public void onResponsed() {
			if(D) Log.i(TAG, "onResponsed().");
		}

		@Override
		public void onErrorResponsed(int error, int code) {
			// A failure to end the session is only logged, and the held cookie store is not
			// cleared.
			if(D) Log.i(TAG, "onErrorResponsed(). error = " + error + ", code = " + code);
		}

	}
}
