/*
 * Sends tag and score commands to the device over HTTP, one blocking call per command. Each public
 * method follows the same path: TagCommandBuilder turns the arguments into a request string array,
 * syncRequestPost sends it with the stored timeout, and a String reply is read by a
 * TagCommandParser. Query methods return a DataBundle pulled from the parser, or null on any
 * failure. Action methods return true only when the parser reports success. The only state is the
 * timeout fixed at construction, so in this code the methods can be called in any order.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.http.HttpSyncBaseFunction;

public class TagHttpImpl extends HttpSyncBaseFunction
{
	private static final String TAG = "EVERIO TagHttpImpl";
	private static final boolean D = false;
	
	/**
	 * Set once in the constructor and passed as the third argument of every syncRequestPost call,
	 * so each command uses the same timeout.
	 */
	private final long mTimeout;
	
	public TagHttpImpl( HttpClientString client, long timeout )
	{
		super( client );
		
		mTimeout = timeout;
	}
	
	/**
	 * Does nothing beyond forwarding to the base class abort.
	 */
	public void abort()
	{
		super.abort();
	}
	
	/**
	 * Returns null if the builder gives no request, the reply is not a String, the parser rejects
	 * the reply, or the parser does not report success; otherwise returns the specs bundle.
	 */
	public DataBundle requestSpecs()
	{
		DataBundle retDb  = null;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringGetSpecs();
				
		// A null request skips the post, so receivedObj stays null.
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		// instanceof is false for null, so the no-request path and any non-String reply both fall
		// through to a null result.
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					retDb = parser.getSpecsData();					
				}				
			}
			catch( IllegalArgumentException e )
			{
				// A reply the parser refuses with IllegalArgumentException is treated like a
				// failed command and leaves the result null; no exception reaches the caller.
				;
			}
		}
		
		return retDb;
	}
	
	/**
	 * Uses the same steps as requestSpecs, but takes the bundle from getStateData.
	 */
	public DataBundle requestState()
	{
		DataBundle retDb  = null;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringGetState();
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					retDb = parser.getStateData();					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return retDb;
	}
	
	/**
	 * defaultTeamsRef is passed to the builder unchanged; the result is null on a missing request,
	 * a non-String reply or a parse error.
	 */
	public DataBundle requestTeamTable( final String defaultTeamsRef )
	{
		DataBundle retDb  = null;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringGetTeamTable( defaultTeamsRef );
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				// No isSuccess check is made here, unlike the other methods, so whatever
				// getTeamTableData returns for any parsed reply is handed back.
				retDb = parser.getTeamTableData();				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return retDb;
	}
	
	/**
	 * Sends markId to the builder as is and returns true only when a String reply parses and
	 * reports success.
	 */
	public boolean requestMarker( final int markId )
	{
		boolean ret = false;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringPutMarker( markId );
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					ret = true;					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return ret;
	}
	
	/**
	 * On success, returns the bundle from getTeamIdData for the team just sent; otherwise returns
	 * null.
	 */
	public DataBundle requestSetTeam(
		final String[] names,
		final String color,
		final String[] members
	)
	{
		DataBundle retDb  = null;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringSetTeam( names, color, members );
				
		if( null != request )
		{			
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );				
				if( parser.isSuccess() )
				{
					retDb = parser.getTeamIdData();				
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return retDb;
	}
	
	/**
	 * Same as requestSetTeam, but gid is passed first so the builder can address an existing team;
	 * it also returns the getTeamIdData bundle or null.
	 */
	public DataBundle requestUpdateTeam(
		final int gid,
		final String[] names,
		final String color,
		final String[] members
	)
	{
		DataBundle retDb  = null;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringUpdateTeam( gid, names, color, members );
				
		if( null != request )
		{			
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );				
				if( parser.isSuccess() )
				{
					retDb = parser.getTeamIdData();				
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return retDb;
	}
	
	/**
	 * All four arguments go to the builder unchanged; returns true only on a parsed success reply.
	 */
	public boolean requestGameStart(
		final int sportsId,
		final String gameTitle,
		final int team0,
		final int team1
	)
	{
		boolean ret = false;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringPutGameStart( sportsId, gameTitle, team0, team1 );
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					ret = true;					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return ret;
	}
	
	/**
	 * Takes no arguments; true only when the reply parses and reports success.
	 */
	public boolean requestGameEnd()
	{
		boolean ret = false;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringPutGameEnd();
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					ret = true;					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return ret;
	}
	
	/**
	 * The layer, team and three point values are forwarded unchanged; returns false on no request,
	 * a non-String reply, a parse error or a reported failure.
	 */
	public boolean requestAddScore(
		final int layer,
		final int team,
		final int pointL1,
		final int pointL2,
		final int pointL3
	)
	{
		boolean ret = false;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringPutAddScore( layer, team, pointL1, pointL2, pointL3 );
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					ret = true;					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return ret;
	}
	
	/**
	 * Sends one team, set and point triple per side, forwarded in the order given, and reports
	 * success as a boolean.
	 */
	public boolean requestEditScore(
		final int layer,
		final int team0,
		final int set0,
		final int point0,
		final int team1,
		final int set1,
		final int point1
	)
	{
		boolean ret = false;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringPutEditScore( layer, team0, set0, point0, team1, set1, point1 );
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					ret = true;					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return ret;
	}
	
	/**
	 * caption is passed to the builder as is; returns true only on a parsed success reply.
	 */
	public boolean requestCaption( final String caption )
	{
		boolean ret = false;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringPutCaption( caption );
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					ret = true;					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return ret;
	}
	
	/**
	 * Follows the same success-only boolean steps as requestGameEnd.
	 */
	public boolean requestTiebreakStart()
	{
		boolean ret = false;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringPutTiebreakStart();
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					ret = true;					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return ret;
	}
	
	/**
	 * Follows the same success-only boolean steps as requestTiebreakStart.
	 */
	public boolean requestTiebreakEnd()
	{
		boolean ret = false;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringPutTiebreakEnd();
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					ret = true;					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true only when the reply parses and reports success.
	 */
	public boolean requestUndo()
	{
		boolean ret = false;

		Object receivedObj = null;
		
		String[] request = TagCommandBuilder.toStringUndo();
				
		if( null != request )
		{
			receivedObj = syncRequestPost( request, 0, mTimeout );
		}
				
		if( receivedObj instanceof String )
		{						
			TagCommandParser parser = null;
			try
			{
				parser = new TagCommandParser( (String)receivedObj );
				if( parser.isSuccess() )
				{
					ret = true;					
				}				
			}
			catch( IllegalArgumentException e )
			{
				;
			}
		}
		
		return ret;
	}
}
