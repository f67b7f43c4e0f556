package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models the server response containing all Routes between a single source and destination.
 */
public class DirectionsResponse {
	private List<Route> routes;

	private DirectionsResponse() {
	}

	/**
	 * Every route receives the same originPoint, which may be null when the source was not a map
	 * point.
	 */
	public static DirectionsResponse fromJSONObject(JSONObject object, EditorKey appKey, DirectionsSource.MapPoint originPoint) throws JSONException {
		DirectionsResponse ret = new DirectionsResponse();
		ret.routes = new ArrayList<>();
		// A missing "routes" array throws JSONException, and one bad route fails the whole
		// response.
		JSONArray routesArray = object.getJSONArray("routes");
		for (int i = 0; i < routesArray.length(); i++) {
			ret.routes.add(Route.fromJSONObject(routesArray.getJSONObject(i), appKey, originPoint));
		}

		return ret;
	}

	/**
	 * A List of all Routes between a single source and destination.
	 */
	public List<Route> getRoutes() {
		return routes;
	}
}
