/*
 * Drives a sleep-timer screen: the user picks a countdown length, chooses lights and a fade
 * option, then starts a timer through the SDK. A local CountDownTimer mirrors that timer and
 * updates the hour, minute and second boxes and a circular progress ring once a second. The play
 * button goes to handleCountDownLogic, first fetching reachable lights that are on when none are
 * selected yet. On view creation, a timer the SDK already holds is picked up by resumeCountDown.
 * intH, intM and intS hold both the chosen length and the remaining time on screen, and two flags
 * track whether the local timer is running and whether a countdown is in progress.
 */
package com.fenmetro.huepower.fragments.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.LightSelectorActivity;
import com.fenmetro.huepower.services.SleepTimerService;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.SleepTimerStartedListener;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.SleepTimer;
import com.fenmetro.huesdk.utils.Logger;

import info.abdolahi.CircularMusicProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SleepFragment extends Fragment
{

    private HueSDK hueSDK;

    /**
     * Progress-ring value for a full ring; the ring is driven in percent, so 100 means no time
     * used.
     */
    private static final float COUNTDOWN_START_VALUE = 100.0f;
    private static final int COUNTDOWN_TIME_INTERVAL = 1000; // Interval between ticks
    /**
     * The default length is 0 h 5 min 0 s, shown at first and restored after a finish or a delete.
     */
    private static final int HOUR_DEFAULT = 0;
    private static final int MINUTE_DEFAULT = 5;
    private static final int SECOND_DEFAULT = 0;

    /**
     * Duration in milliseconds of the AutoTransition used when the button container reappears.
     */
    private final int AUTO_TRANSITION_DURATION = 2000;

    private final Logger logger = Logger.create(SleepFragment.class);

    private ImageButton play;
    private CheckBox fadeCheckBox;
    private TextView fadeText, h, m, s;
    private Button selectLights;
    private CircularMusicProgressBar countDown;
    private RelativeLayout fade;
    private ViewGroup transitionContainer, sleepTimerContainer, sleepButtonContainer;
    private LinearLayout sleepHour, sleepMinute, sleepSecond;
    /**
     * Null until the first start; each start replaces it with a new timer, so cancel only reaches
     * the latest one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Replaced with an empty list in onViewCreated, replaced again by the selector's result, and
     * cleared and refilled by getTurnedOnLightsFromSdk.
     */
    private ArrayList<String> selectedLightIds;
    /**
     * Denominator in milliseconds for the progress percentage in handleCountDownLogic; it is only
     * set when isCountDownOngoing is false.
     */
    private long originalStartTime;
    private ImageButton trash;
    /**
     * True while the local timer runs. It is cleared by pause, delete, finish and view destruction.
     */
    private boolean isCountdownStarted = false;
    /**
     * Before a start these hold the chosen length; while the timer runs each tick overwrites them
     * with the remaining time.
     */
    private int intH = HOUR_DEFAULT, intM = MINUTE_DEFAULT, intS = SECOND_DEFAULT;
    /**
     * Set on the first start and cleared only by finish or delete, so the play-again branch keeps
     * the first originalStartTime and the ring stays relative to the first length.
     */
    private boolean isCountDownOngoing = false;
    /**
     * Timer read from the SDK when the view is created; null when none is running.
     */
    private SleepTimer sleepTimer;
    /**
     * Kept so onDestroyView can stop a pending light query.
     */
    private Subscription lightsSubscription;

    public SleepFragment() {super();}

    public static SleepFragment newInstance()
    {
        return new SleepFragment();
    }

    /**
     * Receives the picker's hour and minute; the seconds always reset to 0, so a pick gives whole
     * minutes only.
     */
    private TimePickerDialog.OnTimeSetListener onTimePickedListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute)
        {
            // A 00:00 pick is dropped, so the earlier length stays and the timer is never set to
            // zero.
            if(hour == 0 && minute == 0)
            {
                return;
            }

            intH = hour;
            intM = minute;
            intS = 0;

            TransitionManager.beginDelayedTransition(sleepTimerContainer);
            h.setText(String.format("%02d", intH));
            m.setText(String.format("%02d", intM));
            s.setText(String.format("%02d", intS));

            // Example: picking 1:30 shows 01/30/00 with all boxes visible; picking 0:45 hides the
            // hour box and leaves the minute and second boxes as they were.
            if(intH == 0 && intM == 0)
            {
                sleepHour.setVisibility(View.GONE);
                sleepMinute.setVisibility(View.GONE);
            }
            else if(intH == 0)
            {
                sleepHour.setVisibility(View.GONE);
            }

            else
            {
                sleepHour.setVisibility(View.VISIBLE);
                sleepMinute.setVisibility(View.VISIBLE);
                sleepSecond.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Toggles the countdown. The first press starts the SDK timer and the local timer. A press
     * while running cancels both, but intH/intM/intS keep the last ticked values, so the next
     * press starts a new timer from the time that was left.
     */
    private void handleCountDownLogic()
    {
        TransitionManager.beginDelayedTransition(transitionContainer);
        if(!isCountdownStarted)
        {
            isCountdownStarted = true;
            countDown.setEnabled(false);
            sleepButtonContainer.setVisibility(View.GONE);
            trash.setVisibility(View.VISIBLE);
            play.setBackgroundResource(R.drawable.schedule_button_pause);
            play.setImageResource(R.drawable.ic_pause);

            // Example: 1 h 2 min 3 s gives (3600 + 120 + 3) * 1000 = 3,723,000 ms, and the SDK
            // gets 3,723 seconds.
            int countDownTime = (intH * 60 * 60 + intM * 60 + intS) * 1000;
            startSleepTimer(countDownTime/ 1000);

            // The full length is only recorded on the first start of a countdown; a restart after
            // the cancel branch keeps measuring progress against it.
            if(!isCountDownOngoing)
            {
                originalStartTime = countDownTime;
                isCountDownOngoing = true;
            }

            // The extra 200 ms puts ticks just above a whole second, so rounding below still lands
            // on the intended second despite small delays; a tick at 299,150 ms rounds to 299,000.
            countDownTimer = new CountDownTimer(countDownTime + 200, COUNTDOWN_TIME_INTERVAL)
            {
                @SuppressLint("DefaultLocale")
                public void onTick(long msUntilFinished)
                {
                    logger.debug("msUntilfinished " + msUntilFinished);

                    // Round to the nearest full second
                    long remainder = msUntilFinished % 1000;
                    // A remainder over 500 rounds up and 500 or less rounds down: 4,700 ms becomes
                    // 5,000 and 4,500 ms becomes 4,000.
                    if (remainder > 500) {
                        msUntilFinished = msUntilFinished + (1000 - remainder);
                    }
                    else {
                        msUntilFinished = msUntilFinished - remainder;
                    }

                    // Splits the rounded time into parts: 3,723,000 ms gives 1 h, 62 - 60 = 2 min
                    // and 3,723 - 3,720 = 3 s.
                    intH = (int) TimeUnit.MILLISECONDS.toHours(msUntilFinished);
                    intM = (int) (TimeUnit.MILLISECONDS.toMinutes(msUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(msUntilFinished)));
                    intS = (int) (TimeUnit.MILLISECONDS.toSeconds(msUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(msUntilFinished)));

                    // Remaining time over the first length, capped at 100 so rounding up or the
                    // 200 ms margin cannot overfill the ring; 150,000 of 300,000 ms gives 50.
                    int countDownPercentage = (int) (Math.min((float)msUntilFinished / (float)originalStartTime, 1.0f) * 100.0f);

                    logger.debug("Progress: " + countDownPercentage);
                    countDown.setValue(countDownPercentage);

                    logger.debug("H: " + intH + " M: " + intM + " S: " + intS);

                    TransitionManager.beginDelayedTransition(sleepTimerContainer);
                    h.setText(String.format("%02d", intH));
                    m.setText(String.format("%02d", intM));
                    s.setText(String.format("%02d", intS));

                    // Boxes are hidden as leading parts reach zero; while counting down the
                    // remaining time only shrinks, so a hidden box stays hidden until intH is
                    // above zero.
                    if(intH == 0 && intM == 0)
                    {
                        sleepHour.setVisibility(View.GONE);
                        sleepMinute.setVisibility(View.GONE);
                    }
                    else if(intH == 0)
                    {
                        sleepHour.setVisibility(View.GONE);
                    }
                    else
                    {
                        sleepHour.setVisibility(View.VISIBLE);
                        sleepMinute.setVisibility(View.VISIBLE);
                        sleepSecond.setVisibility(View.VISIBLE);
                    }
                }

                @SuppressLint("DefaultLocale")
                public void onFinish()
                {
                    TransitionManager.beginDelayedTransition(transitionContainer);
                    // Acts only while the countdown is still marked as started.
                    if(isCountdownStarted)
                    {
                        isCountdownStarted = false;
                        countDown.setEnabled(true);
                        isCountDownOngoing = false;
                        sleepButtonContainer.setVisibility(View.VISIBLE);
                        trash.setVisibility(View.GONE);
                        play.setBackgroundResource(R.drawable.schedule_button_play);
                        play.setImageResource(R.drawable.ic_play);

                        // The ring empties and the seconds show 00 for one second before the
                        // default length is put back.
                        countDown.setValue(0);
                        s.setText(String.format("%02d", 0));
                        // After one second, restores 00:05:00 with the hour box hidden and the
                        // ring full, ready for the next start.
                        countDown.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                intH = HOUR_DEFAULT;
                                intM = MINUTE_DEFAULT;
                                intS = SECOND_DEFAULT;
                                h.setText(String.format("%02d", intH));
                                m.setText(String.format("%02d", intM));
                                s.setText(String.format("%02d", intS));
                                countDown.setValue(100.0f);
                                sleepHour.setVisibility(View.GONE);
                                sleepMinute.setVisibility(View.VISIBLE);
                                sleepSecond.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    }
                }
            }.start();
        }
        else
        {
            // The second press: it cancels the local timer and removes the SDK timer. The trash
            // button stays visible, the ring stays disabled and the buttons stay hidden.
            isCountdownStarted = false;
            play.setBackgroundResource(R.drawable.schedule_button_play);
            play.setImageResource(R.drawable.ic_play);
            if(countDownTimer != null)
            {
                countDownTimer.cancel();
            }

            removeSleep();
        }
    }

    /**
     * Clicking the fade row flips the checkbox itself, then colours the label to match the new
     * state.
     */
    private View.OnClickListener onFadeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            fadeCheckBox.setChecked(!fadeCheckBox.isChecked());

            if(fadeCheckBox.isChecked())
            {
                fadeText.setTextColor(getResources().getColor(R.color.colorAccent));
            }
            else
            {
                fadeText.setTextColor(getResources().getColor(R.color.colorInactive));
            }
        }
    };

    /**
     * A click on the checkbox has already flipped its state, so only the label colour is updated
     * here.
     */
    private View.OnClickListener onCheckBoxClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(fadeCheckBox.isChecked())
            {
                fadeText.setTextColor(getResources().getColor(R.color.colorAccent));
            }
            else
            {
                fadeText.setTextColor(getResources().getColor(R.color.colorInactive));
            }
        }
    };

    private View.OnClickListener onSelectLightsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Refreshes the list with the lights that are on, then opens the selector with them
            // preselected.
            getActiveLightsFromSDK(false, true);
        }
    };

    /**
     * Request code 1 is the one onActivityResult checks before it reads the returned light ids.
     */
    private void startLightSelectorActivity()
    {
        Intent lightSelector = new Intent(getActivity(), LightSelectorActivity.class);

        lightSelector.putExtra("pick_type", 3);
        lightSelector.putStringArrayListExtra("default_selected_lights", selectedLightIds);

        startActivityForResult(lightSelector, 1);
    }

    private View.OnClickListener onPlayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // With no lights chosen, the lights that are on are fetched first and the countdown
            // starts in the callback. If none qualify, it still starts with an empty list.
            if(selectedLightIds.isEmpty())
            {
                getActiveLightsFromSDK(true, false);
            }
            else
            {
                handleCountDownLogic();
            }
        }
    };

    /**
     * Cancels both timers, then restores the 00:05:00 default with the hour box hidden.
     * isCountDownOngoing is cleared, so the next start records a new full length.
     */
    private View.OnClickListener onDeleteClickListener = new View.OnClickListener()
    {
        @SuppressLint("DefaultLocale")
        @Override
        public void onClick(View v)
        {
            if(countDownTimer != null)
            {
                countDownTimer.cancel();
            }
            removeSleep();

            countDown.setEnabled(true);
            countDown.setValue(COUNTDOWN_START_VALUE);
            isCountdownStarted = false;
            isCountDownOngoing = false;
            // Transitions are begun before the visibility and text changes so those changes
            // animate; the button container uses the slower 2-second AutoTransition.
            TransitionManager.beginDelayedTransition(transitionContainer);
            TransitionManager.beginDelayedTransition(sleepTimerContainer);
            AutoTransition transition = new AutoTransition();
            transition.setDuration(AUTO_TRANSITION_DURATION);
            TransitionManager.beginDelayedTransition(sleepButtonContainer, transition);
            trash.setVisibility(View.GONE);
            play.setBackgroundResource(R.drawable.schedule_button_play);
            play.setImageResource(R.drawable.ic_play);
            sleepButtonContainer.setVisibility(View.VISIBLE);
            sleepHour.setVisibility(View.GONE);
            sleepMinute.setVisibility(View.VISIBLE);
            sleepSecond.setVisibility(View.VISIBLE);
            intH = HOUR_DEFAULT;
            intM = MINUTE_DEFAULT;
            intS = SECOND_DEFAULT;
            h.setText(String.format("%02d", intH));
            m.setText(String.format("%02d", intM));
            s.setText(String.format("%02d", intS));
        }
    };

    /**
     * Passes the length in seconds with the current light list and fade choice. SleepTimerService
     * is started only once the SDK reports the timer as started.
     */
    private void startSleepTimer(int seconds)
    {
        hueSDK.startSleepTimer(seconds, selectedLightIds, fadeCheckBox.isChecked(), new SleepTimerStartedListener()
        {
            @Override
            public void onSleepTimerStarted(SleepTimer sleepTimer)
            {
                getActivity().startService(new Intent(getActivity(), SleepTimerService.class));
            }
        });
    }

    private void removeSleep()
    {
        hueSDK.removeSleepTimer();
    }

    /**
     * Only an OK result for request code 1 with data replaces the light list; any other result
     * keeps the current list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                if (data != null)
                {
                    selectedLightIds = data.getStringArrayListExtra("selected_lights");
                    logger.debug("SELECTED_LIGHTS: " + selectedLightIds.size());
                }
            }
        }
    }

    /**
     * Binds all views and shows the current intH/intM/intS, which survive view recreation because
     * they are fields. The SDK is fetched here because onViewCreated, which runs next, needs it to
     * look for a running timer.
     */
    @SuppressLint("DefaultLocale")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_sleep, container, false);

        transitionContainer = (ViewGroup) view.findViewById(R.id.sleep_image_button_container_layout);
        sleepTimerContainer = view.findViewById(R.id.sleep_countdown_timer_container);

        sleepButtonContainer = view.findViewById(R.id.sleep_button_container_layout);

        play = (ImageButton) view.findViewById(R.id.sleep_play);
        trash = view.findViewById(R.id.sleep_trash);

        fade = (RelativeLayout) view.findViewById(R.id.sleep_fade_container);
        fadeText = (TextView) view.findViewById(R.id.sleep_fade_text);
        fadeCheckBox = (CheckBox) view.findViewById(R.id.sleep_fade_checkbox);

        selectLights = (Button) view.findViewById(R.id.sleep_select_lights);

        countDown = (CircularMusicProgressBar) view.findViewById(R.id.sleep_countdown);

        sleepHour = view.findViewById(R.id.sleep_countdown_hour_container);
        sleepMinute = view.findViewById(R.id.sleep_countdown_minute_container);
        sleepSecond = view.findViewById(R.id.sleep_countdown_second_container);

        h = view.findViewById(R.id.sleep_countdown_hour);
        m = view.findViewById(R.id.sleep_countdown_minute);
        s = view.findViewById(R.id.sleep_countdown_second);

        h.setText(String.format("%02d", intH));
        m.setText(String.format("%02d", intM));
        s.setText(String.format("%02d", intS));

        countDown.setValue(COUNTDOWN_START_VALUE);
        hueSDK = HUEApplication.getInstance().getSdk();

        logger.debug("Sleep onCreateView end");

        return view;
    }

    /**
     * The picker opens on the current hour and minute in 24-hour mode, so its hour is the
     * countdown's hours, not a clock time.
     */
    private void showCountDownTimeSelectorDialog()
    {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), onTimePickedListener, intH, intM, true);

        timePickerDialog.show();
    }

    /**
     * Each new view starts with an empty light list, wires the listeners, and only then checks for
     * a timer already running, which needs the listeners and views in place.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        selectedLightIds = new ArrayList<>();

        countDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCountDownTimeSelectorDialog();
            }
        });

        play.setOnClickListener(onPlayClickListener);

        trash.setOnClickListener(onDeleteClickListener);

        selectLights.setOnClickListener(onSelectLightsClickListener);

        fade.setOnClickListener(onFadeClickListener);

        fadeCheckBox.setOnClickListener(onCheckBoxClickedListener);

        isSleepActive();

        logger.debug("Sleep onViewCreated end");
    }

    private void isSleepActive()
    {
        resumeRunningSleepTimer();
    }

    /**
     * Cancels the local timer and clears the started flag, so resumeCountDown can start fresh when
     * the view is recreated. isCountDownOngoing is left as is.
     */
    @Override
    public void onDestroyView()
    {
        if(countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        isCountdownStarted = false;
        if(lightsSubscription != null)
        {
            lightsSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * Gets the SDK's current timer; if there is none the screen keeps its idle state.
     */
    private void resumeRunningSleepTimer()
    {
        sleepTimer = hueSDK.getCurrentSleepTimer();

        if(sleepTimer == null)
        {
            logger.debug("No sleep ongoing");
            return;
        }

        resumeCountDown();

        logger.debug("TIMER START_TIME %d PERCENTAGE %f DURATION %d", sleepTimer.getRemainingSeconds(), sleepTimer.getRemainingPercentage(), sleepTimer.duration);
    }

    /**
     * Works like handleCountDownLogic but does not start an SDK timer. It counts down from the
     * SDK's remaining seconds and measures progress against the timer's full duration, not
     * originalStartTime.
     */
    private void resumeCountDown()
    {
        final int startValue = sleepTimer.getRemainingSeconds();
        final int duration = sleepTimer.duration;

        TransitionManager.beginDelayedTransition(transitionContainer);
        if(!isCountdownStarted)
        {
            isCountdownStarted = true;
            countDown.setEnabled(false);
            sleepButtonContainer.setVisibility(View.GONE);
            trash.setVisibility(View.VISIBLE);
            play.setBackgroundResource(R.drawable.schedule_button_pause);
            play.setImageResource(R.drawable.ic_pause);

            // Example: a 600 s timer with 150 s left gives 150,000 ms. The first tick, near
            // 150,200 ms, rounds to 150,000 and shows 25 percent.
            int countDownTime = startValue * 1000;

            if(!isCountDownOngoing)
            {
                originalStartTime = duration * 1000;
                isCountDownOngoing = true;
            }

            countDownTimer = new CountDownTimer(countDownTime + 200, COUNTDOWN_TIME_INTERVAL)
            {
                @SuppressLint("DefaultLocale")
                public void onTick(long msUntilFinished)
                {
                    logger.debug("msUntilfinished " + msUntilFinished);

                    // Round to the nearest full second
                    long remainder = msUntilFinished % 1000;
                    if (remainder > 500) {
                        msUntilFinished = msUntilFinished + (1000 - remainder);
                    }
                    else {
                        msUntilFinished = msUntilFinished - remainder;
                    }

                    intH = (int) TimeUnit.MILLISECONDS.toHours(msUntilFinished);
                    intM = (int) (TimeUnit.MILLISECONDS.toMinutes(msUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(msUntilFinished)));
                    intS = (int) (TimeUnit.MILLISECONDS.toSeconds(msUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(msUntilFinished)));

                    // The denominator is the SDK duration in milliseconds, so the ring shows how
                    // much of the whole timer is left even though the local timer began partway
                    // through.
                    int countDownPercentage = (int) (Math.min((float)msUntilFinished / (duration * 1000.0f), 1.0f) * 100.0f);

                    logger.debug("Progress: " + countDownPercentage);
                    countDown.setValue(countDownPercentage);

                    logger.debug("H: " + intH + " M: " + intM + " S: " + intS);

                    TransitionManager.beginDelayedTransition(sleepTimerContainer);
                    h.setText(String.format("%02d", intH));
                    m.setText(String.format("%02d", intM));
                    s.setText(String.format("%02d", intS));

                    if(intH == 0 && intM == 0)
                    {
                        sleepHour.setVisibility(View.GONE);
                        sleepMinute.setVisibility(View.GONE);
                    }
                    else if(intH == 0)
                    {
                        sleepHour.setVisibility(View.GONE);
                    }
                    else
                    {
                        sleepHour.setVisibility(View.VISIBLE);
                        sleepMinute.setVisibility(View.VISIBLE);
                        sleepSecond.setVisibility(View.VISIBLE);
                    }
                }

                @SuppressLint("DefaultLocale")
                public void onFinish()
                {
                    // Unlike the finish in handleCountDownLogic, all three transitions begin
                    // before the started check, and the button container gets the 2-second
                    // AutoTransition.
                    TransitionManager.beginDelayedTransition(transitionContainer);
                    AutoTransition transition = new AutoTransition();
                    transition.setDuration(AUTO_TRANSITION_DURATION);
                    TransitionManager.beginDelayedTransition(sleepButtonContainer, transition);
                    TransitionManager.beginDelayedTransition(sleepTimerContainer);
                    if(isCountdownStarted)
                    {
                        isCountdownStarted = false;
                        countDown.setEnabled(true);
                        isCountDownOngoing = false;
                        sleepButtonContainer.setVisibility(View.VISIBLE);
                        trash.setVisibility(View.GONE);
                        play.setBackgroundResource(R.drawable.schedule_button_play);
                        play.setImageResource(R.drawable.ic_play);

                        countDown.setValue(0);
                        s.setText(String.format("%02d", 0));
                        countDown.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                intH = HOUR_DEFAULT;
                                intM = MINUTE_DEFAULT;
                                intS = SECOND_DEFAULT;
                                h.setText(String.format("%02d", intH));
                                m.setText(String.format("%02d", intM));
                                s.setText(String.format("%02d", intS));
                                countDown.setValue(100.0f);
                                sleepHour.setVisibility(View.GONE);
                                sleepMinute.setVisibility(View.VISIBLE);
                                sleepSecond.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    }
                }
            }.start();
        }
        else
        {
            // Same as the cancel branch of handleCountDownLogic: it stops the local timer and
            // removes the SDK timer.
            isCountdownStarted = false;
            play.setBackgroundResource(R.drawable.schedule_button_play);
            play.setImageResource(R.drawable.ic_play);
            if(countDownTimer != null)
            {
                countDownTimer.cancel();
            }

            removeSleep();
        }
    }

    /**
     * Logs the flag and forwards both flags unchanged.
     */
    private void getActiveLightsFromSDK(final boolean handleCountDownLogic, final boolean startLightSelector) {
        logger.debug("HandleCountDownLogic: " + handleCountDownLogic);
        getTurnedOnLightsFromSdk(handleCountDownLogic, startLightSelector);
    }

    /**
     * Rebuilds the selected light list from the cached available lights, so any earlier selection
     * is discarded. Only one of the two flags is true at each call site shown: play starts the
     * countdown, and the select button opens the selector.
     */
    private void getTurnedOnLightsFromSdk(final boolean handleCountDownLogic, final boolean startLightSelector) {
        if(selectedLightIds == null) {
            selectedLightIds = new ArrayList<>();
        } else {
            selectedLightIds.clear();
        }

        // The query runs on a new thread and the callback on the main thread, since it touches
        // views and may start the countdown or an activity.
        lightsSubscription = hueSDK.getCacheManager().getAvailableLights()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<LightData>>() {
                    @Override
                    public void call(List<LightData> availableLights) {
                        // With a null list nothing happens, not even the countdown or the
                        // selector.
                        if (availableLights != null) {
                            for (LightData light: availableLights) {
                                // Only lights that are both reachable and on are added, keyed by
                                // their unique id.
                                if (light.isReachable() && light.isTurnedOn()) {
                                    logger.debug("Added: " + light.getName());
                                    selectedLightIds.add(light.getUniqueId());
                                }
                            }

                            if(handleCountDownLogic) {
                                handleCountDownLogic();
                            }

                            if(startLightSelector) {
                                startLightSelectorActivity();
                            }
                        }
                    }
                });
    }
}
