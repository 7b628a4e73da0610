/*
 * Abstract activity base that holds a FragmentNavigator and trims the shared bitmap cache on low
 * memory.
 */
package ir.torratro.iranweather.Apps.Base;

import android.app.Activity;
import android.util.Log;

public abstract class BaseActivity extends Activity {
    public FragmentNavigator navigator;

    /**
     * No-op hook; FragmentNavigator calls it after each navigation with the fragment now shown and
     * its level.
     */
    public void onNavigated(BaseFragment currentFragment, int currentFragmentId) {

    }

    @Override
    public void onLowMemory() {
        Log.i("BaseActivity", "OnLowMemory invoked");
        MyApp.bitmapCache.trimToLimit(true);
        super.onLowMemory();
    }
}
