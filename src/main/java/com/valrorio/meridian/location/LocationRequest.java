package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.valrorio.meridian.editor.EditorKey;

/**
 * A class to return the users current location.<br>
 *<br>
 * To receive continuous location updates use the
 * {@link com.valrorio.meridian.location.MeridianLocationManager} class.
 */
public class LocationRequest
{
	/**
	 * The default timeout when requesting a user's current location.
	 *
	 * @see #requestCurrentLocation(Context, EditorKey, LocationRequestListener, long, long)
	 */
	public static final long DEFAULT_TIME_OUT = 5_000;    // 5 Seconds

	/**
	 * The default max age of a {@link MeridianLocation} to return it as the user's current location.
	 *
	 * @see #requestCurrentLocation(Context, EditorKey, LocationRequestListener, long, long)
	 */
	public static final long DEFAULT_MAX_AGE = 30_000;    // 30 Seconds

	/**
	 * The listener interface for receiving LocationRequestListener callbacks.  The class that is interested
	 * in processing a LocationRequestListener callback implements this interface.
	 */
	public interface LocationRequestListener
	{
		/**
		 * Gets called when the users current location gets successfully returned within the timeout.
		 *
		 * @param location the users current location
		 */
		void onResult(MeridianLocation location);

		/**
		 * Gets called if unable to get the users current location.
		 *
		 * @param type an {@link ErrorType}  indicating why an error occurred.
		 */
		void onError(ErrorType type);
	}

	/** Enumeration for possible errors returned in {@link LocationRequestListener }. */
	public enum ErrorType
	{
		CANCELED,
		TIME_OUT,
		BLUETOOTH_REQUEST,
		GPS_REQUEST,
		WIFI_REQUEST,
		BAD_APP_KEY,
	}

	private final LocationRequestListener listener;
	private       Handler                 handler;
	private final long                    timeOut;

	private MeridianLocationManager locationManager;


	/**
	 * Callbacks read the listener field when they fire, not at construction. This works because
	 * the manager makes no callback until startListening runs, after the field is set.
	 */
	private LocationRequest(Context context, EditorKey appKey, LocationRequestListener requestListener, long timeOut, final long maxAgeInMilliseconds)
	{
		locationManager = new MeridianLocationManager(context, appKey, new MeridianLocationManager.LocationUpdateListener()
		{
			@Override
			public void onLocationUpdate(MeridianLocation location)
			{
				// Only a valid location no older than maxAgeInMilliseconds ends the request. A
				// null, invalid or stale update is ignored, and the request keeps waiting until
				// the timeout. The manager can pass a null location on first connect.
				if (location != null && !location.isInvalid() && location.getAgeMillis() <= maxAgeInMilliseconds)
				{
					// Stopping first also removes the pending timeout, so TIME_OUT is not reported
					// after a result.
					stopAndClear();
					listener.onResult(location);
				}
			}

			// Errors do not end the request; it ends only by a result, an enable request, the
			// timeout or cancel.
			@Override
			public void onLocationError(Throwable t)
			{
			}

			@Override
			public void onEnableBluetoothRequest()
			{
				stopAndClear();
				listener.onError(ErrorType.BLUETOOTH_REQUEST);
			}

			@Override
			public void onEnableGPSRequest()
			{
				stopAndClear();
				listener.onError(ErrorType.GPS_REQUEST);
			}

			@Override
			public void onEnableWiFiRequest()
			{
				stopAndClear();
				listener.onError(ErrorType.WIFI_REQUEST);
			}
		});

		this.listener = requestListener;
		// A Handler made with no Looper argument uses the calling thread's Looper, so the timeout
		// runs on that thread. That thread must have a Looper.
		handler = new Handler();
		this.timeOut = timeOut;
	}

