/*
 * Repeats a GET on a fixed period through HttpPeriodicFunction and passes the current cookie store
 * to the caller after each reply. start fixes the path, and the base class then calls onRequest to
 * build each round's command and onResponse for each reply. onResponse always returns true. Retry
 * exhaustion and error statuses both end in onError, and onStopped is forwarded as is.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.HttpPeriodicFunction;
import com.renvetro.everio_sync_v2.platform.http.ParcelableCookieStore;

public class SessionUpdateHttpImpl extends HttpPeriodicFunction
{
	public interface Callback
	{
		void onUpdate( final ParcelableCookieStore cookies );
		void onError();
		void onStopped();
	}
	
	private static final boolean D = false;
	private static final String TAG = "EVERIO SessionUpdateHttpImpl";
	
	private final Callback callback;
	private String requestPath	= null;
	
	public SessionUpdateHttpImpl( final HttpClientString client, final Callback cb )
	{
		super( client );
		callback	= cb;
	}
	
	public boolean start( final int period, final String path )
	{
		// A null path falls back to "/start.php".
		if( path == null )
		{
			this.requestPath	= "/start.php";
		}
		else
		{
			this.requestPath	= new String( path );
		}
		
		// requestPath is assigned before super.start because the base class builds each request
		// through onRequest, which reads it.
		return super.start( 0, period );
	}
	
	public void stop()
	{
		super.stop();
	}
	
	public boolean isStarted()
	{
		return super.isStarted();
	}

	@Override
	public void onStopped()
	{
		if( callback != null )
		{
			callback.onStopped();
		}
	}

	@Override	
	public String[] onRequest()
	{
		return CommandBuilder.toStringGet( requestPath );
	}
	
	@Override
	public boolean onResponse( final Object data )
	{
		if( callback != null )
		{
			callback.onUpdate( getCookieStore() );
		}
		
		return true;
	}
	
	@Override
	public void onRetryErrorStopped()
	{
		if( callback != null )
		{
			callback.onError();
		}
	}
	
	@Override
	public void onResponseErrorStopped( final int code )
	{
		if( callback != null )
		{
			callback.onError();
		}
	}
}
