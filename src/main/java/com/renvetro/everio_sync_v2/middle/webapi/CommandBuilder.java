/*
 * Turns each camera operation into a request triple for the HTTP layer. Every public builder picks
 * a command name and, where needed, a comma-joined list of key:value fragments made by pair. post
 * then wraps them into the command path, a JSON body from body, and the JSON type. String values
 * go through quote and numbers through String.valueOf, so the body is built as text without a JSON
 * library. GET and HEAD forms come from toStringGet, with a null body and type; the class holds no
 * state.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.location.LocationInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the requests of the camera's web API. Every toStringXxx except toStringSearch returns
 * {path, body, contentType} in the order of HttpBaseFunction.INDEX_URL, INDEX_DATA, INDEX_TYPE.
 * Commands are POSTed to PATH_COMMAND as a JSON object {"Command":name,"Params":{...}}; GET and
 * HEAD forms carry a null body and type.
 */
public class CommandBuilder implements WebApi {

	/** Content type of every command body. */
	private static final String TYPE_JSON = "application/json";
	/** Session-open page: it sets the session cookie, and is also the default session refresh path. */
	private static final String PATH_SESSION_START = "/start.php";
	/** On/off values of the location and face tracking switches, in the form of the Light values. */
	private static final String ON = "ON";
	private static final String OFF = "OFF";

	/**
	 * Only static builders are used, so no instance is ever made.
	 */
	private CommandBuilder() {
	}

	/**
	 * Text of the discovery datagram.
	 */
	public static String toStringSearch() {
		// The discovery text is a bare body, not a triple, because it goes out as a datagram
		// rather than through the command path.
		return body(SEARCH, null);
	}

	/**
	 * HEAD of the session-open page.
	 */
	public static String[] toStringGetCookie() {
		return toStringGet(PATH_SESSION_START);
	}

	public static String[] toStringGetCamFeature() {
		// The feature query is a plain GET of PATH_HELLO and has no command body.
		return toStringGet(PATH_HELLO);
	}

	public static String[] toStringGetCamStatus() {
		return post(GET_STATUS, null);
	}

	/**
	 * GET (or HEAD) form of a path; null for a null path.
	 */
	public static String[] toStringGet(String path) {
		// A null path gives a null request rather than a triple with a null path, so callers such
		// as toStringGetThumbnail can pass an absent path straight through.
		String[] ret = null;
		if (path != null) {
			ret = new String[] { path, null, null };
		}
		return ret;
	}

	public static String[] toStringSessionFinish() {
		return toStringGet(PATH_SESSION_FINISH);
	}

	public static String[] toStringStartMonitor() {
		return post(SET_MONI_START, null);
	}

	public static String[] toStringStopMonitor() {
		return post(SET_MONI_STOP, null);
	}

	/**
	 * @param code remote control code; a held button's release sends the code with "End" appended
	 */
	public static String[] toStringSetCamCtrl(String code) {
		// The code goes through quote, so a code holding a quote or backslash cannot break out of
		// its JSON string.
		return post(SET_CTRL, pair(CTRL, quote(code)));
	}

	/**
	 * @param light "ON", "OFF" or "AUTO"
	 */
	public static String[] toStringSetCamAutoCtrl(String light) {
		return post(SET_AUTO_CTRL, pair(LIGHT_STATUS, quote(light)));
	}

	public static String[] toStringSetCamCtrlLocation(boolean on) {
		return post(SET_CTRL_LOC, pair(CTRL_LOC, quote(on ? ON : OFF)));
	}

