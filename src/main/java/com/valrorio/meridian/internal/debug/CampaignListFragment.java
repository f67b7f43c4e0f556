/*
 * Shows a debug list with seven fixed rows followed by one row per campaign fetched for the
 * current editor key. The fixed rows are a button that clears campaign timeouts, a Device header,
 * internet, Bluetooth, location and notification status rows, and a Campaigns header. onCreateView
 * builds the list and reads the key and the notification flag from the fragment arguments.
 * onResume then either shows the campaigns already held in the static list or starts
 * loadCampaigns, which fills a fresh list and rebuilds the adapter on completion. The host
 * activity must implement OnCampaignSelectedListener, which receives title changes and the id of a
 * tapped campaign.
 */
package com.valrorio.meridian.internal.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.CampaignInfoRequest;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.RippleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignListFragment extends Fragment
{
    // constants
    private static final MeridianLogger logger = MeridianLogger.forTag("CampaignList").andFeature(MeridianLogger.Feature.CAMPAIGNS);
    /**
     * Argument key for the serialized EditorKey that selects which campaigns are loaded and reset.
     */
    public static final String EDITOR_KEY = "EDITOR_KEY";
    /**
     * Argument key for the boolean shown in the Notifications row; a missing value reads as false.
     */
    public static final String NOTIFICATIONS_ACTIVE = "NOTIFICATIONS_ACTIVE";

    /**
     * Static, so the key outlives one fragment instance; onCreateView compares the incoming key's
     * id against it to decide whether the cached campaigns still apply.
     */
    private static EditorKey editorKey;
    /**
     * Shared cache indexed by adapter position minus 7; it becomes null after a key change until
     * loadCampaigns replaces it, and stays empty until parsed campaigns are added.
     */
    private static List<Campaign> campaigns = new ArrayList<>();

    /**
     * Kept so that a later load can cancel the request still in flight.
     */
    MeridianJSONRequest campaignRequest;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    SectionsAdapter adapter;
    private boolean notificationsActive;
    /**
     * Written by the error listener and read in onComplete to choose between rebuilding the list
     * and showing an error dialog.
     */
    private boolean loadFailed;

    /**
     * Replaces the shared list before sending. The listener below adds only to the list made here,
     * so a still-running request of an earlier fragment instance cannot add into the new list.
     */
    private void loadCampaigns()
    {
        // Only one campaign request is tracked per fragment, so the earlier one is cancelled
        // before this field is overwritten.
        if ( campaignRequest != null ) {
            campaignRequest.cancel();
        }
        // Cleared here so that a failure from a previous load does not turn this load's completion
        // into an error dialog.
        loadFailed = false;
        final List<Campaign> loading = new ArrayList<>();
        // Publishing the empty list right away means getItemCount sees only the seven fixed rows
        // until parsed campaigns arrive.
        campaigns = loading;
        campaignRequest = new CampaignInfoRequest.Builder()
                .setAppKey(editorKey)
                .setListener(new MeridianRequest.PageListener<JSONObject>()
                {
                    // Appends each object in the response's results array to this load's list. A
                    // missing array adds nothing, and an entry that fails to parse is logged and
                    // skipped: a results array of three with a malformed second entry yields two
                    // campaigns.
                    public void parseCampaigns(JSONObject json)
                    {
                        JSONArray jsonArray = json.optJSONArray("results");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    loading.add(Campaign.fromJSON(jsonArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    logger.d("(Error parsing JSON) %s", e.toString());
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete()
                    {
                        // If onError has set loadFailed before completion, the dialog branch runs;
                        // otherwise the adapter is rebuilt so that it picks up the parsed
                        // campaigns.
                        if (!loadFailed) {
                            showCampaignList();
                        } else {
                            // The dialog needs the host activity, so it is shown only while the
                            // fragment is attached.
                            if (isAdded()) {
                                new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.mr_error_title))
                                    .setMessage(getString(R.string.mr_error_loading_campaigns))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(R.string.mr_ok, null).show();
                            }
                        }
                        // The screen is recorded for analytics after either outcome.
                        MeridianAnalytics.screen("campaignList");
                    }

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Every response delivered to this listener is appended to the same list,
                        // so several responses accumulate into one result.
                        parseCampaigns(response);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener()
                {
                    @Override
                    public void onError(Throwable error)
                    {
                        // Only records the failure; the user-facing dialog is raised later from
                        // onComplete.
                        loadFailed = true;
                        logger.e("Error retrieving the list of campaigns", error);
                    }
                })
                .build();
        campaignRequest.sendRequest();
    }

    /**
     * Sets a fresh adapter so that the RecyclerView re-reads the item count from whatever list the
     * static field now holds.
     */
    private void showCampaignList()
    {
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CampaignListAdapter();
        recyclerView.setAdapter(adapter);

    }

    //////////////////////////////////////////////
    /// Lifecycle
    //////////////////////////////////////////////
    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach(activity);
        // Failing here, at attach time, ensures that the later casts to OnCampaignSelectedListener
        // in onResume and onClickHandler succeed.
        if ( !( activity instanceof OnCampaignSelectedListener ) )
            throw new ClassCastException(activity.toString()
                    + " must implement OnCampaignSelectedListener");
    }

    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        final View rootView = inflater.inflate(R.layout.mr_debug_list_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.mr_clf_sections);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is attached before the arguments are read, so its first item count comes
        // from the campaigns list left by any earlier instance.
        adapter = new CampaignListAdapter();
        recyclerView.setAdapter(adapter);

        // getArguments must be non-null here; the fragment has to be created with an arguments
        // bundle.
        EditorKey newKey = (EditorKey)getArguments().getSerializable(EDITOR_KEY);
        // The cache is dropped only when both keys exist and their ids differ. On first creation
        // (no previous key) or with a missing new key, the cached campaigns are kept. Setting the
        // cache to null makes onResume reload.
        if ( editorKey != null && newKey != null && !editorKey.getId().equals(newKey.getId()) )
        {
            campaigns = null;
        }
        // Overwritten even with null, so a missing argument also clears the key that later loads
        // and resets use.
        editorKey = newKey;

        notificationsActive = getArguments().getBoolean(NOTIFICATIONS_ACTIVE, false);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((OnCampaignSelectedListener)getActivity()).onTitleChanged("Campaigns");

        // A null or empty cache triggers a load, so a key with no campaigns is requested again on
        // every resume; a non-empty cache is shown without a new request.
        if ( campaigns != null && campaigns.size() != 0 )
        {
            showCampaignList();
        }
        else
        {
            loadCampaigns();
        }
    }

    //////////////////////////////////////////////
    /// Inner Classes / Interfaces
    //////////////////////////////////////////////
    public interface OnCampaignSelectedListener
    {
        /**
         * Receives the id of the tapped campaign's key.
         */
        void onCampaignSelected(final String campaignId);
        /**
         * Called from onResume so the host can set its title.
         */
        void onTitleChanged(String title );
    }

    /**
     * Renders the rows in the order SectionsAdapter defines. View type 0 gets a header holder, and
     * every other type gets the ripple list-item holder.
     */
    public class CampaignListAdapter extends SectionsAdapter<SectionsAdapter.ViewHolder>
    {
        // members
        Context context;

        public CampaignListAdapter()
        {
            super();
        }

        @Override
        public SectionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Stored for the status rows bound later, which need a Context for system services;
            // RecyclerView creates a holder before binding it, so the field is set in time.
            context = parent.getContext();
            SectionsAdapter.ViewHolder viewHolder;
            if ( viewType == 0 )
            {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mr_list_section_header, parent, false);

                viewHolder = new HeaderViewHolder(view);
            }
            else
            {
                RippleView rippleView = (RippleView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mr_debug_list_item_fragment, parent, false);

                viewHolder = new ViewHolder(rippleView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SectionsAdapter.ViewHolder holder, final int position)
        {
            // Lets the base class show the separator on header rows before the text is filled in.
            super.onBindViewHolder(holder, position);
            // Each branch matches a view type from getItemViewType: position 0 is the timeout
            // button, 1 and 6 are headers, 2 to 5 are status rows and 7 onward are campaigns.
            if ( getItemViewType(position) == 0 ) {
                ((HeaderViewHolder)holder).titleTV.setText(getSectionTitleForPosition(position));
            }
            else if ( getItemViewType(position) == 2 )
            {
                // Clear Campaign Timeouts
                final ViewHolder finalHolder = (ViewHolder) holder;
                finalHolder.sectionNameTV.setText("Clear Campaign Timeouts");
                finalHolder.rippleView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        // Monitoring is stopped before the reset and started again in both
                        // callbacks, so even a failed reset leaves monitoring running with the
                        // same key.
                        CampaignsService.stopMonitoring(view.getContext(), true);
                        CampaignsService.resetAllCampaigns(view.getContext(), editorKey, new MeridianRequest.Listener<Void>()
                        {
                            public void handleReset(Void response){
                                Toast.makeText(view.getContext(), "Timeouts Cleared!", Toast.LENGTH_SHORT).show();
                                CampaignsService.startMonitoring(view.getContext(), editorKey);
                            }

                            @Override
                            public void onResponse(Void response)
                            {
                                handleReset(response);
                            }
                        }, new MeridianRequest.ErrorListener()
                        {
                            @Override
                            public void onError(Throwable error)
                            {
                                Toast.makeText(view.getContext(), "Failed to Reset!", Toast.LENGTH_SHORT).show();
                                CampaignsService.startMonitoring(view.getContext(), editorKey);
                            }
                        });
                    }
                });
            }
            else if ( getItemViewType(position) == 3 )
            {
                // Internet
                ViewHolder finalHolder = (ViewHolder) holder;
                finalHolder.sectionNameTV.setText("Internet");
                // Connectivity is read at bind time, so the row only updates when it is rebound.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if ( activeNetworkInfo != null && activeNetworkInfo.isConnected() )
                {
                    finalHolder.sectionDetailTV.setText("Connected");
                }
                else
                {
                    finalHolder.sectionDetailTV.setText("Not Connected");
                }
            }
            else if ( getItemViewType(position) == 4 )
            {
                // Bluetooth Status
                ViewHolder finalHolder = (ViewHolder) holder;
                finalHolder.sectionNameTV.setText("Bluetooth");
                if ( Dev.isBluetoothEnabled(context) )
                {
                    finalHolder.sectionDetailTV.setText("On");
                }
                else
                {
                    finalHolder.sectionDetailTV.setText("Off");
                }

            }
            else if ( getItemViewType(position) == 5 )
            {
                // Location Status
                ViewHolder finalHolder = (ViewHolder) holder;
                finalHolder.sectionNameTV.setText("Location");

                if ( Dev.isLocationEnabled(context) )
                {
                    finalHolder.sectionDetailTV.setText("Enabled");
                }
                else
                {
                    finalHolder.sectionDetailTV.setText("Disabled");
                }
            }
            else if ( getItemViewType(position) == 6 )
            {
                // Notifications Status
                ViewHolder finalHolder = (ViewHolder) holder;
                finalHolder.sectionNameTV.setText("Notifications");

                // Taken from the fragment arguments rather than queried live, so it reflects the
                // state when the fragment view was created.
                if ( notificationsActive )
                {
                    finalHolder.sectionDetailTV.setText("Enabled");
                }
                else
                {
                    finalHolder.sectionDetailTV.setText("Disabled");
                }
            }
            else
            {
                // Normal Campaign Entries
                final ViewHolder viewHolder = (ViewHolder) holder;
                // The campaign index is the adapter position minus the seven fixed rows; for
                // example, position 7 shows campaigns.get(0) and position 9 shows
                // campaigns.get(2).
                Campaign campaign = campaigns.get(viewHolder.getAdapterPosition()-7);
                viewHolder.sectionNameTV.setText(campaign.getTitle());

                // Inactive campaigns get a translucent tint (alpha 50 of 255) and active ones are
                // set back to white, which matters because a recycled holder keeps its last
                // background.
                if ( !campaign.isActive() ) {
                    viewHolder.rippleView.setBackgroundColor(Color.argb(50, 253, 78, 30));
                }
                else {
                    viewHolder.rippleView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mr_white));
                }

                // Campaign rows have no detail value, so a placeholder fills the detail column.
                viewHolder.sectionDetailTV.setText("--");
                viewHolder.rippleView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The position is read at click time rather than captured at bind time, so
                        // the click maps to the right campaign even after rows move.
                        onClickHandler( viewHolder.getAdapterPosition(), viewHolder.rippleView );
                    }
                });
            }
        }

        ////////////////////////////////
        /// Inner Classes
        ////////////////////////////////
        public class ViewHolder extends SectionsAdapter.ViewHolder
        {
            public RippleView rippleView;
            public TextView sectionNameTV;
            public TextView sectionDetailTV;

            /**
             * Looks up both text views and sets their colour once per holder instead of on every
             * bind.
             */
            public ViewHolder( RippleView rl )
            {
                super(rl);
                rippleView = rl;
                sectionNameTV = (TextView)rl.findViewById(R.id.mr_cl_section_name);
                sectionNameTV.setTextColor(getResources().getColor(R.color.mr_color_secondary));

                sectionDetailTV = (TextView) rl.findViewById(R.id.mr_cl_section_detail);
                sectionDetailTV.setTextColor(getResources().getColor(R.color.mr_color_secondary));

            }
        }
    }

    /**
     * Defines the row layout that CampaignListAdapter fills in: the row count, the view type for
     * each position, the header titles, the header separators and the campaign click handling.
     */
    public abstract class SectionsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
    {
        @Override
        public int getItemCount()
        {
            // seven fixed rows precede the campaign rows
            return campaigns.size() + 7;
        }

        // 0 = section header, 1 = campaign row, 2..6 = fixed action/status rows
        @Override
        public int getItemViewType(int position)
        {
            int viewType = 0;
            // Positions 1 and 6 keep the initial 0 and therefore become headers.
            switch (position) {
                case 0:
                    viewType = 2;
                    break;
                case 1:
                case 6:
                    break;
                case 2:
                    viewType = 3;
                    break;
                case 3:
                    viewType = 4;
                    break;
                case 4:
                    viewType = 5;
                    break;
                case 5:
                    viewType = 6;
                    break;
                default:
                    viewType = 1;
                    break;
            }
            return viewType;
        }

        protected String getSectionTitleForPosition(int position)
        {
            // Position 1 is the only Device header; position 6, the other header, is titled
            // Campaigns.
            return position == 1 ? "Device" : "Campaigns";
        }

        @Override
        public void onBindViewHolder(T holder, int position)
        {
            // Makes the separator visible on every header row.
            if ( getItemViewType(position) == 0 ) {
                ((HeaderViewHolder) holder).separator.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Converts the adapter position back to a campaign index by subtracting the seven fixed
         * rows, then passes that campaign key's id to the host.
         */
        protected void onClickHandler(int position, View view)
        {
            ((OnCampaignSelectedListener) getActivity())
                    .onCampaignSelected(campaigns.get(position - 7).getKey().getId());
        }

        /**
         * Holder for view type 0; its title colour is set once here, and the title text is set in
         * onBindViewHolder.
         */
        public class HeaderViewHolder extends ViewHolder
        {
            TextView titleTV;
            View separator;

            HeaderViewHolder(View v)
            {
                super(v);
                titleTV = (TextView) v.findViewById(R.id.mr_section_header);
                titleTV.setTextColor(getResources().getColor(R.color.mr_color_primary));
                separator = v.findViewById(R.id.mr_section_separator);
            }
        }

        /**
         * Common base for HeaderViewHolder and CampaignListAdapter.ViewHolder, letting the adapter
         * use one holder type for every row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            ViewHolder(View v)
            {
                super(v);
            }
        }
    }
}
