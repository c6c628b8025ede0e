/*
 * Tests the IP keypad screen, both when it is reached from the bridge search and when it is
 * launched on its own. The type helper taps digit and dot keys from a string, asserting that each
 * key is enabled first, and returns the address shown. This lets the tests check which keys the
 * keypad blocks for octets above 255 and when Save disappears. The connect test launches the
 * keypad intent itself and hands the keypad's result back to the search screen, because
 * Robolectric records started activities rather than running them.
 */
package com.fenmetro.huepower.activities.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.bridge.AppStart;

public class IPSearchActivityTest extends AppTestBase {

    /**
     * The array is indexed by digit value, so DIGITS[7] is the 7 key. type looks keys up as c -
     * '0', so a string holding any character other than a digit or '.' throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS = {R.id.keypad0, R.id.keypad1, R.id.keypad2, R.id.keypad3, R.id.keypad4,
            R.id.keypad5, R.id.keypad6, R.id.keypad7, R.id.keypad8, R.id.keypad9};

    /** Taps the keys, leaving out the dots the keypad puts in by itself; returns the address shown. */
    private static String type(Activity keypad, String keys) {
        TextView shown = (TextView) keypad.findViewById(R.id.tvIP);
        for (char c : keys.toCharArray()) {
            // A '.' is skipped only when the display already ends in one: if after 1, 9, 2 the
            // display reads "192.", the dot is not typed again; otherwise the dot key is pressed.
            if (c == '.' && shown.getText().toString().endsWith(".")) {
                continue;
            }
            View key = keypad.findViewById(c == '.' ? R.id.keypadDot : DIGITS[c - '0']);
            assertTrue("key " + c + " is enabled", key.isEnabled());
            key.performClick();
        }
        return shown.getText().toString();
    }

    @Test
    public void typingTheBridgesAddressConnectsToIt() throws Exception {
        Activity search = AppStart.launch(new Intent(application, BridgeSearchActivity.class)).get();
        search.findViewById(R.id.btnSearchAgain).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.step();
        Intent keypadIntent = shadowOf(application).getNextStartedActivity();
        Activity keypad = AppStart.launch(keypadIntent).get();
        pauseAsAUserWould();
        assertEquals(bridge.getIp(), type(keypad, bridge.getIp()));
        // Menu item 1 is Save; the last test checks that it is absent while the address is
        // incomplete.
        shadowOf(keypad).clickMenuItem(1);
        bridge.pressLinkButton();
        shadowOf(search).receiveResult(keypadIntent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        waitUntil("the main screen opens", () -> shadowOf(application).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bridge.getSerialNumber(), application.getSdk().getCacheManager().getActiveBridges().get(0).getSerialNumber());
    }

    @Test
    public void theKeypadOnlyAllowsOctetsUpTo255() throws Exception {
        Activity keypad = AppStart.launch(new Intent(application, IPSearchActivity.class)).get();
        assertFalse(keypad.findViewById(R.id.keypad0).isEnabled());
        // The 0 key is expected to be off again after "255", since "2550" exceeds 255.
        assertEquals("1.1.1.255", type(keypad, "1.1.1.255"));
        assertFalse(keypad.findViewById(R.id.keypad0).isEnabled());
        keypad.findViewById(R.id.keypadDelete).performClick();
        // With "25" left, 6 is off because 256 > 255, while 0 stays allowed and gives 250.
        assertFalse(keypad.findViewById(R.id.keypad6).isEnabled());
        assertEquals("1.1.1.250", type(keypad, "0"));
    }

    @Test
    public void deletingTheLastOneDigitOctetHidesSave() throws Exception {
        Activity keypad = AppStart.launch(new Intent(application, IPSearchActivity.class)).get();
        assertEquals("192.168.1.5", type(keypad, "192.168.1.5"));
        keypad.findViewById(R.id.keypadDelete).performClick();
        AppStart.step();
        assertEquals("192.168.1.", ((TextView) keypad.findViewById(R.id.tvIP)).getText().toString());
        assertFalse(keypad.findViewById(R.id.keypadDot).isEnabled());
        assertNull(((Toolbar) keypad.findViewById(R.id.toolbar)).getMenu().findItem(1));
    }
}
