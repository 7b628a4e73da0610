/*
 * TextView that, in each constructor, passes itself to ErrorLog.applyFont with a flag read from
 * the customFont XML attribute.
 */
package ir.torratro.iranweather.Apps.Component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import ir.torratro.iranweather.R;
import ir.torratro.iranweather.image.ErrorLog;

public class TextViewByFont extends TextView {
    /**
     * Stays false for the Context-only constructor, which has no attributes to read.
     */
    boolean customFont = false;

    public TextViewByFont(Context context) {
        super(context);
        ErrorLog.applyFont(this, context, customFont);
    }

    public TextViewByFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewByFont);
        // The customFont attribute turns the custom font on; default is off.
        customFont = a.getBoolean(R.styleable.TextViewByFont_customFont, false);
        // Recycled before applyFont runs; the flag has already been copied out.
        a.recycle();
        ErrorLog.applyFont(this, context, customFont);
    }

    public TextViewByFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This overload of obtainStyledAttributes takes no default style, so defStyleAttr does not
        // supply customFont.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewByFont);
        customFont = a.getBoolean(R.styleable.TextViewByFont_customFont, false);
        a.recycle();
        ErrorLog.applyFont(this, context, customFont);
    }
}
