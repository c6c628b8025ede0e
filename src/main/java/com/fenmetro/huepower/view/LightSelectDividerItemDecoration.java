/*
 * Draws section headings and a divider into a vertical RecyclerView that lists selected lights
 * first and the remaining lights after them. getItemOffsets reads the section boundaries and
 * counts from the adapter each time it runs and stores them in fields. onDraw then reads those
 * fields, so drawing relies on RecyclerView having asked for item offsets during layout before it
 * draws. The extra top offset given to the first item and to the first unselected item leaves room
 * above them for the white heading text that onDraw paints.
 */
package com.fenmetro.huepower.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.adapters.LightSelectorAdapter;

/**
 * This {@link RecyclerView.ItemDecoration} renders two sections:
 * 1. selected lights - this is only rendered, when there are selected lights
 * 2. remaining lights - this is only rendered, when there are unselected lights
 */
public class LightSelectDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private Paint paint;
    private Context context;
    private LightSelectorAdapter adapter;
    /**
     * Adapter position of the item above which the divider between the two sections is drawn.
     */
    private int selectedLightsEnds;
    /**
     * Adapter position of the first unselected light, which is the item count minus the unselected
     * count; for example, 8 items with 3 unselected gives 5.
     */
    private int unselectedLightsStart;
    private int selectedLightsCount;
    private int unselectedLightsCount;
    private int type;

    public LightSelectDividerItemDecoration(Context context, LightSelectorAdapter adapter, int type) {
        this.context = context;
        this.adapter = adapter;
        this.divider = this.context.getResources().getDrawable(R.drawable.divider_line);
        this.type = type;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextSize(Helpers.calculatePadding(context, 16));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // This runs again for each laid-out child, so onDraw sees the counts from the latest
        // layout pass.
        unselectedLightsStart = adapter.getItemCount() - adapter.getUnselectedLightsCount();
        selectedLightsEnds = adapter.getSelectedLightsEnd();
        selectedLightsCount = adapter.getSelectedLightsCount();
        unselectedLightsCount = adapter.getUnselectedLightsCount();

        // Only these two positions get the extra space, so a heading fits over the start of each
        // section. When no lights are selected, both checks name position 0.
        if (parent.getChildAdapterPosition(view) == 0 || parent.getChildAdapterPosition(view) == unselectedLightsStart) {
            outRect.top = Helpers.calculatePadding(context, 50);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        // The cast requires a LinearLayoutManager or a subclass of it; any other layout manager
        // throws ClassCastException here.
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // find first visible to check if first item in recycler view is still visible
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int leftPadding = Helpers.calculatePadding(context, 8);

        // if there are selected lights
        if(selectedLightsCount != 0) {
            // render title of selected lights
            if(firstVisibleItemPosition <= 0) {
                // drawText takes a baseline, so the heading sits 39 pixels above the top of the
                // first attached child, inside the offset added in getItemOffsets.
                View firstView = parent.getChildAt(0);
                int top = firstView.getTop() - 39;
                canvas.drawText(context.getResources().getString(R.string.selected_lights), leftPadding, top, paint);
            }

            // render divider between selected and available lights
            if (layoutManager.findLastVisibleItemPosition() >= selectedLightsEnds) {
                // find position of selected lights end
                View childView = layoutManager.findViewByPosition(selectedLightsEnds);

                // findViewByPosition returns null when that position has no attached view, and
                // then no divider is drawn.
                if(childView != null) {
                    // The divider is drawn 120 pixels above the top of the item at
                    // selectedLightsEnds, spans the full width and is as tall as the drawable's
                    // intrinsic height.
                    int top = childView.getTop() - 120;
                    int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(0, top, parent.getWidth(), bottom);
                    divider.draw(canvas);
                }
            }
        }

        // render next section title - based on type
        if(unselectedLightsCount != 0) {
            // draw text above available lights
            View childView = parent.getChildAt(unselectedLightsStart - firstVisibleItemPosition);
            // The child index is the adapter position minus the first visible position; for
            // example, a first unselected item at 5 with 2 first visible gives child 3. getChildAt
            // returns null for an index outside the attached children, so the heading is skipped
            // when that item is off screen.
            if(childView != null) {
                int top = childView.getTop() - 39;
                canvas.drawText(getText(type), leftPadding, top, paint);
            }
        }
    }

    /**
     * Maps the type given to the constructor to a heading string: 1, 2 and 3 each choose their own
     * string, and any other value falls back to the generic select string.
     */
    private String getText(int type) {
        switch (type) {
            case 1:
                return context.getResources().getString(R.string.select_lights_group);
            case 2:
                return context.getResources().getString(R.string.select_lights);
            case 3:
                return context.getResources().getString(R.string.select_sleep);
            default:
                return context.getResources().getString(R.string.select);
        }
    }
}
