/*
 * Shows each LightData of a list as a RecyclerView row with its name, an icon chosen by its model
 * id and an edit button, all drawn in white. A tap on the device icon passes the light to the
 * listener's onItemAlert. A tap on the edit button passes the row position and the light to
 * onItemRename. setLightName then writes the new name into the same list entry and redraws only
 * that row, so the position given to onItemRename is the one to pass back.
 */
package com.fenmetro.huepower.adapters;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.DeviceRenameListener;
import com.fenmetro.huesdk.data.light.LightData;

import java.util.List;

public class DeviceRenameAdapter extends RecyclerView.Adapter<DeviceRenameAdapter.DHolder> {

    /**
     * List of lights
     */
    private List<LightData> lightList;

    /**
     * Listener//interface for fragments to react to clicks
     */
    private DeviceRenameListener deviceRenameListener;

    /**
     * Constructor
     *
     * @param list     Packed with light data
     * @param listener Reacts to clicks on the items
     */
    public DeviceRenameAdapter(final List<LightData> list, final DeviceRenameListener listener) {
        lightList = list;
        deviceRenameListener = listener;
    }

    @Override
    public DHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_manual, parent, false);
        return new DHolder(v);
    }

    @Override
    public void onBindViewHolder(final DHolder holder, final int position) {
        // Reads the holder's current adapter position rather than the position argument; both
        // index the list given to the constructor, which is held by reference.
        final LightData lightData = lightList.get(holder.getAdapterPosition());
        holder.name.setText(lightData.getName());
        // The deviceImage background must be a GradientDrawable, because the next line casts it to
        // that type to draw a 1-pixel white ring.
        holder.name.setTextColor(Color.WHITE);
        (((GradientDrawable) holder.image.getBackground())).setStroke(1, Color.WHITE);

        // A model id missing from the application's icon map falls back to the generic lamp icon,
        // and that id is written to the Firebase crash log.
        Integer universalId = HUEApplication.modelIdToIcon.get(lightData.getModelId());
        if (universalId == null) {
            universalId = R.drawable.ic_lamp;
            FirebaseCrash.log("Missing modelId: " + lightData.getModelId());
        }
        holder.image.setImageResource(universalId);
        holder.image.setColorFilter(Color.WHITE);
        holder.rename.setImageResource(R.drawable.ic_edit);
        holder.rename.setColorFilter(Color.WHITE);

        // Listeners are set again on every bind so each one captures the LightData of the row now
        // shown; with no listener, taps do nothing.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (deviceRenameListener != null) {
                    deviceRenameListener.onItemAlert(lightData);
                }
            }
        });

        holder.rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (deviceRenameListener != null) {
                    // The position is read at tap time, so it reflects any move made since the row
                    // was bound.
                    deviceRenameListener.onItemRename(holder.getAdapterPosition(), lightData);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return lightList.size();
    }

    /**
     * Updates LightData with new name
     *
     * @param position position
     * @param name     new name
     */
    public void setLightName(final int position, final String name) {
        // position must be a valid list index. The name is changed on the shared LightData object
        // itself, and notifyItemChanged rebinds only this row.
        final LightData ld = lightList.get(position);
        ld.setName(name);
        notifyItemChanged(position);
    }

    /**
     * Class to represent each item in RecyclerView
     */
    class DHolder extends RecyclerView.ViewHolder {
        /**
         * Image representation of lamp
         */
        ImageView image;

        /**
         * Light name
         */
        TextView name;

        /**
         * Rename button
         */
        ImageView rename;

        /**
         * Constructor
         *
         * @param itemView item view
         */
        DHolder(final View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.deviceImage);
            name = (TextView) itemView.findViewById(R.id.deviceName);
            // The edit button is the view with id deviceStateIcon.
            rename = (ImageView) itemView.findViewById(R.id.deviceStateIcon);
        }
    }
}
