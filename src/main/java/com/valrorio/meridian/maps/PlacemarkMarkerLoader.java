/*
 * Loads a map's placemarks (a paged request for all of them, or a single-placemark request when a
 * placemark key is given), builds markers from each page on a background AsyncTask, and hands them
 * to the owner as Transactions. Four RunningStatus objects track the phases: the request, marker
 * building, map readiness and transaction completion. Transactions made before onMapReady are held
 * in one of two queues and replayed there. The request is only sent once live updates are on.
 * Markers built here (loaded) and markers handed in from outside (added) are tracked apart, and
 * both carry markerListener.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.os.AsyncTask;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.RunningStatus;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.requests.PlacemarkRequest;
import com.valrorio.meridian.requests.PlacemarksRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as the error listener for both request kinds, and as the page listener only for the paged
 * map request.
 */
class PlacemarkMarkerLoader implements MeridianRequest.ErrorListener, MeridianRequest.PageListener<List<Placemark>>
{
	interface MarkerLoaderCallbacks
	{
		void onLoadStarted(final EditorKey mapKey);

		void onLoadFinished(final EditorKey mapKey);

		void onLoadError(final EditorKey mapKey, final Throwable tr);

		void onMarkersLoaded(final EditorKey mapKey, final List<Marker> markers);

		void onMarkersAdded(final EditorKey mapKey, final List<Marker> markers);

		void onTransaction(final Transaction transaction);

		void onTransactionsComplete(final EditorKey mapKey);
		/**
		 * Called from MarkerLoadTask.createMarkers, so it runs on the AsyncTask background thread,
		 * not the main thread.
		 */
		MapOptions getMapOptions();
		/**
		 * Also called on the background thread; a non-null result is reused instead of building a
		 * new marker for the placemark.
		 */
		Marker getMarker(final Placemark placemark);
		void clearMarkers();
	}

	private final EditorKey mapKey;
	private final MarkerLoaderCallbacks callbacks;
	private final MeridianJSONRequest request;
	private final Context context;
	private RunningStatus requestStatus = new RunningStatus();
	/**
	 * Finished only in onMapReady; until then dispatchOrDefer and dispatchTransaction hold
	 * transactions back.
	 */
	private RunningStatus mapStatus = new RunningStatus(true);
	private RunningStatus markerLoadStatus = new RunningStatus();
	private RunningStatus transactionStatus = new RunningStatus();
	private boolean liveUpdates = false;
	/**
	 * Gathers every non-empty page in arrival order; only clear() empties it.
	 */
	private CopyOnWriteArrayList<Placemark> placemarks = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<Marker> loadedMarkers = new CopyOnWriteArrayList<>();
	/**
	 * Transactions waiting for their listener to report an end, plus those queued by
	 * dispatchTransaction before the map was ready.
	 */
	private CopyOnWriteArrayList<Transaction> pendingTransactions = new CopyOnWriteArrayList<>();
	/**
	 * Copy-on-write lists let loops such as onTransactionFinished remove items while iterating,
	 * because each iterator walks a snapshot.
	 */
	private CopyOnWriteArrayList<MarkerLoadTask> loadTasks = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<Marker> addedMarkers = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<Transaction> deferredTransactions = new CopyOnWriteArrayList<>();

	/**
	 * Lowered by 0.1 before each page uses it, so the first page gets 1.9, the second 1.8, and
	 * pages get 1.0 once this reaches 1.0 or less.
	 */
	private float markerWeight = 2.0f;
	/**
	 * Turns each change of a tracked marker into a one-marker, non-animated transaction sent
	 * straight to the owner, bypassing the map-ready check.
	 */
	private Marker.MarkerChangeListener markerListener = new Marker.MarkerChangeListener()
    {
        @Override
        public void onMarkerChanged(Marker marker, boolean invalidate)
		{
			Transaction tx = new Transaction.Builder().addMarker(marker)
					.setType(invalidate ? Transaction.Type.INVALIDATE : Transaction.Type.UPDATE)
					.setAnimated(false).build();
			callbacks.onTransaction(tx);
		}
    };

