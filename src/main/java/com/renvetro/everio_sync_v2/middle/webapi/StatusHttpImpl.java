/*
 * Fetches the camera status once with a POST and delivers it as a DataBundle. get sends the
 * command from CommandBuilder. When the reply arrives, the base class calls one hook, and a
 * completed body is parsed by CommandParser. That gives onResponsed with the parsed status, or
 * onResponsed(null) when the reply is not a status answer. Request failures report 0, and HTTP
 * errors report their status code.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

public class StatusHttpImpl extends HttpBaseFunction
{
	public interface Callback extends HttpBaseFunction.Callback
	{
		void onResponsed( final DataBundle status );
	}
	
	private static final boolean D = false;
	private static final String TAG = "EVERIO StatusHttpImpl";
	
	private final Callback callback;
	
	public StatusHttpImpl( final HttpClientString client, final Callback cb )
	{
		super( client );
		callback	= cb;
	}
	
	public boolean get()
	{
		final String[] cmd	= CommandBuilder.toStringGetCamStatus();
		return requestPost( cmd, 0 );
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
		CommandParser parser	= null;
		
		if( callback != null )
		{
			// Data that is not a String, or text CommandParser rejects, leaves parser null and is
			// reported as ERROR_RESPONSE with 200 rather than as a null status.
			if( data instanceof String )
			{
				try{
					parser	= new CommandParser( (String)data );
				}
				catch( IllegalArgumentException ex ){}
			}
			
			if( parser != null )
			{
				if( parser.isGetCamStatus() )
				{
					callback.onResponsed( parser.getCameraStatus() );
				}
				else
				{
					callback.onResponsed( null );
				}
			}
			else
			{
				callback.onErrorResponsed( Callback.ERROR_RESPONSE, 200 );
			}
		}
	}
}
