package com.fenmetro.huepower.widget.huewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.group.MultiBridgeGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.bridge.AppStart;

/** Placing a widget through its configure screen, then tapping it as the launcher would. */
public class HUEWidgetTest extends AppTestBase {

    private AppWidgetManager manager;

    @Test
    public void allLightsWidgetWithTheChosenBackgroundTurnsTheLightsOff() throws Exception {
        connectBridge();
        Activity screen = configure(0, null);
        // With no background stored yet, the choice is asked for first.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(HUEWidget.BACKGROUND_DARK);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.step();
        int id = placed(screen);
        TextView name = (TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_name);
        assertEquals(application.getString(R.string.widget_all_lights), name.getText().toString());
        assertEquals(Color.WHITE, name.getCurrentTextColor());
        click(id);
        waitUntilOn(1, false);
        waitUntilOn(2, false);
    }

    @Test
    public void lightWidgetTogglesOnlyThatLightBesideAnotherWidget() throws Exception {
        connectBridge();
        storeBackground();
        int desk = placed(configure(3, "Desk"));
        // A second widget placed later must not take over the first one's click.
        placed(configure(0, null));
        // The widget looks its light's name up in the cache and shows it a moment later.
        waitUntil("the light widget shows the desk's name", () -> "Desk".equals(
                ((TextView) shadowOf(manager).getViewFor(desk).findViewById(R.id.widget_name)).getText().toString()));
        click(desk);
        waitUntilOn(2, false);
        assertTrue(on(1));
    }

    @Test
    public void brightnessUpWidgetBrightensTheLightsThatAreOn() throws Exception {
        connectBridge();
        storeBackground();
        click(placed(configure(1, null)));
        waitUntil("light 1 is brighter", () -> state(1).get("bri").getAsInt() > 200);
    }

    @Test
    public void groupWidgetTurnsTheGroupOff() throws Exception {
        HueSDK sdk = connectBridge();
        storeBackground();
        MultiBridgeGroup group = new MultiBridgeGroup();
        group.setName("Lounge");
        group.setLights(lights(sdk, "Desk"));
        sdk.createGroup(group);
        waitUntil("the group is cached", () -> sdk.getCacheManager().getAvailableGroups().toBlocking().first().size() > 1);
        int lounge = placed(configure(4, "Lounge"));
        // The widget toggles the group from its cached state, which holds the group's light once a sync
        // has brought it (the app caches a group it creates without its lights).
        waitUntil("the group's light state is cached", () -> sdk.getCacheManager().getAvailableGroups().toBlocking().first()
                .stream().anyMatch(cached -> "Lounge".equals(cached.getName()) && cached.isTurnedOn()));
        click(lounge);
        waitUntilOn(2, false);
        assertTrue(on(1));
    }

    @Test
    public void snapshotWidgetShowsItsIconAndSwitchesTheSnapshotOffAndOn() throws Exception {
        HueSDK sdk = connectBridge();
        storeBackground();
        String snapshot = sdk.createSnapshot("Evening", lights(sdk, "Living room"), true);
        // The icon chosen for a snapshot is stored as "<id>:<icon>"; 3 is the computer.
        application.getDefaultSharedPreferences().edit().putString(snapshot, snapshot + ":3").commit();
        // The widget switches the snapshot off only while its cached light counts as on.
        waitUntil("the snapshot and its light are cached", () -> sdk.getCacheManager().getAvailableSnapshots().toBlocking()
                .first().stream().anyMatch(cached -> cached.isTurnedOn(lights(sdk, "Living room"))));
        int id = placed(configure(5, "Evening"));
        ImageView image = (ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_image);
        assertEquals(R.drawable.ic_computer, shadowOf(image.getDrawable()).getCreatedFromResId());
        click(id);
        waitUntilOn(1, false);
        waitUntil("the cache has light 1 off", () -> !lights(sdk, "Living room").get(0).isTurnedOn());
        click(id);
        waitUntilOn(1, true);
    }

    private void storeBackground() {
        application.getDefaultSharedPreferences().edit().putInt(HUEWidget.BG_TAG, HUEWidget.BACKGROUND_LIGHT).commit();
    }

    private static List<LightData> lights(HueSDK sdk, String name) {
        List<LightData> named = new ArrayList<>();
        for (LightData light : sdk.getCacheManager().getAvailableLights().toBlocking().first()) {
            if (light.getName().equals(name)) {
                named.add(light);
            }
        }
        return named;
    }

    /** Adds a widget and picks the given row of the type list, then the named item of its content list. */
    private Activity configure(int row, String item) throws Exception {
        manager = AppWidgetManager.getInstance(application);
        int id = shadowOf(manager).createWidget(HUEWidget.class, R.layout.huewidget);
        Activity screen = AppStart.launch(new Intent(application, HUEWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).get();
        RecyclerView types = (RecyclerView) screen.findViewById(R.id.widgetRecycler);
        types.scrollToPosition(row);
        AppStart.step();
        // The screen loads the lights, groups and snapshots it offers from the cache in the background.
        waitUntil("the configure screen has loaded what it offers", () -> loaded(screen, "lights")
                && loaded(screen, "groups") && loaded(screen, "snapshots"));
        types.findViewHolderForAdapterPosition(row).itemView.performClick();
        if (item != null) {
            AppStart.step();
            RecyclerView content = (RecyclerView) screen.findViewById(R.id.contentRecycler);
            for (int i = 0; i < content.getAdapter().getItemCount(); i++) {
                View entry = content.findViewHolderForAdapterPosition(i).itemView;
                if (item.contentEquals(((TextView) entry.findViewById(R.id.widgetItemName)).getText())) {
                    entry.performClick();
                }
            }
        }
        return screen;
    }

    private static boolean loaded(Activity screen, String list) throws Exception {
        Field field = HUEWidgetConfigureActivity.class.getDeclaredField(list);
        field.setAccessible(true);
        return field.get(screen) != null;
    }

    /** The id the configure screen hands back to the launcher on success. */
    private static int placed(Activity screen) {
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    /** Taps the widget: its PendingIntent broadcasts to the manifest's HUEWidget receiver. */
    private void click(int id) throws Exception {
        shadowOf(manager).getViewFor(id).performClick();
        AppStart.step();
    }

    private JsonObject state(int light) throws Exception {
        return bridgeState("lights/" + light).getAsJsonObject().getAsJsonObject("state");
    }

    private boolean on(int light) throws Exception {
        return state(light).get("on").getAsBoolean();
    }

    private void waitUntilOn(int light, boolean value) throws Exception {
        waitUntil("light " + light + " is " + (value ? "on" : "off"), () -> on(light) == value);
    }
}
