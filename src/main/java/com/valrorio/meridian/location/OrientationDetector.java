package com.valrorio.meridian.location;

import com.valrorio.meridian.maps.directions.RouteStep;

/**
 * Tells whether the user faces the way the current route step goes.
 */
public interface OrientationDetector {

    interface Listener {
        void onOrientationRight();

        void onOrientationWrong();
    }

    void setListener(Listener listener);

    void checkOrientation(MeridianLocation location, MeridianOrientation orientation, RouteStep step);

    /**
     * This forgets whether the user was facing the wrong way.
     */
    void reset();
}
