/*
 * Stores group membership as one row per group id and light id pair, and reads back only the light
 * ids of a group. saveLights replaces a group's whole membership by deleting its rows before
 * inserting the new list, and deleteLightsInGroup clears it.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;

import java.util.List;

/**
 * <p>
 * Table for mapping groups to light.
 * </p>
 */
public class GroupLightConnectionTable extends BaseTableAdapter<Integer>
{
    public static final String TABLE_NAME = "group_light_connection";
    private static final String COL_ID = "_id";
    private static final String COL_GROUP_ID = "group_id";
    private static final String COL_LIGHT_ID = "light_id";

    public List<Integer> getIdsByGroup(String value)
    {
        // fromCursor reduces each row to its light_id, so this returns light ids; an unknown group
        // gives an empty list.
        return getBySelection(COL_GROUP_ID + " = ?", value);
    }

    private void saveLight(String group_id, int lightId)
    {
        ContentValues cv = new ContentValues();
        cv.put(COL_GROUP_ID, group_id);
        cv.put(COL_LIGHT_ID, lightId);

        // No _id is supplied, so each call adds a row, and a light id listed twice is stored
        // twice.
        getWritableDatabase().insert(TABLE_NAME, null, cv);
    }

    public void saveLights(String groupId, List<Integer> lightList)
    {
        // Deleting first makes the list the group's complete membership; an empty list leaves the
        // group with no lights.
        getWritableDatabase().delete(TABLE_NAME,
            COL_GROUP_ID + " = ?",
            new String[]{groupId});

        for (int lightId : lightList)
        {
            saveLight(groupId, lightId);
        }
    }

    public void deleteLightsInGroup(String groupId)
    {
        getWritableDatabase().delete(TABLE_NAME,
            COL_GROUP_ID + " = ?",
            new String[]{groupId});
    }

    @Override
    protected Integer fromCursor(Cursor cursor)
    {
        return getInt(cursor, COL_LIGHT_ID);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQLiteTableBuilder.start(TABLE_NAME)
            .addColumn(COL_ID, SQLiteTableBuilder.SQLiteType.INTEGER, "primary key")
            .addColumn(COL_GROUP_ID, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_LIGHT_ID, SQLiteTableBuilder.SQLiteType.INTEGER)
            .build());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
}
