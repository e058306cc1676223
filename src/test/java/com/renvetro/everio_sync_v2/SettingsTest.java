/*
 * Sets values on the settings screen, reached from the top screen and from the monitor, and checks
 * where the app uses them. These are the outdoor connection's URL and credentials, the monitor
 * background, keeping the screen on, and the stored preferences. Each test starts its own
 * CameraStandIn with discovery off, and tearDown stops it. entry finds a Preference by title in
 * the PreferenceActivity's list. tap clicks that entry and returns the newest AlertDialog, and ok
 * presses its positive button after checking that it is visible.
 */
package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, from the top screen and from the monitor, and where each value is read. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final AppHost host = new AppHost();
	/**
	 * Read back directly after the UI sets values, so the asserts show the settings screen writes
	 * to this default store.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	/**
	 * Assigned in each test; tearDown stops it.
	 */
	private CameraStandIn cam;

	@After
	public void tearDown() {
		host.close();
		cam.stop();
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	/** The settings entry with this title. */
	private Preference entry(int title) {
		ListAdapter a = ((PreferenceActivity) host.top()).getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// contentEquals compares the string with the CharSequence title.
			if (text(title).contentEquals(((Preference) a.getItem(i)).getTitle())) {
				return (Preference) a.getItem(i);
			}
		}
		throw new AssertionError("no entry " + text(title));
	}

	/** Taps the settings entry with this title and returns the dialog it opens, if any. */
	private AlertDialog tap(int title) {
		ListView list = ((PreferenceActivity) host.top()).getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// The entry is resolved again on each step and compared by identity; the matching row
			// is clicked with its view, position and id.
			if (a.getItem(i) == entry(title)) {
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
			}
		}
		host.pump();
		// Returns the newest dialog even when the tap opened none, so callers use the result only
		// for entries that open one.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void ok(AlertDialog d) {
		// A hidden positive button fails here instead of taking a click that does nothing.
		assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		// The condition also tests for ViewGroup, so a leaf view ends the search with null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private boolean keepsScreenOn() {
		return (host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private boolean connected() {
		// Connecting is asynchronous; up to 15 seconds of pumping are allowed.
		return host.pumpUntil(() -> host.isOnTop(MonitorActivity.class), 15000);
	}

	@Test
	public void valuesSetFromTheTopScreenAreWhatTheAppUses() throws Exception {
		// The password holds a ':', which must survive storage and use.
		cam = new CameraStandIn().discovery(false).camVer("C3R").credentials("user", "se:cret").start();
		host.toTopScreen();
		host.click(text(R.string.label_settings));

		AlertDialog d = tap(R.string.pref_title_url);
		((EditText) d.findViewById(R.id.input_url_text)).setText(cam.getUrl());
		ok(d);
		d = tap(R.string.pref_title_http_auth);
		((EditText) d.findViewById(R.id.input_user_pass_text_user)).setText("user");
		((EditText) d.findViewById(R.id.input_user_pass_text_pass)).setText("se:cret");
		ok(d);
		GridView grid = find(tap(R.string.pref_title_background).getWindow().getDecorView(), GridView.class);
		// Picks grid position 5; later the monitor must show BG_RES.IDS_PORTRAIT[5].
		grid.performItemClick(null, 5, 0);
		host.pump();
		tap(R.string.pref_title_ignore_sleep);
		// The flag is already on the settings window itself.
		assertTrue(keepsScreenOn());
		// A slider dialog shows the value set when it opens again, a value cancelled there is
		// dropped, and OK keeps the one set.
		int[][] sliders = {{R.string.pref_title_loc_period, R.id.location_interval_dialog_seekbar, 10},
				{R.string.pref_title_mov_duration, R.id.movie_interval_dialog_seekbar, 3}};
		// For the location period: set to 10 and OK; reopened it shows 10; set to 11 and
		// cancelled; reopened it still shows 10.
		for (int[] slider : sliders) {
			d = tap(slider[0]);
			((SeekBar) d.findViewById(slider[1])).setProgress(slider[2]);
			ok(d);
			d = tap(slider[0]);
			assertEquals(slider[2], ((SeekBar) d.findViewById(slider[1])).getProgress());
			((SeekBar) d.findViewById(slider[1])).setProgress(slider[2] + 1);
			d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			host.pump();
			d = tap(slider[0]);
			assertEquals(slider[2], ((SeekBar) d.findViewById(slider[1])).getProgress());
			ok(d);
		}
		for (int title : new int[] {R.string.pref_title_pan_speed, R.string.pref_title_tilt_speed}) {
			// Row 1 of each speed list is stored as "slow".
			tap(title).getListView().performItemClick(null, 1, 1);
			host.pump();
		}
		assertEquals(10, prefs.getInt(text(R.string.KEY_PREF_LOC_PERIOD), -1));
		assertEquals(3, prefs.getInt(text(R.string.KEY_PREF_MOV_DURATION), -1));
		assertEquals("slow", prefs.getString(text(R.string.KEY_PREF_PAN_SPEED), null));
		assertEquals("slow", prefs.getString(text(R.string.KEY_PREF_TILT_SPEED), null));

		// The outdoor mode connects to the URL with the user and password set (a ':' kept), without asking.
		host.back();
		host.click(text(R.string.label_mode_outdoor));
		// No dialog is answered before this, so the connection must use the stored URL and
		// credentials without asking.
		assertTrue(connected());
		View monitor = host.top().findViewById(R.id.monitor_view);
		assertEquals(BG_RES.IDS_PORTRAIT[5], shadowOf(monitor.getBackground()).getCreatedFromResId());
		assertTrue(keepsScreenOn());

		// From the monitor, a C3R camera offers the transfer resolution and the scoring entry.
		host.click(R.id.header_monitor_ibtn_setting);
		assertTrue(host.isOnTop(SettingsActivity.class));
		assertTrue(entry(R.string.pref_title_trans_reso).isEnabled());
		assertTrue(entry(R.string.pref_title_scoring).isEnabled());
		// Row 1 of the transfer resolution list is stored as "1280x720".
		tap(R.string.pref_title_trans_reso).getListView().performItemClick(null, 1, 1);
		host.pump();
		assertEquals("1280x720", prefs.getString(text(R.string.KEY_PREF_TRANS_RESO), null));
	}

	@Test
	public void fromTheMonitorAC2RCameraDisablesTransferResolutionAndScoring() throws Exception {
		cam = new CameraStandIn().discovery(false).camVer("C2R").start();
		host.toTopScreen();
		// The URL is written straight into preferences, so no dialog is needed.
		prefs.edit().putString(text(R.string.KEY_PREF_URL), cam.getUrl()).commit();
		host.click(text(R.string.label_mode_outdoor));
		assertTrue(connected());
		host.click(R.id.header_monitor_ibtn_setting);
		// The same entries that a C3R camera enables are disabled here.
		assertFalse(entry(R.string.pref_title_trans_reso).isEnabled());
		assertFalse(entry(R.string.pref_title_scoring).isEnabled());
	}
}
