/*
 * Switches the camera's location control on or off with a SetCamCtrlLocation POST and reports the
 * answer through a Callback. isIdle allows only one request in flight: setStart and setStop return
 * false while an earlier request has not finished. The error and completion hooks, and a send that
 * fails to start, set the flag back to true. Completed bodies are parsed with CommandParser.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

public class LocControlHttpImpl extends HttpBaseFunction {

	@SuppressWarnings("unused")
    private static final boolean D = false;
    @SuppressWarnings("unused")
    private static final String TAG = "EVERIO LocControlHttpImpl";

	public interface Callback extends HttpBaseFunction.Callback {
        public static final int ERROR_CMD_FAILED = 10;
		public void onResponsed(boolean isSuccess);
	}

	private final Callback callback;
	/**
	 * True while no request is outstanding. The constructor sets it, and only setRequest clears
	 * it.
	 */
	private boolean isIdle = false;

	public LocControlHttpImpl(HttpClientString httpClient, Callback cb) {
		super(httpClient);
		callback = cb;
		isIdle = true;
	}

    public boolean setStart() {
        String[] request = CommandBuilder.toStringSetCamCtrlLocation(true);
        return setRequest(request);
    }

    public boolean setStop() {
        String[] request = CommandBuilder.toStringSetCamCtrlLocation(false);
        return setRequest(request);
    }

    /**
     * A call made while busy is dropped, not queued. For example, setStop during a pending
     * setStart returns false, and the caller has to retry after a hook has run.
     */
    private boolean setRequest(String[] request) {
        boolean isRequested = false;
        if (request != null) {
            if ( isIdle == true ) {
				// Cleared before sending and restored if requestPost returns false, so a send that
				// fails to start does not leave the object blocked.
				isIdle = false;
                isRequested = this.requestPost(request, 0L);
                if ( isRequested == false ) {
                    isIdle = true;
                }
            }
        }
		return isRequested;
    }

	@Override
    public void onRequestError() {
        super.onRequestError();
        isIdle = true;
        if (callback != null) {
            callback.onErrorResponsed(Callback.ERROR_REQUEST, 0);
        }
    }

    @Override
    public void onResponseError(int code) {
        super.onResponseError(code);
        isIdle = true;
        if (callback != null) {
            callback.onErrorResponsed(Callback.ERROR_RESPONSE, code);
        }
    }

	@Override
    public void onResponseCompleted(Object obj) {
        super.onResponseCompleted(obj);
		// Reset before the callback, so that it may send the next request (the switch-off that
		// follows a switch-on answered during a stop), and even when no callback is set.
		isIdle = true;
        if ( callback != null ) {
			CommandParser parser = null;
			if ( obj instanceof String ) {
				try {
					parser = new CommandParser((String)obj);
				} catch (IllegalArgumentException e) {
					;
				}
			}
			if (parser != null) {
				// A reply to another request kind gives ERROR_CMD_FAILED and an unparsable body
				// gives ERROR_RESPONSE, both with code 200.
				if ( parser.isSetCamCtrlLocation() == true) {
					callback.onResponsed(parser.isSuccess());
				}
				else {
		            // Unexpected response
					callback.onErrorResponsed(Callback.ERROR_CMD_FAILED, 200);
				}
			} else {
	            // Unparsable response
				callback.onErrorResponsed(Callback.ERROR_RESPONSE, 200);
			}
        }
	}
}
