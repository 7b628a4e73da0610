// Stand-in for the analytics service's entry point (no registry here serves it): it hands out
// local trackers and sends nothing over the network.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class e {
    private static e instance;
    private final Map<String, h> trackers = new HashMap<String, h>();

    public static synchronized e a(Context context) {
        if (instance == null)
            instance = new e();
        return instance;
    }

    /* the tracker of one property id */
    public synchronized h a(String propertyId) {
        if (!trackers.containsKey(propertyId))
            trackers.put(propertyId, new h());
        return trackers.get(propertyId);
    }
}
