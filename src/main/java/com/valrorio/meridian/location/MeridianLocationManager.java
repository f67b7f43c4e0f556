package com.valrorio.meridian.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.os.IBinder;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;

/**
 * Class to handle the users location information retrieved from {@link MeridianLocationService}.
 */
public class MeridianLocationManager
{
	private static final MeridianLogger logger = MeridianLogger.forTag("MeridianLocationManager")
															   .andFeature(MeridianLogger.Feature.LOCATION);

	private final LocationServiceConnection connection = new LocationServiceConnection();
	private final Context           context;
	private final EditorKey         appKey;

	private LocationUpdateListener          listener;
	private MeridianLocationService.LocationManagerBinder binder      = null;
	private MeridianLocation                               lastLocation = null;

	/**
	 * bindState: 0 unbound, 1 bind requested, 2 connected, 3 connected with the listener
	 * registered. listenState: 0 stopped, 3 listening.
	 */
	private int bindState   = 0;
	private int listenState = 0;

	/**
	 * Instantiates a new meridian location manager.
	 *
	 * @param context the context
	 * @param appKey  the parent {@link EditorKey}
	 */
	public MeridianLocationManager(Context context, EditorKey appKey)
	{
		this(context, appKey, null);
	}

	/**
	 * Instantiates a new meridian location manager.
	 *
	 * @param context  the context
	 * @param appKey   the parent {@link EditorKey}
	 * @param listener the listener interface for LocationUpdate callbacks
	 */
	public MeridianLocationManager(Context context, EditorKey appKey, LocationUpdateListener
			listener)
	{

		if (context == null)
		{
			throw new IllegalArgumentException("Context initializing LocationServiceHelper must not be null!");
		}

		if (appKey == null)
		{
			throw new IllegalArgumentException("AppKey must not be null");
		}

		// Always uses the top-level key of the given one.
		while (appKey.getParent() != null)
		{
			appKey = appKey.getParent();
		}

		this.context = context;
		this.appKey = appKey;
		this.listener = listener;
	}

	/**
	 * Returns the last known location of the mobile device. Returns {@code null} if no location
	 * is known yet.
	 *
	 * @return the last location
	 */
	public MeridianLocation getLastLocation()
	{
		return this.lastLocation;
	}

	/**
	 * Sets the listener callback.
	 *
	 * @param listener the new listener
	 */
	public void setListener(LocationUpdateListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Starts listening for location.
	 *
	 * @return {@code true}, if listening was started.
	 *
	 */
	public boolean startListeningForLocation()
	{
		// Repeated calls while listening do nothing and return true.
		if (listenState != 3)
		{
			listenState = 3;

			// If a bind is already pending, onServiceConnected registers the listener because
			// listenState is now 3.
			if (bindState <= 0)
			{
				bindState = 1;
				logger.d("Start called Bind");

				if (!context.bindService(MeridianLocationService.getIntent(context), connection, Context.BIND_AUTO_CREATE))
				{
					logger.i("Failed to Bind");
					// Both states are reset so a later call retries the bind.
					bindState = 0;
					listenState = 0;
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Stops listening for location.
	 */
	public void stopListeningForLocation()
	{
		if (listenState != 0)
		{
			listenState = 0;

			// Unbinding is done only once registered (3). A pending bind is unbound in
			// onServiceConnected, which sees listenState 0.
			if (bindState == listenState || bindState != 3)
			{
				return;
			}

			if (binder != null)
			{
				binder.unregisterListener(connection);
			}

			logger.i("Stop called UnBind");

			context.unbindService(connection);
			bindState = 0;
		}
	}

	/**
	 * The Interface to be implemented if you would like to be notified of location updates.
	 */
	public interface LocationUpdateListener
	{

		/**
		 * Received location update.
		 *
		 * @param location the new location update.
		 */
		void onLocationUpdate(MeridianLocation location);

		/**
		 * Location error.
		 *
		 * @param t Throwable thrown during location retrieval.
		 */
		void onLocationError(Throwable t);

		/**
		 * Called when Bluetooth needs to be enabled for an optimized location result.
		 */
		void onEnableBluetoothRequest();

		/**
		 * Called when WiFi needs to be enabled for an optimized location result.
		 */
		void onEnableWiFiRequest();

		/**
		 * Called when GPS needs to be enabled for an optimized location result.
		 */
		void onEnableGPSRequest();
	}


	private class LocationServiceConnection implements ServiceConnection, MeridianLocationService
			.LocationServiceListener
	{

		@Override
		public void onLocationError(Throwable t)
		{
			if (listener != null)
			{
				listener.onLocationError(t);
			}
		}

		@Override
		public void onLocationUpdate(MeridianLocation loc)
		{
			// The listener and lastLocation receive this copy, so the service's own instance is
			// not handed out.
			MeridianLocation copy = new MeridianLocation();
			if (loc.getPoint() != null)
			{
				copy.setPoint(new PointF(loc.getPoint().x, loc.getPoint().y));
			}
			copy.setProvider(loc.getProvider());
			copy.setAgeMillis(loc.getAgeMillis());
			copy.setMap(loc.getMapKey());
			copy.setAccuracy(loc.getAccuracy());
			copy.setUnitsPerMeter(loc.getUnitsPerMeter());

			lastLocation = copy;
			if (listener != null)
			{
				listener.onLocationUpdate(copy);
			}
		}

		@Override
		public void onRequestBluetooth()
		{
			if (listener != null)
			{
				listener.onEnableBluetoothRequest();
			}
		}

		@Override
		public void onRequestGPS()
		{
			if (listener != null)
			{
				listener.onEnableGPSRequest();
			}
		}

		@Override
		public void onRequestWiFi()
		{
			if (listener != null)
			{
				listener.onEnableWiFiRequest();
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder)
		{
			logger.d("Service Connected");
			bindState = 2;
			binder = (MeridianLocationService.LocationManagerBinder) ibinder;

			// This may be null, and it is passed to the listener unchanged.
			lastLocation = binder.getLastKnownLocation();

			if (listenState == 3)
			{
				binder.registerListener(this);
				binder.setAppKey(appKey);
				bindState = 3;

				if (listener != null)
				{
					listener.onLocationUpdate(lastLocation);
				}
			}
			else if (listenState == 0)
			{
				logger.d("UnBind");
				// Stop was called while the bind was pending, so the connection is released now.
				context.unbindService(this);
				bindState = 0;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			logger.d("Service Disconnect");
			bindState = 0;
			binder = null;

			// The connection was lost while listening, so the manager rebinds. The result of
			// bindService is not checked.
			if (listenState == 3)
			{
				bindState = 1;
				logger.d("UnBind");
				context.bindService(MeridianLocationService.getIntent(context),
									this,
									Context.BIND_AUTO_CREATE);
			}
		}
	}
}
