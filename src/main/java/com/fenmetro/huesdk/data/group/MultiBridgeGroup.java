/*
 * Presents several per-bridge groups as one BaseGroup, keyed by bridge serial number in a map.
 * Property reads such as hue, saturation or xy return the value of the first bridge group that has
 * lights, in map iteration order, while every setter fans the value out to all bridge groups.
 * Lights are routed to the bridge group matching their bridge serial number. getGroupByBridgeId
 * creates a GroupData on demand, so adding lights grows the map, and setLights rebuilds the map
 * and prunes entries left empty. getGroups exports the non-empty GroupData entries, each stamped
 * with a bridge id and ordered by unique id.
 */
package com.fenmetro.huesdk.data.group;

import com.fenmetro.huesdk.data.light.LightData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class MultiBridgeGroup implements BaseGroup {

    private String name;
    private String uniqueId;
    /**
     * Bridge serial number to that bridge's group. A HashMap has no defined iteration order, so
     * which bridge the first-non-empty getters read from is not fixed.
     */
    private Map<String, BaseGroup> groupsByBridge;
    /**
     * Primary sort key in compareTo; it is not passed on to the per-bridge groups.
     */
    private int listPosition;

    public MultiBridgeGroup() {
        // Generates a random UUID as the unique id and leaves the name null, so per-bridge groups
        // created before setName is called also get a null name.
        this(null, UUID.randomUUID().toString());
    }

    public MultiBridgeGroup(final String name, final String uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;

        this.groupsByBridge = new HashMap<>();
    }

    /**
     * Returns the stored group, or creates an empty GroupData carrying this group's name and
     * stores it under the given id. Even a plain lookup of an unknown bridge therefore adds a map
     * entry, and a null id becomes a null key, which HashMap accepts.
     */
    public BaseGroup getGroupByBridgeId(final String bridgeId) {
        BaseGroup group = this.groupsByBridge.get(bridgeId);
        if (group == null) {
            group = new GroupData();
            group.setName(this.name);

            this.groupsByBridge.put(bridgeId, group);
        }

        return group;
    }

    /**
     * Builds a fresh list; entries that are not GroupData or have no lights are left out of the
     * result but stay in the map.
     */
    public List<BaseGroup> getGroups() {
        final List<BaseGroup> groups = new ArrayList<>();

        final Iterator<Entry<String, BaseGroup>> groupsIterator = this.groupsByBridge.entrySet().iterator();
        while (groupsIterator.hasNext()) {
            final Entry<String, BaseGroup> groupPair = groupsIterator.next();
            final BaseGroup groupObject = groupPair.getValue();

            if (groupObject instanceof GroupData) {
                final GroupData group = (GroupData) groupObject;
                if (group.getLights().size() > 0) {
                    // The bridge id is taken from the first light's serial number, so it matches
                    // the map key when lights were routed through addLight or setLights.
                    group.setBridgeId(group.getLights().get(0).getBridgeSerialNumber());
                    groups.add(group);
                }
            }
        }

        // Ascending by unique id; a null unique id on a compared group makes String.compareTo
        // throw NullPointerException.
        Collections.sort(groups, new Comparator<BaseGroup>() {
            @Override
            public int compare(final BaseGroup lhs, final BaseGroup rhs) {
                return lhs.getUniqueId().compareTo(rhs.getUniqueId());
            }
        });

        return groups;
    }

    /**
     * Stored under the group's own bridge id, replacing any group already held for that bridge;
     * the group's name is not changed to match this one.
     */
    public void putGroup(final GroupData group) {
        this.groupsByBridge.put(group.getBridgeId(), group);
    }

    public boolean containsGroupOnBridge(final String bridgeSerialNumber) {
        return this.groupsByBridge.containsKey(bridgeSerialNumber);
    }

    /**
     * Stops at the first serial that has a group; an empty array gives false.
     */
    public boolean containsGroupOnAnyBridge(final String[] bridgeSerialNumbers) {
        for (final String bridgeId : bridgeSerialNumbers) {
            if (this.groupsByBridge.containsKey(bridgeId)) {
                return true;
            }
        }

        return false;
    }

    public List<String> getBridgeSerials() {
        // A copy, so changes to the returned list do not touch the map.
        return new ArrayList<>(this.groupsByBridge.keySet());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;

        // Renames every existing bridge group to keep them in step; groups created afterwards pick
        // the name up in getGroupByBridgeId.
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setName(name);
        }
    }

    @Override
    public List<LightData> getLights() {
        // Concatenates each bridge group's lights in map order with no de-duplication.
        final List<LightData> lights = new ArrayList<>();

        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            lights.addAll(g.getValue().getLights());
        }

        return lights;
    }

    @Override
    public void setLights(final List<LightData> lights) {
        // Empties every existing group first, so lights missing from the new list disappear from
        // whatever bridge they were on.
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setLights(new ArrayList<LightData>());
        }

        // Routes each light by its serial, creating groups for bridges not seen before.
        for (final LightData light : lights) {
            getGroupByBridgeId(light.getBridgeSerialNumber()).addLight(light);
        }

        // Drop bridge groups that ended up without lights
        final Iterator<Entry<String, BaseGroup>> groupsIterator = this.groupsByBridge.entrySet().iterator();
        // Removing through the iterator avoids ConcurrentModificationException. Example: groups
        // for bridges A and B with new lights on A and C end as groups for A and C only.
        while (groupsIterator.hasNext()) {
            if (groupsIterator.next().getValue().getLights().isEmpty()) {
                groupsIterator.remove();
            }
        }
    }

    @Override
    public void addLight(final LightData l) {
        // Creates the bridge group if this light's bridge has none yet.
        getGroupByBridgeId(l.getBridgeSerialNumber()).addLight(l);
    }

    @Override
    public boolean removeLight(final LightData l) {
        // Checked first so that removing a light from an unknown bridge returns false without
        // creating a map entry the way getGroupByBridgeId would.
        if (!this.groupsByBridge.containsKey(l.getBridgeSerialNumber())) {
            return false;
        }

        return this.groupsByBridge.get(l.getBridgeSerialNumber()).removeLight(l);
    }

    @Override
    public List<String> getLightUniqueIds() {
        final List<String> lightUniqueIds = new ArrayList<>();

        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            lightUniqueIds.addAll(g.getValue().getLightUniqueIds());
        }

        return lightUniqueIds;
    }

    @Override
    public boolean isAllOn() {
        // True only if every bridge group reports all on; an empty map gives true.
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            if (!g.getValue().isAllOn()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void setAllOn(final boolean isAllOn) {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setAllOn(isAllOn);
        }
    }

    @Override
    public boolean isAnyOn() {
        // True as soon as one bridge group has a light on; an empty map gives false.
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            if (g.getValue().isAnyOn()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isTurnedOn() {
        return isAllOn();
    }

    @Override
    public void setTurnedOn(final boolean turnedOn) {
        setAllOn(turnedOn);
    }

    @Override
    public short getBrightness() {
        // Uses only the first bridge group with lights. Each reachable light brighter than the
        // running value sets the running value to that group's own brightness; e.g. with group
        // brightness 120 and a reachable light at 50, 50 > 0 gives 120. The result is 0 when no
        // light qualifies or no group has lights.
        for (final Map.Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            final BaseGroup group = g.getValue();
            if (!group.getLights().isEmpty()) {
                short brightness = 0;

                for (final LightData l : group.getLights()) {
                    if (l.isReachable() && (l.getBrightness() > brightness)) {
                        brightness = group.getBrightness();
                    }
                }

                return brightness;
            }
        }

        return 0;
    }

    @Override
    public void setBrightness(final short brightness) {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setBrightness(brightness);
        }
    }

    @Override
    public int getHue() {
        // The colour getters from here down share this pattern: the value of the first bridge
        // group with lights, else 0 for numbers or null for strings.
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            final BaseGroup group = g.getValue();
            if (!group.getLights().isEmpty()) {
                return group.getHue();
            }
        }

        return 0;
    }

    @Override
    public void setHue(final int hue) {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setHue(hue);
        }
    }

    @Override
    public short getSaturation() {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            final BaseGroup group = g.getValue();
            if (!group.getLights().isEmpty()) {
                return group.getSaturation();
            }
        }

        return 0;
    }

    @Override
    public void setSaturation(final short saturation) {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setSaturation(saturation);
        }
    }

    @Override
    public String getEffect() {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            final BaseGroup group = g.getValue();
            if (!group.getLights().isEmpty()) {
                return group.getEffect();
            }
        }

        return null;
    }

    @Override
    public void setEffect(final String effect) {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setEffect(effect);
        }
    }

    @Override
    public float[] getXy() {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            final BaseGroup group = g.getValue();
            if (!group.getLights().isEmpty()) {
                return group.getXy();
            }
        }

        // An empty array rather than null when no bridge group has lights.
        return new float[0];
    }

    @Override
    public void setXy(final float[] xy) {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setXy(xy);
        }
    }

    @Override
    public int getColorTemperature() {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            final BaseGroup group = g.getValue();
            if (!group.getLights().isEmpty()) {
                return group.getColorTemperature();
            }
        }

        return 0;
    }

    @Override
    public void setColorTemperature(final int colorTemperature) {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setColorTemperature(colorTemperature);
        }
    }

    @Override
    public String getAlert() {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            final BaseGroup group = g.getValue();
            if (!group.getLights().isEmpty()) {
                return group.getAlert();
            }
        }

        return null;
    }

    @Override
    public void setAlert(final String alert) {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setAlert(alert);
        }
    }

    @Override
    public String getColorMode() {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            final BaseGroup group = g.getValue();
            if (!group.getLights().isEmpty()) {
                return group.getColorMode();
            }
        }

        return null;
    }

    @Override
    public void setColorMode(final String colorMode) {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            g.getValue().setColorMode(colorMode);
        }
    }

    @Override
    public String getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public void setUniqueId(final String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public int getColor() {
        for (final Entry<String, BaseGroup> g : this.groupsByBridge.entrySet()) {
            final BaseGroup group = g.getValue();
            if (!group.getLights().isEmpty()) {
                return group.getColor();
            }
        }

        return 0;
    }

    @Override
    public int getListPosition() {
        return listPosition;
    }

    @Override
    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    @Override
    public int compareTo(final BaseGroup another) {
        // Orders by list position first, then by name, case-sensitively; a null name on this group
        // throws NullPointerException when positions tie.
        final int positionDifference = this.getListPosition() - another.getListPosition();
        if (positionDifference == 0) {
            return this.getName().compareTo(another.getName());
        } else {
            return positionDifference;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares the whole bridge map, so two groups with the same unique id but different
        // per-bridge contents are unequal. hashCode uses the same four fields, and all of them are
        // mutable, so changing one alters the hash of an instance already stored in a hash-based
        // collection.
        if (o == null || getClass() != o.getClass()) return false;

        MultiBridgeGroup that = (MultiBridgeGroup) o;

        if (listPosition != that.listPosition) return false;
        if (uniqueId != null ? !uniqueId.equals(that.uniqueId) : that.uniqueId != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(groupsByBridge != null ? !groupsByBridge.equals(that.groupsByBridge) : that.groupsByBridge != null);

    }

    @Override
    public int hashCode() {
        int result = uniqueId != null ? uniqueId.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (groupsByBridge != null ? groupsByBridge.hashCode() : 0);
        result = 31 * result + listPosition;
        return result;
    }
}
