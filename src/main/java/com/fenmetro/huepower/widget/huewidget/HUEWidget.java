/*
 * Drives a home-screen widget that toggles or dims lights through the sdk, and draws the widget
 * from settings kept in the app's default SharedPreferences. createAppWidget stores four keys per
 * widget id (action type, background, model id and unique id) and draws the first frame.
 * updateAppWidget rebuilds the same look from those keys later, and onDeleted removes them. A tap
 * sends a broadcast back to this provider: onReceive reads the stored action, sends the matching
 * light command, shows a contrasting background for 50 ms as click feedback and then redraws.
 * Light, group and snapshot lookups run on a new thread and deliver their results on the main
 * thread, so names can reach the widget after the first redraw.
 */
package com.fenmetro.huepower.widget.huewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implementation of App Widget functionality.
 */
public class HUEWidget extends AppWidgetProvider {

    private final static Logger logger = Logger.create(HUEWidget.class);
    public static final int INVALID = -1;
    public static final int BRIGHTNESS_UP = 1;
    public static final int BRIGHTNESS_DOWN = 2;
    public static final int LIGHT = 3;
    public static final int GROUP = 4;
    public static final int SNAPSHOT = 5;
    /**
     * ALL_LIGHTS is 0, the default read when no action is stored, so a widget with no saved
     * settings toggles all lights.
     */
    public static final int ALL_LIGHTS = 0;
    /**
     * Background style codes stored under BG_TAG. They reuse the numbers of the action codes but
     * live under a different key, so 0 means ALL_LIGHTS in one setting and BACKGROUND_LIGHT in the
     * other.
     */
    public static final int BACKGROUND_LIGHT = 0;
    public static final int BACKGROUND_DARK = 1;
    public static final int BACKGROUND_LIGHT_TRANSPARENT = 2;
    public static final int BACKGROUND_DARK_TRANSPARENT = 3;
    public static final int BACKGROUND_WITHOUT_BLACK = 4;
    public static final int BACKGROUND_WITHOUT_WHITE = 5;
    /**
     * Key prefixes with the widget id appended and no separator. For example, widget 7 uses
     * "widget_type_tag7" and "id_tag7", while BG_TAG ends in a colon and gives "background_tag:7".
     */
    private static final String TYPE_TAG = "widget_type_tag";
    private static final String ID_TAG = "id_tag";
    public static final String BG_TAG = "background_tag:";
    private static final String APPWIDGET_ID = "appwidget_id";
    /**
     * Custom broadcast action that onReceive matches to tell a widget tap apart from the standard
     * widget broadcasts.
     */
    private static final String WIDGET_CLICK = "widget_click";
    private static final String MODEL_TAG = "model_tag";

