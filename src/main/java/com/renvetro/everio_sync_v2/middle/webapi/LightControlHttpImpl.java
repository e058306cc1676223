/*
 * Sends a SetCamAutoCtrl POST carrying a light setting and reports the camera's answer through a
 * Callback. request builds the command and starts it. The overridden hooks map a send failure, an
 * HTTP error or a completed body, parsed with CommandParser, to callback calls.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

public class LightControlHttpImpl extends HttpBaseFunction {

	@SuppressWarnings("unused")
    private static final boolean D = false;
    @SuppressWarnings("unused")
    private static final String TAG = "EVERIO LightControlHttpImpl";

	public interface Callback extends HttpBaseFunction.Callback{
		public void onResponsed(boolean isSuccess);
	}

	/**
	 * Setting strings for request's argument; request hands the value to CommandBuilder unchanged.
	 */
	public static final String ON = "ON";
	public static final String OFF = "OFF";
	public static final String AUTO = "AUTO";

	private final Callback callback;

	public LightControlHttpImpl( HttpClientString client, Callback cb ) {
		super(client);
		callback = cb;
	}

	public boolean request(String lightStatus) {

		boolean ret = false;
        // If the builder returns null, no request is sent and request returns false.
        String[] request = CommandBuilder.toStringSetCamAutoCtrl(lightStatus);

        if (request != null) {
            ret = this.requestPost(request, 0L);
        }
		return ret;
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
        if ( callback != null ) {
			callback.onErrorResponsed(Callback.ERROR_RESPONSE, code);
		}
	}

	@Override
    public void onResponseCompleted(Object obj) {
        super.onResponseCompleted(obj);
		CommandParser parser = null;
		// Without a callback, the body is not parsed at all.
		if ( callback != null ) {
            if(obj instanceof String) {
                try {
                    parser = new CommandParser((String)obj);
				} catch (IllegalArgumentException e) {
					;
				}
			}
			if (parser != null) {
                if(parser.isSetCamAutoCtrl() == true) {
					// Any non-Success result, a session error included, arrives as
					// onResponsed(false); there is no separate session callback here.
					callback.onResponsed(parser.isSuccess());
				}
				else {
		            // Unexpected response
					callback.onErrorResponsed(Callback.ERROR_RESPONSE, 200);
				}
			}
			else {
	            // Unparsable response
				callback.onErrorResponsed(Callback.ERROR_RESPONSE, 200);
			}
		}
	}
}
