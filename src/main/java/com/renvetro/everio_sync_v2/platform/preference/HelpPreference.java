/*
 * Plain preference that opens the help screen when tapped. The constructors attach an Intent for
 * HelpActivity with EXTRA_PAGE set to PAGE_INDEX, and the two-argument form delegates with style
 * 0.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.renvetro.everio_sync_v2.HelpActivity;

public class HelpPreference extends Preference {

	public HelpPreference(Context cont, AttributeSet attrs, int defStyle) {
		super(cont, attrs, defStyle);
		
		setIntent(new Intent(cont ,HelpActivity.class)
			.putExtra(HelpActivity.EXTRA_PAGE, HelpActivity.PAGE_INDEX));
		
	}

	public HelpPreference(Context cont, AttributeSet attrs) {
		this(cont, attrs, 0);
	}

}
