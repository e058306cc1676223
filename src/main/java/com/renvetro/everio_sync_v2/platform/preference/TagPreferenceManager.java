package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renvetro.everio_sync_v2.R;

/**
 * ユーザの選択したタグオプションを保持するクラス.
 */
public class TagPreferenceManager {

	/** PointButton表示番号1 */
	public static final int BUTTON_1 = 0;
	/** PointButton表示番号2 */
	public static final int BUTTON_2 = 1;
	/** PointButton表示番号3 */
	public static final int BUTTON_3 = 2;
	/** PointButton表示番号4 */
	public static final int BUTTON_4 = 3;
	
	/**
	 * Get Team Name (Bookmark).
	 * @param context Context
	 * @param team Team(0 or 1)
	 * @return Team Name
	 */
	public static String getLocalTeamName(Context context, int team) {
		// Any team value other than 0 reads team 1's key. Returns null until a name has been
		// saved.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = context.getString(team == 0
				? R.string.KEY_PREF_TAG_LOCAL_TEAM_0 : R.string.KEY_PREF_TAG_LOCAL_TEAM_1);
		return pref.getString(key, null);
	}
	
	/**
	 * Set Team Name (Bookmark).
	 * @param context Context
	 * @param team Team(0 or 1)
	 * @param teamName team name
	 */
	public static void setLocalTeamName(Context context, int team, String teamName) {
		// commit() writes synchronously, so the name is on disk before this method returns.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		final String key = context.getString(team == 0
				? R.string.KEY_PREF_TAG_LOCAL_TEAM_0 : R.string.KEY_PREF_TAG_LOCAL_TEAM_1);
		editor.putString(key, teamName);
		editor.commit();
	}
	
	/**
	 * Get Last Team Name.
	 * @param context Context
	 * @param team Team(0 or 1)
	 * @return Team Name
	 */
	public static String getLastTeamName(Context context, int team) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The last team names use their own keys, separate from the bookmarked local team names.
		// Any value other than 0 selects team 1.
		final String key = context.getString(team == 0
				? R.string.KEY_PREF_TAG_LAST_TEAM_0 : R.string.KEY_PREF_TAG_LAST_TEAM_1);
		return pref.getString(key, null);
	}
	
	/**
	 * Set Last Team Name.
	 * @param context Context
	 * @param team Team(0 or 1)
	 * @param teamName Team Name
	 */
	public static void setLastTeamName(Context context, int team, String teamName) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		final String key = context.getString(team == 0
				? R.string.KEY_PREF_TAG_LAST_TEAM_0 : R.string.KEY_PREF_TAG_LAST_TEAM_1);
		editor.putString(key, teamName);
		editor.commit();
	}
	
	/**
	 * Get Last Team Color.
	 * @param context Context
	 * @param team Team(0 or 1)
	 * @return Team color string
	 */
	public static String getLastTeamColor(Context context, int team) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The color is kept as a string. Returns null until a color has been saved.
		final String key = context.getString(team == 0
				? R.string.KEY_PREF_TAG_LAST_TEAM_COLOR_0 : R.string.KEY_PREF_TAG_LAST_TEAM_COLOR_1);
		return pref.getString(key, null);
	}
	
	/**
	 * Set Last Team Color.
	 * @param context Context
	 * @param team Team(0 or 1)
	 * @param teamColor Team color
	 */
	public static void setLastTeamColor(Context context, int team, String teamColor) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		final String key = context.getString(team == 0
				? R.string.KEY_PREF_TAG_LAST_TEAM_COLOR_0 : R.string.KEY_PREF_TAG_LAST_TEAM_COLOR_1);
		editor.putString(key, teamColor);
		editor.commit();
	}
	
	/**
	 * Get Last Team Score.
	 * @param context Context
	 * @param team Team(0 or 1)
	 * @return team score
	 */
	public static int getLastTeamScore(Context context, int team) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Any team value other than 0 selects team 1. The score is 0 until one has been saved.
		final String key = context.getString(team == 0
				? R.string.KEY_PREF_TAG_LAST_TEAM_SCORE_0 : R.string.KEY_PREF_TAG_LAST_TEAM_SCORE_1);
		return pref.getInt(key, 0);
	}
	
	/**
	 * Set Last Team Score.
	 * @param context Context
	 * @param team Team(0 or 1)
	 * @param teamScore team score
	 */
	public static void setLastTeamScore(Context context, int team, int teamScore) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		final String key = context.getString(team == 0
				? R.string.KEY_PREF_TAG_LAST_TEAM_SCORE_0 : R.string.KEY_PREF_TAG_LAST_TEAM_SCORE_1);
		editor.putInt(key, teamScore);
		editor.commit();
	}
	
	/**
	 * Get Point.
	 * @param context Context
	 * @param id point button index(0-3)
	 * @return Point
	 */
	public static int getPoint(Context context, int id) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String key;
		int defaultValue = 0;
		// Unset points default to the button number, which is the index plus 1. For example,
		// BUTTON_3 (2) defaults to 3. An id outside 0-3 falls back to button 1's key and its
		// default of 1.
		switch(id) {
		case BUTTON_2:
			key = context.getString(R.string.KEY_PREF_TAG_POINT_2);
			defaultValue = 2;
			break;
		case BUTTON_3:
			key = context.getString(R.string.KEY_PREF_TAG_POINT_3);
			defaultValue = 3;
			break;
		case BUTTON_4:
			key = context.getString(R.string.KEY_PREF_TAG_POINT_4);
			defaultValue = 4;
			break;
		case BUTTON_1:
		default:
			key = context.getString(R.string.KEY_PREF_TAG_POINT_1);
			defaultValue = 1;
			break;
		}
		return pref.getInt(key, defaultValue);
	}
	
	/**
	 * Set Point.
	 * @param context Context
	 * @param id point button index(0-3)
	 * @param point Point
	 */
	public static void setPoint(Context context, int id, int point) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		final String key;
		// Keys are mapped exactly as in getPoint, so an id outside 0-3 overwrites button 1's
		// point.
		switch(id) {
		case BUTTON_2:
			key = context.getString(R.string.KEY_PREF_TAG_POINT_2);
			break;
		case BUTTON_3:
			key = context.getString(R.string.KEY_PREF_TAG_POINT_3);
			break;
		case BUTTON_4:
			key = context.getString(R.string.KEY_PREF_TAG_POINT_4);
			break;
		case BUTTON_1:
		default:
			key = context.getString(R.string.KEY_PREF_TAG_POINT_1);
			break;
		}
		editor.putInt(key, point);
		editor.commit();
	}
	
	/**
	 * Get Number Of PointButtons.
	 * @param context Context
	 * @return Number Of PointButtons
	 */
	public static int getNumOfPointButtons(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = context.getString(R.string.KEY_PREF_TAG_NUM_OF_POINTBUTTONS);
		// Three point buttons are assumed until a count has been saved.
		return pref.getInt(key, 3);
	}

	/**
	 * Set Number Of PointButtons.
	 * @param context Context
	 * @param numOfPointButtons Number Of PointButtons
	 */
	public static void setNumOfPointButtons(Context context, int numOfPointButtons) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		final String key = context.getString(R.string.KEY_PREF_TAG_NUM_OF_POINTBUTTONS);
		editor.putInt(key, numOfPointButtons);
		editor.commit();
	}
	
	/**
	 * Get overwrite mark setting.
	 * @param context Context
	 * @return overwrite mark setting
	 */
	public static boolean getIsOverwriteMark(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = context.getString(R.string.KEY_PREF_TAG_OVERWRITE_MARK);
		// Overwriting the mark is on until the user turns it off.
		return pref.getBoolean(key, true);
	}
	
	/**
	 * get wallpaper type.
	 * @param context Context
	 * @return wallpaper type
	 */
	public static int getWallpaperType(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = context.getString(R.string.KEY_PREF_TAG_WALLPAPER);
		// This is an index into the wallpaper list and is 0 when unset. getBackgroundResourceId
		// replaces an out-of-range value with the default.
		return pref.getInt(key, 0);
	}
	
	/**
	 * 試合Finishの時、記録も一時停止しますか？を取得.
	 * @param context Context
	 * @return 一時停止する
	 */
	public static boolean getIsRecPauseWhenGameEnd(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = context.getString(R.string.KEY_PREF_TAG_RECPAUSE_WHEN_GAMEEND);
		// Pausing the recording at game end is off until the user enables it.
		return pref.getBoolean(key, false);
	}
	
	/**
	 * 試合Finishの時、記録も一時停止しますか？をセットする.
	 * @param context Context
	 * @param isChecked チェックの有無
	 */
	public static void setIsRecPauseWhenGameEnd(Context context, boolean isChecked) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		final String key = context.getString(R.string.KEY_PREF_TAG_RECPAUSE_WHEN_GAMEEND);
		editor.putBoolean(key, isChecked);
		editor.commit();
	}
}
