package com.valrorio.meridian.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.DefaultOrientationDetector;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.location.OrientationDetector;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.SearchActivity;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.tags.TagMarker;

/**
 * Provides a wrapper to handle the life-cycle of the {@link MapView}.  This {@link Fragment} calculates
 * directions to a given destination and checks the user's orientation along the route.
 *
 * To create a {@link MapFragment}, use a {@link MapFragment.Builder}.
 *
 */
public class MapFragment extends Fragment implements OrientationDetector.Listener, MapView.DirectionsEventListener, MapView.MapEventListener, MapView.MarkerEventListener {
	private static final MeridianLogger log = MeridianLogger.forTag("MapFragment").andFeature(MeridianLogger.Feature.MAPS);

	/**
	 * Masked with 0xFF so the code always falls in 0..255 and fits the lower 16 bits that support
	 * Fragment request codes are limited to.
	 */
	private static final int sourceRequestCode = "meridian.source_request".hashCode() & 0xFF;

	private EditorKey appKey;
	private EditorKey mapKey;

	private String placemarkId;

	private MapOptions mapOptions = null;

	private DirectionsSource source;
	private DirectionsDestination destination;
	private Directions directions;
	private OrientationDetector orientationDetector;
	MeridianLocation location;
	MeridianOrientation orientation;

	private Route route;
	private int routeStepIndex = 0;
	private boolean reroute = false;

	private LocationRequest locationRequest;

	private MapView mapView;

	private MapView.MapEventListener mapEventListener;
	private MapView.DirectionsEventListener directionsEventListener;
	private MapView.MarkerEventListener markerEventListener;

	/**
	 * Public, as the framework needs to recreate the fragment; apps use the {@link Builder}.
	 */
	public MapFragment() {
	}

	private void checkRouteOrientation() {
		if (orientationDetector != null && route != null) {
			// routeStepIndex must stay inside the current route's step list; it is reset to 0
			// whenever a new route arrives and restored together with the route from saved state.
			orientationDetector.checkOrientation(location, orientation, route.getSteps().get(routeStepIndex));
		}
	}

	/**
	 * Get a copy of the map options being used by the current MapView.
	 * @return Returns a copy of the MapOptions being used by this MapView, never null.
	 */
	public MapOptions getMapOptions() {
		// Returns a copy so callers cannot change the fragment's options without setMapOptions.
		if (mapOptions != null) {
			return new MapOptions(mapOptions);
		}
		if (mapView != null) {
			return mapView.getOptions();
		}
		return MapOptions.getDefaultOptions();
	}

	/**
	 * Get the {@link MapView} that this {@link MapFragment} has created.
	 * @return The {@link MapView} created by this {@link MapFragment}.
	 */
	public MapView getMapView() {
		return mapView;
	}

