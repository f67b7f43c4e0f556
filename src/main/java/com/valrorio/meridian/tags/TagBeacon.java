/*
 * Holds one tracked tag as parsed from server JSON. fromJSON builds a full instance from an asset
 * object, while fromUpdateJSON and updateFromJSON apply the smaller stream messages. Each path
 * runs parseEditorData for name, image, external id and labels, and parseCalculations for map and
 * location ids, coordinates, confidence and timestamp; only fromJSON reads the map block. Identity
 * is the MAC alone, so a list can find the stored instance for an incoming update, and getLocation
 * turns the stored fields into a fresh MeridianLocation.
 */
package com.valrorio.meridian.tags;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagBeacon {
	private static final MeridianLogger LOG = MeridianLogger.forTag("TagBeacon").andFeature(MeridianLogger.Feature.TAGS);

	private final String mac;
	private String name;
	private String imageUrl;
	private String locationId;
	private String externalId;
	private String mapId;
	private String mapName;
	private List<String> labels;
	private String groupName;
	private double x, y;
	private double timestamp;
	private double confidence;

	private TagBeacon(String mac) {
		this.mac = mac;
	}

	/**
	 * Replaces name, image URL and external id with optString values, which are empty strings when
	 * a key is absent. It always starts a new label list, so a later call drops earlier labels.
	 * Tag entries without a name are skipped, and a non-object entry throws out to the caller.
	 */
	private void parseEditorData(final JSONObject editorData) throws JSONException {
		this.name = editorData.optString("name");
		this.imageUrl = editorData.optString("image_url");
		this.externalId = editorData.optString("external_id");

		labels = new ArrayList<>();
		if (editorData.has("tags")) {
			final JSONArray tagsData = editorData.getJSONArray("tags");
			for (int i = 0; i < tagsData.length(); ++i) {
				JSONObject asset = tagsData.getJSONObject(i);
				if (asset.has("name")) {
					labels.add(asset.getString("name"));
				}
			}
		}
	}

	private void parseMapData(JSONObject mapObject) throws JSONException {
		mapName = mapObject.optString("name");
		groupName = mapObject.optString("group_name");
	}

	/**
	 * Reads calculations.default.location only when every level is a JSON object; otherwise all
	 * location fields keep their earlier values. Empty ids become null. A missing map_id or
	 * location_id throws inside the try and is only logged, so fields assigned before it change
	 * and the rest keep their old values. Missing x, y, confidence or timestamp become NaN through
	 * optDouble.
	 */
	private void parseCalculations(JSONObject object) {
		// Parse the calculation
		if (object.optJSONObject("calculations") != null) {
			try {
				final JSONObject calculations = object.getJSONObject("calculations");
				if (calculations.optJSONObject("default") != null) {
					final JSONObject defaults = calculations.getJSONObject("default");
					if (defaults.optJSONObject("location") != null) {
						final JSONObject location = defaults.getJSONObject("location");
						mapId = location.getString("map_id");
						if (Strings.isNullOrEmpty(mapId)) {
							mapId = null;
						}
						locationId = location.getString("location_id");
						if (Strings.isNullOrEmpty(locationId)) {
							locationId = null;
						}
						x = location.optDouble("x");
						y = location.optDouble("y");
						confidence = defaults.optDouble("confidence");
						timestamp = defaults.optDouble("timestamp");
					}
				}
			} catch (JSONException e) {
				LOG.e("Error parsing location", e);
			}
		}
	}

	/**
	 * Returns null when there is no mac key. Editor fields come from editor_data when it is an
	 * object, else from the top level of the same object. Map name and group come only from a map
	 * object.
	 */
	public static TagBeacon fromJSON(final JSONObject data) throws JSONException {
		if (!data.has("mac")) {
			return null;
		}
		final String tag_mac = data.getString("mac");

		final TagBeacon result = new TagBeacon(tag_mac);

		if (data.optJSONObject("editor_data") != null) {
			final JSONObject editorData = data.getJSONObject("editor_data");
			result.parseEditorData(editorData);
		} else {
			result.parseEditorData(data);
		}

		result.parseCalculations(data);

		if (data.optJSONObject("map") != null) {
			final JSONObject mapData = data.getJSONObject("map");
			result.parseMapData(mapData);
		}

		return result;
	}

	/**
	 * Unlike fromJSON, a missing or empty mac gives null, and parse errors are logged rather than
	 * thrown.
	 */
	public static TagBeacon fromUpdateJSON(final JSONObject data) {
		final String tag_mac = data.optString("mac");
		if (Strings.isNullOrEmpty(tag_mac)) {
			return null;
		}

		final TagBeacon result = new TagBeacon(tag_mac);
		result.updateFromJSON(data);
		return result;
	}

	/* package */ TagBeacon updateFromJSON(final JSONObject data) {
		// The incoming mac must match case-insensitively or IllegalArgumentException is thrown. If
		// editor_data fails to parse, this returns null without reading calculations. Map name and
		// group are never touched here, so they keep the values from a full parse.
		if (!data.optString("mac").equalsIgnoreCase(mac)) {
			throw new IllegalArgumentException("MAC address must be the same when updating.");
		}
		if (data.optJSONObject("editor_data") != null) {
			try {
				final JSONObject editorData = data.getJSONObject("editor_data");
				parseEditorData(editorData);
			} catch (JSONException e) {
				LOG.e("Error parsing editor data", e);
				return null;
			}
		}
		parseCalculations(data);
		return this;
	}

	/**
	 * Uses only the MAC, compared case-sensitively, as does hashCode, so two parses of the same
	 * tag are equal whatever their other fields.
	 */
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof TagBeacon)) {
			return false;
		}
		final TagBeacon other = (TagBeacon) o;
		return other.getMac().equals(mac);
	}

	@SuppressWarnings("unused")
	public String getExternalId() {
		return externalId;
	}

	@SuppressWarnings("unused")
	public String getGroupName() {
		return groupName;
	}

	@SuppressWarnings("unused")
	public String getImageURL() {
		return imageUrl;
	}

	/**
	 * Returns the internal list itself, so caller edits change this beacon. It is null for a
	 * beacon from fromUpdateJSON without editor_data.
	 */
	@SuppressWarnings("unused")
	public List<String> getLabels() {
		return labels;
	}

	/**
	 * Builds a new MeridianLocation on each call. Coordinates are narrowed to float. The age is
	 * the clock minus the stored timestamp, truncated to long: a timestamp 1500 below the clock
	 * reading gives 1500.
	 */
	public MeridianLocation getLocation() {
		final MeridianLocation result = new MeridianLocation();
		result.setMap(EditorKey.forMap(mapId, locationId));
		result.setPoint(new PointF((float) x, (float) y));
		result.setAccuracy(confidence);
		result.setAgeMillis((long) (System.currentTimeMillis() - timestamp));
		return result;
	}

	public String getMac() {
		return mac;
	}

	@SuppressWarnings("unused")
	public String getMapId() {
		return mapId;
	}

	@SuppressWarnings("unused")
	public String getMapName() {
		return mapName;
	}

	public String getName() {
		return name;
	}

	/**
	 * Falls back to the last four MAC characters when the name is null or empty; mac
	 * "abcdef123456" gives "3456". A MAC shorter than four characters returns the name unchanged,
	 * even if empty or null.
	 */
	public String getTitle() {
		if (!Strings.isNullOrEmpty(name) || mac.length() < 4) {
			return name;
		}
		return mac.substring(mac.length() - 4, mac.length());
	}

	@Override
	public int hashCode() {
		return mac.hashCode();
	}

	public void setName(final String value) {
		name = value;
	}

	@Override
	public String toString() {
		return "TagBeacon{" +
			"mac='" + mac + '\'' +
			", name='" + name + '\'' +
			", imageURL='" + imageUrl + '\'' +
			", locationId='" + locationId + '\'' +
			", externalId='" + externalId + '\'' +
			", mapId='" + mapId + '\'' +
			", labels=" + labels +
			", x=" + x +
			", y=" + y +
			", timestamp=" + timestamp +
			", confidence=" + confidence +
			'}';
	}
}
