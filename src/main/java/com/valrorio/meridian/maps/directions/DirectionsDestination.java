package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Models a destination for which directions are requested.
 */
public class DirectionsDestination implements Serializable {
	/**
	 * Only forPlacemarkKey sets this; destinations from the other factories leave it null.
	 */
	private List<EditorKey> searchExclusions;

	/**
	 * Constructs a DirectionsDestination from a MapPoint and MapKey.
	 *
	 * @param mapKey    The EditorKey of the map on which the destination lies.
	 * @param mapPointF The PointF of the destination.
	 * @return A DirectionsDestination for a MapPoint and MapKey.
	 */
	public static DirectionsDestination forMapPoint(EditorKey mapKey, PointF mapPointF) {
		if (mapKey == null) {
			throw new IllegalArgumentException("mapKey parameter must not be null.");
		}
		// NaN fails every comparison, so a NaN coordinate would poison later distance math;
		// infinities are not rejected here.
		if (mapPointF == null || Float.isNaN(mapPointF.x) || Float.isNaN(mapPointF.y)) {
			throw new IllegalArgumentException("point parameter must not be null and must have real numbers.");
		}
		MapPoint destination = new MapPoint();
		destination.setMapKey(mapKey);
		destination.setPointF(mapPointF);
		return destination;
	}

	/**
	 * Constructs a DirectionsDestination from an EditorKey of a Placemark. The given key is also
	 * used as the destination's only search exclusion.
	 *
	 * @param placemarkKey The EditorKey of the desired destination.
	 * @return A DirectionsDestination for a Placemark.EditorKey.
	 */
	public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
		if (placemarkKey == null) {
			throw new IllegalArgumentException("placemarkKey parameter must not be null.");
		}
		PlacemarkKey destination = new PlacemarkKey();
		destination.setPlacemarkKey(placemarkKey);
		// The target placemark is excluded from its own search, so a search from this destination
		// does not return the placemark itself.
		destination.setSearchExclusions(Arrays.asList(placemarkKey));
		return destination;
	}

	/**
	 * Constructs a List containing multiple DirectionsDestination objects from a Collection of Placemark
	 * EditorKeys. DirectionsDestinations in this collection will be generated using
	 * forPlacemarkKey(EditorKey).
	 *
	 * @param keys A Collection containing the EditorKeys of all desired destinations.
	 * @return A List of DirectionsDestination objects for a Collection of Placemark EditorKeys.
	 */
	public static List<DirectionsDestination> forPlacemarkKeys(Collection<EditorKey> keys) {
		// An empty collection is rejected rather than returning an empty list; a null key inside
		// it still throws from forPlacemarkKey.
		if (keys == null || keys.size() <= 0) {
			throw new IllegalArgumentException("placemarkKeys parameter must not be null or of zero size.");
		}
		List<DirectionsDestination> destinations = new ArrayList<>();
		for (EditorKey key : keys) {
			destinations.add(forPlacemarkKey(key));
		}
		return destinations;
	}

	/**
	 * Constructs a DirectionsDestination from a String type of a Placemark.
	 *
	 * @param placemarkType The String type of the collection of the desired destination.
	 * @return A DirectionsDestination for a Placemark type(String)
	 */
	public static DirectionsDestination forPlacemarkType(String placemarkType) {
		if (Strings.isNullOrEmpty(placemarkType)) {
			throw new IllegalArgumentException("placemarkType parameter must not be null or empty.");
		}
		PlacemarkType destination = new PlacemarkType();
		destination.setPlacemarkType(placemarkType);
		return destination;
	}

	/**
	 * Represents a destination that is an EditorKey of a Placemark.
	 */
	public static class PlacemarkKey extends DirectionsDestination {
		private EditorKey placemarkKey;

		public EditorKey getPlacemarkKey() {
			return placemarkKey;
		}

		public void setPlacemarkKey(EditorKey placemarkKey) {
			this.placemarkKey = placemarkKey;
		}
	}

	/**
	 * Represents a destination at a pixel-based (X/Y) location in a map image.
	 */
	public static class MapPoint extends DirectionsDestination {
		private EditorKey mapKey;
		private float pointX;
		private float pointY;

		public EditorKey getMapKey() {
			return mapKey;
		}

		public PointF getPointF() {
			return new PointF(pointX, pointY);
		}

		public void setMapKey(EditorKey key) {
			mapKey = key;
		}

		public void setPointF(PointF point) {
			pointX = point.x;
			pointY = point.y;
		}
	}

	/**
	 * Represents a destination given only as a placemark type string, which is non-empty when
	 * built through forPlacemarkType.
	 */
	public static class PlacemarkType extends DirectionsDestination {
		private String placemarkType;

		public String getPlacemarkType() {
			return placemarkType;
		}

		public void setPlacemarkType(String type) {
			placemarkType = type;
		}
	}

	public void setSearchExclusions(List<EditorKey> exclusions) {
		searchExclusions = exclusions;
	}

	public List<EditorKey> getSearchExclusions() {
		return searchExclusions;
	}
}
