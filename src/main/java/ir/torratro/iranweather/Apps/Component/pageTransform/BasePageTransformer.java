/*
 * Runs each pager page through three steps in order: a reset of rotation, scale, pivot and
 * vertical offset, then the subclass's own transform, then an optional extra hook. Two overridable
 * flags control the horizontal counter-offset and the fading.
 */
package ir.torratro.iranweather.Apps.Component.pageTransform;

import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        applyBaseTransform(page, position);
        applyTransform(page, position);
        applyExtraTransform(page, position);
    }

    protected boolean isFadeEnabled() {
        return true;
    }

    protected abstract void applyTransform(View page, float position);

    protected boolean isTranslationInverted() {
        return false;
    }

    // Resets the page to its default state before the subclass applies its own transform.
    protected void applyBaseTransform(View page, float position) {

        float width = page.getWidth();

        page.setRotationX(0);
        page.setRotationY(0);
        page.setRotation(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setPivotX(0);
        page.setPivotY(0);
        page.setTranslationY(0);
        // Offsetting by -width*position cancels the pager's own sliding. A 1080-pixel page at
        // position 0.5 gets -540 and stays in place for the subclass to move, while inverted mode
        // keeps the normal slide.
        page.setTranslationX(isTranslationInverted()
                ? 0 : -width * position);
        if (isFadeEnabled()) {
            // Pages strictly between -1 and 1 stay visible, and a page at exactly -1 or 1 is
            // hidden.
            page.setAlpha(!(position <= -1.0f || position >= 1.0f) ? 1 : 0);
            page.setEnabled(false);
        } else {
            page.setEnabled(true);
            page.setAlpha(1);
        }
    }

    protected void applyExtraTransform(View page, float position) {
    }
}
