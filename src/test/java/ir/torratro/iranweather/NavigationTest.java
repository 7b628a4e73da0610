package ir.torratro.iranweather;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import ir.torratro.iranweather.api.ApiConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start and navigation) and 13 (web site). */
public class NavigationTest extends AppTest {
    static final String EXIT_PROMPT = "جهت خروج مجددا دکمه بازگشت را کلیک نمایید";

    /** Whether the drawer is open once its slide has run (Robolectric draws no frames). */
    private boolean drawerOpen() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        frames(drawer);
        return drawer.isDrawerOpen(Gravity.END);
    }

    /** The screen views for ApiConfig.ANALYTICS_ID that the analytics library's dry run logged. */
    private java.util.List<String> analyticsScreens() {
        java.util.List<String> screens = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (!item.msg.startsWith("Dry run enabled. Would have sent hit: "))
                continue;
            java.util.List<String> fields = java.util.Arrays.asList(item.msg.split(": ", 2)[1].split(", "));
            if (fields.contains("tid=" + ApiConfig.ANALYTICS_ID) && fields.contains("t=screenview"))
                for (String field : fields)
                    if (field.startsWith("cd="))
                        screens.add(field.substring(3));
        }
        return screens;
    }

    private boolean menu() {
        named(top(), "منو").performClick();
        return drawerOpen();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void drawerBackExitFavouritesNotificationAndAnalytics() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, new Notification());
        nm.notify(1, new Notification());
        startClosingCityList();
        assertEquals("سازمان هواشناسی کشور", title());
        // resuming cancels notification 0 only
        assertNull(shadowOf(nm).getNotification(0));
        assertNotNull(shadowOf(nm).getNotification(1));
        waitFor("analytics", () -> analyticsScreens().size() >= 2);
        assertEquals("[ApplicationOpen, PageHome]", analyticsScreens().toString());

        // the menu button opens and closes the drawer; back closes it too
        assertTrue(menu());
        assertFalse(menu());
        assertTrue(menu());
        activity.onBackPressed();
        idle();
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());

        // a drawer item opens its page and closes the drawer; back pops the page
        assertTrue(menu());
        click(R.id.menuItemSetting);
        assertFalse(drawerOpen());
        assertEquals("تنظیمات", title());
        activity.onBackPressed();
        idle();
        assertEquals("سازمان هواشناسی کشور", title());

        // with still no city saved, the home page opens the city list again
        ShadowDialog.getLatestDialog().dismiss();

        // drawer City opens the city list, the favourites button the favourites list
        assertTrue(menu());
        click(R.id.menuItemCity);
        assertFalse(drawerOpen());
        assertEquals("انتخاب شهر", ((TextView) view(R.id.text1)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        named(top(), "شهرهای مورد علاقه").performClick();
        idle();
        assertEquals("شهرهای مورد علاقه", ((TextView) view(R.id.text1)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        // on the home page, back only prompts; a second back within 5 s exits
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(EXIT_PROMPT, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceFarApartDoesNotExit() throws Exception {
        startClosingCityList();
        activity.onBackPressed();
        java.lang.reflect.Field last = activity.getClass().getDeclaredField("lastBackPress");
        last.setAccessible(true);
        ((java.util.Calendar) last.get(activity)).add(java.util.Calendar.SECOND, -6);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(EXIT_PROMPT, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void webSiteFromDrawer() {
        startClosingCityList();
        assertTrue(menu());
        click(R.id.menuItemWeb);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ApiConfig.SITE_URL, intent.getDataString());
        assertFalse(drawerOpen());
    }
}