	/**
	 * Delegated to the listener set with {@link #setMarkerEventListener(MapView.MarkerEventListener)}.
	 */
	@Override
	public Marker markerForPlacemark(Placemark placemark) {
		if (markerEventListener != null) {
			return markerEventListener.markerForPlacemark(placemark);
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == sourceRequestCode) {
			// This runs for every result code, success included, so the map view's "request
			// started" state is cleared before a new request starts its own.
			mapView.onDirectionsRequestCanceled();
			if (resultCode == Activity.RESULT_OK) {
				// The pending destination comes back from the intent extra set in startDirections,
				// because the anonymous listener's captured destination is gone after the activity
				// round trip.
				DirectionsDestination pendingDestination = (DirectionsDestination)data.getSerializableExtra("meridian.PendingDestinationKey");
				Placemark placemark = SearchActivity.getSearchResult(data).getPlacemark();
				// An invalid placemark is routed by its key; a valid one is routed as a point on
				// its parent map at the placemark's x/y.
				DirectionsSource source = placemark.isInvalid() ?
						(DirectionsSource.forPlacemarkKey(placemark.getKey())) :
						(DirectionsSource.forMapPoint(placemark.getKey().getParent(), new PointF(placemark.getX(), placemark.getY())));
				onSourceResult(pendingDestination, source);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Delegated to the listener set with {@link #setMarkerEventListener(MapView.MarkerEventListener)}.
	 */
	@Override
	public boolean onCalloutClick(Marker marker) {
		return markerEventListener != null && markerEventListener.onCalloutClick(marker);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MapKey
		appKey = (EditorKey)getArguments().getSerializable("meridian.AppKey");
		mapKey = (EditorKey)getArguments().getSerializable("meridian.MapKey");

		placemarkId = getArguments().getString("meridian.PlacemarkKey", null);

		// MapOptions
		if (mapOptions == null) {
			mapOptions = (MapOptions)getArguments().getSerializable("meridian.mapOptions");
		}
		if (mapOptions == null) {
			mapOptions = MapOptions.getDefaultOptions();
		}
		if (savedInstanceState != null) {
			route = (Route)savedInstanceState.getSerializable("meridian.RouteKey");
			routeStepIndex = savedInstanceState.getInt("meridian.RouteStepKey", 0);
			reroute = savedInstanceState.getBoolean("meridian.RouteReRoute", false);

			// Saved options override the builder's options because they may have been changed
			// through setMapOptions after creation.
			MapOptions tempMapOptions = (MapOptions)savedInstanceState.getSerializable("meridian.mapOptions");
			if (tempMapOptions != null) { mapOptions = tempMapOptions; }
		}

		// A restored route takes precedence, so builder source and destination are ignored after
		// recreation to avoid requesting the same directions again.
		if (route == null) {
			if (getArguments().getSerializable("meridian.FromKey") != null) {
				source = (DirectionsSource)getArguments().getSerializable("meridian.FromKey");
			}
			if (getArguments().getSerializable("meridian.PendingDestinationKey") != null) {
				destination = (DirectionsDestination)getArguments().getSerializable("meridian.PendingDestinationKey");
			}
		}

		orientationDetector = new DefaultOrientationDetector();
		orientationDetector.setListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(R.layout.mr_map_fragment, container, false);
		} catch (InflateException e) {
			Throwable cause = e.getCause();
			// Starts at the exception itself so a cause-less InflateException is tested directly.
			Throwable rootCause = e;
			while (cause != null) {
				rootCause = cause;
				cause = cause.getCause();
			}

			// Only a missing OpenGL, found at the bottom of the cause chain, is absorbed. The
			// fragment removes itself and returns a null view, and every other inflate failure is
			// rethrown. State loss is allowed because this can run while state is being saved.
			if (rootCause instanceof MapView.OpenGLNotSupportedException) {
				getFragmentManager().beginTransaction()
						.remove(this)
						.commitAllowingStateLoss();
			} else {
				throw e;
			}
		}

		if (view != null) {
			mapView = (MapView)view.findViewById(R.id.mr_mapview);
			mapView.setMapEventListener(this);
			mapView.setDirectionsEventListener(this);
			mapView.setMarkerEventListener(this);

			mapView.setAppKey(appKey);
			// The placemark is set before the map key, presumably so it is known when the map load
			// starts.
			if (!Strings.isNullOrEmpty(placemarkId)) { mapView.setPlacemarkId(placemarkId); }
			mapView.setMapKey(mapKey);

			// mapOptions is normally non-null here after onCreate, so the fragment's options are
			// pushed to the view rather than read from it.
			if (mapOptions == null) {
				mapOptions = mapView.getOptions();
			} else {
				mapView.setOptions(mapOptions);
			}
			if (route != null) {
				mapView.setRoute(route, routeStepIndex);
			}
		}
		return view;
	}

	@Override
	public boolean onDirectionsClick(Marker marker) {
		boolean usedEvent = false;

		// The external listener gets first refusal. Built-in directions start only if it returns
		// false.
		if (directionsEventListener != null && directionsEventListener.onDirectionsClick(marker)) {
			usedEvent = true;
		}

		if (!usedEvent) {
			if (marker instanceof PlacemarkMarker) {
				Placemark placemark = ((PlacemarkMarker)marker).getPlacemark();
				if (placemark.isInvalid()) {
					startDirections(DirectionsDestination.forPlacemarkKey(placemark.getKey()));
				} else {
					startDirections(DirectionsDestination.forMapPoint(placemark.getKey().getParent(), new PointF(placemark.getX(), placemark.getY())));
				}
			} else if (marker instanceof TagMarker) {
				TagBeacon beacon = ((TagMarker)marker).getTagBeacon();
				// Tag beacons carry a map id only, so the map key is built under this fragment's
				// appKey.
				startDirections(DirectionsDestination.forMapPoint(EditorKey.forMap(beacon.getMapId(), appKey), beacon.getLocation().getPoint()));
			}
		}

		return usedEvent;
	}

	/**
	 * Delegated to the listener set with {@link #setDirectionsEventListener(MapView.DirectionsEventListener)}.
	 */
	@Override
	public boolean onDirectionsClosed() {
		boolean usedEvent = false;
		route = null;

		if (mapView != null) {
			mapView.setRoute(null, 0);
		}

		if (orientationDetector != null) {
			orientationDetector.reset();

			if (mapView != null) {
				mapView.hideBannerMessage(null);
			}
		}
		if (directionsEventListener != null && directionsEventListener.onDirectionsClosed()) {
			usedEvent = true;
		}

		return usedEvent;
	}

	/**
	 * Delegated to the listener set with {@link #setDirectionsEventListener(MapView.DirectionsEventListener)}.
	 */
	@Override
	public boolean onDirectionsError(Throwable throwable) {
		boolean usedEvent = false;

		if (directionsEventListener != null && directionsEventListener.onDirectionsError(throwable)) {
			usedEvent = true;
		}

		return usedEvent;
	}

	@Override
	public void onDirectionsReroute() {
		reroute = true;
		// Reroute reuses the last request's destination; the flag is carried into the next built
		// request.
		startDirections(directions.getDestination());
	}

	/**
	 * Delegated to the listener set with {@link #setDirectionsEventListener(MapView.DirectionsEventListener)}.
	 */
	@Override
	public boolean onDirectionsStart() {
		boolean usedEvent = false;

		if (directionsEventListener != null && directionsEventListener.onDirectionsStart()) {
			usedEvent = true;
		}

		return usedEvent;
	}

	/**
	 * Delegated to the listener set with {@link #setMapEventListener(MapView.MapEventListener)}.
	 */
	@Override
	public boolean onLocationButtonClick() {
		boolean usedEvent = false;
		if (mapEventListener != null) {
			usedEvent = mapEventListener.onLocationButtonClick();
		}
		return usedEvent;
	}

	@Override
	public void onLocationUpdated(MeridianLocation location) {
		this.location = location;

		checkRouteOrientation();

		if (mapEventListener != null) {
			mapEventListener.onLocationUpdated(location);
		}
	}

	/**
	 * Delegated to the listener set with {@link #setMapEventListener(MapView.MapEventListener)}.
	 */
	@Override
	public void onMapLoadFail(Throwable t) {
		if (mapEventListener != null) {
			mapEventListener.onMapLoadFail(t);
		} else {
			// The dialog needs an attached activity, so without one the failure is silently
			// dropped.
			if (isAdded()) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.mr_error_title))
						.setMessage(getString(R.string.mr_error_invalid_map))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.mr_ok, null)
						.show();
			}
		}
	}

	/**
	 * Delegated to the listener set with {@link #setMapEventListener(MapView.MapEventListener)}.
	 */
	@Override
	public void onMapLoadFinish() {
		if (mapEventListener != null) {
			mapEventListener.onMapLoadFinish();
		}
	}

	/**
	 * Delegated to the listener set with {@link #setMapEventListener(MapView.MapEventListener)}.
	 */
	@Override
	public void onMapLoadStart() {
		if (mapEventListener != null) {
			mapEventListener.onMapLoadStart();
		}
	}

	/**
	 * Delegated to the listener set with {@link #setMapEventListener(MapView.MapEventListener)}.
	 */
	@Override
	public void onMapRenderFinish() {
		if (mapEventListener != null) {
			mapEventListener.onMapRenderFinish();
		}
	}

	/**
	 * Delegated to the listener set with {@link #setMapEventListener(MapView.MapEventListener)}.
	 */
	@Override
	public void onMapTransformChange(Matrix matrix) {
		if (mapEventListener != null) {
			mapEventListener.onMapTransformChange(matrix);
		}
	}

	/**
	 * Delegated to the listener set with {@link #setMarkerEventListener(MapView.MarkerEventListener)}.
	 */
	@Override
	public boolean onMarkerDeselect(Marker marker) {
		if (markerEventListener != null) {
			return markerEventListener.onMarkerDeselect(marker);
		}
		return false;
	}

	/**
	 * Delegated to the listener set with {@link #setMarkerEventListener(MapView.MarkerEventListener)}.
	 */
	@Override
	public boolean onMarkerSelect(Marker marker) {
		boolean usedEvent = false;

		if (markerEventListener != null) {
			usedEvent = markerEventListener.onMarkerSelect(marker);
		} else if (marker instanceof PlacemarkMarker) {
			PlacemarkMarker placemarkMarker = (PlacemarkMarker) marker;
			final EditorKey mapKey = placemarkMarker.getPlacemark().getRelatedMapKey();
			// Without a delegate, selecting a placemark that links to another map switches the
			// view to that map.
			if (mapKey != null) {
				getMapView().setMapKey(mapKey);
				usedEvent = true;
			}
		}

		return usedEvent;
	}

	@Override
	public void onOrientationRight() {
		// Banner updates are skipped while hidden because getMapView may be null before the view
		// is created.
		if (isVisible()) {
			getMapView().hideBannerMessage(getString(R.string.mr_reorient_finished));
		}
	}

	/**
	 * Passed on to the listener set with {@link #setMapEventListener(MapView.MapEventListener)}.
	 */
	@Override
	public void onOrientationUpdated(MeridianOrientation orientation) {
		this.orientation = orientation;

		checkRouteOrientation();

		if (mapEventListener != null) {
			mapEventListener.onOrientationUpdated(orientation);
		}
	}

	@Override
	public void onOrientationWrong() {
		if (isVisible()) {
			getMapView().showBannerMessage(getString(R.string.mr_reorient_yourself));
		}
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}

		super.onPause();
	}

	/**
	 * Delegated to the listener set with {@link #setMapEventListener(MapView.MapEventListener)}.
	 */
	@Override
	public void onPlacemarksLoadFinish() {
		if (mapEventListener != null) {
			mapEventListener.onPlacemarksLoadFinish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mapView != null) {
			mapView.onResume();

			// Pending directions from the builder or a detached request start only once the map
			// view exists. With a source they skip the location lookup, and without one they go
			// through startDirections.
			if (destination != null) {
				if (source != null) {
					onSourceResult(destination, source);
				} else {
					startDirections(destination);
				}
			}
		}
	}

	/**
	 * Delegated to the listener set with {@link #setDirectionsEventListener(MapView.DirectionsEventListener)}.
	 */
	@Override
	public boolean onRouteStepIndexChange(int index) {
		// Returns false, and the fragment tracks the step itself, when no delegate exists or the
		// delegate declines the event.
		boolean usedEvent = true;

		log.d("Step index changed to %d", index);

		if (directionsEventListener == null || !directionsEventListener.onRouteStepIndexChange(index)) {
			routeStepIndex = index;
			checkRouteOrientation();

			usedEvent = false;
		}

		return usedEvent;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The route is read from the map view, not the field, so the step index saved is the one
		// the view currently shows.
		if (mapView != null && mapView.getRoute() != null) {
			outState.putSerializable("meridian.RouteKey", mapView.getRoute());
			outState.putInt("meridian.RouteStepKey", mapView.getRouteStepIndex());
			outState.putBoolean("meridian.RouteReRoute", reroute);
		}

		// Falls back to the view's options only if no fragment-level options exist.
		outState.putSerializable("meridian.mapOptions", (mapOptions == null && mapView != null) ? mapView.getOptions() : mapOptions);
	}

	protected void onSourceResult(DirectionsDestination destination, DirectionsSource source) {
		requestDirections(destination, source);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Any outstanding location lookup is cancelled when stopped; that triggers onError with
		// CANCELED, which does not open search.
		if (locationRequest != null && locationRequest.isRunning()) {
			locationRequest.cancel();
		}
	}

	@Override
	public void onUseAccessiblePathsChange() {
		if (directionsEventListener != null) {
			directionsEventListener.onUseAccessiblePathsChange();
		}

		// A change of accessibility rebuilds the active directions with the new transport type and
		// recalculates straight away.
		if (directions != null) {
			directions = new Directions.Builder(directions)
					.setTransportType(usesAccessiblePaths() ? TransportType.ACCESSIBLE : TransportType.WALKING)
					.build();
			directions.calculate();
		}
	}

	/**
	 * An optional callback for handling {@link MapView.DirectionsEventListener} events.
	 */
	public void setDirectionsEventListener(MapView.DirectionsEventListener listener) {
		this.directionsEventListener = listener;
	}

	/**
	 * An optional callback for handling {@link MapView.MapEventListener} events.
	 */
	public void setMapEventListener(MapView.MapEventListener listener) {
		this.mapEventListener = listener;
	}

	/**
	 * Updates the settings that control the {@link MapView} displayed by the {@link MapFragment}.
	 * @param options {@link MapOptions} used by the created {@link MapView}.
	 */
	public void setMapOptions(MapOptions options) {
		// Options are merged into the existing instance rather than replaced, so fields not set in
		// options keep their current values.
		if (mapOptions == null) {
			mapOptions = MapOptions.getDefaultOptions();
		}
		mapOptions.set(options);
		if (mapView != null) {
			mapView.setOptions(mapOptions);
		}
	}

	/**
	 * An optional callback for using custom {@link Marker}'s on the {@link MapView} loaded by the resulting {@link MapFragment}.
	 */
	public void setMarkerEventListener(MapView.MarkerEventListener listener) {
		this.markerEventListener = listener;
	}

	private void requestDirections(DirectionsDestination destination, DirectionsSource source) {
		if (directions != null) {
			directions.cancel();
		}

		// With no activity attached, the destination is only parked. onResume picks it up and
		// retries once a map view exists. The parked destination is cleared as soon as a real
		// request is built.
		if (getActivity() == null) {
			this.destination = destination;
		} else {
			this.destination = null;
			directions = new Directions.Builder()
					.setAppKey(appKey)
					.setDestination(destination)
					.setListener(new Directions.DirectionsRequestListener() {
						@Override
						public void onDirectionsRequestCanceled() {
							mapView.onDirectionsRequestCanceled();
						}

						@Override
						public void onDirectionsRequestComplete(DirectionsResponse response) {
							// Only the first route of the response is kept, and the step index
							// restarts at 0 so checkRouteOrientation never reads a step from an
							// older, longer route.
							route = response.getRoutes().get(0);
							routeStepIndex = 0;

							mapView.onDirectionsRequestComplete(response);
						}

						@Override
						public void onDirectionsRequestError(Throwable tr) {
							mapView.onDirectionsRequestError(tr);
						}

						@Override
						public void onDirectionsRequestStart() {
							mapView.onDirectionsRequestStart();
						}
					})
					.setTransportType(usesAccessiblePaths() ? TransportType.ACCESSIBLE : TransportType.WALKING)
					.setReroute(reroute)
					.setSource(source)
					.build();

			// The reroute flag applies to a single request and is consumed once it is built into
			// it.
			reroute = false;
			directions.calculate();
		}
	}

	private boolean usesAccessiblePaths() {
		return MapView.isAccessible(getActivity());
	}

	/**
	 * Starts calculating directions to the passed in {@link DirectionsDestination}, if Location Services
	 * are enabled.
	 *
	 * @param destination The {@link DirectionsDestination} to create directions to.
	 */
	public void startDirections(final DirectionsDestination destination) {
		if (directions != null) {
			directions.cancel();
		}

		// While a location lookup is already running, a new destination is ignored apart from
		// cancelling the current directions.
		if (locationRequest == null || !locationRequest.isRunning()) {
			// Clearing source keeps onResume from pairing a stale builder-supplied source with a
			// later parked destination.
			source = null;

			if (getActivity() == null) {
				this.destination = destination;
			} else {
				this.destination = null;
				mapView.onDirectionsRequestStart();
				locationRequest = LocationRequest.requestCurrentLocation(getActivity(), appKey, new LocationRequest.LocationRequestListener() {
					@Override
					public void onError(LocationRequest.ErrorType errorType) {
						// Any error other than an explicit cancel falls back to letting the user
						// pick a start point in SearchActivity; the destination travels in the
						// intent so onActivityResult can resume the request.
						if (errorType != LocationRequest.ErrorType.CANCELED) {
							Intent sourcePointIntent = SearchActivity.createIntent(getActivity(),
									MapFragment.this.appKey, destination == null ? null : destination.getSearchExclusions());
							sourcePointIntent.putExtra("meridian.PendingDestinationKey", destination);
							startActivityForResult(sourcePointIntent, sourceRequestCode);
						}
					}

					@Override
					public void onResult(MeridianLocation location) {
						// A fix counts as a usable source only if it has a provider and is at most
						// 10 seconds old (10L * 1000L = 10000 ms). Otherwise the user picks a start,
						// as after a failed lookup.
						if (location != null && location.getProvider() != null && location.getAgeMillis() <= (10L * 1000L)) {
							onSourceResult(destination, DirectionsSource.forMapPoint(location.getMapKey(), location.getPoint()));
						} else {
							onError(LocationRequest.ErrorType.TIME_OUT);
						}
					}
				});
			}
		}
	}





	/**
	 * A builder class for creating instances of {@link MapFragment}.
	 */
	public static class Builder {
		MapOptions mapOptions;
		EditorKey appKey;
		EditorKey mapKey;
		String placemarkId;
		DirectionsSource source;
		DirectionsDestination destination;

		/**
		 * Create the {@link MapFragment} with the given settings.  This will throw an exception if the
		 * appKey or mapKey has not been set.
		 * @return The {@link MapFragment} created with the appropriate options.
		 */
		public MapFragment build() {
			// Either key suffices. A map key also supplies the app key as its parent, overriding
			// any appKey set separately.
			if (mapKey == null && appKey == null) {
				throw new IllegalStateException("You need to provide a mapKey or appKey");
			}

			MapFragment fragment = new MapFragment();

			Bundle args = fragment.getArguments();
			if (args == null) {
				args = new Bundle();
			}

			if (mapOptions == null) {
				mapOptions = MapOptions.getDefaultOptions();
			}
			args.putSerializable("meridian.mapOptions", mapOptions);

			if (mapKey != null) {
				args.putSerializable("meridian.MapKey", mapKey);
				args.putSerializable("meridian.AppKey", mapKey.getParent());
			} else if (appKey != null) {
				args.putSerializable("meridian.AppKey", appKey);
			}

			if (!Strings.isNullOrEmpty(placemarkId)) { args.putString("meridian.PlacemarkKey", placemarkId); }

			// A source without a destination would never be used, so it is rejected.
			if (source != null && destination == null) {
				throw new IllegalArgumentException("destination must not be null.");
			}
			if (source != null) {
				args.putSerializable("meridian.FromKey", source);
			}
			if (destination != null) {
				args.putSerializable("meridian.PendingDestinationKey", destination);
			}

			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * An optional setting to specify the {@link EditorKey appKey} to use for the {@link MapFragment}.
		 * @param appKey The editor app to load the maps and search for {@link MapFragment}.
		 * @return This instance so you may chain the setters together.
		 */
		public Builder setAppKey(EditorKey appKey) {
			this.appKey = appKey;
			return this;
		}

		/**
		 * An optional setting to specify the {@link DirectionsDestination destination} of the directions created
		 * by this {@link MapFragment}.
		 * @param destination The {@link DirectionsDestination} for a new directions request.
		 * @return This instance so you may chain the setters together.
		 */
		public Builder setDestination(DirectionsDestination destination) {
			this.destination = destination;
			return this;
		}

		/**
		 * An optional setting to specify the {@link EditorKey mapKey} to use for the {@link MapFragment}.
		 * @param mapKey The editor map to load onto the {@link MapView}.
		 * @return This instance so you may chain the setters together.
		 */
		public Builder setMapKey(EditorKey mapKey) {
			this.mapKey = mapKey;
			return this;
		}

		/**
		 * An optional setting to specify the {@link MapOptions} to use for the {@link MapView} of the {@link MapFragment}.
		 * @param mapOptions The MapOptions to control {@link MapView} display.
		 * @return This instance so you may chain the setters together.
		 */
		public Builder setMapOptions(MapOptions mapOptions) {
			this.mapOptions = mapOptions;
			return this;
		}

		/**
		 * An optional setting to specify the placemark id that will be displayed initially on the {@link MapView}.
		 * @param id The placemark id to select initially.
		 * @return This instance so you may chain the setters together.
		 */
		public Builder setPlacemarkId(String id) {
			this.placemarkId = id;
			return this;
		}

		/**
		 * An optional setting to specify the beginning {@link DirectionsSource location} of the directions created
		 * by this {@link MapFragment}.
		 * @param from The {@link DirectionsSource source} to create directions from.
		 * @return This instance so you may chain the setters together.
		 */
		public Builder setSource(DirectionsSource from) {
			this.source = from;
			return this;
		}
	}
}
