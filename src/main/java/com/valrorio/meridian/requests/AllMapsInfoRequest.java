/*
 * Fetches the maps of one app and turns each page's results array into MapInfo objects tied to
 * that app. The parent request class follows the pages, calling parse once per page, and the
 * builder refuses to build without an app id.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The maps of an app.
 */
public class AllMapsInfoRequest extends MeridianJSONRequest<List<MapInfo>> {

    private final String appId;

    private AllMapsInfoRequest(Builder builder) {
        super(builder);
        this.appId = builder.appId;
    }

    @Override
    protected String getUrl() {
        return apiUrl("apps/" + appId + "/maps");
    }

    @Override
    protected List<MapInfo> parse(JSONObject json) throws Exception {
        // One key is built per page and shared by every MapInfo parsed from it.
        EditorKey appKey = new EditorKey(appId);
        // A page without a results array throws here, and the exception reaches the error listener
        // through sendRequest.
        JSONArray results = json.getJSONArray("results");
        List<MapInfo> maps = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            maps.add(MapInfo.fromJSON(results.getJSONObject(i), appKey));
        }
        return maps;
    }

    public static class Builder extends MeridianRequest.Builder<List<MapInfo>, Builder> {
        private String appId;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public AllMapsInfoRequest build() {
            // Checked at build time so the URL can never contain apps/null/maps.
            if (appId == null) {
                throw new IllegalStateException("Must call Builder.setAppId().");
            }
            return new AllMapsInfoRequest(this);
        }
    }
}
