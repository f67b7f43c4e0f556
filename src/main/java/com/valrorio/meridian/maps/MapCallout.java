/*
 * Shows a callout with a title, optional details and a directions button, inflated from a layout
 * into this RelativeLayout. The child views are bound in onFinishInflate, so setTitle, setDetails
 * and the directions-button methods need inflation to have finished first. Of them, only
 * setPlacemarkTextMaxLines checks for a missing view. A click anywhere on the callout goes to the
 * single registered MapCalloutListener.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.meridian.R;

public class MapCallout extends RelativeLayout {

    private TextView titleView;
    private TextView detailsView;
    private ImageView directionsButton;

    private String  title;
    /**
     * At most one listener; setting another replaces it, and null makes clicks do nothing.
     */
    private MapCalloutListener listener;

    //region Constructor
    //------------------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------------------

    public MapCallout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaches the layout's views as children of this callout.
        LayoutInflater.from(context).inflate(R.layout.mr_map_callout, this);
    }

    //endregion

    //region Overridden Methods
    //------------------------------------------------------------------------------------------
    // Overridden Methods
    //------------------------------------------------------------------------------------------

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView)findViewById(R.id.mr_callout_title);
        detailsView = (TextView)findViewById(R.id.mr_callout_details);
        directionsButton = (ImageView)findViewById(R.id.mr_callout_button);
        // The whole callout is the click target, not only the directions button.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCalloutClicked();
                }
            }
        });
    }

    //endregion

    public boolean getDirectionsButtonEnabled() {
        return directionsButton.isEnabled();
    }

    public String getTitle() {
        // Returns the last value given to setTitle, which may be null while the view shows an
        // empty string.
        return title;
    }

    public void setDetails(String details) {
        if (details != null) {
            detailsView.setText(details);
            detailsView.setVisibility(View.VISIBLE);
        } else {
            detailsView.setText("");
            // GONE rather than only empty text, so a callout without details takes no space for
            // that line.
            detailsView.setVisibility(View.GONE);
        }
    }

    public void setDirectionsButtonEnabled(boolean enabled) {
        directionsButton.setEnabled(enabled);
    }

    public void setListener(MapCalloutListener listener) {
        this.listener = listener;
    }

    public void setPlacemarkTextMaxLines(int maxLines) {
        // Before inflation finishes the call is ignored, and the limit is not kept for later.
        if (titleView != null) {
            titleView.setMaxLines(maxLines);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText("");
        }
    }

    //region Interface
    //------------------------------------------------------------------------------------------
    // Interface
    //------------------------------------------------------------------------------------------

    public interface MapCalloutListener {
        public void onCalloutClicked();
    }

    //endregion
}
