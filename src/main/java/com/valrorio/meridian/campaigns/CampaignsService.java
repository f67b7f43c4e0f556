/*
 * Runs as a started service, keyed by an app, that keeps the location manager listening and
 * subscribes to the report bus for visible-beacon results. On each result it checks every loaded
 * campaign's trigger against this scan and the one before, and it asks the server about a campaign
 * only when its trigger switches from not holding to holding. Which campaigns currently hold is
 * kept in a static set shared by every instance and guarded by its own lock, so stopping and
 * restarting the service does not re-fire them unless the set is cleared. The static reset helpers
 * use the same POST request type as the fire check.
 */
package com.valrorio.meridian.campaigns;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.squareup.otto.Subscribe;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.report.ReportBus;
import com.valrorio.meridian.location.Beacon;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.log.CampaignLogAdapter;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.CampaignInfoRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches the beacons in sight for an app's active campaigns. When an enter campaign's beacon is
 * heard at or above its RSSI threshold, or an exit campaign's beacon no longer is, the server is
 * asked whether the campaign may fire (it keeps each campaign's timeout) and, if so, the
 * campaign's notification is shown and logged.
 */
public class CampaignsService extends Service {
    private static final MeridianLogger logger = MeridianLogger.forTag("CampaignsService")
            .andFeature(MeridianLogger.Feature.CAMPAIGNS);

    /**
     * The app key travels as a Serializable extra under this name.
     */
    private static final String APP_KEY_EXTRA = "meridian.AppKey";
    /**
     * Used for the notification channel on Android 8.0 (API 26) and later.
     */
    private static final String CHANNEL_ID = "meridian_campaigns";
    /**
     * Threshold for a beacon the campaign gives none for, and for every beacon of a passive campaign.
     */
    private static final int DEFAULT_RSSI_THRESHOLD = -100;

    /**
     * Campaign ids whose trigger currently holds; kept across restarts of monitoring so a campaign
     * fires on a change, not on every start.
     */
    private static final Set<String> triggered = new HashSet<>();

    /**
     * Null until a start Intent carries a key; changing it reloads the campaigns.
     */
    private EditorKey appKey;
    /**
     * Holds only the active campaigns of the latest load.
     */
    private final List<Campaign> campaigns = new ArrayList<>();
    /**
     * The previous scan's upper-cased addresses to RSSI; exit campaigns compare against it to see
     * a beacon drop out.
     */
    private Map<String, Integer> lastInSight = new HashMap<>();
    private MeridianLocationManager locationManager;
    private CampaignInfoRequest campaignsRequest;
    /**
     * Ensures this instance registers on the report bus once, however many start commands arrive.
     */
    private boolean registered = false;

    /**
     * A POST to a campaign address; the answer's "fire" flag, or true for a reset.
     */
    private static class CampaignCall extends MeridianRequest<Boolean> {
        private final String path;

        CampaignCall(String path, Listener<Boolean> listener, ErrorListener errorListener) {
            super(listener, errorListener);
            this.path = path;
        }

        @Override
        protected void execute() throws Exception {
            // The response body is decoded as UTF-8 and must be a JSON object.
            JSONObject json = new JSONObject(new String(fetch(apiUrl(path), "POST"), "UTF-8"));
            // A missing "fire" flag reads as true, which is how reset responses count as success.
            deliver(json.optBoolean("fire", true));
        }
    }

    public static void startMonitoring(Context context, EditorKey appKey) {
        context.startService(new Intent(context, CampaignsService.class).putExtra(APP_KEY_EXTRA, appKey));
    }

    /**
     * Stops monitoring; with forgetTriggers, campaigns whose beacons are still near fire again
     * when monitoring restarts.
     */
    public static void stopMonitoring(Context context, boolean forgetTriggers) {
        // Cleared under the same lock onVisibleBeacons uses, so a scan in progress never sees a
        // half-cleared set.
        if (forgetTriggers) {
            synchronized (triggered) {
                triggered.clear();
            }
        }
        context.stopService(new Intent(context, CampaignsService.class));
    }

    public static void resetAllCampaigns(Context context, EditorKey appKey, MeridianRequest.Listener<Void> listener, MeridianRequest.ErrorListener errorListener) {
        // Both resets go to the server; neither touches the local triggered set.
        reset("apps/" + appKey.getId() + "/campaigns/reset", listener, errorListener);
    }

    public static void resetCampaign(Context context, EditorKey appKey, String campaignId, MeridianRequest.Listener<Void> listener, MeridianRequest.ErrorListener errorListener) {
        reset("apps/" + appKey.getId() + "/campaigns/" + campaignId + "/reset", listener, errorListener);
    }

    /**
     * The caller's listener, which may be null, receives null; the server's flag is not passed on.
     */
    private static void reset(String path, final MeridianRequest.Listener<Void> listener, MeridianRequest.ErrorListener errorListener) {
        new CampaignCall(path, new MeridianRequest.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        }, errorListener).sendRequest();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the system killed the service may deliver a null Intent; the key is then
        // null and the current state is kept.
        EditorKey key = intent == null ? null : (EditorKey) intent.getSerializableExtra(APP_KEY_EXTRA);
        // A repeated start with the same key reloads nothing and keeps the current location
        // manager.
        if (key != null && !key.equals(appKey)) {
            appKey = key;
            loadCampaigns();
            // The old manager is stopped before it is replaced, so two do not listen at once.
            if (locationManager != null) {
                locationManager.stopListeningForLocation();
            }
            // Keeps the location service scanning while campaigns are monitored.
            locationManager = new MeridianLocationManager(this, key);
            locationManager.startListeningForLocation();
        }
        if (!registered) {
            ReportBus.getInstance().register(this);
            registered = true;
        }
        // START_STICKY asks the system to restart the service after killing it, with a null
        // Intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (registered) {
            ReportBus.getInstance().unregister(this);
            registered = false;
        }
        // Cancelling the pending load keeps its results from arriving after destroy.
        if (campaignsRequest != null) {
            campaignsRequest.cancel();
        }
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
        }
        super.onDestroy();
    }

    /**
     * Cancels any earlier load and empties the list at once, so until the new response arrives no
     * campaign can trigger.
     */
    private void loadCampaigns() {
        if (campaignsRequest != null) {
            campaignsRequest.cancel();
        }
        campaigns.clear();
        campaignsRequest = new CampaignInfoRequest.Builder().setAppKey(appKey)
                .setListener(new MeridianRequest.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject page) {
                        // Only this response's "results" array is read; a missing array adds
                        // nothing.
                        JSONArray results = page.optJSONArray("results");
                        for (int i = 0; results != null && i < results.length(); i++) {
                            Campaign campaign = Campaign.fromJSON(results.optJSONObject(i));
                            if (campaign.isActive()) {
                                campaigns.add(campaign);
                            }
                        }
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        logger.e("Error loading campaigns", error);
                    }
                }).build();
        campaignsRequest.sendRequest();
    }

    @Subscribe
    public void onVisibleBeacons(ReportBus.VisibleBeaconsResult result) {
        // Addresses are upper-cased here and in counts, so matching ignores case.
        Map<String, Integer> inSight = new HashMap<>();
        for (Beacon beacon : result.beacons) {
            inSight.put(beacon.getAddress().toUpperCase(), beacon.getRssi());
        }
        for (Campaign campaign : campaigns) {
            boolean holds = false;
            // An enter campaign holds while any of its enter beacons counts in this scan.
            if (campaign.getOnEnter()) {
                for (String address : campaign.getEnterBeacons()) {
                    if (counts(inSight, campaign, address)) {
                        holds = true;
                    }
                }
            } else {
                // An exit campaign holds only on the scan where a beacon that counted last time no
                // longer does; on the next scan without it, holds is false again.
                for (String address : campaign.getExitBeacons()) {
                    if (counts(lastInSight, campaign, address) && !counts(inSight, campaign, address)) {
                        holds = true;
                    }
                }
            }
            String id = campaign.getKey().getId();
            boolean fire;
            synchronized (triggered) {
                // add returns false for an id already present, so a campaign fires once per
                // transition: an enter beacon heard on three scans in a row fires on the first
                // only.
                fire = holds && triggered.add(id);
                if (!holds) {
                    // Once the trigger stops holding, the id is dropped, so the next time it holds
                    // it fires again.
                    triggered.remove(id);
                }
            }
            if (fire) {
                askToFire(campaign);
            }
        }
        // This scan becomes the one the next scan's exit checks compare with.
        lastInSight = inSight;
    }

    /**
     * Whether the beacon is heard at or above the campaign's threshold for it, the one the campaign
     * details screen shows.
     */
    private static boolean counts(Map<String, Integer> rssis, Campaign campaign, String address) {
        Integer rssi = rssis.get(address.toUpperCase());
        return rssi != null && rssi >= threshold(campaign, address);
    }

    /**
     * A passive campaign always uses -100, whatever thresholds it carries: heard at -75 it counts,
     * whereas an active campaign with a -70 threshold for that beacon does not.
     */
    private static int threshold(Campaign campaign, String address) {
        if (campaign.getType().equalsIgnoreCase("passive")) {
            return DEFAULT_RSSI_THRESHOLD;
        }
        // The address lookup ignores case; a beacon with no entry gets the default.
        for (Map.Entry<String, Integer> entry : campaign.getRSSIThreshold().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(address)) {
                return entry.getValue();
            }
        }
        return DEFAULT_RSSI_THRESHOLD;
    }

    private void askToFire(final Campaign campaign) {
        final String id = campaign.getKey().getId();
        new CampaignCall("apps/" + appKey.getId() + "/campaigns/" + id + "/fire", new MeridianRequest.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean fire) {
                if (fire) {
                    notify(campaign);
                    CampaignLogAdapter.getShared().log(id, "Fired: " + campaign.getTitle());
                } else {
                    CampaignLogAdapter.getShared().log(id, "Not fired: within the campaign's timeout");
                }
            }

            private void notify(Campaign campaign) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels exist only on API 26 and later; creating one that already exists does
                // not change its importance.
                if (Build.VERSION.SDK_INT >= 26) {
                    manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Campaigns", NotificationManager.IMPORTANCE_DEFAULT));
                }
                // With a URL the notification shows the URL instead of the message, and tapping it
                // opens the URL.
                boolean hasUrl = campaign.getTargetUrl() != null && campaign.getTargetUrl().length() > 0;
                Notification.Builder builder = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(CampaignsService.this, CHANNEL_ID) : new Notification.Builder(CampaignsService.this))
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(campaign.getTitle())
                        .setContentText(hasUrl ? campaign.getTargetUrl() : campaign.getMessage())
                        .setAutoCancel(true);
                if (hasUrl) {
                    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getTargetUrl()));
                    // The request code comes from the campaign id, so each campaign gets its own
                    // PendingIntent.
                    builder.setContentIntent(PendingIntent.getActivity(CampaignsService.this, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE));
                }
                // The notification id also comes from the campaign id, so a campaign that fires
                // again replaces its earlier notification.
                manager.notify(id.hashCode(), builder.build());
            }
        }, new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                // Logs the campaign id, not the error.
                logger.e("Error asking whether campaign %s may fire", id);
            }
        }).sendRequest();
    }
}
