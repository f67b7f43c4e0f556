/*
 * Shows one screen of SDK debug information in a RecyclerView: the app name and version, the SDK
 * version, the API base URI, a Campaigns header and a Campaign Diagnostics row. onCreate reads an
 * optional EditorKey from the launching Intent and attaches DebugActivityAdapter. That adapter
 * fills each row according to the view type SectionsAdapter assigns to its position. Tapping the
 * diagnostics row starts CampaignDebugActivity, passing the key when present and the current
 * notification state. The action bar's home button goes back through onBackPressed.
 */
package com.valrorio.meridian.internal.debug;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.views.RippleView;

public class DebugActivity extends AppCompatActivity
{
    /**
     * Intent extra key for the serialized EditorKey; it is read in onCreate and reused when
     * starting CampaignDebugActivity.
     */
    public static final String EDITOR_KEY_EXTRA = "EDITOR_KEY_EXTRA";

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    SectionsAdapter adapter;
    /**
     * Null when the launching Intent carries no key; the diagnostics launch then leaves out that
     * extra.
     */
    private EditorKey editorKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mr_debug_activity);

        // Action bar setup is skipped when there is no action bar or it is not showing.
        if ( getSupportActionBar() != null && getSupportActionBar().isShowing() )
        {
            getSupportActionBar().setTitle("Meridian Debug");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        editorKey = (EditorKey)getIntent().getSerializableExtra(EDITOR_KEY_EXTRA);

        recyclerView = (RecyclerView) this.findViewById(R.id.mr_clf_sections);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DebugActivityAdapter();
        recyclerView.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        // The home (up) button acts like Back and is reported as handled; any other item falls
        // through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public class DebugActivityAdapter extends SectionsAdapter<SectionsAdapter.ViewHolder>
    {

        public DebugActivityAdapter()
        {
            super();
        }

        @Override
        public SectionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            SectionsAdapter.ViewHolder viewHolder;
            // View type 0 gets a header holder; every other type uses the ripple row layout.
            if ( viewType == 0 )
            {
                View view = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.mr_list_section_header, parent, false);

                viewHolder = new HeaderViewHolder(view);
            }
            else
            {
                RippleView rippleView = (RippleView) LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.mr_debug_list_item_fragment, parent, false);

                viewHolder = new ViewHolder(rippleView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SectionsAdapter.ViewHolder holder, final int position)
        {
            super.onBindViewHolder(holder, position);
            if ( getItemViewType(position) == 0 ) {
                ((HeaderViewHolder)holder).titleTV.setText(getSectionTitleForPosition(position));
            }
            else if ( getItemViewType(position) == 2 )
            {
                // App Version
                final ViewHolder finalHolder = (ViewHolder) holder;
                finalHolder.sectionNameTV.setText("App");
                ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
                // A zero labelRes means the label is not a resource, so the plain
                // nonLocalizedLabel is used instead.
                int stringId = applicationInfo.labelRes;
                String appName = (stringId == 0) ? applicationInfo.nonLocalizedLabel.toString() : getApplicationContext().getString(stringId);

                try
                {
                    PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                    // On success, the detail reads as the label, the version name and the version
                    // code in parentheses, for example Sample 1.2 (12).
                    appName = String.format("%s %s (%s)", appName, info.versionName, info.versionCode);
                }
                catch ( Throwable t )
                {
                    // If the package lookup fails, the bare label is kept, and Unknown is used
                    // only when that label is empty.
                    if ( appName.length() <= 0 )
                    {
                        appName = "Unknown";
                    }
                }

                finalHolder.sectionDetailTV.setText(appName);
            }
            else if ( getItemViewType(position) == 3 )
            {
                // Meridian Version
                ViewHolder finalHolder = (ViewHolder) holder;
                finalHolder.sectionNameTV.setText("Meridian Version");
                finalHolder.sectionDetailTV.setText(Meridian.getShared().getSDKVersion());
            }
            else if ( getItemViewType(position) == 4 )
            {
                // Server
                ViewHolder finalHolder = (ViewHolder) holder;
                finalHolder.sectionNameTV.setText("Server");
                finalHolder.sectionDetailTV.setText(Meridian.getShared().getAPIBaseUri().toString());
            }
            else if ( getItemViewType(position) == 5 )
            {
                final ViewHolder finalHolder = (ViewHolder) holder;
                finalHolder.sectionNameTV.setText("Campaign Diagnostics");
                // Only this row gets a click listener, so tapping the other rows does nothing.
                finalHolder.rippleView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onClickHandler( finalHolder.getAdapterPosition(), finalHolder.rippleView );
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

    public abstract class SectionsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
    {
        @Override
        public int getItemCount()
        {
            // Five rows in all: three info rows, one header and the diagnostics row.
            return 5;
        }

        // 0 = section header, 2..5 = app, SDK version, server and diagnostics rows
        @Override
        public int getItemViewType(int position)
        {
            // Positions map as 0 app, 1 SDK version, 2 server, 3 header and 4 diagnostics.
            int viewType;
            switch (position) {
                case 0:
                    viewType = 2;
                    break;
                case 1:
                    viewType = 3;
                    break;
                case 2:
                    viewType = 4;
                    break;
                case 3:
                    viewType = 0;
                    break;
                case 4:
                    viewType = 5;
                    break;
                default:
                    viewType = 1;
                    break;
            }
            return viewType;
        }

        protected String getSectionTitleForPosition(int position)
        {
            // Position 3 is the only header here, so the title shown is Campaigns.
            return position == 1 ? "Device" : "Campaigns";
        }

        @Override
        public void onBindViewHolder(T holder, int position)
        {
            if ( getItemViewType(position) == 0 ) {
                ((HeaderViewHolder) holder).separator.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Both arguments are unused. The notification state is read at tap time, so the launched
         * screen receives the setting current at the moment of the tap.
         */
        protected void onClickHandler(int position, View view)
        {
            Intent intent = new Intent(getApplicationContext(), CampaignDebugActivity.class);
            if ( editorKey != null ) {
                intent.putExtra(EDITOR_KEY_EXTRA, editorKey);
            }
            intent.putExtra("NOTIFICATIONS_ACTIVE_EXTRA",
                    NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled());
            startActivity(intent);
        }

        /**
         * Holder for view type 0; its title colour is set once here, and the title text is set
         * when the row is bound.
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
         * Common base holder that both HeaderViewHolder and DebugActivityAdapter.ViewHolder
         * extend.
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
