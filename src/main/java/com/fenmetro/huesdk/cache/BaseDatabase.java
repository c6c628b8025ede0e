/*
 * Opens one SQLite database shared by a list of table adapters and hands itself to each adapter,
 * so their reads and writes go through this helper. The framework's create and upgrade callbacks
 * are passed on to every adapter in list order.
 */
package com.fenmetro.huesdk.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class BaseDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "hue_cache.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and each adapter
     * then migrates its own table.
     */
    private static final int DATABASE_VERSION = 6;
    private final List<BaseTableAdapter> tables;

    public BaseDatabase(Context context, List<BaseTableAdapter> tableAdapters) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        tables = tableAdapters;
        for (BaseTableAdapter adapter : tables) {
            adapter.setHelper(this);
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        for (BaseTableAdapter table : tables) {
            table.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (BaseTableAdapter table : tables) {
            table.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
