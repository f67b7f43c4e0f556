package com.valrorio.meridian.locationsharing;

/**
 * A friend sharing their location.
 */
public class Friend {
}
