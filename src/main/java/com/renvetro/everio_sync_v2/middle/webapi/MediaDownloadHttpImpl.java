/*
 * Downloads a path with an HTTP GET into a File and reports progress as a percentage.
 * onResponseStarted records the content length and MIME type and sends 0 of 100. Each
 * onResponseProgress turns the bytes received so far into a percent of that length.
 * onResponseCompleted hands the File and the stored MIME type to the callback. sizeMax,
 * prevProgress and mimeType are shared between these steps and are overwritten at each start, so
 * they describe only the latest download.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientDownloader;

import java.io.File;

/**
 * EVERIO用 ダウンロードコマンドHttp通信用実装クラス
 *
 */
public class MediaDownloadHttpImpl extends HttpBaseFunction{

	private static final String TAG = "EVERIO MediaDownloadHttpImpl";
	private static final boolean D = false;

	private final MediaDownloadHttpImpl.Callback callback;
	private static final int PROGRESS_MIN = 0;
	private static final int PROGRESS_MAX = 100;

	/**
	 * Kept from onResponseStarted so the completion callback can report it together with the File.
	 */
	private String mimeType;
	private long sizeMax;
	/**
	 * Last percent sent, reused when the content length is unknown.
	 */
	private int prevProgress;

	public MediaDownloadHttpImpl(HttpClientDownloader client,
			MediaDownloadHttpImpl.Callback cb) {
		super(client);
		callback = cb;
	}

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
		super.onResponseError(code);
		// コールバック
		if(callback!=null) callback.onErrorResponsed(Callback.ERROR_RESPONSE, code);
	}

	@Override
	public void onResponseCompleted(Object data){
		super.onResponseCompleted(data);
		// コールバック
		if(callback!=null){
			if(data instanceof File){
				// mimeType is the copy taken at onResponseStarted, or null if no type was
				// reported.
				callback.onResponsed((File)data, mimeType);
			}
			else{
				callback.onErrorResponsed(Callback.ERROR_RESPONSE, 200);
			}
		}
	}

	@Override
	public void onResponseStarted(String mimeType, long contentLength){
		super.onResponseStarted(mimeType, contentLength);
		// プログレスバー初期化(コールバック)
		sizeMax = contentLength;
		// Reset here so a second download on the same instance starts from zero instead of the
		// last percent.
		prevProgress = 0;
		if(mimeType!=null){ this.mimeType = new String(mimeType); }else{ this.mimeType = null; }
		if(callback!=null) callback.onResponseProgress(PROGRESS_MIN, PROGRESS_MAX);
	}

	@Override
	public void onResponseProgress(long size, Object dataObj){
		super.onResponseProgress(size, dataObj);
		// プログレスバー更新(コールバック)
		// With no known length (0 or -1) the last progress stands.
		int progress = (0 < sizeMax) ? (int)((size*PROGRESS_MAX)/sizeMax) : prevProgress;
		if(callback!=null){
			callback.onResponseProgress(progress, PROGRESS_MAX);
			// prevProgress only advances when a callback is present to receive the value.
			prevProgress = progress;
		}
	}

	//**************************************************
	//  コールバック処理
	//**************************************************
	public interface Callback extends HttpBaseFunction.Callback{

		/**
		 * GET中の進捗コールバック
		 *
		 * @param progress 進捗度(0%～100%)
		 * @param max 進捗度の最大値
		 */
		void onResponseProgress(int progress, int max);

		/**
		 * GET完了コールバック
		 * 
		 * @param data 保存ファイル(File)
		 * @param mimeType MIMEタイプ
		 */
		void onResponsed(File data, String mimeType);
	}
}
