/*
 * Shows a scrollable list of weather items for one category and opens each item either as a text
 * dialog or as a downloaded file. setCategory must run before the view is created, because
 * loadItems and the click handler read the title, folder and category it sets. onCreateView
 * inflates the layout and calls loadData, which starts a ListLoadTask and also wires that task to
 * swipe-to-refresh. The task fetches JSON off the UI thread. Back on the main thread, it swaps its
 * finished vector into the shared items field and tells ItemAdapter to redraw. The progress bar's
 * visibility serves as the shared busy flag for both background tasks.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.torratro.iranweather.Apps.Base.BaseActivity;
import ir.torratro.iranweather.Apps.Base.BaseFragment;
import ir.torratro.iranweather.R;
import ir.torratro.iranweather.api.ApiConfig;
import ir.torratro.iranweather.api.ApiResult;
import ir.torratro.iranweather.api.ApiUtils;
import ir.torratro.iranweather.image.ErrorLog;

import java.io.File;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherPageFragment extends BaseFragment {
    private LayoutInflater inflater;
    private BaseActivity   host;
    /**
     * ItemAdapter reads this on every call, and ListLoadTask replaces it as a whole after a
     * successful load rather than editing it in place. It starts empty, so the list shows no rows
     * until the first load ends.
     */
    private Vector<Item> items = new Vector<Item>();
    /**
     * Null selects the warning or agriculture endpoint and makes rows open in a dialog. A non-null
     * value names the server folder whose files are listed and downloaded.
     */
    private String folder;
    private String category;

    public WeatherPageFragment() {
        // Stays empty until setCategory picks one of the known categories.
        title = "";
    }

    public void loadData() {
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A visible progress bar means a load is still running, so a second refresh only
                // stops the spinner and does not start an overlapping task.
                if (rootView.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE)
                    new ListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                else ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
            }
        });
        // The adapter is attached after the task starts. onPostExecute runs on the main thread
        // only after loadData returns, so showItems finds the ItemAdapter it casts to.
        new ListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        ((ListView) rootView.findViewById(R.id.listView1)).setAdapter(
                new ItemAdapter());
    }

    /**
     * An unknown category leaves title and folder as they were. For example, "news" gives folder
     * "news", so the list comes from .../GetFileList/news and each row is a downloadable file.
     */
    public void setCategory(String category){
        this.category = category;
        if (category.equals("warning")){
            title = "هشدارها";
            folder = null;
        } else if (category.equals("pollution")){
            title = "کیفیت هوا";
            folder = "aloodegi";
        } else if (category.equals("rainchart")){
            title = "جدول بارش";
            folder = "jadvalbaresh";
        } else if (category.equals("news")){
            title = "تازه های هواشناسی";
            folder = "news";
        } else if (category.equals("agriculture")){
            title = "هواشناسی کشاورزی";
            folder = null;
        }
    }

    /**
     * JSON entries fill title, date and content. File entries fill only fileName, fileExt and
     * title, and leave date null.
     */
    class Item {
        public String title, date;
        public String content;
        public String fileName;
        public String fileExt;
    }

    /**
     * Collects results in its own vector so the adapter never sees a half-filled list. The result
     * field keeps the ApiResult so showItems can report its error.
     */
    private class ListLoadTask extends AsyncTask {
        ApiResult result;
        Vector<Item> items = new Vector<Item>();
        /**
         * Runs on the background thread and returns "ok" or "error". With a null folder and a
         * category other than warning or agriculture, it returns "ok" with an empty list.
         */
        protected String loadItems(String... strings) {
            try {
                if (folder == null){
                    if (category.equals("warning")) {
                        result = ApiUtils.fetch(ApiConfig.WARNING_URL);
                        if (result.error != null) return "error";
                        JSONArray itemArray = result.json.getJSONArray("Items");
                        for (int i = 0; i < itemArray.length(); i++) {
                            JSONObject item = itemArray.getJSONObject(i);

                            Item item1 = new Item();
                            item1.title = ErrorLog.getString(item, "OwnerTitle");
                            item1.date = ErrorLog.getString(item, "OwnerDate");
                            item1.content = ErrorLog.getString(item, "OwnerContent");

                            items.add(item1);
                        }
                    } else if (category.equals("agriculture")) {
                        result = ApiUtils.fetch(ApiConfig.AGRICULTURE_URL);
                        if (result.error != null) return "error";
                        JSONArray itemArray = result.json.getJSONArray("Items");
                        for (int i = 0; i < itemArray.length(); i++) {
                            JSONObject item = itemArray.getJSONObject(i);

                            Item item1 = new Item();
                            // Agriculture rows use the issue date as the heading and put the
                            // labelled expiry date on the date line.
                            item1.title = ErrorLog.getString(item, "OwnerDate");
                            item1.date = "تاریخ اعتبار: " + ErrorLog.getString(item, "OwnerExpire");
                            item1.content = ErrorLog.getString(item, "OwnerContent");

                            items.add(item1);
                        }
                    }
                } else {
                    // Fills the {folder} placeholder; for example, "aloodegi" gives SERVER +
                    // "/WeatherServer/GetFileList/aloodegi".
                    String url = ApiConfig.FILE_LIST_URL.replace("{folder}", folder);
                    result = ApiUtils.fetch(url);
                    if (result.error != null) return "error";
                    JSONArray itemArray = result.json.getJSONArray("Items");
                    for (int i = 0; i < itemArray.length(); i++) {
                        JSONObject item = itemArray.getJSONObject(i);

                        Item item1 = new Item();
                        item1.fileName = ErrorLog.getString(item, "fileName");
                        item1.fileExt = ErrorLog.getString(item, "fileExt");
                        // The file name doubles as the row title, and date stays null so the
                        // adapter shows its attachment label.
                        item1.title = item1.fileName;

                        items.add(item1);
                    }
                }

            } catch (Exception e) {
                // JSON failures land here with result either null or holding no error, so
                // showItems falls back to the generic message.
                ErrorLog.log("login", e);
                return "error";
            }
            return "ok";
        }


        protected void showItems(String result) {
            try {
                ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                // On failure, the previously shown items stay in place.
                if ("ok".equals(result)) {
                    WeatherPageFragment.this.items = items;
                    ((ItemAdapter)((ListView) rootView.findViewById(R.id.listView1)).getAdapter()).notifyDataSetChanged();
                } else if (this.result != null && this.result.error != null) {
                    Toast.makeText(host, this.result.error.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(host, "خطا در دریافت اطلاعات", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                ErrorLog.log("service result", e);
            }
        }

        @Override
        protected Object doInBackground(Object[] strings) {
            // The raw AsyncTask receives its params as Object[]. The cast works because
            // executeOnExecutor is passed a String[] array.
            return loadItems((String[])strings);
        }

        @Override
        protected void onPostExecute(Object result) {
            showItems((String) result);
        }

        @Override
        protected void onPreExecute() {
            // Shown before work starts and hidden again in showItems; onRefresh checks this state.
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }

    }
    /**
     * The caller must set fileName and url before executing. context is captured in onPreExecute
     * on the main thread and used by both later steps.
     */
    private class FileDownloadTask extends AsyncTask {
        private Context context;
        private File file;
        public String fileName;
        public String url;

        protected String downloadFile(String... strings) {
            try {
                // For example, "map.pdf" maps to Documents/WeatherData/map.pdf in public external
                // storage.
                file = ApiUtils.toLocalFile(fileName);
                File directory = new File(file.getParent());
                boolean success = directory.exists() ;
                // The parent folder is created on first use; if that fails, nothing is downloaded.
                if (!success) success = directory.mkdirs();
                if (!success)
                    return "error";
                long length = ErrorLog.downloadToFile(url, context, file);
                // Only a positive byte count counts as success, so an empty download reports the
                // generic error.
                if (length > 0)
                    return "ok";
                return "error";
            } catch (Exception e) {
                ErrorLog.log("login", e);
                return "error";
            }
        }

        protected void showResult(String result) {
            try {

                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if ("ok".equals(result)) {
                    ErrorLog.openFile(context, file);
                } else {
                    Toast.makeText(host, "خطا در دریافت اطلاعات", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                ErrorLog.log("service result", e);
            }
        }

        @Override
        protected Object doInBackground(Object[] strings) {
            return downloadFile((String[])strings);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            context = rootView.getContext();
        }

    }

    /**
     * position is rewritten on each bind, so a recycled row's click handler reads the item the row
     * currently shows.
     */
    public static class ViewHolder {
        int position;
        public TextView titleView              = null;
        public TextView dateView                = null;
    }

    /**
     * Each method reads the outer items field at call time, so swapping that field and calling
     * notifyDataSetChanged is enough to show a new list.
     */
    public class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows find their item through ViewHolder.position instead of getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The click listener is attached once per newly inflated row. It resolves the item
            // from the tag at click time, not from this call's position.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_warning_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Same split as in loading: a null folder means a text item shown in a
                            // dialog; otherwise the click downloads a file.
                            if (folder == null){
                                final ViewHolder holder = (ViewHolder) v.getTag();

                                final Item item = items.get(holder.position);

                                final Dialog dialog = new Dialog(rootView.getContext());
                                dialog.setTitle("");
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.layout_warning_dialog);
                                dialog.setCancelable(true);

                                ((TextView) dialog.findViewById(R.id.text1)).setText(item.title);

                                ((TextView) dialog.findViewById(R.id.message)).setText(item.date + "\r\n" + item.content);

                                dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                // From Android 6.0 the storage permission is requested at runtime.
                                // When it is missing, this click only requests it and downloads
                                // nothing.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                        android.support.v4.content.ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                } else {
                                    final ViewHolder holder = (ViewHolder) v.getTag();
                                    final Item item = items.get(holder.position);
                                    // URLEncoder encodes spaces as "+", which is rewritten to
                                    // "%20" for a URL path; for example, "rain map" becomes
                                    // "rain%20map".
                                    String name = URLEncoder.encode(item.fileName, "UTF-8").replace("+", "%20");
                                    String url = ApiConfig.FILE_URL
                                            .replace("{folder}", folder)
                                            .replace("{name}", name)
                                            .replace("{ext}", item.fileExt);

                                    FileDownloadTask task = new FileDownloadTask();
                                    // The local name joins name and extension; for example, "rain
                                    // map" and "pdf" give "rain map.pdf". ApiUtils.toLocalFile
                                    // then replaces any slashes.
                                    task.fileName = item.fileName + "." + item.fileExt;
                                    task.url = url;
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                                }
                            }
                        } catch (Exception e){
                            ErrorLog.log("item click", e);
                        }
                    }
                });
            }

            try {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.position = position;

                Item item = items.get(position);

                holder.titleView.setText(item.title);
                // File rows have no date, so a fixed attachment label fills that line.
                holder.dateView.setText(item.date != null ? item.date : "فایل پیوست");

            } catch (Exception e) {
                ErrorLog.log("AdapterMessageList.getView", e);
            }

            return convertView;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept for ItemAdapter's rows and host for toasts. The cast requires the
        // hosting activity to be a BaseActivity.
        rootView = inflater.inflate(R.layout.layout_warning, container, false);
        this.inflater = inflater;
        this.host     = (BaseActivity) rootView.getContext();
        loadData();
        return rootView;
    }
}
