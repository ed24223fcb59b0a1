/*
 * Shows video categories, each with its own videos, in a vertical list that is filled from one
 * server request. onCreateView reads device details, builds the RecyclerView with an adapter over
 * the categories list and starts LoadHomeTask. That task POSTs device and app-version fields on a
 * background thread. On the main thread it splits the '#'-separated reply into categories and
 * videos, appends them to the adapter's list, stores the latest app version through dbHelper and
 * may show an update dialog. On failure it shows a no-internet or no-server icon instead of the
 * list, and pull-to-refresh or a retry tap detaches and reattaches the fragment so its view is
 * rebuilt and loaded again.
 */
package com.landetix.www.landetix.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.adapter.CategoryAdapter;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;
import com.landetix.www.landetix.model.CategoryModel;
import com.landetix.www.landetix.model.VideoItem;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.net.NetworkUtils;
import com.landetix.www.landetix.constants.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Set in onCreateView; updateEmptyView and showErrorState look up views through it, so they
     * need the view to have been inflated first.
     */
    private View rootView;

    // Layout
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private ProgressBar loadMoreProgressBar;
    private ProgressBar noServerProgressBar;
    private View noItemLayout;
    private View noInternetIconLayout;
    private View noServerIconLayout;
    private LinearLayout noConnectionLayout;
    private LinearLayout noServerLayout;
    private RecyclerView recyclerView;
    /**
     * Set to false by showErrorState, after which updateEmptyView no longer changes the empty
     * view until loadData sets it again.
     */
    private boolean emptyStateEnabled = true;

    // Adapter
    private CategoryAdapter adapter;
    /**
     * The same list object is handed to the adapter in initRecyclerView, and a new empty list is
     * made each time the view is rebuilt, so a reload starts from no categories.
     */
    private ArrayList<CategoryModel> categories;

    // Extra Variables
    private JsonHttpClient httpClient = new JsonHttpClient();
    /**
     * Holds the task started by loadData; it is set back to null when the task finishes or is
     * cancelled.
     */
    private HomeFragment.LoadHomeTask loadTask = null;
    /**
     * loadData and refreshData set this to 1, and onPostExecute sets it back to 0 when it handles
     * a successful result.
     */
    private int pendingRefresh = 0;
    private String uniqueId = "";
    /**
     * Read on the main thread in onCreateView and read again on the background thread in
     * doInBackground.
     */
    private String firebaseToken = null;
    private String mobileModel = "";
    private String mobileManufacturer = "";
    private String osVersion = "";
    private List<VideoItem> homeItems = new ArrayList<>();

    // Firebase
    private FirebaseAnalytics firebaseAnalytics = null;

    // Local storage
    private VideoDatabaseHelper dbHelper;

    // Date pattern
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * onAttach runs before onCreateView, so this is set by the time initRecyclerView builds the
     * adapter and layout manager.
     */
    private Context context;

    // Required empty public constructor
    public HomeFragment() {
    }

    /**
     * Empties only homeItems; the categories shown by the adapter are not touched here.
     */
    private void clearVideos() {
        homeItems.clear();
    }

    // Reload data
    private void refreshData() {
        swipeRefresh.setRefreshing(true);
        pendingRefresh = 1;
        clearVideos();

        // Detaching and reattaching destroys and recreates the view, so onCreateView runs again
        // and loadData starts a new request with a new categories list; the commit itself runs
        // asynchronously.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    private void updateEmptyView() {
        if (emptyStateEnabled) {
            // The empty view is looked up from rootView again on each call rather than relying on
            // the field set in onCreateView.
            noItemLayout = rootView.findViewById(R.id.lyt_no_item);
            // The empty view is hidden only when adapter is non-null and getItemCount() is non-zero.
            noItemLayout.setVisibility((adapter != null && adapter.getItemCount() != 0) ? View.GONE : View.VISIBLE);
        }
    }

    private void showErrorState() {
        View view = null;

        // The icon is chosen from connectivity at the moment of failure, so a server error while
        // offline still shows the no-internet icon.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            noInternetIconLayout = rootView.findViewById(R.id.lyt_no_item_internet_icon);
            view = noInternetIconLayout;
            // Clearing this makes the later updateEmptyView call leave the empty view alone while
            // the error icon is shown.
            emptyStateEnabled = false;
            recyclerView.setVisibility(View.GONE);
        } else {
            noServerIconLayout = rootView.findViewById(R.id.lyt_no_item_server_icon);
            view = noServerIconLayout;
            emptyStateEnabled = false;
            recyclerView.setVisibility(View.GONE);
        }

        view.setVisibility(View.VISIBLE);
    }

    private void checkAppUpdate() {
        // Saved row: version,compulsory,message,shown
        String rows = dbHelper.checkAppVersion(0, 0, "", 0, 1);
        String[] rowsArr = rows.split(",");

        if (rowsArr.length > 0) {
            int version = Integer.parseInt(rowsArr[0]);

            if (version > AppUtils.versionCode && Integer.parseInt(rowsArr[3]) == 0)
                AppUtils.showUpdateDialog(version, Integer.parseInt(rowsArr[1]), rowsArr[2], getContext());
        }
    }

    private void initRecyclerView(View view) {
        // Any exception while setting up the list is swallowed, but the swipe listener below is
        // outside the try and is still registered.
        try {
            recyclerView = view.findViewById(R.id.rv_video);
            categories = new ArrayList<>();

            recyclerView.setNestedScrollingEnabled(false);
            // The adapter keeps a reference to categories, so categories added to that list later
            // are what the list displays.
            recyclerView.setHasFixedSize(true);

            adapter = new CategoryAdapter(context, categories);

            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) { }

        // loadData and onPostExecute call swipeRefresh directly, so this lookup must happen before
        // loadData.
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
    }

    private void loadData() {
        swipeRefresh.setRefreshing(true);
        // A new view shows no error state, so the empty view follows this load again.
        emptyStateEnabled = true;
        pendingRefresh = 1;
        clearVideos();

        // Each call starts a new task; the code does not check whether a previous task is still
        // running.
        loadTask = new HomeFragment.LoadHomeTask();
        loadTask.execute((Void) null);
    }

    private void loadDeviceInfo() {
        try {
            // These values are sent as form fields by LoadHomeTask, so this method must run before
            // loadData.
            uniqueId = AppUtils.getOrCreateDeviceId(getActivity());
        } catch (Exception e) { }

        try {
            mobileModel = android.os.Build.MODEL;
            mobileManufacturer = android.os.Build.MANUFACTURER;
            osVersion = android.os.Build.VERSION.RELEASE;
        } catch (Exception exp) {
            uniqueId = "";
            mobileModel = "";
            mobileManufacturer = "";
            osVersion = "";
        }
    }

    /**
     * Returns 1 on success and 99 for every failure. doInBackground fills the fields below, and
     * onPostExecute reads them after AsyncTask hands the result back to the main thread.
     */
    public class LoadHomeTask extends AsyncTask<Void, Void, Integer> {
        private int latestAppVersion = 0;
        private int versionCompulsory = 0;
        private String allVideos = "";
        private String actualAppVersion = "";
        private String allCategories = "";

        @Override
        protected Integer doInBackground(Void... params) {
            Integer statusCode = 99;

            List<NameValuePair> pairs = new ArrayList<>();

            // The token is read again here, so a token that becomes available after onCreateView
            // is still sent.
            firebaseToken = AppUtils.getFcmToken(getActivity());

            pairs.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            pairs.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            pairs.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            // String.valueOf turns a null token into the text "null", so the field is always
            // present.
            pairs.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            pairs.add(new BasicNameValuePair("MobileModel", String.valueOf(mobileModel)));
            pairs.add(new BasicNameValuePair("MobileManufacturer", String.valueOf(mobileManufacturer)));
            pairs.add(new BasicNameValuePair("OSVer", String.valueOf(osVersion)));

            try {
                JSONObject json = httpClient.request(AppUtils.videoCategoryUrl, "POST", pairs);

                if (json != null) {
                    // getInt throws if "success" is missing, which the catch turns into 99; any
                    // value other than 1 is also mapped to 99.
                    statusCode = json.getInt("success");
                    if (statusCode == 1) {
                        JSONArray arrays = json.getJSONArray("details");
                        if (arrays.length() > 0) {
                            // Each element overwrites the same fields, so only the last entry of
                            // "details" is kept.
                            for (int i = 0; i < arrays.length(); i++) {
                                JSONObject obj = arrays.getJSONObject(i);
                                allCategories = obj.getString("allcategories");
                                allVideos = obj.getString("allvideos");
                                latestAppVersion = obj.getInt("latestappversion");
                                versionCompulsory = obj.getInt("versioncompulsory");
                                actualAppVersion = obj.getString("actualappversion");
                            }
                        } else {
                            statusCode = 99;
                        }
                    } else {
                        statusCode = 99;
                    }
                } else {
                    statusCode = 99;
                }
            } catch (Exception e) {
                statusCode = 99;
            }

            return statusCode;
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
        }

        @Override
        protected void onPostExecute(final Integer statusCode) {
            try {
                loadMoreProgressBar.setVisibility(View.GONE);
                loadTask = null;

                // Any status other than 1 means failure, because doInBackground maps every failure
                // to 99.
                if (statusCode == 1) {

                    // pendingRefresh 1 marks a fresh load; it drops to 0 so the reset happens once per
                    // load.
                    if (pendingRefresh == 1) {
                        pendingRefresh = 0;
                        clearVideos();
                    }

                    // Categories come as pairs of fields and videos as records of five fields, all '#'-separated
                    VideoItem item;
                    // For allCategories "3#Music#7#News" the split gives four fields, so the loop
                    // runs twice with titles "Music" and "News"; the fields at even positions are
                    // not read.
                    String[] videosList = allVideos.split("#");
                    String[] categoriesList = allCategories.split("#");

                    int category_index = 0;
                    int video_index = 0;

                    // The bound equals length / 2, so an odd trailing field is ignored; five
                    // fields still yield two categories.
                    for (int i = 0; i <= (categoriesList.length / 2) - 1; i++) {
                        CategoryModel cat = new CategoryModel();
                        cat.setTitle(categoriesList[category_index + 1]);

                        ArrayList<VideoItem> videos = new ArrayList<>();
                        video_index = 0;

                        // Every video record is scanned once for each category. Fields 0 to 2 go
                        // into VideoItem, field 3 is a date in sdf's pattern and field 4 must
                        // equal the category title.
                        for (int j = 0; j <= (videosList.length / 5) - 1; j++) {
                            // The date of every record is parsed even when it does not match this
                            // category, so one unparseable date ends the whole build in the catch
                            // below.
                            Date date = sdf.parse(videosList[video_index + 3]);
                            // Reformats the date as day, locale short month name and four-digit
                            // year, separated by spaces.
                            String strDate = DateFormat.format("dd", date) + " " + DateFormat.format("MMM", date) + " " + DateFormat.format("yyyy", date);

                            // Matching is by exact title, so a video whose field 4 names no listed
                            // category is dropped.
                            if ((categoriesList[category_index + 1]).equals(videosList[video_index + 4])) {
                                item = new VideoItem(videosList[video_index], videosList[video_index + 1], videosList[video_index + 2], strDate, videosList[video_index + 4]);
                                videos.add(item);
                            }

                            video_index = video_index + 5;
                        }

                        cat.setVideos(videos);

                        categories.add(cat);
                        // The adapter is told about each category as it is appended, not once at
                        // the end.
                        adapter.notifyDataSetChanged();

                        category_index = category_index + 2;
                    }

                    recyclerView.invalidateItemDecorations();
                    loadMoreProgressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);

                    if (latestAppVersion > 0)
                        dbHelper.checkAppVersion(latestAppVersion, versionCompulsory, actualAppVersion, 0, 2);

                    // Reads back the row just stored; an exception here is caught below and shows
                    // the error state even though the list was filled.
                    checkAppUpdate();
                } else {
                    swipeRefresh.setRefreshing(false);
                    showErrorState();
                }
            } catch (Exception e) {
                swipeRefresh.setRefreshing(false);
                showErrorState();
            }

            // Runs on both paths; after showErrorState it leaves the empty view unchanged.
            updateEmptyView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_as_home, container, false);

        // No Item layouts
        noItemLayout = rootView.findViewById(R.id.lyt_no_item);
        // All three views start hidden below and are shown only by updateEmptyView or
        // showErrorState.
        noInternetIconLayout = rootView.findViewById(R.id.lyt_no_item_internet_icon);
        noServerIconLayout = rootView.findViewById(R.id.lyt_no_item_server_icon);

        // Load More progress bar
        loadMoreProgressBar = rootView.findViewById(R.id.pb_load_more);

        // Progress bar
        progressBar = rootView.findViewById(R.id.progress_bar);
        noServerProgressBar = rootView.findViewById(R.id.progress_bar_no_server);

        // Firebase
        firebaseToken = AppUtils.getFcmToken(getActivity());

        // No connection
        noConnectionLayout = rootView.findViewById(R.id.lyt_no_connection);
        // A tap shows the progress bar, hides this layout and two seconds later rebuilds the view
        // through detach and attach, which runs the load again.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);

                Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        try {
                            // Any exception from the delayed transaction is swallowed, leaving the
                            // progress bar visible.
                            getFragmentManager().beginTransaction().detach(HomeFragment.this).attach(HomeFragment.this).commit();
                        } catch (Exception e) {
                        }
                    }
                };

                handler.postDelayed(r, 2000);
            }
        });

        // Server response empty
        noServerLayout = rootView.findViewById(R.id.lyt_no_server);
        // Same retry as the no-connection layout, but with this layout's own progress bar.
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                noServerProgressBar.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);

                Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        try {
                            getFragmentManager().beginTransaction().detach(HomeFragment.this).attach(HomeFragment.this).commit();
                        } catch (Exception e) {
                        }
                    }
                };

                handler.postDelayed(r, 2000);
            }
        });

        noItemLayout.setVisibility(View.GONE);
        noInternetIconLayout.setVisibility(View.GONE);
        noServerIconLayout.setVisibility(View.GONE);

        loadDeviceInfo();

        // The list and swipe layout must exist before loadData, which uses swipeRefresh at once,
        // and before the task appends to categories.
        initRecyclerView(rootView);
        loadData();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building the adapter and layout manager in initRecyclerView.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // onCreate runs before onCreateView, so the helper exists before any load result reaches
        // checkAppUpdate.
        dbHelper = new VideoDatabaseHelper(getActivity());
    }
}
