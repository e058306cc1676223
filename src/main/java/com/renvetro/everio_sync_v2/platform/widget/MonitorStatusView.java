/*
 * Shows the monitor's status indicators: a recording icon, a battery icon, a location icon, pan
 * and tilt icons with angle text, and the index and setting buttons. Each icon picks its picture
 * through ImageView.setImageLevel, and the public constants set which levels the setters accept.
 * Values outside a range are ignored, leaving the previous picture. onInit sets the starting
 * state, and pan and tilt stay invisible until their visibility setters show them.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;

/**
 * 
 *
 * Status/Indicator view in Monitor activity.
 * 
 */
public class MonitorStatusView extends BaseRemoconView {

    private static final String TAG = "EVERIO MonitorStateusView";
    private static final boolean D = false;

    private ImageView recstatus;
    private ImageView battery;
    private ImageView location;
    private TextView panText;
    private ImageView panIcon;
    private TextView tiltText;
    private ImageView tiltIcon;

    private static final int PAN_CENTER = 0;
    private static final int PAN_LEFT = 1;
    private static final int PAN_RIGHT = 2;
    private static final int TILT_CENTER = 0;
    private static final int TILT_UP = 1;
    private static final int TILT_DOWN = 2;  
 
    /**
     * Levels accepted by setRecStatus and set directly on the recording icon.
     */
    public static final int RECSTATUS_PAUSE = 0;
    public static final int RECSTATUS_REC = 1;
    
    /**
     * Battery levels 0 to 5, with 6 meaning AC power; setBatteryLevel accepts only 0 through 6.
     */
    public static final int BATTERYLEVEL_0 = 0;
    public static final int BATTERYLEVEL_1 = 1;
    public static final int BATTERYLEVEL_2 = 2;
    public static final int BATTERYLEVEL_3 = 3;
    public static final int BATTERYLEVEL_4 = 4;
    public static final int BATTERYLEVEL_5 = 5;
    public static final int BATTERYLEVEL_AC = 6;
    
    /**
     * Levels accepted by setLocation, from 0 to 2.
     */
    public static final int LOCATION_INVALID = 0;
    public static final int LOCATION_VALID = 1;
    public static final int LOCATION_OFF = 2;

	private ImageButton indexButton;
	private ImageButton settingButton;

	/**
	 * Shared scratch buffer for the pan and tilt angle text; each setter resets it before use.
	 */
	private StringBuilder mSb = new StringBuilder();

	public MonitorStatusView(Context context) {
		this(context, null);
	}
	
