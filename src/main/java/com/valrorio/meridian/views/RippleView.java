/*
 * Draws a translucent circle that grows over the children from where a touch was lifted, then runs
 * the view's click once the animation ends. onTouchEvent records the lift point and start time,
 * dispatchDraw derives the radius from the elapsed time and keeps asking for frames, and a delayed
 * runnable clears the ripple and calls performClick.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout that, when touched, shows a ripple growing from the touch point and then runs its
 * click listener.
 */
public class RippleView extends RelativeLayout {

    private static final long RIPPLE_DURATION = 250;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rippleX;
    private float rippleY;
    /**
     * Zero means no ripple is running; any other value is the uptime in milliseconds when it
     * began.
     */
    private long rippleStart = 0;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.argb(60, 0, 0, 0));
        setWillNotDraw(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the gesture so the matching up event is delivered here.
                return true;
            case MotionEvent.ACTION_UP:
                rippleX = event.getX();
                rippleY = event.getY();
                rippleStart = SystemClock.uptimeMillis();
                invalidate();
                // Each lift posts its own click, so two quick taps give two clicks.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rippleStart = 0;
                        invalidate();
                        performClick();
                    }
                }, RIPPLE_DURATION);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rippleStart != 0) {
            // Example: 125 ms into the 250 ms ripple, progress is 0.5, so in a 400 by 200 view the
            // radius is 200; progress is clamped at 1 once the time has passed.
            float progress = Math.min(1f, (SystemClock.uptimeMillis() - rippleStart) / (float) RIPPLE_DURATION);
            canvas.drawCircle(rippleX, rippleY, Math.max(getWidth(), getHeight()) * progress, ripplePaint);
            if (progress < 1f) {
                postInvalidateOnAnimation();
            }
        }
    }
}
