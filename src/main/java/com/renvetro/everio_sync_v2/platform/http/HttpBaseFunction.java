package com.renvetro.everio_sync_v2.platform.http;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Tracks at most one request at a time. The request methods refuse to start another until a
 * terminal callback or abort clears the current one.
 */
public abstract class HttpBaseFunction implements HttpClientCommunication.Callback{

	private static final String TAG = "EVERIO "+HttpBaseFunction.class.getSimpleName();
	private static final boolean D = false;

	public static interface Callback{

		/** Error cause of request. */
		public static final int ERROR_REQUEST = 0;
		
		/** Error cause of response. */
		public static final int ERROR_RESPONSE = 1;
		
		/**
		 * Notification of error responded.
		 *
		 * @param error error cause Callback.ERROR_REQUEST or Callback.ERROR_RESPONSE
		 * @param code HTTP status code, or 0 without one
		 */
		public void onErrorResponsed(int error, int code);
	}
	
	/**
	 * HTTP command set inex of url.
	 */
	public static final int INDEX_URL = 0;
	
	/**
	 * HTTP command set inex of data.
	 */
	public static final int INDEX_DATA = 1;
	
	/**
	 * HTTP command set inex of type.
	 */
	public static final int INDEX_TYPE = 2;
	
	/**
	 * HTTP command set inex of max.
	 */
	public static final int INDEX_MAX = 3;

	/**
	 * HTTP command set inex of min.
	 */
	public static final int INDEX_MIN = 0;

	/**
	 * Current request data.
	 */
	private HttpRequestBase currentRequest = null;
	
	private final HttpClientCommunication client;
	
	/**
	 * The client stays null here, so getCookieStore returns null for instances built this way.
	 */
	protected HttpBaseFunction(){
		currentRequest = null;
		client = null;
	}
	
	public HttpBaseFunction(HttpClientCommunication in_client) throws IllegalArgumentException{
		client = in_client;
		if(client == null){
			 throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Do HTTP POST request.
	 *
	 * @param in_cmdset HTTP command set
	 * @param in_timeout request delay (millisecond)
	 * @return execute request flag
	 */
	public final synchronized boolean requestPost(String[] in_cmdset, long in_timeout){
		boolean ret = false;
		
		// Needs an idle instance and a command set with at least INDEX_MAX (3) entries, so the
		// URL, data and type indices are valid. Otherwise it returns false without calling the
		// client.
		if((isIdle()) &&
			(in_cmdset != null) &&
			(HttpBaseFunction.INDEX_MAX <= in_cmdset.length)){
			HttpRequestBase temp = client.requestPostPath(in_cmdset[ HttpBaseFunction.INDEX_URL ], in_cmdset[ HttpBaseFunction.INDEX_DATA ], in_cmdset[ HttpBaseFunction.INDEX_TYPE ], in_timeout, this);
			// A null from the client means nothing was queued, so the instance stays idle.
			if(temp != null){
				setCurrentRequest(temp);
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Do HTTP GET request.
	 *
	 * @param in_cmdset HTTP command set
	 * @param in_timeout request delay (millisecond)
	 * @return execute request flag
	 */
	public final synchronized boolean requestGet(String[] in_cmdset, long in_timeout){
		boolean ret = false;
		
		// Only the URL entry is used, but the array must still hold INDEX_MAX entries.
		if((isIdle()) &&
			(in_cmdset != null) &&
			(HttpBaseFunction.INDEX_MAX <= in_cmdset.length)){
			
			HttpRequestBase temp = client.requestGetPath(in_cmdset[ HttpBaseFunction.INDEX_URL ], in_timeout, this);
			if(temp != null){
				setCurrentRequest(temp);
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Do HTTP GET request.
	 *
	 * @param in_url destination URL
	 * @param in_timeout request delay (millisecond)
	 * @return execute request flag
	 */
	public final synchronized boolean requestGet(String in_url, long in_timeout){
		boolean ret = false;
		
		if((isIdle()) && (in_url != null)){
			
			HttpRequestBase temp = client.requestGetPath(in_url, in_timeout, this);
			if(temp != null){
				setCurrentRequest(temp);
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Do HTTP HEAD request.
	 *
	 * @param in_cmdset HTTP command set
	 * @param in_timeout request delay (millisecond)
	 * @return execute request flag
	 */
	public final synchronized boolean requestHead(String[] in_cmdset, long in_timeout){
		boolean ret = false;
		
		if((isIdle()) &&
			(in_cmdset != null) &&
			(HttpBaseFunction.INDEX_MAX <= in_cmdset.length)){
			HttpRequestBase temp = client.requestHeadPath(in_cmdset[ HttpBaseFunction.INDEX_URL ], in_timeout, this);
			if(temp != null){
				setCurrentRequest(temp);
				ret = true;
			}
		}
		
		return ret;
	}
		
	/**
	 * HTTP request abort.
	 */
	protected void abort(){
		// The slot is cleared first, so the instance is already idle when abort is called on the
		// request.
		HttpRequestBase temp = getCurrentRequest();
		clearCurrentRequest();
		if(temp != null){
			temp.abort();
		}
	}
	
	/**
	 * Each terminal callback clears the slot so the next request can start. Subclasses that
	 * override these must call super to keep that. The request methods are synchronized with the
	 * slot, so a reply that comes before its request is stored clears it only once it is stored.
	 */
	@Override
	public void onRequestError() {
		clearCurrentRequest();
	}
	
	@Override
	public void onResponseError(int responseCode){
		clearCurrentRequest();
	}

	@Override
	public void onResponseCompleted(Object response) {
		clearCurrentRequest();
	}
	
	@Override
	public void onResponseStarted(String type, long length){
	}
	
	@Override
	public void onResponseProgress(long bodySize, Object response){
	}

	protected ParcelableCookieStore getCookieStore(){
		ParcelableCookieStore ret = null;
		
		if(client != null){
			ret = client.getCookieStore();
		}
		return ret;
	}

	protected final boolean isIdle(){
		boolean ret = false;
		HttpRequestBase temp = getCurrentRequest();
		if(temp == null){
			ret = true;
		}
		return ret;
	}

	private synchronized void setCurrentRequest(HttpRequestBase in_req){
		currentRequest = in_req;
	}
	
	private synchronized void clearCurrentRequest(){
		currentRequest = null;
	}

	private synchronized HttpRequestBase getCurrentRequest(){
		return currentRequest;
	}
}
