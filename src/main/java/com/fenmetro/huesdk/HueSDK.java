package com.fenmetro.huesdk;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.fenmetro.huesdk.cache.CacheManager;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.command.ChangeBridgeConfigurationCommand;
import com.fenmetro.huesdk.command.groups.ChangeGroupLightsCommand;
import com.fenmetro.huesdk.command.groups.ChangeGroupNameCommand;
import com.fenmetro.huesdk.command.groups.CreateGroupCommand;
import com.fenmetro.huesdk.command.groups.DeleteGroupCommand;
import com.fenmetro.huesdk.command.lights.ChangeLightNameCommand;
import com.fenmetro.huesdk.command.lights.DeleteLightCommand;
import com.fenmetro.huesdk.command.lights.SearchForLightsCommand;
import com.fenmetro.huesdk.command.scenes.CreateMissingScenesCommand;
import com.fenmetro.huesdk.command.scenes.DeleteSnapshotCommand;
import com.fenmetro.huesdk.command.scenes.ModifySceneLightCommand;
import com.fenmetro.huesdk.command.scenes.ModifySnapshotMetadataCommand;
import com.fenmetro.huesdk.command.scenes.RecallSnapshotCommand;
import com.fenmetro.huesdk.command.schedules.CreateSleepTimerCommand;
import com.fenmetro.huesdk.command.schedules.DeleteScheduleCommand;
import com.fenmetro.huesdk.command.schedules.RecallScheduleCommand;
import com.fenmetro.huesdk.data.LightSearchData;
import com.fenmetro.huesdk.data.RegisterData;
import com.fenmetro.huesdk.data.RegisterResponse;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.bridge.BridgeConfigurationData;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeSearchResult;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.data.group.MultiBridgeGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.ScheduleBridgeConnectionData;
import com.fenmetro.huesdk.data.schedule.ScheduleBuilder;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.schedule.ScheduleLightData;
import com.fenmetro.huesdk.data.schedule.SleepTimer;
import com.fenmetro.huesdk.data.snapshot.SceneLightConfig;
import com.fenmetro.huesdk.data.snapshot.SceneRecallData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.jobs.BridgePingJob;
import com.fenmetro.huesdk.jobs.CacheRefreshJob;
import com.fenmetro.huesdk.jobs.HueJobCreator;
import com.fenmetro.huesdk.utils.BridgeCommunicationService;
import com.fenmetro.huesdk.utils.BridgeDiscoveryTools;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.MemCacheMissingException;
import com.fenmetro.huesdk.utils.RemoteLogger;
import com.fenmetro.huesdk.utils.Utils;
import com.fenmetro.huesdk.utils.colors.CIE1931Gamut;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;

public class HueSDK {

	/**
	 * The key under which the one local sleep timer is saved, loaded and removed.
	 */
	private static final Logger logger = Logger.create(HueSDK.class);
	private static final String SLEEP_TIMER_PREF = "sleep_timer_pref";

	/**
	 * Static and weak: each new HueSDK replaces it, and once the MemCache is collected every
	 * lookup throws MemCacheMissingException.
	 */
	private static WeakReference<MemCache> memCacheReference;
	private static RemoteLogger remoteLogger;
	private final String deviceType;
	private CacheManager cacheManager;
	// The one strong reference to this instance's MemCache, which the static weak one points to.
	private final MemCache memCache;

	public static MemCache getMemCache() throws MemCacheMissingException {
		// This throws rather than returning null, so most public methods below catch the exception
		// and quietly do nothing.
		MemCache memCache = memCacheReference.get();
		if (memCache == null) {
			throw new MemCacheMissingException();
		}
		return memCache;
	}

	public static void setRemoteLogger(RemoteLogger remoteLogger) {
		HueSDK.remoteLogger = remoteLogger;
	}

	/**
	 * logs an error to a remote location (e.g. Crashlytics). Note: {@link HueSDK#setRemoteLogger} needs to be called first.
	 * The input parameter format is the same as {@link java.util.Formatter}.
	 * @param msg the error message
	 * @param variables any variables to embed in the error message
	 */
	public static void logRemotely(String msg, Object... variables) {
		// Until setRemoteLogger is called, remote logging does nothing.
		if (remoteLogger != null) {
			remoteLogger.log(msg, variables);
		}
	}

