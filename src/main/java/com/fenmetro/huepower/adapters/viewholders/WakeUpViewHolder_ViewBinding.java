/*
 * Connects each view field of WakeUpViewHolder to the view with the matching id under the root
 * passed in, and sets those fields back to null on unbind. ButterKnife.bind in the holder's
 * constructor reaches this class, so these assignments happen before the constructor reads day1 to
 * day7. Every field is looked up as required; none may be absent.
 */
package com.fenmetro.huepower.adapters.viewholders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenmetro.huepower.R;

public class WakeUpViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept only so unbind can clear the fields; it is null once unbind has run.
   */
  private WakeUpViewHolder target;

  @UiThread
  public WakeUpViewHolder_ViewBinding(WakeUpViewHolder target, View source) {
    this.target = target;

    // The AsType variant also casts, and fails when the view is not of the given class, for
    // example if wakeupEnabled were not a Switch.
    target.time = Utils.findRequiredViewAsType(source, R.id.wakeupTime, "field 'time'", TextView.class);
    target.timeAmPm = Utils.findRequiredViewAsType(source, R.id.wakeupAmPm, "field 'timeAmPm'", TextView.class);
    target.enabled = Utils.findRequiredViewAsType(source, R.id.wakeupEnabled, "field 'enabled'", Switch.class);
    target.repeat = Utils.findRequiredViewAsType(source, R.id.wakeUpRepeat, "field 'repeat'", CheckBox.class);
    // Fields declared as plain View need no cast, so the untyped lookup is used.
    target.daysContainer = Utils.findRequiredView(source, R.id.wakeUpDays, "field 'daysContainer'");
    target.gradual = Utils.findRequiredViewAsType(source, R.id.wakeUpGradual, "field 'gradual'", TextView.class);
    target.gradualText = Utils.findRequiredViewAsType(source, R.id.wakeUpGradualText, "field 'gradualText'", TextView.class);
    target.lights = Utils.findRequiredView(source, R.id.wakeUpLights, "field 'lights'");
    target.delete = Utils.findRequiredView(source, R.id.wakeUpDelete, "field 'delete'");
    target.shortDays = Utils.findRequiredViewAsType(source, R.id.wakeUpShortDays, "field 'shortDays'", TextView.class);
    target.day1 = Utils.findRequiredViewAsType(source, R.id.wakeUpDay1, "field 'day1'", TextView.class);
    target.day2 = Utils.findRequiredViewAsType(source, R.id.wakeUpDay2, "field 'day2'", TextView.class);
    target.day3 = Utils.findRequiredViewAsType(source, R.id.wakeUpDay3, "field 'day3'", TextView.class);
    target.day4 = Utils.findRequiredViewAsType(source, R.id.wakeUpDay4, "field 'day4'", TextView.class);
    target.day5 = Utils.findRequiredViewAsType(source, R.id.wakeUpDay5, "field 'day5'", TextView.class);
    target.day6 = Utils.findRequiredViewAsType(source, R.id.wakeUpDay6, "field 'day6'", TextView.class);
    target.day7 = Utils.findRequiredViewAsType(source, R.id.wakeUpDay7, "field 'day7'", TextView.class);
    target.cardView = Utils.findRequiredViewAsType(source, R.id.scheduleCard, "field 'cardView'", CardView.class);
    target.openCard = Utils.findRequiredView(source, R.id.wakeUpOpenCard, "field 'openCard'");
    target.openBtn = Utils.findRequiredView(source, R.id.wakeUpOpenClose, "field 'openBtn'");
    target.separator = Utils.findRequiredView(source, R.id.wakeUpSeparator, "field 'separator'");
    target.fullSeparator = Utils.findRequiredView(source, R.id.wakeUpFullSeparator, "field 'fullSeparator'");
    target.toolbar = Utils.findRequiredView(source, R.id.wakeUpToolbar, "field 'toolbar'");
  }

  @Override
  @CallSuper
  public void unbind() {
    WakeUpViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the binding no longer holds the holder.
    this.target = null;

    // Drops the holder's references to its views; any later use of these fields fails with a null
    // pointer.
    target.time = null;
    target.timeAmPm = null;
    target.enabled = null;
    target.repeat = null;
    target.daysContainer = null;
    target.gradual = null;
    target.gradualText = null;
    target.lights = null;
    target.delete = null;
    target.shortDays = null;
    target.day1 = null;
    target.day2 = null;
    target.day3 = null;
    target.day4 = null;
    target.day5 = null;
    target.day6 = null;
    target.day7 = null;
    target.cardView = null;
    target.openCard = null;
    target.openBtn = null;
    target.separator = null;
    target.fullSeparator = null;
    target.toolbar = null;
  }
}
