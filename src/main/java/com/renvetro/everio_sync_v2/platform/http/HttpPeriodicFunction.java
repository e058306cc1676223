package com.renvetro.everio_sync_v2.platform.http;

/**
 * HTTP送受信周期処理機能クラス。
 */
public abstract class HttpPeriodicFunction extends HttpBaseFunction
{
	/** ログ出力用タグ*/
	private static final String TAG = "EVERIO HttpPeriodicFunction";
	/** デバッグモード */
	private static final boolean D = false;

	/** ステート管理 */
	private final State state;
	/** リトライ管理 */
	private final RetryInfo retryInfo;

	/**
	 * デフォルトコンストラクタ
	 *
	 * <p>原則として使用禁止!<br>
	 * super()を呼び出すために仕方なく定義。
	 */
	protected HttpPeriodicFunction()
	{
		this.state = new State();
		this.retryInfo = new RetryInfo();
	}

	/**
	 * コンストラクタ
	 *
	 * @param httpClient 通信クライアント
	 * @throws IllegalArgumentException オブジェクトパラメータがnullの場合
	 */
	public HttpPeriodicFunction(HttpClientCommunication httpClient) throws IllegalArgumentException
	{
		super(httpClient);

		this.state = new State();
		this.retryInfo = new RetryInfo();
	}

	/**
	 * 動作開始
	 * @param retryCount リトライ回数(負値：無期限リトライ)
	 * @param delayMillis リクエスト実施間隔(ms)
	 * @return 実行結果 true：開始 false：未開始
	 */
	protected boolean start(int retryCount, long delayMillis)
	{
		boolean ret = false;
		// Start is accepted only from STOPPED. While running or stopping it returns false and
		// leaves the retry settings unchanged.
		if (state.setStarted())
		{
			// A negative interval is rejected and the state goes back to STOPPED, so start can be
			// called again.
			if (0 <= delayMillis)
			{
				// A negative retryCount means endless retries.
				retryInfo.set(retryCount, delayMillis);
				if (requestDelayed())
				{
					ret = true;
				}
				else
				{	// リクエスト送信失敗
					// If the first request cannot be sent, the state returns to STOPPED so a later
					// start is not blocked.
					state.setStopped();
				}
			}
			else
			{	// リクエスト送信周期がマイナス値
				state.setStopped();
			}
		}

		return ret;
	}

	/**
	 * 動作停止
	 *
	 * <p>リクエストの中断のみ、内部ステイトの停止は各コールバックによる。
	 */
	protected void stop()
	{
		// Only moves STARTED to STOPPING and aborts. STOPPED and onStopped follow in whichever
		// error or completion callback arrives next.
		if (state.setStopping())
		{
			abort();
		}
	}

	/**
	 * 定期リクエスト実行間隔(ms)のセッタ
	 * @param delay 定期リクエスト実行間隔(ms)
	 */
	public synchronized void setDelayMillis(long delay)
	{
		retryInfo.setDelayMillis(delay);
	}

	/**
	 * 動作状態の取得
	 * @return 動作している場合:true
	 */
	protected synchronized boolean isStarted()
	{
		return state.isStarted();
	}

    /**
     * 送受信エラーコールバック
     */
	@Override
	public void onRequestError()
	{
		super.onRequestError();

		// While STOPPING, isStarted is false, so an error is taken as the end of a stop and
		// reports onStopped instead of retrying.
		if (state.isStarted())
		{	// 動作中
			// With start(3, ...), errors leave 2 and then 1 remaining, and both are retried. The
			// third error reaches 0 and stops. So count N allows N-1 retries, and 0 or 1 allows
			// none.
			boolean isRetrySuccess = false;
			// リトライ実行
			if (retryInfo.countUp())
			{
				if (requestDelayed())
				{	// リトライ送信成功
					isRetrySuccess = true;
				}
			}
			if (!isRetrySuccess)
			{	// リトライ送信失敗
				// clear also sets the delay to 0, so a later start must supply a new interval.
				retryInfo.clear();
				state.setStopped();
				onRetryErrorStopped();
			}
		}
		else
		{	// 停止中
			state.setStopped();
			onStopped();
		}
	}

    /**
     * 異常レスポンスコールバック
     */
	@Override
	public void onResponseError(int code)
	{
		super.onResponseError(code);

		// Any error status stops at once without retry, whether running or stopping.
		state.setStopped();
		onResponseErrorStopped(code);
	}

	/**
	 * 正常レスポンスコールバック
	 */
	@Override
	public void onResponseCompleted(Object data)
	{
		super.onResponseCompleted(data);

		if (state.isStarted())
		{	// 動作中
			// A reply counts as success, so the retries start again from the configured count.
			retryInfo.resetCount();
			if (onResponse(data))
			{	// リクエスト送信を継続する
				if (requestDelayed())
				{	// リクエスト送信成功
				}
				else
				{	// リクエスト送信失敗
					state.setStopped();
				}
			}
			else
			{	// リクエスト送信を中断する
				// The subclass reports its own end from onResponse, so onStopped is not called.
				state.setStopped();
			}
		}
		else
		{	// 停止中
			state.setStopped();
			onStopped();
		}
	}

	/**
	 * リクエスト送信処理
	 *
	 * @return 実行結果 true：送信完了 false：未送信
	 */
	private boolean requestDelayed()
	{
		boolean ret = false;
		String[] cmdset = null;

		// パラメータ取得(同期処理回避のためあらかじめ取得しておく)
		if (state.isStarted())
		{
			// onRequest is only asked while STARTED. A null result sends nothing, and callers
			// treat that as a send failure.
			cmdset = onRequest();
		}

		if (cmdset != null)
		{
			// A null element 1 selects GET; otherwise it is the POST body. The array needs at
			// least two elements.
			if (cmdset[1] == null)
			{
				// The delay is read at send time, so setDelayMillis affects the next scheduled
				// request.
				ret = requestGet(cmdset, retryInfo.getDelayMillis());
			}
			else
			{
				ret = requestPost(cmdset, retryInfo.getDelayMillis());
			}
		}

		return ret;
	}

