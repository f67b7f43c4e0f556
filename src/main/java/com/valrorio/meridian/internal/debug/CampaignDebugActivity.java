/*
 * Hosts the campaign debug screens in one container: onCreate reads the editor key and
 * notifications flag from the launching intent and, on first creation only, shows
 * CampaignListFragment. When the list reports a selection through onCampaignSelected,
 * CampaignDetailsFragment replaces it and is pushed on the back stack. The up button pops back to
 * the list. The details fragment sets the action bar title through onTitleChanged.
 */
package com.valrorio.meridian.internal.debug;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;

public class CampaignDebugActivity extends AppCompatActivity implements CampaignListFragment.OnCampaignSelectedListener {

    /**
     * Intent extra keys that the launching code must fill; onCreate reads both, and the flag
     * defaults to false when absent.
     */
    public static final String EDITOR_KEY_EXTRA = "EDITOR_KEY_EXTRA";
    public static final String NOTIFICATIONS_ACTIVE_EXTRA = "NOTIFICATIONS_ACTIVE_EXTRA";

    private EditorKey editorKey;
    private boolean notificationsActive = false;

    @Override
    public void onCampaignSelected(String campaignId) {
        // The editor key read in onCreate is forwarded so the details fragment can build its
        // campaign request and location manager.
        CampaignDetailsFragment fragment = new CampaignDetailsFragment();
        Bundle args = new Bundle();
        args.putString(CampaignDetailsFragment.CAMPAIGN_ID, campaignId);
        args.putSerializable(CampaignDetailsFragment.EDITOR_KEY, editorKey);
        fragment.setArguments(args);
        // Adding to the back stack lets back or up return to the list instead of finishing the
        // activity.
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mr_campaign_debug_activity);

        // The action bar can be absent or hidden depending on the theme, so every access to it is
        // guarded.
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Intent intent = getIntent();
        editorKey = (EditorKey) intent.getSerializableExtra(EDITOR_KEY_EXTRA);
        notificationsActive = getIntent().getBooleanExtra(NOTIFICATIONS_ACTIVE_EXTRA, false);

        // On recreation the fragment manager restores the shown fragments itself; adding the list
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            CampaignListFragment fragment = new CampaignListFragment();
            Bundle args = new Bundle();
            // The list fragment receives its arguments under literal key strings rather than
            // shared constants, so these must match what it reads.
            args.putSerializable("EDITOR_KEY", editorKey);
            args.putBoolean("NOTIFICATIONS_ACTIVE", notificationsActive);
            fragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up behaves like back: it pops the details fragment if one is shown, otherwise it
            // finishes the activity.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTitleChanged(String title) {
        // Called by the details fragment with the campaign title, or an error title after a failed
        // load.
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            getSupportActionBar().setTitle(title);
        }
    }
}
