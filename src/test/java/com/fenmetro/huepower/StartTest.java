package com.fenmetro.huepower;

import static org.junit.Assert.assertNotNull;

import com.fenmetro.huepower.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsAndSplashShows() {
        HUEApplication application = (HUEApplication) RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(application.getSdk());
        assertNotNull(splash.findViewById(R.id.splashLayout));
    }
}
