/*
 * Application subclass that builds the app-wide image loader, bitmap cache, event tracker and
 * screen info once, in its constructor, and exposes them as static fields with a static context
 * accessor.
 */
package ir.torratro.iranweather.Apps.Base;

import android.app.Application;
import android.content.Context;

import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.ScreenInfo;
import ir.torratro.iranweather.image.BitmapCache;
import ir.torratro.iranweather.image.EventTracker;
import ir.torratro.iranweather.image.ImageLoader;

public class MyApp extends Application {
    public static EventTracker eventTracker = null;
    public static ScreenInfo screenInfo = null;
    public static BitmapCache bitmapCache = null;
    public static ImageLoader imageLoader = null;
    private static MyApp instance;

    public MyApp() {
        // Set first so getAppContext() below already returns this instance.
        instance = this;
        screenInfo = new ScreenInfo();
        eventTracker = new EventTracker(this);
        // Created before the loader, which receives this same cache.
        bitmapCache = new BitmapCache(ApiConfig.CACHE_LIMIT_SMALL, ApiConfig.CACHE_LIMIT_LARGE);
        imageLoader = new ImageLoader(bitmapCache, getAppContext(), ApiConfig.CACHE_AGE_SECONDS);
    }

    /**
     * Returns null until the Application has been constructed.
     */
    public static Context getAppContext() {
        return instance;
    }

}
