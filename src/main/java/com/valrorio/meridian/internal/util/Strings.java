/*
 * Tells whether a string is null or has length zero.
 */
package com.valrorio.meridian.internal.util;

public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
