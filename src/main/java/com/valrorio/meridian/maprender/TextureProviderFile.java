/*
 * Supplies a bitmap decoded from an image file, or null when there is none.
 */
package com.valrorio.meridian.maprender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class TextureProviderFile extends TextureProvider {

    private final File file;

    public TextureProviderFile(String filePath) {
        // The path is checked once, here; a null path or one that is not an existing regular file
        // leaves file null, so every getBitmap returns null.
        if (filePath == null || !new File(filePath).isFile()) {
            this.file = null;
        } else {
            this.file = new File(filePath);
        }
    }

    @Override
    public Bitmap getBitmap() {
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

}
