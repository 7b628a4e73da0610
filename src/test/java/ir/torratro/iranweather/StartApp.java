package ir.torratro.iranweather;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts PMain under Robolectric against the stub weather
 * server, clicks the views named in -Dclick (id names, texts or content descriptions, comma-separated,
 * in order) and prints
 * the texts shown after each step.
 */
public class StartApp extends AppTest {
    @Test
    public void run() {
        startApp();
        settle();
        System.out.println("== start ==\n" + texts(top()));
        String clicks = System.getProperty("click", "");
        for (String name : clicks.split(",")) {
            if (name.trim().isEmpty())
                continue;
            View v = named(top(), name.trim());
            System.out.println("== click " + name + (v == null ? " (not shown)" : "") + " ==");
            if (v != null) {
                v.performClick();
                settle();
            }
            System.out.println(texts(top()));
        }
    }

    /** Gives the server's answers time to arrive and prints the latest toast. */
    private void settle() {
        for (int i = 0; i < 20; i++)
            idle();
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
