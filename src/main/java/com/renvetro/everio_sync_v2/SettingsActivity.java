/*
 * Preference screen built from R.xml.settings under a custom title bar; it enables or disables
 * entries according to what the connected camera reports. It binds to CameraService1 in onResume
 * and unbinds in onPause. ServiceConnectionImpl stores the binder and posts actionServiceConnected
 * to the main-thread Handler, where the enable logic runs. Entries change only when the service
 * state equals MainService.State.ESTABLISHED, and each step is guarded against a missing
 * preference or a failing service call. A change of the location interval is forwarded to the
 * service through the same Handler.
 */
package com.renvetro.everio_sync_v2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.location.LocationModule;
import com.renvetro.everio_sync_v2.platform.preference.BackgroundPreference;
import com.renvetro.everio_sync_v2.platform.preference.IgnoreSleepPreference;
import com.renvetro.everio_sync_v2.platform.preference.LocationIntervalPreference;

/**
 * 設定画面．
 * 端末設定の内容に応じて， 画面表示を切り替える．
 */
public class SettingsActivity extends PreferenceActivity {
    private static final boolean D = false;
    private static final String TAG = "EVERIO SettingsActivity";

    /**
     * One instance serves both bindService and unbindService, which must receive the same
     * connection object.
     */
    protected final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl();
    /**
     * Built with the activity on the main thread, so every posted Runnable runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Null before the first connection and after a disconnect; each use checks for null first.
     */
    private IBindMainService serviceBinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, hence before
        // super.onCreate; setFeatureInt then installs the custom_title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        addPreferencesFromResource(R.xml.settings);

        // タイトル変更．
        TextView text = (TextView) findViewById(R.id.custom_title_text);
        if (text != null) {
            text.setText(R.string.SS14);
        }

        BackgroundPreference p = (BackgroundPreference) findPreference(getText(R.string.KEY_PREF_BACKGROUND));
        if (p != null) {
            p.setCallback(new BackgroundCallbackImpl());
        }
    }

    @Override
    public void onResume() {
        // A failed bind is ignored, and the preferences keep their current enabled states.
        try {
            bindService(new Intent(getApplicationContext(), CameraService1.class),
                    serviceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            // NOP
        }

        // スリープ無効処理を実行
        IgnoreSleepPreference.setKeepScreen(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            // unbindService throws when the connection is not bound, for example after a failed
            // bind, hence the catch.
            unbindService(serviceConnection);
        } catch (Exception e) {
            // NOP
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns false when no binder is held or the remote call throws; otherwise returns the
     * service's answer.
     */
    private boolean serviceSetLocationSwitchChanged() {
        boolean ret = false;

        if (serviceBinder != null) {
            try {
                ret = serviceBinder.setLocationSwitchChanged();
            } catch (Exception e) {
                // NOP
            }
        }

        return ret;
    }

    protected void actionServiceConnected() {
        // Defaults used when the binder is null or either call throws; modelSpt false skips the
        // location step.
        int serviceState = -1;
        boolean modelSpt = false;

        if (serviceBinder != null) {
            try {
                serviceState = serviceBinder.getState();
                modelSpt = serviceBinder.getCameraFeature().getBool("WiFiDirect");
            } catch (Exception e) {
                // NOP
            }
        }

        if (MainService.State.ESTABLISHED == serviceState) {
            try {
                LocationIntervalPreference locPref = (LocationIntervalPreference)
                        findPreference(getText(R.string.KEY_PREF_LOC_PERIOD));
                // Without the WiFiDirect feature, the interval preference keeps whatever enabled
                // state it already had.
                if (modelSpt) {
                    LocationModule locMod = new LocationModule(
                            getApplicationContext(), handler);
                    // Enabled with a change callback only when the location module reports
                    // enabled. A null locPref throws inside this try and is caught below.
                    if (locMod != null &&
                            locMod.isEnabled()) {
                        locPref.setEnabled(true);
                        locPref.setCallback(new LocPrefIntervalCallbackImpl());
                    } else {
                        locPref.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                // Nothing
            }

            // パン・チルトスピード変更ができるか(実機に依存)
            if (serviceBinder != null) {
                try {
                    // PanExist and TiltExist set the two speed entries independently; if the
                    // status call throws, neither changes.
                    DataBundle camStatus = serviceBinder.getCameraStatus();

                    Preference pref = findPreference(getText(R.string.KEY_PREF_PAN_SPEED));
                    if (pref != null) {
                        pref.setEnabled(camStatus.getBool("PanExist"));
                    }

                    pref = findPreference(getText(R.string.KEY_PREF_TILT_SPEED));
                    if (pref != null) {
                        pref.setEnabled(camStatus.getBool("TiltExist"));
                    }
                } catch (Exception e) {
                    // NOP
                }
            }

            // 転送解像度の設定はC3Rのみ有効
            CameraVersion camVer = CameraVersion.getInstance();
            // Transfer resolution is enabled exactly when isC3R() is true.
            Preference pref = findPreference(getText(R.string.KEY_PREF_TRANS_RESO));
            if (pref != null) {
                pref.setEnabled(camVer.isC3R());
            }

            // プリファレンスのScore有効無効の設定。
            pref = findPreference(getText(R.string.KEY_PREF_SCORING));
            // Scoring is the reverse case: enabled unless isC2R() is true.
            if (pref != null) {
                // C2R以外の場合に有効にする
                if (!camVer.isC2R()) {
                    pref.setEnabled(true);
                }
                else {
                    pref.setEnabled(false);
                }
            }
        }
    }

    protected void actionServiceDisconnected() {
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is wrapped as the AIDL interface, and actionServiceConnected is posted
            // rather than called, so it runs after this callback returns.
            serviceBinder = IBindMainService.Stub.asInterface(binder);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    actionServiceConnected();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder first makes every later service call return its default.
            serviceBinder = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    actionServiceDisconnected();
                }
            });
        }
    }

    private class LocPrefIntervalCallbackImpl
    implements LocationIntervalPreference.Callback {
        @Override
        public void onLocationIntervalChanged(int interval) {
            // Only the fact of a change reaches the service; the new interval value is not passed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Service通知
                    serviceSetLocationSwitchChanged();
                }
            });
        }
    };

    private class BackgroundCallbackImpl
    implements BackgroundPreference.Callback {
        @Override
        public void onChanged() {
        }
    };
}
