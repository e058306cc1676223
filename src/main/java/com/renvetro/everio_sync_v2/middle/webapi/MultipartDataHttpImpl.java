/*
 * Keeps a periodic GET running on a given path and passes each received part to the caller as an
 * InputStream. start stores the path, and onRequest builds the GET from it on each cycle. The data
 * arrives through onResponseProgress rather than through onResponse, which accepts every reply.
 * Both error stops map to a single onErrorStopped, and a normal stop maps to onStopped.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpClientMultipart;
import com.renvetro.everio_sync_v2.platform.http.HttpPeriodicFunction;

import java.io.InputStream;

/**
 * EVERIO用 状態通知継続取得コマンドHttp通信用実装クラス
 *
 */
public class MultipartDataHttpImpl extends HttpPeriodicFunction{

	private static final String TAG = "EVERIO MultipartDataHttpImpl";
	private static final boolean D = false;

	private final MultipartDataHttpImpl.Callback callback;
	private String cmdPath;

	/**
	 * コンストラクタ
	 *
	 * @param client Httpクライアント
	 * @param cb コマンド実行コールバック
	 */
	public MultipartDataHttpImpl(HttpClientMultipart client, Callback cb) {
		super(client);
		callback = cb;
		cmdPath = null;
	}

	/**
	 * 開始要求
	 * 
	 * @param path 取得対象パス
	 * @return 処理の実行開始ステータス (true:開始成功、false:開始失敗)
	 */
	public boolean start(String path){
		boolean ret = false;
		// A null path keeps the previously stored one, so start(null) restarts with the last path
		// and fails only if no path was ever given.
		if(path!=null){ cmdPath = new String(path); }
		// Passes 0 as the retry argument and no delay.
		if(cmdPath!=null) ret = super.start(0, 0L);
		return ret;
	}

	/**
	 * 停止要求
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
		return CommandBuilder.toStringGet(cmdPath);
	}

	@Override
	public boolean onResponse(Object data) {
		// Every reply is accepted, since the content is consumed in onResponseProgress.
		return true;
	}

	@Override
	public void onRetryErrorStopped(){
		if(callback!=null) callback.onErrorStopped();
	}

	@Override
	public void onResponseErrorStopped(int code){
		if(callback!=null) callback.onErrorStopped();
	}

	@Override
	public void onResponseProgress(long size, Object dataObj){
		// The callback is still called when the data is not an InputStream, with null in its
		// place.
		if(callback!=null){
			InputStream response = null;
			if(dataObj instanceof InputStream){
				response = (InputStream)dataObj;
			}
			callback.onUpdate(response);
		}
	}

	//**************************************************
	//  コールバック処理
	//**************************************************
	public interface Callback{

		/**
		 * 状態通知コールバック
		 * 
		 * @param data 状態通知データ(InputStream)
		 */
		void onUpdate(InputStream data);

		void onStopped();

		void onErrorStopped();
	}
}
