/*
 * Checks that tapping the sleep timer notification starts nothing while the main screen is in the
 * foreground, and opens the splash screen once that screen is stopped. The test starts a sleep
 * timer on every cached light and waits for the SDK to report it. It then starts SleepTimerService
 * by hand so the notification gets posted, and sends the same content intent once before and once
 * after stopping the activity.
 */
package com.fenmetro.huepower.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.activities.SplashActivity;
import com.fenmetro.huepower.services.SleepTimerService;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.light.LightData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.bridge.AppStart;

public class SleepNotificationReceiverTest extends AppTestBase {

    @Test
    public void tappingTheSleepTimerNotificationOpensTheAppWhenItIsInTheBackground() throws Exception {
        final HueSDK sdk = connectBridge();
        ActivityController<? extends Activity> main = AppStart.launch(new Intent(application, MainActivity.class));
        ArrayList<String> lights = new ArrayList<>();
        // Every cached light's unique id goes into the timer, so the timer is not tied to any one
        // light.
        for (LightData light : sdk.getCacheManager().getAvailableLights().toBlocking().first()) {
            lights.add(light.getUniqueId());
        }
        sdk.startSleepTimer(600, lights, false, null);
        waitUntil("the sleep timer runs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sdk.getCurrentSleepTimer() != null;
            }
        });
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1, and the
        // notification read next has to be posted by then.
        Robolectric.buildService(SleepTimerService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        notification.contentIntent.send();
        AppStart.step();
        // While MainActivity is resumed, the first tap must leave the started-activity queue
        // empty.
        assertNull(shadowOf(application).getNextStartedActivity());

        // Pausing and stopping the activity puts the app in the background, the state in which the
        // second tap has to open it.
        main.pause().stop();
        notification.contentIntent.send();
        AppStart.step();
        Intent started = shadowOf(application).getNextStartedActivity();
        // The app comes back through SplashActivity, not straight into MainActivity.
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }
}
