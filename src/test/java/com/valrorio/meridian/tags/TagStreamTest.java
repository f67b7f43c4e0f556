package com.valrorio.meridian.tags;

import static com.valrorio.meridian.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.stubs.TagsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagStreamTest {

    private TagsServer server;
    private final List<TagBeacon> updated = Collections.synchronizedList(new ArrayList<TagBeacon>());
    private final List<TagBeacon> removed = Collections.synchronizedList(new ArrayList<TagBeacon>());
    private TagStream stream;

    @Before
    public void setUp() throws Exception {
        server = new TagsServer("tags-token");
        Meridian.configure(RuntimeEnvironment.getApplication());
        Meridian.getShared().setTagsBaseUri(Uri.parse(server.getBaseUrl()));
    }

    @After
    public void tearDown() {
        Sku.getShared().setShowTags(false);
        if (stream != null) {
            stream.stopUpdatingTags();
        }
        server.stop();
    }

    private TagStream start(String token) {
        Meridian.getShared().setEditorToken(token);
        stream = new TagStream.Builder().setMapKey(EditorKey.forMap("map-1", "sample")).setListener(new TagStream.Listener() {
            @Override
            public void onTagsUpdated(List<TagBeacon> tags) {
                updated.addAll(tags);
            }

            @Override
            public void onTagsRemoved(List<TagBeacon> tags) {
                removed.addAll(tags);
            }
        }).build();
        stream.startUpdatingTags();
        return stream;
    }

    @Test
    public void followsTheMapsTagsThroughUpdatesAndRemovals() throws Exception {
        Sku.getShared().setShowTags(true);
        start("tags-token");
        await(() -> updated.size() == 2);
        assertEquals("Forklift", updated.get(0).getName());
        assertEquals("map-1", updated.get(1).getMapId());

        server.moveTag("11:22:33:44:55:01", 420, 610);
        await(() -> updated.size() == 3);
        TagBeacon moved = updated.get(2);
        assertEquals(updated.get(0), moved);
        assertEquals(420f, moved.getLocation().getPoint().x, 0f);
        // An update may carry the new calculations alone.
        moved.updateFromJSON(new JSONObject("{mac: '11:22:33:44:55:01', calculations: {default: {location: {map_id: 'map-2', location_id: 'sample', x: 10, y: 20}}}}"));
        assertEquals("map-2", moved.getMapId());
        assertEquals(10f, moved.getLocation().getPoint().x, 0f);

        server.removeTag("11:22:33:44:55:02");
        await(() -> removed.size() == 1);
        assertEquals("11:22:33:44:55:02", removed.get(0).getMac());
    }

    @Test
    public void withoutTheTagsTierNothingConnects() throws Exception {
        start("tags-token");
        Thread.sleep(1000);
        assertEquals(0, server.getClientCount());
        assertTrue(updated.isEmpty());
    }

    @Test
    public void aWrongTokenGetsNoAssets() throws Exception {
        Sku.getShared().setShowTags(true);
        start("wrong-token");
        await(() -> server.getClientCount() == 1);
        Thread.sleep(1000);
        assertTrue(updated.isEmpty());
    }

    @Test
    public void tagMarkerShowsTheTagIconAndTitle() throws Exception {
        Sku.getShared().setShowTags(true);
        start("tags-token");
        await(() -> updated.size() == 2);
        Application app = RuntimeEnvironment.getApplication();
        TagMarker marker = new TagMarker(app, updated.get(0));
        Bitmap icon = BitmapFactory.decodeResource(app.getResources(), R.drawable.mr_ic_tag);
        assertTrue(icon.sameAs(marker.getBitmap()));
        assertEquals("Forklift", marker.getName());
        assertEquals(300f, marker.getX(), 0f);
    }
}
