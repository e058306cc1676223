/*
 * Runs as a foreground Android service that finds a camera on the network, opens and keeps an HTTP
 * session with it, polls its status, and hands location updates and file downloads to companion
 * services. Clients drive it through the IBindMainService binder, while the discovery, session,
 * hello, status and monitor callbacks report back. Nearly every callback and binder request is
 * posted to one Handler, so shared fields are touched on the service's own thread. Progress is
 * kept in three small state holders (connection, location, download) and reported by broadcasting
 * intents under the action that subclasses supply. The usual order is IDLE, then a search or a
 * direct URL, then session, hello, and the first status update, which reaches ESTABLISHED.
 */
package com.renvetro.everio_sync_v2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.renvetro.everio_sync_v2.middle.Hello;
import com.renvetro.everio_sync_v2.middle.MonitorController;
import com.renvetro.everio_sync_v2.middle.ServiceDiscovery;
import com.renvetro.everio_sync_v2.middle.Session;
import com.renvetro.everio_sync_v2.middle.StatusMonitor;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientMultipart;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.ParcelableCookie;
import com.renvetro.everio_sync_v2.platform.http.ParcelableCookieStore;
import com.renvetro.everio_sync_v2.platform.location.LocationModule;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

abstract public class MainService extends Service {
	/**
	 * Subclasses supply the broadcast action; every status intent this service sends uses it,
	 * while the intents it receives are matched against the LocationService and DownloadService
	 * actions instead.
	 */
	protected abstract String getAction();

	/**
	 * Prefix for the extra keys below, so they stay tied to this class's name.
	 */
	public static final String BASE = MainService.class.getName();

	public static final String KEY_MESSAGE = BASE + ".KEY_MESSAGE";
	public static final String KEY_DATA = BASE + ".KEY_DATA";

	public static final String KEY_MONITOR_MJPEG = BASE + ".KEY_MONITOR_MJPEG";
	public static final String KEY_MONITOR_LPCM = BASE + ".KEY_MONITOR_LPCM";

	public static final String KEY_DOWNLOAD_NUM_OF_FILES = BASE + ".KEY_DOWNLOAD_NUM_OF_FILES";
	public static final String KEY_DOWNLOAD_FILE_COUNT = BASE + ".KEY_DOWNLOAD_FILE_COUNT";

	/**
	 * Negative connect codes are failures sent as KEY_MESSAGE, and positive ones are progress
	 * steps. KEY_DATA goes along only with MESSAGE_CONNECT_SESSION_ERROR, carrying the HTTP error
	 * code, or 0 when the request itself failed.
	 */
	public static final int MESSAGE_CONNECT_ERROR = -1;
	public static final int MESSAGE_CONNECT_SESSION_ERROR = -2;
	public static final int MESSAGE_CONNECT_SESSION_REFUSED = -3;
	public static final int MESSAGE_CONNECT_HELLO_ERROR = -4;
	public static final int MESSAGE_CONNECT_VERSION_ERROR = -5;
	public static final int MESSAGE_CONNECT_CAMERA_ERROR = -6;
	public static final int MESSAGE_CONNECT_MODE_ERROR = -7;
	public static final int MESSAGE_CONNECT_CAMERA_NOT_FOUND = -8;

	public static final int MESSAGE_CONNECT_SEARCHING = 1;
	public static final int MESSAGE_CONNECT_CONNECTING = 2;
	public static final int MESSAGE_CONNECT_AUTH = 3;
	public static final int MESSAGE_CONNECT_SESSION = 4;
	public static final int MESSAGE_CONNECT_SESSION_SUCCESS = 5;
	public static final int MESSAGE_CONNECT_HOST_NAME_REQ = 6;
	public static final int MESSAGE_CONNECT_USER_PASS_REQ = 7;

	/**
	 * Camera, monitor and download codes sit in separate hundreds, so a receiver can tell the
	 * source from the value; failures stay negative throughout.
	 */
	public static final int MESSAGE_CAMERA_ERROR = -101;
	public static final int MESSAGE_CAMERA_ERROR_ILLEGAL = -102;
	public static final int MESSAGE_CAMERA_ERROR_DISCONNECT = -103;
	public static final int MESSAGE_CAMERA_UPDATED = 101;

	public static final int MESSAGE_MONITOR_ERROR_IMPOSSIBLE = -201;
	public static final int MESSAGE_MONITOR_ON_START = 201;
	public static final int MESSAGE_MONITOR_ON_STOP = 202;

	public static final int MESSAGE_DOWNLOAD_ON_STOPPED = 301;

	private static final String TAG = "EVERIO MainService";
	private static final boolean D = false;

	/**
	 * Connection state read by binder threads and written mostly on the handler thread, so every
	 * read and write goes through the synchronized getState and setState.
	 */
	public static class State {
		private int state = INIT;

		public synchronized int getState() {
			return state;
		}

		public synchronized void setState(int newState) {
			this.state = newState;
		}

		/**
		 * Maps a state value to its constant's name; any value without a case, such as 42, yields
		 * "UNKNOWN".
		 */
		private static String toStringState(int state) {
			String s = "UNKNOWN";
			switch (state) {
			case INIT:
				s = "INIT";
				break;
			case IDLE:
				s = "IDLE";
				break;
			case EULA_CHECK:
				s = "EULA_CHECK";
				break;

			case SEARCH:
				s = "SEARCH";
				break;
			case WAIT_URL:
				s = "WAIT_URL";
				break;
			case WAIT_AUTH:
				s = "WAIT_AUTH";
				break;
			case CONNECTING:
				s = "CONNECTING";
				break;
			case HELLO:
				s = "HELLO";
				break;
			case ESTABLISHED:
				s = "ESTABLISHED";
				break;

			case ERROR:
				s = "ERROR";
				break;
			case ERROR_ILLEGAL:
				s = "ERROR_ILLEGAL";
				break;
			case ERROR_DISCONNECT:
				s = "ERROR_DISCONNECT";
				break;

			case EXIT:
				s = "EXIT";
				break;
			case CLEANUP:
				s = "CLEANUP";
				break;
			default:
				break;
			}
			return s;
		}

		/**
		 * Non-negative values form the normal progression, while the error values further down are
		 * negative, which the error setters rely on.
		 */
		public static final int INIT = 0;
		public static final int IDLE = 1;
		public static final int EULA_CHECK = 2;

		public boolean setInit() {
			boolean ret = true;
			setState(INIT);
			return ret;
		}

		public boolean isInit() {
			boolean ret = getState() == INIT ? true : false;
			return ret;
		}

		public boolean isIdle() {
			boolean ret = getState() == IDLE ? true : false;
			return ret;
		}

