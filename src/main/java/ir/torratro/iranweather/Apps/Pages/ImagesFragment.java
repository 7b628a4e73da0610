/*
 * Shows a horizontal strip of remote images from one server folder, with a larger view of the
 * image the user picks. setImageType chooses the folder and title and must be called before the
 * view is built, because setupViews and the list task read them. onCreateView calls setupViews,
 * which attaches an empty pager and starts ImageListTask. That task downloads and parses the
 * folder's file list off the main thread. It then swaps the list into `items`, rebuilds the pager
 * and loads the first image into the large view. Tapping a page loads that page's image into the
 * same large view.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ir.torratro.iranweather.Apps.Base.BaseActivity;
import ir.torratro.iranweather.Apps.Base.BaseFragment;
import ir.torratro.iranweather.Apps.Base.MyApp;
import ir.torratro.iranweather.R;
import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.ApiResult;
import ir.torratro.iranweather.api.ApiUtils;
import ir.torratro.iranweather.image.ErrorLog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagesFragment extends BaseFragment {
    private LayoutInflater inflater;
    private BaseActivity activity;
    private String imageType;
    private String folder;

    /**
     * Backing list for the pager. It is replaced as a whole by the list task rather than changed
     * in place, and the adapter reads this field on every call, so it always sees the latest list.
     */
    private Vector<ImageItem> items = new Vector<>();

    private ViewPager viewPager;

    /**
     * The title stays empty until setImageType matches one of its known types.
     */
    public ImagesFragment() {
        this.title = "";
    }

    public void setupViews() {
        // setup views
        ((TextView) rootView.findViewById(R.id.title))
                .setText(title);
        // All three indicators start hidden; ImageListTask shows progressBar2 while it runs and
        // hides it again when it finishes.
        rootView.findViewById(R.id.noData).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressBar2).setVisibility(View.GONE);

        // set adapter
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The list is still empty here, so the pager starts with zero pages until the task
        // installs a fresh adapter.
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them; the single empty-string parameter is never read.
        new ImageListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Sets both the display title and the server folder for a type key; "rainmap" maps to a folder
     * with a different name, and an unknown key leaves the folder null, which makes the later URL
     * building fail inside the task's catch.
     */
    public void setImageType(String imageType) {
        this.imageType = imageType;
        if (imageType.equals("satellite")) {
            this.title = "تصاویر ماهواره ای";
            this.folder = "satellite";
        } else if (imageType.equals("radar")) {
            this.title = "تصاویر رادار";
            this.folder = "radar";
        } else if (imageType.equals("rainmap")) {
            this.title = "نقشه پیش بینی بارش";
            this.folder = "bareshmaps";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_images, container, false);
        this.inflater = inflater;
        // The activity is kept only as the context for the task's Toast messages, and the cast
        // requires the hosting context to be a BaseActivity.
        activity = (BaseActivity) rootView.getContext();

        setupViews();
        return rootView;
    }

    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 40% of the pager width, so about two and a half thumbnails are
            // visible at once.
            return 0.4f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is built on demand. Its URL comes from substituting the folder, file name
            // and extension into the FILE_URL template; with folder "radar", for example, every
            // "{folder}" becomes "radar".
            View itemView = inflater.inflate(R.layout.layout_images_item, container, false);

            // set item data
            String url = ApiConfig.FILE_URL
                    .replace("{folder}", folder)
                    .replace("{name}", items.get(position).fileName)
                    .replace("{ext}", items.get(position).fileExt);

            // The image view carries its own progress bar as a tag, for the image loader to
            // use while loading.
            itemView.findViewById(R.id.image1).setTag(itemView.findViewById(R.id.progressBar1));

            ((TextView) itemView.findViewById(R.id.title)).setText(items.get(position).title);
            MyApp.imageLoader.display(url, (ImageView) itemView.findViewById(R.id.image1));
            // The position is stored on the view so the shared click handler can find which item
            // was tapped.
            itemView.setTag(position);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    String url = ApiConfig.FILE_URL
                            .replace("{folder}", folder)
                            .replace("{name}", items.get(position).fileName)
                            .replace("{ext}", items.get(position).fileExt);

                    // The tap targets the large image view in the fragment's root layout, not the
                    // small one inside this page, and hands it the root's progress bar for the
                    // loader to use.
                    ImageView iv = (ImageView) rootView.findViewById(R.id.imageView1);
                    iv.setTag(rootView.findViewById(R.id.progressBar1));
                    MyApp.imageLoader.displayWithOptions(url, iv, "<TouchImageView>");
                }
            });
            ((ViewPager) container).addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * One entry of the folder's file list; its title is only a copy of the file name.
     */
    class ImageItem {
        public String fileName;
        public String fileExt;
        public String title;
    }

    /**
     * Raw AsyncTask: the fetch runs in doInBackground on a worker thread, and the result string is
     * handled in onPostExecute on the main thread.
     */
    private class ImageListTask extends AsyncTask {
        /**
         * Kept so showImageList can display the server's own error message when the fetch reports
         * one.
         */
        private ApiResult response;

        /**
         * Filled on the worker thread and published to `items` only on success, so a parse failure
         * part-way through never reaches the pager.
         */
        Vector<ImageItem> loadedItems = new Vector<>();

        /**
         * Returns "ok" or "error". Any exception is caught, including a missing "Items" array or a
         * null folder, and turned into "error". The parameters are ignored.
         */
        protected String fetchImageList(String... params) {
            try {
                String url = ApiConfig.FILE_LIST_URL
                        .replace("{folder}", folder);

                // download data
                response = ApiUtils.fetch(url);

                // had error
                if (response.error != null) {
                    return "error";
                }

                // Expects a JSON object whose "Items" array holds objects with "fileName" and
                // "fileExt" fields, kept in array order.
                JSONArray ar = response.json.getJSONArray("Items");
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);

                    ImageItem item = new ImageItem();
                    item.fileName = ErrorLog.getString(obj, "fileName");
                    item.fileExt = ErrorLog.getString(obj, "fileExt");
                    item.title = item.fileName;
                    loadedItems.add(item);
                }

            } catch (Exception error) {
                ErrorLog.log("login", error);
                return "error";
            }
            return "ok";
        }

        /**
         * Runs on the main thread with the string from fetchImageList and always hides the list
         * progress bar first.
         */
        protected void showImageList(String result) {
            try {
                rootView.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                if ("ok".equals(result)) {
                    // store loaded items
                    items = loadedItems;
                    // The "no data" view appears only when the download succeeded but returned an
                    // empty list.
                    rootView.findViewById(R.id.noData).setVisibility(
                            (loadedItems.size() > 0) ? View.GONE : View.VISIBLE);

                    // prepare adapter
                    viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
                    // A new adapter is set so the pager re-reads the page count from the swapped
                    // list.
                    ImagePagerAdapter adapter = new ImagePagerAdapter();
                    viewPager.setAdapter(adapter);

                    // show first image
                    if (loadedItems.size() > 0) {
                        String url = ApiConfig.FILE_URL
                                .replace("{folder}", folder)
                                .replace("{name}", items.get(0).fileName)
                                .replace("{ext}", items.get(0).fileExt);
                        ImageView iv = (ImageView) rootView.findViewById(R.id.imageView1);
                        iv.setTag(rootView.findViewById(R.id.progressBar1));
                        MyApp.imageLoader.displayWithOptions(url, iv, "<TouchImageView>");
                    }
                } else {
                    // response is still null when the exception happened before ApiUtils.fetch
                    // returned, so the generic message is shown instead.
                    if (response != null && response.error != null) {
                        Toast.makeText(activity, response.error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "خطا در دریافت اطلاعات", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception error) {
                // Errors while updating views are only logged, so a failed update leaves the
                // screen as it was.
                ErrorLog.log("service result", error);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because setupViews passes a String[] as the whole parameter array.
            return fetchImageList((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showImageList((String) o);
        }

        @Override
        protected void onPreExecute() {
            rootView.findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
        }
    }
}
