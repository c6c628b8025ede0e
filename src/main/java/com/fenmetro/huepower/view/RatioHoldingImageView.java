/*
 * Sizes an ImageView from one side of its measure spec and a ratio taken from the ratioBase and
 * ratioValue XML attributes.
 */
package com.fenmetro.huepower.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fenmetro.huepower.R;

public class RatioHoldingImageView extends ImageView {

    private int ratioBase = 0;
    private float ratioValue = 1.0f;

    /**
     * Without attributes the defaults stay in place, base 0 and ratio 1, so the view is square on
     * its spec width.
     */
    public RatioHoldingImageView(Context context) {
        super(context, null, 0);
    }

    public RatioHoldingImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioHoldingImageView, 0, 0);

        ratioBase = a.getInteger(R.styleable.RatioHoldingImageView_ratioBase, 0);
        ratioValue = a.getFloat(R.styleable.RatioHoldingImageView_ratioValue, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int calculatedHeight = originalHeight;
        int calculatedWidth = originalWidth;

        // Base 0 keeps the spec width and derives the height; for example, width 300 with ratio
        // 0.5 gives height 150. Base 1 derives the width from the spec height. Any other base uses
        // both spec sizes unchanged, and the spec modes are ignored throughout.
        if(ratioBase == 0) {
            calculatedHeight = Math.round(originalWidth * ratioValue);
        } else if(ratioBase == 1) {
            calculatedWidth = Math.round(originalHeight * ratioValue);
        }

        this.setMeasuredDimension(calculatedWidth, calculatedHeight);
    }
}
