package com.fenmetro.huepower.services;

import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.annotation.RequiresApi;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Logger;

/**
 * Tile service for toggling (on/off) all lights in the HUE bridge from a notification (under the brightness and other controls)
 *
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class AllLightsTileService extends TileService {

	private static final Logger logger = Logger.create(AllLightsTileService.class);

	private HueSDK hueSDK;

	private final CacheUpdateListener listener = new CacheUpdateListener() {
		@Override
		public void onCacheUpdated() {
			updateTile();
		}
	};

	private void updateTile() {
		Tile tile = getQsTile();
		// getQsTile returns null while the tile isn't bound, but the cache listener can still fire
		// then, so the update is skipped.
		if(tile == null) {
			return;
		}

		// Having no active bridge wins over the light state; the all-lights group is only read
		// once a bridge is active.
		boolean connected = hueSDK.getCacheManager().getActiveBridges().size() > 0;

		if (!connected) {
			logger.debug("Not connected to any bridge");
			tile.setState(Tile.STATE_UNAVAILABLE);
			tile.setLabel(getString(R.string.qs_tile_unavailable));
		}
		else if (hueSDK.getCacheManager().getAllLightsGroup().isTurnedOn()) {
			logger.debug("Light(s) are turned on");
			tile.setState(Tile.STATE_ACTIVE);
			tile.setLabel(getString(R.string.qs_tile_active));
		}
		else {
			logger.debug("Lights are off");
			tile.setState(Tile.STATE_INACTIVE);
			tile.setLabel(getString(R.string.qs_tile_inactive));
		}

		tile.updateTile();
	}

	/**
	 * Called when the user starts using the tile service (swipes down from top of the screen to expand the notification menu)
	 */

	@Override
	public void onStartListening() {
		super.onStartListening();
		logger.debug("onStartListening");

		hueSDK = HUEApplication.getInstance().getSdk();

		updateTile();

		// Added after the first update so the tile shows the current state at once instead of
		// waiting for a cache change.
		hueSDK.addCacheUpdateListener(listener);
	}

	/**
	 * Called when the notification menu is collapsed and the tile is no longer visible
	 */

	@Override
	public void onStopListening() {
		super.onStopListening();
		logger.debug("onStopListening");

		if (hueSDK != null) {
			hueSDK.removeCacheUpdateListener(listener);
		}
	}

	/**
	 * Called when the user clicks on the tile service item (swipes down from the top of the screen to expand the notification menu and clicks on the tile)
	 */

	@Override
	public void onClick() {
		super.onClick();

		BaseGroup allLightsGroup = hueSDK.getCacheManager().getAllLightsGroup();

		// If even one light is on, the click turns everything off; lights are turned on only when
		// none are on.
		if (allLightsGroup.isAnyOn()) {

			StateCommandData.build(hueSDK).setTurnedOn(false).executeForGroup(allLightsGroup);

		} else {

			// Determine the lowest brightness among reachable lights
			short currentBrightness = 255;
			// Starts at 255, so any reachable light can lower it; with no reachable lights it
			// stays 255 and the plain turn-on branch runs.
			for (LightData lightData : allLightsGroup.getLights()) {
				if (lightData.isReachable() && lightData.getBrightness() < currentBrightness) {
					currentBrightness = lightData.getBrightness();
				}
			}

			// One reachable light below 3 is enough to set the whole group to 25%, brighter lights
			// included.
			if (currentBrightness < 3)  {
				// Reachable lights are set to (almost) zero brightness so we set them to 25%
				StateCommandData.build(hueSDK)
					.setBrightness(0.25f)
					.setTurnedOnIfRequired(true)
					.executeForGroup(allLightsGroup);
			} else {
				// Reachable lights are turned off so we turn them on
				StateCommandData.build(hueSDK).setTurnedOn(true).executeForGroup(allLightsGroup);
			}

		}
	}
}
