/*
 * Supplies a licence entry for the licensesdialog library with the fixed name "Google Play
 * Services", while version, URL, summary and full text all return empty strings instead of reading
 * resources.
 */
package com.fenmetro.huepower.utils.licences;

import android.content.Context;

import de.psdev.licensesdialog.licenses.License;

public class GooglePlayServicesLicence extends License
{


    @Override
    public String getName() {
        return "Google Play Services";
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String readSummaryTextFromResources(Context context) {
        return "";
    }

    @Override
    public String readFullTextFromResources(Context context) {
        return "";
    }
}
