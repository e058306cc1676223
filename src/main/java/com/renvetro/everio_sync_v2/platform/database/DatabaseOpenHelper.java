/*
 * Builds the schema of each new database file through SQLiteOpenHelper. onCreate runs once per
 * file and executes every statement of each BaseTable in TABLES, in array order.
 */
package com.renvetro.everio_sync_v2.platform.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database file of this app. A new file gets every table of TABLES, so the media table
 * and the team table (with its two seed teams) exist in each file, whichever class opens it.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * The version is stored in the file. Raising it makes SQLiteOpenHelper call onUpgrade on
	 * existing files, and onUpgrade does nothing.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Tables created in a new file, in this order.
	 */
	private static final BaseTable[] TABLES = { new MediaTable(), new TagTeamTable() };

	/**
	 * @param context context
	 * @param name file name, or an absolute path as TagDatabase passes it
	 */
	public DatabaseOpenHelper(Context context, String name) {
		super(context, name, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate inside a transaction, so a statement that throws leaves
		// none of the tables behind.
		for (BaseTable table : TABLES) {
			for (String cmd : table.getOnCreateCmd()) {
				db.execSQL(cmd);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists, so there is nothing to migrate.
	}
}
