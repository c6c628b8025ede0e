/*
 * Declares the HTTP calls the SDK makes against a bridge's REST API as a Retrofit interface, whose
 * annotations map each method to a verb and a path; Retrofit builds the implementation elsewhere.
 * Every path except registration starts with /api/{username}, so callers must hold a username from
 * registerOnBridge before using the rest. Each method only returns an unexecuted Call, which the
 * caller runs synchronously or enqueues. Collection reads return maps keyed by the bridge's id
 * strings, and writes return lists of per-item response objects.
 */
package com.fenmetro.huesdk.utils;

import com.fenmetro.huesdk.data.DeleteResponse;
import com.fenmetro.huesdk.data.LightSearchData;
import com.fenmetro.huesdk.data.RegisterData;
import com.fenmetro.huesdk.data.RegisterResponse;
import com.fenmetro.huesdk.data.bridge.BridgeConfigurationData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.group.GroupAction;
import com.fenmetro.huesdk.data.group.GroupCreateData;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.light.LightState;
import com.fenmetro.huesdk.data.light.NewLightData;
import com.fenmetro.huesdk.data.schedule.BridgeScheduleInfo;
import com.fenmetro.huesdk.data.schedule.ScheduleCreateResult;
import com.fenmetro.huesdk.data.schedule.ScheduleDeleteResponse;
import com.fenmetro.huesdk.data.schedule.ScheduleUpdateData;
import com.fenmetro.huesdk.data.snapshot.SceneData;
import com.fenmetro.huesdk.data.snapshot.SceneLightConfig;
import com.fenmetro.huesdk.data.snapshot.SceneRecallData;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface BridgeCommunicationService {
    /**
     * Paths start with a slash, so Retrofit resolves them against the host of the base URL and
     * drops any path the base URL carries.
     */
    @GET("/api/{username}/scenes")
    Call<Map<String, SceneData>> getScenes(@Path("username") String username);

    /**
     * Retrofit substitutes and URL-encodes path values, e.g. getScene("abc", "s1") requests GET
     * /api/abc/scenes/s1.
     */
    @GET("/api/{username}/scenes/{sceneId}")
    Call<SceneData> getScene(@Path("username") String username, @Path("sceneId") String id);

    @GET("/api/{username}/lights/new")
    Call<NewLightData> getNewLights(@Path("username") String username);

    @GET("/api/{username}/schedules")
    Call<Map<String, BridgeScheduleInfo>> loadSchedules(@Path("username") String username);

    @GET("/api/{username}/groups")
    Call<Map<String, GroupData>> getGroups(@Path("username") String username);

    @GET("/api/{username}/lights")
    Call<Map<String, LightData>> getLights(@Path("username") String username);

    @POST("/api/{username}/scenes")
    Call<List<BridgeResponse>> createScene(@Path("username") String username, @Body SceneData scene);

    @POST("/api/{username}/schedules")
    Call<List<ScheduleCreateResult>> createSchedule(@Path("username") String username, @Body BridgeScheduleInfo schedule);

    @POST("/api/{username}/groups")
    Call<List<BridgeResponse>> createGroup(@Path("username") String username, @Body GroupCreateData groupData);

    /**
     * The only call without a username in its path; the body carries the registration data and the
     * reply list holds the outcome.
     */
    @POST("/api")
    Call<List<RegisterResponse>> registerOnBridge(@Body RegisterData registerData);

    @POST("/api/{username}/lights")
    Call<List<BridgeResponse>> searchForLights(@Path("username") String username, @Body LightSearchData searchData);

    /**
     * Group and light ids are int here while scene ids are String, so an id of 3 becomes the path
     * segment "3".
     */
    @PUT("/api/{username}/groups/{groupId}/action")
    Call<List<BridgeResponse>> setGroupAction(@Path("username") String username, @Path("groupId") int groupId, @Body GroupAction groupAction);

    @PUT("/api/{username}/lights/{lightId}/state")
    Call<List<BridgeResponse>> setLightState(@Path("username") String username, @Path("lightId") int lightId, @Body LightState updateData);

    /**
     * The path always targets group 0, so which scene is applied comes only from the body.
     */
    @PUT("/api/{username}/groups/0/action")
    Call<List<BridgeResponse>> recallScene(@Path("username") String username, @Body SceneRecallData recallData);

    @PUT("/api/{username}/lights/{lightId}")
    Call<List<BridgeResponse>> setLightAttribute(@Path("username") String username, @Path("lightId") int lightId, @Body LightData lightData);

    @PUT("/api/{username}/groups/{groupId}")
    Call<List<BridgeResponse>> setGroupAttribute(@Path("username") String username, @Path("groupId") int groupId, @Body GroupData groupData);

    /**
     * Needs both the scene id and the numeric light id, e.g. scene "s1" and light 2 give
     * /api/{username}/scenes/s1/lightstates/2.
     */
    @PUT("/api/{username}/scenes/{sceneId}/lightstates/{lightId}")
    Call<List<BridgeResponse>> updateLightInScene(@Path("username") String username, @Path("sceneId") String sceneId, @Path("lightId") int lightId, @Body SceneLightConfig lightConfig);

    @PUT("/api/{username}/scenes/{sceneId}")
    Call<List<BridgeResponse>> updateScene(@Path("username") String username, @Path("sceneId") String sceneId, @Body SceneData sceneData);

    @PUT("/api/{username}/schedules/{scheduleId}")
    Call<List<BridgeResponse>> updateScheduleAttribute(@Path("username") String username, @Path("scheduleId") int scheduleId, @Body ScheduleUpdateData scheduleUpdateData);

    /**
     * Deletes return their own response types rather than the shared response list used by writes.
     */
    @DELETE("/api/{username}/scenes/{sceneId}")
    Call<List<DeleteResponse>> deleteScene(@Path("username") String username, @Path("sceneId") String sceneId);

    @DELETE("/api/{username}/schedules/{scheduleId}")
    Call<List<ScheduleDeleteResponse>> deleteSchedule(@Path("username") String username, @Path("scheduleId") int scheduleId);

    @DELETE("/api/{username}/groups/{groupId}")
    Call<List<DeleteResponse>> deleteGroup(@Path("username") String username, @Path("groupId") int groupId);

    @DELETE("/api/{username}/lights/{lightId}")
    Call<List<DeleteResponse>> deleteLight(@Path("username") String username, @Path("lightId") int lightId);

    @PUT("/api/{username}/config")
    Call<List<BridgeResponse>> updateBridgeConfig(@Path("username") String username, @Body BridgeConfigurationData configurationData);
}
