package com.valrorio.meridian.location;

/**
 * Turns each raw location into the one reported.
 */
public abstract class LocationSmoother {

    /* package */ abstract MeridianLocation smooth(MeridianLocation location);
}
