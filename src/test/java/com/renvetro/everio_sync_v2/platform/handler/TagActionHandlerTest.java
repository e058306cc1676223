/*
 * Plays a scoreboard game through TagActionHandler on its own HandlerThread, with a string client
 * aimed at a CameraStandIn. Callbacks go into one queue. after skips to the onTagging integer for
 * an action and returns the TagStatus that follows, so each assertion sees state after that
 * action. Any onError string fails the test at once. Recreating the handler mid-game checks that
 * teams and scores are read back from the camera.
 */
package com.renvetro.everio_sync_v2.platform.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.HandlerThread;

import com.renvetro.everio_sync_v2.platform.data.TagTypes.TagStatus;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

import camera.CameraStandIn;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scoreboard's game against the camera stand-in, through TagActionHandler and TagHttpImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class TagActionHandlerTest {

	/**
	 * The names contain an apostrophe, accented letters and CJK characters, and must come back
	 * unchanged from the camera.
	 */
	private static final String NAME0 = "O'Neil Ünïon";
	private static final String NAME1 = "Équipe 東京";

	private CameraStandIn cam;
	private final HttpClientString http = new HttpClientString();
	/**
	 * This thread supplies the handler's looper; it is started in setUp and quit in tearDown.
	 */
	private final HandlerThread thread = new HandlerThread("tag");
	/** Callback events: TagStatus, Integer (onTagging) or String (onError). */
	private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	/** Only the newest handler's callbacks are kept. */
	private volatile int generation;

	@Before
	public void setUp() throws Exception {
		cam = new CameraStandIn().discovery(false).start();
		http.init();
		ConnectInfo info = new ConnectInfo();
		info.url = cam.getUrl();
		http.setTarget(info);
		thread.start();
	}

	@After
	public void tearDown() {
		thread.quit();
		http.deinit();
		cam.stop();
	}

	@Test
	public void playsAGame() throws Exception {
		TagActionHandler tag = handler();
		// The first status after tagStart reports that no game is running.
		assertFalse(next().isGameStarted);

		tag.tagGameStart(null, NAME0, "red", null, NAME1, "#00f", null);
		TagStatus s = after(TagActionHandler.ACTION_GAMESTART);
		assertTrue(s.isGameStarted);
		assertTrue(s.teamId0 != s.teamId1);

		tag.tagScoreAdd(s.teamId0, 2, false);
		// The first add's state is skipped, and after the second add the scores must be 2 and 3.
		after(TagActionHandler.ACTION_SCOREADD);
		tag.tagScoreAdd(s.teamId1, 3, false);
		assertScores(2, 3, after(TagActionHandler.ACTION_SCOREADD));
		// The edit sends differences.
		tag.tagScoreEdit(s.teamId0, 1, s.teamId1, -1);
		// Adding +1 and -1 to 2 and 3 gives 3 and 2, and undo restores 2 and 3.
		assertScores(3, 2, after(TagActionHandler.ACTION_SCOREEDIT));
		tag.tagUndo();
		assertScores(2, 3, after(TagActionHandler.ACTION_UNDO));

		// With recording on, the marker's status shows videoRec and a pending mark delay.
		cam.setRecording(true);
		tag.tagMarker();
		s = after(TagActionHandler.ACTION_MARKER);
		assertTrue(s.videoRec);
		assertTrue(s.isMarksDelaying);
		tag.tagPause();

		// A scoreboard opened afresh reads the teams back from the camera.
		tag = handler();
		s = next();
		assertEquals(NAME0, s.teamName0);
		assertEquals(NAME1, s.teamName1);
		// The hex colour must come back exactly as it was sent.
		assertEquals("#00f", s.teamColor1);
		assertScores(2, 3, s);

		tag.tagGameEnd();
		assertFalse(after(TagActionHandler.ACTION_GAMEEND).isGameStarted);
	}

	private TagActionHandler handler() {
		// The increment happens before the clear, so an old handler's event that arrives
		// afterwards fails the gen check instead of landing in the queue.
		final int gen = ++generation;
		events.clear();
		TagActionHandler tag = new TagActionHandler(thread.getLooper(), new TagActionHandler.Callback() {
			@Override
			public void onStatusModified(TagStatus state) {
				add(state);
			}

			@Override
			public void onTagging(int action) {
				add(Integer.valueOf(action));
			}

			@Override
			public void onError(int error, int action) {
				add("error " + error + " on action " + action);
			}

			private void add(Object event) {
				if (gen == generation) {
					events.add(event);
				}
			}
		}, true, true);
		tag.setHttpClientString(http);
		tag.tagStart();
		return tag;
	}

	/** The state read right after the given action was done. */
	private TagStatus after(int action) throws InterruptedException {
		Object e;
		do {
			e = event();
		} while (!Integer.valueOf(action).equals(e));
		return next();
	}

	private TagStatus next() throws InterruptedException {
		Object e;
		do {
			e = event();
		} while (!(e instanceof TagStatus));
		return (TagStatus) e;
	}

	private Object event() throws InterruptedException {
		Object e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", e);
		// Only onError produces String events, so any string fails the test with its text.
		if (e instanceof String) {
			fail((String) e);
		}
		return e;
	}

	private static void assertScores(int score0, int score1, TagStatus s) {
		assertEquals(score0, s.teamScore0);
		assertEquals(score1, s.teamScore1);
	}
}
