/*
 * Shows one of four help layouts, chosen by the EXTRA_PAGE int of the launching intent through
 * getContentViewId. The index page's buttons each start a new HelpActivity with the page code for
 * connection, monitor or score help. The back button in the layout runs the normal back handling.
 * The service connection hooks do nothing here.
 */
package com.renvetro.everio_sync_v2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class HelpActivity extends CustomActivity {

    private static final String TAG = "EVERIO HelpActivity";
    private static final boolean D = false;

    /*-------------------------------------------------------------------------
     * ページ
     -------------------------------------------------------------------------*/
    private static final String BASE = HelpActivity.class.getName();
    /**
     * This is the intent extra that holds one of the PAGE_ codes below; the class-name prefix
     * keeps the key unique.
     */
    public static final String  EXTRA_PAGE = BASE + ".extra_page";

    /**
     * These page codes map one-to-one to layouts in getContentViewId; PAGE_INDEX is also what a
     * missing or unknown value shows.
     */
    public static final int PAGE_INDEX   = 0;
    public static final int PAGE_CONNECT = 1;
    public static final int PAGE_MONITOR = 2;
    public static final int PAGE_SCORE   = 3;

    /*-------------------------------------------------------------------------
     * ライフサイクル
     -------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (D) Log.d(TAG, "[enter] onCreate");

        super.onCreate(savedInstanceState); /* 保存した値を使わない */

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

    public void onClickBack(View view) {
        if (D) Log.d(TAG, "[enter] onClickBack");

        // The on-screen back button behaves exactly like the system back key.
        onBackPressed();

        if (D) Log.d(TAG, "[return] onClickBack");
    }

    public void onClickConnectHelp(View view) {
        if (D) Log.d(TAG, "[enter] onClickConnectHelp");

        // Each help button opens a fresh HelpActivity whose intent selects the page; the current
        // page stays open beneath it.
        startActivity(new Intent(getApplicationContext(), HelpActivity.class).putExtra(EXTRA_PAGE, PAGE_CONNECT));

        if (D) Log.d(TAG, "[return] onClickConnectHelp");
    }

    public void onClickMonitorHelp(View view) {
        if (D) Log.d(TAG, "[enter] onClickMonitorHelp");

        startActivity(new Intent(getApplicationContext(), HelpActivity.class).putExtra(EXTRA_PAGE, PAGE_MONITOR));

        if (D) Log.d(TAG, "[return] onClickMonitorHelp");
    }

    public void onClickScoreHelp(View view) {
        if (D) Log.d(TAG, "[enter] onClickScoreHelp");

        startActivity(new Intent(getApplicationContext(), HelpActivity.class).putExtra(EXTRA_PAGE, PAGE_SCORE));

        if (D) Log.d(TAG, "[return] onClickScoreHelp");
    }

    /*-------------------------------------------------------------------------
     * 基底クラスの抽象メソッドの実装
     -------------------------------------------------------------------------*/

    @Override
    public int getContentViewId() {
        // The page comes from the launching intent: a missing extra defaults to PAGE_INDEX, and an
        // unknown value such as 7 also reaches the default branch, so help_index is shown.
        int ret;

        /* ページの表示 */
        switch (getIntent().getIntExtra(EXTRA_PAGE, PAGE_INDEX)) {
            case PAGE_CONNECT:
                ret = R.layout.help_connect;
                break;
            case PAGE_MONITOR:
                ret = R.layout.help_monitor;
                break;
            case PAGE_SCORE:
                ret = R.layout.help_score;
                break;
            case PAGE_INDEX:
            default:
                ret = R.layout.help_index;
                break;
        }

        return ret;
    }

    @Override
    public View getBackgroundView() {
        // A null return means none of the help pages has a background view.
        return null;
    }

    @Override
    protected void actionServiceConnected() {
        if (D) Log.d(TAG, "[enter] actionServiceConnected");

        /* 動作なし */

        if (D) Log.d(TAG, "[return] actionServiceConnected");
    }

    @Override
    protected void actionServiceDisconnected() {
        if (D) Log.d(TAG, "[enter] actionServiceDisconnected");

        /* 動作なし */

        if (D) Log.d(TAG, "[return] actionServiceDisconnected");
    }

}
