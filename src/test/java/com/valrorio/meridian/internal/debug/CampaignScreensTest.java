/*
 * Exercises the campaign debug screen and the campaign monitoring service under Robolectric,
 * against the server that TestSupport provides. The screen tests open CampaignDebugActivity with
 * an EditorKey extra, wait for rows in its RecyclerView, and drive it by clicking rows found by
 * their text. The monitoring tests start CampaignsService, post beacon sightings on the shared
 * ReportBus, and read the shared CampaignLogAdapter. That adapter keeps entries from earlier
 * tests, so each monitoring test counts from a size taken before it starts rather than from zero.
 */
package com.valrorio.meridian.internal.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.TestSupport;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.report.ReportBus;
import com.valrorio.meridian.location.Beacon;
import com.valrorio.meridian.log.CampaignLogAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampaignScreensTest extends TestSupport {

    /**
     * Hosts the location service before launch. setup() runs the activity from create through
     * resume, so its campaign load has already begun when the activity is returned. A null key
     * becomes a null extra, which the error-dialog test relies on.
     */
    private CampaignDebugActivity start(EditorKey appKey) {
        hostLocationService(true);
        Intent intent = new Intent(app, CampaignDebugActivity.class).putExtra(CampaignDebugActivity.EDITOR_KEY_EXTRA, appKey);
        return Robolectric.buildActivity(CampaignDebugActivity.class, intent).setup().get();
    }

    private static RecyclerView list(CampaignDebugActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.mr_clf_sections);
    }

    /**
     * The details replace the list inside the same RecyclerView, so the view returned after the
     * detail rows appear is the one that was clicked.
     */
    private RecyclerView openDetails(CampaignDebugActivity activity) {
        await(() -> texts(list(activity)).contains("Welcome Offer"));
        row(list(activity), "Welcome Offer").performClick();
        await(() -> texts(list(activity)).contains("Clear Campaign Timeout"));
        return list(activity);
    }

    @Test
    public void listsDeviceRowsAndCampaignsWithTheInactiveOneTinted() {
        CampaignDebugActivity activity = start(new EditorKey(server.getAppId()));
        await(() -> texts(list(activity)).contains("Visitor Survey"));
        List<String> texts = texts(list(activity));
        for (String row : new String[]{"Clear Campaign Timeouts", "Internet", "Bluetooth", "Location", "Notifications", "Welcome Offer"}) {
            assertTrue(row, texts.contains(row));
        }
        // Visitor Survey's background is a translucent colour with alpha 50 of 255, while Welcome
        // Offer's is plain white. Both casts assume the row backgrounds are ColorDrawables.
        assertEquals(Color.argb(50, 253, 78, 30), ((ColorDrawable) row(list(activity), "Visitor Survey").getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(list(activity), "Welcome Offer").getBackground()).getColor());
    }

    @Test
    public void detailsShowTheCampaignItsBeaconsAndLogs() {
        // Logged before the screen opens so the Logs section of the details has an entry under
        // campaign id welcome to show.
        CampaignLogAdapter.getShared().log("welcome", "Fired: Welcome Offer");
        CampaignDebugActivity activity = start(new EditorKey(server.getAppId()));
        List<String> texts = texts(openDetails(activity));
        // Joining with | turns a label row and the value row after it into one searchable piece,
        // so "Title|Welcome Offer" checks that the value directly follows its label. The two
        // thresholds, -70 and -75, come from two listed beacons.
        String joined = String.join("|", texts);
        for (String part : new String[]{"Title|Welcome Offer", "ID|welcome", "Message|Welcome! Show this for a free coffee.",
                "Type|Active", "Schedule|Mon-Fri 08:00-18:00", "Threshold|-70", "Threshold|-75", "Logs", "Fired: Welcome Offer"}) {
            assertTrue(part + " in " + joined, joined.contains(part));
        }
        assertTrue(joined, joined.contains("AA:BB:CC:DD:EE:01"));

        // A sighting posted on ReportBus updates the open details in place, so the beacon gains an
        // RSSI row of -62.
        sight(new Beacon("AA:BB:CC:DD:EE:01", -62));
        assertTrue(String.join("|", texts(list(activity))).contains("RSSI|-62"));
    }

    @Test
    public void clearingTheTimeoutToastsItsOutcome() {
        CampaignDebugActivity activity = start(new EditorKey(server.getAppId()));
        RecyclerView details = openDetails(activity);
        row(details, "Clear Campaign Timeout").performClick();
        await(() -> "Timeouts Cleared!".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, the second clear request fails, and the latest toast must
        // switch to the failure text.
        server.stop();
        row(details, "Clear Campaign Timeout").performClick();
        await(() -> "Failed to Reset!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aListLeftWhileLoadingAddsNothingToTheNextOne() throws Exception {
        // Another app's list first, so this app's campaigns are loaded afresh.
        start(new EditorKey("no-such-app"));
        EditorKey appKey = new EditorKey(server.getAppId());
        // An unfinished request holds the stand-in's only thread, so both loads below wait.
        Socket hold = new Socket("127.0.0.1", URI.create(server.getBaseUrl()).getPort());
        // The request line is sent without the blank line that ends HTTP headers, so the server
        // keeps waiting on this connection.
        hold.getOutputStream().write("GET /api/ HTTP/1.1\r\n".getBytes("UTF-8"));
        // Gives the server 200 ms to take up the held connection before the loads below are queued
        // behind it.
        Thread.sleep(200);
        Intent intent = new Intent(app, CampaignDebugActivity.class).putExtra(CampaignDebugActivity.EDITOR_KEY_EXTRA, appKey);
        // This screen runs its whole lifecycle down to destroy while its load is still blocked, so
        // its response can only arrive after it is gone.
        Robolectric.buildActivity(CampaignDebugActivity.class, intent).setup().pause().stop().destroy();
        // A second screen for the same app starts its own load; closing the held socket then lets
        // both blocked loads finish.
        CampaignDebugActivity reopened = start(appKey);
        hold.close();
        await(() -> texts(list(reopened)).contains("Welcome Offer"));
        // The pause and the main-looper idle let any late result from the destroyed screen be
        // delivered before counting.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // A third, fresh screen must list Welcome Offer exactly once, which fails if the destroyed
        // screen's result was added to the loaded campaigns.
        assertEquals(1, Collections.frequency(texts(list(start(appKey))), "Welcome Offer"));
    }

    @Test
    public void aServerErrorOrNoAppKeyShowsTheErrorDialog() {
        // The failed load leaves no campaigns cached, so the screen without a key loads too.
        for (EditorKey appKey : new EditorKey[]{new EditorKey("no-such-app"), null}) {
            // Cleared on each pass so the await sees only the dialog from this pass's screen.
            ShadowAlertDialog.reset();
            CampaignDebugActivity activity = start(appKey);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.mr_error_loading_campaigns), shadowOf(dialog).getMessage().toString());
        }
    }

    private ServiceController<CampaignsService> monitor;

    private void startMonitoring() {
        hostLocationService(true);
        // Stops any monitoring left from before. startMonitoring only queues a service intent,
        // which the shadow application records instead of running, so the test builds the service
        // from that intent itself.
        CampaignsService.stopMonitoring(app, true);
        CampaignsService.startMonitoring(app, new EditorKey(server.getAppId()));
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // Creates the service and delivers the start command with flags 0 and start id 1.
        monitor = Robolectric.buildService(CampaignsService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void stopMonitoring() {
        if (monitor != null) {
            monitor.destroy();
        }
    }

    private static List<String> logs(String campaignId) {
        return CampaignLogAdapter.getShared().getLogsForCampaign(campaignId);
    }

    /**
     * Called with no beacons, it posts an empty list, which the monitoring tests use as a scan in
     * which every beacon was absent.
     */
    private static void sight(Beacon... beacons) {
        ReportBus.getInstance().post(new ReportBus.VisibleBeaconsResult(Arrays.asList(beacons)));
    }

    @Test
    public void monitoringFiresACampaignOnceWithinItsTimeout() {
        int before = logs("welcome").size();
        startMonitoring();

        Beacon near = new Beacon("AA:BB:CC:DD:EE:01", -60);
        // The sighting is re-posted on each poll because the service may not yet be listening on
        // the bus when the first one goes out.
        await(() -> {
            sight(near);
            return logs("welcome").size() > before;
        });
        // An empty scan and then the same beacon again make a second visit, which must be logged
        // as refused within the campaign's timeout.
        sight();
        sight(near);
        await(() -> logs("welcome").size() == before + 2);

        assertEquals(List.of("Fired: Welcome Offer", "Not fired: within the campaign's timeout"), logs("welcome").subList(before, before + 2));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first firing posts a notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The survey campaign logs nothing from these sightings.
        assertTrue(logs("survey").isEmpty());
    }

    @Test
    public void aBeaconCountsFromTheThresholdTheDetailsShowForExitsToo() throws Exception {
        int before = logs("farewell").size();
        startMonitoring();
        int welcomed = logs("welcome").size();
        // Waiting for Welcome Offer to fire shows the service is receiving sightings before the
        // exit beacon is posted.
        await(() -> {
            sight(new Beacon("AA:BB:CC:DD:EE:01", -60));
            return logs("welcome").size() > welcomed;
        });
        // Farewell is passive, so its exit beacon counts from -100 rather than its own -90.
        sight(new Beacon("AA:BB:CC:DD:EE:03", -105));
        // With -100 as the line, the -105 sighting counts as absent and the -95 one as present, so
        // only the empty scan after -95 is an exit.
        sight();
        sight(new Beacon("AA:BB:CC:DD:EE:03", -95));
        sight();
        await(() -> logs("farewell").size() > before);
        // The pause and idle give a second firing time to show up, so the exact-list check catches
        // a duplicate.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Fired: Farewell"), logs("farewell").subList(before, logs("farewell").size()));
    }

    @Test
    public void anExitCampaignFiresWhenItsBeaconFallsSilent() {
        int before = logs("farewell").size();
        startMonitoring();
        await(() -> {
            // Each pass sees the exit beacon once and then advances the main looper through 11
            // seconds of silence, after which Farewell must have fired.
            scan("AA:BB:CC:DD:EE:03", -80);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            return logs("farewell").subList(before, logs("farewell").size()).contains("Fired: Farewell");
        });
    }
}
