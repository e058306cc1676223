/*
 * Offers three routes to an outside app: an in-app registration page, the store listing when the
 * app's package is missing, and a launch of the app itself. Button handlers only call showDialog
 * with a DialogId. onCreateDialog builds a confirm/deny dialog for that id, and its positive
 * button does the navigation. The static helpers are shared with MyPocketRegistrationActivity.
 * startMyPocketApp keeps a flag in the default SharedPreferences, so the first successful launch
 * opens a different URI from later ones.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * マイポケット画面のアクティビティ
 *
 */
public class MyPocketActivity extends CustomActivity {
    private static final boolean D = false;
    private static final String TAG = "EVERIO MyPocketActivity";

    /** ダイアログのID  */
    private interface DialogId {
        /**
         * Ids passed to showDialog and switched on in onCreateDialog; MyPocketRegistrationActivity
         * keeps its own separate set.
         */
        int TO_REGIST = 0;
        int TO_INSTALL = 1;
        int TO_START_MYPOCKET = 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * [戻る]ボタン押下の処理
     */
    public void onClickBack(View v) {
        // Goes straight to the superclass back handling, so this button simply leaves the screen.
        super.onBackPressed();
    }

    /**
     * 設定画面に遷移
     */
    public void onClickSetting(View v) {
        // インテントを生成、開始
        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
    }

    /**
     * マイポケット登録画面へのボタン押下処理
     */
    public void onClickToRegist(View v) {
        // ダイアログを表示（画面遷移の処理含む）
        showDialog(DialogId.TO_REGIST);
    }

    /**
     * マイポケットアプリ起動のボタン押下処理
     */
    public void onClickToInstall(View v) {
        // マイポケットが未インストールかどうか
        if (!isMyPocketInstalled(getApplicationContext())) {
            showDialog(DialogId.TO_INSTALL);
            // Without this return, the launch dialog would also be requested for a missing
            // package.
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
        // Stays null for any id outside DialogId. With showDialog, each id's dialog is built once
        // and then reused.
        Dialog dialog = null;
        switch (id) {
        case DialogId.TO_REGIST:
            // マイポケットへの登録サイトへの接続確認ダイアログ生成
            dialog = createOuterSiteDialog(R.string.outersite_message,
                    new DialogInterface.OnClickListener() {
                        // Runs only for the positive button; the negative button has no listener
                        // and just closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            // マイポケット登録画面を開く
                            Intent intent = new Intent(getApplicationContext(),
                                    MyPocketRegistrationActivity.class);
                            startActivity(intent);
                        }
            });
            break;
        case DialogId.TO_INSTALL:
            // Google Playへの接続確認ダイアログ生成
            dialog = createOuterSiteDialog(R.string.market_message,
                    new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             // マイポケットアプリのダウンロードページを開く
                             startGooglePlay(getApplicationContext());
                         }
            });
            break;
        case DialogId.TO_START_MYPOCKET:
            // マイポケットアプリ起動の確認ダイアログ生成
            dialog = createOuterSiteDialog(R.string.outerapp_message,
                    new DialogInterface.OnClickListener() {
                        // When no activity accepts the launch intent, the flow falls back to the
                        // store dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            // マイポケットアプリを起動
                            if (!startMyPocketApp(getApplicationContext())) {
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
        // Shared by all three ids: SS16 runs the supplied listener and deny only dismisses, so
        // every move to an outside page or app needs an explicit confirmation.
        Dialog dialog = new AlertDialog.Builder(this)
        .setMessage(messageId)
        .setPositiveButton(R.string.SS16, OCListener)
        .setNegativeButton(R.string.deny, null)
        .create();
        return dialog;
    }

    /**
     * マイポケットアプリがインストールされているかを判別する
     *
     * @param context
     *              コンテキスト
     * @return
     *              true :  マイポケットインストールされている
     *              false:  マイポケットがインストールされていない
     */
    public static boolean isMyPocketInstalled(Context context) {
        // The package name comes from a string resource. Only NameNotFoundException from the
        // lookup maps to false; any other exception reaches the caller.
        boolean result = false;
        try {
            String appName = context.getString(R.string.mp_app_package_name);
            context.getPackageManager().getApplicationInfo(appName, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            // NOP
        }
        return result;
    }

    /**
     * マイポケットアプリを起動する。
     *
     * @param context
     *              コンテキスト
     * @return
     *              ture:    成功
     *              false:  失敗。インストールされていない
     */
    public static boolean startMyPocketApp(Context context) {
        boolean result = true;

        // マイポケット起動が過去されたか確認
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.KEY_PREF_MYPOCKET_HAD_STARTED);
        // Defaults to false when the key was never written, that is, before the first successful
        // launch.
        boolean hadStarted = pref.getBoolean(key, false);

        // マイポケットアプリへのパスをセット
        Uri uri;
        // Example: on a fresh install the flag reads false, so mp_app_setting_path opens and true
        // is stored; the next call reads true and opens mp_app_upload_path.
        if (hadStarted == false) {
            uri = Uri.parse(context.getString(R.string.mp_app_setting_path));
        } else {
            uri = Uri.parse(context.getString(R.string.mp_app_upload_path));
        }
        // マイポケットアプリを起動
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because callers pass the application context, not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // マイポケットアプリ起動済フラグを更新する
            if (hadStarted == false) {
                // Reached only when startActivity did not throw, so a failed launch keeps the
                // first-run URI for the next try; commit writes synchronously.
                pref.edit().putBoolean(key, true).commit();
            }

        } catch (ActivityNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Google Playのマイポケットアプリのダウンロードページを開く
     *
     * @param context
     *              コンテキスト
     */
    public static void startGooglePlay(Context context) {
        // Unlike startMyPocketApp, nothing is caught here, so a missing handler for the store URL
        // throws ActivityNotFoundException to the caller.
        String url = context.getString(R.string.mp_market_path);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.mypocket;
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
