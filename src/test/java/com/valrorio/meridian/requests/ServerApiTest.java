/*
 * Exercises the request layer against the server from TestSupport: directions across two maps,
 * level picker construction for a map group, paged placemark delivery, error ordering, null
 * results for missing placemarks, and cancellation. Each request is built through its Builder,
 * started, and watched through listeners that record into lists or AtomicReferences; await polls
 * those until the asynchronous delivery lands. The assertions check both the data delivered and
 * the exact order of listener calls: start before complete, error before onComplete, and nothing
 * after cancel.
 */
package com.valrorio.meridian.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.widget.ListView;

import com.valrorio.meridian.TestSupport;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControlFloorList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest extends TestSupport {

    /**
     * Logs each directions callback in order and keeps the last response or error for the test to
     * inspect.
     */
    private static class Recorder implements Directions.DirectionsRequestListener {
        final List<String> events = new ArrayList<>();
        DirectionsResponse response;
        Throwable error;

        @Override
        public void onDirectionsRequestStart() {
            events.add("start");
        }

        @Override
        public void onDirectionsRequestComplete(DirectionsResponse response) {
            events.add("complete");
            this.response = response;
        }

        @Override
        public void onDirectionsRequestError(Throwable tr) {
            events.add("error");
            error = tr;
        }

        @Override
        public void onDirectionsRequestCanceled() {
            events.add("canceled");
        }
    }

    private EditorKey appKey() {
        return new EditorKey(server.getAppId());
    }

    @Test
    public void directionsAcrossBothMaps() {
        EditorKey map1 = EditorKey.forMap("map-1", appKey());
        EditorKey map2 = EditorKey.forMap("map-2", appKey());
        Recorder recorder = new Recorder();
        // The source is a point on map-1 and the destination is a placemark on map-2, so the route
        // must change maps.
        Directions directions = new Directions.Builder().setAppKey(appKey())
                .setSource(DirectionsSource.forMapPoint(map1, new PointF(500, 400)))
                .setDestination(DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("shop", map2)))
                .setListener(recorder).build();
        directions.calculate();
        await(() -> recorder.response != null);

        Route route = recorder.response.getRoutes().get(0);
        // One step per map, in the order travelled.
        assertEquals(2, route.getSteps().size());
        assertEquals(map1, route.getSteps().get(0).getMapKey());
        assertEquals(map2, route.getSteps().get(1).getMapKey());
        // (500,400) to the elevator at (900,700) is 500 units, 50 m at 10 units per meter.
        assertEquals(50f, route.getSteps().get(0).getDistance(), 0.01f);
        // Then from the elevator on map-2 to the shop at (700,200), 538.5 units.
        assertEquals(50f + 53.85f, route.getDistance(), 0.01f);
        // The placemark nearest the destination is the shop itself, named Gift Shop.
        assertEquals("Gift Shop", route.getNearestPlacemarkToDestination().getName());
        // A finished request is not calculating, so there is nothing to cancel.
        directions.cancel();
        // cancel() after completion adds no "canceled" event, so the list holds only start
        // followed by complete.
        assertEquals(List.of("start", "complete"), recorder.events);
    }

    @Test
    public void directionsToAnUnknownPlacemarkReachTheErrorListener() {
        Recorder recorder = new Recorder();
        new Directions.Builder().setAppKey(appKey())
                .setSource(DirectionsSource.forMapPoint(EditorKey.forMap("map-1", appKey()), new PointF(1, 1)))
                .setDestination(DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("nowhere", EditorKey.forMap("map-1", appKey()))))
                .setListener(recorder).build().calculate();
        // An unknown placemark id reaches onDirectionsRequestError instead of producing a
        // response.
        await(() -> recorder.error != null);
        // The error must be a MeridianRequest.HttpException carrying status 404; the cast fails
        // for any other error type.
        assertEquals(404, ((MeridianRequest.HttpException) recorder.error).getStatusCode());
    }

    @Test
    public void levelPickerFactoryBuildsAFloorListHighestFirst() {
        AtomicReference<LevelPickerControl> picker = new AtomicReference<>();
        // The group key is a child of the app key; the built picker is handed to the callback,
        // possibly later, hence the AtomicReference and the await.
        LevelPickerControl.Factory.buildPickerForGroupKey(app, new EditorKey("main-building", appKey()), null, picker::set);
        await(() -> picker.get() != null);

        // For this group the factory picks the floor-list picker.
        assertTrue(picker.get() instanceof LevelPickerControlFloorList);
        ListView list = (ListView) ((android.view.ViewGroup) picker.get().getChildAt(0)).getChildAt(1);
        assertEquals(3, list.getAdapter().getCount());
        // Levels run highest first: of the three maps, row 0 is level 2 and row 1 is level 1.
        assertEquals(2, ((MapInfo) list.getAdapter().getItem(0)).getLevel());
        assertEquals(1, ((MapInfo) list.getAdapter().getItem(1)).getLevel());
        // getMapInfoForKey looks up a map by its key among the picker's maps.
        assertEquals("Second Floor", picker.get().getMapInfoForKey(EditorKey.forMap("map-2", appKey())).getName());
    }

    @Test
    public void pagesArriveOneByOneAndTheLastIsMarked() {
        List<Integer> sizes = new ArrayList<>();
        List<Boolean> last = new ArrayList<>();
        // The listener needs the request it belongs to, which does not exist until build returns,
        // so it reads it through this reference.
        AtomicReference<PlacemarksRequest> request = new AtomicReference<>();
        List<String> done = new ArrayList<>();
        request.set(new PlacemarksRequest.Builder().setMapKey(EditorKey.forMap("map-1", appKey()))
                .setListener(new MeridianRequest.PageListener<List<Placemark>>() {
                    @Override
                    public void onResponse(List<Placemark> page) {
                        sizes.add(page.size());
                        // isLastPage is read inside each onResponse, so it reflects the page just
                        // delivered.
                        last.add(request.get().isLastPage());
                    }

                    @Override
                    public void onComplete() {
                        done.add("complete");
                    }
                }).build());
        request.get().sendRequest();
        await(() -> !done.isEmpty());
        // Four placemarks at three per page give a full page and then one left over, and only the
        // second page is marked last.
        assertEquals(List.of(3, 1), sizes);
        assertEquals(List.of(false, true), last);
    }

    @Test
    public void errorsComeBeforeOnCompleteAndMissingPlacemarksAreNull() {
        List<String> events = new ArrayList<>();
        // An unknown app key makes this request fail.
        new CampaignInfoRequest.Builder().setAppKey(new EditorKey("no-such-app"))
                .setListener(new MeridianRequest.PageListener<org.json.JSONObject>() {
                    @Override
                    public void onResponse(org.json.JSONObject response) {
                        events.add("response");
                    }

                    @Override
                    public void onComplete() {
                        events.add("complete");
                    }
                })
                .setErrorListener(error -> events.add("error")).build().sendRequest();
        await(() -> events.contains("complete"));
        // The error listener runs before onComplete, and onResponse never runs.
        assertEquals(List.of("error", "complete"), events);

        AtomicReference<String> result = new AtomicReference<>();
        new PlacemarkRequest.Builder().setPlacemarkID("nowhere").setAppKey(appKey())
                .setListener(placemark -> result.set(placemark == null ? "null" : placemark.getName())).build().sendRequest();
        await(() -> result.get() != null);
        assertEquals("null", result.get());
    }

    @Test
    public void cancelDeliversNothingAfterwards() throws Exception {
        List<Object> delivered = new ArrayList<>();
        AllMapsInfoRequest request = new AllMapsInfoRequest.Builder().setAppId(server.getAppId())
                .setListener(delivered::add).setErrorListener(delivered::add).build();
        request.sendRequest();
        // Cancels straight after sending, before any response could be delivered.
        request.cancel();
        // Waits in real time for background work to finish, then drains the main looper so that
        // any posted delivery would have run.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither listener fired, so cancel suppressed both the result and the error.
        assertTrue(delivered.isEmpty());
    }
}
