/*
 * Shows debug rows for one campaign. onStart takes the campaign id from the arguments, clears the
 * cached campaign and calls loadCampaign. The response parses the Campaign and picks its enter or
 * exit beacon addresses, and onComplete either rebuilds the list or shows an error dialog.
 * SectionsAdapter maps positions to rows: ten fixed rows, then three rows per beacon (header,
 * threshold, RSSI), then a Logs header and one row per log entry. While resumed, the fragment runs
 * a location manager and is registered on ReportBus, whose visible-beacon events refresh the RSSI
 * rows.
 */
package com.valrorio.meridian.internal.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.Campaign;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.report.ReportBus;
import com.valrorio.meridian.location.Beacon;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.log.CampaignLogAdapter;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.CampaignInfoRequest;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.RippleView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CampaignDetailsFragment extends Fragment implements MeridianLocationManager.LocationUpdateListener {

    /**
     * Argument key for the campaign id, read in onStart each time the fragment starts.
     */
    public static String CAMPAIGN_ID = "CampaignId";
    public static final String EDITOR_KEY = "EDITOR_KEY";
    
    private static final MeridianLogger LOG = MeridianLogger.forTag("CampaignDetailsFragment")
            .andFeature(MeridianLogger.Feature.CAMPAIGNS);

    /**
     * These are static, so every instance shares them. onStart nulls campaign before each load, so
     * the adapter shows no rows until a response arrives.
     */
    private static Campaign campaign = null;
    private static String campaignId = null;

    /**
     * Taken from the arguments in onCreateView; used for the info request, the location manager
     * and the reset action.
     */
    private EditorKey editorKey;

    SectionsAdapter adapter;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;

    private MeridianLocationManager locationManager;
    /**
     * Last list delivered by ReportBus; stays null until the first event, and RSSI rows then show
     * "0".
     */
    private List<Beacon> visibleBeacons;
    private ArrayList<String> beaconAddresses; // addresses of the campaign's enter or exit beacons, in order

    /**
     * Kept so that a new load can cancel a request that is still pending.
     */
    MeridianJSONRequest request;

    /**
     * Set only by the request's error listener and reset at the start of each load; both
     * onComplete and the adapter's row count branch on it.
     */
    private boolean loadFailed = false;

    /**
     * The error listener only records the failure; onComplete decides whether to rebuild the list
     * or show the error dialog.
     */
    private void loadCampaign() {
        // Cancel pending request, if any
        if (request != null) {
            request.cancel();
        }

        // Cleared so that a failure from an earlier load does not turn this load's completion into
        // an error dialog.
        loadFailed = false;

        request = (new CampaignInfoRequest.Builder())
                .setAppKey(editorKey)
                .setCampaignId(campaignId)
                .setListener(new MeridianRequest.PageListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        campaign = Campaign.fromJSON(json);

                        // The same onEnter flag picks the "ON ENTER" or "ON EXIT" label in
                        // getSectionTitle, so the addresses and their headers stay consistent.
                        if (campaign.getOnEnter()) {
                            beaconAddresses = campaign.getEnterBeacons();
                        } else {
                            beaconAddresses = campaign.getExitBeacons();
                        }
                    }
                    @Override
                    public void onComplete() {
                        if (!loadFailed) {
                            updateViews();
                        } else {
                            // The fragment may already be detached when the request finishes;
                            // building the dialog needs its activity and string resources.
                            if (isAdded()) {
                                new AlertDialog.Builder(CampaignDetailsFragment.this.getActivity())
                                        .setTitle(CampaignDetailsFragment.this.getString(R.string.mr_error_title))
                                        .setMessage(CampaignDetailsFragment.this.getString(R.string.mr_error_loading_campaign))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(R.string.mr_ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        // With campaign still null and loadFailed set, the
                                                        // rebuilt adapter reports one row, the reset row
                                                        // showing the load error text.
                                                        updateViews();
                                                    }
                                                }).show();
                            }
                        }

                        // The screen view is recorded after every completion, successful or not.
                        MeridianAnalytics.screen("campaignDetails");
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        loadFailed = true;
                        LOG.e("Error retrieving the campaign", t);
                    }
                })
                .build();
        request.sendRequest();
    }

    /**
     * A fresh adapter is installed so row count and types are recomputed from the current
     * campaign, beaconAddresses and logs. The title is then sent to the host, which must implement
     * OnCampaignSelectedListener or the cast throws ClassCastException.
     */
    private void updateViews() {
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DetailsAdapter();
        recyclerView.setAdapter(adapter);
        if (isAdded()) {
            if (campaign != null) {
                ((CampaignListFragment.OnCampaignSelectedListener) getActivity()).onTitleChanged(campaign.getTitle());
            } else if (loadFailed) {
                ((CampaignListFragment.OnCampaignSelectedListener) getActivity()).onTitleChanged(getString(R.string.mr_error_title));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The fragment reuses the debug list layout; its RecyclerView holds all detail rows.
        View root = inflater.inflate(R.layout.mr_debug_list_fragment, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.mr_clf_sections);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Installed before any load finishes; loadCampaign later replaces it through updateViews.
        adapter = new DetailsAdapter();
        recyclerView.setAdapter(adapter);

        editorKey = (EditorKey) getArguments().getSerializable(EDITOR_KEY);
        // The fragment is its own location listener; listening starts in onResume and stops in
        // onPause.
        locationManager = new MeridianLocationManager(getContext(), editorKey, this);

        return root;
    }

    /**
     * These location callbacks do nothing; RSSI rows get beacon data from ReportBus events
     * instead.
     */
    @Override
    public void onEnableBluetoothRequest() {

    }

    @Override
    public void onEnableGPSRequest() {

    }

    @Override
    public void onEnableWiFiRequest() {

    }

    @Override
    public void onLocationError(Throwable throwable) {

    }

    @Override
    public void onLocationUpdate(MeridianLocation meridianLocation) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates and bus events together, so neither reaches a fragment that is
        // not in the foreground.
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
        }
        ReportBus.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetched on every resume. Once a campaign is loaded, getItemCount and the log rows read
        // this list.
        logs = CampaignLogAdapter.getShared().getLogsForCampaign(campaignId);

        if (locationManager != null) {
            locationManager.startListeningForLocation();
        }
        // Registration is what delivers ReportBus events to the @Subscribe method below; it is
        // undone in onPause.
        ReportBus.getInstance().register(this);
    }

    private List<String> logs;

    @Override
    public void onStart() {
        super.onStart();
        // Runs at every start, so returning to the fragment reloads the campaign from scratch.
        campaignId = getArguments().getString(CAMPAIGN_ID);
        campaign = null;
        loadCampaign();
    }

    // refreshes the RSSI rows whenever new visible beacon data is reported
    @Subscribe
    public void onVisibleBeaconDataUpdate(ReportBus.VisibleBeaconsResult event) {
        // Rebinding all rows lets each RSSI row search the new list for its beacon address.
        visibleBeacons = event.beacons;
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds rows by view type: header rows get a section title, the rest fill a name and a value
     * from the loaded campaign.
     */
    private class DetailsAdapter extends SectionsAdapter {

        Context context;

        private DetailsAdapter() {
            super();
        }

        public SectionsAdapter.SectionViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {

            context = parent.getContext();

            SectionsAdapter.SectionViewHolder holder;
            // Every non-header type shares the detail item layout, whose root is a RippleView.
            if (viewType == VIEW_TYPE_HEADER) {
                holder = new HeaderViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.mr_list_section_header, parent, false));
            } else {
                RippleView v = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.mr_debug_list_item_fragment,
                        parent, false);
                holder = new DetailViewHolder(v);
            }
            return holder;
        }

        /**
         * Binds the row at the given position: headers get their section title,
         * detail rows their label and value.
         */
        public void bindSection(SectionsAdapter.SectionViewHolder holder, int position) {
            // The base bind only makes the separator of header rows visible.
            super.onBindViewHolder(holder, position);
            if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                ((HeaderViewHolder) holder).titleView.setText(getSectionTitle(position));
            } else if (getItemViewType(position) == VIEW_TYPE_RESET) {
                // Position 0 is always the reset row. After a failed load it is the only row, so
                // it shows the error text instead of the action.
                final DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                if (!loadFailed) {
                    detailViewHolder.nameView.setText("Clear Campaign Timeout");
                    detailViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Monitoring stops before the reset request, and both callbacks
                            // restart it, so monitoring resumes whether the reset succeeds or
                            // fails.
                            CampaignsService.stopMonitoring(v.getContext(), true);

                            CampaignsService.resetCampaign(v.getContext(), editorKey, campaignId, new MeridianRequest.Listener<Void>() {
                                @Override
                                public void onResponse(Void result) {
                                    Toast.makeText(v.getContext(), "Timeouts Cleared!", Toast.LENGTH_SHORT).show();

                                    CampaignsService.startMonitoring(v.getContext(), editorKey);
                                }
                            },
                            new MeridianRequest.ErrorListener() {
                                @Override
                                public void onError(Throwable t) {
                                    Toast.makeText(v.getContext(), "Failed to Reset!", Toast.LENGTH_SHORT).show();

                                    CampaignsService.startMonitoring(v.getContext(), editorKey);
                                }
                            });
                        }
                    });
                } else {
                    detailViewHolder.nameView.setText(getString(R.string.mr_error_loading_campaign));
                }
            } else if (getItemViewType(position) == VIEW_TYPE_TITLE) {
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText("Title");
                detailViewHolder.detailView.setText(campaign.getTitle());
            } else if (getItemViewType(position) == VIEW_TYPE_ID) {
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText("ID");
                detailViewHolder.detailView.setText(campaign.getKey().getId());
            } else if (getItemViewType(position) == VIEW_TYPE_ACTION) {
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText("Action");
                // A non-empty target URL makes the action a link; otherwise it is a message. The
                // action detail row below applies the same test.
                if (campaign.getTargetUrl() != null && campaign.getTargetUrl().length() > 0) {
                    detailViewHolder.detailView.setText("Link");
                } else {
                    detailViewHolder.detailView.setText("Message");
                }
            } else if (getItemViewType(position) == VIEW_TYPE_ACTION_DETAIL) {
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                if (campaign.getTargetUrl() != null && campaign.getTargetUrl().length() > 0) {
                    detailViewHolder.nameView.setText("Target");
                    detailViewHolder.detailView.setText(campaign.getTargetUrl());
                } else {
                    detailViewHolder.nameView.setText("Message");
                    detailViewHolder.detailView.setText(campaign.getMessage());
                }
            } else if (getItemViewType(position) == VIEW_TYPE_TYPE) {
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText("Type");
                if (campaign.getType().equalsIgnoreCase("active")) {
                    detailViewHolder.detailView.setText("Active");
                } else {
                    detailViewHolder.detailView.setText("Passive");
                }
            } else if (getItemViewType(position) == VIEW_TYPE_ACTIVE) {
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText("Status");
                if (campaign.isActive()) {
                    detailViewHolder.detailView.setText("Active");
                } else {
                    detailViewHolder.detailView.setText("Inactive");
                    // Inactive campaigns get a translucent orange-red background (alpha 50 of
                    // 255).
                    detailViewHolder.itemView.setBackgroundColor(Color.argb(50, 253, 78, 30));
                }
            } else if (getItemViewType(position) == VIEW_TYPE_SCHEDULE) {
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText("Schedule");
                if (campaign.isAlwaysBroadcast()) {
                    detailViewHolder.detailView.setText("Always");
                } else {
                    detailViewHolder.detailView.setText(campaign.getRuleString());
                }
            } else if (getItemViewType(position) == VIEW_TYPE_SEEN) {
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText("Last Triggered");
                // Always shows "-"; no trigger time is looked up.
                detailViewHolder.detailView.setText("-");
            } else if (getItemViewType(position) == VIEW_TYPE_THRESHOLD) {
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText("Threshold");
                // Beacon rows start at FIXED_ROW_COUNT, three per beacon. For position 14: (14 -
                // 10) / 3 = 1 gives the second address, and (14 - 10) % 3 = 1 made it a threshold
                // row.
                String address = beaconAddresses.get((position - FIXED_ROW_COUNT) / 3);
                // Passive campaigns show a fixed -100. Active ones show the per-address threshold
                // from the campaign, or "-" when the map is null or lacks the address.
                if (campaign.getType().equalsIgnoreCase("passive")) {
                    detailViewHolder.detailView.setText("-100");
                } else {
                    Map<String, Integer> thresholds =  campaign.getRSSIThreshold();
                    if (thresholds != null && thresholds.containsKey(address)) {
                        String threshold = "" + thresholds.get(address);
                        detailViewHolder.detailView.setText(threshold);
                    } else {
                        detailViewHolder.detailView.setText("-");
                    }
                }
            } else if (getItemViewType(position) == VIEW_TYPE_RSSI) {
                String address = beaconAddresses.get((position - FIXED_ROW_COUNT) / 3);
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText("RSSI");
                // Returns as soon as a visible beacon's address matches; "0" means no match or no
                // beacon data yet.
                if (visibleBeacons != null) {
                    for (Beacon beacon : visibleBeacons) {
                        if (beacon.getAddress().equals(address)) {
                            String rssi = beacon.getRssi() + "";
                            detailViewHolder.detailView.setText(rssi);
                            return;
                        }
                    }
                }
                detailViewHolder.detailView.setText("0");
            } else if (getItemViewType(position) == VIEW_TYPE_LOG) {
                // The log index skips the fixed rows, the beacon rows and the Logs header. With 2
                // beacons, the header sits at 16, and position 17 gives 17 - 10 - 6 - 1 = 0, the
                // first entry.
                int index = (position - FIXED_ROW_COUNT) - (beaconAddresses.size() * 3) - 1;
                String logEntry = logs.get(index);
                DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                detailViewHolder.nameView.setText(logEntry);
                detailViewHolder.detailView.setVisibility(View.GONE);
            } else {
                // Reached only for a view type with no branch above.
                LOG.e("Unhandled details type %d", getItemViewType(position));
            }
        }

        /**
         * RecyclerView's bind and create entry points delegate to the section methods.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSection((SectionsAdapter.SectionViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSectionViewHolder(parent, viewType);
        }

        // Provide a reference to the views for each data item
        private class DetailViewHolder extends SectionsAdapter.SectionViewHolder {
            TextView nameView;
            TextView detailView;
            RippleView itemView;

            DetailViewHolder(RippleView v) {
                super(v);
                itemView = v;
                nameView = (TextView)v.findViewById(R.id.mr_cl_section_name);
                // Resources come from the enclosing fragment, so holders must be created while it
                // is attached.
                nameView.setTextColor(getResources().getColor(R.color.mr_color_secondary));

                detailView = (TextView)v.findViewById(R.id.mr_cl_section_detail);
                detailView.setTextColor(getResources().getColor(R.color.mr_color_secondary));
            }
        }
    }



    /**
     * Defines the row layout by position. getItemCount, getItemViewType and getSectionTitle must
     * agree on it: fixed rows 0–9, three rows per beacon address, then a Logs header followed by
     * the log entries.
     */
    private abstract class SectionsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        public class HeaderViewHolder extends SectionViewHolder {
            TextView titleView;
            View separatorView;

            HeaderViewHolder(View v) {
                super(v);
                titleView = (TextView)v.findViewById(R.id.mr_section_header);
                titleView.setTextColor(getResources().getColor(R.color.mr_color_primary));
                separatorView = v.findViewById(R.id.mr_section_separator);
            }
        }

        private class SectionViewHolder extends RecyclerView.ViewHolder {
            SectionViewHolder(View v) {
                super(v);
            }
        }

        /**
         * View type ids only need to be distinct; their values do not follow row order (the type
         * row at position 4 uses 10).
         */
        public final static int VIEW_TYPE_HEADER = 0;

        public final static int VIEW_TYPE_RESET = 2;
        public final static int VIEW_TYPE_TITLE = 3;
        public final static int VIEW_TYPE_ID = 4;
        public final static int VIEW_TYPE_TYPE = 10;
        public final static int VIEW_TYPE_ACTION = 5;
        public final static int VIEW_TYPE_ACTION_DETAIL = 6;
        public final static int VIEW_TYPE_ACTIVE = 7;
        public final static int VIEW_TYPE_SCHEDULE = 8;
        public final static int VIEW_TYPE_SEEN = 9;

        public final static int VIEW_TYPE_THRESHOLD = 11;
        public final static int VIEW_TYPE_RSSI = 12;

        /**
         * Positions 0–9 are reset, Info header, title, id, type, action, action detail, Broadcast
         * header, status and schedule.
         */
        public final static int FIXED_ROW_COUNT = 10;
        public final static int VIEW_TYPE_LOG = 13;

        /**
         * Positions 1 and 7 have fixed titles. Later headers are named "<address> ON ENTER" (or ON
         * EXIT) inside the beacon block, and "Logs" after it. With one beacon, position 13 gives
         * index 3, and 3 / 3 = 1 is not less than 1, so the title is "Logs".
         */
        public String getSectionTitle(int position) {
            String section = "";
            if (position == 1) {
                section = "Info";
            } else if (position == 7) {
                section = "Broadcast";
            } else {
                int index = position - FIXED_ROW_COUNT;
                String broadcast = campaign.getOnEnter() ? "ON ENTER" : "ON EXIT";
                if ((index / 3) < beaconAddresses.size()) { // beacon title
                    String beacon = beaconAddresses.get(index / 3);
                    section = beacon + " " + broadcast;
                } else { // title "Logs"
                    section = "Logs";
                }
            }
            return section;
        }

        @Override
        public int getItemCount() {
            // Before a response arrives there are no rows; after a failure there is one, the reset
            // row showing the error.
            if (campaign == null) {
                if (loadFailed) {
                    return 1;
                }
                return 0;
            }
            int beacons = beaconAddresses.size() * 3;
            // The trailing 1 is the Logs header. For example, 2 beacons and 3 log entries give 10
            // + 6 + 3 + 1 = 20 rows.
            return FIXED_ROW_COUNT + beacons + logs.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Starts at 0, which equals VIEW_TYPE_HEADER.
            int viewType = 0;
            switch (position) {
                case 0: {
                    viewType = VIEW_TYPE_RESET;
                    break;
                }
                case 1:
                case 7: {
                    viewType = VIEW_TYPE_HEADER;
                    break;
                }
                case 2: {
                    viewType = VIEW_TYPE_TITLE;
                    break;
                }
                case 3: {
                    viewType = VIEW_TYPE_ID;
                    break;
                }
                case 4: {
                    viewType = VIEW_TYPE_TYPE;
                    break;
                }
                case 5: {
                    viewType = VIEW_TYPE_ACTION;
                    break;
                }
                case 6: {
                    viewType = VIEW_TYPE_ACTION_DETAIL;
                    break;
                }
                case 8: {
                    viewType = VIEW_TYPE_ACTIVE;
                    break;
                }
                case 9: {
                    viewType = VIEW_TYPE_SCHEDULE;
                    break;
                }
                default: {
                    int index = position - FIXED_ROW_COUNT;
                    // Within the beacon block, index % 3 cycles through header, threshold and RSSI
                    // for each address.
                    if ((index) < (beaconAddresses.size() * 3)) { // beacons
                        switch (index % 3) {
                            case 0: {
                                viewType = VIEW_TYPE_HEADER;
                                break;
                            }
                            case 1: {
                                viewType = VIEW_TYPE_THRESHOLD;
                                break;
                            }
                            case 2: {
                                viewType = VIEW_TYPE_RSSI;
                                break;
                            }
                        }
                    } else if ((index - (beaconAddresses.size() * 3)) == 0) { // Title "Logs"
                        viewType = VIEW_TYPE_HEADER;
                    } else {
                        viewType = VIEW_TYPE_LOG;
                    }
                    break;
                }
            }
            return viewType;
        }

        /**
         * Subclasses call this through super so header separators are shown before the rest of
         * their binding.
         */
        @Override
        public void onBindViewHolder(T holder, int position) {
            // Set the separator visibility
            if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                ((HeaderViewHolder) holder).separatorView.setVisibility(View.VISIBLE);
            }
        }
    }


}
