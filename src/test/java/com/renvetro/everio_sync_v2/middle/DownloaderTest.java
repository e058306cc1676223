/*
 * Runs Downloader against a CameraStandIn that serves files from a temporary folder, and checks
 * progress events, the saved bytes and the media store entry. connect fills the folder, starts the
 * camera in still-index mode and opens a session on the string client. It then aims the download
 * client at the same URL, and Downloader is built from both clients. Callbacks become strings in
 * one queue, which next reads while moving the main looper on and until collects up to a terminal
 * event. tearDown releases both clients and resets the CameraVersion singleton.
 */
package com.renvetro.everio_sync_v2.middle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import camera.CameraStandIn;

import media.MediaStandIn;

import com.renvetro.everio_sync_v2.CameraVersion;
import com.renvetro.everio_sync_v2.middle.webapi.SessionHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.WebApi;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientDownloader;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.ParcelableCookieStore;
import com.renvetro.everio_sync_v2.platform.media.MediaScanner;
import com.renvetro.everio_sync_v2.platform.storage.ExternalStorage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Downloader fetching media from the camera stand-in the way DownloadService drives it. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	/**
	 * Each test gets a new folder for the camera's media, and the rule deletes it afterwards.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final HttpClientString http = new HttpClientString();
	private final HttpClientDownloader dl = new HttpClientDownloader();
	private CameraStandIn cam;

	@After
	public void tearDown() {
		http.deinit();
		dl.deinit();
		cam.stop();
		// CameraVersion is a process-wide singleton, so clearing it keeps the version 3 set in
		// connect from reaching later tests.
		CameraVersion.getInstance().clearCamVer();
	}

	/**
	 * Starts the camera in still-index mode with the given files and points both clients at it
	 * with a session.
	 */
	private Downloader connect(String... names) throws Exception {
		File dir = tmp.newFolder();
		for (int i = 0; i < names.length; i++) {
			// File i gets content(i), so a saved file can be matched to its source by length and
			// bytes: a.jpg has 3000 bytes and b.mts has 3001.
			Files.write(new File(dir, names[i]).toPath(), content(i));
		}
		cam = new CameraStandIn().discovery(false).mediaFolder(dir).start();
		cam.setMode("StillImageIndex");
		// The camera version is set globally before any Downloader exists.
		CameraVersion.getInstance().setCamVer(3);
		// External storage is marked mounted in the shadow environment before any file is saved to
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectInfo info = new ConnectInfo();
		info.url = cam.getUrl();
		http.init();
		http.setTarget(info);
		assertTrue(new SessionHttpImpl(http, new SessionHttpImpl.Callback() {
			public void onResponsed(ParcelableCookieStore cookies) { events.add("session"); }
			public void onAuthErrorResponsed() { }
			public void onErrorResponsed(int error, int code) { }
		}).get());
		// Waiting for the session event means the cookie exists before the download client is even
		// initialised.
		assertEquals("session", next());
		dl.init();
		dl.setTarget(info);
		return new Downloader(http, dl, new MediaScanner(RuntimeEnvironment.getApplication()), new Downloader.Callback() {
			public void onProgressTranscode(int progress, int max) { events.add("transcode " + progress + "/" + max); }
			public void onProgressDownload(int progress, int max) { events.add("download " + progress + "/" + max); }
			public void onFinished(String uri) { events.add("finished " + uri); }
			public void onErrorFinished(int code) { events.add("error " + code); }
			public void onStopFinished() { events.add("stopped"); }
		});
	}

	/**
	 * Gives deterministic bytes of length 3000 + i, where byte j is j*7 + i truncated to 8 bits;
	 * content(1) starts 1, 8, 15.
	 */
	private static byte[] content(int i) {
		byte[] ret = new byte[3000 + i];
		for (int j = 0; j < ret.length; j++) {
			ret[j] = (byte) (j * 7 + i);
		}
		return ret;
	}

	/**
	 * The next event, waiting up to 10 s. The polls are delayed messages, so the looper clock is
	 * moved on while waiting.
	 */
	private String next() throws InterruptedException {
		String ret = null;
		// Allows up to 200 rounds of a 50 ms poll plus 100 ms of looper time, which is at least 10
		// s of real time and 20 s of simulated clock.
		for (int i = 0; (ret == null) && (i < 200); i++) {
			ret = events.poll(50, TimeUnit.MILLISECONDS);
			// Runs the main-looper messages that are due, so delayed work posted by Downloader
			// fires while the test waits.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull("no callback", ret);
		return ret;
	}

	/** Events up to and including the first one starting with end. */
	private List<String> until(String end) throws InterruptedException {
		List<String> ret = new ArrayList<String>();
		String e;
		do {
			e = next();
			ret.add(e);
		} while (!e.startsWith(end));
		return ret;
	}

	/** The one file in folder has the expected content, and the finished uri is its media store entry. */
	private static void assertSaved(String folder, String prefix, byte[] expected, String finished) throws Exception {
		File[] saved = ExternalStorage.getDirectory(folder).listFiles();
		// Exactly one file is expected, because the still goes to a Pictures folder and the video
		// to a Movies folder.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith(prefix));
		assertArrayEquals(expected, Files.readAllBytes(saved[0].toPath()));
		assertTrue(finished, finished.startsWith("finished content://media/"));
		// Strips the "finished " prefix to get the content uri.
		Uri uri = Uri.parse(finished.substring("finished ".length()));
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(saved[0].getPath(), c.getString(0));
		}
	}

	@Test
	public void stillWholeThenVideoSegmentWithProgress() throws Exception {
		MediaStandIn.register();
		Downloader downloader = connect("a.jpg", "b.mts");
		assertTrue(downloader.start(0, 0, 0, WebApi.MIME_TYPE_IMAGE, "640x360"));
		List<String> got = until("finished");
		// For the still, only the final download step is required, and the other events may vary.
		assertTrue(got.toString(), got.contains("download 100/100"));
		assertSaved("Pictures/JVC_IMG", "IMG_", content(0), got.get(got.size() - 1));

		// A 20 s part of the video, on the same Downloader: the camera prepares it, then it comes
		// in 1 KB steps.
		cam.setMode("VideoIndex");
		assertTrue(downloader.start(0, 10, 20, WebApi.MIME_TYPE_VIDEO, "640x360"));
		got = until("finished");
		// There are four transcode steps of 25 each, then downloads of the 3001-byte file in
		// 1024-byte steps. Those steps give 1024*100/3001 = 34, 2048*100/3001 = 68, then 100.
		assertEquals(Arrays.asList("transcode 25/100", "transcode 50/100", "transcode 75/100", "transcode 100/100",
				"download 0/100", "download 34/100", "download 68/100", "download 100/100"), got.subList(0, 8));
		// got.get(8) is the finished event, because exactly eight progress events come before it.
		assertSaved("Movies/JVC_VID", "VID_", content(1), got.get(8));

		// A file sent without its length: the progress stays within its range.
		cam.chunked(true);
		assertTrue(downloader.start(0, 10, 20, WebApi.MIME_TYPE_VIDEO, "640x360"));
		got = until("finished");
		// The regex allows only digits before /100, so a negative value such as "download -1/100"
		// fails the check.
		assertTrue(got.toString(), got.stream().allMatch(e -> !e.startsWith("download ") || e.matches("download \\d+/100")));
	}

	@Test
	public void stopEndsTheJobAndSizeErrorIsCodeZero() throws Exception {
		Downloader downloader = connect("a.jpg");
		assertTrue(downloader.start(0, 0, 0, WebApi.MIME_TYPE_IMAGE, "640x360"));
		// Even a still reports a transcode step first, and the job is stopped right after it.
		assertEquals("transcode 25/100", next());
		downloader.stop();
		// Stopped must be the very next event, so no further progress from the stopped job can
		// come in between.
		assertEquals("stopped", next());

		// Nothing of the stopped job follows: the next event is the new job's size error.
		cam.spaceTooSmall(true);
		assertTrue(downloader.start(0, 0, 0, WebApi.MIME_TYPE_IMAGE, "640x360"));
		assertEquals("error 0", next());
		// A stop with no job still ends in its stopped callback.
		downloader.stop();
		assertEquals("stopped", next());
	}
}
