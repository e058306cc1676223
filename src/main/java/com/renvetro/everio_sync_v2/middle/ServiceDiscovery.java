/*
 * Searches for devices by sending a search command over UDP multicast through SimpleClient, and
 * passes on each reply that can be parsed as a DataBundle. start() marks the object busy, notifies
 * onStart and sends the request with a repeat count derived from the constructor's timeout. Only
 * SimpleClient's onFinished clears the busy flag, so a second start() before that is refused.
 * Replies that CommandParser rejects are dropped without notice.
 */
package com.renvetro.everio_sync_v2.middle;

import android.util.Log;

import com.renvetro.everio_sync_v2.middle.webapi.CommandBuilder;
import com.renvetro.everio_sync_v2.middle.webapi.CommandParser;
import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.multicast.SimpleClient;

import java.net.UnknownHostException;

/**
 * サービス検索のためのサービス機能を呼び出すクラス
 */
public class ServiceDiscovery implements SimpleClient.Callback {

	/** D **/
	private static final boolean D = false;
	/** デバッグ用タグ */
	private static final String TAG = "EVERIO ServiceDiscovery";
	/** ADDRESS */
	private static final String ADDR = "239.255.255.249";
	/** PORT */
	private static final int PORT = 7872;
	/** 受信サイズ */
	private static final int RX_SIZE = 256;
	/** タイムアウト時間のミリ秒基数 */
	private static final int TO_MILLIS = 1000;
	/** TTL設定値 */
	private static final int TTL = 3;

	/** 「1回の検索で繰り返す回数」*/
	private int retryCount;

	/** 通信処理 */
	private final SimpleClient client;

	/** コールバック */
	private final Callback callback;

	/** ステータス*/
	private boolean isBusy;

	/**
	 * コンストラクタ.
	 *
	 * @throws IllegalArgumentException 初期化に失敗
	 */
	public ServiceDiscovery(int toMillis, Callback cb) throws IllegalArgumentException {

		// 定数として時間設定を固定
		boolean error = false;
		SimpleClient clientTemp = null;
		try {
			// System property "camera.discovery.addr" replaces the multicast address.
			clientTemp = new SimpleClient(System.getProperty("camera.discovery.addr", ADDR), PORT, TO_MILLIS, RX_SIZE, TTL, this);
		} catch (UnknownHostException e) {
			error = true;
		}
		this.client = clientTemp;

		this.callback = cb;
		this.isBusy = false;
		// A failure to resolve the multicast address reaches the caller as
		// IllegalArgumentException.
		if(error)
		{
			throw new IllegalArgumentException();
		}
		// Number of 1000 ms timeout rounds per search: toMillis 5000 gives 5, 2500 gives 2, and
		// anything under 1000 gives 0.
		this.retryCount = toMillis / TO_MILLIS;
	}

	/**
	 * 呼び出し開始
	 *
	 * @return true:開始した false:処理中または開始できない
	 */
	public boolean start() {
		if(D) Log.i(TAG, "start().");
		boolean ret = false;
		if(!this.isBusy()) {

			// 開始時に有効化
			setBusyFlag(true);

			if(null != this.client) {
				if(null != this.callback) {
					this.callback.onStart();
				}
				final String target = CommandBuilder.toStringSearch();
				this.client.request(target, this.retryCount);
				ret = true;
			} else {
				// 無効な場合は元に戻す
				setBusyFlag(false);
			}
		}
		if(D) Log.i(TAG, "start(). result = " + ret);
		return ret;
	}

	/**
	 * 呼び出し処理の中断
	 */
	public void abort() {
		if(D) Log.i(TAG, "abort().");
		// The busy flag is left as it is; only onFinished clears it.
		if(null != this.client) client.abort();
	}

	/**
	 * 呼び出し処理中か否かを判定する.
	 *
	 * @return true:処理中
	 */
	public synchronized boolean isBusy() {
		return this.isBusy;
	}

	/*
	 * TODO 注意：タイムアウトでのリトライ時に連続でコールされる可能性あり
	 */
	@Override
	public void onResponse(String response) {
		if(D) Log.i(TAG, "onResponse(). response = " + response);
		CommandParser parser = null;
		try {
			// An IllegalArgumentException means the reply could not be parsed; it is skipped and
			// no Callback is made for it.
			parser = new CommandParser(response);
		} catch(IllegalArgumentException e) {
			// 無視
			if(D) Log.i(TAG, "onResponse(). illegal response.");
		}
		if(null != parser) {
			if(null != this.callback) this.callback.onDiscovered(parser.getSearchData());
		}
	}

	@Override
	public void onFinished() {
		if(D) Log.i(TAG, "onFinished().");
		// Cleared before notifying, so the Callback can call start() again from within onFinished.
		setBusyFlag(false);
		// TODO この辺りの処理も検討(リトライ可能なら再送等)
		if(null != this.callback) {
			this.callback.onFinished();
		}
	}

	/**
	 * ステータス設定
	 *
	 * @param b ステータス
	 */
	private synchronized void setBusyFlag(boolean b) {
		this.isBusy = b;
	}

	/**
	 * コールバック
	 */
	public interface Callback {
		/**
		 * リクエスト開始.
		 */
		void onStart();
		/** リクエスト処理完了 */
		void onFinished();
		/** サービス検索結果 */
		void onDiscovered(DataBundle data);
	}
}
