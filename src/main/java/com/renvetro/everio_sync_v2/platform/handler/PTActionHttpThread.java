/*
 * Runs pan/tilt HTTP requests on a dedicated looper thread so callers never block on the network.
 * start() creates the handler on this thread's looper. Before that, and after quit(), ptAction and
 * ptActionStop drop their requests because mHandler is null. The handler records whether a move
 * was sent without a confirmed stop, and quit() uses that record to send a final stop.
 */
package com.renvetro.everio_sync_v2.platform.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.renvetro.everio_sync_v2.middle.webapi.PTActionHttpSyncImpl;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

public class PTActionHttpThread extends HandlerThread {

	// constants for debug.
	private static final boolean D = false;
	private static final String TAG = "EVERIO" + " " + "PTActionHttpThread";

	private final PTActionHttpSyncImpl mPtAction;
	private PTActionHandler mHandler;

	public PTActionHttpThread(HttpClientString httpClient, String name) {
		super(name);
		mPtAction = new PTActionHttpSyncImpl(httpClient);
		mHandler = null;
	}

	@Override
	public void start() {
		super.start();
		// getLooper waits until the thread has prepared its looper, so the handler can only be
		// built after super.start().
		mHandler = new PTActionHandler(getLooper());
	}

	@Override
	public boolean quit() {
		boolean ret = false;
		if (mHandler != null) {
			mHandler.quit();
			mHandler = null;
			ret = true;
		}
		return ret;
	}

	public void ptAction(int pan, int tilt) {
		// A zero pan and tilt is routed to the stop message so that mIsPtMoving gets cleared.
		if (pan == 0 && tilt == 0) {
			ptActionStop();
		} else if (mHandler != null) {
			mHandler.obtainMessage(PTActionHandler.MESSAGE_PTACTION, pan, tilt).sendToTarget();
		}
	}

	public void ptActionStop() {
		if (mHandler != null) {
			mHandler.obtainMessage(PTActionHandler.MESSAGE_PTSTOP).sendToTarget();
		}
	}

	private class PTActionHandler extends Handler {

		private static final int DEFAULT_TIMEOUT = 2000;

		public static final int MESSAGE_PTACTION = 1;
		public static final int MESSAGE_PTSTOP = 2;

		private volatile boolean mIsPtMoving = false;

		public PTActionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_PTACTION:
				final int pan = msg.arg1;
				final int tilt = msg.arg2;
				if (mPtAction != null) {
					mIsPtMoving = true;
					mPtAction.request(pan, tilt, DEFAULT_TIMEOUT);
				}
				break;

			case MESSAGE_PTSTOP:
				if (mPtAction != null) {
					// The moving flag is cleared only when the stop reports success, so a failed
					// stop leaves quit to send another one.
					if (mPtAction.request(0, 0, DEFAULT_TIMEOUT)) {
						mIsPtMoving = false;
					}
				}
				break;

			default:
				break;
			}
		}

		public void quit() {
			// Queued moves are dropped and the in-flight request is aborted first, so the
			// short-timeout stop is the last command sent.
			removeMessages(MESSAGE_PTACTION);
			removeMessages(MESSAGE_PTSTOP);
			if (mPtAction != null) {
				mPtAction.abort();
			}
			if (mIsPtMoving && mPtAction != null) {
				mPtAction.request(0, 0, 300);
				mIsPtMoving = false;
			}
			getLooper().quit();
		}

	}
}