	/**
	 * creates a new instance and loads the cached data.
	 *
	 * @param context    the context to create the instance with
	 * @param deviceType the type of device to register with the bridges.
	 */
	public HueSDK(Context context, String deviceType) {
		this.deviceType = deviceType;
		memCache = new MemCache(context);
		memCache.getJobManager().addJobCreator(new HueJobCreator());
		cacheManager = new CacheManager(memCache.getCache());
		// Every HueSDK instance shares this static reference, so the most recently constructed
		// instance decides which MemCache all callers see.
		memCacheReference = new WeakReference<>(memCache);
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	/**
	 * adds a listener to be notified of updates to the cache. Execution of the listener is done on the main thread.
	 * The listener will continue to receive events until it is removed or the {@link MemCache} gets garbage collected.
	 *
	 * @param cacheUpdateListener the listner that will be notified of cache updates
	 */
	public void addCacheUpdateListener(CacheUpdateListener cacheUpdateListener) {
		try {
			// If the MemCache is gone, the listener is dropped without any notice.
			getMemCache().getCacheUpdateListeners().add(cacheUpdateListener);
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * starts a {@link Observable} that searches for bridges waiting the given number of seconds before completing.
	 *
	 * @param timeOutSeconds how many seconds to wait
	 * @return the rx-java {@link Observable}
	 */
	public Observable<BridgeData> searchBridges(final int timeOutSeconds) {
		// Each discovered address is queried for its details. An exception while loading any one
		// bridge ends the whole search stream with an error.
		return BridgeDiscoveryTools.search(timeOutSeconds).flatMap(new Func1<BridgeSearchResult, Observable<BridgeData>>() {
			@Override
			public Observable<BridgeData> call(final BridgeSearchResult bridgeSearchResult) {
				return loadBridgeData(bridgeSearchResult.ipAddress).map(new Func1<BridgeData, BridgeData>() {
					@Override
					public BridgeData call(BridgeData bridgeData) {
						// The id reported by discovery overrides whatever the detail request set.
						// A null result is passed on so that the filter below can drop it.
						if (bridgeData != null) {
							bridgeData.setBridgeId(bridgeSearchResult.bridgeId);
						}
						return bridgeData;
					}
				});
			}
		}).filter(new Func1<BridgeData, Boolean>() {
			@Override
			public Boolean call(BridgeData bridgeData) {
				return bridgeData != null;
			}
		});
	}

	/**
	 * loads the bridge data from the given ip
	 *
	 * @param ip the ip address to load the {@link BridgeData} from
	 * @return the rx-java {@link Observable}
	 */
	public Observable<BridgeData> loadBridgeData(final String ip) {
		// Deferred: nothing is requested until subscription, and the request runs on the
		// subscribing thread unless a scheduler is given.
		return Observable.fromCallable(new Callable<BridgeData>() {
			@Override
			public BridgeData call() throws Exception {
				return BridgeDiscoveryTools.loadBridgeData(ip);
			}
		});
	}

	/**
	 * Tries one registration. successiveTry is true only for the first call from registerOnBridge;
	 * each retry passes false.
	 */
	private void registerOnBridgeInternal(final BridgeData bridgeData, final long maxDate, final boolean successiveTry, final OnRegisterOnBridgeListener onRegisterOnBridgeListener) {
		if (bridgeData == null) {
			return;
		}

		String ip = bridgeData.getIpAddress();
		// The bridge is reached over plain HTTP at its stored IP address.
		BridgeCommunicationService service = Utils.createRetrofitService(BridgeCommunicationService.class, "http://" + ip);

		service.registerOnBridge(new RegisterData(deviceType)).enqueue(new Callback<List<RegisterResponse>>() {
			@Override
			public void onResponse(Call<List<RegisterResponse>> call, Response<List<RegisterResponse>> response) {

				// An HTTP error ends registration at once, with no retry.
				if (!response.isSuccessful()) {
					if (onRegisterOnBridgeListener != null) {
						onRegisterOnBridgeListener.onError();
					}
					return;
				}

				RegisterResponse registerStatus = response.body().get(0);
				// A failed registration status leads to retries until maxDate, not to an error.
				if (registerStatus.isSuccess()) {
					handleSuccessfulBridgeConnect(bridgeData, registerStatus.getUsername(), onRegisterOnBridgeListener);
				} else {
					handleUnsuccessfulBridgeConnect(bridgeData, maxDate, successiveTry, onRegisterOnBridgeListener);
				}
			}

			@Override
			public void onFailure(Call<List<RegisterResponse>> call, Throwable t) {
				if (onRegisterOnBridgeListener != null) {
					onRegisterOnBridgeListener.onError();
				}
			}
		});
	}

	/**
	 * The listener receives the username before the bridge is saved to the cache.
	 */
	private void handleSuccessfulBridgeConnect(BridgeData bridgeData, String username, OnRegisterOnBridgeListener onRegisterOnBridgeListener) {
		MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			// If the MemCache is gone, neither the listener nor the cache hears of the success.
			return;
		}

		if (onRegisterOnBridgeListener != null) {
			onRegisterOnBridgeListener.onRegistered(username);
		}

		// The current Wi-Fi SSID is stored with the bridge, next to its new username.
		String ssid = Utils.getCurrentSSID(memCache.getContext());
		bridgeData.setUsername(username);
		bridgeData.setSSID(ssid);
		memCache.getCache().saveBridge(bridgeData);
	}

	/**
	 * This receives successiveTry as firstAttempt, so onAuthenticationRequired fires at most once,
	 * after the first failed attempt.
	 */
	private void handleUnsuccessfulBridgeConnect(final BridgeData bridgeData, final long maxDate, final boolean firstAttempt, final OnRegisterOnBridgeListener onRegisterOnBridgeListener) {
		if (firstAttempt && onRegisterOnBridgeListener != null) {
			onRegisterOnBridgeListener.onAuthenticationRequired();
		}
		// Retries come every 500 ms plus the request time, and only while before the deadline. For
		// example, a 30000 ms timeout gives at most about 60 further attempts.
		if (System.currentTimeMillis() < maxDate) {
			logger.debug("Rescheduling link button press check");
			// Handler() binds to the calling thread's Looper. On Android, Retrofit callbacks run
			// on the main thread, so the retry is posted there.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					registerOnBridgeInternal(bridgeData, maxDate, false, onRegisterOnBridgeListener);
				}
			}, 500);
		}
	}

	/**
	 * registers the app on the bridge. {@link OnRegisterOnBridgeListener} dictates what information is returned during this process.
	 *
	 * @param bridgeData            the {@link BridgeData} to register on
	 * @param timeOutMilliseconds   how long to wait for the linkbutton to be pressed (before giving up)
	 * @param onRegisterOnBridgeListener a listener to be notified of the progress of the registering
	 */
	public void registerOnBridge(final BridgeData bridgeData, long timeOutMilliseconds, final OnRegisterOnBridgeListener onRegisterOnBridgeListener) {
		// The relative timeout is turned into an absolute deadline once, so retries do not extend
		// it.
		registerOnBridgeInternal(bridgeData, System.currentTimeMillis() + timeOutMilliseconds, true, onRegisterOnBridgeListener);
	}

	/**
	 * changes the name of the given bridge
	 *
	 * @param bridgeId the unique id of the bridge to change the name for
	 * @param name     the new name
	 */
	public void changeBridgeName(String bridgeId, String name) {
		BridgeConfigurationData configurationChange = new BridgeConfigurationData.Builder().setName(name).build();
		try {
			MemCache memCache = getMemCache();
			ChangeBridgeConfigurationCommand change = new ChangeBridgeConfigurationCommand(bridgeId, memCache, configurationChange);
			memCache.runCommand(change);
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * sets the name of the light. Make sure you grab updated {@link LightData} objects from the cache afterwards.
	 *
	 * @param lightId the light id of the light you want to update
	 * @param newName the new name for the hue light
	 */
	public void setLightName(String lightId, final String newName) {
		try {
			MemCache memCache = getMemCache();
			ChangeLightNameCommand command = new ChangeLightNameCommand(memCache, lightId, newName);
			memCache.runCommand(command);
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * makes the light breath, either with a short or a long alert
	 *
	 * @param lightId    the id of the light to breath
	 * @param longBreath flag to indicate what breathing length is required
	 */
	public void breathLight(String lightId, boolean longBreath) {
		// These are Hue alert values: "select" gives a single breathe and "lselect" a longer one.
		StateCommandData.build(this).setAlert(longBreath ? "lselect" : "select")
				.executeForLights(lightId);
	}

	/**
	 * searches for new lights. The found lights are not returned here,
	 * wait for the cache to be updated using a listener.
	 *
	 * @param bridgeId the bridge id to search for the new lights
	 */
	public void searchForLights(String bridgeId) {
		LightSearchData lightSearchData = new LightSearchData();
		// No device ids are set here, unlike addLightByDeviceId, which lists them.
		lightSearchData.setDeviceIds(null);
		try {
			MemCache memCache = getMemCache();
			SearchForLightsCommand command = new SearchForLightsCommand(bridgeId, memCache, lightSearchData);
			memCache.runCommand(command);
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * add search for new lights based on their device id. Complete list of lights will NOT be returned
	 * waiting for the cache to be updated using a listener.
	 *
	 * @param bridgeId  the bridge id to search for the new lights
	 * @param deviceIds the device ids to search for
	 */
	public void addLightByDeviceId(String bridgeId, String... deviceIds) {
		LightSearchData lightSearchData = new LightSearchData();
		for (String deviceId : deviceIds) {
			lightSearchData.addDeviceId(deviceId);
		}
		try {
			MemCache memCache = getMemCache();
			SearchForLightsCommand command = new SearchForLightsCommand(bridgeId, memCache, lightSearchData);
			memCache.runCommand(command);
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * deletes the light from the bridge.
	 *
	 * @param lightId the unique light id of the light to fully remove from the hue installation.
	 */
	public void deleteLight(String lightId)  {
		try {
			getMemCache().runCommand(new DeleteLightCommand(lightId, getMemCache()));
		} catch (Exception ignored) {
		}
	}

	/**
	 * reverts the light to the default state.
	 * @param lightData the light to revert back to it's default brightness/color
	 */
	@SuppressWarnings("WeakerAccess")
	public void setLightToDefault(LightData lightData) {
		// Colour-temperature-only models get a temperature instead of RGB white. Brightness 1f is
		// the top of the 0 to 1 scale used here.
		if (CIE1931Gamut.isColorTemperatureModel(lightData.getModelId())) {
			StateCommandData.build(this)
					.setColorTemperature(6500).setBrightness(1f)
					.setTurnedOnIfRequired(true)
					.executeForLights(lightData.getUniqueId());
		} else {
			StateCommandData.build(this)
					.setColor(Color.WHITE)
					.setBrightness(1f)
					.setTurnedOnIfRequired(true)
					.executeForLights(lightData.getUniqueId());
		}
	}

	/**
	 * changes the group name to the new name
	 *
	 * @param group   the group to change the name of
	 * @param newName the new name for the group
	 */
	public void setGroupName(BaseGroup group, String newName) {
		try {
			MemCache memCache = getMemCache();
			memCache.runCommand(new ChangeGroupNameCommand(memCache, group, newName));
		} catch (MemCacheMissingException ignored) {
		}
	}

	public void setLightsInGroup(BaseGroup group, List<LightData> lights) {
		MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			return;
		}

		// A plain GroupData is changed with a single command. Other BaseGroup types besides the
		// two checked here are ignored.
		if (group instanceof GroupData) {
			memCache.runCommand(new ChangeGroupLightsCommand(memCache, (GroupData) group, lights, null));
		} else if (group instanceof MultiBridgeGroup) {
			// For a multi-bridge group, the lights are assigned locally first, so each member
			// group's getLights reflects the new set.
			MultiBridgeGroup multiBridgeGroup = (MultiBridgeGroup) group;

			// update the lights in the multibridgegroup
			multiBridgeGroup.setLights(lights);

			// This flag goes false when any member group is missing from the cache. The whole
			// multi-bridge group is created only in that case.
			boolean createMultibridgeGroup = true;
			for (BaseGroup baseGroup : multiBridgeGroup.getGroups()) {
				boolean isMissingGroup = memCache.getCache().getGroup(baseGroup.getUniqueId()) == null;
				if (isMissingGroup) {
					createMultibridgeGroup = false;
				} else {
					// only trigger an update if the individual group is already in the cache
					// group's that do not exist will get included in the group create that will
					// be run automatically
					if (baseGroup instanceof GroupData) {
						// The multi-bridge group id is passed along so the change is tied to the
						// parent group.
						memCache.runCommand(new ChangeGroupLightsCommand(memCache, (GroupData) baseGroup, baseGroup.getLights(), multiBridgeGroup.getUniqueId()));
					}
				}
			}

			if (!createMultibridgeGroup) {
				memCache.runCommand(new CreateGroupCommand(memCache, multiBridgeGroup, null));
			}
		}
	}

	/**
	 * create a new group.
	 *
	 * @param group the group you want to create
	 */
	public void createGroup(BaseGroup group) {
		try {
			MemCache memCache = getMemCache();
			memCache.runCommand(new CreateGroupCommand(memCache, group, null));
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * deletes the group completely. It is completely removed from all bridges.
	 *
	 * @param group the group to delete
	 */
	public void deleteGroup(BaseGroup group) {
		try {
			MemCache memCache = getMemCache();
			memCache.runCommand(new DeleteGroupCommand(memCache, group));
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * create a new snapshot. The snapshot will be made up of the supplied lights and their current settings
	 *
	 * @param name            the name of the new snapshot
	 * @param lights          a list of lights to become part of the snapshot
	 * @param createdByDevice flag to indicate if the snapshot was created by this device
	 * @return the new snapshot id
	 */
	public String createSnapshot(String name, List<LightData> lights, boolean createdByDevice) {
		// This is a read-only view, not a copy: later changes the caller makes to the list still
		// show through.
		List<LightData> lightData = Collections.unmodifiableList(lights);
		SnapshotData newSnapShot = new SnapshotData();
		newSnapShot.setName(name);
		newSnapShot.addLights(lightData);
		// public is the inverse of createdByDevice. saveSnapshot reads it back the same way.
		newSnapShot.setPublic(!createdByDevice);
		// The id is returned before the background save finishes, so the snapshot may not exist on
		// the bridges yet.
		final String createdSnapshotId = newSnapShot.getId();
		saveSnapshot(newSnapShot, true);
		return createdSnapshotId;
	}

	/**
	 * renames a given snapshot
	 *
	 * @param snapshotId  the unique id of the snapshot you want to rename
	 * @param newName     the new name
	 * @param createdByDevice flag to indicate if the snapshot was created by this device
	 */
	public void renameSnapshot(String snapshotId, String newName, boolean createdByDevice) {
		try {
			MemCache memCache = getMemCache();
			memCache.runCommand(new ModifySnapshotMetadataCommand(memCache, snapshotId, newName, createdByDevice, false, null));
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * function to update an existing snapshot when the lights change.
	 *
	 * @param snapshotData the new snapshot to update to
	 */
	public void updateSnapshot(SnapshotData snapshotData) {
		saveSnapshot(snapshotData, false);
	}

	/**
	 * fades into the given snapshot
	 *
	 * @param snapshot the snapshot to fade into
	 */
	public void recallSnapshot(SnapshotData snapshot) {
		try {
			MemCache memCache = getMemCache();
			memCache.runCommand(new RecallSnapshotCommand(memCache, snapshot));
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * deletes the snapshot from all the bridges which contain the lights defined inside the snapshot
	 *
	 * @param snapshotData the snapshot to delete
	 */
	public void deleteSnapshot(SnapshotData snapshotData) {
		try {
			MemCache memCache = getMemCache();
			memCache.runCommand(new DeleteSnapshotCommand(memCache, snapshotData));
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * Runs on its own thread because it blocks on latches. Each command is expected to count down
	 * its latch once, otherwise the wait never ends.
	 */
	private void saveSnapshot(final SnapshotData snapshotData, final boolean newSnapshot) {
		final MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				// Order matters: scenes must exist before their metadata or light states can be
				// changed.
				final CountDownLatch sceneCreationFinished = new CountDownLatch(1);
				memCache.runCommand(new CreateMissingScenesCommand(memCache, snapshotData, sceneCreationFinished));
				try {
					sceneCreationFinished.await();
				} catch (InterruptedException e) {
					// The interrupt flag is restored, so every later await throws at once and the
					// remaining steps go ahead without waiting.
					Thread.currentThread().interrupt();
				}

				// if we are updating an existing snapshot the metadata need to be update otherwise
				// the update won't be reflected in the websocket event when we modify the lights
				// registered for the snapshot
				if (!newSnapshot) {
					boolean createdByDevice = !snapshotData.isPublic();
					String snapshotName = snapshotData.getName();
					final CountDownLatch sceneRenameFinished = new CountDownLatch(1);
					memCache.runCommand(new ModifySnapshotMetadataCommand(memCache, snapshotData, snapshotName, createdByDevice, true, sceneRenameFinished));
					try {
						sceneRenameFinished.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}

				List<LightData> lights = snapshotData.getLights();

				// One count per light. With no lights the count is zero and await returns
				// immediately.
				final CountDownLatch lightStateUpdateFinished = new CountDownLatch(lights.size());
				for (LightData light : lights) {
					SceneLightConfig lightState = SceneLightConfig.fromLightData(light);
					// Each light is written to the scene on its own bridge, identified by the
					// light's bridge serial number.
					memCache.runCommand(new ModifySceneLightCommand(memCache, light.getBridgeSerialNumber(), snapshotData.getId(), light.getUniqueId(), lightState, lightStateUpdateFinished));
				}

				try {
					lightStateUpdateFinished.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

				// notify update
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						memCache.notifyCacheUpdate();
					}
				});
			}
		}.start();
	}

	/**
	 * starts a sleep timer for the given lights.
	 *
	 * @param seconds                the number of seconds to sleep for
	 * @param lightIds               the ids of the hue light to be turned off at the end of the timer
	 * @param mode                   whether the sleep timer needs to fade out
	 * @param sleepTimerStartedListener be notified when the timer starts
	 */
	public void startSleepTimer(int seconds, List<String> lightIds, boolean mode, final SleepTimerStartedListener sleepTimerStartedListener) {
		final MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			return;
		}

		// seconds really means seconds: for example, 600 gives a ten-minute timer.
		logger.warn("Don't forget, this function waits for seconds not milliseconds");

		// to ensure no two sleep timers are running we do check if we have another sleep timer.
		if (getCurrentSleepTimer() != null) {
			return;
		}
		List<LightData> lights = memCache.getCache().getLights(lightIds);
		CreateSleepTimerCommand.TimerCreatedListener sleepTimerStarted = new CreateSleepTimerCommand.TimerCreatedListener() {
			@Override
			public void onTimerCreated(final SleepTimer sleepTimer) {
				// The timer is saved before anything else, so getCurrentSleepTimer finds it
				// straight away.
				sleepTimer.save(memCache.getContext(), SLEEP_TIMER_PREF);
				if (sleepTimer.fadeOut) {
					// A fading timer is started by recalling its scene on every bridge involved.
					for (String bridgeSerial : sleepTimer.supportedBridgeSerials()) {
						BridgeData bridge = memCache.getCache().getBridgeBySerial(bridgeSerial);
						String sceneId = sleepTimer.getSceneIdOnBridge(bridgeSerial);
						Utils.createServiceForBridge(bridge).recallScene(bridge.getUsername(), new SceneRecallData(sceneId)).enqueue(Utils.emptyRetrofitCallback());
					}
				}
				if (sleepTimerStartedListener != null) {
					sleepTimerStartedListener.onSleepTimerStarted(sleepTimer);
				}
			}
		};
		memCache.runCommand(new CreateSleepTimerCommand(seconds, lights, mode, memCache, sleepTimerStarted));
	}

	/**
	 * removes the currently active sleep timer
	 */
	public void removeSleepTimer() {
		// This call also clears an expired timer from preferences, so an expired timer is never
		// removed from the bridges here.
		SleepTimer existingSleepTimer = getCurrentSleepTimer();

		MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			return;
		}

		if (existingSleepTimer == null) {
			return;
		}

		// A fading timer restores each light's brightness and deletes its scenes. A non-fading
		// timer deletes its schedule on each bridge instead.
		if (existingSleepTimer.fadeOut) {
			List<SleepTimer.LightBrightnessState> currentBrightness = existingSleepTimer.getCurrentBrightnessState();
			for (SleepTimer.LightBrightnessState lightState : currentBrightness) {
				// Lights at brightness 0 are left alone. Stored values are on a 0 to 255 scale, so
				// 128 becomes about 0.50.
				if (lightState.brightness > 0) {
					StateCommandData.build(this).setTurnedOn(true).setBrightness(lightState.brightness / 255f).executeForLights(lightState.lightUniqueId);
				}
			}
			for (String bridgeSerial : existingSleepTimer.supportedBridgeSerials()) {
				BridgeData bridge = memCache.getCache().getBridgeBySerial(bridgeSerial);
				String sceneId = existingSleepTimer.getSceneIdOnBridge(bridgeSerial);
				// Bridge requests are queued and not awaited, and their results are ignored.
				Utils.createServiceForBridge(bridge).deleteScene(bridge.getUsername(), sceneId).enqueue(Utils.emptyRetrofitCallback());
			}
		} else {
			for (String bridgeSerial : existingSleepTimer.supportedBridgeSerials()) {
				BridgeData bridge = memCache.getCache().getBridgeBySerial(bridgeSerial);
				int scheduleId = existingSleepTimer.getScheduleIdOnBridge(bridgeSerial);
				Utils.createServiceForBridge(bridge).deleteSchedule(bridge.getUsername(), scheduleId).enqueue(Utils.emptyRetrofitCallback());
			}
		}
		// The preference is cleared whatever the bridge requests end up doing.
		SleepTimer.removeFromPreferences(memCache.getContext(), SLEEP_TIMER_PREF);
	}

	/**
	 * gets the currently active sleep timer. An expired sleep timer is removed from the preferences.
	 *
	 * @return the current sleep timer, null if no active sleep timer was found
	 */
	public SleepTimer getCurrentSleepTimer() {
		MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			return null;
		}

		// check for locally created sleep timers
		SleepTimer localSleepTimer = SleepTimer.load(memCache.getContext(), SLEEP_TIMER_PREF);
		if (localSleepTimer != null && localSleepTimer.getRemainingSeconds() <= 0) {
			// timer has passed the end time so is no longer detectable, removing from preferences
			SleepTimer.removeFromPreferences(memCache.getContext(), SLEEP_TIMER_PREF);
			localSleepTimer = null;
		}
		return localSleepTimer;
	}

	/**
	 * deletes the schedule from all the hue installations
	 *
	 * @param scheduleId the schedule to delete
	 */
	public void deleteSchedule(String scheduleId) {
		try {
			MemCache memCache = getMemCache();
			memCache.runCommand(new DeleteScheduleCommand(memCache, scheduleId));
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * deletes the schedule and recreates it with the current timer values attached to a different set of lights
	 *
	 * @param scheduleId the scheduleId to replace the lights for
	 * @param newLightIds    the newLightIds to use instead of the old lights
	 */
	public void setScheduleLights(String scheduleId, List<String> newLightIds) {
		MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			return;
		}
		// The schedule and its lights are read before the delete, so their values are still
		// available for building the replacement.
		ScheduleData schedule = memCache.getCache().getSchedule(scheduleId);
		List<LightData> newLights = memCache.getCache().getLights(newLightIds);

		// delete the old schedule
		deleteSchedule(scheduleId);

		// create a new schedule
		ScheduleBuilder.fromSchedule(memCache, schedule).createForLights(newLights);
	}

	/**
	 * deletes the schedule and recreates it with the current timer values
	 *
	 * @param scheduleId      the scheduleId of the schedule to modify
	 * @param transitionTimeInMinutes the transition time in minutes to use the next time the scheduleId is recalled
	 */
	public void setScheduleTransitionTime(String scheduleId, int transitionTimeInMinutes) {
		MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			return;
		}

		ScheduleData schedule = memCache.getCache().getSchedule(scheduleId);

		List<String> lightIds = new ArrayList<>();
		// Light ids are collected across every bridge connection, so the new schedule covers all
		// bridges the old one did.
		for (ScheduleBridgeConnectionData connection : schedule.getBridgeConnections()) {
			for (ScheduleLightData inScheduleLight : connection.getLights()) {
				lightIds.add(inScheduleLight.getUniqueId());
			}
		}

		List<LightData> allLights =  memCache.getCache().getLights(lightIds);

		// delete the old schedule
		deleteSchedule(scheduleId);

		// Only the duration changes; the replacement is built from the old schedule's other
		// values.
		ScheduleBuilder.fromSchedule(memCache, schedule).setDurationInMinutes(transitionTimeInMinutes).createForLights(allLights);
	}

	/**
	 * recalls the schedule now.
	 *
	 * @param scheduleId the schedule you want to apply after the schedule has run the first time.
	 */
	public void applySchedule(String scheduleId) {
		MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			return;
		}
		memCache.runCommand(new RecallScheduleCommand(memCache, scheduleId));
	}

	/**
	 * removes the cache update listener from the {@link MemCache}
	 *
	 * @param cacheUpdateListener the listener that will be removed
	 */
	public void removeCacheUpdateListener(CacheUpdateListener cacheUpdateListener) {
		try {
			getMemCache().getCacheUpdateListeners().remove(cacheUpdateListener);
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * sets the listener for when the bridge ping has been completed
	 *
	 * @param bridgePingFinishedListener listener to be set, null will remove the previous value
	 */
	public void setBridgePingFinishedListener(BridgePingFinishedListener bridgePingFinishedListener) {
		try {
			getMemCache().setBridgePingFinishedListener(bridgePingFinishedListener);
		} catch (MemCacheMissingException ignored) {
		}
	}

	/**
	 * refreshes the list of active bridges immediately (does not wait for the bridge ping interval)
	 */
	public void refreshActiveBridgeList() {
		try {
			getMemCache().refreshActiveBridges();
		} catch (MemCacheMissingException ignored) {
		}
	}

	public void setInForeground(boolean inForeground) {
		logger.debug("setInForeground %s", inForeground ? "true" : "false");
		MemCache memCache;
		try {
			memCache = getMemCache();
		} catch (MemCacheMissingException e) {
			logger.debug("memcache not available");
			return;
		}
		logger.debug("memcache loaded");

		// cancel all bridge ping and cache refresh jobs
		memCache.getJobManager().cancelAllForTag(BridgePingJob.Companion.getTag());
		memCache.getJobManager().cancelAllForTag(CacheRefreshJob.Companion.getTag());
		memCache.stopCacheRefresh();
		memCache.stopBridgePing();

		long bridgePingInterval;
		long cacheRefreshInterval;
		if (inForeground) {
			bridgePingInterval = memCache.getConfiguration().getBridgePingInterval();
			cacheRefreshInterval = memCache.getConfiguration().getCacheRefreshInterval();
		} else {
			bridgePingInterval = memCache.getConfiguration().getBridgePingIntervalBackground();
			cacheRefreshInterval = memCache.getConfiguration().getCacheRefreshIntervalBackground();
		}

		// AlarmManager.INTERVAL_FIFTEEN_MINUTES is 900000 ms, the shortest period Android allows
		// for periodic jobs. Shorter intervals, such as 60000, run in-process; longer ones, such
		// as 1800000, become scheduled jobs.
		if (bridgePingInterval < AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
			memCache.startBridgePing(bridgePingInterval);
		} else {
			memCache.stopBridgePing();
			memCache.getJobManager().schedule(BridgePingJob.Companion.createJob(bridgePingInterval));
		}

		if (cacheRefreshInterval < AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
			memCache.startCacheRefresh(cacheRefreshInterval);
		} else {
			memCache.stopCacheRefresh();
			memCache.getJobManager().schedule(CacheRefreshJob.Companion.createJob(cacheRefreshInterval));
		}
	}
}
