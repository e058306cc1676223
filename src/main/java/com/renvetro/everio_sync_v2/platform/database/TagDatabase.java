/*
 * Stores and reads team records, each a name and a colour, in TeamTable of an SQLite database
 * opened through DatabaseOpenHelper at the path the Context gives for DB_NAME. Each public method
 * opens the database itself and runs one insert, update, delete or query. In finally it then
 * closes the database and the helper and clears mDb and mCursor, so no connection stays open
 * between calls. Rows are picked by name through a WHERE literal built with quote. Any
 * SQLiteException is rethrown as an IOException. Calls on one instance must not overlap, because
 * mDb and mCursor are shared working fields.
 */
package com.renvetro.everio_sync_v2.platform.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TagDatabase
{
    public static final String DB_NAME   = "teamsDB";
    
    private static final boolean D = false;
    private static final String  TAG = "EVERIO " + TagDatabase.class.getSimpleName();

    /**
     * Every public method opens the database through this helper and closes it again before
     * returning.
     */
    private final DatabaseOpenHelper mHelper;
    private SQLiteDatabase           mDb;
    private Cursor                   mCursor;

    // ////////////////////////////////////////////////////////
    // 公開定義
    // ////////////////////////////////////////////////////////
    public static class Team
    {
        /**
         * The default constructor sets gid to -1 and copy() carries it over. The Cursor
         * constructor and toContentValues never touch it.
         */
        public int    gid;
        public String name;
        public String color;

        public Team()
        {
            gid    = -1;
            name   = null;
            color  = null;
        }

        /**
         * Reads name and colour from the row the cursor is positioned on, so that row must contain
         * both columns. A null cursor yields an empty Team, and gid stays -1 because _id is not
         * read.
         */
        public Team(Cursor c)
        {
            this();
            if (c != null)
            {
                name   = c.getString (c.getColumnIndex(TagTeamTable.Columns.NAME));
                color  = c.getString (c.getColumnIndex(TagTeamTable.Columns.COLOR));
            }
        }

        /**
         * Only non-null fields are put. An update with color null therefore leaves the stored
         * colour unchanged. An insert with name null carries no name value, so the NOT NULL name
         * column rejects it.
         */
        public ContentValues toContentValues()
        {
            ContentValues cv = new ContentValues();
            if (name != null)
            {
                cv.put(TagTeamTable.Columns.NAME, name);
            }
            if (color != null)
            {
                cv.put(TagTeamTable.Columns.COLOR, color);
            }
            return cv;
        }

        /**
         * Builds separate String objects for the name and colour, while a null field stays null.
         */
        public Team copy()
        {
            Team ret = new Team();
            ret.gid   = this.gid;

            if (this.name != null)
                ret.name = new String(this.name);
            else
                ret.name = null;

            if (this.color != null)
                ret.color = new String(this.color);
            else
                ret.color = null;

            return ret;
        }
    }

    // ////////////////////////////////////////////////////////
    // コンストラクタ [public]
    // ////////////////////////////////////////////////////////
    public TagDatabase(Context context)
    {
        // getDatabasePath turns the bare DB_NAME into a full file path in the app's database
        // directory, and the helper receives that full path.
        File dbName = context.getDatabasePath(DB_NAME);
        mHelper = new DatabaseOpenHelper(context, dbName.toString());
        mDb     = null;
        mCursor = null;
    }

    // ////////////////////////////////////////////////////////
    // メソッド [public]
    // ////////////////////////////////////////////////////////
    public void insertTeam(Team team) throws IOException
    {
        // A null team is ignored without error.
        if (team == null) return;

        try
        {
            mDb = mHelper.getWritableDatabase();
            if (mDb != null)
            {
                // insertOrThrow raises SQLiteException on a constraint failure. For example, a
                // name already present breaks the UNIQUE name column; the exception then surfaces
                // as IOException.
                mDb.insertOrThrow(TagTeamTable.TABLE_NAME, null, team.toContentValues());
            }
        }
        catch(SQLiteException e)
        {
            // The error path closes and clears state before rethrowing, with the SQLite message
            // text carried in the IOException.
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;

            throw new IOException(e.toString());
        }
        finally
        {
            // Runs on success and failure alike, so the next call always reopens the database.
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;
        }
    }

    public void updateTeam(Team team, String oldName) throws IOException
    {
        if (team == null) return;
        // With oldName null the row is found by the team's own name. For example, updateTeam({name
        // "HOME", color "green"}, null) only recolours HOME. Renaming needs the old name passed in
        // oldName.
        String tmpOldName = (oldName == null) ? team.name : oldName;

        String whereClause = "";

        try
        {
            // WHERE team_table_name
            whereClause += TagTeamTable.Columns.NAME + " = " + quote(tmpOldName);

            mDb = mHelper.getWritableDatabase();
            if (mDb != null)
            {
                // The number of rows changed is ignored, so a name that matches nothing changes
                // nothing and raises no error.
                mDb.update(TagTeamTable.TABLE_NAME, team.toContentValues(), whereClause, null);
            }
        }
        catch(SQLiteException e)
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;

            throw new IOException(e.toString());
        }
        finally
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;
        }
    }

    public void deleteTeam(String teamName) throws IOException
    {
        // A null name is ignored without error.
        if (teamName == null) return;

        String whereClause = "";

        try
        {
            // WHERE team_table_name
            whereClause += TagTeamTable.Columns.NAME + " = " + quote(teamName);

            mDb = mHelper.getWritableDatabase();
            if (mDb != null)
            {
                // Deleting a name that is not stored removes nothing and is not reported.
                mDb.delete(TagTeamTable.TABLE_NAME, whereClause, null);
            }
        }
        catch(SQLiteException e)
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;

            throw new IOException(e.toString());
        }
        finally
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;
        }
    }

    /**
     * Returns null when teamName is null or no row matches. Because names are UNIQUE, at most one
     * row can match.
     */
    public Team getTeam (String teamName) throws IOException
    {
        Team team = null;
        if (teamName == null) return team;

        String whereClause = "";

        try
        {
            // WHERE team_table_name
            whereClause += TagTeamTable.Columns.NAME + " = " + quote(teamName);

            mDb = mHelper.getReadableDatabase();
            if (mDb != null)
            {
                mCursor = mDb.query(TagTeamTable.TABLE_NAME,
                                    null,
                                    whereClause,
                                    null,
                                    null,
                                    null,
                                    BaseColumns._ID);
                if (mCursor != null)
                {
                    // moveToFirst is false for an empty result, which leaves team null.
                    if (mCursor.moveToFirst())
                    {
                        // The returned Team always has gid -1, because the row's _id is not read.
                        team = new Team(mCursor);
                    }
                    mCursor.close();
                }
            }
        }
        catch(SQLiteException e)
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;
            mCursor = null;

            throw new IOException(e.toString());
        }
        finally
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;
            mCursor = null;
        }
        return team;
    }

    public ArrayList<Team> getTeams() throws IOException
    {
        // Returns null rather than an empty list when the table has no rows. Rows come back in _id
        // order, so the seeded HOME and VISITOR rows come first.
        ArrayList<Team> teams = null;
        try
        {
            mDb = mHelper.getReadableDatabase();
            if (mDb != null)
            {
                mCursor = mDb.query(TagTeamTable.TABLE_NAME,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    BaseColumns._ID);
                if (mCursor != null)
                {
                    if (mCursor.moveToFirst())
                    {
                        teams = new ArrayList<Team>();
                        do
                        {
                            Team team = new Team(mCursor);
                            teams.add(team);
                        }  while (mCursor.moveToNext());
                    }
                    mCursor.close();
                }
            }
        }
        catch(SQLiteException e)
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;
            mCursor = null;

            throw new IOException(e.toString());
        }
        finally
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;
            mCursor = null;
        }
        return teams;
    }

    /**
     * Fetches only the name column, in _id order, and returns null instead of an empty array when
     * there are no rows.
     */
    public String[] getTeamNames() throws IOException
    {
        String[] teamNames = null;

        try
        {
            mDb = mHelper.getReadableDatabase();
            if (mDb != null)
            {
                mCursor = mDb.query(TagTeamTable.TABLE_NAME,
                                    new String[] { TagTeamTable.Columns.NAME },
                                    null,
                                    null,
                                    null,
                                    null,
                                    BaseColumns._ID);
                if (mCursor != null)
                {
                    if (mCursor.moveToFirst())
                    {
                        ArrayList<String> teamNameList = new ArrayList<String>();
                        do
                        {
                            String name = mCursor.getString(mCursor.getColumnIndex(TagTeamTable.Columns.NAME));
                            teamNameList.add(name);
                        }  while (mCursor.moveToNext());

                        // The list is copied into a plain array, e.g. {"HOME", "VISITOR"} for a
                        // freshly seeded table.
                        teamNames = teamNameList.toArray(new String[0]);
                    }
                    mCursor.close();
                }
            }
        }
        catch(SQLiteException e)
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;
            mCursor = null;

            throw new IOException(e.toString());
        }
        finally
        {
            if (mDb != null) { mDb.close(); }
            mHelper.close();
            mDb     = null;
            mCursor = null;
        }
        return teamNames;
    }

    // ////////////////////////////////////////////////////////
    // メソッド [private]
    // ////////////////////////////////////////////////////////
    private String quote(String input)
    {
        // Wraps the text in single quotes and doubles any embedded quote, so it's becomes 'it''s'.
        // Callers pass only non-null names.
        return("'" + input.replace("'", "''") + "'");
    }
}
