/*
 * Builds each slider view from a Robolectric attribute set that gives every custom attribute a
 * distinct value. It then checks that each getter returns its own value, and that the measured
 * height is the thumb height plus the vertical padding. A bare activity supplies the context. The
 * height comes from measuring at an exact width of 400 pixels with an unspecified height.
 */
package com.fenmetro.huepower.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.fenmetro.huepower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each slider attribute set lands in its own field: AnalogSlider reads its styleable by raw index,
 * so a reordered declare-styleable in attrs.xml would swap them.
 */
@RunWith(RobolectricTestRunner.class)
public class SliderAttributesTest {

    /**
     * A plain platform Activity, set up for each test instance, serves only as the context and
     * theme the sliders are inflated against.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A height spec of 0 decodes to UNSPECIFIED with size 0, so the view picks its own height,
     * while the width is fixed at exactly 400px.
     */
    private static int height(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        return view.getMeasuredHeight();
    }

    @Test
    public void analogSliderTakesEachAttribute() {
        // Every value differs from the others, for example 4px primary against 5px secondary, so
        // reading one attribute's index for another fails instead of passing by chance.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.primaryColor, "#ff000001")
                .addAttribute(R.attr.secondaryColor, "#ff000002")
                .addAttribute(R.attr.thumbColor, "#ff000003")
                .addAttribute(R.attr.primaryWidth, "4px")
                .addAttribute(R.attr.secondaryWidth, "5px")
                .addAttribute(R.attr.thumbWidth, "20px")
                .addAttribute(R.attr.thumbHeight, "30px")
                .addAttribute(R.attr.thumbCornerRadius, "7px")
                .addAttribute(R.attr.thumbStyle, "round_rect")
                .addAttribute(android.R.attr.paddingTop, "11px")
                .addAttribute(android.R.attr.paddingBottom, "13px")
                .addAttribute(android.R.attr.paddingLeft, "300px")
                .build();
        AnalogSlider slider = new AnalogSlider(activity, attrs);
        assertEquals(0xff000001, slider.getPrimaryColor());
        assertEquals(0xff000002, slider.getSecondaryColor());
        assertEquals(0xff000003, slider.getThumbColor());
        assertEquals(4, slider.getPrimaryWidth());
        assertEquals(5, slider.getSecondaryWidth());
        assertEquals(20, slider.getThumbWidth());
        assertEquals(30, slider.getThumbHeight());
        assertEquals(7, slider.getThumbCornerRadius());
        // The text "round_rect" given for thumbStyle has to map to the ROUND_RECT constant.
        assertEquals(AnalogSlider.ThumbStyle.ROUND_RECT, slider.getThumbStyle());
        // The expected height is 30 + 11 + 13 = 54: the thumb height plus top and bottom padding.
        assertEquals(30 + 11 + 13, height(slider));
    }

    @Test
    public void colorTemperatureSliderTakesEachAttribute() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.thumbColor, "#ff000003")
                .addAttribute(R.attr.sliderWidth, "4px")
                .addAttribute(R.attr.thumbWidth, "20px")
                .addAttribute(R.attr.thumbHeight, "30px")
                .addAttribute(R.attr.thumbCornerRadius, "7px")
                .addAttribute(R.attr.thumbStyle, "rect")
                .addAttribute(R.attr.startTemperature, "2500")
                .addAttribute(R.attr.endTemperature, "6000")
                .addAttribute(android.R.attr.padding, "9px")
                .build();
        ColorTemperatureSlider slider = new ColorTemperatureSlider(activity, attrs);
        assertEquals(0xff000003, slider.getThumbColor());
        // The value given as sliderWidth is read back through getLineWidth.
        assertEquals(4, slider.getLineWidth());
        assertEquals(20, slider.getThumbWidth());
        assertEquals(30, slider.getThumbHeight());
        assertEquals(7, slider.getThumbCornerRadius());
        assertEquals(ColorTemperatureSlider.ThumbStyle.RECT, slider.getThumbStyle());
        // The temperatures are plain integers rather than dimensions, so they come back as 2500
        // and 6000 without scaling.
        assertEquals(2500, slider.getStartTemperature());
        assertEquals(6000, slider.getEndTemperature());
        // The expected height is 30 + 9 + 9 = 48: the thumb height plus the shared padding above
        // and below.
        assertEquals(30 + 9 + 9, height(slider));
    }
}
