/*
 * Turns tag-API operations into request triples. Public builders assemble parameter JSONObjects
 * through team, array and orNull, then hand them to putMarker or getDoc. Both of those end in
 * post, which adds the version header and the verb, serialises the object and escapes it to ASCII.
 * Any JSONException along the way makes the builder return null instead of a triple, so callers
 * must allow for a null request. The class holds no state.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the requests of the camera's tag (scoring) API. Every toStringXxx returns
 * {path, body, contentType} in the order of HttpBaseFunction.INDEX_URL, INDEX_DATA, INDEX_TYPE.
 * All commands are POSTed to PATH_TAG as a JSON object
 * {"commands-ver":{"ver":1,"rev":0},"commands":verb, "args":[...] or "nprms":{...}}:
 * getdoc takes the document name in args; putmk and setteam take named parameters in nprms.
 * The body travels as ISO-8859-1, so every non-ASCII character is sent as a \\uXXXX escape.
 */
public class TagCommandBuilder implements TagWebApi {

	/** Path of the tag API on the camera. */
	private static final String PATH_TAG = "/cgi-bin/tag.cgi";
	/** Content type of every tag command body. */
	private static final String TYPE_JSON = "application/json";

	/**
	 * Only static builders are used, so no instance is ever made.
	 */
	private TagCommandBuilder() {
	}

	public static String[] toStringGetSpecs() {
		return getDoc(SPECS);
	}

	public static String[] toStringGetState() {
		return getDoc(STATE);
	}

	/**
	 * @param defaultTeamsRef name of the teams document, as the specs' "default-teams-ref" gives it
	 */
	public static String[] toStringGetTeamTable(String defaultTeamsRef) {
		// The document name comes from a specs reply, so toStringGetSpecs must have been answered
		// before this request can be built.
		return getDoc(defaultTeamsRef);
	}

	/**
	 * @param tid marker type id (TagWebApi.TID_*)
	 */
	public static String[] toStringPutMarker(int tid) {
		// The marker object carries only the tid that putMarker adds.
		return putMarker(tid, new JSONObject());
	}

