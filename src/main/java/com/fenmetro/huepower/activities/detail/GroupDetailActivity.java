/*
 * Shows and controls one light group on the shared detail screen. The group is looked up in the
 * SDK cache by the id passed in the intent; each load redraws the toggle, palette and brightness
 * slider, and the first load can also attach the click handlers. Slider, toggle and color choices
 * become state commands sent to the whole group. A light-selection fragment can replace the
 * overview: tmpGroupLights holds the working membership and the cache listener is paused until the
 * overview returns, where the selection is written back only through the toolbar arrow.
 */
package com.fenmetro.huepower.activities.detail;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.SuperColorPickerActivity;
import com.fenmetro.huepower.adapters.ColorBottomSheetAdapter;
import com.fenmetro.huepower.adapters.ColorButtonAdapter;
import com.fenmetro.huepower.adapters.LightsAdapter;
import com.fenmetro.huepower.fragments.toplevel.LightsFragment;
import com.fenmetro.huepower.interfaces.ColorBottomSheetOptionSelectedListener;
import com.fenmetro.huepower.interfaces.ColorListener;
import com.fenmetro.huepower.interfaces.ColorSelectedListener;
import com.fenmetro.huepower.interfaces.lights.LightActionListener;
import com.fenmetro.huepower.utils.RxSeekBarExtension;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.group.AllLightsGroupData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.colors.ColorType;
import com.fenmetro.huesdk.utils.colors.KelvinToRgbConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Displays the content of a grouped lights
 */
public class GroupDetailActivity extends DetailActivity {

    /**
     * Latest group read from the cache; it stays null until the first load completes, which is why
     * color selection checks it before use.
     */
    private BaseGroup group;
    /**
     * Non-null only while the light-selection fragment is open; the toolbar arrow clears it, and
     * addLightToGroup pushes the selection into it only if it is set.
     */
    private LightsFragment lightsFragment;
    /**
     * Created in onCreate and passed to each LightsFragment opened from the light-select button.
     */
    private LightActionListener lightActionListener;
    /**
     * Working copy of the group's lights while the selection fragment is open, refilled from the
     * group each time it opens.
     */
    private List<LightData> tmpGroupLights = new ArrayList<>();

    /**
     * Every cache update reloads the group from the cache, so the screen follows changes made
     * elsewhere.
     */
    @Override
    protected void handleCacheUpdate(boolean withOnClicks) {
        loadData(withOnClicks);
    }

