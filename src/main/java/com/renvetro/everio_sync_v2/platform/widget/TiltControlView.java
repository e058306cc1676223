/*
 * Wraps the tilt control layout, which holds up and down buttons, and passes the enabled state
 * through to both buttons.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.renvetro.everio_sync_v2.R;

public class TiltControlView extends BaseRemoconView {

	private ImageButton upButton, downButton;

	public TiltControlView(final Context context) {
	    this(context, null);
	}

	public TiltControlView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TiltControlView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle, R.layout.tilt_control);
	}

	@Override
	protected void onInit(View rootView) {
		if(rootView != null) {
			upButton = (ImageButton)rootView.findViewById(R.id.monitor_tilt_up_btn);
			downButton = (ImageButton)rootView.findViewById(R.id.monitor_tilt_down_btn);
		}
	}

	@Override
	public void setEnabled(boolean bool) {
		if(upButton != null) {
			upButton.setEnabled(bool);
		}
		if(downButton != null) {
			downButton.setEnabled(bool);
		}
	}

}
