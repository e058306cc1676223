/*
 * Shows the camera's media index as a selectable list and starts transfers of chosen items. Once
 * the service connects, actionServiceConnected routes any pending download to its own screen.
 * Otherwise it reads the camera mode and format, registers for camera broadcasts and starts
 * MediaIndex. MediaIndex reports items through MediaIndexCallbackImpl, which posts onto the
 * handler to fill the adapter. The shared inStillSelectMode flag decides whether tapping a still
 * enters selection, toggles a check box, or is replaced by video handling. Later mode changes from
 * the camera restart the index or close the screen.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.everio_sync_v2.middle.MediaIndex;
import com.renvetro.everio_sync_v2.middle.webapi.RemoconHttpImpl;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.database.Database;
import com.renvetro.everio_sync_v2.platform.database.MediaData;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientInputStream;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.widget.IndexFooterView;
import com.renvetro.everio_sync_v2.platform.widget.IndexHeaderView;
import com.renvetro.everio_sync_v2.platform.widget.MediaIndexAdapter;

import java.io.IOException;
import java.util.Arrays;

public class IndexActivity extends CustomListActivity
{
    private static final String TAG = "EVERIO IndexActivity";
    private static final boolean D = false;

    /**
     * Holds only CameraService1.ACTION, added in onCreate; it is registered in
     * actionServiceConnected, and only when the camera reports one of the three index modes.
     */
    private final IntentFilter filter = new IntentFilter();

    /**
     * Ids passed to showDialog and mapped to builders in onCreateDialog.
     */
    private interface DialogId
    {
        int TRANS_PHOTO = 1;
        int TRANS_IFRAME = 2;
        int GOP_ERROR = 3;
    }

    /**
     * Snapshot carried across a configuration change: onRetainNonConfigurationInstance builds it
     * and onCreate reads it back through getLastNonConfigurationInstance.
     */
    public class SavedData
    {
        public boolean inStillSelectMode = false;
        public boolean[] checkedArray = null;

        public int iframeDownloadIndex = -1;
        public int iframeDownloadDuration = -1;
        public String iframeDownloadDate = null;

        public SavedData(boolean mode, boolean[] array, int index, int duration, String date)
        {
            this.inStillSelectMode = mode;
            if ( array != null )
            {
                // Keeps an array of its own so later check toggles on the caller's array do not
                // change the snapshot.
                this.checkedArray = Arrays.copyOf(array, array.length);
            }

            this.iframeDownloadIndex = index;
            this.iframeDownloadDuration = duration;
            if ( date != null )
            {
                this.iframeDownloadDate = new String(date);
            }
        }
    }

    /**
     * Both HTTP clients are initialised in onResume, released in onPause and pointed at the camera
     * in applyHttpSettings; httpControl is shared by remoconFunc and mediaIndex, httpData is used
     * only by mediaIndex.
     */
    private final HttpClientString httpControl = new HttpClientString();
    private final HttpClientInputStream httpData = new HttpClientInputStream();
    private RemoconHttpImpl remoconFunc = null;

    private ImageButton ibTrans = null;
    private ImageButton ibBack = null;

    /**
     * Mode string from the camera status key "CamMode"; stays null until the service connects, and
     * the code compares it against "StillImageIndex", "VideoIndex" and "VideoIndexIframe".
     */
    private String currentMode = null;
    private String currentFormat = null;

    /**
     * True while the user is picking stills to transfer; it selects which header and footer are
     * shown and whether tapping a still toggles its check box.
     */
    private boolean inStillSelectMode = false;
    /**
     * Check flags restored after a configuration change; onIndexProgress applies them by list
     * position as items arrive again.
     */
    private boolean[] lastCheckedArray = null;

    /**
     * The iframe item chosen in onListItemClick, kept until the confirm dialog runs
     * transferIframe; -1 means nothing is chosen.
     */
    private int iframeDownloadIndex = -1;
    private int iframeDownloadDuration = -1;
    private String iframeDownloadDate = null;

    private Database db = null;
    private MediaIndex mediaIndex = null;
    /**
     * Created with the activity, so the callbacks below post their work here to update views from
     * this handler's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onResume and cleared only in onDestroy; actionServiceConnected starts the index only
     * while it is true.
     */
    private boolean hasResumed = false;

    private MediaIndexAdapter adapter = null;

    private IndexFooterView indexFooterView = null;
    /**
     * Normal header and footer, swapped with indexTransHeaderView and indexTransFooterView by
     * setViewsOnStillSelectMode.
     */
    private IndexHeaderView indexHederView = null;
    private LinearLayout indexTransFooterView = null;
    private RelativeLayout indexTransHeaderView;

    private TextView tvCheckedNum = null;
    private TextView tvAllNum = null;
    private ProgressBar progressBar = null;
    private TextView progressText = null;
    /**
     * Busy indicator for a pending remote command, made visible by setButtonsEnabled(false).
     */
    private ProgressBar index_progressBar = null;

    @Override
    public int getContentViewId()
    {
        return R.layout.media_index;
    }

    @Override
    public View getBackgroundView()
    {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if ( D ) Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // retrieve data
        SavedData savedData = (SavedData)getLastNonConfigurationInstance();
        // A snapshot exists only after a configuration change in which the adapter existed; fields
        // are copied so this activity owns its values.
        if ( savedData != null )
        {
            this.inStillSelectMode = savedData.inStillSelectMode;

            if ( savedData.checkedArray != null )
            {
                this.lastCheckedArray = Arrays.copyOf(savedData.checkedArray, savedData.checkedArray.length);
            }
            else
            {
                this.lastCheckedArray = null;
            }

            this.iframeDownloadIndex = savedData.iframeDownloadIndex;
            this.iframeDownloadDuration = savedData.iframeDownloadDuration;
            if ( savedData.iframeDownloadDate != null )
            {
                this.iframeDownloadDate = new String(savedData.iframeDownloadDate);
            }
        }
        else
        {
            // Fresh start: no selection mode, no restored checks, no pending iframe item.
            this.inStillSelectMode = false;
            this.lastCheckedArray = null;
            this.iframeDownloadIndex = -1;
            this.iframeDownloadDuration = -1;
            this.iframeDownloadDate = null;
        }


        this.filter.addAction(CameraService1.ACTION);

        this.indexFooterView = (IndexFooterView)this.findViewById(R.id.media_index_view_footer);
        this.indexHederView = (IndexHeaderView)this.findViewById(R.id.media_index_header);

        this.indexTransFooterView = (LinearLayout)this.findViewById(R.id.media_index_select_view_footer);
        this.tvCheckedNum = (TextView)this.findViewById(R.id.index_trans_footer_devidee);
        this.tvAllNum = (TextView)this.findViewById(R.id.index_trans_footer_devider);

        this.indexTransHeaderView = (RelativeLayout)this.findViewById(R.id.media_index_select_header);

        this.progressBar = (ProgressBar)this.findViewById(R.id.media_index_empty_progress);
        this.index_progressBar = (ProgressBar)this.findViewById(R.id.index_progressBar);
        this.progressText = (TextView)this.findViewById(R.id.media_index_empty_text);

        this.ibTrans = (ImageButton)this.findViewById(R.id.index_trans_footer_ibtn_trans);

        this.ibBack = (ImageButton)this.findViewById(R.id.header_index_ibtn_back);

        this.currentMode = null;
        this.currentFormat = null;

        // The remote command client shares httpControl with mediaIndex, so both reach the camera
        // through the same target set in applyHttpSettings.
        this.remoconFunc = new RemoconHttpImpl(this.httpControl, new RemoconHttpCallbackImpl());

        // If the Database constructor throws, db, mediaIndex and adapter stay null. Every later
        // use checks for null, and onResume then shows the SS44 text instead of a list.
        try {
            this.db = new Database(this.getApplicationContext());
            this.mediaIndex = new MediaIndex(this.httpControl, this.httpData, this.db, new MediaIndexCallbackImpl());
            // The empty-list views stay hidden here; onResume decides what to show.
            if ( this.progressBar != null )
            {
                this.progressBar.setVisibility(View.GONE);
            }
            if( this.progressText != null )
            {
                this.progressText.setVisibility(View.GONE);
            }
            this.adapter = new MediaIndexAdapter(this.getApplicationContext(), this.db);
            this.setListAdapter(this.adapter);
        }
        catch(IOException e)
        {
            this.db = null;
            this.mediaIndex = null;
            this.adapter = null;
            String msg = getText(R.string.SS44).toString();
            Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume()
    {
        if ( D ) Log.d(TAG, "onResume()");

        // Paired with deinit in onPause, so the clients are usable only between resume and pause.
        this.httpControl.init();
        this.httpData.init();

        // Drops old rows and shows the spinner so the list is rebuilt by the next index run.
        if ( this.adapter != null )
        {
            this.adapter.clear();
            if ( this.progressBar != null )
            {
                this.progressBar.setVisibility(View.VISIBLE);
            }
            if ( this.progressText != null )
            {
                this.progressText.setVisibility(View.GONE);
            }
            this.getListView().setEnabled(true);
        }
        else
        {
            if ( this.progressBar != null )
            {
                this.progressBar.setVisibility(View.GONE);
            }
            if ( this.progressText != null )
            {
                this.progressText.setText(R.string.SS44);
                this.progressText.setVisibility(View.VISIBLE);
            }
        }

        // 一覧取得ボタンの状態（有効or無効）を自動的に決まるようにする。
        setViewsOnStillSelectMode(inStillSelectMode);


        // A remote command cannot be pending on a fresh resume, so its indicator starts hidden.
        if(this.index_progressBar != null)
        {
            this.index_progressBar.setVisibility(View.INVISIBLE);
        }
        // Set before super.onResume(); actionServiceConnected starts the index only when this is
        // true.
        this.hasResumed = true;

        super.onResume();
    }

    @Override
    public void onPause()
    {
        if ( D ) Log.d(TAG, "onPause()");

        // Stops the index run before the clients it uses are released below.
        if ( this.mediaIndex != null )
        {
            this.mediaIndex.stop();
        }

        this.httpControl.deinit();
        this.httpData.deinit();

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        if ( D ) Log.d(TAG, "onDestroy()");

        this.hasResumed = false;
        this.adapter = null;
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        if ( D ) Log.d(TAG, "onBackPressed()");

        // Outside selection mode, Back releases the service connection, asks the service to exit
        // and closes the screen. In selection mode it replays a tap on the header back button, so
        // the same click handling runs as for the on-screen button.
        if ( !this.inStillSelectMode )
        {
            this.serviceConnectionCleanup();
            this.serviceSetExit();
            this.finish();
        }
        else if ( this.ibBack != null )
        {
            this.ibBack.performClick();
        }
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog ret = null;
        if ( D ) Log.d(TAG, "onCreateDialog("+id+")");

        // Unknown ids fall through and return null.
        switch( id )
        {
            case DialogId.TRANS_PHOTO:
            {
                ret = getDialogTransPhoto();
            }
            break;

            case DialogId.TRANS_IFRAME:
            {
                ret = getDialogTransIframe();
            }
            break;

            case DialogId.GOP_ERROR:
            {
                ret = getDialogGopError();
            }
            break;
        }

        return ret;
    }

    /**********************************************************************
     * public methods
     **********************************************************************/

    public void onClickBack(View v)
    {
        // Leaves selection mode: clears every check and restores the normal header and footer.
        inStillSelectMode = false;

        // 取得済みリストのチェックボックスをOFFに戻す
        if ( this.adapter != null )
        {
            this.adapter.setAllChecked(false);
        }

        setViewsOnStillSelectMode(false);
    }

    public void onClickRemoconButton(View v)
    {
        // A tap on the button for the mode already shown does nothing. Any other tap sends the
        // view's String tag as a remote request.
        int id = v.getId();
        if (id == R.id.index_footer_ibtn_avchd && "VideoIndex".equals(currentMode))
        {
            // The button is for switching to current mode.
        }
        else if (id == R.id.index_footer_ibtn_iframe && "VideoIndexIframe".equals(currentMode))
        {
            // The button is for switching to current mode.
        }
        else if (id == R.id.index_footer_ibtn_still && "StillImageIndex".equals(currentMode))
        {
            // The button is for switching to current mode.
        }
        else
        {
            Object tag = v.getTag();
            if ( tag instanceof String )
            {
                if ( this.remoconFunc != null && this.remoconFunc.request((String) tag) )
                {
                    // The list, header and footer stay disabled until a mode change arrives in
                    // actionCameraStatus or a callback in RemoconHttpCallbackImpl reports failure.
                    setButtonsEnabled(false);
                }
            }
        }
    }

    public void onClickSetting(View v)
    {
        // Only the flag is cleared here; the views follow it at the next onResume.
        inStillSelectMode = false;
        Intent intent = new Intent(this.getApplicationContext(), SettingsActivity.class);
        this.startActivity(intent);
    }

    public void onClickAll(View v)
    {
        if ( this.adapter != null )
        {
            // Toggles all at once. With 3 of 5 checked, check is false and all five become
            // checked; with all 5 checked, all become unchecked. An empty list gives 0 == 0, so it
            // calls setAllChecked(false).
            boolean check = (this.adapter.getCheckedCount() == this.adapter.getCount());
            this.adapter.setAllChecked(!check);
            this.adapter.notifyDataSetChanged();

            int count = this.adapter.getCheckedCount();
            if ( this.tvCheckedNum != null )
            {
                this.tvCheckedNum.setText(String.valueOf(count));
            }
            if ( this.ibTrans != null )
            {
                // Transfer is allowed only with at least one item checked.
                this.ibTrans.setEnabled(count > 0);
            }
        }
    }

    public void onClickTrans(View v)
    {
        // The confirm dialog's start button runs transeferStill.
        this.showDialog(DialogId.TRANS_PHOTO);
    }

    /**********************************************************************
     * private methods
     **********************************************************************/

    private void transeferStill()
    {
        if ( D ) Log.d(TAG, "transeferStill()");
        if ( this.adapter != null )
        {
            // The array is sized from getCheckedCount; the loop fills it in list order with j
            // advancing once per checked row.
            int count =  this.adapter.getCheckedCount();
            int[] indexList = new int[count];

            for ( int i=0, j=0; i<this.adapter.getCount(); i++ )
            {
                MediaIndexAdapter.Item item = this.adapter.getItem(i);
                if ( item.checked )
                {
                    MediaData md = this.adapter.getMediaData(i);
                    indexList[j] = md.getIndex();
                    j++;
                }
            }
            // Every file in this batch is sent as a still image.
            int fileTypeList[] = new int[count];
            for ( int i=0; i<fileTypeList.length; i++ )
            {
                fileTypeList[i] = MainService.DOWNLOAD_FILETYPE_STILL;
            }

            Intent intent = new Intent(this.getApplicationContext(), DownloadActivity.class);
            intent.putExtra(DownloadActivity.KEY_NUM_OF_TRANSFERFILES, count);
            intent.putExtra(DownloadActivity.KEY_INDEX_LIST, indexList);
            intent.putExtra(DownloadActivity.KEY_FILETYPE_LIST, fileTypeList);

            // 画像一覧取得モードの解除
            this.inStillSelectMode = false;

            this.startActivity(intent);
        }
    }

    private void transferIframe()
    {
        if ( D ) Log.d(TAG, "transferIframe()");
        // Both values come from an iframe tap in onListItemClick; -1 in either means nothing was
        // chosen, and no activity is started.
        if ( iframeDownloadIndex >= 0 && iframeDownloadDuration >= 0 )
        {
            int count = 1;
            int[] indexList = new int[count];
            indexList[0] = iframeDownloadIndex;
            int[] durationList = new int[count];
            durationList[0] = iframeDownloadDuration;
            // Left at Java's default of zero, so the single item is sent with a start point of 0.
            int[] startPointList = new int[count];
            int fileTypeList[] = new int[count];
            fileTypeList[0] = MainService.DOWNLOAD_FILETYPE_IFRAME;

            Intent intent = new Intent(this.getApplicationContext(), DownloadActivity.class);
            intent.putExtra(DownloadActivity.KEY_NUM_OF_TRANSFERFILES, count);
            intent.putExtra(DownloadActivity.KEY_INDEX_LIST, indexList);
            intent.putExtra(DownloadActivity.KEY_FILETYPE_LIST, fileTypeList);
            intent.putExtra(DownloadActivity.KEY_DURATION_LIST, durationList);
            intent.putExtra(DownloadActivity.KEY_START_POINT_LIST, startPointList);

            this.startActivity(intent);
        }
    }

    /**********************************************************************
     * overriden methods
     **********************************************************************/

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        if ( D ) Log.d(TAG, "onListItemClick("+l+", "+v+", "+position+", "+id+")");

        if ( this.adapter == null )
        {
            super.onListItemClick(l, v, position, id);
        }
        else
        {
            // The -1 defaults mean a row with no MediaData is handled as a still image, because
            // duration stays negative.
            int duration = -1;
            int index = -1;
            String date = null;
            MediaData md = this.adapter.getMediaData(position);
            if ( md != null )
            {
                duration = md.getDuration();
                index = md.getIndex();
                date = this.adapter.getDate(position);
            }

            // Duration picks the case: negative is a still image, 0 or 1 is a GOP error, and
            // anything larger is a video.
            if ( duration < 0 )
            {
                // Still Image
                if ( !inStillSelectMode )
                {
                    // The first tap on a still only enters selection mode; it does not check that
                    // item.
                    inStillSelectMode = true;
                    // 一覧取得表示を行う
                    setViewsOnStillSelectMode(true);
                }
                else
                {
                    // Toggles only the tapped row, then refreshes the counter and the transfer
                    // button.
                    MediaIndexAdapter.Item ch = this.adapter.getItem(position);
                    ch.checked = !ch.checked;
                    this.adapter.notifyDataSetChanged();
                    int count = this.adapter.getCheckedCount();
                    if ( this.tvCheckedNum != null )
                    {
                        this.tvCheckedNum.setText(String.valueOf(count));
                    }
                    if ( this.ibTrans != null )
                    {
                        this.ibTrans.setEnabled(count > 0);
                    }
                }
            }
            else if ( duration == 0 || duration == 1 )
            {
                // GOPエラー

                this.showDialog(DialogId.GOP_ERROR);
            }
            else
            {
                // 動画サムネイル
                inStillSelectMode = false;

                // Reads the mode from the service at tap time rather than using the cached
                // currentMode.
                DataBundle status = serviceGetCameraStatus();

                currentMode = status.getString("CamMode");
                // A normal video opens VideoSelectActivity with the item's index, duration and
                // date.
                if ( currentMode.equals("VideoIndex") )
                {
                    Intent intent = new Intent(this.getApplicationContext(), VideoSelectActivity.class);
                    intent.putExtra(VideoSelectActivity.KEY_INDEX, index);
                    intent.putExtra(VideoSelectActivity.KEY_DURATION, duration);
                    intent.putExtra(VideoSelectActivity.KEY_DATE, date);
                    intent.putExtra(VideoSelectActivity.KEY_FILETYPE, MainService.DOWNLOAD_FILETYPE_VIDEO);

                    this.startActivity(intent);
                }
                else if ( currentMode.equals("VideoIndexIframe") )
                {
                    // 選択アイテムの保持
                    this.iframeDownloadIndex = index;
                    // The iframe choice is kept in fields so the TRANS_IFRAME dialog's start
                    // button can pass it to transferIframe.
                    this.iframeDownloadDuration = duration;
                    if ( date != null )
                    {
                        this.iframeDownloadDate = new String(date);
                    }

                    this.showDialog(DialogId.TRANS_IFRAME);
                }
                else
                {
                    // ignore
                }
            }
            // Runs for every tap once an adapter exists, after the branch above.
            super.onListItemClick(l, v, position, id);
        }
    }

    @Override
    protected void actionServiceConnected()
    {
        if ( D ) Log.d(TAG, "actionServiceConnected()");

        int state = serviceGetState();
        switch( state )
        {
            case MainService.State.ESTABLISHED: // index
            {
                // A download that is pending, running, failed or completed sends the user to its
                // screen and returns before indexing starts. FINISHED is cleared and IDLE is
                // ignored, and both go on to indexing. Any other state returns.
                int ds = serviceGetDownloadState();
                switch( ds )
                {
                    case MainService.DownloadState.IDLE:
                    {
                        ; // ignore
                    }
                    break;

                    case MainService.DownloadState.ERROR_SIZE:
                    case MainService.DownloadState.ERROR:
                    {
                        this.inStillSelectMode = false;
                        Intent intent = new Intent(this, DownloadActivity.class);
                        this.startActivity(intent);
                        return;
                    }

                    case MainService.DownloadState.PREPARE:
                    {
                        this.inStillSelectMode = false;
                        Intent intent = new Intent(this, DownloadActivity.class);
                        this.startActivity(intent);
                        return;
                    }

                    case MainService.DownloadState.DOWNLOAD:
                    {
                        this.inStillSelectMode = false;
                        Intent intent = new Intent(this, DownloadActivity.class);
                        this.startActivity(intent);
                        return;
                    }

                    case MainService.DownloadState.COMPLETED:
                    {
                        this.inStillSelectMode = false;
                        Intent intent = new Intent(this, PreviewActivity.class);
                        this.startActivity(intent);
                        return;
                    }

                    case MainService.DownloadState.FINISHED:
                    {
                        this.serviceClearDownloadFinished();
                    }
                    break;

                    default:
                    {
                        return;
                    }
                }

                DataBundle feature = serviceGetCameraFeature();
                DataBundle status = serviceGetCameraStatus();

                // Cached here for actionFirstCameraStatus and for later comparison in
                // actionCameraStatus.
                this.currentMode = status.getString("CamMode");
                this.currentFormat = status.getString("CamIndexVideoFormat");

                // Goes ahead only when the camera is in one of the three index modes with a known
                // format; otherwise the screen slides away.
                if ( actionFirstCameraStatus() )
                {
                    // モードがインデックスだった場合
                    this.registerBroadcastReceiver(filter);

                    if ( this.hasResumed )
                    {
                        // The camera target must be set on both clients before mediaIndex.start
                        // sends any request.
                        applyHttpSettings();
                        if ( this.mediaIndex != null )
                        {
                            this.mediaIndex.start(feature, this.currentMode, this.currentFormat);
                        }
                    }

                    if ( this.indexFooterView != null )
                    {
                        // The iframe footer button is shown only for the camera version that
                        // supports it, and the current mode's button is marked.
                        this.indexFooterView.setIframeVisible(CameraVersion.getInstance().isC3R());
                        this.indexFooterView.setSelected(this.currentMode);
                    }
                }
                else
                {
                    // 画面の閉じる
                    finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                }
            }
            break;

            case MainService.State.EXIT:
                // fall through

            default:
            {
                // EXIT and any unlisted state close the screen.
                finish();
                // exit from Activity
            }
            break;
        }
    }

    @Override
    protected void actionServiceDisconnected()
    {
    }

    @Override
    protected void actionBroadcastReceived(Intent intent)
    {
        if ( D ) Log.d(TAG, "actionBroadcastReceived("+intent+")");

        // A null intent or action is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if ( action != null )
        {
            if ( CameraService1.ACTION.equals(action) )
            {
                // A missing extra becomes -1, which matches no case and is ignored.
                int msg = intent.getIntExtra(MainService.KEY_MESSAGE, -1);
                switch( msg )
                {
                    case MainService.MESSAGE_CAMERA_UPDATED: // camera status
                    {
                        DataBundle status = serviceGetCameraStatus();

                        String mode = status.getString("CamMode");
                        String format = status.getString("CamIndexVideoFormat");
                        // False means the new mode is not an index mode, so the screen slides
                        // away.
                        if ( !this.actionCameraStatus(mode, format) )
                        {
                            // 画面の閉じる
                            finish();
                            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                        }
                    }
                    break;

                    case MainService.MESSAGE_CAMERA_ERROR:
                    case MainService.MESSAGE_CAMERA_ERROR_ILLEGAL:
                    case MainService.MESSAGE_CAMERA_ERROR_DISCONNECT:
                    {
                        // Any camera error closes the screen.
                        finish();
                    }
                    break;
                }
            }
        }
    }

    /**
     * True only when both mode and format are non-null and the mode is "StillImageIndex",
     * "VideoIndex" or "VideoIndexIframe". For example, "Monitor" with any format gives false.
     */
    protected boolean actionFirstCameraStatus()
    {
        boolean ret = false;
        if(currentMode != null && currentFormat != null)
        {
            if(currentMode.equals("StillImageIndex"))
            {
                ret = true;
            }
            else if(currentMode.equals("VideoIndex"))
            {
                ret = true;
            }
            else if(currentMode.equals("VideoIndexIframe"))
            {
                ret = true;
            }
        }
        return ret;
    }

    protected boolean actionCameraStatus(String mode, String format)
    {
        if ( D ) Log.d(TAG, "actionCameraStatus("+mode+", "+format+")");

        boolean ret = false;
        // Returns false; the screen is closed here as well.
        if ( mode == null || format == null )
        {
            finish();
        }
        else if ( this.currentMode.equals(mode) && this.currentFormat.equals(format) )
        {
            ret = true;
        }
        else if ( mode.equals("Monitor") )
        {
            // メニューモード
        }
        else if ( mode.equals("StillImageIndex") )
        {
            // 画像サムネイル

            this.currentMode = new String(mode);
            // Switching to the still index adopts the new mode, marks its footer button and
            // re-enables the controls disabled by onClickRemoconButton. It clears the list and
            // restarts the index.
            this.currentFormat = new String(format);

            // 選択ボタンの無効化
            this.indexFooterView.setSelected(this.currentMode);
            setButtonsEnabled(true);

            if ( this.adapter != null )
            {
                this.adapter.clear();
                if ( this.progressBar != null )
                {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
                if ( this.progressText != null )
                {
                    this.progressText.setVisibility(View.GONE);
                }
            }
            else
            {
                if ( this.progressBar != null )
                {
                    this.progressBar.setVisibility(View.GONE);
                }
                if ( this.progressText != null )
                {
                    this.progressText.setText(R.string.SS44);
                    this.progressText.setVisibility(View.VISIBLE);
                }
            }

            if ( this.mediaIndex != null )
            {
                // Restarts with the stored feature data and only the new mode and format.
                this.mediaIndex.restart(this.currentMode, this.currentFormat);
            }
            ret = true;
        }
        else if ( mode.equals("VideoIndex") || mode.equals("VideoIndexIframe") )
        {
            // 動画サムネイル

            this.currentMode = new String(mode);
            // Same steps as the still branch, for either video index mode.
            this.currentFormat = new String(format);

            // 選択ボタンの無効化
            this.indexFooterView.setSelected(this.currentMode);
            setButtonsEnabled(true);

            if ( this.adapter != null )
            {
                this.adapter.clear();
                if ( this.progressBar != null )
                {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
                if ( this.progressText != null )
                {
                    this.progressText.setVisibility(View.GONE);
                }
            }
            else
            {
                if ( this.progressBar != null )
                {
                    this.progressBar.setVisibility(View.GONE);
                }
                if ( this.progressText != null )
                {
                    this.progressText.setText(R.string.SS44);
                    this.progressText.setVisibility(View.VISIBLE);
                }
            }

            if ( this.mediaIndex != null )
            {
                this.mediaIndex.restart(this.currentMode, this.currentFormat);
            }
            ret = true;
        }
        else
        {
            // 設定・再生画面へ

            finish();
        }

        return ret;
    }

    /**
     * Both clients get the same connection info from the service.
     */
    private void applyHttpSettings()
    {
        ConnectInfo connectInfo = serviceGetConnectInfo();
        this.httpControl.setTarget(connectInfo);
        this.httpData.setTarget(connectInfo);
    }

    private Dialog getDialogTransPhoto()
    {
        // Not cancelable, so the user must choose; the negative button only dismisses.
        Dialog ret = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.SS344)
                .setPositiveButton(R.string.SS49, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        if ( D ) Log.d(TAG, "onClick(1)");
                        if ( D ) Log.d(TAG, "DialogType:TRANS_PHOTO DialogButton:Start");

                        // リストのチェックボックスを隠す
                        if ( adapter != null )
                        {
                            // transeferStill reads the check flags, so they are cleared only after
                            // it runs. Clearing them first would send a zero-length list.
                            adapter.setCheckBoxVisible(false);
                            adapter.notifyDataSetChanged();

                            transeferStill();

                            // 再度、画像一覧取得を行うときに初期状態に戻っているようにする。
                            adapter.setAllChecked(false);
                            // Leaves the list empty so a later selection starts from the initial
                            // state.
                            adapter.clear();
                        }
                    }
                })
                .setNegativeButton(R.string.SS17, null)
                .create();
        return ret;
    }

    private Dialog getDialogTransIframe()
    {
        // Confirms the iframe chosen in onListItemClick; the negative button just dismisses and
        // leaves the choice stored.
        Dialog ret = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.SS344)
                .setPositiveButton(R.string.SS49, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        if ( D ) Log.d(TAG, "onClick(2)");
                        if ( D ) Log.d(TAG, "DialogType:TRANS_IFRAME DialogButton:Start");

                        transferIframe();
                    }
                })
                .setNegativeButton(R.string.SS17, null)
                .create();
        return ret;
    }

    private Dialog getDialogGopError()
    {
        // Informational only; the single button just dismisses.
        Dialog ret = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.SS59)
                .setPositiveButton(R.string.SS16, null)
                .create();
        return ret;
    }

    /**********************************************************************
     * overriden methods
     **********************************************************************/

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Without an adapter nothing is kept, so onCreate falls back to its defaults.
        if ( this.adapter != null )
        {
            return new SavedData(
                    this.inStillSelectMode,
                    this.adapter.getCheckedArray(),
                    this.iframeDownloadIndex,
                    this.iframeDownloadDuration,
                    this.iframeDownloadDate
            );
        }
        else
        {
            return null;
        }
    }

    /**
     * Locks the list, header and footer while a remote command is pending, and shows the busy
     * indicator whenever they are disabled.
     */
    private void setButtonsEnabled(boolean enabled)
    {
        this.getListView().setEnabled(enabled);
        if ( this.indexHederView != null )
        {
            this.indexHederView.setEnabled(enabled);
        }
        if ( this.indexFooterView != null )
        {
            this.indexFooterView.setEnabled(enabled);
        }
        if ( this.index_progressBar != null )
        {
            this.index_progressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void setViewsOnStillSelectMode(boolean isStillSelectMode)
    {
        // In selection mode the normal header and footer are hidden and the transfer header and
        // footer are shown; outside it, the reverse.
        int headerVisibility = (isStillSelectMode) ? View.GONE : View.VISIBLE;
        int transPartsVisibility = (isStillSelectMode) ? View.VISIBLE: View.GONE;

        if(this.indexHederView != null){
            this.indexHederView.setVisibility(headerVisibility);
        }
        if(this.indexFooterView != null){
            this.indexFooterView.setVisibility(headerVisibility);
        }
        if(this.indexTransHeaderView != null){
            this.indexTransHeaderView.setVisibility(transPartsVisibility);
        }

        if(this.indexTransFooterView != null){
            this.indexTransFooterView.setVisibility(transPartsVisibility);
        }

        // Stays 0 without an adapter, so the counter reads 0 and transfer is disabled.
        int checkedCount = 0;
        if (this.adapter != null)
        {
            checkedCount = this.adapter.getCheckedCount();
            this.adapter.setCheckBoxVisible(isStillSelectMode);
            this.adapter.notifyDataSetChanged();
        }
        if (this.tvCheckedNum != null)
        {
            this.tvCheckedNum.setText(String.valueOf(checkedCount));
        }
        if (this.ibTrans != null)
        {
            this.ibTrans.setEnabled(checkedCount > 0);
        }
    }

    /**********************************************************************
     * inner classes
     **********************************************************************/
    private class MediaIndexCallbackImpl implements MediaIndex.Callback
    {
        /**
         * Only the first MAX items of each run refresh the list one by one; onIndexFinished
         * refreshes it once for the rest.
         */
        private static final int MAX = 5;
        /**
         * Read and written only inside posted runnables.
         */
        int updateCount = 0;

        @Override
        public void onIndexProgress(final int index, final int max, final int progress)
        {
            if ( D ) Log.d(TAG, "onIndexProgress(" + index + ", " + max + ", " + progress + ")");

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Progress 1 marks the start of a new run, so old rows are dropped and the
                    // counter restarts. On the first item it goes 0 then 1; items 1 to 5 refresh
                    // the list and item 6 does not.
                    if(progress == 1 && adapter != null ) {
                        adapter.clear();
                        updateCount = 0;
                    }
                    updateCount++;
                    if(tvAllNum != null) {
                        tvAllNum.setText(Integer.toString(max));
                    }

                    if ( adapter != null )
                    {
                        boolean check = false;
                        if ( inStillSelectMode && lastCheckedArray != null )
                        {
                            // The new item's position equals the row count before add. With 2 rows
                            // and saved flags {true, false, true}, the new row takes true.
                            // Positions beyond the array start unchecked.
                            int lastIndex = adapter.getCount();
                            if ( lastIndex < lastCheckedArray.length )
                            {
                                check = lastCheckedArray[lastIndex];
                            }
                        }
                        adapter.add(new MediaIndexAdapter.Item(index, check));

                        if(updateCount <= MAX)
                            adapter.notifyDataSetChanged();

                        int count = adapter.getCheckedCount();
                        if ( tvCheckedNum != null )
                        {
                            tvCheckedNum.setText(String.valueOf(count));
                        }
                        if ( ibTrans != null )
                        {
                            ibTrans.setEnabled(count > 0);
                        }
                    }
                }
            });
        }

        @Override
        public void onIndexFinished()
        {
            if ( D ) Log.d(TAG, "onIndexFinished()");

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Shows items added after the first MAX, then replaces the spinner with the
                    // SS55 text.
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                    if ( progressBar != null )
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    if ( progressText != null )
                    {
                        progressText.setText(R.string.SS55);
                        progressText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onIndexErrorFinished()
        {
            if ( D ) Log.d(TAG, "onIndexErrorFinished()");

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // An error run leaves an empty list with the SS58 text.
                    if ( adapter != null )
                    {
                        adapter.clear();
                    }
                    if ( progressBar != null )
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    if( progressText != null )
                    {
                        progressText.setText(R.string.SS58);
                        progressText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onIndexErrorDB()
        {
            if ( D ) Log.d(TAG, "onIndexErrorDB()");

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Hides the spinner and shows the SS44 toast; rows already added stay.
                    if ( progressBar != null )
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    String msg = getText(R.string.SS44).toString();
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Re-enables the controls on an error or an unsuccessful response. After a successful response
     * they stay disabled until actionCameraStatus sees a new index mode.
     */
    private class RemoconHttpCallbackImpl implements RemoconHttpImpl.Callback
    {
        @Override
        public void onErrorResponsed(int error, int statusCode)
        {
            if( D ) Log.d(TAG, "onErrorResponsed()");

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setButtonsEnabled(true);
                }
            });
        }

        @Override
        public void onResponsed(boolean success)
        {
            if( D ) Log.d(TAG, "onResponsed()");

            if ( !success )
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setButtonsEnabled(true);
                    }
                });
            }
        }
    }

}
