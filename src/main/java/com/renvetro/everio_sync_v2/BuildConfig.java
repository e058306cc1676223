package com.renvetro.everio_sync_v2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
