/*
 * Pinch zoom for an image view: each touch event goes to a ScaleGestureDetector, whose steps
 * multiply the stored zoom and pass it to setZoom, which clamps it and rebuilds the image matrix
 * from scratch on every call.
 */
package ir.torratro.iranweather.Apps.Component;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user zooms by pinching, within the bounds set by setMinZoom/setMaxZoom.
 */
public class TouchImageView extends ImageView {
    private float minZoom = 1f, maxZoom = 3f, zoom = 1f;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Steps multiply the stored zoom, which is already clamped, so reversing a pinch
                // after hitting a bound responds at once.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * New bounds are not applied to the current zoom until the next setZoom; if minZoom exceeds
     * maxZoom, the clamp always yields minZoom.
     */
    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /* zoom 1 fits the image in the view; other zooms scale it around the view's centre, kept within the bounds */
    public void setZoom(float scale) {
        zoom = Math.max(minZoom, Math.min(maxZoom, scale));
        Matrix matrix = new Matrix();
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
            float width = getDrawable().getIntrinsicWidth(), height = getDrawable().getIntrinsicHeight();
            // The smaller ratio keeps the whole drawable visible: 200x100 in a 400x400 view gives
            // min(2, 4) = 2, a 400x200 image shifted down by 100 to centre it.
            float fit = Math.min(getWidth() / width, getHeight() / height);
            matrix.setScale(fit, fit);
            matrix.postTranslate((getWidth() - width * fit) / 2f, (getHeight() - height * fit) / 2f);
        }
        matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims the touch stream, so the detector also receives the later move
        // events of the pinch.
        return true;
    }
}
