/*
 * Stores the per-light settings of a schedule, grouped under an integer connection id held in the
 * schedule_bridge_id column. saveScheduleLights replaces the whole set for one connection by
 * deleting it and writing each light again, and getByConnectionId reads the set back through the
 * base adapter's getBySelection and fromCursor. Missing colour coordinates are written as -1 and
 * read back as a null array. Like the schedule connection table, this table is created during an
 * upgrade from version 5 to a later version.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.data.schedule.ScheduleLightData;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;

import java.util.List;

public class ScheduleLightTable extends BaseTableAdapter<ScheduleLightData> {

    public static final String TABLE_NAME = "schedule_lights";
    /**
     * INTEGER primary key that generateContentValues never sets, so each write gets a fresh row id
     * from SQLite.
     */
    private static final String COL_ID = "_id";
    private static final String COL_CONNECTION_ID = "schedule_bridge_id";
    private static final String COL_UNIQUE_ID = "unique_id";
    private static final String COL_COLOR_MODE = "color_mode";
    private static final String COL_HUE = "hue";
    private static final String COL_BRIGHTNESS = "brightness";
    private static final String COL_SATURATION = "saturation";
    private static final String COL_COLOR_X = "color_x";
    private static final String COL_COLOR_Y = "color_y";
    private static final String COL_COLOR_TEMPERATURE = "color_temperature";
    private static final String COL_IS_ON = "is_on";
    private static final String COL_TRANSITION_TIME = "transition_time";

    /**
     * replace inserts a new row, because _id is never supplied and so no key can clash with an
     * existing one.
     */
    private void saveScheduleLight(ScheduleLightData lightData, int connectionId) {
        ContentValues values = generateContentValues(lightData, connectionId);
        getWritableDatabase().replace(TABLE_NAME, null, values);
    }

    /**
     * Clears the connection's rows first, so the stored set ends up matching the list exactly; an
     * empty list just removes them all.
     */
    public void saveScheduleLights(List<ScheduleLightData> lightDataList, int connectionId) {
        deleteByConnectionId(connectionId);
        for(ScheduleLightData lightData : lightDataList) {
            saveScheduleLight(lightData, connectionId);
        }
    }

    /**
     * The id is bound as text, and SQLite's INTEGER affinity on schedule_bridge_id converts it so
     * that "5" matches the stored 5.
     */
    public List<ScheduleLightData> getByConnectionId(int bridgeConnectionId) {
        return getBySelection(COL_CONNECTION_ID + " = ?", String.valueOf(bridgeConnectionId));
    }

    public void deleteByConnectionId(int connectionId) {
        getWritableDatabase().delete(TABLE_NAME, COL_CONNECTION_ID + " = ?", new String[] {String.valueOf(connectionId)});
    }

    /**
     * Only a two-element xy array is stored as is; null or any other length is stored as -1 in
     * both colour columns.
     */
    private ContentValues generateContentValues(ScheduleLightData lightData, int connectionId) {
        ContentValues values = new ContentValues();
        values.put(COL_CONNECTION_ID, connectionId);
        values.put(COL_UNIQUE_ID, lightData.getUniqueId());
        values.put(COL_COLOR_MODE, lightData.getColorMode());
        values.put(COL_HUE, lightData.getHue());
        values.put(COL_BRIGHTNESS, lightData.getBrightness());
        values.put(COL_SATURATION, lightData.getSaturation());
        if(lightData.getXy() != null && lightData.getXy().length == 2) {
            values.put(COL_COLOR_X, lightData.getXy()[0]);
            values.put(COL_COLOR_Y, lightData.getXy()[1]);
        } else {
            // -1 marks "no xy colour"; fromCursor treats any negative coordinate as this marker.
            values.put(COL_COLOR_X, -1);
            values.put(COL_COLOR_Y, -1);
        }
        values.put(COL_COLOR_TEMPERATURE, lightData.getColorTemperature());
        setBoolean(values, COL_IS_ON, lightData.isOn());
        values.put(COL_TRANSITION_TIME, lightData.getTransitionTime());
        return values;
    }

    /**
     * Restores the light's settings only; the row id and connection id are not copied into the
     * object.
     */
    @Override
    protected ScheduleLightData fromCursor(Cursor cursor) {
        String uniqueId = getString(cursor, COL_UNIQUE_ID);
        String colorMode = getString(cursor, COL_COLOR_MODE);
        int hue = getInt(cursor, COL_HUE);
        short bri = getShort(cursor, COL_BRIGHTNESS);
        short sat = getShort(cursor, COL_SATURATION);
        int colorTemperature = getInt(cursor, COL_COLOR_TEMPERATURE);
        boolean isTurnedOn = getBoolean(cursor, COL_IS_ON);
        int transitionTime = getInt(cursor, COL_TRANSITION_TIME);
        float[] xy = new float[] {getFloat(cursor, COL_COLOR_X), getFloat(cursor, COL_COLOR_Y)};

        // A -1 marker, or any other negative stored coordinate, turns the array into null; for
        // example, a light saved without xy comes back with xy null instead of {-1, -1}.
        if(xy[0] < 0 || xy[1] < 0) {
            xy = null;
        }

        ScheduleLightData scheduleLightData = new ScheduleLightData();
        scheduleLightData.setUniqueId(uniqueId);
        scheduleLightData.setColorMode(colorMode);
        scheduleLightData.setHue(hue);
        scheduleLightData.setBrightness(bri);
        scheduleLightData.setSaturation(sat);
        scheduleLightData.setColorTemperature(colorTemperature);
        scheduleLightData.setOn(isTurnedOn);
        scheduleLightData.setTransitionTime(transitionTime);
        scheduleLightData.setXy(xy);
        return scheduleLightData;
    }

    /**
     * Hands the column list to the builder's createOn together with db; on/off is held in an
     * INTEGER column through the base adapter's boolean helpers.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        SQLiteTableBuilder.start(TABLE_NAME)
                .addColumn(COL_ID, SQLiteTableBuilder.SQLiteType.INTEGER, "primary key")
                .addColumn(COL_CONNECTION_ID, SQLiteTableBuilder.SQLiteType.INTEGER)
                .addColumn(COL_UNIQUE_ID, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_COLOR_MODE, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_HUE, SQLiteTableBuilder.SQLiteType.INTEGER)
                .addColumn(COL_BRIGHTNESS, SQLiteTableBuilder.SQLiteType.INTEGER)
                .addColumn(COL_SATURATION, SQLiteTableBuilder.SQLiteType.INTEGER)
                .addColumn(COL_COLOR_X, SQLiteTableBuilder.SQLiteType.REAL)
                .addColumn(COL_COLOR_Y, SQLiteTableBuilder.SQLiteType.REAL)
                .addColumn(COL_COLOR_TEMPERATURE, SQLiteTableBuilder.SQLiteType.INTEGER)
                .addColumn(COL_IS_ON, SQLiteTableBuilder.SQLiteType.INTEGER)
                .addColumn(COL_TRANSITION_TIME, SQLiteTableBuilder.SQLiteType.INTEGER)
                .createOn(db);
    }

    /**
     * Steps oldVersion up one at a time and calls onCreate only at step 5, so an upgrade from 4 to
     * 6 creates the table once and an upgrade starting at 6 or later does not.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is created when the upgrade passes from version 5 to 6
        while (oldVersion < newVersion) {
            if (oldVersion == 5) {
                onCreate(db);
            }
            oldVersion++;
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
