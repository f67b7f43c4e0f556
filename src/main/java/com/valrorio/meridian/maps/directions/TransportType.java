/*
 * Selects the route kind DirectionsRequest sends as its transport parameter.
 */
package com.valrorio.meridian.maps.directions;

public enum TransportType {
    WALKING,
    ACCESSIBLE
}
