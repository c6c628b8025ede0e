/*
 * ButterKnife binding for WakeUpFragment. The constructor finds the required RecyclerView by id
 * and assigns it to the fragment's field, and it fails if that view is absent. unbind() clears
 * that field and forgets the target.
 */
package com.fenmetro.huepower.fragments.schedule;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenmetro.huepower.R;

public class WakeUpFragment_ViewBinding implements Unbinder {
  private WakeUpFragment target;

  @UiThread
  public WakeUpFragment_ViewBinding(WakeUpFragment target, View source) {
    this.target = target;

    target.scheduleList = Utils.findRequiredViewAsType(source, R.id.scheduleList, "field 'scheduleList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WakeUpFragment target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scheduleList = null;
  }
}
