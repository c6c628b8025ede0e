package com.fenmetro.huepower.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.fenmetro.huepower.R;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.colors.KelvinToRgbConverter;

/**
 * Displays color temperature slider with thumb on it.
 * Temperature range defaults to 2000 - 6500K. Thumb width,
 * height, line width and thumb corner radius are configurable
 * in xml
 */
public class ColorTemperatureSlider extends View {

    private static final int DEFAULT_THUMB_CORNER_RADIUS_DP = 4;
    private static final int DEFAULT_THUMB_SIZE_DP = 12;
    private static final int DEFAULT_SLIDER_WIDTH_DP = 2;
    public static final int DEFAULT_AUTO_FIRE_INTERVAL_MS = 750;

    Logger logger = Logger.create(ColorTemperatureSlider.class);
    private ValueListener listener;

    private int startTemperature;
    private int endTemperature;
    /**
     * Padding in pixels, ordered top, right, bottom, left; the layout code indexes it by those
     * positions.
     */
    private int[] padding = new int[]{0, 0, 0, 0};
    /**
     * With the default 2000 - 6500K range this starting value maps to about 2700K (0.15555 * 4500
     * + 2000).
     */
    private float currentValue = 0.15555f;

    private int thumbColor;
    private int thumbWidth;
    private int thumbHeight;
    private int lineWidth;
    private int thumbCornerRadius;
    /**
     * Negative disables timed reports, so every noticeable move is reported instead.
     */
    private long autoFireInterval = -1;
    /**
     * Set on ACTION_DOWN and reset to -1 after each timed report, so ACTION_UP can tell whether a
     * timed report has already gone out.
     */
    private long touchStart = -1;
    /**
     * True from ACTION_DOWN until the touch ends; timed reports are rescheduled only meanwhile.
     */
    private boolean tracking = false;
    private AutoFireRunnable autoFireRunner = new AutoFireRunnable();

    /**
     * Specifies style in which the thumb of color temperature slider
     * will be shown. This is determined by {@link R.styleable#ColorTemperatureSlider_thumbStyle}
     */
    public enum ThumbStyle {
        OVAL,
        RECT,
        ROUND_RECT;

        /**
         * Used to convert int identifier from xml into enum
         *
         * @param value identifier from xml
         * @return enum value with that identifier
         */
        static ThumbStyle fromValue(int value) {
            // Unknown identifiers fall back to OVAL, the same as the xml default of 0.
            switch (value) {
                case 0:
                    return OVAL;
                case 1:
                    return RECT;
                case 2:
                    return ROUND_RECT;
                default:
                    return OVAL;
            }
        }
    }

    private ThumbStyle thumbStyle;

    /**
     * Used to paint colored slider, thumb and inactive thumb.
     * Based on how it is colored, it is {@link ColorTemperatureSlider#drawThumb(Canvas, float, float)},
     * {@link ColorTemperatureSlider#drawSlider(Canvas, float, float)}, or
     * {@link ColorTemperatureSlider#drawInactiveThumb(Canvas, float, float)}
     */
    private Paint paint;

    /**
     * Used to draw slider, thumb and inactive thumb.
     * Based on how it is shown, it is {@link ColorTemperatureSlider#drawThumb(Canvas, float, float)},
     * {@link ColorTemperatureSlider#drawSlider(Canvas, float, float)}, or
     * {@link ColorTemperatureSlider#drawInactiveThumb(Canvas, float, float)}
     */
    private RectF rect;

    private boolean inactive = false;
    private int inactiveColor;

