/*
 * Stores snapshots as rows keyed by snapshot id and bridge serial. A snapshot present on several
 * bridges has one row per bridge, each holding that bridge's scene id and its own copy of the
 * name, list position and public flag. Writes split a SnapshotData into those rows in
 * generateContentValuesList, while single-field changes update every row with the snapshot id.
 * Reads turn each row into a one-bridge SnapshotData in fromCursor, then mergeSnapshots folds rows
 * that share an id, so callers get one object per snapshot. The integer _id is never written, so
 * replacing a snapshot depends on deleting its old rows first.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.cache.stores.SnapshotStore;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder.SQLiteType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Database table for snapshots.
 */

public class SnapshotTable extends BaseTableAdapter<SnapshotData> implements SnapshotStore {

    public static final String TABLE_NAME = "snapshots";

    private static final String COL_ID = "_id";
    private static final String COL_SNAPSHOT_ID = "snapshot_id";
    private static final String COL_BRIDGE_SERIAL = "bridge_serial";
    private static final String COL_NAME = "name";
    private static final String COL_LIST_POSITION = "list_position";
    private static final String COL_PUBLIC = "is_public";
    private static final String COL_SCENE_ID = "scene_id";

    @Override
    public List<SnapshotData> getSnapshots() {
        return mergeSnapshots(getBySelection(null));
    }

    @Override
    public List<SnapshotData> getSnapshotsOnBridge(String bridgeSerial) {
        return mergeSnapshots(getBySelection(COL_BRIDGE_SERIAL + " = ?", bridgeSerial));
    }

    @Override
    public List<SnapshotData> getSnapshotsOnBridges(String... bridgeSerials) {
        StringBuilder whereClause = new StringBuilder();

        // One placeholder is added per serial and the serials are bound as its arguments, so rows
        // on any listed bridge are returned and then merged.
        whereClause.append(COL_BRIDGE_SERIAL).append(" IN (").append(makePlaceholders(bridgeSerials.length)).append(")");

        return mergeSnapshots(getBySelection(whereClause.toString(), bridgeSerials));
    }

    @Override
    public SnapshotData getSnapshot(String snapshotId) {
        String where = COL_SNAPSHOT_ID + " = ?";
        List<SnapshotData> data = getBySelection(where, snapshotId);

        // Every matched row shares the id, so merging yields one snapshot that carries each
        // bridge's scene.
        return !data.isEmpty()
            ? mergeSnapshots(data).get(0)
            : null;

    }

    @Override
    public String getSnapshotIdBySceneId(String bridgeSerial, String sceneId) {
        String where = COL_BRIDGE_SERIAL + " = ? AND " + COL_SCENE_ID + " = ?";
        // The rows are not merged here because only the snapshot id of the first match is needed;
        // no match gives null.
        List<SnapshotData> results = getBySelection(where, bridgeSerial, sceneId);

        if (!results.isEmpty()) {
            return results.get(0).getId();
        } else {
            return null;
        }
    }

    @Override
    public void saveSnapshot(SnapshotData snapshot) {
        SQLiteDatabase db = getWritableDatabase();

        // Deleting every existing row for the id first means bridges dropped from the snapshot
        // lose their rows. It also keeps the inserts below from piling up duplicates, since _id is
        // never set.
        deleteSnapshot(snapshot.getId());

        for (ContentValues values : generateContentValuesList(snapshot)) {
            db.replace(TABLE_NAME, null, values);
        }
    }

    @Override
    public void addSceneToSnapshot(String snapshotId, String bridgeSerial, String snapshotName, String sceneId, boolean isPublic) {
        // Adds a single row linking one bridge's scene to the snapshot. The list position is not
        // set here, and existing rows for other bridges are left untouched.
        ContentValues values = new ContentValues();

        values.put(COL_SNAPSHOT_ID, snapshotId);
        values.put(COL_BRIDGE_SERIAL, bridgeSerial);
        values.put(COL_NAME, snapshotName);
        values.put(COL_SCENE_ID, sceneId);
        setBoolean(values, COL_PUBLIC, isPublic);

        getWritableDatabase().replace(TABLE_NAME, null, values);
    }

