/*
 * Robolectric tests of the connect flows, run against a CameraStandIn served on the loopback
 * interface. Each test starts from the top screen through AppHost, waits with pumpUntil for a
 * screen, dialog or exit, and then checks the top screen, the dialog text and the stored
 * preferences. tearDown closes the host before stopping any server, so that the app's services end
 * first.
 */
package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import camera.CameraStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connecting from the top screen: by discovery, by URL, when nothing answers, and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh AppHost.
	 */
	private final AppHost host = new AppHost();
	private CameraStandIn cam;
	private ServerSocket silent;

	@Before
	public void setUp() {
		// The property is set before the test method runs, so it is already in place when the app
		// starts.
		System.setProperty("camera.discovery.addr", "127.0.0.2");
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		if (cam != null) {
			cam.stop();
		}
		if (silent != null) {
			silent.close();
		}
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	private boolean connected() {
		// True once MonitorActivity is on top, within 15000 ms.
		return host.pumpUntil(() -> host.isOnTop(MonitorActivity.class), 15000);
	}

	private boolean exited() {
		// Exit means no screen is left and CameraService1 has been destroyed, within 3000 ms.
		return host.pumpUntil(() -> host.top() == null && host.running(CameraService1.class) == null, 3000);
	}

	/** The texts the next connect screen's progress line shows, in turn, each change once. */
	private List<String> progressTexts() {
		// Must be called before the click that opens the connect screen. Only the first
		// StartingActivity is followed. The list gets its initial text, then each change that
		// differs from the last entry, so the texts A, A, B give [A, B].
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		host.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// onActivityPostCreated runs after onCreate, so the info view already exists.
			public void onActivityPostCreated(Activity a, Bundle b) {
				if (a instanceof StartingActivity && seen.isEmpty()) {
					TextView info = a.findViewById(R.id.starting_text_info);
					seen.add(info.getText().toString());
					info.addTextChangedListener(new TextWatcher() {
						public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
						public void onTextChanged(CharSequence s, int start, int before, int count) { }
						public void afterTextChanged(Editable s) {
							if (!s.toString().equals(seen.get(seen.size() - 1))) {
								seen.add(s.toString());
							}
						}
					});
				}
			}
			public void onActivityCreated(Activity a, Bundle b) { }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			public void onActivityDestroyed(Activity a) { }
		});
		return seen;
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void ok(AlertDialog d) {
		// Checking visibility first keeps a test from clicking a button the user could not see.
		assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	@Test
	public void directModeFindsTheCameraAndTheNotificationLeadsBackToTheMonitor() throws Exception {
		cam = new CameraStandIn().wifiDirect(true).start();
		host.toTopScreen();
		List<String> progress = progressTexts();
		host.click(text(R.string.label_mode_direct));
		assertTrue(connected());
		// The progress line must show exactly these three texts, in this order.
		assertEquals(List.of(text(R.string.SS7), text(R.string.SS8), text(R.string.SS11)), progress);

		// Clearing the list leaves only the screens that the notification opens.
		host.opened.clear();
		host.tapNotification(CameraService1.class);
		assertTrue(host.isOnTop(MonitorActivity.class));
		// The notification opens MainActivity, which then brings up MonitorActivity.
		assertEquals(List.of(MainActivity.class, MonitorActivity.class), host.opened);
	}

	@Test
	public void modeErrorReturnsToTheTopScreenThenIndoorModeConnects() throws Exception {
		cam = new CameraStandIn().wifiDirect(false).start();
		host.toTopScreen();
		host.click(text(R.string.label_mode_direct));
		assertTrue(host.pumpUntil(() -> dialog() != null && dialog().isShowing(), 10000));
		assertEquals(text(R.string.SS261), shadowOf(dialog()).getMessage().toString());
		ok(dialog());
		assertTrue(host.isOnTop(TopScreenActivity.class));

		host.click(text(R.string.label_mode_indoor));
		assertTrue(connected());
		// The camera asked for no user and password: the setting stays as it was.
		assertEquals(text(R.string.pref_init_http_auth), PreferenceManager.getDefaultSharedPreferences(host.app)
				.getString(text(R.string.KEY_PREF_HTTP_AUTH), null));
	}

	@Test
	public void outdoorModeAsksForUserAndPasswordAndStoresThem() throws Exception {
		// With discovery off, outdoor mode can only reach the camera through the URL stored in
		// preferences.
		cam = new CameraStandIn().discovery(false).credentials("user", "secret").start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		host.toTopScreen();
		// commit writes the URL synchronously, so it is stored before the click starts the
		// connect.
		prefs.edit().putString(text(R.string.KEY_PREF_URL), cam.getUrl()).commit();
		host.click(text(R.string.label_mode_outdoor));
		assertTrue(host.pumpUntil(() -> dialog() != null && dialog().isShowing(), 10000));
		// While the dialog is up, the progress line shows SS9.
		assertEquals(text(R.string.SS9), ((TextView) host.top().findViewById(R.id.starting_text_info)).getText().toString());
		((EditText) dialog().findViewById(R.id.input_user_pass_text_user)).setText("user");
		((EditText) dialog().findViewById(R.id.input_user_pass_text_pass)).setText("secret");
		ok(dialog());
		assertTrue(connected());
		assertEquals("user:secret", prefs.getString(text(R.string.KEY_PREF_HTTP_AUTH), null));
	}

	@Test
	public void noCameraOpensConnectFailedWithHelpWifiAndBackThenTheSameModeConnects() throws Exception {
		// No camera is there yet.
		host.toTopScreen();
		host.click(text(R.string.label_mode_direct));
		assertTrue(host.pumpUntil(() -> host.isOnTop(ConnectFailedActivity.class), 10000));
		host.click(text(R.string.label_help));
		assertTrue(host.isOnTop(HelpActivity.class));
		host.back();
		host.click(text(R.string.label_wifi_settings));
		// Index 0 is the first intent the app sent to another app.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, host.outside.get(0).getAction());
		host.click(text(R.string.label_back));
		assertTrue(host.isOnTop(TopScreenActivity.class));

		// A while later (longer than a search takes), the camera is on.
		host.pumpUntil(() -> false, 4000);
		cam = new CameraStandIn().wifiDirect(true).start();
		host.click(text(R.string.label_mode_direct));
		assertTrue(connected());
	}

	@Test
	public void connectFailedSearchesAgainAtATypedUrl() throws Exception {
		cam = new CameraStandIn().discovery(false).start();
		host.toTopScreen();
		host.click(text(R.string.label_mode_outdoor));
		assertTrue(host.pumpUntil(() -> host.isOnTop(ConnectFailedActivity.class), 10000));
		((EditText) host.top().findViewById(R.id.connect_failed_url_text)).setText(cam.getUrl());
		host.click(text(R.string.label_search_again));
		assertTrue(connected());
	}

	@Test
	public void notificationWhileConnectingReopensTheConnectScreenOnceAndBackExits() throws Exception {
		// A loopback socket on a port the system picks, with a backlog of 1. It never accepts, so
		// the connection attempt stays pending and the app remains on the connect screen.
		silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		host.toTopScreen();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putString(text(R.string.KEY_PREF_URL), "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
		host.click(text(R.string.label_mode_outdoor));
		host.opened.clear();
		host.tapNotification(CameraService1.class);
		// The tap opens MainActivity and then the connect screen, each exactly once.
		assertEquals(List.of(MainActivity.class, StartingActivity.class), host.opened);
		host.back();
		// Leaving the connect screen with back must close every screen and destroy CameraService1.
		assertTrue(exited());
	}
}
