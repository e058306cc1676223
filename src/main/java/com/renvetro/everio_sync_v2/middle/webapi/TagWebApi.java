/*
 * Lists the JSON key names, literal values and marker type numbers used in tag command requests
 * and replies. The inline comments show the JSON shape each key takes. Paired groups give the keys
 * for the marker-type variant of a field next to the keys for the variant without marker types.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

public interface TagWebApi
{
	/**
	 * Interface-level version number. The sample for COMMANDS_VER shows a ver and rev pair of this
	 * kind.
	 */
	public static final int API_VERSION = 1;
	
	public static final String COMMANDS_VER		= "commands-ver"; // {"commands-ver": {"ver":1,"rev":0}},
	public static final String VER				= "ver";
	public static final String REV				= "rev";
	
	/**
	 * Result value that marks success in a tag reply. It is lowercase "ok", unlike the "Success"
	 * string in WebApi.
	 */
	public static final String E_SUCCESS		= "ok";
	
	// Media
	public static final String COMMANDS 				= "commands";
	public static final String PUTMK_ARGS				= "commandsPutmkArgs";
	
	public static final String GET_DOCUMENT		= "getdoc";
	public static final String PUT_MARKER		= "putmk";
	public static final String REMOVE_PREVMARKER= "rmprmk";
	public static final String SET_MTYPE		= "setmtype";
	public static final String SET_TEAM			= "setteam";
	
	
	// Value
	public static final String SPECS			= "specs";
	public static final String STATE			= "state";
	public static final String MARKERS			= "markers";
	public static final String SCORES			= "scores";
	
	// Element
	public static final String ARGS				= "args";
	/**
	 * Literal JSON key, used next to ARGS as an element name.
	 */
	public static final String NPRMS			= "nprms";
	
	public static final String IS_GAMESTART_ENABLED		= "isGameStartEnabled";	// {"isGameStartEnabled":true},
	public static final String IS_GAMEEND_ENABLED		= "isGameEndEnabled";		// {"isGameEndEnabled":false},
	public static final String IS_UNDO_ENABLED			= "isUndoEnabled";		// {"isUndoEnabled":false},
	public static final String IS_SCORE_ENABLED			= "isScoreEnabled";		// {"isScoreEnabled":true},
	public static final String IS_CAPTION_ENABLED		= "isCaptionEnabled";		// {"isCaptionEnabled":false},
	public static final String IS_MARK_ENABLED			= "isMarkEnabled";		// {"isMarkEnabled":false},
	public static final String IS_GAME_STARTED			= "isGameStarted";		// {"isGameStarted":true},
	public static final String IS_TIEBREAK				= "isTiebreak";			// {"isTiebreak":true},
	/**
	 * The sample shows a plain integer value of 60; the unit is not stated.
	 */
	public static final String MARKER_INTERVAL_LIMIT	= "marker-interval-limit";	// {"marker-interval-limit":60},
	public static final String MARKER_TYPES				= "marker-types";		// {"marker-types":0},
	/**
	 * Its value is an object holding the PREF and PRIV keys below; both are null in the sample.
	 */
	public static final String MARKER_TYPES_REFS		= "marker-types-refs";		// {"marker-types-refs": {"pref":null,"priv":null}},
	public static final String PREF						= "pref";
	public static final String PRIV						= "priv";
	public static final String SPORTS_ID				= "sportsId";		// {"sportsId":0},
	public static final String VIDEO_REC				= "video-rec";	// {"video-rec":1},
	public static final String DEFAULT_SPORTS_REF		= "default-sports-ref";
	public static final String DEFAULT_TEAMS_REF		= "default-teams-ref";
	public static final String DEFAULT_MARKER_TYPES_REF	= "default-marker-types-ref";
	
	// TEAMS
	public static final String TEAMS			= "teams";
	/**
	 * Has the same string value as GIDS below, so both constants match the same JSON key.
	 */
	public static final String TEAMIDS			= "gids";
	// マーカータイプ対応版　
	public static final String NAME				= "name";		// {"name":["DinkyFox","Nilotiertica"],},
	public static final String COLOR			= "color";		// {"color":null,				}，
	public static final String MBRS				= "mbrs";		// {"mbrs": [[別場所参照],[別場所参照]]},
	
	// マーカータイプ未対応版　	
	public static final String NAMES			= "names";		// {"names":["DinkyFox","Nilotiertica"]},
	public static final String VALS				= "vals";		// {"vals": [[別場所参照],[別場所参照]],},
		
	// TEXTS
	public static final String TEXTS			= "texts";
	public static final String ID				= "id";			// {"id":2},
	public static final String COM				= "com";			// {"com":null},
	// マーカータイプ対応版　
	public static final String CAPTION_COMMENT	= "captionComment";// {"captionComment":null				}
	
	// マーカータイプ未対応版　	
	public static final String COMMENT			= "comment";		// {"comment":null},
	
	// MARKERS
	public static final String LANG				= "lang";		// {"lang":""},
	// マーカータイプ対応版　
	public static final String GIDS				= "gids";		// {"gids"[[10,11,12],[13,14,15]]},
	/**
	 * The marker-type variant uses GIDS and TID. The variant without marker types uses GREF, TREF
	 * and GID instead.
	 */
	public static final String TID				= "tid";			// {"tid":0},
	
	// マーカータイプ未対応版　
	public static final String GREF				= "gref";		// {"gref": [10,11]},
	public static final String TREF				= "tref";		// {"tref":2},
	public static final String GID				= "gid";			// {"gid":0},
	
	// SCORES
	public static final String GAME_TITLE		= "gameTitle";	// {"gameTitle": null},
	
	// REPLY OK/NG
	public static final int INVALID_INTVALUE	= -1;
	/**
	 * The sample shows an error string in the ret value; E_SUCCESS is the value compared for
	 * success.
	 */
	public static final String RET				= "ret";	//{"ret":"err1:invalid token"},
	/**
	 * Lowercase "data", which differs from WebApi.DATA ("Data"). A type that sees both interfaces
	 * must qualify the name.
	 */
	public static final String DATA				= "data";
	public static final String DEV_FULL			= "dev-full";
	public static final String DEV_PROTECT		= "dev-protect";
	
	/**
	 * These five keys carry display length or count limits, one per kind of text; the units are
	 * not given here.
	 */
	public static final String CAPTION_DISP_LEN				= "caption-disp-len";
	public static final String GAME_TITLE_DISP_LEN			= "game-title-disp-len";
	public static final String PERSON_NAME_DISP_LEN			= "person-name-disp-len";
	public static final String TEAM_NAME_DISP_LEN			= "team-name-disp-len";
	public static final String TEAM_MBRS_DISP_COUNT			= "team-mbrs-disp-count";
	
	// Marker Type
	public static final int TID_ACE					= 3;
	public static final int TID_CAPTION				= 5;
	public static final int TID_CHECK				= 10;
	public static final int TID_CURRENT_SCORE		= 20;
	public static final int TID_FINEPLAY			= 35;		// great play
	public static final int TID_FREE				= 40;
	public static final int TID_GAMEEND				= 50;
	public static final int TID_GAMESTART			= 52;
	public static final int TID_GOAL				= 56;
	public static final int TID_GOOD				= 60;		// good shot
	public static final int TID_HOMERUN				= 65;
	public static final int TID_SCORE				= 70;
	public static final int TID_SUBST				= 84;
	public static final int TID_TBEND				= 89;
	public static final int TID_TBSTART				= 91;
	public static final int TID_TOBE_CHECKED		= 96;		// might check
	public static final int TID_WIN					= 98;
}
