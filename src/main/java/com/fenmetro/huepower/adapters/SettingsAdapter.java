/*
 * Shows setting titles in a RecyclerView with a divider between rows, and reports taps to the
 * listener with the title, the position and a checked flag. Row 4 also shows a checkbox whose
 * state is read from the "show_ct_value" preference. A row tap and a box tap on that row both pass
 * the box's new state, while every other row passes false. This adapter reads the preference but
 * never writes it.
 */
package com.fenmetro.huepower.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.SettingsActionListener;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SHolder> {

    /**
     * Titles in display order; position 4 is the checkbox row.
     */
    private List<String> items;
    private SettingsActionListener listener;

    public SettingsAdapter(List<String> items, SettingsActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public SHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_row, parent, false);
        return new SHolder(row);
    }

    @Override
    public void onBindViewHolder(final SHolder holder, int position) {
        holder.title.setText(items.get(holder.getAdapterPosition()));

        //Hide divider on last row and make visible on every other row
        if(items.size() == holder.getAdapterPosition() + 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        //Hides checkBox on every row except position 4 (show CT values)
        if(holder.getAdapterPosition() == 4) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The box is reloaded from the default shared preferences on each bind, defaulting to
            // false when the key is absent.
            holder.checkBox.setChecked(HUEApplication.getInstance().getDefaultSharedPreferences().getBoolean("show_ct_value", false));
        } else {
            // INVISIBLE, unlike GONE, keeps the box's space in the layout.
            holder.checkBox.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the row does nothing, including the checkbox toggle at
                // position 4.
                if (listener == null) {
                    return;
                }
                if (holder.getAdapterPosition() == 4) {
                    //Toggle checkbox itself
                    boolean checked = !holder.checkBox.isChecked();
                    holder.checkBox.setChecked(checked);
                    // Passes the new state: an unchecked box becomes checked and true is sent.
                    listener.onItemClick(items.get(holder.getAdapterPosition()), holder.getAdapterPosition(), checked);
                } else {
                    listener.onItemClick(items.get(holder.getAdapterPosition()), holder.getAdapterPosition(), false);
                }
            }
        });
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has toggled itself before this runs, so isChecked() is already the
                // new state, matching the row-tap path.
                if (listener != null && holder.getAdapterPosition() == 4) {
                    listener.onItemClick(items.get(holder.getAdapterPosition()), holder.getAdapterPosition(), holder.checkBox.isChecked());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class SHolder extends RecyclerView.ViewHolder {

        TextView title;
        View divider;
        CheckBox checkBox;

        SHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            divider = itemView.findViewById(R.id.divider);
            checkBox = (CheckBox) itemView.findViewById(R.id.settings_checkbox);
        }
    }
}
