/*
 * Keeps a SQLite cache of LightData rows, one per light, keyed by the light's unique id string.
 * Every read builds a selection with bound "?" arguments and passes it to the base adapter's
 * getBySelection, which turns each row back into an object through fromCursor. Writes go through
 * updateLight, which looks the row up by unique id and then inserts or updates it. Per-bridge
 * reads and pruning match the bridge_serial column together with the integer light_id column, and
 * all writes go through the base adapter's writable database.
 */
package com.fenmetro.huesdk.cache.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmetro.huesdk.cache.BaseTableAdapter;
import com.fenmetro.huesdk.cache.stores.LightStore;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.SQLiteTableBuilder;

import java.util.List;

/**
 * This class is responsible for handling a SQLite table containing {@link LightData} entries.
 */
public class LightTable extends BaseTableAdapter<LightData> implements LightStore {

    public static final String TABLE_NAME = "lights";
    /**
     * _id is the TEXT primary key holding getUniqueId(), so updateLight, getLight and deleteLight
     * address a row by that string, while light_id stores the integer from getId() that the
     * per-bridge queries match.
     */
    private static final String COL_UNIQUE_ID = "_id";
    private static final String COL_LIGHT_ID = "light_id";
    private static final String COL_BRIDGE_SERIAL = "bridge_serial";
    private static final String COL_TYPE = "type";
    private static final String COL_NAME = "name";
    private static final String COL_MODEL_ID = "model_id";
    private static final String COL_MANUFACTURER_NAME = "manufacturer_name";
    private static final String COL_SOFTWARE_VERSION = "software_version";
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
    private static final String COL_IS_REACHABLE = "is_reachable";
    /**
     * Written only when the caller of updateLight asks for the list position to be saved.
     */
    private static final String COL_LIST_POSITION = "list_position";

    /**
     * A null selection gives getBySelection no filter, so every cached light is returned.
     */
    @Override
    public List<LightData> getLights() {
        return getBySelection(null);
    }

    /**
     * Matches the given strings against the _id unique-id column, not light_id; makePlaceholders
     * emits one "?" per argument so the ids are bound as values rather than pasted into the SQL.
     */
    @Override
    public List<LightData> getLights(String... lightIds) {
        return getBySelection(COL_UNIQUE_ID + " IN (" + makePlaceholders(lightIds.length) + ")", lightIds);
    }

    /**
     * Single equality match on the bridge serial column, bound as one argument.
     */
    @Override
    public List<LightData> getLightsByBridge(String bridgeSerialNumber) {
        return getBySelection(COL_BRIDGE_SERIAL + " = ?", bridgeSerialNumber);
    }

    /**
     * Returns all cached {@link LightData} objects connected to one of the provided bridges.
     * @param bridgeSerialNumbers An array of bridge serial numbers
     * @return A {@link List} of {@link LightData} objects
     */
    @Override
    public List<LightData> getLightsByBridges(String... bridgeSerialNumbers) {
        return getBySelection(COL_BRIDGE_SERIAL + " IN (" + makePlaceholders(bridgeSerialNumbers.length) + ")", bridgeSerialNumbers);
    }

    /**
     * Light ids come first in the argument array and the serial last, matching the placeholder
     * order in the selection; for serial "S" and ids {2, 7} the arguments are ["2", "7", "S"].
     */
    @Override
    public List<LightData> getLightsOnBridgeById(String bridgeSerialNumber, int... lightIds) {
        String selection = COL_LIGHT_ID + " IN (" + makePlaceholders(lightIds.length) + ") AND " + COL_BRIDGE_SERIAL + " = ?";
        String[] selectionArgs = new String[lightIds.length + 1];
        for(int i = 0; i < lightIds.length; ++i) {
            selectionArgs[i] = String.valueOf(lightIds[i]);
        }
        selectionArgs[lightIds.length] = bridgeSerialNumber;

        return getBySelection(selection, selectionArgs);
    }

    /**
     * Because _id is the primary key the list holds at most one row; null means the light is not
     * cached.
     */
    @Override
    public LightData getLight(String lightId) {
        List<LightData> lightDataList = getBySelection(COL_UNIQUE_ID + " = ?", lightId);
        if(!lightDataList.isEmpty()) {
            return lightDataList.get(0);
        }
        return null;
    }

    /**
     * On/off and reachable flags sit in INTEGER columns, and the two colour coordinates are split
     * into separate REAL columns that updateLight and fromCursor map to and from a two-element
     * array.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createStatement = SQLiteTableBuilder.start(TABLE_NAME)
                .addColumn(COL_UNIQUE_ID, SQLiteTableBuilder.SQLiteType.TEXT, "primary key")
                .addColumn(COL_LIGHT_ID, SQLiteTableBuilder.SQLiteType.INTEGER)
                .addColumn(COL_BRIDGE_SERIAL, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_TYPE, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_NAME, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_MODEL_ID, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_MANUFACTURER_NAME, SQLiteTableBuilder.SQLiteType.TEXT)
                .addColumn(COL_SOFTWARE_VERSION, SQLiteTableBuilder.SQLiteType.TEXT)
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
                .addColumn(COL_IS_REACHABLE, SQLiteTableBuilder.SQLiteType.INTEGER)
                .addColumn(COL_LIST_POSITION, SQLiteTableBuilder.SQLiteType.INTEGER)
                .build();

        db.execSQL(createStatement);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Saves each light in list order with its own lookup and write through updateLight; an empty
     * list writes nothing.
     */
    @Override
    public void updateLights(List<LightData> lightDataList, boolean saveListPosition) {
        for(LightData lightData : lightDataList) {
            updateLight(lightData, saveListPosition);
        }
    }

