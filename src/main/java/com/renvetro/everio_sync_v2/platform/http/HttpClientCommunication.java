package com.renvetro.everio_sync_v2.platform.http;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * Runs requests on one HandlerThread, so queued requests execute one after another. Requests are
 * accepted only while State is in the work state.
 */
public abstract class HttpClientCommunication{
	
	private static final String TAG = "EVERIO HttpClientCommnication";
	private static final boolean D = false;
	
	/** The default port number for HTTP HTTPS protocol. */
	private static final int DEFAULT_HTTP_PORT = 80;
	private static final int DEFAULT_HTTPS_PORT = 443;
	
	private final State state = new State();
	
	private final CurrentRequest currentRequest = new CurrentRequest();
	
	/**
	 * HTTP communication callback function interface.
	 */
	public static interface Callback{
		
		/**
		 * Notification of request error.
		 *
		 */
		public void onRequestError();
		
		/**
		 * Notification of start responded.
		 *
		 * @param type
		 * @param length
		 */
		public void onResponseStarted(String type, long length);
		
		/**
		 * Notification of progress responded.
		 *
		 * @param status
		 * @param data
		 */
		public void onResponseProgress(long status, Object data);
		
		/**
		 * Notification of completed responded.
		 *
		 * @param data
		 */
		public void onResponseCompleted(Object data);

		/**
		 * Notification of error responded.
		 *
		 * @param cause
		 */
		public void onResponseError(int cause);
	}

	/**
	 * The worker thread.
	 */
	private HandlerThread thread = null;
	
	/**
	 * The worker handler.
	 */
	private Handler handler = null;
	
	/**
	 * The default target host.
	 */
	private HttpHost defaultTarget = null;
	
	/**
	 * The MyHttpClient instance.
	 */
	private MyHttpClient httpClient = null;
	
	/**
	 * Connection close flag.
	 * If connection close flag is true, HTTP request set Connection:Close parameter.
	 */
	private boolean isConnectionClose = false;

	public HttpClientCommunication(){
	}

	/**
	 * Initialize communication instance.
	 */
	public boolean init(){
		boolean ret = false;
		
		// Only an instance in the start state initializes. A second init without deinit returns
		// false and changes nothing.
		if(state.setInit()){
			
			thread = new HandlerThread(TAG);
			
			// Create HTTP client instance.
			setHttpClient(new MyHttpClient());
			
			if(thread != null){
				thread.start();
				handler = new Handler(thread.getLooper());
				if (handler != null){
					state.setWork();
					ret = true;
				}
			}
			
			// A failure after the state reaches init falls back to deinit, which returns the state
			// to start so init can be tried again.
			if(!ret){
				deinit();
			}
		}
		
		return ret;
	}
	
	/**
	 * Deinitialize communication instance.
	 */
	public void deinit(){
		// Moving to deinit first makes request() reject new work while the client and thread are
		// torn down. setStart at the end allows a later init.
		state.setDeinit();
		
		// The field is cleared before shutdown, so getHttpClient returns null rather than a client
		// that is shutting down.
		MyHttpClient httpClientTemp = getHttpClient();
		clearHttpClient();
		if(httpClientTemp != null){
			httpClientTemp.shutdown();
		}
		
		handler = null;
		if(thread != null){
			// quit drops messages still queued, so delayed requests that have not started never
			// run and get no callback.
			thread.quit();
			thread = null;
		}
		
		state.setStart();
	}

	/**
	 * Set router info.
	 *
	 * @param in_info target router info
	 */
	public void setTarget(ConnectInfo in_info){
		// Ignored unless working. A null info, a null url or a malformed url leaves the previous
		// target unchanged.
		if(state.isWork()){
			if((in_info != null) && (in_info.url != null)){
				MyHttpClient httpClientTemp;
				URL url = null;
				
				try{
					url = new URL(in_info.url);
				}catch(MalformedURLException e){
				}
				
				if(url != null){
					// getPort gives -1 when the URL has no explicit port, and HttpHost.toURI then
					// leaves the port out.
					defaultTarget = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
					httpClientTemp = getHttpClient();
					if(httpClientTemp != null){
						httpClientTemp.setPort(url);
						httpClientTemp.setUserPass(in_info.user, in_info.pass);
						httpClientTemp.setCookieStore(in_info.cookieStore);
					}
				}
			}
		}
	}
	
