/*
 * Runs LocSender with a LocationModule on the main looper and Robolectric's shadow location
 * manager, sending fixes to a CameraStandIn. The fixes travel over a string client that already
 * holds a session cookie. Callbacks are stored as strings in a list guarded by the test's monitor,
 * and waitFor polls a condition while moving the main looper's clock. Tests check the camera's
 * location state and the exact callback sequence.
 */
package com.renvetro.everio_sync_v2.middle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.renvetro.everio_sync_v2.middle.webapi.CommandBuilder;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.location.LocationModule;

import camera.CameraStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocSenderTest {

	private CameraStandIn camera;
	private final HttpClientString http = new HttpClientString();
	private final List<String> events = new ArrayList<>();
	private ShadowLocationManager locationManager;
	private LocSender sender;

	@Before
	public void setUp() throws Exception {
		camera = new CameraStandIn().discovery(false).start();
		http.init();
		ConnectInfo info = new ConnectInfo();
		info.url = camera.getUrl();
		http.setTarget(info);
		// The session HEAD is issued in setUp, so LocSender's requests on this client follow it.
		http.requestHeadPath(CommandBuilder.toStringGetCookie()[0], 0, null);

		Context context = RuntimeEnvironment.getApplication();
		locationManager = shadowOf((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
		// The module gets a main-looper Handler, so its work runs only when the test idles that
		// looper.
		LocationModule module = new LocationModule(context, new Handler(Looper.getMainLooper()));
		sender = new LocSender(http, module, new LocSender.Callback() {
			@Override
			public void onValidChanged(boolean isValid) {
				event(isValid ? "valid" : "invalid");
			}

			@Override
			public void onStopped() {
				event("stopped");
			}

			@Override
			public void onFunctionDisabled() {
				event("disabled");
			}

			@Override
			public void onErrorStopped() {
				event("error");
			}
		});
	}

	@After
	public void tearDown() {
		http.deinit();
		camera.stop();
	}

	/**
	 * Synchronized together with events(), so callbacks and test reads see a consistent list.
	 * events() hands out a copy that lambdas can scan without holding the lock.
	 */
	private synchronized void event(String name) {
		events.add(name);
	}

	private synchronized List<String> events() {
		return new ArrayList<>(events);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A 10 s real-time deadline; each round adds 20 ms of looper clock and 20 ms of sleep,
		// about 250 rounds at most. The final assert re-evaluates the condition.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && (System.currentTimeMillis() < end)) {
			// Also moves the clock that delays the periodic sends.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void sendsTheFixToTheCameraUntilStopped() throws Exception {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With the GPS provider enabled, start returns true, and the camera's location control
		// turning on is awaited separately.
		assertTrue(sender.start(100));
		waitFor(() -> camera.isLocationOn());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.75);
		fix.setAltitude(12.0);
		fix.setTime(System.currentTimeMillis());
		locationManager.simulateLocation(fix);
		// Waits until the simulated fix has reached the camera as its last location.
		waitFor(() -> camera.getLastLocation() != null);

		JSONObject sent = camera.getLastLocation();
		assertEquals(35.5, sent.getDouble("Latitude"), 1e-9);
		assertEquals(139.75, sent.getDouble("Longitude"), 1e-9);
		// The altitude of 12.0 is read back as the integer 12.
		assertEquals(12, sent.getInt("Altitude"));

		sender.stop();
		waitFor(() -> events().contains("stopped"));
		// Exactly one valid and then stopped, with no invalid event in between.
		assertEquals(Arrays.asList("valid", "stopped"), events());
		assertFalse(camera.isLocationOn());

		// Stopped again before the camera answered the start: its control is switched off too.
		assertTrue(sender.start(100));
		sender.stop();
		// The count of stopped events must reach two, because the list still holds the first run's
		// stopped.
		waitFor(() -> events().stream().filter("stopped"::equals).count() == 2);
		assertFalse(camera.isLocationOn());
	}

	@Test
	public void aSwitchedOffProviderEndsAsDisabled() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		// With the provider off, start returns false and has already reported disabled then
		// stopped, so the list is checked without waiting.
		assertFalse(sender.start(100));
		assertEquals(Arrays.asList("disabled", "stopped"), events());
	}
}
