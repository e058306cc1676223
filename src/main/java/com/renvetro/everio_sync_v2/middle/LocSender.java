package com.renvetro.everio_sync_v2.middle;

import android.location.Location;

import com.renvetro.everio_sync_v2.middle.webapi.LocControlHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.LocSetHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.WebApi;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.location.LocationInfo;
import com.renvetro.everio_sync_v2.platform.location.LocationModule;

/**
 * Sends the phone's location to the camera. start() switches the camera's location control on
 * (SetCamCtrlLocation) and listens for fixes; from the first fix on, the latest fix is sent every
 * period (SetLocation). stop() ends the sending, switches the control off again and always ends
 * in Callback.onStopped().
 */
public class LocSender {

	/** Not running; also after every end. */
	private static final int STATE_STOPPED = 0;
	/** The control-on request is pending. */
	private static final int STATE_STARTING = 1;
	/** The camera's control is on; fixes are sent once there is one. */
	private static final int STATE_STARTED = 2;
	/** Waiting for the pending control-on reply or for the periodic sending to stop. */
	private static final int STATE_STOPPING = 3;
	/** The control-off request is pending. */
	private static final int STATE_RELEASING = 4;

	private final HttpClientString httpClient;
	private final LocationModule locModule;
	private final Callback callback;

	/** Camera's location control on/off. */
	private final LocControlHttpImpl locControl;
	/** The location sent; refilled on every fix. */
	private final LocationInfo locationInfo = new LocationInfo();

	/** Periodic sending; a new one for each run, since an ended one cannot start again. */
	private LocSetHttpImpl locSet = null;

	private int state = STATE_STOPPED;
	private boolean isValid = false;
	private int periodMillis = 0;

	public interface Callback {

		/**
		 * A fix was obtained (true) or lost with the provider (false).
		 */
		void onValidChanged(boolean isValid);

		/** Ended after stop(), or after onFunctionDisabled(). */
		void onStopped();

		/** The location function cannot be used: the provider is off or the camera refused it. */
		void onFunctionDisabled();

		/** Ended by a communication error. */
		void onErrorStopped();
	}

	public LocSender(HttpClientString httpClient, LocationModule locModule, Callback cb) throws IllegalArgumentException {
		this.httpClient = httpClient;
		this.locModule = locModule;
		this.callback = cb;
		this.locControl = new LocControlHttpImpl(httpClient, new LocControlCallbackImpl());
	}

