package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Geom;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of a computed route.
 */
public class Route implements Serializable {
	private static final long serialVersionUID = 0L;
	private static final MeridianLogger logger = MeridianLogger.forTag("Route").andFeature(MeridianLogger.Feature.DIRECTIONS);

	private List<RouteStep> steps;
	private TransportType transportType;
	private float distance;
	private double expectedTravelTime;
	private DirectionsSource.MapPoint originPoint;
	private Placemark nearestPlacemarkToOrigin;
	private Placemark nearestPlacemarkToDestination;

	/**
	 * Contains information about where to advance a {@link Route} based on current location.
	 */
	public static class AutoAdvanceInfo {
		private final PointF point = new PointF(0, 0);
		private int autoAdvanceIndex = 0;
		private final ArrayList<Double> distanceToTransitions;
		private Boolean shouldReroute = false;

		private AutoAdvanceInfo(MeridianLocation location, List<RouteStep> steps, MapInfo currentMap, DirectionsSource.MapPoint originPoint) {
			// Place marker where the user is.
			distanceToTransitions = new ArrayList<>(Collections.nCopies(steps.size(), 0.0));
			// Without a map or point, the result stays at index 0 with no snap and no reroute.
			if ((location.getMapKey() == null) || (location.getPoint() == null)) {
				return;
			}
			point.set(location.getPoint());
			double stepAutoAdvanceDistance = Double.MAX_VALUE;
			// First, find whatever route segment the presented location overlaps, if any
			for (RouteStep step : steps) {
				// Only steps on the user's current map are considered, so distances are compared
				// in one coordinate space.
				if ((step.getMapKey() == null) || !step.getMapKey().equals(location.getMapKey())) {
					continue;
				}
				PathProjection pathProjection = new PathProjection(location.getPoint(), step.getPathPoints());
				double distanceAway = pathProjection.getDistance() / currentMap.getUnitsPerMeter();
				// Using <= means a later step wins a tie, moving the index forward on shared
				// endpoints.
				if (distanceAway <= stepAutoAdvanceDistance) {
					stepAutoAdvanceDistance = distanceAway;
					// indexOf returns the first equal step, which matters if equals ever treats
					// two steps as the same.
					autoAdvanceIndex = steps.indexOf(step);
					if (distanceAway < Meridian.getShared().getRouteSnapDistance()) {
						point.set(pathProjection.getSnappedPoint());
						distanceToTransitions.set(steps.indexOf(step), pathProjection.getDistanceAlongPath());
					}
				}
			}
			// Then, determine if we have gotten closer to the next step
			if (autoAdvanceIndex + 1 < steps.size()) {
				RouteStep currentStep = steps.get(autoAdvanceIndex);
				RouteStep nextStep = steps.get(autoAdvanceIndex + 1);
				float pathPoints[] = nextStep.getPathPoints();
				PointF point = new PointF(pathPoints[0], pathPoints[1]);
				if ((nextStep.getMapKey() != null) && nextStep.getMapKey().equals(currentStep.getMapKey())) {
					// Advances early when the user is within 15% of the current step's length from
					// the next step's start, e.g. 20 m step → 3 m.
					if ((float) (Geom.distanceBetweenTwoPoints(location.getPoint(), point) / currentMap.getUnitsPerMeter()) < currentStep.getDistance() * 0.15f) {
						autoAdvanceIndex++;
						this.point.set(point);
					}
				}
			}

			// And determine if pathnavigator should re-calculate a new route because of location difference.
			if (stepAutoAdvanceDistance > Meridian.getShared().getRerouteDistance()) {
				shouldReroute = true;
				// A route with no steps has no start to measure against.
				if (steps.isEmpty()) {
					return;
				}
				// Considering curved path that by segment the route have a direction off to final destination.
				RouteStep firstStep = steps.get(0);
				float[] pathPoints = firstStep.getPathPoints();
				PointF point = new PointF(pathPoints[0], pathPoints[1]);
				if ((location.getMapKey() == null) || (!location.getMapKey().equals(originPoint.getMapKey())) || (!location.getMapKey().equals(firstStep.getMapKey()))) {
					return;
				}

				// Tolerates a user still walking from the original source toward the route start:
				// distance is measured to that connecting line instead.
				PointF closestOriginPoint = Geom.closestPointAlongLineToPoint(originPoint.getPoint(), point, location.getPoint());
				double distanceAway = Geom.distanceBetweenTwoPoints(closestOriginPoint, location.getPoint()) / currentMap.getUnitsPerMeter();
				if (distanceAway <= Meridian.getShared().getRerouteDistance()) {
					// User is in trajectory of closer to points of path between current source point and first segment of the route.
					shouldReroute = false;
				}
			}
		}

