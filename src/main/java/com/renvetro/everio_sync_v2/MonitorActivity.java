/*
 * Runs the live monitor screen for a connected camera. It plays MJPEG video and LPCM audio through
 * MJpegViewer and sends remote, pan/tilt and light commands over one shared HttpClientString. It
 * shows or hides overlay controls from the status and feature bundles the service supplies.
 * onCreate wires the views to Remocon, MJpegViewer, PTController and the light controller.
 * onResume re-initialises the HTTP clients and hides the overlays. Once the service reports
 * ESTABLISHED, actionServiceConnected registers for broadcasts, applies the camera status, points
 * the clients at the camera and asks the service to start monitoring; a MONITOR_ON_START broadcast
 * then carries the stream paths that start the viewer. mIsOnSurfVisible, flipped by surface taps
 * and read by each update method, decides which overlays show. errorRetryFlag and
 * monitorRetryCount drive automatic restarts on C2R cameras.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.renvetro.everio_sync_v2.middle.MJpegViewer;
import com.renvetro.everio_sync_v2.middle.PTController;
import com.renvetro.everio_sync_v2.middle.Remocon;
import com.renvetro.everio_sync_v2.middle.webapi.LightControlHttpImpl;
import com.renvetro.everio_sync_v2.platform.audio.LPCMPlayer;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientMultipart;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.widget.BaseRemoconView;
import com.renvetro.everio_sync_v2.platform.widget.CamControlView;
import com.renvetro.everio_sync_v2.platform.widget.LightControlView;
import com.renvetro.everio_sync_v2.platform.widget.MonitorFooterView;
import com.renvetro.everio_sync_v2.platform.widget.MonitorRecControlView;
import com.renvetro.everio_sync_v2.platform.widget.MonitorStatusView;
import com.renvetro.everio_sync_v2.platform.widget.SurfaceImageView;
import com.renvetro.everio_sync_v2.platform.widget.ZoomControlView;

import java.util.ArrayList;

/**
 * Screen logic sits in the service callbacks, lifecycle overrides and layout click handlers. Each
 * camera query goes through serviceGet* helpers of CustomActivity, and each view update runs on
 * the thread that delivers those callbacks or on mHandler.
 */
