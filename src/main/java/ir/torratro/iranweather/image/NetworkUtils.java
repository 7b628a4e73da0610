/*
 * Performs HTTP work. downloadBitmap fetches and decodes an image. requestAuthorized adds an
 * Authorization header to the given list and sends a GET through sendRequest. sendRequest reads
 * the whole response as text and wraps the text, status code and any exception in an HttpResult.
 * Exceptions are logged through ErrorLog rather than thrown to callers.
 */
package ir.torratro.iranweather.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/*
     helpers for plain HTTP requests and image downloads
 */
public class NetworkUtils {
    /*
        downloads an image from the given address,
        returns null if anything fails
     */
    public static Bitmap downloadBitmap(String url, Context c) {
        Bitmap result = null;
        try {
            // Spaces become %20 so addresses containing spaces still parse; other characters are
            // left as given.
            url = url.replaceAll(" ", "%20");
            URL u = new URL(url);
            URLConnection connection = u.openConnection();
            InputStream is = connection.getInputStream();
            // decodeStream gives null for data it cannot decode, so the caller sees null just as
            // on a network error.
            result = BitmapFactory.decodeStream(is);
        } catch (Throwable err) {
            ErrorLog.log("getBitmapFromUrl", err);
        }
        return result;
    }

    /* a single request header: name and value */
    public static class RequestHeader {
        public String name;
        public String value;

        public RequestHeader(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /*
     sends a GET request with the given headers and returns the
     response text and code, or the error that stopped the request
     */
    private static HttpResult sendRequest(String urlString, Vector<RequestHeader> headers) {
        HttpResult result = null;
        try {
            urlString = urlString.replace(" ", "%20");
            URL url = new URL(urlString);
            // establish request
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // A stalled read fails after 10 s and a stalled connect after 15 s; the outer catch
            // then returns a result with null body and code 0.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            // Headers are applied in list order; a later header with the same name replaces an
            // earlier one.
            if (headers != null) {
                for (int i = 0; i < headers.size(); i++) {
                    RequestHeader header = headers.get(i);
                    urlConnection.setRequestProperty(header.name, header.value);
                }
            }
            urlConnection.connect();

            InputStream is = null;
            int responseCode = 0;

            try {
                // For a status of 400 or above getInputStream throws, so the caller gets code 0
                // and the exception instead of that status.
                responseCode = urlConnection.getResponseCode();
                is = urlConnection.getInputStream();
                // the text is decoded with the platform default charset.
                InputStreamReader reader = new InputStreamReader(is);

                char[] buff = new char[100000];
                String text = "";
                int read;

                // Appends chunks of up to 100000 chars until read reports end of stream; for
                // example, a 250000-char body takes reads of 100000, 100000 and 50000, then one
                // returning -1.
                do {
                    read = reader.read(buff, 0, 100000);
                    if (read > 0) {
                        text += new String(buff, 0, read);
                    }
                } while (read > 0);

                result = new HttpResult(text, responseCode, null);
            } finally {
                // Runs whether reading succeeded or not; a failure while closing is only logged,
                // so a result already built is still returned.
                try {
                    if (is != null) {
                        is.close();
                    }
                    urlConnection.disconnect();
                } catch (Exception error) {
                    ErrorLog.log("MyTools.getTextFromUrl.internal", error);
                }
            }

        } catch (Exception error) {
            result = new HttpResult(null, 0, error);
            ErrorLog.log("postGeneralData", error);
        }
        return result;
    }

    public static HttpResult requestAuthorized(String urlString, Vector<RequestHeader> headers, AuthData auth) {
        // The returned list must be used because a new one is created when headers is null.
        headers = addAuthHeader(headers, auth);
        return sendRequest(urlString, headers);
    }

    public static class AuthData {
        public String token;
    }

    public static Vector<RequestHeader> addAuthHeader(Vector<RequestHeader> headers, AuthData auth) {
        try {
            if (auth != null) {
                if (headers == null) {
                    headers = new Vector<RequestHeader>();
                }
                // The token is sent unchanged as the header value. It is appended to the caller's
                // own list, so reusing one list adds another header on each call. With null auth
                // the list is returned as is, possibly null.
                headers.add(new RequestHeader("Authorization", auth.token));
            }
        } catch (Throwable err) {
            ErrorLog.log("addAuthorizationData", err);
        }
        return headers;
    }

    /**
     * error is null on success; body is null and responseCode 0 when error is set.
     */
    public static class HttpResult {
        public HttpResult(String body, int responseCode, Exception error) {
            this.body = body;
            this.responseCode = responseCode;
            this.error = error;
        }

        public String body;
        public int responseCode;
        public Exception error;
    }

}
