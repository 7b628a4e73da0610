package ir.torratro.iranweather.Apps.Base;

import android.app.Application;
import android.content.Context;

import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.ScreenInfo;
import ir.torratro.iranweather.image.BitmapCache;
import ir.torratro.iranweather.image.EventTracker;
import ir.torratro.iranweather.image.ImageLoader;

public class MyApp extends Application {
    public static EventTracker prefs = null;
    public static ScreenInfo registry = null;
    public static BitmapCache cacheManager = null;
    public static ImageLoader dataManager = null;
    private static MyApp instance;

    public MyApp() {
        // Set first so that getAppContext below already returns this application while the loader
        // is built; the other singletons depend on that order.
        instance = this;
        registry = new ScreenInfo();
        prefs = new EventTracker(this);
        cacheManager = new BitmapCache(ApiConfig.CACHE_LIMIT_SMALL, ApiConfig.CACHE_LIMIT_LARGE);
        dataManager = new ImageLoader(cacheManager, getAppContext(), ApiConfig.CACHE_AGE_SECONDS);
    }

    /**
     * Returns null until the application object has been constructed.
     */
    public static Context getAppContext() {
        return instance;
    }

}
