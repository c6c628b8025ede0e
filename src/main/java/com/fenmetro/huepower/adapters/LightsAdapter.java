/*
 * Feeds a RecyclerView of lights in one of two layouts, chosen by groupCheck. One is a flat list
 * of checkable light rows for picking group members. The other has an all-lights joystick row at
 * position 0, one row per light, and a blank trailing row. LightHolder reads the adapter's shared
 * state (lights, allLightsGroup, isDragMode, lightUniqueIds) while binding, and turns taps, drags
 * and brightness gestures into LightActionListener calls, reporting slider tracking to
 * LightRefreshListener. Drag mode turns every light row into a drag handle, and onItemMove then
 * reorders the lights list in place to match the moved row; in the normal layout every index into
 * lights subtracts one for the joystick row.
 */
package com.fenmetro.huepower.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.fragments.toplevel.LightsFragment;
import com.fenmetro.huepower.interfaces.lights.LightActionListener;
import com.fenmetro.huepower.interfaces.lights.LightRefreshListener;
import com.fenmetro.huepower.utils.RxSeekBarExtension;
import com.fenmetro.huepower.view.AnalogSlider;
import com.fenmetro.huepower.view.ListItemTouchHelperCallback;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * onItemMove is this adapter's part of ItemTouchHelperAdapter; it reorders lights when a row is
 * moved.
 */
