/*
 * Parses one tag-API reply once, in the constructor. It keeps only the ret string and, on success,
 * the data object. Each getter then copies typed values from data into a fresh DataBundle. The
 * helpers putInt, putString, putIntArray and putStringArray check each JSON type and skip the key
 * on a mismatch, so a malformed field never throws and reads back as the bundle's default. The
 * reply does not say which document it holds, so the caller must pick the getter that matches the
 * request it sent.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Wraps one JSON reply of the tag API: {"ret":"ok","data":{...}}, or {"ret":"errN:reason"} on
 * failure. The payload getters read "data", which is kept only on success; a missing or wrongly
 * typed value is left out of the bundle, so it reads as null, 0 or false.
 */
public class TagCommandParser implements TagWebApi {

	/**
	 * Stays null when ret is missing or not a string, which makes isSuccess false.
	 */
	private String ret;
	/**
	 * Stays null after a failed reply, or when data is not an object; every payload getter checks
	 * this.
	 */
	private JSONObject data;

	/**
	 * Throws IllegalArgumentException when str is null, is not valid JSON, or its top-level value
	 * is not an object.
	 */
	public TagCommandParser(String str) throws IllegalArgumentException {
		JSONObject rootObj = null;

		if (str != null) {
			try {
				// nextValue reads only the first JSON value, so text after it is not examined.
				Object jsonObj = new JSONTokener(str).nextValue();
				if (jsonObj instanceof JSONObject) {
					rootObj = (JSONObject) jsonObj;
				}
			} catch (JSONException e) {
				// A parse error is treated like a non-object top level and leads to the same
				// exception below.
				rootObj = null;
			}
		}
		if (rootObj == null) {
			throw new IllegalArgumentException();
		}

		Object value = rootObj.opt(RET);
		if (value instanceof String) {
			ret = (String) value;
		}
		// data is read only after the success check, so an error reply's payload is never exposed.
		if (isSuccess()) {
			value = rootObj.opt(DATA);
			if (value instanceof JSONObject) {
				data = (JSONObject) value;
			}
		}
	}

	public boolean isSuccess() {
		// Calling equals on the constant means a null ret gives false rather than an exception.
		return E_SUCCESS.equals(ret);
	}

	/**
	 * Reply to getdoc "specs", or null without data. The camera gives "marker-interval-limit" in
	 * seconds; the bundle holds it in milliseconds, as TagActionHandler uses it.
	 */
	public DataBundle getSpecsData() {
		if (data == null) {
			return null;
		}
		DataBundle db = new DataBundle();
		putString(db, data, DEFAULT_TEAMS_REF, DEFAULT_TEAMS_REF);
		Object value = data.opt(MARKER_INTERVAL_LIMIT);
		if (value instanceof Number) {
			// intValue truncates any fraction before scaling: 3 gives 3000 and 2.5 gives 2000.
			db.putInt(MARKER_INTERVAL_LIMIT, ((Number) value).intValue() * 1000);
		}
		putInt(db, data, TEAM_NAME_DISP_LEN);
		putInt(db, data, PERSON_NAME_DISP_LEN);
		putInt(db, data, TEAM_MBRS_DISP_COUNT);
		putInt(db, data, GAME_TITLE_DISP_LEN);
		putInt(db, data, CAPTION_DISP_LEN);
		return db;
	}

	/**
	 * Reply to getdoc "state", or null without data. "video-rec" may come as a number (non-zero is
	 * true) or as a boolean; the same holds for the other flags.
	 */
	public DataBundle getStateData() {
		if (data == null) {
			return null;
		}
		DataBundle db = new DataBundle();
		String[] flags = {
			VIDEO_REC, DEV_FULL, DEV_PROTECT, IS_GAME_STARTED, IS_MARK_ENABLED,
			IS_GAMESTART_ENABLED, IS_GAMEEND_ENABLED, IS_SCORE_ENABLED, IS_CAPTION_ENABLED,
			IS_UNDO_ENABLED, IS_TIEBREAK
		};
		// A flag that is neither a boolean nor a number, for example the string "true", is left
		// out and reads as false.
		for (String key : flags) {
			Object value = data.opt(key);
			if (value instanceof Boolean) {
				db.putBool(key, ((Boolean) value).booleanValue());
			} else if (value instanceof Number) {
				db.putBool(key, ((Number) value).intValue() != 0);
			}
		}
		// The raw values are passed on, and putIntArray does the type check.
		putIntArray(db, SCORES, data.opt(SCORES));
		putIntArray(db, GIDS, data.opt(GIDS));
		putString(db, data, GAME_TITLE, GAME_TITLE);
		putString(db, data, CAPTION_COMMENT, CAPTION_COMMENT);
		return db;
	}