	/**
	 * Request HTTP GET.
	 *
	 * @param in_path destination path
	 * @param in_timeout request delay time (millisecond)
	 * @param in_callback callback function
	 * @return HTTP request instance
	 */
	public HttpRequestBase requestGetPath(String in_path, long in_timeout, Callback in_callback){
		// toUriWithTarget returns null until setTarget has succeeded. In that case no request is
		// made and null is returned.
		return requestGetURI(toUriWithTarget(in_path), in_timeout, in_callback);
	}
	
	/**
	 * Request HTTP GET.
	 *
	 * @param in_uri destination URI
	 * @param in_timeout request delay time (millisecond)
	 * @param in_callback callback function
	 * @return HTTP request instance
	 */
	public HttpRequestBase requestGetURI(String in_uri, long in_timeout, Callback in_callback){
		
		HttpRequestBase ret = null;
		HttpGet req = null;
		
		// Create request instance.
		if(in_uri != null){
			req = new HttpGet(in_uri);
		}
		
		if(req != null){
			
			// Added only after setConnectionClose has been called. The flag is never cleared.
			if(isConnectionClose){
				req.addHeader("Connection", "Close");
			}
			
			// Request HTTP communication.
			ret = request(req, in_timeout, in_callback);
		}
		
		return ret;
	}
	
	/**
	 * Request HTTP HEAD.
	 *
	 * @param in_path destination path
	 * @param in_timeout request delay time (millisecond)
	 * @param in_callback callback function
	 * @return HTTP request instance
	 */
	public HttpRequestBase requestHeadPath(String in_path, long in_timeout, Callback in_callback){
		return requestHeadURI(toUriWithTarget(in_path), in_timeout, in_callback);
	}
	
	/**
	 * Request HTTP HEAD.
	 *
	 * @param in_uri destination URI
	 * @param in_timeout request delay time (millisecond)
	 * @param in_callback callback function
	 * @return HTTP request instance
	 */
	public HttpRequestBase requestHeadURI(String in_uri, long in_timeout, Callback in_callback){
		
		HttpRequestBase ret = null;
		HttpHead req = null;
		
		// Create request instance.
		if(in_uri != null){
			req = new HttpHead(in_uri);
		}
		
		if(req != null){
			
			if(isConnectionClose){
				req.addHeader("Connection", "Close");
			}
			
			// Request HTTP communication.
			ret = request(req, in_timeout, in_callback);
		}
		
		return ret;
	}
	
	/**
	 * Request HTTP POST.
	 *
	 * @param in_path destination path
	 * @param in_entity body contents
	 * @param in_type mime type
	 * @param in_timeout request delay time (millisecond)
	 * @param in_callback callback function
	 * @return HTTP request instance
	 */
	public HttpRequestBase requestPostPath(String in_path, String in_entity, String in_type, long in_timeout, Callback in_callback){
		return requestPostURI(toUriWithTarget(in_path), in_entity, in_type, in_timeout, in_callback);
	}
	
	/**
	 * Request HTTP POST.
	 *
	 * @param in_uri destination URI
	 * @param in_entity body contents
	 * @param in_type mime type
	 * @param in_timeout request delay time (millisecond)
	 * @param in_callback callback function
	 * @return HTTP request instance
	 */
	public HttpRequestBase requestPostURI(String in_uri, String in_entity, String in_type, long in_timeout, Callback in_callback){
		
		HttpRequestBase ret = null;
		HttpPost req = null;
		StringEntity entity = null;
		
		// Create request instance.
		if(	(in_uri != null) &&
			(in_entity != null) &&
			(in_type != null)){
		
			try {
				// The StringEntity(String) constructor uses the library's default charset. The
				// content type set next replaces the one it built.
				entity = new StringEntity(in_entity);
				entity.setContentType(in_type);
			} catch (UnsupportedEncodingException e1) {
				entity = null;
			}
			if(entity != null){
				req = new HttpPost(in_uri);
			}
		}
		
		if(req != null){
			if(entity != null){
				req.setEntity(entity);
			}
			
			if(isConnectionClose){
				req.addHeader("Connection", "Close");
			}
			
			// Request HTTP communication.
			ret = request(req, in_timeout, in_callback);
		}
		
		return ret;
	}
	