	/**
	 * Starts sending.
	 *
	 * @param periodMillis sending period in milliseconds
	 * @return true when started; otherwise a callback has already reported the end
	 */
	public synchronized boolean start(int periodMillis) {
		boolean ret = false;

		if (state == STATE_STOPPED) {
			this.periodMillis = periodMillis;
			isValid = false;

			if (!locModule.isEnabled()) {
				callback.onFunctionDisabled();
				callback.onStopped();
			} else if (!locControl.setStart()) {
				callback.onErrorStopped();
			} else {
				state = STATE_STARTING;
				locModule.start(new LocationListenerImpl());
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Changes the sending period; it applies from the next send. The caller counts the location
	 * as not yet fixed again, so the next fix is reported as valid.
	 *
	 * @param periodMillis sending period in milliseconds
	 */
	public synchronized void setPeriodMillis(int periodMillis) {
		this.periodMillis = periodMillis;
		isValid = false;
		if (locSet != null) {
			locSet.setDelayMillis(periodMillis);
		}
	}

	/**
	 * Stops sending. Ends in onStopped(), at once when not running.
	 */
	public synchronized void stop() {
		switch (state) {
		case STATE_STOPPED:
			callback.onStopped();
			break;
		case STATE_STARTING:
			// The control-on reply decides what follows.
			state = STATE_STOPPING;
			locModule.stop();
			break;
		case STATE_STARTED:
			state = STATE_STOPPING;
			locModule.stop();
			if (locSet != null) {
				// Its onStopped releases the control.
				locSet.stop();
			} else {
				releaseControl();
			}
			break;
		default:
			// Already stopping.
			break;
		}
	}

	/**
	 * Starts the periodic sending of locationInfo.
	 */
	private void startSending() {
		locSet = new LocSetHttpImpl(httpClient, locationInfo, new LocSetCallbackImpl());
		if (!locSet.start(periodMillis)) {
			endWithError();
		}
	}

	/**
	 * Switches the camera's control off; its reply ends the stop.
	 */
	private void releaseControl() {
		state = STATE_RELEASING;
		if (!locControl.setStop()) {
			endStopped();
		}
	}

	private void endStopped() {
		state = STATE_STOPPED;
		locSet = null;
		callback.onStopped();
	}

	private void endWithError() {
		state = STATE_STOPPED;
		locSet = null;
		locModule.stop();
		callback.onErrorStopped();
	}

	/**
	 * Replies to the control requests (on the HTTP worker thread).
	 */
	private class LocControlCallbackImpl implements LocControlHttpImpl.Callback {

		@Override
		public void onResponsed(boolean isSuccess) {
			synchronized (LocSender.this) {
				switch (state) {
				case STATE_STARTING:
					if (isSuccess) {
						state = STATE_STARTED;
						if (isValid) {
							startSending();
						}
					} else {
						state = STATE_STOPPED;
						locModule.stop();
						callback.onFunctionDisabled();
						callback.onStopped();
					}
					break;
				case STATE_STOPPING:
					// stop() came while the control-on request was pending.
					if (isSuccess) {
						releaseControl();
					} else {
						endStopped();
					}
					break;
				case STATE_RELEASING:
					endStopped();
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onErrorResponsed(int error, int code) {
			synchronized (LocSender.this) {
				switch (state) {
				case STATE_STARTING:
					endWithError();
					break;
				case STATE_STOPPING:
				case STATE_RELEASING:
					endStopped();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Results of the periodic sending (on the HTTP worker thread).
	 */
	private class LocSetCallbackImpl implements LocSetHttpImpl.Callback {

		@Override
		public void onStopped() {
			synchronized (LocSender.this) {
				if (state == STATE_STOPPING) {
					releaseControl();
				}
			}
		}

		@Override
		public void onErrorStopped() {
			synchronized (LocSender.this) {
				if (state == STATE_STARTED) {
					endWithError();
				} else if (state == STATE_STOPPING) {
					releaseControl();
				}
			}
		}
	}

	/**
	 * Fixes from the LocationModule (on its Handler's thread).
	 */
	private class LocationListenerImpl implements LocationModule.Listener {

		@Override
		public void onLocationChanged(Location location) {
			synchronized (LocSender.this) {
				if ((state == STATE_STARTING) || (state == STATE_STARTED)) {
					locationInfo.setLatitude(location.getLatitude());
					locationInfo.setLongitude(location.getLongitude());
					locationInfo.setAltitude(location.hasAltitude() ? (int)Math.round(location.getAltitude()) : WebApi.ALTITUDE_DISABLE);
					locationInfo.setSpeed(location.hasSpeed() ? location.getSpeed() : WebApi.SPEED_DISABLE);
					locationInfo.setCourse(location.hasBearing() ? location.getBearing() : WebApi.COURSE_DISABLE);
					locationInfo.setTime(location.getTime());

					if (!isValid) {
						isValid = true;
						callback.onValidChanged(true);
						if ((state == STATE_STARTED) && (locSet == null)) {
							startSending();
						}
					}
				}
			}
		}

		@Override
		public void onDisabled() {
			synchronized (LocSender.this) {
				if ((state == STATE_STARTING) || (state == STATE_STARTED)) {
					if (isValid) {
						isValid = false;
						callback.onValidChanged(false);
					}
					callback.onFunctionDisabled();
					stop();
				}
			}
		}
	}
}
