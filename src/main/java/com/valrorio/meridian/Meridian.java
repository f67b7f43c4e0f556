package com.valrorio.meridian;

import android.content.Context;
import android.net.Uri;

import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;

/**
 * The SDK's configuration. The app configures it once with a Context, sets its editor token, and
 * may point the server addresses elsewhere.
 */
public class Meridian {

    private static final String SDK_VERSION = "0.1.0";

    private static Meridian shared;

    private Uri apiBaseUri = Uri.parse("https://api.example.com/api/");
    private Uri tagsBaseUri = Uri.parse("https://tags.example.com/");
    private String editorToken;
    private LevelPickerControl.PickerStyle pickerStyle = LevelPickerControl.PickerStyle.PICKER_FLOOR_LIST;

    private Meridian() {
    }

    public static void configure(Context context) {
        Dev.init(context);
        // Each call starts from defaults again, dropping any URIs, token or picker style set
        // earlier.
        shared = new Meridian();
    }

    public static Meridian getShared() {
        if (shared == null) {
            throw new IllegalStateException("Meridian.configure(Context) must be called first");
        }
        return shared;
    }

    public Uri getAPIBaseUri() {
        return apiBaseUri;
    }

    public void setAPIBaseUri(Uri uri) {
        apiBaseUri = uri;
    }

    public Uri getTagsBaseUri() {
        return tagsBaseUri;
    }

    public void setTagsBaseUri(Uri uri) {
        tagsBaseUri = uri;
    }

    public String getEditorToken() {
        return editorToken;
    }

    public void setEditorToken(String token) {
        editorToken = token;
    }

    public LevelPickerControl.PickerStyle getPickerStyle() {
        return pickerStyle;
    }

    public void setPickerStyle(LevelPickerControl.PickerStyle style) {
        pickerStyle = style;
    }

    /**
     * Meters within which a location snaps onto the route.
     */
    public double getRouteSnapDistance() {
        // Within 5 m a location is snapped onto the route; between 5 and 15 m it is neither
        // snapped nor rerouted.
        return 5.0;
    }

    /**
     * Meters off the route beyond which directions are calculated again.
     */
    public double getRerouteDistance() {
        // Must stay above the snap distance, or a location could be snapped and rerouted at once.
        return 15.0;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }
}
