/*
 * Download progress screen driven by the service helpers it inherits from CustomActivity. When the
 * service connects it registers for DownloadService and CameraService1 broadcasts. Then, depending
 * on connection and download state, it shows an error dialog, starts the download described by the
 * launching intent's arrays, moves on to PreviewActivity, or closes. Later broadcasts update the
 * state text, percent text, progress bar and file counter, move to preview on completion, open
 * error dialogs, or close the screen on camera errors. Back and Cancel open a confirm dialog whose
 * OK asks the service to stop; the screen closes once the stopped message arrives.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class DownloadActivity
        extends CustomActivity
{
    private static final boolean D = false;
    private static final String TAG = "EVERIO DownloadActivity";

    /**
     * The extra keys are prefixed with the class name so they cannot clash with other extras in
     * the launching intent.
     */
    public static final String BASE                    = DownloadActivity.class.getName();
    public static final String KEY_NUM_OF_TRANSFERFILES = BASE + ".key_num_of_transferfiles";
    public static final String KEY_INDEX_LIST          = BASE + ".key_indeed";
    public static final String KEY_FILETYPE_LIST       = BASE + ".key_filetypes";
    public static final String KEY_START_POINT_LIST    = BASE + ".key_start_points";
    public static final String KEY_DURATION_LIST       = BASE + ".key_durations";

    /**
     * Ids for the showDialog/onCreateDialog pair. The dialog for each id is built once, while
     * onPrepareDialog runs every time it is shown.
     */
    private interface DialogId
    {
        int CANCEL     = 1;
        int ERROR      = 2;
        int ERROR_SIZE = 3;
    }


    private final Handler        handler         = new Handler();
    /**
     * Filled in onCreate and registered again on every service connection.
     */
    private final IntentFilter   filter          = new IntentFilter();
    /**
     * Formats a fraction from 0 to 1 as a percent in the current locale; for example, 0.25 shows
     * as 25%.
     */
    private final NumberFormat   numberFormat    = NumberFormat.getPercentInstance();

    private TextView       stateTextView;
    private TextView       progressTextView;
    private ProgressBar    progressBar;
    private TextView       tvFileNum;


    @Override
    public int getContentViewId()
    {
        return R.layout.download;
    }

    @Override
    public View getBackgroundView()
    {
        // No background view, so there is no background to set for this screen.
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        clearTitleImage();
        stateTextView       = (TextView)findViewById(R.id.download_text_state);
        if (stateTextView != null)
        {
            stateTextView.setText(R.string.SS50);
        }
        progressTextView  = (TextView)findViewById(R.id.download_text_progress);
        if (progressTextView != null)
        {
            progressTextView.setText(numberFormat.format(0.0));
        }
        progressBar       = (ProgressBar)findViewById(R.id.download_view_progress);
        if (progressBar != null)
        {
            // The bar starts at 0 of 100 until the first progress broadcast supplies its own
            // maximum.
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }

        tvFileNum         = (TextView)findViewById(R.id.download_text_multi);
        if (tvFileNum != null)
        {
            tvFileNum.setVisibility(View.VISIBLE);
            // The counter is visible but empty; it is filled only when more than one file is
            // transferred.
            tvFileNum.setText(null);
        }

        // Both actions share one filter, so a single receiver gets both progress and camera
        // messages.
        filter.addAction(DownloadService.ACTION_DOWNLOAD);
        filter.addAction(CameraService1.ACTION);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(final int id)
    {
        Dialog ret = null;

        switch (id)
        {
        case DialogId.CANCEL:
            ret = getDialogCancel();
            break;

        case DialogId.ERROR:
            ret = getDialogError();
            break;

        case DialogId.ERROR_SIZE:
            ret = getDialogErrorSize();
            break;

        default:
            break;
        }

        return ret;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Stays null for the cancel dialog, so the delayed Runnable below has nothing to enable.
        Button btn = null;

        // error dialogs keep their OK button disabled for a short while
        switch (id)
        {
        case DialogId.ERROR:
        case DialogId.ERROR_SIZE:
            if (dialog instanceof AlertDialog)
            {
                btn = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null)
                {
                    btn.setEnabled(false);
                }
            }
            break;

        default:
            break;
        }
        
        final Button button = btn;
        // Posted on every prepare, whatever the dialog id. After 5100 ms it re-enables the error
        // dialog's OK button, if one was found.
        handler.postDelayed(new Runnable(){
            public void run(){
                if (button != null)
                {
                    button.setEnabled(true);
                }
            }
        }, 5100L);
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves directly; it goes through the cancel confirmation.
        onClickCancel(null);
    }

    public void onClickCancel(View v)
    {
        showDialog(DialogId.CANCEL);
    }

    @Override
    protected void actionServiceConnected()
    {
        // registration
        registerBroadcastReceiver(filter);

        // check
        switch (serviceGetState())
        {
        // Only an established connection goes further. Any other state value, including a failure
        // result, closes the screen in the default branch.
        case MainService.State.ESTABLISHED:
            switch (serviceGetDownloadState())
            {
            case MainService.DownloadState.ERROR:
                actionError();
                break;
            case MainService.DownloadState.ERROR_SIZE:
                actionErrorSize();
                break;
            // In the idle state nothing has started yet, so the download is started from the
            // intent extras, but only when the index list is non-empty. The other arrays are
            // passed as they are, even if null.
            case MainService.DownloadState.IDLE:
                final Intent intent = getIntent();
                final int numOfTransfers     = intent.getIntExtra(KEY_NUM_OF_TRANSFERFILES, 0);
                final int[] indexes    = intent.getIntArrayExtra(KEY_INDEX_LIST);
                final int[] startPoint = intent.getIntArrayExtra(KEY_START_POINT_LIST);
                final int[] duration   = intent.getIntArrayExtra(KEY_DURATION_LIST);
                final int[] filetypes    = intent.getIntArrayExtra(KEY_FILETYPE_LIST);
                if (indexes != null && 0 < indexes.length)
                {
                    serviceStartDownload(indexes, startPoint, duration, filetypes);
                }
                if (tvFileNum != null && 1 < numOfTransfers)
                {
                    // For example, three files show "1/3", while a single file leaves the counter
                    // empty.
                    tvFileNum.setText("1/" + numOfTransfers);
                }
                
                break;
                
            case MainService.DownloadState.COMPLETED:
                {
                    // Coming back after completion, the screen moves to preview only when the
                    // current count has reached the total. For example, 3 of 3 opens preview,
                    // while 2 of 3 keeps waiting for broadcasts.
                    final int calcDownloadFiles = serviceGetCurrentCountOfDownloadFiles();
                    final int numOfDownloadFiles = serviceGetNumOfDownloadFiles();

                    if (numOfDownloadFiles <= calcDownloadFiles)
                    {
                        actionCompleted();
                    }
                }
                break;
                
            // The finished flag is cleared before closing, so the next visit does not find the old
            // state.
            case MainService.DownloadState.FINISHED:
                serviceClearDownloadFinished();
                finish();
                break;
                
            // Other download states, such as a transfer still running, leave the screen waiting
            // for progress broadcasts.
            default:
                break;
            }
            break;

        default:
            finish();
            break;
        }
    }

    @Override
    public void actionServiceDisconnected()
    {
    }


    @Override
    public void actionBroadcastReceived(final Intent intent)
    {
        super.actionBroadcastReceived(intent);

        String action = null;
        if (intent != null)
        {
            action = intent.getAction();
        }

        if (action != null)
        {
            if (DownloadService.ACTION_DOWNLOAD.equals(action))
            {
                // A missing message yields -1, which matches no case and is ignored.
                final int message = intent.getIntExtra(DownloadService.KEY_MESSAGE, -1);

                switch (message)
                {
                case DownloadService.MESSAGE_ON_PREPARE:
                    actionPrepare(intent);
                    break;

                case DownloadService.MESSAGE_ON_DOWNLOAD:
                    actionDownload(intent);
                    break;

                // Same count check as on connect: a completion message for one file out of several
                // does not leave the screen.
                case DownloadService.MESSAGE_ON_COMPLETED:
                    {
                        final int calcDownloadFiles = serviceGetCurrentCountOfDownloadFiles();
                        final int numOfDownloadFiles = serviceGetNumOfDownloadFiles();

                        if (numOfDownloadFiles <= calcDownloadFiles)
                        {
                            actionCompleted();
                        }
                    }
                    break;
                    
                case DownloadService.MESSAGE_ERROR_SIZE:
                    actionErrorSize();
                    break;
                    
                case DownloadService.MESSAGE_ERROR:
                    actionError();
                    break;

                default:
                    break;
                }
            }
            else if (CameraService1.ACTION.equals(action))
            {
                final int message = intent.getIntExtra(CameraService1.KEY_MESSAGE, -1);

                switch (message)
                {
                // Each camera error closes the screen without showing a dialog.
                case MainService.MESSAGE_CAMERA_ERROR_DISCONNECT:
                    finish();
                    break;

                case MainService.MESSAGE_CAMERA_ERROR_ILLEGAL:
                    finish();
                    break;

                case MainService.MESSAGE_CAMERA_ERROR:
                    finish();
                    break;

                // Arrives after the cancel dialog's stop request; the finished flag is cleared and
                // the screen closes.
                case MainService.MESSAGE_DOWNLOAD_ON_STOPPED:
                    serviceClearDownloadFinished();
                    finish();
                    break;

                default:
                    break;
                }
            }
        }
    }

    
    private void actionErrorSize()
    {
        showDialog(DialogId.ERROR_SIZE);
    }

    private void actionError()
    {
        showDialog(DialogId.ERROR);
    }

    private void actionPrepare(final Intent intent)
    {
        // When the intent is null, these defaults give max 1 and progress 1. The bar is then left
        // alone, but the text computes 1/1 and shows 100%.
        int max      = 1;
        int progress = 1;
        double val   = 0;

        if (stateTextView != null)
        {
            stateTextView.setText(R.string.SS50);
        }

        if (intent != null)
        {
            // With KEY_MAX 200 and KEY_PROGRESS 50, the bar gets max 200 and progress 50 and the
            // text shows 0.25, which is 25%. With a max of 0, the bar keeps its previous max and
            // the text stays at 0%.
            max      = intent.getIntExtra(DownloadService.KEY_MAX, 100);
            progress = intent.getIntExtra(DownloadService.KEY_PROGRESS, 0);
        }

        final int calcFp = serviceGetCurrentCountOfDownloadFiles();
        final int numFp = serviceGetNumOfDownloadFiles();

        if (tvFileNum != null && 1 < numFp)
        {
            // The counter shows the file now in progress as count plus one. For example, one
            // finished file out of three shows "2/3".
            tvFileNum.setText(String.valueOf(calcFp + 1) + "/" + numFp);
        }
        if (progressBar != null && intent != null)
        {
            if (0 < max)
            {
                progressBar.setMax(max);
            }
            progressBar.setProgress(progress);
        }
        if (progressTextView != null)
        {
            if (0 < max)
            {
                val = progress;
                val /= max;
            }
            progressTextView.setText(numberFormat.format(val));
        }

    }

    /**
     * Same progress arithmetic as actionPrepare, but it shows the SS38 state text instead of SS50.
     */
    private void actionDownload(final Intent intent)
    {
        int max      = 1;
        int progress = 1;
        double val   = 0;

        if (stateTextView != null)
        {
            stateTextView.setText(R.string.SS38);
        }

        final int calcFp = serviceGetCurrentCountOfDownloadFiles();

        final int numFp = serviceGetNumOfDownloadFiles();

        if (tvFileNum != null && 1 < numFp)
        {
            tvFileNum.setText(String.valueOf(calcFp + 1) + "/" + numFp);
        }

        if (intent != null)
        {
            max      = intent.getIntExtra(DownloadService.KEY_MAX, 100);
            progress = intent.getIntExtra(DownloadService.KEY_PROGRESS, 0);
        }
        
        if (progressBar != null && intent != null)
        {
            if (0 < max)
            {
                progressBar.setMax(max);
            }
            progressBar.setProgress(progress);
        }
        if (progressTextView != null)
        {
            if (0 < max)
            {
                val = progress;
                val /= max;
            }
            progressTextView.setText(numberFormat.format(val));
        }

    }

    /**
     * This activity finishes once preview is started, so Back from preview does not return to the
     * finished download.
     */
    private void actionCompleted()
    {
        final Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
        startActivity(intent);
        finish();
    }


    // dialog
    private Dialog getDialogCancel()
    {
        // The dialog cannot be cancelled by touching outside it or pressing Back. OK only requests
        // the stop; closing waits for the stopped broadcast. The negative button just dismisses
        // the dialog.
        final Dialog ret = new AlertDialog.Builder(this).setCancelable(
                false).setMessage(R.string.SS60).setPositiveButton(R.string.SS16,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface d, int which)
                    {
                        serviceStopDownload();
                    }
                }).setNegativeButton(R.string.SS17,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface d, int which)
                    {
                    }
                }).create();
        return ret;
    }

    private Dialog getDialogError()
    {
        // The service's error state is cleared before closing; otherwise a reconnect would find
        // ERROR again and reopen this dialog.
        final Dialog ret = new AlertDialog.Builder(this).setCancelable(
                false).setMessage(R.string.SS45).setPositiveButton(R.string.SS16,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface d, int which)
                    {
                        serviceClearDownloadError();
                        finish();
                    }
                }).create();
        return ret;
    }

    private Dialog getDialogErrorSize()
    {
        // Works like the error dialog, but it clears the size-error state instead.
        final Dialog ret = new AlertDialog.Builder(this).setCancelable(
                false).setMessage(R.string.SS44).setPositiveButton(R.string.SS16,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface d, int which)
                    {
                        serviceClearDownloadErrorSize();
                        finish();
                    }
                }).create();
        return ret;
    }
}
