/*
 * Shows a paged, scrollable list of videos for one subject passed in the launching intent, fetched
 * from the server one page at a time. onCreate sets the layout, initViews reads intent and device
 * values, builds the list and starts page 0 through loadFirstPage, and LoadVideosTask posts the
 * request in the background, then on the main thread splits the returned '#'-separated text into
 * VideoItem2 records added to the shared videos list. The adapter's progress callback asks for the
 * next page, and a non-null loadTask blocks a second request until the current one finishes.
 * Failures replace the list with a no-internet or server-error view, and tapping a retry layout or
 * swiping to refresh restarts the activity with the same intent.
 */
package com.landetix.www.landetix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.adapter.MsVideoListAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.model.VideoItem2;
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

public class MS_ShowAllVideosActivity extends AppCompatActivity {

     /**
      * Empty and error placeholders; initViews hides them, and updateEmptyView or showErrorView
      * shows one after a load completes.
      */
     private View noItemView;
    private View noItemInternetIcon;
    private View noItemServerIcon;

    private JsonHttpClient apiClient = new JsonHttpClient();
    /**
     * Parses record field 12; text in another form throws, which onPostExecute's catch turns into
     * the error view.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Non-null while a page request runs; onPostExecute and onCancelled set it back to null, which
     * is what allows the next page to be requested.
     */
    private MS_ShowAllVideosActivity.LoadVideosTask loadTask = null;

    private android.widget.ProgressBar progressBar;
    private android.widget.ProgressBar progressBarNoServer;
    private android.widget.ProgressBar progressBarLoadMore;

    private FirebaseAnalytics firebaseAnalytics;

    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    /**
     * Stays true until showErrorView runs; while true, updateEmptyView toggles the no-item view
     * after each load.
     */
    private boolean isFirstLoad = true;

    /**
     * Raw text of every page received so far, joined with '#'; resetState empties it.
     */
    private String videoData = "";

    private String uniqueId = "";
    private String firebaseToken = null;

    private String subject = "";
    private LinearLayout noConnectionLayout;
    private LinearLayout noServerLayout;
    /**
     * Next zero-based page to fetch; it advances only after a page with data has been parsed.
     */
    private int currentPage = 0;
    /**
     * Starts from AppUtils.totalVideosCount and drops by one for each parsed record.
     */
    private int remainingCount = 0;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;
    private MsVideoListAdapter videoAdapter;

    /**
     * Set to 1 by loadFirstPage and refreshVideos so that the first successful response clears the
     * list before adding its records; it is then reset to 0 so later pages append.
     */
    private int resetPending = 0;
    private List<VideoItem2> videos = new ArrayList<>();

