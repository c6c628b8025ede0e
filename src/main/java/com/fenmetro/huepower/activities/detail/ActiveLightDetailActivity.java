/*
 * Shows and controls the lights that the SDK cache reports as active, with the cached all-lights
 * group as the target when none are active. loadData fetches both from the cache on background
 * threads and hands them to the main thread. There updateDetailSpecificUI works out isAnyOn and
 * the palette colour, then redraws the toggle image, palette and brightness slider. User input
 * becomes StateCommandData commands through three routes: the debounced slider subscription made
 * in onResume, the toggle and palette clicks set in initOnClicks, and the colour listeners built
 * in initListeners. Picking, adding and editing colours open SuperColorPickerActivity with request
 * codes 5, 6 and 7.
 */
package com.fenmetro.huepower.activities.detail;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.SuperColorPickerActivity;
import com.fenmetro.huepower.adapters.ColorBottomSheetAdapter;
import com.fenmetro.huepower.adapters.ColorButtonAdapter;
import com.fenmetro.huepower.interfaces.ColorBottomSheetOptionSelectedListener;
import com.fenmetro.huepower.interfaces.ColorListener;
import com.fenmetro.huepower.interfaces.ColorSelectedListener;
import com.fenmetro.huepower.utils.RxSeekBarExtension;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.colors.ColorConverter;
import com.fenmetro.huesdk.utils.colors.ColorType;
import com.fenmetro.huesdk.utils.colors.KelvinToRgbConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ActiveLightDetailActivity
        extends DetailActivity {

    /**
     * True when at least one entry of activeLights is both reachable and on. It is recomputed on
     * every updateDetailSpecificUI, and colorSelectedListener reads it to choose between the
     * active lights and the all-lights group.
     */
    private boolean isAnyOn;
    /**
     * Set to an empty list in onCreate, so handlers that run before the first cache result see an
     * empty list rather than null. Each non-null cache result replaces it as a whole.
     */
    private List<LightData> activeLights;
    /**
     * Filled by a cache query separate from the active-light list, so it can still be null after
     * the lights arrive. The slider and click handlers check it for null before sending to it.
     */
    private BaseGroup allLightsGroup;

    @Override
    protected void onCreate(
            @Nullable
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeLights = new ArrayList<>();
        // Updates header color
        if (toolbar != null && cardView != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.light_card_bg));
            cardView.setBackgroundColor(getResources().getColor(R.color.light_card_bg));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Debounce sends only the value the slider settles on. observeOn keeps activeLights and
        // skipNextBrightness on the main thread, where loadData also writes them.
        brightnessSubscription = RxSeekBarExtension.changes(brightness, true, onSeekBarChangeListener)
                .debounce(RxSeekBarExtension.SLIDER_DEBOUNCE_MS.intValue(), TimeUnit.MILLISECONDS).observeOn(
                        AndroidSchedulers.mainThread()).subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // While skipNextBrightness is set, this emission sends nothing, and the
                        // check below clears the flag. So each time skipNextBrightness is set,
                        // exactly one slider value is dropped.
                        if (!skipNextBrightness ) {
                            // The division by 255.0f below turns the slider value into a 0..1
                            // fraction, e.g. 128 becomes 128 / 255 ≈ 0.502.
                            short current = integer.shortValue();
                            if (!activeLights.isEmpty()) {
                                // With active lights present, a value above 3 sets their
                                // brightness. A value of 3 or less is handled as switching off.
                                if (current > 3) {
                                    // Passes false to setTurnedOnIfRequired here, unlike the
                                    // branch with no active lights, which passes true.
                                    StateCommandData.build(
                                            hueSDK).setBrightness(
                                            current / 255.0f).setTurnedOnIfRequired(
                                            false).executeForActiveLights();
                                } else {
                                    if (allLightsGroup != null &&
                                        !allLightsGroup.getLights().isEmpty()) {
                                        // The low brightness goes to the active lights first, and
                                        // only then is the whole all-lights group switched off.
                                        StateCommandData.build(
                                                hueSDK).setBrightness(
                                                current / 255.0f).setTurnedOnIfRequired(
                                                false).executeForActiveLights();
                                        StateCommandData.build(hueSDK).setTurnedOn(false)
                                                .executeForGroup(allLightsGroup);
                                    }
                                }
                            } else {
                                // With no active lights, moving the slider switches the all-lights
                                // group on. This needs the group to be loaded and to hold at least
                                // one light.
                                if (allLightsGroup != null &&
                                    !allLightsGroup.getLights().isEmpty()) {
                                    if (current > 3) {
                                        StateCommandData.build(
                                                hueSDK).setBrightness(
                                                current / 255.0f).setTurnedOnIfRequired(
                                                true).executeForGroup(allLightsGroup);
                                    } else {
                                        // At 3 or less the group is turned on at a fixed 0.25
                                        // instead of the slider's own fraction, e.g. a slider
                                        // value of 2 still sends 0.25.
                                        StateCommandData.build(
                                                hueSDK).setBrightness(
                                                0.25f).setTurnedOnIfRequired(
                                                true).executeForGroup(allLightsGroup);
                                    }
                                }
                            }
                        }
                        if (skipNextBrightness) {
                            skipNextBrightness = !skipNextBrightness;
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the activity is destroyed before onResume ever created a subscription.
        if (brightnessSubscription != null) {
            brightnessSubscription.unsubscribe();
        }
    }

    @Override
    protected void initOnClicks() {
        // The toggle image acts as an on/off switch. With any active light it turns the whole
        // group off; otherwise it turns the group on.
        image.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The off command goes to the whole all-lights group, not only to the
                        // active lights.
                        if (!activeLights.isEmpty() && allLightsGroup != null) {
                            StateCommandData.build(hueSDK).setTurnedOn(false)
                                    .executeForGroup(allLightsGroup);
                        } else {
                            if (allLightsGroup != null &&
                                !allLightsGroup.getLights().isEmpty()) {
                                // A group brightness below 26 is raised to a fixed 0.25 along with
                                // the turn-on. Otherwise the group is just turned on at the
                                // brightness it already holds.
                                if (allLightsGroup.getBrightness() < 26) {
                                    StateCommandData.build(hueSDK).setBrightness(0.25f)
                                            .setTurnedOnIfRequired(true)
                                            .executeForGroup(allLightsGroup);
                                } else {
                                    StateCommandData.build(hueSDK).setTurnedOn(true)
                                            .executeForGroup(allLightsGroup);
                                }
                            }
                        }
                    }
                });
        palette.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When nothing is active, the group is switched on before the picker
                        // opens.
                        if (activeLights.isEmpty() && allLightsGroup != null) {
                            StateCommandData.build(hueSDK).setTurnedOn(true)
                                    .executeForGroup(allLightsGroup);
                        }
                        // Request code 5 marks this launch. The extras give the current palette
                        // type and value as the picker's starting colour and flag that it acts on
                        // active lights.
                        Intent intent = new Intent(
                                ActiveLightDetailActivity.this,
                                SuperColorPickerActivity.class);
                        intent.putExtra("type", paletteType.getType());
                        intent.putExtra("is_active_lights", true);
                        intent.putExtra("detail_type", detailType);
                        intent.putExtra("initial_color", paletteType.getValue());
                        startActivityForResult(intent, 5);
                    }
                });
    }

    @Override
    protected void handleCacheUpdate(final boolean initOnClicks) {
        // Every cache update reloads both the active-light list and the all-lights group.
        loadData(initOnClicks);
    }

    private void loadData(final boolean initOnClicks) {
        // These are two independent queries whose callbacks reach the main thread in whichever
        // order they finish. The UI can therefore be redrawn before allLightsGroup is set.
        hueSDK.getCacheManager().getActiveLights().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<List<LightData>>() {
                    @Override
                    public void call(List<LightData> result) {
                        // A null list closes the screen. An empty list is kept and drawn as the
                        // all-off state.
                        if (result != null) {
                            activeLights = result;
                            updateDetailSpecificUI();
                            // Click handlers are attached only when the caller asks for it, and
                            // only after a non-null result has arrived.
                            if (initOnClicks) {
                                initOnClicks();
                            }
                        } else {
                            finish();
                        }
                    }
                });

        // Looks up the group under the fixed id "all-lights-group-data" and stores the emitted
        // group as it comes.
        hueSDK.getCacheManager().getGroupByUniqueId(
                "all-lights-group-data").subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<BaseGroup>() {
                    @Override
                    public void call(BaseGroup group) {
                        allLightsGroup = group;
                    }
                });
    }

    @Override
    protected void initListeners() {
        // Handles actions from a favourite colour's bottom sheet. Rearrange enters drag mode, edit
        // reopens the picker on that colour, and delete removes it and saves the favourites.
        colorBottomSheetOptionSelectedListener = new ColorBottomSheetOptionSelectedListener() {
            @Override
            public void onRearrange() {
                setDragMode(true);
            }

            @Override
            public void onEdit(int position) {
                // Request code 7 marks an edit. The slot index is passed as edit_position together
                // with that slot's current colour and type.
                Intent intent = new Intent(ActiveLightDetailActivity.this,
                                           SuperColorPickerActivity.class);
                ColorType colorType = colorButtonAdapter.getColorForPosition(position);

                intent.putExtra("is_edit", true);
                intent.putExtra("type", colorType.getType());
                intent.putExtra("edit_position", position);
                intent.putExtra("initial_color", colorType.getValue());
                intent.putExtra("detail_type", detailType);
                intent.putExtra("is_active_lights", true);

                startActivityForResult(intent, 7);
            }

            @Override
            public void onDelete(int position) {
                colorButtonAdapter.deleteColor(position);
                // Preferences are rewritten from the adapter's list after the delete, so the
                // stored favourites match the list on screen.
                updateFavPrefs(colorButtonAdapter.getFavoriteColors());
            }
        };

        colorListener = new ColorListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // A drag starts only in drag mode, which onRearrange turns on.
                if (isDragMode) {
                    touchHelper.startDrag(viewHolder);
                }
            }

            @Override
            public void onColorOptions(ColorType colorType,
                                       ColorButtonAdapter colorButtonAdapter,
                                       int position) {
                // Builds a new bottom sheet for each request. The adapter gets the tapped position
                // and reports the chosen option to colorBottomSheetOptionSelectedListener.
                ColorBottomSheetAdapter bottomSheetAdapter = new ColorBottomSheetAdapter(
                        position,
                        colorBottomSheetOptionSelectedListener, false);
                View contentView = View.inflate(ActiveLightDetailActivity.this,
                                                R.layout.bottom_sheet, null);
                RecyclerView mRecyclerView = (RecyclerView) contentView.findViewById(
                        R.id.recycler_view);
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setLayoutManager(
                        new LinearLayoutManager(
                                ActiveLightDetailActivity.this));
                mRecyclerView.setAdapter(bottomSheetAdapter);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(
                        ActiveLightDetailActivity.this);
                bottomSheetDialog.setContentView(contentView);
                // The adapter receives the dialog after the content view is set and before it is
                // shown.
                bottomSheetAdapter.setDialog(bottomSheetDialog);
                bottomSheetDialog.show();
            }

            @Override
            public void onAddColor() {
                // Adding a colour is blocked in drag mode and when paletteType is null or has an
                // empty type. Request code 6 marks this launch.
                if (!isDragMode &&
                    paletteType != null &&
                    !Helpers.isStringEmpty(paletteType.getType())) {
                    Intent intent = new Intent(ActiveLightDetailActivity.this,
                                               SuperColorPickerActivity.class);
                    intent.putExtra("type", paletteType.getType());
                    intent.putExtra("initial_color", paletteType.getValue());
                    intent.putExtra("detail_type", detailType);
                    intent.putExtra("is_active_lights", true);
                    startActivityForResult(intent, 6);
                }
            }

            @Override
            public void onRecentChanged(ColorType colorType) {
                updateRecent(colorType);
            }

            @Override
            public void addColorToFavorites(ColorType colorType) {
                List<ColorType> colorTypeList = colorButtonAdapter.getFavoriteColors();

                // A colour already in the favourites is not added again; the snackbar is shown
                // instead. The check relies on ColorType equality through contains.
                if (!colorTypeList.contains(colorType)) {
                    colorButtonAdapter.addFavoriteColor(colorType);
                    updateFavPrefs(colorButtonAdapter.getFavoriteColors());
                } else {
                    showSnackbar();
                }
            }
        };

        colorSelectedListener = new ColorSelectedListener() {
            @Override
            public void onSelectColor(String pos, ColorType colorType) {
                // Only the "RGB" and "CT" types send a command. Any other type does nothing.
                if (colorType.getType().equals("RGB")) {
                    // With no light on, the colour goes to the whole all-lights group, which is
                    // turned on at 0.25 brightness. Otherwise it goes only to the active lights,
                    // with no brightness in the command.
                    if (!isAnyOn) {
                        StateCommandData.build(hueSDK).setColor(colorType.getValue())
                                .setTurnedOnIfRequired(true).setBrightness(0.25f)
                                .executeForGroup(allLightsGroup);
                    } else {
                        StateCommandData.build(hueSDK).setColor(colorType.getValue())
                                .setTurnedOnIfRequired(true).executeForActiveLights();
                    }
                } else if (colorType.getType().equals("CT")) {
                    if (!isAnyOn) {
                        // Same split as the RGB case, but the value is sent as a colour
                        // temperature.
                        StateCommandData.build(hueSDK)
                                .setColorTemperature(colorType.getValue())
                                .setTurnedOnIfRequired(true).setBrightness(0.25f)
                                .executeForGroup(allLightsGroup);
                    } else {
                        StateCommandData.build(hueSDK)
                                .setColorTemperature(colorType.getValue())
                                .setTurnedOnIfRequired(true).executeForActiveLights();
                    }
                }
            }
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail;
    }

    @Override
    protected void updateDetailSpecificUI() {
        // The light picker and shade are hidden on every redraw of this combined view.
        if (lightSelect.getVisibility() != View.GONE) {
            lightSelect.setVisibility(View.GONE);
        }
        shade.setVisibility(View.GONE);
        // Reset before the scan so that a redraw after every light turns off clears it. A light
        // counts only if it is both reachable and on, e.g. an unreachable light reported as on
        // leaves isAnyOn false.
        isAnyOn = false;
        if (!activeLights.isEmpty()) {
            for (int i = 0; i < activeLights.size(); i++) {
                if (activeLights.get(i).isReachable() && activeLights.get(i).isTurnedOn()) {
                    isAnyOn = true;
                }
            }
        }
        // An empty list falls back to the default palette colour. For a non-empty list with
        // nothing on, paletteType keeps whatever value it already had.
        if (activeLights.isEmpty()) {
            paletteType = new ColorType("RGB",
                                        getResources().getColor(R.color.detailPaletteDefault));
        }
        int color;
        if (isAnyOn) {
            backpalette.setVisibility(View.GONE);
            image.setColorFilter(getResources().getColor(R.color.detailPageToggleButtonOn));
            // The first entry of activeLights supplies the colour and brightness shown, whichever
            // light made isAnyOn true.
            LightData light = activeLights.get(0);
            // An empty colour mode uses the default palette colour. "ct" gives a CT palette, and
            // any other mode gives an RGB colour built from the light's state and model id.
            if (!Helpers.isStringEmpty(light.getColorMode())) {
                if (light.getColorMode().equals("ct")) {
                    // Hue reports ct in mireds. Dividing MIRAD by it gives the kelvin value that
                    // KelvinToRgbConverter expects below. A ct of 0 falls back to 6500 K.
                    paletteType = new ColorType("CT", light.getCt() == 0 ? 6500 : HUEApplication.MIRAD.intValue() / light.getCt());
                } else {
                    paletteType = new ColorType("RGB",
                                                ColorConverter.colorFromState(
                                                        light.getState(),
                                                        light.getModelId()));
                }
            } else {
                paletteType = new ColorType("RGB",
                                            getResources().getColor(R.color.detailPaletteDefault));
            }
            // CT palettes hold a kelvin value, so it is converted to an RGB int before tinting.
            // RGB palette values are used as they are.
            if (paletteType.getType().equals("CT")) {
                color = KelvinToRgbConverter.kelvinToRGB(paletteType.getValue());
            } else {
                color = paletteType.getValue();
            }
            palette.setColorFilter(color);
            brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC);
            // getThumb is available only from API 16 (Jelly Bean), hence the version check; older
            // devices keep the thumb's own colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                brightness.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
            // The slider and its text label both get the first light's brightness, so they always
            // agree.
            brightness.setProgress(light.getBrightness());
            updateBrightnessText(light.getBrightness());
        } else {
            // All-off state: backpalette is shown, the toggle and slider are greyed, the palette
            // filter is cleared with 0, and both the slider and its label are reset to 0.
            backpalette.setVisibility(View.VISIBLE);
            image.setColorFilter(getResources().getColor(R.color.detailLightIsTurnedOff));
            palette.setColorFilter(0);
            brightness.getProgressDrawable().setColorFilter(
                    getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                brightness.getThumb().setColorFilter(
                        getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC_ATOP);
            }
            brightness.setProgress(0);
            updateBrightnessText((short) 0);
        }
        if (getSupportActionBar() != null) {
            // The title is set only when the activity has a support action bar.
            getSupportActionBar().setTitle(R.string.active_lights);
        }
    }
}