	/**
	 * Registers a new team; the reply carries its id in "gids".
	 */
	public static String[] toStringSetTeam(String[] names, String color, String[] members) {
		try {
			// There is no GID key here, and that absence is what separates creating a team from
			// toStringUpdateTeam's replacement of one.
			return post(SET_TEAM, NPRMS, team(new JSONObject(), names, color, members));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Replaces the team gid with the given fields.
	 */
	public static String[] toStringUpdateTeam(int gid, String[] names, String color, String[] members) {
		try {
			// GID goes into the object first; team then adds the name, colour and members to that
			// same object.
			return post(SET_TEAM, NPRMS, team(new JSONObject().put(GID, gid), names, color, members));
		} catch (JSONException e) {
			return null;
		}
	}

	public static String[] toStringPutGameStart(int sportsId, String gameTitle, int team0, int team1) {
		try {
			// The two team ids go as a two-element array with team0 first, and a null title is
			// sent as JSON null.
			return putMarker(TID_GAMESTART, new JSONObject()
					.put(SPORTS_ID, sportsId)
					.put(GAME_TITLE, orNull(gameTitle))
					.put(GIDS, new JSONArray().put(team0).put(team1)));
		} catch (JSONException e) {
			return null;
		}
	}

	public static String[] toStringPutGameEnd() {
		return putMarker(TID_GAMEEND, new JSONObject());
	}

	/**
	 * Points for one team: "scores" holds one value per layer used, L1 first.
	 */
	public static String[] toStringPutAddScore(int layer, int team, int pointL1, int pointL2, int pointL3) {
		// layer picks how many leading points are sent: layer 2 sends [pointL1, pointL2], and
		// layer 0 or below sends an empty array. Anything above 3 is capped at three by
		// points.length.
		int[] points = {pointL1, pointL2, pointL3};
		JSONArray scores = new JSONArray();
		for (int i = 0; i < layer && i < points.length; i++) {
			scores.put(points[i]);
		}
		try {
			return putMarker(TID_SCORE, new JSONObject().put(GID, team).put(SCORES, scores));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Score changes for both teams. "scores" is laid out as the state's scores: team 0 and team 1
	 * of L1 (the points), then of L2 (the sets) when layer is above 1.
	 */
	public static String[] toStringPutEditScore(int layer, int team0, int set0, int point0, int team1, int set1, int point1) {
		// Points come first and sets are appended only above layer 1. For example, layer 2 with
		// point0=15, point1=30, set0=1, set1=0 gives [15,30,1,0]; no third layer is ever sent.
		JSONArray scores = new JSONArray().put(point0).put(point1);
		if (layer > 1) {
			scores.put(set0).put(set1);
		}
		try {
			return putMarker(TID_CURRENT_SCORE, new JSONObject()
					.put(GIDS, new JSONArray().put(team0).put(team1))
					.put(SCORES, scores));
		} catch (JSONException e) {
			return null;
		}
	}

	public static String[] toStringPutCaption(String caption) {
		try {
			return putMarker(TID_CAPTION, new JSONObject().put(CAPTION_COMMENT, orNull(caption)));
		} catch (JSONException e) {
			return null;
		}
	}

	public static String[] toStringPutTiebreakStart() {
		return putMarker(TID_TBSTART, new JSONObject());
	}

	public static String[] toStringPutTiebreakEnd() {
		return putMarker(TID_TBEND, new JSONObject());
	}

	/**
	 * Removes the newest marker.
	 */
	public static String[] toStringUndo() {
		// A null key makes post write only the header and the verb, with no args or nprms.
		return post(REMOVE_PREVMARKER, null, null);
	}

	private static String[] getDoc(String doc) {
		// args is an array with one item, and a null name becomes [null].
		return post(GET_DOCUMENT, ARGS, new JSONArray().put(orNull(doc)));
	}

	private static String[] putMarker(int tid, JSONObject params) {
		try {
			// The tid is put into the caller's object itself, so it is added last and overwrites
			// any TID already there.
			return post(PUT_MARKER, NPRMS, params.put(TID, tid));
		} catch (JSONException e) {
			return null;
		}
	}

	private static JSONObject team(JSONObject params, String[] names, String color, String[] members) throws JSONException {
		return params
				.put(NAME, array(names))
				.put(COLOR, orNull(color))
				.put(MBRS, array(members));
	}

	/**
	 * A null array becomes JSON null rather than an empty array, and null items become null
	 * entries, so the length is kept.
	 */
	private static Object array(String[] values) {
		if (values == null) {
			return JSONObject.NULL;
		}
		JSONArray array = new JSONArray();
		for (String value : values) {
			array.put(orNull(value));
		}
		return array;
	}

	/**
	 * JSONObject.put drops a key whose value is null, so null is sent as JSON null instead.
	 */
	private static Object orNull(Object value) {
		return (value == null) ? JSONObject.NULL : value;
	}

	/**
	 * @param key ARGS or NPRMS, or null for a command without parameters
	 */
	private static String[] post(String verb, String key, Object params) {
		String body;
		try {
			// The version header and the verb are present in every command, parameters or not.
			JSONObject root = new JSONObject()
					.put(COMMANDS_VER, new JSONObject().put(VER, API_VERSION).put(REV, 0))
					.put(COMMANDS, verb);
			if (key != null) {
				root.put(key, params);
			}
			body = root.toString();
		} catch (JSONException e) {
			return null;
		}
		// The ASCII escape runs over the whole serialised body, after all JSON encoding is done.
		return new String[] { PATH_TAG, toAscii(body), TYPE_JSON };
	}

	/**
	 * Escapes every non-ASCII character as \\uXXXX. Such characters only occur inside JSON strings
	 * here, where the escape stands for the same character.
	 */
	private static String toAscii(String json) {
		StringBuilder sb = new StringBuilder(json.length());
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			// Only 0x00-0x7e are kept as they are, so DEL (0x7f) is escaped as well.
			if (c < 0x7f) {
				sb.append(c);
			} else {
				sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
			}
		}
		return sb.toString();
	}
}
