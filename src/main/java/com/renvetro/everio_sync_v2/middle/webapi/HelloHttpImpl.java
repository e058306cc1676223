/*
 * Asks the camera for its feature set with a GetCamFeature GET and reports the outcome through a
 * Callback. get builds and starts the request. The overridden hooks run the base behaviour first,
 * then, when a callback was given, turn a send failure, an HTTP error code or a completed body
 * parsed by CommandParser into the matching callback call.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

public class HelloHttpImpl extends HttpBaseFunction {

	@SuppressWarnings("unused")
    private static final boolean D = false;
    @SuppressWarnings("unused")
    private static final String TAG = "EVERIO HelloHttpImpl";

	public interface Callback extends HttpBaseFunction.Callback {
        /**
         * Reported with code 200 when the body parsed but answered a request other than
         * GetCamFeature.
         */
        public static final int ERROR_CMD_FAILED = 10;
		public void onSessionError();
		public void onResponsed(DataBundle data);
	}

	private final Callback callback;

	public HelloHttpImpl(HttpClientString client, Callback cb) {
		super(client);
		callback = cb;
	}

	public boolean get() {
        String[] request = CommandBuilder.toStringGetCamFeature();
		return this.requestGet(request, 0L);
	}

    @Override
    public void onRequestError() {
        super.onRequestError();
        if (callback != null) {
            callback.onErrorResponsed(Callback.ERROR_REQUEST, 0);
        }
    }

    @Override
    public void onResponseError(int code) {
        super.onResponseError(code);
        if (callback != null) {
            // The error kind passed here is 0, with the HTTP code as the second argument.
            callback.onErrorResponsed(0, code);
        }
    }

	@Override
    public void onResponseCompleted(Object obj) {
        super.onResponseCompleted(obj);
        CommandParser parser = null;
		if (callback != null) {
            if(obj instanceof String) {
                try {
                    parser = new CommandParser((String)obj);
				} catch (IllegalArgumentException e) {
					;
				}
			}
            if (parser != null) {

                // The session error is checked before the request kind, so it is reported even
                // when Requested is absent from the reply.
                if ( parser.isErrorSession() == true ) {
                    callback.onSessionError();
                }
                else if(parser.isGetCamFeature() == true) { // Camera feature response
                    // getCameraFeature can still return null (non-Success result or mistyped
                    // member), and onResponsed then receives that null.
                    DataBundle ret = parser.getCameraFeature();
                    callback.onResponsed(ret);
                } else { // Unexpected response
                    callback.onErrorResponsed(Callback.ERROR_CMD_FAILED, 200);
                }
            } else { // Unparsable response
                callback.onErrorResponsed(Callback.ERROR_RESPONSE, 200);
            }
        }
	}
}
