/*
 * Checks, under Robolectric with ShadowInternalThumbnails, that a JPEG written to the shared
 * Pictures folder is scanned by MediaScanner into a content uri delivered through its callback. It
 * then checks that MediaThumbnail returns a bitmap for that uri that is as wide as the picture.
 */
package com.renvetro.everio_sync_v2.platform.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import media.MediaStandIn;
import media.ShadowInternalThumbnails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInternalThumbnails.class)
public class MediaScannerTest {

	/** A saved still is scanned to a content uri, and that uri gives a thumbnail of the picture. */
	@Test
	public void scannedStillGivesUriAndThumbnail() throws Exception {
		MediaStandIn.register();
		Application app = RuntimeEnvironment.getApplication();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File jpg = new File(dir, "IMG_20240101_120000.jpg");
		// A blank 64×48 RGB image is written as JPEG, so the width the thumbnail must have is
		// known.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);

		// The uri arrives through the callback, so it is held in an AtomicReference, and the latch
		// lets the test wait for that call.
		final AtomicReference<String> uri = new AtomicReference<String>();
		final CountDownLatch done = new CountDownLatch(1);
		assertTrue(new MediaScanner(app).scan(jpg.getPath(), "image/jpeg", new MediaScanner.Callback() {
			@Override
			public void onCompleted(String u) {
				uri.set(u);
				done.countDown();
			}
		}));
		// await gives false after 10 seconds without a callback, so a scan that never completes
		// fails the test instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertNotNull(uri.get());

		Bitmap thumb = new MediaThumbnail(app).get(Uri.parse(uri.get()));
		assertNotNull(thumb);
		// 64 is the width written above; the height of 48 is not checked.
		assertEquals(64, thumb.getWidth());
	}
}
