/*
 * A bound service whose binder lets clients register listeners, and the first registration starts
 * a Bluetooth LE scan. Scan results are stored as the latest sighting per address, and one
 * processBatch post per main-thread turn turns them into a batch. A one-second beat runs that same
 * batch work while scanning. Each batch drops stale sightings, posts the visible beacons to
 * ReportBus, locates them against the app's location data and passes the result through the
 * smoother to every listener. Location data is loaded per app key and must arrive before any
 * location is produced.
 */
package com.valrorio.meridian.location;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.report.ReportBus;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Computes the device's location from the Bluetooth LE beacons in sight, while a listener is
 * registered. Each batch of scan results (those arriving in one turn of the main thread), and
 * the sightings once a second while scanning, is posted as ReportBus.VisibleBeaconsResult and,
 * from the app's known beacons among them, turned into a location at the RSSI-weighted centre of
 * the beacons on the strongest beacon's map.
 */
public class MeridianLocationService extends Service {
    /**
     * With the LOCATION feature set, every message from this logger carries the "[LOCATION] "
     * prefix.
     */
    private static final MeridianLogger logger = MeridianLogger.forTag("MeridianLocationService")
            .andFeature(MeridianLogger.Feature.LOCATION);

    /**
     * A beacon not heard for this long is out of sight.
     */
    private static final long SIGHTING_LIFETIME_MILLIS = 10_000;
    /**
     * While scanning, the sightings are processed this often too, so quiet beacons drop out.
     */
    private static final long BEAT_MILLIS = 1_000;
    /**
     * The RSSI of a beacon one meter away.
     */
    private static final int RSSI_AT_ONE_METER = -59;

    /**
     * Listeners are called on the main thread for scan-driven updates and for Bluetooth or GPS
     * requests.
     */
    public interface LocationServiceListener {
        void onLocationUpdate(MeridianLocation location);

        void onLocationError(Throwable t);

        void onRequestBluetooth();

        void onRequestGPS();

        void onRequestWiFi();
    }

    /**
     * Handed to clients from onBind; its methods change the service's listeners, scanning and app
     * key directly.
     */
    public class LocationManagerBinder extends Binder {

        public MeridianLocation getLastKnownLocation() {
            return lastKnownLocation;
        }

        public void registerListener(LocationServiceListener listener) {
            // startScanning returns at once when a scanner is already set, so a second
            // registration does not restart the scan.
            listeners.addIfAbsent(listener);
            startScanning();
        }

        public void unregisterListener(LocationServiceListener listener) {
            listeners.remove(listener);
            // Scanning stops only when the last listener leaves.
            if (listeners.isEmpty()) {
                stopScanning();
            }
        }

        public void setAppKey(EditorKey key) {
            // A null key, or one equal to the current key, is ignored, so rebinding with the same
            // app does not reload the data.
            if (key != null && !key.equals(appKey)) {
                appKey = key;
                loadLocationData(key);
            }
        }
    }

    private static class Sighting {
        final int rssi;
        final long time;

        Sighting(int rssi, long time) {
            this.rssi = rssi;
            this.time = time;
        }
    }

    private final LocationManagerBinder binder = new LocationManagerBinder();
    /**
     * Iteration works on a snapshot, so a listener may unregister from inside a callback without
     * disturbing the loop.
     */
    private final CopyOnWriteArrayList<LocationServiceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * processBatch, beat and the request posts all run on the main thread, which is the thread
     * that reads and writes sightings in onBatch.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by upper-cased address, with only the latest sighting of each beacon kept.
     */
    private final Map<String, Sighting> sightings = new HashMap<>();
    private MeridianLocation lastKnownLocation;
    private EditorKey appKey;
    private ClientLocationData locationData;
    private LocationSmoother smoother;
    private MeridianJSONRequest<ClientLocationData> dataRequest;
    private BluetoothLeScanner scanner;
    /**
     * Coalesces many scan results into a single processBatch post until that post runs.
     */
    private boolean batchPending = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onSighting(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onSighting(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            final Throwable error = new IllegalStateException("Bluetooth LE scan failed: " + errorCode);
            for (LocationServiceListener listener : listeners) {
                listener.onLocationError(error);
            }
        }
    };