    private void initViews() {
        noItemView = findViewById(R.id.lyt_no_item);
        noItemInternetIcon = findViewById(R.id.lyt_no_item_internet_icon);
        noItemServerIcon = findViewById(R.id.lyt_no_item_server_icon);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBarNoServer = (ProgressBar) findViewById(R.id.progress_bar_no_server);
        progressBarLoadMore = (ProgressBar) findViewById(R.id.pb_load_more);

        // If no device id can be obtained, uniqueId stays empty and is sent that way as UniqueID.
        try {
            uniqueId = AppUtils.getOrCreateDeviceId(this);
        } catch (Exception e) {
        }
        // Spinner that back and outside touches cannot dismiss; it shows briefly between an item
        // tap and opening that item's details.
        progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Sent with each request and later used as the toolbar title and the search filter; it is
        // null when the extra is missing.
        subject = getIntent().getStringExtra("Subject");
        firebaseToken = AppUtils.getFcmToken(this);

        noConnectionLayout = (LinearLayout) findViewById(R.id.lyt_no_connection);
        // Retry: shows a spinner, hides the message, and after 2000 ms finishes and relaunches
        // this activity with the same intent, so everything reloads from onCreate.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MS_ShowAllVideosActivity.this.finish();
                            MS_ShowAllVideosActivity.this.startActivity(MS_ShowAllVideosActivity.this.getIntent());
                        } catch (Exception e) {
                        }
                    }
                }, 2000L);
            }
        });

        noServerLayout = (LinearLayout) findViewById(R.id.lyt_no_server);
        // Same retry path as the no-connection layout, using the no-server spinner instead.
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBarNoServer.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MS_ShowAllVideosActivity.this.finish();
                            MS_ShowAllVideosActivity.this.startActivity(MS_ShowAllVideosActivity.this.getIntent());
                        } catch (Exception e) {
                        }
                    }
                }, 2000L);

            }
        });
        noItemView.setVisibility(View.GONE);
        noItemInternetIcon.setVisibility(View.GONE);
        noItemServerIcon.setVisibility(View.GONE);

        // Must run before loadFirstPage, which uses swipeContainer and whose result is drawn by
        // videoAdapter.
        setupRecyclerView();
        loadFirstPage();
    }

    private void setupRecyclerView() {
        try {
            recyclerView = (RecyclerView) findViewById(R.id.rv_video);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            videoAdapter = new MsVideoListAdapter(this, videos, new ProgressListener() {
                public void onProgress(int progress) {
                    // AppUtils.totalVideoPages holds the server's total page count, and pages are
                    // zero-based. With 3 pages, the first load fetches page 0, scrolling then
                    // fetches pages 1 and 2, and once currentPage reaches 3 loading stops. While a
                    // page is still loading, the same page is not asked for again.
                    if (loadTask != null) {
                        return;
                    }
                    if (currentPage < AppUtils.totalVideoPages) {
                        progressBarLoadMore.setVisibility(View.VISIBLE);
                        loadTask = new MS_ShowAllVideosActivity.LoadVideosTask(currentPage);
                        loadTask.execute((Void) null);
                    } else {
                        progressBarLoadMore.setVisibility(View.GONE);
                    }
                }
            }, 1);
            recyclerView.setAdapter(videoAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            videoAdapter.setClickListener(new MsVideoListAdapter.MsVideoClickListener() {

                public void onItemClick(View view, final VideoItem2 item, int position) {
                    // Taps on items with an empty videoId do nothing. Otherwise the dialog shows
                    // for 800 ms, then 6 is stored in AppUtils.msVideoClickedFrom and the details
                    // screen opens with the item's id, title and its eight URL fields.
                    if (!item.videoId.equals("")) {
                        showProgressDialog();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                                AppUtils.msVideoClickedFrom = 6;
                                MS_VideoDetailsActivity.startVideoDetails(MS_ShowAllVideosActivity.this, item.videoId, item.title, item.highQualityUrl, item.mediumQualityUrl, item.lowMediumQualityUrl, item.lowQualityUrl, item.previewHighQualityUrl, item.previewMediumQualityUrl, item.previewLowMediumQualityUrl, item.previewLowQualityUrl);

                            }
                        }, 800L);
                    }
                }
            });
            // A pull to refresh goes through refreshVideos, which restarts the activity.
            swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    MS_ShowAllVideosActivity.this.refreshVideos();
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Fetches page 0, because resetState sets currentPage to 0; resetPending makes the response
     * clear any stale items before adding its own.
     */
    private void loadFirstPage() {
        swipeContainer.setRefreshing(true);
        resetPending = 1;
        resetState();
        loadTask = new MS_ShowAllVideosActivity.LoadVideosTask(currentPage);
        loadTask.execute((Void) null);
    }

    /**
     * remainingCount takes the totals last stored by any response, which may still be 0 before the
     * first one arrives.
     */
    private void resetState() {
        videos.clear();
        videoData = "";
        currentPage = 0;
        remainingCount = AppUtils.totalVideosCount;
    }


    /**
     * Finishes and relaunches this activity with its original intent, so the new instance performs
     * the actual reload.
     */
    private void refreshVideos() {

        swipeContainer.setRefreshing(true);
        resetPending = 1;
        resetState();
        finish();
        startActivity(getIntent());

    }

    /**
     * Loads one page: doInBackground posts off the main thread and keeps the raw text in
     * fetchedData, and onPostExecute parses it on the main thread, where the views and the videos
     * list are changed.
     */
    public class LoadVideosTask extends AsyncTask<Void, Void, Integer> {

        private String fetchedData = "";
        private int pageNo = 0;

        LoadVideosTask(int pageNo) {
            this.pageNo = pageNo;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The result ends as 1 only when the server returns success 1 with a non-empty details
            // array; any other outcome, including a null response or an exception, gives 99.
            int result = 99;
            final List<NameValuePair> postParameters = new ArrayList();
            // The token is read again for each request; String.valueOf turns a null token or
            // subject into the text "null".
            firebaseToken = AppUtils.getFcmToken(MS_ShowAllVideosActivity.this);
            postParameters.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            postParameters.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            postParameters.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            postParameters.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            postParameters.add(new BasicNameValuePair("Subject", String.valueOf(subject)));
            postParameters.add(new BasicNameValuePair("CurrentPageNo", String.valueOf(pageNo)));
            try {
                JSONObject response = apiClient.request(AppUtils.subjectFavouritesUrl, "POST", postParameters);
                if (response == null) {
                    result = 99;
                } else {
                    int success = response.getInt("success");
                    result = success;
                    if (success == 1) {
                        JSONArray details = response.getJSONArray("details");
                        if (details.length() > 0) {
                            // If details holds several entries, each overwrites the previous one,
                            // so the last entry supplies the page text and the shared totals.
                            for (int i = 0; i < details.length(); i++) {
                                JSONObject detail = details.getJSONObject(i);
                                this.fetchedData = detail.getString("allvideos");
                                // These static totals drive the load-more check in the adapter
                                // callback.
                                AppUtils.totalVideoPages = detail.getInt("totalvideopages");
                                AppUtils.totalVideosCount = detail.getInt("totalvideoscount");
                            }
                        } else {
                            result = 99;
                        }
                    } else {
                        result = 99;
                    }
                }
            } catch (Exception ex) {
                result = 99;
            }
            return Integer.valueOf(result);
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            try {
                progressBarLoadMore.setVisibility(View.GONE);
                // Cleared first, so the adapter can request the next page once this one has been
                // handled.
                loadTask = null;
                if (statusCode == 1) {

                    if (resetPending == 1) {
                        resetPending = 0;
                        resetState();
                    }

                    // Zero when resetState ran before any total was known, so it is refilled from
                    // the totals this response just stored.
                    if (remainingCount == 0) {
                        remainingCount = AppUtils.totalVideosCount;
                    }

                    if (!TextUtils.isEmpty(this.fetchedData)) {

                        // The limit -1 keeps trailing empty fields, so a last record that ends in
                        // empty fields still counts. Integer division by 21 then skips any
                        // incomplete last record: 62 fields yield 2 records and the last 20 fields
                        // are ignored.
                        String[] fields = this.fetchedData.split("#", -1);

                        int fieldIndex = 0;
                        // Pages are joined with '#', the same separator used inside each page.
                        if (!TextUtils.isEmpty(videoData)) {
                            videoData = videoData + "#" + this.fetchedData;
                        } else {
                            videoData = this.fetchedData;
                        }
                        // each video record spans 21 consecutive '#'-separated fields
                        for (int i = 0; i <= (fields.length / 21) - 1; i++) {

                            // Field 12 holds the date, which is reformatted as day, short month
                            // name and year separated by spaces.
                            Date date = dateFormat.parse(fields[fieldIndex + 12]);
                            String day = (String) DateFormat.format("dd", date);
                            String monthString = (String) DateFormat.format("MMM", date);
                            String year = (String) DateFormat.format("yyyy", date);
                            String dateString = day + " " + monthString + " " + year;
                            // Arguments come from offsets 0, 6, 1, 3, 4, 5, 8, 9 and 10, then 11
                            // parsed as an int, then the formatted date, then 13 to 20; offsets 2
                            // and 7 are not passed. For the second record fieldIndex is 21, so its
                            // first field is fields[21] and its date is fields[33].
                            VideoItem2 videoItem = new VideoItem2(fields[fieldIndex], fields[fieldIndex + 6], fields[fieldIndex + 1], fields[fieldIndex + 3], fields[fieldIndex + 4], fields[fieldIndex + 5], fields[fieldIndex + 8], fields[fieldIndex + 9], fields[fieldIndex + 10], Integer.parseInt(fields[fieldIndex + 11]), dateString, fields[fieldIndex + 13], fields[fieldIndex + 14], fields[fieldIndex + 15], fields[fieldIndex + 16], fields[fieldIndex + 17], fields[fieldIndex + 18], fields[fieldIndex + 19], fields[fieldIndex + 20]);


                            videos.add(videoItem);
                            remainingCount--;
                            fieldIndex = fieldIndex + 21;

                        }

                        recyclerView.invalidateItemDecorations();
                        swipeContainer.setRefreshing(false);
                        // The adapter receives the whole accumulated list, not only this page.
                        videoAdapter.setItems(videos);
                        // An empty page never reaches this line, so currentPage is left unchanged
                        // in that case.
                        currentPage++;

                    } else {
                        // A successful response with empty text shows the no-item view.
                        noItemView.setVisibility(View.VISIBLE);
                        swipeContainer.setRefreshing(false);
                    }

                } else {
                    // Any status other than 1 shows the error view. The catch below does the same
                    // when a date or the int field fails to parse, and records added before that
                    // failure stay in videos.
                    swipeContainer.setRefreshing(false);
                    showErrorView();
                }
            } catch (Exception ex) {
                swipeContainer.setRefreshing(false);
                showErrorView();
            }
            // Runs after every outcome; after an error isFirstLoad is already false, so the
            // no-item view is not shown on top of the error icon.
            updateEmptyView();
        }

        @Override
        protected void onCancelled() {
            // Cleared on cancellation too, so a cancelled request does not block later pages.
            loadTask = null;
        }
    }

    /**
     * Shows the no-item view when the adapter is missing or empty and hides it otherwise, but only
     * until the first error.
     */
    private void updateEmptyView() {
        if (isFirstLoad) {
            this.noItemView = findViewById(R.id.lyt_no_item);
            this.noItemView.setVisibility(this.videoAdapter != null && this.videoAdapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hides the list and shows the no-internet icon when NetworkUtils reports no network, or the
     * server-error icon otherwise; both branches set isFirstLoad to false.
     */
    private void showErrorView() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            this.noItemInternetIcon = findViewById(R.id.lyt_no_item_internet_icon);
            this.isFirstLoad = false;
            this.recyclerView.setVisibility(View.GONE);
            this.noItemInternetIcon.setVisibility(View.VISIBLE);
        } else {
            this.noItemServerIcon = findViewById(R.id.lyt_no_item_server_icon);
            this.isFirstLoad = false;
            this.recyclerView.setVisibility(View.GONE);
            this.noItemServerIcon.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressDialog() {
        try {
            // Nothing is shown once the activity is finishing, and any exception from show is
            // ignored.
            if (!this.isFinishing()) {
                this.progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    private void hideProgressDialog() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }




    /**
     * Uses the subject read in initViews as the title, so it must run after initViews; the theme
     * is applied last.
     */
    public void setupToolbar(int toolbarResId) {
        this.toolbar = (Toolbar) this.findViewById(toolbarResId);
        this.setSupportActionBar(this.toolbar);
        try {
            this.getSupportActionBar().setTitle(subject);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
        }

        ActivityHelper.applyTheme(this);

    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews needs the layout set first and starts the first page load; setupToolbar
        // follows because the title comes from subject.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ms_show_all_videos);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initViews();
        setupToolbar(R.id.toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that an item tap left showing before the activity goes away.
        this.hideProgressDialog();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.search) {
            // Stores this screen's subject in the shared search filter before opening the search
            // screen.
            AppUtils.msSearchFilter = subject;
            startActivity(new Intent(MS_ShowAllVideosActivity.this, MS_SearchActivity.class
            ));
        }
        return super.onOptionsItemSelected(item);
    }
}
