/*
 * Drives the camera's pan and tilt over HTTP. Movement commands go to a PTActionHttpThread worker,
 * face tracking is switched through PTTrackingFaceHttpImpl, and PTPositionHttpImpl reports the
 * current position. init() must run before movement calls have any effect, because they do nothing
 * while the worker thread is null; deinit() stops position updates and quits the worker. Position
 * updates are filtered so the registered listener only hears about a first reading or a change.
 */
package com.renvetro.everio_sync_v2.middle;

import android.util.Log;

import com.renvetro.everio_sync_v2.middle.webapi.PTPositionHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.PTTrackingFaceHttpImpl;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.handler.PTActionHttpThread;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

/**
 * パン、チルトのWeb機能呼び出しを行うクラス
 */
public class PTController {

	/** D */
	private static final boolean D = false;

	/** デバッグ用タグ */
	private static final String TAG = "EVERIO PTController";

	private static final String PTACTION_THREAD_NAME = "PTActionThread";

	/**
	 * Speed values sent as the size of a movement; the startPan and startTilt methods add the
	 * direction as a sign.
	 */
	public static final int SPEED_SLOW = 1;
	public static final int SPEED_FAST = 2;

	/**
	 * One second, passed to the position client's start() in init().
	 */
	private static final int PTPOSITION_DELAY_MILLIS = 1 * 1000;

	/* Thread */
	private PTActionHttpThread mPtActionThread;

	/* Client*/
	private final HttpClientString mClient;
	private final PTTrackingFaceHttpImpl mTrackingFace;
	private PTPositionHttpImpl mPtPosition;

	/* Callback */
	private OnPTPositionUpdateListener ptPoslistener;

	/* */
	private int mPanSpeed = SPEED_FAST;
	private int mTiltSpeed = SPEED_FAST;

	/**
	 * コンストラクタ.
	 */
	public PTController(HttpClientString client){
		mClient = client;
		// The tracking client is created here in the constructor, so setTrackingFace works without
		// init(), unlike movement and position updates.
		mTrackingFace = new PTTrackingFaceHttpImpl(client, new PTTrackingFaceCallback());
	}

	public void init(){

		// スレッド起動
		mPtActionThread = new PTActionHttpThread(mClient, PTACTION_THREAD_NAME);
		mPtActionThread.start();

		mPtPosition = new PTPositionHttpImpl(mClient, new PTPositionCallback());
		mPtPosition.start(PTPOSITION_DELAY_MILLIS);
	}

	public void deinit(){
		if (mPtPosition != null) {
			mPtPosition.stop();
		}

		// スレッドの停止
		if(mPtActionThread != null){
			mPtActionThread.quit();
			// Nulling the worker turns later movement and stop calls into no-ops until init() runs
			// again.
			mPtActionThread = null;
		}
	}

	public void startPanRight(){
		if(mPtActionThread != null) mPtActionThread.ptAction(mPanSpeed, 0);
	}

	public void startPanLeft(){
		// Direction is the sign of the value: with SPEED_FAST a left pan sends ptAction(-2, 0),
		// and a right pan sends ptAction(2, 0).
		if(mPtActionThread != null) mPtActionThread.ptAction(mPanSpeed * -1, 0);
	}

	public void startTiltUp(){
		if(mPtActionThread != null) mPtActionThread.ptAction(0, mTiltSpeed);
	}

	public void startTiltDown(){
		if(mPtActionThread != null) mPtActionThread.ptAction(0, mTiltSpeed * -1);
	}

	public void stopPanTilt(){
		if(mPtActionThread != null) mPtActionThread.ptActionStop();
	}

	public void setPanSpeed(int speed){
		// The new speed applies to the next start call; a movement already sent keeps the value it
		// was sent with.
		mPanSpeed = speed;
	}

	public void setTiltSpeed(int speed){
		mTiltSpeed = speed;
	}

	public void setTrackingFace(boolean on){
		mTrackingFace.request(on);
	}

	public void setOnPTPositionUpdateListener(OnPTPositionUpdateListener listener) {
		ptPoslistener = listener;
	}

	private class PTPositionCallback implements PTPositionHttpImpl.Callback {

		/**
		 * These fields hold the last values passed to the listener, so repeated identical polls
		 * are not forwarded.
		 */
		private boolean isFirst = true;
		// このcallbackがreferenceを持たないように
		private boolean panValid;
		private int panPosition;
		private boolean tiltValid;
		private int tiltPosition;

		@Override
		public void  onStopped() {}

		@Override
		public void  onErrorStopped() {
		}

		@Override
		public void onUpdate(DataBundle ptPositionData) {
			if(D) Log.i(TAG, "onUpdate(). pan = " + ptPositionData.getBool("PanValid")
					+ ", " + ptPositionData.getInt("PanPosition")
			+ ", tilt = " + ptPositionData.getBool("TiltValid")
			+" ," + ptPositionData.getInt("TiltPosition"));

			final boolean panValid = ptPositionData.getBool("PanValid");
			final int panPosition = ptPositionData.getInt("PanPosition");
			final boolean tiltValid = ptPositionData.getBool("TiltValid");
			final int tiltPosition = ptPositionData.getInt("TiltPosition");
			// 初回、または値が変わった時のみ通知する
			if((isFirst || (panValid != this.panValid) || (panPosition != this.panPosition)
					|| (tiltValid != this.tiltValid) || (tiltPosition != this.tiltPosition))
					&& ptPoslistener != null) {
				// TODO xxxValid時の値を検討
				ptPoslistener.onUpdate(panValid, panPosition, tiltValid, tiltPosition);
				isFirst = false;
				this.panValid = panValid;
				this.panPosition = panPosition;
				this.tiltValid = tiltValid;
				this.tiltPosition = tiltPosition;
			}
		}
	}

	private class PTTrackingFaceCallback implements PTTrackingFaceHttpImpl.Callback {

		/**
		 * Tracking responses and errors are only logged; the caller gets no result back.
		 */
		@Override
		public void onResponsed(boolean result) {

			if(D) Log.i(TAG, "onResponsed(). result = " + result);
		}

		@Override
		public void onErrorResponsed(int error, int code) {

			if(D) Log.i(TAG, "onErrorResponsed(). error = " + error + ", code = " + code);
		}
	}

	// PTキーの情報が変わったとき
	public static interface OnPTPositionUpdateListener {
		public void onUpdate(boolean isEnablePan, int panValue, boolean isEnableTilt, int tiltValue);
	}

}
