/*
 * Runs MJpegViewer with separate multipart clients for video and audio against a CameraStandIn,
 * plus a string client for control commands. Frames reach a SurfaceImageView subclass whose
 * setStream only counts JPEGs. Audio is counted through Robolectric's AudioTrack data listener,
 * and the viewer's error callback increments a counter. The streams work only after the session
 * cookie and a MonitorStart post on the control client. Without those the viewer must report
 * exactly one error.
 */
package com.renvetro.everio_sync_v2.middle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvetro.everio_sync_v2.middle.webapi.CommandBuilder;
import com.renvetro.everio_sync_v2.middle.webapi.WebApi;
import com.renvetro.everio_sync_v2.platform.audio.LPCMPlayer;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientCommunication;
import com.renvetro.everio_sync_v2.platform.http.HttpClientMultipart;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.widget.SurfaceImageView;

import camera.CameraStandIn;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MJpegViewerTest {

	private CameraStandIn camera;
	private final HttpClientString control = new HttpClientString();
	private final HttpClientMultipart video = new HttpClientMultipart();
	private final HttpClientMultipart audio = new HttpClientMultipart();
	private final LPCMPlayer player = new LPCMPlayer();
	/** Frames handed to the view that start with a JPEG marker and can be rewound. */
	private final AtomicInteger jpegFrames = new AtomicInteger();
	/**
	 * Total PCM bytes written to any AudioTrack, counted by the static listener.
	 */
	private final AtomicInteger audioBytes = new AtomicInteger();
	private final AtomicInteger errors = new AtomicInteger();
	/**
	 * The listener is static and process-wide, so it is added in setUp and removed in tearDown.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> audioBytes.addAndGet(data.length);
	private MJpegViewer viewer;

	@Before
	public void setUp() throws Exception {
		camera = new CameraStandIn().discovery(false).camVer("C3R").start();
		ConnectInfo info = new ConnectInfo();
		info.url = camera.getUrl();
		// All three clients share the same target.
		for (HttpClientCommunication client : new HttpClientCommunication[] { control, video, audio }) {
			client.init();
			client.setTarget(info);
		}
		ShadowAudioTrack.addAudioDataListener(audioListener);

		SurfaceImageView view = new SurfaceImageView(RuntimeEnvironment.getApplication(), null) {
			@Override
			public synchronized void setStream(InputStream is) {
				try {
					// Counts a frame only if its stream supports mark and begins with the JPEG
					// start-of-image bytes FF D8. Exceptions are swallowed, so a bad frame never
					// fails the viewer.
					if (is.markSupported() && (is.read() == 0xFF) && (is.read() == 0xD8)) {
						is.reset();
						jpegFrames.incrementAndGet();
					}
				} catch (Exception e) {
				}
			}
		};
		// Each error callback adds one, and the tests assert the count is 0 or 1.
		viewer = new MJpegViewer(video, audio, view, player, () -> errors.incrementAndGet());
	}

	@After
	public void tearDown() {
		// The viewer is stopped before its clients and the player are released, and the camera is
		// stopped last.
		viewer.stop();
		control.deinit();
		video.deinit();
		audio.deinit();
		player.deinit();
		ShadowAudioTrack.removeAudioDataListener(audioListener);
		camera.stop();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && (System.currentTimeMillis() < end)) {
			// Runs all due main-looper messages without advancing the clock.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void framesReachTheViewAndAudioThePlayer() throws Exception {
		String[] start = CommandBuilder.toStringStartMonitor();
		control.requestHeadPath(CommandBuilder.toStringGetCookie()[0], 0, null);
		// MonitorStart is posted from the three parts CommandBuilder returns, after the cookie
		// HEAD on the same client.
		control.requestPostPath(start[0], start[1], start[2], 0, null);
		waitFor(() -> camera.isMonitoring());
		// The player is initialised before the viewer starts handing it audio.
		player.init(2);

		viewer.start(WebApi.PATH_MJPEG, WebApi.PATH_LPCM, true);
		// At least two JPEG frames and some audio bytes must both arrive within the 10 s window.
		waitFor(() -> (jpegFrames.get() >= 2) && (audioBytes.get() > 0));
		assertEquals(0, errors.get());
	}

	@Test
	public void aRefusedStreamReportsAnError() throws Exception {
		// Without MonitorStart the camera refuses the live streams.
		viewer.start(WebApi.PATH_MJPEG, WebApi.PATH_LPCM, false);
		waitFor(() -> errors.get() == 1);
	}
}
