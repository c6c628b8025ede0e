/*
 * Lists the lights, groups or snapshots a widget can target. contentType, fixed at construction,
 * chooses which of the three lists supplies both the row count and the binding. onBindViewHolder
 * resets the image background and dispatches to the light, group or snapshot binder. Each binder
 * sets the image, name and plus icon, then attaches a click listener that hands the bound item to
 * WidgetContentListener. Group and snapshot images come from default shared preferences entries
 * keyed by the item id, whose value carries an image index after a colon.
 */
package com.fenmetro.huepower.adapters.widget;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.widget.WidgetContentListener;
import com.fenmetro.huesdk.data.group.AllLightsGroupData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;

import java.util.List;

/**
 * Recycler list adapter for displaying Lights, Group and Snapshots for HUE widgets
 */
public class HUEWidgetContentAdapter extends RecyclerView.Adapter<HUEWidgetContentAdapter.ContentHolder>{

    /**
     * Any contentType other than GROUP or SNAPSHOT, not only LIGHT, uses the light list in both
     * getItemCount and onBindViewHolder.
     */
    public static final int GROUP = 1;
    public static final int SNAPSHOT = 2;
    public static final int LIGHT = 0;

    private int contentType;
    /**
     * Only the list selected by contentType is ever read, so the other two lists are never touched
     * by this adapter.
     */
    private List<LightData> lightDatas;
    private List<BaseGroup> baseGroups;
    private List<SnapshotData> snapshotDatas;
    private WidgetContentListener widgetContentListener;

    public HUEWidgetContentAdapter(int contentType, List<LightData> lightDatas, List<BaseGroup> baseGroups, List<SnapshotData> snapshotDatas, WidgetContentListener widgetContentListener){
        this.contentType = contentType;
        this.lightDatas = lightDatas;
        this.baseGroups = baseGroups;
        this.snapshotDatas = snapshotDatas;
        this.widgetContentListener = widgetContentListener;
    }

