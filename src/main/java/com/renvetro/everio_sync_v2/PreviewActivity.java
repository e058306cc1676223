/*
 * Shows a thumbnail of a downloaded file and, when exactly one file was downloaded, lets the user
 * open or share it with other apps. onCreate finds the views, hides both buttons and builds the
 * thumbnail module. The file URI and button visibility arrive later in actionServiceConnected,
 * from the bound service. Open and share fall back to a non-cancelable error dialog when no app
 * takes the intent. Leaving by OK or back calls serviceSetDownloadFinished, while the error
 * dialog's OK calls serviceClearDownloadFinished instead.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.renvetro.everio_sync_v2.platform.media.MediaThumbnail;

/**
 * 送信画像にプレビュー．
 * 送信画像にプレビュー， 及び Senderの起動を行う．
 *
 */

public class PreviewActivity extends CustomActivity {
    private static final boolean D = false;
    private static final String TAG = "EVERIO PreviewActivity";

    public static final String BASE = PreviewActivity.class.getName();
    /**
     * The extra key is the class name with a suffix appended directly, for example
     * com.renvetro.everio_sync_v2.PreviewActivitykey_date_time.
     */
    public static final String KEY_DATE_TIME = BASE + "key_date_time";

    /** ダイアログのID  */
    private interface DialogId {
        int FILE_NOT_FOUND = 0;
    };

    /**
     * Null when the launching intent carries no KEY_DATE_TIME extra.
     */
    private String dateTime;                    /** 画像の日付 */
    private ImageView imageView;                /** プレビュー画像 */
    private Button btShow;                      /** 表示ボタン */
    private Button btShare;                     /** 共有ボタン */
    /**
     * Null until actionServiceConnected gets a non-null URI string from the service.
     */
    private Uri uri;                            /** 画像ファイルURI */
    private MediaThumbnail thumbnail;           /** サムネイルモジュ一ル */
    private ContentResolver contentResolver;

    @Override
    public int getContentViewId() {
        return R.layout.preview;
    }

    @Override
    public View getBackgroundView() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearTitleImage();

        this.imageView = (ImageView)findViewById(R.id.preview_image);
        this.btShow = (Button)findViewById(R.id.preview_btn_view);
        this.btShare = (Button)findViewById(R.id.preview_btn_share);

        Intent intent = getIntent();
        this.dateTime = intent.getStringExtra(KEY_DATE_TIME);

        // ボタンは非表示で初期化
        if (this.btShow != null) {
            // The buttons stay hidden until actionServiceConnected confirms a single download;
            // INVISIBLE keeps their layout space.
            this.btShow.setVisibility(View.INVISIBLE);
        }

        if (this.btShare != null) {
            this.btShare.setVisibility(View.INVISIBLE);
        }

        // サムネイルプレビュー用のサムネイルモジュール作成
        this.thumbnail = new MediaThumbnail(getApplicationContext());

        // ContentResolverの準備
        this.contentResolver= getContentResolver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void onBackPressed() {
        // Back reports the download as finished, the same as the OK button.
        serviceSetDownloadFinished();
        finish();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog ret = null;

        switch (id) {
        case DialogId.FILE_NOT_FOUND:
            ret = getDialogFileNotFound();
            break;
        default:
            break;
        }

        return ret;
    }

    /**
     * procedure for "OK" button.
     * @param v : button view
     */
    public void onClickOk(View v) {
        serviceSetDownloadFinished();
        finish();
    }

    /**
     * 表示ボタン押下時の処理
     * @param v : button view
     */
    public void onClickView(View v) {
        // When no installed app accepts the view intent, the FILE_NOT_FOUND dialog appears
        // instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            showDialog(DialogId.FILE_NOT_FOUND);
        }
    }

    /**
     * 共有ボタン押下時の処理
     * @param v : button view
     */
    public void onClickShare(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type comes from the content resolver for the URI, and EXTRA_STREAM hands the
        // URI itself to the receiving app.
        intent.setType(this.contentResolver.getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showDialog(DialogId.FILE_NOT_FOUND);
        }
    }

    @Override
    protected void actionServiceConnected() {
        // A null answer leaves uri as it was, so a reconnect keeps an earlier value.
        String uriString = serviceGetDownloadUri();
        if (uriString != null) {
            this.uri = Uri.parse(uriString);
        }

        // Preview Image
        if (imageView != null && uri != null) {
            // The thumbnail is drawn only when both the view and the URI exist.
            imageView.setImageBitmap(thumbnail.get(uri));
        }

        // Show button for Image View
        if (serviceGetNumOfDownloadFiles() == 1) {
            if (this.btShow != null) {
                this.btShow.setVisibility(View.VISIBLE);
            }
            if (this.btShare != null) {
                this.btShare.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void actionServiceDisconnected() {
        // Nothing
    }

    private Dialog getDialogFileNotFound() {
        // Its OK clears the download-finished mark rather than setting it, then closes the
        // activity.
        Dialog ret = new AlertDialog.Builder(this)
            .setCancelable(false)   // 戻るボタン無効化
            .setMessage(R.string.SS55)
            .setPositiveButton(R.string.SS16, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    serviceClearDownloadFinished();
                    finish();
                }
            })
            .create();

        return ret;
    }

}