    /**
     * Runs the cache lookup on a new thread and delivers the result on the main thread, because
     * the callback touches views.
     */
    private void loadData(final boolean withOnClicks) {
        hueSDK.getCacheManager().getGroupByUniqueId(groupId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseGroup>() {
                    @Override
                    public void call(BaseGroup dbGroup) {
                        // Click handlers are attached only after a group exists, since each
                        // handler dereferences the group field.
                        if (dbGroup != null) {
                            group = dbGroup;
                            updateDetailSpecificUI();
                            if (withOnClicks) {
                                initOnClicks();
                            }
                        } else {
                            // When the cache has no group for this id, the screen closes instead
                            // of showing a missing group.
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The id is read before super.onCreate so it is already set when the base class creates
        // the screen.
        groupId = getIntent().getStringExtra("group_id");
        super.onCreate(savedInstanceState);
        if (toolbar != null && cardView != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.group_card_bg));
            cardView.setBackgroundColor(getResources().getColor(R.color.group_card_bg));
        }

        // Of the twelve callbacks, only item click, toggle, group membership and unreachable click
        // do anything here; the rest are empty.
        lightActionListener = new LightActionListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder, LightsFragment lightsFragment) {
            }

            @Override
            public void onLightBrightnessChange(String id, float progress, boolean isGroup, boolean userInteracted) {
            }

            @Override
            public void onToggleAllLightsGroup(BaseGroup group, boolean isOn) {

            }

            @Override
            public void onTracking(boolean tracking) {

            }

            @Override
            public void onItemClick(LightData light, View view) {
                // Opens the single-light detail screen for the tapped light, identified by its
                // unique id.
                Intent detailIntent = new Intent(GroupDetailActivity.this, LightDetailActivity.class);
                detailIntent.putExtra("detail_type", 0);
                detailIntent.putExtra("status_bar_color", 1);
                detailIntent.putExtra("unique_id", light.getUniqueId());
                startActivity(detailIntent);
            }

            @Override
            public void onItemLongClick(LightsAdapter adapter, LightData light, int pos) {

            }

            @Override
            public void onTurnOff(LightData light) {

            }

            @Override
            public void onToggleLight(LightData light) {
                // Sends the inverse of the light's current on state, addressed to that one light.
                StateCommandData.build(hueSDK).setTurnedOn(!light.isTurnedOn()).executeForLights(light.getUniqueId());
            }

            @Override
            public void onActiveLightsDetailClick() {

            }

            @Override
            public void changeActiveLightsBrightness(float value) {

            }

            @Override
            public void addLightToGroup(LightData light, boolean add) {
                // Adding appends the light; removing a light that leaves the selection empty shows
                // a warning that a group cannot be empty.
                if (add) {
                    tmpGroupLights.add(light);
                } else {
                    tmpGroupLights.remove(light);
                    if (tmpGroupLights.isEmpty()) {
                        showEmptyGroupSnackbar();
                    }
                }
                // The fragment is given the ids of the current selection so it can redraw which
                // lights are checked.
                List<String> lightIdsInGroup = new ArrayList<>();
                for (int i = 0; i < tmpGroupLights.size(); i++) {
                    lightIdsInGroup.add(tmpGroupLights.get(i).getUniqueId());
                }
                if (lightsFragment != null) {
                    lightsFragment.setLightIdsInGroup(lightIdsInGroup);
                }
            }

            @Override
            public void onUnreachableClick() {
                // Uses the dark primary color as background, unlike the empty-group warning, which
                // uses the regular snackbar background.
                Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.light_unreachable, Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                TextView snackBarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                snackBarText.setTextColor(getResources().getColor(R.color.snackbarText));
                snackbar.show();
            }
        };
    }

