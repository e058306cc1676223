/*
 * Entry screen that starts CameraService1 and then routes to other screens by the main service's
 * state. When the base class reports the service connection, actionServiceConnected maps each
 * state to an action. INIT is retried up to ten times, 100 ms apart. IDLE, EULA_CHECK and
 * ESTABLISHED open the splash, EULA and monitor screens, and the search and connection stages open
 * StartingActivity. EXIT finishes the screen, and error states show a dialog whose OK tells the
 * service to exit and closes the screen. On pause, an EXIT state also stops the service.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class MainActivity extends CustomActivity {

    private static final String TAG = "EVERIO MainActivity";
    private static final boolean D = false;

    /*-------------------------------------------------------------------------
     * サービス開始リトライ
     -------------------------------------------------------------------------*/
    private int startRetryCount; /* リトライ回数 */
    /**
     * Together these values let the service stay in INIT for up to 10 × 100 ms, about one second,
     * before the error dialog is shown.
     */
    private int START_RETRY_DELAY = 100; /* 遅延[ミリ秒] */
    private int START_RETRY_COUNT_MAX = 10; /* リトライ回数 */

    /*-------------------------------------------------------------------------
     * ライフサイクル
     -------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (D) Log.d(TAG, "[enter] onCreate");

        super.onCreate(savedInstanceState); /* 保存した値を使わない */

        /* タイトル設定 */
        setTitleText(R.string.SS12);
        clearTitleImage();

        /* サービス開始リトライ */
        startRetryCount = 0;

        /* サービスの開始 */
        try {
            // A SecurityException from startService is caught and only logged in debug, so
            // onCreate still completes and the state routing still runs.
            startService(new Intent(getApplicationContext(), CameraService1.class));
        } catch (SecurityException e) {
            if (D) Log.d(TAG, "onCreate: startService Exception constraint.");
        }

        if (D) Log.d(TAG, "[return] onCreate");
    }

    @Override
    public void onDestroy() {
        if (D) Log.d(TAG, "[enter] onDestroy");

        super.onDestroy();

        if (D) Log.d(TAG, "[return] onDestroy");
    }

    @Override
    public void onResume() {
        if (D) Log.d(TAG, "[enter] onResume");

        super.onResume();

        if (D) Log.d(TAG, "[return] onResume");
    }

    @Override
    public void onPause() {
        if (D) Log.d(TAG, "[enter] onPause");

        super.onPause();

        // Once the service has reached EXIT, leaving this screen stops it; in other states it
        // keeps running.
        switch (serviceGetState()) {
            case MainService.State.EXIT:
                /* 画面を土台へ通知 */
                serviceStop();
                break;
            default:
                break;
        }

        if (D) Log.d(TAG, "[return] onPause");
    }

    /*-------------------------------------------------------------------------
     * ダイアログ
     -------------------------------------------------------------------------*/

    /**
     * ダイアログのID
     */
    private interface DialogId {
        /**
         * These IDs are passed to showDialog, and onCreateDialog maps each one to an error message
         * for the same exit dialog.
         */
        int ERROR_EXIT                = 1;
        int ERROR_ILLEGAL_EXIT        = 2;
        int ERROR_DISCONNECT_EXIT     = 3;
    }

    /**
     * ダイアログの生成。
     * @param id 表示するダイアログに対応するID
     * @return 表示するダイアログ。不明なIDの場合はnullを返す。
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (D) Log.d(TAG, "[enter] onCreateDialog id=" + id);

        Dialog ret = null;

        // An unknown ID returns null, so no dialog is built for it.
        switch (id) {
            case DialogId.ERROR_EXIT:
                ret = getDialogErrorExit(R.string.SS58);
                break;
            case DialogId.ERROR_ILLEGAL_EXIT:
                ret = getDialogErrorExit(R.string.SS59);
                break;
            case DialogId.ERROR_DISCONNECT_EXIT:
                ret = getDialogErrorExit(R.string.SS62);
                break;
            default:
                break;
        }

        if (D) Log.d(TAG, "[return] onCreateDialog = " + ret);
        return ret;
    }


    /*-------------------------------------------------------------------------
     * 基底クラスの抽象メソッドの実装
     -------------------------------------------------------------------------*/

    @Override
    public int getContentViewId() {
        return R.layout.main;
    }

    @Override
    public View getBackgroundView() {
        return null;
    }

    @Override
    protected void actionServiceConnected() {
        if (D) Log.d(TAG, "[enter] actionServiceConnected");

        switch (serviceGetState()) {
            case MainService.State.INIT:
                /* タイマーで再度待ち受け */
                if (startRetryCount < START_RETRY_COUNT_MAX) {
                    startRetryCount++;
                    callActionServiceConnectedDelayed(START_RETRY_DELAY);
                } else {
                    /* タイムアウトしたらエラーにする */
                    showDialog(DialogId.ERROR_EXIT);
                }
                break;
            case MainService.State.IDLE:
                Intent splashIntent = new Intent(getApplicationContext(), SplashActivity.class);
                startActivity(splashIntent);
                break;
            case MainService.State.EULA_CHECK:
                Intent eulaIntent = new Intent(getApplicationContext(), EulaActivity.class);
                startActivity(eulaIntent);
                break;
            // All connection stages, from SEARCH through HELLO, open the same StartingActivity.
            case MainService.State.SEARCH:
                Intent startingIntent = new Intent(getApplicationContext(), StartingActivity.class);
                startActivity(startingIntent);
                break;
            case MainService.State.WAIT_URL:
                Intent startingIntent1 = new Intent(getApplicationContext(), StartingActivity.class);
                startActivity(startingIntent1);
                break;
            case MainService.State.CONNECTING:
                Intent startingIntent2 = new Intent(getApplicationContext(), StartingActivity.class);
                startActivity(startingIntent2);
                break;
            case MainService.State.WAIT_AUTH:
                Intent startingIntent3 = new Intent(getApplicationContext(), StartingActivity.class);
                startActivity(startingIntent3);
                break;
            case MainService.State.HELLO:
                Intent startingIntent4 = new Intent(getApplicationContext(), StartingActivity.class);
                startActivity(startingIntent4);
                break;
            case MainService.State.ESTABLISHED:
                Intent monitorIntent = new Intent(getApplicationContext(), MonitorActivity.class);
                startActivity(monitorIntent);
                break;
            // EXIT closes this screen without a dialog.
            case MainService.State.EXIT:
                finish();
                break;
            case MainService.State.ERROR:
                showDialog(DialogId.ERROR_EXIT);
                break;
            case MainService.State.ERROR_ILLEGAL:
                showDialog(DialogId.ERROR_ILLEGAL_EXIT);
                break;
            case MainService.State.ERROR_DISCONNECT:
                showDialog(DialogId.ERROR_DISCONNECT_EXIT);
                break;
            // A state not listed above is treated like ERROR.
            default: /* エラー終了 */
                showDialog(DialogId.ERROR_EXIT);
                break;
        }

        if (D) Log.d(TAG, "[return] actionServiceConnected");
    }

    @Override
    protected void actionServiceDisconnected() {
        if (D) Log.d(TAG, "[enter] actionServiceDisconnected");

        /* 動作なし */

        if (D) Log.d(TAG, "[return] actionServiceDisconnected");
    }


    /*-------------------------------------------------------------------------
     * 内部処理
     -------------------------------------------------------------------------*/

    /**
     * ネットワークの接続状態を判定する。
     * @return 有効な場合はtrue。
     */
    private boolean isNetworkEnable() {
        if (D) Log.d(TAG, "[enter] isNetworkEnable");

        // The network counts as enabled only when a connectivity service exists, an active network
        // is reported, and it is available; otherwise the result stays false.
        boolean ret = false;

        ConnectivityManager con = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (null != con) {
            info = con.getActiveNetworkInfo();
        }

        if ((null != info) && (info.isAvailable())) {
            ret = true;
        }

        if (D) Log.d(TAG, "[return] isNetworkEnable = " + ret);
        return ret;
    }

    /**
     * アプリコード固有のエラーダイアログの生成。
     * @param messageResId メッセージ
     * @return ダイアログオブジェクト
     */
    private Dialog getDialogErrorExit(int messageResId) {
        if (D) Log.d(TAG, "[enter] getDialogErrorExit");

        // The OK button tells the service to exit and then finishes the activity, so each error
        // state ends the app flow the same way.
        Dialog ret = new AlertDialog.Builder(this)
            .setMessage(messageResId)
            .setPositiveButton(R.string.SS16, new DialogInterface.OnClickListener() { /* OK */
                public void onClick(DialogInterface d, int which) {
                    /* サービスに終了を通知 */
                    serviceSetExit();

                    finish();
                }
            })
            .create();

        if (D) Log.d(TAG, "[return] getDialogErrorExit = " + ret);
        return ret;
    }
}
