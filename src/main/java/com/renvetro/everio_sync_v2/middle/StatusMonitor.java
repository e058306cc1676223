/*
 * Keeps the camera status current by combining a one-off status request (StatusHttpImpl) with a
 * pushed stream of updates (StatusPushHttpImpl); both feed actionStatusUpdated. That method keeps
 * the last successful status and calls onStatusChanged only when a new one differs in a field that
 * equalsStatus compares; other results map to failure callbacks. The isStarted flag guards the
 * push stream: start() sets it, and only the stream's stop or error callbacks clear it. The status
 * and the flag are accessed under the object lock because the reply callbacks change them.
 */
package com.renvetro.everio_sync_v2.middle;

import android.util.Log;

import com.renvetro.everio_sync_v2.middle.webapi.StatusHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.StatusPushHttpImpl;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.HttpClientMultipart;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

/**
 * ステータス取得のためのWeb機能呼び出しを行うクラス
 */
public class StatusMonitor {

	/** D **/
	private static final boolean D = false;
	/** デバッグ用タグ */
	private static final String TAG = "EVERIO StatusMonitor";

	/** ステータスを常に更新するためのクライアント */
	private final StatusPushHttpImpl httpPushFunction;

	/** 単純な取得を行うクライアント */
	private final StatusHttpImpl httpFunction;

	/** コールバック */
	private final Callback callback;

	/** ステータススレッド実行中*/
	private boolean isStarted = false;

	/** 現在のステータス */
	private DataBundle currentStatus = null;

	/**
	 * コンストラクタ.
	 * @throws IllegalArgumentException 引数にnullが含まれる
	 */
	public StatusMonitor(HttpClientString httpString, HttpClientMultipart httpMulti,
			Callback cb) throws IllegalArgumentException
	{
		// All three arguments are required; a null one throws before any client is created.
		if(null == httpString || null == httpMulti || null == cb) {
			this.httpFunction = null;
			this.httpPushFunction = null;
			this.callback = null;
			throw new IllegalArgumentException();
		}
		this.httpFunction = new StatusHttpImpl(httpString, new GetCallbackImpl());
		this.httpPushFunction = new StatusPushHttpImpl(httpMulti, new PushCallbackImpl());
		this.callback = cb;
	}

	/**
	 * ステータス取得リクエストを発行します.
	 *
	 * @return true:コール処理OK false:コール処理NG
	 */
	public boolean get() {

		if(D) Log.i(TAG, "get().");

		boolean ret = this.httpFunction.get();

		if(D) Log.i(TAG, "get(). ret = " + ret);
		return ret;
	}

	public boolean start(final String sessionTarget) {

		if(D) Log.i(TAG, "start(). target = " + sessionTarget);

		boolean ret = false;
		// The flag is set before starting and reset on failure, so start() is refused while a
		// stream runs but can be retried after a failed start.
		if(false == isStarted()) {
			setStarted(true);
			ret = this.httpPushFunction.start(sessionTarget);
			// 開始処理が失敗時は実行結果のフラグを戻す
			if(false == ret) {
				setStarted(false);
			}
		}
		if(D) Log.i(TAG, "start(). ret = " + ret);
		return ret;
	}

	public void stop() {
		if(D) Log.i(TAG, "stop().");
		// The started flag stays set until the stream reports onStopped or onError.
		this.httpPushFunction.stop();
	}

	/**
	 * 現在のステータスを取得する。
	 * @return ステータス情報(null:ステータス未取得)
	 */
	public synchronized DataBundle getCurrentStatus() {
		DataBundle ret = null;
		if(null != this.currentStatus) {
			// Returns a new DataBundle built from the held status, or null before the first
			// successful status.
			ret = new DataBundle(this.currentStatus);
		}
		return ret;
	}

	public synchronized boolean isStarted() {
		return this.isStarted;
	}

	private synchronized void setStarted(boolean b) {
		this.isStarted = b;
	}

	private synchronized void setCurrentStatus(DataBundle status) {
		this.currentStatus = new DataBundle(status);
	}

