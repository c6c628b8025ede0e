/*
 * Stores group records in an SQLite table keyed by unique_id and rebuilds GroupData, together with
 * its GroupAction, from each row. A null parent_id marks a top-level group, which the getGroups
 * queries filter on, while groups written through saveGroupWithParentId carry a parent id and are
 * read back with getGroupsByParentId. saveGroup looks the unique id up first and then inserts or
 * updates, so columns it leaves out keep their stored values, whereas saveGroupWithParentId
 * rewrites the whole row with replace. Only GroupData instances are accepted for writing.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.cache.stores.GroupStore;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.GroupAction;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Table adapter for group data.
 * </p>
 */
public class GroupTable extends BaseTableAdapter<GroupData> implements GroupStore
{
    public static final String TABLE_NAME = "groups";
    /**
     * Primary key; both the insert-or-update check and replace match rows on it.
     */
    private static final String COL_UNIQUE_ID = "unique_id";
    private static final String COL_ID = "_id";
    private static final String COL_BRIDGE_ID = "bridge_id";
    private static final String COL_LOCAL_ONLY = "local_only";
    private static final String COL_NAME = "name";
    private static final String COL_TYPE = "type";
    private static final String COL_ALL_ON = "all_on";
    private static final String COL_ANY_ON = "any_on";
    private static final String COL_RECYCLE = "recycle";
    private static final String COL_IS_ON = "is_on";
    private static final String COL_BRIGHTNESS = "brightness";
    private static final String COL_HUE = "hue";
    private static final String COL_SATURATION = "saturation";
    private static final String COL_EFFECT = "effect";
    private static final String COL_COLOR_X = "color_x";
    private static final String COL_COLOR_Y = "color_y";
    private static final String COL_CT = "ct";
    private static final String COL_ALERT = "alert";
    private static final String COL_COLOR_MODE = "color_mode";
    /**
     * Null for top-level groups; only saveGroupWithParentId sets it, and fromCursor never reads it
     * back.
     */
    private static final String COL_PARENT_ID = "parent_id";
    /**
     * Written only when the caller asks for it, so the other saves leave the stored position
     * alone.
     */
    private static final String COL_LIST_POSITION = "list_position";

    @Override
    public GroupData getGroup(String id)
    {
        GroupData result = null;
        List<GroupData> result_list = getBySelection(COL_UNIQUE_ID + " = ?",
            id);
        // At most one row can match because unique_id is the primary key; no match gives null.
        if (!result_list.isEmpty())
        {
            result = result_list.get(0);
        }

        return result;
    }

    @Override
    public List<GroupData> getGroups()
    {
        // Keeps only top-level groups, so any row with a parent id is excluded.
        return getBySelection(COL_PARENT_ID + " is null");
    }

    @Override
    public List<GroupData> getGroupsOnBridge(String bridgeId)
    {
        return getBySelection(COL_BRIDGE_ID + " = ? AND " + COL_PARENT_ID + " is null", bridgeId);
    }

    @Override
    public List<GroupData> getGroupsOnBridges(String... bridgeIds)
    {
        // bridgeIds fill the IN placeholders in order, and the parent filter again keeps only
        // top-level groups.
        return getBySelection(COL_BRIDGE_ID + " IN (" + makePlaceholders(bridgeIds.length) + ") AND "
            + COL_PARENT_ID + " is null", bridgeIds);
    }

    @Override
    public void saveGroup(BaseGroup value, boolean includeListPosInfo)
    {
        if (value instanceof GroupData)
        {
            ContentValues cv = generateContentValues((GroupData) value, includeListPosInfo);

            // Looking up first instead of using replace means an update touches only the columns
            // in cv, so an existing row keeps its parent_id and, when includeListPosInfo is false,
            // its list_position; a new row starts with a null parent_id and is therefore top
            // level.
            if (getBySelection(COL_UNIQUE_ID + " = ?",
                value.getUniqueId())
                .isEmpty())
            {
                getWritableDatabase().insert(TABLE_NAME, null, cv);
            }
            else
            {
                getWritableDatabase().update(TABLE_NAME,
                    cv,
                    COL_UNIQUE_ID + " = ?",
                    new String[]{value.getUniqueId()});
            }
        }
        else
        {
            // Any other BaseGroup subtype is rejected before anything is written.
            throw new IllegalArgumentException("GroupTable can onl store GroupData instances");
        }
    }