	/**
	 * Altitude, speed and course go as they are, WebApi's disabled values included. DateTime is the
	 * fix time in UTC.
	 */
	public static String[] toStringSetLocation(LocationInfo info) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe, and
		// builders may be called from several threads.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// Without this the pattern's literal 'Z' would label device-local time as UTC; with it, a
		// fix time of 0 ms formats as 1970-01-01T00:00:00Z.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Each number is written unquoted, in Java's decimal text, so it reads as a JSON number;
		// only DateTime is a JSON string.
		final String params = pair(LATITUDE, String.valueOf(info.getLatitude()))
				+ "," + pair(LONGITUDE, String.valueOf(info.getLongitude()))
				+ "," + pair(ALTITUDE, String.valueOf(info.getAltitude()))
				+ "," + pair(SPEED, String.valueOf(info.getSpeed()))
				+ "," + pair(COURSE, String.valueOf(info.getCourse()))
				+ "," + pair(DATE_TIME, quote(format.format(new Date(info.getTime()))));
		return post(SET_LOC, params);
	}

	/**
	 * @param pan -2..2, 0 stops
	 * @param tilt -2..2, 0 stops
	 */
	public static String[] toStringSetPTAction(int pan, int tilt) {
		// For example, pan -1 and tilt 0 gives two pairs with the values -1 and 0, joined by a
		// comma; nothing here checks the -2..2 range.
		return post(SET_PT_ACTION, pair(PAN, String.valueOf(pan)) + "," + pair(TILT, String.valueOf(tilt)));
	}

	public static String[] toStringGetPTPosition() {
		return post(GET_PT_POSITION, null);
	}

	public static String[] toStringSetPTTrackingFace(boolean on) {
		return post(SET_PT_TRACKING, pair(FACE_TRACKING, quote(on ? ON : OFF)));
	}

	public static String[] toStringGetMediaTotal() {
		return post(GET_MEDIA_TOTAL, null);
	}

	/**
	 * @param start index of the first entry
	 * @param count number of entries, at most 10
	 */
	public static String[] toStringGetMediaInfo(int start, int count) {
		// Neither start nor count is range-checked here, so the limit of 10 is up to the caller.
		return post(GET_MEDIA_INFO, pair(START_INDEX, String.valueOf(start)) + "," + pair(REQ_COUNT, String.valueOf(count)));
	}

	/**
	 * GET of the thumbnail path (the feature's ThumbnailPath) with the media index and start second
	 * as query; null for a null path.
	 */
	public static String[] toStringGetThumbnail(String path, int index, int start) {
		String[] ret = null;
		if (path != null) {
			// Only ints are appended, so the query needs no URL encoding; index 3 and start 12
			// give path?INDEX=3&START_SEC=12, using the constants' texts as keys.
			ret = toStringGet(path + "?" + INDEX + "=" + index + "&" + START_SEC + "=" + start);
		}
		return ret;
	}

	/**
	 * @param type requested MIME type, already in JSON form with its quotes (WebApi.MIME_TYPE_*)
	 */
	public static String[] toStringStartAvTransfer(int index, int start, int duration, long freeSpace, String type) {
		// type is inserted verbatim by transferParams, without quote, which is why it must already
		// carry its JSON quotes.
		return post(SET_AV_START, transferParams(index, start, duration, freeSpace, type));
	}

	/**
	 * As toStringStartAvTransfer, plus the resolution ("640x360" or "1280x720").
	 */
	public static String[] toStringStartAvTransferC3(int index, int start, int duration, long freeSpace, String type, String reso) {
		// The resolution is appended after the shared parameters and, unlike type, is quoted here.
		return post(SET_AV_START, transferParams(index, start, duration, freeSpace, type) + "," + pair(RESLOUTION, quote(reso)));
	}

	public static String[] toStringGetAvTransferStatus() {
		return post(GET_AV_STATUS, null);
	}

	public static String[] toStringCancelAvTransfer() {
		return post(SET_AV_CANCEL, null);
	}

	/**
	 * The parameters are written in the order index, start, duration, freeSpace, type. freeSpace
	 * is a long, so sizes above the int range are kept whole.
	 */
	private static String transferParams(int index, int start, int duration, long freeSpace, String type) {
		return pair(INDEX, String.valueOf(index))
				+ "," + pair(START_SEC, String.valueOf(start))
				+ "," + pair(DURATION, String.valueOf(duration))
				+ "," + pair(FREE_SPACE, String.valueOf(freeSpace))
				+ "," + pair(REQ_TYPE, type);
	}

	private static String[] post(String command, String params) {
		// Every command goes to the same path; only the command name inside the body selects the
		// action.
		return new String[] { PATH_COMMAND, body(command, params), TYPE_JSON };
	}

	/**
	 * {"Command":command} or {"Command":command,"Params":{params}}.
	 */
	private static String body(String command, String params) {
		// With null params the body is just the command pair, so body("X", null) gives an object
		// with a single key whose value is "X".
		final StringBuilder sb = new StringBuilder("{").append(pair(CMD, quote(command)));
		if (params != null) {
			// The braces turn a joined fragment list such as a:1,b:2 into a nested object.
			sb.append(",").append(pair(PARAMS, "{" + params + "}"));
		}
		return sb.append("}").toString();
	}

	/**
	 * The key is always quoted but the value is inserted as given, so callers pass text that is
	 * already JSON: a quote() result or number text.
	 */
	private static String pair(String key, String jsonValue) {
		return quote(key) + ":" + jsonValue;
	}

	/**
	 * JSON string of s (null gives null); quotes and backslashes are escaped.
	 */
	private static String quote(String s) {
		String ret = "null";
		if (s != null) {
			// Backslashes are escaped before quotes; reversing the order would double the
			// backslashes just added for the quotes. For example, a"b becomes "a\"b".
			ret = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return ret;
	}
}
