/*
 * Stores schedules in a SQLite table with one row per schedule, keyed by the schedule id, and
 * converts them to and from ScheduleData. Writes build ContentValues in generateContentValues and
 * use replace, so saving an id that is already present overwrites its row. Reads go through the
 * inherited getBySelection, which turns each matching row into a ScheduleData with fromCursor. The
 * time pattern is stored as text and parsed back on read, and the two flags use the base class's
 * boolean helpers over INTEGER columns.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.cache.stores.ScheduleStore;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder.SQLiteType;
import com.fenmetro.huesdk.utils.TimePattern;

import java.util.List;

/**
 * Database table for schedules.
 */

public class ScheduleTable extends BaseTableAdapter<ScheduleData> implements ScheduleStore {

    public static final String TABLE_NAME = "schedules";

    private static final String COL_ID = "_id";
    private static final String COL_NAME = "name";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_TIME_PATTERN = "time_pattern";
    private static final String COL_IS_ENABLED= "is_enabled";
    private static final String COL_AUTO_DELETE = "auto_delete";
    private static final String COL_START_TIME = "start_time";
    private static final String COL_ORDER = "list_position";

    @Override
    public void saveSchedule(ScheduleData schedule) {
        // Because _id is the text primary key, replace removes any row with the same schedule id
        // before inserting, so this acts as insert-or-overwrite.
        getWritableDatabase().replace(TABLE_NAME, null, generateContentValues(schedule));
    }

    @Override
    public void saveSchedules(List<ScheduleData> schedules) {
        // Each schedule goes through saveSchedule, so if the list holds the same id twice, the
        // later entry's values are the ones kept.
        for (ScheduleData schedule : schedules) {
            saveSchedule(schedule);
        }
    }

    @Override
    public void deleteSchedule(String scheduleId) {
        getWritableDatabase().delete(TABLE_NAME, COL_ID + " = ?", new String[] { scheduleId });
    }

    @Override
    public ScheduleData getSchedule(String scheduleId) {
        // _id is a primary key, so at most one row can match; an unknown id gives an empty list
        // and therefore null.
        List<ScheduleData> results = getBySelection(COL_ID + " = ?", scheduleId);

        if (results.isEmpty()) {
            return null;
        } else {
            return results.get(0);
        }
    }

    @Override
    public List<ScheduleData> getSchedules() {
        // A null selection reads every row in the table.
        return getBySelection(null);
    }

    @Override
    public List<ScheduleData> getSchedules(String... deviceSerials) {
        StringBuilder whereClause = new StringBuilder();

        // The values are matched against the _id column with one bound placeholder per value. For
        // two values the clause gets two placeholders and both strings are passed as its
        // arguments.
        whereClause.append(COL_ID).append(" IN (").append(makePlaceholders(deviceSerials.length)).append(")");

        return getBySelection(whereClause.toString(), deviceSerials);
    }

    /** Creates ContentValues from given scheduleData. */
    private ContentValues generateContentValues(ScheduleData sd) {
        ContentValues values = new ContentValues();

        values.put(COL_ID, sd.getId());
        values.put(COL_NAME, sd.getName());
        values.put(COL_DESCRIPTION, sd.getDescription());
        // The pattern is stored in its string form and fromCursor rebuilds it with
        // TimePattern.parsePattern, so the two must stay inverse to each other.
        values.put(COL_TIME_PATTERN, sd.getTimePattern().asPatternString());
        setBoolean(values, COL_IS_ENABLED, sd.isEnabled());
        setBoolean(values, COL_AUTO_DELETE, sd.isAutoDelete());
        values.put(COL_START_TIME, sd.getStartTime());
        values.put(COL_ORDER, sd.getOrder());

        return values;
    }

    @Override
    protected ScheduleData fromCursor(Cursor cursor) {
        String id = getString(cursor, COL_ID);
        String name = getString(cursor, COL_NAME);
        String description = getString(cursor, COL_DESCRIPTION);
        String timePattern = getString(cursor, COL_TIME_PATTERN);
        boolean isEnabled = getBoolean(cursor, COL_IS_ENABLED);
        boolean isAutoDelete = getBoolean(cursor, COL_AUTO_DELETE);
        String startTime = getString(cursor, COL_START_TIME);
        int order = getInt(cursor, COL_ORDER);

        // The id is fixed through the constructor and every other column is applied with a setter.
        ScheduleData scheduleData = new ScheduleData(id);
        scheduleData.setName(name);
        scheduleData.setDescription(description);
        scheduleData.setTimePattern(TimePattern.parsePattern(timePattern));
        scheduleData.setEnabled(isEnabled);
        scheduleData.setAutoDelete(isAutoDelete);
        scheduleData.setStartTime(startTime);
        scheduleData.setOrder(order);

        return scheduleData;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSql = SQLiteTableBuilder
            .start(TABLE_NAME)
            .addColumn(COL_ID, SQLiteType.TEXT, "primary key")
            .addColumn(COL_NAME, SQLiteType.TEXT)
            .addColumn(COL_DESCRIPTION, SQLiteType.TEXT)
            .addColumn(COL_TIME_PATTERN, SQLiteType.TEXT)
            .addColumn(COL_IS_ENABLED, SQLiteType.INTEGER)
            .addColumn(COL_AUTO_DELETE, SQLiteType.INTEGER)
            .addColumn(COL_START_TIME, SQLiteType.TEXT)
            .addColumn(COL_ORDER, SQLiteType.INTEGER)
            .build();

        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The loop walks each version step starting at oldVersion, and the table is created only
        // on the step from version 5. The extra increment plus the loop's own step then move on
        // two versions, so an upgrade from 4 to 8 visits 4, creates the table at 5, and then
        // resumes at 7.
        for (int upgradeTo = oldVersion; upgradeTo < newVersion; upgradeTo++) {
            switch (upgradeTo) {
                case 5:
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
