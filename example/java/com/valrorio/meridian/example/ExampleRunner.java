/*
 * Drives the example app screen by screen under Robolectric and keeps a picture and a log line for
 * each step. The activity is only created first, so the map fragment can be fetched and given the
 * shared event listener before it starts. Each step waits for asynchronous work (markers, callout,
 * route, campaign lists) before reading texts or calling shoot. shoot composes each picture from
 * the window, the SVG's shapes, the renderer's markers and an optional route path, all placed
 * through the event listener's transform. The log is kept in memory and written in the finally
 * block, so it survives a failed step.
 */
package com.valrorio.meridian.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.debug.CampaignDebugActivity;
import com.valrorio.meridian.internal.debug.DebugActivity;
import com.valrorio.meridian.maprender.GLMapView;
import com.valrorio.meridian.maps.MapFragment;
import com.valrorio.meridian.maps.MapTestSupport;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.stubs.TagsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the example under Robolectric as the host: starts the server and tags stand-ins, does the
 * host's part (OpenGL ES 2, the location service's binder, Bluetooth scan results), launches
 * ExampleActivity, taps a placemark, asks for directions to it, opens the debug screens down to a
 * campaign's details, and writes a PNG of each screen and a log to target/example/. The renderer
 * stand-in draws nothing, so each map picture gets the map's shapes, the markers the renderer
 * holds and the route painted in, where the renderer would draw them.
 * Run: mvn -B test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ExampleRunner extends MapTestSupport {

    /**
     * Relative to the working directory, as is the SVG folder read in drawSvg.
     */
    private final File out = new File("target/example");
    private final List<String> log = new ArrayList<>();

    private void log(String line) {
        log.add(line);
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        // Made first so shoot and the final log write have a folder to write into.
        out.mkdirs();
        // Made with the same token the activity is given as its editor token.
        TagsServer tags = new TagsServer("example-token");
        // The finally block stops the tags server and writes the log even when a step throws.
        try {
            reportOpenGles2();
            hostLocationService(true, "AA:BB:CC:DD:EE:01", -58, "AA:BB:CC:DD:EE:02", -77);
            Intent intent = new Intent(app, ExampleActivity.class)
                    .putExtra(ExampleActivity.API_BASE_EXTRA, server.getBaseUrl())
                    .putExtra(ExampleActivity.TAGS_BASE_EXTRA, tags.getBaseUrl())
                    .putExtra(ExampleActivity.TOKEN_EXTRA, "example-token")
                    .putExtra(ExampleActivity.APP_ID_EXTRA, server.getAppId())
                    .putExtra(ExampleActivity.MAP_ID_EXTRA, "map-1");
            // Only create() here; start, resume and visible come after the listener is attached.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).create();
            ExampleActivity activity = controller.get();
            // commit() in onCreate is asynchronous, so findFragmentByTag would return null until
            // the pending transaction is run.
            activity.getSupportFragmentManager().executePendingTransactions();
            MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
            // Attached before start so events from the first display are recorded; shoot later
            // reads the transform they leave.
            map.setMapEventListener(events);
            controller.start().resume().visible();
            GLMapView gl = glView(map);
            // The marker list read below, both for the cafe and for the picture, is only complete
            // once the renderer holds all four.
            await(() -> gl.getMarkers().size() == 4);
            log("Map map-1 loaded; markers on the renderer: " + markerNames(map));
            log("Level picker shown: " + (levelPicker(map) != null));
            shoot(activity.getWindow().getDecorView(), gl, null, "1-map.png");

            // Keeps the last marker named Corner Cafe; if none has that name, cafe stays null and
            // the run stops at the tap.
            Marker cafe = null;
            for (Marker marker : gl.getMarkers()) {
                cafe = "Corner Cafe".equals(marker.getName()) ? marker : cafe;
            }
            // Taps at the marker's map coordinates, where the callout is expected to open for it.
            tapMapPoint(map, cafe.getX(), cafe.getY());
            View callout = map.getMapView().findViewById(R.id.mr_callout);
            await(() -> callout.getVisibility() == View.VISIBLE);
            log("Tapped Corner Cafe; callout shows " + texts(callout));
            shoot(activity.getWindow().getDecorView(), gl, null, "2-callout.png");

            // The callout button asks for directions; the route arrives later, hence the wait.
            callout.findViewById(R.id.mr_callout_button).performClick();
            await(() -> map.getMapView().getRoute() != null);
            // idleFor advances the main looper's clock by a second and runs the work posted or
            // delayed within it, so the directions views are settled before their texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Route route = map.getMapView().getRoute();
            log("Directions to Corner Cafe: " + route.getSteps().size() + " step(s), "
                    + texts(map.getMapView().findViewById(R.id.mr_view_pager)));
            // The route's points for the map of its first step become the path shoot draws over
            // the map.
            shoot(activity.getWindow().getDecorView(), gl, route.getPointsFor(route.getSteps().get(0).getMapKey()), "3-directions.png");

            ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
            // The click just before is on the Debug button, the first child of the activity's root
            // layout; Robolectric records the Intent it starts, and setup() takes the debug
            // activity through create, start, resume and visible.
            DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            RecyclerView debugRows = (RecyclerView) debug.findViewById(R.id.mr_clf_sections);
            log("Debug screen: " + texts(debugRows));
            shoot(debug.getWindow().getDecorView(), null, null, "4-debug.png");

            row(debugRows, "Campaign Diagnostics").performClick();
            // The diagnostics row starts its own activity, fetched the same way from the debug
            // screen's started Intent.
            CampaignDebugActivity campaigns = Robolectric.buildActivity(CampaignDebugActivity.class, shadowOf(debug).getNextStartedActivity()).setup().get();
            // Campaigns load asynchronously, so the list is read only once the expected campaign
            // shows.
            await(() -> texts(list(campaigns)).contains("Welcome Offer"));
            log("Campaign diagnostics: " + texts(list(campaigns)));
            shoot(campaigns.getWindow().getDecorView(), null, null, "5-campaigns.png");

            row(list(campaigns), "Welcome Offer").performClick();
            // The details replace the list in the same RecyclerView, so the wait is for a row only
            // the details screen has.
            await(() -> texts(list(campaigns)).contains("Clear Campaign Timeout"));
            log("Campaign details: " + texts(list(campaigns)));
            shoot(campaigns.getWindow().getDecorView(), null, null, "6-campaign-details.png");
        } finally {
            tags.stop();
            // One log entry per line in UTF-8; runs whether or not the steps succeeded.
            try (PrintWriter writer = new PrintWriter(new File(out, "example.log"), "UTF-8")) {
                for (String line : log) {
                    writer.println(line);
                }
            }
        }
    }

    private static RecyclerView list(CampaignDebugActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.mr_clf_sections);
    }

    /**
     * Draws the window into a PNG; over the GL view, what the renderer would draw.
     */
    private void shoot(View root, GLMapView gl, float[] path, String name) throws Exception {
        // Runs pending main-thread work so the views show their latest state before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        // Listing texts laid views out alone; they are laid out in the window again.
        forceLayout(root);
        // Measures at the window's current size exactly, so texts that were laid out alone go back
        // to window widths.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // Same size as the window, so window coordinates and bitmap pixels line up.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Areas no view paints come out white rather than transparent.
        canvas.drawColor(Color.WHITE);
        // Only map screens pass the GL view; the others are drawn as the window alone.
        if (gl != null) {
            int[] at = new int[2];
            // Translating to the GL view's window offset and clipping to its size keeps the shapes
            // and route inside the map's area.
            gl.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            canvas.clipRect(0, 0, gl.getWidth(), gl.getHeight());
            // The transform turns map coordinates into view pixels, as for the markers below, so
            // the SVG's shapes and the path land where the map shows them.
            canvas.concat(events.transform);
            drawSvg(canvas, "map-1.svg");
            if (path != null) {
                Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
                line.setColor(Color.parseColor("#157DFB"));
                line.setStrokeWidth(12);
                // The path holds flat x,y pairs, and each segment joins one point to the next: 6
                // values give segments (0,1)→(2,3) and (2,3)→(4,5); a trailing odd value is
                // ignored and fewer than 4 values draw nothing.
                for (int i = 2; i + 1 < path.length; i += 2) {
                    canvas.drawLine(path[i - 2], path[i - 1], path[i], path[i + 1], line);
                }
            }
            // Drops the transform and clip so marker icons are not scaled by the map's zoom.
            canvas.restore();
            canvas.save();
            canvas.translate(at[0], at[1]);
            // Only each marker's centre goes through the transform; the icon keeps its own pixel
            // size and is not clipped to the map.
            for (Marker marker : gl.getMarkers()) {
                float[] point = {marker.getX(), marker.getY()};
                events.transform.mapPoints(point);
                Bitmap icon = marker.getBitmap();
                // Centres the icon on its point: a 48×48 icon at (100, 200) is drawn from (76,
                // 176).
                canvas.drawBitmap(icon, point[0] - icon.getWidth() / 2f, point[1] - icon.getHeight() / 2f, null);
            }
            canvas.restore();
            // The map's own views (picker, callout, directions) go on top.
            for (int i = 1; i < ((MapView) gl.getParent()).getChildCount(); i++) {
                View child = ((MapView) gl.getParent()).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    int[] childAt = new int[2];
                    child.getLocationInWindow(childAt);
                    canvas.save();
                    canvas.translate(childAt[0], childAt[1]);
                    // draw() paints at the canvas origin, hence the translation to the child's
                    // window position.
                    child.draw(canvas);
                    canvas.restore();
                }
            }
            canvas.save();
            // Clipped to the band above the GL view, so only the part above the map, such as the
            // Debug button, is painted from the window and the composed map stays uncovered.
            canvas.clipRect(0, 0, root.getWidth(), at[1]);
            root.draw(canvas);
            canvas.restore();
        } else {
            root.draw(canvas);
        }
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            // PNG is lossless and ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        log("Wrote target/example/" + name);
    }

    /**
     * Marks every view in the tree as needing layout, so the next measure and layout pass
     * recomputes all of them and not only those already marked.
     */
    private static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forceLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The filled rectangles of the sample's SVG.
     */
    private static void drawSvg(Canvas canvas, String name) throws Exception {
        // Read from the server data folder, relative to the working directory.
        String svg = new String(Files.readAllBytes(Paths.get("stubs/server/data", name)), StandardCharsets.UTF_8);
        // Matches only rect elements whose x, y, width, height, fill and stroke appear in this
        // order with integer sizes; any other element is skipped.
        Matcher rect = Pattern.compile("<rect x=\"(\\d+)\" y=\"(\\d+)\" width=\"(\\d+)\" height=\"(\\d+)\" fill=\"(#\\w+)\" stroke=\"(#\\w+)\"").matcher(svg);
        Paint fill = new Paint();
        Paint stroke = new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(4);
        while (rect.find()) {
            float x = Float.parseFloat(rect.group(1));
            float y = Float.parseFloat(rect.group(2));
            // Width and height become right and bottom edges: x 10 with width 30 gives right 40.
            float right = x + Float.parseFloat(rect.group(3));
            float bottom = y + Float.parseFloat(rect.group(4));
            fill.setColor(Color.parseColor(rect.group(5)));
            stroke.setColor(Color.parseColor(rect.group(6)));
            // Fill first, then the outline on top of it.
            canvas.drawRect(x, y, right, bottom, fill);
            canvas.drawRect(x, y, right, bottom, stroke);
        }
    }
}
