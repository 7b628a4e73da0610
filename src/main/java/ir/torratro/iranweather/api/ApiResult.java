/*
 * Turns a raw HTTP result into either a parsed JSON body or a WeatherException carrying a
 * user-facing message. It checks, in order: no result, transport error, status 200 with a body,
 * and otherwise a failed command.
 */
package ir.torratro.iranweather.api;

import ir.torratro.iranweather.image.ErrorLog;
import ir.torratro.iranweather.image.NetworkUtils;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ApiResult {
    public WeatherException error = null;
    public JSONObject json = null;

    public ApiResult(NetworkUtils.HttpResult httpResult) {
        try {
            if (httpResult == null)
                error = new WeatherException("عدم امکان اتصال به اینترنت");
            else if (httpResult.error != null)
                error = new WeatherException("عدم امکان اتصال به سرور");
            else if (httpResult.responseCode == HttpURLConnection.HTTP_OK && httpResult.body != null) {
                json = new JSONObject(httpResult.body);
                // A missing Result key yields null, so equals throws into the catch and the
                // generic error is set. json stays filled even when error is set.
                if (!json.optString("Result", null).equals("OK"))
                    error = new WeatherException("عدم پذیرش دستور");
            } else error = new WeatherException("عدم امکان اجرای دستور");
        } catch (Exception e) {
            ErrorLog.log("Api.ApiResult", e);
            error = new WeatherException("خطا در اجرای دستور");
        }
    }
}
