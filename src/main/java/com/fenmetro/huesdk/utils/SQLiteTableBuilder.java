/*
 * Builds a CREATE TABLE statement through a fluent chain. start names the table, each addColumn
 * appends one column in call order, and build joins the column definitions with commas. createOn
 * runs that statement on the given SQLiteDatabase through execSQL. Table names, column names and
 * extras are inserted into the SQL text as given.
 */
package com.fenmetro.huesdk.utils;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

/**
 * DSL for creating SQLiteTables
 */
public class SQLiteTableBuilder {

    private final String tableName;
    private List<SQLiteColumn> columns = new ArrayList<>();

    private SQLiteTableBuilder(final String tableName) {
        this.tableName = tableName;
    }

    public static SQLiteTableBuilder start(final String tableName) {
        return new SQLiteTableBuilder(tableName);
    }

    public SQLiteTableBuilder addColumn(final String columnName, final SQLiteType type, final String extra) {
        this.columns.add(new SQLiteColumn(columnName, type, extra));
        return this;
    }

    public SQLiteTableBuilder addColumn(final String columnName, final SQLiteType type) {
        this.columns.add(new SQLiteColumn(columnName, type));
        return this;
    }

    public String build() {
        final List<String> parsedColumns = new ArrayList<>();

        for (SQLiteColumn column : columns) {
            parsedColumns.add(column.toSQLiteColumn());
        }

        // For start("lights").addColumn("id", INTEGER, "PRIMARY KEY").addColumn("name", TEXT),
        // this yields "CREATE TABLE lights(id INTEGER PRIMARY KEY, name TEXT );". With no columns
        // the result is "CREATE TABLE lights();".
        return "CREATE TABLE " + tableName + "("
                + Joiner.on(", ").join(parsedColumns) +
                ");";
    }

    /**
     * Rebuilds the statement from the columns added so far on every call.
     */
    public void createOn(final SQLiteDatabase db) {
        db.execSQL(build());
    }


    public static enum SQLiteType {
        INTEGER, TEXT, REAL, BLOB
    }

    private static class SQLiteColumn {
        private final String name;
        private final SQLiteType type;
        private final String extra;

        public SQLiteColumn(final String name, final SQLiteType type, final String extra) {
            this.name = name;
            this.type = type;
            this.extra = extra;
        }

        public SQLiteColumn(final String name, final SQLiteType type) {
            this(name, type, "");
        }

        public String toSQLiteColumn() {
            // Guava's Joiner throws NullPointerException on a null part, so extra must not be
            // null. The two-argument constructor passes an empty string, which leaves a trailing
            // space, as in "name TEXT ".
            return Joiner.on(" ").join(this.name, this.type.name(), this.extra);
        }
    }

}
