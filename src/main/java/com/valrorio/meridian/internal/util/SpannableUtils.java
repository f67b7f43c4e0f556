package com.valrorio.meridian.internal.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds styled text: a pushed span covers everything appended until it is popped; spans still
 * open at build() cover the text to the end.
 */
public class SpannableUtils {

    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    private final Deque<Object> spans = new ArrayDeque<>();
    private final Deque<Integer> starts = new ArrayDeque<>();

    public SpannableUtils append(CharSequence text) {
        builder.append(text);
        return this;
    }

    public SpannableUtils pushSpan(Object span) {
        spans.push(span);
        // The start offset is recorded at push time. Spans close last-in first-out, so popSpan
        // closes the most recent one.
        starts.push(builder.length());
        return this;
    }

    public SpannableUtils popSpan() {
        // EXCLUSIVE_EXCLUSIVE keeps text appended later at either edge outside the span. Popping
        // with nothing pushed throws NoSuchElementException.
        builder.setSpan(spans.pop(), starts.pop(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public CharSequence build() {
        // For example, pushing a span and appending "ab" without a pop leaves the span over 0..2.
        while (!spans.isEmpty()) {
            popSpan();
        }
        return builder;
    }
}