    /**
     * Redraws one widget completely from its stored preferences. onUpdate calls it for every id,
     * and the click handler calls it after the feedback flash.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        logger.debug("Updating widget " + appWidgetId);

        // The sdk may be null; only the name lookups below use it, and they check for null
        // themselves.
        HueSDK sdk = HUEApplication.getInstance().getSdk();
        SharedPreferences prefs = HUEApplication.getInstance().getDefaultSharedPreferences();
        // Missing keys fall back to empty ids, BACKGROUND_LIGHT and ALL_LIGHTS, so an id that was
        // never configured draws as the all-lights widget on a white background.
        String uniqueId = prefs.getString(ID_TAG + appWidgetId, "");
        int background = prefs.getInt(BG_TAG + appWidgetId, BACKGROUND_LIGHT);
        int click_action = prefs.getInt(TYPE_TAG + appWidgetId, ALL_LIGHTS);
        String modelId = prefs.getString(MODEL_TAG + appWidgetId, "");

        logger.debug("Background " + background);
        logger.debug("WidgetType" + click_action);
        logger.debug("ModelId" + modelId);
        
        // Devices below API 21 get the pixel_ drawables and all others get the ic_ set; every icon
        // choice below branches on this flag.
        boolean useCompatImage = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ;

        Intent intent = new Intent(context, HUEWidget.class);
        intent.setAction(WIDGET_CLICK);
        intent.putExtra(APPWIDGET_ID, appWidgetId);

        // Using the widget id as the request code keeps one PendingIntent per widget. Extras don't
        // count when the system matches PendingIntents, so with a shared code all widgets would
        // collapse into one and carry the same id. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.huewidget);

        // The fixed actions set icon and name together. LIGHT, GROUP and SNAPSHOT set only the
        // icon here and fill in the name later from the sdk cache, so until that lookup returns,
        // the name shows whatever the layout holds.
        switch (click_action) {
            case ALL_LIGHTS:
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? R.drawable.pixel_power :  R.drawable.ic_power);
                views.setTextViewText(R.id.widget_name, context.getResources().getString(R.string.widget_all_lights));
                break;
            case BRIGHTNESS_UP:
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? R.drawable.pixel_plus :R.drawable.ic_plus_white);
                views.setTextViewText(R.id.widget_name, context.getResources().getString(R.string.widget_brightness));
                break;
            case BRIGHTNESS_DOWN:
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? R.drawable.pixel_minus : R.drawable.ic_minus);
                views.setTextViewText(R.id.widget_name, context.getResources().getString(R.string.widget_brightness));
                break;
            case LIGHT:
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? getLightCompatImage(modelId) : getLightImage(modelId));
                updateWidgetNameLight(sdk, uniqueId, appWidgetManager, appWidgetId, views);
                break;
            case GROUP:
                // For groups and snapshots the stored modelId is used as a preference key that
                // holds an icon number, not as a device model.
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? getGroupCompatImage(modelId) :getGroupImage(modelId));
                updateWidgetNameGroup(sdk, uniqueId, appWidgetManager, appWidgetId, views);
                break;
            case SNAPSHOT:
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? getSnapshotCompatImage(modelId) : getSnapshotImage(modelId));
                updateWidgetNameSnapshot(sdk, uniqueId, appWidgetManager, appWidgetId, views);
                break;
            // Unknown action codes draw as all lights, matching handleOnWidgetClickAction, which
            // also toggles all lights for them.
            default:
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? R.drawable.pixel_power :  R.drawable.ic_power);
                views.setTextViewText(R.id.widget_name, context.getResources().getString(R.string.widget_all_lights));
                break;
        }

        // Background and click target are applied after the switch, so every branch gets them
        // before the single push below.
        setWidgetBackground(views, background);
        views.setOnClickPendingIntent(R.id.widget, pendingIntent);

        logger.debug("Finished Widget update");
        // The name lookups are asynchronous, so this push normally lands first. Each lookup's
        // callback then pushes this same views object again with the name filled in.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Looks up the snapshot by unique id off the main thread, then on the main thread writes its
     * name into the caller's views and pushes them again. Nothing happens when the sdk is null or
     * no snapshot is found, so the name stays unset.
     */
    private static void updateWidgetNameSnapshot(HueSDK sdk, String uniqueId, final AppWidgetManager appWidgetManager, final int appWidgetId, final RemoteViews views) {
        if (sdk != null) {
            sdk.getCacheManager().getSnapshot(uniqueId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<SnapshotData>() {
                @Override
                public void call(SnapshotData baseGroup) {
                    if (baseGroup != null) {
                        views.setTextViewText(R.id.widget_name, baseGroup.getName());
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }
                }
            });
        }
    }

    /**
     * Same pattern for a group. The pushed views still carry the icon, background and click intent
     * set earlier, because they are the same object.
     */
    private static void updateWidgetNameGroup(HueSDK sdk, String uniqueId, final AppWidgetManager appWidgetManager, final int appWidgetId, final RemoteViews views) {
        if (sdk != null) {
            sdk.getCacheManager().getGroupByUniqueId(uniqueId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BaseGroup>() {
                @Override
                public void call(BaseGroup baseGroup) {
                    if (baseGroup != null) {
                        views.setTextViewText(R.id.widget_name, baseGroup.getName());
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }
                }
            });
        }
    }

    /**
     * Same pattern for a single light looked up by its unique id.
     */
    private static void updateWidgetNameLight(HueSDK sdk, String uniqueId, final AppWidgetManager appWidgetManager, final int appWidgetId, final RemoteViews views) {
        if (sdk != null) {
            sdk.getCacheManager().getLightByUniqueId(uniqueId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LightData>() {
                @Override
                public void call(LightData baseGroup) {
                    if (baseGroup != null) {
                        views.setTextViewText(R.id.widget_name, baseGroup.getName());
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }
                }
            });
        }
    }