	/**
	 * HTTPリクエスト情報取得<br>
	 * 継承実装処理内での同期処理を回避するため、あらかじめリクエスト送信に必要なパラメータを取得。<br>
	 * ※本コールバック呼び出し後にリクエストにて、要求のあったリクエスト送信処理が行われる。<br>
	 *
	 * @return 0:リクエストURL 1:Body(nullの場合はHTTP_GET) OUT:String[リクエスト送信パラメータ]
	 * @return null:リクエスト送信のリクエストなし
	 */
	protected abstract String[] onRequest();

	/**
	 * レスポンス解析結果コールバック<br>
	 *
	 * バックグラウンドで実行される。
	 * trueを返却した場合、このコールバック発行後に同一処理が再実行される。
	 *
	 * @param response レスポンス内容
	 * @return true：リクエスト送信を再実行 false：リクエスト送信を中断
	 */
	protected abstract boolean onResponse(Object response);

	/**
	 * 異常レスポンス受信によるリクエスト新規送信失敗の通知コールバック<br>
	 *
	 * リクエスト・リトライエラーと同様な処理としてコールバックを発行。
	 */
	protected abstract void onResponseErrorStopped(int errorCode);

	/**
	 * リクエスト送信失敗の通知コールバック<br>
	 *
	 * リトライの回数と間隔はstart()の引数に依存する。
	 */
	protected abstract void onRetryErrorStopped();

	/**
	 * 停止のみの通知コールバック
	 */
	protected abstract void onStopped();

	/**
	 * リトライ回数および再送間隔管理用クラス。<br>
	 */
	private class RetryInfo
	{
		/** リトライ回数 */
		private int count;
		/** 残りリトライ回数 */
		private int errorCount;
		/** 無限リトライフラグ */
		private boolean isEndless;
		/** リクエスト送信間隔(ms) */
		private long delayMillis;

		/**
		 * コンストラクタ
		 */
		public RetryInfo()
		{
			clear();
		}

		/**
		 * リトライカウントアップ
		 *
		 * @return ret true:リトライ可能 false:リトライ回数切れ
		 */
		public synchronized boolean countUp()
		{
			boolean ret = false;

			if (isEndless)
			{
				ret = true;
			}
			else
			{
				errorCount--;
				if (0 < errorCount)
				{
					ret = true;
				}
			}

			return ret;
		}

		/**
		 * パラメータセット処理
		 *
		 * @param newCount リトライ回数(負値：無期限リトライ)
		 * @param newDelay リクエスト送信間隔(ms)
		 */
		public synchronized void set(int newCount, long newDelay)
		{
			this.count = newCount;
			this.errorCount = newCount;
			// Only a negative count is endless. Zero gives no retries.
			if (0 > errorCount)
			{
				isEndless = true;
			}
			else
			{
				isEndless = false;
			}
			this.delayMillis = newDelay;
		}

		/**
		 * カウンタリセット処理
		 */
		public synchronized void resetCount()
		{
			this.errorCount = count;
		}

		/**
		 * リクエスト送信間隔(ms)セット処理
		 *
		 * @param newDelay リクエスト送信間隔(ms)
		 */
		public synchronized void setDelayMillis(long newDelay)
		{
			this.delayMillis = newDelay;
		}

		/**
		 * リクエスト送信間隔(ms)ゲット処理
		 *
		 * @return リクエスト送信間隔(ms)
		 */
		public synchronized long getDelayMillis()
		{
			return delayMillis;
		}

		/**
		 * パラメータクリア処理
		 */
		public synchronized void clear()
		{
			// count is kept, so resetCount after clear restores the last configured count.
			this.errorCount = 0;
			this.isEndless = false;
			this.delayMillis = 0;
		}
	}

	/**
	 * ステート管理
	 */
	private class State
	{
		/** 動作中 */
		private static final int STARTED = 0;
		/** 動作停止中 */
		private static final int STOPPING = 1;
		/** 停止中 */
		private static final int STOPPED = 2;

		/** ステート:現在値 */
		private int state;

		/**
		 * コンストラクタ
		 */
		public State()
		{
			// Starts in STOPPED so the first start succeeds.
			this.state = STOPPED;
		}

		/**
		 * 開始ステートセット処理
		 * @return 設定結果 true:成功 / false:失敗
		 */
		public synchronized boolean setStarted()
		{
			boolean ret = false;

			if (STOPPED == state)
			{
				state = STARTED;
				ret = true;
			}

			return ret;
		}

		/**
		 * 停止中ステートセット処理
		 * @return 設定結果 true:成功 / false:失敗
		 */
		public synchronized boolean setStopping()
		{
			boolean ret = false;

			if (state == STARTED)
			{	// Stop開始可
				state = STOPPING;
				ret = true;
			}

			return ret;
		}

		/**
		 * 停止ステートセット処理
		 * @return 設定結果 true:成功
		 */
		public synchronized boolean setStopped()
		{
			boolean ret = false;

			// Unconditional from any state, so the return value is always true.
			state = STOPPED;
			ret = true;

			return ret;
		}

		/**
		 * 動作中ステート判定処理
		 * @return true:動作中 false:動作中ではない
		 */
		public synchronized boolean isStarted()
		{
			boolean ret = false;
			if (state == STARTED)
			{
				ret = true;
			}

			return ret;
		}

	}
}
