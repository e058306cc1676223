package com.renvetro.everio_sync_v2.platform.database;

/**
 * A table that DatabaseOpenHelper creates when a database file is made.
 */
public interface BaseTable {

	/**
	 * Returns the SQL statements that create the table, to be run in the given order.
	 *
	 * @return statements for execSQL
	 */
	public String[] getOnCreateCmd();
}
