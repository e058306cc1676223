/*
 * Supplies HttpClientCommunication with one response handler per client. The handler rejects error
 * statuses, reports the body's type and length through callOnResponseStarted, and then passes the
 * open body stream to the subclass's readBodyToTemplate. Whatever that method returns becomes the
 * request's result.
 */
package com.renvetro.everio_sync_v2.platform.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

/**
 * HTTP client whose response body is turned into a T by the subclass. The body is handed over as
 * a stream while it arrives, so endless multipart bodies work too.
 *
 * @param <T> type of the value a completed request returns
 */
public abstract class HttpClientTemplate<T> extends HttpClientCommunication{

	/** Status codes from this value on are reported as response errors. */
	private static final int STATUS_ERROR_MIN = 300;

	/**
	 * One handler is created per client and reused for every request. It keeps no state of its
	 * own, so each call works only on the response it is given.
	 */
	private final ResponseHandler<T> responseHandler = new ResponseHandler<T>(){

		/**
		 * A status of 300 or more throws HttpResponseException, which the request runner reports
		 * through onResponseError. A reply without a body gives null. Otherwise onResponseStarted
		 * gets the whole Content-Type value (or null) and the length (-1 if unknown), and the body
		 * is streamed into readBodyToTemplate. The client consumes what is left afterwards.
		 */
		@Override
		public T handleResponse(HttpResponse response) throws IOException{
			StatusLine statusLine = response.getStatusLine();
			// For example, 304 is reported as an error here, while 200 and 204 pass on.
			if(statusLine.getStatusCode() >= STATUS_ERROR_MIN){
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}

			HttpEntity entity = response.getEntity();
			if(entity == null){
				return null;
			}

			Header contentType = entity.getContentType();
			String type = (contentType != null) ? contentType.getValue() : null;
			// getContentLength gives -1 for a chunked or unannounced length. For a multipart
			// stream that never ends, this is the value readBodyToTemplate receives.
			long length = entity.getContentLength();

			// This runs before the body stream is opened, so type and length are known before any
			// data is read.
			callOnResponseStarted(type, length);

			InputStream in = entity.getContent();
			// The request's thread stays here until readBodyToTemplate returns. For an endless
			// body, that happens only when the subclass stops reading or the stream fails.
			return readBodyToTemplate(in, type, length);
		}
	};

	public HttpClientTemplate(){
		super();
	}

	/**
	 * Reads the response body.
	 *
	 * @param in body stream
	 * @param type whole Content-Type header value, or null
	 * @param length body length, -1 if unknown
	 * @return the converted body, or null
	 */
	protected abstract T readBodyToTemplate(InputStream in, String type, long length);

	@Override
	protected ResponseHandler<T> getResponseHandler(){
		return responseHandler;
	}
}
