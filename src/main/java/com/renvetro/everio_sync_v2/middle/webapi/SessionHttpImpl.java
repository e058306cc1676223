/*
 * Opens a session with the camera through one HEAD request and hands back the cookie store held by
 * the HTTP layer. get starts the request and stop aborts it. The base class then calls one hook: a
 * completed response delivers getCookieStore, a 401 status goes to onAuthErrorResponsed, and any
 * other failure goes to onErrorResponsed.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.ParcelableCookieStore;

public class SessionHttpImpl extends HttpBaseFunction
{
	public interface Callback extends HttpBaseFunction.Callback
	{
		void onResponsed( final ParcelableCookieStore cookies );
		void onAuthErrorResponsed();
	}
	
	private static final boolean D = false;
	private static final String TAG = "EVERIO SessionHttpImpl";
	
	private final Callback callback;
	
	public SessionHttpImpl( final HttpClientString client, final Callback cb )
	{
		super( client );
		callback	= cb;
	}
	
	public boolean get()
	{
		final String[] cmd	= CommandBuilder.toStringGetCookie();
		return requestHead( cmd, 0 );
	}
	
	public void stop()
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
			switch( code )
			{
			// 401 is split out from other statuses, so onErrorResponsed never receives it from
			// this class.
			case 401:
				callback.onAuthErrorResponsed();
				break;
				
			default:
				callback.onErrorResponsed( Callback.ERROR_RESPONSE, code );
				break;
			}
		}
	}

	@Override
	public void onResponseCompleted( final Object data )
	{
		super.onResponseCompleted( data );
		if( callback != null )
		{
			callback.onResponsed( getCookieStore() );
		}
	}
}