	private synchronized boolean equalsStatus(final DataBundle status) {
		// Returns true, meaning unchanged, when either bundle is null. Otherwise any difference in
		// the compared keys, or a missing string value in the new status, makes it false; keys
		// outside this list never count as a change.
		boolean ret = true;
		if(null != currentStatus && null != status) {
			if(status.getBool("AcExist") != currentStatus.getBool("AcExist")) ret = false;
			if(status.getInt("ZoomLevel") != currentStatus.getInt("ZoomLevel")) ret = false;
			if(status.getInt("BatteryLevel") != currentStatus.getInt("BatteryLevel")) ret = false;

			String temp = status.getString("CamMode");
			// A missing string in the new status counts as a change even if the held status also
			// lacks it.
			if(null == temp) {
				ret = false;
			}
			else if(false == temp.equals(currentStatus.getString("CamMode"))) {
				ret = false;
			}
			temp = status.getString("CamMotion");
			if(null == temp) {
				ret = false;
			}
			else if(false == temp.equals(currentStatus.getString("CamMotion"))) {
				ret = false;
			}
			temp = status.getString("CamIndexVideoFormat");
			if(null == temp) {
				ret = false;
			}
			else if(false == temp.equals(currentStatus.getString("CamIndexVideoFormat"))) {
				ret = false;
			}

			if(status.getBool("PanExist") != currentStatus.getBool("PanExist")) ret = false;
			if(status.getBool("TiltExist") != currentStatus.getBool("TiltExist")) ret = false;

			temp = status.getString("Light");
			if(null == temp) {
				ret = false;
			}
			else if(false == temp.equals(currentStatus.getString("Light"))) {
				ret = false;
			}
			if(status.getBool("IsSleepImageSensor") != currentStatus.getBool("IsSleepImageSensor")) ret = false;
			if(status.getBool("IsMannerMode") != currentStatus.getBool("IsMannerMode")) ret = false;
			temp = status.getString("InTracking");
			if(null == temp) {
				ret = false;
			}
			else if(false == temp.equals(currentStatus.getString("InTracking"))) {
				ret = false;
			}
		}
		return ret;
	}

	private void actionStatusUpdated(DataBundle status) {
		boolean isUpdated = false;
		if(null != status) {
			// Result Success updates the status, IllegalError reports onStatusFailedIllegal, and
			// any other value, including a missing one, reports onStatusFailed.
			final String result = status.getString("Result");
			if("Success".equals(result)) {
				// The first success is always stored and reported, later ones only when
				// equalsStatus finds a difference. Example: if only BatteryLevel changes from 3 to
				// 2, equalsStatus returns false, so the new bundle is stored and onStatusChanged
				// fires once.
				if(null == this.getCurrentStatus()) {
					setCurrentStatus(status);
					isUpdated = true;
				}
				else if(false == equalsStatus(status)) {
					setCurrentStatus(status);
					isUpdated = true;
				}
				// 一致している場合は通知しない
				if(isUpdated) {
					if(null != this.callback) callback.onStatusChanged();
				}
			} else if("IllegalError".equals(result)) {
				if(null != this.callback) callback.onStatusFailedIllegal();
			} else {
				if(null != this.callback) callback.onStatusFailed();
			}
		} else {
			// リクエストエラー
			if(null != this.callback) callback.onStatusFailed();
		}
	}

	private class GetCallbackImpl implements StatusHttpImpl.Callback {
		@Override
		public void onResponsed(DataBundle status) {
			if(D) Log.i(TAG, "onResponsed().");
			actionStatusUpdated(status);
		}

		@Override
		public void onErrorResponsed(int error, int code) {
			if(D) Log.i(TAG, "onErrorResponsed(). error = " + error + ", code = " + code);
			// エラー時はステータス取得失敗として通知する
			actionStatusUpdated(null);
		}
	};

	private class PushCallbackImpl implements StatusPushHttpImpl.Callback {
		@Override
		public void onUpdate(DataBundle status) {
			if(D) Log.i(TAG, "onUpdate().");
			actionStatusUpdated(status);
		}

		@Override
		public void onStopped() {
			// The flag is cleared only after the Callback returns, so a start() called from inside
			// onStopped or onErrorStopped is still refused.
			if(D) Log.i(TAG, "onStopped().");
			if(null != callback) {
				callback.onStopped();
			}
			setStarted(false);
		}

		@Override
		public void onError() {
			if(D) Log.i(TAG, "onError().");
			if(null != callback) {
				callback.onErrorStopped();
			}
			setStarted(false);
		}
	};


	/**
	 * コールバック.
	 */
	public interface Callback {

		/** ステータス更新 */
		public void onStatusChanged();

		/** ステータス取得：失敗 */
		public void onStatusFailed();

		/** ステータス取得：定義されていないID */
		public void onStatusFailedIllegal();

		/** 停止された */
		public void onStopped();

		/** エラー発生後停止された */
		public void onErrorStopped();
	}
}
