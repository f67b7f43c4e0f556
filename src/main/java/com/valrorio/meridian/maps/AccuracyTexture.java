/*
 * Draws a solid disc in a fixed colour whose diameter is half the default display's width,
 * measured once at construction.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.valrorio.meridian.maprender.TextureProvider;

public class AccuracyTexture extends TextureProvider {

    /**
     * Static, so it is shared by every instance and a change affects all bitmaps drawn afterwards.
     */
    static int fillColor = Color.parseColor("#FF33B5E5");


    final private float radius;
    final private Paint paint = new Paint();

    protected AccuracyTexture(Context context) {
        Point point = new Point();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize exists from API 13; older releases read getWidth and getHeight instead.
        if (Build.VERSION.SDK_INT >= 13) {
            w.getDefaultDisplay().getSize(point);
        } else {
            Display d = w.getDefaultDisplay();
            point.set(d.getWidth(), d.getHeight());
        }
        // A quarter of the display width, so a 1080-pixel-wide display gives radius 270.
        radius = point.x / 4f;
    }

    @Override
    public Bitmap getBitmap() {
        // With radius 270 this is 540 by 540; the centre 269.5 is the middle of pixels 0 to 539,
        // and using it as the radius makes the disc touch all four edges.
        int accuracyImageSize = (int)Math.ceil(radius * 2); // biggest circle
        float center = accuracyImageSize / 2f - 0.5f;
        Bitmap b = Bitmap.createBitmap(accuracyImageSize, accuracyImageSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // draw a circle for the fill
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        c.drawCircle(center, center, center, paint);

        return b;
    }

}
