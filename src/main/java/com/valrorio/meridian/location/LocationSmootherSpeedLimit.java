package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

/**
 * Moves the smoothed point toward each new point on the same map. It moves at most half the
 * distance, and less when the implied speed exceeds 5 m/s.
 */
public class LocationSmootherSpeedLimit extends LocationSmoother
{
	/**
	 * The same mutable instance is returned on every call after the first.
	 */
	private final MeridianLocation smoothed = new MeridianLocation();

	private final ClientLocationData data;
	private int sameMapCount = 0;
	/**
	 * Replaced on the first location; the lookup yields 0.0 when the map has no scale.
	 */
	private double unitsPerMeter = 30.0;

	public LocationSmootherSpeedLimit(ClientLocationData data)
	{
		this.data = data;
	}

	private static double lookupUnitsPerMeter(ClientLocationData data, EditorKey mapKey)
	{
		double upm = 0.0;
		if (mapKey != null)
		{
			Double upmd = data.getUnitsPerMeter().get(mapKey.getId());
			if (upmd != null)
			{
				upm = upmd;
			}
		}
		return upm;
	}

	@Override
	/* package */ MeridianLocation smooth(MeridianLocation location)
	{
		if (smoothed.getMapKey() == null)
		{
			smoothed.setMap(location.getMapKey());
			// A copy, as the smoothed point is moved in place later.
			smoothed.setPoint(new PointF(location.getPoint().x, location.getPoint().y));
			smoothed.setAgeMillis(location.getAgeMillis());
			smoothed.setProvider(location.getProvider());
			smoothed.setAccuracy(location.getAccuracy());

			unitsPerMeter = lookupUnitsPerMeter(data, smoothed.getMapKey());
			// With no known scale, the first raw location is returned instead of the smoothed one.
			location = unitsPerMeter <= 0.0 ? location : smoothed;
		}
		else
		{
			if (!location.getMapKey().equals(smoothed.getMapKey()))
			{
				// If we keep getting points on a new map, maybe that's where we are...
				sameMapCount++;
				// A single point on another map is ignored. A second consecutive one switches the
				// map without blending.
				if (sameMapCount <= 1) return smoothed;

				smoothed.setMap(location.getMapKey());
				smoothed.setPoint(new PointF(location.getPoint().x, location.getPoint().y));
				sameMapCount = 0;

				unitsPerMeter = lookupUnitsPerMeter(data, smoothed.getMapKey());
			}
			else
			{
				sameMapCount = 0;

				// With no known scale, the point is not smoothed.
				if (unitsPerMeter <= 0.0)
				{
					smoothed.setPoint(location.getPoint());
				}
				else
				{
					PointF lpt = smoothed.getPoint();
					PointF pt = location.getPoint();
					// Seconds between updates, with their fraction.
					double sec = (smoothed.getAgeMillis() - location.getAgeMillis()) / 1000.0;

					// distance (in pixels) between the points, and the time elapsed (in seconds)
					PointF delta = new PointF(pt.x - lpt.x, pt.y - lpt.y);

					// The speed limit... given your last location and this new test location, where
					// are you most likely to be?
					final double SPEED_LIMIT = 5.0; // meters per second
					double speed = delta.length() / unitsPerMeter / sec;

					// Example: a 300-unit move at 30 units/m in 1 s gives 10 m/s, so alpha =
					// (5/10)/2 = 0.25 and the point moves 75 units. Under the limit, alpha is 0.5.
					double alpha = (speed >= SPEED_LIMIT ? SPEED_LIMIT / speed : 1.0) / 2.0;

					// lpt is the smoothed instance's own point, so it is updated in place.
					lpt.x += delta.x * alpha;
					lpt.y += delta.y * alpha;
				}
			}

			smoothed.setAgeMillis(location.getAgeMillis());
			smoothed.setProvider(location.getProvider());
			smoothed.setAccuracy(location.getAccuracy());

			location = unitsPerMeter <= 0.0 ? location : smoothed;
		}

		return location;
	}
}
