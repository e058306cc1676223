/*
 * Tests the media index and provides helpers that DownloadTest reuses: cameraFolder builds the
 * media, openIndex drives the app from launch to the index, rows waits for a settled list, and
 * rowTexts reads the rows. Each test starts a CameraStandIn with a version and connect mode, opens
 * the index, then switches kinds with the footer. It checks the camera's mode, the row texts and
 * the thumbnails each time. A test that stops the camera itself sets cam to null, so tearDown does
 * not stop it again.
 */
package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import camera.CameraStandIn;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media index screen, opened from the monitor screen against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {

	/**
	 * The upper limit for each pumpUntil here and in DownloadTest.
	 */
	static final long WAIT_MS = 30000;

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private CameraStandIn cam;

	@After
	public void tearDown() {
		// cam is null if the test already stopped the camera.
		if (cam != null) {
			cam.stop();
		}
	}

	/**
	 * A camera folder: stills a.jpg, b.jpg, c.jpg (different pictures), an AVCHD video v.mts of
	 * 80 s and an iFrame video w.mp4 of 45 s, each dated 2024-05-06 07:08 local time plus its
	 * number of minutes.
	 */
	static File cameraFolder(TemporaryFolder tmp) throws Exception {
		File dir = tmp.newFolder();
		String[] names = { "a.jpg", "b.jpg", "c.jpg", "v.mts", "w.mp4" };
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			if (names[i].endsWith(".jpg")) {
				// Widths of 64 + 16 * i make a.jpg 64, b.jpg 80 and c.jpg 96 pixels wide, so a
				// shown bitmap tells which still it came from.
				BufferedImage img = new BufferedImage(64 + 16 * i, 48, BufferedImage.TYPE_INT_RGB);
				Graphics g = img.getGraphics();
				// The red channel of 0, 40 or 80 gives each still different pixels.
				g.setColor(new Color(40 * i, 200, 90));
				g.fillRect(0, 0, img.getWidth(), 48);
				ImageIO.write(img, "jpg", f);
			} else {
				// v.mts gets 2503 bytes and w.mp4 gets 2504 bytes of a repeating pattern, which
				// downloads are compared against.
				byte[] data = new byte[2500 + i];
				for (int j = 0; j < data.length; j++) {
					data[j] = (byte) (j * 13 + i);
				}
				Files.write(f.toPath(), data);
				// A .duration file next to each video holds its length in seconds: 80 for v.mts (i
				// is 3) and 45 for w.mp4.
				Files.write(new File(dir, names[i] + ".duration").toPath(), (i == 3 ? "80" : "45").getBytes());
			}
			// The minute is 8 + i, so the files are dated 07:08 through 07:12 in the order a, b,
			// c, v, w. The system zone is used so the times shown by the app match these.
			f.setLastModified(LocalDateTime.of(2024, 5, 6, 7, 8 + i).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		}
		return dir;
	}

	/**
	 * From the launcher on a fresh install (unless the top screen is already up): Direct (or
	 * Indoor) mode finds the camera by discovery, the monitor screen opens, and its index button
	 * opens the media index.
	 */
	static IndexActivity openIndex(AppHost host, boolean direct) {
		// The discovery address property is set before the mode tap that starts discovery.
		System.setProperty("camera.discovery.addr", "127.0.0.2");
		// Skips the launch when the top screen is already up, for example after toTopScreen.
		if (!host.isOnTop(TopScreenActivity.class)) {
			host.toTopScreen();
		}
		host.click(host.app.getString(direct ? R.string.label_mode_direct : R.string.label_mode_indoor));
		// On failure, the list of opened screens is put in the message.
		assertTrue(host.opened.toString(), host.pumpUntil(() -> host.isOnTop(MonitorActivity.class), WAIT_MS));
		host.click(R.id.monitor_ibtn_index);
		assertTrue(host.opened.toString(), host.pumpUntil(() -> host.isOnTop(IndexActivity.class), WAIT_MS));
		// This cast matches the wait above, which checked that IndexActivity is on top.
		return (IndexActivity) host.top();
	}

	/**
	 * Waits until the index shows n rows and has finished reading the list. The small progress
	 * shows from a footer tap until the camera's new mode arrives, so an old list is not taken.
	 */
	static ListView rows(AppHost host, int n) {
		ListView list = host.top().findViewById(android.R.id.list);
		View reading = host.top().findViewById(R.id.media_index_empty_progress);
		View switching = host.top().findViewById(R.id.index_progressBar);
		// All four must hold at once: the switch progress is hidden, the adapter has n items, n
		// rows are laid out, and the read progress is hidden. Otherwise an old list that happens
		// to have n rows could pass during a switch.
		boolean shown = host.pumpUntil(() -> switching.getVisibility() != View.VISIBLE && list.getCount() == n
				&& list.getChildCount() == n && reading.getVisibility() != View.VISIBLE, WAIT_MS);
		// On failure, prints the screen texts and whether the switch progress is showing.
		assertTrue(LaunchTest.texts(host.top().getWindow().getDecorView()) + " switching " + switching.isShown(), shown);
		return list;
	}

	/** The visible texts of each row. */
	static List<List<String>> rowTexts(ListView list) {
		List<List<String>> ret = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows that have child views, meaning they are laid out, are read.
			ret.add(LaunchTest.texts(list.getChildAt(i)));
		}
		return ret;
	}

	private static int thumbnailWidth(ListView list, int row) {
		ImageView image = list.getChildAt(row).findViewById(R.id.media_index_item_image_thumbnail);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void listsEachKindWithThumbnailsAndClosesOnMonitorMode() throws Exception {
		// A C3R camera in Wi-Fi Direct mode with the test media.
		cam = new CameraStandIn().wifiDirect(true).camVer("C3R").mediaFolder(cameraFolder(tmp)).start();
		AppHost host = new AppHost();
		openIndex(host, true);

		// The camera went to its video index: the AVCHD video with its date, time and length.
		ListView list = rows(host, 1);
		assertEquals("VideoIndex", cam.getMode());
		// 07:11 is v.mts, at minute 8 + 3, and its 80 s length shows as 00h01m20s.
		assertEquals(List.of(List.of("5/6/2024", "07:11", "[00h01m20s]")), rowTexts(list));
		// The row thumbnail is 160 pixels wide.
		assertEquals(160, thumbnailWidth(list, 0));
		assertTrue(host.top().findViewById(R.id.index_footer_ibtn_iframe).isShown());
		assertEquals(R.drawable.btn_bg_iframe,
				shadowOf(host.top().findViewById(R.id.index_footer_ibtn_iframe).getBackground()).getCreatedFromResId());
		List<String> shown = LaunchTest.texts(host.top().getWindow().getDecorView());
		// SS55 is not among the visible texts.
		assertFalse(shown.toString(), shown.contains(host.app.getString(R.string.SS55)));

		// The footer switches the camera to its stills, then to its iFrame videos.
		host.click(R.id.index_footer_ibtn_still);
		list = rows(host, 3);
		assertEquals("StillImageIndex", cam.getMode());
		assertEquals(List.of(List.of("5/6/2024", "07:08"), List.of("5/6/2024", "07:09"), List.of("5/6/2024", "07:10")),
				rowTexts(list));
		// Row 2 is c.jpg, whose source is 96 pixels wide but whose thumbnail is 160.
		assertEquals(160, thumbnailWidth(list, 2));
		host.click(R.id.index_footer_ibtn_iframe);
		list = rows(host, 1);
		assertEquals("VideoIndexIframe", cam.getMode());
		// 07:12 is w.mp4, and its 45 s length shows as 00h00m45s.
		assertEquals(List.of(List.of("5/6/2024", "07:12", "[00h00m45s]")), rowTexts(list));

		// Back to the live view: the camera returns to monitor mode and the index closes.
		host.click(R.id.header_index_ibtn_monitor);
		assertTrue(host.pumpUntil(() -> host.isOnTop(MonitorActivity.class), WAIT_MS));
		assertEquals("Monitor", cam.getMode());
	}

	@Test
	public void c2rHasNoIframeListAndACameraErrorClosesTheIndex() throws Exception {
		// A C2R camera without Wi-Fi Direct. openIndex with false taps the Indoor mode.
		cam = new CameraStandIn().camVer("C2R").mediaFolder(cameraFolder(tmp)).start();
		AppHost host = new AppHost();
		IndexActivity index = openIndex(host, false);
		rows(host, 1);
		assertFalse(index.findViewById(R.id.index_footer_ibtn_iframe).isShown());
		// Neither the iFrame button nor any footer text saying iFrame is shown.
		assertFalse(LaunchTest.texts(index.findViewById(R.id.media_index_view_footer)).contains("iFrame"));

		// The camera goes away: its status stream ends and the index closes.
		cam.stop();
		// Set to null so tearDown does not stop the camera a second time.
		cam = null;
		// Either finishing or destroyed counts as the index being closed.
		assertTrue(host.pumpUntil(() -> index.isFinishing() || index.isDestroyed(), WAIT_MS));
	}
}
