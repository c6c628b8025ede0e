/*
 * Gson shape of the action a bridge schedule runs: by default a PUT to a group 0 action address,
 * with a body naming a scene. setUsername builds that address, and the scene id sits in the nested
 * body object.
 */
package com.fenmetro.huesdk.data.schedule;

import com.google.gson.annotations.SerializedName;

public class ScheduleCommand {
    @SerializedName("address")
    private String address;
    @SerializedName("method")
    private String method = "PUT";
    @SerializedName("body")
    private CommandBody body = new CommandBody();

    public ScheduleCommand() {}

    public ScheduleCommand(String username) {
        this();
        setUsername(username);
    }

    public void setUsername(String username) {
        // Overwrites any address set before; for example, user "abc" gives
        // /api/abc/groups/0/action.
        this.address = "/api/" + username + "/groups/0/action";
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setScene(String sceneId) {
        this.body.scene = sceneId;
    }

    public String getSceneId() {
        return this.body.scene;
    }

    private static class CommandBody {
        @SerializedName("scene")
        private String scene;
    }
}
