/*
 * Checks how PlacemarkMarkerLoader reports a map's placemarks through its callbacks. Markers are
 * announced as soon as their pages arrive, but the transactions that draw them go out only once
 * the map is ready, and transactionsComplete fires only after every issued transaction reports
 * completion. The Callbacks recorder plays the map's part: it logs events and holds transactions
 * so that each test can complete them by hand, in the order it needs. The tests also cover how a
 * change of marker options redraws a marker, and a load for a placemark that does not exist.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrorio.meridian.TestSupport;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacemarkMarkerLoaderTest extends TestSupport {

    /**
     * Records load events and every transaction; getMarker returns null for each placemark, and
     * clearMarkers and onMarkersAdded do nothing.
     */
    private static class Callbacks implements PlacemarkMarkerLoader.MarkerLoaderCallbacks {
        final List<String> events = new ArrayList<>();
        final List<Transaction> transactions = new ArrayList<>();
        /**
         * Stays null until onMarkersLoaded runs, and each test awaits that change.
         */
        List<Marker> loaded;

        @Override
        public void onLoadStarted(EditorKey mapKey) {
            events.add("started");
        }

        @Override
        public void onLoadFinished(EditorKey mapKey) {
            events.add("finished");
        }

        @Override
        public void onLoadError(EditorKey mapKey, Throwable tr) {
            events.add("error");
        }

        @Override
        public void onMarkersLoaded(EditorKey mapKey, List<Marker> markers) {
            events.add("loaded");
            loaded = markers;
        }

        @Override
        public void onMarkersAdded(EditorKey mapKey, List<Marker> markers) {
        }

        @Override
        public void onTransaction(Transaction transaction) {
            transactions.add(transaction);
        }

        @Override
        public void onTransactionsComplete(EditorKey mapKey) {
            events.add("transactionsComplete");
        }

        @Override
        public MapOptions getMapOptions() {
            return MapOptions.getDefaultOptions();
        }

        @Override
        public Marker getMarker(Placemark placemark) {
            return null;
        }

        @Override
        public void clearMarkers() {
        }
    }

    @Test
    public void loadsBothPagesThenCompletesTransactionsOnceTheMapIsReady() throws Exception {
        EditorKey mapKey = EditorKey.forMap("map-1", new EditorKey(server.getAppId()));
        Callbacks callbacks = new Callbacks();
        // The map is not ready yet, so the loader holds back transactions until onMapReady.
        PlacemarkMarkerLoader loader = new PlacemarkMarkerLoader(app, mapKey, callbacks, true, null);
        await(() -> callbacks.loaded != null);

        assertEquals(4, callbacks.loaded.size());
        assertEquals(4, loader.getPlacemarks().size());
        // Loading finished before the map was ready, so no transaction exists yet.
        assertTrue(callbacks.transactions.isEmpty());
        assertFalse(callbacks.events.contains("transactionsComplete"));

        // Readiness releases the transactions for the markers already loaded.
        loader.onMapReady();
        int markers = 0;
        for (Transaction tx : callbacks.transactions) {
            markers += tx.getMarkers().length;
            // The map commits it after the call, as the GL map view does.
            tx.getListener().onTransactionComplete();
        }
        // All four markers go out across the transactions, however they are batched.
        assertEquals(4, markers);
        // "finished" never appears on this path, and transactionsComplete comes only after every
        // transaction listener has run.
        assertEquals(List.of("started", "loaded", "transactionsComplete"), callbacks.events);

        // New options lay the marker out anew and redraw it on the map, unanimated.
        PlacemarkMarker marker = (PlacemarkMarker) callbacks.loaded.get(0);
        int height = marker.getBitmap().getHeight();
        PlacemarkMarkerOptions options = PlacemarkMarkerOptions.fromPlacemark(marker.getPlacemark());
        options.setShowsTextOnMap(false);
        marker.setPlacemarkMarkerOptions(options);
        // setPlacemarkMarkerOptions emits a transaction of its own, which is the last one
        // recorded.
        Transaction redraw = callbacks.transactions.get(callbacks.transactions.size() - 1);
        assertEquals(Transaction.Type.INVALIDATE, redraw.getType());
        assertFalse(redraw.isAnimated());
        // Turning the text off drops the label from the bitmap, so the bitmap gets shorter.
        assertTrue(marker.getBitmap().getHeight() < height);

        // A named placemark of a type with no icon, its text off, has nothing to show.
        Placemark kiosk = Placemark.fromJSON(new JSONObject("{id: 'kiosk', map: 'map-1', name: 'Kiosk', type: 'no_such_type', x: 1, y: 1}"), mapKey.getParent());
        // The placemark counts as drawable although no icon exists for its type; the build below
        // must still produce a bitmap without throwing.
        assertTrue(PlacemarkMarker.isDrawable(app, kiosk));
        new PlacemarkMarker.Builder(app, kiosk).setShowsTextOnMap(false).build().getBitmap();
    }

    @Test
    public void aReadyMapCompletesOnceEveryBatchIsDrawn() {
        EditorKey mapKey = EditorKey.forMap("map-1", new EditorKey(server.getAppId()));
        Callbacks callbacks = new Callbacks();
        PlacemarkMarkerLoader loader = new PlacemarkMarkerLoader(app, mapKey, callbacks, true, null);
        // Here onMapReady comes before any page has arrived, the opposite order to the first test.
        loader.onMapReady();
        await(() -> callbacks.loaded != null);
        // Three placemarks a page: two batches.
        assertEquals(2, callbacks.transactions.size());
        // Completing only the first batch leaves transactionsComplete pending.
        callbacks.transactions.get(0).getListener().onTransactionComplete();
        assertFalse(callbacks.events.contains("transactionsComplete"));
        callbacks.transactions.get(1).getListener().onTransactionComplete();
        assertEquals(List.of("started", "loaded", "transactionsComplete"), callbacks.events);
    }

    @Test
    public void aMissingPlacemarkEndsLoadingWithNoMarkers() {
        EditorKey mapKey = EditorKey.forMap("map-1", new EditorKey(server.getAppId()));
        Callbacks callbacks = new Callbacks();
        // The last argument is a placemark key with an unknown id; loading then ends with an empty
        // marker list rather than an error callback.
        new PlacemarkMarkerLoader(app, mapKey, callbacks, true, EditorKey.forPlacemark("nowhere", mapKey));
        await(() -> callbacks.loaded != null);
        assertTrue(callbacks.loaded.isEmpty());
        assertFalse(callbacks.events.contains("error"));
    }
}
