package com.fenmetro.huesdk.data;

import android.graphics.Color;

import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.groups.ChangeGroupActionCommand;
import com.fenmetro.huesdk.command.lights.ChangeLightStateCommand;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.GroupAction;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.light.LightState;
import com.fenmetro.huesdk.utils.MemCacheMissingException;
import com.fenmetro.huesdk.utils.colors.ColorConverter;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Fluent set of pending light or group changes. Null fields mean "leave unchanged" and are skipped
 * when building a LightState. One instance can produce states for many lights.
 */
public class StateCommandData {

    private final HueSDK sdk;
    private Float brightness;
    private Integer color;
    private Boolean turnedOn;
    private String effect;
    private String alert;
    private boolean deltaBrightness;
    private Integer colorTemperature;
    private boolean turnOnIfRequired;


    /**
     * Created through build. Both flags start false, so brightness is absolute and turnedOn is
     * applied as given.
     */
    private StateCommandData(final HueSDK sdk) {
        this.sdk = sdk;
        deltaBrightness = false;
        turnOnIfRequired = false;
    }

    public static StateCommandData build(final HueSDK sdk) {
        return new StateCommandData(sdk);
    }

    /**
     * Sets turned on state
     *
     * @param value if the light is turned on
     * @return this data
     */
    public StateCommandData setTurnedOn(boolean value) {
        turnedOn = value;
        // Clears an earlier setTurnedOnIfRequired; whichever of the two setters runs last wins.
        turnOnIfRequired = false;
        return this;
    }

    /**
     * Sets turned on state; when the state is generated the light is always turned on
     *
     * @param value if the light is turned on
     * @return this data
     */
    public StateCommandData setTurnedOnIfRequired(boolean value) {
        // value only makes turnedOn non-null. calculateTurnedOnState then ignores it and yields
        // true.
        turnedOn = value;
        turnOnIfRequired = true;
        return this;
    }

    /**
     * Sets absolute brightness value for the passed light
     *
     * @param brightness the brightness value, in the range [0.0-1.0]
     * @return this data
     */
    public StateCommandData setBrightness(float brightness) {
        this.brightness = brightness;
        this.deltaBrightness = false;
        return this;
    }

    /**
     * Sets relative brightness value for the passed light
     *
     * @param brightness the delta brightness value; the resulting brightness is clamped between 0 and 1
     * @return this data
     */
    public StateCommandData setDeltaBrightness(float brightness) {
        // The same brightness field holds the delta; deltaBrightness decides how
        // calculateBrightness reads it.
        this.brightness = brightness;
        this.deltaBrightness = true;
        return this;
    }

    /**
     * Sets new light color
     *
     * @param hue        the hue [0.0-360.0]
     * @param saturation the saturation [0.0-1.0]
     * @param value      the value [0.0-1.0]
     * @return this data
     */
    public StateCommandData setColorHSV(float hue, float saturation, float value) {
        color = Color.HSVToColor(0, new float[]{hue, saturation, value});
        return this;
    }

    /**
     * Sets new light color
     *
     * @param red   the red value [0-255]
     * @param green the green value [0-255]
     * @param blue  the blue value [0-255]
     * @return this data
     */
    public StateCommandData setColorRGB(int red, int green, int blue) {
        color = Color.argb(0, red, green, blue);
        return this;
    }

    /**
     * Sets new light color
     *
     * @param color the color value, as android color
     * @return this data
     */
    public StateCommandData setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Sets new light effect
     *
     * @param effect the effect
     * @return this data
     */
    public StateCommandData setEffect(String effect) {
        this.effect = effect;
        return this;
    }

    /**
     * Sets new light color
     *
     * @param colorKelvin the color value in kelvin
     * @return this data
     */
    public StateCommandData setColorTemperature(Integer colorKelvin) {
        this.colorTemperature = colorKelvin;
        return this;
    }

    /**
     * Sets new light alert
     *
     * @param alert the alert to set
     * @return this data
     */
    public StateCommandData setAlert(String alert) {
        this.alert = alert;
        return this;
    }

    /**
     * Yields null only when turnedOn is null, and both callers check that first.
     */
    private Boolean calculateTurnedOnState () {
        if (turnOnIfRequired) {
            return true;
        }
        return turnedOn;
    }

