package com.renvetro.everio_sync_v2.middle;

import com.renvetro.everio_sync_v2.middle.webapi.HelloHttpImpl;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

/**
 * Reads the camera feature (GetCamFeature) once the session is confirmed.
 */
public class Hello {

	/** GetCamFeature request. */
	private final HelloHttpImpl helloImpl;
	/** Result notification. */
	private final Callback callback;

	/** Feature of the last reply; null before a reply and after a failed one. */
	private volatile DataBundle currentFeature = null;

	public Hello(HttpClientString httpClient, Callback cb) throws IllegalArgumentException {
		this.helloImpl = new HelloHttpImpl(httpClient, new HelloCallbackImpl());
		this.callback = cb;
	}

	/**
	 * Sends GetCamFeature.
	 *
	 * @return true when the request was queued
	 */
	public boolean get() {
		currentFeature = null;
		return helloImpl.get();
	}

	/**
	 * @return the feature bundle of the last reply, or null when there was none or it failed
	 */
	public DataBundle getCurrentFeature() {
		return currentFeature;
	}

	public interface Callback {

		/**
		 * The request ended. getCurrentFeature() gives the feature, or null when the request or
		 * its reply failed.
		 */
		void onHelloConfirmed();

		/** The camera refused the session. */
		void onSessionError();
	}

	/**
	 * Every outcome except a session error ends in onHelloConfirmed; failures leave the feature
	 * null.
	 */
	private class HelloCallbackImpl implements HelloHttpImpl.Callback {

		@Override
		public void onResponsed(DataBundle data) {
			currentFeature = data;
			if (callback != null) {
				callback.onHelloConfirmed();
			}
		}

		@Override
		public void onSessionError() {
			if (callback != null) {
				callback.onSessionError();
			}
		}

		@Override
		public void onErrorResponsed(int error, int code) {
			currentFeature = null;
			if (callback != null) {
				callback.onHelloConfirmed();
			}
		}
	}
}