    /**
     * Creates color temperature slider
     *
     * @param context android context (the Activity calling it)
     */
    public ColorTemperatureSlider(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    /**
     * Creates color temperature slider
     *
     * @param context android context (the Activity calling it)
     * @param attrs   slider attributes specified in xml layout
     */
    public ColorTemperatureSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    /**
     * Creates color temperature slider
     *
     * @param context      android context (the Activity calling it)
     * @param attrs        slider attributes specified in xml layout
     * @param defStyleAttr default style attribute
     */
    public ColorTemperatureSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, defStyleAttr, 0);
    }

    /**
     * Creates color temperature slider
     * Api 21+
     *
     * @param context      android context (the Activity calling it)
     * @param attrs        slider attributes specified in xml layout
     * @param defStyleAttr default style attribute
     * @param defStyleRes  default style resource
     */
    @TargetApi(21)
    public ColorTemperatureSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, null, defStyleAttr, defStyleRes);
    }


    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The TypedArray must be recycled, so all reads happen inside the try and recycle() sits
        // in finally.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ColorTemperatureSlider,
                defStyleAttr, defStyleRes);

        try {
            Resources res = context.getResources();

            inactiveColor = res.getColor(R.color.colorInactive);
            float density = res.getDisplayMetrics().density;
            float defaultLineWidth = DEFAULT_SLIDER_WIDTH_DP * density;
            float defaultThumbSideSize = DEFAULT_THUMB_SIZE_DP * density;
            float defaultCornerRadius = DEFAULT_THUMB_CORNER_RADIUS_DP * density;

            thumbColor = a.getColor(R.styleable.ColorTemperatureSlider_thumbColor, Color.WHITE);
            lineWidth = a.getDimensionPixelSize(R.styleable.ColorTemperatureSlider_sliderWidth, Math.round(defaultLineWidth));
            thumbWidth = a.getDimensionPixelSize(R.styleable.ColorTemperatureSlider_thumbWidth, Math.round(defaultThumbSideSize));
            thumbHeight = a.getDimensionPixelSize(R.styleable.ColorTemperatureSlider_thumbHeight, Math.round(defaultThumbSideSize));
            thumbCornerRadius = a.getDimensionPixelSize(R.styleable.ColorTemperatureSlider_thumbCornerRadius, Math.round(defaultCornerRadius));
            startTemperature = a.getInt(R.styleable.ColorTemperatureSlider_startTemperature, 2000);
            endTemperature = a.getInt(R.styleable.ColorTemperatureSlider_endTemperature, 6500);
            thumbStyle = ThumbStyle.fromValue(a.getInteger(R.styleable.ColorTemperatureSlider_thumbStyle, 0));

            // A single android:padding value overrides the per-side values, which are then not
            // read at all.
            if (a.hasValue(R.styleable.ColorTemperatureSlider_android_padding)) {
                int defaultPadding = a.getDimensionPixelSize(R.styleable.ColorTemperatureSlider_android_padding, 0);

                for (int i = 0; i < padding.length; i++) {
                    padding[i] = defaultPadding;
                }
            } else {
                padding[0] = a.getDimensionPixelSize(R.styleable.ColorTemperatureSlider_android_paddingTop, 0);
                padding[1] = a.getDimensionPixelSize(R.styleable.ColorTemperatureSlider_android_paddingRight, 0);
                padding[2] = a.getDimensionPixelSize(R.styleable.ColorTemperatureSlider_android_paddingBottom, 0);
                padding[3] = a.getDimensionPixelSize(R.styleable.ColorTemperatureSlider_android_paddingLeft, 0);
            }
        } finally {
            a.recycle();
        }

        paint = new Paint();
        rect = new RectF();
    }

    public int getThumbColor() {
        return thumbColor;
    }

    public void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
        invalidate();
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
        invalidate();
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
        invalidate();
    }

    public int getThumbCornerRadius() {
        return thumbCornerRadius;
    }

    public void setThumbCornerRadius(int thumbCornerRadius) {
        this.thumbCornerRadius = thumbCornerRadius;
        invalidate();
    }

    public int getStartTemperature() {
        return startTemperature;
    }

    public int getEndTemperature() {
        return endTemperature;
    }

    /**
     * Integer division; the default range gives 4250.
     */
    public int getMiddleTemperature() {
        return (startTemperature + endTemperature) / 2;
    }

    public ThumbStyle getThumbStyle() {
        return thumbStyle;
    }

    public void setThumbStyle(ThumbStyle thumbStyle) {
        this.thumbStyle = thumbStyle;
        invalidate();
    }

    public float getValue() {
        return currentValue;
    }

    /**
     * Used to set listener for value updates of the slider
     *
     * @param listener slider listener
     */
    public void setValueListener(ValueListener listener) {
        this.listener = listener;
    }

    /**
     * Gets interval of auto fires in millisecond format.
     *
     * @return auto fire interval in millisecond format
     */
    public long getAutoFireInterval() {
        return autoFireInterval;
    }

    /**
     * Sets interval of auto fires in millisecond format. If negative,
     * slider will not automatically fire messages every specified interval
     *
     * @param autoFireInterval auto fire interval in millisecond format
     */
    public void setAutoFireInterval(long autoFireInterval) {
        this.autoFireInterval = autoFireInterval;
    }

    public boolean isInactive() {
        return inactive;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the taller of thumb and line plus vertical padding. For example, a 24px thumb,
        // 4px line and 8px top and bottom padding give 40px. Width is taken from the spec size
        // whatever its mode.
        int minHeight = Math.max(thumbHeight, lineWidth);

        minHeight += padding[0] + padding[2];
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), minHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inactive) {
            ViewParent parent = getParent();

            switch (event.getAction()) {
                // Returning true is what makes the view receive the MOVE and UP events that
                // follow.
                case MotionEvent.ACTION_DOWN:
                    if (listener != null)
                        listener.onStartTracking();

                    // Keeps a scrolling parent from taking over the gesture while the thumb is
                    // dragged.
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);

                    touchStart = System.currentTimeMillis();
                    tracking = true;

                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    tracking = false;
                    if (listener != null) {
                        // Sends the value at once when the touch ends before any timed report has
                        // run. The runnable sets touchStart to -1 once it fires, which blocks a
                        // duplicate report here.
                        if (autoFireInterval >= 0 && touchStart > 0 && (System.currentTimeMillis() - touchStart) < autoFireInterval) {
                            listener.onValueUpdate(currentValue * (endTemperature - startTemperature) + startTemperature);
                        }
                        listener.onStopTracking();
                    }

                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(false);

                    invalidate();
                    return false;

                case MotionEvent.ACTION_MOVE:
                    // A position change only redraws and reports; it does not change touchStart.
                    float oldValue = currentValue;

                    currentValue = calculateValue(event.getX());
                    invalidate();

                    if (listener != null) {
                        if (autoFireInterval < 0) {
                            // Changes of 0.001 or less (about 4.5K with the default range) are not
                            // reported.
                            if (Math.abs(currentValue - oldValue) > .001)
                                listener.onValueUpdate(currentValue * (endTemperature - startTemperature) + startTemperature);
                        } else {
                            // Starting is a no-op while the runnable is already scheduled, so
                            // repeated MOVE events do not stack posts.
                            autoFireRunner.start();
                        }
                    }

                    return true;

                default:
                    // Any other action falls through to View's default handling.
                    setFilterTouchesWhenObscured(false);
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Calculates x position of the thumb center on the slider
     *
     * @param position slider value in range of (0, 1)
     * @param width    slider width
     * @param size     thumb size
     * @return x-axis thumb position
     */
    private float getThumbCenterX(float position, float width, int size) {
        // Maps 0 to the track start and 1 to its end, inset by half a thumb as in calculateValue.
        // For example, width 300, a 24px thumb and 10px padding on each side map 0.5 to 150.
        float value;
        float availableWidth;

        availableWidth = width - padding[1] - padding[3] - size;

        value = position * availableWidth + size / 2 + padding[3];

        return value;
    }

    /**
     * Calculates value of the slider. Value is expected to be in range of 0 to 1.
     *
     * @param x tapped position in x-axis
     * @return value of the slider, 0=left, 1=right
     */
    private float calculateValue(float x) {
        float usableWidth;
        float width = getWidth();

        // Touches before the track start clamp to 0 and touches past its end clamp to 1, so the
        // result stays within 0..1.
        if (x < (thumbWidth / 2 + padding[3]))
            return 0f;

        if (x > (width - thumbWidth / 2 - padding[1]))
            return 1f;

        // The track is inset by half a thumb on each side. thumbWidth / 2 is integer division, so
        // an odd width loses half a pixel.
        usableWidth = width - thumbWidth - padding[1] - padding[3];

        // For example, width 300, a 24px thumb and no padding give (150 - 12) / 276 = 0.5.
        return (x - thumbWidth / 2 - padding[3]) / usableWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();

        if (inactive) {
            drawInactiveSlider(canvas, width, height);
            drawInactiveThumb(canvas, width, height);
        } else {
            drawSlider(canvas, width, height);
            drawThumb(canvas, width, height);
        }
    }

    /**
     * Draws the slider
     *
     * @param canvas canvas to draw on
     * @param width  view width
     * @param height view height
     */
    private void drawSlider(Canvas canvas, float width, float height) {
        LinearGradient gradient;
        int[] colors = new int[2];
        float availableHeight = height - padding[0] - padding[2];

        // The track is centered in the padded height and inset by half a thumb width, matching the
        // range used by calculateValue.
        rect.left = thumbWidth / 2 + padding[3];
        rect.top = availableHeight / 2 - lineWidth / 2 + padding[0];
        rect.right = width - thumbWidth / 2 - padding[1];
        rect.bottom = rect.top + lineWidth;

        // The gradient runs from the color of the start temperature to the color of the end
        // temperature. It is rebuilt on every draw from the current range.
        colors[0] = KelvinToRgbConverter.kelvinToRGB(startTemperature);
        colors[1] = KelvinToRgbConverter.kelvinToRGB(endTemperature);

        gradient = new LinearGradient(0, height / 2, width, height, colors, null, Shader.TileMode.CLAMP);
        paint.setShader(gradient);

        canvas.drawRect(rect, paint);
    }

    private void drawInactiveSlider(Canvas canvas, float width, float height) {
        float availableHeight = height - padding[0] - padding[2];

        rect.left = thumbWidth / 2 + padding[3];
        rect.top = availableHeight / 2 - lineWidth / 2 + padding[0];
        rect.right = width - thumbWidth / 2 - padding[1];
        rect.bottom = rect.top + lineWidth;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inactiveColor);

        canvas.drawRect(rect, paint);
    }

    private void drawInactiveThumb(Canvas canvas, float width, float height) {
        float availableHeight = height - padding[0] - padding[2];

        rect.left = getThumbCenterX(currentValue, width, thumbWidth) - thumbWidth / 2;
        rect.top = availableHeight / 2 - thumbHeight / 2 + padding[0];
        rect.right = rect.left + thumbWidth;
        rect.bottom = rect.top + thumbHeight;

        paint.setShader(null);
        paint.setColor(inactiveColor);

        switch (thumbStyle) {
            case OVAL:
                canvas.drawOval(rect, paint);
                break;
            case RECT:
                canvas.drawRect(rect, paint);
                break;
            // ROUND_RECT falls into the default branch here.
            default:
                canvas.drawRoundRect(rect, thumbCornerRadius, thumbCornerRadius, paint);
        }
    }

    private void drawThumb(Canvas canvas, float width, float height) {
        float availableHeight = height - padding[0] - padding[2];

        rect.left = getThumbCenterX(currentValue, width, thumbWidth) - thumbWidth / 2;
        rect.top = availableHeight / 2 - thumbHeight / 2 + padding[0];
        rect.right = rect.left + thumbWidth;
        rect.bottom = rect.top + thumbHeight;

        // paint is shared by all draw methods, so the gradient shader left by drawSlider must be
        // cleared before the flat thumb color applies.
        paint.setShader(null);
        paint.setColor(thumbColor);

        switch (thumbStyle) {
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

    public void inactivate() {
        // While inactive, touches go straight to View's default handling and everything is drawn
        // in inactiveColor.
        inactive = true;
        invalidate();
    }

    public void activate() {
        inactive = false;
        invalidate();
    }

    public void setThumbPosition(int value) {
        // Converts Kelvin to the 0..1 slider position. For example, 4250 gives 0.5 with the
        // default range, and 7000 is clamped to 1.
        currentValue = (float) ((value - startTemperature) * 1.0 / (endTemperature - startTemperature));

        if (currentValue > 1f)
            currentValue = 1;

        if (currentValue < 0f)
            currentValue = 0;

        logger.debug("S temp: %d - value on slider %f", value, currentValue);

        invalidate();
    }

    /**
     * Listener for color temperature slider used to notify
     * about value changes and other things
     */
    public interface ValueListener {
        /**
         * Called with the temperature selected on the slider when it is reported
         *
         * @param value temperature selected on the slider
         */
        void onValueUpdate(float value);

        /**
         * When user starts tracking value of the slider, this method is called
         */
        void onStartTracking();

        /**
         * When user stops tracking value of the slider, this method is called
         */
        void onStopTracking();
    }

    /**
     * Repeats value reports every autoFireInterval milliseconds on the view's message queue.
     */
    private class AutoFireRunnable implements Runnable {
        private boolean running = false;

        void start() {
            if (running)
                return;

            running = true;
            postDelayed(this, autoFireInterval);
        }

        @Override
        public void run() {
            if (listener != null)
                listener.onValueUpdate(currentValue * (endTemperature - startTemperature) + startTemperature);

            // Marks that a timed report has been sent, so ACTION_UP does not send the same value
            // again.
            touchStart = -1;

            // Keeps rescheduling while the touch lasts. The post pending when it ends reports the
            // final value once and stops; only then can start() post again.
            if (tracking) {
                postDelayed(this, autoFireInterval);
            } else {
                running = false;
            }
        }
    }
}
