/*
 * Base for bitmap suppliers, each with a sequential id and a remembered width and height.
 */
package com.valrorio.meridian.maprender;

import android.graphics.Bitmap;

public abstract class TextureProvider {

    private final int[] dimensions = new int[2];

    private static long instanceCounter = 0;
    /**
     * A static counter bumped per construction: the first provider gets 0, the next 1.
     */
    private final long instanceId = instanceCounter++;

    protected TextureProvider() {
    }

    public final long getId() {
        return instanceId;
    }

    public abstract Bitmap getBitmap();

    /**
     * Null passes through; otherwise the bitmap's real size is recorded first, so getSize matches
     * the last image supplied.
     */
    public final Bitmap getNativeBitmap() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return null;
        }
        setSize(bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    public int[] getSize() {
        return dimensions;
    }

    public void setSize(int width, int height) {
        dimensions[0] = width;
        dimensions[1] = height;
    }
}
