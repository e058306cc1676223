/*
 * Makes Activity.showDialog run Android's own implementation on the real activity, instead of
 * Robolectric's, so managed dialogs go through onCreateDialog(int, Bundle) and
 * onPrepareDialog(int, Dialog, Bundle). The Framework reflector marked @Direct reaches the real
 * method.
 */
package com.renvetro.everio_sync_v2;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's managed dialogs, part of the host like AppHost. Robolectric's ShadowActivity builds a
 * dialog of Activity.showDialog with onCreateDialog(int) only, while Android calls
 * onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog, Bundle), whose defaults call the
 * one-argument forms. This runs Android's own showDialog (set in robolectric.properties).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Without @Direct, the call through the reflector would come back into this shadow method.
		return reflector(Framework.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
