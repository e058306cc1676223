/*
 * Holds the mark and score image buttons of the monitor footer and switches them on, off, visible
 * or hidden as a pair. onInit looks both buttons up in the given view. Until that happens, or when
 * a button is absent from the layout, the setters skip it.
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
 * Footer control view of Monitor activity screen.
 * 
 */

public class MonitorFooterView extends BaseRemoconView {

    private Context context;
    private ImageButton markButton;
    private ImageButton scoreButton;

	public MonitorFooterView(Context cont) {
		this(cont, null);
	}

	public MonitorFooterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MonitorFooterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, R.layout.monitor_footer);
		this.context = context;
	}

    /**
     * A null view leaves both button fields null.
     */
    protected void onInit(View view) {
        
        if (view != null) {
            scoreButton = (ImageButton) view.findViewById(R.id.monitor_footer_ibtn_score);        
            markButton = (ImageButton) view.findViewById(R.id.monitor_footer_ibtn_mark);        
        }
    }

    /**
     * Only the two buttons change; nothing else in this view is enabled or disabled here.
     */
    public void setEnabled(boolean bool) {

        if (markButton != null) {
            markButton.setEnabled(bool);
        }
        if (scoreButton != null) {        
            scoreButton.setEnabled(bool);
        }
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE and applies it to both
     * buttons.
     */
    public void setButtonsVisibility(int visibility) {

        if (markButton != null) {
            markButton.setVisibility(visibility);
        }
        if (scoreButton != null) {        
            scoreButton.setVisibility(visibility);
        }
    }
}
