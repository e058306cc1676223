package com.renvetro.everio_sync_v2;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;

/** The screens' calls into MainService (IBindStubImpl). */
interface IBindMainService {
	int getState();
	boolean setExit();
	boolean setEulaOk();
	boolean setIdle();
	boolean isLocationValid();
	boolean isLocationForceOff();
	boolean clearLocationForceOff();
	boolean isMonitorImpossible();
	int getDownloadState();
	String getDownloadUri();
	int getNumOfDownloadFiles();
	int getCurrentCountOfDownloadFiles();
	boolean startDownload(in int[] index, in int[] start, in int[] duration, in int[] filetype);
	boolean stopDownload();
	boolean setDownloadFinished();
	boolean clearDownloadError();
	boolean clearDownloadErrorSize();
	boolean clearDownloadFinished();
	boolean startSearchingCam();
	boolean startConnectingHost(String url);
	boolean setUrl(String url);
	boolean setAuth(String user, String pass);
	boolean setLocationSwitchChanged();
	ConnectInfo getConnectInfo();
	DataBundle getCameraStatus();
	DataBundle getCameraFeature();
	boolean startMonitor();
	boolean stopMonitor();
	void setAppWifiMode(int mode);
	int getAppWifiMode();
	boolean stop();
	void cleanup();
}
