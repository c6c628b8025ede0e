/*
 * A horizontal slider view whose value runs from -1 to 1 and rests at 0, so the thumb sits in the
 * middle at rest. Touch moves go through calculateValue into currentValue, and onDraw maps that
 * value back to pixels with getThumbCenterX. It draws the track, then a bar from the middle to the
 * thumb, then the thumb. Listener updates come either on each noticeable move (autoFireInterval
 * negative, the default) or from AutoFireRunnable, which is posted on the view's queue and repeats
 * while the value is off-center. On release the value returns to 0, either at once or through a
 * ValueAnimator when releaseAnimationDuration is positive.
 */
package com.fenmetro.huepower.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.fenmetro.huepower.R;
import com.fenmetro.huesdk.utils.Logger;

/**
 * View class for an analog slider with a centered thumb.
 */
public class AnalogSlider extends View
{
    private static final Logger logger = Logger.create(AnalogSlider.class);

    /**
     * Not read within this class: autoFireInterval starts at -1, which turns periodic reporting
     * off until setAutoFireInterval is called.
     */
    public static final int DEFAULT_AUTO_FIRE_INTERVAL_MS = 750;

    /**
     * Fallback sizes in dp, which init converts to pixels with the display density and rounds; at
     * density 2.0 the 12 dp thumb becomes 24 px.
     */
    private static final int DEFAULT_SLIDER_WIDTH_DP = 2;
    private static final int DEFAULT_THUMB_SIZE_DP = 12;
    private static final int DEFAULT_THUMB_CORNER_RADIUS_DP = 4;

    public enum ThumbStyle
    {
        OVAL, RECT, ROUND_RECT;

        /**
         * Maps the styleable integer: 1 gives RECT, 2 gives ROUND_RECT, and any other value,
         * including the default 0, gives OVAL.
         */
        static ThumbStyle fromValue(int value)
        {
            switch (value)
            {
                case 1:
                    return RECT;
                case 2:
                    return ROUND_RECT;
                default:
                    return OVAL;
            }
        }
    }

    /**
     * onStartTracking fires on ACTION_DOWN and onStopTracking on ACTION_UP or ACTION_CANCEL. With
     * auto-fire on, a pending AutoFireRunnable run can still call onValueUpdate after
     * onStopTracking.
     */
    public interface ValueListener
    {
        void onStartTracking();

        void onValueUpdate(float value);

        void onStopTracking();
    }

    // 0 = top, 1 = right, 2 = bottom, 3 = left
    private int[] padding = {0,0,0,0}; 

    // Styleable attributes
    private int primaryColor;
    private int secondaryColor;
    private int thumbColor;
    /**
     * These are bar thicknesses in pixels (vertical extent), not lengths; onMeasure combines them
     * with thumbHeight to pick the view height.
     */
    private int primaryWidth;
    private int secondaryWidth;
    private int thumbWidth;
    private int thumbHeight;
    private int thumbCornerRadius;
    private ThumbStyle thumbStyle;

    // View paints
    private Paint paint;
    /**
     * Scratch rectangle reused by each draw helper so that onDraw allocates nothing; each helper
     * sets every edge it needs before drawing.
     */
    private RectF rect;

    // Current x - axis value, from -1 to 1. 0 by default
    private float currentValue = 0;

    private ValueListener listener;
    /**
     * A negative value means each move is reported directly; zero or more hands reporting to
     * autoFireRunner, which re-reads this field on every post.
     */
    private long autoFireInterval = -1;
    private AutoFireRunnable autoFireRunner = new AutoFireRunnable();


    /**
     * Time of the last ACTION_DOWN in ms, reset to -1 by each auto-fire run so that ACTION_UP can
     * tell whether a periodic report has already happened.
     */
    private long touchStart = -1;
    /**
     * A value of zero or less makes release snap the value to 0; a positive value animates it back
     * over that many ms.
     */
    private long releaseAnimationDuration = -1;
    /**
     * Kept so that a new ACTION_DOWN can cancel a return animation that is still running.
     */
    private ValueAnimator releaseAnimator;

    /**
     * Runs on the view's message queue. The running flag keeps just one posted chain alive even
     * though start is called on every ACTION_MOVE.
     */
    private class AutoFireRunnable implements Runnable
    {
        private boolean running = false;
        private boolean reportingEnabled = true;

        /**
         * Re-enables reporting on every call, but posts only when no chain is pending. The first
         * report therefore comes autoFireInterval ms after the first move of a chain, not after
         * the latest move.
         */
        void start()
        {
            reportingEnabled = true;
            if (running)
            {
                return;
            }

            running = true;
            reportingEnabled = true;
            postDelayed(this, autoFireInterval);
        }

