package com.fenmetro.huepower.interfaces.groups;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenmetro.huepower.adapters.GroupsAdapter;
import com.fenmetro.huepower.fragments.toplevel.GroupsFragment;
import com.fenmetro.huesdk.data.group.BaseGroup;

/**
 * The actions that can be performed on a group in a group adapter
 *
 */
public interface GroupActionListener {

	/**
	 * Start a group drag (This allows for rearranging of the groups)
	 * @param viewHolder the view holder to display the draggable item on top of
	 * @param groupsFragment the groups fragment object
	 */

	void onStartDrag(RecyclerView.ViewHolder viewHolder, GroupsFragment groupsFragment);

	/**
	 * Click on the group
	 * @param baseGroup group to click on
	 * @param view view to open group details dialog on top of
	 */

	void onItemClick(BaseGroup baseGroup, View view);

	/**
	 * Long click on the group to open options (edit, preview and delete)
	 * @param adapter adapter which called this method
	 * @param baseGroup group to click on
	 * @param position position of the group
	 */

	void onItemLongClick(GroupsAdapter adapter, BaseGroup baseGroup, int position);

	/**
	 * Change the group from on to off (or vice versa)
	 * @param baseGroup group to toggle
	 */

	void onToggleGroup(BaseGroup baseGroup);

	/**
	 * Change the group brightness
	 * @param group group to change brightness of
	 * @param fraction brightness value to set
	 * @param execute execute the changes
	 * @param applyToSdk apply the changes to the lights
	 */

	void onGroupBrightnessChange(BaseGroup group, float fraction, boolean execute, boolean applyToSdk);

}
