package ir.torratro.iranweather.api;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenInfo {
    public int minPixels, maxPixels;
    public double diagonalInches;
    public boolean enabled = true;
    public boolean measured = false;

    public boolean measure(Activity view) {
        if (measured) return true;
        Display display = view.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        minPixels = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
        maxPixels = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);

        double h = outMetrics.widthPixels / outMetrics.xdpi;
        double w = outMetrics.heightPixels / outMetrics.ydpi;
        diagonalInches = Math.sqrt(Math.pow(h, 2) + (Math.pow(w, 2)));
        measured = true;
        return true;
    }
}
