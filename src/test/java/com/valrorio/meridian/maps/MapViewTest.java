package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.TestSupport;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.maprender.GLMapView;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest extends MapTestSupport {

    @Test
    public void theMapLoadsWithItsPlacemarkMarkers() {
        MapFragment fragment = loadedMap("map-1");
        assertTrue(markerNames(fragment).containsAll(List.of("Information Desk", "Corner Cafe", "Restrooms", "Elevator")));
        assertEquals(List.of("loadStart", "loadFinish", "renderFinish", "placemarksFinish"), events.events);
    }

    @Test
    public void tappingAMarkerShowsItsCallout() {
        MapFragment fragment = loadedMap("map-1");
        View callout = fragment.getMapView().findViewById(R.id.mr_callout);
        tapMapPoint(fragment, 200, 150);
        await(() -> callout.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Cafe", "Corner Cafe"), texts(callout));

        tapMapPoint(fragment, 500, 700);
        await(() -> callout.getVisibility() == View.GONE);
    }

    @Test
    public void aMissingMapReportsTheFailure() {
        reportOpenGles2();
        hostLocationService(true);
        show(new MapFragment.Builder().setMapKey(map("no-such-map")).build());
        await(() -> events.failure != null);
    }

    @Test
    public void pickingTheOtherLevelLoadsThatMap() {
        MapFragment fragment = loadedMap("map-1");
        await(() -> levelPicker(fragment) != null);
        ListView levels = (ListView) ((ViewGroup) levelPicker(fragment).getChildAt(0)).getChildAt(1);
        levels.performItemClick(null, 0, 0);
        await(() -> events.count("placemarksFinish") == 2 && markerNames(fragment).size() == 4);
        assertTrue(markerNames(fragment).containsAll(List.of("Conference Room", "Gift Shop", "ATM", "Elevator")));
    }

    @Test
    public void locationUpdatesReachTheListener() {
        reportOpenGles2();
        hostLocationService(true, "AA:BB:CC:DD:EE:01", -60);
        show(new MapFragment.Builder().setMapKey(map("map-1")).build());
        await(() -> !events.locations.isEmpty());
        assertEquals(map("map-1"), events.locations.get(0).getMapKey());
    }

    @Test
    public void withoutOpenGlEs2TheFragmentRemovesItself() {
        FragmentActivity activity = show(new MapFragment.Builder().setMapKey(map("map-1")).build());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("map"));
    }
}
