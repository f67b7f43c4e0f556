package com.valrorio.meridian.internal.util;

import java.util.Locale;

/**
 * The measuring system of the default locale: imperial in the United States, Liberia and
 * Myanmar, metric elsewhere.
 */
public class UnitLocale {

    /**
     * Callers compare these two instances by identity.
     */
    public static final UnitLocale Imperial = new UnitLocale();
    public static final UnitLocale Metric = new UnitLocale();

    private static final double FEET_PER_METER = 3.28084;

    public static UnitLocale getDefault() {
        // A locale with an empty or unlisted country is metric.
        String country = Locale.getDefault().getCountry();
        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            return Imperial;
        }
        return Metric;
    }

    /**
     * Meters in the default locale's distance unit: feet for imperial, meters otherwise.
     */
    public static double metersToDefaultDistanceMeasure(double meters) {
        // For imperial, 10 m gives 32.8084 ft.
        return getDefault() == Imperial ? meters * FEET_PER_METER : meters;
    }
}
