package ir.torratro.iranweather;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torratro.iranweather.Apps.Pages.PMain;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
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
        activity = Robolectric.buildActivity(PMain.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper, giving background tasks (network, images) time to post back. */
    protected void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the scroll animations of v, such as a drawer's slide, as frames would. */
    protected static void frames(View v) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            v.computeScroll();
        }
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
