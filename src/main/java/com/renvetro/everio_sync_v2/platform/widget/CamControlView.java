/*
 * Remote-control panel for camera operation. It inflates the cam_control layout through the
 * BaseRemoconView constructor and wires the zoom buttons for press and release touches and the
 * record and snapshot buttons for clicks. Each button's String tag is forwarded as a code to the
 * registered Callback. A click whose tag equals the snapshot code also shows a short toast for 2
 * seconds. The owner drives the blinking recording indicator with startRecStartAnimation and
 * stopRecStartAnimation, and setEnabled toggles all five buttons together.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvetro.everio_sync_v2.R;

public class CamControlView extends BaseRemoconView {
    /**
     * Created on the thread that builds the view, so the toast-dismiss Runnable posted from
     * onClick runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    private Animation blinkAnimation;
    /**
     * These button and image fields are filled in onInit, which the super constructor calls before
     * this class's field initializers run; giving any of them an explicit initializer would
     * overwrite the found view with that value once onInit has returned.
     */
    private ImageButton recStartbuton;
    private ImageButton recStopButton;
    private ImageButton snapShotButton;
    private ImageButton tele_btn;
    private ImageButton wide_btn;
    private ImageView recStartAnimView;
    private ImageView recStartBase;
    private String snapshot;

    private Toast toast;

    /**
     * toastFlag is true while a snapshot toast is up, so repeated clicks within the 2-second
     * window do not show it again; animFlag is true while the blink runs, so
     * startRecStartAnimation does not restart it.
     */
    private boolean toastFlag;
    private boolean animFlag;
    public CamControlView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle, R.layout.cam_control );
        blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
        snapshot = context.getString(R.string.remocon_code_snapshot);
        toast = Toast.makeText(context, "SNAPSHOT", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        toastFlag = false;
        animFlag = false;
    }
    public CamControlView( Context context ) {
        this( context, null );
    }
    public CamControlView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }
    @Override
    public void onClick( View v ) {
        // The base class sends the tag code to Callback.onClicked first, and the toast is extra
        // feedback on top of that. Example: a click on a button whose tag equals snapshot notifies
        // the callback, then shows the toast unless one from the last 2000 ms is still showing.
        super.onClick( v );
        if (v != null) {
            Object tag = v.getTag();
            String code = null;
            if (tag instanceof String) {
                code = new String ((String)tag);
            }
            if (code != null){
                if (code.equals(snapshot)){
                    if (!toastFlag){
                        toastFlag = true;
                        toast.show();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toast.cancel();
                                toastFlag = false;
                            }
                        }, 2000);
                    }
                }
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see com.renvetro.everio_sync_v2.platform.widget.BaseRemoconView#onInit(android.view.View)
     */
    @Override
    protected void onInit( View view ) {
        if (view != null) {
            // Zoomボタン
            tele_btn = (ImageButton) view.findViewById(R.id.zoom_control_ibtn_zoom_tele);
            // Zoom buttons use touch, not click, so the callback gets onPressed on ACTION_DOWN and
            // onReleased on ACTION_UP or ACTION_CANCEL, letting a zoom last as long as the button
            // is held.
            if (tele_btn != null) tele_btn.setOnTouchListener( this );
            wide_btn = (ImageButton) view.findViewById(R.id.zoom_control_ibtn_zoom_wide);
            if (wide_btn != null) wide_btn.setOnTouchListener( this );

            // REC START ボタン
            recStartbuton = (ImageButton) view.findViewById(R.id.rec_control_ibtn_rec_start);
            if (recStartbuton != null) recStartbuton.setOnClickListener( this );

            // REC STOP ボタン
            recStopButton = (ImageButton) view.findViewById(R.id.rec_control_ibtn_rec_stop);
            if (recStopButton != null) recStopButton.setOnClickListener( this );

            // SNAPSHOTボタン
            snapShotButton = (ImageButton) view.findViewById(R.id.rec_control_ibtn_snapshot);
            if (snapShotButton != null) snapShotButton.setOnClickListener( this );

            // アニメーション
            recStartAnimView = (ImageView) view.findViewById(R.id.rec_control_image_rec_start_recording);
            recStartBase = (ImageView) view.findViewById(R.id.rec_control_ibtn_rec_start_recording);
        }
    }

    /* (非 Javadoc)
     * @see android.view.View#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean bool) {
        // Zoom用ボタンの処理
        if(tele_btn != null){
            tele_btn.setEnabled(bool);
        }
        if(wide_btn != null){
            wide_btn.setEnabled(bool);
        }

        // REC START ボタン
        if(recStartbuton != null){
            recStartbuton.setEnabled(bool);
        }

        // REC STOP ボタン
        if(recStopButton != null){
            recStopButton.setEnabled(bool);
        }

        // SNAPSHOTボタン
        if(snapShotButton != null){
            snapShotButton.setEnabled(bool);
        }
    }

    public void enableRecStopButton() {
    }

    public void disableRecStopButton() {
    }

    public void startRecStartAnimation() {
        if (recStartBase != null)   recStartBase.setVisibility(View.VISIBLE);
        // The base image is made visible on every call, but the blink animation only starts when
        // it is not already running.
        if (!animFlag){
            animFlag = true;
            if (recStartAnimView != null) {
                recStartAnimView.setVisibility(View.VISIBLE);
                recStartAnimView.startAnimation(blinkAnimation);
            }
        }
    }
    public void stopRecStartAnimation() {
        if (recStartBase != null)   recStartBase.setVisibility(View.INVISIBLE);
        if (recStartAnimView != null) {
            recStartAnimView.setVisibility(View.INVISIBLE);
            recStartAnimView.clearAnimation();
        }
        // Reset so the next startRecStartAnimation call starts the blink again.
        animFlag = false;
    }
}