public class MonitorActivity extends CustomActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "EVERIO MonitorActivity";
    /**
     * Each Log.d call in this class sits behind this constant, so while it is false none of them
     * run; the Log.e in actionServiceConnected is not guarded.
     */
    private static final boolean D = false;

    /**
     * Caps automatic monitor restarts after viewer errors in monitorOnStop. Starting from 0, the
     * count climbs to 10 across ten restart requests; the next stop with the count at 10 clears
     * errorRetryFlag instead. onPause sets the counter to this value, so no restart can follow a
     * pause.
     */
    private static final int ERROR_RETRY_MAX = 10;

    /**
     * ダイアログの種別を定義します
     */
    private interface DialogId {
        /**
         * Passed to showDialog by updateLocationIcon and mapped back to a dialog in
         * onCreateDialog; the framework caches the managed dialog for this id after the first
         * creation.
         */
        static final int ERROR_OF_LOCATION = 0;
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState, so the
     * last pan/tilt angles and the wakeup flag survive recreation, such as a rotation between the
     * two layouts.
     */
    private static final String KEY_PAN_POSITION = "panPosition";
    private static final String KEY_TILT_POSITION = "tiltPosition";
    private static final String KEY_WAKEUP_BUTTON_VISIBLE = "wakeupButtonVisible";

    /**
     * ImageButton
     */
    private ImageButton mBtPanLeft;
    /**
     * With mBtPanLeft, these four direction buttons receive an OnPTButtonTouchListener in
     * onCreate. mBtFaceTrack gets no touch listener in this class; its visibility, icon and
     * enabled state come from updateTrackingButton.
     */
    private ImageButton mBtPanRight;
    private ImageButton mBtTiltUp;
    private ImageButton mBtTiltDown;
    private ImageButton mBtFaceTrack;

    /**
     * Each client is created once with the activity and reused across pause/resume. onResume calls
     * init on all three, onPause calls deinit, and applyHttpSettings gives them the camera's
     * ConnectInfo. httpMJpeg and httpAudio go only to MJpegViewer; httpControl is shared by
     * Remocon, PTController and the light controller.
     */
    private final HttpClientMultipart httpMJpeg = new HttpClientMultipart();
    private final HttpClientMultipart httpAudio = new HttpClientMultipart();
    private final HttpClientString httpControl = new HttpClientString();

    /**
     * MJpeg再生制御クラスです
     */
    private MJpegViewer mjpegViewer;

    /**
     * MJpeg再生ビューです
     */
    private SurfaceImageView mjpegView;

    /**
     * プログレスバーです
     */
    private ProgressBar monitor_progress;

    /**
     * ステータスバーを制御します
     */
    private MonitorStatusView statusView;

    /**
     * REC関連を制御します
     */
    private MonitorRecControlView recView;

    /**
     * ズーム関連を制御します
     */
    private ZoomControlView zoomView;

    /**
     * リモコン
     */
    private Remocon remocon;

    /**
     * コントロールボタンです
     */
    private CamControlView camControllView;

    /**
     * Lightボタン
     */
    private ImageButton lightButton;
    /**
     * Popup of light choices. onClickLight toggles it, and any choice closes it. Each surface tap
     * also closes it, and updateLightButton closes it when the light cannot be used.
     */
    private LightControlView lightControlArea;

    /**
     * Built on the shared control client with a null second argument; onClickLightControl sends it
     * the tag string of the tapped view.
     */
    private LightControlHttpImpl mLightCtrl;

    /**
     * パンチルト制御
     */
    private PTController mPtCtrl;

    /**
     * フッター
     */
    private MonitorFooterView footrView;

    /**
     * wakeupボタンです
     */
    private Button wakeupButton;

    /**
     * surfaceタッチで切り替わる操作ボタンの表示フラグ
     */
    private boolean mIsOnSurfVisible;

    /**
     * パンチルトの最終値です
     */
    private int mLastPanPosition = 0;
    /**
     * Last angles reported through OnPTPositionChangedListener, kept only while the camera reports
     * the matching axis. onResume pushes them to the status bar so it shows the previous angle
     * before the next report; they are also saved in the instance-state bundle.
     */
    private int mLastTiltPosition = 0;

    /**
     * Handlerです
     */
    private Handler mHandler;

    /**
     * Threadフラグです
     */
    private boolean resumed = false;

    /**
     * Audio再生インスタンスです
     */
    private LPCMPlayer lpcmPlayer;

    /**
     * Gate for showing the wakeup button in monitorOnStop. onResume sets it to true, and
     * inTransitionToIndex sets it to the opposite of the transition flag. The framework calls
     * onRestoreInstanceState before onResume, so the restored value stands only when wakeupButton
     * is missing.
     */
    private boolean isWakeupButtonVisible;

    /**
     * Stream paths taken from the MONITOR_ON_START broadcast extras and handed to
     * mjpegViewer.start.
     */
    private String mjpegPath;
    private String audioPath;

    /**
     * True between a viewer error and the resulting monitor stop, so monitorOnStop on a C2R camera
     * can tell an error stop from an ordinary one. Each explicit start request clears it, and so
     * do onPause and running out of retries.
     */
    private boolean errorRetryFlag;
    /**
     * Read in onPause: when true, pausing opens SettingsActivity.
     */
    private boolean settingsFlag;
    /**
     * Restarts made since the last successful start. monitorOnStart resets it to 0, so
     * ERROR_RETRY_MAX limits consecutive failures rather than failures over the whole session.
     */
    private int monitorRetryCount;

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (D)
            Log.d(TAG, "***onCreate() start***");

        // 親クラスメソッドの呼び出し
        super.onCreate(savedInstanceState);

        // タイトルビュー文字列
        setTitleText(R.string.SS1);

        // タイトルビュー画像
        clearTitleImage();

        // Collects only the overlay views the current layout contains, in the order status, rec,
        // zoom, cam control. Remocon therefore gets an array with no null entries, whichever
        // orientation layout was inflated.
        ArrayList<BaseRemoconView> remoViews = new ArrayList<BaseRemoconView>();

        // ProcessBar
        monitor_progress = (ProgressBar) findViewById(R.id.Monitor_progressBar);

        // ステータスバー
        statusView = (MonitorStatusView) findViewById(R.id.monitor_view_status);
        // Status, rec and zoom views start hidden. The first status update from the service makes
        // them visible; the cam control view is added but its visibility is left to the layout
        // here.
        if (statusView != null) {
            remoViews.add(statusView);
            statusView.setVisibility(View.INVISIBLE);
        }

        // Surfaceビュー
        mjpegView = (SurfaceImageView) findViewById(R.id.monitor_view_mjpeg);
        if (mjpegView != null)
            mjpegView.setVisibility(View.VISIBLE);

        // REC関連
        recView = (MonitorRecControlView) findViewById(R.id.monitor_view_rec_control);
        if (recView != null) {
            remoViews.add(recView);
            recView.setVisibility(View.INVISIBLE);
        }

        // ズーム関連
        zoomView = (ZoomControlView) findViewById(R.id.monitor_view_zoom_control);
        if (zoomView != null) {
            remoViews.add(zoomView);
            zoomView.setVisibility(View.INVISIBLE);
        }

        // コントロールボタン
        camControllView = (CamControlView) findViewById(R.id.monitor_view_cam_control);
        if (camControllView != null) {
            remoViews.add(camControllView);
        }

        // Remocon
        remocon = new Remocon(httpControl, remoViews.toArray(new BaseRemoconView[0]),
                new RemoconCallbackImpl());

        // Created here but initialised only in actionServiceConnected and deinitialised in
        // onPause, so the same instance is re-initialised on each reconnect.
        lpcmPlayer = new LPCMPlayer();
        // Draws frames into mjpegView and feeds audio to lpcmPlayer. Its callback reports stream
        // errors, which starts the retry path through errorRetryFlag.
        mjpegViewer = new MJpegViewer(httpMJpeg, httpAudio, mjpegView, lpcmPlayer,
                new MJpegViewerCallbackImpl());
        // Shares httpControl with Remocon and the light controller. Position reports go to a
        // listener that reposts its work onto mHandler before touching any view.
        mPtCtrl = new PTController(httpControl);
        mPtCtrl.setOnPTPositionUpdateListener(new OnPTPositionChangedListener());

        mLightCtrl = new LightControlHttpImpl(httpControl, null);

        // Pan Left Button
        mBtPanLeft = (ImageButton) findViewById(R.id.monitor_pan_left_btn);
        if (mBtPanLeft != null) {
            // Each direction gets its own listener instance holding its direction code. Pressing
            // starts movement that way, and lifting or cancelling stops all pan/tilt.
            mBtPanLeft.setOnTouchListener(new OnPTButtonTouchListener(OnPTButtonTouchListener.LEFT));
        }

        // Pan Right Button
        mBtPanRight = (ImageButton) findViewById(R.id.monitor_pan_right_btn);
        if (mBtPanRight != null) {
            mBtPanRight
                    .setOnTouchListener(new OnPTButtonTouchListener(OnPTButtonTouchListener.RIGHT));
        }

        // Tilt Up Button
        mBtTiltUp = (ImageButton) findViewById(R.id.monitor_tilt_up_btn);
        if (mBtTiltUp != null) {
            mBtTiltUp.setOnTouchListener(new OnPTButtonTouchListener(OnPTButtonTouchListener.UP));
        }

        // Tilt Down Button
        mBtTiltDown = (ImageButton) findViewById(R.id.monitor_tilt_down_btn);
        if (mBtTiltDown != null) {
            mBtTiltDown.setOnTouchListener(new OnPTButtonTouchListener(OnPTButtonTouchListener.DOWN));
        }

        // Tracking button
        mBtFaceTrack = (ImageButton) findViewById(R.id.monitor_trackingface_btn);

        // Light button
        lightButton = (ImageButton) findViewById(R.id.monitor_light_btn);
        // Light controls may be missing from a layout; every use below checks for null first.
        lightControlArea = (LightControlView) findViewById(R.id.monitor_light_control);

        // フッター
        footrView = (MonitorFooterView) findViewById(R.id.monitor_view_footer_monitor);
        if (footrView != null) {
            // Footer buttons stay hidden until updateFooterButton knows whether the camera
            // supports WiFiDirect.
            footrView.setButtonsVisibility(View.INVISIBLE);
        }

        // The wakeup button starts in its layout state; onResume hides it and updateWakeupButton
        // or monitorOnStop reveal it.
        wakeupButton = (Button) findViewById(R.id.monitor_view_mjpeg_wakeup);

        // Retry state starts clean: no pending error and no restarts counted.
        monitorRetryCount = 0;
        errorRetryFlag = false;
        settingsFlag = false;

        // Handler from the base class; the remocon and pan/tilt callbacks post their view changes
        // through it.
        mHandler = getHandler();

        if (D)
            Log.d(TAG, "***onCreate() end***");
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#onResume()
     */
    @Override
    public void onResume() {
        if (D)
            Log.d(TAG, "***onResume() start***");

        // onPause deinitialises all three clients, so they are re-initialised on each resume
        // before the service connection can issue requests.
        httpControl.init();
        httpMJpeg.init();
        httpAudio.init();

        // Overlays start in the shown state on each resume, so the first status update displays
        // the optional controls.
        mIsOnSurfVisible = true;

        // Surfaceビュー
        if (mjpegView != null) {
            // The first argument of setDefault follows the monitoring preference, and the debug
            // overlay follows the monitor-info preference. Both are re-read on each resume, so
            // changes made in settings apply on return.
            if (!isMonitorOn()) {
                mjpegView.setDefault(false, SurfaceImageView.CENTER);
            } else {
                mjpegView.setDefault(true, SurfaceImageView.CENTER);
            }
            mjpegView.setDebug(isMonitorInfo());
            mjpegView.setZOrderOnTop(false);
        }

        // ステータスバー
        if (statusView != null) {
            // Each overlay is hidden and re-enabled here. Enabling undoes the disabling done by
            // inTransitionToIndex(true) if the user comes back from the index screen; visibility
            // returns through applyCameraStatus once the service connects.
            statusView.setVisibility(View.INVISIBLE);
            statusView.setEnabled(true);

            statusView.setPanAngle(mLastPanPosition);
            statusView.setTiltAngle(mLastTiltPosition);
        }

        // REC関連
        if (recView != null) {
            recView.setVisibility(View.INVISIBLE);
            recView.setEnabled(true);
        }

        // ズーム関連
        if (zoomView != null) {
            zoomView.setVisibility(View.INVISIBLE);
            zoomView.setEnabled(true);
        }

        // コントロールボタン
        if (camControllView != null) {
            camControllView.setVisibility(View.INVISIBLE);
            camControllView.setEnabled(true);
        }

        // The light button is GONE here but INVISIBLE when updateLightButton hides it, so it takes
        // no layout space until the first status update.
        if (lightButton != null) {
            lightButton.setVisibility(View.GONE);
            lightButton.setEnabled(true);
        }

        if (lightControlArea != null) {
            lightControlArea.setVisible(false);
            lightControlArea.setEnabled(true);
        }

        // Pan Tilt Buttonの設定
        if (mBtPanLeft != null) {
            mBtPanLeft.setVisibility(View.INVISIBLE);
            mBtPanLeft.setEnabled(true);
        }
        if (mBtPanRight != null) {
            mBtPanRight.setVisibility(View.INVISIBLE);
            mBtPanRight.setEnabled(true);
        }
        if (mBtTiltUp != null) {
            mBtTiltUp.setVisibility(View.INVISIBLE);
            mBtTiltUp.setEnabled(true);
        }
        if (mBtTiltDown != null) {
            mBtTiltDown.setVisibility(View.INVISIBLE);
            mBtTiltDown.setEnabled(true);
        }
        if (mBtFaceTrack != null) {
            mBtFaceTrack.setVisibility(View.INVISIBLE);
            mBtFaceTrack.setEnabled(true);
        }
        // Speeds come from preferences on each resume; a missing preference counts as fast in both
        // isFastPanOn and isFastTiltOn.
        mPtCtrl.setPanSpeed(isFastPanOn() ? PTController.SPEED_FAST : PTController.SPEED_SLOW);
        mPtCtrl.setTiltSpeed(isFastTiltOn() ? PTController.SPEED_FAST : PTController.SPEED_SLOW);

        // フッター
        if (footrView != null) {
            footrView.setButtonsVisibility(View.INVISIBLE);
            footrView.setEnabled(true);
        }

        // wakeup button
        if (wakeupButton != null) {
            wakeupButton.setVisibility(View.GONE);
            wakeupButton.setEnabled(true);
            // Resume re-allows the wakeup button, overriding both the restored value and a false
            // left by an index transition.
            isWakeupButtonVisible = true;
        }

        // プログレス表示/非表示
        if (monitor_progress != null) {
            // Hides the progress spinner that inTransitionToIndex(true) shows while waiting for
            // the index screen.
            monitor_progress.setVisibility(View.GONE);
        }

        // Set before super.onResume(), so any service callback started from the base class sees
        // the activity as resumed and initialises the audio player.
        resumed = true;

        // 親クラスメソッドの呼び出し
        super.onResume();

        if (D)
            Log.d(TAG, "***onResume() end***");
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#onPause()
     */
    @Override
    public void onPause() {
        if (D)
            Log.d(TAG, "***onPause() start***");

        // Stops the pan/tilt controller and the viewer before deinitialising the clients they send
        // through, then releases the audio player after the viewer that feeds it has stopped.
        mPtCtrl.deinit();
        mjpegViewer.stop();

        httpControl.deinit();
        httpMJpeg.deinit();
        httpAudio.deinit();

        lpcmPlayer.deinit();

        // Asks the service to stop monitoring. The stop broadcast that may follow must not restart
        // the stream, which the next two assignments ensure.
        serviceStopMonitor();
        // Clearing the flag skips the retry branch; with the counter at ERROR_RETRY_MAX, the bound
        // check in monitorOnStop fails too (10 > 10 is false).
        errorRetryFlag = false;
        monitorRetryCount = ERROR_RETRY_MAX;

        // Opens the settings screen as part of pausing when settingsFlag is set.
        if (settingsFlag) {
            startActivity(new Intent(this, SettingsActivity.class));
        }

        // Cleared before super.onPause(), so later service callbacks skip audio player
        // initialisation while the activity is in the background.
        resumed = false;
        // 親クラスメソッドの呼び出し
        super.onPause();

        if (D)
            Log.d(TAG, "***onPause() end***");
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (D)
            Log.d(TAG, "***onDestroy() start***");

        // 親ActivityのonDestroy()を呼び出し
        super.onDestroy();

        if (D)
            Log.d(TAG, "***onDestroy() end***");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (D)
            Log.d(TAG, "**onSaveInstanceState() start**");

        super.onSaveInstanceState(outState);

        // Only the angles and the wakeup flag are saved; overlay visibility and retry state are
        // rebuilt from the camera status after recreation.
        outState.putInt(KEY_PAN_POSITION, mLastPanPosition);
        outState.putInt(KEY_TILT_POSITION, mLastTiltPosition);
        outState.putBoolean(KEY_WAKEUP_BUTTON_VISIBLE, isWakeupButtonVisible);

        if (D)
            Log.d(TAG, "**onSaveInstanceState() end**");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (D)
            Log.d(TAG, "**onRestoreInstanceState() start**");

        super.onRestoreInstanceState(savedInstanceState);

        // getInt and getBoolean return 0 and false for missing keys, so a bundle without these
        // entries resets the angles to 0.
        mLastPanPosition = savedInstanceState.getInt(KEY_PAN_POSITION);
        mLastTiltPosition = savedInstanceState.getInt(KEY_TILT_POSITION);
        isWakeupButtonVisible = savedInstanceState.getBoolean(KEY_WAKEUP_BUTTON_VISIBLE);

        if (D)
            Log.d(TAG, "**onRestoreInstanceState() end**");
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        if (D)
            Log.d(TAG, "***onBackPressed() start***");

        // Cleans up the service connection and marks the service for exit before the default back
        // handling finishes the activity, so leaving this screen ends the session rather than
        // returning to it.
        serviceConnectionCleanup();

        serviceSetExit();

        super.onBackPressed();

        if (D)
            Log.d(TAG, "***onBackPressed() end***");
    }

    /**
     * 設定ボタンをクリックした時に呼び出されるメソッドです
     * 
     * @param v ボタンView
     */
    public void onClickSetting(final View v) {
        if (D)
            Log.d(TAG, "***onClickSetting() start***");

        // Opens the settings screen without the transition animations used by the score and mark
        // screens.
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
        if (D)
            Log.d(TAG, "***onClickSetting() end***");
    }

    /**
     * INDEXボタンをクリックした時に呼び出されるメソッドです
     * 
     * @param v ボタンView
     */
    public void onClickIndex(final View v) {
        if (D)
            Log.d(TAG, "***onClickIndex() start***");

        // Lets the status view handle the tap itself, then disables all controls and shows
        // progress. The controls come back only if the video-index remote command fails
        // (RemoconCallbackImpl) or when the screen resumes again.
        if (statusView != null) {
            statusView.onClick(v);
        }

        inTransitionToIndex(true);

        if (D)
            Log.d(TAG, "***onClickIndex() end***");
    }

    /**
     * Lightボタン
     * 
     * @param view
     */
    public void onClickLight(final View view) {
        if (lightControlArea != null) {
            // Toggles the light popup; this handler does not check whether the light is supported,
            // so the button's visibility from updateLightButton is what limits it.
            lightControlArea.setVisible(!lightControlArea.isVisible());
        }
    }

    /**
     * Lightコントロール
     * 
     * @param v
     */
    public void onClickLightControl(final View v) {
        // The tapped view's tag is the request string sent to the camera. A view without a String
        // tag sends nothing, but the popup still closes.
        final Object tag = v.getTag();
        if (mLightCtrl != null && tag instanceof String) {
            mLightCtrl.request((String) tag);
        }
        if (lightControlArea != null) {
            lightControlArea.setVisible(false);
        }
    }

    /**
     * surfaceタッチ時に操作ボタンの表示を切り替えるイベントです(縦画面)
     * 
     * @param view
     */
    public void onClickSurfacePort(final View view) {
        // Portrait tap: only the optional controls (pan/tilt, tracking, light) change; rec, zoom
        // and status keep the visibility set by updateStatusIcon.
        DataBundle status = serviceGetCameraStatus();
        DataBundle feature = serviceGetCameraFeature();
        boolean pan = status.getBool("PanExist");
        boolean tilt = status.getBool("TiltExist");
        String trackingStatus = status.getString("InTracking");
        // Tracking counts as available when InTracking is present and is anything other than
        // "Disabled", the same test used by updateTrackingButton and onClickFaceTrack.
        boolean tracking = (trackingStatus != null && !"Disabled".equals(trackingStatus));
        // Light counts only when the feature exists and manner mode is off, matching the condition
        // in updateLightButton.
        boolean light = feature.getBool("LightExist")
                && !status.getBool("IsMannerMode");

        // The flag flips only if at least one optional control exists. Otherwise it is forced to
        // true: for a camera with no pan, tilt, tracking or light, each tap leaves the overlays
        // shown, so a later rotation to landscape does not start hidden.
        if (pan || tilt || tracking || light) {
            mIsOnSurfVisible = !mIsOnSurfVisible;
        } else {
            mIsOnSurfVisible = true;
        }

        // Each update method reads the new mIsOnSurfVisible, so the toggle must happen before
        // these calls.
        updatePanTiltButton(status);
        updateTrackingButton(status);
        updateLightButton(status, feature);
        if (lightControlArea != null) {
            lightControlArea.setVisible(false);
        }
    }

    /**
     * surfaceタッチ時に操作ボタンの表示を切り替えるイベントです(横画面)
     * 
     * @param view
     */
    public void onClickSurfaceLand(final View view) {
        DataBundle camStatus = serviceGetCameraStatus();
        DataBundle camFeature = serviceGetCameraFeature();

        // Landscape tap flips the flag without checking for optional controls. Besides the
        // optional buttons, it also shows or hides the footer, rec, status and zoom overlays.
        mIsOnSurfVisible = !mIsOnSurfVisible;
        // INVISIBLE keeps the overlay space reserved. updateStatusIcon uses GONE for the same
        // hidden state, so the two paths differ in layout.
        final int visibility = mIsOnSurfVisible ? View.VISIBLE : View.INVISIBLE;

        updatePanTiltButton(camStatus);
        updateTrackingButton(camStatus);
        updateLightButton(camStatus, camFeature);
        if (lightControlArea != null) {
            lightControlArea.setVisible(false);
        }
        updateFooterButton();
        if (recView != null) {
            recView.setVisibility(visibility);
        }
        if (statusView != null) {
            statusView.setVisibility(visibility);
        }
        if (zoomView != null) {
            zoomView.setVisibility(visibility);
        }
    }

    /**
     * ｗakeupボタンをクリックした時に呼び出されるメソッドです
     * 
     * @param view
     */
    public void onClickMonitorStart(final View view) {
        // Waking the sensor applies only to non-C2R cameras and only while the monitoring
        // preference is on. The request clears errorRetryFlag like the other explicit starts, and
        // the stream starts on the service's MONITOR_ON_START broadcast.
        if (!CameraVersion.getInstance().isC2R()) {
            if (isMonitorOn()) {

                errorRetryFlag = false;
                serviceStartMonitor();
            }
        }
    }

    /**
     * ScoreBoardボタンをクリックした時に呼び出されるメソッドです
     * 
     * @param v ボタンView
     */
    public void onClickScore(final View v) {
        if (D)
            Log.d(TAG, "***onClickScore() start***");

        // Score and mark screens open with opposite slide directions and the same zoom-out exit
        // animation.
        Intent intent = new Intent(getApplicationContext(), TagScoreBoardActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.zoom_out);
        if (D)
            Log.d(TAG, "***onClickScore() end***");
    }

    /**
     * MarkNumボタンをクリックした時に呼び出されるメソッドです
     * 
     * @param v ボタンView
     */
    public void onClickMark(final View v) {
        if (D)
            Log.d(TAG, "***onClickMark() start***");

        Intent intent = new Intent(getApplicationContext(), TagMarkActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_out);
        if (D)
            Log.d(TAG, "***onClickMark() end***");
    }

    /**
     * FaceTrackボタンをクリックした時に呼び出されるメソッドです
     * 
     * @param v ボタンView
     */
    public void onClickFaceTrack(final View v) {
        DataBundle status = serviceGetCameraStatus();
        String trackingStatus = status.getString("InTracking");
        // Toggles face tracking from the current camera status: "Face" sends false, and any other
        // non-null value except "Disabled" sends true. When tracking is unavailable the tap does
        // nothing.
        if (trackingStatus != null && !"Disabled".equals(trackingStatus)) {
            if ("Face".equals(trackingStatus)) {
                mPtCtrl.setTrackingFace(false);
            } else {
                mPtCtrl.setTrackingFace(true);
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#onCreateDialog(int)
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (D)
            Log.d(TAG, "***onCreateDialog() start***");

        Dialog ret = null;

        // Only ERROR_OF_LOCATION has a dialog; any other id returns null.
        switch (id) {
        case DialogId.ERROR_OF_LOCATION:
            ret = getDialogErrorOfLocation();
            break;
        default:
            break;
        }

        if (D)
            Log.d(TAG, "***onCreateDialog() end***");

        return ret;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#getContentViewId()
     */
    @Override
    public int getContentViewId() {
        // Layout inflated by the base class; the view ids looked up in onCreate come from it, and
        // any of them may be missing in a given orientation variant.
        return R.layout.monitor;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#getBackgroundView()
     */
    @Override
    public View getBackgroundView() {
        return findViewById(R.id.monitor_view);
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#actionServiceConnected()
     */
    @Override
    protected void actionServiceConnected() {
        if (D)
            Log.d(TAG, "***actionServiceConnected() start***");

        // Only an ESTABLISHED connection keeps the screen; EXIT and every other state finish the
        // activity straight away.
        switch (serviceGetState()) {

        case MainService.State.ESTABLISHED:
            mIsOnSurfVisible = true;

            // resumed is true only between onResume and onPause. So the player is
            // initialised only while the activity is in the foreground: argument 1 for C2R
            // cameras, 2 otherwise.
            if (resumed) {
                if (CameraVersion.getInstance().isC2R()) {
                    lpcmPlayer.init(1);
                } else {
                    lpcmPlayer.init(2);
                }
            }

            // A failed registration is logged and setup continues, so the screen can run without
            // camera or location broadcasts.
            try {

                // リシーバー
                IntentFilter filter = new IntentFilter();
                filter.addAction(CameraService1.ACTION);
                filter.addAction(LocationService.ACTION_LOCATION);
                registerBroadcastReceiver(filter);

            } catch (Exception e) {
                Log.e(TAG, "actionServiceConnected:IntentFilter error");
            }

            // applyCameraStatus returns true only in Monitor mode. In the other modes it has
            // already opened the index screen or finished, so targets, location, monitoring and
            // pan/tilt are set up only for Monitor.
            if (applyCameraStatus()) {
                // The HTTP targets are set after the status is applied but before monitoring
                // starts and before PTController.init, so the controller and the later viewer use
                // the current camera address.
                applyHttpSettings();

                updateLocationIcon();

                // This only requests monitoring from the service; the viewer starts later, when
                // the MONITOR_ON_START broadcast carries the stream paths.
                if (isMonitorOn()) {
                    errorRetryFlag = false;
                    serviceStartMonitor();
                }
                mPtCtrl.init();
            }
            break;

        case MainService.State.EXIT:
            finish();
            break;

        // Unknown service states are treated like EXIT.
        default:
            finish();
            break;
        }

        if (D)
            Log.d(TAG, "***actionServiceConnected() end***");
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#actionServiceDisconnected()
     */
    @Override
    public void actionServiceDisconnected() {
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renvetro.everio_sync_v2.CustomActivity#actionBroadcastReceived(android.content.Intent)
     */
    @Override
    protected void actionBroadcastReceived(Intent intent) {
        if (D)
            Log.d(TAG, "actionBroadcastReceived");

        String action = null;

        // A null intent or action is ignored, and so is any action other than the two registered
        // ones.
        if (intent != null) {
            action = intent.getAction();
        }

        if (action != null) {
            if (CameraService1.ACTION.equals(action)) {
                actionCamera(intent);

            } else if (LocationService.ACTION_LOCATION.equals(action)) {
                actionLocation(intent);

            }
        }
    }

    /**
     * HTTP接続先の設定を適用します.
     */
    private void applyHttpSettings() {
        // All three clients get the same ConnectInfo, so video, audio and control requests go to
        // one camera endpoint.
        final ConnectInfo connectInfo = serviceGetConnectInfo();
        httpMJpeg.setTarget(connectInfo);
        httpAudio.setTarget(connectInfo);
        httpControl.setTarget(connectInfo);
    }

    /**
     * ステータスアイコンを更新します.
     * 
     * @param status カメラステータス {@link DataBundle}
     */
    private void updateStatusIcon(DataBundle status) {
        if (D)
            Log.d(TAG, "***updateStatusIcon() start***");

        // A null status changes nothing, so the overlays keep their previous state.
        if (status == null) {
            if (D)
                Log.d(TAG, "***updateStatusIcon() end***");

            return;
        }

        boolean acConnect = false;
        boolean recording = false;
        int battery = 0;
        boolean panExist = false;
        boolean tiltExist = false;

        // Recording is detected only by the exact CamMotion value "Recording"; any other value,
        // including a missing one, counts as paused.
        recording = "Recording".equals(status.getString("CamMotion"));
        acConnect = status.getBool("AcExist");
        battery = status.getInt("BatteryLevel");
        panExist = status.getBool("PanExist");
        tiltExist = status.getBool("TiltExist");

        // ステータスバー
        if (statusView != null) {

            // 縦画面/横画面判定
            boolean mIsLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            // Example: in landscape with overlays toggled off, the status bar is GONE; in portrait
            // it is VISIBLE whatever the toggle.
            if (mIsLand && !mIsOnSurfVisible) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.VISIBLE);
            }

            // AC接続時はバッテリーレベル6を表示
            statusView.setBatteryLevel(acConnect ? MonitorStatusView.BATTERYLEVEL_AC : battery);
            // While recording, the index button is disabled, so onClickIndex cannot start a
            // transition mid-recording.
            if (recording) {
                statusView.setRecStatus(MonitorStatusView.RECSTATUS_REC);
                statusView.setIndexButtonEnabled(false);
            } else {
                statusView.setRecStatus(MonitorStatusView.RECSTATUS_PAUSE);
                statusView.setIndexButtonEnabled(true);
            }
            // The status bar's angle readouts follow which axes the camera reports.
            statusView.setPanVisibility(panExist);
            statusView.setTiltVisibility(tiltExist);
        }

        // In portrait the surface tap toggles only the optional buttons, so rec and zoom stay.
        final boolean isOnSurfShown = mIsOnSurfVisible
                || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        // REC関連
        if (recView != null) {
            // Example: landscape with mIsOnSurfVisible false gives GONE; portrait gives VISIBLE
            // whatever the flag, because isOnSurfShown is true there.
            final int visibility = isOnSurfShown ? View.VISIBLE : View.GONE;
            recView.setVisibility(visibility);

            // Rec animations run on both the rec view and the control view, following the same
            // recording flag.
            if (recording) {
                recView.startRecStartAnimation();
            } else {
                recView.stopRecStartAnimation();
            }
        }

        // ズーム関連
        if (zoomView != null) {
            final int visibility = isOnSurfShown ? View.VISIBLE : View.GONE;
            zoomView.setVisibility(visibility);
        }

        // コントロールボタン
        if (camControllView != null) {
            // The control view is made visible on each status update, whatever the orientation or
            // surface toggle.
            camControllView.setVisibility(View.VISIBLE);

            if (recording) {
                camControllView.startRecStartAnimation();
            } else {
                camControllView.stopRecStartAnimation();
            }
        }
        if (D)
            Log.d(TAG, "***updateStatusIcon() end***");
    }

    /**
     * 位置情報アイコンを更新します.
     */
    private void updateLocationIcon() {
        if (D)
            Log.d(TAG, "***updateLocationIcon() start***");

        // Three icon states: preference on with a valid fix, preference on without one, and
        // preference off.
        if (statusView != null) {
            if (isLocationOn()) {
                if (serviceIsLocationValid()) {
                    statusView.setLocation(MonitorStatusView.LOCATION_VALID);

                } else {
                    statusView.setLocation(MonitorStatusView.LOCATION_INVALID);
                }
            } else {
                statusView.setLocation(MonitorStatusView.LOCATION_OFF);

                // The error dialog appears only when the preference is off and the service reports
                // a location error. The dialog's button clears that error through the service.
                if (serviceIsErrorOfLocation()) {
                    showDialog(DialogId.ERROR_OF_LOCATION);
                }
            }
        }

        if (D)
            Log.d(TAG, "***updateLocationIcon() end***");
    }

    /**
     * パンが高速かを取得する
     * 
     * @return 高速の場合はtrueを返却します
     */

    protected boolean isFastPanOn() {
        if (D)
            Log.d(TAG, "***isFastPan() start***");

        boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (null != sp) {
            // A missing preference defaults to "fast", and any other stored string selects slow
            // speed.
            String panSpeed = sp.getString(getString(R.string.KEY_PREF_PAN_SPEED),
                    "fast");

            if (panSpeed.equals("fast")) {
                ret = true;
            }
        }

        if (D)
            if (ret) {
                Log.d(TAG, "***isFastPan: true***");
            } else {
                Log.d(TAG, "***isFastPan: false***");
            }

        return ret;
    }

    /**
     * Same rule as isFastPanOn, applied to the tilt speed preference.
     */
    protected boolean isFastTiltOn() {
        if (D)
            Log.d(TAG, "***isFastTilt() start***");

        boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (null != sp) {
            String tiltSpeed = sp.getString(getString(R.string.KEY_PREF_TILT_SPEED),
                    "fast");

            if (tiltSpeed.equals("fast")) {
                ret = true;
            }
        }

        if (D)
            if (ret) {
                Log.d(TAG, "***isFastTilt: true***");
            } else {
                Log.d(TAG, "***isFastTilt: false***");
            }

        return ret;
    }

    /**
     * モニタリングが有効かを取得する.
     * 
     * @return true （有効）/false （無効）状態を返却します。
     */

    protected boolean isMonitorOn() {
        if (D)
            Log.d(TAG, "***isMonitorOn() start***");

        boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (null != sp) {
            // Monitoring counts as on when the preference has never been set.
            ret = sp.getBoolean(getString(R.string.KEY_PREF_MONITORING), true);
        }

        if (D)
            if (ret) {
                Log.d(TAG, "***isMonitorOn: true***");
            } else {
                Log.d(TAG, "***isMonitorOn: false***");
            }

        return ret;
    }

    /**
     * 位置情報が有効かを取得します.
     * 
     * @return 有効の場合はtrueを返却します。それ以外の場合はfalseを返却します。
     */
    protected boolean isLocationOn() {
        if (D)
            Log.d(TAG, "***isLocationOn() start***");

        boolean bOn = false;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (null != sp) {
            // Location is on only for a positive period: the default 0, or any negative value,
            // means off.
            final int period = sp.getInt(getString(R.string.KEY_PREF_LOC_PERIOD), 0);
            if (period > 0) {
                bOn = true;
            }
        }
        if (D)
            Log.d(TAG, "***isLocationOn() end***");

        return bOn;
    }

    protected boolean isMonitorInfo() {
        if (D)
            Log.d(TAG, "***isMonitorInfo() start***");

        boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (null != sp) {
            // Defaults to false; onResume passes the result to mjpegView.setDebug.
            ret = sp.getBoolean(getString(R.string.KEY_PREF_MONITOR_INFO), false);

        }

        if (ret) {
            if (D)
                Log.d(TAG, "***isMonitorInfo() end true***");
        } else {
            if (D)
                Log.d(TAG, "***isMonitorInfo() end false***");
        }
        return ret;
    }

    /**
     * カメラに関するメッセージを処理します.
     * 
     * @param intent インテントです
     * @return ステータスを更新した場合は、trueを返却します
     */
    private boolean actionCamera(Intent intent) {
        boolean ret = false;

        // An intent without the message extra gives -1, which falls through to the default case
        // and finishes the activity.
        int message = intent.getIntExtra(MainService.KEY_MESSAGE, -1);
        if (D)
            Log.d(TAG, "***actionCamera() start[message:" + message + "]***");
        switch (message) {
        // The service reported that monitoring could not start; the request is simply repeated,
        // with no retry count kept.
        case MainService.MESSAGE_MONITOR_ERROR_IMPOSSIBLE:
            // モニタリングを再開
            serviceStartMonitor();
            break;

        case MainService.MESSAGE_CAMERA_ERROR_ILLEGAL:
            // エラー → 終了
            finish();
            break;

        case MainService.MESSAGE_CAMERA_ERROR:
            // エラー → 終了
            finish();
            break;

        // Re-applies status on each camera update, which may open the index screen or finish this
        // one depending on CamMode.
        case MainService.MESSAGE_CAMERA_UPDATED:
            ret = applyCameraStatus();
            break;

        // Starts the viewer with the broadcast's stream paths and hides the wakeup button, since
        // the sensor now delivers frames.
        case MainService.MESSAGE_MONITOR_ON_START:
            // モニタリング開始
            monitorOnStart(intent);
            if (wakeupButton != null) {
                wakeupButton.setVisibility(View.GONE);
            }
            break;

        case MainService.MESSAGE_MONITOR_ON_STOP:
            // モニタリング終了
            monitorOnStop();
            break;

        // Any message not listed here closes the screen.
        default:
            finish();
            break;
        }

        if (D)
            Log.d(TAG, "***actionCamera() ret[" + ret + "]***");
        return ret;
    }

    /**
     * 位置情報に関するメッセージを処理します.
     * 
     * @param intent インテントです
     */
    private void actionLocation(Intent intent) {
        if (D)
            Log.d(TAG, "***actionLocation() start***");

        // Each of the three location messages refreshes the icon the same way, and unknown
        // messages are ignored, unlike in actionCamera.
        int message = intent.getIntExtra(LocationService.KEY_MESSAGE, -1);

        // 位置情報の状態変化
        switch (message) {
        case LocationService.MESSAGE_ON_VALID:
            updateLocationIcon();
            break;

        case LocationService.MESSAGE_ON_INVALID:
            updateLocationIcon();
            break;

        case LocationService.MESSAGE_ON_DISABLED:
            updateLocationIcon();
            break;

        default:
            break;
        }

        if (D)
            Log.d(TAG, "***actionLocation() end***");
    }

    /**
     * カメラステータスを適用します.
     * 
     * @return カメラステータスが有効の場合はtrueを返却します
     */
    private boolean applyCameraStatus() {
        if (D)
            Log.d(TAG, "***applyCameraStatus() start***");

        boolean ret = false;

        DataBundle status = serviceGetCameraStatus();
        DataBundle feature = serviceGetCameraFeature();

        // CamMode picks what happens: Monitor refreshes all overlays and returns true; the three
        // index modes open IndexActivity; any other value, or a missing one, ends the session and
        // finishes.
        final String camMode = status.getString("CamMode");
        if (null != camMode) {
            // Order matters: updateStatusIcon sets the base overlays first, and updateFooterButton
            // runs last using the current mIsOnSurfVisible.
            if ("Monitor".equals(camMode)) {

                // ステータスバー更新
                updateStatusIcon(status);

                // Pan Tilt Buttonの設定
                updatePanTiltButton(status);

                // Tracking Buttonの設定
                updateTrackingButton(status);

                // Light Buttonの設定
                updateLightButton(status, feature);

                // WakeUp Buttonの更新
                updateWakeupButton();

                // フッター
                updateFooterButton();
                ret = true;
            } else if ("VideoIndex".equals(camMode) ||
                    "StillImageIndex".equals(camMode) ||
                    "VideoIndexIframe".equals(camMode)) {
                // The monitor screen is not finished here, and false is returned, so the caller
                // skips monitor setup.
                startActivity(new Intent(getApplicationContext(), IndexActivity.class));
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            } else {
                // An unexpected mode marks the service for exit before finishing, as onBackPressed
                // does.
                serviceSetExit();
                finish();
            }

        } else {
            serviceSetExit();
            finish();
        }

        if (D)
            Log.d(TAG, "***applyCameraStatus() end***");

        return ret;
    }

    /**
     * Pan Tilt Buttonの設定
     */
    private void updatePanTiltButton(DataBundle status) {
        if (D)
            Log.d(TAG, "***updatePanTiltButton() start***");

        // A null status leaves the buttons unchanged.
        if (status == null) {
            if (D)
                Log.d(TAG, "***updatePanTiltButton() end***");

            return;
        }

        final boolean panExist = status.getBool("PanExist");
        final boolean tiltExist = status.getBool("TiltExist");

        // Both buttons of an axis share one visibility. Example: PanExist true with overlays
        // toggled off gives GONE for left and right; TiltExist false gives GONE for up and down
        // whatever the toggle.
        final int panVisibility = panExist && mIsOnSurfVisible ? View.VISIBLE : View.GONE;
        final int tiltVisibility = tiltExist && mIsOnSurfVisible ? View.VISIBLE : View.GONE;

        if (mBtPanLeft != null) {
            mBtPanLeft.setVisibility(panVisibility);
        }
        if (mBtPanRight != null) {
            mBtPanRight.setVisibility(panVisibility);
        }
        if (mBtTiltUp != null) {
            mBtTiltUp.setVisibility(tiltVisibility);
        }
        if (mBtTiltDown != null) {
            mBtTiltDown.setVisibility(tiltVisibility);
        }

        if (D)
            Log.d(TAG, "***updatePanTiltButton() end***");
    }

    /**
     * Tracking Buttonの設定
     */
    private void updateTrackingButton(DataBundle status) {
        if (D)
            Log.d(TAG, "***updateTrackingButton() start***");

        if (status == null) {
            if (D)
                Log.d(TAG, "***updateTrackingButton() end***");

            return;
        }

        String trackingStatus = status.getString("InTracking");
        boolean tracking = (trackingStatus != null && !"Disabled".equals(trackingStatus));
        if (mBtFaceTrack != null) {
            // Shown and enabled only when tracking is available and overlays are on. The icon
            // shows whether face tracking is active ("Face") or not.
            if (tracking && mIsOnSurfVisible) {
                mBtFaceTrack.setVisibility(View.VISIBLE);
                mBtFaceTrack.setEnabled(true);
                if ("Face".equals(trackingStatus)) {
                    mBtFaceTrack.setImageResource(0); // 画像をクリア
                    mBtFaceTrack.setImageResource(R.drawable.icon_tracking_on);
                } else {
                    mBtFaceTrack.setImageResource(0); // 画像をクリア
                    mBtFaceTrack.setImageResource(R.drawable.icon_tracking);
                }
            } else {
                // Hidden with INVISIBLE and also disabled, so a hidden button cannot send a
                // tracking toggle.
                mBtFaceTrack.setVisibility(View.INVISIBLE);
                mBtFaceTrack.setEnabled(false);
            }
        }

        if (D)
            Log.d(TAG, "***updateTrackingButton() end***");
    }

    /**
     * Light Buttonの設定
     */
    private void updateLightButton(DataBundle status, DataBundle feature) {
        if (D)
            Log.d(TAG, "***updateLightButton() start***");

        // The do/while(false) block lets a null status or feature break out to the closing log
        // without changing any light view.
        do {

            if (status == null) {
                if (D)
                    Log.d(TAG, "***updateLightButton() end(failed)***");
                break;
            }
            if (feature == null) {
                if (D)
                    Log.d(TAG, "***updateLightButton() end(failed)***");
                break;
            }

            boolean supportLight = feature.getBool("LightExist");
            boolean mannerMode = status.getBool("IsMannerMode");
            String lightStatus = status.getString("Light");

            // The light button appears only when the feature exists, manner mode is off and
            // overlays are on; otherwise it is hidden and the popup closed.
            if (supportLight && !mannerMode && mIsOnSurfVisible) {
                if (lightButton != null) {
                    lightButton.setImageResource(0);
                    // For a Light value other than OFF, AUTO or ON, getLightStatusIcon returns 0,
                    // the same id used just before to clear the image.
                    lightButton.setImageResource(getLightStatusIcon(lightStatus));
                    lightButton.setVisibility(View.VISIBLE);
                }
                if (lightControlArea != null) {
                    lightControlArea.setIndicator(lightStatus);
                }
            } else {
                if (lightButton != null) {
                    lightButton.setVisibility(View.INVISIBLE);
                }
                if (lightControlArea != null) {
                    lightControlArea.setVisible(false);
                }
            }

        } while (false);

        if (D)
            Log.d(TAG, "***updateLightButton() end***");
    }

    /**
     * WakeUp Buttonの設定
     */
    private void updateWakeupButton() {
        if (D)
            Log.d(TAG, "***updateWakeupButton() start***");

        if (wakeupButton != null) {
            // Shown only when the camera reports a sleeping image sensor and the monitoring
            // preference is on, since a tap would otherwise request nothing.
            boolean sleepImageSensor = serviceGetCameraStatus().getBool(
                    "IsSleepImageSensor");
            if (sleepImageSensor && isMonitorOn()) {
                wakeupButton.setVisibility(View.VISIBLE);
            } else {
                wakeupButton.setVisibility(View.GONE);
            }
        }

        if (D)
            Log.d(TAG, "***updateWakeupButton() end***");
    }

    /**
     * フッター
     */
    private void updateFooterButton() {
        if (D)
            Log.d(TAG, "***updateFooterButton() start***");

        if (footrView != null) {
            DataBundle camFeature = serviceGetCameraFeature();

            // The footer buttons need a non-C2R camera with WiFiDirect. Example: such a camera in
            // portrait shows them; in landscape it shows them only while overlays are toggled on;
            // a C2R camera never does.
            boolean isSupportedMode = !CameraVersion.getInstance().isC2R() 
                    && camFeature.getBool("WiFiDirect");

            boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            if (isSupportedMode && (!isLand || mIsOnSurfVisible)) {
                footrView.setButtonsVisibility(View.VISIBLE);

            } else {
                footrView.setButtonsVisibility(View.INVISIBLE);

            }
        }

        if (D)
            Log.d(TAG, "***updateFooterButton() end***");
    }

    /**
     * Light icon取得
     * 
     * @param light
     * @return
     */
    private int getLightStatusIcon(String light) {

        int ret = 0;

        // Matching is exact and case-sensitive; null or any other value gives 0.
        if ("OFF".equals(light)) {
            ret = R.drawable.icon_light_off;
        } else if ("AUTO".equals(light)) {
            ret = R.drawable.icon_light_auto;
        } else if ("ON".equals(light)) {
            ret = R.drawable.icon_light_on;
        }

        return ret;
    }

    /**
     * モニタリングを開始します.
     * 
     * @param intent
     */
    private void monitorOnStart(Intent intent) {
        if (D)
            Log.d(TAG, "***monitorOnStart() start***");

        // Either extra may be absent, in which case null is passed to the viewer.
        mjpegPath = intent.getStringExtra(MainService.KEY_MONITOR_MJPEG);
        audioPath = intent.getStringExtra(MainService.KEY_MONITOR_LPCM);

        // A successful start clears the error state and the retry count, so ERROR_RETRY_MAX counts
        // consecutive failures.
        errorRetryFlag = false;
        monitorRetryCount = 0;
        mjpegViewer.start(mjpegPath, audioPath, true);

        if (D)
            Log.d(TAG, "***monitorOnStart() end***");
    }

    /**
     * モニタリングを終了します.
     */
    private void monitorOnStop() {
        if (D)
            Log.d(TAG, "***monitorOnStop() start***");

        // モニタリング停止
        mjpegViewer.stop();

        // Only C2R cameras restart after errors. Example: after an error, each stop with the count
        // below 10 increments it and asks the service to start again; the stop arriving at count
        // 10 clears errorRetryFlag and gives up.
        if (CameraVersion.getInstance().isC2R()) {

            if (errorRetryFlag) {
                if (ERROR_RETRY_MAX > monitorRetryCount) {
                    monitorRetryCount = monitorRetryCount + 1;

                    boolean ret = serviceStartMonitor();
                    if (D) {
                        Log.d(TAG, "***monitorOnStop error retry() start ***" + monitorRetryCount);
                        Log.d(TAG, "***monitorOnStop error retry() start ***" + ret);
                    }

                } else {
                    // Giving up leaves the count at its maximum until the next successful start or
                    // onClickMonitorStart resets the flag.
                    errorRetryFlag = false;
                }
            }
        } else if (serviceGetCameraStatus().getBool("IsSleepImageSensor")) {

            // Wakeupボタンを表示
            if ((wakeupButton != null) && (isWakeupButtonVisible)) {
                // On other cameras, a sleeping sensor shows the wakeup button unless an index
                // transition has suppressed it through isWakeupButtonVisible.
                wakeupButton.setVisibility(View.VISIBLE);
            }
        }

        if (D)
            Log.d(TAG, "***monitorOnStop() end***");
    }

    /**
     * INDEXボタンをクリックしてIndexActivityへ遷移する時の処理を行う
     * 
     * @param inTransition 遷移元フラグ
     */
    private void inTransitionToIndex(boolean inTransition) {
        if (D)
            Log.d(TAG, "***inTransitionToIndex() start***" + inTransition);

        // プログレス表示/非表示
        int progressVisibility = inTransition ? View.VISIBLE : View.GONE;
        // A single flag drives both directions: true shows progress and disables every control,
        // false hides progress and re-enables them.
        if (monitor_progress != null) {
            monitor_progress.setVisibility(progressVisibility);
        }

        // 操作無効/有効
        boolean enabled = inTransition ? false : true;
        if (statusView != null) {
            statusView.setEnabled(enabled);
        }
        if (recView != null) {
            recView.setEnabled(enabled);
        }
        if (zoomView != null) {
            zoomView.setEnabled(enabled);
        }
        if (camControllView != null) {
            camControllView.setEnabled(enabled);
        }
        if (lightButton != null) {
            lightButton.setEnabled(enabled);
        }
        if (lightControlArea != null) {
            lightControlArea.setEnabled(enabled);
        }
        if (mBtPanLeft != null) {
            mBtPanLeft.setEnabled(enabled);
        }
        if (mBtPanRight != null) {
            mBtPanRight.setEnabled(enabled);
        }
        if (mBtTiltUp != null) {
            mBtTiltUp.setEnabled(enabled);
        }
        if (mBtTiltDown != null) {
            mBtTiltDown.setEnabled(enabled);
        }
        if (mBtFaceTrack != null) {
            mBtFaceTrack.setEnabled(enabled);
        }
        if (footrView != null) {
            footrView.setEnabled(enabled);
        }
        if (wakeupButton != null) {
            wakeupButton.setEnabled(enabled);
        }
        // Also blocks monitorOnStop from revealing the wakeup button while the index screen is
        // loading.
        isWakeupButtonVisible = enabled;

        if (D)
            Log.d(TAG, "***inTransitionToIndex() end***");
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // ダイアログ
    // ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 位置情報に関するエラーメッセージ表示ダイアログを取得します.
     * 
     * @return ダイアログインスタンス
     */
    private Dialog getDialogErrorOfLocation() {
        if (D)
            Log.d(TAG, "***getDialogErrorOfLocation() start***");

        // Not cancelable, so the only way out is the positive button, which tells the service to
        // clear its location error.
        Dialog ret = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.SS54)
                .setPositiveButton(R.string.SS16, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (D)
                            Log.d(TAG, "***onClick() start***");
                        serviceClearErrorOfLocation();
                        if (D)
                            Log.d(TAG, "***onClick() end***");
                    }
                })
                .create();

        if (D)
            Log.d(TAG, "***getDialogErrorOfLocation() end***");

        return ret;
    }

    /**
     * リモコンコールバック実装クラスです.
     */
    private class RemoconCallbackImpl implements Remocon.Callback {

        @Override
        public void onResponsed(String remoCode, boolean success) {
            if (D) {
                Log.d(TAG, "***onResponsed() start***");
            }
            if (D) {
                Log.d(TAG, "***remoCode=" + remoCode + ",success=" + success + "***");
            }

            // Only a failed video-index mode command re-enables the screen. On success the
            // controls stay disabled until applyCameraStatus sees an index mode and opens
            // IndexActivity.
            if (remoCode != null && remoCode.equals(getString(R.string.remocon_code_mode_video_index)) && !success) {
                // The view changes are posted to mHandler rather than made directly in the
                // callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        inTransitionToIndex(false);
                    }
                });
            }

            if (D) {
                Log.d(TAG, "***onResponsed() end***");
            }
        }

    }

    /**
     * mjpegviewのコールバック実装
     */
    private class MJpegViewerCallbackImpl implements MJpegViewer.Callback {

        @Override
        public void onError() {
            // The flag is set before the stop request, so the monitorOnStop triggered by the stop
            // broadcast takes the retry path on C2R cameras.
            errorRetryFlag = true;
            serviceStopMonitor();
        }
    }

    /**
     * パンチルトボタンのタッチリスナーです.
     */
    private class OnPTButtonTouchListener implements View.OnTouchListener {
        /**
         * Direction codes given to the constructor; any other value starts no movement but still
         * stops on release.
         */
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
        public static final int UP = 3;
        public static final int DOWN = 4;

        private final int direction;

        public OnPTButtonTouchListener(final int direction) {
            this.direction = direction;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Returns false for every event, so the button's own touch handling still runs after
            // each pan/tilt command.
            boolean ret = false;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (direction == LEFT) {
                    mPtCtrl.startPanLeft();
                } else if (direction == RIGHT) {
                    mPtCtrl.startPanRight();
                } else if (direction == UP) {
                    mPtCtrl.startTiltUp();
                } else if (direction == DOWN) {
                    mPtCtrl.startTiltDown();
                }
                break;
            // Release and cancel both stop both axes, so a gesture interrupted by the system does
            // not leave the camera moving.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPtCtrl.stopPanTilt();
                break;
            default:
                break;
            }
            return ret;
        }
    }

    /**
     * パンチルト位置を監視するリスナーの実装クラスです.
     */
    private class OnPTPositionChangedListener implements PTController.OnPTPositionUpdateListener {

        @Override
        public void onUpdate(boolean panValid, final int panPosition, boolean tiltValid,
                final int tiltPosition) {
            // Reposted to mHandler so the status view is updated and the fields are written on the
            // handler's thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Whether an angle is kept depends on PanExist and TiltExist in the current
                    // camera status, not on the valid flags passed in.
                    final DataBundle status = serviceGetCameraStatus();
                    if (status.getBool("PanExist")) {
                        if (statusView != null) {
                            statusView.setPanAngle(panPosition);
                        }
                        // Stored so onResume and onSaveInstanceState can restore the last reported
                        // angle.
                        mLastPanPosition = panPosition;
                    }
                    if (status.getBool("TiltExist")) {
                        if (statusView != null) {
                            statusView.setTiltAngle(tiltPosition);
                        }
                        mLastTiltPosition = tiltPosition;
                    }
                }
            });
        }
    }
}
