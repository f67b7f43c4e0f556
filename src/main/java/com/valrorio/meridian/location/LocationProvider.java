package com.valrorio.meridian.location;

/**
 * What produced a location.
 */
public enum LocationProvider {
    /**
     * MeridianLocationService gives its locations this provider.
     */
    BLUETOOTH,
    WIFI,
    SIMULATED
}
