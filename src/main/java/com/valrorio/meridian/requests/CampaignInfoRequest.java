package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;

/**
 * An app's campaigns, as pages whose "results" list them, or one campaign when an id is set.
 */
public class CampaignInfoRequest extends MeridianJSONRequest<JSONObject> {

    private final EditorKey appKey;
    private final String campaignId;

    private CampaignInfoRequest(Builder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.campaignId = builder.campaignId;
    }

    /**
     * Without an app key the request fails through its error listener, like any failed load.
     */
    @Override
    protected String getUrl() {
        if (appKey == null) {
            throw new IllegalStateException("Must call Builder.setAppKey().");
        }
        // With no campaign id the path ends at "/campaigns", the paged list. With id "7" it ends
        // "/campaigns/7".
        return apiUrl("apps/" + appKey.getId() + "/campaigns" + (campaignId == null ? "" : "/" + campaignId));
    }

    @Override
    protected JSONObject parse(JSONObject json) {
        // The JSON comes back untouched, so callers read "results" or the single campaign
        // themselves.
        return json;
    }

    public static class Builder extends MeridianRequest.Builder<JSONObject, Builder> {
        private EditorKey appKey;
        private String campaignId;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        /**
         * The app key is not checked here. A missing key only shows up once the request is sent.
         */
        public CampaignInfoRequest build() {
            return new CampaignInfoRequest(this);
        }
    }
}
