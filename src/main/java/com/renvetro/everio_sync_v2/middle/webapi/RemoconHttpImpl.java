/*
 * Sends one camera-control command as an HTTP POST and turns the outcome into callback events.
 * request builds the command through CommandBuilder, while request_direct posts an array the
 * caller already built. The base class then calls one of its three hooks: request and status
 * failures go to onErrorResponsed, and a completed body is parsed by CommandParser to choose
 * between onResponsed and an error code.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

public class RemoconHttpImpl extends HttpBaseFunction
{
	public interface Callback extends HttpBaseFunction.Callback
	{
		/**
		 * Reported with 200 when the body parses but is not a camera-control reply.
		 */
		public static final int ERROR_CMD_FAILED	= 10;
		void onResponsed( final boolean success );
	}
	
	private static final boolean D = false;
	private static final String TAG = "EVERIO RemoconHttpImpl";
	
	private final Callback callback;
	
	public RemoconHttpImpl( final HttpClientString client, final Callback cb )
	{
		super( client );
		callback	= cb;
	}
	
	public boolean request( final String cmd )
	{
		boolean ret	= false;
		// A null array from the builder makes request return false without posting anything.
		final String[] request	= CommandBuilder.toStringSetCamCtrl( cmd );
		if( request != null )
		{
			ret	= requestPost( request, 0 );
		}
		
		return ret;
	}
	
	public boolean request_direct( final String[] cmd )
	{
		boolean ret	= false;
		if( cmd != null )
		{
			ret	= requestPost( cmd, 0 );
		}
		
		return ret;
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
			CommandParser parser	= null;

			// Data that is not a String, or text that CommandParser rejects, leaves parser null,
			// and that case is reported as ERROR_RESPONSE with 200.
			if( data instanceof String )
			{
				try{
					parser	= new CommandParser( (String)data );
				}
				catch( IllegalArgumentException ex ){}
			}

			if( parser != null )
			{
				if(parser.isSetCamCtrl())
				{
					callback.onResponsed( parser.isSuccess() );
				}
				else
				{
					callback.onErrorResponsed( Callback.ERROR_CMD_FAILED, 200 );
				}
			}
			else
			{
				callback.onErrorResponsed( Callback.ERROR_RESPONSE, 200 );
			}
		}
	}
}
