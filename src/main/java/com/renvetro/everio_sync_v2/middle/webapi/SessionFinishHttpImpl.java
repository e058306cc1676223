/*
 * Ends the camera session with one HTTP HEAD request built by CommandBuilder and reports the
 * outcome through its Callback. A completed response counts as success whatever its body holds.
 * Request failures go to onErrorResponsed with ERROR_REQUEST and 0, and status failures go there
 * with ERROR_RESPONSE and the HTTP code.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

public class SessionFinishHttpImpl extends HttpBaseFunction
{
	public interface Callback extends HttpBaseFunction.Callback
	{
		void onResponsed();
	}
	
	private static final boolean D = false;
	private static final String TAG = "EVERIO SessionFinishHttpImpl";
	
	private final Callback callback;
	
	public SessionFinishHttpImpl( final HttpClientString client, final Callback cb )
	{
		super( client );
		callback	= cb;
	}
	
	public void request()
	{
		final String[] cmd	= CommandBuilder.toStringSessionFinish();
		// Unlike the other request methods in this package, the result of requestHead is not
		// returned to the caller.
		requestHead( cmd, 0 );
	}

	@Override
	public void abort()
	{
		super.abort();
	}

	@Override
	public void onRequestError()
	{
		super.onRequestError();
		if( callback != null )
		{
			callback.onErrorResponsed( Callback.ERROR_REQUEST, 0 );
		}
	}
	
	@Override
	public void onResponseError( final int code )
	{
		super.onResponseError( code );
		if( callback != null )
		{
			callback.onErrorResponsed( Callback.ERROR_RESPONSE, code );
		}
	}

	@Override
	public void onResponseCompleted( final Object data )
	{
		super.onResponseCompleted( data );
		if( callback != null )
		{
			callback.onResponsed();
		}
	}
}
