package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the client needs to compute locations for one app: where its beacons are, and each
 * map's units per meter.
 */
public class ClientLocationData {

    /**
     * A beacon's place on a map.
     */
    public static class BeaconPosition {
        public final EditorKey mapKey;
        public final PointF point;

        BeaconPosition(EditorKey mapKey, PointF point) {
            this.mapKey = mapKey;
            this.point = point;
        }
    }

    private final Map<String, Double> unitsPerMeter = new HashMap<>();
    private final Map<String, BeaconPosition> beacons = new HashMap<>();

    /**
     * Reads the server's location data: "beacons" (address, map, x, y) and "units_per_meter"
     * (map id to value).
     */
    public static ClientLocationData fromJSON(JSONObject json, EditorKey appKey) {
        ClientLocationData data = new ClientLocationData();
        JSONArray beacons = json.optJSONArray("beacons");
        // A missing "beacons" array leaves no beacon positions.
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            JSONObject beacon = beacons.optJSONObject(i);
            // Addresses are upper-cased here and in getBeacon, so lookups ignore case. For a
            // duplicate address the last entry wins. Missing x or y reads as NaN.
            data.beacons.put(beacon.optString("address").toUpperCase(), new BeaconPosition(
                    EditorKey.forMap(beacon.optString("map"), appKey),
                    new PointF((float) beacon.optDouble("x"), (float) beacon.optDouble("y"))));
        }
        JSONObject upm = json.optJSONObject("units_per_meter");
        if (upm != null) {
            for (Iterator<String> it = upm.keys(); it.hasNext(); ) {
                String mapId = it.next();
                // Units per meter are keyed by map id alone, and a non-numeric value gives NaN.
                data.unitsPerMeter.put(mapId, upm.optDouble(mapId));
            }
        }
        return data;
    }

    public Map<String, Double> getUnitsPerMeter() {
        // This returns the live map, not a copy.
        return unitsPerMeter;
    }

    /**
     * The known position of a beacon address, or null.
     */
    public BeaconPosition getBeacon(String address) {
        return beacons.get(address.toUpperCase());
    }
}
