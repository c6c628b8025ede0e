/*
 * Static helpers for blank-string checks, density scaling, group reachability and widget refresh;
 * the private constructor prevents instances.
 */
package com.fenmetro.huepower;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.fenmetro.huepower.widget.huewidget.HUEWidget;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;

public class Helpers {

    private Helpers() {
    }

    public static boolean isStringEmpty(String str) {
        // True for null, empty or whitespace-only text.
        return str == null || str.trim().length() == 0;
    }

    public static int calculatePadding(Context context, int pixels) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds: 5 at density 1.5 gives 7.5 + 0.5 = 8.
        return (int) (pixels * scale + 0.5f);
    }

    public static boolean groupHasInactiveLight(BaseGroup group) {
        for (int l = 0; l < group.getLights().size(); l++) {
            // Each entry is cast to LightData; an empty group returns false.
            if (!((LightData) group.getLights().get(l)).isReachable()) {
                return true;
            }
        }
        return false;
    }

    public static void notifyWidgets(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, HUEWidget.class));

        // Runs onUpdate directly only when a widget is placed.
        if (allWidgetIds.length > 0) {
            new HUEWidget().onUpdate(context, widgetManager, allWidgetIds);
        }
    }
}
