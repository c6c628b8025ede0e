/*
 * Reserves a 50-pixel gap above the first grid row and above the row that begins at the adapter's
 * recent offset, then draws white "favorites" and "recent" labels into those gaps. getItemOffsets
 * creates the space during layout, and onDrawOver later paints each label with its baseline at the
 * top edge of that section's first laid-out item, so the text sits inside the gap. Both methods
 * check the adapter's drag mode, and while it is on, the recent section gets neither a gap nor a
 * label. Text size and left margin are converted from sp and dp to pixels once, in the
 * constructor.
 */
package com.fenmetro.huepower.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.adapters.ColorButtonAdapter;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int TEXT_SIZE_SP = 16;
    private static final int TEXT_LEFT_MARGIN_DP = 10;
    private final ColorButtonAdapter adapter;
    private final Paint textPaint;
    private final String favoriteColorsText;
    private final String recentColorsText;
    private final float textLeftMargin;


    public SimpleDividerItemDecoration(Context context, ColorButtonAdapter adapter) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, displayMetrics);
        this.adapter = adapter;
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextSize(textSize);
        this.favoriteColorsText = context.getResources().getString(R.string.favorites);
        this.recentColorsText = context.getResources().getString(R.string.recent);
        this.textLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_LEFT_MARGIN_DP, displayMetrics);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int pos = parent.getChildAdapterPosition(view);
        // Any position below the column count lies in the first row. With 4 columns, positions 0
        // to 3 get the gap.
        if (pos < adapter.getColumnCount()) {
            // This gap is in raw pixels, whereas the text size and margin are density-scaled.
            outRect.top = 50;
            return;
        }
        if (adapter.isDragMode()) {
            return;
        }
        int recentOffset = adapter.getRecentOffset();
        // This covers the column-count positions starting at the recent offset. With offset 7 and
        // 4 columns, positions 7 to 10 get the gap.
        if (pos >= recentOffset && pos < recentOffset + adapter.getColumnCount()) {
            outRect.top = 50;
        }

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        // The label is drawn only while position 0 is on screen, so its view holder lookup finds a
        // laid-out child.
        if (layoutManager.findFirstVisibleItemPosition() == 0) {
            final View childAt = parent.findViewHolderForAdapterPosition(0).itemView;
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) childAt.getLayoutParams();
            // drawText takes a baseline y, so using the child's top minus its margin puts the
            // label in the gap above the child.
            float top = (float) childAt.getTop() - lp.topMargin;
            c.drawText(favoriteColorsText, textLeftMargin, top, textPaint);
        }

        final int recentOffset = adapter.getRecentOffset();
        // The offset must fall within the visible range so that a view holder exists for it. Drag
        // mode is checked here as well, matching getItemOffsets, so no label is drawn over the
        // missing gap.
        if (!adapter.isDragMode() && recentOffset >= layoutManager.findFirstVisibleItemPosition() &&
                recentOffset <= layoutManager.findLastVisibleItemPosition()) {
            final View childAt = parent.findViewHolderForAdapterPosition(recentOffset).itemView;
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) childAt.getLayoutParams();
            float top = (float) childAt.getTop() - lp.topMargin;
            c.drawText(recentColorsText, textLeftMargin, top, textPaint);
        }
    }
}
