/*
 * Checks the tools screen: every tile opens its titled page, the warning and agriculture lists
 * match the stub TSV files and open detail dialogs, and the file lists download into
 * Documents/WeatherData only once storage permission is granted. rows reads the laid-out rows as
 * "title|date", waitForRows waits until loading has ended and the count is right, tsv loads the
 * expected data and sorts it the server's way, and openItem checks the dialog a row opens. It also
 * checks the layout that derives its height from its width.
 */
package ir.torratro.iranweather;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ir.torratro.iranweather.Apps.Component.FixedAspectRatioFrameLayout;
import ir.torratro.iranweather.api.ApiConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 (tools tiles), 6 (warnings and agriculture) and 7 (pollution, rain chart and news files). */
public class ToolsTest extends AppTest {

    private String title() {
        return ((TextView) view(R.id.title)).getText().toString();
    }

    @Test
    public void aspectRatioLayoutWithoutModeDerivesHeightFromWidth() {
        FixedAspectRatioFrameLayout box = new FixedAspectRatioFrameLayout(RuntimeEnvironment.getApplication());
        box.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        assertEquals(300, box.getMeasuredWidth());
        assertEquals(300, box.getMeasuredHeight());
    }

    @Test
    public void everyTileOpensItsPage() {
        String[][] tiles = {{"c1", "هشدارها"}, {"c2", "هواشناسی کشاورزی"}, {"c3", "وضع هوای راهها"},
                {"c4", "تصاویر ماهواره ای"}, {"c5", "تصاویر رادار"}, {"c6", "کیفیت هوا"},
                {"c7", "نقشه پیش بینی بارش"}, {"c8", "جدول بارش"}, {"c9", "تازه های هواشناسی"},
                {"c10", "تولد من"}, {"c11", "داده های تاریخچه ای"}};
        for (String[] tile : tiles) {
            openTile(tile[0]);
            // The tile id is the failure message, so a wrong title names its tile.
            assertEquals(tile[0], tile[1], title());
        }
        // After the loop, back leaves the last page and two taps reach tile c12, which opens the
        // site in a browser rather than a page.
        activity.onBackPressed();
        idle();
        tap("سایر خدمات");
        tap("c12");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ApiConfig.SITE_URL, intent.getDataString());
    }

    /** Rows of the list as "title|date". */
    private List<String> rows() {
        ListView list = (ListView) view(R.id.listView1);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + "|"
                    + ((TextView) list.getChildAt(i).findViewById(R.id.date)).getText());
        return out;
    }

    private List<String> waitForRows(int count) {
        // Both conditions are needed: the count alone could match stale rows while a load is still
        // running.
        waitFor("list", () -> view(R.id.progressBar1).getVisibility() == View.GONE
                && ((ListView) view(R.id.listView1)).getChildCount() == count);
        return rows();
    }

    private static List<String[]> tsv(String name) throws Exception {
        List<String[]> out = new ArrayList<>();
        // Lines starting with "#" and blank lines are skipped, and each remaining line is split on
        // tabs into columns.
        for (String line : Files.readAllLines(Paths.get("stubs/data", name)))
            if (!line.startsWith("#") && !line.isEmpty())
                out.add(line.split("\t"));
        // Descending string order on column 0, so for example "2024-01-03" comes before
        // "2024-01-02"; the order follows the text form of that column.
        out.sort((a, b) -> b[0].compareTo(a[0]));   // the server lists the newest first
        return out;
    }

    /** Clicks row i and checks the dialog it opens, then closes it. */
    private void openItem(int i, String title, String message) {
        ((ListView) view(R.id.listView1)).getChildAt(i).performClick();
        idle();
        assertEquals(title, ((TextView) view(R.id.text1)).getText().toString());
        assertEquals(message, ((TextView) view(R.id.message)).getText().toString());
        click(R.id.close);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void warningAndAgricultureListsOpenTheirItems() throws Exception {
        List<String[]> warnings = tsv("warnings.tsv");
        openTile("c1");
        List<String> expected = new ArrayList<>();
        for (String[] w : warnings)
            expected.add(w[1] + "|" + w[0]);
        assertEquals(expected, waitForRows(warnings.size()));
        int last = warnings.size() - 1;
        // Checks the last row: warnings have date, title and text in columns 0 to 2, and the
        // dialog message is the date, CRLF, then the text.
        openItem(last, warnings.get(last)[1], warnings.get(last)[0] + "\r\n" + warnings.get(last)[2]);

        // pull to refresh loads the list again
        ((TextView) ((ListView) view(R.id.listView1)).getChildAt(0).findViewById(R.id.title)).setText("");
        // Row 0's title was blanked, so the equality check after waitForRows shows the rows were
        // rebuilt by the reload.
        pull((SwipeRefreshLayout) view(R.id.swipe1));
        assertEquals(expected, waitForRows(warnings.size()));
        assertFalse(((SwipeRefreshLayout) view(R.id.swipe1)).isRefreshing());

        List<String[]> advice = tsv("agriculture.tsv");
        openTile("c2");
        expected.clear();
        for (String[] a : advice)
            expected.add(a[0] + "|تاریخ اعتبار: " + a[1]);
        assertEquals(expected, waitForRows(advice.size()));
        openItem(0, advice.get(0)[0], "تاریخ اعتبار: " + advice.get(0)[1] + "\r\n" + advice.get(0)[2]);
    }

    @Test
    public void fileListsDownloadAndOpenFilesOnceStorageIsAllowed() throws Exception {
        String[][] pages = {{"c6", "aloodegi", "application/pdf"}, {"c8", "jadvalbaresh", "application/pdf"},
                {"c9", "news", "text/plain"}};
        Application app = RuntimeEnvironment.getApplication();
        // as on a device, the public Documents folder lies in the external storage root
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Sets the external storage root to Documents' parent, so the app's path and the test's
        // documents folder agree.
        ShadowEnvironment.setExternalStorageDirectory(documents.getParentFile().toPath());
        for (String[] page : pages) {
            File[] files = new File("stubs/data/files/" + page[1]).listFiles();
            // Reverse name order matches the server's listing, so row 0 is the file whose name
            // sorts last.
            java.util.Arrays.sort(files, java.util.Collections.reverseOrder());
            openTile(page[0]);
            List<String> expected = new ArrayList<>();
            for (File f : files)
                expected.add(f.getName().substring(0, f.getName().lastIndexOf('.')) + "|فایل پیوست");
            assertEquals(expected, waitForRows(files.length));
            File file = files[0];
            File local = new File(documents, "WeatherData/" + file.getName());

            // without the storage permission a click asks for it and downloads nothing
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ((ListView) view(R.id.listView1)).getChildAt(0).performClick();
            idle();
            // The permission request appears as a started activity carrying the
            // REQUEST_PERMISSIONS action.
            Intent ask = shadowOf(activity).getNextStartedActivity();
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
            assertFalse(local.exists());
            // No further activity starts, so nothing was opened.
            assertNull(shadowOf(activity).getNextStartedActivity());

            // allowed, it downloads the file into Documents/WeatherData and opens it
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ((ListView) view(R.id.listView1)).getChildAt(0).performClick();
            waitFor("download of " + file, () -> view(R.id.progressBar1).getVisibility() == View.GONE);
            // The download must match the stub file byte for byte.
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(local.toPath()));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(page[2], intent.getType());
            // The file is opened through the app's content URI, with spaces in the name encoded as
            // %20.
            assertEquals("content://ir.torratro.iranweather.files/documents/Documents/WeatherData/"
                    + file.getName().replace(" ", "%20"), intent.getDataString());
        }
    }
}
