/*
 * Base class for the app's screens that binds to CameraService1 while resumed and exposes the
 * bound IBindMainService through protected wrappers. Subclasses supply the layout and the
 * background view. onResume applies the saved background and binds, while onPause unbinds and
 * removes the broadcast receiver. Service connection, disconnection and broadcasts are each
 * reposted to the main-thread Handler before reaching the subclass hooks, so those hooks run on
 * the UI thread. Each wrapper returns a fallback value (false, null, 0 or -1) when no binder is
 * held or the remote call throws.
 */
package com.renvetro.everio_sync_v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.preference.IgnoreSleepPreference;

public abstract class CustomActivity extends Activity {
	@SuppressWarnings("unused")
	private static final boolean D = false;
	private static final String TAG = "EVERIO CustomActivity";

	/**
	 * Set once in onCreate from the current configuration; the saved background is applied only
	 * when this is true.
	 */
	private boolean isPortrait;
	private View backgroundView;
	private TextView titleText;
	private ImageView titleImage;
	private ProgressBar titleProgress;

	/**
	 * Accessed only through the synchronized accessors below. It is null until the runnable posted
	 * by onServiceConnected runs, and it is cleared again after a disconnect.
	 */
	private IBindMainService serviceBinder;
	private final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl();
	private final BroadcastReceiver receiver = new BroadcastReceiverImpl();
	/**
	 * Created while the activity is constructed, which happens on the main thread, so every
	 * runnable posted here runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	protected abstract int getContentViewId();
	protected abstract View getBackgroundView();
	/**
	 * The default ignores broadcasts; subclasses override it and supply a filter through
	 * registerBroadcastReceiver.
	 */
	protected void actionBroadcastReceived(Intent intent) {
	}
	protected abstract void actionServiceConnected();
	protected abstract void actionServiceDisconnected();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Configuration config = getResources().getConfiguration();
		// Android requires window features to be requested before setContentView, so this must
		// stay ahead of the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Subclass fields assigned after super.onCreate are not yet set when getContentViewId
		// runs, so the subclass may rely only on things like getIntent() there.
		setContentView(getContentViewId());

