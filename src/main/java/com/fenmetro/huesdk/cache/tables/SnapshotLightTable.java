/*
 * Stores per-light state for snapshots, one row per light in a snapshot, identified by the pair of
 * snapshot id and light id. The table's own integer _id is never written, so replace alone would
 * add a new row on every save. For that reason saveLight removes the old row first when asked to
 * override, and saveLights clears the whole snapshot before writing its lights. Reads by snapshot
 * id return rows rebuilt by fromCursor, and a missing xy color is stored as -1 in both coordinates
 * and read back as null.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.data.snapshot.SnapshotLightData;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder.SQLiteType;

import java.util.List;

/**
 * Database table for detailed light snapshot data.
 */

public class SnapshotLightTable extends BaseTableAdapter<SnapshotLightData> {

    public static final String TABLE_NAME = "snapshot_lights";

    private static final String COL_ID = "_id";
    private static final String COL_SNAPSHOT_ID = "snapshot_id";
    private static final String COL_LIGHT_ID = "light_id";
    private static final String COL_COLOR_MODE= "color_mode";
    private static final String COL_HUE = "hue";
    private static final String COL_BRIGHTNESS = "brightness";
    private static final String COL_SATURATION = "saturation";
    private static final String COL_COLOR_X = "color_x";
    private static final String COL_COLOR_Y = "color_y";
    private static final String COL_COLOR_TEMPERATURE = "color_temperature";
    private static final String COL_TURNED_ON = "turned_on";

    /**
     * Returns the rows in whatever order the query yields them; an unknown snapshot id gives an
     * empty list.
     */
    public List<SnapshotLightData> getLightsForSnapshot(String snapshotId) {
        return getBySelection(COL_SNAPSHOT_ID + " = ?", snapshotId);
    }

    public void saveLight(String snapshotId, SnapshotLightData data, boolean override) {
        // With override set, any earlier row for this light in this snapshot is deleted, so the
        // light keeps a single row. Without it, a second save for the same light adds a duplicate
        // row.
        if (override) {
            deleteLight(snapshotId, data.getUniqueId());
        }

        ContentValues values = new ContentValues();

        values.put(COL_LIGHT_ID, data.getUniqueId());
        values.put(COL_SNAPSHOT_ID, snapshotId);
        values.put(COL_COLOR_MODE, data.getColorMode());
        values.put(COL_HUE, data.getHue());
        values.put(COL_BRIGHTNESS, data.getBrightness());
        values.put(COL_SATURATION, data.getSaturation());
        // xy is read as a two-element array, with x at index 0 and y at index 1.
        if (data.getXy() != null) {
            values.put(COL_COLOR_X, data.getXy()[0]);
            values.put(COL_COLOR_Y, data.getXy()[1]);
        } else {
            // -1 marks an absent xy, and fromCursor turns it back into null because it is
            // negative.
            values.put(COL_COLOR_X, -1);
            values.put(COL_COLOR_Y, -1);
        }
        values.put(COL_COLOR_TEMPERATURE, data.getColorTemperature());
        setBoolean(values, COL_TURNED_ON, data.isTurnedOn());

        getWritableDatabase().replace(TABLE_NAME, null, values);
    }

    public void saveLights(String snapshotId, List<SnapshotLightData> data) {
        // Clearing every row first makes the list the snapshot's complete set of lights and drops
        // lights that are not in it. This is also why each save below can pass override as false
        // and skip its own delete.
        deleteLightsInSnapshot(snapshotId);

        // save data
        for (SnapshotLightData l : data) {
            saveLight(snapshotId, l, false);
        }
    }

    public void deleteLightsInSnapshot(String snapshotId) {
        getWritableDatabase().delete(TABLE_NAME, COL_SNAPSHOT_ID + " = ?", new String[] { snapshotId });
    }

    public void deleteLight(String snapshotId, String lightId) {
        getWritableDatabase().delete(TABLE_NAME, COL_SNAPSHOT_ID + " = ? AND " + COL_LIGHT_ID + " = ?", new String[] { snapshotId, lightId });
    }

    @Override
    protected SnapshotLightData fromCursor(Cursor cursor) {
        SnapshotLightData data = new SnapshotLightData();

        // Both coordinates are read before checking, so the sentinel test can look at the pair
        // together.
        float[] xy = { getFloat(cursor, COL_COLOR_X), getFloat(cursor, COL_COLOR_Y) };

        // If either coordinate is negative the whole pair is discarded. For example, a stored (-1,
        // -1) from a light without xy gives null, while (0.3, 0.4) is kept as it is.
        if (xy[0] < 0 || xy[1] < 0) {
            xy = null; // xy not set
        }

        data.setUniqueId(getString(cursor, COL_LIGHT_ID));
        data.setColorMode(getString(cursor, COL_COLOR_MODE));
        data.setHue(getInt(cursor, COL_HUE));
        data.setBrightness(getShort(cursor, COL_BRIGHTNESS));
        data.setSaturation(getShort(cursor, COL_SATURATION));
        data.setXy(xy);
        data.setColorTemperature(getInt(cursor, COL_COLOR_TEMPERATURE));
        data.setTurnedOn(getBoolean(cursor, COL_TURNED_ON));

        return data;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSql = SQLiteTableBuilder
            .start(TABLE_NAME)
            .addColumn(COL_ID, SQLiteType.INTEGER, "primary key")
            .addColumn(COL_SNAPSHOT_ID, SQLiteType.TEXT)
            .addColumn(COL_LIGHT_ID, SQLiteType.TEXT)
            .addColumn(COL_COLOR_MODE, SQLiteType.TEXT)
            .addColumn(COL_HUE, SQLiteType.INTEGER)
            .addColumn(COL_BRIGHTNESS, SQLiteType.INTEGER)
            .addColumn(COL_SATURATION, SQLiteType.INTEGER)
            .addColumn(COL_COLOR_X, SQLiteType.REAL)
            .addColumn(COL_COLOR_Y, SQLiteType.REAL)
            .addColumn(COL_COLOR_TEMPERATURE, SQLiteType.INTEGER)
            .addColumn(COL_TURNED_ON, SQLiteType.INTEGER)
            .build();

        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is created only on the step from version 1, and the extra increment makes the
        // loop skip the next step. An upgrade from 1 to 4 creates the table at 1 and then checks
        // 3.
        for (int upgradeTo = oldVersion; upgradeTo < newVersion; upgradeTo++) {
            switch (upgradeTo) {
                case 1:
                    onCreate(db);
                    upgradeTo++;
            }
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