    private final Runnable processBatch = new Runnable() {
        @Override
        public void run() {
            // Cleared before processing, so sightings that arrive afterwards schedule a new batch.
            batchPending = false;
            onBatch();
        }
    };

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            onBatch();
            // Reschedules itself every second until stopScanning removes it.
            handler.postDelayed(this, BEAT_MILLIS);
        }
    };

    public static Intent getIntent(Context context) {
        return new Intent(context, MeridianLocationService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopScanning();
        if (dataRequest != null) {
            dataRequest.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancels any earlier request and clears locationData, so locate returns null until the new
     * app's data arrives. The response then installs the data and a fresh smoother built from it.
     */
    private void loadLocationData(final EditorKey key) {
        if (dataRequest != null) {
            dataRequest.cancel();
        }
        locationData = null;
        dataRequest = new MeridianJSONRequest<ClientLocationData>(new MeridianRequest.Listener<ClientLocationData>() {
            @Override
            public void onResponse(ClientLocationData response) {
                locationData = response;
                smoother = new LocationSmootherSpeedLimit(response);
                // Beacons seen before the data came are located now.
                if (!sightings.isEmpty()) {
                    onBatch();
                }
            }
        }, new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                logger.e("Error loading location data", error);
                for (LocationServiceListener listener : listeners) {
                    listener.onLocationError(error);
                }
            }
        }) {
            @Override
            protected String getUrl() {
                // Requests "apps/<id>/location-data" through apiUrl.
                return apiUrl("apps/" + key.getId() + "/location-data");
            }

            @Override
            protected ClientLocationData parse(JSONObject json) {
                return ClientLocationData.fromJSON(json, key);
            }
        };
        dataRequest.sendRequest();
    }

    /**
     * Asks the listeners to turn on what scanning needs; they hear it after the current call,
     * so a listener may unregister from it.
     */
    private void startScanning() {
        // A non-null scanner is the sign that scanning is on.
        if (scanner != null) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Bluetooth is checked first, so with both Bluetooth and location off, only
        // onRequestBluetooth is sent; a later registerListener tries again.
        if (adapter == null || !adapter.isEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (LocationServiceListener listener : listeners) {
                        listener.onRequestBluetooth();
                    }
                }
            });
            return;
        }
        if (!Dev.isLocationEnabled(this)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (LocationServiceListener listener : listeners) {
                        listener.onRequestGPS();
                    }
                }
            });
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        // The first beat runs one second after the scan starts.
        handler.postDelayed(beat, BEAT_MILLIS);
        logger.d("Scanning started");
    }

    private void stopScanning() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
            logger.d("Scanning stopped");
        }
        // Pending batch and beat posts are dropped and the flag is reset, so the next start
        // schedules afresh; stored sightings are kept and expire by age at the next batch.
        handler.removeCallbacks(processBatch);
        handler.removeCallbacks(beat);
        batchPending = false;
    }

    private void onSighting(ScanResult result) {
        // Upper-cased to match ClientLocationData.getBeacon, which upper-cases its lookup too; a
        // newer sighting replaces the older one.
        sightings.put(result.getDevice().getAddress().toUpperCase(), new Sighting(result.getRssi(), SystemClock.elapsedRealtime()));
        if (!batchPending) {
            batchPending = true;
            handler.post(processBatch);
        }
    }

    /**
     * Drops sightings older than SIGHTING_LIFETIME_MILLIS, posts the rest (even an empty list) to
     * ReportBus, then locates, smooths, stores and reports. With now = 15001, a sighting at 5000
     * is 10001 ms old and is removed; one at 5001 is exactly 10000 ms old and is kept.
     */
    private void onBatch() {
        long now = SystemClock.elapsedRealtime();
        List<Beacon> visible = new ArrayList<>();
        for (Iterator<Map.Entry<String, Sighting>> it = sightings.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Sighting> entry = it.next();
            if (now - entry.getValue().time > SIGHTING_LIFETIME_MILLIS) {
                it.remove();
            } else {
                visible.add(new Beacon(entry.getKey(), entry.getValue().rssi));
            }
        }
        ReportBus.getInstance().post(new ReportBus.VisibleBeaconsResult(visible));

        MeridianLocation location = locate(visible);
        if (location == null) {
            return;
        }
        // smoother is assigned right after locationData in onResponse, and locate returns null
        // while locationData is null, so smoother is set here. Units per meter are taken from the
        // raw location.
        MeridianLocation smoothed = new MeridianLocation(smoother.smooth(location));
        smoothed.setUnitsPerMeter(location.getUnitsPerMeter());
        lastKnownLocation = smoothed;
        for (LocationServiceListener listener : listeners) {
            listener.onLocationUpdate(smoothed);
        }
    }

    /**
     * The RSSI-weighted centre of the known beacons on the strongest known beacon's map, or null
     * when no known beacon is in sight.
     */
    private MeridianLocation locate(List<Beacon> visible) {
        if (locationData == null) {
            return null;
        }
        // Picks the known beacon with the highest RSSI; on equal RSSI the first one in the list
        // stays, because the comparison is strict.
        Beacon strongest = null;
        for (Beacon beacon : visible) {
            if (locationData.getBeacon(beacon.getAddress()) != null
                    && (strongest == null || beacon.getRssi() > strongest.getRssi())) {
                strongest = beacon;
            }
        }
        if (strongest == null) {
            return null;
        }
        EditorKey mapKey = locationData.getBeacon(strongest.getAddress()).mapKey;
        double sumX = 0, sumY = 0, sumWeight = 0;
        // Only known beacons on the strongest beacon's map are averaged. sumWeight is above zero
        // because the strongest beacon itself always contributes a positive weight.
        for (Beacon beacon : visible) {
            ClientLocationData.BeaconPosition position = locationData.getBeacon(beacon.getAddress());
            if (position != null && position.mapKey.equals(mapKey)) {
                // A 20 dB stronger signal weighs ten times more: a beacon at x = 0 with RSSI -60
                // (weight 0.001) and one at x = 11 with RSSI -80 (weight 0.0001) give x = 0.0011 /
                // 0.0011 = 1.
                double weight = Math.pow(10, beacon.getRssi() / 20.0);
                sumX += position.point.x * weight;
                sumY += position.point.y * weight;
                sumWeight += weight;
            }
        }
        MeridianLocation location = new MeridianLocation();
        location.setMap(mapKey);
        location.setPoint(new PointF((float) (sumX / sumWeight), (float) (sumY / sumWeight)));
        location.setProvider(LocationProvider.BLUETOOTH);
        location.setAgeMillis(0);
        // Meters to the strongest beacon by the log-distance path loss model.
        location.setAccuracy(Math.pow(10, (RSSI_AT_ONE_METER - strongest.getRssi()) / 20.0));
        // Looked up by map id; a map with no entry gets 0. For the accuracy above, an RSSI of -79
        // gives 10^(20/20) = 10 m and -59 gives 1 m.
        Double unitsPerMeter = locationData.getUnitsPerMeter().get(mapKey.getId());
        location.setUnitsPerMeter(unitsPerMeter == null ? 0 : unitsPerMeter);
        return location;
    }
}
