/*
 * Polls the pan and tilt position with the periodic HTTP base and hands each successful reading to
 * the callback as a DataBundle. onRequest builds the same position command on every cycle.
 * onResponse always returns true, so a reply that fails to parse or reports failure is skipped
 * rather than stopping the polling. Only the base's error stops end in onErrorStopped.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.HttpPeriodicFunction;

/**
 * EVERIO用 パン・チルトポジション取得コマンドHttp通信用実装クラス
 *
 */
public class PTPositionHttpImpl extends HttpPeriodicFunction{

	private static final String TAG = "EVERIO PTPositionHttpImpl";
	private static final boolean D = false;
	/**
	 * Passed unchanged as the retry argument of the base start.
	 */
	private static final int DEFAULT_RETRY = -1;

	private final PTPositionHttpImpl.Callback callback;

	public PTPositionHttpImpl(HttpClientString client, Callback cb) {
		super(client);
		callback = cb;
	}

	/**
	 * HTTP通信機能 開始
	 * 
	 * @param delayMillis[ms]の後、Httpリクエスト送信
	 * @return 処理の実行開始ステータス (true:開始成功、false:開始失敗)
	 */
	public boolean start(long delayMillis){
		return super.start(DEFAULT_RETRY, delayMillis);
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
		return CommandBuilder.toStringGetPTPosition();
	}

	@Override
	public boolean onResponse(Object data) {
		CommandParser parser = null;
		// A rejected or unparseable reply simply yields no update for this cycle.
		if(data instanceof String){
			try{
				parser = new CommandParser((String)data);
			}catch(IllegalArgumentException e){
			}
		}
		if(parser!=null){
			if(parser.isGetPTPosition()){
				if(parser.isSuccess()){
					DataBundle bundle = parser.getPTPosition();
					if(callback!=null) callback.onUpdate(bundle);
				}
			}
		}
		// Returning true for every reply keeps the polling running even when no position was
		// delivered.
		return true;
	}

	@Override
	public void onResponseErrorStopped(int code){
		if(callback!=null) callback.onErrorStopped();
	}

	@Override
	public void onRetryErrorStopped(){
		if(callback!=null) callback.onErrorStopped();
	}

	//**************************************************
	//  コールバック処理
	//**************************************************
	public interface Callback{

		/**
		 * パン・チルトポジション更新
		 * 
		 * @param bundle パン・チルトポジション
		 */
		void onUpdate(DataBundle bundle);

		void onStopped();

		void onErrorStopped();
	}
}
