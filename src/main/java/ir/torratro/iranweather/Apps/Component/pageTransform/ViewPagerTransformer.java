package ir.torratro.iranweather.Apps.Component.pageTransform;

import android.view.View;

/**
 * Cross-fades the pages that the base transform has stacked in place: the page in view is
 * opaque, and one page width away it is fully transparent.
 */
public class ViewPagerTransformer extends BasePageTransformer {
    @Override
    protected void applyTransform(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
