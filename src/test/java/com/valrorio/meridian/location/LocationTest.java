/*
 * Tests one-shot location requests, the bound location manager and the speed-limited smoother.
 * Requests and the manager run against a location service hosted by TestSupport with given beacon
 * addresses and RSSI values. The shared listener appends each location or error type to results in
 * arrival order, so assertions compare the whole list and catch extra callbacks. The smoother
 * tests build ClientLocationData from inline JSON and feed hand-made locations whose ages set the
 * elapsed time between points.
 */
package com.valrorio.meridian.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;

import com.valrorio.meridian.TestSupport;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends TestSupport {

    /**
     * Holds MeridianLocation results and ErrorType values together in arrival order, so one list
     * checks both the outcome and how many callbacks came.
     */
    private final List<Object> results = new ArrayList<>();

    private final LocationRequest.LocationRequestListener listener = new LocationRequest.LocationRequestListener() {
        @Override
        public void onResult(MeridianLocation location) {
            results.add(location);
        }

        @Override
        public void onError(LocationRequest.ErrorType type) {
            results.add(type);
        }
    };

    private EditorKey appKey() {
        return new EditorKey(server.getAppId());
    }

    @Test
    public void requestEndsWithALocationNearTheStrongestBeacon() {
        // The arguments after true are address and RSSI pairs for the beacons the service reports.
        hostLocationService(true, "AA:BB:CC:DD:EE:01", -55, "AA:BB:CC:DD:EE:02", -80);
        LocationRequest.requestCurrentLocation(app, appKey(), listener);
        await(() -> !results.isEmpty());

        MeridianLocation location = (MeridianLocation) results.get(0);
        assertEquals(EditorKey.forMap("map-1", appKey()), location.getMapKey());
        assertEquals(LocationProvider.BLUETOOTH, location.getProvider());
        assertEquals(10.0, location.getUnitsPerMeter(), 0);
        // Beacon 01 is at (200,200), beacon 02 at (800,200); 25 dB stronger pulls the centre to 01.
        assertTrue(location.getPoint().x < 260);
        // Both beacons sit at y=200, so however they are weighted, y stays at 200.
        assertEquals(200f, location.getPoint().y, 0.01f);
    }

    @Test
    public void requestTimesOutWithoutAKnownBeacon() {
        hostLocationService(true, "AA:BB:CC:DD:EE:99", -50);
        LocationRequest.requestCurrentLocation(app, appKey(), listener);
        // idle runs the request's start; advancing six seconds then lets it give up, since beacon
        // 99 matches no known beacon.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of(LocationRequest.ErrorType.TIME_OUT), results);
    }

    @Test
    public void requestAsksForBluetoothWhenItIsOff() {
        hostLocationService(false);
        LocationRequest request = LocationRequest.requestCurrentLocation(app, appKey(), listener);
        await(() -> !results.isEmpty());
        assertEquals(List.of(LocationRequest.ErrorType.BLUETOOTH_REQUEST), results);
        // The Bluetooth error also ends the request.
        assertFalse(request.isRunning());
    }

    @Test
    public void cancelGivesCanceled() {
        hostLocationService(true);
        LocationRequest request = LocationRequest.requestCurrentLocation(app, appKey(), listener);
        // CANCELED arrives without idling the looper.
        request.cancel();
        assertEquals(List.of(LocationRequest.ErrorType.CANCELED), results);
    }

    /**
     * Builds a manager for map-1 whose listener records only non-null updates and ignores errors
     * and enable requests.
     */
    private MeridianLocationManager manager(List<MeridianLocation> updates) {
        return new MeridianLocationManager(app, EditorKey.forMap("map-1", appKey()), new MeridianLocationManager.LocationUpdateListener() {
            @Override
            public void onLocationUpdate(MeridianLocation location) {
                if (location != null) {
                    updates.add(location);
                }
            }

            @Override
            public void onLocationError(Throwable t) {
            }

            @Override
            public void onEnableBluetoothRequest() {
            }

            @Override
            public void onEnableWiFiRequest() {
            }

            @Override
            public void onEnableGPSRequest() {
            }
        });
    }

    @Test
    public void managerGetsSuccessiveUpdatesAndUnbinds() {
        hostLocationService(true, "AA:BB:CC:DD:EE:01", -60);
        List<MeridianLocation> updates = new ArrayList<>();
        MeridianLocationManager manager = manager(updates);
        assertTrue(manager.startListeningForLocation());
        await(() -> updates.size() == 1);
        // A new scan with beacon 02 must produce a second update, and getLastLocation must return
        // that same object.
        scan("AA:BB:CC:DD:EE:02", -50);
        await(() -> updates.size() == 2);
        assertSame(updates.get(1), manager.getLastLocation());

        manager.stopListeningForLocation();
        // Stopping unbinds exactly one connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void managerBindsAgainAfterAStopWhileItsBindWasPending() {
        hostLocationService(true, "AA:BB:CC:DD:EE:01", -60);
        // As on a device, an unbind does not disconnect the connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        List<MeridianLocation> updates = new ArrayList<>();
        MeridianLocationManager manager = manager(updates);
        manager.startListeningForLocation();
        // The stop comes before the bind has connected. Idling delivers the pending connection,
        // and the next start must still bind again and receive updates.
        manager.stopListeningForLocation();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.startListeningForLocation());
        await(() -> !updates.isEmpty());
    }

    /**
     * Builds a bare location for app "app" with the given map, point and age. The smoother takes
     * the drop in age as elapsed time: 4000 then 2000 is 2 s.
     */
    private static MeridianLocation at(String map, float x, float y, long ageMillis) {
        MeridianLocation location = new MeridianLocation();
        location.setMap(EditorKey.forMap(map, "app"));
        location.setPoint(new PointF(x, y));
        location.setAgeMillis(ageMillis);
        return location;
    }

    @Test
    public void smootherFollowsWithinTheSpeedLimitAndSwitchesMapsAfterTwoPoints() throws Exception {
        // Both maps have 10 units per metre, so 40 units is 4 m.
        ClientLocationData data = ClientLocationData.fromJSON(new JSONObject("{\"units_per_meter\": {\"map-1\": 10, \"map-2\": 10}}"), new EditorKey("app"));
        LocationSmootherSpeedLimit smoother = new LocationSmootherSpeedLimit(data);
        // The first point is returned unchanged as the starting position.
        assertEquals(new PointF(0, 0), smoother.smooth(at("map-1", 0, 0, 4000)).getPoint());

        // 4 m in 2 s is under 5 m/s: halfway there.
        assertEquals(new PointF(20, 0), smoother.smooth(at("map-1", 40, 0, 2000)).getPoint());

        // 38 m in 2 s is 19 m/s: a quarter of that half.
        PointF limited = smoother.smooth(at("map-1", 400, 0, 0)).getPoint();
        // From x=20 to 400 is 380 units, or 38 m, over 2 s: 19 m/s. Scaling by 5/19 gives 100
        // units, halved to 50, so x ends at 70.
        assertEquals(20 + 380 * (5.0 / 19.0) / 2, limited.x, 0.01);

        MeridianLocation first = smoother.smooth(at("map-2", 500, 500, 0));
        // A single point on a new map is held back, so the result still reports map-1.
        assertEquals("map-1", first.getMapKey().getId());
        MeridianLocation second = smoother.smooth(at("map-2", 510, 500, 0));
        assertEquals("map-2", second.getMapKey().getId());
        // The second map-2 point switches maps and is taken as is; the position on the old map
        // does not carry over.
        assertEquals(new PointF(510, 500), second.getPoint());
    }

    @Test
    public void smootherCountsPartSecondsStartsAfreshOnASwitchAndLeavesUnscaledPointsRaw() throws Exception {
        ClientLocationData data = ClientLocationData.fromJSON(new JSONObject("{\"units_per_meter\": {\"map-1\": 10, \"map-2\": 10}}"), new EditorKey("app"));
        LocationSmootherSpeedLimit smoother = new LocationSmootherSpeedLimit(data);
        MeridianLocation origin = at("map-1", 0, 0, 500);
        smoother.smooth(origin);
        // 1 m in 0.5 s is under 5 m/s: halfway there.
        assertEquals(new PointF(5, 0), smoother.smooth(at("map-1", 10, 0, 0)).getPoint());
        // The caller's own location keeps its point.
        assertEquals(new PointF(0, 0), origin.getPoint());

        smoother.smooth(at("map-2", 500, 500, 0));
        // Two points in a row switch the smoother to map-2.
        smoother.smooth(at("map-2", 500, 500, 0));
        // After the switch, one stray point on the old map is ignored again.
        assertEquals("map-2", smoother.smooth(at("map-1", 0, 0, 0)).getMapKey().getId());

        LocationSmootherSpeedLimit unscaled = new LocationSmootherSpeedLimit(data);
        unscaled.smooth(at("map-9", 0, 0, 1000));
        // map-9 has no units_per_meter entry, so 300 units in one second passes through unchanged.
        assertEquals(new PointF(300, 0), unscaled.smooth(at("map-9", 300, 0, 0)).getPoint());
    }
}
