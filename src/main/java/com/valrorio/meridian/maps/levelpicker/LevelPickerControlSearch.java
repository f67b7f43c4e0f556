/*
 * Shows a map-level picker that sits as a small square icon button and expands into a search
 * field, a divider and a list of maps grouped by building. FilteredMapInfoList groups the maps,
 * orders them and filters them by search text; LevelAdapter flattens the groups into list rows,
 * with one header row per group followed by that group's maps. Typing in the search field updates
 * the filter and redraws the list. Tapping a map row, after a short delay, records the selection,
 * collapses the control and tells the listener. The adapter reads the state the outer class
 * shares: mapList, selectedLevelId, friendsByGroup and accentColor.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.LineOverlapSpan;
import com.valrorio.meridian.internal.util.SpannableUtils;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelPickerControlSearch extends LevelPickerControl {

    private final static MeridianLogger logger = MeridianLogger.forTag("PickerControl");

    /**
     * Fixed view ids let the RelativeLayout rules in the constructor (LEFT_OF, BELOW) refer to
     * sibling views; each id is set on its view before any rule reads it through getId().
     */
    private final @IdRes int iconViewId = 100;
    private final @IdRes int searchViewId = 101;
    private final @IdRes int listViewId = 102;
    private final @IdRes int dividerViewId = 103;

    /**
     * Tints the search hint, the search icon and the group header text; it comes from the
     * MapOptions passed in, or from the defaults when none are given.
     */
    private @ColorInt int accentColor;

    /**
     * Width and height, in pixels, of the collapsed square button (56dp), used by
     * getOriginalContainerParams.
     */
    private final int containerSize = Dev.get().dpToPix(56);

    private final ImageView iconView;
    private final EditText searchField;
    private final View divider;
    private final ListView listView;
    private final RelativeLayout container;
    private final LevelAdapter adapter;

    private FilteredMapInfoList mapList = new FilteredMapInfoList();

    /**
     * Friend lists shown next to map names, keyed by the id that getView looks up; null means no
     * friend text is drawn.
     */
    private Map<String, List<Friend>> friendsByGroup;

    /**
     * Id of the highlighted map; null means no row is highlighted, since getView checks for null
     * before comparing.
     */
    private String selectedLevelId = null;

    public LevelPickerControlSearch(Context context, List<MapInfo> maps) {
        this(context, null, maps);
    }

    public LevelPickerControlSearch(Context context, MapOptions options, List<MapInfo> maps) {
        super(context);

        // A null options argument, which the two-argument constructor always passes, falls back to
        // the default options.
        if (options == null) options = MapOptions.getDefaultOptions();
        accentColor = options.ACCENT_COLOR;

        container = new RelativeLayout(context);
        container.setBackgroundResource(R.drawable.mr_map_controls_bg_white);
        // Tapping anywhere on the container flips between the collapsed button and the expanded
        // list; toggleExpanded later removes this listener.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        ViewCompat.setElevation(container, Dev.get().dpToPix(2));

        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.mr_ic_action_levels);
        iconView.setContentDescription(getResources().getString(R.string.mr_mappicker_search));
        iconView.setId(iconViewId);

        // The search field, divider and list start GONE and are shown only while expanded, so the
        // collapsed state shows just the icon.
        searchField = new EditText(context);
        searchField.setVisibility(GONE);
        searchField.setId(searchViewId);
        searchField.setHint(getResources().getString(R.string.mr_mappicker_search));
        searchField.setHintTextColor(accentColor);
        searchField.setBackgroundColor(Color.TRANSPARENT);
        searchField.setCompoundDrawablePadding(Dev.get().dpToPix(8));
        Drawable drawable = context.getResources().getDrawable(R.drawable.mr_ic_search);
        drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        searchField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        searchField.addTextChangedListener(new TextWatcher() {

            // Each edit pushes the full current text into the filter and redraws the list, so rows
            // and positions follow the text at once.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mapList.setFilter(s.toString());
                refresh();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        divider = new View(context);
        divider.setVisibility(GONE);
        divider.setBackgroundColor(context.getResources().getColor(R.color.mr_md_gray_100));
        divider.setId(dividerViewId);

        listView = new ListView(context);
        // Maps are grouped and sorted here, before the adapter is created and attached, so the
        // first count the list asks for already sees them.
        mapList.setMaps(maps);

        adapter = new LevelAdapter(context);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setVisibility(GONE);
        listView.setId(listViewId);

        // The container starts as the collapsed 56dp square in the top right corner.
        addView(container, getOriginalContainerParams());

        container.addView(iconView, createIconParams(false));

        RelativeLayout.LayoutParams searchFieldParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchFieldParams.setMargins(Dev.get().dpToPix(16), Dev.get().dpToPix(8), Dev.get().dpToPix(16), Dev.get().dpToPix(8));
        searchFieldParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The search field fills the top row up to the icon's left edge; the divider sits below it
        // and the list below the divider.
        searchFieldParams.addRule(RelativeLayout.LEFT_OF, iconView.getId());
        container.addView(searchField, searchFieldParams);

        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dev.get().dpToPix(1));
        dividerParams.setMargins(0, Dev.get().dpToPix(4), 0, Dev.get().dpToPix(4));
        dividerParams.addRule(RelativeLayout.BELOW, searchField.getId());
        container.addView(divider, dividerParams);

        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listViewParams.setMargins(Dev.get().dpToPix(.5f), 0, Dev.get().dpToPix(.5f), Dev.get().dpToPix(8));
        listViewParams.addRule(RelativeLayout.BELOW, divider.getId());
        container.addView(listView, listViewParams);
    }

    /**
     * Collapsed, the icon is centred with a 2dp top margin; expanded, it moves to the right edge
     * with a 10dp top margin, beside the search field.
     */
    private RelativeLayout.LayoutParams createIconParams(boolean expanded) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!expanded) {
            params.topMargin = Dev.get().dpToPix(2);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.topMargin = Dev.get().dpToPix(10);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return params;
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
    }

    private RelativeLayout.LayoutParams getOriginalContainerParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(containerSize, containerSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        return params;
    }

    /**
     * Resolves the position against the unfiltered rows, so a header position or a position past
     * the end gives null and changes nothing.
     */
    private void setSelectedIndex(int index) {
        MapInfo info = mapList.getMapAt(index, false);
        if(info != null) {
            setSelectedLevel(info.getKey().getId());
            refresh();
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        if(expanded) {
            iconView.setImageResource(R.drawable.mr_ic_action_close);
            iconView.setLayoutParams(createIconParams(expanded));
            searchField.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
            listView.setVisibility(VISIBLE);

            // Scrolls to the selected map's row. The search text is cleared on every collapse,
            // which empties the filter, so on an expand from the collapsed state the unfiltered
            // position from indexOfMap matches the adapter's rows.
            listView.setSelection(mapList.indexOfMap(selectedLevelId));

            container.setBackgroundResource(R.drawable.mr_map_controls_bg);
            container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.requestLayout();
        } else {
            // The keyboard is hidden before the search field is hidden, because the window token
            // is taken from that field.
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            // Clearing the text fires the text watcher, which resets the filter to empty, so the
            // next expand lists all maps.
            searchField.setText("");
            listView.setVisibility(GONE);
            searchField.setVisibility(GONE);
            divider.setVisibility(GONE);

            iconView.setImageResource(R.drawable.mr_ic_action_levels);
            iconView.setLayoutParams(createIconParams(expanded));

            container.setBackgroundResource(R.drawable.mr_map_controls_bg_white);
            // Puts back the 56dp top-right square that the expanded match-parent params replaced.
            container.setLayoutParams(getOriginalContainerParams());
            container.requestLayout();
        }
    }

    @Override
    public void setSelectedLevel(EditorKey mapKey) {
        setSelectedLevel(mapKey.getId());
    }

    /**
     * Only stores the id and redraws; getView then highlights the row whose map id equals it.
     */
    public void setSelectedLevel(String mapId) {
        selectedLevelId = mapId;
        refresh();
    }

    @Override
    public void showFriends(Map<String, List<Friend>> friends) {
        this.friendsByGroup = friends;
        // Logs the number of groups, or 0 for a null map.
        logger.d("Setting friends, got %s", friends != null ? friends.size() : 0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void toggleExpanded() {
        setExpanded(!expanded);
        iconView.setVisibility(GONE);
        container.setOnClickListener(null);
        if(expanded && (getVisibility() == INVISIBLE || getVisibility() == GONE)) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * The inflated row is the TextView itself, and it carries this holder as its tag, so a
     * recycled row gives back its holder through getTag.
     */
    static class ViewHolder {
        TextView label;
    }

    /**
     * Keeps all maps bucketed by group key, using "NO_GROUP" for maps without one, plus a group
     * order in groupPairs. Row positions count one header row per group followed by its maps; for
     * example, groups of 2 and 3 maps give rows 0 (header), 1, 2, 3 (header), 4, 5, 6.
     */
    public static class FilteredMapInfoList {

        private String filter;
        private List<Pair<String, String>> groupPairs = new ArrayList<>();
        private Map<String, List<MapInfo>> mapsByGroup = new HashMap<>();
        private Map<String, List<MapInfo>> filteredMapsByGroup = new HashMap<>();

        // Position counts one header row per group plus one row per map, in row order
        private int indexOfMap(String id) {
            // A null or empty id finds nothing and gives -1. With a first group of 2 maps, its
            // maps return 1 and 2, the closing increment moves to 3 for the next header, and that
            // group's first map returns 4.
            if(!Strings.isNullOrEmpty(id)) {
                int index = 0;
                for(List<MapInfo> group : getMaps()) {
                    for(MapInfo map : group) {
                        index++;
                        if(map.getKey().getId().equals(id)) {
                            return index;
                        }
                    }
                    index++;
                }
            }
            return -1;
        }

        // Returns null for group header rows
        private MapInfo getMapAt(int index, boolean filtered) {
            // Walks the same row layout as indexOfMap. Reaching a group while i equals the index
            // means the index is that group's header, so the loop breaks and null is returned; an
            // index past the last row also ends with null.
            List<List<MapInfo>> groups = filtered ? getFilteredMaps() : getMaps();
            int i = 0;
            for(List<MapInfo> group : groups) {
                if(i == index) {
                    break;
                }
                for(MapInfo info : group) {
                    i++;
                    if(i == index) {
                        return info;
                    }
                }
                i++;
            }
            return null;
        }


        /**
         * Output follows the sorted groupPairs order, not the hash map's order, and groups missing
         * from the given map are skipped. A null map gives an empty list.
         */
        private List<List<MapInfo>> collectGroups(Map<String, List<MapInfo>> filteredMapsByGroup) {
            List<List<MapInfo>> filteredMaps = new ArrayList<>();
            if(filteredMapsByGroup != null) {
                for (Pair<String, String> pair : groupPairs) {
                    if (filteredMapsByGroup.get(pair.first) != null) {
                        filteredMaps.add(filteredMapsByGroup.get(pair.first));
                    }
                }
            }
            return filteredMaps;
        }

        public List<List<MapInfo>> getFilteredMaps() {
            // With no filter text, all groups are returned, so both null and empty filters show
            // every map.
            return collectGroups(Strings.isNullOrEmpty(filter) ? mapsByGroup : filteredMapsByGroup);
        }

        public List<List<MapInfo>> getMaps() {
            return collectGroups(mapsByGroup);
        }

        public void setFilter(String newFilter) {
            // Rebuilds only when the text changes; the first call always rebuilds because filter
            // starts null. Empty text leaves filteredMapsByGroup cleared, and getFilteredMaps then
            // falls back to all maps.
            if(filter == null || !filter.equals(newFilter)) {
                filter = newFilter;
                filteredMapsByGroup.clear();
                if (!Strings.isNullOrEmpty(filter)) {
                    for (List<MapInfo> maps : mapsByGroup.values()) {
                        for (MapInfo map : maps) {
                            // A case-insensitive substring match on either the map name or its
                            // group name; for example "b2" matches a map named "Floor B2".
                            boolean validMap =
                                map.getName().toLowerCase().contains(newFilter.toLowerCase())
                                || map.getGroupName().toLowerCase().contains(newFilter.toLowerCase());

                            if (validMap) {
                                // Uses the same key rule as setMaps. Each group's maps are read
                                // from a single sorted list, so the matches within a group keep
                                // their level order.
                                String key = map.getGroupKey() == null ? "NO_GROUP" : map.getGroupKey().getId();

                                if (filteredMapsByGroup.get(key) == null) {
                                    filteredMapsByGroup.put(key, new ArrayList<MapInfo>());
                                }
                                filteredMapsByGroup.get(key).add(map);
                            }
                        }
                    }
                }
            }
        }

        public void setMaps(List<MapInfo> originalMaps) {
            mapsByGroup.clear();
            // Each map goes into the list for its group key id, or into "NO_GROUP" when it has no
            // group key, with a list created on first use.
            for(MapInfo map : originalMaps) {
                if(map.getGroupKey() == null) {
                    if(mapsByGroup.get("NO_GROUP") == null) {
                        mapsByGroup.put("NO_GROUP", new ArrayList<MapInfo>());
                    }
                    mapsByGroup.get("NO_GROUP").add(map);
                } else {
                    if(mapsByGroup.get(map.getGroupKey().getId()) == null) {
                        mapsByGroup.put(map.getGroupKey().getId(), new ArrayList<MapInfo>());
                    }
                    mapsByGroup.get(map.getGroupKey().getId()).add(map);
                }
            }

            for(List<MapInfo> groups : mapsByGroup.values()) {
                Collections.sort(groups, new Comparator<MapInfo>() {
                    @Override
                    public int compare(MapInfo m1, MapInfo m2) {
                        return compareLevels(m1, m2);
                    }
                    public int compareLevels(MapInfo m1, MapInfo m2) {
                        // Orders by level from highest to lowest: levels 1, 3, 2 sort to 3, 2, 1.
                        return m1.getLevel() > m2.getLevel() ? -1 : m1.getLevel() == m2.getLevel() ? 0 : 1;
                    }
                });
            }

            for(String key : mapsByGroup.keySet()) {
                // Each group is named after its first map's group name; every list here holds at
                // least one map, so get(0) has an element.
                groupPairs.add(new Pair<>(key, mapsByGroup.get(key).get(0).getGroupName()));
            }
            Collections.sort(groupPairs, new Comparator<Pair<String, String>>() {
                @Override
                public int compare(Pair<String, String> p1, Pair<String, String> p2) {
                    return compareGroups(p1, p2);
                }

                public int compareGroups(Pair<String, String> p1, Pair<String, String> p2) {
                    // The "NO_GROUP" bucket always sorts first; other groups follow by group name
                    // compared in upper case, so "annex" and "Annex" compare equal.
                    return "NO_GROUP".equals(p1.first) ? -1 : "NO_GROUP".equals(p2.first) ? 1 : p1.second.toUpperCase().compareTo(p2.second.toUpperCase());
                }
            });
        }
    }

    /**
     * Serves rows from the filtered groups: a position on a group header gives a null item and the
     * header view type, and any other position gives its MapInfo.
     */
    private class LevelAdapter extends ArrayAdapter {

        private final int headerViewType = 0;
        private final int itemViewType = 1;

        public LevelAdapter(Context context) {
            super(context, R.layout.mr_map_levels_item);
        }

        public MapInfo getMapAt(int index) {
            return mapList.getMapAt(index, true);
        }

        @Override
        public int getCount() {
            int count = 0;
            // Counts one row per group plus one per map; for example, groups of 2 and 3 maps give
            // 2 + 5 = 7 rows. No groups gives 0.
            if(mapList != null && mapList.getFilteredMaps() != null && !mapList.getFilteredMaps().isEmpty()) {
                count += mapList.getFilteredMaps().size();
                for (List<MapInfo> group : mapList.getFilteredMaps()) {
                    count += group.size();
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return getMapAt(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mapList.getMapAt(position, true) == null ? headerViewType : itemViewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) inflater.inflate(R.layout.mr_map_levels_item, parent, false);
                viewHolder.label.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Headers get no click listener, which also clears one left on a recycled map row.
            if(getItemViewType(position) == headerViewType) {
                viewHolder.label.setOnClickListener(null);
            } else {
                viewHolder.label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection waits 250 ms after the tap before it runs. The map is read
                        // from the filtered rows first, because setExpanded(false) clears the
                        // search text and so changes what each position means. setSelectedLevel
                        // runs last, so selectedLevelId ends up as this map's id. The listener is
                        // told even when the map is null.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MapInfo map = getMapAt(position);
                                if(map != null) {
                                    setSelectedIndex(position);
                                    setSelectedLevel(map.getKey().getId());
                                }
                                setExpanded(false);
                                if(listener != null) {
                                    listener.onLevelSelected(map);
                                }
                            }
                        }, 250);
                    }
                });
            }

            // Header text uses the accent colour with no background. The selected map gets a gray
            // 600 background with gray 100 text. Other maps use the theme's
            // selectableItemBackground with gray 600 text, so recycled rows lose any earlier
            // highlight.
            if(getItemViewType(position) == headerViewType) {
                viewHolder.label.setTextColor(accentColor);
                viewHolder.label.setBackgroundDrawable(null);
            } else {
                MapInfo map = getMapAt(position);
                if(selectedLevelId != null && map != null && map.getKey().getId().equals(selectedLevelId)) {
                    viewHolder.label.setBackgroundColor(getContext().getResources().getColor(R.color.mr_md_gray_600));
                    viewHolder.label.setTextColor(getContext().getResources().getColor(R.color.mr_md_gray_100));
                } else {
                    TypedValue backgroundResource = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, backgroundResource, true);
                    viewHolder.label.setBackgroundResource(backgroundResource.resourceId);
                    viewHolder.label.setTextColor(getContext().getResources().getColor(R.color.mr_md_gray_600));
                }
            }

            // Repeats the row walk to pick the text. A header shows its group name in upper case,
            // or the no-building string when the group's first map has no group key.
            int i = 0;
            for(List<MapInfo> group : mapList.getFilteredMaps()) {
                if(i == position) {
                    if(group.get(0).getGroupKey() == null) {
                        viewHolder.label.setText(LevelPickerControlSearch.this.getResources().getString(R.string.mr_mappicker_no_associated_building).toUpperCase());
                    } else {
                        viewHolder.label.setText(group.get(0).getGroupName().toUpperCase());
                    }
                    break;
                }
                for(MapInfo map : group) {
                    i++;
                    if(i == position) {
                        // Friend counts are looked up by the key id of the group's first map. When
                        // there is a count, the map name and the pluralised friends text are
                        // joined by a newline wrapped in a LineOverlapSpan, and the text is
                        // aligned to the opposite side.
                        if(friendsByGroup != null && friendsByGroup.get(group.get(0).getKey().getId()) != null) {
                            int count = friendsByGroup.get(group.get(0).getKey().getId()).size();
                            String text = getContext().getResources().getQuantityString(R.plurals.mr_location_sharing_friends_on_map, count, count);
                            CharSequence output = new SpannableUtils()
                                .append(map.getName())
                                .pushSpan(new LineOverlapSpan())
                                    .append("\n")
                                .popSpan()
                                .pushSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE))
                                    .append(text)
                                .build();

                            viewHolder.label.setText(output);
                        } else {
                            viewHolder.label.setText(map.getName());
                        }
                        break;
                    }
                }
                i++;
            }

            return viewHolder.label;
        }
    }
}
