/*
 * A started, unbound service that runs one download through a Downloader and reports progress and
 * results as ACTION_DOWNLOAD broadcasts. onCreate builds the Downloader from the two shared HTTP
 * clients, a MediaScanner and the callback, then initialises the clients; onDestroy deinitialises
 * them. Each start command carries a message code with connection and clip parameters, points both
 * clients at the connection, and then starts or stops the Downloader. Downloader callbacks are
 * posted to the handler, so broadcasts and stopSelf run on the thread that built the service; each
 * finishing callback stops the service.
 */
package com.renvetro.everio_sync_v2;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvetro.everio_sync_v2.middle.Downloader;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientDownloader;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.media.MediaScanner;

public class DownloadService extends Service {

    private static final String TAG = "EVERIO DownloadService";
    /**
     * With D false every debug log call is skipped, because the condition is a compile-time
     * constant.
     */
    private static final boolean D = false;

    /**
     * These are the command codes read from the KEY_MESSAGE extra of a start intent; any other
     * value, including the MESSAGE_ERROR default, falls to the switch default and does nothing.
     */
    public static final int MESSAGE_START = 1;
    public static final int MESSAGE_STOP  = 2;

    /**
     * These codes travel back in KEY_MESSAGE of ACTION_DOWNLOAD broadcasts; MESSAGE_ERROR_SIZE is
     * sent only when onErrorFinished gets code 0, and MESSAGE_ERROR is sent for any other code or
     * when start is refused.
     */
    public static final int MESSAGE_ERROR      = -1;
    public static final int MESSAGE_ERROR_SIZE = -2;
    public static final int MESSAGE_ON_PREPARE = 4;
    public static final int MESSAGE_ON_DOWNLOAD = 5;
    public static final int MESSAGE_ON_COMPLETED = 7;
    public static final int MESSAGE_ON_STOPPED   = 8;

    /**
     * Prefixing with the fully qualified class name keeps the action and extra keys distinct from
     * other apps' keys and from LocationService's keys.
     */
    public static final String BASE = DownloadService.class.getName();
    public static final String ACTION_DOWNLOAD = BASE + ".ACTION_DOWNLOAD";
    public static final String KEY_MESSAGE      = BASE + ".KEY_MESSAGE";
    public static final String KEY_CONNECT_INFO = BASE + ".KEY_CONNECT_INFO";
    public static final String KEY_INDEX = BASE + ".KEY_INDEX";
    public static final String KEY_START_POINT = BASE + ".KEY_START_POINT";
    public static final String KEY_DURATION = BASE + ".KEY_DURATION";
    public static final String KEY_MIME_TYPE = BASE + ".KEY_MIME_TYPE";

    /**
     * KEY_URI goes with MESSAGE_ON_COMPLETED, while KEY_MAX and KEY_PROGRESS go with
     * MESSAGE_ON_PREPARE and MESSAGE_ON_DOWNLOAD.
     */
    public static final String KEY_URI = BASE + ".KEY_URI";
    public static final String KEY_MAX      = BASE + ".KEY_MAX";
    public static final String KEY_PROGRESS = BASE + ".KEY_PROGRESS";

    /* 機能 */
    private Downloader downloaderFunc;

    /* その他 */
    private final Handler handler = new Handler();
    /**
     * Both clients are handed to the Downloader once, in onCreate, and are then retargeted by
     * every start command, so a new command changes the target of the running Downloader too.
     */
    private final HttpClientString httpClient = new HttpClientString();
    private final HttpClientDownloader httpDownloader = new HttpClientDownloader();


    /*-------------------------------------------------------------------------
     * ライフサイクル（共通処理）
     -------------------------------------------------------------------------*/

    @Override
    public IBinder onBind(Intent intent) {
        if (D) Log.d(TAG, "[enter] onBind");

        if (D) Log.d(TAG, "[return] onBind = " + null);
        // Returning null makes this a start-only service that clients cannot bind to.
        return null; /* バインドなし */
    }

    @Override
    public void onCreate() {
        if (D) Log.d(TAG, "[enter] onCreate");

        super.onCreate();

        /* 機能の生成 */
        downloaderFunc =
            new Downloader(
                    httpClient,
                    httpDownloader,
                    new MediaScanner(getApplicationContext()),
                    new DownloaderCallbackImpl());

        /* HTTPの初期化 */
        httpClient.init();
        httpDownloader.init();

        if (D) Log.d(TAG, "[return] onCreate");
    }

    @Override
    public void onDestroy() {
        if (D) Log.d(TAG, "[enter] onDestroy");

        super.onDestroy();

        /* HTTPの初期化解除 */
        httpClient.deinit();
        httpDownloader.deinit();

        if (D) Log.d(TAG, "[return] onDestroy");
    }


    /*-------------------------------------------------------------------------
     * ライフサイクル（START_STICKY対応）
     -------------------------------------------------------------------------*/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (D) Log.d(TAG, "[enter] onStartCommand intent=" + intent + " flags=" + flags + " startId=" + startId);

        super.onStartCommand(intent, flags, startId);

