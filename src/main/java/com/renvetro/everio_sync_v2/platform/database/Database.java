/*
 * Keeps the camera's current media list in SQLite and reads single entries back by IndexNum. A new
 * list is written by calling deleteMediaData once, then insertMediaData for each entry. Screens
 * then read one entry at a time with getMediaData. All three methods share the one writable
 * connection opened in the constructor through DatabaseOpenHelper.
 */
package com.renvetro.everio_sync_v2.platform.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * The media database: one row of MediaTable per entry of the camera's current media list. The
 * rows are keyed by the camera's IndexNum, which is also the media id MediaIndex reports. The
 * connection stays open for the life of the instance; SQLiteDatabase serialises calls from the
 * HTTP threads and the UI thread. SQL errors are rethrown as IOException.
 */
public class Database {

	public static final String DB_NAME = "mediaDB";

	/**
	 * The id is passed as a bound argument for the one placeholder, so no value is ever quoted
	 * into the SQL text.
	 */
	private static final String WHERE_INDEX = MediaTable.Columns.INDEX + " = ?";

	/**
	 * The COL_ constants below are positions in this array, so reordering or adding a column means
	 * updating them too.
	 */
	private static final String[] COLUMNS = {
		MediaTable.Columns.INDEX,
		MediaTable.Columns.DATETIME,
		MediaTable.Columns.DURATION,
		MediaTable.Columns.THUMBNAIL_DATA
	};
	private static final int COL_INDEX = 0;
	private static final int COL_DATETIME = 1;
	private static final int COL_DURATION = 2;
	private static final int COL_THUMBNAIL = 3;

	private final SQLiteDatabase db;

	/**
	 * Opens (and on first use creates) the media database.
	 *
	 * @param context context
	 * @throws IOException the file cannot be opened
	 */
	public Database(Context context) throws IOException {
		// getDatabasePath gives an absolute path under the app's database directory, and the
		// helper opens that path as given. The first getWritableDatabase on a new file runs
		// DatabaseOpenHelper.onCreate.
		DatabaseOpenHelper helper = new DatabaseOpenHelper(context, context.getDatabasePath(DB_NAME).toString());
		try {
			db = helper.getWritableDatabase();
		} catch (SQLException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Reads the row of one media entry into out. A media id with no row leaves out unchanged.
	 *
	 * @param mediaId IndexNum of the entry
	 * @param withThumbnail true to decode the stored thumbnail into out's bitmap
	 * @param out receives index, date-time, duration and bitmap
	 * @throws IOException the query failed
	 */
	public void getMediaData(int mediaId, boolean withThumbnail, MediaData out) throws IOException {
		Cursor c = null;
		try {
			// No sort order is given, so if two rows share an IndexNum, moveToFirst takes
			// whichever one SQLite returns first.
			c = db.query(MediaTable.TABLE_NAME, COLUMNS, WHERE_INDEX,
					new String[] { String.valueOf(mediaId) }, null, null, null);
			if (c.moveToFirst()) {
				Bitmap bitmap = null;
				if (withThumbnail) {
					// The blob is null when the row was inserted without a thumbnail.
					// BitmapFactory returns null for bytes it cannot decode, so the bitmap can be
					// null even when data is present.
					byte[] data = c.getBlob(COL_THUMBNAIL);
					if (data != null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				}
				out.set(c.getInt(COL_INDEX), c.getString(COL_DATETIME), c.getInt(COL_DURATION), bitmap);
			}
		} catch (SQLException e) {
			throw new IOException(e.toString());
		} finally {
			// c stays null when query itself threw, so only a cursor that was opened gets closed.
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Removes every media row, before a new list is read.
	 *
	 * @throws IOException the delete failed
	 */
	public void deleteMediaData() throws IOException {
		try {
			// A null where clause deletes every row of the table.
			db.delete(MediaTable.TABLE_NAME, null, null);
		} catch (SQLException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Adds the row of one media entry.
	 *
	 * @param formatId which list the entry belongs to
	 * @param dateTime RFC 3339 date-time, may be null
	 * @param index the camera's IndexNum
	 * @param duration seconds, negative for a still
	 * @param thumbnail JPEG bytes of the thumbnail, or null
	 * @throws IOException the insert failed
	 */
	public void insertMediaData(int formatId, String dateTime, int index, int duration, byte[] thumbnail) throws IOException {
		ContentValues cv = new ContentValues();
		cv.put(MediaTable.Columns.FORMAT_ID, formatId);
		// ContentValues stores a null dateTime or thumbnail as SQL NULL, which getMediaData later
		// reads back as null.
		cv.put(MediaTable.Columns.DATETIME, dateTime);
		cv.put(MediaTable.Columns.INDEX, index);
		cv.put(MediaTable.Columns.DURATION, duration);
		cv.put(MediaTable.Columns.THUMBNAIL_DATA, thumbnail);
		try {
			// insertOrThrow raises SQLException instead of returning -1, so a failed insert
			// reaches the caller as IOException.
			db.insertOrThrow(MediaTable.TABLE_NAME, null, cv);
		} catch (SQLException e) {
			throw new IOException(e.toString());
		}
	}
}