    @Override
    public void renameSnapshot(String snapshotId, String newName, boolean isPublic) {
        ContentValues values = new ContentValues();

        values.put(COL_NAME, newName);
        setBoolean(values, COL_PUBLIC, isPublic);

        // Updates every row with this snapshot id, so the name and the public flag stay the same
        // on all of its bridges.
        getWritableDatabase().update(TABLE_NAME, values, COL_SNAPSHOT_ID + " = ?", new String[] { snapshotId });
    }

    @Override
    public void deleteSnapshot(String snapshotId) {
        getWritableDatabase().delete(TABLE_NAME, COL_SNAPSHOT_ID + " = ?", new String[] { snapshotId });
    }

    @Override
    public void updateSnapshotOrder(List<String> snapshotIds) {
        SQLiteDatabase db = getWritableDatabase();

        // Each id's position is its index in the list, applied to all rows of that id. For ["b",
        // "a"], rows of b get 0 and rows of a get 1; ids that are not listed keep their old
        // position.
        for (int i=0; i<snapshotIds.size(); i++) {
            ContentValues values = new ContentValues();

            values.put(COL_LIST_POSITION, i);

            db.update(TABLE_NAME, values, COL_SNAPSHOT_ID + " = ?", new String[] { snapshotIds.get(i) });
        }
    }

    @Override
    public void deletePublicScenesOnBridgeExcept(String bridgeSerial, List<String> saveScenes) {
        // Removes public rows on the given bridge whose scene id is not in saveScenes; private
        // rows and rows on other bridges are kept.
        String where = COL_SCENE_ID
            + " NOT IN ("
            + makePlaceholders(saveScenes.size())
            + ") AND "
            + COL_BRIDGE_SERIAL
            + " = ? AND "
            + COL_PUBLIC
            + " = 1";

        // The arguments follow the placeholder order: the scene ids first, then the bridge serial
        // last, while is_public = 1 is a literal and takes no argument. With saveScenes ["s1",
        // "s2"] the array is ["s1", "s2", bridgeSerial].
        String[] params = new String[saveScenes.size() + 1];

        for (int i=0; i<saveScenes.size(); i++) {
            params[i] = saveScenes.get(i);
        }

        params[saveScenes.size()] = bridgeSerial;

        getWritableDatabase().delete(TABLE_NAME, where, params);
    }

    @Override
    public void updateSnapshotPrivacy(String snapshotId, boolean isPublic) {
        ContentValues values = new ContentValues();

        // Changes only the public flag, on all rows of the snapshot.
        setBoolean(values, COL_PUBLIC, isPublic);

        getWritableDatabase().update(TABLE_NAME, values, COL_SNAPSHOT_ID + " = ?", new String[] { snapshotId });
    }

    private List<SnapshotData> mergeSnapshots(List<SnapshotData> snapshots) {
        List<SnapshotData> mergedSnapshots = new ArrayList<>();

        // Ids are collected in a HashSet, so the returned list follows the set's iteration order
        // rather than the query's row order.
        Set<String> snapshotIds = new HashSet<>();

        // find all snapshot ids
        for (SnapshotData sd : snapshots) {
            snapshotIds.add(sd.getId());
        }

        // merge snapshots with the same id
        for (String snapshotId : snapshotIds) {
            SnapshotData merged = null;

            for (SnapshotData sd : snapshots) {
                // The first row for an id becomes the result object and is changed in place, while
                // each later row contributes its bridge and scene. For example, rows (s1, bridgeA,
                // scene1) and (s1, bridgeB, scene7) give one snapshot s1 holding both
                // bridge-to-scene entries.
                if (sd.getId().equals(snapshotId)) {
                    if (merged == null) {
                        // take first snapshot as placeholder
                        merged = sd;
                    } else {
                        // add scene for merged snapshot
                        String serial = sd.getSupportedBridges().get(0);
                        // fromCursor builds each row object with one serial-scene pair, and that
                        // row's serial is read back here as its first supported bridge.
                        merged.addSceneId(serial, sd.getSceneId(serial));
                    }
                }
            }

            // add merge snapshot to list
            mergedSnapshots.add(merged);
        }

        return mergedSnapshots;
    }

