package com.valrorio.meridian.maprender;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valrorio.meridian.log.MeridianLogger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TransformGestureDetector {
	private static final MeridianLogger log = MeridianLogger.forTag("TransformGestureDetector")
			.andFeature(MeridianLogger.Feature.MAPS);

	private enum TouchMode {
		/**
		 * not being actively touched, or in an eased motion; the neutral state
		 */
		NONE,
		/**
		 * being panned, rotated, and zoomed at once
		 */
		MULTI_FINGER,
		/**
		 * being touched with just one finger
		 */
		ONE_FINGER
	}

	// Screen position of map point (0,0).
	private PointF offset = new PointF();
	private float scale = 1f;
	private float rotation = 0f;
	/**
	 * Matrix for mapping image pixels to screen
	 */
	private Matrix transformMatrix = new Matrix();
	private RectF screenRect = new RectF();
	private RectF viewRect = new RectF();
	// Held for each whole touch event; dampenAndApplyMotion only tries it.
	private final Lock transformLock = new ReentrantLock();

	// The detector reads these fields directly, and setOptions keeps the given object, so later
	// changes take effect at once. Velocities are in screen pixels per second, times in
	// milliseconds and angles in radians.
	public static class TransformGestureOptions {
		/**
		 * animation duration, in milliseconds, for animated scale, rotation and centering
		 */
		protected int zoomToDuration = 900;
		/**
		 * maximum scale of image
		 */
		protected float maxScale = 5f;
		/**
		 * minimum scale of image
		 */
		protected float minScale = 0.5f;
		/**
		 * clamps the scale between minScale and maxScale
		 */
		protected boolean limitZoom = true;
		/**
		 * if user zooms outside limits and then lets go, apply and animate the
		 * zoom back to a permissible scale
		 */
		protected boolean bounceZoom = false;
		protected boolean limitEdges = false;
		/**
		 * bounce back from viewport and safe zone edges
		 */
		protected boolean bounceEdges = true;
		/**
		 * maximum velocity (for one-fingered transforms)
		 */
		protected float maxVelocity = 3000f;
		/**
		 * minimum velocity (for one-fingered transforms)
		 */
		protected float minVelocity = 10f;
		/**
		 * allow zoom momentum after a pinch/zoom gesture ends
		 */
		protected boolean allowZoomMomentum = false;
		/**
		 * max pinch/zoom momentum velocity
		 */
		protected float maxScaleVelocity = 500f;
		/**
		 * min pinch/zoom momentum velocity
		 */
		protected float minScaleVelocity = 5f;
		/**
		 * allow rotation momentum
		 */
		protected boolean allowRotationMomentum = false;
		/**
		 * max rotation momentum (in radians per second)
		 */
		protected float maxRotationVelocity = 1f * (float) Math.PI;
		/**
		 * min rotation momentum (in radians per second)
		 */
		protected float minRotationVelocity = 2f * (float) Math.PI / 18f;
		/**
		 * lowest legal threshold for what should be interpreted as a tap
		 */
		protected long tapTimeMin = 20;
		/**
		 * highest legal threshold for what should be regarded a tap
		 */
		protected long tapTimeMax = 200;
		/**
		 * long-press threshold (press must not move beyond tap thresholds)
		 */
		protected long longPressMin = 1500;
		/**
		 * double-tap timeout, maximum time in between taps
		 */
		protected long doubleTapDelayMax = 200;
		/**
		 * double-tap repeat delay
		 * 500 ms
		 */
		protected long doubleTapRepeatDelay = 500;
		/**
		 * turn on enforced rotation gesture delay
		 */
		protected boolean useRotationDelay = true;
		/**
		 * angle at which pinch/rotate adjustments may take effect
		 */
		protected float rotationDelayAngleLimit = (float) Math.toRadians(10);
		/**
		 * scale at which pinch/rotate adjustments may take effect
		 * (0 = 0%, 1 = 100%)
		 */
		protected float rotationDelayScaleLimit = 0.1f;
		/**
		 * drag distance beyond which a one-finger long press is cancelled
		 */
		private float dragSlop = 0.05f;
		/**
		 * scale change beyond which multi-finger long presses are cancelled
		 */
		private float scaleSlop = 0.005f;
		/**
		 * valueless constructor
		 */
		public TransformGestureOptions() {
		}
		/**
		 * Factory method for instantiating options.
		 * @return {@link com.valrorio.meridian.maprender.TransformGestureDetector.TransformGestureOptions}
		 */
		public static TransformGestureOptions OptionsFactory() {
			return new TransformGestureOptions();
		}
		/**
		 * Retrieves the {@link com.valrorio.meridian.maprender.TransformGestureDetector.TransformGestureOptions#maxScale}
		 * @return maxScale
		 */
		public final float getMaxScale() {
			return maxScale;
		}
		/**
		 * Retrieves the {@link com.valrorio.meridian.maprender.TransformGestureDetector.TransformGestureOptions#minScale}
		 * @return minScale
		 */
		public final float getMinScale() {
			return minScale;
		}
		/**
		 * Sets the {@link com.valrorio.meridian.maprender.TransformGestureDetector.TransformGestureOptions#maxScale}
		 * @param scale scale value
		 * @return this options instance
		 */
		public final TransformGestureOptions setMaxScale(final float scale) {
			maxScale = scale;
			return this;
		}
		/**
		 * Sets the {@link com.valrorio.meridian.maprender.TransformGestureDetector.TransformGestureOptions#minScale}
		 * @param scale scale value
		 * @return this options instance
		 */
		public final TransformGestureOptions setMinScale(final float scale) {
			// Non-positive values fall back to 0.5, so the lower limit stays above zero.
			minScale = scale <= 0 ? 0.5f : scale;
			return this;
		}
	}
	private TransformGestureListener listener;

	/**
	 * Callback interface for pan and zoom gestures.
	 * @hide
	 */
	public interface TransformGestureListener {
		/**
		 * Notification that the transform matrix is changing.
		 * @param matrix new matrix
		 */
		void onTransformChange(final Matrix matrix);

		/**
		 * Called on single-finger ACTION_DOWN.
		 * @param x X coordinate "down" event.
		 * @param y Y coordinate "down" event.
		 */
		void onDown(float x, float y);

		/**
		 * Called on one-finger tap event, post action-up.
		 * @param x X coordinate of tap area down origin.
		 * @param y Y coordinate of tap area down origin.
		 */
		void onTap(float x, float y);

		/**
		 * Called on a double-tap event, post action-up.
		 * @param x X coordinate of tap area down origin.
		 * @param y Y coordinate of tap area down origin.
		 */
		void onDoubleTap(float x, float y);

		/**
		 * Called on a two-finger tap. Method is called regardless of whether the
		 * two fingers touch the screen simultaneously, as long as the sum of their
		 * activation periods is below the tap limit.
		 * @param x X coordinate of tap area down origin.
		 * @param y Y coordinate of tap area down origin.
		 */
		void onTwoFingerTap(float x, float y);

		/**
		 * Called for a single-fingered long-press event.
		 * @param x X coordinate "down" event.
		 * @param y Y coordinate "down" event.
		 */
		void onOneFingerLongPress(float x, float y);

		/**
		 * Called for a two-fingered long tap.
		 * @param x X coordinate average of fingers.
		 * @param y Y coordinate average of fingers.
		 */
		void onTwoFingerLongPress(float x, float y);

		/**
		 * Called for a three-fingered long tap.
		 * @param x context X coordinate average of fingers.
		 * @param y context Y coordinate average of fingers.
		 */
		void onThreeFingerLongPress(float x, float y);
	}

	private TransformGestureOptions options;

	/**
	 * Set once the accumulated rotation has passed the rotation delay limit.
	 */
	private boolean angleDelayPassed;

	/**
	 * Set once the accumulated scale change has passed the rotation delay scale limit.
	 */
	private boolean scaleDelayPassed;

	private float accumulatedAngleDelta;

	private float accumulatedScaleDelta;

	private TouchMode touchMode;

	private long lastTouchUpTime;

	/**
	 * pinchCenter keeps the center of the fingers at the start of a
	 * multi-finger gesture; it is used for long-press and two-finger tap
	 * positions.
	 */
	private PointF pinchStartCenter = new PointF();
	// Set to pinchStartCenter on every two-finger bind, moves included, so it follows the fingers.
	// One-finger binds leave it alone, so after a lift it holds the last two-finger center.
	private PointF pinchCenter = new PointF();
	private float pinchStartDistance;
	private float pinchStartAngle;

	private int firstPointerId;
	// -1 in one-finger mode, so findPointerIndex finds no second pointer.
	private int secondPointerId;
	private PointF firstPoint = new PointF();
	private PointF secondPoint = new PointF();

	private MomentumMemory momentumMemory;
	// Stored as previous minus current position per second, so positive values move offset toward
	// negative.
	private volatile float touchVelocityX;
	private volatile float touchVelocityY;
	private float bounceVelocityX;
	private float bounceVelocityY;
	private boolean bouncing;

	private volatile float scaleVelocity;
	private volatile float rotationVelocity;

	// Event time of the last bind in uptime milliseconds; 0 until the first bind.
	private volatile long lastEventTime;

	// 0 means no tap awaits a second tap.
	private long lastTapTime;
	private long lastDoubleTapTime;
	private PointF lastTapPoint = new PointF();

	private PointF downPoint = new PointF();
	private PointF secondDownPoint = new PointF();
	private PointF midDownPoint = new PointF();
	private double tapMovementDistance;

	private volatile boolean tapPending;
	private volatile boolean doubleTapInProgress;

	private Runnable multiFingerLongPressTask = new Runnable() {
		@Override
		public void run() {
			tapMovementDistance = Math.sqrt(Math.pow(midDownPoint.x - pinchCenter.x, 2) + Math.pow(midDownPoint.y - pinchCenter.y, 2));
			// Fires only if the pinch center stayed within 20 px of the midpoint of the first two
			// downs.
			if (tapMovementDistance < 20) {
				float[] floats = {pinchCenter.x, pinchCenter.y};
				getInverseMatrix().mapPoints(floats);
				fireDoubleLongPressOnTiledImageAt(floats[0], floats[1]);
				log.d("Firing for multitouch long press");
			}
		}
	};

	private Runnable threeFingerLongPressTask = new Runnable() {
		@Override
		public void run() {
			tapMovementDistance = Math.sqrt(Math.pow(midDownPoint.x - pinchCenter.x, 2) + Math.pow(midDownPoint.y - pinchCenter.y, 2));
			if (tapMovementDistance < 20) {
				float[] floats = {pinchCenter.x, pinchCenter.y};
				getInverseMatrix().mapPoints(floats);
				fireTripleLongPressOnTiledImageAt(floats[0], floats[1]);
				log.d("Firing for multitouch long press");
			}
		}
	};

	private PointF singlePressPoint = new PointF();
	// The drag, second finger and lift paths remove this task, so it needs no movement check of
	// its own.
	private Runnable singleLongPressTask = new Runnable() {
		@Override
		public void run() {
			log.d("Firing for singletouch long press at position (%f, %f)", singlePressPoint.x, singlePressPoint.y);

			fireSingleLongPressOnTiledImageAt(singlePressPoint.x, singlePressPoint.y);
		}
	};

	// Uptime of the last momentum step; 0 restarts timing from lastEventTime.
	private long lastBounceTime;

	private Matrix lastNotifiedMatrix = new Matrix();

	private Handler handler;

	// Ring buffer of recent per-event velocities. Readers average only the samples from the last
	// second of uptime, the same clock as MotionEvent event times.
	protected static class MomentumMemory {
		@SuppressWarnings("WeakerAccess")
		public static final class TouchMomentum {
			PointF centerDelta = new PointF();
			float distanceDelta;
			float angleDelta;
			long timestamp;

			public TouchMomentum(PointF init, float dist, float angle, TouchMode touchMode, long currentTime) {
				this.centerDelta.set(init.x, init.y);
				this.distanceDelta = dist;
				this.angleDelta = angle;
				this.timestamp = currentTime;
			}
		}

		private TouchMomentum[] touches;
		private final int capacity;
		private int writeIndex = 0;

		public MomentumMemory(int numEventsToTrack) {
			this.capacity = numEventsToTrack;
			this.touches = new TouchMomentum[this.capacity];
		}

		public final void forgetEvents() {
			for (int n = 0; n < touches.length; n++)
				touches[n] = null;
			writeIndex = 0;
		}

		public final float getAngleVelocity() {
			long timeVal = SystemClock.uptimeMillis() - 1000; // 1000=1 second window
			float angles = 0f;
			int count = 0;
			for (int n = 0; n < touches.length; n++) {
				if (touches[n] != null) {
					if (touches[n].timestamp >= timeVal) {
						count++;
						angles += touches[n].angleDelta;
					}
				}
			}
			// Needs at least three recent samples, else zero.
			return count > 2 ? angles / count : 0f;
		}

		public final float getScaleVelocity() {
			long timeVal = SystemClock.uptimeMillis() - 1000; // 1000=1 second window
			float distances = 0f;
			int count = 0;
			for (int n = 0; n < touches.length; n++) {
				if (touches[n] != null) {
					if (touches[n].timestamp >= timeVal) {
						count++;
						distances += touches[n].distanceDelta;
					}
				}
			}
			return count > 2 ? distances / count : 0f;
		}

		public final PointF getTouchVelocity() {
			PointF pointf = new PointF();
			long timeVal = SystemClock.uptimeMillis() - 1000;// 1000=1 second window
			int count = 0;

			for (int n = 0; n < touches.length; n++) {
				if (touches[n] != null) {
					if (touches[n].timestamp >= timeVal) {
						if (touches[n].centerDelta != null) {
							count++;
							pointf.set(pointf.x + touches[n].centerDelta.x, pointf.y + touches[n].centerDelta.y);
						}
					}
				}
			}

			if (count > 0) {
				pointf.set(pointf.x / count, pointf.y / count);
			}
			// Needs four recent samples, which with capacity 4 means every slot; otherwise null.
			return count > 3 ? pointf : null;
		}

		/**
		 * Once full, the oldest sample is overwritten.
		 */
		public final void rememberEvent(MomentumMemory.TouchMomentum touch) {
			touches[writeIndex] = touch;
			writeIndex = (writeIndex + 1) % capacity;
		}
	}

	/**
	 * convenience constructor, which invokes {@link #TransformGestureDetector(com.valrorio.meridian.maprender.TransformGestureDetector.TransformGestureListener, com.valrorio.meridian.maprender.TransformGestureDetector.TransformGestureOptions)}
	 * with a default {@link TransformGestureOptions}.
	 *
	 * @param listener Interface callback object.
	 */
	public TransformGestureDetector(TransformGestureListener listener) {
		this(listener, null);
	}

	/**
	 * constructor
	 *
	 * @param listener Interface callback object.
	 * @param options Parameters defining gesture behaviors.
	 */
	public TransformGestureDetector(TransformGestureListener listener, TransformGestureOptions options) {
		touchMode = TouchMode.NONE;
		lastTouchUpTime = 0;
		pinchStartDistance = 0;
		pinchStartAngle = 0;
		firstPointerId = 0;
		secondPointerId = 0;
		touchVelocityX = 0f;
		touchVelocityY = 0f;
		bounceVelocityX = 0f;
		bounceVelocityY = 0f;
		bouncing = false;
		scaleVelocity = 0f;
		rotationVelocity = 0f;
		lastEventTime = 0;
		lastTapTime = 0;
		lastDoubleTapTime = 0;
		tapMovementDistance = 0;
		tapPending = false;
		doubleTapInProgress = false;
		lastBounceTime = 0;

		this.scaleAnimTarget = 0f;
		this.scaleAnimFrom = 0f;
		this.scaleAnimStartTime = 0;
		this.scaleAnimEndTime = 0;

		this.offsetAnimTarget = new PointF();
		this.offsetAnimFrom = new PointF();
		this.offsetAnimStartTime = 0;
		this.offsetAnimEndTime = 0;

		this.rotationAnimTarget = 0f;
		this.rotationAnimFrom = 0f;
		this.rotationAnimStartTime = 0;
		this.rotationAnimEndTime = 0;

		setOptions(options);
		this.listener = listener;
		// The handler belongs to the constructing thread's Looper, and every long-press and tap
		// task runs there.
		this.handler = new Handler();

		// Four samples suit getTouchVelocity, which needs four recent ones.
		momentumMemory = new MomentumMemory(4);
	}

	/* -------------------------------------------------------- effects ---- */

	private float easeOutQuad(long time, float start, float delta, long duration) {
		// Returns start + delta * t * (2 - t) for t = time / duration, fast at first and flat at
		// the end. Example: duration 900, time 450 gives t 0.5 and start + 0.75 * delta; t 1 gives
		// start + delta.
		float t = (float) time / duration;
		return (t - 2) * (-delta * t) + start;
	}

	private float scaleAnimTarget = 0f;
	private float scaleAnimFrom = 0f;
	private long scaleAnimStartTime = 0;
	private long scaleAnimEndTime = 0;

	private PointF offsetAnimTarget = new PointF();
	private PointF offsetAnimFrom = new PointF();
	private long offsetAnimStartTime = 0;
	private long offsetAnimEndTime = 0;

	private float rotationAnimTarget = 0f;
	private float rotationAnimFrom = 0f;
	private long rotationAnimStartTime = 0;
	private long rotationAnimEndTime = 0;

	/* --------------------------------------------------------- touch ------ */

	private void trackMotion(MotionEvent event) {
		applyMotion(event, false);
	}

	private void applyMotion(MotionEvent event, boolean trackPoint) {

		float deltaTime = 0f;
		if (lastEventTime > 0) {
			// Seconds since the last bound event; it stays zero while lastEventTime is unset or
			// the times match, and then no sample is taken, which avoids dividing by zero.
			deltaTime = (event.getEventTime() - lastEventTime) / 1000.0f;
		}

		if (deltaTime > 0) {

			int firstPointerIndex = event.findPointerIndex(firstPointerId);
			int secondPointerIndex = event.findPointerIndex(secondPointerId);
			MomentumMemory.TouchMomentum touchMomentum;

			if (firstPointerIndex != MotionEvent.INVALID_POINTER_ID && secondPointerIndex != MotionEvent.INVALID_POINTER_ID) {

				// the center of the two fingers, their spread and their angle
				// each feed the momentum
				PointF p1 = new PointF(event.getX(firstPointerIndex), event.getY(firstPointerIndex));
				PointF p2 = new PointF(event.getX(secondPointerIndex), event.getY(secondPointerIndex));
				float distance = (float) Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
				float angle = (float) Math.atan2(p2.y - p1.y, p2.x - p1.x);
				PointF center = new PointF((p2.x + p1.x) / 2, (p2.y + p1.y) / 2);

				// Each sample is previous position minus current, per second, so it points against
				// the finger; dampenAndApplyMotion subtracts it from offset, which carries the
				// drag on. Example: center x going from 100 to 80 in 0.02 s gives 1000 px/s.
				center.set((pinchStartCenter.x - center.x) / deltaTime, (pinchStartCenter.y - center.y) / deltaTime);
				distance = (distance - pinchStartDistance) / deltaTime;
				angle = ((angle - pinchStartAngle) / deltaTime);
				touchMomentum = new MomentumMemory.TouchMomentum(center, distance, angle, touchMode, event.getEventTime());
				momentumMemory.rememberEvent(touchMomentum);
			} else if (firstPointerIndex != MotionEvent.INVALID_POINTER_ID) {

				PointF p1 = new PointF(event.getX(firstPointerIndex), event.getY(firstPointerIndex));
				p1.set((pinchStartCenter.x - p1.x) / deltaTime, (pinchStartCenter.y - p1.y) / deltaTime);
				touchMomentum = new MomentumMemory.TouchMomentum(p1, 0f, 0f, touchMode, event.getEventTime());
				momentumMemory.rememberEvent(touchMomentum);
			}
		}

		switch (touchMode) {
			case MULTI_FINGER: {
				int firstPointerIndex = event.findPointerIndex(firstPointerId);
				int secondPointerIndex = event.findPointerIndex(secondPointerId);
				if ((firstPointerIndex < 0) || (secondPointerIndex < 0)) {
					return;
				}

				firstPoint.set(event.getX(firstPointerIndex), event.getY(firstPointerIndex));
				secondPoint.set(event.getX(secondPointerIndex), event.getY(secondPointerIndex));

				if (trackPoint) {
					// gesture ends: hand the remembered momentum over to the
					// post-gesture motion
					PointF velocity = momentumMemory.getTouchVelocity();
					if (velocity != null) {
						touchVelocityX += velocity.x;
						touchVelocityY += velocity.y;
					}
					scaleVelocity += momentumMemory.getScaleVelocity();
					rotationVelocity += momentumMemory.getAngleVelocity();
					momentumMemory.forgetEvents();
				} else {
					touchVelocityX = 0f;
					touchVelocityY = 0f;
					rotationVelocity = 0f;
					scaleVelocity = 0f;

					float moveCenterX = (secondPoint.x + firstPoint.x) / 2;
					float moveCenterY = (secondPoint.y + firstPoint.y) / 2;
					float dx = moveCenterX - pinchStartCenter.x;
					float dy = moveCenterY - pinchStartCenter.y;

					// Ratio of the current finger spread to the previous event's spread, applied
					// on top of this.scale. Example: 220 px after 200 px gives 1.1.
					float scale = (float) Math.sqrt(Math.pow(secondPoint.x - firstPoint.x, 2) + Math.pow(secondPoint.y - firstPoint.y, 2));
					scale /= pinchStartDistance;
					if (Math.abs(scale - 1) > options.scaleSlop) {
						handler.removeCallbacks(multiFingerLongPressTask);
						handler.removeCallbacks(threeFingerLongPressTask);
					}

					if (options.useRotationDelay && !angleDelayPassed) {
						// Shrinking is counted as -(1/scale - 1), so pinching in and back out
						// cancels: 0.8 adds -0.25 and 1.25 adds +0.25. With the default limit of
						// 0.1, the flag sets once the sum passes ±0.1.
						accumulatedScaleDelta += scale < 1 ? -(1 / scale - 1) : scale - 1;
						if (Math.abs(accumulatedScaleDelta) > options.rotationDelayScaleLimit) {
							scaleDelayPassed = true;
						}
					}

					float da = (float) Math.atan2(secondPoint.y - firstPoint.y, secondPoint.x - firstPoint.x);
					da -= pinchStartAngle;

					// Whichever limit passes first stops the other from accumulating. A pinch that
					// first zooms past 10% never rotates until a tracked finger lifts; one that
					// first turns past 10 degrees both rotates and zooms.
					if (options.useRotationDelay && !scaleDelayPassed) {
						accumulatedAngleDelta += da;
						if (Math.abs(accumulatedAngleDelta) > options.rotationDelayAngleLimit) {
							angleDelayPassed = true;
						}
					}

					Matrix m = new Matrix();
					if (options.limitZoom) {
						// Reduces the per-event factor so the result lands exactly on the limit.
						// Example: scale 4.8 with factor 1.1 would give 5.28, so the factor
						// becomes 5 / 4.8 ≈ 1.042.
						float futureScale = this.scale * scale;
						if (futureScale > options.maxScale) {
							scale = options.maxScale / this.scale;
						} else if (futureScale < options.minScale) {
							scale = options.minScale / this.scale;
						}
					}
					// Scales and rotates about the current finger center, then follows its
					// movement. Mapping offset, the screen position of map point (0,0), through m
					// gives the new offset, so the map point under the fingers stays under them.
					m.setScale(scale, scale, moveCenterX, moveCenterY);
					if (!options.useRotationDelay || (options.useRotationDelay && angleDelayPassed)) {
						// Matrix rotations take degrees; rotation and da are in radians.
						m.postRotate((float) (180f * da / Math.PI), moveCenterX, moveCenterY);
					}
					m.postTranslate(dx, dy);

					float[] mat = {offset.x, offset.y};
					m.mapPoints(mat);
					this.scale *= scale;

					if (!options.useRotationDelay || (options.useRotationDelay && angleDelayPassed)) {
						rotation += da;
					}
					offset.x = mat[0];
					offset.y = mat[1];
				}
				break;
			}
			case ONE_FINGER: {
				int firstPointerIndex = event.findPointerIndex(firstPointerId);
				if (firstPointerIndex < 0){
					return;
				}
				firstPoint.set(event.getX(firstPointerIndex), event.getY(firstPointerIndex));

				if (trackPoint) {
					PointF velocity = momentumMemory.getTouchVelocity();
					if (velocity != null) {
						touchVelocityX += velocity.x;
						touchVelocityY += velocity.y;
					}
					momentumMemory.forgetEvents();
				} else {
					touchVelocityX = 0f;
					touchVelocityY = 0f;

					float dx = firstPoint.x - pinchStartCenter.x;
					float dy = firstPoint.y - pinchStartCenter.y;
					offset.x += dx;
					offset.y += dy;

					// dragSlop is in screen pixels per event, so with 0.05 almost any movement
					// cancels the long press.
					if (Math.abs(dx) > options.dragSlop || Math.abs(dy) > options.dragSlop) {
						handler.removeCallbacks(singleLongPressTask);
					}
				}
				break;
			}
			default: {
				// do nothing
				break;
			}
		}
		applyTransform();
	}

	private void clearVelocities(TouchMode touchMode) {
		switch (touchMode) {
			case NONE:
			case MULTI_FINGER: {
				rotationVelocity = 0f;
				scaleVelocity = 0f;
				bounceVelocityX = 0f;
				bounceVelocityY = 0f;
			}
			// $FALL-THROUGH$
			case ONE_FINGER: {
				touchVelocityX = 0f;
				touchVelocityY = 0f;
				break;
			}
			default: {
				// do nothing
				break;
			}
		}
	}

	/* ------------------------------------------------------- transform ---- */

	private void bindPointers(TouchMode touchMode, MotionEvent event, int[] ids) {
		switch (touchMode) {
			case MULTI_FINGER: {
				firstPointerId = ids[0];
				secondPointerId = ids[1];

				int firstPointerIndex = event.findPointerIndex(firstPointerId);
				int secondPointerIndex = event.findPointerIndex(secondPointerId);
				if ((firstPointerIndex < 0) || (secondPointerIndex < 0)) {
					return;
				}
				firstPoint.set(event.getX(firstPointerIndex), event.getY(firstPointerIndex));
				secondPoint.set(event.getX(secondPointerIndex), event.getY(secondPointerIndex));
				pinchStartCenter.set((secondPoint.x + firstPoint.x) / 2, (secondPoint.y + firstPoint.y) / 2);
				pinchCenter.set(pinchStartCenter);
				pinchStartDistance = (float) Math.sqrt(Math.pow(secondPoint.x - firstPoint.x, 2) + Math.pow(secondPoint.y - firstPoint.y, 2));
				pinchStartAngle = (float) Math.atan2(secondPoint.y - firstPoint.y, secondPoint.x - firstPoint.x);
				lastEventTime = event.getEventTime();
				break;
			}
			case ONE_FINGER: {
				int firstPointerIndex = event.findPointerIndex(ids[0]);
				if (firstPointerIndex < 0){
					return;
				}
				firstPointerId = ids[0];
				firstPoint.set(event.getX(firstPointerIndex), event.getY(firstPointerIndex));
				pinchStartCenter.set(firstPoint);
				lastEventTime = event.getEventTime();
				secondPointerId = -1;
				break;
			}

			case NONE:
			default: {
				break;
			}
		}
	}

	// Rebuilds the transform from scale, rotation (radians) and offset in the order scale, rotate
	// about the origin, translate. Offset is therefore where map point (0,0) appears on screen.
	// Because scale is clamped here whenever limitZoom is on, it can only leave the limits while
	// limitZoom is off.
	private Matrix applyTransform() {
		if (options.limitZoom) {
			this.scale = Math.max(Math.min(this.scale, options.maxScale), options.minScale);
		}

		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postRotate((float) (rotation * 180f / Math.PI));
		m.postTranslate(offset.x, offset.y);
		transformMatrix.set(m);
		fireMatrixChanged(m);
		return m;
	}

	/**
	 * Shortcut for getting inverse of the current transform matrix.
	 *
	 * @return Inverse transform matrix.
	 */
	private Matrix getInverseMatrix() {
		Matrix m1 = new Matrix();
		transformMatrix.invert(m1);
		return m1;
	}

	/**
	 * Centers the view on the given map location, animated.
	 *
	 * @param location Coordinate location of map point to center on.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void adjustCenter(PointF location) {
		adjustCenter(location, true);
	}

	/**
	 * Centers the view on the given map location.
	 *
	 * @param location Coordinate location of map point to center on.
	 * @param animDuration Animation duration in milliseconds; 0 or less applies it at once.
	 * @hide
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void adjustCenter(PointF location, int animDuration) {
		// A null location is ignored.
		if (location != null) {
			if (animDuration <= 0) {

				clearVelocities(TouchMode.NONE);
				offsetAnimTarget.x = 0f;
				offsetAnimTarget.y = 0f;
				offsetAnimFrom.x = 0f;
				offsetAnimFrom.y = 0f;
				offsetAnimStartTime = 0;
				offsetAnimEndTime = 0;
				float[] localCoord = {location.x, location.y};
				transformMatrix.mapPoints(localCoord);
				// Shifts offset so the location lands at the screen center. Example: location on
				// screen at (300, 500) with center (540, 960) adds (240, 460). All velocities and
				// any running centering animation are cleared first.
				offset.x += (-localCoord[0]) + screenRect.centerX();
				offset.y += (-localCoord[1]) + screenRect.centerY();
				applyTransform();

			} else {

				// Starts from the map point now at the screen center; dampenAndApplyMotion eases
				// toward location. Velocities are not cleared here.
				float[] localCoord = {screenRect.centerX(), screenRect.centerY()};
				Matrix inverseMatrix = getInverseMatrix();
				inverseMatrix.mapPoints(localCoord);

				offsetAnimTarget.x = location.x;
				offsetAnimTarget.y = location.y;
				offsetAnimFrom.x = localCoord[0];
				offsetAnimFrom.y = localCoord[1];
				this.offsetAnimStartTime = System.currentTimeMillis();
				this.offsetAnimEndTime = offsetAnimStartTime + animDuration;

			}
		}
	}

	/**
	 * Centers the view on the given map location, optionally animated.
	 *
	 * @param location Coordinate location of map point to center on.
	 * @param animate Whether to animate the move.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void adjustCenter(PointF location, boolean animate) {
		adjustCenter(location, animate ? options.zoomToDuration : 0);
	}

	/**
	 * Rotate camera by arbitrary rotation angle.
	 *
	 * @param rotation Angle of rotation in radians.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void adjustRotation(float rotation) {
		adjustRotation(rotation, true);
	}

	/**
	 * Rotate camera by arbitrary rotation angle.
	 *
	 * @param rotation     Angle of rotation in radians.
	 * @param animDuration Gesture animation duration in milliseconds.
	 * @hide
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void adjustRotation(float rotation, int animDuration) {
		// Both angles are brought into [0, 2π) so the comparison and the shortest-turn choice work
		// on one range. Example: -1 becomes about 5.283.
		if (Math.abs(this.rotation) > (2 * Math.PI)) {
			this.rotation = (float) (this.rotation % (2 * Math.PI));
		}
		if (this.rotation < 0) {
			this.rotation = (float) (this.rotation + 2 * Math.PI);
		}
		if (Math.abs(rotation) > (2 * Math.PI)) {
			rotation = (float) (rotation % (2 * Math.PI));
		}
		if (rotation < 0) {
			rotation = (float) (rotation + 2 * Math.PI);
		}
		if (rotation == this.rotation) {
			return;
		}
		if (animDuration <= 0) {

			this.rotationAnimTarget = 0f;
			this.rotationAnimFrom = 0f;
			this.rotationAnimStartTime = 0;
			this.rotationAnimEndTime = 0;
			this.rotation = rotation;
			applyTransform();
		} else {
			rotationAnimFrom = this.rotation;
			// Takes the shorter way round. Example: from 0.2 to 6.0 the gap 5.8 exceeds π, so the
			// target becomes 6.0 - 2π ≈ -0.283, turning 0.483 back.
			rotationAnimTarget = Math.abs(this.rotation - rotation) > Math.PI ? (float) ((rotation > this.rotation ? -2 : 2) * Math.PI + rotation) : rotation;
			this.rotationAnimStartTime = System.currentTimeMillis();
			this.rotationAnimEndTime = rotationAnimStartTime + animDuration;
		}
	}

	/**
	 * Rotate camera by arbitrary rotation angle.
	 *
	 * @param rotation Angle of rotation in radians.
	 * @param animate Whether to animate the rotation.
	 * @hide
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void adjustRotation(float rotation, boolean animate) {
		adjustRotation(rotation, animate ? options.zoomToDuration : 0);
	}

	/**
	 * Set camera scale.
	 *
	 * @param scale Scale value, clamped to {@link TransformGestureOptions#minScale} and
	 *            {@link TransformGestureOptions#maxScale}.
	 */
	public void adjustScale(float scale) {
		adjustScale(scale, true);
	}

	/**
	 * Set camera scale (with optional animated easing action).
	 *
	 * @param scale Scale value, clamped to {@link TransformGestureOptions#minScale} and
	 *            {@link TransformGestureOptions#maxScale}.
	 * @param animDuration Gesture animation duration in milliseconds.
	 * @hide
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void adjustScale(float scale, int animDuration) {
		// Clamped to the limits even with limitZoom off. An equal scale returns without touching a
		// running scale animation.
		float newScale = Math.max(Math.min(scale, options.maxScale), options.minScale);
		if (this.scale == newScale) {
			return;
		}

		if (animDuration <= 0) {

			this.scaleAnimTarget = 0f;
			this.scaleAnimFrom = 0f;
			this.scaleAnimStartTime = 0;
			this.scaleAnimEndTime = 0;
			this.scale = newScale;
			applyTransform();
		} else {
			scaleAnimFrom = this.scale;
			scaleAnimTarget = newScale;
			this.scaleAnimStartTime = System.currentTimeMillis();
			this.scaleAnimEndTime = scaleAnimStartTime + animDuration;
		}
	}

	/**
	 * Set camera scale (with optional animated easing action).
	 *
	 * @param scale Scale value, clamped to {@link TransformGestureOptions#minScale} and
	 *            {@link TransformGestureOptions#maxScale}.
	 * @param animate Whether to animate the scale change.
	 * @hide
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void adjustScale(float scale, boolean animate) {
		adjustScale(scale, animate ? options.zoomToDuration : 0);
	}

	/**
	 * Post-exit momentum and enforcement of gesture or animation bounds.
	 * @hide
	 */
	public void dampenAndApplyMotion() {
		// If onTouchEvent holds the lock, this step is skipped instead of waiting. The returns
		// inside the try still unlock through finally.
		if (transformLock.tryLock()) {
			try {
				// No momentum, bounce or animation runs until both rects have been set.
				if (viewRect.isEmpty() || screenRect.isEmpty()) {
					return;
				}

				// Zero means the step chain restarted, so the first step measures from the last
				// touch event. Both clocks are uptime milliseconds.
				if (lastBounceTime == 0) {
					lastBounceTime = lastEventTime;
				}
				long deltaTimeFromMove = SystemClock.uptimeMillis() - lastBounceTime;
				float deltaTime = (float) (deltaTimeFromMove) / 1000f;
				float[] floats = new float[2];
				Matrix m = new Matrix();
				switch (touchMode) {
					case NONE: {
						float velocity = (float) Math.sqrt(touchVelocityX * touchVelocityX + touchVelocityY * touchVelocityY);

						if (options.bounceEdges && !bouncing) {

							m.set(transformMatrix);
							RectF mappedViewRect = new RectF(viewRect);
							m.mapRect(mappedViewRect);
							float bounceVelocity = (float) Math.sqrt(bounceVelocityX * bounceVelocityX + bounceVelocityY * bounceVelocityY);

							/*
							 * the screen rect inset by 40% on each side
							 */
							RectF bounceInsetCalc = new RectF(screenRect);
							// Only the central fifth of the screen must stay covered. Example: a
							// 1000 x 2000 screen gives a 200 x 400 rect at its center.
							bounceInsetCalc.inset(bounceInsetCalc.width() * 0.4f, bounceInsetCalc.height() * 0.4f);

							if (!mappedViewRect.contains(bounceInsetCalc)) {

								// Unit vector from the screen center to the map's screen center.
								// With offset reduced by bounce velocity times time, the map
								// center moves back toward the screen center.
								floats[0] = mappedViewRect.centerX() - screenRect.centerX();
								floats[1] = mappedViewRect.centerY() - screenRect.centerY();

								float normalizeFactor = (float) Math.sqrt(floats[0] * floats[0] + floats[1] * floats[1]);
								floats[0] /= normalizeFactor;
								floats[1] /= normalizeFactor;


								/*
								 * halt any current bounce action when its
								 * direction no longer matches the way back
								 */
								boolean axisFlip;
								int transformedVectorAxis = -1;
								int transformedBounceAxis = -1;
								if ((bounceVelocityX != 0f || bounceVelocityY != 0f)) {

									// Dominant direction code: 1 for +x, 3 for -x, 2 for +y, 0 for
									// -y.
									transformedVectorAxis = Math.abs(floats[0]) > Math.abs(floats[1]) ? floats[0] > 0f ? 1 : 3 : floats[1] > 0f ? 2 : 0;
									transformedBounceAxis = Math.abs(bounceVelocityX) > Math.abs(bounceVelocityY) ? bounceVelocityX > 0f ? 1 : 3 : bounceVelocityY > 0f ? 2 : 0;

									axisFlip = (transformedVectorAxis != transformedBounceAxis);

								} else {

									axisFlip = false;
								}

								// bouncing stays true, which skips this edge check until a
								// one-finger step or a multi-finger touch clears it.
								if (axisFlip) {
									bouncing = true;
									bounceVelocityX = 0f;
									bounceVelocityY = 0f;
								} else {
									// recover from NaN when both centers coincide
									if (Float.isNaN(floats[0])) {
										floats[0] = 0f;
										floats[1] = 0f;
									}

									// Bounce speed is the fling speed when it is under maxVelocity
									// / 4 (750 px/s by default), else 750 px/s.
									if (velocity > 0f && velocity < options.maxVelocity / 4) {

										bounceVelocityX = floats[0] * velocity;
										bounceVelocityY = floats[1] * velocity;
									} else {

										bounceVelocityX = floats[0] * options.maxVelocity / 4f;
										bounceVelocityY = floats[1] * options.maxVelocity / 4f;
									}
								}

								// A fling is dropped while the map is outside the edge zone.
								touchVelocityX = 0f;
								touchVelocityY = 0f;

							} else {

								if (bounceVelocity > 0f) {
									// Once back inside, the bounce slows at 0.8 * maxVelocity per
									// second (2400 px/s²) until it falls under 4 * minVelocity (40
									// px/s). The rest is then handed to the fling velocity.
									if (bounceVelocity >= options.minVelocity * 4f) {

										double newSpeed = bounceVelocity - Math.min(options.maxVelocity * 0.8f * deltaTime, bounceVelocity);
										bounceVelocityX = (float) (bounceVelocityX * (newSpeed / bounceVelocity));
										bounceVelocityY = (float) (bounceVelocityY * (newSpeed / bounceVelocity));

									} else {
										touchVelocityX += bounceVelocityX;
										touchVelocityY += bounceVelocityY;
										bounceVelocityX = 0f;
										bounceVelocityY = 0f;

									}
								}
							}

						} else {

							bounceVelocityX = bounceVelocityY = 0f;
						}

						if (touchVelocityX != 0f || touchVelocityY != 0f) {

							velocity = (float) Math.sqrt(touchVelocityX * touchVelocityX + touchVelocityY * touchVelocityY);

							// Capped at maxVelocity with the direction kept, and zeroed below
							// minVelocity (10 px/s).
							if (velocity > options.maxVelocity) {

								touchVelocityX = touchVelocityX * options.maxVelocity / velocity;
								touchVelocityY = touchVelocityY * options.maxVelocity / velocity;
								velocity = options.maxVelocity;

							} else if (velocity < options.minVelocity) {

								touchVelocityX = 0f;
								touchVelocityY = 0f;
								velocity = 0f;
							}

							if (velocity > 0f) {
								// Linear slowdown at 2400 px/s², never below zero. Example: 1200
								// px/s over 0.016 s becomes 1161.6; it stops after 0.5 s.
								double newSpeed = velocity - Math.min(options.maxVelocity * 0.8f * deltaTime, velocity);
								touchVelocityX = (float) (touchVelocityX * (newSpeed / velocity));
								touchVelocityY = (float) (touchVelocityY * (newSpeed / velocity));
							}

						}

						// Pan momentum reaches here only with no finger down; ONE_FINGER steps
						// skip to the zoom and rotation part.
						offset.x -= touchVelocityX * deltaTime + bounceVelocityX * deltaTime;
						offset.y -= touchVelocityY * deltaTime + bounceVelocityY * deltaTime;

					}
					// $FALL-THROUGH$
					case ONE_FINGER: {

						// Zoom and rotation momentum pivot on the last bound finger position.
						float ptX = pinchStartCenter.x;
						float ptY = pinchStartCenter.y;
						float dScale = 1f, dRotation = 0f;
						if (touchMode == TouchMode.ONE_FINGER) {
							bouncing = false;
						}

						// ---- calculate speed/scale/rotation adjustment
						if (options.allowZoomMomentum) {
							if (scaleVelocity != 0f) {
								// With defaults the zoom speed is capped at 250 and zeroed below
								// 2.5, and it slows at 200 per second.
								float zoomMax = options.maxScaleVelocity / 2f;
								float zoomMin = options.minScaleVelocity / 2f;
								if (Math.abs(scaleVelocity) > zoomMax) {
									scaleVelocity = scaleVelocity > 0f ? zoomMax : -zoomMax;
								} else if (Math.abs(scaleVelocity) < zoomMin) {
									scaleVelocity = 0f;
								}
								if (Math.abs(scaleVelocity) > 0f) {
									scaleVelocity = (Math.abs(scaleVelocity) - Math.min(zoomMax * 0.8f * deltaTime, Math.abs(scaleVelocity))) / Math.abs(scaleVelocity) * scaleVelocity;
								}
								// Example: speed 100 over 0.016 s gives (1.6 + 200) / 200 = 1.008.
								dScale = Math.abs((scaleVelocity * deltaTime + 200f) / 200f);
							}

							// Runs only with allowZoomMomentum on, and only has effect with
							// limitZoom off, since applyTransform otherwise keeps scale inside the
							// limits. The fixed ±600 gives 1.048 or 0.952 per 16 ms step.
							if (options.bounceZoom) {
								if (scale < options.minScale || scale > options.maxScale) {
									// push the scale back toward the upper or lower limit
									scaleVelocity = (scale < options.minScale ? 300 : -300) * 200 / 100;
									dScale = Math.abs((scaleVelocity * deltaTime + 200f) / 200f);
								}
							}
						}

						// With defaults the rotation speed is capped at π rad/s, zeroed below π/9
						// rad/s and slowed at 0.8π rad/s².
						if (options.allowRotationMomentum) {
							if (rotationVelocity != 0f) {
								if (Math.abs(rotationVelocity) > options.maxRotationVelocity) {
									rotationVelocity = rotationVelocity > 0f ? options.maxRotationVelocity : -options.maxRotationVelocity;
								} else if (Math.abs(rotationVelocity) < options.minRotationVelocity) {
									rotationVelocity = 0f;
								}
								if (Math.abs(rotationVelocity) > 0f) {
									rotationVelocity = (Math.abs(rotationVelocity) - Math.min(options.maxRotationVelocity * 0.8f * deltaTime, Math.abs(rotationVelocity))) / Math.abs(rotationVelocity) * rotationVelocity;
								}
								dRotation = rotationVelocity * deltaTime;
							}
						}

						if (options.limitZoom) {
							float futureScale = this.scale * dScale;
							if (futureScale > options.maxScale) {
								dScale = options.maxScale / this.scale;
							} else if (futureScale < options.minScale) {
								dScale = options.minScale / this.scale;
							}

						}

						m.setScale(dScale, dScale, ptX, ptY);
						m.postRotate((float) (180f * dRotation / Math.PI), ptX, ptY);
						floats[0] = offset.x;
						floats[1] = offset.y;
						m.mapPoints(floats);
						this.scale *= dScale;
						this.rotation += dRotation;
						offset.x = floats[0];
						offset.y = floats[1];
						break;
					}
					// While two fingers are down there is no momentum and no eased animation. The
					// reset makes the next step measure from the last touch event.
					case MULTI_FINGER: {
						lastBounceTime = 0;
						bouncing = false;
						return;
					}
					default: {
						// do nothing
						break;
					}
				}

				lastBounceTime = SystemClock.uptimeMillis();
				applyTransform();

				// eased scale, rotation and centering animations
				float inDeltaScale = 1f;
				float inDeltaRotation = 0f;

				// Animations use wall-clock time, matching the start times set by the adjust
				// methods; momentum uses uptime.
				long inTime = System.currentTimeMillis();
				// Past the end time, the animation jumps exactly to its target and stops. At an
				// exact tie neither branch runs, and the next step finishes it.
				if (scaleAnimStartTime != 0 && inTime > scaleAnimEndTime) {
					inDeltaScale = scaleAnimTarget / scale;
					scaleAnimStartTime = 0;
				} else if (scaleAnimStartTime != 0 && inTime < scaleAnimEndTime) {
					// Taken as a ratio to the current scale, so the eased value replaces whatever
					// momentum changed in between.
					float derivedScale = easeOutQuad(inTime - scaleAnimStartTime, scaleAnimFrom, scaleAnimTarget - scaleAnimFrom, scaleAnimEndTime - scaleAnimStartTime);
					inDeltaScale = derivedScale / scale;
				}

				if (rotationAnimStartTime != 0 && inTime > rotationAnimEndTime) {
					inDeltaRotation = rotationAnimTarget - rotation;
					rotationAnimStartTime = 0;
				} else if (rotationAnimStartTime != 0 && inTime < rotationAnimEndTime) {
					inDeltaRotation = easeOutQuad(inTime - rotationAnimStartTime, rotationAnimFrom, rotationAnimTarget - rotationAnimFrom, rotationAnimEndTime - rotationAnimStartTime) - rotation;
				}

				// Moves offset so that the eased map point sits at the screen center.
				if (offsetAnimStartTime != 0 && inTime > offsetAnimEndTime) {
					floats[0] = offsetAnimTarget.x;
					floats[1] = offsetAnimTarget.y;
					transformMatrix.mapPoints(floats);
					offset.x += (-floats[0]) + screenRect.centerX();
					offset.y += (-floats[1]) + screenRect.centerY();
					offsetAnimStartTime = 0;
				} else if (offsetAnimStartTime != 0 && inTime < offsetAnimEndTime) {
					float deltaX = easeOutQuad(inTime - offsetAnimStartTime, offsetAnimFrom.x, offsetAnimTarget.x - offsetAnimFrom.x, offsetAnimEndTime - offsetAnimStartTime);
					float deltaY = easeOutQuad(inTime - offsetAnimStartTime, offsetAnimFrom.y, offsetAnimTarget.y - offsetAnimFrom.y, offsetAnimEndTime - offsetAnimStartTime);
					floats[0] = deltaX;
					floats[1] = deltaY;
					transformMatrix.mapPoints(floats);
					offset.x += (-floats[0]) + screenRect.centerX();
					offset.y += (-floats[1]) + screenRect.centerY();
				}

				// Eased scale and rotation turn about the screen center.
				m.setScale(inDeltaScale, inDeltaScale, screenRect.centerX(), screenRect.centerY());
				m.postRotate((float) (180f * inDeltaRotation / Math.PI), screenRect.centerX(), screenRect.centerY());
				floats[0] = offset.x;
				floats[1] = offset.y;
				m.mapPoints(floats);
				this.scale *= inDeltaScale;
				this.rotation += inDeltaRotation;
				offset.x = floats[0];
				offset.y = floats[1];

				applyTransform();

			} finally {
				transformLock.unlock();
			}
		}
	}

	/* ================= callbacks for subclasses ============== */

	protected final void fireDoubleLongPressOnTiledImageAt(float x, float y) {
		if (listener != null) {
			listener.onTwoFingerLongPress(x, y);
		}
	}

	protected final void fireDoubleTapOnTiledImageAt(float x, float y) {
		if (listener != null) {
			listener.onDoubleTap(x, y);
		}
	}

	protected final void fireMatrixChanged(Matrix matrix) {
		// lastNotifiedMatrix starts as identity, so the untouched starting transform (scale 1,
		// rotation 0, offset 0) is never reported.
		if (!lastNotifiedMatrix.equals(matrix)) {
			lastNotifiedMatrix.set(matrix);
			if (listener != null) {
				listener.onTransformChange(matrix);
			}
		}
	}

	protected final void fireOnDownAt(float x, float y) {
		if (listener != null) {
			listener.onDown(x, y);
		}
	}

	protected final void fireSingleLongPressOnTiledImageAt(float x, float y) {
		if (listener != null) {
			listener.onOneFingerLongPress(x, y);
		}
	}

	protected final void fireSingleTapOnTiledImageAt(float x, float y) {
		if (listener != null) {
			listener.onTap(x, y);
		}
	}

	protected final void fireTripleLongPressOnTiledImageAt(float x, float y) {
		if (listener != null) {
			listener.onThreeFingerLongPress(x, y);
		}
	}

	protected final void fireTwoFingerSingleTapOnTiledImageAt(float x, float y) {
		if (listener != null) {
			listener.onTwoFingerTap(x, y);
		}
	}

	/**
	 * Retrieves copy of view offset.
	 *
	 * @return View offset.
	 * @hide
	 */
	public final PointF getCurrentOffset() {
		return new PointF(offset.x, offset.y);
	}

	/**
	 * View rotation, in radians.
	 *
	 * @return Current rotation in radians.
	 * @hide
	 */
	public final float getCurrentRotation() {
		return rotation;
	}

	/**
	 * Current scale factor being applied by panning and zooming gestures.
	 *
	 * @return scale factor.
	 * @hide
	 */
	public final float getCurrentScale() {
		return scale;
	}

	/**
	 * Retrieve the map-to-screen mapping matrix.
	 *
	 * @return New matrix used to transform map points to screen points.
	 * @hide
	 */
	public Matrix getMapToScreenMatrix() {
		// Rebuilding also clamps scale and may notify the listener.
		return applyTransform();
	}

	/**
	 * Retrieves the gesture options in use.
	 *
	 * @return current options
	 * @hide
	 */
	public TransformGestureOptions getOptions() {
		return options;
	}

	/**
	 * Retrieves the screen rect.
	 * @param rect out rect
	 * @hide
	 */
	public final void getScreenRect(RectF rect) {
		rect.set(this.screenRect);
	}

	/**
	 * Retrieves the view rect.
	 * @param rect out rect
	 */
	public final void getViewRect(RectF rect) {
		rect.set(this.viewRect);
	}

	/**
	 * True if we are current easing scale, translation, or rotation.
	 *
	 * @return True if we are easing either scale, translation, or rotation.
	 * @hide
	 */
	public boolean isAnimating() {
		return (scaleAnimStartTime != 0 || offsetAnimStartTime != 0 || rotationAnimStartTime != 0);
	}

	/**
	 * Perform gesture scale, translation, rotation, and tap processing.
	 *
	 * @param event MotionEvent to process.
	 * @param doTransform Whether the gesture is applied to the transform.
	 * @param accessibilityEnabled Whether an accessibility service is active.
	 * @return Always true.
	 */
	public boolean onTouchEvent(MotionEvent event, boolean doTransform, boolean accessibilityEnabled) {
		try {
			this.transformLock.lock();
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			// Index of the pointer going down or up; 0 for other actions.
			int actionPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: {
					switch (event.getPointerCount()) {
						case 2: {
							// A second finger cancels the one-finger long press. Motion is tracked
							// with the old binding before switching modes.
							handler.removeCallbacks(singleLongPressTask);
							if (doTransform) {
								trackMotion(event);
							}
							touchMode = TouchMode.MULTI_FINGER;
							clearVelocities(touchMode);
							// The first tracked pointer is kept and the new one becomes the
							// second.
							bindPointers(touchMode, event, new int[]{firstPointerId, event.getPointerId(actionPointerIndex)});
							secondDownPoint.set(event.getX(actionPointerIndex), event.getY(actionPointerIndex));
							midDownPoint.set((downPoint.x + secondDownPoint.x) / 2, (downPoint.y + secondDownPoint.y) / 2);

							// getDownTime is the first finger's down time, so the two-finger long
							// press is only scheduled if the second finger arrives within
							// tapTimeMax (200 ms).
							if (event.getEventTime() - event.getDownTime() < options.tapTimeMax) {
								handler.postDelayed(multiFingerLongPressTask, options.longPressMin);
							}
							break;
						}
						// A third finger replaces the second in tracking, and midDownPoint is
						// taken between the first and third fingers.
						case 3: {
							handler.removeCallbacks(singleLongPressTask);
							handler.removeCallbacks(multiFingerLongPressTask);
							if (doTransform) {
								trackMotion(event);
							}
							touchMode = TouchMode.MULTI_FINGER;
							clearVelocities(touchMode);
							bindPointers(touchMode, event, new int[]{firstPointerId, event.getPointerId(actionPointerIndex)});
							secondDownPoint.set(event.getX(actionPointerIndex), event.getY(actionPointerIndex));
							midDownPoint.set((downPoint.x + secondDownPoint.x) / 2, (downPoint.y + secondDownPoint.y) / 2);

							if (event.getEventTime() - event.getDownTime() < options.tapTimeMax) {
								handler.postDelayed(threeFingerLongPressTask, options.longPressMin);
							}
							break;
						}
						case 1: {
							touchMode = TouchMode.ONE_FINGER;
							// a down shortly after a recorded tap starts a double-tap
							doubleTapInProgress = lastTapTime > 0 && lastTapTime > event.getEventTime() - options.doubleTapDelayMax;
							downPoint.set(event.getX(actionPointerIndex), event.getY(actionPointerIndex));
							// Listeners get map coordinates; downPoint stays in screen coordinates
							// for the tap distance checks.
							float localCoord[] = {downPoint.x, downPoint.y};
							getInverseMatrix().mapPoints(localCoord);
							fireOnDownAt(localCoord[0], localCoord[1]);
							clearVelocities(touchMode);
							bindPointers(touchMode, event, new int[]{event.getPointerId(actionPointerIndex)});

							singlePressPoint.set(localCoord[0], localCoord[1]);
							if (event.getEventTime() - event.getDownTime() < options.tapTimeMax) {
								// Cancelled by a drag beyond dragSlop, by a second finger or by
								// the lift.
								handler.postDelayed(singleLongPressTask, options.longPressMin);
							}
							break;
						}
						// With four or more fingers, motion is only tracked and nothing is
						// rebound.
						default: {
							if (doTransform) {
								trackMotion(event);
							}
							break;
						}
					}
					break;
				}
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP: {
					switch (touchMode) {
						case MULTI_FINGER: {

							// Only a lift of one of the two tracked pointers ends the pinch; other
							// lifts are ignored. The lifting pointer is still in the event, so its
							// coordinates can be read.
							if (event.findPointerIndex(firstPointerId) == actionPointerIndex || event.findPointerIndex(secondPointerId) == actionPointerIndex) {
								angleDelayPassed = false;
								scaleDelayPassed = false;
								accumulatedAngleDelta = 0;
								accumulatedScaleDelta = 0;

								this.handler.removeCallbacks(multiFingerLongPressTask);
								this.handler.removeCallbacks(threeFingerLongPressTask);
								if (doTransform) {
									// trackPoint true turns the remembered samples into fling,
									// zoom and rotation velocity without moving the map.
									applyMotion(event, true);
								}

								lastTouchUpTime = event.getEventTime();
								float x1, x2, y1, y2;
								x1 = event.getX(event.findPointerIndex(firstPointerId));
								y1 = event.getY(event.findPointerIndex(firstPointerId));
								x2 = event.getX(event.findPointerIndex(secondPointerId));
								y2 = event.getY(event.findPointerIndex(secondPointerId));

								double d1 = Math.sqrt(Math.pow(x1 - downPoint.x, 2) + Math.pow(y1 - downPoint.y, 2));
								double d2 = Math.sqrt(Math.pow(x2 - secondDownPoint.x, 2) + Math.pow(y2 - secondDownPoint.y, 2));
								// Average finger travel since the downs; the tap check on the
								// following one-finger lift needs it under 20 px.
								tapMovementDistance = (d2 + d1) / 2;
								touchMode = TouchMode.ONE_FINGER;
								// calculate new pointer ids for one-finger mode
								bindPointers(touchMode, event, new int[]{event.getPointerId(actionPointerIndex) == firstPointerId ? secondPointerId : firstPointerId});
							}
							break;
						}
						case ONE_FINGER: {
							this.handler.removeCallbacks(singleLongPressTask);

							// Time since the first finger went down, so for a two-finger tap it
							// spans the whole gesture.
							long tapTime = event.getEventTime() - event.getDownTime();

							// with accessibility on, down/up times may be 0; treat such events as a tap
							if (accessibilityEnabled && (tapTime == 0 || event.getDownTime() == 0)) {
								// That is 21 ms with defaults, just over the minimum.
								tapTime = options.tapTimeMin + 1;
							}

							float x1, y1;
							x1 = event.getX(event.findPointerIndex(firstPointerId));
							y1 = event.getY(event.findPointerIndex(firstPointerId));
							double distance = Math.sqrt(Math.pow(x1 - downPoint.x, 2) + Math.pow(y1 - downPoint.y, 2));
							// Stays zero unless this lift is a tap, so a non-tap breaks the
							// double-tap chain.
							lastTapTime = 0;
							// a tap: short enough and either barely moved or right after a two-finger lift
							if (tapTime > options.tapTimeMin && tapTime < options.tapTimeMax && (distance < 10 || ((event.getEventTime() - lastTouchUpTime) < options.tapTimeMax && tapMovementDistance < 20))) {
								lastTapTime = event.getEventTime();
								if (event.getEventTime() - lastTouchUpTime < options.tapTimeMax) {
									lastTapPoint.set(pinchCenter);
								} else {
									lastTapPoint.set(x1, y1);
								}
								// Only one runnable per window. A second tap inside it only
								// updates lastTapPoint and lastTapTime, and doubleTapInProgress is
								// read when the runnable runs.
								if (!tapPending) {
									tapPending = true;
									final long tapTimeFinal = event.getEventTime();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											float localCoord[] = {lastTapPoint.x, lastTapPoint.y};
											getInverseMatrix().mapPoints(localCoord);

											if (!doubleTapInProgress) {
												/*
												 * if the two-finger lift was close to the single-tap event,
												 * then this was a two-finger tap
												 */
												if (tapTimeFinal - lastTouchUpTime < options.tapTimeMax) {
													fireTwoFingerSingleTapOnTiledImageAt(localCoord[0], localCoord[1]);
												} else {
													fireSingleTapOnTiledImageAt(localCoord[0], localCoord[1]);
												}
											} else {

												// suppress rapid repeated double-taps
												if (lastDoubleTapTime + options.doubleTapRepeatDelay < tapTimeFinal) {
													fireDoubleTapOnTiledImageAt(localCoord[0], localCoord[1]);
												}
												lastDoubleTapTime = tapTimeFinal;
											}
											lastTapTime = 0;
											tapPending = false;
										}
									}, options.doubleTapDelayMax);
								}
							}
							if (doTransform) {
								// A fling only starts if four samples fall within the last second.
								applyMotion(event, true);
							}
							touchMode = TouchMode.NONE;
							bindPointers(touchMode, event, null);
							break;
						}
						case NONE:
						default: {
							// do nothing
							break;
						}
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// Motion is applied against the previous event's pointer positions before
					// bindPointers makes the current positions the new baseline; with the two
					// calls swapped, every delta would be zero.
					if (doTransform) {
						trackMotion(event);
					}
					// Re-baselines on every move, so pinchStartCenter, pinchStartDistance,
					// pinchStartAngle and lastEventTime always hold the previous event's values,
					// and every delta in applyMotion covers one event, not the whole gesture.
					bindPointers(touchMode, event, new int[]{firstPointerId, secondPointerId});
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					// A cancelled gesture fires no long press.
					handler.removeCallbacks(singleLongPressTask);
					handler.removeCallbacks(multiFingerLongPressTask);
					handler.removeCallbacks(threeFingerLongPressTask);
					// trackMotion zeroes the touch velocity, so a cancel leaves no fling.
					if (doTransform) {
						trackMotion(event);
					}
					touchMode = TouchMode.NONE;
					bindPointers(touchMode, event, null);
					break;
				}
			}
		} finally {
			this.transformLock.unlock();
		}
		// Every event is reported as consumed.
		return true;
	}

	/**
	 * Restore the rotation, scale and center saved by {@link #saveState()}.
	 * @hide
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void restoreState() {
		// -1 means nothing is saved.
		if (savedScale <= 0) {
			return;
		}

		RectF viewRect = new RectF();
		RectF screenRect = new RectF();
		getViewRect(viewRect);
		getScreenRect(screenRect);

		// With empty rects the saved values are kept for a later call.
		if (screenRect.width() <= 0 || screenRect.height() <= 0 || viewRect.width() <= 0 || viewRect.height() <= 0) {
			return;
		}

		// Center comes last because adjustCenter maps through the current matrix, which must
		// already hold the new rotation and scale. Example: 1.0 restored on a 1500 px short side
		// with the 2000 px view gives scale 0.75.
		adjustRotation(savedRotation, false);
		float scale;
		if (screenRect.width() <= screenRect.height()) {
			scale = screenRect.width() * savedScale / viewRect.width();
		} else {
			scale = screenRect.height() * savedScale / viewRect.height();
		}
		adjustScale(scale, false);
		adjustCenter(savedCenter, false);

		// Restoring consumes the saved state, so a second call without saveState does nothing.
		savedScale = -1f;
		savedRotation = 0f;
		savedCenter.set(0, 0);
	}

	private float savedRotation = 0f;
	private float savedScale = -1f;
	private PointF savedCenter = new PointF();

	/**
	 * Establish settings to be restored by the next {@link #restoreState()} call.
	 * @hide
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void saveState() {
		RectF viewSize = new RectF();
		RectF screenSize = new RectF();
		getViewRect(viewSize);
		getScreenRect(screenSize);

		if (screenSize.width() <= 0 || screenSize.height() <= 0 || viewSize.width() <= 0 || viewSize.height() <= 0) {
			return;
		}

		savedRotation = getCurrentRotation();

		// store the scale relative to the screen's shorter side
		if (screenSize.width() <= screenSize.height()) {
			// Scale relative to the screen's shorter side. Example: a 2000 px wide view at scale
			// 0.5 on a 1000 px wide portrait screen gives 1.0, the view's width filling the
			// screen.
			savedScale = viewSize.width() * getCurrentScale() / screenSize.width();
		} else {
			savedScale = viewSize.height() * getCurrentScale() / screenSize.height();
		}

		// map point currently at the screen center
		float[] inCenter = {this.screenRect.centerX(), this.screenRect.centerY()};
		getInverseMatrix().mapPoints(inCenter);
		savedCenter.set(inCenter[0], inCenter[1]);
	}

	/**
	 * Set if an options object is provided; else set and use default settings.
	 *
	 * @param options Options parameters object.
	 */
	public void setOptions(TransformGestureOptions options) {
		if (options != null) {
			this.options = options;
		} else {
			this.options = TransformGestureOptions.OptionsFactory();
		}
	}

	/**
	 * Sets the screen rect.
	 * @param rect Mapping rect.
	 * @hide
	 */
	public final void setScreenRect(RectF rect) {
		this.screenRect.set(rect);
	}

	/**
	 * Transfer the host view's size and center coordinates.
	 * @param rect Mapping rect.
	 */
	public final void setViewRect(RectF rect) {
		this.viewRect.set(rect);
	}
}
