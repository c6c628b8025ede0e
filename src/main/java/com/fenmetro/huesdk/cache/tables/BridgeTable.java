/*
 * Stores bridge records in an SQLite table keyed by bridge id and rebuilds BridgeData objects from
 * its rows. Writes go through replace, so saving an existing id rewrites the whole row. The active
 * flag lives only in the is_connected column: setActiveBridges sets it in two updates and
 * getActiveBridges filters on it, while fromCursor never reads it. onCreate builds the current
 * schema, and onUpgrade adds the later columns one version step at a time.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.cache.stores.BridgeStore;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;

import java.util.List;

/**
 * <p>
 * Table adapter for bridges.
 * </p>
 */
public class BridgeTable extends BaseTableAdapter<BridgeData> implements BridgeStore
{
    public static final String TABLE_NAME = "bridges";
    /**
     * Primary key; saveBridge's replace finds the existing row through this column.
     */
    private static final String COL_ID = "bridgeId";
    private static final String COL_IP_ADDRESS = "ip_address";
    private static final String COL_DEVICE_TYPE = "device_type";
    private static final String COL_FRIENDLY_NAME = "friendly_name";
    private static final String COL_MODEL_NAME = "model_name";
    private static final String COL_MODEL_NUMBER = "model_number";
    private static final String COL_SERIAL_NUMBER = "serial_number";
    private static final String COL_BRIDGE_NAME = "bridge_name";
    private static final String COL_USERNAME = "username";
    private static final String COL_SSID = "ssid";
    /**
     * Set to 0 or 1 only by setActiveBridges and the upgrade default; saveBridge never writes it
     * and fromCursor never reads it.
     */
    private static final String COL_IS_CONNECTED = "is_connected";

    @Override
    public BridgeData getBridgeById(String id)
    {
        BridgeData result = null;
        List<BridgeData> result_list =
            getBySelection(COL_ID + " = ?", id);
        // At most one row can match because bridgeId is the primary key; no match gives null.
        if (!result_list.isEmpty())
        {
            result = result_list.get(0);
        }

        return result;
    }

    @Override
    public BridgeData getBridgeBySerial(String serialNumber)
    {
        BridgeData result = null;
        List<BridgeData> result_list =
            getBySelection(COL_SERIAL_NUMBER + " = ?",
            serialNumber);
        // Serial number has no unique constraint, so if several rows share one, only the first row
        // returned is used; no match gives null.
        if (!result_list.isEmpty())
        {
            result = result_list.get(0);
        }

        return result;
    }

    @Override
    public List<BridgeData> getBridges()
    {
        // Passes no selection, so no row is filtered out, whether active or not.
        return getBySelection(null);
    }

    @Override
    public List<BridgeData> getActiveBridges()
    {
        // Only rows flagged 1 by setActiveBridges match; rows holding 0 or null are left out.
        return getBySelection(COL_IS_CONNECTED + " = 1");
    }

    @Override
    public void saveBridge(BridgeData value)
    {
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, value.getBridgeId());
        cv.put(COL_IP_ADDRESS, value.getIpAddress());
        cv.put(COL_DEVICE_TYPE, value.getDeviceType());
        cv.put(COL_FRIENDLY_NAME, value.getFriendlyName());
        cv.put(COL_MODEL_NAME, value.getModelName());
        cv.put(COL_MODEL_NUMBER, value.getModelNumber());
        cv.put(COL_SERIAL_NUMBER, value.getSerialNumber());
        cv.put(COL_BRIDGE_NAME, value.getName());
        cv.put(COL_USERNAME, value.getUsername());
        cv.put(COL_SSID, value.getSSID());

        // Replace deletes any row with the same bridgeId and inserts this one, so is_connected,
        // which is not in cv, takes the column default instead of keeping its earlier flag.
        getWritableDatabase().replace(TABLE_NAME, null, cv);
    }

    @Override
    public void saveBridges(List<BridgeData> values)
    {
        for (BridgeData value : values)
        {
            // Each bridge is written by its own replace, and this loop opens no transaction, so
            // bridges saved before a failing one stay saved.
            saveBridge(value);
        }
    }

    @Override
    public void setActiveBridges(List<String> values)
    {
        ContentValues cv = new ContentValues();
        // The null where clause clears the flag on every row first, so a bridge whose serial is
        // missing from the list ends up inactive.
        cv.put(COL_IS_CONNECTED, 0);
        getWritableDatabase().update(TABLE_NAME, cv, null, null);

        cv.clear();
        cv.put(COL_IS_CONNECTED, 1);
        // Then sets 1 on the rows whose serial is in the list, binding one argument per serial;
        // for example, values [S1, S2] marks the rows with serial S1 or S2 as active.
        getWritableDatabase().update(TABLE_NAME,
            cv,
            COL_SERIAL_NUMBER + " IN (" + makePlaceholders(values.size()) + ")",
            values.toArray(new String[0]));
    }

    @Override
    protected BridgeData fromCursor(Cursor cursor)
    {
        // Every column except is_connected is copied, so the returned data carries no active flag.
        BridgeData data = new BridgeData();
        data.setBridgeId(getString(cursor, COL_ID));
        data.setIpAddress(getString(cursor, COL_IP_ADDRESS));
        data.setDeviceType(getString(cursor, COL_DEVICE_TYPE));
        data.setFriendlyName(getString(cursor, COL_FRIENDLY_NAME));
        data.setModelName(getString(cursor, COL_MODEL_NAME));
        data.setModelNumber(getString(cursor, COL_MODEL_NUMBER));
        data.setSerialNumber(getString(cursor, COL_SERIAL_NUMBER));
        data.setName(getString(cursor, COL_BRIDGE_NAME));
        data.setUsername(getString(cursor, COL_USERNAME));
        data.setSSID(getString(cursor, COL_SSID));
        return data;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQLiteTableBuilder.start(TABLE_NAME)
            .addColumn(COL_ID, SQLiteTableBuilder.SQLiteType.TEXT, "primary key")
            .addColumn(COL_IP_ADDRESS, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_DEVICE_TYPE, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_FRIENDLY_NAME, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_MODEL_NAME, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_MODEL_NUMBER, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_SERIAL_NUMBER, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_BRIDGE_NAME, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_USERNAME, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_SSID, SQLiteTableBuilder.SQLiteType.TEXT)
            .addColumn(COL_IS_CONNECTED, SQLiteTableBuilder.SQLiteType.INTEGER)
            .build());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each pass applies the change for one version and bumps oldVersion by one, so going from
        // 3 to 5 runs case 3 and then case 4.
        while (oldVersion < newVersion)
        {
            switch (oldVersion)
            {
                case 3:
                    // Adds the SSID column for databases at version 3; existing rows get null.
                    db.execSQL(
                            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_SSID + " TEXT " + "DEFAULT " +
                            "null");
                    oldVersion++;
                    break;

                case 4:
                    // Existing rows get 0, so right after this upgrade no bridge counts as active
                    // until setActiveBridges runs.
                    db.execSQL("ALTER TABLE " +
                            TABLE_NAME +
                            " ADD COLUMN " +
                            COL_IS_CONNECTED +
                            " INTEGER " +
                            "DEFAULT 0");
                    oldVersion++;
                    break;

                // Versions that have no change for this table just step forward; each branch
                // increments once, which is what ends the loop.
                default:
                    oldVersion++;
            }
        }
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
}
