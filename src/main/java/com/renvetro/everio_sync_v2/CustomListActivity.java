/*
 * Base list screen that keeps a binding to CameraService1 while it is in the foreground and
 * forwards calls to it through an IBindMainService binder. onResume applies the saved background
 * choice, binds the service and applies the keep-screen setting; onPause unbinds, drops the binder
 * and unregisters the receiver. Connection, disconnection and broadcast callbacks are reposted to
 * the main-thread handler, so subclasses get actionServiceConnected, actionServiceDisconnected and
 * actionBroadcastReceived as separate looper messages. The binder field is shared by those
 * callbacks and the service* wrappers through synchronized accessors. Each wrapper reads it once
 * and returns a fallback value when it is null or the remote call throws; serviceStop first posts
 * itself to the handler.
 */
package com.renvetro.everio_sync_v2;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.preference.IgnoreSleepPreference;

/**
 * Subclasses supply the layout through getContentViewId and an optional background view through
 * getBackgroundView, and they react to the service through the two abstract hooks.
 */
public abstract class CustomListActivity extends ListActivity
{
    private static final boolean D = false;
    private static final String TAG = "EVERIO CustomListActivity";

    /**
     * One instance is used for both bindService and unbindService, because unbinding needs the
     * same ServiceConnection object that was bound.
     */
    private final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl();
    /**
     * One receiver instance is used so that unregisterReceiver in onPause matches whatever
     * registerBroadcastReceiver registered.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiverImpl();
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted here
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Stays null until onServiceConnected stores a binder, and is null again after onPause or a
     * disconnect; only the synchronized accessors touch it.
     */
    private IBindMainService serviceBinder;
    private View backgroundView;
    private TextView titleText;
    private ImageView titleImage;
    private ProgressBar titleProgress;
    private boolean isPortrait;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getResources().getConfiguration();
        // Must come before setContentView, because Android rejects window feature requests after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContentViewId());

        // Each title helper checks its view for null first, so these calls do nothing while the
        // views are unset.
        titleText = null;
        titleImage = null;
        titleProgress = null;

        isPortrait = false;
        // May be null; onResume checks for null before setting the background.
        backgroundView = getBackgroundView();
        // Until onServiceConnected runs, every service* wrapper sees null and returns its fallback
        // value.
        serviceBinder = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The stored background index is read again on each resume, so a choice changed on another
        // screen shows on return.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (preferences != null)
        {
            // A missing key yields BG_RES.DEFAULT, and a stored value below 0 or at or above
            // BG_RES.LENGTH is also replaced by the default. For example, with LENGTH 3 a stored 5
            // becomes DEFAULT, which keeps the IDS_PORTRAIT index in range.
            int id = preferences.getInt(getString(R.string.KEY_PREF_BACKGROUND), BG_RES.DEFAULT);
            if ((id < 0) || (id >= BG_RES.LENGTH))
            {
                id = BG_RES.DEFAULT;
            }
            if (backgroundView != null)
            {
                // Only the portrait table is used here, whatever the orientation.
                backgroundView.setBackgroundResource(BG_RES.IDS_PORTRAIT[id]);
            }
        }

        try
        {
            // Binding here and unbinding in onPause ties the connection to the foreground.
            // BIND_AUTO_CREATE starts the service if it is not running. If the bind throws, the
            // exception is swallowed, no connection callback follows and the wrappers keep
            // returning fallbacks.
            bindService(new Intent(getApplicationContext(), CameraService1.class), serviceConnection, BIND_AUTO_CREATE);
        }
        catch (final Exception e)
        {
        }

