package com.valrorio.meridian.maps.directions;

import android.support.annotation.NonNull;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.DirectionsRequest;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Represents directions request with source, destination and transport type information.
 */
public class Directions
{
    private static final MeridianLogger logger =
            MeridianLogger.forTag("Directions").andFeature(MeridianLogger.Feature.DIRECTIONS);

	/**
	 * Interface definition for a callback that will be called when a request to calculate directions is started,
	 * and when the request is completed.
	 */
	public interface DirectionsRequestListener
	{
		/**
		 * Callback that will be called when the directions calculation has started.
		 */
		void onDirectionsRequestStart();

		/**
		 * Callback that will be called when the directions calculation has completed.
		 * @param response The response for the directions calculation request.
		 */
		void onDirectionsRequestComplete(DirectionsResponse response);

		/**
		 * Callback that will be called when the directions calculation results in an error.
		 * @param tr The error thrown during the directions calculation.
		 */
		void onDirectionsRequestError(Throwable tr);

		/**
		 * Callback that will be called when a directions request was canceled.
		 */
		void onDirectionsRequestCanceled();
	}

	private EditorKey appKey;
	private DirectionsSource source;
	private DirectionsDestination destination;
	private TransportType transportType;
    private DirectionsRequestListener listener;
    private DirectionsRequest request;
    private boolean reroute = false;

	private Directions(EditorKey appKey, DirectionsSource source,
					   DirectionsDestination target, TransportType transportType,
					   boolean reroute, DirectionsRequestListener listener)
	{
		this.appKey = appKey;
		this.source = source;
		this.destination = target;
		this.transportType = transportType;
        this.listener = listener;
        this.reroute = reroute;
	}

    /**
     * The listener must be set, since every path calls it. A call while a request is outstanding
     * reports an error and does not send anything. request is cleared by cancel(), a response and
     * an error.
     */
    public void calculate()
    {
        logger.d("Calculating directions");
        if(isCalculating())
            {
                listener.onDirectionsRequestError(new Exception("Directions calculation already in progress."));
                return;
            }

            // The start callback fires before the request is sent.
            listener.onDirectionsRequestStart();

            // Only the id of appKey goes into the request.
            request = new DirectionsRequest.Builder().setAppId(appKey.getId())
                    .setSource(source).setDestination(destination)
                    .setTransportType(transportType).setListener(new MeridianRequest.Listener<DirectionsResponse>() {
                        public void onDirectionsResponse(DirectionsResponse directionsResponse) {
                            request = null;
                            Directions.this.listener.onDirectionsRequestComplete(directionsResponse);
                        }
                        @Override
                        public void onResponse(DirectionsResponse response) {
                            onDirectionsResponse(response);
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable error) {
                            logger.e("Local Search request error", error);
                            // Clearing request lets calculate() run again after a failure.
                            request = null;
                            listener.onDirectionsRequestError(error);
                        }
                    }).build();
            request.sendRequest();
	}

    /**
     * Does nothing when no request is outstanding, so the cancel callback fires only for an actual
     * cancel.
     */
    public void cancel()
    {
        if(request != null) {
            request.cancel();
            request = null;
            listener.onDirectionsRequestCanceled();
        }
    }

    public DirectionsDestination getDestination() { return destination; }

    /**
     * True from calculate() until a response, cancel() or an error.
     */
    public boolean isCalculating()
    {
        return request != null;
    }

	public static class Builder
	{
		private EditorKey appKey;
		private DirectionsSource source;
        private DirectionsDestination destination;
        /**
         * Walking is the default. setTransportType also accepts null.
         */
        private TransportType transportType = TransportType.WALKING;
		private DirectionsRequestListener listener;
		private boolean reroute = false;

		public Builder() { }
		/**
		 * Copies every field except reroute, which stays false.
		 */
		public Builder(Directions directions)
		{
			setAppKey(directions.appKey);
			setSource(directions.source);
            setDestination(directions.destination);
            setTransportType(directions.transportType);
            setListener(directions.listener);
		}

		/**
		 * appKey, source and destination are required. The listener may still be null here.
		 */
		public Directions build() {
			if (appKey == null) {
				throw new UnsupportedOperationException("Must call Builder.setApp().");
			}
			if (source == null) {
				throw new UnsupportedOperationException("Must call Builder.setSource().");
            }
			if (destination == null) {
				throw new UnsupportedOperationException("Must call Builder.setDestination().");
			}
			return new Directions(appKey, source, destination, transportType, reroute,
            listener);
		}

		public Builder setAppKey(@NonNull EditorKey appKey) {
			if (appKey == null) {
				throw new IllegalArgumentException("appKey parameter must not be null.");
			}
			this.appKey = appKey;
			return this;
		}

		public Builder setDestination(@NonNull DirectionsDestination target) {
            if (target == null) {
                throw new IllegalArgumentException("destination parameter must not be null.");
            }
			this.destination = target;
			return this;
		}

		public Builder setListener(DirectionsRequestListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder setReroute(boolean reroute)
		{
			this.reroute = reroute;
			return this;
		}

		public Builder setSource(@NonNull DirectionsSource source) {
			if (source == null) {
				throw new IllegalArgumentException("source parameter must not be null.");
			}

			this.source = source;
			return this;
		}

		public Builder setTransportType(TransportType type) {
			this.transportType = type;
			return this;
		}
	}
}