		public boolean setIdle() {
			boolean ret = true;
			setState(IDLE);
			return ret;
		}

		public static final int SEARCH = 3;
		public static final int WAIT_URL = 4;
		public static final int WAIT_AUTH = 5;
		public static final int CONNECTING = 6;
		public static final int HELLO = 7;
		public static final int ESTABLISHED = 8;
		public static final int EXIT = 9;
		public static final int CLEANUP = 10;

		/**
		 * Search may begin only from IDLE; from any other state nothing changes and false is
		 * returned.
		 */
		public boolean setSearch() {
			boolean ret = false;
			if (isIdle()) {
				setState(SEARCH);
				ret = true;
			}
			return ret;
		}

		public boolean isSearch() {
			boolean ret = getState() == SEARCH ? true : false;
			return ret;
		}

		public boolean setWaitUrl() {
			boolean ret = true;
			setState(WAIT_URL);
			return ret;
		}

		public boolean isWaitUrl() {
			boolean ret = getState() == WAIT_URL ? true : false;
			return ret;
		}

		public boolean setWaitAuth() {
			boolean ret = true;
			setState(WAIT_AUTH);
			return ret;
		}

		public boolean isWaitAuth() {
			boolean ret = getState() == WAIT_AUTH ? true : false;
			return ret;
		}

		/**
		 * Only HELLO can become ESTABLISHED, so the first status update after the hello exchange
		 * promotes it and later updates leave it alone.
		 */
		public boolean setEstablished() {
			boolean ret = false;
			if (isHello()) {
				setState(ESTABLISHED);
				ret = true;
			}
			return ret;
		}

		public boolean isEstablished() {
			boolean ret = getState() == ESTABLISHED ? true : false;
			return ret;
		}

		public static final int ERROR = -1;
		public static final int ERROR_ILLEGAL = -2;
		public static final int ERROR_DISCONNECT = -3;

		/**
		 * The state >= INIT test keeps the first error. From ESTABLISHED (8) this stores ERROR
		 * (-1); a later setErrorDisconnect then sees -1, skips, and ERROR remains. It returns true
		 * even when nothing changed.
		 */
		public boolean setError() {
			boolean ret = true;
			if (getState() >= INIT) {
				setState(ERROR);
			}
			return ret;
		}

		public boolean setErrorIllegal() {
			boolean ret = true;
			if (getState() >= INIT) {
				setState(ERROR_ILLEGAL);
			}
			return ret;
		}

		public boolean setErrorDisconnect() {
			boolean ret = true;
			if (getState() >= INIT) {
				setState(ERROR_DISCONNECT);
			}
			return ret;
		}

		public boolean isError() {
			boolean ret = getState() == ERROR ? true : false;
			return ret;
		}

		public boolean setHello() {
			boolean ret = true;
			setState(HELLO);
			return ret;
		}

		public boolean isHello() {
			boolean ret = getState() == HELLO ? true : false;
			return ret;
		}

		public boolean setExit() {
			boolean ret = true;
			setState(EXIT);
			return ret;
		}

		public boolean isExit() {
			boolean ret = getState() == EXIT ? true : false;
			return ret;
		}

		/**
		 * Only INIT can move to EULA_CHECK; once the service has left INIT the call changes
		 * nothing and returns false.
		 */
		public boolean setEulaCheck() {
			boolean ret = false;
			if (isInit()) {
				setState(EULA_CHECK);
				ret = true;
			}
			return ret;
		}

		public boolean isEulaCheck() {
			boolean ret = getState() == EULA_CHECK ? true : false;
			return ret;
		}

		public boolean setConnecting() {
			boolean ret = true;
			setState(CONNECTING);
			return ret;
		}

		public boolean isConnecting() {
			boolean ret = getState() == CONNECTING ? true : false;
			return ret;
		}

		public boolean isCleanup() {
			boolean ret = getState() == CLEANUP ? true : false;
			return ret;
		}

		public boolean setCleanup() {
			boolean ret = true;
			setState(CLEANUP);
			return ret;
		}
	}

	/**
	 * One-shot flag that keeps at most one delayed monitor retry pending: lock succeeds only for
	 * the first caller until unlock runs.
	 */
	private static class MonitorRetryLock {
		private boolean lock = false;

		public synchronized boolean lock() {
			boolean ret = false;
			if (lock == false) {
				lock = true;
				ret = true;
			}
			return ret;
		}

		public synchronized void unlock() {
			lock = false;
		}
	}

	private final State state = new State();

	/**
	 * Tracks whether the location service is stopped, started without a fix yet (INVALID), or
	 * reporting valid positions. forceOff records that location was switched off on the user's
	 * behalf and stays set until a client clears it.
	 */
	private class LocationState {
		public static final int STOPPED = 0;
		public static final int VALID = 1;
		public static final int INVALID = 2;

		private int state = STOPPED;

		private boolean forceOff = false;

		public LocationState() {
			state = STOPPED;
			forceOff = false;
		}

		public synchronized void set(int s) {
			state = s;
		}

		public synchronized int get() {
			return state;
		}

		public synchronized void setForceOff() {
			forceOff = true;
		}

		public synchronized boolean isForceOff() {
			return forceOff;
		}

		public synchronized void clearForceOff() {
			forceOff = false;
		}
	}

	private final LocationState locationState = new LocationState();

	/**
	 * Progress of the file now downloading, driven by DownloadService broadcasts and by binder
	 * calls that acknowledge errors or completion; only IDLE lets a new file start.
	 */
	public class DownloadState {
		public static final int IDLE = 0;
		public static final int START = 1;
		public static final int PREPARE = 2;
		public static final int DOWNLOAD = 3;
		public static final int COMPLETED = 4;
		public static final int FINISHED = 5;
		public static final int STOP = 6;
		public static final int ERROR = -1;
		public static final int ERROR_SIZE = -2;

		private int state = IDLE;

		public DownloadState() {
			state = IDLE;
		}

		public synchronized void set(int s) {
			state = s;
		}

		public synchronized int get() {
			return state;
		}
	}

	private final DownloadState downloadState = new DownloadState();

	/**
	 * Passed to ServiceDiscovery as the search length on every searchCamera call.
	 */
	private static final int SEARCH_TIME = 3000;

	/**
	 * A single binder instance is returned to every client.
	 */
	private final IBindMainService.Stub binder = new IBindStubImpl();

	private Notification foregroundNotification;
	private static final int STOP_SELF_DELAY = 500;

	/**
	 * Created along with the service, so posted work runs on the thread that created it; routing
	 * binder and callback work through here serialises access to the plain fields below.
	 */
	private final Handler handler = new Handler();

	private ServiceDiscovery discoveryFunc;

