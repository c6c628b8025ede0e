/*
 * Shows a list of light groups as rows with a name, a brightness percentage, an icon that toggles
 * the group and a 0 to 255 brightness SeekBar, followed by one blank row after the last group.
 * Taps, long presses, toggles, drag starts and debounced slider values go to GroupActionListener,
 * while slider tracking and drag-mode changes go to GroupRefreshListener. setDragMode switches
 * every row between normal styling and a rearrange handle, and onItemMove reorders the shared
 * group list in place. Position 0 is never moved and gets no drag touch listeners. Drags started
 * by touch reach the listener only after setFragmentReference has been called.
 */
package com.fenmetro.huepower.adapters;

import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.fragments.toplevel.GroupsFragment;
import com.fenmetro.huepower.interfaces.groups.GroupActionListener;
import com.fenmetro.huepower.interfaces.groups.GroupRefreshListener;
import com.fenmetro.huepower.utils.RxSeekBarExtension;
import com.fenmetro.huepower.view.ListItemTouchHelperCallback;
import com.fenmetro.huesdk.data.group.AllLightsGroupData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * ItemTouchHelperAdapter makes onItemMove the callback that reorders the list while a row is
 * dragged.
 */
public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupHolder> implements ListItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * List of groups
     */
    private List<BaseGroup> groups;

    /**
     * Group listener
     */
    private GroupActionListener listener;

    /**
     * Group fragment reference
     */
    private GroupsFragment groupsFragment;

    /**
     * Is adapter in arrangement mode
     */
    private boolean isDragMode;

    /**
     * Listener for tracking sliders
     */
    private GroupRefreshListener refreshListener;


    /**
     * Constructor
     *
     * @param list             Group list
     * @param listener         GroupActionListener
     * @param refreshListener  Listener for tracking sliders
     */
    public GroupsAdapter(final List<BaseGroup> list,
                         final GroupActionListener listener,
                         final GroupRefreshListener refreshListener) {
        // The list is kept by reference, so onItemMove reorders the caller's list and getGroups
        // returns that same list.
        this.groups = list;
        this.listener = listener;
        this.refreshListener = refreshListener;
    }

    @Override
    public GroupHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.group_row, parent, false);
        return new GroupHolder(v);
    }

    @Override
    public void onBindViewHolder(final GroupHolder holder, final int position) {

        // getItemCount is groups.size() + 1, so the last position equals groups.size() and has no
        // group. It is bound blank and returns before groups.get, which would be out of range at
        // that index.
        if (holder.getAdapterPosition() == getItemCount() - 1) {
            holder.bindAsInvisible();
            return;
        } else {
            // A recycled holder may have been the blank row, so its views are made visible again.
            holder.name.setVisibility(View.VISIBLE);
            holder.percentText.setVisibility(View.VISIBLE);
            holder.iv.setVisibility(View.VISIBLE);
            holder.groupBar.setVisibility(View.VISIBLE);
        }

        final BaseGroup thisGroup = groups.get(position);
        boolean isAllLightsGroup = thisGroup instanceof AllLightsGroupData;

        if (isAllLightsGroup) {
            holder.name.setText(R.string.all_lights);
        } else {
            holder.name.setText(thisGroup.getName());
        }

        // Position 0 has its touch listeners removed, because a recycled holder may still carry
        // drag listeners from another position; every other position starts a drag on touch-down.
        if (position != 0) {
            holder.bindGroupOnTouch();
        } else {
            holder.bindAllLightsGroupOnTouch();
        }

        // In drag mode the state styling and group image are skipped, and the icon becomes a
        // rearrange handle.
        if (isDragMode) { // Being rearranged
            holder.bindAsDraggable();
        } else { // Not being rearranged
            holder.percentText.setVisibility(View.VISIBLE);
            holder.groupBar.setVisibility(View.VISIBLE);
            // The circle background is restored here because bindAsDraggable clears it on a holder
            // that may be reused.
            holder.iv.setBackgroundDrawable(holder.iv.getContext().getResources().getDrawable(R.drawable.circle));

            // The cast needs the circle drawable to be a GradientDrawable, since the bind methods
            // change its stroke and fill.
            GradientDrawable iconDrawable = (GradientDrawable) holder.iv.getBackground();

            // Binding group as turned on
            if (thisGroup.isAllOn() && isReachable(thisGroup)) {
                // Reached only when isAllOn is true and at least one light is reachable; an all-on
                // group whose lights are all unreachable takes the off styling.
                holder.bindAsTurnedOnGroup(iconDrawable, thisGroup);
            } else { // Binding group as turned off
                holder.bindAsTurnedOffGroup(iconDrawable, thisGroup);
            }

            // Setting optional group images
            if (isAllLightsGroup) {
                // The all-lights image uses its own padding, and setGroupImage resets that padding
                // for normal groups.
                holder.setAllLightsGroupImage();
            } else {
                holder.setGroupImage(thisGroup.getUniqueId());
            }
        }

        // The slider is bound in both modes, and each bind subscribes a new slider stream for this
        // group.
        holder.bindSeekBar(thisGroup);
    }

    /**
     * Checks if at least one light is reachable in the group
     *
     * @param thisGroup The group
     * @return Whether or not light is reachable
     */
    private boolean isReachable(final BaseGroup thisGroup) {
        // Returns true on the first reachable light, and false for a group with no lights.
        List<LightData> list = thisGroup.getLights();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isReachable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // The extra count is the blank row after the last group.
        return groups.size() + 1;
    }

    /**
     * Toggles DragMode
     *
     * @param dragMode Are we in drag mode
     */
    public void setDragMode(final boolean dragMode) {
        // The refresh listener hears of the mode change before notifyDataSetChanged rebinds every
        // row in the new mode.
        this.isDragMode = dragMode;
        if (refreshListener != null) {
            refreshListener.isDragMode(dragMode);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onItemMove(final int fromPosition, final int toPosition) {
        // Nothing moves into or out of position 0, and nothing moves from the blank row at
        // groups.size().
        if (fromPosition == 0 || toPosition == 0 || fromPosition >= groups.size()) {
            return;
        }

        // Forward moves swap pairs (i, i + 1), for example 1 to 3 swaps (1,2) and then (2,3). A
        // forward move stops without notifying once toPosition reaches groups.size(). Backward
        // moves swap (i, i - 1), for example 3 to 1 swaps (3,2) and then (2,1).
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                if (toPosition >= groups.size()) {
                    return;
                }
                Collections.swap(groups, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(groups, i, i - 1);
            }
        }
        // After the swaps the item that was at fromPosition sits at toPosition. For example,
        // moving 1 to 3 on A, B, C, D gives A, C, D, B, matching notifyItemMoved(1, 3).
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Setter for GroupsFragment
     */
    public void setFragmentReference(final GroupsFragment groupsFragment) {
        // This fragment is passed to onStartDrag; while it is null, touch-down drags are not
        // reported.
        this.groupsFragment = groupsFragment;
    }

    /**
     * Returns the live list, so it reflects any reordering done in drag mode.
     */
    public List<BaseGroup> getGroups() {
        return groups;
    }

    /**
     * Replaces the listener that setDragMode and the slider tracking callbacks notify.
     */
    public void setTrackingListener(GroupRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    class GroupHolder extends RecyclerView.ViewHolder {
        /**
         * Group name
         */
        TextView name;

        /**
         * Text that represents brightness value above seekbar
         */
        TextView percentText;

        /**
         * Image views as toggle button for lights
         */
        ImageView iv;

        /**
         * Slider bar for controlling all lights at same time
         */
        SeekBar groupBar;

        /**
         * Constructor
         *
         * @param view Holder View
         */
        GroupHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.groupName);
            percentText = (TextView) view.findViewById(R.id.tvGroupPercent);
            iv = (ImageView) view.findViewById(R.id.groupImage);
            groupBar = (SeekBar) view.findViewById(R.id.sbGroupBrightness);
            // With a maximum of 255, progress equals group brightness, and updateBrightnessText
            // turns it into a percentage.
            groupBar.setMax(255);
            // These listeners are set once per holder and look up their group through
            // getAdapterPosition when they fire.
            initOnClicks(view);
        }

        /**
         * Set onclicks and long clicks
         *
         * @param view Holder View
         */
        private void initOnClicks(View view) {
            // Click on group
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is -1 when the holder has no current position. This bound
                    // admits groups.size(), but the blank-row check below returns for that value.
                    if (getAdapterPosition() < 0
                            || getAdapterPosition() > groups.size()) {
                        return;
                    }

                    if (listener == null) {
                        return;
                    }

                    if (getAdapterPosition() == getItemCount() - 1) {
                        return;
                    }

                    // A group with no lights ignores taps.
                    if (groups.get(getAdapterPosition()).getLights().size() != 0) {
                        listener.onItemClick(groups.get(getAdapterPosition()), v);
                    }
                }
            });

            // Click toggles group lights on and off
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }

                    if (getAdapterPosition() == getItemCount() - 1) {
                        return;
                    }

                    if (getAdapterPosition() < 0
                            || getAdapterPosition() - 1 > groups.size()) {
                        return;
                    }

                    // The group is read again at tap time, so a reordered list gives the group now
                    // shown.
                    BaseGroup thisGroup = groups.get(getAdapterPosition());

                    // A group that is on is toggled off. A group that is off with brightness at
                    // most 26 is sent 0.25, about 64 of 255, instead of being toggled. For
                    // example, brightness 20 leads to a 0.25 request and brightness 100 leads to a
                    // toggle.
                    if (thisGroup.isTurnedOn()) {
                        listener.onToggleGroup(groups.get(getAdapterPosition()));
                    } else {
                        if (thisGroup.getBrightness() <= 26) { // about 10%
                            listener.onGroupBrightnessChange(thisGroup, 0.25f, true, false);
                        } else {
                            listener.onToggleGroup(groups.get(getAdapterPosition()));
                        }
                    }
                }
            });

            // Long click on group
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {

                    // Return true to consume long click
                    if (getAdapterPosition() == getItemCount() - 1) {
                        // Every branch returns true, so a long press is always consumed, even when
                        // it is ignored.
                        return true;
                    }
                    if (getAdapterPosition() < 0
                            || getAdapterPosition() > groups.size()) {
                        return true;
                    }
                    // The all-lights group cannot be long-pressed.
                    if (groups.get(getAdapterPosition()) instanceof AllLightsGroupData) {
                        return true;
                    }
                    if (listener != null) {
                        // The adapter and position are passed along with the group.
                        listener.
                                onItemLongClick(GroupsAdapter.this, groups.get(getAdapterPosition()), getAdapterPosition());
                    }
                    return true;
                }
            });

            // groupbar listener for updating text on progress changes
            groupBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This only updates the label, for example progress 128 shows 50%.
                    updateBrightnessText((short) progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        /**
         * Binds this group item view as invisible
         */
        void bindAsInvisible() {
            // INVISIBLE keeps the blank row's height, unlike GONE.
            name.setVisibility(View.INVISIBLE);
            percentText.setVisibility(View.INVISIBLE);
            iv.setVisibility(View.INVISIBLE);
            groupBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Removes the touch listeners for the all lights group
         */
        void bindAllLightsGroupOnTouch() {
            // Clearing both listeners keeps a recycled holder at position 0 from starting drags.
            itemView.setOnTouchListener(null);
            iv.setOnTouchListener(null);
        }

        /**
         * Binds item view to perform drag operaton when touched.
         */
        void bindGroupOnTouch() {

            // Touch on group starts dragging
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN starts a drag. Returning false leaves the event for click
                    // and long-click handling.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        if (listener != null && groupsFragment != null) {
                            listener.onStartDrag(GroupHolder.this, groupsFragment);
                        }
                    }
                    return false;
                }
            });

            // The icon has its own listener, so touches on the icon also start a drag.
            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        if (listener != null && groupsFragment != null) {
                            listener.onStartDrag(GroupHolder.this, groupsFragment);
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Binds item view to be draggable
         */
        void bindAsDraggable() {
            percentText.setVisibility(View.GONE);
            // Removing the circle background leaves only the tinted rearrange icon; the normal
            // bind path restores the circle.
            iv.setBackgroundDrawable(null);
            iv.setImageResource(R.drawable.ic_rearrange_white);
            iv.setColorFilter(Color.WHITE);
            groupBar.setVisibility(View.GONE);
        }


        /**
         * Used to track first seekbar change, which is always
         * triggered on change of adapter data set. Don't want to
         * communicate to bridge on onChange event on bind, need to know
         * if that's what is triggering the call or actual user input
         * <p>
         * Wrapped in array so it can be changed from the subscriber.
         */
        void bindSeekBar(final BaseGroup thisGroup) {

            final boolean[] skipFirst = new boolean[]{true};

            final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateBrightnessText((short) progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (refreshListener != null) {
                        refreshListener.onTracking(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (refreshListener != null) {
                        refreshListener.onTracking(false);
                    }
                }
            };

            // Debouncing delivers only the value that follows a pause of SLIDER_DEBOUNCE_MS, and
            // observeOn brings it to the main thread before the listener is called.
            RxSeekBarExtension.changes(groupBar, true, seekBarListener).
                    debounce(RxSeekBarExtension.SLIDER_DEBOUNCE_MS, TimeUnit.MILLISECONDS).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer integer) {
                            if (!skipFirst[0]) {
                                short limitedProgress = integer.shortValue();

                                // Values above 3 are sent as a fraction of 255, for example 128
                                // gives about 0.502. Values of 3 or less are sent, with the last
                                // flag true, only when the group is on, so a group that is off
                                // sends nothing.
                                if (limitedProgress > 3) {
                                    if (listener != null) {
                                        listener.onGroupBrightnessChange(thisGroup, (float) limitedProgress / 255, true, false);
                                    }
                                } else {
                                    if (thisGroup.isTurnedOn() && listener != null) { // To prevent weird state where bar is off and group on
                                        listener.onGroupBrightnessChange(thisGroup, (float) limitedProgress / 255, true, true);
                                    }
                                }
                            }

                            // The first value, produced by binding, is dropped; the flag then
                            // stays false for later values.
                            if (skipFirst[0]) {
                                skipFirst[0] = !skipFirst[0];
                            }
                        }
                    });
        }

        /**
         * Binds this item view as turned on
         *
         * @param iconDrawable The drawable behind the imageview
         */
        void bindAsTurnedOnGroup(final GradientDrawable iconDrawable, final BaseGroup thisGroup) {
            groupBar.setEnabled(true);

            // An all-lights group with no lights gets the off styling even though it counts as on.
            if (thisGroup instanceof AllLightsGroupData) {
                if (thisGroup.getLights().isEmpty()) {
                    bindAsTurnedOffGroup(iconDrawable, thisGroup);
                } else {
                    bindAsAllLightsGroup(iconDrawable, thisGroup);
                }
            } else {
                bindAsGroup(iconDrawable, thisGroup);
            }
        }

        /**
         * Styling for group, which as opposed to all lights group,
         * is configurable by color and by bri
         *
         * @param iconDrawable Drawable for mutating to support frame
         * @param thisGroup    Group to style
         */
        private void bindAsGroup(final GradientDrawable iconDrawable, final BaseGroup thisGroup) {
            // A normal group tints its name, icon, ring, bar and thumb with its own color.
            percentText.setTextColor(Color.WHITE);
            iv.setColorFilter(thisGroup.getColor());
            name.setTextColor(Color.WHITE);
            updateBrightnessText(thisGroup.getBrightness());
            iconDrawable.setStroke(1, thisGroup.getColor());
            iconDrawable.setColor(Color.TRANSPARENT);
            groupBar.getProgressDrawable().setColorFilter(thisGroup.getColor(), PorterDuff.Mode.SRC);
            // The thumb is tinted only from API 16, where SeekBar.getThumb is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                groupBar.getThumb().setColorFilter(thisGroup.getColor(), PorterDuff.Mode.SRC_ATOP);
            }
            // The progress is set last, and it shows the group's brightness directly on the 0 to
            // 255 scale.
            groupBar.setProgress(thisGroup.getBrightness());
        }

        /**
         * Style for all lights group, which is not configurable by
         * color but by brightness
         *
         * @param iconDrawable Drawable for mutating to support frame
         * @param thisGroup    All Lights group
         */
        private void bindAsAllLightsGroup(final GradientDrawable iconDrawable, final BaseGroup thisGroup) {
            iv.setColorFilter(Color.WHITE);
            name.setTextColor(Color.WHITE);
            if (thisGroup.getLights().isEmpty()) {
                iv.setColorFilter(iv.getContext().getResources().getColor(R.color.colorInactive));
                updateBrightnessText((short) 0);
                groupBar.setProgress(0);
                iconDrawable.setStroke(1, groupBar.getContext().getResources().getColor(R.color.colorInactive));
                iconDrawable.setColor(Color.TRANSPARENT);
                groupBar.getProgressDrawable().setColorFilter(groupBar.getContext().getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    groupBar.getThumb().setColorFilter(groupBar.getContext().getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC_ATOP);
                }
                percentText.setTextColor(percentText.getContext().getResources().getColor(R.color.colorInactive));
            } else {
                // With lights present, all lights and the label are white and the bar shows the
                // group's brightness.
                percentText.setTextColor(Color.WHITE);
                updateBrightnessText(thisGroup.getBrightness());
                groupBar.setProgress(thisGroup.getBrightness());
                iv.setColorFilter(Color.WHITE);
                iconDrawable.setStroke(1, Color.WHITE);
                iconDrawable.setColor(Color.TRANSPARENT);
                groupBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    groupBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        /**
         * Responsible for updating text over slider that indicates brightness
         *
         * @param progress to process into percentage
         */
        private void updateBrightnessText(short progress) {
            // Progress runs from 0 to 255, so dividing by 2.55 gives a percentage. For example, 26
            // gives 10.196, which rounds to 10%, and 255 gives 100%.
            float computation = progress / 2.55F;
            int percent = Math.round(computation);
            percentText.setText(percentText.getContext().getString(R.string.percent, percent));
        }

        /**
         * Binds this item view as turned off
         *
         * @param iconDrawable The drawable behind the imageview
         */
        void bindAsTurnedOffGroup(final GradientDrawable iconDrawable, final BaseGroup thisGroup) {
            // The bar is disabled only for empty or unreachable groups. A reachable group that is
            // off has the bar enabled.
            if (thisGroup.getLights().isEmpty() || !isReachable(thisGroup)) {
                groupBar.setEnabled(false);
            } else {
                groupBar.setEnabled(true);
            }

            // Everything is tinted with the inactive color, and the label and bar show 0 whatever
            // the stored brightness.
            iv.setColorFilter(iv.getContext().getResources().getColor(R.color.colorInactive));
            name.setTextColor(name.getContext().getResources().getColor(R.color.colorInactive));

            iconDrawable.setStroke(1, iv.getContext().getResources().getColor(R.color.colorInactive));
            updateBrightnessText((short) 0);
            iconDrawable.setColor(Color.TRANSPARENT);
            groupBar.getProgressDrawable().setColorFilter(groupBar.getContext().getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                groupBar.getThumb().setColorFilter(groupBar.getContext().getResources().getColor(R.color.colorInactive), PorterDuff.Mode.SRC_ATOP);
            }
            groupBar.setProgress(0);
            percentText.setTextColor(percentText.getContext().getResources().getColor(R.color.colorInactive));
        }

        /**
         * Set group image to representative of each view, only used for groups
         *
         * @param uid GroupUniqueID
         */
        void setGroupImage(String uid) {
            // Undoes the padding that setAllLightsGroupImage gives a recycled row.
            int padding = Helpers.calculatePadding(iv.getContext(), 10);
            iv.setPadding(padding, padding, padding, padding);
            SharedPreferences prefs = HUEApplication.getInstance().getDefaultSharedPreferences();
            // The preference under the group's unique id is read as "id:index", and a missing
            // entry defaults to index 0.
            String savedIconName = prefs.getString(uid, uid + ":0");
            String[] vals = savedIconName.split(":");
            int value = 0;
            // An index that is not a number keeps value at 0.
            try {
                value = Integer.parseInt(vals[1]);
            } catch (NumberFormatException ex) {
            }

            // Indexes 1 to 8 choose a specific icon; 0 and any other number give the generic group
            // icon. For example, "uid:3" shows the computer icon.
            switch (value) {
                case 0:
                default:
                    iv.setImageResource(R.drawable.ic_group);
                    break;
                case 1:
                    iv.setImageResource(R.drawable.ic_yummy);
                    break;
                case 2:
                    iv.setImageResource(R.drawable.ic_desk_lamp);
                    break;
                case 3:
                    iv.setImageResource(R.drawable.ic_computer);
                    break;
                case 4:
                    iv.setImageResource(R.drawable.ic_book);
                    break;
                case 5:
                    iv.setImageResource(R.drawable.ic_sofa);
                    break;
                case 6:
                    iv.setImageResource(R.drawable.ic_drink);
                    break;
                case 7:
                    iv.setImageResource(R.drawable.ic_chair);
                    break;
                case 8:
                    iv.setImageResource(R.drawable.ic_game);
                    break;
            }
        }

        /**
         * Set all lights group image to its representation
         */
        void setAllLightsGroupImage() {
            iv.setImageResource(R.drawable.ic_power);
            // The power icon gets 9 units of padding with 13 at the bottom, while setGroupImage
            // uses 10 on all sides.
            int normal = Helpers.calculatePadding(iv.getContext(), 9);
            int bottomPadding = Helpers.calculatePadding(iv.getContext(), 13);
            iv.setPadding(normal, normal, normal, bottomPadding);
        }
    }
}
