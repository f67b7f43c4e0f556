package com.valrorio.meridian.internal.util;

/**
 * The product tier's features. Tags are off unless the tier includes them.
 */
public class Sku {

    private static final Sku shared = new Sku();

    /**
     * Tags stay off until setShowTags(true) is called.
     */
    private boolean tags = false;

    public static Sku getShared() {
        return shared;
    }

    public boolean showTags() {
        return tags;
    }

    public void setShowTags(boolean tags) {
        this.tags = tags;
    }
}
