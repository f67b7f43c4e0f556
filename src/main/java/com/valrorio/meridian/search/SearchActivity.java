/*
 * Shows a search field over a list of placemark names, loads the placemarks of the app named in
 * the launch intent, drops those whose key is excluded, and narrows the list as the user types.
 * The placemarks list holds everything loaded, and shown holds the current matches in the
 * adapter's order, so a tap maps its position straight to a placemark returned in the result
 * intent. onCreate builds the views and adapter before calling loadPlacemarks, because each
 * response calls filter, which uses both.
 */
package com.valrorio.meridian.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app's placemarks, filtered by what the user types and without the excluded ones,
 * and returns the one picked.
 */
public class SearchActivity extends AppCompatActivity {

    private static final String APP_KEY_EXTRA = "meridian.search.AppKey";
    private static final String EXCLUSIONS_EXTRA = "meridian.search.Exclusions";
    private static final String RESULT_EXTRA = "meridian.search.Result";

    /**
     * What the user picked.
     */
    public static class SearchResult {
        private final Placemark placemark;

        SearchResult(Placemark placemark) {
            this.placemark = placemark;
        }

        public Placemark getPlacemark() {
            return placemark;
        }
    }

    /**
     * Every loaded placemark that is not excluded; it grows with each response and is never
     * narrowed itself.
     */
    private final List<Placemark> placemarks = new ArrayList<>();
    /**
     * Current matches, index-aligned with the adapter rows.
     */
    private final List<Placemark> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText searchField;
    private MeridianJSONRequest<List<Placemark>> request;

    public static Intent createIntent(Context context, EditorKey appKey, List<EditorKey> exclusions) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(APP_KEY_EXTRA, appKey);
        if (exclusions != null) {
            // Copied into an ArrayList so the extra is Serializable whatever List type the caller
            // passed; a null list leaves the extra out.
            intent.putExtra(EXCLUSIONS_EXTRA, new ArrayList<>(exclusions));
        }
        return intent;
    }

    public static SearchResult getSearchResult(Intent data) {
        // A data intent without the result extra gives a SearchResult whose placemark is null.
        return new SearchResult((Placemark) data.getSerializableExtra(RESULT_EXTRA));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        searchField = new EditText(this);
        searchField.setSingleLine(true);
        searchField.setHint("Search");
        ListView listView = new ListView(this);
        root.addView(searchField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the list take all the height left below the field.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Starts from the launch intent's extras, so the caller gets back the app key and
                // exclusions alongside the pick.
                Intent result = new Intent().putExtras(getIntent());
                result.putExtra(RESULT_EXTRA, shown.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter();
            }
        });
        loadPlacemarks();
    }

    @Override
    protected void onDestroy() {
        // request is assigned by loadPlacemarks during onCreate, so it is set by the time the
        // activity is destroyed.
        request.cancel();
        super.onDestroy();
    }

    private void loadPlacemarks() {
        final EditorKey appKey = (EditorKey) getIntent().getSerializableExtra(APP_KEY_EXTRA);
        Serializable extra = getIntent().getSerializableExtra(EXCLUSIONS_EXTRA);
        // A missing or non-list extra means nothing is excluded.
        final List<?> exclusions = extra instanceof List ? (List<?>) extra : new ArrayList<>();
        request = new MeridianJSONRequest<List<Placemark>>(new MeridianRequest.Listener<List<Placemark>>() {
            @Override
            public void onResponse(List<Placemark> page) {
                for (Placemark placemark : page) {
                    // contains relies on the keys' equals, so a placemark is dropped only when its
                    // key matches an exclusion by value.
                    if (!exclusions.contains(placemark.getKey())) {
                        // Appends instead of replacing, so successive responses accumulate before
                        // each refilter.
                        placemarks.add(placemark);
                    }
                }
                filter();
            }
        }, null) {
            @Override
            protected String getUrl() {
                return apiUrl("apps/" + appKey.getId() + "/placemarks");
            }

            @Override
            protected List<Placemark> parse(JSONObject json) throws Exception {
                JSONArray results = json.getJSONArray("results");
                List<Placemark> page = new ArrayList<>();
                for (int i = 0; i < results.length(); i++) {
                    // Each placemark is built against the same app key the URL uses.
                    page.add(Placemark.fromJSON(results.getJSONObject(i), appKey));
                }
                return page;
            }
        };
        request.sendRequest();
    }

    private void filter() {
        // The query is trimmed and lower-cased, so typing " Caf" gives "caf", which keeps "Café
        // Nord" but drops "Lobby"; an empty query matches everything, since every string contains
        // "".
        String text = searchField.getText().toString().trim().toLowerCase();
        shown.clear();
        List<String> names = new ArrayList<>();
        for (Placemark placemark : placemarks) {
            // A null name counts as empty, so that placemark shows only for an empty query, as a
            // blank row.
            String name = placemark.getName() == null ? "" : placemark.getName();
            if (name.toLowerCase().contains(text)) {
                shown.add(placemark);
                names.add(name);
            }
        }
        // Replacing all rows keeps the adapter aligned with shown.
        adapter.clear();
        adapter.addAll(names);
    }
}
