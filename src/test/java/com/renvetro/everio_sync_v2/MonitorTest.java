/*
 * Tests the monitor screen against a CameraStandIn. The ShownSurface shadow gives SurfaceView a
 * holder whose canvas counts the frames the app draws. The audio listener records the last
 * AudioTrack written to and its channel count. connect starts the camera, registers the listener,
 * taps a mode, waits for the monitor and then shows the surface at 320 by 180. Tests press buttons
 * or send touch events, then wait until the camera's state and the screen agree, using userPause
 * between taps.
 */
package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.CameraStandIn;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The monitor screen after connecting: live view, remote control, pan/tilt, light, location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MonitorTest.ShownSurface.class)
public class MonitorTest {

	/**
	 * A surface as the system gives a shown window: its canvas notes the frames drawn on it
	 * (Robolectric's own surface has no canvas).
	 */
	@Implements(SurfaceView.class)
	public static class ShownSurface extends ShadowSurfaceView {
		/**
		 * Volatile so the test's polling sees the counts written by whichever thread draws.
		 */
		volatile int frames;
		volatile int frameWidth;
		/**
		 * Each drawBitmap call counts as one frame and records the bitmap's width; other draw
		 * calls are not counted.
		 */
		private final Canvas canvas = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				frameWidth = bitmap.getWidth();
				frames++;
			}
		};
		/**
		 * Every lockCanvas returns the same counting canvas.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return canvas;
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		/**
		 * Calls surfaceCreated and then surfaceChanged on each registered callback with the given
		 * size. The app draws nothing until this is called.
		 */
		void show(int width, int height) {
			for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
				cb.surfaceCreated(holder);
				cb.surfaceChanged(holder, 0, width, height);
			}
		}
	}

	private final AppHost host = new AppHost();
	private CameraStandIn cam;
	/**
	 * Written by the audio listener and read by waits on the test thread.
	 */
	private volatile AudioTrack track;
	private volatile int channels;
	/**
	 * Robolectric calls this on each write to an AudioTrack, keeping the last track and its
	 * channel count.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (t, data, format) -> {
		track = t;
		channels = format.getChannelCount();
	};

	@After
	public void tearDown() {
		// The listener is static state in ShadowAudioTrack, so it is removed to keep it out of
		// later tests.
		ShadowAudioTrack.removeAudioDataListener(audio);
		cam.stop();
	}

	/** Launches the app, taps a connect mode and waits for the monitor with its surface shown. */
	private void connect(CameraStandIn camera, int modeLabel) throws Exception {
		// cam is set first so tearDown can stop it even if connecting fails later.
		cam = camera.start();
		ShadowAudioTrack.addAudioDataListener(audio);
		host.toTopScreen();
		// Set before the mode tap, which starts discovery.
		System.setProperty("camera.discovery.addr", "127.0.0.2");
		host.click(host.app.getString(modeLabel));
		await(() -> host.isOnTop(MonitorActivity.class));
		this.<ShownSurface>shadow(R.id.monitor_view_mjpeg).show(320, 180);
	}

	private void await(BooleanSupplier cond) {
		// Each wait is capped at 20 s, and a timeout fails the test.
		assertTrue(host.pumpUntil(cond, 20000));
	}

	private <T> T shadow(int id) {
		// Returns the view's shadow cast to the type the caller names.
		return Shadow.extract(host.top().findViewById(id));
	}

	private <T extends View> T view(int id) {
		return host.top().findViewById(id);
	}

	private int level(int id) {
		return this.<ImageView>view(id).getDrawable().getLevel();
	}

	private int icon(int id) {
		return shadowOf(this.<ImageView>view(id).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return this.<TextView>view(id).getText().toString();
	}

	private void touch(int id, int action) {
		// One event at (1, 1) with the given action. The pump then runs the handlers it triggered.
		view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		host.pump();
	}

	/**
	 * A user taps again only a moment after seeing the last tap's result: the camera's status push
	 * may come just before its reply, and a request still waiting for its reply refuses the next.
	 */
	private void userPause() {
		// The condition is never true, so this just pumps for 500 ms.
		host.pumpUntil(() -> false, 500);
	}

	/** Waits until the value has stayed the same for a second. */
	private void awaitSteady(IntSupplier value) {
		// One-element arrays let the lambda update the last value and the time it changed.
		int[] last = { value.getAsInt() };
		long[] since = { System.currentTimeMillis() };
		await(() -> {
			int now = value.getAsInt();
			if (now != last[0]) {
				last[0] = now;
				since[0] = System.currentTimeMillis();
			}
			// For example, if the value changes at 0 s and again at 0.4 s, this becomes true just
			// after 1.4 s.
			return System.currentTimeMillis() - since[0] > 1000;
		});
	}

	@Test
	public void liveViewDrawsFramesPlaysAudioStopsWhenLeftAndWakes() throws Exception {
		connect(new CameraStandIn().camVer("C3R"), R.string.label_mode_indoor);
		ShownSurface surface = shadow(R.id.monitor_view_mjpeg);
		// Waits until the camera is streaming, at least two frames are drawn and audio has been
		// written.
		await(() -> cam.isMonitoring() && surface.frames >= 2 && track != null);
		// The drawn frames are 320 wide, the width passed to show.
		assertEquals(320, surface.frameWidth);
		// The audio is written in two channels.
		assertEquals(2, channels);

		// Leaving the screen (to the settings) stops the live view; coming back starts it again.
		host.click(R.id.header_monitor_ibtn_setting);
		assertTrue(host.isOnTop(SettingsActivity.class));
		await(() -> !cam.isMonitoring());
		// The track written to before is no longer initialized.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		// Only frames drawn after returning count. More than two new frames shows drawing has
		// resumed.
		int frames = surface.frames;
		host.back();
		await(() -> cam.isMonitoring() && surface.frames > frames + 2
				&& track.getState() == AudioTrack.STATE_INITIALIZED);

		// The camera's image sensor falls asleep: the wake button brings the live view back.
		cam.sleepSensor();
		// The wake button appears once the sensor sleeps.
		await(() -> view(R.id.monitor_view_mjpeg_wakeup).getVisibility() == View.VISIBLE);
		userPause();
		// Only frames drawn after the wake tap count.
		int asleep = surface.frames;
		host.click(R.id.monitor_view_mjpeg_wakeup);
		await(() -> cam.isMonitoring() && surface.frames > asleep + 2
				&& view(R.id.monitor_view_mjpeg_wakeup).getVisibility() == View.GONE);
	}

	@Test
	public void remoteControlRecordsSnapsZoomsShowsStatusAndOpensTheIndex() throws Exception {
		connect(new CameraStandIn().camVer("C3R"), R.string.label_mode_indoor);
		await(() -> view(R.id.monitor_view_status).getVisibility() == View.VISIBLE);
		// The camera reports battery level 4 and status level 0. Status level 1 appears only while
		// recording.
		assertEquals(4, level(R.id.monitor_status_view_battery_icon));
		assertEquals(0, level(R.id.monitor_status_view_status_icon));
		// A camera without Wi-Fi Direct: the mark and score buttons are hidden, with their words.
		List<String> footer = LaunchTest.texts(view(R.id.monitor_view_footer_monitor));
		// The Mark and Score words are absent from the footer texts.
		assertFalse(footer.toString(), footer.contains("Mark") || footer.contains("Score"));

		// Zoom runs while a button is held and ends on release.
		touch(R.id.zoom_control_ibtn_zoom_tele, MotionEvent.ACTION_DOWN);
		// Holding tele raises the zoom to at least 3 before release.
		await(() -> cam.getZoom() >= 3);
		touch(R.id.zoom_control_ibtn_zoom_tele, MotionEvent.ACTION_UP);
		// Waits for the zoom to stop moving before reading it, since steps may still arrive after
		// release.
		awaitSteady(cam::getZoom);
		int tele = cam.getZoom();
		assertTrue(tele < 10); // stopped well short of the end of the range (20)
		touch(R.id.zoom_control_ibtn_zoom_wide, MotionEvent.ACTION_DOWN);
		await(() -> cam.getZoom() < tele);
		touch(R.id.zoom_control_ibtn_zoom_wide, MotionEvent.ACTION_UP);
		awaitSteady(cam::getZoom);

		host.click(R.id.rec_control_ibtn_rec_start);
		await(() -> level(R.id.monitor_status_view_status_icon) == 1);
		assertTrue(cam.isRecording());
		// The index button is disabled while recording and enabled again after the stop.
		assertFalse(view(R.id.monitor_ibtn_index).isEnabled());
		userPause();
		host.click(R.id.rec_control_ibtn_rec_stop);
		await(() -> level(R.id.monitor_status_view_status_icon) == 0);
		assertFalse(cam.isRecording());
		assertTrue(view(R.id.monitor_ibtn_index).isEnabled());
		userPause();

		host.click(R.id.rec_control_ibtn_snapshot);
		// The snapshot shows a SNAPSHOT toast.
		assertTrue(ShadowToast.showedToast("SNAPSHOT"));
		userPause();

		host.click(R.id.monitor_ibtn_index);
		await(() -> host.isOnTop(IndexActivity.class));
		// The index opens on the video list, as in IndexTest.
		assertEquals("VideoIndex", cam.getMode());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as Android does
	public void panTiltFollowTheSpeedSettingFaceTrackingAndLight() throws Exception {
		// With the slow setting, written before connecting, a held pan button sends speed 1 and a
		// held tilt-down button sends speed -2.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putString(host.app.getString(R.string.KEY_PREF_PAN_SPEED), "slow").commit();
		connect(new CameraStandIn().camVer("C3R"), R.string.label_mode_indoor);
		await(() -> view(R.id.monitor_pan_right_btn).getVisibility() == View.VISIBLE);

		touch(R.id.monitor_pan_right_btn, MotionEvent.ACTION_DOWN);
		await(() -> cam.getPanSpeed() == 1 && cam.getPan() > 0);
		touch(R.id.monitor_pan_right_btn, MotionEvent.ACTION_UP);
		// Releasing the button sends speed 0.
		await(() -> cam.getPanSpeed() == 0);
		touch(R.id.monitor_tilt_down_btn, MotionEvent.ACTION_DOWN);
		await(() -> cam.getTiltSpeed() == -2 && cam.getTilt() < 0);
		touch(R.id.monitor_tilt_down_btn, MotionEvent.ACTION_UP);
		await(() -> cam.getTiltSpeed() == 0);
		// The angles shown follow the camera's position.
		await(() -> text(R.id.monitor_status_view_pan_text).trim().equals(cam.getPan() + "°")
				&& text(R.id.monitor_status_view_tilt_text).trim().equals(-cam.getTilt() + "°"));
		// Icon levels are offset by 360, so a pan of 10 gives level 370 and a tilt of -5 gives
		// level 355.
		assertEquals(360 + cam.getPan(), level(R.id.monitor_status_view_pan_icon));
		assertEquals(360 + cam.getTilt(), level(R.id.monitor_status_view_tilt_icon));
		// At the default 320 dp, every status icon and both angles show whole, beside the buttons.
		Rect index = new Rect();
		// The left edge of the index button is the limit for every status item.
		view(R.id.monitor_ibtn_index).getGlobalVisibleRect(index);
		for (int id : new int[] { R.id.monitor_status_view_status_icon, R.id.monitor_status_view_battery_icon,
				R.id.monitor_status_view_location_icon, R.id.monitor_status_view_pan_icon,
				R.id.monitor_status_view_pan_text, R.id.monitor_status_view_tilt_icon, R.id.monitor_status_view_tilt_text }) {
			Rect shown = new Rect();
			// Each item must be visible at its full width, be wider than zero and end left of the
			// index button.
			assertTrue(shown + " " + index, view(id).getGlobalVisibleRect(shown)
					&& shown.width() == view(id).getWidth() && shown.width() > 0 && shown.right <= index.left);
		}

		host.click(R.id.monitor_trackingface_btn);
		// The icon changes only once the camera confirms face tracking.
		await(() -> icon(R.id.monitor_trackingface_btn) == R.drawable.icon_tracking_on);
		assertTrue(cam.isFaceTracking());
		userPause();
		host.click(R.id.monitor_trackingface_btn);
		await(() -> icon(R.id.monitor_trackingface_btn) == R.drawable.icon_tracking);
		assertFalse(cam.isFaceTracking());
		userPause();

		// Parallel arrays give, for each light button, the expected icon and the value the camera
		// should report.
		int[] buttons = { R.id.monitor_light_auto_btn, R.id.monitor_light_on_btn, R.id.monitor_light_off_btn };
		int[] icons = { R.drawable.icon_light_auto, R.drawable.icon_light_on, R.drawable.icon_light_off };
		String[] lights = { "AUTO", "ON", "OFF" };
		for (int i = 0; i < 3; i++) {
			// Copied to a local variable so the lambda can use it.
			int icon = icons[i];
			host.click(R.id.monitor_light_btn);
			// The light button opens the light choices, and choosing one hides them again.
			assertEquals(View.VISIBLE, view(R.id.monitor_light_control).getVisibility());
			host.click(buttons[i]);
			assertEquals(View.GONE, view(R.id.monitor_light_control).getVisibility());
			await(() -> icon(R.id.monitor_light_btn) == icon);
			assertEquals(lights[i], cam.getLight());
			userPause();
		}
	}

	@Test
	public void locationSetInSettingsIsSentEveryIntervalUntilAndroidTurnsItOff() throws Exception {
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before connecting.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		connect(new CameraStandIn().camVer("C3R").wifiDirect(true), R.string.label_mode_direct);
		await(() -> view(R.id.monitor_view_status).getVisibility() == View.VISIBLE);
		// Location level 2 is shown before any interval is set. Level 0 means sending is on
		// without a fix, and level 1 means a fix has been sent.
		assertEquals(2, level(R.id.monitor_status_view_location_icon));
		// The Wi-Fi Direct camera shows the mark button.
		assertEquals(R.drawable.btn_bg_mark, shadowOf(view(R.id.monitor_footer_ibtn_mark).getBackground()).getCreatedFromResId());

		// The user sets a 1 s interval in the settings; the dialog shows the value that is used.
		setLocationInterval(0, 1);
		await(() -> cam.isLocationOn() && host.isOnTop(MonitorActivity.class));
		assertEquals(0, level(R.id.monitor_status_view_location_icon));

		shadowOf(lm).simulateLocation(fix(35.5));
		await(() -> level(R.id.monitor_status_view_location_icon) == 1 && latitudeSent() == 35.5);
		shadowOf(lm).simulateLocation(fix(35.6));
		// The next fix reaches the camera within 5 s.
		assertTrue(host.pumpUntil(() -> latitudeSent() == 35.6, 5000));

		// A new interval while sending: no fix yet at the new one, then the next fix is shown.
		setLocationInterval(1, 2);
		assertEquals(0, level(R.id.monitor_status_view_location_icon));
		shadowOf(lm).simulateLocation(fix(35.7));
		await(() -> level(R.id.monitor_status_view_location_icon) == 1 && latitudeSent() == 35.7);

		// Android's location is switched off: the setting goes off and the monitor says so.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		await(() -> level(R.id.monitor_status_view_location_icon) == 2 && !cam.isLocationOn());
		// The stored interval is set back to 0 when Android's location is switched off.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(host.app)
				.getInt(host.app.getString(R.string.KEY_PREF_LOC_PERIOD), -1));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		// The alert shows SS54.
		assertEquals(host.app.getString(R.string.SS54), shadowOf(error).getMessage().toString());
	}

	/** From the monitor's settings, the location dialog shows the interval set, and sets another. */
	private void setLocationInterval(int shown, int seconds) {
		host.click(R.id.header_monitor_ibtn_setting);
		SettingsActivity settings = (SettingsActivity) host.top();
		ListView list = settings.getListView();
		int pos = 0;
		// Finds the interval preference's row by identity, stepping through the adapter until it
		// matches.
		while (list.getAdapter().getItem(pos) != settings.findPreference(host.app.getString(R.string.KEY_PREF_LOC_PERIOD))) {
			pos++;
		}
		// getView builds the row so the click goes through the list like a tap.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar bar = dialog.findViewById(R.id.location_interval_dialog_seekbar);
		// The seek bar starts at the interval already stored.
		assertEquals(shown, bar.getProgress());
		bar.setProgress(seconds);
		// The value text follows the seek bar.
		assertEquals(String.valueOf(seconds), ((TextView) dialog.findViewById(R.id.location_interval_dialog_value)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// Back returns from the settings to the monitor.
		host.back();
	}

	private static Location fix(double latitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(139.7);
		// Each fix is stamped with the current time and has a fixed longitude of 139.7.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private double latitudeSent() {
		// Returns 0 until the camera has received a location; otherwise reads its Latitude field.
		return cam.getLastLocation() == null ? 0 : cam.getLastLocation().optDouble("Latitude");
	}
}
