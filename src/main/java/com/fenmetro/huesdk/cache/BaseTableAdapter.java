/*
 * Base for the access code of one table. A subclass supplies the table name, the schema creation
 * and upgrade, and the mapping from a cursor row to T. This class supplies typed column readers
 * and a generic selection query. setHelper must run before any database access, because both
 * database getters go through the stored helper.
 */
package com.fenmetro.huesdk.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTableAdapter<T> {

    /**
     * Set by the BaseDatabase constructor and null until then, so calling a database getter
     * earlier throws NullPointerException.
     */
    private SQLiteOpenHelper helper;

    public abstract String getTableName();

    protected abstract T fromCursor(Cursor cursor);

    public void setHelper(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    protected final SQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }

    protected final SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * The column is looked up by name on each call, and getColumnIndex returns -1 for a column
     * that is not in the result set.
     */
    protected final String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    protected final long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    protected final int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    protected final boolean getBoolean(Cursor cursor, String columnName) {
        // Any stored value other than 1 reads as false, and setBoolean writes the matching 1 or 0.
        return getInt(cursor, columnName) == 1;
    }

    protected final short getShort(Cursor cursor, String columnName) {
        return cursor.getShort(cursor.getColumnIndex(columnName));
    }

    protected final float getFloat(Cursor cursor, String columnName) {
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    protected final double getDouble(Cursor cursor, String columnName) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    protected final byte[] getBlob(Cursor cursor, String columnName) {
        return cursor.getBlob(cursor.getColumnIndex(columnName));
    }

    protected final List<T> getBySelection(String selection, String... selectionArgs) {
        List<T> list = new ArrayList<>();
        // Null columns select every column. The selection uses ? placeholders filled from
        // selectionArgs, and a null selection returns every row.
        Cursor cursor = getReadableDatabase().query(getTableName(), null, selection, selectionArgs, null, null, null);

        // moveToFirst is false on an empty result, so the loop is skipped and an empty list is
        // returned.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        // The cursor is closed only after every row has been mapped, because fromCallable-style
        // callers get plain objects that no longer need it.
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Builds a comma-joined run of len question marks for a clause such as IN (...). For example,
     * 3 gives ?,?,? which matches three selectionArgs.
     */
    protected final String makePlaceholders(int len) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            list.add("?");
        }
        return Joiner.on(',').join(list);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    protected final void setBoolean(ContentValues contentValue, String id, boolean value) {
        contentValue.put(id, value ? 1 : 0);
    }

}