    /**
     * Delta example: current 128 (about 0.502) plus 0.25 gives 0.752, which becomes 192. Absolute
     * example: 0.5 becomes 128. Only the delta path is clamped to 0..1.
     */
    private short calculateBrightness(short currentBrightness) {
        if (deltaBrightness) {
            float currentPercentage = (float)currentBrightness / 255.0F;
            float targetPercentage = Math.min(Math.max(0.0F, currentPercentage + brightness), 1.0F);
            return (short) Math.round(targetPercentage * 255.0F);
        } else {
            return (short) Math.round(brightness * 255.0F);
        }
    }

    /**
     * If both color and temperature are set, both xy and ct are written. colorMode ends as "ct"
     * because ct is applied last.
     */
    private void generateLightColor(LightState state, String lightModel) {
        if (color != null) {
            state.xy = ColorConverter.colorToXy(color, lightModel).toXyArray();
            state.colorMode = "xy";
        }

        // kelvin to mired
        if (colorTemperature != null && colorTemperature > 0) {
            // Integer division, so 2700 K gives 370 mired. The > 0 check keeps zero out of the
            // divisor.
            state.ct = 1000000 / colorTemperature;
            state.colorMode = "ct";
        }
    }

    /**
     * Same rules as generateLightColor, but the color is converted with a null model.
     */
    private void generateGroupColor(GroupAction groupAction) {
        if (color != null) {
            groupAction.setXy(ColorConverter.colorToXy(color, null).toXyArray());
            groupAction.setColorMode("xy");
        }

        if (colorTemperature != null && colorTemperature > 0) {
            groupAction.setCt(1000000 / colorTemperature);
            groupAction.setColorMode("ct");
        }
    }

    /**
     * With copyOriginalData, unset fields keep the light's current values; otherwise only set
     * fields are filled. A delta is always applied to lightData.getBrightness().
     */
    public LightState generateState(LightData lightData, boolean copyOriginalData) {
        LightState newState;
        if (copyOriginalData) {
            newState = lightData.getState().copy();
        } else {
            newState = new LightState();
        }

        if (turnedOn != null) {
            newState.isTurnedOn = calculateTurnedOnState();
        }

        if (brightness != null) {
            newState.brightness = calculateBrightness(lightData.getBrightness());
        }

        if (effect != null) {
            newState.effect = effect;
        }

        if (alert != null) {
            newState.alert = alert;
        }

        generateLightColor(newState, lightData.getModelId());
        return newState;
    }

    /**
     * Returns null for a null group. Unlike generateState, effect and alert are set
     * unconditionally, including null.
     */
    public GroupAction generateGroupAction(final BaseGroup groupToUpdate, boolean copyOriginalData) {
        if (groupToUpdate == null) {
            return null;
        }

        GroupAction newState;
        if (copyOriginalData) {
            newState = GroupAction.copyFromGroup(groupToUpdate);
        } else {
            newState = new GroupAction();
        }

        if (turnedOn != null) {
            newState.setTurnedOn(calculateTurnedOnState());
        }

        if (brightness != null) {
            newState.setBrightness(calculateBrightness(groupToUpdate.getBrightness()));
        }

        newState.setEffect(effect);
        newState.setAlert(alert);

        generateGroupColor(newState);

        return newState;
    }


    /**
     * Executes the update command with this data for the lights with the passed IDs
     *
     * @param lightIds the id of the lights to update
     */
    public void executeForLights(String ...lightIds) {
        try {
            MemCache memCache = HueSDK.getMemCache();
            memCache.runCommand(new ChangeLightStateCommand(memCache, this, lightIds));
        } catch (MemCacheMissingException e) {
            // no cache available, the command is skipped
        }
    }


    /**
     * Executes the update command with this data for the passed group.
     *
     * @param group       the group with the lights on which the state should be applied
     */
    public void executeForGroup(BaseGroup group) {
        try {
            MemCache memCache = HueSDK.getMemCache();
            memCache.runCommand(new ChangeGroupActionCommand(memCache, this, group));
        } catch (MemCacheMissingException e) {
            // no cache available, the command is skipped
        }
    }

    /**
     * Executes the update command with this data for the active lights.
     */
    public void executeForActiveLights() {
        // Returns at once. The ids of the active lights are collected when the list is emitted,
        // and only then passed to executeForLights.
        sdk.getCacheManager().getActiveLights()
                .subscribeOn(Schedulers.newThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<LightData>>() {
                    @Override
                    public void call(List<LightData> lightData) {
                        // These are unique ids, not numeric light indexes.
                        String[] allIds = new String[lightData.size()];

                        for (int i = 0; i < lightData.size(); i++) {
                            allIds[i] = lightData.get(i).getUniqueId();
                        }

                        executeForLights(allIds);
                    }
                });
    }

}
