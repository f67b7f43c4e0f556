/*
 * Stand-in for the live tags stream server, which cannot be had here: a Socket.IO server
 * (netty-socketio) at path /streams/v1beta1/tracking/websocket, namespace /locations, serving the
 * tags of stubs/server/data/sample.json. "authenticate" with the right editor token answers
 * "authenticated", any other "unauthenticated"; "subscribe" to a map answers "assets" with that
 * map's tags. moveTag and removeTag send "asset_update" and "asset_delete" to the map's
 * subscribers.
 */
package com.valrorio.meridian.stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TagsServer {

    private final SocketIOServer server;
    private final SocketIONamespace namespace;
    private final String token;
    private final String locationId;
    /**
     * MAC address to tag: name, map, x, y.
     */
    private final Map<String, Map<String, Object>> tags = new LinkedHashMap<>();

    public TagsServer(String token) throws IOException {
        this.token = token;
        try {
            JSONObject data = new JSONObject(new String(StubServer.resource("sample.json"), StandardCharsets.UTF_8));
            locationId = data.getJSONObject("app").getString("id");
            for (JSONObject tag : StubServer.each(data.getJSONArray("tags"))) {
                Map<String, Object> fields = new HashMap<>();
                fields.put("name", tag.getString("name"));
                fields.put("map", tag.getString("map"));
                fields.put("x", tag.getDouble("x"));
                fields.put("y", tag.getDouble("y"));
                tags.put(tag.getString("mac"), fields);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        try (ServerSocket socket = new ServerSocket(0)) {
            config.setPort(socket.getLocalPort());
        }
        config.setContext("/streams/v1beta1/tracking/websocket");
        server = new SocketIOServer(config);
        namespace = server.addNamespace("/locations");
        namespace.addEventListener("authenticate", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                boolean ok = TagsServer.this.token.equals(data.get("token"));
                client.set("authenticated", ok);
                client.sendEvent(ok ? "authenticated" : "unauthenticated");
            }
        });
        namespace.addEventListener("subscribe", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                if (!Boolean.TRUE.equals(client.get("authenticated"))) {
                    return;
                }
                String mapId = String.valueOf(data.get("mapID"));
                client.joinRoom(mapId);
                List<Map<String, Object>> assets = new ArrayList<>();
                synchronized (tags) {
                    for (String mac : tags.keySet()) {
                        if (mapId.equals(tags.get(mac).get("map"))) {
                            assets.add(asset(mac));
                        }
                    }
                }
                client.sendEvent("assets", assets);
            }
        });
        server.start();
    }

    /**
     * The address the tags stream is at.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getConfiguration().getPort();
    }

    public int getClientCount() {
        return namespace.getAllClients().size();
    }

    public void stop() {
        server.stop();
    }

    /**
     * A tag in the JSON that TagBeacon reads.
     */
    private Map<String, Object> asset(String mac) {
        Map<String, Object> tag = tags.get(mac);
        Map<String, Object> location = new HashMap<>();
        location.put("map_id", tag.get("map"));
        location.put("location_id", locationId);
        location.put("x", tag.get("x"));
        location.put("y", tag.get("y"));
        Map<String, Object> calculation = new HashMap<>();
        calculation.put("location", location);
        calculation.put("confidence", 0.9);
        calculation.put("timestamp", System.currentTimeMillis());
        Map<String, Object> calculations = new HashMap<>();
        calculations.put("default", calculation);
        Map<String, Object> editorData = new HashMap<>();
        editorData.put("name", tag.get("name"));
        Map<String, Object> asset = new HashMap<>();
        asset.put("mac", mac);
        asset.put("editor_data", editorData);
        asset.put("calculations", calculations);
        return asset;
    }

    public void moveTag(String mac, double x, double y) {
        Map<String, Object> update;
        synchronized (tags) {
            tags.get(mac).put("x", x);
            tags.get(mac).put("y", y);
            update = asset(mac);
        }
        namespace.getRoomOperations(String.valueOf(tags.get(mac).get("map"))).sendEvent("asset_update", update);
    }

    public void removeTag(String mac) {
        Map<String, Object> tag;
        synchronized (tags) {
            tag = tags.remove(mac);
        }
        Map<String, Object> deleted = new HashMap<>();
        deleted.put("mac", mac);
        namespace.getRoomOperations(String.valueOf(tag.get("map"))).sendEvent("asset_delete", deleted);
    }
}