	/**
	 * Only the first call does any work, because the isRunning() guard fails once locationManager
	 * is null.
	 */
	private void stopAndClear()
	{
		if (isRunning())
		{
			locationManager.stopListeningForLocation();
			locationManager = null;
			// Passing null removes every pending callback on this handler, including the timeout.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	private void startListening()
	{
		if (locationManager.startListeningForLocation())
		{
			// The timeout counts from when listening starts. With DEFAULT_TIME_OUT, TIME_OUT fires
			// 5,000 ms later unless a result or error arrives first.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					stopAndClear();
					listener.onError(ErrorType.TIME_OUT);
				}
			}, timeOut);
		}
		else
		{
			// Binding failed, so nothing is listening. CANCELED is delivered synchronously, before
			// requestCurrentLocation returns.
			locationManager = null;
			handler.removeCallbacksAndMessages(null);
			handler = null;
			listener.onError(ErrorType.CANCELED);
		}
	}

	/**
	 * Request the users current location with the default {@link #DEFAULT_TIME_OUT timeout} of
	 * 5 seconds.
	 *
	 * @param context the context to initialize location services with.
	 * @param appKey  the parent editor key for the application you want to get the users location in.
	 * @param responseListener  the location response listener.
	 * @return the running request. Use this to {@link #cancel()} the request before it times out.
	 */
	public static LocationRequest requestCurrentLocation(Context context, EditorKey appKey, LocationRequestListener responseListener)
	{
		return requestCurrentLocation(context, appKey, responseListener, DEFAULT_TIME_OUT);
	}

	/**
	 * Request the users current location with a custom timeout
	 *
	 * @param context the context to initialize location services with.
	 * @param appKey  the parent editor key for the application you want to get the users location in.
	 * @param responseListener  the location response listener.
	 * @param timeOutInMilliseconds  the time to wait before it gives up.
	 * @return the running request. Use this to {@link #cancel()} the request before it times out.
	 */
	public static LocationRequest requestCurrentLocation(Context context, EditorKey appKey, LocationRequestListener responseListener, long timeOutInMilliseconds)
	{
		return requestCurrentLocation(context, appKey, responseListener, timeOutInMilliseconds, DEFAULT_MAX_AGE);
	}

	/**
	 * Request the users current location with a custom timeout and a different max age.
	 *
	 * @param context the context to initialize location services with.
	 * @param appKey  the parent editor key for the application you want to get the users location in.
	 * @param responseListener  the location response listener.
	 * @param timeOutInMilliseconds  the time to wait before it gives up.
	 * @param maxAgeInMilliseconds   the oldest location allowed to be returned.
	 * @return the running request. Use this to {@link #cancel()} the request before it times out.
	 */
	public static LocationRequest requestCurrentLocation(@NonNull Context context,
	                                                     @NonNull EditorKey appKey,
	                                                     @NonNull LocationRequestListener responseListener,
	                                                     long timeOutInMilliseconds,
	                                                     long maxAgeInMilliseconds)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context must not be null.");
		}

		if (appKey == null)
		{
			throw new IllegalArgumentException("appKey must not be null.");
		}
		else if (appKey.getParent() != null)
		{
			throw new IllegalArgumentException("appKey must abe a top level EditorKey.");
		}

		if (responseListener == null)
		{
			throw new IllegalArgumentException("responseListener must not be null.");
		}

		LocationRequest request = new LocationRequest(context, appKey, responseListener, timeOutInMilliseconds, maxAgeInMilliseconds);
		// Listening starts only after construction completes. A failed start calls
		// onError(CANCELED) before the request is returned.
		request.startListening();
		return request;
	}

	/**
	 * Cancel the location request and call the {@link LocationRequestListener#onError(ErrorType)}
	 * method with {@link com.valrorio.meridian.location.LocationRequest.ErrorType#CANCELED}
	 */
	public void cancel()
	{
		// onError(CANCELED) is delivered on every call, also when the request has already
		// finished.
		stopAndClear();
		listener.onError(ErrorType.CANCELED);
	}

	/**
	 * False after a result, any error, a timeout, a cancel or a failed start.
	 */
	public boolean isRunning()
	{
		return locationManager != null;
	}
}
