/*
 * Holds one placemark of a map, built from the server's JSON by fromJSON and then read through
 * getters; only the key and the name can be set afterwards. The placemark key is made under a map
 * key that comes from the same app key. A missing x or y stays NaN, which isInvalid reports as
 * having no usable point. The color falls back to gray, and the type name falls back to the type.
 */
package com.valrorio.meridian.editor;

import android.graphics.Color;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A named point of a map, as the server describes it.
 */
public class Placemark implements Serializable {
    private static final long serialVersionUID = 0L;

    private EditorKey key;
    private String name;
    private String type;
    private String typeName;
    private int color = Color.GRAY;
    private float x = Float.NaN;
    private float y = Float.NaN;
    private boolean hideOnMap;
    private float minZoomLevel;
    private float maxZoomLevel;
    private EditorKey relatedMapKey;

    public Placemark() {
    }

    /**
     * Reads the server's placemark JSON: id, map, name, type, type_name, color ("#rrggbb"), x, y,
     * hide_on_map, min_zoom, max_zoom and related_map.
     */
    public static Placemark fromJSON(JSONObject json, EditorKey appKey) {
        Placemark placemark = new Placemark();
        EditorKey mapKey = EditorKey.forMap(json.optString("map"), appKey);
        placemark.key = EditorKey.forPlacemark(json.optString("id"), mapKey);
        placemark.name = json.optString("name", null);
        placemark.type = json.optString("type", null);
        // Falls back to the type read on the line above, so type must be assigned first.
        placemark.typeName = json.optString("type_name", placemark.type);
        String color = json.optString("color", null);
        if (color != null) {
            // Accepts the color with or without a leading '#', so "ff0000" and "#ff0000" give the
            // same value; Color.parseColor throws IllegalArgumentException on text it cannot read.
            placemark.color = Color.parseColor(color.startsWith("#") ? color : "#" + color);
        }
        // Absent coordinates stay NaN rather than 0, so a placemark without a point is caught by
        // isInvalid instead of being placed at the map origin.
        placemark.x = (float) json.optDouble("x", Float.NaN);
        placemark.y = (float) json.optDouble("y", Float.NaN);
        placemark.hideOnMap = json.optBoolean("hide_on_map", false);
        // Absent zoom limits read as 0.
        placemark.minZoomLevel = (float) json.optDouble("min_zoom", 0);
        placemark.maxZoomLevel = (float) json.optDouble("max_zoom", 0);
        String related = json.optString("related_map", null);
        // An empty related_map is treated like a missing one and leaves relatedMapKey null.
        if (related != null && related.length() > 0) {
            placemark.relatedMapKey = EditorKey.forMap(related, appKey);
        }
        return placemark;
    }

    public EditorKey getKey() {
        return key;
    }

    public void setKey(EditorKey key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getColor() {
        return color;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * True when the placemark has no usable point on its map.
     */
    public boolean isInvalid() {
        // Any one of these makes the placemark invalid: no key, a key without a parent, or either
        // coordinate NaN.
        return key == null || key.getParent() == null || Float.isNaN(x) || Float.isNaN(y);
    }

    public boolean isHideOnMap() {
        return hideOnMap;
    }

    public float getMinZoomLevel() {
        return minZoomLevel;
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    /**
     * The map this placemark links to, such as the other end of an elevator, or null.
     */
    public EditorKey getRelatedMapKey() {
        return relatedMapKey;
    }
}
