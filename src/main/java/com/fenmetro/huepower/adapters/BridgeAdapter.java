/*
 * Lists discovered bridges, one row per BridgeData showing its friendly name and IP address, with
 * a check icon on bridges found in the SDK cache manager's active list. The active list is read
 * once through the application's HueSDK when the adapter is built. Each bind compares the row's
 * bridge against that list with contains. A tap on a connected bridge calls
 * onItemAlreadyConnected, and a tap on any other bridge passes it to onItemClick.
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

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.BridgeActionListener;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.bridge.BridgeData;

import java.util.List;

public class BridgeAdapter extends RecyclerView.Adapter<BridgeAdapter.BridgeHolder> {

    private HueSDK hueSDK;
    private List<BridgeData> activeBridges;
    private List<BridgeData> bridges;
    private BridgeActionListener listener;

    public BridgeAdapter(List<BridgeData> bridges,BridgeActionListener listener) {
        this.bridges = bridges;
        this.listener = listener;
        hueSDK = HUEApplication.getInstance().getSdk();
        // Read once here and reused by every bind; the contains check relies on BridgeData
        // equality.
        activeBridges = hueSDK.getCacheManager().getActiveBridges();
    }

    @Override
    public BridgeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bridge_row,parent,false);
        return new BridgeHolder(v);
    }

    @Override
    public void onBindViewHolder(BridgeHolder holder, final int position) {
        final BridgeData bridge = bridges.get(position);
        // The empty-list branch acts like the not-active branch: the check is hidden and a click
        // selects the bridge.
        if(!activeBridges.isEmpty()) {
            boolean isActive = activeBridges.contains(bridge);
            //bridge is already connected
            if (isActive){
                holder.ivCheck.setVisibility(View.VISIBLE);
                // Listeners are set on every bind because holders are recycled, which replaces any
                // listener left from a previous bridge.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemAlreadyConnected();
                    }
                });
            }else {
                holder.ivCheck.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(bridge);
                    }
                });
            }
        }else {
            holder.ivCheck.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(bridge);
                }
            });
        }
        holder.name.setText(bridge.getFriendlyName());
        holder.ip.setText(bridge.getIpAddress());
        // The icon's background must be a GradientDrawable or the cast throws; each bind repaints
        // it as a transparent fill with a 1-pixel white outline.
        GradientDrawable shape = (GradientDrawable) holder.iv.getBackground();
        shape.setColor(Color.TRANSPARENT);
        shape.setStroke(1, Color.WHITE);
    }

    @Override
    public int getItemCount() {
        return bridges.size();
    }

    class BridgeHolder extends RecyclerView.ViewHolder{

        TextView name,ip;
        ImageView ivCheck,iv;

        BridgeHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.bridgeName);
            ip = (TextView) itemView.findViewById(R.id.bridgeIP);
            iv = (ImageView) itemView.findViewById(R.id.bridgeImage);
            ivCheck = (ImageView) itemView.findViewById(R.id.bridgeConnected);
        }
    }
}
