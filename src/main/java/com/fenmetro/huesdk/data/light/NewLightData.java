/*
 * Holds the last-scan value reported by a scan for new lights. isScanRunning checks it for the
 * text "active", ignoring case, and getlastScanTime parses it into a Joda DateTime.
 */
package com.fenmetro.huesdk.data.light;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class NewLightData {

    @SerializedName("lastscan")
    private String lastScan;

    /**
     * Memoized, so the string is parsed on the first call only and later changes to lastScan are
     * not seen by getlastScanTime.
     */
    private final Supplier<DateTime> lastScanTime = Suppliers.memoize(new Supplier<DateTime>() {
        @Override
        public DateTime get() {
            return new DateTime(lastScan);
        }
    });

    public DateTime getlastScanTime() {
        return lastScanTime.get();
    }

    public boolean isScanRunning() {
        // Called on the constant, so a null lastScan gives false instead of throwing.
        return "active".equalsIgnoreCase(lastScan);
    }
}