    /**
     * Picks a group icon. The all-lights group id maps straight to the power icon. Any other id is
     * read as a preference key whose value looks like "id:number", and the number after the first
     * colon picks one of eight icons. For example, a stored "abc:5" gives the sofa icon, and a
     * missing value defaults to "abc:0", giving the generic group icon. The value must have an
     * integer right after its first colon, or the indexing or parseInt throws.
     */
    static int getGroupImage(String Id) {
        if (Id.equals("all-lights-group-data")) {
            return R.drawable.ic_power;
        }
        String[] split = HUEApplication.getInstance().getDefaultSharedPreferences().getString(Id, Id + ":" + 0).split(":");
        int sceneId = Integer.parseInt(split[1]);
        switch (sceneId) {
            case 1:
                return R.drawable.ic_yummy;
            case 2:
                return R.drawable.ic_desk_lamp;
            case 3:
                return R.drawable.ic_computer;
            case 4:
                return R.drawable.ic_book;
            case 5:
                return R.drawable.ic_sofa;
            case 6:
                return R.drawable.ic_drink;
            case 7:
                return R.drawable.ic_chair;
            case 8:
                return R.drawable.ic_game;
            default:
                return R.drawable.ic_group;
        }
    }

    /**
     * Pixel counterpart of getGroupImage for devices below API 21, with the same key format and
     * number mapping.
     */
    private static int getGroupCompatImage(String Id) {
        if (Id.equals("all-lights-group-data")) {
            return R.drawable.pixel_power;
        }
        String[] split = HUEApplication.getInstance().getDefaultSharedPreferences().getString(Id, Id + ":" + 0).split(":");
        int sceneId = Integer.parseInt(split[1]);
        switch (sceneId) {
            case 1:
                return R.drawable.pixel_yummy;
            case 2:
                return R.drawable.pixel_desk_lamp;
            case 3:
                return R.drawable.pixel_computer;
            case 4:
                return R.drawable.pixel_book;
            case 5:
                return R.drawable.pixel_sofa;
            case 6:
                return R.drawable.pixel_drink;
            case 7:
                return R.drawable.pixel_chair;
            case 8:
                return R.drawable.pixel_game;
            default:
                return R.drawable.pixel_group;
        }
    }

    /**
     * Maps a light model id to an icon through the application's modelIdToIcon map. An unknown or
     * empty id is logged to Firebase Crash and falls back to the generic lamp icon.
     */
    static int getLightImage(String moddelId) {
        Map<String,Integer> modelIdToIcon = HUEApplication.modelIdToIcon;
        Integer icon = modelIdToIcon.get(moddelId);
        if (icon != null) {
            return icon;
        } else {
            FirebaseCrash.log("Missing modelId: " + moddelId);
            return R.drawable.ic_lamp;
        }
    }
    /**
     * Same lookup against modelIdToPixel, falling back to the pixel lamp.
     */
    private static int getLightCompatImage(String moddelId) {
        Map<String,Integer> modelIdToIcon = HUEApplication.modelIdToPixel;
        Integer icon = modelIdToIcon.get(moddelId);
        if (icon != null) {
            return icon;
        } else {
            FirebaseCrash.log("Missing modelId: " + moddelId);
            return R.drawable.pixel_lamp;
        }
    }

    /**
     * Same preference format as getGroupImage but without the all-lights shortcut. Numbers 1 to 8
     * share the group icons, and anything else, including the default 0, gives the snapshot icon.
     */
    static int getSnapshotImage(String Id) {
        String[] split = HUEApplication.getInstance().getDefaultSharedPreferences().getString(Id, Id + ":" + 0).split(":");
        int sceneId = Integer.parseInt(split[1]);
        switch (sceneId) {
            case 1:
                return R.drawable.ic_yummy;
            case 2:
                return R.drawable.ic_desk_lamp;
            case 3:
                return R.drawable.ic_computer;
            case 4:
                return R.drawable.ic_book;
            case 5:
                return R.drawable.ic_sofa;
            case 6:
                return R.drawable.ic_drink;
            case 7:
                return R.drawable.ic_chair;
            case 8:
                return R.drawable.ic_game;
            default:
                return R.drawable.ic_snapshot;
        }
    }

