/*
 * Asks the camera to start a transfer with one POST and reports the transfer type it answers with.
 * start picks the command form by camera version. The base class then calls one hook: request and
 * status failures go to onErrorResponsed, and a completed body is parsed with CommandParser. A
 * parsed reply that is not a start-transfer answer, or that is not successful, still arrives as
 * onResponsed(null), so only an unparsable body is reported as ERROR_RESPONSE.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.CameraVersion;
import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

public class StartTransferHttpImpl extends HttpBaseFunction
{
	public interface Callback extends HttpBaseFunction.Callback
	{
		/**
		 * These constants hide the inherited ones of the same name, so every use in this class
		 * means 0 and 1 as declared here.
		 */
		public static final int ERROR_REQUEST	= 0;
		public static final int ERROR_RESPONSE	= 1;
		
		void onResponsed( final String type );
	}
	
	private static final boolean D = false;
	private static final String TAG = "EVERIO StartTransferHttpImpl";
	
	private final Callback callback;
	
	public StartTransferHttpImpl( final HttpClientString client, final Callback cb )
	{
		super( client );
		callback	= cb;
	}
	
	public boolean start(final int index,final int start, final int duration, final long freeSpace, final String type,final String reso)
	{
		final String[] cmd;
		
		// C2R cameras get the shorter command without reso; every other camera gets the C3 form,
		// which also carries reso.
		if (CameraVersion.getInstance().isC2R()) {
			cmd	= CommandBuilder.toStringStartAvTransfer( index, start, duration, freeSpace, type );
		} else {
			cmd	= CommandBuilder.toStringStartAvTransferC3( index, start, duration, freeSpace, type,reso );
		}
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
			// Data that is not a String, or text CommandParser rejects, leaves parser null and
			// leads to ERROR_RESPONSE with 200.
			if( data instanceof String )
			{
				try{
					parser	= new CommandParser( (String)data );
				}
				catch( IllegalArgumentException ex ){}
			}
			
			if( parser != null )
			{
				if( parser.isStartAvTransfer() )
				{
					if( parser.isSuccess() )
					{
						callback.onResponsed( parser.getStartTransferType() );
					}
					else
					{
						callback.onResponsed( null );
					}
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
