/*
 * Abstract base for the top-level list fragments. onCreate gets the SDK and finishes the host
 * activity if there is none. Otherwise it runs one initial handleCacheUpdate(true) and keeps a
 * cache listener registered until onDestroy, so each later update calls handleCacheUpdate(false).
 * onCreateView inflates the subclass layout, finds the CoordinatorLayout root and calls
 * initAdapter. Subclasses get fade in and fade out on that root and a scrollability check.
 */
package com.fenmetro.huepower.fragments.toplevel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.utils.PreferencesHelper;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {

    public static final int LIGHTS_FRAGMENT = 1;
    public static final int GROUPS_FRAGMENT = 2;
    public static final int SNAPSHOTS_FRAGMENT = 3;

    public static final String LIGHT_ID_LIST = "light_list";
    public static final String ADD_GROUP = "add_group";

    protected CoordinatorLayout root;
    protected View mView;
    protected HueSDK hueSDK;
    protected BaseGroup group;
    protected ItemTouchHelper touchHelper;
    protected List<String> lightUniqueIdsInGroup;
    protected PreferencesHelper preferencesHelper;

    /**
     * Registered for the whole span from onCreate to onDestroy, not just while resumed; subclasses
     * may remove and re-add it.
     */
    protected CacheUpdateListener cacheUpdateListener = new CacheUpdateListener() {
        @Override
        public void onCacheUpdated() {
            handleCacheUpdate(false);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hueSDK = HUEApplication.getInstance().getSdk();
        // Returns before registering, so hueSDK stays null and onDestroy skips the removal.
        if (hueSDK == null) {
            getActivity().finish();
            return;
        }

        // Created before the initial handleCacheUpdate so subclasses can use it during that call.
        lightUniqueIdsInGroup = new ArrayList<>();
        // Runs before any view exists, so subclass handlers must cope with views and adapters that
        // are still null.
        handleCacheUpdate(true);
        hueSDK.addCacheUpdateListener(cacheUpdateListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (hueSDK == null) {
            getActivity().finish();
        }

        if (preferencesHelper == null) {
            preferencesHelper = PreferencesHelper.from(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (hueSDK == null) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hueSDK != null) {
            hueSDK.removeCacheUpdateListener(cacheUpdateListener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(getLayoutId(), container, false);
        // The layout needs a CoordinatorLayout with id root. If it has none, root is null and the
        // fade methods do nothing.
        root = (CoordinatorLayout) mView.findViewById(R.id.root);
        initAdapter();
        return mView;
    }

    /**
     * True when the last item is not fully visible. With 10 items and position 7 as the last fully
     * visible one, 7 < 9 gives true. An empty list gives -1 < -1, which is false. The cast
     * requires a LinearLayoutManager.
     */
    public boolean isRecyclerScrollable(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        return layoutManager != null
                && adapter != null
                && layoutManager.findLastCompletelyVisibleItemPosition() < adapter.getItemCount() - 1;
    }

    public void willBeDisplayed() {
        if (root != null) {
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            root.startAnimation(fadeIn);
        }

    }

    public void willBeHidden() {
        if (root != null) {
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            root.startAnimation(fadeOut);
        }
    }

    public ItemTouchHelper getTouchHelper() {
        return touchHelper;
    }

    protected abstract int getLayoutId();

    protected abstract void initAdapter();

    protected abstract void refreshLights(List<LightData> lights);

    protected abstract void refreshAllLightsGroupData(BaseGroup group);

    protected abstract void refreshGroups(List<BaseGroup> groups);

    protected abstract void refreshSnapshots(List<SnapshotData> snapshots);

    /**
     * initialCheck is true only for the call made from onCreate.
     */
    protected abstract void handleCacheUpdate(boolean initialCheck);

}
