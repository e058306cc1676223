/*
 * Drives the app from the monitor screen into the media index, selects items, and checks what the
 * download and preview screens show and what is saved to external storage. The camera is a
 * CameraStandIn serving the folder built by IndexTest.cameraFolder. Each test first calls index,
 * which starts the camera and sets cam and camFolder; tearDown and camFile rely on those fields.
 * Progress is captured by a text watcher installed right after the confirm dialog. Saved files are
 * compared byte for byte with the camera's source files.
 */
package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import camera.CameraStandIn;

import com.renvetro.everio_sync_v2.platform.storage.ExternalStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Downloads from the media index through the download and preview screens, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Each wait here has the same 30 s limit as the waits in IndexTest.
	 */
	private static final long WAIT_MS = IndexTest.WAIT_MS;

	/**
	 * JUnit gives each test a new folder for the camera media and deletes it after the test.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private CameraStandIn cam;
	private File camFolder;
	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		// Stops the camera that index started, after each test.
		cam.stop();
	}

	/** A C3R camera in Wi-Fi Direct mode, its index open, showing the list of the given footer button. */
	private ListView index(int footerButton, int rows) throws Exception {
		// Kept in a field so camFile can later read the original files for comparison.
		camFolder = IndexTest.cameraFolder(tmp);
		cam = new CameraStandIn().wifiDirect(true).camVer("C3R").mediaFolder(camFolder).start();
		// The index opens on the AVCHD list, which holds one video. Waiting for that one row first
		// means a footer click cannot race the first list load.
		IndexTest.openIndex(host, true);
		IndexTest.rows(host, 1);
		// The AVCHD list is already on screen, so only the other kinds need a footer click.
		if (footerButton != R.id.index_footer_ibtn_avchd) {
			host.click(footerButton);
		}
		return IndexTest.rows(host, rows);
	}

	private void tap(ListView list, int row) {
		// Goes through the list's item-click path, as a user tap does. The pump then runs whatever
		// the tap posted.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		host.pump();
	}

	private String text(int id) {
		// Reads from whichever activity is on top when the call is made.
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** Taps the positive button of the dialog on show, which must say message. */
	private void confirm(int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// texts walks the dialog's views in order, and the message is expected to be the first
		// visible text.
		assertEquals(host.app.getString(message), LaunchTest.texts(dialog.getWindow().getDecorView()).get(0));
		// Pumping after the click lets the dialog close and the next screen start before the
		// caller checks it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/** The download screen opens; returns "state progress" at each progress shown on it. */
	private List<String> progressShown() {
		// Must be called right after confirm and before any pump that runs the download, or the
		// first progress values would be missed.
		assertTrue(host.isOnTop(DownloadActivity.class));
		TextView state = host.top().findViewById(R.id.download_text_state);
		TextView progress = host.top().findViewById(R.id.download_text_progress);
		List<String> shown = new ArrayList<String>();
		progress.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			// The state label is read whenever the progress text changes, so each entry pairs the
			// current state with the new percentage, for example the SS38 text followed by "
			// 100%".
			public void afterTextChanged(Editable s) { shown.add(state.getText() + " " + s); }
		});
		return shown;
	}

	/** Waits for the preview and returns its thumbnail's width. */
	private int preview() {
		// On failure, the list of opened screens is put in the message.
		assertTrue(host.opened.toString(), host.pumpUntil(() -> host.isOnTop(PreviewActivity.class), WAIT_MS));
		ImageView image = host.top().findViewById(R.id.preview_image);
		// The bitmap width shows which still is displayed: cameraFolder makes a.jpg 64, b.jpg 80
		// and c.jpg 96 pixels wide.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private boolean viewAndShareShown() {
		// isShown is true only if the view and all its parents are visible.
		return host.top().findViewById(R.id.preview_btn_view).isShown()
				&& host.top().findViewById(R.id.preview_btn_share).isShown();
	}

	/** The files saved in folder, by name. */
	private static List<File> saved(String folder) {
		// listFiles gives no fixed order, so the files are sorted by path. This lets the test pair
		// the i-th saved file with a, b, c in turn.
		File[] files = ExternalStorage.getDirectory(folder).listFiles();
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private byte[] camFile(String name) throws Exception {
		// Reads the original written by cameraFolder.
		return Files.readAllBytes(new File(camFolder, name).toPath());
	}

	@Test
	public void selectedStillsLandInPicturesThenThePreviewShowsTheLast() throws Exception {
		// The still list shows a.jpg, b.jpg and c.jpg.
		ListView list = index(R.id.index_footer_ibtn_still, 3);
		tap(list, 0); // the first tap enters select mode
		// The second tap on row 0 now selects it. Together with row 2, the selected count is 2.
		tap(list, 0);
		tap(list, 2);
		assertEquals("2", text(R.id.index_trans_footer_devidee));
		// "All" selects every row, which raises the count from 2 to 3.
		host.click("All");
		assertEquals("3", text(R.id.index_trans_footer_devidee));
		host.click(R.id.index_trans_footer_ibtn_trans);
		confirm(R.string.SS344);
		List<String> shown = progressShown();
		// The counter reaching 2/3 shows the files are downloaded one after another.
		assertTrue(host.pumpUntil(() -> "2/3".equals(text(R.id.download_text_multi)), WAIT_MS));

		int width = preview();
		// At some point the watcher saw the SS38 state at 100%.
		assertTrue(shown.toString(), shown.contains(host.app.getString(R.string.SS38) + " 100%"));
		List<File> files = saved("Pictures/JVC_IMG");
		assertEquals(3, files.size());
		for (int i = 0; i < 3; i++) {
			// Saved files get IMG_ names with eight digits, an underscore, six digits and .jpg,
			// not the camera's names.
			assertTrue(files.get(i).getName(), files.get(i).getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
			// "abc".charAt(i) gives a.jpg, b.jpg and c.jpg in turn, matching the sorted saved
			// files.
			assertArrayEquals(camFile("abc".charAt(i) + ".jpg"), Files.readAllBytes(files.get(i).toPath()));
		}
		// The preview is the last still (c.jpg, 96 px wide); View and Share are for one file only.
		assertEquals(96, width);
		assertFalse(viewAndShareShown());
		// The SS16 button leaves the preview and returns to the index.
		host.click(host.app.getString(R.string.SS16));
		assertTrue(host.isOnTop(IndexActivity.class));
	}

	@Test
	public void iframeVideoIsPreparedThenDownloadedThenViewedAndShared() throws Exception {
		// The iFrame list holds only w.mp4.
		ListView list = index(R.id.index_footer_ibtn_iframe, 1);
		// Here one tap leads straight to the confirm dialog, without entering select mode.
		tap(list, 0);
		confirm(R.string.SS344);
		List<String> shown = progressShown();
		preview();

		String prepare = host.app.getString(R.string.SS50), download = host.app.getString(R.string.SS38);
		// Before downloading, the SS50 state reports progress in quarters: 25, 50, 75 and 100%.
		assertEquals(List.of(prepare + " 25%", prepare + " 50%", prepare + " 75%", prepare + " 100%"), shown.subList(0, 4));
		assertEquals(download + " 100%", shown.get(shown.size() - 1));
		List<File> files = saved("Movies/JVC_VID");
		assertEquals(1, files.size());
		assertTrue(files.get(0).getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
		// The saved MP4 matches the camera's w.mp4 byte for byte.
		assertArrayEquals(camFile("w.mp4"), Files.readAllBytes(files.get(0).toPath()));

		// View and Share hand the saved file's media store uri to other apps.
		assertTrue(viewAndShareShown());
		host.click(R.id.preview_btn_view);
		// host.outside collects the intents sent to other apps; the newest one is the view intent.
		Intent view = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Uri uri = view.getData();
		assertEquals("video/mp4", host.app.getContentResolver().getType(uri));
		// The _data column holds the file path, which ties the uri to the saved file.
		try (Cursor c = host.app.getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(files.get(0).getPath(), c.getString(0));
		}
		host.click(R.id.preview_btn_share);
		Intent share = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/mp4", share.getType());
		// Share passes the same uri that View used.
		assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
		// Here back from the preview returns to the index, where the stills test used the SS16
		// button.
		host.back();
		assertTrue(host.isOnTop(IndexActivity.class));
	}

	@Test
	public void avchdPartsOfTheSetLengthThenOneManualRange() throws Exception {
		// The movie length setting, made after the first run: step 2 is 2 * 10 + 10 = 30 s, so
		// the 80 s video has 3 parts, the last one 20 s.
		host.toTopScreen();
		// commit writes the setting synchronously, so it is in place before the index opens and
		// the parts are computed.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putInt(host.app.getString(R.string.KEY_PREF_MOV_DURATION), 2).commit();
		ListView list = index(R.id.index_footer_ibtn_avchd, 1);
		tap(list, 0);
		// Tapping an AVCHD video opens the part chooser instead of the confirm dialog.
		assertTrue(host.isOnTop(VideoSelectActivity.class));
		ListView parts = host.top().findViewById(android.R.id.list);
		// The result of this wait is not asserted; the row check below fails if any part is
		// missing.
		host.pumpUntil(() -> parts.getChildCount() == 3, WAIT_MS);
		assertEquals(List.of(List.of("00:00:00 - 00:00:30"), List.of("00:00:30 - 00:01:00"), List.of("00:01:00 - 00:01:20")),
				IndexTest.rowTexts(parts));
		// Parts one and three are chosen, so the counter ends at 2/2.
		tap(parts, 0);
		tap(parts, 2);
		host.click(R.id.index_trans_footer_ibtn_trans);
		confirm(R.string.SS344);
		progressShown();
		assertTrue(host.pumpUntil(() -> "2/2".equals(text(R.id.download_text_multi)), WAIT_MS));
		preview();
		// Two parts give two saved files.
		assertEquals(2, saved("Movies/JVC_VID").size());
		assertFalse(viewAndShareShown());
		host.click(host.app.getString(R.string.SS16));
		// Waits for the index to list the video again after SS16.
		list = IndexTest.rows(host, 1);

		// One manual range: 20 s from 00h01m.
		tap(list, 0);
		// The manual button opens VideoManualActivity for the video selected by the tap.
		host.click(R.id.header_index_btn_manual);
		assertTrue(host.isOnTop(VideoManualActivity.class));
		((SeekBar) host.top().findViewById(R.id.video_manual_seek_bar)).setProgress(1);
		((TimePicker) host.top().findViewById(R.id.video_manual_time_picker)).setMinute(1);
		// Seek bar progress 1 gives a length of 20 and time picker minute 1 gives a start of
		// 00h01m. That is the range from 60 to 80 s of the 80 s video.
		assertEquals("20", text(R.id.video_manual_text_length));
		assertEquals("00h01m", text(R.id.video_manual_text_start_point));
		host.click(host.app.getString(R.string.label_download));
		preview();
		// The manual range adds a third file to the two parts already saved.
		assertEquals(3, saved("Movies/JVC_VID").size());
		// The manual range is a single file, so View and Share are shown.
		assertTrue(viewAndShareShown());
		host.back();
		assertTrue(host.isOnTop(IndexActivity.class));
	}

	@Test
	public void cancelStopsTheCameraTransferAndTooLittleSpaceShowsTheSizeError() throws Exception {
		ListView list = index(R.id.index_footer_ibtn_still, 3);
		// The first tap enters select mode, and the tap on row 1 selects that still.
		tap(list, 0);
		tap(list, 1);
		host.click(R.id.index_trans_footer_ibtn_trans);
		confirm(R.string.SS344);
		List<String> shown = progressShown();
		// The first progress shows the camera transfer has started before the cancel.
		assertTrue(host.pumpUntil(() -> !shown.isEmpty(), WAIT_MS));
		assertTrue(cam.isTransferRunning());
		// Back during a download asks for confirmation with SS60; confirming cancels the download.
		host.back();
		confirm(R.string.SS60);
		assertTrue(host.pumpUntil(() -> host.isOnTop(IndexActivity.class), WAIT_MS));
		// The cancel reaches the camera, whose transfer stops.
		assertFalse(cam.isTransferRunning());
		// No file from the cancelled run is left behind.
		assertTrue(saved("Pictures/JVC_IMG").isEmpty());

		// From now on the camera reports too little space.
		cam.spaceTooSmall(true);
		// The index still lists the same three stills.
		list = IndexTest.rows(host, 3);
		tap(list, 0);
		tap(list, 1);
		host.click(R.id.index_trans_footer_ibtn_trans);
		confirm(R.string.SS344);
		// Waits until the latest dialog is showing and its visible texts include SS44.
		assertTrue(host.pumpUntil(() -> ShadowDialog.getLatestDialog().isShowing()
				&& LaunchTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
						.contains(host.app.getString(R.string.SS44)), WAIT_MS));
		// Its OK is enabled after a while, then closes the download screen.
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button is disabled at first, so confirm would click nothing until it
		// becomes enabled.
		assertTrue(host.pumpUntil(() -> error.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(), WAIT_MS));
		confirm(R.string.SS44);
		assertTrue(host.isOnTop(IndexActivity.class));
	}
}
