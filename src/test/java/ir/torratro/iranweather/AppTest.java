package ir.torratro.iranweather;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import ir.torratro.iranweather.Apps.Pages.PMain;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app as a user does: the stub weather server (stubs/server) is
 * started once per JVM and the app is pointed at it through the weather.server setting before
 * the app's classes first load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PMain activity;

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("weather.server") == null) {
            Object server = Class.forName("WeatherServer").getMethod("start", int.class, String.class)
                    .invoke(null, 0, "stubs/data");
            int port = ((com.sun.net.httpserver.HttpServer) server).getAddress().getPort();
            System.setProperty("weather.server", "http://127.0.0.1:" + port);
        }
    }

    /** Starts the launcher activity and lets the home page settle. */
    protected PMain startApp() {
        // granted at install on a device; the analytics library turns itself off without them.
        // Dry run: it only logs the hits it would send, so nothing leaves this machine.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        activity = Robolectric.buildActivity(PMain.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the app and closes the city list that a first start opens. */
    protected void startClosingCityList() {
        startApp();
        waitFor("first-run city list", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("انتخاب شهر", ((TextView) view(R.id.text1)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    /** Runs the main looper, giving background tasks (network, images) time to post back. */
    protected void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the scroll animations under v, such as a drawer's slide or a pager's swipe, as the
     * frames that Robolectric does not draw would.
     */
    protected static void frames(View v) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            computeScroll(v);
        }
    }

    private static void computeScroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                computeScroll(((ViewGroup) v).getChildAt(i));
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The top window's root: the latest showing dialog, else the activity. */
    protected View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    protected View view(int id) {
        View v = top().findViewById(id);
        if (v == null)
            v = activity.findViewById(id);
        return v;
    }

    /** The first shown view whose id name, text or content description is the given name. */
    protected static View named(View v, String name) {
        if (!v.isShown())
            return null;
        if ((v.getId() > 0 && name.equals(v.getResources().getResourceEntryName(v.getId())))
                || name.equals(String.valueOf(v.getContentDescription()))
                || (v instanceof TextView && name.contentEquals(((TextView) v).getText())))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = named(((ViewGroup) v).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the view shown under that name, as a finger would: the nearest clickable view takes it. */
    protected void tap(String name) {
        View v = named(top(), name);
        assertNotNull(name + " not shown", v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /**
     * First time: starts the app and closes the first-run city list by picking a city; later: goes
     * back to the home page. Then goes to the tools tab and taps a tile.
     */
    protected void openTile(String tile) {
        if (activity == null) {
            startApp();
            waitFor("first-run city list", () -> named(top(), "تهران (مهرآباد)") != null);
            tap("تهران (مهرآباد)");
        } else {
            activity.onBackPressed();
            idle();
        }
        tap("سایر خدمات");
        tap(tile);
    }

    /**
     * Drags a finger down from the top of the list and lifts it: the layout takes the pull and
     * starts its spinner. Its listener runs when the spinner's view animation ends, which needs
     * frames Robolectric does not draw, so the layout's own listener is then called as that end would.
     */
    protected void pull(SwipeRefreshLayout v) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 600; y += 20)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue("pull taken", v.isRefreshing());
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
        assertEquals("reload started", View.VISIBLE, view(R.id.progressBar1).getVisibility());
    }

    protected void click(int id) {
        View v = view(id);
        assertTrue("no view " + activity.getResources().getResourceEntryName(id), v != null && v.performClick());
        idle();
    }

    /** Texts of the shown TextViews under root, in layout order, separated by new lines. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
