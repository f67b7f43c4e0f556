package com.valrorio.meridian.location;

/**
 * The device heading in degrees from north, and its accuracy in degrees.
 */
public class MeridianOrientation {

    /**
     * DefaultOrientationDetector folds heading differences into ±180, so any range works there.
     */
    private final float heading;
    private final float accuracy;

    public MeridianOrientation(float heading, float accuracy) {
        this.heading = heading;
        this.accuracy = accuracy;
    }

    public float getHeading() {
        return heading;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
