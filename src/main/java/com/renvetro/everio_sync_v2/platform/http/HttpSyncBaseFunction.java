package com.renvetro.everio_sync_v2.platform.http;

/**
 * リクエストに対するレスポンスを同期的に待たせて通知するHTTP送受信機能クラス。
 *
 * 即時受信機能用サブクラス。
 */
public abstract class HttpSyncBaseFunction extends HttpBaseFunction
{
	/** ログ出力用タグ*/
	private static final String TAG = "EVERIO HttpSyncBaseFunction";
	/** デバッグモード */
	private static final boolean D = false;

	/** 同期待機用ロックオブジェクト */
	private final Object mLockObj = new Object();

	/** 同期待機用：レスポンス受信オブジェクト */
	private volatile Object mReceivedObject;

	/** 同期待機用：レスポンスコード */
	private volatile int mStatusCode;

	/**
	 * デフォルトコンストラクタ
	 *
	 * <p>原則として使用禁止!<br>
	 * super()を呼び出すために仕方なく定義。
	 */
	protected HttpSyncBaseFunction()
	{
		super();
	}

	/**
	 * コンストラクタ
	 *
	 * @param httpClient 通信クライアント
	 * @throws IllegalArgumentException オブジェクトパラメータがnullの場合
	 */
	public HttpSyncBaseFunction(HttpClientCommunication httpClient) throws IllegalArgumentException
	{
		super(httpClient);
	}

	/**
	 * 同期用HTTP POST送信処理<br>
	 * 
	 * リクエストに対するレスポンス結果を指定された時間だけ待たせてから返却。
	 *
	 * @param cmdset (0:string接続先URL 1:string送信要求文字列) IN
	 * @param delayMillis 指定時間後に送信(ms) IN
	 * @param timeoutMillis 指定された時間以上待たない(ms) IN
	 * @return 実行結果
	 * @return null：送信エラー、ｗｓｄ解析エラー等 取得したｗｓｄかエラー解析結果
	 */
	public Object syncRequestPost(String cmdset[], long delayMillis, long timeoutMillis)
	{
		// Holding mLockObj from send until wait allows one sync request per instance at a time. A
		// callback on another thread that fires early blocks in releaseWaitingResponse until wait
		// releases the monitor, so its notification is not lost.
		synchronized(mLockObj)
		{
			// 処理準備
			mReceivedObject = null;
			// Reset so that a timeout or send failure returns null with status 0.
			mStatusCode = 0;

			// リクエストを送信
			boolean ret = requestPost(cmdset, delayMillis);

			// レスポンス待ち合わせを通知
			if (ret)
			{
				// If the send fails there is no wait, and null is returned at once.
				waitResponse(timeoutMillis);
			}

			// 結果を返却
			return mReceivedObject;
		}
	}

	/**
	 * 同期用HTTP GET送信処理<br>
	 * 
	 * リクエストに対するレスポンス結果を指定された時間だけ待たせてから返却。
	 *
	 * @param url 接続先URL IN
	 * @param delayMillis 指定時間後に送信(ms) IN
	 * @param timeoutMillis 指定された時間以上待たない(ms) IN
	 * @return 実行結果
	 * @return null：送信エラー、ｗｓｄ解析エラー等
	 */
	public Object syncRequestGet(String url, long delayMillis, long timeoutMillis)
	{
		synchronized(mLockObj)
		{
			// 処理準備
			mReceivedObject = null;
			mStatusCode = 0;

			// リクエストを送信
			boolean ret = requestGet(url, delayMillis);

			// レスポンス待ち合わせを通知
			if (ret)
			{
				waitResponse(timeoutMillis);
			}

			// 結果を返却
			return mReceivedObject;
		}
	}

	/**
	 * リクエスト送信中断処理<br>
	 * リクエスト送信を中止する。
	 */
	@Override
	protected void abort()
	{
		super.abort();
	}

	/**
	 * 最後に受け取ったレスポンスのHTTPステータスコードを返却。
	 * @return レスポンスのHTTPステータスコード
	 */
	public int getStatusCode()
	{
		return mStatusCode;
	}

    /**
     * 送受信エラーコールバック
     */
	@Override
	public void onRequestError()
	{
		super.onRequestError();

		// ステータス：エラー
		mReceivedObject = null;
		// 通信エラーを待ち合わせへ通知
		releaseWaitingResponse();
	}

    /**
     * 異常レスポンスコールバック
     */
	@Override
	public void onResponseError(int code)
	{
		super.onResponseError(code);

		// ステータス取得：異常応答のステータスコード
		mReceivedObject = null;
		// Only an error response sets the status. After a success or a timeout, getStatusCode
		// returns 0.
		mStatusCode = code;
		// 異常応答関連のエラーとして待ち合わせへ通知
		releaseWaitingResponse();
	}

	/**
	 * 正常レスポンスコールバック
	 */
	@Override
	public void onResponseCompleted(Object data)
	{
		super.onResponseCompleted(data);

		// レスポンスを通知
		mReceivedObject = data;
		releaseWaitingResponse();
	}

	/**
	 * レスポンス待ち合わせ開始処理<br>
	 *
     * 指定時間以内にレスポンスを受け取らない場合は復帰。<br>
     * レスポンスを受け取った場合は notifyAll() により復帰する。<br>
     *
	 * @param timeoutMillis 指定された時間以上待たない(ms) IN
	 */
	private void waitResponse(long timeoutMillis)
	{
		synchronized(mLockObj)
		{
			try
			{
				// A timeout of 0 waits without limit. An interrupt ends the wait early with
				// whatever result the callbacks have set so far.
				mLockObj.wait(timeoutMillis);
			}
            catch(InterruptedException e)
            {
                // 割り込み時はそのまま復帰する
            }

		}
	}

	/**
	 * レスポンス待ち合わせの終了を通知<br>
	 *
	 * HTTPレスポンス受信した際に、待ち合わせ状態の停止を通知する。<br>
	 */
    private void releaseWaitingResponse()
    {
		synchronized(mLockObj)
		{
			try
			{
				mLockObj.notifyAll();
			}
            catch(IllegalMonitorStateException e)
            {
                // 例外の場合は無視
            }
		}
    }
}
