/*
 * Preference that opens TagSettingTopActivity when tapped. The two-argument constructor delegates
 * with style 0 to the one that attaches the Intent.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.renvetro.everio_sync_v2.TagSettingTopActivity;

/**
 * スコアリングに関する設定
 */
public class ScoringPreference extends Preference {

	public ScoringPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScoringPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setIntent(new Intent(context, TagSettingTopActivity.class));
	}
}