	/**
	 * Send HTTP request.
	 * Add request object to the handler.
	 *
	 * @param in_request HTTP request instance
	 * @param in_timeout request delay time (millisecond)
	 * @param in_callback callback function
	 * @return HTTP request instance
	 */
	public HttpRequestBase request(HttpRequestBase in_request, long in_timeout, Callback in_callback){
		HttpRequestBase ret = null;
		long timeout;
		
		// Negative delays count as zero. A null return means the request was not accepted.
		if((in_request != null) && (state.isWork())){
			
			timeout = in_timeout;
			if(timeout < 0){
				timeout = 0;
			}
			
			// Checked before posting: the worker aborts the request once it has run, which may
			// happen before this thread looks again.
			if((handler != null) && !in_request.isAborted() &&
				(handler.postDelayed(new RequestImpl(in_callback, in_request, currentRequest, getHttpClient(), getResponseHandler()), timeout))){
				
				ret = in_request;
			}
		}

		return ret;
	}

	/**
	 * Wraps the client's store in a new ParcelableCookieStore. Returns null after deinit or when
	 * the client has no store.
	 */
	public ParcelableCookieStore getCookieStore(){
		ParcelableCookieStore ret = null;
		MyHttpClient httpClientTemp;
		CookieStore temp;
		
		httpClientTemp = getHttpClient();
		if(httpClientTemp != null){
			temp = httpClientTemp.getCookieStore();
			if(temp != null){
				ret = new ParcelableCookieStore(temp);
			}
		}
		
		return ret;
	}

	protected abstract ResponseHandler getResponseHandler();
	
	public String toUriWithTarget(String in_path){
		String ret = null;
		StringBuilder uri = null;
		
		// Create destination URI.
		if(this.defaultTarget != null){
			uri = new StringBuilder(this.defaultTarget.toURI());
		}
		
		if(uri != null){
			if(in_path != null){
				uri.append(in_path);
			}
			ret = uri.toString();
		}
		
		return ret;
	}
	
	/**
	 * Set cconnection close.
	 * HTTP request set Connection:Close parameter if flag is enabled.
	 */
	public void setConnectionClose(){
		isConnectionClose = true;
	}
	
	/**
	 * Set HttpClient instance to field.
	 * 
	 * @param in_client HttpClient instance
	 */
	private synchronized void setHttpClient(MyHttpClient in_client){
		httpClient = in_client;
	}
	
	/**
	 * Get HttpClient instance from field.
	 * 
	 * @return HttpClient instance
	 */
	private synchronized MyHttpClient getHttpClient(){
		return httpClient;
	}
	
	/**
	 * Clear HttpClient instance from field.
	 */
	private synchronized void clearHttpClient(){
		httpClient = null;
	}
	
	/**
	 * Accessor Callback interface.
	 */
	protected Callback getCurrentCallback(){
		return currentRequest.getCallback();
	}
	
	protected void callOnRequestError(){
		Callback callback = getCurrentCallback();
		if(callback != null){
			callback.onRequestError();
		}
	}
	
	protected void callOnResponseCompleted(Object data){
		Callback callback = getCurrentCallback();
		if(callback != null){
			callback.onResponseCompleted(data);
		}
	}

	protected void callOnResponseStarted(String type, long length){
		Callback callback = getCurrentCallback();
		if(callback != null){
			callback.onResponseStarted(type, length);
		}
	}

	protected void callOnResponseProgress(long status, Object data){
		Callback callback = getCurrentCallback();
		if(callback != null){
			callback.onResponseProgress(status, data);
		}
	}
	
	/**
	 * Current request instance.
	 */
	private static class CurrentRequest{

		private RequestImpl requestImpl;
		
		public CurrentRequest(){
		}
		
		/**
		 * Set request instance to field.
		 *
		 * @param in_request HTTP request instance
		 */
		public synchronized void set(RequestImpl in_request){
			requestImpl = in_request;
		}

		/**
		 * Get request callback instance.
		 *
		 * @return HTTP request instance
		 */
		public synchronized Callback getCallback(){
			Callback ret = null;
			
			if(requestImpl != null){
				ret = requestImpl.getCallback();
			}
			
			return ret;
		}
		
		/**
		 * Abort current request.
		 */
		public synchronized void abort(){
			requestImpl.abort();
		}
	}
	
