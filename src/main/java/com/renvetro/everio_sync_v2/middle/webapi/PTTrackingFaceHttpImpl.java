/*
 * Turns face tracking on or off with one HTTP POST and reports the camera's answer. request builds
 * and posts the command. onResponseCompleted parses the reply and, for a tracking reply, passes
 * its success flag to onResponsed. A refused command is therefore a normal response with false,
 * while an unparseable or foreign reply is ERROR_RESPONSE with code 200.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

/**
 * PT顔追尾ON/OFFコマンドHttp通信実装クラス
 *
 */
public class PTTrackingFaceHttpImpl extends HttpBaseFunction{

	private static final String TAG = "EVERIO PTTrackingFaceHttpImpl";
	private static final boolean D = false;

	private final PTTrackingFaceHttpImpl.Callback callback;

	/**
	 * コンストラクタ
	 *
	 * @param client Httpクライアント
	 * @param cb コマンド実行コールバック
	 */
	public PTTrackingFaceHttpImpl(HttpClientString client, Callback cb) {
		super(client);
		callback = cb;
	}

	/**
	 * コマンド実行
	 *
	 * @param on トラッキングON/OFF制御指定(true:ON、false:OFF)
	 *
	 * @return 処理継続可否(true:継続、false:中断)
	 */
	public boolean request(boolean on){
		boolean ret = false;
		// コマンド作成
		String[] request = CommandBuilder.toStringSetPTTrackingFace(on);
		// Returns false without sending if no command is built; otherwise returns the result of
		// requestPost, with no delay.
		if(request != null){
			ret = requestPost(request, 0L);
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
		super.onResponseError(code);
		// コールバック
		if(callback!=null) callback.onErrorResponsed(Callback.ERROR_RESPONSE, code);
	}

	@Override
	public void onResponseCompleted(Object data){
		super.onResponseCompleted(data);
		// コールバック
		if(callback!=null){
			// With no callback the reply is neither parsed nor reported.
			CommandParser parser = null;
			if(data instanceof String){
				try{
					parser = new CommandParser((String)data);
				}catch(IllegalArgumentException e){
				}
			}
			if(parser!=null){
				if(parser.isSetPTTracking()){
					// A failed command arrives here as onResponsed(false), not as an error
					// callback.
					callback.onResponsed(parser.isSuccess());
				}
				else{
					callback.onErrorResponsed(Callback.ERROR_RESPONSE, 200);
				}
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
		 * @param success トラッキングON/OFFの成否(true:成功、false:失敗)
		 */
		void onResponsed(boolean success);
	}
}
