/*
 * Fetches one placemark from the app's placemark endpoint and turns the JSON into a Placemark tied
 * to the app key. The Builder collects the id and the app key. build() refuses to go on until both
 * are set, so getUrl and parse can rely on them being non-null.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.json.JSONObject;

/**
 * One placemark of an app by its id; null when the server has none.
 */
public class PlacemarkRequest extends MeridianJSONRequest<Placemark> {

    private final String placemarkId;
    private final EditorKey appKey;

    private PlacemarkRequest(Builder builder) {
        super(builder);
        this.placemarkId = builder.placemarkId;
        this.appKey = builder.appKey;
    }

    @Override
    protected String getUrl() {
        // For placemark "p" under app "a" the path is apps/a/placemarks/p, passed through apiUrl.
        return apiUrl("apps/" + appKey.getId() + "/placemarks/" + placemarkId);
    }

    @Override
    protected Placemark parse(JSONObject json) {
        return Placemark.fromJSON(json, appKey);
    }

    @Override
    protected Placemark onNotFound(HttpException e) {
        // Not-found yields a null placemark; the exception's details are ignored.
        return null;
    }

    public static class Builder extends MeridianRequest.Builder<Placemark, Builder> {
        private String placemarkId;
        private EditorKey appKey;

        public Builder setPlacemarkID(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public PlacemarkRequest build() {
            if (placemarkId == null || appKey == null) {
                throw new IllegalStateException("Must call Builder.setPlacemarkID() and Builder.setAppKey().");
            }
            return new PlacemarkRequest(this);
        }
    }
}
