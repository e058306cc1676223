/*
 * Checks the licence screen on launch. Declining it or pressing back leaves no activity on top and
 * no CameraService1 running, and the licence preference stays unset. A licence accepted through
 * toTopScreen is skipped on the next launch, which goes straight from MainActivity to the splash
 * and top screens.
 */
package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence on first run, refusing it, and leaving the app from the top screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	private final AppHost host = new AppHost();

	private boolean exited() {
		// The app has exited when no activity is on top and CameraService1 is not running.
		return host.top() == null && host.running(CameraService1.class) == null;
	}

	@Test
	public void declineOrBackExitsAndTheLicenceShowsAgain() {
		host.launch();
		host.click(R.id.eula_btn_cancel);
		assertTrue(host.pumpUntil(this::exited, 3000));

		host.launch();
		assertTrue(host.isOnTop(EulaActivity.class));
		host.back();
		assertTrue(host.pumpUntil(this::exited, 3000));
		// The default is false, so this fails only if the key was written as true.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app)
				.getBoolean(host.app.getString(R.string.KEY_PREF_EULA), false));
	}

	@Test
	public void acceptedLicenceIsSkippedOnTheNextLaunch() {
		host.toTopScreen();
		host.back();
		assertTrue(host.pumpUntil(this::exited, 3000));

		// Clears the record so only the screens of the second launch are compared.
		host.opened.clear();
		host.launch();
		assertTrue(host.pumpUntil(() -> host.isOnTop(TopScreenActivity.class), 5000));
		assertEquals(List.of(MainActivity.class, SplashActivity.class, TopScreenActivity.class), host.opened);
	}
}
