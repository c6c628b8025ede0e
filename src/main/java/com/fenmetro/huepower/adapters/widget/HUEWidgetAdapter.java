/*
 * Shows a fixed menu of widget root options in a RecyclerView, with each row built from the
 * huewidget_row layout and labelled from the items list by position. The row position decides
 * everything. Positions below LIGHTS (0 to 2) are bound as all-light actions with a plus icon, and
 * the rest as single-choice actions with an arrow icon. A tap goes to the matching
 * WidgetItemListener callback, chosen from the position read when the click happens. Because
 * getItemViewType returns the position, every row has its own view type, so a holder is only ever
 * reused for the same position.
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

import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.widget.WidgetItemListener;

import java.util.List;

/**
 * RecyclerView adapter for displaying HUE widgets root selection options
 */
public class HUEWidgetAdapter extends RecyclerView.Adapter<HUEWidgetAdapter.ItemHolder>{

    /**
     * Row positions in the items list. The caller's list order must match them, because images and
     * callbacks are picked by position, not by the row text.
     */
    private static final int ALL_LIGHTS = 0;
    private static final int BRIGHTNESS_UP = 1;
    private static final int BRIGHTNESS_DOWN = 2;
    private static final int LIGHTS = 3;
    private static final int GROUPS = 4;
    private static final int SNAPSHOTS = 5;

    private List<String> items;
    private WidgetItemListener widgetItemListener;

    public HUEWidgetAdapter(List<String> items, WidgetItemListener widgetItemListener){
        this.items = items;
        this.widgetItemListener = widgetItemListener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself; the
        // parent is passed only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.huewidget_row,parent,false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.text.setText(items.get(holder.getAdapterPosition()));
        // The image background is cast to GradientDrawable, so the layout must give it a shape
        // drawable or the cast throws ClassCastException. Every bind resets it to a 1-pixel white
        // stroke with a transparent fill.
        GradientDrawable gd = (GradientDrawable) holder.image.getBackground();
        gd.setStroke(1, Color.WHITE);
        gd.setColor(Color.TRANSPARENT);
        // Example: position 1 (BRIGHTNESS_UP) is below LIGHTS (3) and gets the plus image, while
        // position 4 (GROUPS) goes to bindAsSingleAction.
        if (holder.getAdapterPosition() < LIGHTS){
            holder.bindAsAllAction();
        } else {
            holder.bindAsSingleAction();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row a distinct view type, so the padding that
        // setAllLightsGroupImage applies to row 0 never carries into another row's recycled
        // holder.
        return position;
    }

    class ItemHolder extends RecyclerView.ViewHolder{

        ImageView image, icon;
        TextView text;

        ItemHolder(View itemView){
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.widgetItemImage);
            text = (TextView) itemView.findViewById(R.id.widgetItemName);
            icon = (ImageView) itemView.findViewById(R.id.widgetItemIcon);
        }

        void bindAsAllAction(){
            text.setText(items.get(getAdapterPosition()));
            icon.setImageResource(R.drawable.ic_plus_white);
            // The default branch handles position 0 (ALL_LIGHTS), the only all-action position
            // without its own case.
            switch (getAdapterPosition()){
                case BRIGHTNESS_UP:
                    image.setImageResource(R.drawable.ic_plus_white);
                    break;
                case BRIGHTNESS_DOWN:
                    image.setImageResource(R.drawable.ic_minus);
                    break;
                default:
                    setAllLightsGroupImage();
                    break;
            }
            bindOnClicks();
        }

        void bindAsSingleAction(){
            icon.setImageResource(R.drawable.ic_right_arrow);
            // Position 3 (LIGHTS), and any position past SNAPSHOTS, falls to the default lamp
            // image.
            switch (getAdapterPosition()){
                case GROUPS:
                    image.setImageResource(R.drawable.ic_group);
                    break;
                case SNAPSHOTS:
                    image.setImageResource(R.drawable.ic_snapshot_white);
                    break;
                default:
                    image.setImageResource(R.drawable.ic_lamp);
                    break;
            }
            bindOnClicks();
        }

        private void bindOnClicks(){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time.
                    // ALL_LIGHTS and any value not matched above reach onAllLightsSelected.
                    switch (getAdapterPosition()){
                        case BRIGHTNESS_UP:
                            widgetItemListener.onBrightnessUpSelected();
                            break;
                        case BRIGHTNESS_DOWN:
                            widgetItemListener.onBrightnessDownSelected();
                            break;
                        case LIGHTS:
                            widgetItemListener.onLightSelected();
                            break;
                        case GROUPS:
                            widgetItemListener.onGroupSelected();
                            break;
                        case SNAPSHOTS:
                            widgetItemListener.onSnapshotSelected();
                            break;
                        default:
                            widgetItemListener.onAllLightsSelected();
                            break;
                    }
                }
            });
        }

        /**
         * The padding set here is never reset anywhere else. This holds only because, with one
         * view type per position, this holder only ever shows position 0.
         */
        void setAllLightsGroupImage() {
            image.setImageResource(R.drawable.ic_power);
            int margins = Helpers.calculatePadding(image.getContext(), 9);
            int extra = Helpers.calculatePadding(image.getContext(), 13);
            //equal padding on left, top and right, larger padding at the bottom.
            image.setPadding(margins, margins, margins, extra);
        }
    }
}
