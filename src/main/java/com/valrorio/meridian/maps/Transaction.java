/*
 * Describes a batch of markers to update, remove or invalidate, with an animation duration and an
 * optional listener for completion, cancel and failure. The only way to get one is the Builder,
 * which edits a single Transaction and returns that same object from build. Changes made through
 * the builder after build therefore show in the built transaction. Each instance takes the next id
 * from a static AtomicLong, so ids stay distinct across threads.
 */
package com.valrorio.meridian.maps;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Transaction {
    public interface Listener {
        void onTransactionAnimationComplete();
        void onTransactionCanceled();
        void onTransactionComplete();
        void onTransactionFailed();
    }

    public enum Type {
        UPDATE,
        REMOVE,
        INVALIDATE
    }

    /**
     * Starts at 0, so the first transaction gets id 1.
     */
    private static AtomicLong idSequence = new AtomicLong(0);

    private long animationDuration = 500;
    private Listener listener;
    private final List<Marker> markers = new ArrayList<>();
    private Type type = Type.UPDATE;
    private final long transactionId = idSequence.incrementAndGet();

    private Transaction() {
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    public long getId() {
        return transactionId;
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * Returns null rather than an empty array when there are no markers. Otherwise each call
     * returns a new array.
     */
    public Marker[] getMarkers() {
        return markers.size() <= 0 ? null : markers.toArray(new Marker[markers.size()]);
    }

    public Type getType() {
        return type;
    }

    /**
     * A duration of 0 or less is not animated.
     */
    public boolean isAnimated() {
        return animationDuration > 0;
    }

    public static class Builder {
        /**
         * One Transaction per builder; build hands out this same instance each time.
         */
        private final Transaction transaction = new Transaction();

        public Builder addMarker(@NonNull Marker marker) {
            transaction.markers.add(marker);
            return this;
        }

        /**
         * Markers are appended as given; duplicates are kept.
         */
        public Builder addMarkers(@NonNull Collection<Marker> markers) {
            transaction.markers.addAll(markers);
            return this;
        }

        public Transaction build() {
            return transaction;
        }

        public long getSize() {
            return transaction.markers.size();
        }

        public Builder setAnimated(boolean animated) {
            // Turning animation on restores 500 ms when the duration is 0 or negative, and keeps a
            // positive custom duration. Turning it off sets 0.
            transaction.animationDuration = animated ? ( transaction.animationDuration <= 0 ? 500 : transaction.animationDuration ) : 0;
            return this;
        }

        /**
         * Any value is accepted. A value of 0 or less turns animation off by way of isAnimated.
         */
        public Builder setAnimationDuration(long duration) {
            transaction.animationDuration = duration;
            return this;
        }

        public Builder setListener(@NonNull Listener listener) {
            transaction.listener = listener;
            return this;
        }

        public Builder setType(@NonNull Type type) {
            transaction.type = type;
            return this;
        }
    }
}
