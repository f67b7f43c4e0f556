/*
 * Collects log lines per campaign id in one process-wide, synchronized store that callers reach
 * through getShared. Reads return a copy, so later logging does not change a list already handed
 * out.
 */
package com.valrorio.meridian.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lines recorded for each campaign while it is monitored, oldest first.
 */
public class CampaignLogAdapter {

    private static final CampaignLogAdapter shared = new CampaignLogAdapter();

    private final Map<String, List<String>> logs = new HashMap<>();

    public static CampaignLogAdapter getShared() {
        return shared;
    }

    public synchronized void log(String campaignId, String line) {
        List<String> lines = logs.get(campaignId);
        if (lines == null) {
            // The list for a campaign is created on its first line.
            lines = new ArrayList<>();
            logs.put(campaignId, lines);
        }
        lines.add(line);
    }

    public synchronized List<String> getLogsForCampaign(String campaignId) {
        List<String> lines = logs.get(campaignId);
        // An unknown campaign gives a new empty list rather than null.
        return lines == null ? new ArrayList<String>() : new ArrayList<>(lines);
    }
}
