/*
 * Drives discovery, session setup, the hello request and the status push against a CameraStandIn
 * started by each test. Every callback is put into one blocking queue, and the test reads it back
 * in arrival order. The helpers build on each other: target aims a client at the camera, session
 * and connected obtain a cookie, and hello reads the feature bundle over that same client. The
 * status test then adds a multipart client for the pushed status. Each test must assign cam before
 * tearDown runs, because tearDown stops it without a check.
 */
package com.renvetro.everio_sync_v2.middle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import camera.CameraStandIn;

import com.renvetro.everio_sync_v2.middle.webapi.HelloHttpImpl;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientCommunication;
import com.renvetro.everio_sync_v2.platform.http.HttpClientMultipart;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.ParcelableCookieStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Discovery, session, hello and status push of the first commit's classes against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	/**
	 * Callbacks arrive here asynchronously as strings, cookie stores or bundles, and next takes
	 * them in order, so a test asserts the sequence in which they came.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private CameraStandIn cam;

	@After
	public void tearDown() {
		cam.stop();
	}

	private Object next() throws InterruptedException {
		// Waits at most ten seconds, and a null result fails the test instead of blocking for
		// good.
		Object ret = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", ret);
		return ret;
	}

	/**
	 * Generic so the caller gets back the same subtype it passed in, HttpClientString or
	 * HttpClientMultipart, already initialised and targeted. init is called before setTarget, and
	 * null user and pass are passed through as given.
	 */
	private <T extends HttpClientCommunication> T target(T http, String user, String pass) {
		ConnectInfo info = new ConnectInfo();
		info.url = cam.getUrl();
		info.user = user;
		info.pass = pass;
		http.init();
		http.setTarget(info);
		return http;
	}

	private Session session(HttpClientString http) {
		// Each callback becomes exactly one queued event: success is the ParcelableCookieStore
		// object itself, and every other outcome is a distinct string.
		return new Session(http, new Session.Callback() {
			public void onUserAuthFailed() { events.add("auth failed"); }
			public void onSessionConfirmed(ParcelableCookieStore cookies) { events.add(cookies); }
			public void onRequestError() { events.add("request error"); }
			public void onResponseError(int code) { events.add("error " + code); }
			public void onSessionUpdateError() { events.add("update error"); }
		});
	}

	/** A client holding a session cookie, as MainService has after connecting. */
	private HttpClientString connected() throws InterruptedException {
		HttpClientString http = target(new HttpClientString(), null, null);
		// A true from get only means the request started; for a wrong password it is also true,
		// and the result comes later as a queued event.
		assertTrue(session(http).get());
		assertTrue(next() instanceof ParcelableCookieStore);
		return http;
	}

	private DataBundle hello(HttpClientString http) throws InterruptedException {
		assertTrue(new HelloHttpImpl(http, new HelloHttpImpl.Callback() {
			public void onSessionError() { events.add("session error"); }
			public void onResponsed(DataBundle data) { events.add(data); }
			public void onErrorResponsed(int error, int code) { events.add("error " + code); }
		}).get());
		// The cast assumes the first event is the feature bundle, so a queued error string fails
		// here with a ClassCastException.
		return (DataBundle) next();
	}

	@Test
	public void discoveryFindsTheCamera() throws Exception {
		cam = new CameraStandIn().start();
		System.setProperty("camera.discovery.addr", "127.0.0.2");
		ServiceDiscovery discovery = new ServiceDiscovery(3000, new ServiceDiscovery.Callback() {
			public void onStart() { }
			public void onFinished() { }
			public void onDiscovered(DataBundle data) { events.add(data); }
		});
		assertTrue(discovery.start());
		DataBundle found = (DataBundle) next();
		// Only the first discovered bundle is used, and the search is ended before tearDown stops
		// the camera.
		discovery.abort();
		assertEquals("127.0.0.1", found.getString("Host"));
		assertEquals(cam.getPort(), found.getInt("Port"));
		assertEquals("http", found.getString("Scheme"));
	}

	@Test
	public void sessionSetsCookieAndWrongPasswordReachesAuthFailed() throws Exception {
		// Credentials are set to user and secret, so the first session succeeds and the second,
		// with the wrong password, ends in the auth-failed callback.
		cam = new CameraStandIn().discovery(false).credentials("user", "secret").start();
		assertTrue(session(target(new HttpClientString(), "user", "secret")).get());
		// The first cookie in the confirmed store must be named session.
		assertEquals("session", ((ParcelableCookieStore) next()).getCookies().get(0).getName());
		assertTrue(session(target(new HttpClientString(), "user", "wrong")).get());
		assertEquals("auth failed", next());
	}

	@Test
	public void helloReadsTheFeature() throws Exception {
		// The camera is started with version string C2R and WiFi Direct on, and the hello bundle
		// is expected to report CamVer 1 for it.
		cam = new CameraStandIn().discovery(false).camVer("C2R").wifiDirect(true).start();
		DataBundle feature = hello(connected());
		assertEquals(1, feature.getInt("CamVer"));
		assertTrue(feature.getBool("WiFiDirect"));
		// Only the sign of SessionInterval is checked, not a particular value.
		assertTrue(feature.getInt("SessionInterval") > 0);
	}

	@Test
	public void statusMonitorReportsRecordingStartedByRemocon() throws Exception {
		cam = new CameraStandIn().discovery(false).start();
		HttpClientString http = connected();
		// The status path comes from the hello feature rather than a constant, so the monitor
		// listens where the camera says.
		String statusPath = hello(http).getString("StatusPath");
		// The monitor gets the session client and a second, multipart client aimed at the same
		// camera.
		StatusMonitor monitor = new StatusMonitor(http, target(new HttpClientMultipart(), null, null), new StatusMonitor.Callback() {
			public void onStatusChanged() { events.add("changed"); }
			public void onStatusFailed() { events.add("failed"); }
			public void onStatusFailedIllegal() { events.add("illegal"); }
			public void onStopped() { }
			public void onErrorStopped() { }
		});
		assertTrue(monitor.start(statusPath));
		// The first changed event comes with no camera action and carries the initial CamMotion
		// value Normal.
		assertEquals("changed", next());
		assertEquals("Normal", monitor.getCurrentStatus().getString("CamMotion"));
		// The RecStart click goes over the session client, and the monitor must see the resulting
		// change as a second changed event reading Recording.
		assertTrue(new Remocon(http, null, null).click("RecStart"));
		assertEquals("changed", next());
		assertEquals("Recording", monitor.getCurrentStatus().getString("CamMotion"));
		// The monitor is stopped while the camera is still running, before tearDown.
		monitor.stop();
	}
}