	private final HttpClientString httpString = new HttpClientString();
	private final HttpClientMultipart httpMultipart = new HttpClientMultipart();

	private Hello helloFunc;
	/**
	 * Session, status polling and monitor control all send through httpString; only status polling
	 * also gets the multipart client.
	 */
	private final Session sessionFunc = new Session(httpString, new SessionCallbackImpl());
	private final StatusMonitor statusMonitor = new StatusMonitor(httpString, httpMultipart, new StatusMonitorCallbackImpl());
	private final MonitorController monitorController = new MonitorController(httpString, new MonitorControllerCallbackImpl());

	private final BroadcastReceiver receiver = new BroadcastReceiverImpl();

	/**
	 * One queued file request; startPoint and duration stay zero for stills.
	 */
	private static class DownloadFile {
		int index, startPoint, duration, filetype;
	}

	private String downloadedMediaUri;
	/**
	 * Volatile because binder threads write it while the handler thread reads it in the session
	 * and hello callbacks.
	 */
	private volatile int appWifiMode;
	private int monitorRetryCount;
	/**
	 * monitorRetryCount counts the attempts of the current retry chain and is reset to 0 whenever
	 * a chain starts.
	 */
	private MonitorRetryLock monitorRetryLock;

	private final ConnectInfo connectInfo = new ConnectInfo();
	private int bindCount;
	private DataBundle searchData;
	private DataBundle cameraFeature;
	private DownloadFile downloadFiles[];
	private boolean isMonitorImpossible;

	/**
	 * downloadFilesCount indexes the file now downloading in downloadFiles; after the last
	 * completion it equals the array length.
	 */
	private int downloadFilesCount;
	/**
	 * Set once callStopSelf has scheduled stopSelf, so repeated stop requests post only one.
	 */
	private boolean stopFlag;

	/**
	 * Values a client passes to setAppWifiMode. Only WIFI_DIRECT changes behaviour here, in the
	 * auth-failure check and the hello mode check.
	 */
	public static final int WIFI_NONE = 0;
	public static final int WIFI_DIRECT = 1;
	public static final int WIFI_INDOOR = 2;
	public static final int WIFI_OUTDOOR = 3;

	/**
	 * Selects the MIME type sent to DownloadService; any value other than STILL or IFRAME is
	 * treated as plain video.
	 */
	public static final int DOWNLOAD_FILETYPE_STILL = 0;
	public static final int DOWNLOAD_FILETYPE_VIDEO = 1;
	public static final int DOWNLOAD_FILETYPE_IFRAME = 2;

	/**
	 * All three are used as postDelayed milliseconds. The start waits 1000, each retry waits 1000,
	 * and the 60-attempt cap gives roughly a minute before retrying ends.
	 */
	private static final int MONITOR_START_DELAY = 1000;
	private static final int MONITOR_RETRY_DELAY = 1000;
	private static final int MONITOR_RETRY_MAX = 60;

	@Override
	public void onCreate() {
		super.onCreate();
		// Starts in INIT; onStartCommand then moves the service to IDLE or EULA_CHECK, depending
		// on the stored EULA flag.
		state.setInit();

		CharSequence title = getText(R.string.SS12);
		foregroundNotification = new Notification(R.drawable.icon_statusbar, title, System.currentTimeMillis());

		bindCount = 0;

		discoveryFunc = null;

		helloFunc = null;

		cameraFeature = null;

		searchData = null;

		httpString.init();
		httpString.setConnectionClose();

		httpMultipart.init();

		isMonitorImpossible = false;

		// The notification needs its content intent before startForeground shows it.
		setNotifyIntent(title);
		// The receiver must be registered before LocationService or DownloadService is started, so
		// their progress broadcasts are caught.
		setBroadcastIntentFilter();

		monitorRetryCount = 0;
		monitorRetryLock = new MonitorRetryLock();

		// Running in the foreground with this notification lets the service keep working while no
		// activity is bound.
		startForeground(1, foregroundNotification);

		stopFlag = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Discovery, session keepalive and status polling are stopped before their HTTP clients
		// are deinitialised.
		stopForeground(true);

		if (discoveryFunc != null) {
			discoveryFunc.abort();
			discoveryFunc = null;
		}

		sessionFunc.abort();

		statusMonitor.stop();

		httpString.deinit();
		httpMultipart.deinit();

		// LocationService is a separate service, so it is told to stop explicitly unless it is
		// already stopped.
		if (locationState.get() != LocationState.STOPPED) {
			stopLocationService();
		}

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// which happens if registration failed in setBroadcastIntentFilter; the exception is
		// ignored.
		try {
			unregisterReceiver(receiver);
		}
		catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs on every start request. Without the EULA flag the service goes to EULA_CHECK, which
		// works only from INIT; with the flag, an INIT service becomes IDLE. Other states are left
		// alone, so a repeated start does not interrupt a connection.
		if (!isEulaOkFromPreference()) {
			state.setEulaCheck();
		}
		else if (state.isInit()) {
			state.setIdle();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Counts binds; onRebind routes here too, so rebinds are counted as well.
		bindCount++;

		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);

		onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);