    /**
     * Styles the snackbar background and text with the app's snackbar colors before showing it.
     */
    private void showEmptyGroupSnackbar() {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.no_empty_group, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbarBackground));
        TextView snackBarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        snackBarText.setTextColor(getResources().getColor(R.color.snackbarText));
        snackbar.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Slider changes are debounced by SLIDER_DEBOUNCE_MS, so only the value the user settles
        // on is sent; the subscription is released in onDestroy.
        brightnessSubscription = RxSeekBarExtension.changes(brightness, true, onSeekBarChangeListener)
                .debounce(RxSeekBarExtension.SLIDER_DEBOUNCE_MS.intValue(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer progress) {
                        // When skipNextBrightness is set, exactly one emission is ignored and the
                        // flag is cleared below, so a progress change made by code is not sent back
                        // to the group.
                        if (!skipNextBrightness) {
                            // Progress is on a 0 to 255 scale and is sent as a fraction; for
                            // example 128 becomes 128 / 255, about 0.50, and turns the group on if
                            // needed.
                            short rProgress = progress.shortValue();
                            if (rProgress > 3) {
                                StateCommandData.build(hueSDK)
                                        .setBrightness(rProgress / 255f)
                                        .setTurnedOnIfRequired(true)
                                        .executeForGroup(group);
                            } else {
                                // At a progress of 3 or less, an off group receives nothing; an on
                                // group first gets the low brightness and then a command that
                                // switches it off.
                                if (group.isTurnedOn()) {
                                    StateCommandData.build(hueSDK)
                                            .setBrightness(rProgress / 255f)
                                            .setTurnedOnIfRequired(true)
                                            .executeForGroup(group);
                                    StateCommandData.build(hueSDK)
                                            .setTurnedOn(!group.isTurnedOn())
                                            .executeForGroup(group);
                                }
                            }
                        }
                        if (skipNextBrightness) {
                            skipNextBrightness = !skipNextBrightness;
                        }
                    }
                });
    }

    /**
     * super.onBackPressed pops the selection fragment from the back stack; the visibility check
     * afterwards decides whether to return to the overview or close the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (findViewById(R.id.fragment_lights_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.fragmentGroupOverview).setVisibility(View.VISIBLE);
            findViewById(R.id.fragment_lights_container).setVisibility(View.GONE);
            if (toolbar != null && getSupportActionBar() != null) {
                if (group instanceof AllLightsGroupData) {
                    getSupportActionBar().setTitle(R.string.all_lights_group);
                } else {
                    // Title falls back to the group's own name for any group other than the
                    // all-lights group.
                    getSupportActionBar().setTitle(group.getName());
                }
            }
            // Back writes the group's current light list, not tmpGroupLights, so choices made in
            // the selection are applied only through the toolbar arrow.
            hueSDK.setLightsInGroup(group, group.getLights());
            // Re-registers the cache listener that was removed when the selection opened, so cache
            // updates redraw the overview again.
            HUEApplication.getInstance().getSdk().addCacheUpdateListener(cacheUpdateListener);
            // With the overview back, the navigation arrow once again closes the screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Stops the slider stream so no further brightness commands are sent after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (brightnessSubscription != null) {
            brightnessSubscription.unsubscribe();
        }
    }

    /**
     * Attaches the toggle, palette and light-select handlers; called from loadData only after the
     * group is known.
     */
    @Override
    protected void initOnClicks() {
        // toggle group lights on/off
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An off group whose stored brightness is below 26 is turned on at 0.25 instead of
                // at its low stored level; for example off at 10 sends 0.25 plus on, while off at
                // 100 just toggles on.
                if (!group.isTurnedOn() && group.getBrightness() < 26) {
                    StateCommandData.build(hueSDK)
                            .setBrightness(0.25f)
                            .setTurnedOnIfRequired(true)
                            .executeForGroup(group);
                } else {
                    StateCommandData.build(hueSDK)
                            .setTurnedOn(!group.isTurnedOn())
                            .executeForGroup(group);
                }
            }
        });

        // open color picker activity
        palette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every light in the group is switched on before the picker opens when not all of
                // them already are.
                if (!group.isAllOn()) {
                    StateCommandData.build(hueSDK)
                            .setTurnedOn(true)
                            .executeForGroup(group);
                }

                Intent intent = new Intent(GroupDetailActivity.this, SuperColorPickerActivity.class);
                // The picker opens only when the palette has a type; request code 5 marks this
                // launch, separate from 6 for adding and 7 for editing a favorite.
                if (!Helpers.isStringEmpty(paletteType.getType())) {
                    intent.putExtra("type", paletteType.getType());
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("initial_color", paletteType.getValue());
                    intent.putExtra("detail_type", 1);
                    startActivityForResult(intent, 5);
                }
            }
        });

        // open lights overview
        lightSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection starts from the group's current lights, so unchanged membership is
                // written back as it was.
                tmpGroupLights.clear();
                tmpGroupLights.addAll(group.getLights());
                Bundle bundle = new Bundle();
                lightsFragment = new LightsFragment();
                bundle.putInt("fragment_type", 1);
                bundle.putBoolean("group_check", true);
                bundle.putString("unique_id", groupId);
                lightsFragment.setArguments(bundle);
                lightsFragment.setLightsListener(lightActionListener);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.fragment_lights_container, lightsFragment);
                transaction.commit();
                findViewById(R.id.fragmentGroupOverview).setVisibility(View.GONE);
                findViewById(R.id.fragment_lights_container).setVisibility(View.VISIBLE);
                // The cache listener is removed so cache updates cannot reload the overview while
                // the selection is shown.
                hueSDK.removeCacheUpdateListener(cacheUpdateListener);

                // The toolbar arrow becomes the way back from the selection, and it is the only
                // path that applies tmpGroupLights.
                if (toolbar != null && getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    getSupportActionBar().setTitle(R.string.select_lights_group);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            findViewById(R.id.fragmentGroupOverview).setVisibility(View.VISIBLE);
                            findViewById(R.id.fragment_lights_container).setVisibility(View.GONE);
                            // An empty selection is not written, so deselecting every light leaves
                            // the group's membership unchanged.
                            if (!tmpGroupLights.isEmpty()) {
                                hueSDK.setLightsInGroup(group, tmpGroupLights);
                            }
                            getSupportActionBar().setTitle(group.getName());
                            // Clearing the fragment reference stops later membership changes from
                            // being pushed to a fragment that is no longer shown.
                            lightsFragment = null;
                            hueSDK.addCacheUpdateListener(cacheUpdateListener);
                            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the three listener fields used by the color list: bottom-sheet options, color buttons
     * and color selection.
     */
    @Override
    protected void initListeners() {
        colorBottomSheetOptionSelectedListener = new ColorBottomSheetOptionSelectedListener() {
            @Override
            public void onRearrange() {
                // Turns on drag mode, which onStartDrag checks before starting a drag.
                setDragMode(true);
            }

            @Override
            public void onEdit(int pos) {
                // Opens the picker in edit mode with the color at that position; request code 7
                // and edit_position identify which favorite changes.
                Intent intent = new Intent(GroupDetailActivity.this, SuperColorPickerActivity.class);
                ColorType color = colorButtonAdapter.getColorForPosition(pos);
                intent.putExtra("is_edit", true);
                intent.putExtra("type", color.getType());
                intent.putExtra("edit_position", pos);
                intent.putExtra("initial_color", color.getValue());
                intent.putExtra("detail_type", detailType);
                intent.putExtra("group_id", groupId);
                startActivityForResult(intent, 7);
            }

            @Override
            public void onDelete(int pos) {
                // The adapter's favorites are saved after each removal so stored favorites match
                // the list.
                colorButtonAdapter.deleteColor(pos);
                updateFavPrefs(colorButtonAdapter.getFavoriteColors());
            }
        };

        colorListener = new ColorListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // Drags start only in drag mode, so a long press outside rearranging does nothing.
                if (isDragMode) {
                    touchHelper.startDrag(viewHolder);
                }
            }

            @Override
            public void onColorOptions(ColorType color, ColorButtonAdapter colorButtonAdapter, int position) {
                // Builds a bottom sheet listing the options for the chosen position and hands the
                // dialog to the adapter before showing it.
                ColorBottomSheetAdapter bottomSheetAdapter = new ColorBottomSheetAdapter(position, colorBottomSheetOptionSelectedListener, false);
                final View view = View.inflate(GroupDetailActivity.this, R.layout.bottom_sheet, null);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(GroupDetailActivity.this));
                recyclerView.setAdapter(bottomSheetAdapter);
                BottomSheetDialog dialog = new BottomSheetDialog(GroupDetailActivity.this);
                dialog.setContentView(view);
                bottomSheetAdapter.setDialog(dialog);
                dialog.show();
            }

            @Override
            public void onAddColor() {
                // Adding a color is ignored while rearranging, and when the palette is missing or
                // has no type.
                if (!isDragMode) {
                    if (paletteType != null) {
                        if (!Helpers.isStringEmpty(paletteType.getType())) {
                            Intent intent = new Intent(GroupDetailActivity.this, SuperColorPickerActivity.class);
                            intent.putExtra("type", paletteType.getType());
                            intent.putExtra("initial_color", paletteType.getValue());
                            intent.putExtra("detail_type", detailType);
                            intent.putExtra("group_id", groupId);
                            startActivityForResult(intent, 6);
                        }
                    }
                }
            }

            @Override
            public void onRecentChanged(ColorType color) {
                updateRecent(color);
            }

            @Override
            public void addColorToFavorites(ColorType color) {
                // A color already in the favorites is not added twice; a snackbar is shown
                // instead.
                if (!colorButtonAdapter.getFavoriteColors().contains(color)) {
                    colorButtonAdapter.addFavoriteColor(color);
                    updateFavPrefs(colorButtonAdapter.getFavoriteColors());
                } else {
                    showSnackbar();
                }
            }
        };

        // Applies a picked color to the group; any type other than RGB or CT sends nothing.
        colorSelectedListener = new ColorSelectedListener() {
            @Override
            public void onSelectColor(String type, ColorType colorType) {

                // send state command
                if (group != null) {

                    if (colorType.getType().equals("RGB")) {
                        // The threshold is 0.05 times 255, which is 12.75, so an off group at
                        // brightness 12 also gets brightness 0.25 while one at 13 turns on at its
                        // stored level.
                        if (!group.isTurnedOn() && group.getBrightness() < 0.05f * 255) {
                            StateCommandData.build(hueSDK)
                                    .setColor(colorType.getValue())
                                    .setTurnedOnIfRequired(true)
                                    .setBrightness(0.25f)
                                    .executeForGroup(group);
                        } else {
                            StateCommandData.build(hueSDK)
                                    .setColor(colorType.getValue())
                                    .setTurnedOnIfRequired(true)
                                    .executeForGroup(group);
                        }

                    } else if (colorType.getType().equals("CT")) {
                        // Same rule as for RGB, but the value is sent as a color temperature.
                        if (!group.isTurnedOn() && group.getBrightness() < 0.05f * 255) {
                            StateCommandData.build(hueSDK)
                                    .setColorTemperature(colorType.getValue())
                                    .setTurnedOnIfRequired(true)
                                    .setBrightness(0.25f)
                                    .executeForGroup(group);
                        } else {
                            StateCommandData.build(hueSDK)
                                    .setColorTemperature(colorType.getValue())
                                    .setTurnedOnIfRequired(true)
                                    .executeForGroup(group);
                        }
                    }
                }
            }
        };
    }

    /**
     * Redraws the overview from the group field, which must be set; loadData calls it only after a
     * non-null group arrives.
     */
    @Override
    protected void updateDetailSpecificUI() {
        shade.setVisibility(View.GONE);
        lightSelect.setVisibility(View.VISIBLE);

        // The light-select button is hidden for the all-lights group and shown for every other
        // group.
        if (group instanceof AllLightsGroupData) {
            lightSelect.setVisibility(View.GONE);
        } else {
            lightSelect.setVisibility(View.VISIBLE);
        }

        // A null color mode gives the default palette color; "ct" gives a temperature palette, and
        // any other mode uses the group's RGB color.
        if (group.getColorMode() != null) {
            if (group.getColorMode().equals("ct")) {
                if (group.getColorTemperature() == 0) {
                    // The palette value is treated as kelvin further down. A temperature of 0
                    // falls back to 6500 K, which also avoids an integer division by
                    // zero.
                    paletteType = new ColorType("CT", 6500);
                } else {
                    // The group's stored temperature divides the MIRAD constant, giving the
                    // palette value that kelvinToRGB receives below.
                    paletteType = new ColorType("CT", HUEApplication.MIRAD.intValue() / group.getColorTemperature());
                }
            } else {
                paletteType = new ColorType("RGB", group.getColor());
            }
        } else {
            paletteType = new ColorType("RGB",
                    getResources().getColor(R.color.detailPaletteDefault));
        }

        // Colors are shown only when every light is on; a partly on group is drawn as off.
        if (group.isAllOn()) {
            backpalette.setVisibility(View.GONE);
            image.setColorFilter(getResources().getColor(R.color.detailPageToggleButtonOn));

            // CT palettes are turned into an RGB color so the palette icon, slider track and thumb
            // can all be tinted with one value.
            int tmpColor = paletteType.getType().equals("CT") ?
                    KelvinToRgbConverter.kelvinToRGB(paletteType.getValue()) : paletteType.getValue();
            palette.setColorFilter(tmpColor);

            brightness.getProgressDrawable().setColorFilter(tmpColor,
                    PorterDuff.Mode.SRC);

            // SeekBar.getThumb exists only from Jelly Bean on, so older versions keep the default
            // thumb.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                brightness.getThumb().setColorFilter(tmpColor, PorterDuff.Mode.SRC_ATOP);
            }

            // The slider and its label show the group's 0 to 255 brightness.
            brightness.setProgress(group.getBrightness());
            updateBrightnessText(group.getBrightness());
        } else {
            backpalette.setVisibility(View.VISIBLE);
            image.setColorFilter(getResources().getColor(R.color.detailLightIsTurnedOff));
            palette.setColorFilter(0);
            brightness.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorInactive),
                    PorterDuff.Mode.SRC);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                brightness.getThumb().setColorFilter(getResources().getColor(R.color.colorInactive),
                        PorterDuff.Mode.SRC_ATOP);
            }

            // An off or partly on group shows the slider at 0 with inactive coloring.
            brightness.setProgress(0);
            updateBrightnessText((short) 0);
        }

        if (getSupportActionBar() != null) {
            if (group instanceof AllLightsGroupData) {
                getSupportActionBar().setTitle(R.string.all_lights_group);
            } else {
                getSupportActionBar().setTitle(group.getName());
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // Uses the detail layout shared with the other detail screens.
        return R.layout.activity_detail;
    }
}
