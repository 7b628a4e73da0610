/*
 * Sends each analytics event as a screen-view hit on a background thread, so trackEvent returns at
 * once. trackEvent queues a TrackTask holding the event's enum name. The task builds a tracker
 * from the stored context and the configured analytics ID, then sends the hit. Failures are
 * logged, not rethrown.
 */
package ir.torratro.iranweather.image;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ir.torratro.iranweather.api.ApiConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 submits Google Analytics events in background tasks */

public class EventTracker {

    private Context context = null;

    public EventTracker(Context context) {
        this.context = context;
    }

    /*
        add submit job to background task.
     */
    public void trackEvent(ApiConfig.AnalyticsEvent eventName) {
        executor.submit(new TrackTask(eventName.name()));
    }

    /**
     * A single-thread executor runs tasks one at a time in submit order, so hits go out in the
     * order trackEvent was called.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public class TrackTask implements Runnable {

        private String eventName;

        public TrackTask(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public void run() {
            try {
                // A fresh tracker is created for every event.
                Tracker t = GoogleAnalytics.getInstance(EventTracker.this.context).newTracker(ApiConfig.ANALYTICS_ID);
                t.setScreenName(eventName);
                t.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Throwable err) {
                ErrorLog.log("tracker", err);
            }
        }
    }
}
