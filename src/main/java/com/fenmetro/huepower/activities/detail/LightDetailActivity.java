/*
 * Shows and controls a single light. The cached light is looked up by its unique id on a
 * background thread and delivered on the main thread. There it is stored in the light field, the
 * palette, shade, brightness bar and title are redrawn, and on the first load the click handlers
 * are attached; if no light is found, the screen closes. The palette, add and edit actions open
 * the colour picker with the current colour and a flag for temperature-only bulbs. Chosen colours,
 * slider moves and the power button each send a state command to this light.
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
import com.fenmetro.huepower.interfaces.ColorFilter;
import com.fenmetro.huepower.interfaces.ColorListener;
import com.fenmetro.huepower.interfaces.ColorSelectedListener;
import com.fenmetro.huepower.utils.RxSeekBarExtension;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.colors.CIE1931Gamut;
import com.fenmetro.huesdk.utils.colors.ColorConverter;
import com.fenmetro.huesdk.utils.colors.ColorType;
import com.fenmetro.huesdk.utils.colors.KelvinToRgbConverter;

import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Activity for Light Detail View
 */

public class LightDetailActivity extends DetailActivity {

    /**
     * Null until the first cache lookup delivers a light; most handlers below dereference it
     * without a check, so they rely on that lookup having finished.
     */
    private LightData light;

    @Override
    protected void handleCacheUpdate(boolean onCreate) {
        // Every cache update reloads the light; onCreate decides whether click handlers are
        // attached as well.
        loadData(onCreate);
    }

