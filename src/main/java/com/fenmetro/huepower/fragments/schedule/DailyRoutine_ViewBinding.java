/*
 * ButterKnife binder for DailyRoutine: the constructor finds the required routineList view in the
 * inflated layout and assigns it to the fragment field, and unbind nulls that field.
 */
package com.fenmetro.huepower.fragments.schedule;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenmetro.huepower.R;

public class DailyRoutine_ViewBinding implements Unbinder {
    private DailyRoutine target;

    @UiThread
    public DailyRoutine_ViewBinding(DailyRoutine target, View source) {
        this.target = target;

        target.routineList = Utils.findRequiredViewAsType(source, R.id.routineList, "field 'routineList'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DailyRoutine target = this.target;
        // Clearing target makes a second unbind call throw here instead of silently repeating.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.routineList = null;
    }
}