	PlacemarkMarkerLoader(final Context context,
						  final EditorKey mapKey,
						  final MarkerLoaderCallbacks callbacks,
						  final boolean liveUpdates,
						  final EditorKey placemarkKey)
	{
		this.callbacks = callbacks;
		this.mapKey = mapKey;
		this.context = context;
		this.liveUpdates = liveUpdates;
		if(placemarkKey != null)
		{
			// The app key is the grandparent of the placemark key.
			this.request = new PlacemarkRequest.Builder().setPlacemarkID(placemarkKey.getId())
					.setAppKey(placemarkKey.getParent().getParent()).setErrorListener(this)
					.setListener(new MeridianRequest.Listener<Placemark>()
			{
				public void onPlacemarkLoaded(final Placemark placemark)
				{
					// A null single result goes down the same path as an empty page, which ends
					// the load.
					if (placemark == null)
					{
						onPlacemarksLoaded(null);
					}
					else
					{
						// Wraps the single result in a one-item list so it shares the paged flow
						// in onPlacemarksLoaded.
						List<Placemark> list = new ArrayList<Placemark>();
						list.add(placemark);
						onPlacemarksLoaded(list);
					}
				}

				@Override
				public void onResponse(Placemark response)
				{
					onPlacemarkLoaded(response);
				}
			}).build();
		}
		else
		{
			this.request = new PlacemarksRequest.Builder().setMapKey(mapKey).setListener(this)
					.setErrorListener(this).build();
		}
		// Without live updates the request waits until setLiveUpdates(true).
		if(this.liveUpdates)
			startRequest();
	}

	private void onTransactionFinished(final Transaction.Listener listener)
	{
		// Removes every pending transaction whose listener is the one that just reported.
		for(Transaction tx : pendingTransactions)
		{
			if(tx.getListener().equals(listener))
				pendingTransactions.remove(tx);
		}
		// Transactions count as complete only after all marker batches are in and nothing is
		// pending.
		if(markerLoadStatus.isDone() && transactionStatus.isRunning() &&
				pendingTransactions.size() <= 0)
		{
			transactionStatus.finish();
			callbacks.onTransactionsComplete(mapKey);
		}
	}

	private void onBatchLoaded(final MarkerLoadTask task, final ArrayList<Marker> markers)
	{
		// Removed first so the size check below counts only tasks still running.
		loadTasks.remove(task);
		if(markers.size() > 0)
		{
			callbacks.onMarkersAdded(mapKey, markers);
			loadedMarkers.addAll(markers);
			for(Marker m : markers)
				m.addMarkerChangeListener(markerListener);
			// Each batch becomes one transaction; whichever way it ends (cancel, complete or
			// fail), it leaves pendingTransactions through onTransactionFinished.
			dispatchTransaction(new Transaction.Builder().addMarkers(markers)
					.setListener(new Transaction.Listener()
			{
				public void onTransactionCanceled()
				{
					onTransactionFinished(this);
				}
				public void onTransactionComplete()
				{
					onTransactionFinished(this);
				}
				public void onTransactionFailed()
				{
					onTransactionFinished(this);
				}
				public void onTransactionAnimationComplete()
				{

				}
			}).build());
		}
		// The last batch is recognized by the request being finished and no task left. Example:
		// with two pages, when page 1's batch lands before page 2 arrives, the request is still
		// running, so nothing finishes here yet.
		if(requestStatus.isDone() && loadTasks.size() <= 0)
		{
			markerLoadStatus.finish();
			callbacks.onMarkersLoaded(mapKey, new ArrayList<Marker>(loadedMarkers));
			// When no transaction is left pending, transactions are finished at once so
			// onTransactionsComplete still fires.
			if(pendingTransactions.size() <= 0 && !transactionStatus.isDone())
			{
				transactionStatus.start();
				transactionStatus.finish();
				callbacks.onTransactionsComplete(mapKey);
			}
		}
	}

	private void dispatchOrDefer(final Transaction tx)
	{
		// Transactions with no markers are dropped; before the map is ready the rest wait in
		// deferredTransactions and go out in order from onMapReady.
		if(tx.getMarkers() != null && tx.getMarkers().length > 0)
		{
			if(mapStatus.isDone())
				callbacks.onTransaction(tx);
			else
				deferredTransactions.add(tx);
		}
	}

	/**
	 * Before onMapReady, transactions queue in pendingTransactions. Afterwards they start
	 * transactionStatus but reach the map only while live updates are on, and stay pending until
	 * the map finishes them.
	 */
	private void dispatchTransaction(final Transaction tx)
	{
		if(tx.getMarkers() != null && tx.getMarkers().length > 0) {
			if(mapStatus.isDone())
			{
				if(!transactionStatus.isStarted())
					transactionStatus.start();
				// With live updates off after the map is ready, the transaction is neither sent
				// nor tracked as pending.
				if(liveUpdates)
				{
					pendingTransactions.add(tx);
					callbacks.onTransaction(tx);
				}
			}
			else
			{
				pendingTransactions.add(tx);
			}
		}
	}

	private void startRequest()
	{
		// The isStarted check means repeated setLiveUpdates(true) calls send the request at most
		// once.
		if(!requestStatus.isStarted())
		{
			requestStatus.start();
			request.sendRequest();
			callbacks.onLoadStarted(mapKey);
		}
	}

