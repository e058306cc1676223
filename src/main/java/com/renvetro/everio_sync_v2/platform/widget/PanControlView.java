/*
 * Holds the pan-left and pan-right image buttons of the pan control layout and enables or disables
 * them together. onInit finds both buttons in the given view, and setEnabled skips a button that
 * was not found or not yet looked up.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.renvetro.everio_sync_v2.R;

/**
 * 
 *
 * Control event of Pan Control view.
 * 
 */

public class PanControlView extends BaseRemoconView {

    private ImageButton panLeftButton;
    private ImageButton panRightButton;

    public PanControlView(Context context) {   	
    	this(context, null);
    }

    public PanControlView(Context context, AttributeSet attrs) {    	
    	this(context, attrs, 0);
    }

    public PanControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, R.layout.pan_control);
	}

    protected void onInit(View view) {
        
        if (view != null) {
            panLeftButton = (ImageButton)view.findViewById(R.id.monitor_pan_left_btn);        
            panRightButton = (ImageButton)view.findViewById(R.id.monitor_pan_right_btn);        
        }
    }

    /**
     * Only the two pan buttons change state; a null field is skipped.
     */
    public void setEnabled(boolean bool){

    	if (panLeftButton != null)
    		panLeftButton.setEnabled(bool);
    	if (panRightButton != null)
    		panRightButton.setEnabled(bool);
    }
}
