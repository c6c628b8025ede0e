/*
 * Stores, for each schedule, one row linking it to a bridge serial, an integer id on that bridge
 * and a scene id. saveConnectionData deletes a schedule's earlier rows before inserting the new
 * one, so callers see one row per schedule id. The table is created only during an upgrade from
 * version 5 to a later version or by onCreate, and rows come back through the base adapter's
 * getBySelection and fromCursor.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.data.schedule.ScheduleBridgeConnectionData;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;

import java.util.List;

public class ScheduleBridgeConnectionTable extends BaseTableAdapter<ScheduleBridgeConnectionData> {

    public static final String TABLE_NAME = "schedule_bridge_connection";
    /**
     * INTEGER primary key that generateValues never sets, so SQLite assigns each inserted row a
     * new id, which fromCursor returns as the id in the database.
     */
    private static final String COL_ID = "_id";
    private static final String COL_SCHEDULE_ID = "schedule_id";
    private static final String COL_BRIDGE_SERIAL = "bridge_serial";
    private static final String COL_ID_ON_BRIDGE = "id_on_bridge";
    private static final String COL_SCENE_ID = "scene_id";

    /**
     * One bound "?" per serial; returns the connection rows of every listed bridge.
     */
    public List<ScheduleBridgeConnectionData> getByBridges(String... bridgeSerialNumbers) {
        return getBySelection(COL_BRIDGE_SERIAL + " IN (" + makePlaceholders(bridgeSerialNumbers.length) + ")", bridgeSerialNumbers);
    }

    public List<ScheduleBridgeConnectionData> getByScheduleId(String scheduleId) {
        return getBySelection(COL_SCHEDULE_ID + " = ?", scheduleId);
    }

    /**
     * Replaces the old connection data of a schedule with a single new row.
     *
     * @param data The connection data to save.
     * @param scheduleId The schedule which the connection data belongs to.
     * @return the row id or -1 in case of an error.
     */
    public int saveConnectionData(ScheduleBridgeConnectionData data, String scheduleId) {
        // The delete and the insert run on the same writable database in that order, so after a
        // successful call the schedule has exactly the one row just inserted.
        SQLiteDatabase db = getWritableDatabase();

        // Remove the old rows related to the provided schedule
        db.delete(TABLE_NAME, COL_SCHEDULE_ID + " = ?", new String[] {scheduleId});

        // Generate content values and insert them into the database
        ContentValues contentValues = generateValues(data, scheduleId);
        // insert returns the new row id as a long or -1 on failure; the cast to int keeps -1 as
        // -1.
        return (int) db.insert(TABLE_NAME, null, contentValues);
    }

    public void deleteByScheduleId(String scheduleId) {
        getWritableDatabase().delete(TABLE_NAME, COL_SCHEDULE_ID + " = ?", new String[] {scheduleId});
    }

    /**
     * Leaves _id out so the database assigns it, and takes the bridge serial straight from the
     * data's field.
     */
    private ContentValues generateValues(ScheduleBridgeConnectionData data, String scheduleId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SCHEDULE_ID, scheduleId);
        contentValues.put(COL_BRIDGE_SERIAL, data.bridgeSerial);
        contentValues.put(COL_ID_ON_BRIDGE, data.getIdOnBridge());
        contentValues.put(COL_SCENE_ID, data.getSceneId());
        return contentValues;
    }

    /**
     * Hands the table definition to the builder's createOn together with db instead of running a
     * built string here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        SQLiteTableBuilder.start(TABLE_NAME)
                .addColumn(COL_ID, SQLiteTableBuilder.SQLiteType.INTEGER, "primary key ")
                .addColumn(COL_SCHEDULE_ID, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_BRIDGE_SERIAL, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_ID_ON_BRIDGE, SQLiteTableBuilder.SQLiteType.INTEGER)
                .addColumn(COL_SCENE_ID, SQLiteTableBuilder.SQLiteType.TEXT)
                .createOn(db);
    }

    /**
     * Steps oldVersion up one at a time and creates the table only when the step starts at 5: from
     * 3 to 7 it visits 3, 4, 5 and 6 and creates once at 5, while from 6 to 7 it creates nothing
     * because the table already exists.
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

    /**
     * Builds the data from serial, scene id and the id-on-bridge column, then copies in the row's
     * _id and schedule id, which the constructor does not take.
     */
    @Override
    protected ScheduleBridgeConnectionData fromCursor(Cursor cursor) {
        String sceneId = getString(cursor, COL_SCENE_ID);
        String bridgeSerial = getString(cursor, COL_BRIDGE_SERIAL);
        String scheduleId = getString(cursor, COL_SCHEDULE_ID);
        int groupIdOnBridge = getInt(cursor, COL_ID_ON_BRIDGE);
        int id = getInt(cursor, COL_ID);

        ScheduleBridgeConnectionData data = new ScheduleBridgeConnectionData(bridgeSerial, sceneId, groupIdOnBridge);
        data.setIdInDatabase(id);
        data.setScheduleId(scheduleId);
        return data;
    }

}
