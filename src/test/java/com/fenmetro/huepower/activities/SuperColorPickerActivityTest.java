/*
 * Launches the colour picker with the extras the light detail screen passes and drives its wheel,
 * temperature presets and temperature slider. It checks both the light's state on the bridge,
 * which the picker previews on, and the result intent the picker returns. open builds the intent
 * for light 1 and keeps the activity in picker; save presses the save menu item and returns the
 * result intent, so it must follow open. Temperatures are read back as the bridge's ct in mired,
 * which is 1,000,000 divided by the kelvin value.
 */
package com.fenmetro.huepower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.flask.colorpicker.ColorPickerView;

import org.junit.Test;

import standin.bridge.AppStart;

/** The colour picker as the light detail screen starts it: it previews on the light and returns the pick. */
public class SuperColorPickerActivityTest extends AppTestBase {

    private Activity picker;

    /**
     * type is the colour type extra ("RGB" or "CT" here) and initial is its starting value, a
     * colour int or a kelvin value; with edit, the intent also marks an edit of position 2, which
     * the result must echo back.
     */
    private void open(String type, int initial, boolean edit) throws Exception {
        connectBridge();
        Intent intent = new Intent(application, SuperColorPickerActivity.class);
        intent.putExtra(SuperColorPickerActivity.C_TYPE, type);
        intent.putExtra(SuperColorPickerActivity.INITIAL_COLOR, initial);
        intent.putExtra("detail_type", 0);
        // The picker identifies the light by its uniqueid, read from the bridge so it matches
        // whatever the bridge reports.
        intent.putExtra(SuperColorPickerActivity.UNIQUE_ID, bridgeState("lights/1").getAsJsonObject().get("uniqueid").getAsString());
        if (edit) {
            intent.putExtra(SuperColorPickerActivity.IS_EDIT, true);
            intent.putExtra(SuperColorPickerActivity.EDIT_POSITION, 2);
        }
        picker = AppStart.launch(intent).get();
    }

    /**
     * Light 1's current colour temperature in mired; for 2700 K this is 1,000,000 / 2700 ≈ 370.
     */
    private int ct() throws Exception {
        return bridgeState("lights/1").getAsJsonObject().getAsJsonObject("state").get("ct").getAsInt();
    }

    private Intent save() {
        // Menu item 1 is the save action; saving finishes the picker with RESULT_OK.
        shadowOf(picker).clickMenuItem(1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void returnsTheWheelColourItPreviewed() throws Exception {
        open("RGB", Color.RED, false);
        ((ColorPickerView) picker.findViewById(R.id.colorPickerView)).setInitialColor(Color.BLUE, true);
        // A CIE x below 0.2 lies at the blue corner of the gamut, far from red's starting x, so
        // this passes once the blue preview has reached the light.
        waitUntil("the light shows blue", () -> bridgeState("lights/1").getAsJsonObject().getAsJsonObject("state")
                .get("xy").getAsJsonArray().get(0).getAsFloat() < 0.2f);
        Intent result = save();
        assertEquals("RGB", result.getStringExtra(SuperColorPickerActivity.C_TYPE));
        assertEquals(Color.BLUE, result.getIntExtra(SuperColorPickerActivity.CURRENT_COLOR, 0));
        // Without edit mode, the result carries no edit position.
        assertFalse(result.hasExtra(SuperColorPickerActivity.EDIT_POSITION));
    }

    @Test
    public void returnsAPresetTemperatureWithTheEditedPosition() throws Exception {
        open("CT", 6000, true);
        picker.findViewById(R.id.colorTempWarm).performClick();
        // The warm preset is 2700 K, as the result below shows: 1,000,000 / 2700 ≈ 370.37, which
        // the bridge holds as 370.
        waitUntil("the light is warm white", () -> ct() == 370);
        Intent result = save();
        assertEquals("CT", result.getStringExtra(SuperColorPickerActivity.C_TYPE));
        assertEquals(2700, result.getIntExtra(SuperColorPickerActivity.CURRENT_COLOR, 0));
        assertEquals(2, result.getIntExtra(SuperColorPickerActivity.EDIT_POSITION, -1));
    }

    @Test
    public void slidingTheTemperatureToTheWarmEndReturnsItsKelvin() throws Exception {
        open("CT", 4000, false);
        // x 0 is the slider's left edge, its warm end.
        slideTo(0);
        // 2000 K is 1,000,000 / 2000 = 500 mired, the value the slider's warm end gives.
        waitUntil("the light is at 2000 K", () -> ct() == 500);
        assertEquals(picker.getString(R.string.kelvin, 2000), ((TextView) picker.findViewById(R.id.kelvinText)).getText().toString());
        assertEquals(2000, save().getIntExtra(SuperColorPickerActivity.CURRENT_COLOR, 0));
    }

    /** Drags the temperature slider's thumb from its middle to x and lets go, all at one instant. */
    private View slideTo(float x) {
        View slider = picker.findViewById(R.id.colorTemperatureSlider);
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // The gesture starts at the middle of the slider in the slider's own coordinates, so x is
        // a pixel offset from its left edge.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return slider;
    }

    @Test
    public void aWheelColourPickedAfterSlidingAndAPresetIsTheOneReturned() throws Exception {
        open("CT", 4000, false);
        slideTo(100);
        // The start of 4000 K is 250 mired, so any other ct shows that the slid value arrived.
        waitUntil("the light takes the slid temperature", () -> ct() != 250);
        pauseAsAUserWould();
        // The cold preset and then the wheel colour come after the slide; the result must be the
        // wheel colour, of type RGB, because it was picked last.
        picker.findViewById(R.id.colorTempCold).performClick();
        ((ColorPickerView) picker.findViewById(R.id.colorPickerView)).setInitialColor(Color.BLUE, true);
        pauseAsAUserWould();
        Intent result = save();
        assertEquals("RGB", result.getStringExtra(SuperColorPickerActivity.C_TYPE));
        assertEquals(Color.BLUE, result.getIntExtra(SuperColorPickerActivity.CURRENT_COLOR, 0));
    }

    @Test
    public void theTemperatureThumbIsDrawnUnderTheFinger() throws Exception {
        open("CT", 4000, false);
        View slider = slideTo(60);
        RectF[] thumb = new RectF[1];
        // A canvas whose drawOval records the oval it is given, so the thumb's position comes from
        // what was drawn rather than from pixels; if no oval is drawn, thumb[0] stays null and the
        // assertion throws.
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawOval(RectF oval, Paint paint) {
                thumb[0] = new RectF(oval);
            }
        });
        // The centre must lie within one pixel of where the finger lifted.
        assertEquals(60f, thumb[0].centerX(), 1f);
    }

    @Test
    public void backRestoresTheStartingColourAndCancels() throws Exception {
        open("CT", 4000, false);
        picker.findViewById(R.id.colorTempCold).performClick();
        // 166 mired is the cold preset as the bridge holds it.
        waitUntil("the light is cold white", () -> ct() == 166);
        Toolbar toolbar = (Toolbar) picker.findViewById(R.id.toolbar);
        // The toolbar's ImageButton child is taken as its navigation button; clicking it stands
        // for pressing back.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // 250 mired is the starting 4000 K, so back undoes the preview on the light.
        waitUntil("the light is back at 4000 K", () -> ct() == 250);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }
}
