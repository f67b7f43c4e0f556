/*
 * Builds a directions query from a source, a destination and a transport type, then parses the
 * reply into a DirectionsResponse. The source is either a map point or a placemark; the
 * destination is a map point, a placemark or a placemark type, and each kind writes its own query
 * parameters. The builder demands the app id, source and destination and defaults the transport to
 * walking. When the source is a map point, it is passed to the response parser as the origin.
 */
package com.valrorio.meridian.requests;

import android.graphics.PointF;
import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.TransportType;

import org.json.JSONObject;

/**
 * Routes from a source to a destination within an app.
 */
public class DirectionsRequest extends MeridianJSONRequest<DirectionsResponse> {

    private final String appId;
    private final DirectionsSource source;
    private final DirectionsDestination destination;
    private final TransportType transportType;

    private DirectionsRequest(Builder builder) {
        super(builder);
        this.appId = builder.appId;
        this.source = builder.source;
        this.destination = builder.destination;
        this.transportType = builder.transportType;
    }

    @Override
    protected String getUrl() {
        // buildUpon keeps the address apiUrl produced, and appendQueryParameter encodes each
        // value, so ids and type names need no escaping here.
        Uri.Builder uri = Uri.parse(apiUrl("apps/" + appId + "/directions")).buildUpon();
        // Any source that is not a MapPoint is cast to PlacemarkKey; since getUrl runs inside
        // execute, a failed cast reaches the error listener.
        if (source instanceof DirectionsSource.MapPoint) {
            DirectionsSource.MapPoint point = (DirectionsSource.MapPoint) source;
            appendPoint(uri, "from", point.getMapKey(), point.getPoint());
        } else {
            uri.appendQueryParameter("from_placemark", ((DirectionsSource.PlacemarkKey) source).getPlacemarkKey().getId());
        }
        // Three destination kinds are told apart; whatever is neither a MapPoint nor a
        // PlacemarkKey is cast to PlacemarkType.
        if (destination instanceof DirectionsDestination.MapPoint) {
            DirectionsDestination.MapPoint point = (DirectionsDestination.MapPoint) destination;
            appendPoint(uri, "to", point.getMapKey(), point.getPointF());
        } else if (destination instanceof DirectionsDestination.PlacemarkKey) {
            uri.appendQueryParameter("to_placemark", ((DirectionsDestination.PlacemarkKey) destination).getPlacemarkKey().getId());
        } else {
            uri.appendQueryParameter("to_type", ((DirectionsDestination.PlacemarkType) destination).getPlacemarkType());
        }
        // Only ACCESSIBLE sends accessible; WALKING, and a null transport type set through the
        // builder, both send walking.
        uri.appendQueryParameter("transport", transportType == TransportType.ACCESSIBLE ? "accessible" : "walking");
        return uri.build().toString();
    }

    /**
     * For prefix from and point (12.5, 40.0) this adds from_map with the map id, from_x=12.5 and
     * from_y=40.0, as Float.toString writes 40 as 40.0.
     */
    private static void appendPoint(Uri.Builder uri, String prefix, EditorKey mapKey, PointF point) {
        uri.appendQueryParameter(prefix + "_map", mapKey.getId())
                .appendQueryParameter(prefix + "_x", Float.toString(point.x))
                .appendQueryParameter(prefix + "_y", Float.toString(point.y));
    }

    @Override
    protected DirectionsResponse parse(JSONObject json) throws Exception {
        // A placemark source gives no origin, so the parser receives null.
        DirectionsSource.MapPoint origin = source instanceof DirectionsSource.MapPoint ? (DirectionsSource.MapPoint) source : null;
        return DirectionsResponse.fromJSONObject(json, new EditorKey(appId), origin);
    }

    public static class Builder extends MeridianRequest.Builder<DirectionsResponse, Builder> {
        private String appId;
        private DirectionsSource source;
        private DirectionsDestination destination;
        /**
         * Used when setTransportType is never called.
         */
        private TransportType transportType = TransportType.WALKING;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setSource(DirectionsSource source) {
            this.source = source;
            return this;
        }

        public Builder setDestination(DirectionsDestination destination) {
            this.destination = destination;
            return this;
        }

        public Builder setTransportType(TransportType transportType) {
            this.transportType = transportType;
            return this;
        }

        public DirectionsRequest build() {
            // The transport type is not checked, because getUrl maps every value other than
            // ACCESSIBLE to walking.
            if (appId == null || source == null || destination == null) {
                throw new IllegalStateException("Must set the app id, the source and the destination.");
            }
            return new DirectionsRequest(this);
        }
    }
}