		public int getAutoAdvanceIndex() {
			return autoAdvanceIndex;
		}

		/**
		 * The {@link RouteStep}'s distance to a transition point based on which {@link RouteStep} in
		 * the current {@link Route} contains the given index.
		 *
		 * @param index of the {@link RouteStep} in the current {@link Route}
		 * @return The distance to the next transition point, or zero if there is no good transition point.
		 */
		public double getDistanceToStepTransition(int index) {
			return distanceToTransitions.get(index);
		}

		public PointF getPoint() {
			return point;
		}

		/**
		 * Tells the {@link PathNavigator} that a new route needs to be calculated,
		 * often due to a changed location or destination.
		 */
		public Boolean getShouldReroute() {
			return shouldReroute;
		}
	}

	/**
	 * Finds the nearest point on a polyline of x,y pairs and the path length left after it, all in
	 * map units.
	 */
	private static class PathProjection {
		private PointF snappedPoint = new PointF(0, 0);
		private double distance = Double.MAX_VALUE;
		private double distanceAlongPath = 0;
		private double pathLength = 0;

		public PathProjection(PointF searchPoint, float[] pathPoints) {
			// A path with more than one point is treated as segments; a single point (length 2)
			// snaps directly to it.
			if (pathPoints.length > 3) {
				PointF lineA = new PointF(0, 0);
				PointF lineB = new PointF(0, 0);
				// i indexes the second point's y; each segment is (i-3,i-2) to (i-1,i).
				for (int i = 3; i < pathPoints.length; i += 2) {
					lineA.set(pathPoints[i - 3], pathPoints[i - 2]);
					lineB.set(pathPoints[i - 1], pathPoints[i]);
					PointF testSnappedPoint = Geom.closestPointAlongLineToPoint(lineA, lineB, searchPoint);
					double testDistance = Geom.distanceBetweenTwoPoints(searchPoint, testSnappedPoint);
					if (testDistance < distance) {
						snappedPoint.set(testSnappedPoint);
						distance = testDistance;
						distanceAlongPath = pathLength + Geom.distanceBetweenTwoPoints(lineA, snappedPoint);
					}
					pathLength += Geom.distanceBetweenTwoPoints(lineA, lineB);
				}
			} else if (pathPoints.length == 2) {
				snappedPoint.set(pathPoints[0], pathPoints[1]);
				distance = Geom.distanceBetweenTwoPoints(searchPoint, new PointF(pathPoints[0], pathPoints[1]));
			}
		}

		public PointF getSnappedPoint() {
			return snappedPoint;
		}

		public double getDistance() {
			return distance;
		}

		// Remaining length of the path after the snapped point.
		public double getDistanceAlongPath() {
			return pathLength - distanceAlongPath;
		}
	}

	/**
	 * Returns path-segment indexes of step among consecutive steps on the same map, resetting at
	 * map changes; e.g. counts 3,2 on one map give [3,5] for the second step.
	 */
	public static int[] getIndexesForStepInRoute(RouteStep step, Route route) {
		int[] indexes = new int[]{0, 0};
		EditorKey lastMapKey = null;
		for (RouteStep s : route.getSteps()) {
			if (s == step) {
				if ((lastMapKey != null) && (!lastMapKey.equals(s.getMapKey()))) {
					indexes[0] = 0;
				}
				indexes[1] += indexes[0] + s.getPathSegmentCount();
				break;
			}
			if ((lastMapKey != null) && (!lastMapKey.equals(s.getMapKey()))) {
				indexes[0] = s.getPathSegmentCount();
			} else {
				indexes[0] += s.getPathSegmentCount();
			}
			lastMapKey = s.getMapKey();
		}
		// A step that is absent or has zero segments gives null.
		return indexes[1] != 0 ? indexes : null;
	}

