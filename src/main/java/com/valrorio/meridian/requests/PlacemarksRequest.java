/*
 * Fetches the placemarks listed under one map and parses the response's results array into
 * Placemark objects. The map key must carry its app key as parent: build() checks this, getUrl
 * reads the app id from it, and each placemark is created against that app key rather than the map
 * key.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The placemarks of a map, a list per page.
 */
public class PlacemarksRequest extends MeridianJSONRequest<List<Placemark>> {

    private final EditorKey mapKey;

    private PlacemarksRequest(Builder builder) {
        super(builder);
        this.mapKey = builder.mapKey;
    }

    @Override
    protected String getUrl() {
        // For map "m" under app "a" the path is apps/a/maps/m/placemarks.
        return apiUrl("apps/" + mapKey.getParent().getId() + "/maps/" + mapKey.getId() + "/placemarks");
    }

    @Override
    protected List<Placemark> parse(JSONObject json) throws Exception {
        // getJSONArray throws when results is absent, so such a response fails to parse; an empty
        // array gives an empty list.
        JSONArray results = json.getJSONArray("results");
        List<Placemark> placemarks = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            placemarks.add(Placemark.fromJSON(results.getJSONObject(i), mapKey.getParent()));
        }
        return placemarks;
    }

    public static class Builder extends MeridianRequest.Builder<List<Placemark>, Builder> {
        private EditorKey mapKey;

        public Builder setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
            return this;
        }

        public PlacemarksRequest build() {
            if (mapKey == null || mapKey.getParent() == null) {
                throw new IllegalStateException("Must call Builder.setMapKey() with a map key under its app key.");
            }
            return new PlacemarksRequest(this);
        }
    }
}
