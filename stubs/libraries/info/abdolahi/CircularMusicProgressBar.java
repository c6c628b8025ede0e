// Stand-in for the CircularMusicProgressBar library view: a ring filled to a percentage, with only
// the member SleepFragment, BridgeSearchActivity and AutomaticSearchActivity call (setValue);
// not the real library.
package info.abdolahi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * This stub draws only a ring, with no image inside. The library's view is an ImageView framed by
 * the progress border, and its setValue animates toward the new value rather than jumping there.
 */
public class CircularMusicProgressBar extends View {

	private final Paint trackPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint progressPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final RectF ring = new RectF();
	private float value;

	public CircularMusicProgressBar( Context context, AttributeSet attrs ) {
		super( context, attrs );
		float strokeWidth = 4 * getResources().getDisplayMetrics().density;
		TypedValue accent = new TypedValue();
		boolean hasAccent = context.getTheme().resolveAttribute( android.R.attr.colorAccent, accent, true );
		trackPaint.setStyle( Paint.Style.STROKE );
		trackPaint.setStrokeWidth( strokeWidth );
		trackPaint.setColor( 0x33FFFFFF );
		progressPaint.setStyle( Paint.Style.STROKE );
		progressPaint.setStrokeWidth( strokeWidth );
		progressPaint.setStrokeCap( Paint.Cap.ROUND );
		progressPaint.setColor( hasAccent ? accent.data : Color.WHITE );
	}

	/** value is a percentage, 0 to 100; the ring fills clockwise from the top. */
	public void setValue( float value ) {
		this.value = Math.max( 0f, Math.min( value, 100f ) );
		invalidate();
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		float inset = progressPaint.getStrokeWidth() / 2;
		float size = Math.min( getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom() );
		float left = getPaddingLeft() + ( getWidth() - getPaddingLeft() - getPaddingRight() - size ) / 2;
		float top = getPaddingTop() + ( getHeight() - getPaddingTop() - getPaddingBottom() - size ) / 2;
		ring.set( left + inset, top + inset, left + size - inset, top + size - inset );
		canvas.drawOval( ring, trackPaint );
		canvas.drawArc( ring, -90f, value * 3.6f, false, progressPaint );
	}
}