    @Override
    public void saveGroups(List<? extends BaseGroup> values, boolean includeListPosInfo)
    {
        for (BaseGroup value : values)
        {
            // Each group gets its own lookup and write, so a non-GroupData entry throws after the
            // earlier entries are already stored.
            saveGroup(value, includeListPosInfo);
        }
    }

    @Override
    public void saveGroupWithParentId(BaseGroup value, String parentId)
    {
        if (value instanceof GroupData)
        {
            // List position is left out of cv, and replace deletes and reinserts the row, so any
            // stored list_position gives way to the column default.
            ContentValues cv = generateContentValues((GroupData) value, false);
            cv.put(COL_PARENT_ID, parentId);
            getWritableDatabase().replace(TABLE_NAME, null, cv);
        }
        else
        {
            throw new IllegalArgumentException("GroupTable can onl store GroupData instances");
        }
    }

    @Override
    public void deleteGroup(String value)
    {
        getWritableDatabase().delete(TABLE_NAME,
            COL_UNIQUE_ID + " = ?",
            new String[]{value});
    }

    @Override
    public List<String> deleteGroupsOnBridgeExcept(String bridgeId, String... uniqueIds)
    {
        // Bind values must follow the order of the placeholders: the kept ids first, then the
        // bridge; for example, ids {a, b} on bridge B1 bind [a, b, B1], and every other group on
        // B1 is selected.
        String selection = COL_UNIQUE_ID + " NOT IN (" + makePlaceholders(uniqueIds.length) + ") AND "
            + COL_BRIDGE_ID + " = ?";
        String[] selectionValues = new String[uniqueIds.length + 1];
        System.arraycopy(uniqueIds, 0, selectionValues, 0, uniqueIds.length);
        selectionValues[uniqueIds.length] = bridgeId;

        // The matching ids are read before deleting so they can be returned to the caller.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME,
            new String[]{COL_UNIQUE_ID},
            selection,
            selectionValues,
            null,
            null,
            null);

        List<String> result = new ArrayList<>();
        // A null cursor counts as no matches and yields an empty result.
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    result.add(getString(cursor, COL_UNIQUE_ID));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        // The delete targets the collected ids rather than rerunning the NOT IN selection, so it
        // removes the same groups whose ids are returned.
        getWritableDatabase().delete(TABLE_NAME,
            COL_UNIQUE_ID + " IN (" + makePlaceholders(result.size()) + ")",
            result.toArray(new String[0]));

