/*
 * Checks ColorConverter under Robolectric, which supplies android.graphics.Color. It tests the
 * round trip from RGB to CIE 1931 xy and back for a model ID. It also tests that colours a model
 * cannot show move to a point that depends on the model. Finally, it tests that colorFromState
 * picks its source by the state's colour mode.
 */
package com.fenmetro.huesdk.utils.colors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.fenmetro.huesdk.data.light.LightState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorConverterTest {

    @Test
    public void aColourALampCanShowSurvivesTheTripToXyAndBackOthersMoveIntoItsGamut() {
        int warm = Color.rgb(255, 180, 80);
        // A warm orange that LCT007 can show must return with red exact and green and blue within
        // 2 after colorToXy and then xyToColor.
        int back = ColorConverter.xyToColor(ColorConverter.colorToXy(warm, "LCT007"), "LCT007");
        assertEquals(255, Color.red(back));
        assertEquals(180, Color.green(back), 2);
        assertEquals(80, Color.blue(back), 2);

        // Pure red lies outside both gamuts: each lamp gets its own red corner.
        assertPoint(0.675, 0.322, ColorConverter.colorToXy(Color.RED, "LCT007"));
        // The same pure red gives different points for LCT007 and LST002: about 0.675, 0.322
        // against 0.692, 0.308.
        assertPoint(0.692, 0.308, ColorConverter.colorToXy(Color.RED, "LST002"));
        // A model in no list may show any colour: white stays white.
        assertPoint(0.3227, 0.3290, ColorConverter.colorToXy(Color.WHITE, null));
        assertPoint(0.3227, 0.3290, ColorConverter.colorToXy(Color.WHITE, "LCT015"));
    }

    @Test
    public void theColourShownForALightFollowsItsColourMode() {
        LightState state = new LightState();
        // In ct mode the xy set below is ignored, so ct 500 gives an orange near (255, 137, 14)
        // rather than red.
        state.colorMode = "ct";
        state.ct = 500;
        state.xy = new float[]{0.675f, 0.322f};
        int candle = ColorConverter.colorFromState(state, "LCT007");
        assertEquals(255, Color.red(candle));
        assertEquals(137, Color.green(candle), 2);
        assertEquals(14, Color.blue(candle), 2);

        state.colorMode = "xy";
        int red = ColorConverter.colorFromState(state, "LCT007");
        assertEquals(255, Color.red(red));
        assertTrue(Color.green(red) < 100 && Color.blue(red) < 10);
        // For LWB004 the same xy state is shown as plain white.
        assertEquals(Color.WHITE, ColorConverter.colorFromState(state, "LWB004"));

        state.colorMode = "hs";
        // Clearing xy shows that in hs mode hue and saturation alone carry the colour: hue 0 at
        // saturation and brightness 254 gives pure red.
        state.xy = null;
        state.hue = 0;
        state.saturation = 254;
        state.brightness = 254;
        assertEquals(Color.RED, ColorConverter.colorFromState(state, "LCT007"));
    }

    private static void assertPoint(double x, double y, CIE1931Point point) {
        assertEquals(x, point.x, 0.001);
        assertEquals(y, point.y, 0.001);
    }
}