    @Override
    public ContentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.huewidget_row,parent,false);
        return new ContentHolder(view);
    }

    @Override
    public void onBindViewHolder(ContentHolder holder, int position) {
        // Same GradientDrawable requirement as the root adapter: the layout's image background
        // must be a shape drawable. Each bind restores a 1-pixel white stroke and a transparent
        // fill.
        GradientDrawable gd = (GradientDrawable) holder.image.getBackground();
        gd.setStroke(1, Color.WHITE);
        gd.setColor(Color.TRANSPARENT);
        switch (contentType){
            case GROUP:
                holder.bindAsGroup();
                break;
            case SNAPSHOT:
                holder.bindAsSnapshot();
                break;
            default:
                holder.bindAsLight();
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count must come from the same list the binders index, or getAdapterPosition could
        // run past the list's end.
        switch (contentType){
            case GROUP:
                return baseGroups.size();
            case SNAPSHOT:
                return snapshotDatas.size();
            default:
                return lightDatas.size();
        }
    }

    class ContentHolder extends RecyclerView.ViewHolder{

        ImageView image, icon;
        TextView text;
        /**
         * The layout's original image padding is saved so bindAsGroup can undo the custom padding
         * applied to the all-lights row.
         */
        int imagePadLeft, imagePadTop, imagePadRight, imagePadBottom;

        ContentHolder(View itemView){
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.widgetItemImage);
            text = (TextView) itemView.findViewById(R.id.widgetItemName);
            icon = (ImageView) itemView.findViewById(R.id.widgetItemIcon);
            // Read in the constructor, before any bind has changed the padding, so these are the
            // layout's own values.
            imagePadLeft = image.getPaddingLeft();
            imagePadTop = image.getPaddingTop();
            imagePadRight = image.getPaddingRight();
            imagePadBottom = image.getPaddingBottom();
        }

        void bindAsLight(){
            final LightData light = lightDatas.get(getAdapterPosition());
            setLightImage(light);
            text.setText(light.getName());
            icon.setImageResource(R.drawable.ic_plus_white);
            bindLightClick(light);
        }

        private void bindLightClick(final LightData light) {
            // The listener captures the bound LightData itself, so the callback receives the item
            // shown at bind time whatever the position is when tapped.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    widgetContentListener.onLightSelected(light);
                }
            });
        }

        private void setLightImage(LightData light) {
            // The light's model id is looked up in the application's icon map. A model with no
            // entry (null) gets the generic lamp drawable.
            Integer icon = HUEApplication.modelIdToIcon.get(light.getModelId());
            if(icon == null){
                image.setColorFilter(-1);
                image.setImageResource(R.drawable.ic_lamp);
            }
            else {
                image.setColorFilter(-1);
                image.setImageResource(icon);
            }
        }

        void bindAsGroup(){
            final BaseGroup baseGroup = baseGroups.get(getAdapterPosition());
            // This adapter has a single view type, so a holder that last showed the all-lights row
            // can be recycled for an ordinary group. Restoring the saved padding stops the
            // power-icon padding from leaking into that row.
            if (baseGroup instanceof AllLightsGroupData){
                setAllLightsGroupImage();
            } else {
                image.setPadding(imagePadLeft, imagePadTop, imagePadRight, imagePadBottom);
                setGroupImage(baseGroup.getUniqueId());
            }
            text.setText(baseGroup.getName());
            icon.setImageResource(R.drawable.ic_plus_white);
            bindGroupClick(baseGroup);
        }

        private void bindGroupClick(final BaseGroup baseGroup) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    widgetContentListener.onGroupSelected(baseGroup);
                }
            });
        }

        void setGroupImage(String baseGroupId){

            // The stored value has the form "<id>:<index>". When no entry exists, the default
            // "<id>:0" yields index 0 and so the ic_group fallback.
            String key = baseGroupId;
            String value = baseGroupId + ":" + 0;
            String itemImage = HUEApplication.getInstance().getDefaultSharedPreferences().getString(key, value);
            // Takes the second piece of the split. Example: stored "7:4" gives 4, which maps to
            // ic_book. A second piece that is not an integer makes parseInt throw
            // NumberFormatException.
            int position = Integer.parseInt(itemImage.split(":")[1]);
            image.setColorFilter(-1);
            // Indices 1 to 8 pick a room-style icon. Index 0, and any other value, shows ic_group.
            switch (position){
                case 1:
                    image.setImageResource(R.drawable.ic_yummy);
                    break;
                case 2:
                    image.setImageResource(R.drawable.ic_desk_lamp);
                    break;
                case 3:
                    image.setImageResource(R.drawable.ic_computer);
                    break;
                case 4:
                    image.setImageResource(R.drawable.ic_book);
                    break;
                case 5:
                    image.setImageResource(R.drawable.ic_sofa);
                    break;
                case 6:
                    image.setImageResource(R.drawable.ic_drink);
                    break;
                case 7:
                    image.setImageResource(R.drawable.ic_chair);
                    break;
                case 8:
                    image.setImageResource(R.drawable.ic_game);
                    break;
                default:
                    image.setImageResource(R.drawable.ic_group);
                    break;
            }
        }

        /**
         * The padding stays until bindAsGroup restores it for an ordinary group. The light and
         * snapshot binders never reset it, but they never run in a GROUP adapter.
         */
        void setAllLightsGroupImage() {
            image.setImageResource(R.drawable.ic_power);
            int margins = Helpers.calculatePadding(image.getContext(), 9);
            int extra = Helpers.calculatePadding(image.getContext(), 13);
            //equal padding on left, top and right, larger padding at the bottom.
            image.setPadding(margins, margins, margins, extra);
        }

        void bindAsSnapshot(){
            final SnapshotData snapshotData = snapshotDatas.get(getAdapterPosition());
            // Uses the same preference scheme as setGroupImage, keyed by the snapshot id. A
            // missing entry defaults to "<id>:0", which gives index 0 and the ic_snapshot
            // fallback.
            String prefs = HUEApplication.getInstance().getDefaultSharedPreferences().getString(snapshotData.getId(), snapshotData.getId() + ":" + 0);
            int position = Integer.parseInt(prefs.split(":")[1]);
            image.setColorFilter(-1);
            image.setImageResource(getSnapshotImage(position));
            text.setText(snapshotData.getName());
            icon.setImageResource(R.drawable.ic_plus_white);
            bindSnapshotClick(snapshotData);
        }

        private void bindSnapshotClick(final SnapshotData snapshotData) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    widgetContentListener.onSnapshotSelected(snapshotData);
                }
            });
        }

        /**
         * Uses the same 1 to 8 mapping as setGroupImage, but any other index returns ic_snapshot
         * instead of ic_group.
         */
        private int getSnapshotImage(int position) {
            switch (position){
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
            }
            return R.drawable.ic_snapshot;
        }
    }

}
