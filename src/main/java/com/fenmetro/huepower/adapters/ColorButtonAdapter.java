/*
 * Lays out a four-column grid of color buttons: favorite colors first, then an add button, then
 * transparent empty cells that pad to a full row, then up to eight recent colors. An optional
 * ColorFilter hides colors from both lists, and every count and position comes from freshly
 * filtered copies, so adapter positions can differ from indexes in the stored lists. Taps select a
 * color and update the recents through the listeners, and long presses open options or add a
 * recent to the favorites. In drag mode only favorites are shown and can be reordered through
 * onItemMove. The mutating methods edit the lists in place and then send fine-grained change
 * notifications.
 */
package com.fenmetro.huepower.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.ColorFilter;
import com.fenmetro.huepower.interfaces.ColorListener;
import com.fenmetro.huepower.interfaces.ColorSelectedListener;
import com.fenmetro.huepower.utils.ColorButtonUtils;
import com.fenmetro.huepower.view.ColorButtonItemTouchHelperCallback;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.colors.ColorType;
import com.fenmetro.huesdk.utils.colors.KelvinToRgbConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class ColorButtonAdapter extends RecyclerView.Adapter<ColorButtonAdapter.ColorButtonViewHolder> implements ColorButtonItemTouchHelperCallback.ItemTouchHelperAdapter {

    private static final Logger logger = Logger.create(ColorButtonAdapter.class);

    /**
     * Grid width in cells; both the button size and the empty padding derive from it.
     */
    private static final int COLUMN_COUNT = 4;
    /**
     * Cap on recent colors, applied in the constructor and in addRecentColor.
     */
    private static final int MAX_RECENT_COUNT = 8;
    private static final int VIEW_TYPE_FAVORITE_COLOR = 0;
    private static final int VIEW_TYPE_ADD_COLOR = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_RECENT_COLOR = 3;

    private final ColorListener colorListener;
    private final ColorSelectedListener colorSelectedListener;
    private final List<ColorType> favoriteColors;
    private final List<ColorType> recentColors;
    private final Activity activity;
    private final String id;

    /**
     * Cached cell size in pixels; -1 means not yet measured.
     */
    private int buttonSize = -1;
    private boolean isDragMode;
    private boolean showKelvinText;
    /**
     * Null means no filtering; setColorFilter applies a new filter with a full refresh.
     */
    private ColorFilter colorFilter;

    public ColorButtonAdapter(Activity activity, List<ColorType> recentColors, List<ColorType> favoriteColors, String id,
                              ColorListener colorListener,
                              ColorSelectedListener colorSelectedListener) {
        this.activity = activity;
        // Trims the caller's recent list in place so that only its first eight entries remain;
        // e.g. a list of 10 entries loses its last two.
        ListIterator<ColorType> iter = recentColors.listIterator();
        int currentCount = 0;
        while (iter.hasNext()) {
            iter.next();
            if (currentCount >= MAX_RECENT_COUNT) {
                iter.remove();
            }
            currentCount++;
        }
        this.recentColors = recentColors;
        this.favoriteColors = favoriteColors;
        this.id = id;
        this.colorListener = colorListener;
        this.colorSelectedListener = colorSelectedListener;
    }

    /**
     * Static holder that reaches the adapter through an explicit reference for drag mode, Kelvin
     * text and the button size.
     */
    static class ColorButtonViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout container;
        private final ImageButton button;
        private final TextView buttonText;
        private final ColorButtonAdapter adapter;
        private final ColorListener colorListener;
        private final ColorSelectedListener colorSelectedListener;
        private final String id;
        private boolean containerSizeSet;


        ColorButtonViewHolder(View itemView, ColorButtonAdapter adapter) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.container);
            button = (ImageButton) itemView.findViewById(R.id.button);
            buttonText = (TextView) itemView.findViewById(R.id.buttonText);
            this.adapter = adapter;
            this.colorListener = adapter.colorListener;
            this.colorSelectedListener = adapter.colorSelectedListener;
            this.id = adapter.id;
            this.containerSizeSet = false;
        }


        void bindAsFavorite(final ColorType color) {
            bindAsColorButton(color);
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position is read at press time, so the options apply to the cell's
                    // current place in the grid.
                    colorListener.onColorOptions(color, adapter, getAdapterPosition());
                    return true;
                }
            });
        }

        /**
         * The background depends on drag mode, but in either mode a click asks the listener to add
         * a color.
         */
        void bindAsAdd() {
            buttonText.setText("");
            if (adapter.isDragMode) {
                ColorButtonUtils.setDeleteButtonBackground(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        colorListener.onAddColor();
                    }
                });
            } else {
                ColorButtonUtils.setAddButtonBackground(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        colorListener.onAddColor();
                    }
                });
            }
            setContainerSize();
        }

        /**
         * Padding cell: cleared text and a transparent background, sized like every other cell.
         */
        void bindAsEmpty() {
            buttonText.setText("");
            ColorButtonUtils.setButtonBackground(button, Color.TRANSPARENT);
            setContainerSize();
        }

        void bindAsRecent(final ColorType color) {
            bindAsColorButton(color);
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    colorListener.addColorToFavorites(color);
                    return true;
                }
            });
        }

        /**
         * Color-temperature values are converted to an RGB fill and may show a Kelvin label; other
         * values are used directly as the fill color.
         */
        private void bindAsColorButton(final ColorType color) {
            int backgroundColor;
            if (color.isColorTemperature()) {
                backgroundColor = KelvinToRgbConverter.kelvinToRGB(color.getValue());
                if (adapter.showKelvinText) {
                    String kelvinText = buttonText.getContext().getString(R.string.kelvin, color.getValue());
                    buttonText.setText(kelvinText);
                } else {
                    buttonText.setText("");
                }
            } else {
                backgroundColor = color.getValue();
                buttonText.setText("");
            }
            ColorButtonUtils.setButtonBackground(button, backgroundColor);
            setContainerSize();
            // A tap selects the color for this adapter's id, then reports the color so the recents
            // can be updated.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorSelectedListener.onSelectColor(id, color);
                    colorListener.onRecentChanged(color);
                }
            });
            // Touch-down starts a drag through the listener; returning false lets the same gesture
            // still reach the click and long-click handlers.
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        colorListener.onStartDrag(ColorButtonViewHolder.this);
                    }
                    return false;
                }
            });
        }

        private void setContainerSize() {
            // Sizing is done once per holder; each cell is a square of the cached button size.
            if (!containerSizeSet) {
                int buttonSize = adapter.getButtonSize();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
                container.setLayoutParams(params);
                // Stays false while the measured size is 0, so a later bind tries again.
                containerSizeSet = buttonSize > 0;
            }
        }
    }

    @Override
    public ColorButtonViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_color_button,parent,false);
        return new ColorButtonViewHolder(v,this);
    }

    @Override
    public void onBindViewHolder(ColorButtonViewHolder holder, int position) {
        // The view type and the color are both derived from the position; the color is null for
        // the add and empty cells.
        int viewType = getItemViewType(position);
        ColorType color = getColorForPosition(position);
        switch (viewType) {
            case VIEW_TYPE_FAVORITE_COLOR:
                holder.bindAsFavorite(color);
                break;
            case VIEW_TYPE_ADD_COLOR:
                holder.bindAsAdd();
                break;
            case VIEW_TYPE_RECENT_COLOR:
                holder.bindAsRecent(color);
                break;
            default: // VIEW_TYPE_EMPTY
                holder.bindAsEmpty();
        }
    }

    //overall item count, favorites + add button + empty buttons + recent buttons
    @Override
    public int getItemCount() {
        int favoritesCount = getFavoritesCount();
        // Drag mode shows only the favorites, so no add, empty or recent cells exist while
        // reordering.
        if(isDragMode) {
            return favoritesCount;
        }
        int emptyCount = getEmptyCount(favoritesCount);
        int recentCount = getRecentsCount();
        logger.debug("Favorites count: %d, empty count: %d, recent count: %d", favoritesCount, emptyCount, recentCount);
        // One cell for the add button; e.g. 5 favorites and 3 recents give 5 + 1 + 2 + 3 = 11
        // items.
        return favoritesCount + 1 + emptyCount + recentCount;
    }

    @Override
    public int getItemViewType(int position) {
        int favoritesCount = getFavoritesCount();
        if (position < favoritesCount) {
            //favorite colors first
            logger.debug("getViewType(%d): favorite", position);
            return VIEW_TYPE_FAVORITE_COLOR;
        } else if (position == favoritesCount) {
            //then the add favorites button
            logger.debug("getViewType(%d): add", position);
            return VIEW_TYPE_ADD_COLOR;
        } else {
            int emptyCount = getEmptyCount(favoritesCount);
            // With 5 favorites, positions 0-4 are favorites, 5 is add, 6-7 are empty and 8 onward
            // are recents.
            if (position <= favoritesCount + emptyCount) {
                //then blank/hidden buttons for alignment
                logger.debug("getViewType(%d): empty", position);
                return VIEW_TYPE_EMPTY;
            } else {
                //and finally the recent colors
                logger.debug("getViewType(%d): recent", position);
                return VIEW_TYPE_RECENT_COLOR;
            }
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift the items in between: moving 0 to 2 turns [a, b, c] into [b, c, a].
        // The positions are mapped to indexes in the unfiltered favoriteColors list.
        List<Integer> indexes = new ArrayList<>();
        // Maps filtered position to unfiltered index; e.g. with favorites [a, B, c, D] and a
        // filter keeping only B and D, indexes becomes [1, 3].
        for (int i = 0; i < favoriteColors.size(); i++) {
            if (colorFilter == null || colorFilter.isColorIncluded(favoriteColors.get(i))) {
                indexes.add(i);
            }
        }
        // Each step swaps neighbours in the filtered view, moving the dragged color one cell at a
        // time while hidden colors keep their indexes.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(favoriteColors, indexes.get(i), indexes.get(i + 1));
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(favoriteColors, indexes.get(i), indexes.get(i - 1));
            }
        }
        // Adapter positions equal filtered favorite positions here because favorites come first in
        // the grid.
        notifyItemMoved(fromPosition, toPosition);
    }

    public List<ColorType> getRecentColors() {
        // Read-only views of the live lists, so later edits made by this adapter show through.
        return Collections.unmodifiableList(recentColors);
    }

    public List<ColorType> getFavoriteColors() {
        return Collections.unmodifiableList(favoriteColors);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        // Compared by reference, so passing the same filter object again skips the refresh.
        if (this.colorFilter != colorFilter) {
            this.colorFilter = colorFilter;
            notifyDataSetChanged();
        }
    }

    public boolean isDragMode() {
        return isDragMode;
    }

    public void setDragMode(boolean dragMode) {
        // A full refresh is needed because the item count and the cell types change with the mode.
        if (this.isDragMode != dragMode) {
            isDragMode = dragMode;
            notifyDataSetChanged();
        }
    }

    public boolean isShowKelvinText() {
        return showKelvinText;
    }

    public void setShowKelvinText(boolean showKelvinText) {
        // No notification is sent, so labels change only when cells are next bound.
        this.showKelvinText = showKelvinText;
    }

    private int getButtonSize() {
        // Measured once from the display width; e.g. a 1080-pixel-wide display gives 270-pixel
        // cells.
        if (buttonSize < 0) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            buttonSize = displaySize.x / COLUMN_COUNT;
        }
        return buttonSize;
    }

    /**
     * Returns null for the add cell and the empty cells; favorite and recent positions are looked
     * up in the filtered lists.
     */
    public ColorType getColorForPosition(int position) {
        int favoritesCount = getFavoritesCount();
        if (position < favoritesCount) {
            //get favorite colors, first according to position
            ColorType color = getFilteredFavorites().get(position);
            return color;
        } else if (position == favoritesCount) {
            //add favorite botton is next
            return null;
        } else {
            int emptyCount = getEmptyCount(favoritesCount);
            if (position <= favoritesCount + emptyCount) {
                //then empty buttons
                return null;
            } else {
                //then recent colors
                //need to adjust position to lookup into recent colors list
                int adjustedPosition = position - this.getRecentOffset();
                // With 5 favorites the offset is 8, so position 9 maps to the second filtered
                // recent.
                ColorType color = getFilteredRecents().get(adjustedPosition);
                return color;
            }
        }
    }

    private int getEmptyCount(int favoritesCount) {
        // Pads favorites plus the add button to a full row: 0, 1, 2 or 3 favorites in the last row
        // give 3, 2, 1 or 0 empty cells.
        return 3 - (favoritesCount % COLUMN_COUNT);
    }

    public int getFavoritesCount() {
        return this.getFilteredFavorites().size();
    }


    public int getRecentsCount() {
        return getFilteredRecents().size();
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public int getRecentOffset() {
        // Adapter position of the first recent cell.
        int favoritesCount = getFavoritesCount();
        int emptyCount = getEmptyCount(favoritesCount);
        //plus one for add favorite button
        int offset = favoritesCount + 1 + emptyCount;
        return offset;
    }

    private List<ColorType> getFilteredFavorites() {
        // A new list is built on every call, so each count and lookup refilters the stored colors.
        List<ColorType> filteredColors = new ArrayList<>();
        if (colorFilter == null) {
            filteredColors.addAll(this.favoriteColors);
        } else {
            for (ColorType c : this.favoriteColors) {
                if (colorFilter.isColorIncluded(c)) {
                    filteredColors.add(c);
                }
            }
        }
        return filteredColors;
    }

    private List<ColorType> getFilteredRecents() {
        List<ColorType> filteredColors = new ArrayList<>();
        if (colorFilter == null) {
            filteredColors.addAll(this.recentColors);
        } else {
            for (ColorType c : this.recentColors) {
                if (colorFilter.isColorIncluded(c)) {
                    filteredColors.add(c);
                }
            }
        }
        return filteredColors;
    }

    public void addFavoriteColor(ColorType color) {
        favoriteColors.add(color);

        // Going from 3 to 4 favorites adds a row, so three empty cells appear at 4 to 6 and the
        // new color at 3; going from 1 to 2 only shifts the add cell, and the count stays the
        // same.
        int favoritesCount = this.getFavoritesCount();
        int emptyCount = getEmptyCount(favoritesCount);
        if (emptyCount == 3) {
            //add favorite button inserted in blank grid
            this.notifyItemRangeInserted(favoritesCount, 3);
        } else {
            //Add favorite button is replaced by inserted item
            this.notifyItemRemoved(favoritesCount);
        }
        this.notifyItemInserted(favoritesCount - 1);
    }

    public void editColor(int position, ColorType color) {
        // The filtered position is mapped back through indexOf, so when equal entries repeat, the
        // first match is replaced.
        ColorType oldColor = getFilteredFavorites().get(position);
        int positionInList = favoriteColors.indexOf(oldColor);
        favoriteColors.set(positionInList, color);
        this.notifyItemChanged(position);
    }

    public void deleteColor(int position) {
        // remove(Object) drops the first stored entry equal to the color shown at this position.
        favoriteColors.remove(getFilteredFavorites().get(position));

        int favoritesCount = this.getFavoritesCount();
        int emptyCount = getEmptyCount(favoritesCount);
        // Going from 4 to 3 favorites removes the padding row, so the grid shrinks by four cells;
        // going from 2 to 1 adds one empty cell and removes one favorite, leaving the count
        // unchanged.
        if (emptyCount == 0) {
            //the row of empty grid items after the add button is removed
            this.notifyItemRangeRemoved(favoritesCount + 1, 3);
        } else {
            //an empty grid item fills the freed slot
            this.notifyItemInserted(favoritesCount + 1);
        }
        this.notifyItemRemoved(position);
    }

    public void updateRecent(ColorType color) {
        // Membership is checked on the unfiltered list using equals.
        if (recentColors.contains(color)) {
            this.moveRecentToFront(color);
        } else {
            this.addRecentColor(color);
        }
    }

    private void moveRecentToFront(ColorType color) {
        // The old position is taken from the filtered recents before the list changes, and the
        // moved color lands at the first recent cell.
        int offset = getRecentOffset();
        int position = getFilteredRecents().indexOf(color);
        recentColors.remove(color);
        recentColors.add(0, color);
        this.notifyItemMoved(position + offset, offset);
    }

    private void addRecentColor(ColorType color) {
        recentColors.add(0, color);
        this.notifyItemInserted(this.getRecentOffset());
        // Keeps the cap of eight by dropping the oldest entry; the removal is reported at
        // getItemCount() computed after the drop, one past the new last position.
        if (recentColors.size() > MAX_RECENT_COUNT) {
            recentColors.remove(recentColors.size() - 1);
            this.notifyItemRemoved(this.getItemCount());
        }
    }
}
