package com.fenmetro.huepower.interfaces;

import android.support.v7.widget.RecyclerView;

import com.fenmetro.huepower.adapters.SnapshotsAdapter;
import com.fenmetro.huepower.fragments.toplevel.SnapshotsFragment;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;

/**
 * The actions that can be taken on a snapshot
 *
 */

public interface SnapshotActionListener {

	/**
	 * (When the user long clicks) Open the snapshot options dialog
	 * @param adapter adapter that called the method
	 * @param snapshotData snapshot to open options dialog for
	 * @param position position of the snapshot
	 */

	void onItemLongClick(SnapshotsAdapter adapter, SnapshotData snapshotData, int position);

	/**
	 * (When the user clicks on the item) Open the snapshot detail dialog
	 * @param snapshotData snapshot to display details for
	 */

	void onItemClick(SnapshotData snapshotData);

	/**
	 * Start a drag of the snapshot to change it's placement
	 *
	 * @param viewHolder the view holder to display the draggable item on top of
	 * @param fragment the fragment (snapshots fragment) that initiated the drag
	 */
	void onStartDrag(RecyclerView.ViewHolder viewHolder, SnapshotsFragment fragment);

	/**
	 * Recall the saved state of the lights in the snapshot
	 *
	 * @param snapshotData snapshot to recall
	 */

	void onRecall(SnapshotData snapshotData);

	/**
	 * Toggle the lights (turn all lights on or off)
	 * This ignores the snapshot light states and turns the state of all associated lights for the selected snapshot on/off
	 *
	 * @param snapshotData snapshot to toggle all lights for
	 * @param turnedOn self explanatory
	 */

	void onToggleSnapshot(SnapshotData snapshotData, boolean turnedOn);

	/**
	 * Changes the brightness of all associated lights to the selected snapshot
	 *
	 * @param snapshotData snapshot to change lights of
	 * @param fraction the value to set the lights to
	 */

	void changeSnapshotLightsBrightness(SnapshotData snapshotData, float fraction);

}
