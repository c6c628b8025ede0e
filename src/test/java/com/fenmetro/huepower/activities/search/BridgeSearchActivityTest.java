/*
 * Walks the bridge search screen from end to end: wait for one bridge in the list, open it, wait
 * for the link-button page, press the bridge's link button, then check that the main screen is
 * started and that the cache holds that bridge as active. Each wait re-reads the views inside a
 * Callable, because the search and the registration finish later than the clicks that start them.
 */
package com.fenmetro.huepower.activities.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ViewFlipper;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.bridge.AppStart;

public class BridgeSearchActivityTest extends AppTestBase {

    @Test
    public void findsTheBridgeAndRegistersOnceTheLinkButtonIsPressed() throws Exception {
        ActivityController<? extends Activity> controller = AppStart.launch(new Intent(application, BridgeSearchActivity.class));
        final Activity screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.bridgeRecycle);
        waitUntil("the bridge is found", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        screen.findViewById(R.id.btnManage).performClick();
        // The step runs after the manage click and before row 0's holder is looked up and clicked.
        AppStart.step();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        final ViewFlipper flipper = (ViewFlipper) screen.findViewById(R.id.bridgeFlipper);
        waitUntil("the link button page shows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Child index 2 is the flipper's third page, the one this test treats as the
                // link-button page.
                return flipper.getDisplayedChild() == 2;
            }
        });
        pauseAsAUserWould();
        bridge.pressLinkButton();
        waitUntil("the main screen opens", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent queued, so the getNextStartedActivity below still
                // finds it.
                return shadowOf(application).peekNextStartedActivity() != null;
            }
        });
        assertEquals(MainActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bridge.getSerialNumber(),
                application.getSdk().getCacheManager().getActiveBridges().get(0).getSerialNumber());
    }
}
