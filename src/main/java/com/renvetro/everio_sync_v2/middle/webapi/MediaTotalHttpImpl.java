/*
 * Asks for the total count and last update date of the media-management table with an HTTP POST.
 * get builds and posts the command at once. onResponseCompleted parses the reply and, when it is a
 * successful total reply, passes the count and date to the callback. A parsed reply of another
 * kind, or one that failed, reports ERROR_CMD_FAILED; an unparseable one reports ERROR_RESPONSE,
 * both with code 200. There is no resend on failure.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

/**
 * EVERIO用 映像管理表総件数取得コマンドHttp通信実装クラス
 *
 */
public class MediaTotalHttpImpl extends HttpBaseFunction{

	private static final String TAG = "EVERIO MediaTotalHttpImpl";
	private static final boolean D = false;

	private final MediaTotalHttpImpl.Callback callback;

	public MediaTotalHttpImpl(HttpClientString client, Callback cb) {
		super(client);
		callback = cb;
	}

	/**
	 * Returns what requestPost reports for the built command, with no delay.
	 */
	public boolean get() {
		// コマンド作成
		String[] cmd = CommandBuilder.toStringGetMediaTotal();

		return requestPost(cmd, 0L);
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
		// コマンド解析
		CommandParser parser = null;
		// With no callback the reply is not parsed at all.
		if(callback!=null){
			if(data instanceof String){
				try{
					// A string the parser rejects leaves parser null and is reported as
					// ERROR_RESPONSE.
					parser = new CommandParser((String)data);
				}catch(IllegalArgumentException e){
				}
			}
			if(parser!=null){
				if(parser.isGetMediaTotal()){
					if(parser.isSuccess()){
						callback.onResponsed(parser.getMediaTotalCount(), parser.getMediaTotalDate());
					}
					else{
						callback.onErrorResponsed(Callback.ERROR_CMD_FAILED, 200);
					}
				}
				else{
					callback.onErrorResponsed(Callback.ERROR_CMD_FAILED, 200);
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
		 * Error type for a reply that parsed but was not a successful total reply.
		 */
		public static final int ERROR_CMD_FAILED = 10;

		/**
		 * GET完了コールバック
		 * 
		 * @param totalCount 映像管理表の総件数
		 * @param lastDate 映像管理表の最終更新日時
		 */
		public void onResponsed(int totalCount, String lastDate);
	}
}
