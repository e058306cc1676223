/*
 * Checks Hello against a CameraStandIn started as C3R with WiFi Direct on. A successful request
 * yields a feature bundle, and a failed one still confirms but leaves the feature null. setUp aims
 * one string client at the camera and wires onHelloConfirmed to a latch. Each test calls get and
 * waits up to ten seconds for that single confirmation.
 */
package com.renvetro.everio_sync_v2.middle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvetro.everio_sync_v2.middle.webapi.CommandBuilder;
import com.renvetro.everio_sync_v2.middle.webapi.WebApi;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

import camera.CameraStandIn;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelloTest {

	private CameraStandIn camera;
	private final HttpClientString http = new HttpClientString();
	/**
	 * Counted down once by onHelloConfirmed; await returns false on timeout, which the assertTrue
	 * turns into a failure.
	 */
	private final CountDownLatch confirmed = new CountDownLatch(1);
	private Hello hello;

	@Before
	public void setUp() throws Exception {
		camera = new CameraStandIn().discovery(false).camVer("C3R").wifiDirect(true).start();
		http.init();
		ConnectInfo info = new ConnectInfo();
		info.url = camera.getUrl();
		http.setTarget(info);
		// onSessionError is ignored, so the tests depend only on the confirmation and the stored
		// feature.
		hello = new Hello(http, new Hello.Callback() {
			@Override
			public void onHelloConfirmed() {
				confirmed.countDown();
			}

			@Override
			public void onSessionError() {
			}
		});
	}

	@After
	public void tearDown() {
		http.deinit();
		camera.stop();
	}

	@Test
	public void readsTheCameraFeature() throws Exception {
		// The session HEAD runs before the hello on the same worker and leaves its cookie.
		http.requestHeadPath(CommandBuilder.toStringGetCookie()[0], 0, null);

		assertTrue(hello.get());
		assertTrue(confirmed.await(10, TimeUnit.SECONDS));
		DataBundle feature = hello.getCurrentFeature();
		// The version string C3R is expected to appear as CamVer 3.
		assertEquals(3, feature.getInt("CamVer"));
		assertTrue(feature.getBool("WiFiDirect"));
		assertEquals(WebApi.PATH_CAMERA_STATUS, feature.getString("StatusPath"));
	}

	@Test
	public void aFailedRequestConfirmsWithoutFeature() throws Exception {
		// The camera is stopped before get so the request fails. Hello must still confirm, and
		// getCurrentFeature then returns null.
		camera.stop();

		assertTrue(hello.get());
		assertTrue(confirmed.await(10, TimeUnit.SECONDS));
		assertNull(hello.getCurrentFeature());
	}
}
