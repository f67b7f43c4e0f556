/*
 * Robolectric unit tests that pin down SDK rules: the lifecycle of a running status, key equality,
 * option merging, unit conversion by locale, segment geometry, route point bookkeeping and
 * auto-advance, transaction building and checks on directions endpoints. Most tests build their
 * inputs directly, while the route tests share one three-step route built from JSON by route().
 */
package com.valrorio.meridian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Geom;
import com.valrorio.meridian.internal.util.RunningStatus;
import com.valrorio.meridian.internal.util.UnitLocale;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

/**
 * The rules the SDK's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One app key with two map keys under it, shared by the key, route and directions tests.
     */
    private static final EditorKey APP = new EditorKey("app");
    private static final EditorKey MAP_1 = EditorKey.forMap("map-1", APP);
    private static final EditorKey MAP_2 = EditorKey.forMap("map-2", APP);

    @Test
    public void runningStatusMovesFromIdleThroughRunningToDone() {
        RunningStatus status = new RunningStatus();
        assertFalse(status.isStarted());
        assertFalse(status.isDone());
        status.start();
        assertTrue(status.isStarted() && status.isRunning() && !status.isDone());
        status.finish();
        assertTrue(status.isDone() && !status.isRunning());

        // The flag gives a status that is already running without start().
        RunningStatus map = new RunningStatus(true);
        assertTrue(map.isRunning() && !map.isDone());

        RunningStatus failed = new RunningStatus();
        failed.start();
        failed.error(new Exception());
        assertTrue(failed.isDone() && !failed.isRunning());
        RunningStatus canceled = new RunningStatus();
        canceled.start();
        canceled.cancel();
        // Cancelling, like an error, ends in done, and the status still reports that it started.
        assertTrue(canceled.isDone() && canceled.isStarted());
    }

    @Test
    public void editorKeysCompareByIdAndParent() {
        // A map key built from the app's id string equals one built from the app key and has the
        // same hash.
        assertEquals(EditorKey.forMap("map-1", "app"), MAP_1);
        assertEquals(MAP_1.hashCode(), EditorKey.forMap("map-1", "app").hashCode());
        assertNotEquals(EditorKey.forMap("map-1", "other-app"), MAP_1);
        // Same id but no parent is a different key, so the parent takes part in equality.
        assertNotEquals(new EditorKey("map-1"), MAP_1);
        EditorKey placemark = EditorKey.forPlacemark("p", MAP_1);
        assertEquals(MAP_1, placemark.getParent());
        assertEquals(APP, placemark.getParent().getParent());
        assertNull(APP.getParent());
    }

    @Test
    public void mapOptionsSetKeepsFieldsNotChanged() {
        MapOptions current = MapOptions.getDefaultOptions();
        current.ACCENT_COLOR = 0xFF00FF00;
        MapOptions change = MapOptions.getDefaultOptions();
        change.PLACEMARK_FONT_SIZE = 18;
        // The custom accent color survives, so fields the change leaves at their defaults do not
        // overwrite the receiver.
        current.set(change);
        assertEquals(18f, current.PLACEMARK_FONT_SIZE, 0f);
        assertEquals(0xFF00FF00, current.ACCENT_COLOR);
        MapOptions copy = new MapOptions(current);
        // Changing the copy leaves the source untouched.
        copy.PLACEMARK_FONT_SIZE = 10;
        assertEquals(18f, current.PLACEMARK_FONT_SIZE, 0f);
    }

    @Test
    public void unitLocaleFollowsTheDefaultLocale() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertNotEquals(UnitLocale.Metric, UnitLocale.getDefault());
            // 10 m times 3.28084 gives 32.8084 feet.
            assertEquals(32.8084, UnitLocale.metersToDefaultDistanceMeasure(10), 1e-4);
            Locale.setDefault(Locale.GERMANY);
            assertSame(UnitLocale.Metric, UnitLocale.getDefault());
            assertEquals(10, UnitLocale.metersToDefaultDistanceMeasure(10), 0);
        } finally {
            // Restores the JVM-wide default locale so later tests do not run under Germany.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void closestPointStaysOnTheSegment() {
        PointF a = new PointF(0, 0);
        PointF b = new PointF(10, 0);
        // (4,3) projects straight down to (4,0); points past either end clamp to that end, and a
        // zero-length segment returns its single point.
        assertEquals(new PointF(4, 0), Geom.closestPointAlongLineToPoint(a, b, new PointF(4, 3)));
        assertEquals(a, Geom.closestPointAlongLineToPoint(a, b, new PointF(-5, 2)));
        assertEquals(b, Geom.closestPointAlongLineToPoint(a, b, new PointF(15, -2)));
        assertEquals(a, Geom.closestPointAlongLineToPoint(a, a, new PointF(3, 3)));
        assertEquals(5, Geom.distanceBetweenTwoPoints(a, new PointF(3, 4)), 1e-9);
    }

    private static Route route() throws Exception {
        // Points are flat x,y lists: A and B lie on map-1 and meet at (100,100), C lies on map-2,
        // and the route starts from (0,0) on map-1.
        JSONObject json = new JSONObject("{\"distance\": 60, \"time\": 40, \"type\": \"walking\", \"to_placemark_id\": \"p\","
                + " \"steps\": ["
                + "{\"map_id\": \"map-1\", \"text\": \"A\", \"points\": \"0,0,100,0,100,100\", \"distance\": 20},"
                + "{\"map_id\": \"map-1\", \"text\": \"B\", \"points\": \"100,100,100,300\", \"distance\": 20},"
                + "{\"map_id\": \"map-2\", \"text\": \"C\", \"points\": \"100,300,200,300,200,400\", \"distance\": 20}]}");
        DirectionsSource.MapPoint origin = (DirectionsSource.MapPoint) DirectionsSource.forMapPoint(MAP_1, new PointF(0, 0));
        return Route.fromJSONObject(json, APP, origin);
    }

    @Test
    public void routePointsAndStepIndexesFollowTheMaps() throws Exception {
        Route route = route();
        assertEquals(MAP_2, route.getSteps().get(2).getMapKey());
        // The nearest placemark to the destination lies on the last step's map.
        assertEquals(MAP_2, route.getNearestPlacemarkToDestination().getKey().getParent());
        // map-1's points join A and B with the shared corner (100,100) kept once: 6 + 4 values
        // less 2 gives 8.
        assertArrayEquals(new float[]{0, 0, 100, 0, 100, 100, 100, 300}, route.getPointsFor(MAP_1), 0f);
        assertArrayEquals(new float[]{100, 300, 200, 300, 200, 400}, route.getPointsFor(MAP_2), 0f);
        assertEquals(0, route.getPointsFor(EditorKey.forMap("map-3", APP)).length);
        // Step indexes count points within the step's own map array: A covers points 0 to 2, B
        // covers 2 to 3 sharing the corner, and C restarts at 0 on map-2.
        assertArrayEquals(new int[]{0, 2}, route.getIndexesForStep(route.getSteps().get(0)));
        assertArrayEquals(new int[]{2, 3}, route.getIndexesForStep(route.getSteps().get(1)));
        assertArrayEquals(new int[]{0, 2}, route.getIndexesForStep(route.getSteps().get(2)));
    }

    private static MeridianLocation at(EditorKey map, float x, float y) {
        MeridianLocation location = new MeridianLocation();
        location.setMap(map);
        location.setPoint(new PointF(x, y));
        return location;
    }

    @Test
    public void autoAdvanceSnapsAdvancesAndReroutesByMeridiansDistances() throws Exception {
        Meridian.configure(RuntimeEnvironment.getApplication());
        // 10 units per meter, so the distances below are units divided by 10.
        MapInfo map = MapInfo.fromJSON(new JSONObject("{\"id\": \"map-1\", \"units_per_meter\": 10}"), APP);
        Route route = route();

        // 2 m off the first step: snapped onto it, no reroute.
        Route.AutoAdvanceInfo near = route.getAutoAdvanceInfo(at(MAP_1, 50, 20), map);
        assertEquals(0, near.getAutoAdvanceIndex());
        // (50,20) drops perpendicularly onto segment (0,0)-(100,0) at (50,0).
        assertEquals(new PointF(50, 0), near.getPoint());
        assertFalse(near.getShouldReroute());

        // Within 15% of the first step's 20 m from the second step's start: advances.
        Route.AutoAdvanceInfo corner = route.getAutoAdvanceInfo(at(MAP_1, 100, 80), map);
        // (100,80) is 20 units, so 2 m, from (100,100), under 0.15 × 20 m = 3 m.
        assertEquals(1, corner.getAutoAdvanceIndex());

        // 30 m away, beyond the reroute distance and off the line from the origin.
        assertTrue(route.getAutoAdvanceInfo(at(MAP_1, 400, 150), map).getShouldReroute());
    }

    private static class TestMarker extends Marker {
        TestMarker() {
            super(1, 2);
        }

        @Override
        public Bitmap getBitmap() {
            // No bitmap is needed, since these markers are only counted.
            return null;
        }
    }

    @Test
    public void transactionBuilderRules() {
        Transaction empty = new Transaction.Builder().build();
        // An empty builder gives null markers, not an empty array, and defaults to UPDATE.
        assertNull(empty.getMarkers());
        assertEquals(Transaction.Type.UPDATE, empty.getType());
        Transaction.Builder builder = new Transaction.Builder().addMarker(new TestMarker())
                .addMarkers(Collections.<Marker>singletonList(new TestMarker())).setType(Transaction.Type.REMOVE);
        Transaction tx = builder.build();
        assertEquals(2, tx.getMarkers().length);
        assertTrue(tx.getId() > empty.getId());
        // The built transaction follows builder changes made after build(): animation off reads as
        // duration 0, on as 500, and a negative duration as not animated.
        builder.setAnimated(false);
        assertEquals(0, tx.getAnimationDuration());
        builder.setAnimated(true);
        assertEquals(500, tx.getAnimationDuration());
        builder.setAnimationDuration(-1);
        assertFalse(tx.isAnimated());
    }

    @Test
    public void directionsEndsRejectBadInput() {
        assertThrows(IllegalArgumentException.class, () -> DirectionsSource.forMapPoint(null, new PointF(1, 1)));
        assertThrows(IllegalArgumentException.class, () -> DirectionsSource.forMapPoint(MAP_1, new PointF(Float.NaN, 1)));
        assertThrows(IllegalArgumentException.class, () -> DirectionsSource.forPlacemarkKey(null));
        assertThrows(IllegalArgumentException.class, () -> DirectionsDestination.forMapPoint(MAP_1, null));
        // A null map, a NaN coordinate, a null key or point, an empty type and an empty key list
        // are all rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> DirectionsDestination.forPlacemarkType(""));
        assertThrows(IllegalArgumentException.class, () -> DirectionsDestination.forPlacemarkKeys(Collections.<EditorKey>emptyList()));
        EditorKey placemark = EditorKey.forPlacemark("p", MAP_1);
        // A single-placemark destination excludes itself from search; a map point excludes
        // nothing.
        assertEquals(Collections.singletonList(placemark), DirectionsDestination.forPlacemarkKey(placemark).getSearchExclusions());
        assertNull(DirectionsDestination.forMapPoint(MAP_1, new PointF(1, 1)).getSearchExclusions());
        PointF point = new PointF(3, 4);
        DirectionsSource.MapPoint source = (DirectionsSource.MapPoint) DirectionsSource.forMapPoint(MAP_1, point);
        point.x = 9;
        // The source keeps its own copy of the point, so later edits to the caller's PointF do not
        // reach it.
        assertEquals(new PointF(3, 4), source.getPoint());
    }
}
