package com.valrorio.meridian.internal.analytics;

import com.valrorio.meridian.log.MeridianLogger;

/**
 * Records screen views. There is no analytics service: they go to the log.
 */
public final class MeridianAnalytics {

    private static final MeridianLogger log = MeridianLogger.forTag("MeridianAnalytics");

    private MeridianAnalytics() {
    }

    /**
     * A null name is logged as "null".
     */
    public static void screen(String name) {
        log.i("screen %s", name);
    }
}