    /**
     * Pixel counterpart of getSnapshotImage, with the same mapping and the pixel snapshot icon as
     * fallback.
     */
    private static int getSnapshotCompatImage(String Id) {
        String[] split = HUEApplication.getInstance().getDefaultSharedPreferences().getString(Id, Id + ":" + 0).split(":");
        int sceneId = Integer.parseInt(split[1]);
        switch (sceneId) {
            case 1:
                return R.drawable.pixel_yummy;
            case 2:
                return R.drawable.pixel_desk_lamp;
            case 3:
                return R.drawable.pixel_computer;
            case 4:
                return R.drawable.pixel_book;
            case 5:
                return R.drawable.pixel_sofa;
            case 6:
                return R.drawable.pixel_drink;
            case 7:
                return R.drawable.pixel_chair;
            case 8:
                return R.drawable.pixel_game;
            default:
                return R.drawable.pixel_snapshot;
        }
    }

    /**
     * Draws a widget from explicit settings and then saves them, so later updateAppWidget calls
     * rebuild the same look. For the fixed actions the passed name is replaced by a resource
     * string; for LIGHT, GROUP and SNAPSHOT the caller's name is shown as given. modelId and
     * uniqueId are stored even when the action ignores them.
     */
    static void createAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int click_action, int background, String name, String modelId, String uniqueId) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.huewidget);

        boolean useCompatImage = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ;
        logger.debug("UseCompatImage? " + useCompatImage);
        Intent intent = new Intent(context, HUEWidget.class);
        intent.setAction(WIDGET_CLICK);
        intent.putExtra(APPWIDGET_ID, appWidgetId);

        // Same per-widget request code as in updateAppWidget, so both paths create or refresh the
        // same PendingIntent for a given id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        switch (click_action) {
            case ALL_LIGHTS:
                name = context.getResources().getString(R.string.widget_all_lights);
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? R.drawable.pixel_power : R.drawable.ic_power);
                break;
            case BRIGHTNESS_UP:
                name = context.getResources().getString(R.string.widget_brightness);
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? R.drawable.pixel_plus : R.drawable.ic_plus_white);
                break;
            case BRIGHTNESS_DOWN:
                name = context.getResources().getString(R.string.widget_brightness);
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? R.drawable.pixel_minus : R.drawable.ic_minus);
                break;
            case LIGHT:
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? getLightCompatImage(modelId) : getLightImage(modelId));
                break;
            case GROUP:
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? getGroupCompatImage(modelId) :  getGroupImage(modelId));
                break;
            case SNAPSHOT:
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? getSnapshotCompatImage(modelId) :  getSnapshotImage(modelId));
                break;
            default:
                name = context.getResources().getString(R.string.widget_all_lights);
                views.setInt(R.id.widget_image, "setImageResource", useCompatImage ? R.drawable.pixel_power : R.drawable.ic_power);
                break;

        }

        // Set once after the switch, because name is only reassigned inside it.
        views.setTextViewText(R.id.widget_name, name);
        setWidgetBackground(views, background);

        // Four separate edit and apply calls, each written asynchronously. The keys match the ones
        // that updateAppWidget and handleOnWidgetClick read and onDeleted removes.
        HUEApplication.getInstance().getDefaultSharedPreferences().edit().putInt(TYPE_TAG + appWidgetId, click_action).apply();
        HUEApplication.getInstance().getDefaultSharedPreferences().edit().putInt(BG_TAG + appWidgetId, background).apply();
        HUEApplication.getInstance().getDefaultSharedPreferences().edit().putString(MODEL_TAG + appWidgetId, modelId).apply();
        HUEApplication.getInstance().getDefaultSharedPreferences().edit().putString(ID_TAG + appWidgetId, uniqueId).apply();

        views.setOnClickPendingIntent(R.id.widget, pendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Maps a stored background code to a style. An unknown code falls through to the white style,
     * matching the BACKGROUND_LIGHT default used when nothing is stored.
     */
    private static void setWidgetBackground(RemoteViews views, int background) {
        switch (background) {
            case BACKGROUND_WITHOUT_WHITE:
                backgroundWithoutWhite(views);
                break;

            case BACKGROUND_WITHOUT_BLACK:
                backgroundWithoutBlack(views);
                break;

            case BACKGROUND_DARK_TRANSPARENT:
                backgroundDarkTransparent(views);
                break;

            case BACKGROUND_LIGHT_TRANSPARENT:
                backgroundLightTransparent(views);
                break;

            case BACKGROUND_DARK:
                backgroundDark(views);
                break;

            case BACKGROUND_LIGHT:
            default:
                backgroundWhite(views);
                break;
        }
    }

    /**
     * Each style sets three things together: the root background drawable, a tint on the icon
     * through setColorFilter, and the name's text colour. Dark backgrounds get white content and
     * light ones get black.
     */
    private static void backgroundDark(RemoteViews views) {
        views.setInt(R.id.widget, "setBackgroundResource", R.drawable.widget_background_dark);
        views.setInt(R.id.widget_image, "setColorFilter", Color.WHITE);
        views.setTextColor(R.id.widget_name, Color.WHITE);
    }

    private static void backgroundDarkTransparent(RemoteViews views) {
        views.setInt(R.id.widget, "setBackgroundResource", R.drawable.widget_background_dark_transparent);
        views.setInt(R.id.widget_image, "setColorFilter", Color.WHITE);
        views.setTextColor(R.id.widget_name, Color.WHITE);
    }

    private static void backgroundLightTransparent(RemoteViews views) {
        views.setInt(R.id.widget, "setBackgroundResource", R.drawable.widget_background_light_transparent);
        views.setInt(R.id.widget_image, "setColorFilter", Color.BLACK);
        views.setTextColor(R.id.widget_name, Color.BLACK);
    }

    /**
     * Black icon and text on the transparent drawable; backgroundWithoutWhite pairs the same
     * drawable with white content.
     */
    private static void backgroundWithoutBlack(RemoteViews views) {
        views.setInt(R.id.widget, "setBackgroundResource", R.drawable.widget_background_transparent);
        views.setInt(R.id.widget_image, "setColorFilter", Color.BLACK);
        views.setTextColor(R.id.widget_name, Color.BLACK);
    }

    private static void backgroundWhite(RemoteViews views) {
        views.setInt(R.id.widget, "setBackgroundResource", R.drawable.widget_background_white);
        views.setInt(R.id.widget_image, "setColorFilter", Color.BLACK);
        views.setTextColor(R.id.widget_name, Color.BLACK);
    }

    private static void backgroundWithoutWhite(RemoteViews views) {
        views.setInt(R.id.widget, "setBackgroundResource", R.drawable.widget_background_transparent);
        views.setInt(R.id.widget_image, "setColorFilter", Color.WHITE);
        views.setTextColor(R.id.widget_name, Color.WHITE);
    }

    /**
     * Used only as the momentary click state for the two dark styles: a stroked transparent
     * drawable with white content.
     */
    private static void setBackgroundWithoutWhiteStroke(RemoteViews views) {
        views.setInt(R.id.widget, "setBackgroundResource", R.drawable.widget_background_transparent_light_stroke);
        views.setInt(R.id.widget_image, "setColorFilter", Color.WHITE);
        views.setTextColor(R.id.widget_name, Color.WHITE);
    }

    /**
     * Used only as the momentary click state for the light, light transparent and default styles,
     * with black content on an inactive-stroke drawable.
     */
    private static void setBackgroundWithoutInactiveStroke(RemoteViews views) {
        views.setInt(R.id.widget, "setBackgroundResource", R.drawable.widget_background_transparent_inactive_stroke);
        views.setInt(R.id.widget_image, "setColorFilter", Color.BLACK);
        views.setTextColor(R.id.widget_name, Color.BLACK);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks. Only the custom click action is handled below.
        super.onReceive(context, intent);
      
        if (intent.getAction().equals(WIDGET_CLICK)) {

            // Falls back to 0 if the extra is missing. The id decides which preference keys are
            // read for the tap.
            int appWidgetId = intent.getIntExtra(APPWIDGET_ID, 0);
            HueSDK sdk = HUEApplication.getInstance().getSdk();

            handleOnWidgetClick(context, appWidgetId,  sdk);
        }
    }

    /**
     * Sends the stored action's command first and then plays the background flash. The command
     * lookups are asynchronous, so the flash does not wait for them to finish.
     */
    private void handleOnWidgetClick(Context context, int appWidgetId, HueSDK sdk) {
        SharedPreferences prefs = HUEApplication.getInstance().getDefaultSharedPreferences();
        int widgetClickAction = prefs.getInt(TYPE_TAG + appWidgetId, ALL_LIGHTS);
        String uniqueId = prefs.getString(ID_TAG + appWidgetId, "");
        int background = prefs.getInt(BG_TAG + appWidgetId, BACKGROUND_LIGHT);

        handleOnWidgetClickAction(widgetClickAction, context, sdk, uniqueId, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.huewidget);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Created on the thread running onReceive, which is the main thread for broadcast
        // receivers, so the delayed redraws run there too.
        Handler handler = new Handler();

        handleOnWidgetClickBgChange(background, views, appWidgetManager, handler, appWidgetId, context);
    }

    /**
     * Plays click feedback. Each case immediately pushes a contrasting style: the two
     * no-background styles swap with each other, dark styles get the white-stroke frame and light
     * ones the inactive-stroke frame. After 50 ms the stored style is reapplied and the whole
     * widget is rebuilt. The first frame uses a fresh RemoteViews with only background and
     * colours, so the rebuild through updateAppWidget sets the icon, name and click intent again.
     */
    private void handleOnWidgetClickBgChange(int background, final RemoteViews views, final AppWidgetManager appWidgetManager, Handler handler, final int appWidgetId, final Context context) {
        switch (background) {
            case BACKGROUND_WITHOUT_WHITE:
                backgroundWithoutBlack(views);
                appWidgetManager.updateAppWidget(appWidgetId, views);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundWithoutWhite(views);
                        notifyWidget(context, appWidgetManager, appWidgetId);

                    }
                }, 50);
                break;

            case BACKGROUND_WITHOUT_BLACK:
                backgroundWithoutWhite(views);
                appWidgetManager.updateAppWidget(appWidgetId, views);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundWithoutBlack(views);
                        notifyWidget(context, appWidgetManager, appWidgetId);
                    }
                }, 50);

                break;

            case BACKGROUND_DARK_TRANSPARENT:
                setBackgroundWithoutWhiteStroke(views);
                appWidgetManager.updateAppWidget(appWidgetId, views);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundDarkTransparent(views);
                        notifyWidget(context, appWidgetManager, appWidgetId);
                    }
                }, 50);
                break;

            case BACKGROUND_LIGHT_TRANSPARENT:
                setBackgroundWithoutInactiveStroke(views);
                appWidgetManager.updateAppWidget(appWidgetId, views);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundLightTransparent(views);
                        notifyWidget(context, appWidgetManager, appWidgetId);
                    }
                }, 50);

                break;

            case BACKGROUND_DARK:
                setBackgroundWithoutWhiteStroke(views);
                appWidgetManager.updateAppWidget(appWidgetId, views);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundDark(views);
                        notifyWidget(context, appWidgetManager, appWidgetId);
                    }
                }, 50);
                break;

            case BACKGROUND_LIGHT:
            default:
                setBackgroundWithoutInactiveStroke(views);
                appWidgetManager.updateAppWidget(appWidgetId, views);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundWhite(views);
                        notifyWidget(context, appWidgetManager, appWidgetId);
                    }
                }, 50);
                break;
        }
    }

    /**
     * Delegates to the static full rebuild, so the delayed runnables redraw from stored settings
     * rather than from the flash views.
     */
    private void notifyWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Runs the stored action. The brightness actions send a relative change of 0.1 up or down to
     * the lights that are active, and unknown codes toggle all lights just like ALL_LIGHTS.
     */
    private void handleOnWidgetClickAction(int widgetClickAction, Context context, HueSDK sdk, String uniqueId, int appWidgetId) {
        switch (widgetClickAction) {
            case ALL_LIGHTS:
                updateAllLights(sdk);
                break;
            case BRIGHTNESS_DOWN:
                StateCommandData.build(sdk).setDeltaBrightness(-0.1f).executeForActiveLights();
                break;
            case BRIGHTNESS_UP:
                StateCommandData.build(sdk).setDeltaBrightness(0.1f).executeForActiveLights();
                break;
            case GROUP:
                updateGroup(context, sdk, uniqueId, appWidgetId);
                break;
            case LIGHT:
                updateLight(context, sdk, uniqueId, appWidgetId);
                break;
            case SNAPSHOT:
                updateSnapshot(context, sdk, uniqueId, appWidgetId);
                break;
            default:
                updateAllLights(sdk);
                break;
        }
    }

    /**
     * Fetches the all-lights group from the cache and sends the opposite of its current on state
     * to the whole group, so one tap turns everything off if the group reports on, and on
     * otherwise.
     */
    private void updateAllLights(final HueSDK sdk) {
        sdk.getCacheManager().getGroupByUniqueId("all-lights-group-data").subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BaseGroup>() {
            @Override
            public void call(BaseGroup data) {
                StateCommandData.build(sdk).setTurnedOn(!data.isTurnedOn()).executeForGroup(data);
            }
        });
    }

    /**
     * Snapshot tap: the widget name is refreshed first. If the snapshot counts as on against the
     * currently available lights, each of its lights is switched off with its own command;
     * otherwise the snapshot is recalled. A missing snapshot shows a short error toast.
     */
    private void updateSnapshot(final Context context, final HueSDK sdk, String uniqueId, final int appWidgetId) {
        sdk.getCacheManager().getSnapshot(uniqueId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<SnapshotData>() {
            @Override
            public void call(final SnapshotData lightData) {
                if (lightData != null) {
                    updateName(context, lightData.getName(), appWidgetId);
                    // The light list is fetched inside the snapshot callback, so the on check
                    // pairs the found snapshot with the current list of available lights.
                    sdk.getCacheManager().getAvailableLights().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<LightData>>() {
                        @Override
                        public void call(List<LightData> availableLights) {
                            if (lightData.isTurnedOn(availableLights)) {
                                List<LightData> lights = lightData.getLights();
                                for (int i = 0; i < lights.size(); i++) {
                                    StateCommandData.build(sdk).setTurnedOn(false).executeForLights(lights.get(i).getUniqueId());
                                }
                            } else {
                                sdk.recallSnapshot(lightData);
                            }
                        }
                    });
                } else {
                    Toast.makeText(context, R.string.widget_error_snapshot, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Toggles a group from its cached on state and refreshes the widget name. A group that is not
     * found shows an error toast instead.
     */
    private void updateGroup(final Context context, final HueSDK sdk, String uniqueId, final int appWidgetId) {
        sdk.getCacheManager().getGroupByUniqueId(uniqueId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BaseGroup>() {
            @Override
            public void call(BaseGroup data) {
                if (data != null) {
                    updateName(context, data.getName(), appWidgetId);
                    StateCommandData.build(sdk).setTurnedOn(!data.isTurnedOn()).executeForGroup(data);
                } else {
                    Toast.makeText(context, R.string.widget_error_group, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Toggles one light by its unique id based on the cached state. For example, a light cached as
     * on receives setTurnedOn(false), while a missing light shows an error toast.
     */
    private void updateLight(final Context context, final HueSDK sdk, final String uniqueId, final int appWidgetId) {
        sdk.getCacheManager().getLightByUniqueId(uniqueId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LightData>() {
            @Override
            public void call(LightData data) {
                if (data != null) {
                    updateName(context, data.getName(), appWidgetId);
                    StateCommandData.build(sdk).setTurnedOn(!data.isTurnedOn()).executeForLights(uniqueId);
                } else {
                    Toast.makeText(context, R.string.widget_error_light, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * partiallyUpdateAppWidget merges only the new text into the current widget, so icon,
     * background and click intent stay as they are. A full update with these views would carry
     * nothing else.
     */
    private void updateName(Context context, String name, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.huewidget);
        views.setTextViewText(R.id.widget_name, name);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Called by the system with the ids to refresh; each one is rebuilt from preferences.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        logger.debug("onUpdate");
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the four keys that createAppWidget wrote, so nothing is left for the id and any
        // later read of it gets the defaults.
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences prefs = HUEApplication.getInstance().getDefaultSharedPreferences();
            prefs.edit().remove(BG_TAG + appWidgetId).apply();
            prefs.edit().remove(TYPE_TAG + appWidgetId).apply();
            prefs.edit().remove(MODEL_TAG + appWidgetId).apply();
            prefs.edit().remove(ID_TAG + appWidgetId).apply();
        }
    }

    /**
     * Left empty: all widget state is kept per id in preferences and handled by the other
     * callbacks.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