        /**
         * Used during the release animation so that the intermediate animated values are not
         * reported while the chain keeps polling until the value reaches 0.
         */
        public void disableReporting()
        {
            reportingEnabled = false;
        }

        @Override
        public void run()
        {
            if (listener != null && reportingEnabled)
            {
                listener.onValueUpdate(currentValue);
            }
            // Marks that a periodic report has been sent, so ACTION_UP will not send an extra one.
            touchStart = -1;

            // The chain ends only when the value is exactly 0, which happens after release or at
            // the end of the animation; the next start then posts a fresh chain.
            if(Float.compare(currentValue,0) != 0)
            {
                postDelayed(this, autoFireInterval);
            }
            else
            {
                running = false;
            }
        }
    }

    /**
     * Every constructor forwards to init with the attrs and style it received; the four-argument
     * form needs API 21.
     */
    public AnalogSlider(Context context)
    {
        super(context);
        init(context, null, 0, 0);
    }

    public AnalogSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }


    public AnalogSlider(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public AnalogSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AnalogSlider, defStyle, defStyleRes);

        try {
            int primaryColor;
            // Light grey track colour used when the layout gives none.
            int secondaryColor = 0xFFCCCCCC;
            // The default primary colour is the theme's colorAccent on API 21+, falling back to
            // white if it can't be read, and holo_green_light on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Get colorAccent from theme
                TypedValue typedValue = new TypedValue();

                Resources.Theme theme = context.getTheme();
                theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);
                TypedArray arr =
                        context.obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.colorAccent });
                primaryColor = arr.getColor(0, 0xFFFFFFFF);

                arr.recycle();
            } else {
                primaryColor = context.getResources().getColor(android.R.color.holo_green_light);
            }

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float defaultSliderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SLIDER_WIDTH_DP, metrics);
            float defaultThumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_THUMB_SIZE_DP, metrics);
            float defaultThumbCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_THUMB_CORNER_RADIUS_DP, metrics);


            // The numeric indices are positions within R.styleable.AnalogSlider, so changing the
            // attribute declaration shifts what each one reads. The order of these lines matters
            // because thumbColor and secondaryWidth default to fields set just above them.
            this.primaryColor = a.getColor(5, primaryColor);
            this.secondaryColor = a.getColor(7, secondaryColor);
            this.thumbColor = a.getColor(9, this.primaryColor); // Default to primary color instead of secondary
            this.primaryWidth = a.getDimensionPixelSize(6, Math.round(defaultSliderWidth));
            this.secondaryWidth = a.getDimensionPixelSize(8, primaryWidth); // Default to primary width instead of secondary
            this.thumbWidth = a.getDimensionPixelSize(13, Math.round(defaultThumbSize));
            this.thumbHeight = a.getDimensionPixelSize(11, Math.round(defaultThumbSize));
            this.thumbCornerRadius = a.getDimensionPixelSize(10, Math.round(defaultThumbCornerRadius));
            // A missing style attribute reads as 0, which gives OVAL.
            this.thumbStyle = ThumbStyle.fromValue(a.getInteger(12, 0));


            // A generic padding value overrides the per-side values
            if(a.hasValue(0))
            {
                int genericPadding = a.getDimensionPixelSize(0, 0);
                for(int i = 0; i < padding.length; i++)
                {
                    padding[i] = genericPadding;
                }
            }
            else
            {
                // Styleable index 1 feeds padding[3] (left), so the indices don't follow the
                // array's top, right, bottom, left order.
                padding[0] = a.getDimensionPixelSize(2, 0);
                padding[1] = a.getDimensionPixelSize(3, 0);
                padding[2] = a.getDimensionPixelSize(4, 0);
                padding[3] = a.getDimensionPixelSize(1, 0);
            }
        } finally {
            // Runs in finally so the TypedArray is returned even if reading an attribute throws.
            a.recycle();
        }


        paint = new Paint();
        rect = new RectF();
    }

    public int getPrimaryColor()
    {
        return primaryColor;
    }

    /**
     * Each setter only invalidates, so the new value is used on the next draw.
     */
    public void setPrimaryColor(int primaryColor)
    {
        this.primaryColor = primaryColor;
        invalidate();
    }

    public int getSecondaryColor()
    {
        return secondaryColor;
    }

    public void setSecondaryColor(int secondaryColor)
    {
        this.secondaryColor = secondaryColor;
        invalidate();
    }

    public int getThumbColor()
    {
        return thumbColor;
    }

    public void setThumbColor(int thumbColor)
    {
        this.thumbColor = thumbColor;
        invalidate();
    }

    public int getPrimaryWidth()
    {
        return primaryWidth;
    }

    public void setPrimaryWidth(int primaryWidth)
    {
        this.primaryWidth = primaryWidth;
        invalidate();
    }

    public int getSecondaryWidth()
    {
        return secondaryWidth;
    }

    public void setSecondaryWidth(int secondaryWidth)
    {
        this.secondaryWidth = secondaryWidth;
        invalidate();
    }

    public int getThumbWidth()
    {
        return thumbWidth;
    }

    public void setThumbWidth(int thumbWidth)
    {
        this.thumbWidth = thumbWidth;
        invalidate();
    }

    public int getThumbHeight()
    {
        return thumbHeight;
    }

    /**
     * onMeasure derives the view height from thumbHeight and the bar widths, but this setter does
     * not request a layout, so a new height applies only at the next layout pass.
     */
    public void setThumbHeight(int thumbHeight)
    {
        this.thumbHeight = thumbHeight;
        invalidate();
    }

    public int getThumbCornerRadius()
    {
        return thumbCornerRadius;
    }

    public void setThumbCornerRadius(int thumbCornerRadius)
    {
        this.thumbCornerRadius = thumbCornerRadius;
        invalidate();
    }

    public ThumbStyle getThumbStyle()
    {
        return thumbStyle;
    }

    public void setThumbStyle(ThumbStyle thumbStyle)
    {
        this.thumbStyle = thumbStyle;
        invalidate();
    }

    public float getValue()
    {
        return currentValue;
    }

    public void setValueListener(ValueListener listener)
    {
        this.listener = listener;
    }

    public long getAutoFireInterval()
    {
        return autoFireInterval;
    }

    public void setAutoFireInterval(long autoFireInterval)
    {
        this.autoFireInterval = autoFireInterval;
    }

    public long getReleaseAnimationDuration()
    {
        return releaseAnimationDuration;
    }

    /**
     * A positive duration animates the value back to 0 on release; zero or a negative value snaps
     * it back at once.
     */
    public void setReleaseAnimationDuration(long releaseAnimationDuration)
    {
        this.releaseAnimationDuration = releaseAnimationDuration;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height spec is ignored. For example, a 24 px thumb, 4 px bars and 8 px top and
        // bottom padding give 24 + 8 + 8 = 40 px, while the width takes the spec size whatever its
        // mode.
        int height = Math.max(thumbHeight, Math.max(primaryWidth, secondaryWidth));
        int h = height + padding[0] + padding[2]; // Height of the tallest element plus vertical padding
        int w = MeasureSpec.getSize(widthMeasureSpec); // Width is taken from the measure spec
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        ViewParent parent = getParent();
        // This switches on getAction rather than getActionMasked, so a second finger's pointer
        // events don't match any case and fall to the default branch.
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if(listener != null)
                {
                    listener.onStartTracking();
                }

                if (parent != null)
                {
                    // Stops a scrolling parent from taking over the gesture while the thumb is
                    // being dragged.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (releaseAnimator != null)
                {
                    // Cancelling leaves currentValue wherever the animation stopped; a tap without
                    // movement keeps that value until the next move or release.
                    releaseAnimator.cancel();
                }
                touchStart = System.currentTimeMillis();
                // Returning true here is what makes this view receive the move and up events that
                // follow.
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(listener != null)
                {
                    // Without auto-fire, 0 is reported directly. With auto-fire, a release before
                    // the first periodic report (touchStart still set and, say, 300 ms < 750 ms)
                    // sends the current value once, so short drags are still reported.
                    if(autoFireInterval < 0)
                    {
                        listener.onValueUpdate(0);
                    }
                    else if(touchStart > 0 && System.currentTimeMillis() - touchStart < autoFireInterval)
                    {
                        logger.debug("Guaranteed run, touchX: %.2f, val: %.3f, calcVal: %.3f", event.getX(), currentValue, calculateValue(event.getX()));
                        listener.onValueUpdate(currentValue);
                    }

                    listener.onStopTracking();
                }

                if (parent != null)
                {
                    parent.requestDisallowInterceptTouchEvent(false);
                }


                // The runner's reporting is turned off so it only polls until the animation
                // reaches 0. Without animation, the value snaps to 0 and a pending runner run
                // reports that 0 once and then stops.
                if(releaseAnimationDuration > 0)
                {
                    autoFireRunner.disableReporting();
                    playReleaseAnimation();
                }
                else
                {
                    currentValue = 0;
                    invalidate();
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                float prevValue = currentValue;
                currentValue = calculateValue(event.getX());
                invalidate();

                if(listener != null)
                {
                    if(autoFireInterval < 0)
                    {
                        // Changes of 0.001 or less are dropped so that tiny jitter doesn't flood
                        // the listener.
                        if(Math.abs(currentValue - prevValue) > .001)
                        {
                            listener.onValueUpdate(currentValue);
                        }
                    }
                    else
                    {
                        autoFireRunner.start();
                    }
                }
                return true;

            default:
                setFilterTouchesWhenObscured(false);
                return super.onTouchEvent(event);
        }
    }

    /**
     * This is the inverse of calculateValue. With width 200, no padding and a 20 px thumb, the
     * travel half-span is (200 - 20) / 2 = 90, so value -1 gives 10, 0 gives 100 and 1 gives 190.
     * thumbWidth / 2 is integer division.
     */
    private float getThumbCenterX(float value, float width, int thumbWidth)
    {
        return ((value + 1) * ((width - padding[1] - padding[3] - thumbWidth) / 2)) + thumbWidth / 2 + padding[3];
    }

    /**
     * Touches beyond either end of the thumb's travel are clamped to -1 or 1. Within it, with
     * width 200 and a 20 px thumb, touchX 55 gives (55 - 10) / 180 = 0.25, which scales to -0.5.
     */
    private float calculateValue(float touchX)
    {
        float width = getWidth();

        // Hard limit to -1, or 1
        if (touchX < thumbWidth / 2 + padding[3])
        {
            return -1;
        }
        if (touchX > width - thumbWidth / 2 - padding[1])
        {
            return 1;
        }

        // Calculate value from 0 - 1
        float newVal = (touchX - thumbWidth / 2 - padding[3]) / (width - thumbWidth - padding[1] - padding[3]);

        // Now scale to -1 - 1
        return (newVal * 2) - 1;
    }


    /**
     * Animates currentValue from its present value to 0 and redraws on each frame, but notifies no
     * listener. The animator is stored so ACTION_DOWN can cancel it.
     */
    private void playReleaseAnimation()
    {
        ValueAnimator animator = ValueAnimator.ofFloat(currentValue,0).setDuration(releaseAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                currentValue = (float)animation.getAnimatedValue();
                invalidate();
            }
        });

        releaseAnimator = animator;
        animator.start();
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();

        // The draw order sets the stacking: the track is at the back, the value bar over it, and
        // the thumb on top.
        drawSecondary(canvas, width, height);
        drawPrimary(canvas, width, height);
        drawThumb(canvas, width, height);
    }

    private void drawSecondary(Canvas canvas, float width, float height)
    {
        // The track runs between the thumb centers at -1 and 1 (10 to 190 in the getThumbCenterX
        // example) and is vertically centered inside the padding.
        float usableHeight = height - padding[0] - padding[2];

        // Draw filled rect, centered on X axis
        rect.left = thumbWidth/2 + padding[3];
        rect.top = usableHeight/2 - secondaryWidth/2 + padding[0];
        rect.right = width - thumbWidth/2 - padding[1];
        rect.bottom = rect.top + secondaryWidth;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(secondaryColor);
        canvas.drawRect(rect, paint);
    }

    private void drawPrimary(Canvas canvas, float width, float height)
    {
        // At exactly 0 there is no bar to draw.
        if(Float.compare(currentValue,0) == 0)
        {
            return;
        }

        float usableHeight = height - padding[0] - padding[2];

        // Draw filled rect, centered on X axis
        rect.top = usableHeight/2 - primaryWidth/2 + padding[0];
        rect.bottom = rect.top + primaryWidth;

        // The bar always spans from the view's horizontal midpoint, width/2, toward the thumb
        // center, so left stays at or below right. For example, 0.5 gives a thumb center of 145
        // and a bar from 100 to 145.
        if(currentValue < 0)
        {
            rect.left = getThumbCenterX(currentValue, width, thumbWidth);
            rect.right = width/2;
        }
        else
        {
            rect.left = width/2;
            rect.right = getThumbCenterX(currentValue, width, thumbWidth);
        }

        // The paint style is still FILL, as set in drawSecondary earlier in the same onDraw.
        paint.setColor(primaryColor);
        canvas.drawRect(rect, paint);
    }


    /**
     * The thumb is centered on getThumbCenterX and vertically within the padding;
     * thumbCornerRadius is used only by ROUND_RECT.
     */
    private void drawThumb(Canvas canvas, float width, float height)
    {
        float usableHeight = height - padding[0] - padding[2];

        // Draw shape
        rect.left = getThumbCenterX(currentValue, width, thumbWidth) - thumbWidth/2;
        rect.top = usableHeight/2 - thumbHeight/2 + padding[0];
        rect.right = rect.left + thumbWidth;
        rect.bottom = rect.top + thumbHeight;

        paint.setColor(thumbColor);
        switch(thumbStyle)
        {
            case OVAL:
                canvas.drawOval(rect, paint);
                break;
            case RECT:
                canvas.drawRect(rect, paint);
                break;
            case ROUND_RECT:
                canvas.drawRoundRect(rect, thumbCornerRadius, thumbCornerRadius, paint);
                break;
        }
    }
}
