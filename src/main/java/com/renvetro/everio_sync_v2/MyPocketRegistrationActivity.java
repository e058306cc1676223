/*
 * Shows the registration web page in a WebView, with a progress bar that is visible while a page
 * loads and hidden when it finishes or fails. Back navigation walks the WebView history before
 * leaving the screen. The WebView state goes into the instance Bundle, so a recreated activity
 * keeps its page instead of reloading the start URL. The install-or-launch button repeats
 * MyPocketActivity's dialog flow using its static helpers.
 */
package com.renvetro.everio_sync_v2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * マイポケット登録サイト画面．
 *
 */
public class MyPocketRegistrationActivity extends CustomActivity {
    private static final boolean D = false;
    private static final String TAG = "EVERIO MyPocketRegistrationActivity";

    /** ダイアログのID  */
    private interface DialogId {
        /**
         * Same values as in MyPocketActivity but an independent set; there is no registration id
         * here.
         */
        int TO_INSTALL = 1;
        int TO_START_MYPOCKET = 2;
    }

    /**
     * Set in onCreate; onSaveInstanceState and onBackPressed use it without a null check, so they
     * rely on onCreate having run.
     */
    private WebView mWbMpSite;
    private ProgressBar mPbWaiting;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWbMpSite = (WebView)findViewById(R.id.web_content);
        mPbWaiting = (ProgressBar)findViewById(R.id.progressbar);

        mWbMpSite.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView rather than handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs on each page start, including link clicks and redirects.
                mPbWaiting.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mPbWaiting.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Hidden on errors as well, so a failed load does not leave the bar spinning.
                mPbWaiting.setVisibility(View.GONE);
            }
        });
        //JavaScriptを有効にし、拡大・縮小を有効に
        mWbMpSite.getSettings().setJavaScriptEnabled(true);
        mWbMpSite.getSettings().setBuiltInZoomControls(true);

        // On recreation the saved history and current page come back. The start URL loads only on
        // first creation, so recreating the activity does not reset the user's progress.
        if (savedInstanceState != null) {
            mWbMpSite.restoreState(savedInstanceState);
        } else {
            // マイポケット登録サイトをロード
            mWbMpSite.loadUrl(getString(R.string.mp_regist_site_url));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same Bundle that onCreate later hands to
        // restoreState.
        mWbMpSite.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Example: after following two links, two back presses return to the start page and a
        // third closes the activity.
        if (mWbMpSite.canGoBack()) {
            mWbMpSite.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * [戻る]ボタン押下の処理
     */
    public void onClickBack(View v) {
        // Routes through the overridden onBackPressed, so this button also steps back through web
        // history, unlike in MyPocketActivity.
        onBackPressed();
    }

    /**
     * 設定画面に遷移
     */
    public void onClickSetting(View v) {
        // インテントを生成、開始
        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
    }

    /**
     * A missing package leads to the store dialog; otherwise the launch confirmation is shown.
     */
    public void onClickToInstall(View v) {
        // マイポケットが未インストールかどうか
        if (!MyPocketActivity.isMyPocketInstalled(getApplicationContext())) {
            showDialog(DialogId.TO_INSTALL);
            return;
        }
        // マイポケットアプリ起動
        showDialog(DialogId.TO_START_MYPOCKET);
    }

    /**
     * ダイアログ生成要求
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Null for any id outside DialogId.
        Dialog dialog = null;
        switch (id) {
        case DialogId.TO_INSTALL:
            // Google Playへの接続確認ダイアログ生成
            dialog = createOuterSiteDialog(R.string.market_message,
                    new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             // マイポケットアプリのダウンロードページを開く
                             MyPocketActivity.startGooglePlay(getApplicationContext());
                         }
            });
            break;
        case DialogId.TO_START_MYPOCKET:
            // マイポケットアプリ起動の確認ダイアログ生成
            dialog = createOuterSiteDialog(R.string.outerapp_message,
                    new DialogInterface.OnClickListener() {
                        // A failed launch falls back to the store dialog, as in MyPocketActivity.
                        public void onClick(DialogInterface dialog, int which) {
                            // マイポケットアプリを起動
                            if (!MyPocketActivity.startMyPocketApp(getApplicationContext())) {
                                // マイポケットアプリのインストール確認ダイアログ表示
                                showDialog(DialogId.TO_INSTALL);
                            }
                        }
            });
            break;
        default:
            // NOP
            break;
        }

        return dialog;
    }

    /**
     * 外部サイトへの接続確認ダイアログ生成処理
     *
     * @param messageId
     *              表示するメッセージのリソース
     * @param OCListener
     *              OKボタン押下時の動作
     *
     * @return
     *          生成されたダイアログ
     */
    private Dialog createOuterSiteDialog(int messageId,
            DialogInterface.OnClickListener OCListener) {
        // Same confirm/deny dialog as in MyPocketActivity: SS16 runs the listener and deny only
        // dismisses.
        Dialog dialog = new AlertDialog.Builder(this)
        .setMessage(messageId)
        .setPositiveButton(R.string.SS16, OCListener)
        .setNegativeButton(R.string.deny, null)
        .create();
        return dialog;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.mypocket_registration;
    }

    @Override
    protected View getBackgroundView() {
        return null;
    }

    @Override
    protected void actionServiceConnected() {
        // NOP
    }

    @Override
    protected void actionServiceDisconnected() {
        // NOP
    }

}
