/*
 * Sets circular backgrounds on image buttons, choosing the drawable type and the setter by API
 * level. setButtonBackground fills the circle with a given colour and, on API 21 and up, uses a
 * brightness-shifted variant of that colour from darkenColor as the ripple. The add and delete
 * variants load a separate circle resource with a transparent fill and a white ripple, and they
 * also set the button's icon.
 */
package com.fenmetro.huepower.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.ImageButton;

import com.fenmetro.huepower.R;

/**
 * Helper class for button's background-color manipulation on {@link ImageButton}
 */
public class ColorButtonUtils {

    private ColorButtonUtils() {
    }

    public static void setButtonBackground(ImageButton button, int backgroundColor) {

        if (Build.VERSION.SDK_INT >= 21) {
            Context context = button.getContext();
            // The casts assume button_circle is a RippleDrawable on API 21+ with a
            // GradientDrawable as layer 0, and a StateListDrawable on older versions. mutate() keeps
            // the colour to this button; drawables of one resource share their state otherwise.
            RippleDrawable drawable = (RippleDrawable) context.getDrawable(R.drawable.button_circle).mutate();
            if (drawable != null) {
                GradientDrawable layer = (GradientDrawable) drawable.getDrawable(0);
                layer.setColor(backgroundColor);

                // The pressed ripple is the fill shifted in brightness; for example, a fill with
                // HSV value 0.9 ripples at 0.7.
                drawable.setColor(ColorStateList.valueOf(darkenColor(backgroundColor)));
                button.setBackground(drawable);
            }
        } else {
            StateListDrawable drawable = (StateListDrawable) button.getContext().getResources().getDrawable(R.drawable.button_circle).mutate();
            if (drawable != null) {
                // Below API 21 there is no ripple layer, so the whole state list is tinted with
                // the colour through a colour filter.
                drawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC);
                // setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    button.setBackgroundDrawable(drawable);
                } else {
                    button.setBackground(drawable);
                }
            }
        }
    }

    public static void setAddButtonBackground(ImageButton button) {

        if (Build.VERSION.SDK_INT >= 21) {
            // The icon depends on the API level: ic_plus_white on API 21 and up, ic_add below.
            button.setImageResource(R.drawable.ic_plus_white);
            RippleDrawable drawable = (RippleDrawable) button.getContext().getDrawable(R.drawable.button_circle_add);
            if (drawable != null) {
                GradientDrawable layer = (GradientDrawable) drawable.getDrawable(0);
                layer.setColor(Color.TRANSPARENT);

                drawable.setColor(ColorStateList.valueOf(Color.WHITE));
                button.setBackground(drawable);
            }
        } else {
            button.setImageResource(R.drawable.ic_add);
            StateListDrawable drawable = (StateListDrawable) button.getContext().getResources().getDrawable(R.drawable.button_circle_add);
            if (Build.VERSION.SDK_INT < 16) {
                button.setBackgroundDrawable(drawable);
            } else {
                button.setBackground(drawable);
            }
        }
    }

    /**
     * Below API 21 this leaves the button's icon and background unchanged.
     */
    public static void setDeleteButtonBackground(ImageButton button) {

        if (Build.VERSION.SDK_INT >= 21) {
            button.setImageResource(R.drawable.ic_delete);
            RippleDrawable drawable = (RippleDrawable) button.getContext().getDrawable(R.drawable.button_circle_add);
            if (drawable != null) {
                GradientDrawable layer = (GradientDrawable) drawable.getDrawable(0);
                layer.setColor(Color.TRANSPARENT);

                drawable.setColor(ColorStateList.valueOf(Color.WHITE));
                button.setBackground(drawable);
            }
        }
    }

    private static int darkenColor(int color) {
        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);

        // Bright colours are darkened and dark ones lightened: a value of 0.8 becomes 0.6 and 0.3
        // becomes 0.5, so the resulting value always lies between 0.2 and 0.8.
        if (hsv[2] >= 0.4) {
            hsv[2] -= 0.2;
        } else {
            hsv[2] += 0.2;
        }

        return Color.HSVToColor(hsv);
    }
}
