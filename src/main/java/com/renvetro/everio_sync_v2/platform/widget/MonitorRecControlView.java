/*
 * Drives the recording controls of the monitor screen: the rec start, rec stop and snapshot
 * buttons, plus a recording indicator with a blinking image. onInit finds the views and registers
 * this view as the click listener on the three buttons. onClick passes each click to the base
 * class first and, for the snapshot button, also shows a short toast. startRecStartAnimation and
 * stopRecStartAnimation work as a pair: animFlag keeps repeated start calls from restarting the
 * blink until a stop resets it.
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

/**
 * 
 *
 * Control event of Rec Control view in Monitor Activity.
 * 
 */

public class MonitorRecControlView extends BaseRemoconView {

    /**
     * Created with the no-argument constructor, so it posts to the thread that built this view,
     * which is where the toast gets cancelled.
     */
    private final Handler handler = new Handler();
	
    private ImageButton recStartbuton;
    private ImageButton recStopButton;
    private ImageButton snapShotButton;
	
    private ImageView recStartAnimView;
    private ImageView recStartView;
    private ImageButton recordingButtton;
	
    private Animation blinkAnimation;
	
    /**
     * Command code compared with a clicked view's String tag to recognise the snapshot button.
     */
    private String snapshot;
	
    private Toast toast;
    /**
     * True while the snapshot toast is showing, so snapshot taps during that time show no new
     * toast.
     */
    private boolean toastFlag;
    private boolean animFlag;

    public MonitorRecControlView(Context cont) {
    	this(cont, null);
    }

    public MonitorRecControlView(Context cont, AttributeSet attrs) {
    	this(cont, attrs, 0);
    }

    public MonitorRecControlView(Context cont, AttributeSet attrs, int defStyle) {
    	super(cont, attrs, defStyle, R.layout.rec_control);

		blinkAnimation = AnimationUtils.loadAnimation(cont, R.anim.blink);
		
		snapshot = cont.getString(R.string.remocon_code_snapshot);				
        // One toast is built here and reused for every snapshot, pinned to the top-left corner.
        toast = Toast.makeText(cont, "SNAPSHOT", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP|Gravity.LEFT, 0, 0);
        toastFlag = false;
		animFlag = false;
    }

    protected void onInit(View view) {
        
        if (view != null) {

        	recStartbuton = (ImageButton) view.findViewById(R.id.rec_control_ibtn_rec_start);        
        	// Clicks on these buttons reach onClick below.
        	if (recStartbuton != null) recStartbuton.setOnClickListener(this);
        	
        	recStopButton = (ImageButton) view.findViewById(R.id.rec_control_ibtn_rec_stop);
        	if (recStopButton != null) recStopButton.setOnClickListener(this);

        	snapShotButton = (ImageButton) view.findViewById(R.id.rec_control_ibtn_snapshot);        
        	if (snapShotButton != null) snapShotButton.setOnClickListener(this);
        	

        	recStartAnimView = (ImageView) view.findViewById(R.id.rec_control_image_rec_start_recording);
        	recStartView = (ImageView) view.findViewById(R.id.rec_control_image_rec_start_recording);
			recordingButtton = (ImageButton) view.findViewById(R.id.rec_control_ibtn_rec_start_recording);
        }

    }

	public void startRecStartAnimation() {
		
		if (recStartView != null) {
			recStartView.setVisibility(ImageView.VISIBLE);
		}
		if (recordingButtton != null) {
			recordingButtton.setVisibility(ImageButton.VISIBLE);
		}
		
		// Visibility is refreshed on every call, but the blink starts only on the first call after
		// a stop.
		if (animFlag)
			return;
		
		animFlag = true;
		if (recStartAnimView != null) {
			recStartAnimView.setVisibility(ImageButton.VISIBLE);
			recStartAnimView.startAnimation(blinkAnimation);
		}
	}

	public void stopRecStartAnimation() {
		
		if (recStartView != null) {
			recStartView.setVisibility(ImageView.INVISIBLE);
		}
		if (recordingButtton != null) {
			recordingButtton.setVisibility(ImageButton.INVISIBLE);
		}
		
		if (recStartAnimView != null) {
			recStartAnimView.setVisibility(ImageButton.INVISIBLE);
			recStartAnimView.clearAnimation();
		}

		// Cleared so the next startRecStartAnimation starts the blink again.
		animFlag = false;
	}

    /**
     * Covers the start, stop and snapshot buttons only; the recording indicator button is not
     * changed.
     */
    public void setEnabled(boolean bool) {

    	if (recStartbuton != null)
    		recStartbuton.setEnabled(bool);
    	if (recStopButton != null)
    		recStopButton.setEnabled(bool);
    	if (snapShotButton != null)     	
    		snapShotButton.setEnabled(bool);
    }

    public void enableRecStopButton() {
    }

    public void disableRecStopButton() {
    }
    
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v != null) {
			Object tag = v.getTag();
			String code = null;
			if (tag instanceof String) {
				// Only String tags count; any other tag, or no tag, skips the snapshot check.
				code = new String((String)tag);
			}
			if (code != null) {
				if(code.equals(snapshot)) {
					if(!toastFlag) {
						toastFlag = true;
						toast.show();
						// Cancels the toast and clears the flag after 2000 ms; a tap inside that
						// window is ignored.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								toast.cancel();
								toastFlag = false;
							}
						}, 2000); // 2.0秒後
					}
				}
			}
		}
	}
}
