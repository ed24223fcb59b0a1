/*
 * Shows a paged list of videos for the category passed in the launching intent. initComponent
 * wires the views and calls requestAction, which clears the list and starts a VideoLoadTask for
 * page 0. The task posts the device id, app version, FCM token, category and page number to
 * AppUtils.videoFavouritesUrl. Its onPostExecute splits the returned '#'-delimited string into
 * VideoItem entries, appends them to videoItems and advances pageNo. The adapter's progress
 * callback fetches further pages while pageNo is below AppUtils.totalVideoPages, using a non-null
 * videoAsyncTaskLoad as the in-flight guard, while pull-to-refresh and the retry panels restart
 * the whole activity.
 */
package com.landetix.www.landetix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.adapter.VideoListAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.model.VideoItem;
import com.landetix.www.landetix.net.ActivityHelper;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.net.NetworkUtils;
import com.landetix.www.landetix.net.ProgressListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AS_ShowAllVideosActivity extends AppCompatActivity {
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * One client instance is shared by every VideoLoadTask this activity starts.
     */
    private JsonHttpClient jsonHttpClient = new JsonHttpClient();
    /**
     * Non-null only while a load task is running; cleared in onPostExecute and onCancelled, and
     * checked by the adapter's progress callback so two pages are never fetched at once.
     */
    private VideoLoadTask videoAsyncTaskLoad = null;
    /**
     * Zero-based index of the next page to request; it advances only after a page with non-empty
     * data has been turned into items.
     */
    private int pageNo = 0;
    /**
     * Starts from the server's total count and drops by one for each item added.
     */
    private int itemCount = 0;
    /**
     * Backing list handed to the adapter at construction and again through setItems after every
     * page.
     */
    private List<VideoItem> videoItems = new ArrayList<VideoItem>();
    /**
     * Raw page strings accumulated across pages, joined with '#' in the same format the server
     * returns.
     */
    private String videoData = "";
    /**
     * Set to false once an error panel is shown, so updateNoItemView no longer toggles the
     * empty-list panel over it.
     */
    private boolean enableNoItemView = true;
    private View lytNoItem;
    private View lytNoItemInternet;
    private View lytNoItemServer;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private VideoListAdapter videoListAdapter;
    private String deviceId = "",categoryname="";
    private String firebaseTokenValue = null;
    private Toolbar toolbar;
    /**
     * Parses the date field of each entry, which the server sends as year-month-day followed by a
     * 24-hour time; it is only used on the UI thread in onPostExecute.
     */
    private SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ProgressBar progressBar, progressBarLoadMore,progressBarNoServer;
    private LinearLayout lytNoConnection, lytNoServer;
    private ProgressDialog progressDialog;

    /**
     * Order matters: initRecyclerView must run before requestAction, because requestAction uses
     * swipeRefreshLayout, which is assigned there.
     */
    private void initComponent() {

        lytNoItem = findViewById(R.id.lyt_no_item);
        lytNoItemInternet = findViewById(R.id.lyt_no_item_internet_icon);
        lytNoItemServer = findViewById(R.id.lyt_no_item_server_icon);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBarNoServer = (ProgressBar) findViewById(R.id.progress_bar_no_server);
        progressBarLoadMore = (ProgressBar) findViewById(R.id.pb_load_more);

        try {

            // If the id lookup throws, deviceId keeps its initial empty value and is sent as such.
            deviceId = AppUtils.getOrCreateDeviceId(this);

        } catch (Exception ex1) {
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        Intent i = getIntent();
        categoryname = i.getStringExtra("Category");
        firebaseTokenValue = AppUtils.getFcmToken(this);


        lytNoConnection = (LinearLayout) findViewById(R.id.lyt_no_connection);
        lytNoConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Retry shows a spinner, then after 2000 ms restarts the activity with the same
                // intent, so the category and the whole load sequence start over.
                progressBar.setVisibility(View.VISIBLE);
                lytNoConnection.setVisibility(View.GONE);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            finish();
                            startActivity(getIntent());
                        } catch (Exception ex) {
                        }

                    }
                }, 2000);

            }
        });

        lytNoServer = (LinearLayout) findViewById(R.id.lyt_no_server);
        lytNoServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same restart-based retry as the no-connection panel, but for the server-error
                // panel.
                progressBarNoServer.setVisibility(View.VISIBLE);
                lytNoServer.setVisibility(View.GONE);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            finish();
                            startActivity(getIntent());
                        } catch (Exception ex) {
                        }

                    }
                }, 2000);

            }
        });

        // All three empty or error panels start hidden; showErrorState and updateNoItemView reveal
        // them later.
        lytNoItem.setVisibility(View.GONE);
        lytNoItemInternet.setVisibility(View.GONE);
        lytNoItemServer.setVisibility(View.GONE);

        initRecyclerView();

        requestAction();
    }

    /**
     * Loads one page in the background; requestedPage is fixed at construction, so later changes
     * to pageNo do not affect a request already running.
     */
    public class VideoLoadTask extends AsyncTask<Void, Void, Integer> {
        private String fetchedData = "";
        private int requestedPage = 0;

        VideoLoadTask(int pg) {
            requestedPage = pg;
        }

        @Override
        protected Integer doInBackground(Void... param) {
            // 99 marks failure: every path except a success value of 1 with a non-empty details
            // array ends with 99.
            int result = 99;

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // The token is re-read on every request instead of reusing the value cached in
            // initComponent.
            firebaseTokenValue = AppUtils.getFcmToken(AS_ShowAllVideosActivity.this);

            params.add(new BasicNameValuePair("UniqueID", String.valueOf(deviceId)));
            params.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            params.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            params.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseTokenValue)));
            params.add(new BasicNameValuePair("Category", String.valueOf(categoryname)));
            params.add(new BasicNameValuePair("CurrentPageNo", String.valueOf(requestedPage)));

            try {
                JSONObject json = jsonHttpClient.request(AppUtils.videoFavouritesUrl, "POST", params);

                if (json != null) {

                    // A missing or non-integer success key throws and is caught below, giving 99.
                    result = json.getInt("success");

                    switch (result) {
                        case 1:
                            JSONArray details = json.getJSONArray("details");

                            if (details.length() > 0) {

                                // Every element overwrites fetchedData, AppUtils.totalVideoPages and
                                // AppUtils.totalVideosCount, so only the last element of "details" takes
                                // effect.
                                for (int i = 0; i < details.length(); i++) {
                                    JSONObject detail = details.getJSONObject(i);

                                    fetchedData = detail.getString("allvideos");

                                    // These statics carry the page and item totals to the paging
                                    // check in the progress callback and to resetList.
                                    AppUtils.totalVideoPages = detail.getInt("totalvideopages");

                                    AppUtils.totalVideosCount = detail.getInt("totalvideoscount");

                                }

                            } else {

                                // A success response with an empty details array is treated the
                                // same as a failure.
                                result = 99;
                            }

                            break;

                        default:

                            result = 99;

                            break;

                    }


                }

            } catch (Exception ex) {
                // Network and JSON errors of any kind end up as 99, which onPostExecute shows as
                // an error panel.
                result = 99;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            videoAsyncTaskLoad = null;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {

            try {

                // The load-more spinner is hidden and the guard cleared first, so the next page
                // can be requested whatever the outcome.
                progressBarLoadMore.setVisibility(View.GONE);
                videoAsyncTaskLoad = null;

                switch (statusCode) {
                    case 1:


                        // Set by requestAction, so the first successful response clears the list
                        // once more before its items are appended; later pages skip this.
                        if (isResetNeeded == 1) {
                            isResetNeeded = 0;
                            resetList();
                        }

                        // When the counter is zero it takes the total just stored by
                        // doInBackground.
                        if (itemCount == 0) {
                            itemCount = AppUtils.totalVideosCount;
                        }

                        if (!TextUtils.isEmpty(fetchedData)) {

                            int fieldIndex = 0;

                            // For example, 10 fields yield two entries; with 12 fields, 12 / 5 = 2
                            // entries are built and the two trailing fields are ignored.
                            String[] fields = fetchedData.split("#");

                            if (!TextUtils.isEmpty(videoData)) {
                                videoData = videoData + "#" + fetchedData;
                            } else {
                                videoData = fetchedData;
                            }

                            // Each entry takes five '#'-separated fields; the fourth one is its date.
                            for (int i = 0; i <= (fields.length / 5) - 1; i++) {

                                // A date that fails to parse throws out of the loop into the catch
                                // below, so the page is shown as an error.
                                Date postedDate = inputDateFormat.parse(fields[fieldIndex + 3]);

                                // Rebuilds the date as two-digit day, short month name and
                                // four-digit year, separated by spaces.
                                String postedDateText = DateFormat.format("dd", postedDate) + " " + DateFormat.format("MMM", postedDate) + " " + DateFormat.format("yyyy", postedDate);

                                VideoItem videoItem = new VideoItem(fields[fieldIndex], fields[fieldIndex + 1], fields[fieldIndex + 2], postedDateText, fields[fieldIndex + 4]);

                                videoItems.add(videoItem);
                                itemCount = itemCount - 1;
                                fieldIndex = fieldIndex + 5;

                            }

                            recyclerView.invalidateItemDecorations();
                            swipeRefreshLayout.setRefreshing(false);
                            // The adapter only sees new items here, after the whole page has been
                            // parsed.
                            videoListAdapter.setItems(videoItems);
                            // pageNo moves on only after a non-empty page, so a failed page is
                            // requested again on the next progress callback.
                            pageNo++;

                        } else {
                            // A successful response whose data string is empty shows the
                            // empty-list panel.
                            lytNoItem.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        break;

                    default:

                        swipeRefreshLayout.setRefreshing(false);
                        showErrorState();

                        break;

                }
            } catch (Exception e) {

                swipeRefreshLayout.setRefreshing(false);
                showErrorState();

            }


            // Runs after every outcome, but does nothing once showErrorState has disabled the
            // empty-list view.
            updateNoItemView();
        }
    }

    /**
     * Initial load: shows the refresh spinner, clears state so pageNo is 0, and starts the first
     * task.
     */
    private void requestAction() {

        swipeRefreshLayout.setRefreshing(true);
        isResetNeeded = 1;

        resetList();

        videoAsyncTaskLoad = new VideoLoadTask(pageNo);
        videoAsyncTaskLoad.execute((Void) null);

    }

    private int isResetNeeded = 0;

    /**
     * itemCount takes whatever total the last response stored, or the static's value before any
     * response.
     */
    private void resetList() {

        videoItems.clear();
        videoData = "";
        pageNo = 0;
        itemCount = AppUtils.totalVideosCount;

    }

    /**
     * Clears state, then reloads by finishing and restarting the activity with its original
     * intent.
     */
    private void refreshList() {

        swipeRefreshLayout.setRefreshing(true);
        isResetNeeded = 1;

        resetList();

        // Reloading is done by restarting the activity.
        finish();
        startActivity(getIntent());
    }

    private void updateNoItemView() {

        if (enableNoItemView) {
            // The view is looked up again each time, replacing the reference stored in
            // initComponent.
            lytNoItem = findViewById(R.id.lyt_no_item);


            // A null adapter, when initRecyclerView failed, counts as an empty list.
            if (videoListAdapter == null || videoListAdapter.getItemCount() == 0) {
                lytNoItem.setVisibility(View.VISIBLE);
            } else {
                lytNoItem.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Picks the no-internet panel when the device has no network and the server panel otherwise,
     * hiding the list in both cases.
     */
    private void showErrorState() {

        if (!NetworkUtils.isNetworkAvailable(this)) {

            lytNoItemInternet = findViewById(R.id.lyt_no_item_internet_icon);

            enableNoItemView = false;
            recyclerView.setVisibility(View.GONE);
            lytNoItemInternet.setVisibility(View.VISIBLE);
        } else {

            lytNoItemServer = findViewById(R.id.lyt_no_item_server_icon);

            enableNoItemView = false;
            recyclerView.setVisibility(View.GONE);
            lytNoItemServer.setVisibility(View.VISIBLE);
        }
    }

    private void initRecyclerView() {

        try {
            recyclerView = (RecyclerView) findViewById(R.id.rv_video);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

            // The adapter calls this back; it starts the next page only when no task is running
            // and pageNo is still below the server's page total.
            videoListAdapter = new VideoListAdapter(this, videoItems, new ProgressListener() {
                @Override
                public void onProgress(int progress) {

                    // Load the next page while pages remain, unless a page is still loading.
                    if (videoAsyncTaskLoad != null) {
                        return;
                    }
                    if (pageNo < AppUtils.totalVideoPages) {

                        progressBarLoadMore.setVisibility(View.VISIBLE);

                        videoAsyncTaskLoad = new VideoLoadTask(pageNo);
                        videoAsyncTaskLoad.execute((Void) null);


                    } else {

                        progressBarLoadMore.setVisibility(View.GONE);
                    }
                }
            }, 1);

            recyclerView.setAdapter(videoListAdapter);
            recyclerView.setVisibility(View.VISIBLE);

            videoListAdapter.setClickListener(new VideoListAdapter.ListClickListener() {
                @Override
                public void onItemClick(View view, final VideoItem obj, int pos) {

                    // Entries with an empty id are not opened.
                    if (!obj.id.equals("")) {
                        showProgressDialog();

                        // The wait dialog stays up for 800 ms before the details screen opens.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {


                                hideProgressDialog();


                                // The origin marker is stored in AppUtils before openVideoDetails
                                // is called with the item's id and name.
                                AppUtils.asVideoClickedFrom = 6;
                                AS_VideoDetailsActivity.openVideoDetails(AS_ShowAllVideosActivity.this, obj.id, obj.name);

                            }
                        }, 800);
                    }

                }
            });

            // Assigned inside this try block; requestAction and onPostExecute depend on it being
            // set.
            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    refreshList();

                }
            });

        } catch (Exception ex) {
        }

    }

    private void showProgressDialog() {


        try {
            // Skips showing the dialog once the activity is finishing, because a dialog cannot be
            // shown on a window that is going away.
            if (!isFinishing()) {

                progressDialog.show();
            }
        } catch (Exception ex) {
        }
    }


    private void hideProgressDialog() {

        try {

            // Null and showing checks let this run safely from onDestroy even if the dialog never
            // appeared.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        } catch (Exception ex) {
        }

    }

    /**
     * Called after initComponent, so categoryname from the intent is already set when it becomes
     * the title.
     */
    public void setupToolbar(int id) {

        toolbar = (Toolbar) findViewById(id);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setTitle(categoryname);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ex) {
        }

        ActivityHelper.applyTheme(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // finish() closes the screen even if the parent navigation does nothing.
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_as_show_all_videos);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initComponent();
        setupToolbar(R.id.toolbar);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resultId = item.getItemId();
        if (resultId == R.id.search) {
            // The category reaches the search screen through a static field in AppUtils, not
            // through the intent.
            AppUtils.asSearchFilter = categoryname;
            startActivity(new Intent(AS_ShowAllVideosActivity.this, AS_SearchActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog so it does not outlive the activity's window.
        hideProgressDialog();
        super.onDestroy();
    }


}
