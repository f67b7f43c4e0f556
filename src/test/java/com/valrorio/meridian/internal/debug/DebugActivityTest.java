/*
 * Checks that the debug screen lists its label and value texts in order, and that tapping the
 * diagnostics row opens CampaignDebugActivity with the same EditorKey.
 */
package com.valrorio.meridian.internal.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.TestSupport;
import com.valrorio.meridian.editor.EditorKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest extends TestSupport {

    @Test
    public void showsRowsAndOpensCampaignDiagnostics() {
        EditorKey appKey = new EditorKey(server.getAppId());
        Intent intent = new Intent(app, DebugActivity.class).putExtra(DebugActivity.EDITOR_KEY_EXTRA, appKey);
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class, intent).setup();
        DebugActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mr_clf_sections);

        List<String> texts = texts(list);
        assertEquals("App", texts.get(0));
        // Only the prefix is fixed, so more text may follow it.
        assertTrue(texts.get(1), texts.get(1).startsWith("Meridian 0.1.0 (1)"));
        assertEquals("Meridian Version", texts.get(2));
        assertEquals("0.1.0", texts.get(3));
        assertEquals("Server", texts.get(4));
        assertEquals(server.getBaseUrl(), texts.get(5));
        assertEquals("Campaigns", texts.get(6));
        assertEquals("Campaign Diagnostics", texts.get(7));

        // Child views and text indexes do not line up here: clicking child view 4 is what must
        // start CampaignDebugActivity.
        list.getChildAt(4).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CampaignDebugActivity.class.getName(), started.getComponent().getClassName());
        // The key passed to DebugActivity must come through unchanged as a Serializable extra.
        assertEquals(appKey, started.getSerializableExtra(CampaignDebugActivity.EDITOR_KEY_EXTRA));
    }
}
