package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Class for interfacing with a {@link MeridianLocationManager MeridianLocationManager}.
 *
 * @see MeridianLocationManager
 */
public class MeridianLocation implements Serializable
{
	private Date            timestamp;
	private EditorKey       mapKey;
	/**
	 * Neither is written by default serialization. point is written by hand below; provider is
	 * null after deserialization.
	 */
	private transient PointF point;
	private transient LocationProvider provider;
	private double unitsPerMeter;
	private double accuracy;

	/**
	 * Constructor for the object.
	 */
	public MeridianLocation()
	{
		// A new location has an age of about 0 ms.
		timestamp = new Date();
	}

	/**
	 * Clones a {@link MeridianLocation location}
	 *
	 * @param other the location to clone.
	 */
	public MeridianLocation(MeridianLocation other)
	{
		mapKey = other.mapKey;
		accuracy = other.getAccuracy();
		timestamp = new Date(other.getTimestamp().getTime());
		point = (other.getPoint() != null) ? new PointF(other.getPoint().x, other.getPoint().y) : null;
		provider = other.provider;
		unitsPerMeter = other.unitsPerMeter;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// The values must be read in the order writeObject writes them: x, then y, after the
		// default fields.
		point = new PointF(in.readFloat(), in.readFloat());

		// A NaN pair is the marker writeObject uses for a null point.
		if (Float.isNaN(point.x) || Float.isNaN(point.y))
		{
			point = null;
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();

		if (point != null)
		{
			out.writeFloat(point.x);
			out.writeFloat(point.y);
		}
		else
		{
			out.writeFloat(Float.NaN);
			out.writeFloat(Float.NaN);
		}
	}

	/**
	 * Gets the distance between this location and another in meters, or {@code -1.0} if the two
	 * points do not have the same map, or they have no {@code unitsPerMeter}.
	 *
	 * @param loc the other location to compare with.
	 * @return the distance between them in meters, or -1.0 for invalid points.
	 */
	public double distanceTo(MeridianLocation loc)
	{
		// loc must have a non-null map key, or this call throws.
		if (loc == null || !loc.getMapKey().equals(this.getMapKey()))
		{
			return -1.0;
		}
		// This location's scale is used unless it is 0; otherwise loc's is. Example: points 300
		// units apart at 30 units/m are 10 m apart.
		double uom = getUnitsPerMeter() != 0
		             ? getUnitsPerMeter()
		             : loc.getUnitsPerMeter();
		if (uom <= 0.0) return -1.0;

		// Both points must be non-null.
		double dis = Math.sqrt(Math.pow(loc.getPoint().x - this.getPoint().x, 2)
		                       + Math.pow(loc.getPoint().y - this.getPoint().y, 2));
		return dis / uom;
	}

	/**
	 * Returns the location accuracy within the map.
	 *
	 * @return the location accuracy within the map.
	 */
	public double getAccuracy()
	{
		return accuracy;
	}

	/**
	 * Gets the location age in milliseconds.
	 *
	 * @return the location age in milliseconds
	 */
	public long getAgeMillis()
	{
		// Derived from the stored timestamp, so the age grows on each call.
		return System.currentTimeMillis() - timestamp.getTime();
	}

	/**
	 * Returns the {@link EditorKey key} of the {@link LocationMap floor} this {@code LocationInfo}
	 * instance may represent. An {@code LocationInfo} instance may represent location from more than
	 * one floor!
	 *
	 * @return the key of a floor
	 * @deprecated use {@link #getMapKey()}
	 */
	@Deprecated
	public EditorKey getMap()
	{
		return mapKey;
	}

	/**
	 * Returns the {@link EditorKey key} of the {@link LocationMap floor} this {@code LocationInfo}
	 * instance may represent. An {@code LocationInfo} instance may represent location from more than
	 * one floor!
	 *
	 * @return the key of a floor
	 */
	public EditorKey getMapKey()
	{
		return mapKey;
	}

	/**
	 * Returns the point this {@code LocationInfo} represents. If this {@code LocationInfo} represents
	 * a smoothed path, this may return the new smoothed point as we're currently "at" the smoothed
	 * path!
	 *
	 * @return the point this LocationInfo represents
	 */
	public PointF getPoint()
	{
		return point;
	}

	/**
	 * Gets the provider.
	 *
	 * @return the provider
	 */
	public LocationProvider getProvider()
	{
		return provider;
	}

	/**
	 * Gets the timestamp of this location update.
	 *
	 * @return the timestamp
	 */
	public Date getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Gets the units per meter value.
	 *
	 * @return the units per meter value.
	 */
	public double getUnitsPerMeter()
	{
		return unitsPerMeter;
	}

	/**
	 * Returns whether this location update is invalid (due to filtering). The use case here is for
	 * continuous update requests where the location provider has changed from GPS -> Triangulation,
	 * for example, we may have updates in the pipeline that should be thrown away.
	 *
	 * @return if true, this location is definitively bad and should be ignored
	 */
	public boolean isInvalid()
	{
		// A NaN coordinate counts as invalid, matching the null-point marker used in
		// serialization.
		return mapKey == null
				|| point == null
				|| Float.isNaN(point.x)
				|| Float.isNaN(point.y);
	}

	/**
	 * Sets the location accuracy for this location update.
	 *
	 * @param accuracy the new location accuracy
	 */
	public void setAccuracy(double accuracy)
	{
		this.accuracy = accuracy;
	}

	/**
	 * Sets the age in milliseconds.
	 *
	 * @param ageInMillis the new age in milliseconds
	 */
	public void setAgeMillis(long ageInMillis)
	{
		// The age is stored as an absolute time. Example: an age of 2,000 ms set now reads about
		// 3,000 ms one second later.
		timestamp.setTime(System.currentTimeMillis() - ageInMillis);
	}

	/**
	 * Sets the map key.
	 *
	 * @param mapKey the new map key
	 */
	public void setMap(EditorKey mapKey)
	{
		this.mapKey = mapKey;
	}

	/**
	 * Sets the {@link PointF point} for this location update.
	 *
	 * @param point the new point
	 */
	public void setPoint(PointF point)
	{
		this.point = point;
	}

	/**
	 * Sets the provider for this location.
	 *
	 * @param provider the new provider
	 */
	public void setProvider(LocationProvider provider)
	{
		this.provider = provider;
	}

	/**
	 * Sets the units per meter for this location update.
	 *
	 * @param unitsPerMeter the new units per meter.
	 */
	public void setUnitsPerMeter(double unitsPerMeter)
	{
		this.unitsPerMeter = unitsPerMeter;
	}

	@Override
	public String toString()
	{
		// A null point prints as (0, 0).
		return String.format("<Location: map=%s, point=(%f, %f), accuracy=%s provider=%s>",
				mapKey != null ? mapKey.getId() : "<null>",
				((this.point != null) ? this.point : new PointF(0.0f, 0.0f)).x,
				((this.point != null) ? this.point : new PointF(0.0f, 0.0f)).y,
				accuracy,
				provider);
	}
}
