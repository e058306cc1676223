/*
 * Walks the help index from the top screen. Each of three pages opens by its title and shows its
 * text, the back label returns to the help index, and a final back returns to the top screen.
 */
package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private final AppHost host = new AppHost();

	private boolean shows(int text) {
		// Compares whole visible texts of the top window, so only an exact match counts.
		return LaunchTest.texts(host.top().getWindow().getDecorView()).contains(host.app.getString(text));
	}

	@Test
	public void helpIndexOpensEachPageAndEachBackReturns() {
		host.toTopScreen();
		host.click(host.app.getString(R.string.label_help));
		assertTrue(host.isOnTop(HelpActivity.class) && shows(R.string.help_title));
		// Each pair holds the title to click and the text expected on that page.
		for (int[] page : List.of(new int[] {R.string.help_connect_title, R.string.help_connect_text},
				new int[] {R.string.help_monitor_title, R.string.help_monitor_text},
				new int[] {R.string.help_score_title, R.string.help_score_text})) {
			host.click(host.app.getString(page[0]));
			assertTrue(shows(page[1]));
			host.click(host.app.getString(R.string.label_back));
			assertTrue(shows(R.string.help_title));
		}
		host.click(host.app.getString(R.string.label_back));
		assertTrue(host.isOnTop(TopScreenActivity.class));
	}
}
