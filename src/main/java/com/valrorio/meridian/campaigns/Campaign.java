/*
 * Builds a campaign from the server's JSON and exposes its fields read-only. The monitoring
 * service decides when to fire from these fields: whether the campaign is active, whether it
 * triggers on entering or leaving, its beacons, its type and its per-beacon RSSI thresholds.
 * fromJSON is the only way to make one, and it fills every field, giving defaults for those the
 * JSON lacks.
 */
package com.valrorio.meridian.campaigns;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A proximity campaign: a notification shown when the device comes near (or leaves) its beacons.
 */
public class Campaign {

    /**
     * Its parent is the app's key when the JSON names an app.
     */
    private EditorKey key;
    private String title;
    private boolean active;
    private boolean onEnter;
    /**
     * Neither list is null after fromJSON; an absent array gives an empty list.
     */
    private ArrayList<String> enterBeacons;
    private ArrayList<String> exitBeacons;
    /**
     * Unlike the other strings, this stays null when absent.
     */
    private String targetUrl;
    private String message;
    private String type;
    private boolean alwaysBroadcast;
    private String ruleString;
    /**
     * Keys are kept in the case the server sends; the service compares them ignoring case.
     */
    private Map<String, Integer> rssiThreshold;

    private Campaign() {
    }

    /**
     * Reads the server's campaign JSON: id, app, title, active, on_enter, enter_beacons,
     * exit_beacons, target_url, message, type, always_broadcast, schedule and rssi_thresholds.
     * Absent fields keep empty values.
     */
    public static Campaign fromJSON(JSONObject json) {
        Campaign campaign = new Campaign();
        String app = json.optString("app", null);
        // optString("id") gives an empty string when the id is absent; without "app" the key has
        // no parent.
        campaign.key = new EditorKey(json.optString("id"), app == null ? null : new EditorKey(app));
        campaign.title = json.optString("title", "");
        campaign.active = json.optBoolean("active", false);
        // The default is true, so a campaign that omits on_enter is treated as an enter campaign.
        campaign.onEnter = json.optBoolean("on_enter", true);
        campaign.enterBeacons = strings(json.optJSONArray("enter_beacons"));
        campaign.exitBeacons = strings(json.optJSONArray("exit_beacons"));
        campaign.targetUrl = json.optString("target_url", null);
        campaign.message = json.optString("message", "");
        // Defaults to "passive", for which the service ignores the thresholds below.
        campaign.type = json.optString("type", "passive");
        campaign.alwaysBroadcast = json.optBoolean("always_broadcast", false);
        campaign.ruleString = json.optString("schedule", "");
        campaign.rssiThreshold = new HashMap<>();
        JSONObject thresholds = json.optJSONObject("rssi_thresholds");
        if (thresholds != null) {
            for (Iterator<String> it = thresholds.keys(); it.hasNext(); ) {
                String address = it.next();
                // A value that is not a number reads as 0.
                campaign.rssiThreshold.put(address, thresholds.optInt(address));
            }
        }
        return campaign;
    }

    /**
     * Each element is converted with optString, so non-string entries become their text form and a
     * missing array gives an empty list.
     */
    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(array.optString(i));
            }
        }
        return result;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return active;
    }

    public boolean getOnEnter() {
        return onEnter;
    }

    public ArrayList<String> getEnterBeacons() {
        return enterBeacons;
    }

    public ArrayList<String> getExitBeacons() {
        return exitBeacons;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getMessage() {
        return message;
    }

    /**
     * "active" or "passive".
     */
    public String getType() {
        return type;
    }

    public boolean isAlwaysBroadcast() {
        return alwaysBroadcast;
    }

    /**
     * The schedule the campaign broadcasts on.
     */
    public String getRuleString() {
        return ruleString;
    }

    /**
     * Beacon address to the RSSI it must be heard above.
     */
    public Map<String, Integer> getRSSIThreshold() {
        return rssiThreshold;
    }
}