public class LightsAdapter extends RecyclerView.Adapter<LightsAdapter.LightHolder>
        implements ListItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * View type for the position-0 row in the normal layout; it inflates joystick_row.
     */
    private static final int JOYSTICK = 1;
    /**
     * View type for every other row, including the blank trailing row, which reuses light_row.
     */
    private static final int LIGHT = 2;

    private static final Logger logger = Logger.create(LightsAdapter.class);

    /**
     * Held by reference, so reordering in onItemMove changes the caller's list too; in the normal
     * layout row n shows lights.get(n - 1).
     */
    private List<LightData> lights;
    /**
     * May be null; while it is, the joystick row at position 0 is not bound.
     */
    private BaseGroup allLightsGroup;
    /**
     * Read by every light bind to choose handle or lamp icon and drag or click handlers; changed
     * only through setDragMode, which rebinds all rows.
     */
    private boolean isDragMode;
    private LightActionListener listener;
    /**
     * When true the adapter shows only checkable light rows, with no joystick or trailing row, and
     * row n maps straight to lights.get(n).
     */
    private boolean groupCheck;
    /**
     * Unique ids of the lights shown as checked in the group-selection layout, matched against
     * LightData.getUniqueId().
     */
    private List<String> lightUniqueIds;
    /**
     * Passed unchanged to onStartDrag; it stays null until setFragmentReference is called.
     */
    private LightsFragment lightsFragment;
    /**
     * Told about drag mode and about slider tracking; setDragMode calls it without a null check,
     * so it must be set before that call.
     */
    private LightRefreshListener refreshListener;

    /**
     * Stores the lists by reference without copying; groupCheck has no setter, so the layout
     * chosen here holds for the adapter's lifetime.
     */
    public LightsAdapter(List<LightData> lights, BaseGroup allLightsGroup,
                         LightActionListener listener,
                         boolean groupCheck, List<String> lightUniqueIds,
                         LightRefreshListener refreshListener) {
        this.lights = lights;
        this.allLightsGroup = allLightsGroup;
        this.listener = listener;
        this.groupCheck = groupCheck;
        this.lightUniqueIds = lightUniqueIds;
        this.refreshListener = refreshListener;
    }

    @Override
    public LightHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // Only getItemViewType decides the type, so in the group layout every row is a light_row.
        if (viewType == JOYSTICK) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.joystick_row, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.light_row, parent, false);
        }

        return new LightHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        if (groupCheck) {
            return LIGHT;
        }

        // Example with three lights: positions 0 to 4 give JOYSTICK, then LIGHT four times, the
        // last of them being the blank row.
        if (position == 0) {
            return JOYSTICK;
        }
        return LIGHT;
    }

    @Override
    public void onBindViewHolder(LightHolder holder, int position) {
        // In the group layout each row is bound from its own adapter position, with no offset.
        if (groupCheck) {
            holder.bindAsGroupLightSelectRow();
        } else {
            // The last row is the invisible light row
            if (holder.getAdapterPosition() == getItemCount() - 1) {
                // With no lights the list is just the joystick row and this blank row.
                holder.bindAsInvisibleLight();
                // Otherwise bind it according to normal rules
            } else if (position == 0) {
                // Without a group the joystick row is left as inflated or as last bound;
                // setAllLightsGroup does not rebind, so a group set later shows on the next bind.
                if (allLightsGroup == null) {
                    return;
                }
                holder.bindAsAllLightsGroup();
            } else {
                // Visibility is restored because a recycled holder may have been the blank row,
                // which hid these views.
                holder.name.setVisibility(View.VISIBLE);
                holder.iv.setVisibility(View.VISIBLE);
                // Position 0 is the joystick row, so lights start at position 1
                LightData light = lights.get(position - 1);

                // The drag and normal binds each reset the icon, its background, the state icons
                // and the slider visibility that the other changes, so a recycled holder carries
                // none of them across modes.
                if (isDragMode) {
                    holder.bindAsDraggable();
                } else {
                    holder.bindAsUndraggable(light);
                }

                holder.name.setText(light.getName());

                // Runs after the drag/normal step, so the percent text ends up shown for a
                // reachable light and hidden for an unreachable one in either mode.
                if (light.isReachable()) {
                    holder.bindAsReachableLight(light);
                } else {
                    holder.bindAsUnreachableLight();
                }

                // Handlers are set last: drag mode installs touch handlers that start drags, and
                // normal mode clears those touch handlers and installs click handlers again.
                if (this.isDragMode) {
                    holder.bindDragModeClicks();
                } else {
                    holder.bindRegularClicks(light);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: five lights give five rows in the group layout and seven in the normal one.
        if (groupCheck) {
            return lights.size();
        }
        // Joystick row on top and an invisible row at the bottom
        return lights.size() + 2;
    }

    /**
     * Rebinds every row so all light rows switch between handle and lamp at once.
     */
    public void setDragMode(boolean isDragMode) {
        this.isDragMode = isDragMode;
        this.refreshListener.isDragMode(isDragMode);
        notifyDataSetChanged();
    }

    /*

        Multi Check Related Methods

     */
    public void setLightUniqueIds(List<String> lightUniqueIds) {
        // Replaces the checked-id list and rebinds all rows, since any row's checkbox may change.
        this.lightUniqueIds = lightUniqueIds;
        notifyDataSetChanged();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adapter positions are offset by one from the light list because of the joystick row.
        if (fromPosition < toPosition) {
            // Moving down.
            for (int i = fromPosition; i < toPosition; i++) {
                // Don't move past the last light onto the invisible row.
                if (toPosition > lights.size()) {
                    // Example with three lights: positions 1 to 3 are lights and 4 is the blank
                    // row, so a move to 4 returns before any swap and without notifying.
                    return;
                }
                // Adapter position i is lights index i - 1, so each swap walks the moved light
                // down one step. Example: moving from 1 to 3 swaps indices 0,1 then 1,2, leaving
                // the first light at index 2, which is position 3.
                Collections.swap(lights, i - 1, i);
            }
        } else {
            // Moving up.
            // Don't move onto the joystick row.
            if (toPosition < 1) {
                // Position 0 is the joystick row, so such a move is dropped without a swap or a
                // notify.
                return;
            }
            for (int i = fromPosition; i > toPosition; i--) {
                if (i - 2 < 0) {
                    continue;
                }
                // Swaps index i - 1 with the index above it. Example: moving from 3 to 1 swaps 2,1
                // then 1,0, so the third light ends at index 0, which is position 1.
                Collections.swap(lights, i - 1, i - 2);
            }
        }
        // Tells the RecyclerView about the move after the list has been reordered, so the shown
        // rows and the data stay in step.
        notifyItemMoved(fromPosition, toPosition);
    }

    /*
        Fragment reference passed along when a drag starts.
     */
    public void setFragmentReference(LightsFragment lightsFragment) {
        this.lightsFragment = lightsFragment;
    }

    /**
     * Holds the views of either layout; findViewById gives null for ids absent from the inflated
     * layout, so each bind method uses only the views of its own row type.
     */
    class LightHolder extends RecyclerView.ViewHolder {

        SeekBar lightBrightness;
        TextView name;
        TextView percentText;
        ImageView iv;
        CheckBox checkBox;
        ImageView unreachable;
        ImageView joystickImage;
        ImageView joystickDetail;
        AnalogSlider analogSlider;
        LinearLayout stateIcons;

        LightHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.lightName);
            this.percentText = (TextView) itemView.findViewById(R.id.lightPercent);
            this.iv = (ImageView) itemView.findViewById(R.id.detailImage);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.lightCheck);
            this.unreachable = (ImageView) itemView.findViewById(R.id.lightUnreachable);
            this.lightBrightness = (SeekBar) itemView.findViewById(R.id.detailBrightness);
            this.joystickImage = (ImageView) itemView.findViewById(R.id.joystickImage);
            this.joystickDetail = (ImageView) itemView.findViewById(R.id.lightsDetail);
            this.analogSlider = (AnalogSlider) itemView.findViewById(R.id.analogSlider);
            this.stateIcons = (LinearLayout) itemView.findViewById(R.id.row_state_icons);
        }

        /**
         * Colors a group-selection row for an unreachable light: white when checked, colorInactive
         * when not, with a one-pixel outline and a transparent fill on the icon's circle. The icon
         * background must be a GradientDrawable, or the cast throws.
         */
        private void updateRowStateUnreachable(LightHolder holder, boolean isChecked) {
            GradientDrawable gradientDrawable = (GradientDrawable) holder.iv.getBackground();
            if (isChecked) {
                holder.iv.setColorFilter(Color.WHITE);
                holder.name.setTextColor(Color.WHITE);
                gradientDrawable.setStroke(1, Color.WHITE);
                gradientDrawable.setColor(Color.TRANSPARENT);
            } else {
                holder.iv.setColorFilter(holder.iv.getContext().getResources().getColor(R.color.colorInactive));
                holder.name.setTextColor(holder.iv.getContext().getResources().getColor(R.color.colorInactive));
                gradientDrawable.setStroke(1, holder.iv.getContext().getResources().getColor(R.color.colorInactive));
                gradientDrawable.setColor(Color.TRANSPARENT);
            }
        }

        /**
         * Group-selection coloring: a checked light that is reachable and on takes its own color
         * on icon and outline, other checked lights go white, and an unchecked row goes
         * colorInactive whatever the light's state.
         */
        private void updateRowState(LightHolder holder, LightData light, boolean isChecked) {
            GradientDrawable gradientDrawable = (GradientDrawable) holder.iv.getBackground();
            gradientDrawable.setColor(Color.TRANSPARENT);
            if(isChecked) {
                holder.name.setTextColor(Color.WHITE);
                if(light.isReachable()) {
                    if (light.isTurnedOn()) {
                        holder.iv.setColorFilter(light.getColor());
                        gradientDrawable.setStroke(1, light.getColor());
                    } else {
                        holder.iv.setColorFilter(Color.WHITE);
                        holder.name.setTextColor(Color.WHITE);
                        gradientDrawable.setStroke(1, Color.WHITE);
                    }
                } else {
                    holder.iv.setColorFilter(Color.WHITE);
                    holder.name.setTextColor(Color.WHITE);
                    gradientDrawable.setStroke(1, Color.WHITE);
                }
            } else {
                holder.name.setTextColor(holder.name.getContext().getResources().getColor(R.color.colorInactive));
                holder.iv.setColorFilter(holder.iv.getContext().getResources().getColor(R.color.colorInactive));
                gradientDrawable.setStroke(1, holder.iv.getContext().getResources().getColor(R.color.colorInactive));
            }
        }

        void bindAsGroupLightSelectRow() {
            // There is no joystick row in this layout, so the adapter position indexes lights
            // directly.
            final LightData light = lights.get(getAdapterPosition());
            this.name.setText(light.getName());
            this.percentText.setVisibility(View.GONE);
            this.lightBrightness.setVisibility(View.GONE);
            this.checkBox.setVisibility(View.VISIBLE);

            setLightImage(this, light);

            // The checked state comes from the id list and not from the recycled checkbox, so
            // rebinds after setLightUniqueIds show the current selection.
            boolean checked = lightUniqueIds.contains(light.getUniqueId());

            this.checkBox.setChecked(checked);
            this.checkBox.setTag(light);

            if(light.isReachable()) {
                updateRowState(this, light, checked);
            } else {
                updateRowStateUnreachable(this, checked);
            }

            // Reachability picks both the unreachable icon's visibility and which click set is
            // installed.
            if (light.isReachable()) {
                this.unreachable.setVisibility(View.GONE);
                bindReachableLightClicks(light);
            } else {
                this.unreachable.setVisibility(View.VISIBLE);
                bindUnreachableLightClicks(light);
            }
        }

        private void bindUnreachableLightClicks(final LightData light) {
            // Hide
            percentText.setVisibility(View.GONE);

            // CompoundButton has already flipped its state when onClick runs, so isChecked() is
            // the new value reported to the listener.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.addLightToGroup(light, checkBox.isChecked());
                        updateRowStateUnreachable(LightHolder.this, checkBox.isChecked());
                    }
                }
            });

            // A tap elsewhere on the row flips the checkbox by hand, then reports and recolors
            // just as a checkbox tap would.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Toggle the check box on the itemView click
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                        } else {
                            checkBox.setChecked(true);
                        }

                        // Notify of the light check and update the row state
                        listener.addLightToGroup(light, checkBox.isChecked());
                        updateRowStateUnreachable(LightHolder.this, checkBox.isChecked());
                    }
                }
            });

            // Tapping the icon of an unreachable light only reports it; the checkbox is left
            // unchanged.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUnreachableClick();
                    }
                }
            });
        }

        private void bindReachableLightClicks(final LightData light) {
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.addLightToGroup(light, checkBox.isChecked());
                        updateRowState(LightHolder.this, light, checkBox.isChecked());
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Toggle the check box on the itemView click
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                        } else {
                            checkBox.setChecked(true);
                        }

                        // Notify of the light check and update the row state
                        listener.addLightToGroup(light, checkBox.isChecked());
                        updateRowState(LightHolder.this, light, checkBox.isChecked());
                    }
                }
            });

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Three cases: unchecked and on, the light is checked and added without a
                        // toggle; unchecked and off, it is checked, added and toggled; already
                        // checked, it is only toggled and stays checked.
                        boolean dontToggle = false;
                        /**
                         * If the check box is being checked AND the light is already turned on, this
                         * iv click will essentially be treated like the user just clicked the check box
                         * therefore not to turn the light off!
                         */
                        if (!checkBox.isChecked() && light.isTurnedOn()) {
                            dontToggle = true;
                            logger.debug("iv Click dontToggle = true");
                        }
                        if (!checkBox.isChecked()) {
                            checkBox.setChecked(true);
                            listener.addLightToGroup(light, checkBox.isChecked());
                            logger.debug("iv Click addLightToGroup");
                        }
                        if (!dontToggle) {
                            // The toggled light is looked up by adapter position, which in this
                            // layout indexes lights directly.
                            if (getAdapterPosition() >= 0 && getAdapterPosition() <= lights.size()) {
                                listener.onToggleLight(lights.get(getAdapterPosition()));
                                logger.debug("iv Click onToggleLight");
                            }
                        }

                        // Recolors from the checkbox state after any change above.
                        updateRowState(LightHolder.this, light, checkBox.isChecked());

                    }
                }
            });
        }

        void bindAsInvisibleLight() {
            this.name.setVisibility(View.INVISIBLE);
            this.percentText.setVisibility(View.INVISIBLE);
            this.iv.setVisibility(View.INVISIBLE);
            this.stateIcons.setVisibility(View.INVISIBLE);
            this.lightBrightness.setVisibility(View.INVISIBLE);
            // This row reuses the light layout and may be a recycled light holder, so everything a
            // light row showed is hidden and its touch, click and long-click handlers are cleared
            // so it cannot start a drag, a click or a long-click.
            this.itemView.setOnTouchListener(null);
            this.itemView.setOnClickListener(null);
            this.itemView.setOnLongClickListener(null);
        }

        void bindAsAllLightsGroup() {
            // Both joystick buttons must have GradientDrawable backgrounds for these casts to
            // succeed.
            GradientDrawable innerBtn = (GradientDrawable) joystickImage.getBackground();
            GradientDrawable detailBtn = (GradientDrawable) joystickDetail.getBackground();
            // 'all lights' group with joystick
            if (allLightsGroup.isAnyOn()) {
                joystickImage.setColorFilter(Color.WHITE);
                innerBtn.setStroke(1, Color.WHITE);

                joystickDetail.setColorFilter(Color.WHITE);
                detailBtn.setStroke(1, Color.WHITE);
            } else {
                joystickImage.setColorFilter(joystickImage.getContext().getResources().getColor(R.color.colorInactive));
                innerBtn.setStroke(1, joystickImage.getContext().getResources().getColor(R.color.colorInactive));

                joystickDetail.setColorFilter(joystickImage.getContext().getResources().getColor(R.color.colorInactive));
                detailBtn.setStroke(1, joystickImage.getContext().getResources().getColor(R.color.colorInactive));
            }

            joystickImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Asks for the opposite of the group's isTurnedOn(), not of the isAnyOn()
                        // used for the coloring above.
                        listener.onToggleAllLightsGroup(allLightsGroup, !allLightsGroup.isTurnedOn());
                    }
                }
            });

            joystickDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onActiveLightsDetailClick();
                    }
                }
            });

            // Each slider value is forwarded as a brightness change for the active lights;
            // tracking goes only to refreshListener here, whereas the light seek bars report it to
            // both listeners.
            this.analogSlider.setAutoFireInterval(750);
            this.analogSlider.setValueListener(new AnalogSlider.ValueListener() {
                @Override
                public void onValueUpdate(float value) {
                    if (listener != null) {
                        listener.changeActiveLightsBrightness(value);
                    }
                }

                @Override
                public void onStartTracking() {
                    if (refreshListener != null) {
                        refreshListener.onTracking(true);
                    }
                }

                @Override
                public void onStopTracking() {
                    if (refreshListener != null) {
                        refreshListener.onTracking(false);
                    }
                }
            });
            this.analogSlider.setReleaseAnimationDuration(400);
        }

        void bindAsDraggable() {
            // Drag-handle look: the circle background is dropped and the slider hidden. With no
            // background, later binds skip the GradientDrawable cast whenever isDragMode is set.
            this.stateIcons.setVisibility(View.GONE);
            this.iv.setBackgroundDrawable(null);
            this.iv.setImageResource(R.drawable.ic_rearrange_white);
            this.lightBrightness.setVisibility(View.GONE);
        }

        void bindAsUndraggable(LightData light) {
            this.stateIcons.setVisibility(View.VISIBLE);
            // Restores the circle background removed by bindAsDraggable, which the color code
            // later casts to GradientDrawable; the checkbox belongs to the group layout and is
            // hidden here.
            this.iv.setBackgroundDrawable(iv.getContext().getResources().getDrawable(R.drawable.circle));
            setLightImage(this, light);
            this.checkBox.setVisibility(View.GONE);
            this.percentText.setVisibility(View.VISIBLE);
            this.lightBrightness.setVisibility(View.VISIBLE);
        }

        void bindAsReachableLight(final LightData light) {
            // The first debounced value after binding is skipped
            final boolean[] ignoreChange = {true};
            // Binding itself asks the listener to turn off a light that is on with brightness
            // below 3, e.g. 2 out of 255.
            if (light.getBrightness() < 3) {
                if (light.isTurnedOn()) {
                    if (listener != null) {
                        listener.onTurnOff(light);
                    }

                }
            }

            unreachable.setVisibility(View.GONE);
            percentText.setVisibility(View.VISIBLE);
            lightBrightness.setEnabled(true);

            // onProgressChanged updates the percent text on every step, while the brightness
            // command goes only through the debounced stream below.
            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    updateBrightnessText(LightHolder.this, (short) progress);
                }

                // Register that the seekbars are being touched.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Tracking is reported to both listeners while the thumb is held.
                    if (listener != null) {
                        listener.onTracking(true);
                    }
                    if (refreshListener != null) {
                        refreshListener.onTracking(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (listener != null) {
                        listener.onTracking(false);
                    }
                    if (refreshListener != null) {
                        refreshListener.onTracking(false);
                    }
                }
            };

            /**
             * The debounce interval comes from the constant SLIDER_DEBOUNCE_MS in RxSeekBarExtension.
             */
            RxSeekBarExtension.changes(lightBrightness, true, seekBarChangeListener)
                    .debounce(RxSeekBarExtension.SLIDER_DEBOUNCE_MS.intValue(), TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Integer>() {
                        // Debounce emits only after the slider has been still for
                        // SLIDER_DEBOUNCE_MS, and observeOn delivers that value on the main
                        // thread.
                        @Override
                        public void call(Integer brightness) {
                            if (listener != null) {
                                // After the first value, a value above 3 is sent as a fraction of
                                // 255, e.g. 200 gives about 0.784. A value of 3 or less is sent
                                // with the last flag true only if the light is on, and is dropped
                                // otherwise.
                                if (!ignoreChange[0]) {
                                    short value = brightness.shortValue();
                                    if (value > 3) {
                                        listener.onLightBrightnessChange(light.getUniqueId(), value / 255.0f, true, false);
                                    } else {
                                        // Then send a turn off light command
                                        if (light.isTurnedOn()) {
                                            listener.onLightBrightnessChange(light.getUniqueId(), value / 255.0f, true, true);
                                        }
                                    }
                                }
                                // The skip flag is cleared only inside the listener check, so with
                                // no listener it stays set.
                                if (ignoreChange[0]) {
                                    ignoreChange[0] = !ignoreChange[0];
                                }
                            }
                        }
                    });

            // On: the name and percent take the on color, and the text shows the light's own
            // brightness.
            if (light.isTurnedOn()) {
                name.setTextColor(name.getContext().getResources().getColor(R.color.adapter_light_turned_on));
                percentText.setTextColor(name.getContext().getResources().getColor(R.color.adapter_light_turned_on));
                percentText.setTextColor(percentText.getContext().getResources().getColor(R.color.adapter_light_turned_on));

                updateBrightnessText(LightHolder.this, light.getBrightness());

                // In drag mode the icon has no circle background, so only its tint is set.
                if (!isDragMode) {
                    iv.setColorFilter(light.getColor());
                    GradientDrawable gradientDrawable = (GradientDrawable) iv.getBackground();
                    gradientDrawable.setColor(Color.TRANSPARENT);
                    gradientDrawable.setStroke(1, light.getColor());
                } else {
                    iv.setColorFilter(iv.getContext().getResources().getColor(R.color.adapter_light_turned_on));
                }

                // The progress drawable and thumb take the light's own color; getThumb() exists
                // only from API 16, hence the version check.
                lightBrightness.setProgress(light.getBrightness());
                lightBrightness.getProgressDrawable().setColorFilter(light.getColor(), PorterDuff.Mode.SRC);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    lightBrightness.getThumb().setColorFilter(light.getColor(), PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                // Off: the name and percent take the off color.
                name.setTextColor(name.getContext().getResources().getColor(R.color.adapter_light_turned_off));
                percentText.setTextColor(name.getContext().getResources().getColor(R.color.adapter_light_turned_off));
                percentText.setTextColor(percentText.getContext().getResources().getColor(R.color.adapter_light_turned_off));

                // An off light shows 0% and an empty slider whatever its stored brightness.
                updateBrightnessText(LightHolder.this, (short) 0);

                if (!isDragMode) {
                    iv.setColorFilter(iv.getResources().getColor(R.color.adapter_light_turned_off));
                    GradientDrawable gradientDrawable = (GradientDrawable) iv.getBackground();
                    gradientDrawable.setColor(Color.TRANSPARENT);
                    gradientDrawable.setStroke(1, iv.getResources().getColor(R.color.adapter_light_turned_off));
                } else {
                    // In drag mode the handle keeps the on tint even though the light is off.
                    iv.setColorFilter(iv.getContext().getResources().getColor(R.color.adapter_light_turned_on));
                }

                lightBrightness.setProgress(0);

                lightBrightness.getProgressDrawable().setColorFilter(lightBrightness.getContext().getResources().getColor(R.color.adapter_light_turned_off), PorterDuff.Mode.SRC);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    lightBrightness.getThumb().setColorFilter(lightBrightness.getContext().getResources().getColor(R.color.adapter_light_turned_off), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        private void updateBrightnessText(LightHolder holder, short brightness) {
            // Brightness runs 0 to 255 on this scale: 128 gives 50.2, rounded to 50%, and 255
            // gives 100%.
            int percent = Math.round((float) brightness / 2.55f);
            holder.percentText.setText(holder.percentText.getContext().getString(R.string.percent, percent));
        }

        void bindAsUnreachableLight() {
            // Unreachable: the slider is disabled and emptied, the percent is hidden, the
            // unreachable icon is shown, and the off colors are used.
            unreachable.setVisibility(View.VISIBLE);
            percentText.setVisibility(View.GONE);
            lightBrightness.setEnabled(false);

            name.setTextColor(name.getContext().getResources().getColor(R.color.adapter_light_turned_off));
            percentText.setTextColor(name.getContext().getResources().getColor(R.color.adapter_light_turned_off));

            if (!isDragMode) {
                iv.setColorFilter(iv.getResources().getColor(R.color.adapter_light_turned_off));
                GradientDrawable gradientDrawable = (GradientDrawable) iv.getBackground();
                gradientDrawable.setColor(Color.TRANSPARENT);
                gradientDrawable.setStroke(1, iv.getResources().getColor(R.color.adapter_light_turned_off));

            } else {
                iv.setColorFilter(iv.getContext().getResources().getColor(R.color.adapter_light_turned_on));
            }

            lightBrightness.setProgress(0);

            lightBrightness.getProgressDrawable().setColorFilter(lightBrightness.getContext().getResources().getColor(R.color.adapter_light_turned_off), PorterDuff.Mode.SRC);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                lightBrightness.getThumb().setColorFilter(lightBrightness.getContext().getResources().getColor(R.color.adapter_light_turned_off), PorterDuff.Mode.SRC_ATOP);
            }
        }

        void bindDragModeClicks() {
            // Drag handle can initiate a drag event.
            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    // Without a listener the event is not consumed and passes on as usual.
                    if (listener == null) {
                        return false;
                    }
                    // ACTION_DOWN starts the drag through the listener with this holder and the
                    // fragment reference. Returning true consumes the whole gesture, so no click
                    // or long click fires in drag mode.
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        listener.onStartDrag(LightHolder.this, lightsFragment);
                    }
                    return true;
                }
            });

            // Drops the icon click from normal mode so a tap on the handle cannot toggle the
            // light.
            iv.setOnClickListener(null);

            // Touching the row also starts a drag.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                // The whole row behaves like the handle.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (listener == null) {
                        return false;
                    }

                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        listener.onStartDrag(LightHolder.this, lightsFragment);
                    }

                    return true;
                }
            });

        }

        void bindRegularClicks(final LightData light) {
            // Clears the drag touch handler left by drag mode so clicks reach the row again; the
            // icon's touch handler is cleared at the end.
            itemView.setOnTouchListener(null);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener == null) {
                        return false;
                    }
                    /*
                        Use .getAdapterPosition() - 1 because the joystick row comes before
                        the lights, so '.getAdapterPosition() - 1' indexes into the 'lights' list.
                     */
                    if (getAdapterPosition() - 1 >= 0 && getAdapterPosition() - 1 <= lights.size()) {
                        // Passes the adapter itself, the light and its index in lights.
                        listener.onItemLongClick(LightsAdapter.this, lights.get(getAdapterPosition() - 1), getAdapterPosition() - 1);
                    }

                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }

                    // A tap on the row opens a reachable light, passing its name view, and only
                    // reports an unreachable one.
                    if (light.isReachable()) {
                        listener.onItemClick(light, name);
                    } else {
                        listener.onUnreachableClick();
                    }
                }
            });
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    /*
                        Use .getAdapterPosition() - 1 because the joystick row comes before
                        the lights, so '.getAdapterPosition() - 1' indexes into the 'lights' list.
                     */
                    if (getAdapterPosition() - 1 >= 0 && getAdapterPosition() - 1 <= lights.size()) {
                        // On lights are toggled. Off lights with brightness of 26 or less (26/255
                        // is about 10%) are set to 0.25, about 64 of 255, instead of toggled, and
                        // brighter off lights are toggled. Example: an off light at 20 gets 0.25.
                        if (light.isReachable()) {
                            if (light.isTurnedOn()) {
                                listener.onToggleLight(light);
                            } else {
                                // If the brightness is (10%) equal to or below (26, out of 255), set to 25%
                                if (light.getBrightness() <= 26) {
                                    listener.onLightBrightnessChange(light.getUniqueId(), 0.25f, true, false);
                                } else {
                                    listener.onToggleLight(light);
                                }
                            }
                        } else {
                            listener.onUnreachableClick();
                        }
                    }
                }
            });
            // Also removes the drag touch handler from the icon, so its click listener above can
            // run.
            iv.setOnTouchListener(null);
        }

        private void setLightImage(LightHolder holder, final LightData light) {
            // The model id picks an icon from the application map; unmapped models get ic_lamp.
            Integer resId = HUEApplication.modelIdToIcon.get(light.getModelId());
            if(resId == null) {
                holder.iv.setImageResource(R.drawable.ic_lamp);
            } else {
                holder.iv.setImageResource(resId);
            }
        }
    }

    /**
     * Returns the list instance the adapter holds, so it reflects any reordering done by
     * onItemMove.
     */
    public List<LightData> getLights() {
        return lights;
    }

    /**
     * Only stores the group; no rebind is requested, so the joystick row changes on its next bind.
     */
    public void setAllLightsGroup(BaseGroup allLightsGroup) {
        this.allLightsGroup = allLightsGroup;
    }
}