	/**
	 * Reply to getdoc of the teams document: {"teams":[{"gid":n,"name":[...],"color":c,"mbrs":[...]},...]}.
	 * Always returns a bundle. "ok" is true when the reply is a success with a team list; then
	 * "gids" holds the ids, and each id has "names.<gid>", "color.<gid>" and "mbrs.<gid>".
	 */
	public DataBundle getTeamTableData() {
		DataBundle db = new DataBundle();
		// optJSONArray gives null when teams is missing or not an array, and that gives "ok"
		// false.
		JSONArray teams = (data == null) ? null : data.optJSONArray(TEAMS);
		db.putBool("ok", teams != null);
		if (teams == null) {
			return db;
		}
		// The array is sized for every entry; count tracks how many had a numeric gid, and the
		// copy below trims it to that.
		int[] gids = new int[teams.length()];
		int count = 0;
		for (int i = 0; i < teams.length(); i++) {
			JSONObject team = teams.optJSONObject(i);
			// An entry that is not an object, or has no numeric gid, is skipped entirely. A
			// duplicate gid is listed twice, and its later entry overwrites the earlier one's
			// keys.
			Object gid = (team == null) ? null : team.opt(GID);
			if (gid instanceof Number) {
				int id = ((Number) gid).intValue();
				gids[count++] = id;
				// The keys are suffixed with the id: gid 3 gives NAMES + ".3", and the same
				// pattern applies to COLOR and MBRS.
				putStringArray(db, NAMES + "." + id, team.opt(NAME));
				putString(db, team, COLOR, COLOR + "." + id);
				putStringArray(db, MBRS + "." + id, team.opt(MBRS));
			}
		}
		int[] found = new int[count];
		// Only the filled part of gids is kept, so its length equals the number of teams that had
		// an id.
		System.arraycopy(gids, 0, found, 0, count);
		db.putIntArray(GIDS, found);
		return db;
	}

	/**
	 * Reply to setteam, or null without data: "gids" holds the team's id at [0].
	 */
	public DataBundle getTeamIdData() {
		if (data == null) {
			return null;
		}
		DataBundle db = new DataBundle();
		// Only gids is copied from a setteam reply; other fields are not read.
		putIntArray(db, GIDS, data.opt(GIDS));
		return db;
	}

	private static void putInt(DataBundle db, JSONObject obj, String key) {
		Object value = obj.opt(key);
		if (value instanceof Number) {
			// intValue truncates a fractional number, so 7.9 is stored as 7.
			db.putInt(key, ((Number) value).intValue());
		}
	}

	/**
	 * Only a string value is put; JSON null or another type leaves the key out.
	 */
	private static void putString(DataBundle db, JSONObject obj, String key, String dbKey) {
		Object value = obj.opt(key);
		if (value instanceof String) {
			db.putString(dbKey, (String) value);
		}
	}

	/**
	 * An array of numbers is put; anything else, or an array holding a non-number, is left out.
	 */
	private static void putIntArray(DataBundle db, String key, Object value) {
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			int[] result = new int[array.length()];
			for (int i = 0; i < result.length; i++) {
				Object item = array.opt(i);
				if (!(item instanceof Number)) {
					// A single non-number abandons the whole array, so a partly converted array is
					// never stored.
					return;
				}
				result[i] = ((Number) item).intValue();
			}
			db.putIntArray(key, result);
		}
	}

	/**
	 * An array is put with JSON null items as null; JSON null or no array leaves the key out, so it
	 * reads as null (a team without members).
	 */
	private static void putStringArray(DataBundle db, String key, Object value) {
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			String[] result = new String[array.length()];
			for (int i = 0; i < result.length; i++) {
				Object item = array.opt(i);
				// Non-string items, numbers included, become null entries, so the array keeps its
				// length.
				result[i] = (item instanceof String) ? (String) item : null;
			}
			db.putStringArray(key, result);
		}
	}
}
