/*
 * Level picker made of a 44dp button stacked above a list of the group's maps, sorted from highest
 * level to lowest, in a container pinned to the top-right of this view. Tapping the button toggles
 * expansion. setExpanded swaps the container height between the button size and wrap-content, then
 * animates the list height over 250 ms from its current measured height to zero or to the
 * available height. Tapping a row stores the selected index, redraws the adapter to highlight it
 * and reports that map to the listener; the adapter reads the same sorted list and index.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapButton;
import com.valrorio.meridian.maps.MapInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LevelPickerControlFloorList extends LevelPickerControl
{
    private final static MeridianLogger logger = MeridianLogger.forTag("LevelsControl")
            .andFeature(MeridianLogger.Feature.MAPS);

    /**
     * Pixel size of the square button, which is also the container width and its collapsed height.
     */
    private final int buttonSize;

    /**
     * Sorted copy of the maps passed in; it backs the adapter, and selectedIndex indexes into it.
     */
    private final List<MapInfo> levels = new ArrayList<>();
    private final MapButton levelButton;
    private final ListView listView;
    private final LevelAdapter adapter;
    /**
     * -1 means no selection, so no row matches and every row draws in black.
     */
    private int selectedIndex = -1;
    private LinearLayout container;

    public LevelPickerControlFloorList(Context context, List<MapInfo> mapsList)
    {
        super(context);

        // In a layout editor preview Dev has to be initialised here before dpToPix is used.
        if (isInEditMode())
            Dev.init(context);
        buttonSize = Dev.get().dpToPix(44);

        container = new LinearLayout(context);
        container.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        container.setBackgroundResource(R.drawable.mr_map_controls_bg);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setClipChildren(true);

        levelButton = new MapButton(context, R.drawable.mr_ic_action_levels);
        levelButton.setLayoutParams(new LayoutParams(buttonSize, buttonSize));
        // The button's own background is cleared so only the container background shows.
        levelButton.setBackgroundResource(0);
        levelButton.setContentDescription(getResources().getString(R.string.mr_mappicker_search));
        levelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logger.d("onClick");
                setExpanded(!expanded);
            }
        });

        levels.addAll(mapsList);
        // Sorts descending by level; for example, levels 0, 2, 1 become 2, 1, 0, putting the
        // highest floor at the top, and equal levels keep their input order because
        // Collections.sort is stable.
        Collections.sort(levels, new Comparator<MapInfo>()
        {
            public int compareByLevel(MapInfo lhs, MapInfo rhs)
            {
                if (lhs.getLevel() > rhs.getLevel())
                    return -1;
                else if (lhs.getLevel() == rhs.getLevel())
                    return 0;
                return 1;
            }

            @Override
            public int compare(MapInfo lhs, MapInfo rhs)
            {
                return compareByLevel(lhs, rhs);
            }
        });

        adapter = new LevelAdapter(context);

        listView = new ListView(context);
        // The list starts at zero height, so it stays hidden until setExpanded animates it open.
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));
        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                logger.d("onItemClick");
                // position indexes levels directly because the adapter is backed by that same
                // list.
                setSelectedIndex(position);
                if (listener != null)
                    listener.onLevelSelected(levels.get(selectedIndex));
            }
        });

        // The container begins with its collapsed, button-sized layout.
        addView(container, getOriginalContainerParams());
        container.addView(levelButton);
        container.addView(listView);
    }

    /**
     * The width is always the button size; only the height varies between the collapsed and
     * expanded states.
     */
    private LayoutParams createLayoutParams(int height)
    {
        final LayoutParams params = new LayoutParams(buttonSize, height);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        return params;
    }

    private int getItemHeight()
    {
        // Row height in pixels, used both for each row and to size the fully open list.
        return Dev.get().dpToPix(50);
    }

    private void refreshAdapter()
    {
        adapter.notifyDataSetChanged();
    }

    private LayoutParams getOriginalContainerParams()
    {
        return createLayoutParams(buttonSize);
    }

    private void setSelectedIndex(int index)
    {
        selectedIndex = index;
        refreshAdapter();
    }

    @Override
    public void setExpanded(final boolean expanded)
    {
        super.setExpanded(expanded);
        final LayoutParams containerParams = expanded
                ? createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT)
                : getOriginalContainerParams();
        container.setLayoutParams(containerParams);
        // The parent must be a RelativeLayout that has already been measured, or the cast throws
        // and the heights read as zero.
        final RelativeLayout parent = (RelativeLayout)getParent();
        final int totalHeight = parent.getMeasuredHeight() - levelButton.getMeasuredHeight();
        final int count = levels.size();
        final int targetHeight = getItemHeight() * count;
        final int startHeight = listView.getMeasuredHeight();
        levelButton.setIconResource(expanded ? R.drawable.mr_ic_action_close : R.drawable.mr_ic_action_levels);
        // For example, 6 levels at 50dp give 300dp; if the parent leaves only 200dp below the
        // button, the list stops at 200dp and scrolls. Collapsing always targets 0.
        final int maxHeight = expanded ? Math.min(targetHeight, totalHeight) : 0;
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // Linear interpolation between the start and end heights; for example, from 0 to
                // 300 at interpolatedTime 0.5 gives 150.
                int animatedHeight = (int)(startHeight + ((maxHeight - startHeight) * interpolatedTime));
                listView.getLayoutParams().height = animatedHeight;
                listView.requestLayout();
            }
        };
        animation.setDuration(250);
        // The animation runs on this view but resizes the list each frame, and requestLayout makes
        // each new height take effect.
        startAnimation(animation);
    }

    @Override
    public void setSelectedLevel(EditorKey mapKey) {
        // An unknown key leaves the current selection unchanged.
        for (MapInfo info : levels) {
            if (info.getKey().equals(mapKey)) {
                setSelectedIndex(levels.indexOf(info));
                break;
            }
        }
    }

    @Override
    public void toggleExpanded()
    {
        setExpanded(!expanded);
    }

    private class LevelAdapter extends ArrayAdapter<MapInfo>
    {
        public LevelAdapter(Context context)
        {
            // Shares the levels list, so adapter positions match sorted indexes.
            super(context, android.R.layout.simple_list_item_1, levels);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final View v = super.getView(position, convertView, parent);
            TextView text = (TextView)v.findViewById(android.R.id.text1);
            text.setSingleLine(true);

            int height = getItemHeight();
            text.setMinHeight(height);
            text.setHeight(height);
            text.setGravity(Gravity.CENTER);

            MapInfo map = levels.get(position);
            // The selected row gets the highlight colour and all others are black; redraws come
            // from refreshAdapter.
            boolean isSelected = (position == selectedIndex);

            int highlightColor = text.getResources().getColor(R.color.mr_highlighted);
            text.setTextColor(isSelected ? highlightColor : Color.BLACK);
            // Falls back to the numeric level when the label is null or empty.
            if(Strings.isNullOrEmpty(map.getLevelLabel())) {
                text.setText(Integer.toString(map.getLevel()));
            } else {
                text.setText(map.getLevelLabel());
            }

            // Forces the row view itself to the same fixed height as its text.
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = height;
            v.setLayoutParams(params);

            return v;
        }
    }
}
