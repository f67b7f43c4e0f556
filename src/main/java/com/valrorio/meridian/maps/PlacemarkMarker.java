/*
 * Turns a placemark into a map marker bitmap: a tinted square backing with an icon centered on it,
 * and the marker's name wrapped and centered below. The Builder gathers a PlacemarkMarkerOptions
 * and constructs the marker. The constructor sets up two text paints, a colored fill and a
 * half-transparent white stroke, and applyTextSizes sizes them from the options or from the
 * defaults. The first getBitmap call runs prepareLayouts, which resolves the drawables, computes
 * iconSize, width and height, and builds the two text layouts; getBitmap then draws into a new
 * bitmap. setPlacemarkMarkerOptions resets width to 0 so the next bitmap is laid out again.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.views.MeridianIconDrawable;

public class PlacemarkMarker extends Marker {
    /**
     * Shared by all instances: the first constructor call loads it from the app assets, and later
     * calls reuse it whatever context they pass.
     */
    private static Typeface typeface = null;
    /**
     * Size in dp, turned into pixels with dpToPix; used for both paints when no options are set.
     */
    public static final int DEFAULT_TEXT_SIZE = 12;

    private Drawable iconDrawable = null;
    private Drawable backgroundDrawable = null;

    private PlacemarkMarkerOptions options = null;

    /**
     * Both layouts hold the same text at the same width, one filled and one stroked. They stay
     * null until prepareLayouts finds a backing drawable.
     */
    private DynamicLayout titleLayout, outlineLayout;

    private Context context = null;
    /**
     * A width of 0 is the flag getBitmap checks to decide whether layout must run.
     */
    private int width = 0;
    private int height = 0;

    /**
     * The icon's larger intrinsic side plus 8 dp plus the icon padding in dp. The backing is drawn
     * as a square of this size.
     */
    private int iconSize = 0;
    private int textPadding = 0;

    private final Placemark placemark;
    private final TextPaint strokePaint, fillPaint;

    private PlacemarkMarker(Context context, Placemark placemark, PlacemarkMarkerOptions options) {
        this(context, placemark, options, null);
    }

    private PlacemarkMarker(Context context, Placemark placemark, PlacemarkMarkerOptions options, MarkerListener listener) {
        super(placemark.getX(), placemark.getY(), 0.5f, 0.5f, 1);
        // Keeping the application context rather than the one passed in avoids holding a
        // shorter-lived context for as long as the marker lives.
        this.context = context.getApplicationContext();

        this.options = options;
        this.placemark = placemark;
        setListener(listener);
        setMaxZoomLevel(placemark.getMaxZoomLevel());
        setMinZoomLevel(placemark.getMinZoomLevel());

        // This local shadows the static field and receives the cached or newly loaded typeface.
        final Typeface typeface = loadTypeface(context);

        fillPaint = new TextPaint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setTypeface(typeface);

        // The white stroke at alpha 127 and width 1 is drawn over the fill text and gives it a
        // faint outline.
        strokePaint = new TextPaint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAlpha(127);
        strokePaint.setTypeface(typeface);
        strokePaint.setStrokeWidth(1);

        // This must run after both paints exist, because it writes to both.
        applyTextSizes();
    }

    private float measureLongestWord(TextPaint textPaint, String text) {
        // The split is on each single whitespace character, so runs of spaces yield empty words
        // that measure 0. Empty text gives 0. For "Main Hall" the result is the wider of "Main"
        // and "Hall".
        final String[] words = text.split("\\s");
        float longest = 0;

        for (final String word : words) {
            final float wordLength = textPaint.measureText(word);
            longest = longest < wordLength ? wordLength : longest;
        }

        return longest;
    }

    private Typeface loadTypeface(Context context) {
        if (typeface != null) {
            return typeface;
        }

        typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
        return typeface;
    }

    /**
     * A positive resource id wins and is returned untinted. Otherwise the type's built-in icon is
     * tinted white with SRC_ATOP, so only its opaque pixels turn white. Returns null for a null
     * context or when the type has no drawable.
     */
    private static Drawable getIconDrawable(Context context, Placemark placemark, int icon) {
        if (context == null) {
            return null;
        }

        if (icon > 0) {
            return ResourcesCompat.getDrawable(context.getResources(), icon, null);
        }

        final Drawable result = MeridianIconDrawable.getDrawableForType(context, placemark.getType());
        if (result != null) {
            result.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        }

        return result;
    }

    /**
     * The backing takes the options' icon color when options are given, and the placemark color
     * otherwise.
     */
    private static Drawable getIconBackingDrawable(Context context, Placemark placemark, PlacemarkMarkerOptions markerOptions) {
        if (context == null || placemark == null) {
            return null;
        }

        final Drawable iconBacking = getDrawable(context, "iconbacking");
        return tintDrawable(iconBacking, markerOptions != null ? markerOptions.getIconColor() : placemark.getColor());
    }

    /**
     * Each color channel becomes one third of itself plus the target color's channel as an offset,
     * and alpha is kept. For target (200,0,0), a white pixel gives 85+200 clamped to 255, then 85
     * and 85, so (255,85,85); a black pixel becomes exactly the target. The passed drawable is
     * changed in place and returned.
     */
    private static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }

        final ColorMatrix colorMatrix = new ColorMatrix();
        final float r = 0.33333333333f;

        final float[] array = colorMatrix.getArray();
        array[0] = r;
        array[1] = 0;
        array[2] = 0;
        array[3] = 0;
        array[4] = Color.red(color);

        array[5] = 0;
        array[6] = r;
        array[7] = 0;
        array[8] = 0;
        array[9] = Color.green(color);

        array[10] = 0;
        array[11] = 0;
        array[12] = r;
        array[13] = 0;
        array[14] = Color.blue(color);

        array[15] = 0;
        array[16] = 0;
        array[17] = 0;
        array[18] = 1;
        array[19] = 0;

        drawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        return drawable;
    }

    /**
     * Sets sizes and fill color from the options, or from DEFAULT_TEXT_SIZE and the placemark
     * color. The stroke color stays white.
     */
    private void applyTextSizes() {
        if (options == null) {
            fillPaint.setTextSize(Dev.get().dpToPix(DEFAULT_TEXT_SIZE));
            fillPaint.setColor(placemark.getColor());
        } else {
            fillPaint.setTextSize(Dev.get().dpToPix(options.getTextSize()));
            fillPaint.setColor(options.getTextColor());
        }

        if (options == null) {
            strokePaint.setTextSize(Dev.get().dpToPix(DEFAULT_TEXT_SIZE));
        } else {
            strokePaint.setTextSize(Dev.get().dpToPix(options.getTextSize()));
        }
    }

    /**
     * Hidden text still goes through layout as an empty string, which gives zero-width layouts.
     */
    private String getDisplayText() {
        if (options == null || options.showsTextOnMap()) {
            return this.getName();
        } else {
            return "";
        }
    }

    /**
     * The drawables are resolved first, because iconSize feeds the minimum text width. Width,
     * height and the layouts are set only when a backing drawable is found.
     */
    private void prepareLayouts(Context context) {
        final String displayText = getDisplayText();

        // Without options, the icon and its padding are the placemark's defaults.
        final PlacemarkMarkerOptions layoutOptions = options != null ? options : PlacemarkMarkerOptions.fromPlacemark(placemark);
        this.iconDrawable = getIconDrawable(context, placemark, layoutOptions.getIcon());
        // The original options, which may be null, are passed here so the tint can fall back to
        // the placemark color.
        this.backgroundDrawable = getIconBackingDrawable(context, placemark, options);

        if (iconDrawable != null) {
            // Example: for a 24x20 icon, with dpToPix(8)=16 and default padding dpToPix(4)=8,
            // iconSize is 24+16+8=48.
            final int iconWidth = iconDrawable.getIntrinsicWidth() > iconDrawable.getIntrinsicHeight() ? iconDrawable.getIntrinsicWidth() : iconDrawable.getIntrinsicHeight();
            this.iconSize = iconWidth + Dev.get().dpToPix(8) + Dev.get().dpToPix(layoutOptions.getIconPadding());
        }

        if (backgroundDrawable != null) {
            // With no icon, iconSize keeps its earlier value, which is 0 on first layout, so only
            // the word and text widths matter.
            final int minimumWidth = (int) Math.ceil(this.iconSize * 3f);

            // layout width: at least the longest word or three icon sizes, at most the whole text
            final int longWordWidth = (int) Math.ceil(measureLongestWord(fillPaint, displayText));
            final int allTextWidth = (int) Math.ceil(fillPaint.measureText(displayText));

            // Trace with iconSize 48: minimum 144, longest word 60. Whole text 200 gives width
            // 144, so the text wraps. Whole text 100 gives width 100 and a single line.
            final int targetWidth = minimumWidth < longWordWidth ? longWordWidth : minimumWidth;
            final int normalizedWidth = allTextWidth < targetWidth ? allTextWidth : targetWidth;

            // A line spacing multiplier of 0.8 tightens wrapped lines; no extra spacing is added.
            titleLayout = new DynamicLayout(displayText, fillPaint, normalizedWidth, Layout.Alignment.ALIGN_CENTER, 0.8f, 0, false);
            outlineLayout = new DynamicLayout(displayText, strokePaint, normalizedWidth, Layout.Alignment.ALIGN_CENTER, 0.8f, 0, false);

            this.width = outlineLayout.getWidth() < iconSize ? iconSize : outlineLayout.getWidth();
            int textHeight = outlineLayout.getHeight();
            // On API 21 and lower, the stroke font's descent is added to the text height.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                textHeight += (int) Math.ceil(strokePaint.getFontMetrics().descent);
            }
            // Text below an icon adds a 1 dp gap. When the text has zero width only the icon
            // counts, and without an icon only the text counts.
            this.height = (outlineLayout.getWidth() > 0 && iconDrawable != null) ? textHeight + iconSize + Dev.get().dpToPix(1) : ((iconDrawable != null) ? iconSize : textHeight);

            // Matches the 1 dp gap already counted in height.
            this.textPadding = Dev.get().dpToPix(1);
        }
    }

    /**
     * Looks up an "mrs_" drawable first and falls back to "mr_". Returns null when neither exists.
     * API 21+ uses the theme-aware overload with a null theme.
     */
    public static Drawable getDrawable(Context context, String drawableName) {
        Drawable drawable = null;
        int drawableResource = context.getResources().getIdentifier("mrs_" + drawableName, "drawable", context.getPackageName());

        // fall back to the "mr_" prefix
        if (drawableResource == 0) {
            drawableResource = context.getResources().getIdentifier("mr_" + drawableName, "drawable", context.getPackageName());
        }

        if (drawableResource != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = context.getResources().getDrawable(drawableResource, null);
            } else {
                drawable = context.getResources().getDrawable(drawableResource);
            }
        }

        return drawable;
    }

    /**
     * Hidden placemarks and a null context give false. A named placemark is always drawable; an
     * unnamed one only if its type maps to a non-empty icon name.
     */
    public static boolean isDrawable(Context context, Placemark placemark) {
        if (placemark.isHideOnMap() || context == null) {
            return false;
        }

        if (!Strings.isNullOrEmpty(placemark.getName())) {
            return true;
        }

        final String drawableName = MeridianIconDrawable.TypeHandler.getStringForType(placemark.getType());
        return !Strings.isNullOrEmpty(drawableName);
    }

    @Override
    public Bitmap getBitmap() {
        // Layouts are built lazily on the first bitmap request. Width stays 0 until prepareLayouts
        // runs with a backing drawable. Without one, titleLayout stays null and the calls below
        // would fail. With neither icon nor text, the width stays 0 and the bitmap is one pixel
        // wide and empty.
        if (width == 0) {
            prepareLayouts(this.context);
        }

        // Bitmap.createBitmap rejects a width of 0, so the width is raised to at least 1.
        final Bitmap bmp = Bitmap.createBitmap(Math.max(width, 1), height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);

        // Centers the icon over the text. A layout 144 wide with iconSize 48 gives ceil(72-24)=48.
        // A layout 30 wide gives -9, so translateX becomes 9 and xOffset 0: the icon sits at the
        // left edge and the text shifts 9 px to center under it.
        int xOffset = outlineLayout.getWidth() > 0 ? (int) Math.ceil((outlineLayout.getWidth() / 2f) - (iconSize / 2f)) : 0;
        int translateX = 0;

        if (xOffset < 0) {
            translateX = Math.abs(xOffset);
            xOffset = 0;
        }

        if (backgroundDrawable != null && iconDrawable != null) {
            backgroundDrawable.setBounds(xOffset, 0, xOffset + iconSize, iconSize);
            // Tinting on each draw makes the color follow the current options.
            tintDrawable(backgroundDrawable, options != null ? options.getIconColor() : placemark.getColor());
            backgroundDrawable.draw(canvas);

            // Centers the icon in the backing square: (48-24)/2=12 for a 24 px side.
            final int diffX = (iconSize - iconDrawable.getIntrinsicWidth()) / 2;
            final int diffY = (iconSize - iconDrawable.getIntrinsicHeight()) / 2;

            iconDrawable.setBounds(xOffset + diffX, diffY, xOffset + diffX + iconDrawable.getIntrinsicWidth(), diffY + iconDrawable.getIntrinsicHeight());
            iconDrawable.draw(canvas);
        }

        if (titleLayout.getWidth() > 0) {
            if (backgroundDrawable != null && iconDrawable != null) {
                // The text moves below the icon only when an icon was drawn; otherwise it starts
                // at the top.
                canvas.translate(translateX, iconSize + textPadding);
            }

            titleLayout.draw(canvas);
            // The stroke is drawn after the fill so the outline sits on top.
            outlineLayout.draw(canvas);
        }

        return bmp;
    }

    @Override
    public String getCalloutTitle() {
        // Falls back to the placemark type name when the inherited title is null or empty.
        return Strings.isNullOrEmpty(super.getCalloutTitle()) ? placemark.getTypeName() : super.getCalloutTitle();
    }

    @Override
    public String getName() {
        String name = super.getName();
        if (Strings.isNullOrEmpty(name)) {
            name = placemark.getName();
        }

        // For types beginning with "label_" the name is shown in upper case.
        return !Strings.isNullOrEmpty(placemark.getType()) && placemark.getType().startsWith("label_") ? name.toUpperCase() : name;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public PlacemarkMarkerOptions getPlacemarkMarkerOptions() {
        return options;
    }

    public void setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
        this.options = options;
        // Text sizes and colors are reapplied before the layout is reset.
        applyTextSizes();
        // The next bitmap is laid out anew, and the map is told to draw it.
        width = 0;
        notifyChanged(true);
    }

    /**
     * Starts from options built from the placemark, and each setter changes that object.
     * setPlacemarkMarkerOptions swaps the object, so setters called after it change the new one.
     */
    public static class Builder {
        private Context context;
        private Placemark placemark;
        private PlacemarkMarkerOptions options;

        public Builder(Context context, Placemark placemark) {
            if (context == null) {
                // Null arguments are rejected here with UnsupportedOperationException instead of
                // failing later in the marker.
                throw new UnsupportedOperationException("Must pass a non-null Context object to PlacemarkMarkerBuilder()");
            }
            if (placemark == null) {
                throw new UnsupportedOperationException("Must pass a non-null Placemark object to PlacemarkMarkerBuilder()");
            }

            this.context = context;
            this.placemark = placemark;
            this.options = PlacemarkMarkerOptions.fromPlacemark(placemark);
        }

        public PlacemarkMarker build() {
            // The marker keeps the very options object the builder holds.
            return new PlacemarkMarker(context, placemark, options);
        }

        public Builder setIcon(int icon) {
            options.setIcon(icon);
            return this;
        }

        public Builder setIconColor(int iconColor) {
            options.setIconColor(iconColor);
            return this;
        }

        public Builder setIconPadding(int iconPadding) {
            options.setIconPadding(iconPadding);
            return this;
        }

        public Builder setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
            this.options = options;
            return this;
        }

        public Builder setShowsTextOnMap(boolean showsTextOnMap) {
            options.setShowsTextOnMap(showsTextOnMap);
            return this;
        }

        public Builder setTextColor(int textColor) {
            options.setTextColor(textColor);
            return this;
        }

        /**
         * Takes pixels, which the options convert to dp; setTextSizeInDP stores dp as given.
         */
        public Builder setTextSize(float textSize) {
            options.setTextSize(textSize);
            return this;
        }

        public Builder setTextSizeInDP(float textSize) {
            options.setTextSizeInDP(textSize);
            return this;
        }
    }
}
