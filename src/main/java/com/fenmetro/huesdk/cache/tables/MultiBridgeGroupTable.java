/*
 * Caches multi-bridge groups in SQLite, one row per group holding its unique id, name and list
 * position. saveMultiBridgeGroup upserts a row by looking it up first, while the read methods go
 * through the base adapter's getBySelection, which builds each group with fromCursor.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.MultiBridgeGroup;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;

import java.util.List;

public class MultiBridgeGroupTable extends BaseTableAdapter<MultiBridgeGroup> {

    public static final String TABLE_NAME = "multi_bridge_groups";
    /**
     * Holds the group's unique id string as the TEXT primary key, so each id has at most one row.
     */
    private static final String COL_ID = "_id";
    private static final String COL_NAME = "name";
    private static final String COL_LIST_POSITION = "list_position";

    @Override
    public void onCreate(SQLiteDatabase db) {
        String create = SQLiteTableBuilder.start(TABLE_NAME)
                .addColumn(COL_ID, SQLiteTableBuilder.SQLiteType.TEXT, "primary key")
                .addColumn(COL_NAME, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_LIST_POSITION, SQLiteTableBuilder.SQLiteType.INTEGER)
                .build();
        db.execSQL(create);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Accepts any BaseGroup but throws IllegalArgumentException for anything other than a
     * MultiBridgeGroup. It then inserts or updates the row keyed by unique id; when
     * saveListPosition is false, list_position is left out so an update keeps the stored position.
     */
    public void saveMultiBridgeGroup(BaseGroup baseGroup, boolean saveListPosition) {
        if(!(baseGroup instanceof MultiBridgeGroup)) {
            throw new IllegalArgumentException("Only multi bridge groups can be saved");
        }
        MultiBridgeGroup group = (MultiBridgeGroup) baseGroup;
        ContentValues values = new ContentValues();
        values.put(COL_ID, group.getUniqueId());
        values.put(COL_NAME, group.getName());
        if(saveListPosition) {
            values.put(COL_LIST_POSITION, group.getListPosition());
        }

        List<MultiBridgeGroup> multiBridgeGroupList = getBySelection(COL_ID + " = ?", group.getUniqueId());
        if(multiBridgeGroupList.isEmpty()) {
            getWritableDatabase().insert(TABLE_NAME, null, values);
        } else {
            getWritableDatabase().update(TABLE_NAME, values, COL_ID + " = ?", new String[] {group.getUniqueId()});
        }
    }

    public List<MultiBridgeGroup> getGroups() {
        return getBySelection(null);
    }

    /**
     * Returns the single row for the id, or null if the group is not cached.
     */
    public MultiBridgeGroup getGroup(String groupId) {
        List<MultiBridgeGroup> bridgeGroupList = getBySelection(COL_ID + " = ?", groupId);
        if(!bridgeGroupList.isEmpty()) {
            return bridgeGroupList.get(0);
        }
        return null;
    }

    public void deleteMultiGroup(String multiGroupId) {
        getWritableDatabase().delete(TABLE_NAME, COL_ID + " = ?", new String[] {multiGroupId});
    }

    /**
     * Has no migration steps, so a schema version change leaves this table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Builds the group through its (name, id) constructor and then restores the stored list
     * position.
     */
    @Override
    protected MultiBridgeGroup fromCursor(Cursor cursor) {
        String id = getString(cursor, COL_ID);
        String name = getString(cursor, COL_NAME);
        int listPosition = getInt(cursor, COL_LIST_POSITION);
        MultiBridgeGroup group = new MultiBridgeGroup(name, id);
        group.setListPosition(listPosition);
        return group;
    }
}
