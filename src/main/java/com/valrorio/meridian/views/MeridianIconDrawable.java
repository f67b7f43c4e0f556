/*
 * Draws one character from a bundled icon font as an Android Drawable that is scaled to fill its
 * bounds. A lookup table turns a place-type key into that character, and the static factory builds
 * the drawable with a fill paint. The constructor sizes the glyph to a 12dp-high box to fix its
 * intrinsic size. Each bounds change then refits the text size and horizontal scale, and saves the
 * offsets that draw needs to place the glyph.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import com.valrorio.meridian.internal.util.Strings;

import java.util.HashMap;

public class MeridianIconDrawable extends Drawable {
	private final String text;
	private final int iconHeight;
	private final int iconWidth;

	/**
	 * Loaded from the assets on the first construction and then shared by every instance.
	 */
	private static Typeface iconTypeface = null;
	private final TextPaint textPaint;
	/**
	 * Both offsets stay zero until onBoundsChange runs fitTextWidth, so drawing before bounds are
	 * set uses the glyph's own origin.
	 */
	private int textLeftInset;
	private int baselineOffset;

	public MeridianIconDrawable(Context context, TextPaint textPaint, String text) {
		if (iconTypeface == null)
			iconTypeface = Typeface.createFromAsset(context.getAssets(), "map-icons.ttf");

		this.textPaint = new TextPaint();
		// The caller's paint is copied, so later size, scale, alpha and filter changes touch only
		// this drawable's paint.
		this.textPaint.set(textPaint);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextAlign(Paint.Align.LEFT);
		this.textPaint.setTypeface(iconTypeface);

		this.text = text;

		this.baselineOffset = 0;

		int dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
		Rect bounds = new Rect(0, 0, dp12, dp12);
		fitTextHeight(bounds);

		this.textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
		// Wide glyphs are shrunk so that their width fits the original height
		if (bounds.width() > bounds.height()) {
			int correctedSide = bounds.height() * bounds.height() / bounds.width();
			bounds.set(0, 0, correctedSide, correctedSide);
			fitTextHeight(bounds);
			this.textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
		}
		// The intrinsic size is the glyph's measured extent after fitting, not the 12dp box
		// itself.
		this.iconHeight = bounds.height();
		this.iconWidth = bounds.width();
	}

	/**
	 * Measures at size 100 and scales linearly to the target height. Example: a 72px-high glyph at
	 * size 100 with a 36px bounds height gives a size of 36/72*100 = 50.
	 */
	private void fitTextHeight(Rect bounds) {
		this.textPaint.setTextSize(100);
		// Resetting the scale keeps the measurement from depending on a stretch applied by an
		// earlier fitTextWidth.
		this.textPaint.setTextScaleX(1);

		Rect textBounds = new Rect();
		this.textPaint.getTextBounds(this.text, 0, this.text.length(), textBounds);
		int textHeight = textBounds.height();
		float correctedTextSize = (((float)bounds.height()) / textHeight) * 100;
		this.textPaint.setTextSize(correctedTextSize);
	}

	/**
	 * Must run after fitTextHeight, because it measures at the text size that call just set.
	 */
	private void fitTextWidth(Rect bounds) {
		this.textPaint.setTextScaleX(1);

		Rect textBounds = new Rect();
		this.textPaint.getTextBounds(this.text, 0, this.text.length(), textBounds);
		int textWidth = textBounds.right - textBounds.left;

		// Text is drawn left-aligned from an origin that may sit left of the ink, so draw
		// subtracts this inset to put the glyph's left edge on bounds.left.
		this.textLeftInset = textBounds.left;
		int textHeight = textBounds.bottom - textBounds.top;
		// textBounds.bottom is the ink's depth below the baseline. Example: a 40px-high bounds
		// with ink from -30 to 6 gives 6 + (40-36)/2 = 8, leaving 2px above and below the glyph.
		this.baselineOffset = textBounds.bottom + (bounds.height() - textHeight) / 2;

		// Stretches or squeezes the glyph so its width equals the bounds width, which can change
		// its aspect ratio.
		float correctedTextScaleX = ((float)bounds.width()) / textWidth;
		this.textPaint.setTextScaleX(correctedTextScaleX);
	}

	/**
	 * Returns null when the type has no entry in the table.
	 */
	public static MeridianIconDrawable getDrawableForType(Context context, String type) {
		String text = TypeHandler.getStringForType(type);
		if (Strings.isNullOrEmpty(text))
			return null;

		TextPaint paint = new TextPaint();
		paint.setStyle(Paint.Style.FILL);
		return new MeridianIconDrawable(context, paint, text);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.drawText(this.text, bounds.left - this.textLeftInset, bounds.bottom - this.baselineOffset, this.textPaint);
	}

	@Override
	public int getIntrinsicHeight() {
		return this.iconHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return this.iconWidth;
	}

	@Override
	public int getOpacity() {
		// The glyph is drawn on a transparent background.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Height is fitted first because the width scale and offsets are measured at the resulting
		// text size.
		fitTextHeight(bounds);
		fitTextWidth(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and color filter act on the private paint copy and take effect on the next draw.
		this.textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		this.textPaint.setColorFilter(cf);
	}

	public static class TypeHandler {
		public static String getStringForType(String type) {
			// The table is built lazily on the first lookup. Several keys share one character, and
			// a missing or null key returns null.
			if (map == null) {
				map = new HashMap<String, String>();
				map.put("location_beacon", 		"\ue624");
				map.put("proximity_beacon", 	"\ue62e");
				map.put("garden", 				"\ue600");
				map.put("tours",    			"^");
				map.put("baggage_carts",    	"_");
				map.put("shoe_shine",			"`");
				map.put("rental_cars",			"a");
				map.put("mailbox",				"b");
				map.put("lost_found",			"c");
				map.put("global_entry_office",	"d");
				map.put("currency_exchange",	"e");
				map.put("baggage",				"f");
				map.put("pet_relief",			"g");

				map.put("restroom_women_ada",	"@");
				map.put("restroom_men_ada", 	"[");
				map.put("restroom_ada", 		"]");
				map.put("charging_station", 	"?");
				map.put("valet", 				"9");
				map.put("security", 			":");
				map.put("rewards", 				";");
				map.put("registration", 		"<");
				map.put("kiosk", 				"=");
				map.put("cashier", 				">");
				map.put("exhibit", 				")");
				map.put("club", 				"5");
				map.put("fountain", 			"&");
				map.put("gate", 				"#");
				map.put("stadium", 				"\"");
				map.put("museum", 				"X");
				map.put("bank", 				"X");
				map.put("pharmacy", 			"U");
				map.put("first_aid", 			"(");
				map.put("customer_service",		"Z");
				map.put("lounge", 				"Y");
				map.put("ticketing", 			"4");
				map.put("coat_check", 			"0");
				map.put("cafeteria", 			"Q");
				map.put("cafe", 				"Q");
				map.put("changing_station", 	"1");
				map.put("emergency_dept", 		"-");
				map.put("water_fountain",		"B");
				map.put("aed",					"8");
				map.put("training",				"D");
				map.put("spa",					"K");
				map.put("bus",					"3");
				map.put("taxi",					"G");
				map.put("security_checkpoint",	"M");
				map.put("elevator",				".");
				map.put("amusement_park",		"7");
				map.put("attraction",			")");
				map.put("exit",					"*");
				map.put("vending_machines",		"C");
				map.put("laptop_lounge",		"2");
				map.put("phone", 				"T");
				map.put("paging_phone",			"T");
				map.put("train",				"E");
				map.put("wedding",				"A");
				map.put("stairs",				"I");
				map.put("bar",					"5");
				map.put("shop", 				"L");
				map.put("play_area", 			"S");
				map.put("fitness_center",		"'");
				map.put("parking", 				"V");
				map.put("information", 			"Z");
				map.put("nursing_station", 		"W");
				map.put("generic", 				"\"");
				map.put("gaming", 				"$");
				map.put("printer", 				"R");
				map.put("handicap", 			"!");
				map.put("gallery", 				"%");
				map.put("escalator", 			"+");
				map.put("theater", 				"F");
				map.put("restaurant", 			"Q");
				map.put("atm", 					"6");
				map.put("restroom_men", 		"P");
				map.put("restroom_women", 		"O");
				map.put("restroom", 			"N");
				map.put("swimming_pool", 		"H");
				map.put("conference_room", 		"/");

				map.put("clinic",				"\ue900");
				map.put("lab",					"\ue901");
				map.put("operating_room",		"\ue902");
				map.put("restroom_family",		"\ue903");
				map.put("changing_room",		"\ue904");
			}
			return map.get(type);
		}

		public static HashMap<String, String> map;
	}
}
