/*
 * Static helpers shared across the app, with no state between calls: error logging under one tag,
 * JSON reads with or without defaults, a Gregorian-to-Jalali conversion, font application from
 * assets, UTF-8 asset reading, and downloading a URL to a file that openFile can then hand to a
 * viewer through a FileProvider URI.
 */
package ir.torratro.iranweather.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import ir.torratro.iranweather.api.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Vector;

/*
  shared helpers: error logging, JSON reads, Jalali dates, fonts, assets and file downloads
 */
public class ErrorLog {
    private static final String TAG = "IranWeather";

    public static void log(String where, Throwable error) {
        Log.e(TAG, where, error);
    }

    /* a key without default must exist, or JSONException is thrown */
    public static String getString(JSONObject obj, String key) throws JSONException {
        return obj.getString(key);
    }

    /**
     * optString gives defaultValue when the key is missing instead of throwing.
     */
    public static String getString(JSONObject obj, String key, String defaultValue) {
        return obj.optString(key, defaultValue);
    }

    /* numbers may come as JSON numbers or as numeric strings */
    public static double getDouble(JSONObject obj, String key) throws JSONException {
        return obj.getDouble(key);
    }

    public static class JalaliDate {
        public int year, month, day;
    }

    /* Gregorian to Jalali (Solar Hijri) by day count from a fixed epoch */
    public static JalaliDate toJalali(Calendar cal) {
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy = cal.get(Calendar.YEAR), gm = cal.get(Calendar.MONTH) + 1, gd = cal.get(Calendar.DAY_OF_MONTH);
        // Past February the leap-day count runs through gy itself, so that year's February 29 is
        // already counted; before March it stops at the previous year.
        int leapYear = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + gd + daysBeforeMonth[gm - 1];
        JalaliDate res = new JalaliDate();
        // Each 12053 days advance the year by 33, and each 1461 by 4, leaving the day offset
        // within a four-year block.
        res.year = (int) (-1595 + 33 * (days / 12053));
        days %= 12053;
        res.year += 4 * (days / 1461);
        days %= 1461;
        // The first year of a block holds offsets 0 to 365, which is 366 days; later years take
        // 365 each, so offset 366 becomes the next year's offset 0.
        if (days > 365) {
            res.year += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // Offsets below 186 fall in six 31-day months, the rest in 30-day months: offset 73 gives
        // month 1 + 73/31 = 3 and day 1 + 73%31 = 12, while offset 200 gives month 7 and day 15.
        res.month = (int) (days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30);
        res.day = (int) (days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30);
        return res;
    }

    /* puts the app font on every TextView under the given view */
    public static void applyFont(View view, Context context) {
        // TextView subclasses such as Button also match here; a ViewGroup is walked child by
        // child, and other views are left alone.
        if (view instanceof TextView) {
            applyFont((TextView) view, context, false);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                applyFont(group.getChildAt(i), context);
        }
    }

    /* customFont picks the alternative font file */
    public static void applyFont(TextView view, Context context, boolean customFont) {
        try {
            view.setTypeface(Typeface.createFromAsset(context.getAssets(),
                    customFont ? ApiConfig.FONT_PATH_ALT : ApiConfig.FONT_PATH));
        } catch (Exception e) {
            log("applyFont", e);
        }
    }

    public static Vector<String> readLines(Context context, String assetName) throws Exception {
        Vector<String> lines = new Vector<String>();
        // Failures to open or read propagate; the reader is closed either way, and an empty asset
        // gives an empty Vector.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                lines.add(line);
        } finally {
            reader.close();
        }
        return lines;
    }

    /* saves the body of url into file and returns the number of bytes written */
    public static long downloadToFile(String url, Context context, File file) throws Exception {
        InputStream in = new URL(url.replace(" ", "%20")).openStream();
        OutputStream out = new FileOutputStream(file);
        long length = 0;
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                length += n;
            }
        } finally {
            in.close();
            out.close();
        }
        return length;
    }

    /* shows the file in an app that can view its type */
    public static void openFile(Context context, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        // An unknown extension leaves type null, and the intent then falls back to a wildcard
        // type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for that authority.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        // NEW_TASK lets a non-activity context start the viewer, and the grant lets the viewer
        // read the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
