/*
 * Provides texts, the visible-text reader shared by the other tests. Also checks that a fresh
 * launch goes through MainActivity, the licence, the splash and the top screen. The top screen
 * must show the labels for the three modes, help and settings.
 */
package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Visible texts of a view tree, the way a user reads the screen. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// A view that is not visible hides its whole subtree, so its children are not visited.
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Views with empty text add nothing to the result.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		// The walk is depth-first in child order, so texts come out in layout order.
		// DownloadTest's confirm relies on the dialog message coming first.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	@Test
	public void freshInstallShowsLicenceThenSplashThenTopScreen() {
		AppHost host = new AppHost();
		host.launch();
		assertTrue(host.isOnTop(EulaActivity.class));
		// The OK button is clicked directly on the view, and pumpUntil below then runs the screens
		// it starts.
		host.top().findViewById(R.id.eula_btn_ok).performClick();
		assertTrue(host.pumpUntil(() -> host.isOnTop(TopScreenActivity.class), 5000));
		// host.opened records each activity started, in order.
		assertEquals(List.of(MainActivity.class, EulaActivity.class, SplashActivity.class,
				TopScreenActivity.class), host.opened);
		List<String> shown = texts(host.top().getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of(
				host.app.getString(R.string.label_mode_direct),
				host.app.getString(R.string.label_mode_indoor),
				host.app.getString(R.string.label_mode_outdoor),
				host.app.getString(R.string.label_help),
				host.app.getString(R.string.label_settings))));
	}
}
