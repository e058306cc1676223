/*
 * Sends a pan and tilt action command through the synchronous HTTP base and reports whether the
 * camera accepted it. request returns true only for a successful pan-tilt action reply, and abort
 * stops the exchange through the base.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.HttpSyncBaseFunction;

public class PTActionHttpSyncImpl extends HttpSyncBaseFunction{

	private static final String TAG = "EVERIO PTActionHttpSyncImpl";
	private static final boolean D = false;

	public PTActionHttpSyncImpl(HttpClientString client) {
		super(client);
	}

	/**
	 * パン・チルト動作コマンドの同期実行
	 * 
	 * @param pan パン
	 * @param tilt チルト
	 * @param timeoutMillis タイムアウト時間[ms]
	 * @return コマンドの成否 (true:成功、false:失敗)
	 */
	public boolean request(int pan, int tilt, long timeoutMillis){
		boolean ret = false;
		Object receivedObj = null;
		String[] request = CommandBuilder.toStringSetPTAction(pan, tilt);
		if(request != null){
			// The reply, or null, comes back from this call itself, with timeoutMillis bounding
			// the wait.
			receivedObj = syncRequestPost(request, 0L, timeoutMillis);
		}
		// No command, no reply, a non-string reply or a string the parser rejects all end in
		// false.
		if(receivedObj instanceof String){
			try{
				CommandParser parser = new CommandParser((String)receivedObj);
				if(parser.isSetPTAction()){
					if(parser.isSuccess()){
						ret = true;
					}
				}
			}
			catch(IllegalArgumentException e){ }
		}
		return ret;
	}

	/**
	 * HTTP通信停止。
	 */
	@Override
	public void abort(){
		super.abort();
	}

}
