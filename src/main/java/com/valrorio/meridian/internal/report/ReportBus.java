package com.valrorio.meridian.internal.report;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.valrorio.meridian.location.Beacon;

import java.util.List;

/**
 * The SDK's event bus; subscribers get events on the thread that posts them.
 */
public class ReportBus extends Bus {

    /**
     * There is only ever this one bus, since the constructor is private.
     */
    private static final ReportBus instance = new ReportBus();

    private ReportBus() {
        // ThreadEnforcer.ANY lets any thread post and register, and handlers run on the posting
        // thread.
        super(ThreadEnforcer.ANY);
    }

    public static ReportBus getInstance() {
        return instance;
    }

    /**
     * Posted for each batch of scan results, and once a second while scanning.
     */
    public static class VisibleBeaconsResult {
        public final List<Beacon> beacons;

        public VisibleBeaconsResult(List<Beacon> beacons) {
            this.beacons = beacons;
        }
    }
}
