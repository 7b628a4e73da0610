/*
 * TextView that shrinks its text when it takes more than 95% of its parent's height or 80% of its
 * width, checked after each size change.
 */
package ir.torratro.iranweather.Apps.Component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class TextViewAutoSize extends TextView {
    /**
     * Limits as fractions of the parent's height and width.
     */
    float heightRatio = 0.95f, widthRatio = 0.8f;

    public TextViewAutoSize(Context context) {
        this(context, null);
    }

    public TextViewAutoSize(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewAutoSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void resizeText() {
        // Requires the parent to be a View; the fractions below are of its current size.
        View parent = (View)getParent();

        float fracH = getHeight() * 1.0f / parent.getHeight();
        float fracW = getWidth() * 1.0f / parent.getWidth();
        // The text only shrinks here; nothing enlarges it again.
        if (fracH > heightRatio || fracW > widthRatio) {
            float currentSize = getTextSize();
            // Scales by the tighter limit, e.g. fracH 1.2 and fracW 0.4 give 0.95 / 1.2, about
            // 0.79 of the current size.
            float ratio = Math.min(heightRatio / fracH, widthRatio / fracW);
            // Pixels, because getTextSize returns pixels; the default sp unit would scale the
            // value again.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * currentSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after every size change, so a size change after the new text size checks the limits
        // again.
        resizeText();
    }

}
