/*
 * Shows one wake-up schedule as a collapsible card in a RecyclerView list and turns each tap into
 * a call on a ScheduleActionListener. The constructor reads resources and builds the locale's week
 * order once. bind then fills the time, enabled switch, repeat box, day circles and summary text
 * from a ScheduleData, and attaches listeners that capture that schedule. The open or closed state
 * lives in isOpen. bind, openCard and closeCard change it, either by snapping views to the end
 * state or by running one ValueAnimator that moves every property together.
 */
package com.fenmetro.huepower.adapters.viewholders;

import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.ScheduleActionListener;
import com.fenmetro.huepower.utils.Animator;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.TimePattern;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WakeUpViewHolder extends RecyclerView.ViewHolder {

  // Multiplier applied to the medium animation time of the platform
  private static final int ANIMATION_SCALE = 1;
  private static final Logger logger = Logger.create(WakeUpViewHolder.class);
  private static final Locale locale = Locale.getDefault();

  /**
   * Read once at construction, so a change to the system 12/24-hour setting shows only in holders
   * created afterwards.
   */
  private final boolean is24HFormat;
  private final ScheduleActionListener listener;
  private final OpenStateListener openStateListener;
  /**
   * Holds Calendar DAY_OF_WEEK constants in the locale's display order, and index x belongs to day
   * box x+1; with Monday as first day it holds MONDAY through SATURDAY, then SUNDAY.
   */
  private final int[] dayCodes = new int[7];
  private final Resources resources;
  private final int colorAccent;
  private final int colorCardBg;
  private final long animationDuration;
  /**
   * Elevation of an open card; a closed card goes to 0.
   */
  private final float defaultCardElevation;
  /**
   * Top and bottom margin of the separator when the card is open, rounded to whole pixels; when
   * closed the margin is 0.
   */
  private final int defaultSeparatorMargin;

  @BindView(R.id.wakeupTime) TextView time;
  @BindView(R.id.wakeupAmPm) TextView timeAmPm;
  @BindView(R.id.wakeupEnabled) Switch enabled;
  @BindView((R.id.wakeUpRepeat)) CheckBox repeat;
  @BindView(R.id.wakeUpDays) View daysContainer;
  @BindView(R.id.wakeUpGradual) TextView gradual;
  @BindView(R.id.wakeUpGradualText) TextView gradualText;
  @BindView(R.id.wakeUpLights) View lights;
  @BindView(R.id.wakeUpDelete) View delete;
  @BindView(R.id.wakeUpShortDays) TextView shortDays;
  @BindView(R.id.wakeUpDay1) TextView day1;
  @BindView(R.id.wakeUpDay2) TextView day2;
  @BindView(R.id.wakeUpDay3) TextView day3;
  @BindView(R.id.wakeUpDay4) TextView day4;
  @BindView(R.id.wakeUpDay5) TextView day5;
  @BindView(R.id.wakeUpDay6) TextView day6;
  @BindView(R.id.wakeUpDay7) TextView day7;

  @BindView(R.id.scheduleCard) CardView cardView;
  @BindView(R.id.wakeUpOpenCard) View openCard;
  @BindView(R.id.wakeUpOpenClose) View openBtn;
  @BindView(R.id.wakeUpSeparator) View separator;
  @BindView(R.id.wakeUpFullSeparator) View fullSeparator;
  @BindView(R.id.wakeUpToolbar) View toolbar;

  /**
   * Starts true, so a first bind with open false snaps the card shut; on a recycled holder it
   * keeps the previous row's state, which bind compares against.
   */
  private boolean isOpen = true;

  public WakeUpViewHolder(View itemView,
      @NonNull ScheduleActionListener listener,
      @NonNull OpenStateListener openStateListener) {
    super(itemView);
    ButterKnife.bind(this, itemView);
    this.listener = listener;
    this.openStateListener = openStateListener;

    Context context = itemView.getContext();
    resources = context.getResources();
    is24HFormat = DateFormat.is24HourFormat(context);
    colorAccent = resources.getColor(R.color.colorAccent);
    colorCardBg = resources.getColor(R.color.cardview_dark_background);
    // With a scale of 1 the duration equals the platform's medium animation time.
    animationDuration = ANIMATION_SCALE * resources.getInteger(android.R.integer.config_mediumAnimTime);
    defaultCardElevation = resources.getDimension(R.dimen.wake_up_card_elevation);
    defaultSeparatorMargin = Math.round(resources.getDimension(R.dimen.wake_up_separator_vertical_margin));

    Calendar calendar = Calendar.getInstance();
    // Moves to the first day of the current week so the loop below starts at the locale's first
    // weekday.
    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

    TextView[] dayBoxes = {day1, day2, day3, day4, day5, day6, day7};
    for (int x = 0; x < 7; x++) {
      // Each box gets only the first letter of the full day name, so two days can show the same
      // letter.
      dayBoxes[x].setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK,
          Calendar.LONG, Locale.getDefault()).substring(0, 1));
      dayCodes[x] = calendar.get(Calendar.DAY_OF_WEEK);
      // Adding to DAY_OF_WEEK wraps past the end of the week, so the seven steps visit each
      // weekday once.
      calendar.add(Calendar.DAY_OF_WEEK, 1);
    }
  }

  /**
   * Runs on every bind and replaces all listeners so they capture the new schedule; open decides
   * the card state, which is applied without animation.
   */
  public void bind(final ScheduleData schedule, boolean open) {

    TimePattern.DayPattern days = schedule.getTimePattern().getDayPattern();
    // Integer division drops the remainder: a fade duration of 1800 gives 3, and anything below
    // 600 gives 0.
    final int minOffset = schedule.getFadeDuration() / 600;
    Calendar startDate = schedule.getTimePattern().getStartTime();
    // The shown time is the start time moved forward by the offset, so a start of 6:30 with offset
    // 3 shows 6:33.
    if (minOffset >= 1) {
      startDate.add(Calendar.MINUTE, minOffset);
    }
    setTime(startDate);
    enabled.setChecked(schedule.isEnabled());
    setRepeat(days);
    setShortDays(days);
    // Offsets of 0 and 1 show the off text; from 2 up, the offset is passed into the on text.
    if (minOffset < 2) {
      gradual.setText(R.string.wake_up_transition_off);
    } else {
      gradual.setText(resources.getString(R.string.wake_up_transition_on, minOffset));
    }

    time.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        listener.onTimeClicked(schedule);
      }
    });
    enabled.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Reads the switch after the click has toggled it, so the listener gets the new value.
        boolean enabled = WakeUpViewHolder.this.enabled.isChecked();
        listener.onEnableChanged(schedule, enabled);
      }
    });
    repeat.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        boolean repeat = WakeUpViewHolder.this.repeat.isChecked();
        listener.onRepeatChanged(schedule, repeat);
      }
    });

    gradualText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        listener.onGraduallyClicked(schedule);
      }
    });
    gradual.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        listener.onGraduallyClicked(schedule);
      }
    });
    lights.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        listener.onLightSelectionClicked(schedule);
      }
    });
    delete.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // In the closed state the delete view is only faded to alpha 0 and can still receive
        // clicks, so this check keeps taps on it from deleting.
        if (isOpen) {
          listener.onDelete(schedule);
        }
      }
    });
    toolbar.setOnClickListener(new View.OnClickListener(){
      @Override public void onClick(View v) {
        // Only reports the id; the card changes only when openCard, closeCard or bind is called.
        openStateListener.onToggle(schedule.getId());
      }
    });

    TextView[] dayBoxes = {day1, day2, day3, day4, day5, day6, day7};
    for (int x = 0; x < 7; x++) {
      // Converts the Calendar day constant to the DayPattern value once per bind, outside the
      // click handler.
      final int day = TimePattern.DayPattern.mapCalendarDay(dayCodes[x]);
      dayBoxes[x].setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          listener.onRepeatDaySelected(schedule, day);
        }
      });
    }

    // Only a mismatch triggers a change, and the change is applied without animation so a recycled
    // row appears at once in the right state.
    if (open && !isOpen) {
      openCard(false);
    } else if (!open && isOpen) {
      closeCard(false);
    }
  }

  private void setTime(Calendar date) {
    int minutes = date.get(Calendar.MINUTE);
    int hours;
    if (is24HFormat) {
      hours = date.get(Calendar.HOUR_OF_DAY);
      // INVISIBLE keeps the AM/PM view's space in the layout, unlike GONE.
      timeAmPm.setVisibility(View.INVISIBLE);
    } else {
      int value = date.get(Calendar.HOUR);
      // HOUR runs from 0 to 11, so midnight and noon map to 12; for example, 00:05 shows as 12:05
      // AM.
      hours = (value == 0 ? 12 : value);
      int amPm = (date.get(Calendar.AM_PM) == Calendar.AM ? R.string.wake_up_am
          : R.string.wake_up_pm);
      timeAmPm.setVisibility(View.VISIBLE);
      timeAmPm.setText(amPm);
    }
    // Minutes are zero-padded to two digits and hours are not, giving 7:05 or 19:05.
    String timeString = String.format(locale, "%d:%02d", hours, minutes);
    time.setText(timeString);
  }

  private void setRepeat(TimePattern.DayPattern days) {
    // The box is ticked when at least one day is set.
    if (days.anySet()) {
      repeat.setChecked(true);
    } else {
      repeat.setChecked(false);
    }
    TextView[] dayBoxes = {day1, day2, day3, day4, day5, day6, day7};
    for (int x = 0; x < 7; x++) {
      // Selected days get card-background text on an accent circle. Other days get accent text and
      // no background, which clears any circle left from an earlier bind.
      if (days.isCalendarDaySet(dayCodes[x])) {
        dayBoxes[x].setTextColor(colorCardBg);
        dayBoxes[x].setBackgroundResource(R.drawable.accent_selection_circle);
      } else {
        dayBoxes[x].setTextColor(colorAccent);
        dayBoxes[x].setBackgroundResource(0);
      }
    }
  }

  private void setShortDays(TimePattern.DayPattern days) {
    // The checks run in this order, so a pattern with every day set shows every day rather than
    // weekdays or weekends.
    if (days.isAllSet()) {
      shortDays.setText(R.string.wake_up_every_day);
    } else if (days.isOnlyWeekdaysSet()) {
      shortDays.setText(R.string.wake_up_weekdays);
    } else if (days.isOnlyWeekendsSet()) {
      shortDays.setText(R.string.wake_up_weekends);
    } else {
      StringBuilder builder = new StringBuilder();
      List<String> daywise = new ArrayList<>();
      Calendar calendar = Calendar.getInstance();
      // Walks dayCodes so the names come out in the locale's week order, not in Calendar constant
      // order.
      for (int day : dayCodes) {
        if (days.isCalendarDaySet(day)) {
          // Setting DAY_OF_WEEK on today's Calendar only changes which day name is read.
          calendar.set(Calendar.DAY_OF_WEEK, day);
          String str = calendar.getDisplayName(Calendar.DAY_OF_WEEK,
              Calendar.SHORT, Locale.getDefault());
          daywise.add(str);
        }
      }
      // Joins names with a comma and space, as in Mon, Wed, Fri; if no day is set, the text is
      // empty.
      for (int x = 0; x < daywise.size(); x++) {
        builder.append(daywise.get(x));
        if (x < daywise.size() - 1) {
          builder.append(", ");
        }
      }
      shortDays.setText(builder.toString());
    }
  }

  /**
   * With animate false, every view gets the same end values the animator reaches at progress 1,
   * except the open area's height, which GONE makes moot.
   */
  public void closeCard(boolean animate) {
    isOpen = false;
    if (animate) {
      createCardAnimator(true).start();
    } else {
      cardView.setCardBackgroundColor(getTargetColor(true));
      cardView.setCardElevation(getTargetElevation(true));
      openCard.setVisibility(View.GONE);
      shortDays.setAlpha(1f);
      fullSeparator.setAlpha(1f);
      delete.setAlpha(0f);
      separator.setAlpha(0f);
      openBtn.setRotation(0f);
      // Both margins go to 0 so the collapsed separator takes no vertical space.
      ConstraintLayout.LayoutParams params =
          (ConstraintLayout.LayoutParams) separator.getLayoutParams();
      params.topMargin = 0;
      params.bottomMargin = 0;
      separator.setLayoutParams(params);
    }
  }

  public void openCard(boolean animate) {
    isOpen = true;
    if (animate) {
      createCardAnimator(false).start();
    } else {
      cardView.setCardBackgroundColor(getTargetColor(false));
      cardView.setCardElevation(getTargetElevation(false));
      openCard.setVisibility(View.VISIBLE);
      // Sets an explicit height because an earlier closing animation may have left the layout
      // height at 0.
      openCard.getLayoutParams().height = getCardHeight();
      openCard.requestLayout();
      shortDays.setAlpha(0f);
      fullSeparator.setAlpha(0f);
      delete.setAlpha(1f);
      separator.setAlpha(1f);
      openBtn.setRotation(180f);
      ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) separator.getLayoutParams();
      params.topMargin = defaultSeparatorMargin;
      params.bottomMargin = defaultSeparatorMargin;
      separator.setLayoutParams(params);
    }
  }

  /**
   * With hide true this builds the closing animation, and with false the opening one; every
   * property is interpolated from one progress value between 0 and 1 over animationDuration.
   */
  private ValueAnimator createCardAnimator(final boolean hide) {
    final IntEvaluator intEvaluator = new IntEvaluator();
    final Animator.ArgbEvaluator argbEvaluator = Animator.ArgbEvaluator.getInstance();
    final FloatEvaluator floatEvaluator = new FloatEvaluator();
    // Elevation and colour start from the card's current values, while height, alpha, rotation and
    // margin start from fixed open or closed values.
    final float startElevation = cardView.getCardElevation();
    final float endElevation = getTargetElevation(hide);
    final int startColor = cardView.getCardBackgroundColor().getDefaultColor();
    final int endColor = getTargetColor(hide);
    // Height is measured when the animator is built, so content changes during the animation do
    // not alter the target.
    final int startHeight = hide ? getCardHeight() : 0;
    final int endHeight = hide ? 0 : getCardHeight();
    final float startAlpha = hide ? 0f : 1f;
    final float endAlpha = hide ? 1f : 0f;
    final float startRotation = hide ? 180f : 0f;
    final float endRotation = hide ? 0f : 180f;
    final int marginStart = hide ? defaultSeparatorMargin : 0;
    final int marginEnd = hide ? 0 : defaultSeparatorMargin;
    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(animationDuration);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        // At progress 0.5 while opening, the height is half the measured height, the button is
        // rotated 90 degrees and the summary alpha is 0.5.
        float progress = (float) animation.getAnimatedValue();
        int newHeight = intEvaluator.evaluate(progress, startHeight, endHeight);
        openCard.getLayoutParams().height = newHeight;
        openCard.requestLayout();
        // The open area must be visible from the first frame of opening so the growing height can
        // show.
        if (!hide) {
          if (openCard.getVisibility() == View.GONE) {
            openCard.setVisibility(View.VISIBLE);
          }
        }
        // When closing, the open area becomes GONE only on the final frame, after its height has
        // reached 0.
        if (progress == 1f && hide) {
          openCard.setVisibility(View.GONE);
        }
        float elevation = floatEvaluator.evaluate(progress, startElevation, endElevation);
        cardView.setCardElevation(elevation);
        int fromColor = argbEvaluator.evaluate(progress, startColor, endColor);
        cardView.setCardBackgroundColor(fromColor);
        float alpha = floatEvaluator.evaluate(progress, startAlpha, endAlpha);
        int margin = intEvaluator.evaluate(progress, marginStart, marginEnd);
        shortDays.setAlpha(alpha);
        // Delete and the separator fade opposite to the summary text, so one set appears as the
        // other disappears.
        delete.setAlpha(1f - alpha);
        separator.setAlpha(1f - alpha);
        ConstraintLayout.LayoutParams params =
            (ConstraintLayout.LayoutParams) separator.getLayoutParams();
        params.topMargin = margin;
        params.bottomMargin = margin;
        separator.setLayoutParams(params);
        openBtn.setRotation(floatEvaluator.evaluate(progress, startRotation, endRotation));
        fullSeparator.setAlpha(alpha);
      }
    });
    return animator;
  }

  private float getTargetElevation(boolean hide) {
    return hide ? 0f : defaultCardElevation;
  }

  private int getTargetColor(boolean hide) {
    return resources.getColor(hide ? R.color.colorFragmentBackground
        : R.color.cardview_dark_background);
  }

  private int getCardHeight() {
    // A spec of 0 means UNSPECIFIED with size 0, so the view reports its natural height without a
    // width limit.
    openCard.measure(0, 0);
    return openCard.getMeasuredHeight();
  }

  /**
   * Receives toolbar taps with the tapped schedule's id.
   */
  public interface OpenStateListener {
    void onToggle(String scheduleId);
  }
}
