/*
 * Sends scene requests to a bridge through a Retrofit service built from the given BridgeData.
 * Each helper returns the bridge's list of per-item BridgeResponse results. Both run the call
 * synchronously with execute(), so they block the calling thread until the bridge answers.
 */
package com.fenmetro.huesdk.command.utils;

import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.snapshot.SceneData;
import com.fenmetro.huesdk.data.snapshot.SceneLightConfig;
import com.fenmetro.huesdk.utils.Utils;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CommandHelpers {

    public static List<BridgeResponse> createSceneOnBridge(BridgeData bridgeData, SceneData sceneData) throws IOException {
        Call<List<BridgeResponse>> call = Utils.createServiceForBridge(bridgeData).createScene(bridgeData.getUsername(), sceneData);
        retrofit2.Response<List<BridgeResponse>> response = call.execute();

        // A non-2xx status yields null rather than an exception, while transport failures surface
        // as the IOException from execute(), so callers must handle both.
        if (!response.isSuccessful()) {
            return null;
        }
        return response.body();
    }

    /**
     * Same flow as createSceneOnBridge, but targets one light of an existing scene by sceneId and
     * lightId.
     */
    public static List<BridgeResponse> updateLightInScene(BridgeData bridgeData, String sceneId, int lightId, SceneLightConfig data) throws IOException {
        Call<List<BridgeResponse>> call = Utils.createServiceForBridge(bridgeData).updateLightInScene(bridgeData.getUsername(), sceneId, lightId, data);
        retrofit2.Response<List<BridgeResponse>> response = call.execute();

        if (!response.isSuccessful()) {
            return null;
        }
        return response.body();
    }
}
