// Stand-in for the analytics tracker: keeps the screen name and records each sent hit locally.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.Vector;

public class h {
    private String screenName;
    public final Vector<String> sentScreens = new Vector<String>();

    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void a(Map<String, String> hit) {
        sentScreens.add(screenName);
        Log.i("Analytics", screenName + " " + hit);
    }
}
