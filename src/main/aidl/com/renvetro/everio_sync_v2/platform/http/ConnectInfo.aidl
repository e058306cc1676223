package com.renvetro.everio_sync_v2.platform.http;

parcelable ConnectInfo;
