/*
 * Measures the display once and caches its short and long sides in pixels and its physical
 * diagonal in inches.
 */
package ir.torratro.iranweather.api;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenInfo {
    public int minPixels, maxPixels;
    public double diagonalInches;
    public boolean enabled = true;
    public boolean measured = false;

    public boolean measure(Activity activity) {
        // Later calls return at once and keep the cached values.
        if (measured) return true;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        minPixels = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
        maxPixels = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);

        // Pixels divided by dots per inch give inches; for example, 1080x1920 at 420 dpi is about
        // 2.57 by 4.57 inches, a diagonal near 5.25.
        double widthInches = outMetrics.widthPixels / outMetrics.xdpi;
        double heightInches = outMetrics.heightPixels / outMetrics.ydpi;
        diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + (Math.pow(heightInches, 2)));
        measured = true;
        return true;
    }
}
