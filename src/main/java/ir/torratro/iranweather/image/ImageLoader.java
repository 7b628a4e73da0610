package ir.torratro.iranweather.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ir.torratro.iranweather.Apps.Component.TouchImageView;
import ir.torratro.iranweather.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 loads images from the network into image views in the background,
 returns to the caller immediately and keeps loaded bitmaps in a BitmapCache
*/
public class ImageLoader {
    //stores the cache to prevent multiple downloads
    private BitmapCache cache;
    private Context context;
    /**
     * weak keys let a dropped view leave the map; each view keeps only its newest request.
     */
    private Map<ImageView, ImageRequest> viewRequests
            = Collections.synchronizedMap(new WeakHashMap<ImageView, ImageRequest>());
    private int maxAgeSeconds;
    /*
     runs up to three downloads at a time
    */
    private ExecutorService executor;

    /**
     * the output is always ARGB_8888 so the corners outside the rounded shape stay transparent.
     */
    public static Bitmap roundCorners(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        final float roundPx = 10;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // a 10 pixel radius in bitmap pixels, whatever the bitmap size.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // square off the two bottom corners, only the top ones stay round
        canvas.drawRect(0f, height / 2, width / 2, height, paint);
        canvas.drawRect(width / 2, height / 2, width, height, paint);

        // SRC_IN keeps the source pixels only where the rounded shape was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return output;
    }

    public ImageLoader(BitmapCache cache, Context context, int maxAgeSeconds) {
        this.cache = cache;
        this.context = context;
        this.maxAgeSeconds = maxAgeSeconds;
        // up to three DownloadTasks run at once, sharing one cache.
        executor = Executors.newFixedThreadPool(3);
    }

    private boolean isRequestCancelled(ImageRequest request) {
        // check destination exist
        ImageView view = request.view.get();
        if (view == null) {
            return true;
        }

        // give up if the view now belongs to another request
        ImageRequest currentRequest = viewRequests.get(view);
        // requests are compared by identity; a newer request for the same view cancels this one
        // even when the url is the same.
        if (currentRequest == null || currentRequest != request) {
            return true;
        }

        return false;
    }

    public static class ImageRequest {
        public String url;
        public WeakReference<ImageView> view;
        String options;

        public ImageRequest(String url, ImageView view, String options) {
            this.url = url;
            this.view = new WeakReference<ImageView>(view);
            this.options = options;
        }
    }

    /*
    takes the image from the cache or the network, applies the requested
    effect and hands it to ApplyTask on the UI thread
    */
    public class DownloadTask implements Runnable {
        public ImageRequest request;

        public DownloadTask(ImageRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                // checked before the cache and the network so an abandoned view costs no download.
                if (!isRequestCancelled(request)) {
                    // look for the image in the cache
                    Bitmap bitmap = cache.getBitmap(request.url, maxAgeSeconds);
                    if (bitmap == null) {
                        // if there is no instances in the cache, we download from the network
                        bitmap = NetworkUtils.downloadBitmap(request.url, context);
                        // save in cache
                        if (bitmap != null) {
                            cache.putBitmap(request.url, bitmap);
                        }
                    }

                    // skip if the view was given to another request meanwhile
                    if (!isRequestCancelled(request)) {
                        ImageView imageView = request.view.get();
                        if (bitmap != null && imageView != null) {

                            // apply the requested effect before showing the image

                            if (request.options != null && request.options.contains("<roundTLTR>")) {
                                bitmap = roundCorners(bitmap);
                            } else if (request.options != null && request.options.contains("<gradientMono>")) {
                                bitmap = applyMonoTint(bitmap);
                            }

                            // show the image on the main thread
                            ApplyTask applyTask = new ApplyTask(request, bitmap);
                            // this assumes the view's context is an Activity; otherwise the cast
                            // throws and the error is logged.
                            Activity currentActivity = (Activity) imageView.getContext();
                            currentActivity.runOnUiThread(applyTask);
                        }
                    }
                }
            } catch (Throwable err) {
                ErrorLog.log("DownloadTask", err);
            }
        }
    }

    /*
       puts the loaded bitmap into the view, runs on the UI thread
     */
    public class ApplyTask implements Runnable {
        ImageRequest request;
        Bitmap bitmap;

        public ApplyTask(ImageRequest request, Bitmap bitmap) {
            this.request = request;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            try {
                // check for cancellation
                if (!isRequestCancelled(request)) {
                    ImageView imageView = request.view.get();
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap); // apply into current view
                        // hide progressbar if any specified as the tag in view
                        try {
                            // a tag that is missing or not a ProgressBar is ignored.
                            ProgressBar progress = (ProgressBar)imageView.getTag();
                            progress.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }

                        // the view must be a TouchImageView when this tag is used, or the cast
                        // fails and is logged.
                        if (request.options != null && request.options.contains("<TouchImageView>")) {
                            ((TouchImageView)imageView).setMaxZoom(3f);
                            ((TouchImageView)imageView).setMinZoom(0.5f);
                            ((TouchImageView)imageView).setImageBitmap(bitmap);
                            ((TouchImageView)imageView).setZoom(1f);
                        }
                    }
                }
            } catch (Throwable err) {
                ErrorLog.log("DownloadApply", err);
            }
        }
    }

    public static Bitmap applyMonoTint(Bitmap bitmap) {
        // works on a mutable copy, so the cached bitmap stays unchanged.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = result.getWidth();
        int h = result.getHeight();

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int pixel = result.getPixel(i, j);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // e.g. a pixel of (255, 255, 255) gives avg 255 and maps to (255, 255, 255); black
                // gives (33, 42, 59).
                int avg = (r + g + b) / 3;

                // maps the gray level onto a tint from (33, 42, 59) up to white
                r = 33 + avg * 222 / 255;
                g = 42 + avg * 213 / 255;
                b = 59 + avg * 196 / 255;

                // alpha is forced to 255, so transparent areas become opaque.
                result.setPixel(i, j, Color.argb(255, r, g, b));
            }
        }

        return result;
    }

    public void display(String url, ImageView view) {
        displayWithOptions(url, view, null);
    }

    /*
        adds a download query to the thread pool, return immediately
     */
    public void displayWithOptions(String url, ImageView view, String options) {

        try {
            ImageRequest imageRequest = new ImageRequest(url, view, options);
            // registering first makes any earlier pending request for this view count as
            // cancelled.
            viewRequests.put(view, imageRequest);

            // show progress bar if any in view
            try {
                ProgressBar progress = (ProgressBar)view.getTag();
                progress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
            // the placeholder shows until ApplyTask sets the loaded bitmap.
            view.setImageResource(R.drawable.default_image);
            // fire in background
            DownloadTask downloadTask = new DownloadTask(imageRequest);
            executor.submit(downloadTask);
        } catch (Throwable er) {
            ErrorLog.log("addToDownloadList", er);
        }
    }

}
