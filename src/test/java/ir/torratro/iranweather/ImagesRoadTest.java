/*
 * Checks the satellite, radar, rain-map and road-weather pages against the stub weather server
 * named by the weather.server system property. fetch downloads raw bytes from the server and items
 * parses the "Items" array of a JSON answer, so each test builds its own expected data
 * independently of the app. The image test decodes each server file to a Bitmap and compares
 * pixels with what image views show through shown and shows. The road test reads the routes from
 * road.txt, drives the source and destination pickers through pick and checks the listed stations
 * through rows and checkRoute. Every check waits with waitFor, because the pages load
 * asynchronously.
 */
package ir.torratro.iranweather;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.torratro.iranweather.Apps.Base.MyApp;
import ir.torratro.iranweather.Apps.Component.TouchImageView;
import ir.torratro.iranweather.api.ApiConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** Jobs 8 (satellite, radar and rain map images) and 9 (road weather), driven from the tools tiles. */
public class ImagesRoadTest extends AppTest {

    /**
     * Builds the URL from the server property plus "/WeatherServer/" and the path, with spaces
     * replaced by %20 because file names may contain them; try-with-resources closes the stream
     * even when reading throws.
     */
    private static byte[] fetch(String path) throws Exception {
        try (InputStream in = new URL(System.getProperty("weather.server") + "/WeatherServer/"
                + path.replace(" ", "%20")).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Copies 8192-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Decodes the body as UTF-8; a JSON answer without an "Items" array throws a JSONException and
     * fails the test.
     */
    private static JSONArray items(String path) throws Exception {
        return new JSONObject(new String(fetch(path), StandardCharsets.UTF_8)).getJSONArray("Items");
    }

    /**
     * Returns null while no drawable is set, since instanceof is false for null, and for any
     * drawable that is not a BitmapDrawable.
     */
    private static Bitmap shown(ImageView v) {
        Drawable d = v.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * A pixel comparison that stays false until an image arrives, so it can serve as a polled
     * waitFor condition.
     */
    private static boolean shows(ImageView v, Bitmap expected) {
        Bitmap b = shown(v);
        return b != null && b.sameAs(expected);
    }

    @Test
    public void imagePagesShowTheServersFilesLargeAndCached() throws Exception {
        // Each row gives the tile id, the server folder and the page title expected.
        String[][] pages = {{"c4", "satellite", "تصاویر ماهواره ای"}, {"c5", "radar", "تصاویر رادار"},
                {"c7", "bareshmaps", "نقشه پیش بینی بارش"}};
        for (String[] page : pages) {
            JSONArray files = items("GetFileList/" + page[1]);
            // At least two files are needed, because the test compares the first two images and
            // taps thumbnail 1.
            assertTrue(files.length() >= 2);
            List<String> names = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            List<Bitmap> images = new ArrayList<>();
            for (int i = 0; i < files.length(); i++) {
                String name = files.getJSONObject(i).getString("fileName");
                String ext = files.getJSONObject(i).getString("fileExt");
                names.add(name);
                // The expected cache key is the FILE_URL template with its folder, name and
                // extension placeholders filled in.
                urls.add(ApiConfig.FILE_URL.replace("{folder}", page[1]).replace("{name}", name).replace("{ext}", ext));
                byte[] png = fetch("GetFile/" + page[1] + "/" + name + "/" + ext);
                images.add(BitmapFactory.decodeByteArray(png, 0, png.length));
            }
            // If both files decoded to the same pixels, the later "second image large" wait could
            // pass without the tap doing anything.
            assertFalse(images.get(0).sameAs(images.get(1)));

            // a large bitmap cached before the page opens stands for older images: under the
            // normal limit it stays, and it is the least recently used entry
            Bitmap older = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            // Put in before the page opens, so it is older than every image the page loads.
            MyApp.bitmapCache.putBitmap("older", older);
            assertSame(older, MyApp.bitmapCache.getBitmap("older", 3600));
            openTile(page[0]);
            assertEquals(page[2], ((TextView) view(R.id.title)).getText().toString());

            // the thumbnail pager lists the server's files, each page with its own image
            ViewPager pager = (ViewPager) view(R.id.viewpager);
            // Waits for the pager's children as well as the adapter count, because the loop below
            // reads the child views directly.
            waitFor("thumbnails of " + page[1], () -> pager.getAdapter().getCount() == names.size()
                    && pager.getChildCount() == names.size());
            // Children are keyed by their Integer tag, not by child index, so each thumbnail is
            // matched to its file by position; thumbs.get(i) is null if no child carries tag i.
            Map<Integer, View> thumbs = new LinkedHashMap<>();
            for (int i = 0; i < pager.getChildCount(); i++)
                thumbs.put((Integer) pager.getChildAt(i).getTag(), pager.getChildAt(i));
            for (int i = 0; i < names.size(); i++) {
                View thumb = thumbs.get(i);
                assertEquals(names.get(i), ((TextView) thumb.findViewById(R.id.title)).getText().toString());
                ImageView small = thumb.findViewById(R.id.image1);
                // A final copy of i for the lambda.
                int k = i;
                waitFor("thumbnail " + i, () -> shows(small, images.get(k)));
            }

            // the first image is shown large in the zoomable view, and the loaded images are cached
            TouchImageView large = (TouchImageView) view(R.id.imageView1);
            waitFor("first image large", () -> shows(large, images.get(0)));
            // The progress bar is hidden once the large image has loaded.
            assertEquals(View.GONE, view(R.id.progressBar1).getVisibility());
            // Each cached bitmap must match the file fetched here; the URL is the failure message.
            for (int i = 0; i < urls.size(); i++)
                assertTrue(urls.get(i), images.get(i).sameAs(MyApp.bitmapCache.getBitmap(urls.get(i), 3600)));

            // tapping another thumbnail shows that image large
            thumbs.get(1).performClick();
            waitFor("second image large", () -> shows(large, images.get(1)));

            // low memory trims the cache to a third of its limit, dropping the oldest entries first:
            // the older filler goes, the images just seen stay and the large image stays shown
            activity.onLowMemory();
            // Evicting the filler shows the trim removed the oldest entry, while the loop below
            // shows the newer ones survived.
            assertNull(MyApp.bitmapCache.getBitmap("older", 3600));
            for (String url : urls)
                assertNotNull(url, MyApp.bitmapCache.getBitmap(url, 3600));
            assertTrue(shows(large, images.get(1)));
        }
    }

    /**
     * Worked numbers: a 100x50 bitmap in a 200x200 view fits at scale min(200/100, 200/50) = 2, so
     * zoom z gives scale 2z. Zoom 10 is held at max 3 (scale 6) and zoom 0.1 at min 0.5 (scale 1).
     */
    @Test
    public void touchImageViewZoomStaysWithinItsBounds() {
        startApp();
        TouchImageView v = new TouchImageView(activity, null);
        v.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // Measuring and laying out first gives the view its 200x200 size, which the fit scale
        // depends on.
        v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 200, 200);
        v.setMinZoom(0.5f);
        v.setMaxZoom(3f);
        float[][] cases = {{1, 2}, {2, 4}, {10, 6}, {0.1f, 1}, {3, 6}, {0.5f, 1}};   // zoom asked, scale seen
        for (float[] c : cases) {
            v.setZoom(c[0]);
            float[] m = new float[9];
            v.getImageMatrix().getValues(m);
            assertEquals("zoom " + c[0], c[1], m[Matrix.MSCALE_X], 1e-4);
            assertEquals("zoom " + c[0], c[1], m[Matrix.MSCALE_Y], 1e-4);
            // the scaled image stays centred in the view
            assertEquals(100 - 50 * c[1], m[Matrix.MTRANS_X], 1e-3);
            assertEquals(100 - 25 * c[1], m[Matrix.MTRANS_Y], 1e-3);
        }
    }

    /** The road rows shown, each as "station|temp|humidity". */
    private List<String> rows() {
        // getChildCount counts only the rows laid out, not every adapter item.
        ListView list = (ListView) view(R.id.listView1);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.temp)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.humidity)).getText());
        }
        return out;
    }

    /** Waits for the route's stations and checks them against GetStationData fetched here. */
    private void checkRoute(String source, String dest, String ids) throws Exception {
        // A first row starting with "|" has an empty station name, so this waits until rows are
        // filled in, including after the titles are blanked before a refresh.
        waitFor("route " + source + "-" + dest, () -> view(R.id.progressBar1).getVisibility() == View.GONE
                && ((ListView) view(R.id.listView1)).getChildCount() == ids.split(",").length
                && !rows().get(0).startsWith("|"));
        assertEquals(source, ((TextView) view(R.id.textSource)).getText().toString());
        assertEquals(dest, ((TextView) view(R.id.textDest)).getText().toString());
        List<String> rows = rows();
        // ids is the comma-separated station-number column of road.txt, in the order the rows must
        // appear.
        String[] id = ids.split(",");
        for (int i = 0; i < id.length; i++) {
            // Each station is fetched fresh and only its first item is used.
            JSONObject st = items("GetStationData/" + id[i]).getJSONObject(0);
            String[] row = rows.get(i).split("\\|");
            assertEquals(st.getString("StationFa"), row[0]);
            // The row shows a whole number while the server gives a decimal, so 0.5 of tolerance
            // allows rounding; for example t "12.4" matches a shown 12.
            assertEquals(rows.get(i), Double.parseDouble(st.getString("t")), Integer.parseInt(row[1]), 0.5);
            assertEquals(st.getString("u"), row[2]);
        }
    }

    /** Opens a picker, checks it lists the choices in order and taps one as a user. */
    private void pick(int field, List<String> choices, String choice) {
        // The picker opens in the top window, so its list is looked up there rather than in the
        // page.
        click(field);
        ListView list = (ListView) top().findViewById(R.id.listView1);
        assertNotNull("picker not shown", list);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            listed.add(((TextView) list.getChildAt(i).findViewById(R.id.textName)).getText().toString());
        // The picker must list the choices in exactly road.txt's order.
        assertEquals(choices, listed);
        tap(choice);
        // With no textName view left in the top window, the picker has closed.
        assertNull(top().findViewById(R.id.textName));
    }

    @Test
    public void roadWeatherListsTheStationsOfThePickedRoute() throws Exception {
        Map<String, Map<String, String>> routes = new LinkedHashMap<>();
        // Each tab-separated line gives source, destination and station ids; lines with another
        // field count are skipped. putIfAbsent keeps the first of duplicate pairs, and
        // LinkedHashMap keeps the file order.
        for (String line : Files.readAllLines(Paths.get("src/main/assets/road.txt"))) {
            String[] p = line.split("\t");
            if (p.length == 3)
                routes.computeIfAbsent(p[0], k -> new LinkedHashMap<>()).putIfAbsent(p[1], p[2]);
        }
        List<String> sources = new ArrayList<>(routes.keySet());
        // The test needs at least two sources, because sources.get(1) is read below.
        String first = sources.get(0), firstDest = routes.get(first).keySet().iterator().next();

        openTile("c3");
        // the first route of road.txt is shown at once
        checkRoute(first, firstDest, routes.get(first).get(firstDest));

        // picking another source shows its first destination's road
        String other = sources.get(1);
        String otherDest = routes.get(other).keySet().iterator().next();
        pick(R.id.source, sources, other);
        checkRoute(other, otherDest, routes.get(other).get(otherDest));

        // back to the first source, then a destination other than its first one
        pick(R.id.source, sources, first);
        List<String> dests = new ArrayList<>(routes.get(first).keySet());
        // The last destination is picked; when the first source has only one destination, this is
        // firstDest again.
        String dest = dests.get(dests.size() - 1);
        pick(R.id.dest, dests, dest);
        checkRoute(first, dest, routes.get(first).get(dest));

        // pull to refresh reloads the road: the rows are shown again from a new load
        ListView list = (ListView) view(R.id.listView1);
        // Blanking the titles keeps checkRoute waiting until the reload rebuilds the rows, so its
        // passing proves a new load happened.
        for (int i = 0; i < list.getChildCount(); i++)
            ((TextView) list.getChildAt(i).findViewById(R.id.title)).setText("");
        pull((SwipeRefreshLayout) view(R.id.swipe1));
        checkRoute(first, dest, routes.get(first).get(dest));
        assertFalse(((SwipeRefreshLayout) view(R.id.swipe1)).isRefreshing());
    }

}
