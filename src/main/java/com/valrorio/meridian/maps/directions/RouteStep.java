package com.valrorio.meridian.maps.directions;

import android.graphics.RectF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A directional statement (and a map specification) within {@link Route#getSteps()}.
 */
public class RouteStep implements Serializable {
	private static final long serialVersionUID = 0L;

	private String instructions;
	private String icon;
	private String notice;
	private float distance;
	private float updatingDistance;
	private EditorKey mapKey;
	private float[] pathPoints;

	/**
	 * Not serialized; readObject rebuilds it from the points.
	 */
	private transient RectF pathRect;

	private static RectF computeBounds(float[] points) {
		// Max starts at 0, so coordinates below zero never raise the max; an empty array gives min
		// of MAX_VALUE.
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
		// A trailing unpaired value is ignored.
		for (int i = 0; i < points.length - 1; i += 2) {
			float x = points[i];
			float y = points[i + 1];

			if (x > maxX) maxX = x;
			if (y > maxY) maxY = y;
			if (x < minX) minX = x;
			if (y < minY) minY = y;
		}

		return new RectF(minX, minY, maxX, maxY);
	}

	private static float[] parsePoints(String pointString) {
		// Expects flat comma-separated numbers "x,y,x,y"; a bad token throws
		// NumberFormatException.
		String[] strings = pointString.split(",");
		float[] ret = new float[strings.length];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = Float.parseFloat(strings[i]);
		}
		return ret;
	}

	public static RouteStep fromJSONObject(JSONObject object, EditorKey appKey) throws JSONException {
		RouteStep ret = new RouteStep();
		ret.mapKey = new EditorKey(object.getString("map_id"), appKey);
		ret.instructions = object.getString("text");
		ret.pathPoints = parsePoints(object.getString("points"));
		ret.pathRect = computeBounds(ret.pathPoints);
		ret.distance = (float) object.getDouble("distance");
		ret.updatingDistance = 0;

		// isNull also covers an absent key, so a missing icon yields null rather than an
		// exception.
		if (object.isNull("icon")) {
			ret.icon = null;
		} else {
			ret.icon = object.getString("icon");
		}

		return ret;
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		pathRect = computeBounds(pathPoints);
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// default serialization
		oos.defaultWriteObject();
	}

	/**
	 * Returns the distance in meters for this {@link RouteStep}.
	 */
	public float getDistance() {
		return distance;
	}

	public float getHeading() {
		float[] points = getPathPoints();
		float heading = 0.0f;
		if (points.length < 4) {
			return heading;
		}
		float x0 = points[0];
		float y0 = points[1];
		double x1 = points[points.length - 2];
		double y1 = points[points.length - 1];
		// Heading in radians from the first to the last point, offset by a quarter turn and
		// negated to suit map rotation.
		heading = (float) -(Math.atan2(y1 - y0, x1 - x0) + Math.PI / 2);  // rad
		return heading;
	}

	/**
	 * Returns an icon identifier for this {@link RouteStep}.
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * Returns the instructions for this {@link RouteStep}.
	 */
	public String getInstructions() {
		return instructions;
	}

	public EditorKey getMapKey() {
		return mapKey;
	}

	/**
	 * Returns an optional notice for this {@link RouteStep}. May be null.
	 */
	public String getNotice() {
		return notice;
	}

	/**
	 * Returns the array of points for this {@link RouteStep}.
	 */
	public float[] getPathPoints() {
		return pathPoints;
	}

	public RectF getPathRect() {
		return pathRect;
	}

	public int getPathSegmentCount() {
		// n points give n−1 segments; one point gives 0.
		return getPathPoints().length / 2 - 1;
	}

	/**
	 * <p>Returns the updating distance to this RouteStep, or the same value as
	 * {@link #getDistance()} if no updating distance has been set.
	 *
	 * @return the distance to this RouteStep in meters
	 */
	public float getUpdatingDistance() {
		// Zero counts as "not set", so a real update to exactly 0 reports the full distance.
		return updatingDistance == 0 ? distance : updatingDistance;
	}

	/**
	 * <p>Sets the updatingDistance for this RouteStep.</p>
	 *
	 * @param distanceInMeters the new distance to this step
	 */
	public void setUpdatingDistance(float distanceInMeters) {
		updatingDistance = distanceInMeters;
	}
}
