/*
 * A started, unbound service that drives a LocSender, built from a shared HTTP client and a
 * LocationModule, and broadcasts its state changes as ACTION_LOCATION. Each start command points
 * the client at the given connection and reads the period from preferences. A positive period
 * starts the sender or updates its period, and any other period stops it whatever the command.
 * locSender is created on the first start and reset to null by the stop callbacks, which also stop
 * the service. Callbacks are posted to the handler, so broadcasts and locSender updates share the
 * handler's thread.
 */
package com.renvetro.everio_sync_v2;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvetro.everio_sync_v2.middle.LocSender;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.location.LocationModule;

public class LocationService extends Service {

    private static final String TAG = "EVERIO LocationService";
    private static final boolean D = false;

    /**
     * These are the command codes read from KEY_MESSAGE of a start intent; a missing extra yields
     * MESSAGE_ERROR, which is ignored.
     */
    public static final int MESSAGE_START = 1;
    public static final int MESSAGE_STOP  = 2;

    /**
     * These are broadcast codes; MESSAGE_ON_VALID and MESSAGE_ON_INVALID share values with the
     * command codes but travel only in ACTION_LOCATION broadcasts, never in start intents.
     */
    public static final int MESSAGE_ERROR       = -1;
    public static final int MESSAGE_ON_VALID    = 1;
    public static final int MESSAGE_ON_INVALID  = 2;
    public static final int MESSAGE_ON_DISABLED = 3;

    public static final String BASE = LocationService.class.getName();
    public static final String ACTION_LOCATION = BASE + ".ACTION_LOCATION";
    public static final String KEY_MESSAGE      = BASE + ".KEY_MESSAGE";
    public static final String KEY_CONNECT_INFO = BASE + ".KEY_CONNECT_INFO";

    /* 機能 */
    private LocSender locSender;

    /* その他 */
    private final HttpClientString httpClient = new HttpClientString();
    /**
     * The handler is created with the service, passed to the LocationModule, and used to move
     * callbacks onto its thread.
     */
    private final Handler handler = new Handler();

    /*-------------------------------------------------------------------------
     * ライフサイクル（共通処理）
     -------------------------------------------------------------------------*/

    @Override
    public IBinder onBind(Intent intent) {
        if (D) Log.d(TAG, "[enter] onBind");

        if (D) Log.d(TAG, "[return] onBind = " + null);
        return null; /* バインドなし */
    }

    @Override
    public void onCreate() {
        if (D) Log.d(TAG, "[enter] onCreate");

        super.onCreate();

        /* HTTPの初期化 */
        httpClient.init();

        // Null means no sender is running; start() builds one on demand.
        locSender = null;

        if (D) Log.d(TAG, "[return] onCreate");
    }

    @Override
    public void onDestroy() {
        if (D) Log.d(TAG, "[enter] onDestroy");

        super.onDestroy();

        /* 機能の停止 */
        if (null != locSender) {
            // If a sender is still running when the service is destroyed, it is stopped here; its
            // stop callback may still post a reset that runs after destruction.
            locSender.stop();
        }

        /* HTTPの初期化解除 */
        httpClient.deinit();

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
        // A null intent, as on a sticky restart, keeps msg at MESSAGE_ERROR, but the period check
        // below still runs and can stop the service.
        ConnectInfo connectInfo = null;
        if (intent != null) {
            msg = intent.getIntExtra(KEY_MESSAGE, MESSAGE_ERROR);
            connectInfo = (ConnectInfo)intent.getParcelableExtra(KEY_CONNECT_INFO);

            /* HTTPの設定 */
            httpClient.setTarget(connectInfo);
        }

        /* 環境設定の読み込み */
        int period = 0;
        // The preference is in seconds: 30 gives 30000 ms. A missing key gives -1 × 1000 = -1000,
        // and a null preferences object leaves 0; both values lead to stop().
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (null != pref) {
            period = pref.getInt(getString(R.string.KEY_PREF_LOC_PERIOD), -1) * 1000; /* [ミリ秒] */
        }

        /* 業務処理 */
        if (period > 0) {
            // Commands are obeyed only with a positive period; otherwise the else branch stops the
            // service even for MESSAGE_START.
            switch (msg) {
                case MESSAGE_START:
                    start(period);
                    break;
                case MESSAGE_STOP:
                    stop();
                    break;
                default:
                    break;
            }
        } else {
            stop();
        }

        if (D) Log.d(TAG, "[return] onStartCommand = " + START_STICKY);
        return START_STICKY;
    }


