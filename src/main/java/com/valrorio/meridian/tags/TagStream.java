/*
 * Keeps a live list of tag beacons for one map over a socket.io connection and reports changes to
 * a Listener. The Builder checks the map key and editor token, then setMapKey creates the socket
 * and registers its handlers without connecting. startUpdatingTags connects; on connect the
 * handler authenticates with the token and location id, and on "authenticated" it subscribes to
 * the location and map. "assets" replaces the whole list, "asset_update" merges or appends one
 * beacon, and "asset_delete" removes one, all under a lock on the beacons list.
 */
package com.valrorio.meridian.tags;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagStream {
	private static final MeridianLogger LOG = MeridianLogger.forTag("TagStream").andFeature(MeridianLogger.Feature.TAGS);

	private Socket socket;
	private EditorKey mapKey;
	private Listener listener;
	private boolean authenticated;
	private final List<TagBeacon> beacons = new ArrayList<>();

	private TagStream() {
	}

	private void connectSocket() {
		// Replacing the key replaces the socket; the old one is disconnected first.
		if (socket != null) {
			socket.disconnect();
		}
		IO.Options options = new IO.Options();
		options.path = "/streams/v1beta1/tracking/websocket";
		try {
			// Connects to the tags base URI with the given path and uses the "/locations"
			// namespace of that manager.
			socket = IO.socket(Meridian.getShared().getTagsBaseUri().toString(), options)
				.io()
				.socket("/locations");
		} catch (URISyntaxException e) {
			LOG.wtf("", e);
		}

		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// Only authenticate when not already authenticated
				if (authenticated) {
					return;
				}

				try {
					JSONObject authObject = new JSONObject();
					authObject.put("token", Meridian.getShared().getEditorToken());
					authObject.put("locationID", mapKey.getParent().getId());
					socket.emit("authenticate", authObject);
				} catch (JSONException e) {
					LOG.wtf("Should never have happened", e);
				}
			}
		});

		socket.on("authenticated", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				authenticated = true;
				try {
					JSONObject subOptions = new JSONObject();
					subOptions.put("locationID", mapKey.getParent().getId());
					subOptions.put("mapID", mapKey.getId());
					socket.emit("subscribe", subOptions);
				} catch (JSONException e) {
					LOG.wtf("Should never have happened", e);
				}
			}
		});

		socket.on("unauthenticated", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				LOG.d("unauthenticated");
				authenticated = false;
			}
		});

		socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				LOG.d("Disconnected");
				authenticated = false;
			}
		});

		socket.on("error", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				LOG.e("Error");
			}
		});

		socket.on("reconnect", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				LOG.d("Reconnected");
			}
		});
		socket.on("reconnectAttempt", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				LOG.d("Reconnect attempt");
			}
		});

		socket.on("assets", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// The lock guards the list against the other handlers that change it.
				synchronized (beacons) {
					beacons.clear();
					if (args != null && args.length > 0 && args[0] != null) {
						JSONArray assets = (JSONArray) args[0];
						for (int i = 0; i < assets.length(); ++i) {
							try {
								TagBeacon beacon = TagBeacon.fromJSON(assets.getJSONObject(i));
								beacons.add(beacon);
							} catch (JSONException e) {
								LOG.e("JSON error", e);
							}
						}
					}
				}
				// The listener gets a copy, so later list changes do not affect it; an empty
				// result is not reported.
				if (listener != null && !beacons.isEmpty()) {
					listener.onTagsUpdated(new ArrayList<>(beacons));
				}
			}
		});

		socket.on("asset_update", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				JSONObject assetJSON = (JSONObject) args[0];
				final TagBeacon tagBeacon = TagBeacon.fromUpdateJSON(assetJSON);
				final ArrayList<TagBeacon> updated = new ArrayList<>(1);

				synchronized (beacons) {
					// indexOf matches by MAC, so a known tag is updated in place and keeps fields
					// such as map name from its full parse.
					int idx = beacons.indexOf(tagBeacon);
					if (idx >= 0) {
						TagBeacon other = beacons.get(idx);
						other.updateFromJSON(assetJSON);
						updated.add(other);
					} else {
						beacons.add(tagBeacon);
						updated.add(tagBeacon);
					}
				}

				// Reports only the one changed beacon, not the whole list.
				if (listener != null && !beacons.isEmpty()) {
					listener.onTagsUpdated(updated);
				}
			}
		});

		socket.on("asset_delete", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				JSONObject assetJSON = (JSONObject) args[0];
				TagBeacon deletedBeacon = TagBeacon.fromUpdateJSON(assetJSON);
				synchronized (beacons) {
					// When the tag is known, the stored instance with its full data is reported;
					// otherwise the listener gets the instance built from the delete message
					// alone.
					int idx = beacons.indexOf(deletedBeacon);
					if (idx >= 0) {
						deletedBeacon = beacons.get(idx);
						beacons.remove(idx);
					}
				}
				if (listener != null) {
					final ArrayList<TagBeacon> removed = new ArrayList<>(1);
					removed.add(deletedBeacon);
					listener.onTagsRemoved(removed);
				}
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The new socket is not connected; startUpdatingTags must be called again.
	 */
	public void setMapKey(EditorKey mapKey) {
		this.mapKey = mapKey;
		connectSocket();
	}

	/**
	 * Does nothing unless the current Sku allows tags.
	 */
	public void startUpdatingTags() {
		if (Sku.getShared().showTags()) {
			socket.connect();
		}
	}

	public void stopUpdatingTags() {
		// Disconnects but keeps the current beacons list.
		socket.disconnect();
	}

	public static class Builder {
		private EditorKey mapKey;
		private Listener listener;

		/**
		 * Checks run in this order, and the token must be set because the connect handler sends
		 * it. A null listener is allowed; handlers skip notification then.
		 */
		public TagStream build() {
			if (mapKey == null) {
				throw new IllegalStateException("MapKey must be provided");
			}
			if (mapKey.getParent() == null) {
				throw new IllegalStateException("MapKey must include the parent key");
			}
			if (Strings.isNullOrEmpty(Meridian.getShared().getEditorToken())) {
				throw new IllegalStateException("The Meridian Editor token must first be set through Meridian.setEditorToken(Token)");
			}

			TagStream tagStream = new TagStream();
			tagStream.setListener(listener);
			tagStream.setMapKey(mapKey);
			return tagStream;
		}

		public Builder setListener(Listener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setMapKey(EditorKey mapKey) {
			this.mapKey = mapKey;
			return this;
		}
	}

	/**
	 * onTagsUpdated receives the full list after "assets" and a one-element list after
	 * "asset_update"; onTagsRemoved receives a one-element list.
	 */
	public interface Listener {
		void onTagsUpdated(List<TagBeacon> tags);

		void onTagsRemoved(List<TagBeacon> tags);
	}
}
