/*
 * Shows a TagBeacon as a map marker, with the tag icon as its bitmap and the beacon title as its
 * name.
 */
package com.valrorio.meridian.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.valrorio.meridian.R;
import com.valrorio.meridian.maps.Marker;

public class TagMarker extends Marker {
	private final Context context;

	private TagBeacon tagBeacon;

	public TagMarker(@NonNull Context context, @NonNull TagBeacon tagBeacon) {
		// Position is read once here; each getLocation call builds a new location object.
		super(tagBeacon.getLocation().getPoint().x, tagBeacon.getLocation().getPoint().y);
		this.tagBeacon = tagBeacon;
		// Keeping the application context stops the marker from holding the caller's context.
		this.context = context.getApplicationContext();
		setWeight(2.1f);
	}

	@Override
	public Bitmap getBitmap() {
		// Decodes the drawable again on every call.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.mr_ic_tag);
	}

	@Override
	public String getName() {
		return tagBeacon.getTitle();
	}

	public TagBeacon getTagBeacon() {
		return tagBeacon;
	}
}