    /*-------------------------------------------------------------------------
     * ミドル機能群のアクセス関数
     -------------------------------------------------------------------------*/

    private void start(int period) {
        if (D) Log.d(TAG, "[enter] start");

        /* 機能の開始 */
        if (null == locSender) {
            // The first start builds the module and sender and starts them; later starts only
            // change the period of the running sender.
            LocationModule locMod = new LocationModule(getApplicationContext(), handler); /* デフォルトモジュールを使用 */
            locSender = new LocSender(httpClient, locMod, new LocSenderCallbackImpl());
            locSender.start(period);
        } else {
            locSender.setPeriodMillis(period);
        }

        if (D) Log.d(TAG, "[return] start");
    }

    private void stop() {
        if (D) Log.d(TAG, "[enter] stop");

        /* 機能の停止 */
        if (null != locSender) {
            // With a sender, stopping is asynchronous: onStopped or onErrorStopped clears
            // locSender and calls stopSelf. Without one, the service stops at once.
            locSender.stop();
        } else {
            stopSelf();
        }

        if (D) Log.d(TAG, "[return] stop");
    }


    /*-------------------------------------------------------------------------
     * 機能群のコールバック
     -------------------------------------------------------------------------*/

    /**
     * LocSenderのコールバック実装
     */
    private class LocSenderCallbackImpl implements LocSender.Callback {
        /**
         * Validity changes become MESSAGE_ON_VALID or MESSAGE_ON_INVALID broadcasts; the sender
         * keeps running either way.
         */
        @Override
        public void onValidChanged(final boolean isValid) {
            if (D) Log.d(TAG, "[CALLBACK] onValidChanged");

            handler.post(new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent(ACTION_LOCATION);
                    if (isValid) {
                        intent.putExtra(KEY_MESSAGE, MESSAGE_ON_VALID);
                    } else {
                        intent.putExtra(KEY_MESSAGE, MESSAGE_ON_INVALID);
                    }
                    sendBroadcast(intent);
                }
            });
        }

        @Override
        public void onStopped() {
            if (D) Log.d(TAG, "[CALLBACK] onStopped");

            handler.post(new Runnable(){
                @Override
                public void run() {
                    // Clearing the field before stopSelf means a later MESSAGE_START builds a
                    // fresh sender instead of reusing the stopped one.
                    locSender = null;

                    stopSelf(); /* サービスの終了 */
                }
            });
        }

        /**
         * A disabled function is only broadcast; the sender is neither cleared nor stopped here.
         */
        @Override
        public void onFunctionDisabled() {
            if (D) Log.d(TAG, "[CALLBACK] onFunctionDisabled");

            handler.post(new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent(ACTION_LOCATION);
                    intent.putExtra(KEY_MESSAGE, MESSAGE_ON_DISABLED);
                    sendBroadcast(intent);
                }
            });
        }

        @Override
        public void onErrorStopped() {
            if (D) Log.d(TAG, "[CALLBACK] onErrorStopped");

            handler.post(new Runnable(){
                @Override
                public void run() {
                    // An error stop broadcasts MESSAGE_ERROR and then resets and ends the service
                    // like a normal stop.
                    Intent intent = new Intent(ACTION_LOCATION);
                    intent.putExtra(KEY_MESSAGE, MESSAGE_ERROR);
                    sendBroadcast(intent);

                    locSender = null;

                    stopSelf(); /* サービスの終了 */
                }
            });
        }
    }

}
