package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One map of an app: a level of a group, with where its image is and its scale.
 */
public class MapInfo implements Serializable {
    private static final long serialVersionUID = 0L;

    private EditorKey key;
    private String name;
    private int level;
    private String levelLabel;
    private String groupName;
    private EditorKey groupKey;
    private double unitsPerMeter;
    private String svgUrl;

    private MapInfo() {
    }

    /**
     * Reads the server's map JSON: id, name, level, level_label, group_id, group_name,
     * units_per_meter and svg_url.
     */
    public static MapInfo fromJSON(JSONObject json, EditorKey appKey) {
        MapInfo info = new MapInfo();
        info.key = EditorKey.forMap(json.optString("id"), appKey);
        // Absent fields fall back to defaults: name and level_label to null, level to 0,
        // group_name to "", and units_per_meter to 1.0.
        info.name = json.optString("name", null);
        info.level = json.optInt("level", 0);
        info.levelLabel = json.optString("level_label", null);
        info.groupName = json.optString("group_name", "");
        String groupId = json.optString("group_id", null);
        // A missing or empty group_id means the map has no group, and MapView then shows no level
        // picker.
        info.groupKey = groupId == null || groupId.length() == 0 ? null : new EditorKey(groupId, appKey);
        info.unitsPerMeter = json.optDouble("units_per_meter", 1.0);
        // Null when absent; MapView treats a null or empty URL as the app having no such map.
        info.svgUrl = json.optString("svg_url", null);
        return info;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getLevelLabel() {
        return levelLabel;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * The group's key under the app key, or null when the map has no group.
     */
    public EditorKey getGroupKey() {
        return groupKey;
    }

    public double getUnitsPerMeter() {
        return unitsPerMeter;
    }

    /**
     * Where the map's SVG image is, absolute or relative to the API's base address.
     */
    public String getSvgUrl() {
        return svgUrl;
    }
}
