/*
 * Builds a twelve-entry video list on a CameraStandIn and gets a session and the hello feature
 * over the control client. MediaIndex then fills a Database using that control client plus an
 * input-stream client for data. One progress callback arrives per entry with a running count, and
 * each is checked against the row just written. A restart on a list with no stills must leave no
 * date time in row 0.
 */
package com.renvetro.everio_sync_v2.middle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import camera.CameraStandIn;

import com.renvetro.everio_sync_v2.middle.webapi.HelloHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.SessionHttpImpl;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.database.Database;
import com.renvetro.everio_sync_v2.platform.database.MediaData;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientInputStream;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.ParcelableCookieStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** MediaIndex reading the camera stand-in's list into the media Database, as IndexActivity uses them. */
@RunWith(RobolectricTestRunner.class)
public class MediaIndexTest {

	/**
	 * Twelve, which is above ten, as the test name requires.
	 */
	private static final int COUNT = 12;

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private final HttpClientString control = new HttpClientString();
	private final HttpClientInputStream data = new HttpClientInputStream();
	private CameraStandIn cam;

	@After
	public void tearDown() {
		control.deinit();
		data.deinit();
		cam.stop();
	}

	private Object next() throws InterruptedException {
		Object ret = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", ret);
		return ret;
	}

	@Test
	public void listOfMoreThanTenIsIndexedWithThumbnails() throws Exception {
		File dir = tmp.newFolder();
		for (int i = 0; i < COUNT; i++) {
			// Entry i has the 1-byte content i and a .duration file holding 60 + i; for example,
			// v13.mts has duration 63. Two-digit names keep name order equal to i.
			Files.write(new File(dir, "v" + (10 + i) + ".mts").toPath(), new byte[] { (byte) i });
			Files.write(new File(dir, "v" + (10 + i) + ".mts.duration").toPath(), String.valueOf(60 + i).getBytes());
		}
		cam = new CameraStandIn().discovery(false).mediaFolder(dir).start();
		cam.setMode("VideoIndex");

		// Session and feature as MainService gets them, then both clients aimed as IndexActivity does.
		ConnectInfo info = new ConnectInfo();
		info.url = cam.getUrl();
		control.init();
		control.setTarget(info);
		assertTrue(new SessionHttpImpl(control, new SessionHttpImpl.Callback() {
			public void onResponsed(ParcelableCookieStore cookies) { events.add("session"); }
			public void onAuthErrorResponsed() { }
			public void onErrorResponsed(int error, int code) { }
		}).get());
		assertEquals("session", next());
		assertTrue(new HelloHttpImpl(control, new HelloHttpImpl.Callback() {
			public void onSessionError() { }
			public void onResponsed(DataBundle feature) { events.add(feature); }
			public void onErrorResponsed(int error, int code) { }
		}).get());
		// The feature bundle from hello is what index.start receives.
		DataBundle feature = (DataBundle) next();
		data.init();
		data.setTarget(info);

		Database db = new Database(RuntimeEnvironment.getApplication());
		MediaIndex index = new MediaIndex(control, data, db, new MediaIndex.Callback() {
			// Each progress event is {mediaId, max, progress}.
			public void onIndexProgress(int mediaId, int max, int progress) { events.add(new int[] { mediaId, max, progress }); }
			public void onIndexFinished() { events.add("finished"); }
			public void onIndexErrorFinished() { events.add("error"); }
			public void onIndexErrorDB() { events.add("db error"); }
		});
		assertTrue(index.start(feature, "VideoIndex", "AVCHD"));
		for (int i = 0; i < COUNT; i++) {
			// Progress must run 1 to 12 in order with max 12. The duration 60 + i ties each row to
			// the i-th file.
			int[] p = (int[]) next();
			assertEquals(COUNT, p[1]);
			assertEquals(i + 1, p[2]);
			MediaData md = new MediaData();
			db.getMediaData(p[0], true, md);
			assertEquals(p[0], md.getIndex());
			assertEquals(60 + i, md.getDuration());
			assertNotNull(md.getDateTime());
			// Every row must have a date time and a thumbnail bitmap.
			assertNotNull(md.getImageBitmap());
		}
		assertEquals("finished", next());

		// The camera shows another list (it has no stills): its rows replace the last list's.
		cam.setMode("StillImageIndex");
		assertTrue(index.restart("StillImageIndex", "AVCHD"));
		assertEquals("finished", next());
		MediaData md = new MediaData();
		db.getMediaData(0, true, md);
		// Row 0 has no date time after the still list, which shows the video rows were replaced.
		assertNull(md.getDateTime());
	}
}
