/*
 * Configures RecyclerView drag and drop through ItemTouchHelper: items may move in all four
 * directions but never swipe. Each move the helper detects is passed on as source and target
 * adapter positions to the ItemTouchHelperAdapter given at construction. With long-press dragging
 * off, a drag starts only when the helper's startDrag is called.
 */
package com.fenmetro.huepower.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.fenmetro.huesdk.utils.Logger;

/**
 * An implementation of {@link android.support.v7.widget.helper.ItemTouchHelper.Callback} to enable
 * drag & drop. Swiping and long-press dragging are disabled.
 */
public class ColorButtonItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final Logger logger = Logger.create(ColorButtonItemTouchHelperCallback.class);

    /**
     * Called once per move the helper detects, so one long drag can produce several calls as the
     * item passes other items.
     */
    public interface ItemTouchHelperAdapter {
        void onItemMove(int fromPosition, int toPosition);
    }

    /**
     * Simple implementation of the {@link android.support.v7.widget.helper.ItemTouchHelper.Callback}
     * interface that has enabled dragging of items in a
     * {@link android.support.v7.widget.RecyclerView}.
     *
     * @param adapter The {@link RecyclerView}'s Adapter.
     */
    public ColorButtonItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    private final ItemTouchHelperAdapter adapter;

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // UP and DOWN together with START and END allow movement in grids as well as lists; a
        // swipe flag of 0 leaves no swipe direction.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        logger.debug("onItemMove from: %d to %d", source.getAdapterPosition(), target.getAdapterPosition());
        // A null adapter is tolerated, but the move is then only logged.
        if (adapter == null) {
            logger.debug("onItemMove adapter is null");
        } else {
            logger.debug("onItemMove adapter not null");
            adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }
        // Returning true tells ItemTouchHelper that the move happened, even when no adapter
        // received it.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Noop
    }
}