	public static Route fromJSONObject(JSONObject object, EditorKey appKey, DirectionsSource.MapPoint originPoint) throws JSONException {
		Route ret = new Route();
		ret.distance = (float) object.getDouble("distance");
		ret.expectedTravelTime = object.getDouble("time");
		String type = object.getString("type");
		// Any other type string leaves transportType null.
		if ("walking".equals(type)) ret.transportType = TransportType.WALKING;
		else if ("accessible".equals(type)) ret.transportType = TransportType.ACCESSIBLE;
		ret.originPoint = originPoint;
		ret.steps = new ArrayList<>();
		JSONArray stepsArray = object.getJSONArray("steps");
		for (int i = 0; i < stepsArray.length(); i++) {
			ret.steps.add(RouteStep.fromJSONObject(stepsArray.getJSONObject(i), appKey));
		}

		if (ret.steps.size() > 0) {
			RouteStep firstStep = ret.steps.get(0);

			EditorKey mapKey = firstStep.getMapKey();
			// Placemark keys are tied to the map of the first step for the origin and of the last
			// step for the destination.
			if (object.has("from_placemark_id")) {
				ret.nearestPlacemarkToOrigin = new Placemark();
				ret.nearestPlacemarkToOrigin.setKey(EditorKey.forPlacemark(object.optString("from_placemark_id"), mapKey));
				ret.nearestPlacemarkToOrigin.setName(object.optString("from_placemark_name", ""));
			}

			RouteStep lastStep = ret.steps.get(ret.steps.size() - 1);
			mapKey = lastStep.getMapKey();
			if (object.has("to_placemark_id")) {
				ret.nearestPlacemarkToDestination = new Placemark();
				ret.nearestPlacemarkToDestination.setKey(EditorKey.forPlacemark(object.optString("to_placemark_id"), mapKey));
				ret.nearestPlacemarkToDestination.setName(object.optString("to_placemark_name", ""));
			}
		}

		return ret;
	}

	/**
	 * Returns the distance in meters for this {@link Route}.
	 */
	public float getDistance() {
		return distance;
	}

	/**
	 * Returns the expected travel time for this {@link Route}.
	 */
	public double getExpectedTravelTime() {
		return expectedTravelTime;
	}

	/**
	 * Returns an array of indexes for the given {@link RouteStep} in this {@link Route}.
	 *
	 * @param step the {@link RouteStep} to get the indexes for
	 * @return a two-element array containing start and end indexes for this step, or null if the step is not contained in this Route.
	 */
	public int[] getIndexesForStep(RouteStep step) {
		return Route.getIndexesForStepInRoute(step, this);
	}

	/**
	 * Returns the nearest placemark to the destination of this route.
	 */
	public Placemark getNearestPlacemarkToDestination() {
		return nearestPlacemarkToDestination;
	}

	/**
	 * Returns the nearest placemark to the origin of this route.
	 */
	public Placemark getNearestPlacemarkToOrigin() {
		return nearestPlacemarkToOrigin;
	}

	public float[] getPointsFor(EditorKey mapKey) {
		List<RouteStep> steps = getStepsForMapKey(mapKey);
		if (steps == null) {
			return new float[0];
		}

		int pointCount = 0;
		for (RouteStep step : steps) {
			pointCount += step.getPathPoints().length;
		}
		// Each step after the first repeats the previous step's last point, so one x,y pair per
		// joined step is dropped.
		float[] ret = new float[pointCount - ((steps.size() - 1) * 2)];
		int idx = 0;
		for (int i = 0; i < steps.size(); ++i) {
			RouteStep step = steps.get(i);
			for (int ndx = 0; ndx < step.getPathPoints().length; ++ndx) {
				// The first step keeps its starting pair; later steps skip it as a duplicate.
				if ((i == 0) || (ndx >= 2)) {
					ret[idx++] = step.getPathPoints()[ndx];
				}
			}
		}

		return ret;
	}

	/**
	 * Streets and information about each walking step within the computed route.
	 *
	 * @return The RouteSteps associated with this Route.
	 */
	public List<RouteStep> getSteps() {
		return steps;
	}

	public List<RouteStep> getStepsForMapKey(EditorKey mapKey) {
		ArrayList<RouteStep> ret = new ArrayList<>();
		for (RouteStep s : getSteps()) {
			// A step with no map key belongs to no map.
			if ((s.getMapKey() != null) && s.getMapKey().equals(mapKey)) {
				ret.add(s);
			}
		}

		return ret.size() > 0 ? ret : null;
	}

	public TransportType getTransportType() {
		return transportType;
	}

	/**
	 * Returns an AutoAdvanceInfo telling where we should advance to in our route based on the current
	 * location.
	 *
	 * @param location The current location of the user.
	 * @param map      The map that we are at right now
	 * @return The object containing information about where we should advance to.
	 */
	public AutoAdvanceInfo getAutoAdvanceInfo(MeridianLocation location, MapInfo map) {
		// This is lazily fixed on the first call from a location with a point, and the stored
		// origin persists for later calls.
		if ((originPoint == null) && (location.getPoint() != null)) {
			// Case that the DirectionsSource for route request was a Placmark.EditorKey.
			originPoint = new DirectionsSource.MapPoint();
			originPoint.setMapKey(location.getMapKey());
			originPoint.setPoint(location.getPoint());
		}
		return new AutoAdvanceInfo(location, steps, map, originPoint);
	}

}
