/*
 * Wraps android.util.Log under a fixed tag; andFeature sets a feature on the same instance and
 * returns it, so it chains onto forTag. Each level formats its message, then prefixes "[FEATURE] "
 * when a feature is set.
 */
package com.valrorio.meridian.log;

import android.util.Log;

/**
 * A tagged logger over android.util.Log; a feature, when set, prefixes each message.
 */
public class MeridianLogger {

    public enum Feature {
        LOCATION,
        MAPS,
        DIRECTIONS,
        TAGS,
        CAMPAIGNS
    }

    private final String tag;
    private Feature feature;

    private MeridianLogger(String tag) {
        this.tag = tag;
    }

    public static MeridianLogger forTag(String tag) {
        return new MeridianLogger(tag);
    }

    public MeridianLogger andFeature(Feature feature) {
        this.feature = feature;
        return this;
    }

    private String format(String format, Object... args) {
        // With no arguments the text is used as it is, so a '%' in a plain message is never read
        // as a format specifier.
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        return feature == null ? message : "[" + feature + "] " + message;
    }

    public void d(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void i(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void e(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public void e(String message, Throwable tr) {
        // The message passes through format with no arguments, so it gets the feature prefix
        // without being formatted.
        Log.e(tag, format(message), tr);
    }

    public void wtf(String format, Object... args) {
        Log.wtf(tag, format(format, args));
    }

    public void wtf(String message, Throwable tr) {
        Log.wtf(tag, format(message), tr);
    }
}
