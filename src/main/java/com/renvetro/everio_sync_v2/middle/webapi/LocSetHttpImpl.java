/*
 * Sends the location-set command, built from the LocationInfo given at construction, through the
 * periodic HTTP base and turns its outcomes into two callbacks. start refuses to run without
 * location data. On each request cycle onRequest supplies the command, and onResponse accepts only
 * a reply that parses as a successful location-set. A rejected reply, an HTTP error stop or
 * exhausted retries each end in Callback.onErrorStopped, while a normal stop ends in onStopped.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.HttpPeriodicFunction;
import com.renvetro.everio_sync_v2.platform.location.LocationInfo;

public class LocSetHttpImpl extends HttpPeriodicFunction{

	private static final String TAG = "EVERIO LocSetHttpImpl";
	private static final boolean D = false;
	/**
	 * Passed as the retry argument of the base start.
	 */
	private static final int DEFAULT_RETRY = 0;

	private final LocationInfo locationInfo;
	private final LocSetHttpImpl.Callback callback;

	public LocSetHttpImpl(HttpClientString client, LocationInfo info, Callback cb) {
		super(client);
		locationInfo = info;
		callback = cb;
	}

	/**
	 * HTTP通信機能 開始
	 * 
	 * @param delayMillis[ms]の後、Httpリクエスト送信
	 * @return 処理の実行開始ステータス (true:開始成功、false:開始失敗)
	 */
	public boolean start(long delayMillis){
		boolean ret = false;
		// Without location data there is nothing to send, so false comes back and nothing is
		// started.
		if(locationInfo != null){
			ret = super.start(DEFAULT_RETRY, delayMillis);
		}
		return ret;
	}

	/**
	 * HTTP通信機能 停止
	 */
	@Override
	public void stop(){
		super.stop();
	}

	//**************************************************
	//  コールバック処理
	//**************************************************
	@Override
	public void onStopped(){
		if(callback!=null) callback.onStopped();
	}

	@Override
	public String[] onRequest() {
		return CommandBuilder.toStringSetLocation(locationInfo);
	}

	@Override
	public boolean onResponse(Object data) {
		// A reply counts only if it parses, is a location-set reply and reports success; anything
		// else returns false and tells the callback of an error.
		boolean ret = false;
		CommandParser parser = null;
		if(data instanceof String){
			try{
				// A string the parser rejects leaves parser null, which then falls to the error
				// path.
				parser = new CommandParser((String)data);
			}catch(IllegalArgumentException e){
			}
		}
		if(parser!=null){
			if(parser.isSetLocation()){
				if(parser.isSuccess()){
					ret = true;
				}
			}
		}
		if(ret == false){
			if(callback!=null) callback.onErrorStopped();
		}
		return ret;
	}

	@Override
	public void onResponseErrorStopped(int code){
		if(callback!=null) callback.onErrorStopped();
	}

	@Override
	public void onRetryErrorStopped(){
		if(callback!=null) callback.onErrorStopped();
	}

	/**
	 * コマンド実行コールバック
	 */
	public interface Callback{
		void onStopped();
		void onErrorStopped();
	}
}
