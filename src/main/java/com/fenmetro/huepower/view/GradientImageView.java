package com.fenmetro.huepower.view;

import android.content.Context;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView subclass whose three constructors pass straight through to ImageView.
 */
public class GradientImageView extends ImageView {

    public GradientImageView(Context context) {
        super(context);
    }

    public GradientImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShader(Shader shader) {

    }
}
