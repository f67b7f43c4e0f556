/*
 * Draws the location dot: a circle filled with a State's colour inside a white, shadowed ring, in
 * a square bitmap sized from the display's horizontal density. Bitmap size and stroke width are
 * fixed in the constructor, and getBitmap renders from them.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valrorio.meridian.maprender.TextureProvider;

class LocationTexture extends TextureProvider {

    /**
     * Each state carries the ARGB colour used for the dot's interior.
     */
    public enum State {
        BLUETOOTH(Color.parseColor("#FF157dfb")),
        WIFI(Color.argb(255, 0, 255, 0)),
        SIMULATED(Color.argb(255, 255, 0, 255)),
        OLD(Color.argb(255, 175, 175, 175));
        public final int COLOR;
        State(int color) {
            this.COLOR = color;
        }
    }

    private static final int strokeColor = Color.parseColor("#FFFFFFFF");

    /**
     * Each instance's own, so each state keeps its colour.
     */
    final private Paint strokePaint = new Paint();
    final private Paint fillPaint = new Paint();

    LocationTexture(Context context, State state) {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(strokeColor);
        strokePaint.setShadowLayer(4, 0, 0, Color.DKGRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(state.COLOR);

        // Rounds up to an even pixel count: xdpi 160 gives 18.8, ceiling 19, bumped to 20; xdpi
        // 420 gives 49.4, ceiling 50, kept.
        int sizeInPixels = (int)Math.ceil(context.getResources().getDisplayMetrics().xdpi / 8.5);
        if (sizeInPixels % 2 != 0) {
            sizeInPixels++;
        }
        setSize(sizeInPixels, sizeInPixels);

        // Stroke is about a ninth of the size, at least 2, and made even: size 20 gives
        // ceil(2.1)=3, bumped to 4; size 50 gives 6.
        float strokeSizeInPixels = (int)Math.max(Math.ceil(getSize()[0] / 9.5), 2);
        if (strokeSizeInPixels % 2 != 0) {
            strokeSizeInPixels++;
        }
        strokePaint.setStrokeWidth(strokeSizeInPixels);
    }

    @Override
    public Bitmap getBitmap() {
        int[] imageSize = getSize();
        Bitmap textureImage = Bitmap.createBitmap(imageSize[0], imageSize[1], Bitmap.Config.ARGB_8888);
        // Centre and radii come from the size less two pixels, while the bitmap already has the
        // full size.
        imageSize[0] -= 2;
        imageSize[1] -= 2;
        Canvas canvas = new Canvas(textureImage);
        float centerX = imageSize[0] / 2f;
        float centerY = imageSize[1] / 2f;
        // For size 50 and stroke 6: working size 48, centre 24, ring radius 24-3-0.5=20.5 spanning
        // 17.5 to 23.5, and fill radius 24-6-0.5=17.5 meets the ring's inner edge.
        float fillRadius = imageSize[0] / 2f - strokePaint.getStrokeWidth() - 0.5f;

        canvas.drawCircle(centerX, centerY, (imageSize[0] / 2f - strokePaint.getStrokeWidth() / 2f) - 0.5f, strokePaint);
        canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        return textureImage;
    }

}
