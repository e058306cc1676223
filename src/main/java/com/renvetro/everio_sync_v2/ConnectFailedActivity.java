/*
 * Screen shown after a connection attempt does not succeed, with a layout chosen by the Wi-Fi mode
 * in the launching intent. It prefills a URL field from the saved preference, and on search it
 * returns the typed text to the caller through setResult under EXTRA_URL, then finishes. When the
 * bound service reports ESTABLISHED, the screen closes itself.
 */
package com.renvetro.everio_sync_v2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class ConnectFailedActivity extends CustomActivity {
	@SuppressWarnings("unused")
	private static final boolean D = false;
	private static final String TAG = "EVERIO ConnectFailedActivity";

	private EditText mEtUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry, even though the layout may contain an editable URL
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mEtUrl = (EditText)findViewById(R.id.connect_failed_url_text);
		if (mEtUrl != null) {
			String url = getUrlFromPreference();
			mEtUrl.setText(TextUtils.isEmpty(url) ? "http://" : url);
			mEtUrl.clearFocus();
		}
	}

	@Override
	protected int getContentViewId() {
		// Called from CustomActivity.onCreate before this class's own onCreate body runs. A
		// missing extra defaults to direct mode, and any value other than direct or indoor gets
		// the outdoor layout.
		int wifiMode = getIntent().getIntExtra(StartingActivity.EXTRA_WIFIMODE, MainService.WIFI_DIRECT);
		switch (wifiMode) {
		case MainService.WIFI_DIRECT:
			return R.layout.connect_failed_direct;
		case MainService.WIFI_INDOOR:
			return R.layout.connect_failed_indoor;
		default:
			return R.layout.connect_failed_outdoor;
		}
	}

	@Override
	protected View getBackgroundView() {
		// Returning null makes CustomActivity skip applying the saved background on this screen.
		return null;
	}

	@Override
	protected void actionServiceConnected() {
		// serviceGetState returns -1 when unbound or when the call fails, which falls to default
		// and keeps the screen open.
		switch (serviceGetState()) {
		case MainService.State.ESTABLISHED:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void actionServiceDisconnected() {
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	public void onClickHelp(View view) {
		startActivity(new Intent(getApplicationContext(), HelpActivity.class)
		.putExtra(HelpActivity.EXTRA_PAGE, HelpActivity.PAGE_INDEX));
	}

	public void onClickWifi(View view) {
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	public void onClickSearch(View view) {
		String url = null;
		if (mEtUrl != null) {
			url = mEtUrl.getText().toString();
		}
		// Sends back the caller's own intent with the URL added; url stays null if the chosen
		// layout has no URL field.
		setResult(RESULT_OK, getIntent().putExtra(StartingActivity.EXTRA_URL, url));
		finish();
	}

	private String getUrlFromPreference() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return pref.getString(getString(R.string.KEY_PREF_URL), null);
	}
}
