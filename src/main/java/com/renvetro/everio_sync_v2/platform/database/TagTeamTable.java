/*
 * Defines the SQLite schema for team records. A row has an autoincrement _id, a unique non-null
 * name and a text colour. getOnCreateCmd returns the CREATE TABLE followed by two seed inserts,
 * HOME/red and VISITOR/blue.
 */
package com.renvetro.everio_sync_v2.platform.database;

import android.provider.BaseColumns;

public class TagTeamTable implements BaseTable
{
    public static final String TABLE_NAME = "TeamTable";

    public static interface Columns extends BaseColumns
    {
        /**
         * TagDatabase matches rows by this column.
         */
        public static final String NAME  = "team_table_name";
        public static final String COLOR = "team_table_color";
    }

    // CREATE TABLE TeamTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, team_table_name TEXT UNIQUE NOT NULL, team_table_color TEXT);
    public static final String CMD_CREATE_TABLE
            = String.format("CREATE TABLE %s (%s %s, %s %s, %s %s);",
                            TABLE_NAME,
                            BaseColumns._ID,
                            "INTEGER PRIMARY KEY AUTOINCREMENT",
                            Columns.NAME,
                            "TEXT UNIQUE NOT NULL",
                            Columns.COLOR,
                            "TEXT");

    // insert into TeamTable (team_table_name, team_table_color) values ('HOME', 'red');
    public static final String CMD_INIT_RECORD_0
            = String.format("insert into %s ( %s, %s ) values ( '%s', '%s' );",
                            TABLE_NAME,
                            Columns.NAME, Columns.COLOR,
                            "HOME", "red");

    // insert into TeamTable (team_table_name, team_table_color) values ('VISITOR', 'blue');
    public static final String CMD_INIT_RECORD_1
            = String.format("insert into %s ( %s, %s ) values ( '%s', '%s' );",
                            TABLE_NAME,
                            Columns.NAME, Columns.COLOR,
                            "VISITOR", "blue");

    @Override
    public String[] getOnCreateCmd()
    {
        // The order matters: the inserts need the table to exist, and HOME gets a lower _id than
        // VISITOR, so _id-ordered queries list HOME first.
        String[] ret
                = {CMD_CREATE_TABLE, CMD_INIT_RECORD_0, CMD_INIT_RECORD_1};
        return ret;
    }
}
