/*
 * Lights take a new state the moment a request arrives, where the device fades them over the
 * transitiontime given; here transitiontime is only echoed back or dropped.
 */
package standin.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the lighting bridge device, not the real thing: a plain in-memory imitation of
 * the bridge's local API so that the app's own code can run on this machine.
 *
 * It serves HTTP on port 80 of one loopback address: /description.xml, /api/nupnp (the discovery
 * list of every stand-in running in this JVM), registration on POST /api, and lights, groups,
 * scenes, schedules and config under /api/{username}. It answers the app's SSDP M-SEARCH on the
 * UDP address named by the system properties huesdk.ssdp.address and huesdk.ssdp.port (127.0.0.1
 * and 1900 when unset), each stand-in replying from its own address. Registration succeeds for 30
 * seconds after {@link #pressLinkButton()} (or a request to /linkbutton). Schedules are stored,
 * never run; a light search brings in the lights held back until then.
 *
 * Run alone: java standin.bridge.BridgeStandIn [ip ...] (127.0.0.1 by default).
 */
public class BridgeStandIn {

    private static final int PORT = 80;
    private static final List<BridgeStandIn> RUNNING = new CopyOnWriteArrayList<>();
    private static DatagramSocket ssdpSocket;

    private final Gson gson = new Gson();
    private final String ip;
    private final String serial;
    private final String bridgeId;
    private final JsonObject config = new JsonObject();
    private final JsonObject whitelist = new JsonObject();
    private final TreeMap<Integer, JsonObject> lights = new TreeMap<>();
    private final TreeMap<Integer, JsonObject> heldBackLights = new TreeMap<>();
    private final TreeMap<Integer, JsonObject> groups = new TreeMap<>();
    private final TreeMap<Integer, JsonObject> schedules = new TreeMap<>();
    private final Map<String, JsonObject> scenes = new LinkedHashMap<>();
    private JsonObject newLights = new JsonObject();
    private final JsonObject allLightsAction = new JsonObject();
    private int nextSceneId = 1;
    private long linkButtonUntil;
    private HttpServer server;
    private DatagramSocket replySocket;

    public BridgeStandIn(String ip) {
        this.ip = ip;
        byte[] a = addressBytes(ip);
        // A fixed serial per address, so a restarted stand-in is the same bridge to the app.
        serial = String.format("5b00%02x%02x%02x%02x", a[0], a[1], a[2], a[3]);
        bridgeId = (serial.substring(0, 6) + "fffe" + serial.substring(6)).toUpperCase();

        config.addProperty("name", "Stand-in bridge " + (a[3] & 0xff));
        config.addProperty("ipaddress", ip);
        config.addProperty("netmask", "255.0.0.0");
        config.addProperty("gateway", ip);
        config.addProperty("dhcp", false);
        config.addProperty("proxyaddress", "none");
        config.addProperty("proxyport", 0);
        config.addProperty("mac", serial.replaceAll("(..)(?!$)", "$1:"));
        config.addProperty("bridgeid", bridgeId);
        config.addProperty("modelid", "SB001");
        config.addProperty("swversion", "1.0.0");
        config.addProperty("apiversion", "1.16.0");

        lights.put(1, light(1, "Living room", "LCT007", "Extended color light", true));
        lights.put(2, light(2, "Desk", "LTW001", "Color temperature light", true));
        lights.put(3, light(3, "Hallway", "LCT014", "Extended color light", false));
        heldBackLights.put(4, light(4, "Bedside", "LST002", "Extended color light", true));
        allLightsAction.add("on", new JsonPrimitive(true));
        newLights.addProperty("lastscan", "none");
    }

    /** A light in the bridge's JSON shape; type "Color temperature light" has no colour (ct/bri only). */
    private JsonObject light(int id, String name, String modelId, String type, boolean reachable) {
        JsonObject state = new JsonObject();
        state.addProperty("on", reachable);
        state.addProperty("bri", 200);
        if (type.startsWith("Extended")) {
            state.addProperty("hue", 8418);
            state.addProperty("sat", 140);
            state.addProperty("effect", "none");
            state.add("xy", gson.toJsonTree(new float[]{0.4573f, 0.41f}));
        }
        state.addProperty("ct", 366);
        state.addProperty("alert", "none");
        state.addProperty("colormode", type.startsWith("Extended") ? "xy" : "ct");
        state.addProperty("reachable", reachable);

        JsonObject light = new JsonObject();
        light.add("state", state);
        light.addProperty("type", type);
        light.addProperty("name", name);
        light.addProperty("modelid", modelId);
        light.addProperty("manufacturername", "Stand-in");
        light.addProperty("uniqueid", serial.replaceAll("(..)(?!$)", "$1:") + String.format(":%02x-0b", id));
        light.addProperty("swversion", "1.0.0");
        return light;
    }

    public String getIp() {
        return ip;
    }

    public String getSerialNumber() {
        return serial;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    /** Lets registrations through for the next 30 seconds, as the device's button does. */
    public synchronized void pressLinkButton() {
        linkButtonUntil = System.currentTimeMillis() + 30000;
    }

    public synchronized BridgeStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(ip, PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        replySocket = new DatagramSocket(new InetSocketAddress(ip, 0));
        RUNNING.add(this);
        startSsdp();
        return this;
    }

    public synchronized void stop() {
        RUNNING.remove(this);
        server.stop(0);
        replySocket.close();
        synchronized (BridgeStandIn.class) {
            if (RUNNING.isEmpty() && ssdpSocket != null) {
                ssdpSocket.close();
                ssdpSocket = null;
            }
        }
    }

    private static synchronized void startSsdp() throws IOException {
        if (ssdpSocket != null) {
            return;
        }
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(
                System.getProperty("huesdk.ssdp.address", "127.0.0.1"), Integer.getInteger("huesdk.ssdp.port", 1900)));
        ssdpSocket = socket;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    continue;
                }
                if (new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                    for (BridgeStandIn bridge : RUNNING) {
                        bridge.answerSearch(packet.getSocketAddress());
                    }
                }
            }
        }, "bridge-standin-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    private void answerSearch(SocketAddress to) {
        String reply = "HTTP/1.1 200 OK\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "EXT:\r\n"
                + "CACHE-CONTROL: max-age=100\r\n"
                + "LOCATION: http://" + ip + ":" + PORT + "/description.xml\r\n"
                + "SERVER: Linux/3.14.0 UPnP/1.0 IpBridge/1.16.0\r\n"
                + "hue-bridgeid: " + bridgeId + "\r\n"
                + "ST: upnp:rootdevice\r\n"
                + "USN: uuid:2f402f80-da50-11e1-9b23-" + serial + "::upnp:rootdevice\r\n\r\n";
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        try {
            replySocket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
            // the searcher is gone
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = readBody(exchange.getRequestBody());
        String contentType = "application/json";
        String answer;
        if (path.equals("/description.xml")) {
            contentType = "text/xml";
            answer = description();
        } else if (path.equals("/api/nupnp")) {
            JsonArray list = new JsonArray();
            for (BridgeStandIn bridge : RUNNING) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", bridge.bridgeId.toLowerCase());
                entry.addProperty("internalipaddress", bridge.ip);
                list.add(entry);
            }
            answer = list.toString();
        } else if (path.equals("/linkbutton")) {
            pressLinkButton();
            answer = list(success("/config/linkbutton", new JsonPrimitive(true))).toString();
        } else {
            String[] parts = path.replaceAll("^/+|/+$", "").split("/+");
            JsonElement result;
            JsonElement json = null;
            try {
                json = body.isEmpty() ? null : gson.fromJson(body, JsonElement.class);
            } catch (RuntimeException e) {
                json = null;
                body = "invalid";
            }
            if (!parts[0].equals("api")) {
                result = list(error(3, path, "resource, " + path + ", not available"));
            } else if (!body.isEmpty() && (json == null || !(json.isJsonObject()))) {
                result = list(error(2, "", "body contains invalid json"));
            } else if (parts.length == 1) {
                result = method.equals("POST") ? register(json == null ? new JsonObject() : json.getAsJsonObject())
                        : list(error(4, "/", "method, " + method + ", not available for resource, /"));
            } else if (!whitelist.has(parts[1])) {
                String address = "/" + String.join("/", Arrays.copyOfRange(parts, 2, parts.length));
                result = list(error(1, address, "unauthorized user"));
            } else {
                whitelist.getAsJsonObject(parts[1]).addProperty("last use date", now());
                try {
                    result = api(method, Arrays.copyOfRange(parts, 2, parts.length),
                            json == null ? new JsonObject() : json.getAsJsonObject(), parts[1]);
                } catch (RuntimeException e) {
                    // a value of the wrong type somewhere in the body
                    result = list(error(7, path, "invalid value, " + body + ", for resource, " + path));
                }
            }
            answer = result.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<URLBase>http://" + ip + ":" + PORT + "/</URLBase>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "<friendlyName>" + config.get("name").getAsString() + " (" + ip + ")</friendlyName>\n"
                + "<manufacturer>Stand-in</manufacturer>\n"
                + "<manufacturerURL>http://" + ip + "/</manufacturerURL>\n"
                + "<modelDescription>Stand-in for the lighting bridge device</modelDescription>\n"
                + "<modelName>Stand-in bridge</modelName>\n"
                + "<modelNumber>" + config.get("modelid").getAsString() + "</modelNumber>\n"
                + "<modelURL>http://" + ip + "/</modelURL>\n"
                + "<serialNumber>" + serial + "</serialNumber>\n"
                + "<UDN>uuid:2f402f80-da50-11e1-9b23-" + serial + "</UDN>\n"
                + "<presentationURL>index.html</presentationURL>\n"
                + "<iconList>\n"
                + "<icon><mimetype>image/png</mimetype><height>48</height><width>48</width><depth>24</depth><url>hue_logo_0.png</url></icon>\n"
                + "</iconList>\n"
                + "</device>\n"
                + "</root>\n";
    }

    private JsonArray register(JsonObject body) {
        if (!body.has("devicetype")) {
            return list(error(5, "/", "invalid/missing parameters in body"));
        }
        if (System.currentTimeMillis() > linkButtonUntil) {
            return list(error(101, "", "link button not pressed"));
        }
        String username = UUID.randomUUID().toString().replace("-", "");
        JsonObject entry = new JsonObject();
        entry.addProperty("name", body.get("devicetype").getAsString());
        entry.addProperty("create date", now());
        entry.addProperty("last use date", now());
        whitelist.add(username, entry);
        JsonObject success = new JsonObject();
        success.addProperty("username", username);
        JsonObject wrapper = new JsonObject();
        wrapper.add("success", success);
        return list(wrapper);
    }

    /** Everything under /api/{username}; p holds the path parts after the username. */
    private JsonElement api(String method, String[] p, JsonObject body, String username) {
        String address = "/" + String.join("/", p);
        String resource = p.length > 0 ? p[0] : "";
        String key = method + " " + resource + "/" + p.length
                + (p.length == 2 && p[1].equals("new") ? "new" : "")
                + (p.length == 3 ? p[2] : "");
        switch (key) {
            // The device's full state also lists sensors, rules and resourcelinks; this stub
            // answers with lights, groups, config, schedules and scenes only.
            case "GET /0": {
                JsonObject all = new JsonObject();
                all.add("lights", map(lights));
                all.add("groups", map(groups));
                all.add("config", configJson());
                all.add("schedules", map(schedules));
                all.add("scenes", scenesJson());
                return all;
            }
            case "GET config/1":
                return configJson();
            case "PUT config/1":
                return setAttributes(config, body, "/config", "name", "ipaddress", "netmask", "gateway",
                        "dhcp", "proxyaddress", "proxyport");
            case "GET lights/1":
                return map(lights);
            case "POST lights/1":
                return searchForLights();
            case "GET lights/2new":
                return newLights;
            case "GET lights/2":
            case "PUT lights/2":
            case "DELETE lights/2":
            case "PUT lights/3state": {
                JsonObject light = lights.get(parseId(p[1]));
                if (light == null) {
                    return notAvailable(address);
                }
                if (method.equals("GET")) {
                    return light;
                } else if (method.equals("DELETE")) {
                    lights.remove(parseId(p[1]));
                    for (JsonObject group : groups.values()) {
                        group.getAsJsonArray("lights").remove(new JsonPrimitive(p[1]));
                    }
                    for (JsonObject scene : scenes.values()) {
                        scene.getAsJsonArray("lights").remove(new JsonPrimitive(p[1]));
                        scene.getAsJsonObject("lightstates").remove(p[1]);
                    }
                    return deleted(address);
                } else if (p.length == 2) {
                    return setAttributes(light, body, address, "name");
                }
                return setLightState(parseId(p[1]), body, address, true);
            }
            case "GET groups/1":
                return map(groups);
            case "POST groups/1":
                return createGroup(body);
            case "GET groups/2":
            case "PUT groups/2":
            case "DELETE groups/2":
            case "PUT groups/3action": {
                int id = parseId(p[1]);
                JsonObject group = id == 0 ? allLightsGroup() : groups.get(id);
                if (group == null) {
                    return notAvailable(address);
                }
                if (method.equals("GET")) {
                    return group;
                } else if (id == 0) {
                    return p.length == 3 ? setGroupAction(0, body, address)
                            : list(error(8, address, "parameter, " + address + ", is not modifiable"));
                } else if (method.equals("DELETE")) {
                    groups.remove(id);
                    return deleted(address);
                } else if (p.length == 3) {
                    return setGroupAction(id, body, address);
                }
                JsonArray invalid = missingLights(body);
                return invalid != null ? invalid : setAttributes(group, body, address, "name", "lights", "class");
            }
            case "GET scenes/1":
                return scenesJson();
            case "POST scenes/1":
                return createScene(body, username);
            case "GET scenes/2":
            case "PUT scenes/2":
            case "DELETE scenes/2":
            case "PUT scenes/4": {
                JsonObject scene = scenes.get(p[1]);
                if (scene == null) {
                    return notAvailable("/scenes/" + p[1]);
                }
                if (method.equals("GET")) {
                    return scene;
                } else if (method.equals("DELETE")) {
                    scenes.remove(p[1]);
                    return deleted(address);
                } else if (p.length == 2) {
                    return updateScene(scene, body, address);
                } else if (!p[2].equals("lightstates") || !scene.getAsJsonObject("lightstates").has(p[3])) {
                    return notAvailable(address);
                }
                scene.addProperty("lastupdated", now());
                return setAttributes(scene.getAsJsonObject("lightstates").getAsJsonObject(p[3]), body, address,
                        "on", "bri", "hue", "sat", "xy", "ct", "effect", "transitiontime");
            }
            case "GET schedules/1":
                return map(schedules);
            case "POST schedules/1":
                return createSchedule(body);
            case "GET schedules/2":
            case "PUT schedules/2":
            case "DELETE schedules/2": {
                JsonObject schedule = schedules.get(parseId(p[1]));
                if (schedule == null) {
                    return notAvailable(address);
                }
                if (method.equals("GET")) {
                    return schedule;
                } else if (method.equals("DELETE")) {
                    schedules.remove(parseId(p[1]));
                    return deleted(address);
                }
                return setAttributes(schedule, body, address, "name", "description", "command", "localtime",
                        "time", "status", "autodelete");
            }
            default:
                return list(error(4, address, "method, " + method + ", not available for resource, " + address));
        }
    }

    /** Applies a state to one light, answering one entry per parameter, as the device does. */
    private JsonArray setLightState(int id, JsonObject body, String address, boolean report) {
        JsonObject state = lights.get(id).getAsJsonObject("state");
        boolean on = body.has("on") ? body.get("on").getAsBoolean() : state.get("on").getAsBoolean();
        JsonArray result = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            String parameter = entry.getKey();
            String at = address + "/" + parameter;
            if (parameter.equals("transitiontime")) {
                result.add(success(at, entry.getValue()));
            } else if (!state.has(parameter) || parameter.equals("colormode") || parameter.equals("reachable")) {
                result.add(error(6, at, "parameter, " + parameter + ", not available"));
            } else if (!on && !parameter.equals("on") && !parameter.equals("alert")) {
                result.add(error(201, at, "parameter, " + parameter + ", is not modifiable. Device is set to off."));
            } else {
                state.add(parameter, entry.getValue());
                if (parameter.equals("xy") || parameter.equals("ct")) {
                    state.addProperty("colormode", parameter);
                } else if (parameter.equals("hue") || parameter.equals("sat")) {
                    state.addProperty("colormode", "hs");
                }
                result.add(success(at, entry.getValue()));
            }
        }
        return report ? result : null;
    }

    private JsonArray setGroupAction(int id, JsonObject body, String address) {
        JsonArray members = id == 0 ? allLightsGroup().getAsJsonArray("lights") : groups.get(id).getAsJsonArray("lights");
        JsonObject action = id == 0 ? allLightsAction : groups.get(id).getAsJsonObject("action");
        JsonArray result = new JsonArray();
        if (body.has("scene")) {
            JsonObject scene = scenes.get(body.get("scene").getAsString());
            if (scene == null) {
                return list(error(7, address + "/scene", "invalid value, " + body.get("scene").getAsString() + ", for parameter, scene"));
            }
            for (Map.Entry<String, JsonElement> entry : scene.getAsJsonObject("lightstates").entrySet()) {
                if (lights.containsKey(parseId(entry.getKey())) && members.contains(new JsonPrimitive(entry.getKey()))) {
                    JsonObject lightState = entry.getValue().getAsJsonObject().deepCopy();
                    lightState.remove("transitiontime");
                    setLightState(parseId(entry.getKey()), lightState, "", false);
                }
            }
            return list(success(address + "/scene", body.get("scene")));
        }
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            String parameter = entry.getKey();
            if (parameter.equals("colormode") || !Arrays.asList("on", "bri", "hue", "sat", "xy", "ct", "effect",
                    "alert", "transitiontime").contains(parameter)) {
                result.add(error(6, address + "/" + parameter, "parameter, " + parameter + ", not available"));
                continue;
            }
            if (!parameter.equals("transitiontime")) {
                action.add(parameter, entry.getValue());
            }
            result.add(success(address + "/" + parameter, entry.getValue()));
        }
        for (JsonElement member : members) {
            JsonObject state = lights.get(parseId(member.getAsString())).getAsJsonObject("state");
            JsonObject change = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
                if (state.has(entry.getKey()) && !entry.getKey().equals("colormode")) {
                    change.add(entry.getKey(), entry.getValue());
                }
            }
            setLightState(parseId(member.getAsString()), change, "", false);
        }
        return result;
    }

    private JsonArray searchForLights() {
        JsonObject found = new JsonObject();
        for (Map.Entry<Integer, JsonObject> entry : heldBackLights.entrySet()) {
            int id = lights.isEmpty() ? 1 : Math.max(lights.lastKey() + 1, entry.getKey());
            lights.put(id, entry.getValue());
            JsonObject name = new JsonObject();
            name.add("name", entry.getValue().get("name"));
            found.add(String.valueOf(id), name);
        }
        heldBackLights.clear();
        // The search is over at once: lastscan is its time, never "active".
        found.addProperty("lastscan", now());
        newLights = found;
        return list(success("/lights", new JsonPrimitive("Searching for new devices")));
    }

    private JsonArray createGroup(JsonObject body) {
        if (!body.has("lights") || !body.get("lights").isJsonArray()) {
            return list(error(5, "/groups", "invalid/missing parameters in body"));
        }
        JsonArray invalid = missingLights(body);
        if (invalid != null) {
            return invalid;
        }
        int id = groups.isEmpty() ? 1 : groups.lastKey() + 1;
        JsonObject group = new JsonObject();
        group.addProperty("name", body.has("name") ? body.get("name").getAsString() : "Group " + id);
        group.add("lights", body.get("lights"));
        group.addProperty("type", body.has("type") ? body.get("type").getAsString() : "LightGroup");
        if (body.has("class")) {
            group.add("class", body.get("class"));
        }
        group.addProperty("recycle", false);
        group.add("action", new JsonObject());
        groups.put(id, group);
        return list(success("id", new JsonPrimitive(String.valueOf(id))));
    }

    private JsonArray missingLights(JsonObject body) {
        if (body.has("lights")) {
            for (JsonElement light : body.getAsJsonArray("lights")) {
                if (!lights.containsKey(parseId(light.getAsString()))) {
                    return list(error(7, "/groups/lights", "invalid value, " + light.getAsString() + ", for parameter, lights"));
                }
            }
        }
        return null;
    }

    private JsonArray createScene(JsonObject body, String username) {
        if (!body.has("name") || !body.has("lights")) {
            return list(error(5, "/scenes", "invalid/missing parameters in body"));
        }
        for (JsonElement light : body.getAsJsonArray("lights")) {
            if (!lights.containsKey(parseId(light.getAsString()))) {
                return list(error(7, "/scenes/lights", "invalid value, " + light.getAsString() + ", for parameter, lights"));
            }
        }
        String id = String.format("standin%08d", nextSceneId++);
        JsonObject scene = new JsonObject();
        scene.add("name", body.get("name"));
        scene.addProperty("type", "LightScene");
        scene.add("lights", body.get("lights"));
        scene.addProperty("owner", username);
        scene.add("recycle", body.has("recycle") ? body.get("recycle") : new JsonPrimitive(false));
        scene.addProperty("locked", false);
        scene.add("appdata", body.has("appdata") ? body.get("appdata") : new JsonObject());
        scene.add("picture", body.has("picture") ? body.get("picture") : new JsonPrimitive(""));
        scene.addProperty("lastupdated", now());
        scene.addProperty("version", 2);
        // Without given light states the scene captures the lights as they are now.
        JsonObject states = body.has("lightstates") ? body.getAsJsonObject("lightstates") : new JsonObject();
        for (JsonElement light : body.getAsJsonArray("lights")) {
            if (!states.has(light.getAsString())) {
                states.add(light.getAsString(), capture(light.getAsString()));
            }
        }
        scene.add("lightstates", states);
        scenes.put(id, scene);
        return list(success("id", new JsonPrimitive(id)));
    }

    private JsonObject capture(String lightId) {
        JsonObject state = lights.get(parseId(lightId)).getAsJsonObject("state");
        JsonObject captured = new JsonObject();
        captured.add("on", state.get("on"));
        captured.add("bri", state.get("bri"));
        String mode = state.get("colormode").getAsString();
        if (mode.equals("hs")) {
            captured.add("hue", state.get("hue"));
            captured.add("sat", state.get("sat"));
        } else {
            captured.add(mode, state.get(mode));
        }
        return captured;
    }

    private JsonArray updateScene(JsonObject scene, JsonObject body, String address) {
        if (body.has("lights")) {
            JsonObject states = new JsonObject();
            for (JsonElement light : body.getAsJsonArray("lights")) {
                if (!lights.containsKey(parseId(light.getAsString()))) {
                    return list(error(7, address + "/lights", "invalid value, " + light.getAsString() + ", for parameter, lights"));
                }
                JsonObject old = scene.getAsJsonObject("lightstates").getAsJsonObject(light.getAsString());
                states.add(light.getAsString(), old != null ? old : capture(light.getAsString()));
            }
            scene.add("lightstates", states);
        }
        if (body.has("storelightstate") && body.get("storelightstate").getAsBoolean()) {
            for (JsonElement light : scene.getAsJsonArray("lights")) {
                scene.getAsJsonObject("lightstates").add(light.getAsString(), capture(light.getAsString()));
            }
        }
        scene.addProperty("lastupdated", now());
        return setAttributes(scene, body, address, "name", "lights", "recycle", "appdata", "picture", "storelightstate");
    }

    private JsonArray createSchedule(JsonObject body) {
        if (!body.has("command") || !(body.has("localtime") || body.has("time"))) {
            return list(error(5, "/schedules", "invalid/missing parameters in body"));
        }
        int id = schedules.isEmpty() ? 1 : schedules.lastKey() + 1;
        JsonObject schedule = new JsonObject();
        schedule.addProperty("name", "schedule");
        schedule.addProperty("description", "");
        schedule.addProperty("status", "enabled");
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            schedule.add(entry.getKey(), entry.getValue());
        }
        // The device keeps time in UTC and localtime in local time, and it rejects a malformed
        // time. This stub accepts any value and copies it unconverted into both keys.
        JsonElement time = body.has("localtime") ? body.get("localtime") : body.get("time");
        schedule.add("localtime", time);
        schedule.add("time", time);
        schedule.addProperty("created", now());
        schedules.put(id, schedule);
        return list(success("id", new JsonPrimitive(String.valueOf(id))));
    }

    /** Copies the writable keys of body into target, one success (or error) entry per key. */
    private JsonArray setAttributes(JsonObject target, JsonObject body, String address, String... writable) {
        JsonArray result = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            String at = address + "/" + entry.getKey();
            if (Arrays.asList(writable).contains(entry.getKey())) {
                if (!entry.getKey().equals("storelightstate")) {
                    target.add(entry.getKey(), entry.getValue());
                }
                result.add(success(at, entry.getValue()));
            } else {
                result.add(error(6, at, "parameter, " + entry.getKey() + ", not available"));
            }
        }
        return result;
    }

    private JsonObject configJson() {
        JsonObject copy = config.deepCopy();
        copy.addProperty("linkbutton", System.currentTimeMillis() <= linkButtonUntil);
        copy.add("whitelist", whitelist);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        copy.addProperty("UTC", utc.format(new Date()));
        copy.addProperty("localtime", now());
        return copy;
    }

    /** Scenes as the list shows them: without their light states. */
    private JsonObject scenesJson() {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : scenes.entrySet()) {
            JsonObject scene = entry.getValue().deepCopy();
            scene.remove("lightstates");
            result.add(entry.getKey(), scene);
        }
        return result;
    }

    private JsonObject allLightsGroup() {
        JsonObject group = new JsonObject();
        group.addProperty("name", "Group 0");
        JsonArray ids = new JsonArray();
        for (Integer id : lights.keySet()) {
            ids.add(String.valueOf(id));
        }
        group.add("lights", ids);
        group.addProperty("type", "LightGroup");
        group.add("action", allLightsAction);
        return group;
    }

    private JsonObject map(TreeMap<Integer, JsonObject> items) {
        JsonObject result = new JsonObject();
        for (Map.Entry<Integer, JsonObject> entry : items.entrySet()) {
            JsonObject item = entry.getValue();
            if (items == groups) {
                item = item.deepCopy();
                boolean all = true;
                boolean any = false;
                for (JsonElement id : item.getAsJsonArray("lights")) {
                    boolean on = lights.get(parseId(id.getAsString())).getAsJsonObject("state").get("on").getAsBoolean();
                    all &= on;
                    any |= on;
                }
                JsonObject state = new JsonObject();
                state.addProperty("all_on", all && item.getAsJsonArray("lights").size() > 0);
                state.addProperty("any_on", any);
                item.add("state", state);
            }
            result.add(String.valueOf(entry.getKey()), item);
        }
        return result;
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonArray list(JsonObject entry) {
        JsonArray array = new JsonArray();
        array.add(entry);
        return array;
    }

    private static JsonObject success(String address, JsonElement value) {
        JsonObject inner = new JsonObject();
        inner.add(address, value);
        JsonObject entry = new JsonObject();
        entry.add("success", inner);
        return entry;
    }

    private static JsonArray deleted(String address) {
        JsonObject entry = new JsonObject();
        entry.addProperty("success", address + " deleted");
        return list(entry);
    }

    private static JsonObject error(int type, String address, String description) {
        JsonObject inner = new JsonObject();
        inner.addProperty("type", type);
        inner.addProperty("address", address);
        inner.addProperty("description", description);
        JsonObject entry = new JsonObject();
        entry.add("error", inner);
        return entry;
    }

    private static JsonArray notAvailable(String address) {
        return list(error(3, address, "resource, " + address + ", not available"));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static byte[] addressBytes(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (IOException e) {
            throw new IllegalArgumentException(ip, e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8").trim();
    }

    public static void main(String[] args) throws IOException {
        for (String ip : args.length > 0 ? args : new String[]{"127.0.0.1"}) {
            BridgeStandIn bridge = new BridgeStandIn(ip).start();
            System.out.println("Stand-in bridge " + bridge.getSerialNumber() + " on http://" + ip + ":" + PORT
                    + "/ (press its link button: curl -X POST http://" + ip + "/linkbutton)");
        }
    }
}
