/*
 * Shows the lights to be renamed in a RecyclerView backed by DeviceRenameAdapter. newInstance
 * stores the light list and DeviceRenameListener directly on fields. onCreateView only looks up
 * the recycler view. The adapter is built in onResume, so each resume replaces it with a fresh
 * DeviceRenameAdapter over the same list.
 */
package com.fenmetro.huepower.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.adapters.DeviceRenameAdapter;
import com.fenmetro.huepower.interfaces.DeviceRenameListener;
import com.fenmetro.huesdk.data.light.LightData;

import java.util.List;

public class LightRenameFragment extends Fragment {

    private DeviceRenameListener deviceRenameListener;
    private List<LightData> lightList;
    private RecyclerView recyclerView;
    private DeviceRenameAdapter adapter;

    /**
     * The list and listener live only on instance fields, not in an arguments Bundle, so they
     * exist only on the instance this method returns.
     */
    public static LightRenameFragment newInstance(List<LightData> lightList, DeviceRenameListener deviceRenameListener){
        LightRenameFragment lightRenameFragment= new LightRenameFragment();
        lightRenameFragment.lightList = lightList;
        lightRenameFragment.deviceRenameListener = deviceRenameListener;
        return lightRenameFragment;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.light_rename_fragment,container,false);
        recyclerView = (RecyclerView) view.findViewById(R.id.light_rename_recycler);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so recyclerView is already set when initAdapter uses
        // it.
        initAdapter();
    }

    private void initAdapter(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new DeviceRenameAdapter(lightList,deviceRenameListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns null until the first onResume. After each later resume it returns a new adapter, so
     * a reference kept from earlier points to one no longer attached.
     */
    public DeviceRenameAdapter getAdapter(){
        return adapter;
    }
}
