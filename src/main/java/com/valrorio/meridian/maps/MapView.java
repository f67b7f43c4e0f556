/*
 * A layout that wraps a GL map view together with a marker callout, a banner, a directions panel,
 * a location button and a level picker added at runtime. Loading a map runs as a chain: setMapKey
 * closes the current map and fetches the app's map list, which is cached per app. onMapInfos then
 * finds the MapInfo, starts the placemark loader and downloads the SVG into the cache, which the
 * GL view loads. The GL listener's onMapFinishedLoading runs onMapLoaded, which brings the loader,
 * route, location and tags onto the new map. The loader's marker transactions go straight to the
 * GL view, and the GL view's taps and transforms come back through glListener. Location, heading
 * and tag streams run only between the host's onResume and onPause calls.
 */
package com.valrorio.meridian.maps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.LocationProvider;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maprender.BaseGLMapView;
import com.valrorio.meridian.maprender.GLMapViewListener;
import com.valrorio.meridian.maps.directions.DirectionsControl;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.requests.AllMapsInfoRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.tags.TagMarker;
import com.valrorio.meridian.tags.TagStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one map of an app with its placemark markers, a level picker for the map's group, the
 * device's location and heading, live tags, a callout for the selected marker, and directions.
 * The map itself is drawn by the GL map view it holds.
 */
public class MapView extends RelativeLayout implements PlacemarkMarkerLoader.MarkerLoaderCallbacks {
    private static final MeridianLogger log = MeridianLogger.forTag("MapView").andFeature(MeridianLogger.Feature.MAPS);

    /**
     * Preferences file and key that hold the accessible-paths choice; the checkbox writes it and
     * isAccessible reads it.
     */
    private static final String PREFERENCES = "meridian.MapView";
    private static final String ACCESSIBLE_PREFERENCE = "meridian.UseAccessiblePaths";
    /**
     * A location older than this shows as OLD.
     */
    private static final long STALE_LOCATION_MILLIS = 30_000;
    private static final long BANNER_LINGER_MILLIS = 2_000;
    /**
     * Highest scale used when zooming to a route step's path.
     */
    private static final float STEP_MAX_SCALE = 2f;

    /**
     * Thrown while the view is created on a device without OpenGL ES 2.
     */
    public static class OpenGLNotSupportedException extends RuntimeException {
        public OpenGLNotSupportedException() {
            super("OpenGL ES 2.0 is not supported on this device");
        }
    }

    /**
     * Load callbacks come as onMapLoadStart, then onMapLoadFail or onMapLoadFinish followed
     * directly by onMapRenderFinish; onPlacemarksLoadFinish comes separately, from the placemark
     * loader.
     */
    public interface MapEventListener {
        /**
         * @return true when the listener handled the click; otherwise the map centres on the
         * location.
         */
        boolean onLocationButtonClick();

        void onLocationUpdated(MeridianLocation location);

        void onMapLoadFail(Throwable t);

        void onMapLoadFinish();

        void onMapLoadStart();

        void onMapRenderFinish();

        void onMapTransformChange(Matrix matrix);

        void onOrientationUpdated(MeridianOrientation orientation);

        void onPlacemarksLoadFinish();
    }

    /**
     * For onDirectionsClosed, onDirectionsError and onDirectionsStart, returning true means the
     * listener handled it and the view skips its own action (ending the route, showing a toast,
     * showing the first route). The results of onDirectionsClick and onRouteStepIndexChange are
     * ignored.
     */
    public interface DirectionsEventListener {
        boolean onDirectionsClick(Marker marker);

        boolean onDirectionsClosed();

        boolean onDirectionsError(Throwable throwable);

        void onDirectionsReroute();

        boolean onDirectionsStart();

        boolean onRouteStepIndexChange(int index);

        void onUseAccessiblePathsChange();
    }

    /**
     * If onMarkerSelect returns true, the view shows no callout; the results of onCalloutClick and
     * onMarkerDeselect are ignored. markerForPlacemark lets the host supply the marker the loader
     * uses for a placemark.
     */
    public interface MarkerEventListener {
        Marker markerForPlacemark(Placemark placemark);

