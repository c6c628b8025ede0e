package com.fenmetro.huepower.fragments.toplevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.bridge.AppStart;

public class LightsFragmentTest extends AppTestBase {

    private RecyclerView list;

    private Activity openLightsTab() throws Exception {
        connectBridge();
        Activity main = AppStart.launch(new Intent(application, MainActivity.class)).get();
        list = (RecyclerView) main.findViewById(R.id.lightsRecycle);
        waitUntil("the lights are listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row("Desk") != null;
            }
        });
        return main;
    }

    /** The row of the light with this name, or null. */
    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = (TextView) child.findViewById(R.id.lightName);
            if (text != null && name.contentEquals(text.getText())) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void tappingALightsIconSwitchesItOff() throws Exception {
        openLightsTab();
        row("Living room").findViewById(R.id.detailImage).performClick();
        waitUntil("the light is off on the bridge", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !bridgeState("lights/1/state").getAsJsonObject().get("on").getAsBoolean();
            }
        });
    }
}
