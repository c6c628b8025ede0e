/*
 * Configures an ItemTouchHelper so that list rows can be dragged up and down but never swiped. It
 * passes the source and target adapter positions of each drag step to the supplied adapter.
 * Because long-press dragging is off, a drag begins only when the caller starts one on the
 * ItemTouchHelper.
 */
package com.fenmetro.huepower.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.fenmetro.huesdk.utils.Logger;

public class ListItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;
    private final Logger logger = Logger.create(ListItemTouchHelperCallback.class);

    public ListItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        super();

        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        logger.debug("onItemMove from: %d to %d", source.getAdapterPosition(), target.getAdapterPosition());

        if(adapter == null) {
            logger.debug("onItemMove adapter is null");
        } else {
            logger.debug("onItemMove adapter not null");
            // Both positions are read from the view holders before anything moves. onMove returns
            // true even when the adapter is null, so the helper treats the move as done either
            // way.
            adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * The callback never reorders data itself; the implementer does so in onItemMove.
     */
    public interface ItemTouchHelperAdapter {
        void onItemMove(int fromPosition, int toPosition);
    }
}