        boolean onCalloutClick(Marker marker);

        boolean onMarkerDeselect(Marker marker);

        boolean onMarkerSelect(Marker marker);
    }

    /**
     * Main-thread handler, used to bring tag updates onto the main thread and to time the banner's
     * hiding.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BaseGLMapView glMapView;
    private final MapCallout callout;
    private final TextView banner;
    private final View directionsProgress;
    private final View directionsPanel;
    private final DirectionsControl directionsControl;
    private final MapButton locationButton;

    private MapEventListener mapEventListener;
    private DirectionsEventListener directionsEventListener;
    private MarkerEventListener markerEventListener;
    /**
     * A private copy; getOptions and setOptions copy on the way out and in.
     */
    private MapOptions options = MapOptions.getDefaultOptions();

    private EditorKey appKey;
    /**
     * May stay null until onMapInfos picks the app's first map.
     */
    private EditorKey mapKey;
    /**
     * A placemark waiting to be selected; it is cleared once a loaded marker matches it.
     */
    private String placemarkId;
    /**
     * Cached for the current app and reset when the app key changes, so switching levels does not
     * fetch the list again.
     */
    private List<MapInfo> mapInfos;
    /**
     * Null from closeMap until the next lookup succeeds.
     */
    private MapInfo mapInfo;
    private AllMapsInfoRequest mapsRequest;
    private MeridianRequest<File> svgRequest;
    private PlacemarkMarkerLoader loader;
    private LevelPickerControl levelPicker;
    private Marker selectedMarker;

    private MeridianLocationManager locationManager;
    /**
     * Last location received, kept so onMapLoaded can reapply it to a newly loaded map.
     */
    private MeridianLocation location;
    /**
     * Last texture state sent to the GL view; new textures are built only when it changes.
     */
    private LocationTexture.State locationState;
    private AccuracyTexture accuracyTexture;
    private SensorManager sensorManager;

    private TagStream tagStream;
    /**
     * Tag markers on the current map, keyed by the tag's MAC, so an update can replace the earlier
     * marker.
     */
    private final Map<String, TagMarker> tagMarkers = new HashMap<>();

    private Route route;
    private int routeStepIndex = 0;
    /**
     * True between onResume and onPause; tags start only while it holds.
     */
    private boolean resumed = false;
    /**
     * Latest map-to-screen matrix, which zoomAt inverts to find the map point under a finger.
     */
    private final Matrix transform = new Matrix();

    private final GLMapViewListener glListener = new GLMapViewListener() {
        @Override
        public void onTransformUpdated(Matrix matrix) {
            transform.set(matrix);
            if (mapEventListener != null) {
                mapEventListener.onMapTransformChange(matrix);
            }
        }

        @Override
        public void onMapFinishedLoading() {
            onMapLoaded();
        }

        @Override
        public void onMapParsingError() {
            failLoading(new IllegalStateException("The map's image could not be read"));
        }

        @Override
        public void onMapClick() {
            deselectMarker();
        }

        @Override
        public void onMarkerClick(Marker marker) {
            onMarkerTapped(marker);
        }

        @Override
        public void onDoubleTap(float screenX, float screenY) {
            // A double tap doubles the scale around the tapped point, and a two-finger tap halves
            // it.
            zoomAt(screenX, screenY, 2f);
        }

        @Override
        public void onTwoFingerTap(float screenX, float screenY) {
            zoomAt(screenX, screenY, 0.5f);
        }

        @Override
        public void onOneFingerLongPress(float screenX, float screenY) {
        }

        @Override
        public void onTwoFingerLongPress() {
        }

        @Override
        public void onThreeFingerLongPress() {
        }
    };