	/**
	 * HTTP request instance.
	 * This class is handler runnable.
	 */
	public static class RequestImpl implements Runnable{

		private final Callback callback;
		private final HttpRequestBase request;
		private final CurrentRequest currentRef;
		private final ResponseHandler<?> responseHandler;
		private final MyHttpClient httpClient;

		/**
		 * Set request instance.
		 * @param in_callback instance of response callback.
		 * @param in_request request instance 
		 */
		public RequestImpl(Callback in_callback, HttpRequestBase in_request, CurrentRequest inRef, MyHttpClient inClient, ResponseHandler inHandler){
			callback = in_callback;
			request = in_request;
			currentRef = inRef;
			responseHandler = inHandler;
			httpClient = inClient;
		}

		/**
		 * Get callback instance.
		 *
		 * @return instance of response callback.
		 */
		public Callback getCallback(){
			return callback;
		}
		
		/**
		 * Get request instance.
		 *
		 * @return HTTP request instance
		 */
		public HttpRequestBase getRequest(){
			return request;
		}
		
		/**
		 * Abort request.
		 */
		public void abort(){
			request.abort();
		}
		
		/**
		 * Request execution implements.
		 * Add this instance to current request instance.
		 * Try actual request.
		 */
		@Override
		public void run() {
			Object ret = null;
			boolean isSuccess = false;
			int cause = 0;
			
			// Registered before execute so the response handler's callOn helpers reach this
			// request's callback. It is cleared when run ends.
			currentRef.set(this);
			
			if((request != null) && (httpClient != null)){
				try{
					ret = httpClient.execute(request, responseHandler);
					isSuccess = true;
				}catch(HttpResponseException e){
					// An HttpResponseException reports its status code through onResponseError.
					// Every other exception ends in onRequestError.
					cause = e.getStatusCode();
				}catch(ClientProtocolException e){
				}catch(IllegalArgumentException | IOException | IllegalStateException e){
				}catch(Exception e){
				}

				// Aborted after execute in both outcomes, which releases the request's connection.
				request.abort();
			}

			if(callback != null){
				if(isSuccess){
					callback.onResponseCompleted(ret);
				}else{
					// A status code of 0 cannot be told apart from no status, so it is reported as
					// onRequestError.
					if(cause != 0){
						callback.onResponseError(cause);
					}else{
						callback.onRequestError();
					}
				}
			}
			
			currentRef.set(null);
		}
	}
	
	/**
	 * State instance.
	 */
	private static class State{
		
		/** Start state. */
		private static final int STATE_START = 0;
		
		/** Initialize state. */
		private static final int STATE_INIT = 1;
		
		/** Work state. */
		private static final int STATE_WORK = 2;
		
		/** Deinitialize state. */
		private static final int STATE_DEINIT = 3;
		
		private int state = STATE_START;

		public State(){
		}

		/**
		 * Set start state.
		 * Exclusive control by synchronized.
		 *
		 * @return state of transition
		 */
		public synchronized boolean setStart(){
			boolean ret = false;
			
			if(STATE_DEINIT == state){
				state = STATE_START;
				ret = true;
			}
			
			return ret;
		}
		
		/**
		 * Set initialize state.
		 * Exclusive control by synchronized.
		 *
		 * @return state of transition
		 */
		public synchronized boolean setInit(){
			boolean ret = false;
			
			if(state == STATE_START){
				state = STATE_INIT;
				ret = true;
			}
			
			return ret;
		}
		
		/**
		 * Set work state.
		 * Exclusive control by synchronized.
		 *
		 * @return state of transition
		 */
		public synchronized boolean setWork(){
			boolean ret = false;
			
			if(STATE_INIT == state){
				state = STATE_WORK;
				ret = true;
			}
			
			return ret;
		}

		/**
		 * Set deinitialize state.
		 * Exclusive control by synchronized.
		 *
		 * @return state of transition
		 */
		public synchronized boolean setDeinit(){
			boolean ret = false;
			
			state = STATE_DEINIT;
			
			return ret;
		}

		/**
		 * Check working state.
		 * Exclusive control by synchronized.
		 *
		 * @return state of working
		 */
		public synchronized boolean isWork(){
			boolean ret = false;
			
			if(STATE_WORK == state){
				ret = true;
			}
			
			return ret;
		}
	}
}
