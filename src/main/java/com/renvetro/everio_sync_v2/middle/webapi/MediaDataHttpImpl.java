/*
 * Fetches a single path with an HTTP GET and hands the body to the caller as an InputStream. get
 * builds the request, and the base class later calls the three overrides. Each override first lets
 * the base handle the event and then tells the Callback. A completed reply that is not an
 * InputStream is reported as a response error with code 200, so a finished exchange ends in either
 * onResponsed or onErrorResponsed.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

import java.io.InputStream;

/**
 * EVERIO用 データ取得コマンドHttp通信用実装クラス
 *
 */
public class MediaDataHttpImpl extends HttpBaseFunction{

	private static final String TAG = "EVERIO MediaDataHttpImpl";
	private static final boolean D = false;

	private final MediaDataHttpImpl.Callback callback;

	/**
	 * コンストラクタ
	 *
	 * @param client Httpクライアント
	 * @param cb コマンド実行コールバック
	 */
	public MediaDataHttpImpl(HttpClientString client, Callback cb) {
		super(client);
		callback = cb;
	}

	/**
	 * Returns false without sending if no command can be built for the path; otherwise returns
	 * what requestGet reports, with no delay.
	 */
	public boolean get(String path) {
		boolean ret = false;
		// コマンド作成
		String[] request = CommandBuilder.toStringGet(path);
		if (request != null) {
			ret = requestGet(request, 0L);
		}
		return ret;
	}

	//**************************************************
	//  カメラリクエスト処理
	//**************************************************
	@Override
	public void onRequestError(){
		super.onRequestError();
		// コールバック
		if(callback!=null) callback.onErrorResponsed(Callback.ERROR_REQUEST, 0);
	}

	//**************************************************
	//  レスポンス受信処理
	//**************************************************
	@Override
	public void onResponseError(int code){
		// The HTTP status code is forwarded as received, so the caller can tell error replies
		// apart.
		super.onResponseError(code);
		// コールバック
		if(callback!=null) callback.onErrorResponsed(0, code);
	}

	@Override
	public void onResponseCompleted(Object data){
		super.onResponseCompleted(data);
		// コールバック
		if(callback!=null){
			if(data instanceof InputStream){
				callback.onResponsed((InputStream)data);
			}
			else{
				callback.onErrorResponsed(Callback.ERROR_RESPONSE, 200);
			}
		}
	}

	//**************************************************
	//  コールバック処理
	//**************************************************
	public interface Callback extends HttpBaseFunction.Callback{

		/**
		 * GET完了コールバック
		 * 
		 * @param data メディア画像データ(InputStream)
		 */
		void onResponsed(InputStream data);
	}
}
