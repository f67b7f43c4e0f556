package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * Models a source to be used for directions requests.
 * <p>
 * A source is either a {@link MapPoint}, or a {@link PlacemarkKey}.
 */
public class DirectionsSource implements Serializable {

	/**
	 * Returns a {@link DirectionsSource} populated with the given mapKey and PointF values.
	 *
	 * @param mapKey   the EditorKey of the map
	 * @param mapPoint the point on the map image
	 * @return a {@link MapPoint} source
	 */
	public static DirectionsSource forMapPoint(EditorKey mapKey, PointF mapPoint) {
		if (mapKey == null) {
			throw new IllegalArgumentException("mapKey parameter must not be null.");
		}
		// Same NaN guard as the destination factory: NaN coordinates would break projection and
		// distance results.
		if (mapPoint == null || Float.isNaN(mapPoint.x) || Float.isNaN(mapPoint.y)) {
			throw new IllegalArgumentException("point parameter must not be null and must have real numbers.");
		}
		MapPoint point = new MapPoint();
		// The coordinates are copied out of the PointF, so later changes to the caller's object do
		// not move the source.
		point.setPoint(mapPoint);
		point.setMapKey(mapKey);
		return point;
	}

	/**
	 * Returns a {@link DirectionsSource} populated with the given placemarkKey.
	 *
	 * @param placemarkKey the EditorKey of the source Placemark
	 * @return a {@link PlacemarkKey} source
	 */
	public static DirectionsSource forPlacemarkKey(EditorKey placemarkKey) {
		if (placemarkKey == null) {
			throw new IllegalArgumentException("placemarkKey parameter must not be null.");
		}
		PlacemarkKey source = new PlacemarkKey();
		source.setPlacemarkKey(placemarkKey);
		return source;
	}

	/**
	 * Describes a DirectionsSource that is a Map and a point on it.
	 */
	public static class MapPoint extends DirectionsSource {
		private EditorKey mapKey;
		private float pointX;
		private float pointY;

		public EditorKey getMapKey() {
			return mapKey;
		}

		public PointF getPoint() {
			return new PointF(pointX, pointY);
		}

		public void setMapKey(EditorKey key) {
			mapKey = key;
		}

		public void setPoint(PointF point) {
			pointX = point.x;
			pointY = point.y;
		}
	}

	/**
	 * Describes a DirectionsSource that is a Placemark who's respective map and point is used.
	 */
	public static class PlacemarkKey extends DirectionsSource {
		private EditorKey placemarkKey;

		public EditorKey getPlacemarkKey() {
			return placemarkKey;
		}

		public void setPlacemarkKey(EditorKey pk) {
			placemarkKey = pk;
		}
	}

}
