/*
 * Shows the licence agreement screen and passes the user's choice to the main service through
 * CustomActivity helpers. The OK and Cancel buttons are made visible only when the service
 * connects in the EULA_CHECK state; in any other state the screen closes. OK stores the agreement
 * and the initial settings in the default shared preferences, tells the service the EULA was
 * accepted, and finishes. Cancel and Back tell the service to exit.
 */
package com.renvetro.everio_sync_v2;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

public class EulaActivity extends CustomActivity {

    private static final String TAG = "EVERIO EulaActivity";
    private static final boolean D = false;

    /*-------------------------------------------------------------------------
     * ライフサイクル
     -------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (D) Log.d(TAG, "[enter] onCreate");

        super.onCreate(savedInstanceState); /* 保存した値を使わない */

        /* タイトル設定 */
        setTitleText(R.string.SS24);
        clearTitleImage();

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

        if (D) Log.d(TAG, "[return] onPause");
    }


    /*-------------------------------------------------------------------------
     * ハンドラ
     -------------------------------------------------------------------------*/

    /**
     * 戻るボタン。
     */
    @Override
    public void onBackPressed() {
        if (D) Log.d(TAG, "[enter] onBackPressed");

        /* 画面を土台へ通知 */
        serviceSetExit();

        // The service gets the exit notice before the default back handling finishes the activity.
        super.onBackPressed();

        if (D) Log.d(TAG, "[return] onBackPressed");
    }

    /**
     * commit in initPreferences writes synchronously, so the agreed flag and defaults are stored
     * before serviceSetEulaOk tells the service.
     */
    public void onClickOk(View view) {
        if (D) Log.d(TAG, "[enter] onClickOk");

        /* 環境設定の初期化 */
        initPreferences();

        /* 画面を土台へ通知 */
        serviceSetEulaOk();

        finish();

        if (D) Log.d(TAG, "[return] onClickOk");
    }

    /**
     * Cancel sends the same exit notice as Back and leaves the preferences untouched.
     */
    public void onClickCancel(View view) {
        if (D) Log.d(TAG, "[enter] onClickCancel");

        /* 画面を土台へ通知 */
        serviceSetExit();

        finish();

        if (D) Log.d(TAG, "[return] onClickCancel");
    }


    /*-------------------------------------------------------------------------
     * 基底クラスの抽象メソッドの実装
     -------------------------------------------------------------------------*/

    @Override
    public int getContentViewId() {
        // The layout must provide eula_btn_ok and eula_btn_cancel for actionServiceConnected to
        // reveal, and the click handlers named here.
        return R.layout.eula;
    }

    @Override
    public View getBackgroundView() {
        // A null return means this screen has no background view for the base class to manage.
        return null;
    }

    @Override
    protected void actionServiceConnected() {
        if (D) Log.d(TAG, "[enter] actionServiceConnected");

        switch (serviceGetState()) {
            // The buttons are revealed only in EULA_CHECK, so the user can answer only while the
            // service waits for an answer; a missing view is skipped rather than failing.
            case MainService.State.EULA_CHECK: /* EULA */
                /* ボタン表示 */
                View view = findViewById(R.id.eula_btn_ok);
                if (view!= null) {
                    view.setVisibility(View.VISIBLE);
                }
                view = findViewById(R.id.eula_btn_cancel);
                if (view!= null) {
                    view.setVisibility(View.VISIBLE);
                }
                break;
            default:
                // In any other state the screen is no longer needed and closes without notifying
                // the service.
                finish();
                break;
        }

        if (D) Log.d(TAG, "[return] actionServiceConnected");
    }

    @Override
    protected void actionServiceDisconnected() {
        if (D) Log.d(TAG, "[enter] actionServiceDisconnected");

        if (D) Log.d(TAG, "[return] actionServiceDisconnected");
    }


    /*-------------------------------------------------------------------------
     * デフォルト実装
     -------------------------------------------------------------------------*/

    /**
     * 環境設定の初期化
     */
    private void initPreferences() {
        if (D) Log.d(TAG, "[enter] initPreferences");

        // Either a null preferences object or a null editor skips the whole write, leaving the
        // stored settings as they were.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = null;
        if (null != pref) {
            editor = pref.edit();
        }
        if (null != editor) {
            Resources res = getResources(); /* リソースは言語設定に依存 */

            // This sets the agreed flag and overwrites background, URL, HTTP auth, monitoring,
            // location period and movie duration with resource defaults. The location period is
            // kept in seconds, and LocationService multiplies it by 1000.
            editor.putBoolean(getString(R.string.KEY_PREF_EULA),        true) /* EULA同意済みとする */
                  .putInt(getString(R.string.KEY_PREF_BACKGROUND), res.getInteger(R.integer.pref_init_background))
                  .putString(getString(R.string.KEY_PREF_URL),      res.getString(R.string.pref_init_url))
                  .putString(getString(R.string.KEY_PREF_HTTP_AUTH),res.getString(R.string.pref_init_http_auth))
                  .putBoolean(getString(R.string.KEY_PREF_MONITORING),res.getBoolean(R.bool.pref_init_monitoring))
                  .putInt(getString(R.string.KEY_PREF_LOC_PERIOD),  res.getInteger(R.integer.pref_init_loc_period))
                  .putInt(getString(R.string.KEY_PREF_MOV_DURATION),res.getInteger(R.integer.pref_init_mov_duration))
                  .commit();
        }

        if (D) Log.d(TAG, "[return] initPreferences");
    }
}
