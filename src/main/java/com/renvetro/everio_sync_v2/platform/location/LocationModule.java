/*
 * Wraps LocationManager for the GPS provider only. start registers one LocationListenerImpl,
 * replacing any earlier one, and stop removes it. The system's callbacks run on the constructor
 * Handler's looper, and LocationListenerImpl forwards only new fixes and provider switch-off to
 * the Listener. start and stop are synchronized so that at most one system listener is registered.
 */
package com.renvetro.everio_sync_v2.platform.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Gives the device's GPS fixes. Fixes and the provider's switch-off are delivered on the looper of
 * the Handler given at construction.
 */
public class LocationModule {

	/** The provider whose fixes are used. */
	private static final String PROVIDER = LocationManager.GPS_PROVIDER;

	private final LocationManager locationManager;
	private final Handler handler;

	/** The registered system listener, null while not started. */
	private LocationListenerImpl listenerImpl = null;

	/**
	 * Receiver of fixes.
	 */
	public interface Listener {

		/**
		 * A new fix.
		 *
		 * @param location the fix
		 */
		void onLocationChanged(Location location);

		/** The user switched the provider off. */
		void onDisabled();
	}

	public LocationModule(Context context, Handler handler) {
		// getSystemService may return null. In that case isEnabled reports false and start returns
		// false without registering anything.
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		this.handler = handler;
	}

	/**
	 * @return true when the GPS provider is switched on
	 */
	public boolean isEnabled() {
		boolean ret = false;
		if (locationManager != null) {
			ret = locationManager.isProviderEnabled(PROVIDER);
		}
		return ret;
	}

	/**
	 * Starts receiving fixes; a previous listener is replaced.
	 *
	 * @param listener receiver of the fixes
	 * @return true when the updates were requested
	 */
	public synchronized boolean start(Listener listener) {
		boolean ret = false;
		// Removing the old registration first keeps a second start from leaving two listeners, and
		// so two callback streams, registered with the system.
		stop();
		if (locationManager != null) {
			listenerImpl = new LocationListenerImpl(listener);
			// A minimum time of 0 and a minimum distance of 0 ask for every fix the provider
			// produces. Android throws SecurityException here without the location permission, and
			// start does not catch it.
			locationManager.requestLocationUpdates(PROVIDER, 0L, 0.0f, listenerImpl, handler.getLooper());
			ret = true;
		}
		return ret;
	}

	/**
	 * Stops receiving fixes. Nothing happens when not started.
	 */
	public synchronized void stop() {
		if (listenerImpl != null) {
			// locationManager is non-null here, because listenerImpl is set only after that check
			// in start.
			locationManager.removeUpdates(listenerImpl);
			listenerImpl = null;
		}
	}

	/**
	 * Forwards the system's callbacks to the Listener.
	 */
	private static class LocationListenerImpl implements LocationListener {

		private final Listener listener;

		public LocationListenerImpl(Listener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			listener.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Only the GPS provider is registered, so the provider argument is always GPS and is
			// not passed on.
			listener.onDisabled();
		}

		/**
		 * Switching GPS back on needs no action here, because the registration made by start stays
		 * in place.
		 */
		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
