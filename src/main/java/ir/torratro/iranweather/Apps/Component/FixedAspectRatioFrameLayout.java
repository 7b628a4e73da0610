/*
 * RelativeLayout that forces its measured size to a width:height ratio read from XML attributes.
 * The mode picks which side comes from the parent and which is derived; both results are then
 * passed to the superclass as exact sizes.
 */
package ir.torratro.iranweather.Apps.Component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ir.torratro.iranweather.R;

public class FixedAspectRatioFrameLayout extends RelativeLayout {

    /**
     * Defaults give 1:1; a zero in whichever value divides makes onMeasure throw
     * ArithmeticException.
     */
    private int aspectWidth = 1, aspectHeight = 1;
    /** "h" (height from width) unless the layout gives another mode. */
    private String ratioMode = "h";
    /**
     * -1 means unset; filled from the first onMeasure and never updated afterwards.
     */
    private int fixedHeight = -1, fixedWidth = -1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Only the attribute constructors call this; the Context-only constructor keeps 1:1 and mode
     * "h".
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        aspectWidth = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 1);
        aspectHeight = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 1);
        if (a.hasValue(R.styleable.FixedAspectRatioFrameLayout_ratioMode))
            ratioMode = a.getString(R.styleable.FixedAspectRatioFrameLayout_ratioMode);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The first pass's sizes are kept and later added in the "+" modes.
        if (fixedHeight < 0) fixedHeight = originalHeight;
        if (fixedWidth < 0) fixedWidth = originalWidth;

        int measuredWidth = 0, measuredHeight = 0;

        // "vh"/"hv" fit inside both bounds, "v" derives width from height, "h" height from width;
        // a trailing "+" adds the first measured size of the derived side
        if (ratioMode.toLowerCase().equals("vh") || ratioMode.toLowerCase().equals("hv")) {
            measuredWidth = originalWidth;
            // E.g. width 300 and height 200 at 1:1 give height 300, too tall, so height becomes
            // 200 and width 200; at 16:9 the height is 168 and fits.
            measuredHeight = aspectHeight * measuredWidth / aspectWidth;
            if (measuredHeight > originalHeight) {
                measuredHeight = originalHeight;
                measuredWidth = aspectWidth * measuredHeight / aspectHeight;
            }
        } else if (ratioMode.toLowerCase().equals("v+")) {
            measuredHeight = originalHeight;
            // E.g. fixedWidth 50, height 100 and ratio 2:1 give width 50 + 200 = 250.
            measuredWidth = fixedWidth + (aspectWidth * measuredHeight / aspectHeight);
        } else if (ratioMode.toLowerCase().equals("v")) {
            measuredHeight = originalHeight;
            measuredWidth = aspectWidth * measuredHeight / aspectHeight;
        } else if (ratioMode.toLowerCase().equals("h+")) {
            measuredWidth = originalWidth;
            measuredHeight = fixedHeight + (aspectHeight * measuredWidth / aspectWidth);
        } else {
            measuredWidth = originalWidth;
            // Integer division truncates, e.g. ratio 3:2 with width 101 gives 2 * 101 / 3 = 67.
            measuredHeight = aspectHeight * measuredWidth / aspectWidth;
        }

        // The incoming spec modes are ignored and only their sizes used, so children are measured
        // against the computed size as exact.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
