/*
 * Issues a GET through a multipart client and forwards each part received while the response
 * streams in. start stores the path and starts HttpPeriodicFunction with zero for both arguments.
 * Parts then arrive through onResponseProgress, where their bytes are parsed into a DataBundle for
 * onUpdate. A completed response, retry exhaustion and error statuses all end in onError, and
 * onStopped is forwarded as is.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.HttpClientMultipart;
import com.renvetro.everio_sync_v2.platform.http.HttpPeriodicFunction;

import java.io.ByteArrayInputStream;

public class StatusPushHttpImpl extends HttpPeriodicFunction
{
	public interface Callback
	{
		void onUpdate( final DataBundle status );
		void onError();
		void onStopped();
	}
	
	private static final boolean D = false;
	private static final String TAG = "EVERIO StatusPushHttpImpl";
	
	private final Callback callback;
	private String requestPath		= null;
	
	public StatusPushHttpImpl( final HttpClientMultipart client, final Callback cb )
	{
		super( client );
		callback	= cb;
	}
	
	public boolean start( final String path )
	{
		boolean ret	= false;
		
		// A null path returns false without starting, unlike SessionUpdateHttpImpl, which falls
		// back to a default path.
		if( path != null )
		{
			this.requestPath	= new String( path );
			ret	= super.start( 0, 0 );
		}
		
		return ret;
	}
	
	public void stop()
	{
		super.stop();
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
		// Reaching the end of the response is treated as an error here, and false is returned
		// where SessionUpdateHttpImpl returns true.
		if( callback != null )
		{
			callback.onError();
		}
		
		return false;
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
	
	@Override
	public void onResponseProgress( final long progress, final Object data )
	{
		CommandParser parser	= null;
		
		if( callback != null )
		{
			// available gives the bytes left in the in-memory stream, so the single read fills
			// temp with the whole part. new String then decodes it with the platform default
			// charset.
			if( data instanceof ByteArrayInputStream )
			{
				final ByteArrayInputStream resp	= (ByteArrayInputStream)data;
				try{
					final int size	= resp.available();
					final byte[] temp	= new byte[size];
					resp.read( temp, 0, size );
					parser	= new CommandParser( new String( temp ) );
				}
				catch( Exception ex ){}
			}
			
			if( parser != null )
			{
				if( parser.isGetCamStatus() )
				{
					callback.onUpdate( parser.getCameraStatus() );
				}
				else
				{
					callback.onUpdate( null );
				}
			}
			else
			{
				callback.onUpdate( null );
			}
		}
	}
}