		titleText = null;
		titleImage = null;
		titleProgress = null;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
		} else {
			isPortrait = true;
		}
		// Called after setContentView so subclasses can return a view found in the inflated
		// layout; null turns off background changes.
		backgroundView = getBackgroundView();
		serviceBinder = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (preferences != null) {
			// An out-of-range stored value such as 48 or -1 falls back to index 0, so the array
			// lookup below cannot go out of bounds.
			int background_id = preferences.getInt(getString(R.string.KEY_PREF_BACKGROUND), BG_RES.DEFAULT);
			if ((background_id < 0) || (background_id >= BG_RES.LENGTH)) {
				background_id = BG_RES.DEFAULT;
			}
			// Landscape screens keep their layout background, because the table holds only
			// portrait images.
			if (backgroundView != null && isPortrait) {
				backgroundView.setBackgroundResource(BG_RES.IDS_PORTRAIT[background_id]);
			}
		}
		try {
			// Binding on every resume with BIND_AUTO_CREATE creates the service if needed; onPause
			// unbinds, so binding and unbinding stay paired per visible period.
			bindService(new Intent(getApplicationContext(), CameraService1.class),
					serviceConnection, BIND_AUTO_CREATE);
		} catch (Exception e) {
			;
		}
		// Re-applied on each resume so the keep-screen setting takes effect whenever this screen
		// returns to the foreground.
		IgnoreSleepPreference.setKeepScreen(this);
	}

	@Override
	public void onPause() {
		try {
			// Each teardown call has its own try, so a failure in one step does not skip the next.
			// unregisterReceiver throws IllegalArgumentException when nothing is registered, and
			// that exception is swallowed here.
			unbindService(serviceConnection);
		} catch (Exception e) {
			;
		}
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			;
		}
		System.gc();
		super.onPause();
	}

	protected Handler getHandler() {
		return handler;
	}

	protected void setTitleText(String str) {
		if (titleText != null) {
			titleText.setText(str);
		}
	}

	protected void setTitleText(int id) {
		if (titleText != null) {
			titleText.setText(id);
		}
	}

	protected void setTitleImage(int id) {
		if (titleImage != null) {
			titleImage.setImageResource(id);
			titleImage.setVisibility(View.VISIBLE);
		}
	}

	protected void clearTitleImage() {
		if (titleImage != null) {
			titleImage.setVisibility(View.GONE);
		}
	}

	protected void setTitleProgress() {
		if (titleProgress != null) {
			titleProgress.setVisibility(View.VISIBLE);
		}
	}

	protected void clearTitleProgress() {
		if (titleProgress != null) {
			titleProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The receiver is removed in every onPause, so subclasses must register again on each resume
	 * to keep receiving broadcasts.
	 */
	protected void registerBroadcastReceiver(IntentFilter filter) {
		try {
			registerReceiver(receiver, filter);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Returns -1 when unbound or when the remote call throws; callers that switch on the state
	 * simply match no case.
	 */
	protected int serviceGetState() {
		int ret = -1;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.getState();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected void serviceSetEulaOk() {
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				service.setEulaOk();
			} catch (Exception e) {
				;
			}
		}
	}

	protected void serviceSetIdle() {
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				service.setIdle();
			} catch (Exception e) {
				;
			}
		}
	}

	protected void serviceConnectionCleanup() {
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				service.cleanup();
			} catch (Exception e) {
				;
			}
		}
	}

	protected void serviceSetExit() {
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				service.setExit();
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * Without a URL this asks the service to search for a camera; the overload below connects to a
	 * given host instead. A false result can mean no binder, a thrown call or the service's own
	 * refusal, and these cases cannot be told apart.
	 */
	protected boolean serviceStartApplication() {
		boolean ret = false;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.startSearchingCam();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceStartApplication(String url) {
		boolean ret = false;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.startConnectingHost(url);
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceSetUrl(String url) {
		boolean ret = false;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.setUrl(url);
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceSetAuth(String user, String pass) {
		boolean ret = false;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.setAuth(user, pass);
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected ConnectInfo serviceGetConnectInfo() {
		ConnectInfo ret = null;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.getConnectInfo();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected DataBundle serviceGetCameraStatus() {
		DataBundle ret = null;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.getCameraStatus();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected DataBundle serviceGetCameraFeature() {
		DataBundle ret = null;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.getCameraFeature();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	/**
	 * The four arrays are passed straight to the service; this wrapper checks neither their
	 * lengths nor whether they are null.
	 */
	protected boolean serviceStartDownload(int[] index, int[] startPoint, int[] duration, int[] filetype) {
		final IBindMainService service = getServiceBinder();
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.startDownload(index, startPoint, duration, filetype);
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceStopDownload() {
		final IBindMainService service = getServiceBinder();
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.stopDownload();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceClearDownloadFinished() {
		final IBindMainService service = getServiceBinder();
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.clearDownloadFinished();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceSetDownloadFinished() {
		final IBindMainService service = getServiceBinder();
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.setDownloadFinished();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceClearDownloadError() {
		final IBindMainService service = getServiceBinder();
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.clearDownloadError();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceClearDownloadErrorSize() {
		final IBindMainService service = getServiceBinder();
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.clearDownloadErrorSize();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	/**
	 * Returns -1 when unbound or on failure.
	 */
	protected int serviceGetDownloadState() {
		int ret = -1;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.getDownloadState();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected String serviceGetDownloadUri() {
		String ret = null;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.getDownloadUri();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	/**
	 * Falls back to 0, so an unbound service looks like an empty download rather than an error;
	 * the current-count wrapper below behaves the same way.
	 */
	protected int serviceGetNumOfDownloadFiles() {
		int ret = 0;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.getNumOfDownloadFiles();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected int serviceGetCurrentCountOfDownloadFiles() {
		int ret = 0;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.getCurrentCountOfDownloadFiles();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceIsLocationValid() {
		final IBindMainService service = getServiceBinder();
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.isLocationValid();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	/**
	 * Calls the service's clearLocationForceOff, so the "error of location" here is the service's
	 * force-off flag, which serviceIsErrorOfLocation reads.
	 */
	protected boolean serviceClearErrorOfLocation() {
		final IBindMainService service = getServiceBinder();
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.clearLocationForceOff();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceIsErrorOfLocation() {
		final IBindMainService service = getServiceBinder();
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.isLocationForceOff();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceStartMonitor() {
		boolean ret = false;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.startMonitor();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	protected boolean serviceStopMonitor() {
		boolean ret = false;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.stopMonitor();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	/**
	 * Unlike the other wrappers, this posts the stop call to the handler. It therefore runs after
	 * the current UI work, using whatever binder is held at that moment, or none if a disconnect
	 * was handled first.
	 */
	protected void serviceStop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				final IBindMainService service = getServiceBinder();
				if (service != null) {
					try {
						service.stop();
					} catch (Exception e) {
						;
					}
				}
			}
		});
	}

	protected void serviceSetAppWifiMode(int appWifiMode) {
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				service.setAppWifiMode(appWifiMode);
			} catch (Exception e) {
				;
			}
		}
	}

	protected int serviceGetAppWifiMode() {
		// Falls back to 0 when unbound or on failure; callers cannot tell that apart from a mode
		// the service reports as 0.
		int ret = 0;
		final IBindMainService service = getServiceBinder();
		if (service != null) {
			try {
				ret = service.getAppWifiMode();
			} catch (Exception e) {
				;
			}
		}
		return ret;
	}

	/**
	 * Reruns the subclass's connected hook after the given number of milliseconds; the binder may
	 * have been replaced or cleared by then.
	 */
	protected void callActionServiceConnectedDelayed(int interval) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				actionServiceConnected();
			}
		}, interval);
	}

	/**
	 * The binder field is read and written only through these synchronized accessors.
	 */
	private synchronized void setServiceBinder(IBindMainService service) {
		serviceBinder = service;
	}

	private synchronized void clearServiceBinder() {
		serviceBinder = null;
	}

	private synchronized IBindMainService getServiceBinder() {
		return serviceBinder;
	}

	private class ServiceConnectionImpl implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, final IBinder binder) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (binder != null) {
						setServiceBinder(IBindMainService.Stub.asInterface(binder));
						actionServiceConnected();
					} else {
						finish();
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The hook runs while the old binder is still held, and only afterwards is it
					// cleared, so wrappers called inside actionServiceDisconnected still use the
					// old binder.
					actionServiceDisconnected();
					clearServiceBinder();
				}
			});
		}
	}

	private class BroadcastReceiverImpl extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			try {
				handler.post(new Runnable() {
					@Override
					public void run() {
						actionBroadcastReceived(intent);
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "onReceive error");
			}
		}
	}


}
