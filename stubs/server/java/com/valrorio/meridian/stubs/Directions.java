/*
 * Part of the server stand-in (see StubServer): a plain stand-in for the routing service. From
 * the source's point to the destination (a map point, a placemark, or the nearest placemark of a
 * type), one straight step on a shared map, or on different maps a step to the elevator on the
 * source map that leads to the destination map and one from its partner there; with no such
 * elevator the route is not found.
 */
package com.valrorio.meridian.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

class Directions {

    /**
     * A point on a map, and the placemark it is, if any.
     */
    private static class Spot {
        final String map;
        final double x;
        final double y;
        final JSONObject placemark;

        Spot(String map, double x, double y, JSONObject placemark) {
            this.map = map;
            this.x = x;
            this.y = y;
            this.placemark = placemark;
        }

        static Spot of(JSONObject placemark) throws JSONException {
            return new Spot(placemark.getString("map"), placemark.getDouble("x"), placemark.getDouble("y"), placemark);
        }

        double distanceTo(Spot other) {
            return Math.hypot(other.x - x, other.y - y);
        }
    }

    static JSONObject route(JSONObject data, Map<String, String> query) throws StubServer.NotFound, JSONException {
        Spot from = query.containsKey("from_placemark") ? placemark(data, query.get("from_placemark")) : point(data, query, "from");
        Spot to;
        if (query.containsKey("to_placemark")) {
            to = placemark(data, query.get("to_placemark"));
        } else if (query.containsKey("to_type")) {
            to = nearest(data, query.get("to_type"), from, null);
        } else {
            to = point(data, query, "to");
        }
        String transport = "accessible".equals(query.get("transport")) ? "accessible" : "walking";
        String destination = to.placemark != null ? to.placemark.getString("name") : "your destination";

        JSONArray steps = new JSONArray();
        if (from.map.equals(to.map)) {
            steps.put(step(data, from, to, "Walk to " + destination, "DirectionArrowStraight"));
        } else {
            Spot elevatorFrom = nearest(data, "elevator", from, to.map);
            Spot elevatorTo = nearest(data, "elevator", to, from.map);
            JSONObject toMap = StubServer.find(data, "maps", "id", to.map);
            steps.put(step(data, from, elevatorFrom, "Take the elevator to level " + toMap.getString("level_label"), "DirectionArrowStraight"));
            steps.put(step(data, elevatorTo, to, "Walk to " + destination, "DirectionsArrived"));
        }
        double distance = 0;
        for (int i = 0; i < steps.length(); i++) {
            distance += steps.getJSONObject(i).getDouble("distance");
        }
        JSONObject route = new JSONObject().put("distance", distance).put("time", distance / 1.4)
                .put("type", transport).put("steps", steps);
        if (from.placemark != null) {
            route.put("from_placemark_id", from.placemark.getString("id")).put("from_placemark_name", from.placemark.getString("name"));
        }
        if (to.placemark != null) {
            route.put("to_placemark_id", to.placemark.getString("id")).put("to_placemark_name", to.placemark.getString("name"));
        }
        return new JSONObject().put("routes", new JSONArray().put(route));
    }

    private static JSONObject step(JSONObject data, Spot a, Spot b, String text, String icon) throws JSONException {
        double unitsPerMeter = StubServer.find(data, "maps", "id", a.map).getDouble("units_per_meter");
        return new JSONObject().put("map_id", a.map).put("text", text)
                .put("points", (float) a.x + "," + (float) a.y + "," + (float) b.x + "," + (float) b.y)
                .put("distance", a.distanceTo(b) / unitsPerMeter).put("icon", icon);
    }

    private static Spot placemark(JSONObject data, String id) throws StubServer.NotFound, JSONException {
        JSONObject placemark = StubServer.find(data, "placemarks", "id", id);
        if (placemark == null) {
            throw new StubServer.NotFound();
        }
        return Spot.of(placemark);
    }

    private static Spot point(JSONObject data, Map<String, String> query, String prefix) throws StubServer.NotFound, JSONException {
        String map = query.get(prefix + "_map");
        if (map == null || StubServer.find(data, "maps", "id", map) == null) {
            throw new StubServer.NotFound();
        }
        return new Spot(map, Double.parseDouble(query.get(prefix + "_x")), Double.parseDouble(query.get(prefix + "_y")), null);
    }

    /**
     * The placemark of the type nearest to spot, on its map if one is there; with relatedMap, only
     * one on spot's map that leads to relatedMap.
     */
    private static Spot nearest(JSONObject data, String type, Spot spot, String relatedMap) throws StubServer.NotFound, JSONException {
        Spot best = null;
        for (JSONObject placemark : StubServer.each(data.getJSONArray("placemarks"))) {
            if (!type.equals(placemark.optString("type")) || (relatedMap != null
                    && !(spot.map.equals(placemark.optString("map")) && relatedMap.equals(placemark.optString("related_map"))))) {
                continue;
            }
            Spot candidate = Spot.of(placemark);
            boolean sameMap = candidate.map.equals(spot.map);
            boolean bestSameMap = best != null && best.map.equals(spot.map);
            if (best == null || (sameMap && !bestSameMap)
                    || (sameMap == bestSameMap && candidate.distanceTo(spot) < best.distanceTo(spot))) {
                best = candidate;
            }
        }
        if (best == null) {
            throw new StubServer.NotFound();
        }
        return best;
    }
}