    private List<ContentValues> generateContentValuesList(SnapshotData snapshot) {
        List<ContentValues> rows = new ArrayList<>();

        // Produces one row per supported bridge. A snapshot with no bridges gives no rows, so
        // saveSnapshot then only deletes.
        for (String serial : snapshot.getSupportedBridges()) {
            ContentValues values = new ContentValues();

            values.put(COL_SNAPSHOT_ID, snapshot.getId());
            values.put(COL_BRIDGE_SERIAL, serial);
            values.put(COL_NAME, snapshot.getName());
            values.put(COL_SCENE_ID, snapshot.getSceneId(serial));
            values.put(COL_LIST_POSITION, snapshot.getListPosition());
            setBoolean(values, COL_PUBLIC, snapshot.isPublic());

            rows.add(values);
        }

        return rows;
    }

    @Override
    protected SnapshotData fromCursor(Cursor cursor) {
        String id = getString(cursor, COL_SNAPSHOT_ID);
        String serial = getString(cursor, COL_BRIDGE_SERIAL);
        String name = getString(cursor, COL_NAME);
        String sceneId = getString(cursor, COL_SCENE_ID);
        int listPosition = getInt(cursor, COL_LIST_POSITION);
        boolean isPublic = getBoolean(cursor, COL_PUBLIC);

        // Each row becomes a snapshot holding just this row's bridge and scene; combining rows is
        // left to mergeSnapshots.
        SnapshotData snapshot = new SnapshotData(id, name);

        snapshot.addSceneId(serial, sceneId);
        snapshot.setListPosition(listPosition);
        snapshot.setPublic(isPublic);

        return snapshot;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSql = SQLiteTableBuilder
            .start(TABLE_NAME)
            .addColumn(COL_ID, SQLiteType.INTEGER, "primary key")
            .addColumn(COL_SNAPSHOT_ID, SQLiteType.TEXT)
            .addColumn(COL_BRIDGE_SERIAL, SQLiteType.TEXT)
            .addColumn(COL_NAME, SQLiteType.TEXT)
            .addColumn(COL_SCENE_ID, SQLiteType.TEXT)
            .addColumn(COL_LIST_POSITION, SQLiteType.INTEGER)
            .addColumn(COL_PUBLIC, SQLiteType.INTEGER)
            .build();

        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade steps run in version order. From version 1 the older table layout is created,
        // and from version 2 list_position (default -1) and is_public (default 1) are added, which
        // gives the same columns as onCreate. The increment in case 2 skips the step from 3, and
        // rows that already exist gain position -1 and become public.
        for (int upgradeTo = oldVersion; upgradeTo < newVersion; upgradeTo++) {
            switch (upgradeTo) {
                case 1:
                    createTableV2(db);
                    break;

                case 2:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_LIST_POSITION + " INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_PUBLIC + " INTEGER DEFAULT 1");
                    upgradeTo++;
                    break;
            }
        }
    }

    /**
     * Builds the table without list_position and is_public; onUpgrade adds those two columns in
     * its next step.
     */
    private void createTableV2(SQLiteDatabase db) {
        String createSql = SQLiteTableBuilder
            .start(TABLE_NAME)
            .addColumn(COL_ID, SQLiteType.INTEGER, "primary key")
            .addColumn(COL_SNAPSHOT_ID, SQLiteType.TEXT)
            .addColumn(COL_BRIDGE_SERIAL, SQLiteType.TEXT)
            .addColumn(COL_NAME, SQLiteType.TEXT)
            .addColumn(COL_SCENE_ID, SQLiteType.TEXT)
            .build();

        db.execSQL(createSql);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
