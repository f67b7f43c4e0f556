/*
 * Tests directions on MapFragment from start to finish, and the routing helpers on their own. The
 * fragment tests host a map through MapTestSupport, often with a location service reporting beacon
 * 01, start directions to the shop placemark on map-2, and check the route, its step views,
 * restoring after recreation and closing. Without a usable location, the fragment opens
 * SearchActivity so the user can choose a start, and the result is fed back to the hosting
 * activity. The last tests build Route, RouteStep and DefaultOrientationDetector from inline JSON
 * and headings.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.DefaultOrientationDetector;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationService;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.location.OrientationDetector;
import com.valrorio.meridian.maps.directions.DirectionsControl;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.search.SearchActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest extends MapTestSupport {

    /**
     * The destination is the shop placemark on map-2, so a route from map-1 must cross maps.
     */
    private DirectionsDestination toShop() {
        return DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("shop", map("map-2")));
    }

    private static View directionsPanel(MapFragment fragment) {
        return fragment.getMapView().findViewById(R.id.mr_directions);
    }

    @Test
    public void directionsFromTheLocationShowTheRouteAndFollowItsSteps() {
        reportOpenGles2();
        hostLocationService(true, "AA:BB:CC:DD:EE:01", -55);
        MapFragment fragment = new MapFragment.Builder().setMapKey(map("map-1")).build();
        show(fragment);
        // Waits for one placemark load and a first location. fitted copies the transform from
        // before directions, so the later zoom to the route can be detected.
        await(() -> events.count("placemarksFinish") == 1 && !events.locations.isEmpty());
        Matrix fitted = new Matrix(events.transform);

        fragment.startDirections(toShop());
        await(() -> fragment.getMapView().getRoute() != null);
        Route route = fragment.getMapView().getRoute();
        // Two steps: the elevator to level 2, then the walk to the shop.
        assertEquals(2, route.getSteps().size());
        assertEquals(View.VISIBLE, directionsPanel(fragment).getVisibility());
        List<String> shown = texts(fragment.getMapView().findViewById(R.id.mr_view_pager));
        assertTrue(shown.toString(), shown.containsAll(List.of("Take the elevator to level 2", "Walk to Gift Shop")));
        // The view zooms to the first step's path on this map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(fitted, events.transform);

        // Next moves to step 1 on map-2, which loads a second map, so the load and placemark
        // events each reach two.
        fragment.getMapView().findViewById(R.id.mr_next_step).performClick();
        await(() -> events.count("loadStart") == 2 && events.count("placemarksFinish") == 2);
        assertEquals(1, fragment.getMapView().getRouteStepIndex());
        assertTrue(markerNames(fragment).contains("Gift Shop"));

        // The recreated activity's map shows the saved route at the saved step.
        host.recreate();
        // The fragment is found again under the tag "map", under which show() added it.
        MapFragment restored = (MapFragment) host.get().getSupportFragmentManager().findFragmentByTag("map");
        assertEquals(route.getSteps(), restored.getMapView().getRoute().getSteps());
        assertEquals(1, restored.getMapView().getRouteStepIndex());

        // Closing clears the route and hides the directions panel.
        restored.getMapView().findViewById(R.id.mr_directions_close).performClick();
        assertNull(restored.getMapView().getRoute());
        assertEquals(View.GONE, directionsPanel(restored).getVisibility());
        // An app may clear the steps control too.
        ((DirectionsControl) restored.getMapView().findViewById(R.id.mr_directions_control)).setRoute(null);
    }

    @Test
    public void withoutALocationTheUserPicksTheStartInSearch() {
        // No location service is hosted in this test.
        MapFragment fragment = loadedMap("map-1");
        FragmentActivity activity = (FragmentActivity) fragment.getActivity();
        fragment.startDirections(toShop());
        // Six idle seconds let the location attempt give up, after which the fragment opens
        // SearchActivity for a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        // The search screen's first content child holds the query field at index 0 and the results
        // list at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        // Seven results are listed before filtering; "cafe" narrows them to one.
        await(() -> list.getAdapter().getCount() == 7);
        ((EditText) root.getChildAt(0)).setText("cafe");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Clicking the row sets the activity result, read back through getSearchResult.
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("Corner Cafe", SearchActivity.getSearchResult(result).getPlacemark().getName());

        // Hands the result to the map's activity as if SearchActivity had finished.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The progress shows while the directions from the picked start load.
        assertEquals(View.VISIBLE, fragment.getMapView().findViewById(R.id.mr_directions_progress).getVisibility());
        await(() -> fragment.getMapView().getRoute() != null);
        Route route = fragment.getMapView().getRoute();
        assertEquals(map("map-1"), route.getSteps().get(0).getMapKey());
        // The route starts on map-1, and the first x coordinate of its path is 200.
        assertEquals(200f, route.getSteps().get(0).getPathPoints()[0], 0f);
    }

    @Test
    public void anUnknownDestinationReachesOnDirectionsError() {
        reportOpenGles2();
        hostLocationService(true, "AA:BB:CC:DD:EE:01", -55);
        MapFragment fragment = new MapFragment.Builder().setMapKey(map("map-1")).build();
        List<Throwable> errors = new ArrayList<>();
        // Only onDirectionsError records anything, and it returns true to claim the error; every
        // other boolean callback returns false.
        fragment.setDirectionsEventListener(new MapView.DirectionsEventListener() {
            @Override
            public boolean onDirectionsClick(Marker marker) {
                return false;
            }

            @Override
            public boolean onDirectionsClosed() {
                return false;
            }

            @Override
            public boolean onDirectionsError(Throwable throwable) {
                errors.add(throwable);
                return true;
            }

            @Override
            public void onDirectionsReroute() {
            }

            @Override
            public boolean onDirectionsStart() {
                return false;
            }

            @Override
            public boolean onRouteStepIndexChange(int index) {
                return false;
            }

            @Override
            public void onUseAccessiblePathsChange() {
            }
        });
        show(fragment);
        await(() -> !events.locations.isEmpty());
        // No placemark "nowhere" exists, which gives the first error.
        fragment.startDirections(DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("nowhere", map("map-2"))));
        await(() -> !errors.isEmpty());
        // No elevator leads to the annex.
        fragment.startDirections(DirectionsDestination.forMapPoint(map("map-3"), new PointF(100, 100)));
        await(() -> errors.size() == 2);
        // The second error is an HttpException carrying status 404.
        assertEquals(404, ((MeridianRequest.HttpException) errors.get(1)).getStatusCode());
        assertNull(fragment.getMapView().getRoute());
        // The listener declines the close, so the fragment reports it unused.
        assertFalse(fragment.onDirectionsClosed());
    }

    @Test
    public void aFixTooOldToStartFromLetsTheUserPickTheStart() {
        MeridianLocationService service = hostLocationService(true, "AA:BB:CC:DD:EE:01", -55);
        reportOpenGles2();
        MapFragment fragment = new MapFragment.Builder().setMapKey(map("map-1")).build();
        FragmentActivity activity = show(fragment);
        await(() -> !events.locations.isEmpty());
        ((MeridianLocationService.LocationManagerBinder) service.onBind(null)).getLastKnownLocation().setAgeMillis(11_600);
        fragment.startDirections(toShop());
        // peek waits without consuming the intent; get then consumes it for the check.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aRouteFromAPlacemarkWaitsForAFixBeforeAdvancing() throws Exception {
        // A single walking step from (0,100) to (0,0) on map-1.
        Route route = Route.fromJSONObject(new JSONObject("{distance: 10, time: 8, type: 'walking', steps: [{map_id: 'map-1', text: 't', points: '0,100,0,0', distance: 10}]}"), new EditorKey("app"), null);
        // This location has a map but no point.
        MeridianLocation noFix = new MeridianLocation();
        noFix.setMap(EditorKey.forMap("map-1", "app"));
        MapInfo map = MapInfo.fromJSON(new JSONObject("{id: 'map-1', units_per_meter: 10}"), new EditorKey("app"));
        // Without a point, auto-advance stays at step 0.
        assertEquals(0, route.getAutoAdvanceInfo(noFix, map).getAutoAdvanceIndex());
    }

    @Test
    public void theOrientationDetectorTellsOnceWhenWrongAndOnceWhenRight() throws Exception {
        // A step from (0,100) to (0,0) on the map goes north.
        RouteStep north = RouteStep.fromJSONObject(new JSONObject("{\"map_id\": \"m\", \"text\": \"t\", \"points\": \"0,100,0,0\", \"distance\": 10}"), new EditorKey("app"));
        List<String> heard = new ArrayList<>();
        DefaultOrientationDetector detector = new DefaultOrientationDetector();
        detector.setListener(new OrientationDetector.Listener() {
            @Override
            public void onOrientationRight() {
                heard.add("right");
            }

            @Override
            public void onOrientationWrong() {
                heard.add("wrong");
            }
        });
        // Heading 20 is near north yet nothing is heard, because right is told only after wrong.
        // 170 reports wrong, 200 stays wrong and is silent, and 350 is back near north and reports
        // right.
        detector.checkOrientation(null, new MeridianOrientation(20, 10), north);
        detector.checkOrientation(null, new MeridianOrientation(170, 10), north);
        detector.checkOrientation(null, new MeridianOrientation(200, 10), north);
        detector.checkOrientation(null, new MeridianOrientation(350, 10), north);
        assertEquals(List.of("wrong", "right"), heard);
        // 180 after right is reported as wrong again; reset clears that state, so the same 180 is
        // reported once more.
        detector.checkOrientation(null, new MeridianOrientation(180, 10), north);
        detector.reset();
        detector.checkOrientation(null, new MeridianOrientation(180, 10), north);
        assertEquals(List.of("wrong", "right", "wrong", "wrong"), heard);
    }
}