        /* 入力 */
        int msg = MESSAGE_ERROR;
        // A null intent, as on a sticky restart, leaves msg at MESSAGE_ERROR, so the switch does
        // nothing and the HTTP targets keep their previous values.
        ConnectInfo connectInfo = null;
        int index = -1;
        int sp = -1;
        int dur = -1;
        String mime = null;
        if (intent != null) {
            msg = intent.getIntExtra(KEY_MESSAGE, MESSAGE_ERROR);
            connectInfo = (ConnectInfo)intent.getParcelableExtra(KEY_CONNECT_INFO);
            index = intent.getIntExtra(KEY_INDEX,  -1);
            sp = intent.getIntExtra(KEY_START_POINT,  -1);
            dur = intent.getIntExtra(KEY_DURATION,  -1);
            mime = intent.getStringExtra(KEY_MIME_TYPE);

            /* HTTPの設定 */
            httpClient.setTarget(connectInfo);
            // The same ConnectInfo goes to both clients, even for a stop command; if the extra is
            // absent the null from getParcelableExtra is passed on unchanged.
            httpDownloader.setTarget(connectInfo);
        }

        /* 業務処理 */
        switch (msg) {
            case MESSAGE_START:
                // The resolution is 640x360 unless CameraVersion reports C3R; in that case it is
                // read from the transfer-resolution preference, still with 640x360 as the default
                // when the key is unset.
                String reso = "640x360";
                if (CameraVersion.getInstance().isC3R()) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    if (null != pref) {
                        reso = pref.getString(getString(R.string.KEY_PREF_TRANS_RESO), "640x360");
                    }
                }
                // If start returns false, a MESSAGE_ERROR broadcast is sent and the service stops
                // at once; if it returns true, the outcome arrives later through
                // DownloaderCallbackImpl.
                if (!downloaderFunc.start(index, sp, dur, mime, reso)) {
                    Intent cb = new Intent(ACTION_DOWNLOAD);
                    cb.putExtra(KEY_MESSAGE,  MESSAGE_ERROR);
                    sendBroadcast(cb);

                    stopSelf(); /* サービスの終了 */
                }
                break;
            case MESSAGE_STOP:
                // This only asks the Downloader to stop; the MESSAGE_ON_STOPPED broadcast and
                // stopSelf follow from onStopFinished.
                downloaderFunc.stop();
                break;
            default:
                break;
        }

        if (D) Log.d(TAG, "[return] onStartCommand = " + START_STICKY);
        // START_STICKY has the system restart a killed service with a null intent, which the code
        // above turns into a no-op.
        return START_STICKY;
    }


    /*-------------------------------------------------------------------------
     * Download（コールバック）
     -------------------------------------------------------------------------*/

    /**
     * Downloaderのコールバック実装
     */
    private class DownloaderCallbackImpl implements Downloader.Callback {

        /**
         * Transcode progress is broadcast as MESSAGE_ON_PREPARE with the same max and progress
         * pair used for downloads. The final parameters let the posted Runnable capture them.
         */
        @Override
        public void onProgressTranscode(final int progress, final int max) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent cb = new Intent(ACTION_DOWNLOAD);
                    cb.putExtra(KEY_MESSAGE,  MESSAGE_ON_PREPARE);
                    cb.putExtra(KEY_MAX,      max);
                    cb.putExtra(KEY_PROGRESS, progress);
                    sendBroadcast(cb);
                }
            });
        }

        /**
         * Download progress is broadcast as MESSAGE_ON_DOWNLOAD; the receiver can compute a
         * fraction, e.g. progress 25 of max 100 is a quarter done.
         */
        @Override
        public void onProgressDownload(final int progress, final int max) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent cb = new Intent(ACTION_DOWNLOAD);
                    cb.putExtra(KEY_MESSAGE,  MESSAGE_ON_DOWNLOAD);
                    cb.putExtra(KEY_MAX,      max);
                    cb.putExtra(KEY_PROGRESS, progress);
                    sendBroadcast(cb);
                }
            });
        }

        /**
         * On success the resulting URI is broadcast, and then the service stops itself, so one
         * start command yields one download.
         */
        @Override
        public void onFinished(final String uri) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent cb = new Intent(ACTION_DOWNLOAD);
                    cb.putExtra(KEY_MESSAGE,  MESSAGE_ON_COMPLETED);
                    cb.putExtra(KEY_URI,      uri);
                    sendBroadcast(cb);

                    stopSelf(); /* サービスの終了 */
                }
            });
        }

        @Override
        public void onErrorFinished(final int code) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent cb = new Intent(ACTION_DOWNLOAD);
                    // Code 0 is reported as a size error; every non-zero code becomes the generic
                    // MESSAGE_ERROR.
                    if (code == 0) {
                        cb.putExtra(KEY_MESSAGE,  MESSAGE_ERROR_SIZE);
                    } else {
                        cb.putExtra(KEY_MESSAGE,  MESSAGE_ERROR);
                    }
                    sendBroadcast(cb);

                    stopSelf(); /* サービスの終了 */
                }
            });
        }

        /**
         * A stop that completes ends the service the same way a finished download does, after a
         * MESSAGE_ON_STOPPED broadcast.
         */
        @Override
        public void onStopFinished() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent cb = new Intent(ACTION_DOWNLOAD);
                    cb.putExtra(KEY_MESSAGE,  MESSAGE_ON_STOPPED);
                    sendBroadcast(cb);

                    stopSelf(); /* サービスの終了 */
                }
            });
        }
    }
}