		// Returning true asks the system to call onRebind rather than onBind when a client binds
		// again.
		return true;
	}

	private boolean isEulaOkFromPreference() {
		boolean ret = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs != null) {
			ret = prefs.getBoolean(getString(R.string.KEY_PREF_EULA), false);
		}
		return ret;
	}

	/**
	 * Location counts as on when the stored period is above 0; a missing key reads as 0, which
	 * means off.
	 */
	protected boolean isLocOnFromPreference() {
		boolean ret = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs != null) {
			int period = prefs.getInt(getString(R.string.KEY_PREF_LOC_PERIOD), 0);
			if (period > 0) {
				ret = true;
			}
		}
		return ret;
	}

	private String getHttpAuthFromPreferences() {
		String ret = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs != null) {
			ret = prefs.getString(getString(R.string.KEY_PREF_HTTP_AUTH), null);
		}
		return ret;
	}

	/**
	 * Location is turned off by storing period 0, the value isLocOnFromPreference treats as off.
	 */
	private void setLocOffToPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = null;

		if (prefs != null) {
			ed = prefs.edit();
		}
		if (ed != null) {
			ed.putInt(getString(R.string.KEY_PREF_LOC_PERIOD), 0).commit();
		}
	}

	/**
	 * Rebuilds a single-cookie store from preferences. It returns null when the name or value was
	 * never saved; domain and path may be null.
	 */
	private ParcelableCookieStore getCookieStoreFromPreference() {
		ParcelableCookieStore ret = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs != null) {
			String name = prefs.getString(getString(R.string.KEY_PREF_COOKIE_NAME), null);
			String value = prefs.getString(getString(R.string.KEY_PREF_COOKIE_VALUE), null);
			String domain = prefs.getString(getString(R.string.KEY_PREF_COOKIE_DOMAIN), null);
			String path = prefs.getString(getString(R.string.KEY_PREF_COOKIE_PATH), null);
			if (name != null && value != null) {
				ParcelableCookie cookie = new ParcelableCookie(name, value, domain, path);
				ret = new ParcelableCookieStore();
				ret.addCookie(cookie);
			}
		}
		return ret;
	}

	/**
	 * Persists one cookie's fields under four keys, so getCookieStoreFromPreference can rebuild it
	 * when the camera sends none.
	 */
	private void setCookieStoreToPreference(String name, String value, String domain, String path) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = null;

		if (prefs != null) {
			ed = prefs.edit();
		}
		if (ed != null) {
			ed.putString(getString(R.string.KEY_PREF_COOKIE_NAME), name).putString(getString(R.string.KEY_PREF_COOKIE_VALUE), value)
					.putString(getString(R.string.KEY_PREF_COOKIE_DOMAIN), domain).putString(getString(R.string.KEY_PREF_COOKIE_PATH), path).commit();
		}
	}

	private void setUrlToPreference(String url) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = null;

		if (prefs != null) {
			ed = prefs.edit();
		}
		if (ed != null) {
			ed.putString(getString(R.string.KEY_PREF_URL), url).commit();
		}
	}

	/**
	 * Stored as user:pass in one string; connectToHost reads it back, splitting at the first colon
	 * only.
	 */
	private void setAuthToPreference(String user, String pass) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = null;
		String auth = user + ":" + pass;
		if (prefs != null) {
			ed = prefs.edit();
		}
		if (ed != null) {
			ed.putString(getString(R.string.KEY_PREF_HTTP_AUTH), auth).commit();
		}
	}

	/**
	 * Creates a LocationModule on each call, only to ask whether it is enabled.
	 */
	private boolean isLocModuleEnabled() {
		boolean ret = false;
		LocationModule locMod = new LocationModule(getApplicationContext(), handler);
		if (locMod != null) {
			if (locMod.isEnabled()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * The binder checks for IDLE before posting this, so setSearch succeeds and discovery runs in
	 * SEARCH. Results come back through ServiceDiscoveryCallbackImpl.
	 */
	private void searchCamera() {
		state.setSearch();
		discoveryFunc = new ServiceDiscovery(SEARCH_TIME, new ServiceDiscoveryCallbackImpl());
		discoveryFunc.start();
	}

	/**
	 * Common entry for a discovered camera and for a URL the user gave. It fills connectInfo,
	 * reuses stored credentials, points both HTTP clients at the target and asks Session for a
	 * session; the outcome arrives through SessionCallbackImpl.
	 */
	private void connectToHost(final String url) {
		state.setConnecting();
		connectInfo.url = url;
		String auth = getHttpAuthFromPreferences();
		if (auth != null) {
			String temp[] = auth.split(":", 2); /* as the settings split it: a ':' stays in the password */
			// A stored value without a colon yields one element, which leaves any earlier user and
			// pass in connectInfo unchanged.
			if (temp.length >= 2) {
				connectInfo.user = temp[0];
				connectInfo.pass = temp[1];
			}
		}
		// Both clients need the updated target before the session request, since Session sends
		// through httpString.
		httpString.setTarget(connectInfo);
		httpMultipart.setTarget(connectInfo);
		// false means the request could not be issued, so the client is asked for a host name and
		// a later setUrl is accepted.
		if (sessionFunc.get()) {
			Intent intent = new Intent(getAction());
			intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_CONNECTING);
			sendBroadcast(intent);
		}
		else {
			state.setWaitUrl();
			Intent intent = new Intent(getAction());
			intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_HOST_NAME_REQ);
			sendBroadcast(intent);
		}
	}

	/**
	 * Binder methods run on binder threads. Anything touching the HTTP clients, discovery or the
	 * download list is posted to handler, while state reads go through the synchronized holders.
	 */
	private class IBindStubImpl extends IBindMainService.Stub {

		@Override
		public int getState() {
			return state.getState();
		}

		@Override
		public boolean setExit() {
			return state.setExit();
		}

		/**
		 * Accepts the EULA only while EULA_CHECK is pending; the stored preference is not written
		 * here.
		 */
		@Override
		public boolean setEulaOk() {
			boolean ret = false;

			if (state.isEulaCheck()) {
				ret = state.setIdle();
			}

			return ret;
		}

		@Override
		public boolean setIdle() {
			return state.setIdle();
		}

		@Override
		public boolean isLocationValid() {
			boolean ret = locationState.get() == LocationState.VALID ? true : false;
			return ret;
		}

		@Override
		public boolean isLocationForceOff() {
			return locationState.isForceOff();
		}

		@Override
		public boolean clearLocationForceOff() {
			locationState.clearForceOff();

			return true;
		}

		@Override
		public boolean isMonitorImpossible() {
			return isMonitorImpossible;
		}

		@Override
		public int getDownloadState() {
			return downloadState.get();
		}

		/**
		 * Returns the URI of the last completed file, or null before any file has completed.
		 */
		@Override
		public String getDownloadUri() {
			String ret = null;
			if (downloadedMediaUri != null) {
				ret = new String(downloadedMediaUri);
			}

			return ret;
		}

		@Override
		public int getNumOfDownloadFiles() {
			// Reports 0 both before any download and after stopDownload has cleared the list.
			return downloadFiles != null ? downloadFiles.length : 0;
		}

		@Override
		public int getCurrentCountOfDownloadFiles() {
			return downloadFilesCount;
		}

		@Override
		public boolean startDownload(final int[] index, final int[] start, final int[] duration, final int[] filetype) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					startMultiFileDownload(index, start, duration, filetype);
				}
			});
			return false;
		}

		@Override
		public boolean stopDownload() {
			// On the service's thread, as the completed-file handling that reads the list.
			handler.post(new Runnable() {
				@Override
				public void run() {
					stopMultiFileDownload();
				}
			});
			return true;
		}

		/**
		 * Client acknowledgement of COMPLETED; clearDownloadFinished then returns the state to
		 * IDLE so another download can start.
		 */
		@Override
		public boolean setDownloadFinished() {
			boolean ret = false;

			if (downloadState.get() == DownloadState.COMPLETED) {
				downloadState.set(DownloadState.FINISHED);

				ret = true;
			}

			return ret;
		}

		/**
		 * Error states block startDownloadService until the client clears them back to IDLE.
		 */
		@Override
		public boolean clearDownloadError() {
			boolean ret = false;

			if (downloadState.get() == DownloadState.ERROR) {
				downloadState.set(DownloadState.IDLE);

				ret = true;
			}

			return ret;
		}

		@Override
		public boolean clearDownloadErrorSize() {
			boolean ret = false;

			if (downloadState.get() == DownloadState.ERROR_SIZE) {
				downloadState.set(DownloadState.IDLE);

				ret = true;
			}

			return ret;
		}

		@Override
		public boolean clearDownloadFinished() {
			boolean ret = false;

			if (downloadState.get() == DownloadState.FINISHED) {
				downloadState.set(DownloadState.IDLE);

				ret = true;
			}

			return ret;
		}

		/**
		 * Returns true when the search was queued; a service that is not IDLE refuses without side
		 * effects.
		 */
		@Override
		public boolean startSearchingCam() {
			boolean ret = false;

			if (state.isIdle()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchCamera();
					}
				});

				ret = true;
			}

			return ret;
		}

		/**
		 * Skips discovery and leaves searchData as it is, so a URL given this way is persisted on
		 * session confirmation only if no discovery result is held.
		 */
		@Override
		public boolean startConnectingHost(final String url) {
			boolean ret = false;

			if (state.isIdle()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						connectToHost(url);
					}
				});

				ret = true;
			}

			return ret;
		}

		/**
		 * Accepted only while waiting for a URL. Moving to CONNECTING at once makes a second
		 * setUrl return false before the posted work runs.
		 */
		@Override
		public boolean setUrl(final String url) {
			boolean ret = false;

			if (url != null) {
				if (state.isWaitUrl()) {
					state.setConnecting();

					ret = true;

					handler.post(new Runnable() {
						@Override
						public void run() {
							connectInfo.url = new String(url);
							httpString.setTarget(connectInfo);
							httpMultipart.setTarget(connectInfo);
							// Same failure path as connectToHost: back to WAIT_URL with a
							// host-name request.
							if (!sessionFunc.get()) {
								state.setWaitUrl();
								Intent intent = new Intent(getAction());
								intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_HOST_NAME_REQ);
								sendBroadcast(intent);
							}
						}
					});
				}
			}

			return ret;
		}

		/**
		 * Accepted only in WAIT_AUTH, which onUserAuthFailed sets, and only once a URL is known;
		 * the new credentials are saved after the session is confirmed.
		 */
		@Override
		public boolean setAuth(final String user, final String pass) {
			boolean ret = false;

			if (connectInfo.url != null) {
				if (state.isWaitAuth()) {
					ret = true;

					state.setConnecting();

					handler.post(new Runnable() {
						@Override
						public void run() {
							connectInfo.user = new String(user);
							connectInfo.pass = new String(pass);
							httpString.setTarget(connectInfo);
							httpMultipart.setTarget(connectInfo);
							if (!sessionFunc.get()) {
								state.setWaitUrl();
								Intent intent = new Intent(getAction());
								intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_HOST_NAME_REQ);
								sendBroadcast(intent);
							}
						}
					});
				}
			}

			return ret;
		}

		/**
		 * Reacts to the user toggling location. It starts location only when the preference is on
		 * and the camera reports CamMode Monitor, and stops it whenever the preference is off;
		 * before any status has arrived it does nothing.
		 */
		@Override
		public boolean setLocationSwitchChanged() {
			boolean ret = false;

			DataBundle info = statusMonitor.getCurrentStatus();
			if (info != null) {
				String mode = info.getString("CamMode");
				if (isLocOnFromPreference()) {
					if ("Monitor".equals(mode)) {
						startLocationService();
					}
				}
				else {
					stopLocationService();
				}
			}

			return ret;
		}

		@Override
		public ConnectInfo getConnectInfo() {
			ConnectInfo ret = new ConnectInfo(connectInfo);

			return ret;
		}

		@Override
		public DataBundle getCameraStatus() {
			return statusMonitor.getCurrentStatus();
		}

		@Override
		public DataBundle getCameraFeature() {
			DataBundle ret = null;

			if (cameraFeature != null) {
				ret = new DataBundle(cameraFeature);
			}

			return ret;
		}

		/**
		 * Returns at once; the monitor start runs on the handler after MONITOR_START_DELAY.
		 */
		@Override
		public boolean startMonitor() {
			boolean ret = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startMonitorProcess();
				}
			}, MONITOR_START_DELAY);
			return ret;
		}

		/**
		 * Unlike startMonitor, this runs directly on the binder thread.
		 */
		@Override
		public boolean stopMonitor() {
			boolean ret = true;
			stopMonitorProcess();
			return ret;
		}

		/**
		 * Must be set before connecting, since the auth-failure and hello checks read it.
		 */
		@Override
		public void setAppWifiMode(int mode) {
			appWifiMode = mode;
		}

		@Override
		public int getAppWifiMode() {
			return appWifiMode;
		}

		/**
		 * Schedules the stop through callStopSelf, which ignores repeats.
		 */
		@Override
		public boolean stop() {
			boolean ret = false;

			callStopSelf();

			return ret;
		}

		/**
		 * Resets per-connection data on the handler thread. Clearing searchData means the next
		 * confirmed session stores its URL; the connection state itself is not changed here.
		 */
		@Override
		public void cleanup() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					appWifiMode = WIFI_NONE;
					searchData = null;

					sessionFunc.finish();
					sessionFunc.abort();
					statusMonitor.stop();
				}
			});
		}
	}

	/**
	 * Collects discovery results between onStart and onFinished. The list is touched only inside
	 * posted runnables, so always on the handler thread.
	 */
	private class ServiceDiscoveryCallbackImpl implements ServiceDiscovery.Callback {
		private ArrayList<DataBundle> list = new ArrayList<DataBundle>();

		@Override
		public void onDiscovered(final DataBundle data) {
			// Callbacks arriving after setExit are dropped, so nothing restarts a connection
			// during shutdown.
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (data != null) {
							list.add(data);

							// 最初に発見した場合でも、残りの処理をさせず、探索を止める。
							if (discoveryFunc != null) {
								discoveryFunc.abort();
								discoveryFunc = null;
							}
						}
					}
				});
			}
		}

		@Override
		public void onStart() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						list.clear();

						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_SEARCHING);
						sendBroadcast(intent);
					}
				});
			}
		}

		/**
		 * Aborting here also covers a search that ended without a hit; the abort is skipped when
		 * onDiscovered has already cleared discoveryFunc.
		 */
		@Override
		public void onFinished() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (discoveryFunc != null) {
							discoveryFunc.abort();
							discoveryFunc = null;
						}

						if (list.size() == 0) {
							Intent intent = new Intent(getAction());
							intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_CAMERA_NOT_FOUND);
							sendBroadcast(intent);
						}
						else {
							searchData = new DataBundle(list.get(0));
							String url = searchData.getString("Scheme") + "://" + searchData.getString("Host") + ":" + searchData.getInt("Port") + "/";
							connectToHost(url);
						}
					}
				});
			}
		}
	}

	/**
	 * Session results: confirmation moves on to hello, an auth failure waits for credentials,
	 * request or response errors go back to waiting for a URL, and a failed keepalive marks the
	 * link disconnected.
	 */
	private class SessionCallbackImpl implements Session.Callback {

		@Override
		public void onSessionConfirmed(final ParcelableCookieStore cookieStore) {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null store means the camera refused the session: the service returns
						// to IDLE and broadcasts SESSION_REFUSED.
						if (cookieStore != null) {
							// A non-empty store comes from the camera, and its first cookie is
							// saved. An empty one is replaced by the cookie saved last time, or by
							// null if none was saved.
							if (cookieStore.size() > 0) {
								List<Cookie> cookieList = cookieStore.getCookies();
								Cookie cookie = null;
								if (cookieList != null) {
									cookie = cookieList.get(0);
								}
								if (cookie != null) {
									setCookieStoreToPreference(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath());
								}

								connectInfo.cookieStore = new ParcelableCookieStore(cookieStore);
								httpString.setTarget(connectInfo);
								httpMultipart.setTarget(connectInfo);
							}
							else {
								connectInfo.cookieStore = getCookieStoreFromPreference();
								httpString.setTarget(connectInfo);
								httpMultipart.setTarget(connectInfo);
							}

							// searchData is null when the URL came from the user, so only such
							// URLs are stored.
							if (searchData == null) {
								setUrlToPreference(connectInfo.url);
							}
							if (connectInfo.user != null) {
								setAuthToPreference(connectInfo.user, connectInfo.pass);
							}

							// HELLO must be set before the hello request, because the first status
							// update promotes only HELLO to ESTABLISHED.
							state.setHello();
							helloFunc = new Hello(httpString, new HelloCallbackImpl());
							if (helloFunc.get() == true) {
								Intent intent = new Intent(getAction());
								intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_SESSION_SUCCESS);
								sendBroadcast(intent);
							}
							else {
								state.setWaitUrl();
								Intent intent = new Intent(getAction());
								intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_HOST_NAME_REQ);
								sendBroadcast(intent);
							}
						}
						else {
							state.setIdle();
							Intent intent = new Intent(getAction());
							intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_SESSION_REFUSED);
							sendBroadcast(intent);
						}
					}
				});
			}
		}

		@Override
		public void onUserAuthFailed() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(getAction());
						// Credentials are not requested in direct mode; the failure is reported as
						// a mode mismatch and the state is left unchanged.
						if (appWifiMode == MainService.WIFI_DIRECT) {
							intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_MODE_ERROR);
						}
						else {
							state.setWaitAuth();
							intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_USER_PASS_REQ);
						}
						sendBroadcast(intent);
					}
				});
			}
		}

		@Override
		public void onRequestError() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						state.setWaitUrl();
						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_SESSION_ERROR);
						// 0 marks a request that could not be made, as opposed to the HTTP error
						// code that onResponseError sends.
						intent.putExtra(KEY_DATA, 0);
						sendBroadcast(intent);
					}
				});
			}
		}

		@Override
		public void onResponseError(final int errorCode) {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						state.setWaitUrl();
						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_SESSION_ERROR);
						intent.putExtra(KEY_DATA, errorCode);
						sendBroadcast(intent);
					}
				});
			}
		}

		@Override
		public void onSessionUpdateError() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						state.setErrorDisconnect();
						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_CAMERA_ERROR_DISCONNECT);
						sendBroadcast(intent);
					}
				});
			}
		}
	}

	/**
	 * Checks the feature set the camera returned from hello, then starts status polling and the
	 * session keepalive.
	 */
	private class HelloCallbackImpl implements Hello.Callback {

		@Override
		public void onHelloConfirmed() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (helloFunc != null) {
							cameraFeature = helloFunc.getCurrentFeature();
						}

						// helloFunc is cleared once its feature bundle has been taken;
						// cameraFeature keeps the result for clients.
						helloFunc = null;

						if (cameraFeature != null) {
							int camVer = cameraFeature.getInt("CamVer");
							boolean isCamWifiDirect = cameraFeature.getBool("WiFiDirect");
							if (CameraVersion.isSupportedVersion(camVer) == true) {
								// A mode mismatch either way is rejected: the app in WIFI_DIRECT
								// with a camera reporting WiFiDirect false, or the app in any
								// other mode with a camera reporting true.
								if ((appWifiMode == MainService.WIFI_DIRECT && isCamWifiDirect == false) || (appWifiMode != MainService.WIFI_DIRECT && isCamWifiDirect == true)) {
									Intent intent = new Intent(getAction());
									intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_MODE_ERROR);
									sendBroadcast(intent);
								}
								else {
									CameraVersion camVersion = CameraVersion.getInstance();
									camVersion.setCamVer(camVer);

									// Status polling must start first. If it cannot, the service
									// returns to WAIT_URL with HELLO_ERROR and no keepalive
									// starts.
									if (statusMonitor.start(cameraFeature.getString("StatusPath"))) {
										// SessionInterval is in seconds and converted to
										// milliseconds, so 5 becomes 5000. A negative value skips
										// the keepalive, while 0 starts it with interval 0.
										int sessionInterval = cameraFeature.getInt("SessionInterval") * 1000;
										String sessionPath = cameraFeature.getString("SessionPath");
										if (sessionInterval >= 0) {
											sessionFunc.start(cameraFeature.getInt("SessionInterval") * 1000, sessionPath);
										}
									}
									else {
										state.setWaitUrl();
										Intent intent = new Intent(getAction());
										intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_HELLO_ERROR);
										sendBroadcast(intent);
									}
								}
							}
							else {
								Intent intent = new Intent(getAction());
								intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_VERSION_ERROR);
								sendBroadcast(intent);
							}
						}
						else {
							Intent intent = new Intent(getAction());
							intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_HELLO_ERROR);
							sendBroadcast(intent);
						}
					}
				});
			}
		}

		@Override
		public void onSessionError() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_CONNECT_SESSION_REFUSED);
						sendBroadcast(intent);
					}
				});
			}
		}
	}

	/**
	 * Status polling results: changes go to actionCameraStatus, and failures set the matching
	 * negative state and broadcast it.
	 */
	private class StatusMonitorCallbackImpl implements StatusMonitor.Callback {
		@Override
		public void onStatusChanged() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						actionCameraStatus();
					}
				});
			}
		}

		@Override
		public void onStatusFailed() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						state.setError();
						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_CAMERA_ERROR);
						sendBroadcast(intent);
					}
				});
			}
		}

		@Override
		public void onStatusFailedIllegal() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						state.setErrorIllegal();
						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_CAMERA_ERROR_ILLEGAL);
						sendBroadcast(intent);
					}
				});
			}

		}

		@Override
		public void onStopped() {

		}

		/**
		 * Polling that stopped on its own after an error is treated as a disconnect.
		 */
		@Override
		public void onErrorStopped() {
			if (state.isExit() == false) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						state.setErrorDisconnect();
						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_CAMERA_ERROR_DISCONNECT);
						sendBroadcast(intent);
					}
				});
			}
		}
	};

	/**
	 * Monitor stream events are posted even after exit, because onStop is what completes the
	 * shutdown.
	 */
	private class MonitorControllerCallbackImpl implements MonitorController.Callback {
		@Override
		public void onStart(final String mjpeg, final String audio) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A null MJPEG location means the camera cannot stream. isMonitorImpossible is
					// set here and stays set for the life of this service instance.
					if (mjpeg != null) {
						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_MONITOR_ON_START);
						intent.putExtra(KEY_MONITOR_MJPEG, mjpeg);
						intent.putExtra(KEY_MONITOR_LPCM, audio);
						sendBroadcast(intent);
					}
					else {
						Intent intent = new Intent(getAction());
						intent.putExtra(KEY_MESSAGE, MESSAGE_MONITOR_ERROR_IMPOSSIBLE);
						isMonitorImpossible = true;
						sendBroadcast(intent);
					}
				}
			});
		}

		@Override
		public void onStop() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent(getAction());
					intent.putExtra(KEY_MESSAGE, MESSAGE_MONITOR_ON_STOP);
					sendBroadcast(intent);

					// When the client set EXIT before stopping the monitor, the service stops
					// itself once the stream has ended.
					if (state.isExit()) {
						callStopSelf();
					}
				}
			});
		}
	};

	/**
	 * INVALID until LocationService reports a fix; connectInfo is passed so that service can reach
	 * the camera itself.
	 */
	private void startLocationService() {
		locationState.set(LocationState.INVALID);
		Intent intent = new Intent(getApplicationContext(), LocationService.class);
		intent.putExtra(LocationService.KEY_CONNECT_INFO, connectInfo);
		intent.putExtra(LocationService.KEY_MESSAGE, LocationService.MESSAGE_START);
		startService(intent);
	}

	private void stopLocationService() {
		locationState.set(LocationState.STOPPED);
		Intent intent = new Intent(getApplicationContext(), LocationService.class);
		intent.putExtra(LocationService.KEY_CONNECT_INFO, connectInfo);
		intent.putExtra(LocationService.KEY_MESSAGE, LocationService.MESSAGE_STOP);
		startService(intent);
	}

	/**
	 * Starts one file, only when the download state is IDLE, and returns whether it did. The MIME
	 * type string is passed with its quotes and escaped slash exactly as written.
	 */
	private boolean startDownloadService(int index, int startPoint, int duration, int filetype) {
		boolean ret = false;

		if (downloadState.get() == DownloadState.IDLE) {
			String mimeType;

			switch (filetype) {
			case DOWNLOAD_FILETYPE_STILL:
				mimeType = "\"image\\/jpeg\"";
				break;
			case DOWNLOAD_FILETYPE_IFRAME:
				mimeType = "\"video\\/mp4_iframe\"";
				break;
			default:
				mimeType = "\"video\\/mp4\"";
				break;
			}

			// START is set before the intent, so a second call made before DownloadService answers
			// is refused.
			downloadState.set(DownloadState.START);

			Intent intent = new Intent(getApplicationContext(), DownloadService.class);
			intent.putExtra(DownloadService.KEY_INDEX, index);
			intent.putExtra(DownloadService.KEY_START_POINT, startPoint);
			intent.putExtra(DownloadService.KEY_DURATION, duration);
			intent.putExtra(DownloadService.KEY_CONNECT_INFO, connectInfo);
			intent.putExtra(DownloadService.KEY_MESSAGE, DownloadService.MESSAGE_START);
			intent.putExtra(DownloadService.KEY_MIME_TYPE, mimeType);

			startService(intent);

			ret = true;
		}

		return ret;
	}

	/**
	 * STOP is set before the request; a later MESSAGE_ON_STOPPED broadcast turns it into FINISHED.
	 */
	private void stopDownloadService() {
		if (downloadState.get() != DownloadState.IDLE) {
			downloadState.set(DownloadState.STOP);

			Intent intent = new Intent(getApplicationContext(), DownloadService.class);
			intent.putExtra(DownloadService.KEY_CONNECT_INFO, connectInfo);
			intent.putExtra(DownloadService.KEY_MESSAGE, DownloadService.MESSAGE_STOP);
			startService(intent);
		}
	}

	/**
	 * Builds the queue and starts only the first file; the rest start one by one from
	 * startNextFileDownload. start, duration and filetype must be at least as long as index, and
	 * start and duration are read only for non-still entries. A null or empty index leaves the
	 * previous queue untouched.
	 */
	private boolean startMultiFileDownload(final int[] index, final int[] start, final int[] duration, final int[] filetype) {
		boolean ret = false;

		if (index != null && index.length > 0) {
			downloadFilesCount = 0;
			downloadFiles = new DownloadFile[index.length];
			for (int i = 0; i < downloadFiles.length; i++) {
				DownloadFile info = new DownloadFile();
				info.index = index[i];
				info.filetype = filetype[i];
				if (info.filetype != DOWNLOAD_FILETYPE_STILL) {
					info.startPoint = start[i];
					info.duration = duration[i];
				}
				else {
					info.startPoint = 0;
					info.duration = 0;
				}
				downloadFiles[i] = info;
			}

			DownloadFile info = downloadFiles[downloadFilesCount];
			ret = startDownloadService(info.index, info.startPoint, info.duration, info.filetype);
		}

		return ret;
	}

	private void stopMultiFileDownload() {
		// Clearing the queue first makes any completion that still arrives end the chain in
		// startNextFileDownload instead of starting another file.
		downloadFiles = null;
		downloadFilesCount = 0;

		stopDownloadService();
	}

	/**
	 * Called on each completion. With 3 files, the first completion raises the count to 1 and
	 * starts file 1; after the third completion the count is 3, nothing starts, and COMPLETED
	 * stays for the client to acknowledge.
	 */
	private boolean startNextFileDownload() {
		boolean ret = false;

		downloadFilesCount++;
		if (downloadFiles != null && downloadFilesCount < downloadFiles.length) {
			// Passing through FINISHED to IDLE satisfies the IDLE check in startDownloadService
			// without any client acknowledgement.
			downloadState.set(DownloadState.FINISHED);
			downloadState.set(DownloadState.IDLE);

			DownloadFile info = downloadFiles[downloadFilesCount];
			ret = startDownloadService(info.index, info.startPoint, info.duration, info.filetype);
		}
		else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Forwards to the handler, so location and download updates change state on the same thread as
	 * everything else.
	 */
	private class BroadcastReceiverImpl extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					actionBroadcastReceived(intent);
				}
			});
		}
	}

	private void actionBroadcastReceived(Intent intent) {
		String action = (null != intent) ? intent.getAction() : null;

		if (action != null) {
			if (LocationService.ACTION_LOCATION.equals(action)) {
				actionLocation(intent);
			}
			else if (DownloadService.ACTION_DOWNLOAD.equals(action)) {
				actionDownload(intent);
			}
		}
	}

	/**
	 * The first status update turns HELLO into ESTABLISHED, which monitor retries require. In
	 * Monitor mode, a stopped location service is started when the preference is on and location
	 * is available; otherwise the preference is switched off and forceOff is set. Any other mode
	 * stops a running location service, and clients always get CAMERA_UPDATED.
	 */
	private boolean actionCameraStatus() {
		boolean ret = false;

		if (state.isHello()) {
			state.setEstablished();
		}

		DataBundle info = statusMonitor.getCurrentStatus();
		if (info != null) {
			String mode = info.getString("CamMode");
			if ("Monitor".equals(mode)) {
				if (locationState.get() == LocationState.STOPPED) {
					if ((isLocOnFromPreference())) {
						if (isLocModuleEnabled()) {
							// While the hello feature set is still held, location starts only for
							// a WiFiDirect camera; otherwise it starts without that check.
							if (helloFunc != null) {
								if (helloFunc.getCurrentFeature().getBool("WiFiDirect")) {
									startLocationService();
								}
								else {
									setLocOffToPreference();
									locationState.setForceOff();
								}
							}
							else {
								startLocationService();
							}
						}
						else {
							setLocOffToPreference();
							locationState.setForceOff();
						}
					}
				}
			}
			else {
				if (locationState.get() != LocationState.STOPPED) {
					stopLocationService();
				}
			}
		}

		Intent intent = new Intent(getAction());
		intent.putExtra(KEY_MESSAGE, MESSAGE_CAMERA_UPDATED);
		sendBroadcast(intent);

		return ret;
	}

	private void actionLocation(Intent intent) {
		// -1 stands for a missing extra and falls through to default.
		int message = intent.getIntExtra(LocationService.KEY_MESSAGE, -1);
		switch (message) {
		case LocationService.MESSAGE_ON_VALID:
			locationState.set(LocationState.VALID);
			break;
		case LocationService.MESSAGE_ON_INVALID:
			locationState.set(LocationState.INVALID);
			break;
		// Location disabled on the device switches the preference off and sets forceOff, so the
		// client can see why location stopped.
		case LocationService.MESSAGE_ON_DISABLED:
			setLocOffToPreference();
			locationState.setForceOff();
			break;
		default:
			break;
		}
	}

	private void actionDownload(Intent intent) {
		int message = intent.getIntExtra(DownloadService.KEY_MESSAGE, -1);

		switch (message) {
		case DownloadService.MESSAGE_ON_PREPARE:
			downloadState.set(DownloadState.PREPARE);
			break;
		case DownloadService.MESSAGE_ERROR:
			downloadState.set(DownloadState.ERROR);
			break;
		case DownloadService.MESSAGE_ERROR_SIZE:
			downloadState.set(DownloadState.ERROR_SIZE);
			break;
		case DownloadService.MESSAGE_ON_DOWNLOAD:
			downloadState.set(DownloadState.DOWNLOAD);
			break;
		// The URI is recorded before startNextFileDownload, which may reset the state to IDLE and
		// start the next file.
		case DownloadService.MESSAGE_ON_COMPLETED:
			downloadState.set(DownloadState.COMPLETED);
			downloadedMediaUri = new String(intent.getStringExtra(DownloadService.KEY_URI));

			startNextFileDownload();
			break;
		// A stop ends in FINISHED, so clearDownloadFinished is needed before the next download can
		// start.
		case DownloadService.MESSAGE_ON_STOPPED:
			downloadState.set(DownloadState.FINISHED);
			Intent sendIntent = new Intent(getAction());
			sendIntent.putExtra(KEY_MESSAGE, MESSAGE_DOWNLOAD_ON_STOPPED);
			sendBroadcast(sendIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Tapping the notification brings MainActivity forward, with CLEAR_TOP removing any activities
	 * above an existing instance.
	 */
	private void setNotifyIntent(CharSequence title) {
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		foregroundNotification.setLatestEventInfo(getApplicationContext(), title, "", contentIntent);
	}

	private void setBroadcastIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LocationService.ACTION_LOCATION);
		intentFilter.addAction(DownloadService.ACTION_DOWNLOAD);
		try {
			registerReceiver(receiver, intentFilter);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Starts the stream if the controller is idle. Otherwise a single delayed retry chain begins
	 * with a fresh count, and monitorRetryLock keeps repeated startMonitor calls from starting
	 * parallel chains.
	 */
	private void startMonitorProcess() {
		if (monitorController.isIdle()) {
			monitorController.start();
		}
		else if (monitorRetryLock.lock()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					monitorRetryCount = 0;
					monitorRetryLock.unlock();
					retryMonitorProcess();
				}
			}, MONITOR_RETRY_DELAY);
		}
	}

	private void stopMonitorProcess() {
		monitorController.stop();
	}

	/**
	 * Runs only while ESTABLISHED. Each pass either starts an idle controller, or stops a busy one
	 * and checks again 1000 ms later; when the count reaches 60 the controller is stopped and
	 * retrying ends. A lost connection ends the chain at the next pass.
	 */
	private void retryMonitorProcess() {
		if (state.isEstablished()) {
			monitorRetryCount++;
			if (monitorRetryCount < MONITOR_RETRY_MAX) {
				if (monitorController.isIdle()) {
					monitorController.start();
				}
				else if (monitorRetryLock.lock()) {
					monitorController.stop();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							monitorRetryLock.unlock();
							retryMonitorProcess();
						}
					}, MONITOR_RETRY_DELAY);
				}
			}
			else {
				monitorController.stop();
			}
		}
	}

	/**
	 * Synchronized because it is reached both from binder threads and from the handler. Only the
	 * first call schedules stopSelf, which runs 500 ms later on the handler.
	 */
	private synchronized void callStopSelf() {
		if (stopFlag == false) {
			stopFlag = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopSelf();
				}
			}, STOP_SELF_DELAY);
		}
	}
}