        IgnoreSleepPreference.setKeepScreen(this);
    }

    @Override
    public void onPause()
    {
        try
        {
            // unbindService throws IllegalArgumentException when nothing is bound, for example
            // after a failed bind, so the exception is swallowed.
            unbindService(serviceConnection);
        }
        catch (final Exception e)
        {
        }
        // Android calls no onServiceDisconnected for an unbind, so later calls find no binder.
        clearServiceBinder();

        try
        {
            // This throws when the subclass never called registerBroadcastReceiver during this
            // resume, which is why the exception is ignored.
            unregisterReceiver(receiver);
        }
        catch (final Exception e)
        {
        }

        System.gc();
        super.onPause();
    }

    /**
     * Work posted through this handler is queued behind the connection and broadcast hooks already
     * posted.
     */
    protected Handler getHandler()
    {
        return handler;
    }

    protected void setTitleText(final String s)
    {
        if (titleText != null)
        {
            titleText.setText(s);
        }
    }

    protected void setTitleText(final int id)
    {
        if (titleText != null)
        {
            titleText.setText(id);
        }
    }

    protected void setTitleImage(final int resid)
    {
        if (titleImage != null)
        {
            titleImage.setImageResource(resid);
            titleImage.setVisibility(View.VISIBLE);
        }
    }

    protected void clearTitleImage()
    {
        if (titleImage != null)
        {
            titleImage.setVisibility(View.GONE);
        }
    }

    protected void setTitleProgress()
    {
        if (titleProgress != null)
        {
            titleProgress.setVisibility(View.VISIBLE);
        }
    }

    protected void clearTitleProgress()
    {
        if (titleProgress != null)
        {
            titleProgress.setVisibility(View.GONE);
        }
    }

    /**
     * onPause unregisters the receiver, so a subclass must register again after each resume, for
     * example from actionServiceConnected.
     */
    protected void registerBroadcastReceiver(IntentFilter filter)
    {
        try
        {
            registerReceiver(receiver, filter);
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * onPause does not cancel this Runnable. If the screen is paused before it fires, the hook
     * still runs, and the wrappers then see a null binder and return fallbacks.
     */
    protected void callActionServiceConnectedDelayed(final int millis)
    {
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                actionServiceConnected();
            }
        }, millis);
    }

    /**
     * Neither callback acts directly. Each posts its work to the handler, so the hooks run as
     * their own main-looper messages.
     */
    private class ServiceConnectionImpl
            implements ServiceConnection
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The parameter is copied into a final local so the anonymous Runnable can capture it.
            final IBinder binder = service;
            handler.post(new Runnable()
            {
                public void run()
                {
                    // A null binder closes the screen instead of leaving it running without a
                    // service.
                    if (binder != null)
                    {
                        // The binder is stored before the hook runs, so wrapper calls made inside
                        // actionServiceConnected reach the service.
                        setServiceBinder(IBindMainService.Stub.asInterface(binder));
                        actionServiceConnected();
                    }
                    else
                    {
                        finish();
                    }
                }
            });
        }

        public void onServiceDisconnected(ComponentName className)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The hook runs while the old binder is still set. Wrapper calls made inside
                    // it still go to that binder, and any exception they raise is swallowed.
                    actionServiceDisconnected();
                    clearServiceBinder();
                }
            });
        }
    }

    private class BroadcastReceiverImpl
            extends BroadcastReceiver
    {
        /**
         * The intent is a final parameter so the posted Runnable can hand it to
         * actionBroadcastReceived on the UI thread.
         */
        public void onReceive(Context context, final Intent intent)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    actionBroadcastReceived(intent);
                }
            });
        }
    }

    /**
     * The default does nothing; subclasses that register for broadcasts override it.
     */
    protected void actionBroadcastReceived(final Intent intent)
    {
    }

    protected abstract void actionServiceConnected();

    protected abstract void actionServiceDisconnected();

    protected abstract int getContentViewId();

    protected abstract View getBackgroundView();

    /**
     * All three accessors lock on the activity, so a binder written by one thread is seen by
     * wrappers called from another.
     */
    private synchronized void setServiceBinder(IBindMainService service)
    {
        serviceBinder = service;
    }

    private synchronized void clearServiceBinder()
    {
        serviceBinder = null;
    }

    private synchronized IBindMainService getServiceBinder()
    {
        return serviceBinder;
    }

    /**
     * Returns -1 when there is no binder or when the remote call throws, so callers cannot tell
     * those two cases from a real state of -1.
     */
    protected int serviceGetState()
    {
        int ret = -1;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.getState();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    /**
     * The void wrappers, like this one, silently do nothing when the binder is missing or the call
     * fails.
     */
    protected void serviceSetEulaOk()
    {
        final IBindMainService s = getServiceBinder();

        if (s != null)
        {
            try
            {
                s.setEulaOk();
            }
            catch (final Exception e)
            {
            }
        }
    }

    protected void serviceConnectionCleanup()
    {
        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                s.cleanup();
            }
            catch (final Exception e)
            {
            }
        }
    }

    protected void serviceSetExit()
    {
        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                s.setExit();
            }
            catch (final Exception e)
            {
            }
        }
    }

    /**
     * The no-argument overload starts a camera search, while the URL overload starts connecting to
     * the given host. Both return false when there is no binder or when the call fails.
     */
    protected boolean serviceStartApplication()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.startSearchingCam();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceStartApplication(final String url)
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.startConnectingHost(url);
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceSetUrl(final String url)
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.setUrl(url);
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceSetAuth(final String id, final String pw)
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.setAuth(id, pw);
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected ConnectInfo serviceGetConnectInfo()
    {
        ConnectInfo ret = null;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.getConnectInfo();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected DataBundle serviceGetCameraStatus()
    {
        DataBundle ret = null;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.getCameraStatus();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected DataBundle serviceGetCameraFeature()
    {
        DataBundle ret = null;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.getCameraFeature();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    /**
     * The four arrays are passed on unchanged, with no length or null checks here, so matching
     * lengths are the caller's concern.
     */
    protected boolean serviceStartDownload(final int[] index, final int[] startPoint, final int[] duration, final int[] filetypes)
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.startDownload(index, startPoint, duration, filetypes);
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceStopDownload()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.stopDownload();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceClearDownloadFinished()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.clearDownloadFinished();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceSetDownloadFinished()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.setDownloadFinished();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceClearDownloadError()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.clearDownloadError();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceClearDownloadErrorSize()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.clearDownloadErrorSize();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    /**
     * The fallback is -1 here, whereas the two file-count wrappers below fall back to 0.
     */
    protected int serviceGetDownloadState()
    {
        int ret = -1;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.getDownloadState();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected String serviceGetDownloadUri()
    {
        String ret = null;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.getDownloadUri();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    /**
     * Falls back to 0, the same as serviceGetCurrentCountOfDownloadFiles. With no binder, a check
     * of total against current count compares 0 with 0.
     */
    protected int serviceGetNumOfDownloadFiles()
    {
        int ret = 0;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.getNumOfDownloadFiles();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected int serviceGetCurrentCountOfDownloadFiles()
    {
        int ret = 0;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.getCurrentCountOfDownloadFiles();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceIsLocationValid()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.isLocationValid();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    /**
     * Forwards to clearLocationForceOff on the binder; serviceIsErrorOfLocation likewise reads
     * isLocationForceOff.
     */
    protected boolean serviceClearErrorOfLocation()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.clearLocationForceOff();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceIsErrorOfLocation()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.isLocationForceOff();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    protected boolean serviceStartMonitor()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.startMonitor();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;

    }

    protected boolean serviceStopMonitor()
    {
        boolean ret = false;

        final IBindMainService s = getServiceBinder();
        if (s != null)
        {
            try
            {
                ret = s.stopMonitor();
            }
            catch (final Exception e)
            {
            }
        }

        return ret;
    }

    /**
     * Unlike the other wrappers, the call is posted, so the binder is read when the Runnable runs.
     * If onPause has cleared it by then, nothing is sent.
     */
    protected void serviceStop()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                final IBindMainService s = getServiceBinder();
                if (s != null)
                {
                    try
                    {
                        s.stop();
                    }
                    catch (final Exception e)
                    {
                    }
                }
            }
        });
    }
}
