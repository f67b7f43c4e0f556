package com.valrorio.meridian.location;

import com.valrorio.meridian.maps.directions.RouteStep;

/**
 * Compares the device heading with the current step's direction: more than a quarter turn off is
 * the wrong way. The listener hears once when the user turns the wrong way and once when they
 * turn back.
 */
public class DefaultOrientationDetector implements OrientationDetector {

    private static final float MAX_DEVIATION_DEGREES = 90f;

    private Listener listener;
    private boolean facingWrongWay = false;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void checkOrientation(MeridianLocation location, MeridianOrientation orientation, RouteStep step) {
        // Without an orientation or a step, nothing is checked and the state is left as it was.
        if (orientation == null || step == null) {
            return;
        }
        // RouteStep.getHeading is the map rotation that shows the step upwards, the compass
        // heading negated.
        float stepHeading = (float) -Math.toDegrees(step.getHeading());
        // Java's % keeps the sign of the left operand, so the result lies in (-360, 360) and is
        // folded into [-180, 180]. A heading of 350 against a step of 10 gives 340, then -20,
        // which is not wrong.
        float deviation = (orientation.getHeading() - stepHeading) % 360f;
        if (deviation > 180f) {
            deviation -= 360f;
        } else if (deviation < -180f) {
            deviation += 360f;
        }
        boolean wrong = Math.abs(deviation) > MAX_DEVIATION_DEGREES;
        // Listeners are told only when the state changes, so each turn is reported once.
        if (wrong != facingWrongWay) {
            facingWrongWay = wrong;
            if (listener != null) {
                if (wrong) {
                    listener.onOrientationWrong();
                } else {
                    listener.onOrientationRight();
                }
            }
        }
    }

    @Override
    public void reset() {
        // Reset clears the state without notifying, so the next wrong-way check reports again.
        facingWrongWay = false;
    }
}