	void cancelLoading()
    {
		// onLoadFinished fires once, and only if at least one phase was actually running; deferred
		// transactions and map state are left as they are.
		boolean canceled = false;
		if(requestStatus.isRunning()) {
			request.cancel();
			requestStatus.cancel();
            canceled = true;
		}
		if(markerLoadStatus.isRunning()) {
			for(MarkerLoadTask task : loadTasks)
				task.cancel(true);
			loadTasks.clear();
			markerLoadStatus.cancel();
			canceled = true;
		}
		if(transactionStatus.isRunning()) {
			transactionStatus.cancel();
			pendingTransactions.clear();
			canceled = true;
		}
		if (canceled && callbacks != null) {
			callbacks.onLoadFinished(mapKey);
		}
    }

	void applyTransaction(final Transaction tx)
    {
		if(tx.getMarkers() != null && tx.getMarkers().length > 0)
        {
            for (Marker m : tx.getMarkers()) {
                // REMOVE detaches the listener and drops the marker from whichever list holds it.
                if(tx.getType() == Transaction.Type.REMOVE) {
                    if(addedMarkers.contains(m)) {
                        m.removeMarkerChangeListener(markerListener);
                        addedMarkers.remove(m);
                    }
                    if(loadedMarkers.contains(m)) {
                        m.removeMarkerChangeListener(markerListener);
                        loadedMarkers.remove(m);
                    }
                } else if(!addedMarkers.contains(m) && !loadedMarkers.contains(m)) {
                    addedMarkers.add(m);
                    m.addMarkerChangeListener(markerListener);
                }
            }
            dispatchOrDefer(tx);
        }
    }

	void addMarkers(final Collection<Marker> markers)
    {

        if(markers.size() > 0)
        {
            addedMarkers.addAll(markers);
            for(Marker m : markers)
                m.addMarkerChangeListener(markerListener);
            // The transaction carries the whole added list, not just the new markers: with two
            // earlier and one new, the UPDATE holds three. An empty collection does nothing.
            dispatchOrDefer(new Transaction.Builder()
                    .setType(Transaction.Type.UPDATE).addMarkers(addedMarkers).build());
        }
    }

	public void onPlacemarksLoaded(List<Placemark> placemarks)
	{
		// The marker phase starts on the first page, even an empty one.
		if(!markerLoadStatus.isStarted())
			markerLoadStatus.start();
		if(placemarks != null && placemarks.size() > 0)
		{
			this.placemarks.addAll(placemarks);
			MarkerLoadTask task = new MarkerLoadTask();
			// Each later page gets a slightly lower weight, down to 1.0
			if(!(markerWeight <= 1.0f))
				task.setWeight(markerWeight -= 0.1f);
			else
				task.setWeight(1.0f);
			loadTasks.add(task);
			// Runs on AsyncTask's default executor; the markers come back through onPostExecute,
			// deliverMarkers and onBatchLoaded.
			task.execute(placemarks.toArray(new Placemark[placemarks.size()]));
			// Tasks may still be building after the last page, so onBatchLoaded does the final
			// wrap-up in that case.
			if(request.isLastPage())
				requestStatus.finish();
		}
		else
		{
			// A null or empty page ends the request; wrap-up happens here only when no batch is
			// still building.
			requestStatus.finish();
			if(loadTasks.size() <= 0)
			{
				markerLoadStatus.finish();
				callbacks.onMarkersLoaded(mapKey, new ArrayList<Marker>(loadedMarkers));
				if(pendingTransactions.size() <= 0 && !transactionStatus.isDone())
				{
					transactionStatus.start();
					transactionStatus.finish();
				}
				// If the map is not ready yet, onMapReady reports completion instead.
				if(mapStatus.isDone() && transactionStatus.isDone())
					callbacks.onTransactionsComplete(mapKey);
			}
		}
	}

	void setLiveUpdates(boolean liveUpdates)
	{
		this.liveUpdates = liveUpdates;
		if(liveUpdates)
			startRequest();
		// Once the markers are built, toggling shows the whole loaded set (UPDATE) or hides it
		// (REMOVE), sent directly without the map-ready check.
		if(markerLoadStatus.isDone() && loadedMarkers.size() > 0)
			callbacks.onTransaction(new Transaction.Builder().addMarkers(loadedMarkers)
					.setType(liveUpdates ? Transaction.Type.UPDATE : Transaction.Type.REMOVE)
					.build());
	}

	@Override
	public void onComplete()
	{

	}

	@Override
	public void onError(Throwable e)
	{
		// Only the request phase is marked failed; marker tasks already started keep running.
		requestStatus.error(e);
		callbacks.onLoadError(mapKey, e);
	}

	@Override
	public void onResponse(List<Placemark> response)
	{
		onPlacemarksLoaded(response);
	}

