package com.fenmetro.huepower.interfaces.widget;

import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;

/**
 * The specific content (Light, group, snapshot) selected
 *
 */
public interface WidgetContentListener {

	/**
	 * Selected a light (light object)
	 *
	 * @param lightData light data selected
	 */

	void onLightSelected(LightData lightData);

	/**
	 * Selected a group (group object)
	 *
	 * @param group group data selected
	 */

	void onGroupSelected(BaseGroup group);

	/**
	 * Selected a snapshot (snapshot object)
	 *
	 * @param snapshotData snapshot data selected
	 */

	void onSnapshotSelected(SnapshotData snapshotData);

}