        return result;
    }

    public List<GroupData> getGroupsByParentId(String parentId)
    {
        // Unlike the getGroups queries, this does not filter by bridge.
        return getBySelection(COL_PARENT_ID + " = ?", parentId);
    }

    public void saveGroupsWithParentId(List<BaseGroup> values, String parentId)
    {
        for (BaseGroup value : values)
        {
            // Each group is written by its own replace under the same parent id.
            saveGroupWithParentId(value, parentId);
        }
    }

    @Override
    protected GroupData fromCursor(Cursor cursor)
    {
        // The two color columns are joined back into the two-element xy array.
        float colorX = getFloat(cursor, COL_COLOR_X);
        float colorY = getFloat(cursor, COL_COLOR_Y);

        GroupAction action = new GroupAction();
        action.setTurnedOn(getBoolean(cursor, COL_IS_ON));
        action.setBrightness(getShort(cursor, COL_BRIGHTNESS));
        action.setHue(getInt(cursor, COL_HUE));
        action.setSaturation(getShort(cursor, COL_SATURATION));
        action.setEffect(getString(cursor, COL_EFFECT));
        action.setXy(new float[]{colorX, colorY});
        action.setCt(getInt(cursor, COL_CT));
        action.setAlert(getString(cursor, COL_ALERT));
        action.setColorMode(getString(cursor, COL_COLOR_MODE));

        GroupData data = new GroupData();
        // _id is the numeric group id kept apart from the unique_id key; neither unique_id nor
        // parent_id is read here.
        data.setId(getInt(cursor, COL_ID));
        data.setBridgeId(getString(cursor, COL_BRIDGE_ID));
        data.setLocalOnly(getBoolean(cursor, COL_LOCAL_ONLY));
        data.setName(getString(cursor, COL_NAME));
        data.setType(getString(cursor, COL_TYPE));
        data.setAllOn(getBoolean(cursor, COL_ALL_ON));
        data.setAnyOn(getBoolean(cursor, COL_ANY_ON));
        data.setRecycle(getBoolean(cursor, COL_RECYCLE));
        data.setListPosition(getInt(cursor, COL_LIST_POSITION));
        data.setAction(action);
        return data;
    }

    private ContentValues generateContentValues(GroupData value, boolean includeListPosInfo)
    {
        ContentValues cv = new ContentValues();
        cv.put(COL_UNIQUE_ID, value.getUniqueId());
        cv.put(COL_ID, value.getId());
        cv.put(COL_BRIDGE_ID, value.getBridgeId());
        setBoolean(cv, COL_LOCAL_ONLY, value.isLocalOnly());
        cv.put(COL_NAME, value.getName());
        cv.put(COL_TYPE, value.getType());
        setBoolean(cv, COL_ALL_ON, value.isAllOn());
        setBoolean(cv, COL_ANY_ON, value.isAnyOn());
        setBoolean(cv, COL_RECYCLE, value.isRecycle());

        // When this is false the column is simply absent from cv, which lets saveGroup's update
        // keep the old position.
        if (includeListPosInfo)
        {
            cv.put(COL_LIST_POSITION, value.getListPosition());
        }

        // The action must be non-null and its xy array must hold at least two values; otherwise
        // building the values throws.
        GroupAction action = value.getAction();
        setBoolean(cv, COL_IS_ON, action.getTurnedOn());
        cv.put(COL_BRIGHTNESS, action.getBrightness());
        cv.put(COL_HUE, action.getHue());
        cv.put(COL_SATURATION, action.getSaturation());
        cv.put(COL_EFFECT, action.getEffect());
        cv.put(COL_COLOR_X, action.getXy()[0]);
        cv.put(COL_COLOR_Y, action.getXy()[1]);
        cv.put(COL_CT, action.getCt());
        cv.put(COL_ALERT, action.getAlert());
        cv.put(COL_COLOR_MODE, action.getColorMode());
        return cv;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // unique_id is the primary key, so at most one row can hold a given unique id, and replace
        // overwrites on it.
        db.execSQL(SQLiteTableBuilder.start(TABLE_NAME)
            .addColumn(COL_UNIQUE_ID, SQLiteTableBuilder.SQLiteType.TEXT, "primary key")
            .addColumn(COL_ID, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_BRIDGE_ID, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_LOCAL_ONLY, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_NAME, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_TYPE, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_RECYCLE, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_ALL_ON, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_ANY_ON, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_IS_ON, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_BRIGHTNESS, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_HUE, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_SATURATION, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_EFFECT, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_COLOR_X, SQLiteTableBuilder.SQLiteType.REAL)
            .addColumn(COL_COLOR_Y, SQLiteTableBuilder.SQLiteType.REAL)
            .addColumn(COL_CT, SQLiteTableBuilder.SQLiteType.INTEGER)
            .addColumn(COL_ALERT, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_COLOR_MODE, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_PARENT_ID, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_LIST_POSITION, SQLiteTableBuilder.SQLiteType.INTEGER)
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