	List<Placemark> getPlacemarks()
	{
		return new ArrayList<Placemark>(placemarks);
	}

	List<Marker> getAddedMarkers()
    {
        return new ArrayList<Marker>(addedMarkers);
    }

	List<Marker> getLoadedMarkers() { return new ArrayList<Marker>(loadedMarkers); }

	void clear()
	{
		// Listeners are detached so the dropped markers stop emitting transactions; the
		// RunningStatus phases and deferredTransactions are not reset.
		for(MarkerLoadTask task : loadTasks)
			task.cancel(true);
		loadTasks.clear();
		placemarks.clear();
		for(Marker marker : loadedMarkers)
			marker.removeMarkerChangeListener(markerListener);
		loadedMarkers.clear();
        for(Marker marker : addedMarkers)
            marker.removeMarkerChangeListener(markerListener);
        addedMarkers.clear();
		callbacks.clearMarkers();
		pendingTransactions.clear();
	}

	void removeAddedMarkers()
	{
		if(addedMarkers.size() > 0)
		{
			callbacks.onTransaction(new Transaction.Builder().setType(Transaction.Type.REMOVE)
					.addMarkers(addedMarkers).build());
			addedMarkers.clear();
		}
	}

	void onMapReady()
	{
		// Finished first so any dispatchOrDefer call from here on sends directly.
		mapStatus.finish();
		for(Transaction tx : deferredTransactions)
			callbacks.onTransaction(tx);
		deferredTransactions.clear();
		if(liveUpdates)
		{
			// Transactions queued before the map was ready are replayed once; they stay pending
			// until their listeners report.
			if(!transactionStatus.isStarted())
			{
				for(Transaction tx : pendingTransactions)
					callbacks.onTransaction(tx);
				transactionStatus.start();
			}
			// Covers loads that finished while the map was not ready.
			if(transactionStatus.isDone())
				callbacks.onTransactionsComplete(mapKey);
		} else {
			callbacks.onTransactionsComplete(mapKey);
		}
	}

	/**
	 * Builds the markers for one page; each page gets its own task and its own weight.
	 */
	private class MarkerLoadTask extends AsyncTask<Placemark, Marker, ArrayList<Marker>>
	{
		private float weight = 1.0f;

		@Override
		protected ArrayList<Marker> doInBackground(Placemark... params)
		{
            return createMarkers(params);
		}

		@Override
		protected void onPostExecute(ArrayList<Marker> markers)
		{
			deliverMarkers(markers);
		}

        protected final ArrayList<Marker> createMarkers(Placemark... params)
        {
            ArrayList<Marker> markers = new ArrayList<Marker>(params.length);
            for(Placemark placemark : params)
            {
                // Checked per placemark so a cancel stops the loop early.
                if(isCancelled())
                    break;
                PlacemarkMarkerOptions markerOptions = PlacemarkMarkerOptions
                        .fromPlacemark(placemark);
                // Applies the map's placemark font size to the options used for new markers, and
                // possibly for reused ones below.
                markerOptions.setTextSizeInDP(callbacks.getMapOptions().PLACEMARK_FONT_SIZE);
                Marker marker = callbacks.getMarker(placemark);
                if(marker != null) {
                    if (marker instanceof PlacemarkMarker)
                    {
                        PlacemarkMarker placemarkMarker = (PlacemarkMarker) marker;
                        // A reused PlacemarkMarker gets the new options only if it has none, or
                        // takes the map font size only while its size is still the default; its
                        // weight is not changed.
                        if (placemarkMarker.getPlacemarkMarkerOptions() == null) {
                            placemarkMarker.setPlacemarkMarkerOptions(markerOptions);
                        } else if (placemarkMarker.getPlacemarkMarkerOptions().getTextSize() == PlacemarkMarker.DEFAULT_TEXT_SIZE){
                            placemarkMarker.getPlacemarkMarkerOptions().setTextSizeInDP(markerOptions.getTextSize());
                        }
                    }
                    markers.add(marker);
                } else if(PlacemarkMarker.isDrawable(context, placemark)) {
                    Marker builtMarker = new PlacemarkMarker.Builder(context, placemark)
                            .setPlacemarkMarkerOptions(markerOptions).build();
                    builtMarker.setWeight(weight);
                    markers.add(builtMarker);
                }
            }
            // A canceled task returns null, so deliverMarkers skips onBatchLoaded and the task
            // never removes itself; cancelLoading and clear empty loadTasks themselves.
            return isCancelled() ? null : markers;
        }

		void setWeight(float weight)
		{
			this.weight = weight;
		}

		protected void deliverMarkers(ArrayList<Marker> markers) {
            if(markers != null)
                onBatchLoaded(this, markers);
        }

	}

}
