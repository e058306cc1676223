/*
 * Drives the upload app's entry through AppHost under Robolectric. The top screen's button leads
 * to MyPocketActivity, whose register entry opens an in-app web page. Its start entry sends a view
 * intent to the market, or, once the package is installed, to the app's own addresses. confirm
 * answers each confirmation after checking its message. outside turns the intents host recorded
 * into "action address" strings, so the whole sequence can be compared at once. The second test
 * runs in the default locale and expects the button hidden.
 */
package com.renvetro.everio_sync_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upload app's entry on the top screen, shown in a Japanese locale only. */
@RunWith(RobolectricTestRunner.class)
public class MyPocketTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own host, and
	 * activities and recorded intents do not carry over.
	 */
	private final AppHost host = new AppHost();

	/**
	 * The ja-rJP qualifier makes Robolectric load Japanese resources; the other test has no
	 * qualifier and expects the button invisible.
	 */
	@Test
	@Config(qualifiers = "ja-rJP")
	public void registersInstallsAndStartsTheUploadApp() {
		host.toTopScreen();
		// The button shows with its word.
		assertEquals(R.drawable.btn_bg_upload_app,
				shadowOf(host.top().findViewById(R.id.myPocketButton).getBackground()).getCreatedFromResId());
		// Not installed: the top screen's button opens the app's own page.
		host.click(R.id.myPocketButton);
		// No intent to another app is recorded yet; the first one appears only after the start
		// entry is confirmed.
		assertTrue(host.isOnTop(MyPocketActivity.class));

		host.click(host.app.getString(R.string.label_register));
		// The register entry asks before leaving for an outside site; confirm fails unless this
		// exact message is on the newest dialog.
		confirm(R.string.outersite_message);
		assertTrue(host.isOnTop(MyPocketRegistrationActivity.class));
		WebView web = host.top().findViewById(R.id.web_content);
		// The registration screen loads the address held in mp_regist_site_url.
		assertEquals(host.app.getString(R.string.mp_regist_site_url), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Turned, the page keeps its links, scripts and progress bar inside the app.
		host.rotate("land");
		// Rotation recreates the activity, so the WebView is looked up again; the old reference
		// belongs to the destroyed instance.
		web = host.top().findViewById(R.id.web_content);
		assertTrue(shadowOf(web).getWebViewClient() != null && web.getSettings().getJavaScriptEnabled());
		host.rotate("port");
		// MyPocketActivity stays beneath the registration screen, so back returns to it.
		host.back();
		assertTrue(host.isOnTop(MyPocketActivity.class));

		host.click(host.app.getString(R.string.label_start_app));
		confirm(R.string.market_message);
		// Not installed, start sends exactly one view intent, carrying mp_market_path.
		assertEquals(List.of(view(R.string.mp_market_path)), outside());

		// Once installed, the app is started by URI: its setting page the first time, then upload.
		PackageInfo info = new PackageInfo();
		info.packageName = host.app.getString(R.string.mp_app_package_name);
		// Registering the package with the shadow package manager makes the next start take the
		// installed path, which asks with outerapp_message instead of market_message.
		shadowOf(host.app.getPackageManager()).installPackage(info);
		host.click(host.app.getString(R.string.label_start_app));
		confirm(R.string.outerapp_message);
		// The first start after install goes to the setting page; back leaves MyPocketActivity for
		// the top screen, whose button now starts the app directly.
		host.back();
		host.click(R.id.myPocketButton);
		confirm(R.string.outerapp_message);
		assertTrue(host.isOnTop(TopScreenActivity.class));
		// The list keeps every intent in order: market, then setting on the first installed start,
		// then upload on the next.
		assertEquals(List.of(view(R.string.mp_market_path), view(R.string.mp_app_setting_path),
				view(R.string.mp_app_upload_path)), outside());
	}

	@Test
	public void otherLocalesHideTheButtonAndItsWord() {
		// With no qualifier the default locale applies.
		View top = host.toTopScreen().getWindow().getDecorView();
		assertEquals(View.INVISIBLE, top.findViewById(R.id.myPocketButton).getVisibility());
		// The word is looked for over the whole decor view, not only on the button.
		assertFalse(LaunchTest.texts(top).contains(host.app.getString(R.string.label_upload_app)));
	}

	/** Answers OK to the confirmation showing this message. */
	private void confirm(int message) {
		// Only the newest dialog is checked, so each confirmation must be answered before the next
		// one opens.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(host.app.getString(message), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work started by the click run before the caller asserts on the screen it leads
		// to.
		host.pump();
	}

	/** What other apps were asked to do, as "action address". */
	private List<String> outside() {
		// For example, a market visit becomes ACTION_VIEW, a space and the market address, so
		// whole lists compare with equals.
		return host.outside.stream().map(i -> i.getAction() + " " + i.getDataString()).toList();
	}

	private String view(int address) {
		return Intent.ACTION_VIEW + " " + host.app.getString(address);
	}
}
