/*
 * Process-wide singleton holding the connected camera's version code, which is UNDEF (-1) until
 * set. Callers store a code with setCamVer, test it with the isC* helpers and reset it with
 * clearCamVer. isSupportedVersion checks any code against the same three accepted values without
 * touching the stored state.
 */
package com.renvetro.everio_sync_v2;

public final class CameraVersion {

	private static final boolean D = false;
	private static final String TAG = "EVERIO CameraVersion";

	private static final int C4B9 = 5;
	private static final int C3R = 3;
	private static final int C2R = 1;
	private static final int UNDEF = -1;

	private static CameraVersion mInstance = null;
	private int mCamVer = UNDEF;

	/**
	 * Lazy creation is synchronized so concurrent first calls share one instance; the mCamVer
	 * accessors are not synchronized.
	 */
	public static synchronized CameraVersion getInstance() {
		if (mInstance == null) {
			mInstance = new CameraVersion();
		}
		return mInstance;
	}

	private CameraVersion() {
	}

	/**
	 * Accepts exactly 1, 3 and 5; for example, 2 or -1 return false.
	 */
	public static boolean isSupportedVersion(int ver) {
		if (ver == C2R || ver == C3R || ver == C4B9) {
			return true;
		} else {
			return false;
		}
	}

	public void clearCamVer() {
		mCamVer = UNDEF;
	}

	public void setCamVer(int camVer) {
		mCamVer = camVer;
	}

	public int getCamVer() {
		return mCamVer;
	}

	public boolean isC2R() {
		if (mCamVer == C2R) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isC3R() {
		if (mCamVer == C3R) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isC4B9() {
		if (mCamVer == C4B9) {
			return true;
		} else {
			return false;
		}
	}
}
