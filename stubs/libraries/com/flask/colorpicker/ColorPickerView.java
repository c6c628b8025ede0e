// Stand-in for the colour picker library's ColorPickerView: a hue/saturation wheel with only the
// members SuperColorPickerActivity calls; not the real library.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hue runs around the wheel, saturation out from the white centre; brightness is always full.
 * Dragging moves the marker, lifting the finger reports the colour under it.
 */
public class ColorPickerView extends View {

	private final List<OnColorSelectedListener> listeners = new ArrayList<>();
	private final Paint huePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint whitePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint markerPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final float[] hsv = { 0f, 0f, 1f };
	private float centerX, centerY, radius, markerRadius;

	public ColorPickerView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		markerPaint.setStyle( Paint.Style.STROKE );
		markerPaint.setStrokeWidth( 3 * getResources().getDisplayMetrics().density );
		markerRadius = 10 * getResources().getDisplayMetrics().density;
	}

	public void addOnColorSelectedListener( OnColorSelectedListener listener ) {
		listeners.add( listener );
	}

	/** Moves the marker to color; listeners hear of it only when notifyListeners is true. */
	public void setInitialColor( int color, boolean notifyListeners ) {
		Color.colorToHSV( color, hsv );
		// This stub forces brightness to full, so a dark colour shows and is reported as its
		// bright hue; the library's picker keeps the colour's lightness for its lightness slider
		// instead of discarding it.
		hsv[2] = 1f;
		invalidate();
		if( notifyListeners )
			notifyListeners();
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		centerX = w / 2f;
		centerY = h / 2f;
		radius = Math.max( Math.min( w, h ) / 2f - markerRadius, 1f );
		int[] hues = new int[7];
		for( int i = 0; i < hues.length; i++ )
			hues[i] = Color.HSVToColor( new float[]{ i * 60f, 1f, 1f } );
		huePaint.setShader( new SweepGradient( centerX, centerY, hues, null ) );
		whitePaint.setShader( new RadialGradient( centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP ) );
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		canvas.drawCircle( centerX, centerY, radius, huePaint );
		canvas.drawCircle( centerX, centerY, radius, whitePaint );
		double angle = Math.toRadians( hsv[0] );
		float distance = hsv[1] * radius;
		markerPaint.setColor( hsv[1] < 0.5f ? Color.DKGRAY : Color.WHITE );
		canvas.drawCircle( centerX + ( float ) Math.cos( angle ) * distance,
				centerY + ( float ) Math.sin( angle ) * distance, markerRadius, markerPaint );
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		if( !isEnabled() )
			return false;
		float dx = event.getX() - centerX;
		float dy = event.getY() - centerY;
		float hue = ( float ) Math.toDegrees( Math.atan2( dy, dx ) );
		hsv[0] = hue < 0 ? hue + 360f : hue;
		hsv[1] = Math.min( ( float ) Math.hypot( dx, dy ) / radius, 1f );
		invalidate();
		if( event.getAction() == MotionEvent.ACTION_UP )
			notifyListeners();
		return true;
	}

	private void notifyListeners() {
		int color = Color.HSVToColor( hsv );
		for( OnColorSelectedListener listener : listeners )
			listener.onColorSelected( color );
	}
}
