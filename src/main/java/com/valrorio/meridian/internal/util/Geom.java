package com.valrorio.meridian.internal.util;

import android.graphics.PointF;

public final class Geom {

    private Geom() {
    }

    public static double distanceBetweenTwoPoints(PointF a, PointF b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The point of segment a-b nearest to p; an end point when p projects outside the segment.
     */
    public static PointF closestPointAlongLineToPoint(PointF a, PointF b, PointF p) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float lengthSquared = dx * dx + dy * dy;
        // A zero-length segment would divide by zero, and its single point is the answer anyway.
        if (lengthSquared == 0) {
            return new PointF(a.x, a.y);
        }
        float t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared;
        // Clamping t to [0, 1] keeps the result on the segment. For a=(0,0), b=(10,0), p=(15,3), t
        // is 1.5 and the result is (10,0).
        t = Math.max(0f, Math.min(1f, t));
        return new PointF(a.x + t * dx, a.y + t * dy);
    }
}
