/*
 * Drives the connection to the camera through the bound service and shows progress until the
 * camera reports itself updated. onCreate takes the Wi-Fi mode and URL from the launching intent,
 * and in outdoor mode falls back to the saved URL preference when the intent has none. Once the
 * service connection is reported, actionServiceConnected either calls start() from the idle state
 * or shows text for a connection already under way. Service broadcasts then advance the progress
 * text, ask for credentials, or end the attempt with an error dialog or the ConnectFailedActivity
 * screen. Cancelling a dialog leaves the service idle, and the back key asks it to exit, before
 * the activity finishes.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class StartingActivity extends CustomActivity {
	
	private static final String TAG = "EVERIO StartingActivity";
	private static final boolean D = false;
	
	private static final String BASE = StartingActivity.class.getName();
	/**
	 * Intent extras read in onCreate. EXTRA_URL is also read back from ConnectFailedActivity's
	 * result, and the whole launching intent is forwarded to that activity.
	 */
	public static final String EXTRA_WIFIMODE = BASE + ".extra_wifimode";	// int
	public static final String EXTRA_URL = BASE + ".extra_url";				// String
	
	/**
	 * Ids passed to showDialog and mapped to builders in onCreateDialog.
	 */
	private interface DialogId {
		
		int INPUT_HOST_NAME	= 0x01;
		int INPUT_USER_PASS	= 0x02;
		int SESSION_REFUSED	= 0x03;
		int HELLO_ERROR		= 0x04;
		int VERSION_ERROR	= 0x05;
		int CAMERA_ERROR	= 0x06;
		int MODE_ERROR		= 0x07;
		int NOT_FOUND_ERROR = 0x08;
	}
	
	private static final int REQCODE_CONNECT_FAILED = 1;
	
	/**
	 * Created on the UI thread together with the activity, so runnables posted by mCancelListener
	 * run on that thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Set once ConnectFailedActivity has been launched, so repeated failure broadcasts open it
	 * only once. start() clears it again.
	 */
	private boolean flagNotFoundScreen;
	
	private LayoutInflater inflater;
	private TextView infoText;
	
	/**
	 * wifiMode defaults to WIFI_DIRECT when the extra is absent. url is only used by start() in
	 * WIFI_OUTDOOR mode and may stay null.
	 */
	private int wifiMode;
	private String url;
	
	@Override
	public int getContentViewId() {
		return R.layout.starting;
	}

	@Override
	public View getBackgroundView() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitleText(R.string.SS5);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infoText = (TextView) findViewById(R.id.starting_text_info);
		
		Intent intent = getIntent();
		wifiMode = intent.getIntExtra(EXTRA_WIFIMODE, MainService.WIFI_DIRECT);
		url = intent.getStringExtra(EXTRA_URL);
		
		// 手動モードでURLの指定がなければ設定値を使う
		if (wifiMode == MainService.WIFI_OUTDOOR && TextUtils.isEmpty(url)) {
			url = getUrlFromPreferences();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Connection cleanup and the exit request both happen before the default back handling
		// finishes the activity.
		serviceConnectionCleanup();
		
		serviceSetExit();
		
		super.onBackPressed();
	}

	@Override
	protected void actionServiceConnected() {
		// The receiver is registered before the state switch, so broadcasts caused by start()
		// below already reach actionBroadcastReceived.
		IntentFilter filter = new IntentFilter(CameraService1.ACTION);
		registerBroadcastReceiver(filter);

		// 最初にステータスを調べる
		switch (serviceGetState()) {
			// 待機中はそのまま開始
			case MainService.State.IDLE: {
				start();
				break;
			}
			// それ以外は状態に応じた表示にする
			case MainService.State.SEARCH: {
				infoText.setText(getString(R.string.SS7));
				break;
			}
			case MainService.State.WAIT_URL: {
				infoText.setText(getString(R.string.SS8));
				break;
			}
			case MainService.State.WAIT_AUTH: {
				infoText.setText(getString(R.string.SS9));
				break;
			}
			case MainService.State.CONNECTING: {
				infoText.setText(getString(R.string.SS10));
				break;
			}
			case MainService.State.HELLO: {
				infoText.setText(getString(R.string.SS11));
				break;
			}
			// Any state not listed above closes the activity without setting a result.
			default : {
				finish();
			}
		}
	}

	@Override
	protected void actionServiceDisconnected() {
	}

	@Override
	protected void actionBroadcastReceived(Intent intent) {
		super.actionBroadcastReceived(intent);
		
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		if (action != null) {
			if (CameraService1.ACTION.equals(action)) {
				// A missing message extra yields -1, which falls to the default branch and is
				// handled as a camera error.
				int message = intent.getIntExtra(MainService.KEY_MESSAGE, -1);
				switch(message) {
					// Each failure cleans up the connection first. Not-found, session-error and
					// host-name requests open the retry screen through cameraNotFound; the others
					// show an error dialog, and dismissing that dialog finishes the activity.
					case MainService.MESSAGE_CONNECT_CAMERA_NOT_FOUND: {
						serviceConnectionCleanup();
						cameraNotFound();
						break;
					}
					case MainService.MESSAGE_CONNECT_MODE_ERROR: {
						serviceConnectionCleanup();
						showDialog(DialogId.MODE_ERROR);
						break;
					}
					case MainService.MESSAGE_CONNECT_CAMERA_ERROR: {
						serviceConnectionCleanup();
						showDialog(DialogId.CAMERA_ERROR);
						break;
					}
					case MainService.MESSAGE_CONNECT_VERSION_ERROR: {
						serviceConnectionCleanup();
						showDialog(DialogId.VERSION_ERROR);
						break;
					}
					case MainService.MESSAGE_CONNECT_HELLO_ERROR: {
						serviceConnectionCleanup();
						showDialog(DialogId.HELLO_ERROR);
						break;
					}
					case MainService.MESSAGE_CONNECT_SESSION_REFUSED: {
						serviceConnectionCleanup();
						showDialog(DialogId.SESSION_REFUSED);
						break;
					}
					case MainService.MESSAGE_CONNECT_SESSION_ERROR: {
						serviceConnectionCleanup();
						cameraNotFound();
						break;
					}
					case MainService.MESSAGE_CONNECT_SEARCHING: {
						infoText.setText(getString(R.string.SS7));
						break;
					}
					case MainService.MESSAGE_CONNECT_CONNECTING: {
						infoText.setText(getString(R.string.SS8));
						break;
					}
					case MainService.MESSAGE_CONNECT_AUTH: {
						infoText.setText(getString(R.string.SS9));
						break;
					}
					case MainService.MESSAGE_CONNECT_SESSION: {
						infoText.setText(getString(R.string.SS10));
						break;
					}
					case MainService.MESSAGE_CONNECT_SESSION_SUCCESS: {
						infoText.setText(getString(R.string.SS11));
						break;
					}
					case MainService.MESSAGE_CONNECT_HOST_NAME_REQ: {
						serviceConnectionCleanup();
						cameraNotFound();
						break;
					}
					// The credentials dialog keeps the connection open; its positive button passes
					// both entries to serviceSetAuth.
					case MainService.MESSAGE_CONNECT_USER_PASS_REQ: {
						infoText.setText(getString(R.string.SS9));
						showDialog(DialogId.INPUT_USER_PASS);
						break;
					}
					// Only this message ends the activity with RESULT_OK.
					case MainService.MESSAGE_CAMERA_UPDATED: {
						setResult(RESULT_OK);
						finish();
						break;
					}
					default : {
						serviceConnectionCleanup();
						showDialog(DialogId.CAMERA_ERROR);
						break;
					}
				}
			}
			else {
				// A broadcast with any other action closes the activity. A null intent or null
				// action is ignored.
				finish();
			}
		}
	}
	
	/**
	 * Resets the not-found guard, sets the service to idle with the chosen Wi-Fi mode, then starts
	 * the application. Outdoor mode passes url, which is null if neither the intent nor the
	 * preference held one.
	 */
	private void start() {
		flagNotFoundScreen = false;
		
		// 状態を待機状態にしておく
		serviceSetIdle();
		// Wi-Fi モードを設定
		serviceSetAppWifiMode(wifiMode);

		if (wifiMode == MainService.WIFI_OUTDOOR) {
			serviceStartApplication(url);
		}
		else {
			serviceStartApplication();
		}
	}

	/**
	 * Returns the service to idle. Only on the first call since start() does it open
	 * ConnectFailedActivity, passing this activity's extras.
	 */
	private void cameraNotFound() {
		// 状態を待機状態にしておく
		serviceSetIdle();
		if (flagNotFoundScreen == false) {
			flagNotFoundScreen = true;
			startActivityForResult(
					new Intent(getApplicationContext(), ConnectFailedActivity.class)
							.putExtras(getIntent()),
					REQCODE_CONNECT_FAILED);
		}
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Cancelling the retry screen finishes this activity. RESULT_OK only stores the returned
		// URL, and other result codes are ignored.
		if (request == REQCODE_CONNECT_FAILED) {
			if (result == RESULT_CANCELED) {
				finish();
			}
			else if (result == RESULT_OK) {
				url = data.getStringExtra(EXTRA_URL);
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog ret = null;
		
		switch(id) {
			case DialogId.INPUT_HOST_NAME: {
				ret = getDialogInputHostName();
				break;
			}
			case DialogId.INPUT_USER_PASS: {
				ret = getDialogInputUserPass();
				break;
			}
			case DialogId.SESSION_REFUSED: {
				ret = getDialogErrorMessage(R.string.SS252, R.string.SS35);
				break;
			}
			case DialogId.HELLO_ERROR:
			case DialogId.CAMERA_ERROR: {
				ret = getDialogErrorMessage(R.string.SS252, R.string.SS58);
				break;
			}
			case DialogId.VERSION_ERROR: {
				ret = getDialogErrorMessage(R.string.SS252, R.string.SS36);
				break;
			}
			case DialogId.MODE_ERROR: {
				ret = getDialogErrorMessage(R.string.SS252, R.string.SS261);
				break;
			}
			case DialogId.NOT_FOUND_ERROR: {
				ret = getDialogErrorMessage(R.string.SS63, R.string.SS516);
				break;
			}
			default: {
			}
		}
		return ret;
	}

	private Dialog getDialogInputHostName() {
		
		Dialog ret = null;
		
		// The URL field is prefilled from the saved preference, or an empty string when unset.
		// Because the managed dialog is built only once, later shows keep this first text.
		View view = inflater.inflate(R.layout.input_url, null);
		
		final EditText etUrl = (EditText)view.findViewById(R.id.input_url_text);

		// 読み込み
		SharedPreferences pref = 
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String urlSetting = pref.getString(
				getString(R.string.KEY_PREF_URL),
				"");

		if (etUrl != null) {
			etUrl.setText(urlSetting);
		}
		
		ret = new AlertDialog.Builder(this)
		.setView(view)
		.setTitle(R.string.SS37)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(R.string.SS16, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (etUrl != null) {
					// The typed URL is sent to the service only; nothing is written back to
					// preferences here.
					serviceSetUrl(etUrl.getText().toString());
				}
			}
		})
		.setNegativeButton(R.string.SS17, mCancelButtonListener)
		.setOnCancelListener(mCancelListener)
		.create();
		
		return ret;
	}

	private Dialog getDialogInputUserPass() {
		
		Dialog ret = null;
		
		View view = inflater.inflate(R.layout.input_user_pass, null);
		
		final EditText etUser = (EditText)view.findViewById(R.id.input_user_pass_text_user);
		final EditText etPass = (EditText)view.findViewById(R.id.input_user_pass_text_pass);
		final CheckBox cbShowPass = (CheckBox)view.findViewById(R.id.input_user_pass_checkbox);
		
		if (cbShowPass != null) {
			cbShowPass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On each click, the checkbox state picks which of these two input-type values
					// is applied to the password field.
					final int VISIBLE_PASS = 0x00000091;
					final int INVISIBLE_PASS = 0x00000081;
					
					int flag = INVISIBLE_PASS;
					if (cbShowPass.isChecked()) {
						flag = VISIBLE_PASS;
					}
					if (etPass != null) {
						etPass.setInputType(flag);
					}
				}
			});
		}

		ret = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setView(view)
		.setTitle(R.string.SS22)
		.setPositiveButton(R.string.SS16,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					if (etUser != null && etPass != null) {
						String stUser = etUser.getText().toString();
						String stPass = etPass.getText().toString();
						serviceSetAuth(stUser, stPass);
					}
				}
			})
		.setNegativeButton(R.string.SS17, mCancelButtonListener)
		.setOnCancelListener(mCancelListener)
		.create();
		
		return ret;
	}

	private Dialog getDialogErrorMessage(int titleResId, int messageResId) {
		
		Dialog ret = null;

		ret = new AlertDialog.Builder(this)
		.setTitle(titleResId)
		.setMessage(messageResId)
		.setPositiveButton(R.string.SS16, mCancelButtonListener)
		.setOnCancelListener(mCancelListener)
		.create();
		
		return ret;
	}

	/**
	 * Calling cancel rather than dismiss sends every button using this listener through
	 * mCancelListener. So OK on an error dialog finishes the activity just as Cancel does.
	 */
	private DialogInterface.OnClickListener mCancelButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface d, int which) {
			d.cancel();
		}
	};
	
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface d) {
			// Posting defers the idle request, RESULT_CANCELED and finish() until the cancel
			// callback has returned.
			handler.post(new Runnable() {
				@Override
				public void run() {
					serviceSetIdle();
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
	};

	/**
	 * Returns null when the preference is unset, unlike the empty-string default used in
	 * getDialogInputHostName.
	 */
	private String getUrlFromPreferences() {
		String ret = null;
		
		SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (pref != null) {
			ret = pref.getString(getString(R.string.KEY_PREF_URL), null);
		}
		return ret;
	}

}
