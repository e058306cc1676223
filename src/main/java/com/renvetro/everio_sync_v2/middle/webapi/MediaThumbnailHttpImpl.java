/*
 * Fetches one thumbnail with an HTTP GET and returns it as an InputStream tagged with the caller's
 * media id. get only sends when the base reports idle and stores the id in requestMediaId. Every
 * callback from the overrides carries that id, so the caller can match results to requests. A
 * completed reply that is not an InputStream is reported as ERROR_RESPONSE with code 200.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientInputStream;

import java.io.InputStream;

/**
 * EVERIO用 サムネイルコマンドHttp通信用実装クラス
 *
 */
public class MediaThumbnailHttpImpl extends HttpBaseFunction{

	private static final String TAG = "EVERIO MediaThumbnailHttpImpl";
	private static final boolean D = false;

	private final MediaThumbnailHttpImpl.Callback callback;
	/**
	 * One id field is enough because get refuses to start while the base is not idle.
	 */
	private int requestMediaId;

	/**
	 * コンストラクタ
	 *
	 * @param client Httpクライアント
	 * @param cb コマンド実行コールバック
	 */
	public MediaThumbnailHttpImpl(HttpClientInputStream client, Callback cb) {
		super(client);
		callback = cb;
	}

	/**
	 * GET実行
	 *
	 * @param path 画像取得対象パス(ディレクトリパス+ファイル名)
	 * @param mediaId downloadMediaと区別するID
	 *
	 * @return 処理継続可否(true:継続、false:中断)
	 */
	public boolean get(String path, int mediaId, int index, int start) {
		boolean ret = false;
		// A busy instance returns false and leaves requestMediaId unchanged, so the pending
		// request keeps its id for its callbacks.
		if(isIdle()){
			// コマンド作成
			requestMediaId = mediaId;
			String[] request = CommandBuilder.toStringGetThumbnail(path, index, start);
			if (request != null) {
				ret = requestGet(request, 0L);
			}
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
		if(callback!=null) callback.onErrorResponsed(requestMediaId, Callback.ERROR_REQUEST, 0);
	}

	//**************************************************
	//  レスポンス受信処理
	//**************************************************
	@Override
	public void onResponseError(int code){
		super.onResponseError(code);
		// コールバック
		if(callback!=null) callback.onErrorResponsed(requestMediaId, Callback.ERROR_RESPONSE, code);
	}

	@Override
	public void onResponseCompleted(Object data){
		super.onResponseCompleted(data);
		// コールバック
		if(callback!=null){
			if(data instanceof InputStream){
				callback.onResponsed(requestMediaId, (InputStream)data);
			}
			else{
				callback.onErrorResponsed(requestMediaId, Callback.ERROR_RESPONSE, 200);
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
		 * @param mediaId 画像ID
		 * @param data 画像データ(InputStream)
		 */
		void onResponsed(int mediaId, InputStream data);
		/**
		 * The overrides call this form with the media id; the two-argument form inherited from the
		 * base is not called here.
		 */
		void onErrorResponsed(int mediaId, int errorType, int code);
	}
}
