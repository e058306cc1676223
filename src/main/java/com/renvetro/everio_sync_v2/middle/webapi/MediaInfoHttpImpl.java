/*
 * Requests a page of media-management entries by start and count with an HTTP POST and delivers
 * the parsed DataBundle array. get builds the command, keeps it in cmd and resets the retry
 * counter. onResponseCompleted parses the reply, and on a session error it re-posts the same
 * stored command up to RETRY_MAX times before giving up. A parsed reply that fails or is of the
 * wrong kind reports ERROR_CMD_FAILED, and an unparseable one reports ERROR_RESPONSE, both with
 * code 200.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

/**
 * EVERIO用 映像管理番号取得コマンドHttp通信実装クラス
 *
 */
public class MediaInfoHttpImpl extends HttpBaseFunction{

	private static final String TAG = "EVERIO MediaInfoHttpImpl";
	private static final boolean D = false;

	private final MediaInfoHttpImpl.Callback callback;

	private static final int RETRY_MAX = 10;
	/**
	 * Holds the last command so that a session-error retry can resend it unchanged.
	 */
	private String[] cmd = null;
	private int retryCount = 0;

	public MediaInfoHttpImpl(HttpClientString client, Callback cb) {
		super(client);
		callback = cb;
		cmd = null;
		retryCount = 0;
	}

	/**
	 * 映像管理情報の取得要求
	 * 
	 * @param start
	 *            検索条件の開始人件(>=0)
	 * @param count
	 *            検索条件の取得件数(0 以上、10 以下)
	 * @return 処理の実行開始ステータス (true:開始成功、false:開始失敗)
	 */
	public boolean get(int start, int count) {
		// コマンド作成
		cmd = CommandBuilder.toStringGetMediaInfo(start, count);
		boolean ret = requestPost(cmd, 0L);
		// Reset on each new request so that retries are counted per get call.
		retryCount = 0;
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
		// コマンド解析
		CommandParser parser = null;
		// All parsing and retrying sits under this check, so with no callback a reply, even a
		// session error, is ignored and nothing is resent.
		if(callback!=null){
			if(data instanceof String){
				try{
					parser = new CommandParser((String)data);
				}catch(IllegalArgumentException e){
				}
			}
			if(parser!=null){
				if(parser.isGetMediaInfo()){
					if(parser.isSuccess()){
						callback.onResponsed(parser.getMediaInfo());
					}
					else if(parser.isErrorSession()){
						// セッションエラー時は同じコマンドを再送
						if(retryCount < RETRY_MAX){
							retryCount++;
							// A resend that cannot be started is reported at once, since no reply
							// will follow it.
							if(!requestPost(cmd, 0L)){
								callback.onErrorResponsed(Callback.ERROR_CMD_FAILED, 200);
							}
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
		 * Error type for a reply that parsed but did not succeed or was not a media-info reply.
		 */
		public static final int ERROR_CMD_FAILED = 10;

		/**
		 * GET完了コールバック
		 * 
		 * @param ids 映像管理情報
		 */
		void onResponsed(DataBundle[] ids);
	}
}
