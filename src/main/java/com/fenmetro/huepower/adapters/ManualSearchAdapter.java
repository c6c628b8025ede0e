/*
 * Lists either serial numbers or found lights in one RecyclerView, depending on isAddMode. In add
 * mode each row shows a serial number with a close icon that reports its position to the listener
 * for deletion. Turning add mode off through setAddMode empties the serial list and notifies the
 * removal. From then on the rows show the lights added with addNewLight, each with a check icon
 * and no click action. Every row is drawn in white.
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

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.ManualListener;
import com.fenmetro.huesdk.data.light.LightData;

import java.util.ArrayList;
import java.util.List;

public class ManualSearchAdapter extends RecyclerView.Adapter<ManualSearchAdapter.ManualHolder>{

    /**
     * The caller's list object is kept, so clearing it in setAddMode also empties it for the
     * caller.
     */
    private List<String> serialNumbers;
    private List<LightData> lights = new ArrayList<>();
    private ManualListener manualListener;

    //SerialNumber or Light mode to display
    private boolean isAddMode = true;

    public ManualSearchAdapter(List<String> serialNumbers, ManualListener manualListener) {
        this.serialNumbers = serialNumbers;
        this.manualListener = manualListener;
    }

    @Override
    public ManualHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_manual, parent, false);
        return new ManualHolder(row);
    }

    @Override
    public void onBindViewHolder(final ManualHolder holder, int position) {

        GradientDrawable constantDrawable = (GradientDrawable) holder.image.getBackground();
        holder.image.setColorFilter(Color.WHITE);
        constantDrawable.setStroke(1, Color.WHITE);
        holder.name.setTextColor(Color.WHITE);


        if (isAddMode) {
            holder.name.setText(serialNumbers.get(holder.getAdapterPosition()));
            holder.state.setImageResource(R.drawable.ic_close);
            holder.state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position -1 means the holder is no longer bound to an item, for example
                    // after its removal, so the tap is ignored.
                    if (manualListener != null && holder.getAdapterPosition() != -1) {
                        manualListener.onItemDelete(holder.getAdapterPosition());
                    }
                }
            });
        } else {
            // If the position is outside the light list, the name text is left as it was.
            if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < lights.size()) {
                holder.name.setText(lights.get(holder.getAdapterPosition()).getName());
            }
            holder.state.setImageResource(R.drawable.ic_check_accent);
            // Clears any delete listener that a reused holder still carries from add mode.
            holder.state.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        if (isAddMode) {
            return serialNumbers.size();
        } else {
            return lights.size();
        }
    }

    class ManualHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        ImageView state;

        ManualHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.deviceImage);
            name = (TextView) itemView.findViewById(R.id.deviceName);
            state = (ImageView) itemView.findViewById(R.id.deviceStateIcon);
        }
    }

    public List<LightData> getLights() {
        return lights;
    }

    public void addNewLight(LightData light) {
        lights.add(light);
        // The new light is appended, so its row is the last index.
        notifyItemInserted(lights.size() - 1);
    }

    public List<String> getSerialNumbers() {
        return serialNumbers;
    }

    public void setSerialNumbers(List<String> serialNumbers) {
        this.serialNumbers = serialNumbers;
    }

    public boolean getAddMode() {
        return isAddMode;
    }

    /**
     * Only switching to light mode does any work. The count is taken before the clear so the
     * removal range covers every old row: 3 serials notify removal of positions 0 to 2. Setting
     * true again only changes the flag.
     */
    public void setAddMode(boolean isAddMode) {
        this.isAddMode = isAddMode;
        if (!this.isAddMode) {
            int itemCount = serialNumbers.size();
            serialNumbers.clear();
            notifyItemRangeRemoved(0,       //start at 0 position
                    itemCount);             //all items were removed
        }
    }

    public void setLightName(int position, String name) {
        // The position indexes the light list, so it is meaningful only in light mode.
        lights.get(position).setName(name);
        notifyItemChanged(position);
    }
}
