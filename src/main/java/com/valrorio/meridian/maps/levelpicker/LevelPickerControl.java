/*
 * Builds a level picker view once the maps of a group have loaded, and holds the state its
 * subclasses share. Factory.buildPickerForGroupKey sends a maps request for the group key's parent
 * id, cancelling any request still held from an earlier call. On response it chooses the search or
 * floor-list subclass from the shared picker style and stores the map list, group key and listener
 * on it. It then hands the picker to the callback before reporting onLevelsLoaded. Subclasses
 * supply selection and expansion behaviour, while key lookup reads the stored map list.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.content.Context;
import android.widget.RelativeLayout;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.requests.AllMapsInfoRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;
import java.util.Map;

public abstract class LevelPickerControl extends RelativeLayout
{
    private static final MeridianLogger logger = MeridianLogger.forTag("LevelPickerControl");

    /**
     * Chooses which subclass the factory builds; any style other than PICKER_SEARCH yields the
     * floor list.
     */
    public enum PickerStyle
    {
        PICKER_SEARCH,
        PICKER_FLOOR_LIST,
    }

    /**
     * onLevelsLoaded fires once per successful factory build; onLevelSelected is raised by
     * subclasses, such as the floor list when a row is tapped.
     */
    public interface Listener
    {
        void onLevelsLoaded();
        void onLevelSelected(MapInfo mapInfo);
    }

    private EditorKey mapGroupKey;
    /**
     * Package-private so subclasses in this package read it directly; it may be null, so callers
     * check before use.
     */
    Listener listener;
    protected boolean expanded;
    /**
     * Set by the factory after construction, so it stays null until the load succeeds.
     */
    private List<MapInfo> mapInfos;

    public static class Factory
    {
        /**
         * Static, so a new build from any caller cancels the request still held from the previous
         * one before sending its own.
         */
        private static AllMapsInfoRequest request;

        public interface Callback
        {
            void onLevelPickerCreated(LevelPickerControl picker);
        }

        /**
         * Same as the five-argument form with no map options.
         */
        public static void buildPickerForGroupKey(Context context, EditorKey mapGroupKey, Listener listener, Callback callback)
        {
            buildPickerForGroupKey(context, mapGroupKey, null, listener, callback);
        }

        public static void buildPickerForGroupKey(final Context context, final EditorKey mapGroupKey, final MapOptions mapOptions, final Listener listener, final Callback callback)
        {
            if (request != null)
                request.cancel();

            // The request is keyed on the parent of the group key, so a key without a parent fails
            // here with a NullPointerException.
            request = new AllMapsInfoRequest.Builder()
                    .setAppId(mapGroupKey.getParent().getId())
                    .setListener(new MeridianRequest.Listener<List<MapInfo>>()
                    {
                        @Override
                        public void onResponse(List<MapInfo> response)
                        {
                            onMapsLoaded(response);
                        }

                        void onMapsLoaded(List<MapInfo> mapInfos)
                        {
                            LevelPickerControl picker;
                            switch (Meridian.getShared().getPickerStyle()) {
                            case PICKER_SEARCH:
                                picker = new LevelPickerControlSearch(context, mapOptions, mapInfos);
                                break;
                            default:
                                picker = new LevelPickerControlFloorList(context, mapInfos);
                                break;
                            }
                            // Assigned after construction for every style, which is what
                            // getMapInfoForKey searches.
                            picker.mapInfos = mapInfos;
                            picker.setMapGroupKey(mapGroupKey);
                            picker.setListener(listener);
                            // The callback runs before onLevelsLoaded, so the picker has already
                            // been handed over when the listener hears of the load.
                            if (callback != null)
                                callback.onLevelPickerCreated(picker);
                            if (listener != null)
                                listener.onLevelsLoaded();
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener()
                    {
                        @Override
                        public void onError(Throwable ex)
                        {
                            logger.e("Error loading the maps for the level picker", ex);
                            // Cleared on error so the next build has nothing to cancel; after a
                            // success the reference stays set.
                            request = null;
                        }
                    })
                    .build();
            request.sendRequest();
        }
    }

    public LevelPickerControl(Context context)
    {
        super(context);
    }

    public EditorKey getMapGroupKey()
    {
        return mapGroupKey;
    }

    /**
     * Linear scan by key equality that returns the first match, or null when nothing matches or
     * the list has not been set yet.
     */
    public MapInfo getMapInfoForKey(EditorKey mapKey)
    {
        if (mapInfos != null) {
            for (MapInfo info : mapInfos) {
                if (info.getKey().equals(mapKey)) {
                    return info;
                }
            }
        }
        return null;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public abstract void setSelectedLevel(EditorKey mapKey);

    public abstract void toggleExpanded();

    /**
     * Only stores the flag; subclasses override this to resize and animate, calling it first.
     */
    public void setExpanded(boolean expanded)
    {
        if (this.expanded != expanded) {
            this.expanded = expanded;
        }
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    protected void setMapGroupKey(EditorKey mapGroupKey)
    {
        this.mapGroupKey = mapGroupKey;
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void showFriends(Map<String, List<Friend>> groupedFriends) {}
}