    /**
     * The lookup runs on a new thread and the result is handled on the main thread, so views are
     * only touched from the UI thread. When the cache returns null (for example because the light
     * was removed), the activity finishes instead of drawing stale data.
     */
    private void loadData(final boolean onCreate) {
        hueSDK.getCacheManager().getLightByUniqueId(lightId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LightData>() {
            @Override
            public void call(LightData light) {
                if (light != null) {
                    LightDetailActivity.this.light = light;
                    updateDetailSpecificUI();
                    // Click handlers are attached only on the creation load, so later cache
                    // updates do not create new listeners each time.
                    if (onCreate) {
                        initOnClicks();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void initListeners() {
        colorBottomSheetOptionSelectedListener = new ColorBottomSheetOptionSelectedListener() {
            @Override
            public void onRearrange() {
                setDragMode(true);
            }

            // Opens the picker in edit mode with request code 7, passing the slot position and its
            // current type and value. The picker can then tell which favourite to replace.
            @Override
            public void onEdit(int position) {
                Intent intent = new Intent(LightDetailActivity.this, SuperColorPickerActivity.class);
                ColorType colorType = colorButtonAdapter.getColorForPosition(position);
                intent.putExtra("is_edit", true);
                intent.putExtra("type", colorType.getType());
                intent.putExtra("edit_position", position);
                intent.putExtra("initial_color", colorType.getValue());
                intent.putExtra("detail_type", detailType);
                intent.putExtra("unique_id", lightId);
                intent.putExtra("ct_only", CIE1931Gamut.isColorTemperatureModel(light.getModelId()));
                startActivityForResult(intent, 7);
            }

            // The deletion is written straight back to the stored favourites so the saved list
            // matches the adapter.
            @Override
            public void onDelete(int position) {
                colorButtonAdapter.deleteColor(position);
                updateFavPrefs(colorButtonAdapter.getFavoriteColors());
            }
        };

        colorListener = new ColorListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // Dragging only starts after onRearrange has switched drag mode on.
                if (isDragMode) {
                    touchHelper.startDrag(viewHolder);
                }
            }

            @Override
            public void onColorOptions(ColorType colorType, ColorButtonAdapter colorButtonAdapter, int position) {

                // Temperature-only bulbs get a bottom sheet built with ctOnly set, so the adapter
                // can adjust the options it offers.
                boolean ctOnly = CIE1931Gamut.isColorTemperatureModel(light.getModelId());

                ColorBottomSheetAdapter colorBottomSheetAdapter = new ColorBottomSheetAdapter(position, colorBottomSheetOptionSelectedListener, ctOnly);

                View contentView = View.inflate(LightDetailActivity.this, R.layout.bottom_sheet, null);

                RecyclerView rv = (RecyclerView) contentView.findViewById(R.id.recycler_view);
                rv.setHasFixedSize(true);
                rv.setLayoutManager(new LinearLayoutManager(LightDetailActivity.this));
                rv.setAdapter(colorBottomSheetAdapter);

                BottomSheetDialog dialog = new BottomSheetDialog(LightDetailActivity.this);
                dialog.setContentView(contentView);

                // The adapter receives the dialog so an option handler can dismiss it after a
                // choice.
                colorBottomSheetAdapter.setDialog(dialog);
                // show it
                dialog.show();
            }

            @Override
            public void onAddColor() {

                // Adding is blocked while favourites are being rearranged.
                if (!isDragMode) {
                    // The light is switched on first, since setTurnedOn(!isTurnedOn()) on an off
                    // light sends true.
                    if (!light.isTurnedOn()) {
                        StateCommandData.build(hueSDK).setTurnedOn(!light.isTurnedOn()).executeForLights(lightId);
                    }

                    // paletteType is only set by updateDetailSpecificUI, so the picker (request
                    // code 6) opens only after a light has been drawn and its palette type is
                    // non-empty.
                    if (paletteType != null && !Helpers.isStringEmpty(paletteType.getType())) {
                        Intent intent = new Intent(LightDetailActivity.this, SuperColorPickerActivity.class);

                        intent.putExtra("type", paletteType.getType());
                        intent.putExtra("initial_color", paletteType.getValue());
                        intent.putExtra("detail_type", detailType);
                        intent.putExtra("unique_id", lightId);
                        intent.putExtra("ct_only", CIE1931Gamut.isColorTemperatureModel(light.getModelId()));

                        startActivityForResult(intent, 6);
                    }
                }
            }

            @Override
            public void onRecentChanged(ColorType colorType) {
                updateRecent(colorType);
            }

            @Override
            public void addColorToFavorites(ColorType colorType) {
                // A colour already in favourites is not added twice; the snackbar is shown
                // instead.
                if (!colorButtonAdapter.getFavoriteColors().contains(colorType)) {
                    colorButtonAdapter.addFavoriteColor(colorType);
                    updateFavPrefs(colorButtonAdapter.getFavoriteColors());
                } else {
                    showSnackbar();
                }

            }
        };

        colorSelectedListener = new ColorSelectedListener() {

            @Override
            public void onSelectColor(String lightId, ColorType colorType) {
                // RGB and CT choices are handled the same way. If the light is off and its
                // brightness is below 0.05 × 255 = 12.75 (stored values 0–12), the command also
                // sets brightness to 0.25 so the light does not switch on nearly dark. Any other
                // type string is ignored.
                if (light != null) {
                    if (colorType.getType().equals("RGB")) {
                        if (!light.isTurnedOn() && light.getBrightness() < 0.05f * 255) {
                            StateCommandData.build(hueSDK).setColor(colorType.getValue())
                                    .setTurnedOnIfRequired(true).setBrightness(0.25f).executeForLights(lightId);
                        } else {
                            StateCommandData.build(hueSDK).setColor(colorType.getValue())
                                    .setTurnedOnIfRequired(true).executeForLights(lightId);
                        }
                    } else if (colorType.getType().equals("CT")) {
                        if (!light.isTurnedOn() && light.getBrightness() < 0.05f * 255) {
                            StateCommandData.build(hueSDK).setColorTemperature(colorType.getValue())
                                    .setTurnedOnIfRequired(true).setBrightness(0.25f).executeForLights(lightId);
                        } else {
                            StateCommandData.build(hueSDK).setColorTemperature(colorType.getValue())
                                    .setTurnedOnIfRequired(true).executeForLights(lightId);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void updateDetailSpecificUI() {
        // White bulbs have no colour choice: the palette click is removed and the shade overlay is
        // shown.
        if (CIE1931Gamut.isWhiteModel(light.getModelId())) {

            palette.setOnClickListener(null);//Remove palette for white bulb
            shade.setVisibility(View.VISIBLE);
        } else {
            //Set temperature color filter for Ambiance bulb in recent section
            if (CIE1931Gamut.isColorTemperatureModel(light.getModelId())) {
                // Temperature-only bulbs get the temperature filter on their colour buttons.
                colorButtonAdapter.setColorFilter(ColorFilter.temperatureColorFilter);
            }
            shade.setVisibility(View.GONE);
        }

        //Hide Button if present since it is used only for groups
        if (lightSelect.getVisibility() != View.GONE) {
            lightSelect.setVisibility(View.GONE);
        }

        //Instantiate ColorType object
        if (!Helpers.isStringEmpty(light.getColorMode())) {
            if (light.getColorMode().equals("ct")) {
                // The CT value is kelvin and later passed to kelvinToRGB. A ct of 0 falls back
                // to 6500 K, which also avoids a division by zero.
                int kel = light.getCt() == 0 ? 6500 : HUEApplication.MIRAD.intValue() / light.getCt();
                paletteType = new ColorType("CT", kel);
            } else {
                paletteType = new ColorType("RGB", ColorConverter.colorFromState(light.getState(), light.getModelId()));
            }
        } else {
            paletteType = new ColorType("RGB", getResources().getColor(R.color.detailPaletteDefault));
        }

        int paletteColor;

        // CT values are in kelvin, not colours, so they must be turned into RGB before they can
        // tint views.
        if (paletteType.getType().equals("CT")) {
            paletteColor = KelvinToRgbConverter.kelvinToRGB(paletteType.getValue());
        } else {
            paletteColor = paletteType.getValue();
        }

        // When the light is on, the palette colour tints the palette, the slider track and its
        // thumb, and the slider shows the stored brightness.
        if (light.isTurnedOn()) { // Turned on

            backpalette.setVisibility(View.GONE);
            image.setColorFilter(getResources().getColor(R.color.detailPageToggleButtonOn));
            palette.setColorFilter(paletteColor);

            brightness.getProgressDrawable().setColorFilter(paletteColor, PorterDuff.Mode.SRC);
            // getThumb is only called on Jelly Bean and newer, which is why the thumb tint is
            // skipped below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                brightness.getThumb().setColorFilter(paletteColor, PorterDuff.Mode.SRC_ATOP);
            }


            // Change brightness SeekBar based on brightness recieved from the light


            brightness.setProgress(light.getBrightness());

            updateBrightnessText(light.getBrightness());

        } else { // Turned off

            // When the light is off, the slider shows 0 whatever brightness is stored, and the
            // palette tint is cleared with 0.
            backpalette.setVisibility(View.VISIBLE);
            image.setColorFilter(getResources().getColor(R.color.detailLightIsTurnedOff));
            palette.setColorFilter(0);

            brightness.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                brightness.getThumb().setColorFilter(getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC_ATOP);
            }


            // Change brightness SeekBar based on brightness recieved from the light
            brightness.setProgress(0);

            updateBrightnessText((short) 0);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(light.getName());
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // lightId is read from the intent before the base onCreate runs, so it is already set for
        // any base-class setup that uses it.
        lightId = getIntent().getStringExtra("unique_id");

        super.onCreate(savedInstanceState);

        if (toolbar != null && cardView != null) {
            // The toolbar and card colour depend on statusBarColor: 0 uses the light card colour,
            // 3 the schedule colour, and any other value the snapshot colour.
            if (statusBarColor == 0) {
                toolbar.setBackgroundColor(getResources().getColor(R.color.light_card_bg));
                cardView.setBackgroundColor(getResources().getColor(R.color.light_card_bg));
            } else if (statusBarColor == 3) {
                toolbar.setBackgroundColor(getResources().getColor(R.color.schedule_card_bg));
                cardView.setBackgroundColor(getResources().getColor(R.color.schedule_card_bg));
            } else {
                toolbar.setBackgroundColor(getResources().getColor(R.color.snapshot_card_bg));
                cardView.setBackgroundColor(getResources().getColor(R.color.snapshot_card_bg));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Slider changes are debounced, so only the value left after SLIDER_DEBOUNCE_MS of
        // stillness is sent. When skipNextBrightness is set, exactly one emission is skipped and
        // the flag is then cleared.
        brightnessSubscription = RxSeekBarExtension.changes(brightness, true, onSeekBarChangeListener).debounce(RxSeekBarExtension.SLIDER_DEBOUNCE_MS.intValue(), TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                if (!skipNextBrightness) {
                    short seekprogress = integer.shortValue();
                    // Values above 3 set brightness as progress/255 (for example 128 gives about
                    // 0.50) and turn the light on if needed. Values 0–3 count as off. Brightness
                    // is sent, then the on state is toggled, which turns an on light off. An off
                    // light with such a low value gets no command.
                    if (seekprogress > 3) {
                        StateCommandData.build(hueSDK).setBrightness(seekprogress / 255f).setTurnedOnIfRequired(true).executeForLights(lightId);
                    } else if (light.isTurnedOn()) {
                        StateCommandData.build(hueSDK).setBrightness(seekprogress / 255f).setTurnedOnIfRequired(false).executeForLights(lightId);
                        StateCommandData.build(hueSDK).setTurnedOn(!light.isTurnedOn()).executeForLights(lightId);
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
        // The slider subscription is created in onResume and released here, so it stops sending
        // commands once the activity is gone.
        if (brightnessSubscription != null) {
            brightnessSubscription.unsubscribe();
        }
    }

    @Override
    protected void initOnClicks() {

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An off light whose stored brightness is under 26 (about a tenth of 255) is
                // switched on at 0.25 brightness instead of its dim last value. Otherwise the tap
                // simply inverts the on state.
                if (!light.isTurnedOn() && light.getBrightness() < 26) {
                    StateCommandData.build(hueSDK).setBrightness(0.25f).setTurnedOnIfRequired(true).executeForLights(lightId);
                } else {
                    StateCommandData.build(hueSDK).setTurnedOn(!light.isTurnedOn()).executeForLights(lightId);
                }
            }
        });

        // This repeats the white-bulb palette rule from updateDetailSpecificUI, because this
        // method attaches the palette listener after that method has run.
        if (CIE1931Gamut.isWhiteModel(light.getModelId())) {
            shade.setVisibility(View.VISIBLE);
            palette.setOnClickListener(null);
        } else {
            shade.setVisibility(View.GONE);
            palette.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(LightDetailActivity.this, SuperColorPickerActivity.class);

                    // Opening the picker turns an off light on, so colours previewed in the picker
                    // are visible on the bulb.
                    if (!light.isTurnedOn()) {
                        StateCommandData.build(hueSDK).setTurnedOn(!light.isTurnedOn()).executeForLights(lightId);
                    }

                    intent.putExtra("type", paletteType.getType());
                    intent.putExtra("unique_id", lightId);
                    intent.putExtra("detail_type", detailType);
                    intent.putExtra("initial_color", paletteType.getValue());
                    intent.putExtra("ct_only", CIE1931Gamut.isColorTemperatureModel(light.getModelId()));

                    // Request code 5 marks a result from the palette click, as opposed to 6 for
                    // adding a colour and 7 for editing one.
                    startActivityForResult(intent, 5);
                }
            });
        }

    }

    @Override
    protected int getLayoutId() {
        // Lights use the shared detail layout; the views bound by the base class (palette, shade,
        // brightness, image) are expected to exist in it.
        return R.layout.activity_detail;
    }
}
