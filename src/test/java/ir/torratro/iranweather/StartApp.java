package ir.torratro.iranweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): starts PMain under Robolectric against the stub weather
 * server, clicks the views named in -Dclick (id names, texts or content descriptions, comma-separated,
 * in order) and prints
 * the texts shown after each step. Under native graphics (-Drobolectric.graphicsMode=NATIVE, where
 * Robolectric has them for this machine) it also saves each step's screen in target/screens.
 */
public class StartApp extends AppTest {
    @Test
    public void run() throws Exception {
        startApp();
        settle();
        System.out.println("== start ==\n" + texts(top()));
        screenshot(0);
        String clicks = System.getProperty("click", "");
        int step = 0;
        for (String name : clicks.split(",")) {
            if (name.trim().isEmpty())
                continue;
            View v = named(top(), name.trim());
            System.out.println("== click " + name + (v == null ? " (not shown)" : "") + " ==");
            if (v != null) {
                tap(name.trim());
                settle();
            }
            System.out.println(texts(top()));
            screenshot(++step);
        }
    }

    private void screenshot(int step) throws Exception {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE)
            return;
        View root = top().getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/screens/step" + step + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /**
     * Gives the server's answers time to arrive, runs the slides they start (drawer, pager) and
     * prints the latest toast.
     */
    private void settle() {
        for (int i = 0; i < 20; i++)
            idle();
        frames(top());
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
