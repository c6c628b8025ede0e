package com.fenmetro.huepower.interfaces;

import android.support.v7.widget.RecyclerView;

import com.fenmetro.huepower.adapters.ColorButtonAdapter;
import com.fenmetro.huesdk.utils.colors.ColorType;

/**
 * The actions that can be performed in an adapter of colors
 *
 */

public interface ColorListener {

	/**
	 * Open the add colors dialog to allow for selection of the color to add
	 */

	void onAddColor();

	/**
	 * Display options for the color. (Options being: Edit, Delete...)
	 * @param colorType colortype to display options for
	 * @param adapter which adapter called the method
	 * @param position position of the color
	 */

	void onColorOptions(ColorType colorType, ColorButtonAdapter adapter, int position);

	/**
	 * For managing the colors history (Added Green to the list -> Move green to top also in main colors list/favorites)
	 * @param colorType colortype that changed
	 */

	void onRecentChanged(ColorType colorType);

	/**
	 * Start a drag of the color item (allowing it to be dropped in a new location)
	 * @param viewHolder the viewholder to display the dialog on top of
	 */

	void onStartDrag(RecyclerView.ViewHolder viewHolder);

	/**
	 * Add a certain color to favorites
	 * @param colorType colortype to add
	 */

	void addColorToFavorites(ColorType colorType);

}
