/*
 * Builds a ValueAnimator that blends packed ARGB colour ints channel by channel, using one shared
 * stateless evaluator.
 */
package com.fenmetro.huepower.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;

public class Animator {

    public static ValueAnimator ofArgb(int... values) {
        ValueAnimator va = new ValueAnimator();
        // Without the evaluator set next, these ints would be interpolated as plain numbers.
        va.setIntValues(values);
        va.setEvaluator(ArgbEvaluator.getInstance());

        return va;
    }

    public static class ArgbEvaluator implements TypeEvaluator<Integer> {

        private static final ArgbEvaluator instance = new ArgbEvaluator();

        public static ArgbEvaluator getInstance() {
            return instance;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            // The mask after each shift drops the sign bits that an arithmetic shift copies in
            // when alpha is 0x80 or more.
            int startA = (startValue >> 24) & 0xff;
            int startR = (startValue >> 16) & 0xff;
            int startG = (startValue >> 8) & 0xff;
            int startB = startValue & 0xff;

            int endA = (endValue >> 24) & 0xff;
            int endR = (endValue >> 16) & 0xff;
            int endG = (endValue >> 8) & 0xff;
            int endB = endValue & 0xff;

            // Each channel moves linearly and truncates toward zero: at fraction 0.5 from
            // 0xFF000000 to 0xFFFFFFFF, red becomes 0 + (int) 127.5 = 127, giving 0xFF7F7F7F.
            return ((startA + (int) (fraction * (endA - startA))) << 24) |
                    ((startR + (int) (fraction * (endR - startR))) << 16) |
                    ((startG + (int) (fraction * (endG - startG))) << 8) |
                    (startB + (int) (fraction * (endB - startB)));
        }
    }
}
