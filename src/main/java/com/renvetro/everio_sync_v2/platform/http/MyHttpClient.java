/*
 * Extends the Apache DefaultHttpClient with a 5-second connect timeout, no Expect: 100-continue,
 * and a pair of interceptors that share one saved authentication state. The request interceptor
 * saves the context's auth state the first time it is valid. While a state is saved, the request
 * interceptor copies it into any context whose state is not valid and adds an authorization header
 * built from it. The response interceptor clears the saved state on a 401. setUserPass registers
 * credentials for any scope, setPort re-registers the scheme for a URL's protocol with its port,
 * and shutdown closes the connection manager.
 */
package com.renvetro.everio_sync_v2.platform.http;

import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class MyHttpClient extends DefaultHttpClient
{
    /** ログ出力用タグ*/
	private static final String TAG = "EVERIO MyHttpClient";
	/** デバッグモード */
	private static final boolean D = false;

	/** 接続タイムアウト(ms) */
	private static final int CONN_TIMEOUT = 5 * 1000;

    /** 認証情報（UserName&Password） */
    private Credentials credentials = null;
    /** 認証状態 */
    private AuthState authState = null;

    /** コネクションマネージャ */
    private final ClientConnectionManager manager;

    /**
     * コンストラクタ
     */
    public MyHttpClient()
    {
    	super();

    	// Held because setPort edits this manager's scheme registry and shutdown closes it.
    	manager = getConnectionManager();

		/** パラメータ設定 */
		HttpParams params = getParams();
		// 接続タイムアウト
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
		// Clientからのリクエストの前にデータを送信する際に、Expect: 100-continueを使用しない
		HttpProtocolParams.setUseExpectContinue(params, false);

		// リクエストインタセプトを設定(UserName&Password周り)
		addRequestInterceptor(new AuthRequestInterceptor());
		// レスポンスインタセプトを設定(UserName&Password周り)
		addResponseInterceptor(new AuthResponseInterceptor());
    }

    /**
     * シャットダウン
     */
	public synchronized void shutdown()
	{
		manager.shutdown();
	}

    /**
     * 認証情報（UserName&Password）のセッター
     * @param user ユーザー名
     * @param pass パスワード
     */
    public void setUserPass(String user, String pass)
    {
		// If either value is null, nothing is registered and any earlier credentials stay in
		// place.
		if ((user != null) && (pass != null))
		{
	        credentials = new UsernamePasswordCredentials(user, pass);
	        // AuthScope.ANY makes these credentials apply to every host, port and realm.
	        getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
		}
    }

    /**
     * URLからPortを設定
     * @param url URL
     */
    public void setPort(URL url)
    {
		String protocol = url.getProtocol();
		int port = url.getPort();
    	SchemeRegistry reg = manager.getSchemeRegistry();
    	Scheme scheme = reg.get(protocol);
    	SocketFactory socketFactory = null;
    	if (scheme != null)
    	{
    		socketFactory = scheme.getSocketFactory();
    	}
    	// A protocol with no registered scheme, or a scheme without a socket factory, falls back
    	// to plain sockets.
    	if (socketFactory == null)
    	{
    		socketFactory = PlainSocketFactory.getSocketFactory();
    	}
    	if (-1 == port)
    	{
    		// The protocol's own port: 80 for http, 443 for https.
    		port = url.getDefaultPort();
    	}
    	try
    	{
    		reg.unregister(protocol);
    		reg.register(new Scheme(protocol, socketFactory, port));
    	}
    	catch(IllegalArgumentException e)
    	{
    		// 例外の場合は無視
    	}
    }

    /**
     * リクエストインタセプタ
     */
    private class AuthRequestInterceptor implements HttpRequestInterceptor
    {
        /**
         * Runs before each request is sent, on the context that HttpClient keeps for that
         * execution.
         */
        @Override
        public void process(final HttpRequest request, final HttpContext context)
        {
            // 認証情報
            AuthState contextAuthState = (AuthState) context.getAttribute("http.auth.target-scope");
            // 認証状態が保存されているかを判定
            if (contextAuthState != null)
            {// 認証情報あり
            	// The shared field is read once into a local, so a 401 that clears it during this
            	// call cannot change which branch runs or null it mid-use.
            	AuthState lastAuthState = authState;

            	if (lastAuthState == null)
            	{// 未登録
            		// Only a valid context state, one that holds an auth scheme, is saved.
            		if (contextAuthState.isValid())
            		{// 認証有効
                		// 認証情報を保存
                        authState = new AuthState();
                        // A separate AuthState is filled, so resetting the context's state later
                        // does not clear the saved one.
                        authState.setAuthScheme(contextAuthState.getAuthScheme());
                        authState.setAuthScope(contextAuthState.getAuthScope());
                        authState.setCredentials(contextAuthState.getCredentials());
            		}
            	}
            	else
            	{// 登録済み
            		// A context without a valid state gets the saved scheme, scope and
            		// credentials, so the request carries authorization before any new challenge.
            		if (!contextAuthState.isValid())
            		{// 認証無効
                		// 最後に保存された認証情報をセット
                        AuthScheme lastAuthScheme = lastAuthState.getAuthScheme();
                        contextAuthState.setAuthScheme(lastAuthScheme);
                        contextAuthState.setAuthScope(lastAuthState.getAuthScope());
                        contextAuthState.setCredentials(lastAuthState.getCredentials());

                        // 認証ヘッダを生成
                        try
                        {
	                        // The saved scheme builds the Authorization header from the
	                        // credentials and this request; if that throws, the request goes out
	                        // without the header.
	                        Header header = lastAuthScheme.authenticate(contextAuthState.getCredentials(), request);
	                        // 認証ヘッダを付加
	                        request.addHeader(header);
						}
						catch(Exception e)
						{
							// 認証ヘッダ生成失敗時は無視
						}
            		}
            	}
            }
        }
    }

    /**
     * レスポンスインタセプタ
     */
    private class AuthResponseInterceptor implements HttpResponseInterceptor
    {
        /**
         * Runs on every response; the saved state is only cleared here, never replaced.
         */
        @Override
        public void process(final HttpResponse response, final HttpContext context)
        {
            // レスポンスがnullではないことを確認
            if (response != null)
            {
            	// ステータスコードを取得
            	StatusLine statusLine = response.getStatusLine();
            	// After a 401 clears the saved state, the next valid context state is saved in its
            	// place by the request interceptor.
            	int statusCode = statusLine.getStatusCode();

                // 401の場合
                if (statusCode == HttpStatus.SC_UNAUTHORIZED)
                {
                	// 認証情報を破棄
                	authState = null;
                }
            }
        }
    }
}
