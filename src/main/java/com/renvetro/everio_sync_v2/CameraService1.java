/*
 * Concrete MainService that CustomActivity binds; its action string is built from MainService's
 * class name.
 */
package com.renvetro.everio_sync_v2;

public class CameraService1 extends MainService {
	public static final String BASE = MainService.class.getName();
	public static final String ACTION = BASE + ".ACTION";

	@Override
	protected String getAction() {
		return ACTION;
	}
}
