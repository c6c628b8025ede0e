/*
 * Shows lights in a RecyclerView as one list made of two blocks: the selected lights first, then
 * the unselected ones. The constructor splits the given lights by matching their unique ids
 * against the given id list. After that, callers move lights between the two lists and the id list
 * with the add, remove and clear methods; these change only the lists and do not notify the view.
 * Binding compares a row position with the selected count to pick the list, styles the row, and
 * wires the row, checkbox, icon and brightness-slider events to the listener.
 */
package com.fenmetro.huepower.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.LightSelectorActionListener;
import com.fenmetro.huepower.utils.RxSeekBarExtension;
import com.fenmetro.huepower.view.AnalogSlider;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class LightSelectorAdapter extends RecyclerView.Adapter<LightSelectorAdapter.LightHolder> {

    private static final Logger logger = Logger.create(LightSelectorAdapter.class);
    private List<LightData> activeLights;
    private LightSelectorActionListener listener;
    /**
     * Rows 0 to size-1 are drawn from this list, in list order.
     */
    private List<LightData> selectedLights;
    /**
     * Rows from selectedLights.size() onward come from this list, offset by that size.
     */
    private List<LightData> unselectedLights;
    /**
     * The caller's list object is stored, so changes made through the id methods here are visible
     * to the caller and the reverse. The LightData lists are not updated when it changes.
     */
    private List<String> selectedLightsUniqueId;
    /**
     * When true, the brightness slider is hidden and a row tap toggles the checkbox instead of
     * opening the light detail.
     */
    private boolean hideLightControls;


    public LightSelectorAdapter(List<LightData> activeLights, List<String> selectedLightsUniqueId, LightSelectorActionListener listener, boolean hideLightControls) {
        this.activeLights = activeLights;
        this.selectedLights = new ArrayList<>();
        this.unselectedLights = new ArrayList<>();
        this.selectedLightsUniqueId = selectedLightsUniqueId;
        this.listener = listener;
        this.hideLightControls = hideLightControls;

        // Selected lights follow the order of the id list, not the order of activeLights. For
        // example, ids [b, a] and lights [a, b, c] give the selected block [b, a]. An id with no
        // matching light adds nothing.
        for (int i = 0; i < this.selectedLightsUniqueId.size(); i++) {
            for (int j = 0; j < this.activeLights.size(); j++) {
                if (activeLights.get(j).getUniqueId().equals(selectedLightsUniqueId.get(i))) {
                    this.selectedLights.add(activeLights.get(j));
                }
            }
        }

        // The remaining lights keep their activeLights order, so the example above leaves [c]
        // unselected. The contains check relies on LightData.equals.
        for (int i = 0; i < activeLights.size(); i++) {
            if (!selectedLights.contains(activeLights.get(i))) {
                this.unselectedLights.add(activeLights.get(i));
            }
        }
    }

    public void addSelectedLight(LightData light) {
        // Appends to the end of the selected block, which shifts every unselected row down by one
        // position.
        selectedLights.add(selectedLights.size(), light);
    }

    public List<LightData> getUnSelectedLights() {
        return unselectedLights;
    }

    public boolean removeSelectedLight(LightData light) {
        return selectedLights.remove(light);
    }

    public void addUnselectedLight(LightData light) {
        unselectedLights.add(unselectedLights.size(), light);
    }

    public void clearSelectedLights() {
        selectedLights.clear();
    }

    public void clearUnselectedLights() {
        unselectedLights.clear();
    }

    public void clearSelectedLightIds() {
        selectedLightsUniqueId.clear();
    }

    public void addAllSelectedLights(List<LightData> lightDatas) {
        selectedLights.addAll(lightDatas);
    }

    public void addAllUnselectedLights(List<LightData> lightDatas) {
        unselectedLights.addAll(lightDatas);
    }

    public List<String> getSelectedLightsUniqueId() {
        logger.debug("Selected Lights size:" + selectedLightsUniqueId.size());
        return selectedLightsUniqueId;
    }

    public boolean removeUnselectedLight(LightData light) {
        return unselectedLights.remove(light);
    }

    /**
     * The logged size is the count before the id is added.
     */
    public void addSelectedLightsUniqueId(String uniqueId) {
        logger.debug("Selected Lights add: " + selectedLightsUniqueId.size());
        selectedLightsUniqueId.add(uniqueId);
    }

    public void removeSelectedLightsUniqueId(String uniqueId) {
        // List.remove(Object) removes only the first matching id.
        selectedLightsUniqueId.remove(uniqueId);
    }

    @Override
    public LightHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        //Inflate the light row
        View row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.light_row, viewGroup, false);
        return new LightHolder(row);
    }

    @Override
    public void onBindViewHolder(LightHolder holder, int position) {

        // The icon's background must be a GradientDrawable, because the bind methods restyle its
        // stroke and fill.
        GradientDrawable drawable = (GradientDrawable) holder.iv.getBackground();
        LightData light;
        // The block is chosen by position, and the index inside a list comes from the holder's
        // adapter position. In the unselected block that index is offset by the selected count:
        // with 2 selected and 3 unselected lights, row 3 reads unselectedLights index 1.
        if (position < selectedLights.size()) { //LightData is applied to a selected row
            light = selectedLights.get(holder.getAdapterPosition());
        } else { //LightData is applied to an unselected row
            light = unselectedLights.get(holder.getAdapterPosition() - selectedLights.size());
        }
        holder.name.setText(light.getName());

        // Hide the percentage indicator
        holder.percent.setVisibility(View.GONE);

        setLightImage(holder, light);
        if (light.isReachable()) {
            holder.unreachable.setVisibility(View.GONE);
        } else {
            holder.unreachable.setVisibility(View.VISIBLE);
        }
        if (position < selectedLights.size()) {
            holder.bindAsSelected(light, drawable);
        } else {
            holder.bindAsUnselected(light, drawable);
        }
    }

    @Override
    public int getItemCount() {
        // Only the two blocks make up the rows; activeLights is not read after construction.
        return selectedLights.size() + unselectedLights.size();
    }

    private void setLightImage(LightHolder holder, LightData light) {
        // A model id missing from the map yields null, and the row falls back to the generic lamp
        // icon.
        Integer lightModel = HUEApplication.modelIdToIcon.get(light.getModelId());
        if (lightModel == null) {
            holder.iv.setImageResource(R.drawable.ic_lamp);
        } else {
            holder.iv.setImageResource(lightModel);
        }
    }

    public int getUnselectedLightsCount() {
        return unselectedLights.size();
    }

    /**
     * Returns the same value as getSelectedLightsCount, which is the position of the first
     * unselected row.
     */
    public int getSelectedLightsEnd() {
        return selectedLights.size();
    }

    public int getSelectedLightsCount() {
        return selectedLights.size();
    }

    public List<LightData> getSelectedLights() {
        return selectedLights;
    }

    /**
     * Only selected lights are checked, so an empty selection returns false.
     */
    public boolean hasTurnedOnLight() {
        if (!selectedLights.isEmpty()) {
            for (LightData light : selectedLights) {
                if (light.isTurnedOn()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Caches the row's views once. Because holders are reused, each bind restyles these views and
     * sets new listeners.
     */
    class LightHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView iv;
        TextView percent;
        CheckBox checkBox;
        ImageView unreachable;
        SeekBar lightBrightness;
        AnalogSlider analogSlider;

        LightHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.lightName);
            iv = (ImageView) itemView.findViewById(R.id.detailImage);
            percent = (TextView) itemView.findViewById(R.id.lightPercent);
            checkBox = (CheckBox) itemView.findViewById(R.id.lightCheck);
            unreachable = (ImageView) itemView.findViewById(R.id.lightUnreachable);
            lightBrightness = (SeekBar) itemView.findViewById(R.id.detailBrightness);
            analogSlider = (AnalogSlider) itemView.findViewById(R.id.analogSlider);
        }

        /**
         * A light that is on shows its colour on the icon, the outline and the slider, while a
         * light that is off gets the inactive look. In both cases the slider is enabled and the
         * box is checked.
         */
        void bindAsSelected(LightData light, GradientDrawable drawable) {
            name.setTextColor(Color.WHITE);
            if (light.isTurnedOn()) {
                logger.debug("LightColor: %d (%d,%d,%d), state: %s", light.getColor(),
                        Color.red(light.getColor()), Color.green(light.getColor()), Color.blue(light.getColor()), light.getState());
                // Tints the icon and outlines it in the light's colour, with a transparent fill.
                iv.setColorFilter(light.getColor());
                drawable.setStroke(1, light.getColor());
                drawable.setColor(Color.TRANSPARENT);

                if (hideLightControls) {
                    lightBrightness.setVisibility(View.GONE);
                } else {
                    lightBrightness.setVisibility(View.VISIBLE);
                    lightBrightness.setProgress(light.getBrightness());
                    //tint the progress drawable with the light color
                    lightBrightness.getProgressDrawable().setColorFilter(light.getColor(), PorterDuff.Mode.SRC);
                    if (Build.VERSION.SDK_INT >= 16) {
                        //from SDK 16 on, also tint the thumb
                        lightBrightness.getThumb().setColorFilter(light.getColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            } else {
                inactiveRowState(drawable);
            }
            // Re-enabled here because bindAsUnselected disables it and this holder may have been
            // bound as unselected before.
            lightBrightness.setEnabled(true);
            checkBox.setChecked(true);
            initSelectedOnClicks(light);
        }


        private void inactiveRowState(GradientDrawable drawable) {
            iv.setColorFilter(iv.getContext().getResources().getColor(R.color.colorInactive));
            drawable.setStroke(1, iv.getContext().getResources().getColor(R.color.colorInactive));
            drawable.setColor(Color.TRANSPARENT);
            if (hideLightControls) {
                lightBrightness.setVisibility(View.GONE);
            } else {
                lightBrightness.setVisibility(View.VISIBLE);
                // Progress 0 shows an off or unselected light as an empty slider.
                lightBrightness.setProgress(0);
                //tint the progress drawable with the inactive color
                lightBrightness.getProgressDrawable().setColorFilter(lightBrightness.getContext().getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC);
                if (Build.VERSION.SDK_INT >= 16) {
                    //from SDK 16 on, also tint the thumb
                    lightBrightness.getThumb().setColorFilter(lightBrightness.getContext().getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        private void initSelectedOnClicks(final LightData light) {
            //skips the first emitted progress value
            final boolean[] skipNextBrightness = {true};

            // With controls hidden, a row tap flips the checkbox first, so !isChecked() afterwards
            // equals the state before the tap. A checked row flips to unchecked and passes true.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hideLightControls) {
                        checkBox.setChecked(!checkBox.isChecked());
                        listener.onLightChecked(!checkBox.isChecked(), light, getAdapterPosition());
                    } else {
                        listener.onLightDetail(light, itemView);
                    }
                }
            });
            // The CheckBox has already toggled itself when onClick runs, so !isChecked() again
            // gives the state before the click, matching the row-tap path.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLightChecked(!checkBox.isChecked(), light, getAdapterPosition());
                }
            });



            // A tap on the icon asks the listener to toggle the light's power.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onToggleLight(light);
                }
            });

            // A listener with empty callbacks, handed to RxSeekBarExtension.changes.
            SeekBar.OnSeekBarChangeListener sample = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

            // Each bind makes a new subscription. Values are debounced by SLIDER_DEBOUNCE_MS, so
            // only the last value of a burst is handled, and that value is delivered on the main
            // thread.
            RxSeekBarExtension.changes(lightBrightness, true, sample).debounce(RxSeekBarExtension.SLIDER_DEBOUNCE_MS, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer progress) {
                    if (!skipNextBrightness[0]) {
                        // Progress is divided by 255 to give a fraction, so 128 becomes about
                        // 0.502.
                        short shortProgress = progress.shortValue();

                        // Values above 3 are sent with the last flag false. Values 0 to 3 are sent
                        // with it true, but only if the light is on, so a low value on a light
                        // that is off sends nothing.
                        if (shortProgress > 3) {
                            listener.onLightBrightnessChange(light.getUniqueId(), (float) shortProgress / 255.0F, true, false);
                        } else if (light.isTurnedOn()) {
                            listener.onLightBrightnessChange(light.getUniqueId(), (float) shortProgress / 255.0F, true, true);
                        }
                    }
                    // After the first value the flag stays false, so every later value is
                    // forwarded.
                    if (skipNextBrightness[0]) skipNextBrightness[0] = !skipNextBrightness[0];
                }
            });
        }

        /**
         * Unselected rows always get the inactive look and a disabled slider, whatever the light's
         * power state.
         */
        void bindAsUnselected(LightData light, GradientDrawable drawable) {
            name.setTextColor(name.getContext().getResources().getColor(R.color.colorInactive));
            inactiveRowState(drawable);
            lightBrightness.setEnabled(false);
            checkBox.setChecked(false);
            initUnselectedOnClicks(light);
        }

        private void initUnselectedOnClicks(final LightData light) {
            // For a reachable light this passes checkBox.isChecked() unflipped, which the bind
            // left false. An unreachable light opens the dialog instead.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (light.isReachable()) {
                        listener.onLightChecked(checkBox.isChecked(), light, getAdapterPosition());
                    } else {
                        listener.onShowUnreachableLightDialog(light);
                    }
                }
            });
            // The box has already toggled to checked when this runs, so !isChecked() passes false,
            // the same value as the row tap.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (light.isReachable()) {
                        listener.onLightChecked(!checkBox.isChecked(), light, getAdapterPosition());
                    } else {
                        listener.onShowUnreachableLightDialog(light);
                    }
                }
            });
        }

    }

}
