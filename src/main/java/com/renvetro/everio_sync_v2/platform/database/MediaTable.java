/*
 * Defines the SQLite schema for a table of media records. It holds the column name constants, a
 * CREATE TABLE statement and a CREATE INDEX statement on the index column. getOnCreateCmd returns
 * both statements, table first.
 */
package com.renvetro.everio_sync_v2.platform.database;

import android.provider.BaseColumns;

public class MediaTable implements BaseTable
{
    public static final String TABLE_NAME = "MediaTable";
    public static final String INDEX_NAME = "MediaIndex";

    public static interface Columns extends BaseColumns
    {
        public static final String FORMAT_ID      = "media_table_format_id";
        public static final String DATETIME       = "media_table_datetime";
        public static final String INDEX          = "media_table_index";
        public static final String DURATION       = "media_table_duration";
        public static final String DIGEST_COUNT   = "media_table_digest_count";
        public static final String THUMBNAIL_DATA = "media_table_thumbnail_data";
    }

    /**
     * The _id column autoincrements. _COUNT is inherited from BaseColumns and stored as an
     * ordinary INTEGER column. DATETIME is kept as TEXT and the thumbnail bytes as a BLOB.
     */
    public static final String CMD_CREATE_TABLE
            = "CREATE TABLE " + TABLE_NAME + "(" + 
            BaseColumns._ID                    + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
            Columns._COUNT          + " INTEGER,"     + 
            Columns.FORMAT_ID       + " INTEGER,"     + 
            Columns.DATETIME        + " TEXT,"        + 
            Columns.INDEX           + " INTEGER,"     + 
            Columns.DURATION        + " INTEGER,"     + 
            Columns.DIGEST_COUNT    + " INTEGER,"     + 
            Columns.THUMBNAIL_DATA  + " BLOB"         + 
            ");";

    /**
     * The index names the table, so it can only run after CMD_CREATE_TABLE has succeeded.
     */
    public static final String CMD_CREATE_INDEX
            = "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + "(" + Columns.INDEX + ");";

    @Override
    public String[] getOnCreateCmd()
    {
        // Callers must run the statements in array order.
        String[] ret
                = {CMD_CREATE_TABLE, CMD_CREATE_INDEX} ;
        return ret;
    }
}
