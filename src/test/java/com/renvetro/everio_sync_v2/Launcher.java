/*
 * Starts a CameraStandIn, sets the discovery address, launches the app and pumps for launch.millis
 * milliseconds (3000 by default). It then prints the camera URL, the class name of the top
 * activity and its visible texts. The camera.wifiDirect system property picks the camera's mode
 * and is false when unset.
 */
package com.renvetro.everio_sync_v2;

import camera.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the camera stand-in and launches the app as Android does, through MainActivity's
 * MAIN/LAUNCHER intent, then prints the screen it reaches. Not a test: it asserts nothing and is
 * left out of the default test run (README: mvn -B test -Dtest=Launcher ...).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		CameraStandIn camera = new CameraStandIn().wifiDirect(Boolean.getBoolean("camera.wifiDirect")).start();
		System.setProperty("camera.discovery.addr", "127.0.0.2");
		AppHost host = new AppHost();
		host.launch();
		// The condition is never true, so this just pumps for the whole time.
		host.pumpUntil(() -> false, Long.getLong("launch.millis", 3000));
		System.out.println("Camera stand-in: " + camera.getUrl());
		System.out.println("Screen: " + host.top().getClass().getSimpleName());
		for (String text : LaunchTest.texts(host.top().getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		camera.stop();
	}
}