    /**
     * Upserts one light: it fills every column, then checks whether a row with the same unique id
     * exists to choose between insert and update. getXy() must return at least two entries, or the
     * array access throws before anything is written.
     */
    @Override
    public void updateLight(LightData lightData, boolean saveListPosition) {
        ContentValues values = new ContentValues();
        values.put(COL_LIGHT_ID, lightData.getId());
        values.put(COL_BRIDGE_SERIAL, lightData.getBridgeSerialNumber());
        values.put(COL_TYPE, lightData.getType());
        values.put(COL_NAME, lightData.getName());
        values.put(COL_MODEL_ID, lightData.getModelId());
        values.put(COL_MANUFACTURER_NAME, lightData.getManufacturerName());
        values.put(COL_UNIQUE_ID, lightData.getUniqueId());
        values.put(COL_SOFTWARE_VERSION, lightData.getSoftwareVersion());
        setBoolean(values, COL_IS_ON, lightData.isTurnedOn());
        values.put(COL_BRIGHTNESS, lightData.getBrightness());
        values.put(COL_HUE, lightData.getHue());
        values.put(COL_SATURATION, lightData.getSaturation());
        values.put(COL_EFFECT, lightData.getEffect());
        values.put(COL_COLOR_X, lightData.getXy()[0]);
        values.put(COL_COLOR_Y, lightData.getXy()[1]);
        values.put(COL_CT, lightData.getCt());
        values.put(COL_ALERT, lightData.getAlert());
        values.put(COL_COLOR_MODE, lightData.getColorMode());
        setBoolean(values, COL_IS_REACHABLE, lightData.isReachable());
        // When false, list_position is left out of the values, so an update keeps whatever
        // position the row already has.
        if(saveListPosition) {
            values.put(COL_LIST_POSITION, lightData.getListPosition());
        }

        // This lookup by unique id decides between inserting a new row and overwriting the
        // existing one in place.
        List<LightData> lightDataList = getBySelection(COL_UNIQUE_ID + " = ?", lightData.getUniqueId());
        if(lightDataList.isEmpty()) {
            getWritableDatabase().insert(TABLE_NAME, null, values);
        } else {
            getWritableDatabase().update(TABLE_NAME, values, COL_UNIQUE_ID + " = ?", new String[] {lightData.getUniqueId()});
        }
    }

    /**
     * Deletes all the {@link LightData} objects of the given bridge which are not in the provided list.
     *
     * @param bridgeSerialNumber the bridge which needs to be pruned
     * @param lightIds     the IDs of the lights which need to be kept.
     */
    @Override
    public void deleteLightsOnBridgeExcept(String bridgeSerialNumber, int... lightIds) {
        // Deletes rows of the given bridge whose light_id is not listed; for serial "S" and ids
        // {1, 3} the arguments are ["1", "3", "S"], so only lights 1 and 3 of bridge S survive,
        // and rows of other bridges are never touched.
        String selection = COL_LIGHT_ID + " NOT IN (" + makePlaceholders(lightIds.length) + ") AND " + COL_BRIDGE_SERIAL + " = ?";
        String[] selectionArgs = new String[lightIds.length + 1];
        for(int i = 0; i < lightIds.length; ++i) {
            selectionArgs[i] = String.valueOf(lightIds[i]);
        }
        selectionArgs[lightIds.length] = bridgeSerialNumber;

        getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public void deleteLight(String uniqueId) {
        getWritableDatabase().delete(TABLE_NAME, COL_UNIQUE_ID + " = ?", new String[] {uniqueId});
    }

    /**
     * Has no migration steps, so a schema version change leaves this table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Rebuilds a LightData from the current cursor row by column name; brightness and saturation
     * are read as shorts and the two REAL colour columns are joined back into a two-element float
     * array.
     */
    @Override
    protected LightData fromCursor(Cursor cursor) {
        LightData lightData = new LightData();
        lightData.setId(getInt(cursor, COL_LIGHT_ID));
        lightData.setBridgeSerialNumber(getString(cursor, COL_BRIDGE_SERIAL));
        lightData.setType(getString(cursor, COL_TYPE));
        lightData.setName(getString(cursor, COL_NAME));
        lightData.setModelId(getString(cursor, COL_MODEL_ID));
        lightData.setManufacturerName(getString(cursor, COL_MANUFACTURER_NAME));
        lightData.setUniqueId(getString(cursor, COL_UNIQUE_ID));
        lightData.setSoftwareVersion(getString(cursor, COL_SOFTWARE_VERSION));
        lightData.setTurnedOn(getBoolean(cursor, COL_IS_ON));
        lightData.setBrightness(getShort(cursor, COL_BRIGHTNESS));
        lightData.setHue(getInt(cursor, COL_HUE));
        lightData.setSaturation(getShort(cursor, COL_SATURATION));
        lightData.setEffect(getString(cursor, COL_EFFECT));
        lightData.setXy(new float[] {getFloat(cursor, COL_COLOR_X), getFloat(cursor, COL_COLOR_Y)});
        lightData.setCt(getInt(cursor, COL_CT));
        lightData.setAlert(getString(cursor, COL_ALERT));
        lightData.setColorMode(getString(cursor, COL_COLOR_MODE));
        lightData.setReachable(getBoolean(cursor, COL_IS_REACHABLE));
        lightData.setListPosition(getInt(cursor, COL_LIST_POSITION));

        return lightData;
    }
}