    private final MeridianLocationManager.LocationUpdateListener locationListener = new MeridianLocationManager.LocationUpdateListener() {
        @Override
        public void onLocationUpdate(MeridianLocation location) {
            // Null updates are dropped, so the last location stays in place.
            if (location != null) {
                onLocation(location);
            }
        }

        @Override
        public void onLocationError(Throwable t) {
            log.e("Location error", t);
        }

        @Override
        public void onEnableBluetoothRequest() {
            log.i("Location needs Bluetooth");
        }

        @Override
        public void onEnableWiFiRequest() {
            log.i("Location needs Wi-Fi");
        }

        @Override
        public void onEnableGPSRequest() {
            log.i("Location needs location services");
        }
    };

    private final SensorEventListener sensorListener = new SensorEventListener() {
        // Reused for each event, so no arrays are allocated per reading.
        private final float[] rotation = new float[9];
        private final float[] angles = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, angles);
            // The azimuth comes in radians from −π to π. Adding 360 degrees before the modulo maps
            // it to 0–360; for example, −90° becomes 270°.
            float heading = (float) ((Math.toDegrees(angles[0]) + 360) % 360);
            // values[4], when given, is the heading's accuracy in radians.
            float accuracy = event.values.length > 4 && event.values[4] >= 0 ? (float) Math.toDegrees(event.values[4]) : 45f;
            glMapView.setHeading(heading, accuracy);
            if (mapEventListener != null) {
                mapEventListener.onOrientationUpdated(new MeridianOrientation(heading, accuracy));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final TagStream.Listener tagListener = new TagStream.Listener() {
        @Override
        public void onTagsUpdated(final List<TagBeacon> tags) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each updated tag's old marker is removed first, then a new one is added only
                    // if the tag is on the shown map and a loader exists, so a tag that moves to
                    // another map disappears from this one.
                    for (TagBeacon tag : tags) {
                        removeTag(tag);
                        if (mapKey != null && mapKey.getId().equals(tag.getMapId()) && loader != null) {
                            TagMarker marker = new TagMarker(getContext(), tag);
                            tagMarkers.put(tag.getMac(), marker);
                            loader.applyTransaction(new Transaction.Builder().addMarker(marker).build());
                        }
                    }
                }
            });
        }

        @Override
        public void onTagsRemoved(final List<TagBeacon> tags) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (TagBeacon tag : tags) {
                        removeTag(tag);
                    }
                }
            });
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is ES 2.0; a
        // missing ActivityManager also counts as unsupported.
        if (activityManager == null || activityManager.getDeviceConfigurationInfo().reqGlEsVersion < 0x20000) {
            throw new OpenGLNotSupportedException();
        }
        // The inflated layout must hold every id looked up below, with the types cast to.
        LayoutInflater.from(context).inflate(R.layout.mr_map_view, this);
        glMapView = (BaseGLMapView) findViewById(R.id.mr_glmapview);
        glMapView.setListener(glListener);
        callout = (MapCallout) findViewById(R.id.mr_callout);
        banner = (TextView) findViewById(R.id.mr_banner);
        directionsProgress = findViewById(R.id.mr_directions_progress);
        directionsPanel = findViewById(R.id.mr_directions);
        directionsControl = (DirectionsControl) findViewById(R.id.mr_directions_control);
        locationButton = (MapButton) findViewById(R.id.mr_location_button);
        accuracyTexture = new AccuracyTexture(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        callout.setListener(new MapCallout.MapCalloutListener() {
            @Override
            public void onCalloutClicked() {
                if (markerEventListener != null && selectedMarker != null) {
                    markerEventListener.onCalloutClick(selectedMarker);
                }
            }
        });
        callout.findViewById(R.id.mr_callout_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The directions button only notifies the listener; the view itself starts no
                // request.
                if (directionsEventListener != null && selectedMarker != null) {
                    directionsEventListener.onDirectionsClick(selectedMarker);
                }
            }
        });
        locationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, or one that returns false, the map centres on the last
                // location.
                if (mapEventListener == null || !mapEventListener.onLocationButtonClick()) {
                    centerOnLocation();
                }
            }
        });
        directionsControl.setListener(new DirectionsControl.DirectionsControlListener() {
            @Override
            public void onDirectionsStepChanged(int i) {
                if (directionsEventListener != null) {
                    directionsEventListener.onRouteStepIndexChange(i);
                }
                // The listener's result is ignored; showStep then always runs, and it may switch
                // to the step's map.
                showStep(i);
            }
        });
        findViewById(R.id.mr_directions_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (directionsEventListener == null || !directionsEventListener.onDirectionsClosed()) {
                    setRoute(null, 0);
                }
            }
        });
        CheckBox accessible = (CheckBox) findViewById(R.id.mr_accessible_switch);
        accessible.setChecked(isAccessible(context));
        accessible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved with apply, which writes asynchronously; later isAccessible calls already
                // read the new value.
                getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putBoolean(ACCESSIBLE_PREFERENCE, isChecked).apply();
                if (directionsEventListener != null) {
                    directionsEventListener.onUseAccessiblePathsChange();
                }
            }
        });
        // Run here so the banner gets the default accent colour.
        setOptions(options);
    }

    /**
     * Whether directions use accessible paths, as the user last chose in this app.
     */
    public static boolean isAccessible(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(ACCESSIBLE_PREFERENCE, false);
    }

    public void setMapEventListener(MapEventListener listener) {
        mapEventListener = listener;
    }

    public void setDirectionsEventListener(DirectionsEventListener listener) {
        directionsEventListener = listener;
    }

    public void setMarkerEventListener(MarkerEventListener listener) {
        markerEventListener = listener;
    }

    public MapOptions getOptions() {
        return new MapOptions(options);
    }

    public void setOptions(MapOptions options) {
        this.options = new MapOptions(options);
        banner.setBackgroundColor(this.options.ACCENT_COLOR);
    }

    public void setAppKey(EditorKey appKey) {
        // A null key or the current key changes nothing; a new key drops the cached map list.
        if (appKey != null && !appKey.equals(this.appKey)) {
            this.appKey = appKey;
            mapInfos = null;
        }
    }

    /**
     * Selects that placemark of the map once its markers are loaded.
     */
    public void setPlacemarkId(String placemarkId) {
        this.placemarkId = placemarkId;
    }

    /**
     * Loads the map: its image into the GL view, its placemarks as markers, and the level picker
     * of its group. Without a key, the app's first map is loaded.
     */
    public void setMapKey(EditorKey mapKey) {
        // A map key's parent is the app key, so passing a full map key is enough to switch apps.
        if (mapKey != null && mapKey.getParent() != null) {
            setAppKey(mapKey.getParent());
        }
        // Without an app key nothing happens, not even onMapLoadStart.
        if (appKey == null) {
            return;
        }
        // The old map is closed before the new key is stored, so a request callback that arrives
        // late cannot act on the new map.
        closeMap();
        this.mapKey = mapKey;
        if (mapEventListener != null) {
            mapEventListener.onMapLoadStart();
        }
        // With the list cached, the map is looked up right away in this call.
        if (mapInfos != null) {
            onMapInfos();
            return;
        }
        mapsRequest = new AllMapsInfoRequest.Builder().setAppId(appKey.getId())
                .setListener(new MeridianRequest.Listener<List<MapInfo>>() {
                    @Override
                    public void onResponse(List<MapInfo> response) {
                        mapInfos = response;
                        onMapInfos();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        failLoading(error);
                    }
                }).build();
        mapsRequest.sendRequest();
    }

    private void closeMap() {
        // Pending requests are cancelled and the loader and tag stream are dropped. The route, the
        // last location, the level picker and the GL view's current image are kept; the image
        // stays until the next setMap.
        if (mapsRequest != null) {
            mapsRequest.cancel();
        }
        if (svgRequest != null) {
            svgRequest.cancel();
        }
        if (loader != null) {
            loader.cancelLoading();
            loader.clear();
            loader = null;
        }
        if (tagStream != null) {
            tagStream.stopUpdatingTags();
            tagStream = null;
        }
        tagMarkers.clear();
        deselectMarker();
        mapInfo = null;
    }

    /**
     * A linear search by key; mapInfos must be non-null, which every caller ensures before
     * calling.
     */
    private MapInfo findMapInfo(EditorKey key) {
        for (MapInfo info : mapInfos) {
            if (info.getKey().equals(key)) {
                return info;
            }
        }
        return null;
    }

    private void onMapInfos() {
        // A null key means the app's first map; with an empty list it stays null and loading
        // fails.
        if (mapKey == null && !mapInfos.isEmpty()) {
            mapKey = mapInfos.get(0).getKey();
        }
        mapInfo = mapKey == null ? null : findMapInfo(mapKey);
        if (mapInfo == null || Strings.isNullOrEmpty(mapInfo.getSvgUrl())) {
            failLoading(new IllegalArgumentException("The app has no map " + mapKey));
            return;
        }
        loader = new PlacemarkMarkerLoader(getContext(), mapKey, this, true, null);
        final MapInfo info = mapInfo;
        // The cache file is named after the app id and map id, so each map has one file that each
        // load overwrites.
        final File file = new File(new File(getContext().getCacheDir(), "meridian-maps"),
                info.getKey().getParent().getId() + "_" + info.getKey().getId() + ".svg");
        svgRequest = new MeridianRequest<File>(new MeridianRequest.Listener<File>() {
            @Override
            public void onResponse(File response) {
                glMapView.setMap(response);
            }
        }, new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                failLoading(error);
            }
        }) {
            @Override
            protected void execute() throws Exception {
                // The whole image is fetched into memory and written before the file is delivered,
                // so the GL view gets the complete file.
                byte[] svg = fetch(apiUrl(info.getSvgUrl()), "GET");
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(svg);
                } finally {
                    out.close();
                }
                deliver(file);
            }
        };
        svgRequest.sendRequest();
        // The level picker is built as soon as the map is found, before its image has downloaded.
        updateLevelPicker();
    }

    /**
     * Only logs and notifies; state from the failed load is left as it is.
     */
    private void failLoading(Throwable error) {
        log.e("Map loading failed", error);
        if (mapEventListener != null) {
            mapEventListener.onMapLoadFail(error);
        }
    }

    /**
     * The loader learns the map is ready and any route is drawn first. The last location is then
     * reapplied, which shows or clears the dot for this map, and tags start last.
     */
    private void onMapLoaded() {
        if (mapEventListener != null) {
            mapEventListener.onMapLoadFinish();
        }
        if (loader != null) {
            loader.onMapReady();
        }
        if (route != null) {
            showRouteOnMap();
        }
        if (location != null) {
            onLocation(location);
        }
        startTags();
        // The renderer has the map now; it draws it with the next frame.
        if (mapEventListener != null) {
            mapEventListener.onMapRenderFinish();
        }
    }

    private void updateLevelPicker() {
        // A map with no group has no picker. A map in the picker's group only moves the selection,
        // with no rebuild. Otherwise a new picker is built, and its callback replaces the old one.
        final EditorKey groupKey = mapInfo.getGroupKey();
        if (groupKey == null) {
            removePicker();
            return;
        }
        if (levelPicker != null && groupKey.equals(levelPicker.getMapGroupKey())) {
            levelPicker.setSelectedLevel(mapKey);
            return;
        }
        LevelPickerControl.Factory.buildPickerForGroupKey(getContext(), groupKey, options, new LevelPickerControl.Listener() {
            @Override
            public void onLevelsLoaded() {
            }

            @Override
            public void onLevelSelected(MapInfo info) {
                if (levelPicker != null && levelPicker.isExpanded()) {
                    levelPicker.setExpanded(false);
                }
                // Picking the level already shown only collapses the picker.
                if (!info.getKey().equals(mapKey)) {
                    setMapKey(info.getKey());
                }
            }
        }, new LevelPickerControl.Factory.Callback() {
            @Override
            public void onLevelPickerCreated(LevelPickerControl picker) {
                removePicker();
                levelPicker = picker;
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.addRule(ALIGN_PARENT_RIGHT);
                // setMargins takes pixels, so these margins do not scale with screen density.
                params.setMargins(0, 16, 16, 0);
                addView(picker, params);
                picker.setSelectedLevel(mapKey);
            }
        });
    }

    private void removePicker() {
        if (levelPicker != null) {
            removeView(levelPicker);
            levelPicker = null;
        }
    }

    /**
     * Zooms by the factor, centred on the map point under the screen point.
     */
    private void zoomAt(float screenX, float screenY, float factor) {
        // The inverse of the current transform turns the touched screen point into the map point
        // to zoom around.
        Matrix screenToMap = new Matrix();
        transform.invert(screenToMap);
        float[] point = {screenX, screenY};
        screenToMap.mapPoints(point);
        // mapRadius(1) is the current scale. For example, at scale 1.5 a double tap zooms to 3,
        // and a two-finger tap to 0.75, over the default duration.
        glMapView.zoomToPoint(new PointF(point[0], point[1]), transform.mapRadius(1f) * factor);
    }

    //region Markers

    private void onMarkerTapped(Marker marker) {
        // Tapping the selected marker again does nothing.
        if (marker == selectedMarker) {
            return;
        }
        deselectMarker();
        // The marker's own listener is always told. The view's listener can then take over
        // selection by returning true, in which case no callout is shown.
        if (marker.getListener() != null) {
            marker.getListener().onMarkerClick(marker);
        }
        if (markerEventListener != null && markerEventListener.onMarkerSelect(marker)) {
            return;
        }
        selectMarker(marker);
    }

    private void selectMarker(Marker marker) {
        selectedMarker = marker;
        callout.setTitle(marker.getCalloutTitle());
        callout.setDetails(marker.getName());
        callout.setDirectionsButtonEnabled(true);
        // While a route is shown, the marker is still selected but the callout stays hidden.
        callout.setVisibility(route == null ? VISIBLE : GONE);
    }

    private void deselectMarker() {
        if (selectedMarker != null) {
            Marker marker = selectedMarker;
            // The field is cleared before the listener runs, so the listener sees no selection.
            selectedMarker = null;
            callout.setVisibility(GONE);
            if (markerEventListener != null) {
                markerEventListener.onMarkerDeselect(marker);
            }
        }
    }

    @Override
    public void onLoadStarted(EditorKey mapKey) {
    }

    @Override
    public void onLoadFinished(EditorKey mapKey) {
    }

    @Override
    public void onLoadError(EditorKey mapKey, Throwable tr) {
        log.e("Placemarks loading failed", tr);
    }

    @Override
    public void onMarkersLoaded(EditorKey mapKey, List<Marker> markers) {
        // Markers loaded for a map that is no longer shown are ignored.
        if (!mapKey.equals(this.mapKey)) {
            return;
        }
        if (!Strings.isNullOrEmpty(placemarkId)) {
            for (Marker marker : markers) {
                if (marker instanceof PlacemarkMarker && placemarkId.equals(((PlacemarkMarker) marker).getPlacemark().getKey().getId())) {
                    // Cleared on the first match, so later marker loads do not select it again.
                    placemarkId = null;
                    selectMarker(marker);
                    glMapView.zoomToPoint(new PointF(marker.getX(), marker.getY()));
                    break;
                }
            }
        }
        if (mapEventListener != null) {
            mapEventListener.onPlacemarksLoadFinish();
        }
    }

    @Override
    public void onMarkersAdded(EditorKey mapKey, List<Marker> markers) {
    }

    @Override
    public void onTransaction(Transaction transaction) {
        // Each transaction from the loader goes straight to the GL view, which updates its marker
        // mirror once the renderer commits it.
        glMapView.addTransaction(transaction);
    }

    @Override
    public void onTransactionsComplete(EditorKey mapKey) {
    }

    @Override
    public MapOptions getMapOptions() {
        // Returns the internal instance itself, unlike getOptions, which returns a copy.
        return options;
    }

    @Override
    public Marker getMarker(Placemark placemark) {
        return markerEventListener != null ? markerEventListener.markerForPlacemark(placemark) : null;
    }

    @Override
    public void clearMarkers() {
        glMapView.clearMarkers();
    }

    //endregion

    //region Tags

    private void startTags() {
        // Tags start only when none are running, the view is resumed, the SKU allows tags and an
        // editor token is set; both onMapLoaded and onResume try.
        if (tagStream == null && resumed && Sku.getShared().showTags()
                && !Strings.isNullOrEmpty(Meridian.getShared().getEditorToken())) {
            tagStream = new TagStream.Builder().setMapKey(mapKey).setListener(tagListener).build();
            tagStream.startUpdatingTags();
        }
    }

    private void removeTag(TagBeacon tag) {
        // The removal goes through the loader as a REMOVE transaction; without a loader the marker
        // is only forgotten.
        TagMarker old = tagMarkers.remove(tag.getMac());
        if (old != null && loader != null) {
            loader.applyTransaction(new Transaction.Builder().addMarker(old).setType(Transaction.Type.REMOVE).build());
        }
    }

    //endregion

    //region Location

    private void onLocation(MeridianLocation location) {
        this.location = location;
        LocationTexture.State state;
        // Age is checked first, so a location older than 30 seconds shows as OLD from any
        // provider; for example, one 45 seconds old from Wi-Fi is OLD. Providers other than Wi-Fi
        // and simulated show as Bluetooth.
        if (location.getAgeMillis() > STALE_LOCATION_MILLIS) {
            state = LocationTexture.State.OLD;
        } else if (location.getProvider() == LocationProvider.WIFI) {
            state = LocationTexture.State.WIFI;
        } else if (location.getProvider() == LocationProvider.SIMULATED) {
            state = LocationTexture.State.SIMULATED;
        } else {
            state = LocationTexture.State.BLUETOOTH;
        }
        if (state != locationState) {
            locationState = state;
            glMapView.setLocationMarker(new LocationTexture(getContext(), state), accuracyTexture);
        }
        boolean onThisMap = mapKey != null && mapKey.equals(location.getMapKey());
        // The dot shows only when the location is on the shown map; otherwise it is cleared, while
        // the listener below hears of every location.
        glMapView.setLocation(onThisMap ? location : null);
        if (mapEventListener != null) {
            mapEventListener.onLocationUpdated(location);
        }
        // Steps advance automatically only forward. A reroute only notifies the listener, and the
        // view keeps the current route.
        if (route != null && mapInfos != null && !location.isInvalid()) {
            MapInfo locationMap = findMapInfo(location.getMapKey());
            if (locationMap != null) {
                Route.AutoAdvanceInfo info = route.getAutoAdvanceInfo(location, locationMap);
                if (info.getShouldReroute()) {
                    if (directionsEventListener != null) {
                        directionsEventListener.onDirectionsReroute();
                    }
                } else if (info.getAutoAdvanceIndex() > routeStepIndex) {
                    directionsControl.setStepIndex(info.getAutoAdvanceIndex());
                }
            }
        }
    }

    private void centerOnLocation() {
        if (location == null || location.isInvalid()) {
            return;
        }
        // A location on another map loads that map, and onMapLoaded then shows the dot without
        // zooming to it.
        if (!location.getMapKey().equals(mapKey)) {
            setMapKey(location.getMapKey());
        } else {
            glMapView.zoomToPoint(location.getPoint());
        }
    }

    //endregion

    //region Banner

    public void showBannerMessage(String message) {
        // Cancelling the pending hide keeps a new message from being cut short by an earlier
        // hideBannerMessage.
        handler.removeCallbacks(hideBanner);
        banner.setText(message);
        banner.setVisibility(VISIBLE);
    }

    /**
     * Hides the banner; with a message, shows that briefly first.
     */
    public void hideBannerMessage(String message) {
        handler.removeCallbacks(hideBanner);
        if (message == null) {
            banner.setVisibility(GONE);
        } else {
            banner.setText(message);
            banner.setVisibility(VISIBLE);
            handler.postDelayed(hideBanner, BANNER_LINGER_MILLIS);
        }
    }

    private final Runnable hideBanner = new Runnable() {
        @Override
        public void run() {
            banner.setVisibility(GONE);
        }
    };

    //endregion

    //region Directions

    public void onDirectionsRequestStart() {
        directionsProgress.setVisibility(VISIBLE);
    }

    public void onDirectionsRequestComplete(DirectionsResponse response) {
        directionsProgress.setVisibility(GONE);
        // A response with no routes goes down the error path; otherwise the first route is used.
        if (response.getRoutes().isEmpty()) {
            onDirectionsRequestError(new IllegalStateException("No route was found"));
            return;
        }
        if (directionsEventListener == null || !directionsEventListener.onDirectionsStart()) {
            setRoute(response.getRoutes().get(0), 0);
        }
    }

    public void onDirectionsRequestError(Throwable throwable) {
        directionsProgress.setVisibility(GONE);
        if (directionsEventListener == null || !directionsEventListener.onDirectionsError(throwable)) {
            Toast.makeText(getContext(), "Directions could not be found.", Toast.LENGTH_SHORT).show();
        }
    }

    public void onDirectionsRequestCanceled() {
        directionsProgress.setVisibility(GONE);
    }

    public Route getRoute() {
        return route;
    }

    public int getRouteStepIndex() {
        return routeStepIndex;
    }

    /**
     * Shows the route's steps from index on, or with null ends directions.
     */
    public void setRoute(Route route, int index) {
        this.route = route;
        // Ending directions hides the panel and clears the path, but does not show a hidden
        // callout again.
        if (route == null) {
            routeStepIndex = 0;
            directionsPanel.setVisibility(GONE);
            glMapView.setDirectionsPath(null);
            return;
        }
        callout.setVisibility(GONE);
        directionsPanel.setVisibility(VISIBLE);
        directionsControl.setRoute(route);
        directionsControl.setStepIndex(index);
        showStep(index);
    }

    private void showStep(int index) {
        // An index out of range is ignored and routeStepIndex stays as it is.
        if (route == null || index < 0 || index >= route.getSteps().size()) {
            return;
        }
        routeStepIndex = index;
        RouteStep step = route.getSteps().get(index);
        // A step on another map loads that map, and onMapLoaded draws the route. A step on this
        // map before its load finishes is drawn by onMapLoaded as well.
        if (!step.getMapKey().equals(mapKey)) {
            setMapKey(step.getMapKey());
        } else if (mapInfo != null) {
            showRouteOnMap();
        }
    }

    private void showRouteOnMap() {
        // The path on this map is always drawn, while the step is highlighted and zoomed to only
        // if it lies on this map.
        glMapView.setDirectionsPath(route.getPointsFor(mapKey));
        RouteStep step = route.getSteps().get(routeStepIndex);
        if (step.getMapKey().equals(mapKey)) {
            glMapView.setDirectionsStep(0, routeStepIndex);
            glMapView.zoomToRect(step.getPathRect(), STEP_MAX_SCALE, true);
        }
    }

    //endregion

    public void onPause() {
        resumed = false;
        glMapView.onPause();
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
            // The manager is dropped so onResume builds a new one.
            locationManager = null;
        }
        sensorManager.unregisterListener(sensorListener);
        if (tagStream != null) {
            tagStream.stopUpdatingTags();
            tagStream = null;
        }
    }

    public void onResume() {
        resumed = true;
        glMapView.onResume();
        // A location manager needs the app key, so one set after onResume gets no location until
        // the next resume.
        if (appKey != null && locationManager == null) {
            locationManager = new MeridianLocationManager(getContext(), appKey, locationListener);
            locationManager.startListeningForLocation();
        }
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Devices without a rotation vector sensor get no heading.
        if (rotation != null) {
            sensorManager.registerListener(sensorListener, rotation, SensorManager.SENSOR_DELAY_UI);
        }
        // Tags need a chosen map; otherwise onMapLoaded starts them later.
        if (mapInfo != null) {
            startTags();
        }
    }
}
