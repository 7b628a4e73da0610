/*
 * Static helpers that fetch an API URL as an ApiResult and map a download name to a file in public
 * Documents storage.
 */
package ir.torratro.iranweather.api;

import android.os.Environment;

import ir.torratro.iranweather.image.ErrorLog;
import ir.torratro.iranweather.image.NetworkUtils;

import java.io.File;

public class ApiUtils {

    public static ApiResult fetch(String url) {
        try {
            NetworkUtils.HttpResult httpResult = NetworkUtils.requestAuthorized(url, null, null);
            return new ApiResult(httpResult);
        } catch (Exception e) {
            // Any exception becomes ApiResult(null), which reports the no-connection message.
            ErrorLog.log("Api.getProfile", e);
            return new ApiResult(null);
        }
    }

    public static File toLocalFile(String name) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "WeatherData");
        // Backslashes and slashes become dashes so the name stays inside WeatherData; for example,
        // "a/b.pdf" becomes "a-b.pdf".
        name = name.replaceAll("\\\\", "-").replaceAll("/", "-");
        return new File(folder.getPath() + File.separator + name);
    }
}
