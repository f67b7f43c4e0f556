package com.valrorio.meridian.internal.util;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Gives the line it ends no height of its own, so the next line is drawn over it.
 */
public class LineOverlapSpan implements LineHeightSpan {

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        // The negative top and ascent are folded into bottom and descent and then zeroed. This
        // shortens the line by its ascent.
        fm.bottom += fm.top;
        fm.descent += fm.ascent;
        fm.top = 0;
        fm.ascent = 0;
    }
}
