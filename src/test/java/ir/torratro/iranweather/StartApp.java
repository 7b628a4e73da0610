package ir.torratro.iranweather;

import android.view.View;

import org.junit.Test;

/**
 * The start command (see README): starts PMain under Robolectric against the stub weather
 * server, clicks the views named in -Dclick (resource ids, comma-separated, in order) and prints
 * the texts shown after each step.
 */
public class StartApp extends AppTest {
    @Test
    public void run() {
        startApp();
        System.out.println("== start ==\n" + texts(top()));
        String clicks = System.getProperty("click", "");
        for (String name : clicks.split(",")) {
            if (name.trim().isEmpty())
                continue;
            int id = activity.getResources().getIdentifier(name.trim(), "id", activity.getPackageName());
            View v = id == 0 ? null : view(id);
            System.out.println("== click " + name + (v == null ? " (not shown)" : "") + " ==");
            if (v != null) {
                v.performClick();
                for (int i = 0; i < 20; i++)
                    idle();
            }
            System.out.println(texts(top()));
        }
    }
}
