/*
 * Sets up the SDK from the launching Intent's extras and shows a map screen with a Debug button
 * above it. Meridian must be configured before the server addresses and token are set on its
 * shared instance. The app key read here is used twice: as the map key's parent and as the extra
 * handed to the debug screen.
 */
package com.valrorio.meridian.example;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.debug.DebugActivity;
import com.valrorio.meridian.maps.MapFragment;

/**
 * An app's use of the SDK: it configures Meridian, shows the map of its location, and opens the
 * debug screens. The server addresses and the editor token come with the launching Intent.
 */
public class ExampleActivity extends FragmentActivity {

    /**
     * Extra names a launcher must fill; the runner passes every one of them.
     */
    public static final String API_BASE_EXTRA = "example.ApiBase";
    public static final String TAGS_BASE_EXTRA = "example.TagsBase";
    public static final String TOKEN_EXTRA = "example.Token";
    public static final String APP_ID_EXTRA = "example.AppId";
    public static final String MAP_ID_EXTRA = "example.MapId";

    /**
     * Kept in a field so the click listener can hand the same key to the debug screen.
     */
    private EditorKey appKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // configure must run before getShared, which throws IllegalStateException until it has; it
        // also replaces any earlier shared instance, so the setters below act on a fresh one.
        Meridian.configure(this);
        Meridian.getShared().setAPIBaseUri(Uri.parse(intent.getStringExtra(API_BASE_EXTRA)));
        Meridian.getShared().setTagsBaseUri(Uri.parse(intent.getStringExtra(TAGS_BASE_EXTRA)));
        Meridian.getShared().setEditorToken(intent.getStringExtra(TOKEN_EXTRA));
        appKey = new EditorKey(intent.getStringExtra(APP_ID_EXTRA));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button debug = new Button(this);
        debug.setText("Debug");
        debug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ExampleActivity.this, DebugActivity.class)
                        .putExtra(DebugActivity.EDITOR_KEY_EXTRA, appKey));
            }
        });
        FrameLayout mapContainer = new FrameLayout(this);
        // The fragment transaction below needs a container id, and a view built in code has none
        // until one is given.
        mapContainer.setId(View.generateViewId());
        root.addView(debug, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the map take all the height the wrap-content button leaves.
        root.addView(mapContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // On recreation the fragment manager restores the map fragment itself, so adding it again
        // would stack a second map.
        if (savedInstanceState == null) {
            MapFragment map = new MapFragment.Builder()
                    .setMapKey(EditorKey.forMap(intent.getStringExtra(MAP_ID_EXTRA), appKey)).build();
            // The "map" tag is how the runner finds this fragment.
            getSupportFragmentManager().beginTransaction().add(mapContainer.getId(), map, "map").commit();
        }
    }
}
