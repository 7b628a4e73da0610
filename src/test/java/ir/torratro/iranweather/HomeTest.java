/*
 * Checks the home page's two tabs, the drawer items that switch them, the cross-fade the page
 * transformer applies, and that texts use the app font, whether it comes from a TextView subclass
 * or from applyFont. Both tests start with the first-run city list dismissed.
 */
package ir.torratro.iranweather;

import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import ir.torratro.iranweather.Apps.Component.TextViewByFont;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (home tabs) and 14 (Persian font). */
public class HomeTest extends AppTest {
    private ViewPager pager;

    private void start() {
        startClosingCityList();
        pager = (ViewPager) activity.findViewById(R.id.viewpager);
    }

    @Test
    public void tabsOpenOnWeatherAndDrawerSwitchesThem() {
        start();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Tools sit at index 0 and weather at 1, and the app opens on weather.
        assertEquals(2, tabs.getTabCount());
        assertEquals("سایر خدمات", tabTitle(tabs, 0));
        assertEquals("وضع هوا", tabTitle(tabs, 1));
        assertEquals(1, pager.getCurrentItem());

        click(R.id.menuItemTools);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(tabs.getTabAt(0).isSelected());
        assertAlphas(1f, 0f);
        click(R.id.menuItemWeather);
        assertEquals(1, pager.getCurrentItem());
        assertAlphas(0f, 1f);
    }

    private static String tabTitle(TabLayout tabs, int i) {
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.title)).getText().toString();
    }

    /** The transformer shows only the page in view: alphas of the tools and weather pages. */
    private void assertAlphas(float tools, float weather) {
        // Runs the pager's scroll so the transformer sets alphas for the final position.
        frames(pager);
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Child order need not match page order, so the tools page is found by its c1 tile.
            boolean isTools = pager.getChildAt(i).findViewById(R.id.c1) != null;
            assertEquals(isTools ? tools : weather, pager.getChildAt(i).getAlpha(), 0.01f);
        }
    }

    @Test
    public void textsUseTheAppFont() {
        start();
        Typeface font = ((TextView) activity.findViewById(R.id.title)).getTypeface();
        assertTrue(activity.findViewById(R.id.title) instanceof TextViewByFont);
        // The shadow's family name records the asset path the Typeface was created from.
        assertEquals("fonts/Ykan.ttf", shadowOf(font).getFontDescription().getFamilyName());
        // so do the tools tiles, made in the pager after the home page started
        TextView tile = (TextView) named(pager, "هشدارها");
        assertEquals("fonts/Ykan.ttf", shadowOf(tile.getTypeface()).getFontDescription().getFamilyName());
        // a page's plain TextViews get the font from applyFont when the page starts
        click(R.id.menuItemSetting);
        TextView plain = (TextView) named(activity.getWindow().getDecorView(), "واحد دما");
        // The view is exactly TextView, not a subclass, so its font can only have come from
        // applyFont.
        assertEquals(TextView.class, plain.getClass());
        assertEquals("fonts/Ykan.ttf", shadowOf(plain.getTypeface()).getFontDescription().getFamilyName());
    }
}
