/*
 * Checks that a refresh of the active bridges fills the SDK cache from what the bridge holds and
 * later drops what was removed. The test changes the bridge directly over its HTTP API through
 * send: it adds a group, a public scene, and a schedule that recalls its own scene, and it deletes
 * light 3. It then refreshes and polls the cache through the blocking helpers below. A second
 * round deletes the added items on the bridge and waits until they leave the cache.
 */
package com.fenmetro.huesdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.cache.CacheManager;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CacheRefreshJobTest extends AppTestBase {

    @Test
    public void aRefreshCachesWhatTheBridgeHoldsAndDropsWhatItNoLongerHolds() throws Exception {
        HueSDK sdk = connectBridge();
        final CacheManager cache = sdk.getCacheManager();
        // The group is made of lights 1 and 2, so once light 3 is gone its cached members must
        // equal all cached lights.
        String group = createdId(send("POST", "groups", "{'name':'Reading','lights':['1','2']}"));
        String scene = createdId(send("POST", "scenes",
                "{'name':'Evening','lights':['1','2'],'appdata':{'data':'HuePowerPublic','version':1}}"));
        // A schedule's own scene is not public, so it must not show as a snapshot.
        String wakeScene = createdId(send("POST", "scenes",
                "{'name':'Wake','lights':['2'],'appdata':{'data':'HuePowerSch','version':1}}"));
        // The command recalls the Wake scene through group 0. The asserts below expect the cache
        // to take the schedule's scene and its lights from this body.
        String schedule = createdId(send("POST", "schedules", "{'name':'Wake','localtime':'W124/T06:30:00',"
                + "'command':{'address':'/api/x/groups/0/action','method':'PUT','body':{'scene':'" + wakeScene + "'}}}"));
        // Deleting light 3 (Hallway) on the bridge also removes it from the bridge's groups and
        // scenes.
        send("DELETE", "lights/3", null);

        sdk.refreshActiveBridgeList();
        // The condition waits for all four changes together, so the asserts below see a cache that
        // holds every one of them.
        waitUntil("the groups, snapshots and schedules are cached", () -> names(groups(cache)).contains("Reading")
                && !snapshots(cache).isEmpty() && !schedules(cache).isEmpty() && !names(lights(cache)).contains("Hallway"));
        // names sorts both lists, so this comparison ignores order: Reading must hold exactly the
        // remaining lights, Desk and Living room.
        assertEquals(names(lights(cache)), names(groupNamed(cache, "Reading").getLights()));
        assertEquals(1, snapshots(cache).size());
        SnapshotData evening = snapshots(cache).get(0);
        assertEquals("Evening", evening.getName());
        assertEquals(names(lights(cache)), names(evening.getLights()));
        ScheduleData wake = schedules(cache).get(0);
        assertEquals("Wake", wake.getName());
        assertTrue(wake.isEnabled());
        // The weekly pattern must print back as the very string the bridge was given.
        assertEquals("W124/T06:30:00", wake.getTimePattern().asPatternString());
        // The connection is looked up by this bridge's serial number, which ties the schedule to
        // this bridge.
        assertEquals(wakeScene, wake.getBridgeConnection(bridge.getSerialNumber()).getSceneId());
        // The schedule's lights are its scene's: only the Desk.
        assertEquals(1, wake.getBridgeConnections().get(0).getLights().size());
        assertEquals(lights(cache).get(0).getUniqueId(), wake.getBridgeConnections().get(0).getLights().get(0).getUniqueId());

        // wakeScene is left on the bridge; as a schedule scene it was never counted among the
        // snapshots, so their list can still become empty.
        send("DELETE", "schedules/" + schedule, null);
        send("DELETE", "scenes/" + scene, null);
        send("DELETE", "groups/" + group, null);
        sdk.refreshActiveBridgeList();
        waitUntil("the removed ones are gone", () -> !names(groups(cache)).contains("Reading")
                && snapshots(cache).isEmpty() && schedules(cache).isEmpty());
        // Light 3 is still absent after the second refresh; the remaining names come back sorted.
        assertEquals("[Desk, Living room]", names(lights(cache)).toString());
    }

    /**
     * single() waits for the observable to complete and fails unless it emitted exactly one list,
     * unlike first(), which takes the first emission.
     */
    private static List<LightData> lights(CacheManager cache) {
        return cache.getAvailableLights().toBlocking().single();
    }

    private static List<BaseGroup> groups(CacheManager cache) {
        return cache.getAvailableGroups().toBlocking().single();
    }

    private static BaseGroup groupNamed(CacheManager cache, String name) {
        for (BaseGroup group : groups(cache)) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        throw new AssertionError("no cached group " + name);
    }

    private static List<SnapshotData> snapshots(CacheManager cache) {
        return cache.getAvailableSnapshots().toBlocking().single();
    }

    private static List<ScheduleData> schedules(CacheManager cache) {
        return cache.getSchedules().toBlocking().single();
    }

    /** The names, sorted, of lights or groups. */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            // Any element that is not a LightData is cast to BaseGroup, so a list of another type
            // throws ClassCastException.
            names.add(item instanceof LightData ? ((LightData) item).getName() : ((BaseGroup) item).getName());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Reads the ID from a create answer of the form [{"success":{"id":"..."}}]. An error answer
     * has no success key, so the chained get throws NullPointerException.
     */
    private static String createdId(JsonElement reply) {
        return reply.getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("success").get("id").getAsString();
    }

    /** Changes the stand-in's state through its API, as another app on the network would. */
    private JsonElement send(String method, String path, String body) throws Exception {
        // Uses the username the SDK registered on the first active bridge, because the bridge
        // answers any other name with an unauthorized-user error.
        String username = application.getSdk().getCacheManager().getActiveBridges().get(0).getUsername();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://" + bridge.getIp() + "/api/" + username + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            // Bodies are written with single quotes for readability and turned into JSON by
            // swapping in double quotes, so no value may contain an apostrophe.
            connection.getOutputStream().write(body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        // The answer is read for every method, DELETE included. The bridge replies 200 even to
        // errors, so callers receive the error array instead of an exception.
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }
}
