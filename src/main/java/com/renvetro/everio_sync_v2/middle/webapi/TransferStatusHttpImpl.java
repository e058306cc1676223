/*
 * Polls the device for the progress of an AV transfer through the HttpPeriodicFunction base class
 * and reports the result through a Callback. onRequest supplies the same GetAvTransferStatus
 * request on every cycle. onResponse turns each reply into a 0 to 100 percentage and reports only
 * changes, using prevProgress as shared state that start resets. Every way of ending — ready,
 * stopped, or an error stop — reaches the callback through onResponsed, with null meaning no path
 * is available.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpClientCommunication;
import com.renvetro.everio_sync_v2.platform.http.HttpPeriodicFunction;

public class TransferStatusHttpImpl extends HttpPeriodicFunction
{
	private static final String TAG = "EVERIO TransferStatusHttpImpl";
	private static final boolean D = false;
	
	/**
	 * Passed to super.start as the second argument; the unit is defined by the base class.
	 */
	private static final int DEFAULT_DELAY	= 500;
	private static final int DEFAULT_RETRY	= 0;
	
	public static interface Callback
	{
		public void onResponsed(String path);
		public void onResponsedErrorSize();
		public void onResponseProgress(int progress, int max);
	}
	
	/**
	 * Progress is scaled to the range MIN to MAX, and MAX is also given as the max to
	 * onResponseProgress.
	 */
	private static final int MAX = 100;
	private static final int MIN = 0;
	
	private final Callback callback;
	
	/**
	 * The last percentage sent to the callback, used to skip repeats; start sets it to MIN.
	 */
	private int prevProgress;
	
	public TransferStatusHttpImpl( HttpClientCommunication client, Callback callback )
	{
		super( client );
		
		this.callback = callback;
	}
	
	public boolean start()
	{
		boolean ret = super.start( DEFAULT_RETRY, DEFAULT_DELAY );
		// This runs after super.start, so a 0 percent reply right after start is not reported
		// because it equals MIN.
		prevProgress = MIN;
		return ret;
	}
	
	public void stop()
	{
		super.stop();
	}
	
	@Override
	public void onStopped()
	{
		if( null != callback )
		{
			callback.onResponsed( null );
		}
	}

	@Override
	public String[] onRequest()
	{
		return CommandBuilder.toStringGetAvTransferStatus();
	}

	/**
	 * Returns true only for a successful in-progress reply or a session error. Every other case
	 * returns false, including no callback, an unparseable reply, a ready transfer, a size error
	 * and any other error.
	 */
	@Override
	public boolean onResponse( Object data )
	{
		boolean ret = false;
		
		CommandParser parser = null;
		
		if( null != callback )
		{
			if( data instanceof String )
			{
				try
				{
					parser = new CommandParser( (String)data );
				}
				catch( IllegalArgumentException e )
				{
					parser = null;
				}
			}
			
			if( null != parser )
			{
				if( parser.isGetAvTransferStatus() )
				{
					if( parser.isSuccess() )
					{
						if( parser.isGetAvTransferStatus() )
						{
							// When the transfer is ready, 100 of 100 is reported before the path,
							// so the progress display ends full.
							if( parser.isTransferReady() )
							{
								callback.onResponseProgress( MAX, MAX );
								callback.onResponsed( parser.getTransferPath() );
							}
							else
							{
								final int max = parser.getTransferProgressMax();
								int progress = parser.getTransferProgress();
								if( 0 < max )
								{
									// Integer scaling: for a progress of 37 and a max of 200, 37 *
									// 100 / 200 = 18.
									progress = progress * MAX / max;
								}
								else
								{
									// A max of zero or less would make the division meaningless,
									// so progress is shown as MIN instead.
									progress = MIN;
								}
								if( progress != prevProgress )
								{
									callback.onResponseProgress( progress, MAX );
									prevProgress = progress;
								}
								
								ret = true;
							}
						}
					}
					else
					{
						// A session error gives no callback and returns true, the same return
						// value as an in-progress reply.
						if( parser.isErrorSession() )
						{
							ret = true;
						}
						else if( parser.isErrorSize() )
						{
							callback.onResponsedErrorSize();
						}
						else
						{
							// Any other error is reported as a finished transfer with a null path.
							callback.onResponsed( null );
						}
					}
				}
			}
		}
		
		return ret;
	}

	@Override
	public void onResponseErrorStopped( int code )
	{
		if( null != callback )
		{
			callback.onResponsed( null );
		}
	}
	
	@Override
	public void onRetryErrorStopped()
	{
		if( null != callback )
		{
			callback.onResponsed( null );
		}
	}
}
