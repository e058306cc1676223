/*
 * Wraps the zoom control layout, which holds tele and wide buttons. It registers this view as the
 * touch listener of each button it finds and passes the enabled state through to both.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.renvetro.everio_sync_v2.R;

public class ZoomControlView extends BaseRemoconView {

	private ImageButton tele_btn, wide_btn;

	public ZoomControlView(final Context context) {
	    this(context, null);
	}

	public ZoomControlView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomControlView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle, R.layout.zoom_control);
	}

	@Override
	protected void onInit(View rootView) {
		if(rootView != null) {
			tele_btn = (ImageButton)rootView.findViewById(R.id.zoom_control_ibtn_zoom_tele);
			if(tele_btn != null) {
				tele_btn.setOnTouchListener(this);
			}

			wide_btn = (ImageButton)rootView.findViewById(R.id.zoom_control_ibtn_zoom_wide);
			if(wide_btn != null) {
				wide_btn.setOnTouchListener(this);
			}
		}
	}

	@Override
	public void setEnabled(boolean bool) {
		if(tele_btn != null) {
			tele_btn.setEnabled(bool);
		}
		if(wide_btn != null) {
			wide_btn.setEnabled(bool);
		}
	}

}