	public MonitorStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MonitorStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, R.layout.monitor_status);
	}
	
	@Override
	protected void onInit(View view) {
		
    	recstatus = (ImageView) view.findViewById(R.id.monitor_status_view_status_icon);
    	battery = (ImageView) view.findViewById(R.id.monitor_status_view_battery_icon);
    	location = (ImageView) view.findViewById(R.id.monitor_status_view_location_icon);
    	panIcon = (ImageView) view.findViewById(R.id.monitor_status_view_pan_icon);
        panText = (TextView) view.findViewById(R.id.monitor_status_view_pan_text);    	
    	tiltIcon = (ImageView) view.findViewById(R.id.monitor_status_view_tilt_icon);
        tiltText = (TextView) view.findViewById(R.id.monitor_status_view_tilt_text);
        
        // These two are searched from this view itself, not from the view passed in, unlike the
        // icons above.
        indexButton = (ImageButton) findViewById(R.id.monitor_ibtn_index);
        settingButton = (ImageButton) findViewById(R.id.header_monitor_ibtn_setting);

        // Starting state: paused, battery at level 5, location off, and pan and tilt hidden at 0°.
        if (recstatus != null)
        	recstatus.setImageLevel(RECSTATUS_PAUSE);
        if (battery != null)
        	battery.setImageLevel(BATTERYLEVEL_5);
        if (location != null)
        	location.setImageLevel(LOCATION_OFF);
        if (panIcon != null) {
        	panIcon.setImageLevel(0);
        	panIcon.setVisibility(View.INVISIBLE);
        }
        if (panText != null) {
        	// The leading space matches the padding setPanAngle uses for one-digit angles.
        	panText.setText( " 0°");
        	panText.setVisibility(View.INVISIBLE);
        }
        if (tiltIcon != null){
        	tiltIcon.setImageLevel(0);
        	tiltIcon.setVisibility(View.INVISIBLE);
        }
		if (tiltText != null) {
        	tiltText.setText( " 0°");
        	tiltText.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Only the index and setting buttons are toggled; the indicators are unaffected.
     */
    public void setEnabled(boolean bool) {

		if (indexButton != null) {
			indexButton.setEnabled(bool);
		}
		
		if (settingButton != null) {
			settingButton.setEnabled(bool);
		}
    }

    public void setIndexButtonEnabled(boolean isEnabled) {
		
		if (indexButton != null) {
			indexButton.setEnabled(isEnabled);
		}
    }

    public void setRecStatus(int status) {
    	if (recstatus != null) {
    		// An out-of-range status is dropped silently. Example: 2 leaves the icon as it was.
    		if (status < RECSTATUS_PAUSE || status > RECSTATUS_REC) 
    			return;

    		recstatus.setImageLevel(status);
    	}
    }

    public void setLocation(int status) {
    	if (location != null) {
    		if (status < LOCATION_INVALID || status > LOCATION_OFF) 
    			return;

    		location.setImageLevel(status);
    	}
    }

    public void setBatteryLevel(int level) {
    	if (battery != null) {
    		// Example: level 7 is ignored, while 6 selects the AC picture.
    		if (level < BATTERYLEVEL_0 || level > BATTERYLEVEL_AC) 
    			return;

    		battery.setImageLevel(level);
    	}
    }

    public void setPanVisibility(boolean isVisible) {

    	// INVISIBLE keeps the icon's and the text's space in the layout while hidden.
    	int visiblity = isVisible ? View.VISIBLE : View.INVISIBLE;

    	if (panIcon != null) {
    		panIcon.setVisibility(visiblity);
    	}
    	if (panText != null) {
    		panText.setVisibility(visiblity);
    	}
    }

    public void setPanAngle(int panAngle) {

    	if (panIcon != null) {
    		// Offset by 360 so that negative angles still map to positive levels. Example: -30
    		// gives level 330 and 30 gives 390.
    		panIcon.setImageLevel( 360 + (panAngle));
    	}

		// The text drops the sign, so -30 and 30 both read 30°; the direction shows only through
		// the icon level.
		int angleAbs = Math.abs(panAngle);

		mSb.setLength(0);
		// One-digit angles get a leading space to keep the width: 5 becomes " 5°", while 15 stays
		// "15°".
		if (angleAbs < 10) {
			mSb.append(" ");
		}	
		mSb.append(angleAbs).append("°");

		if (panText != null) {
			panText.setText(mSb.toString());
		}
    }

    public void setTiltVisibility(boolean isVisible) {

    	int visiblity = isVisible ? View.VISIBLE : View.INVISIBLE;

    	if (tiltIcon != null) {
    		tiltIcon.setVisibility(visiblity);
    	}
    	if (tiltText != null) {
    		tiltText.setVisibility(visiblity);
    	}
    }

    public void setTiltAngle(int tiltAngle) {

		if (tiltIcon != null) {
			// Same 360 offset as setPanAngle: a tilt of -10 gives level 350.
			tiltIcon.setImageLevel(360 + (tiltAngle));
		}

		// Formatted like the pan text, with the sign dropped and one-digit values padded with a
		// space.
		int angleAbs = Math.abs(tiltAngle);
		
		mSb.setLength(0);
		if (angleAbs < 10) {
			mSb.append(" ");
		}	
		mSb.append(angleAbs).append("°");

		if (tiltText != null) {
			tiltText.setText(mSb.toString());
		}
    }
}
