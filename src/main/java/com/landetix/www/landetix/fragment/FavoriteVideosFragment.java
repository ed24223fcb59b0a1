/*
 * Shows the user's favourite videos as a paged list fetched by POST from a favourites endpoint.
 * onCreateView inflates the layout, builds the wait dialog, reads the device id and push token,
 * wires the retry layouts, then calls setupViews and loadFirstPage. PageLoadTask sends the page
 * number off the main thread; onPostExecute hands its result to onPageLoaded only if the task is
 * still the current loadTask, and onPageLoaded parses '#'-separated records into VideoItems and
 * advances currentPage. The adapter's progress callback asks for further pages while currentPage
 * is below AppUtils.totalVideoPages. Every reload, whether from swipe, retry or a changed
 * favourites flag, detaches and reattaches the fragment, so the view is rebuilt and loading
 * restarts at page zero.
 */
package com.landetix.www.landetix.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.AS_VideoDetailsActivity;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.adapter.VideoListAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.model.VideoItem;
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

public class FavoriteVideosFragment extends Fragment {

    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    private android.app.ProgressDialog progressDialog;
    private Context context;
    private JsonHttpClient apiClient = new JsonHttpClient();
    /**
     * Parses the fourth field of each record; it is only used in onPageLoaded, which runs on the
     * main thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ProgressBar loadMoreProgress;
    /**
     * Set false by showErrorState and true again by loadFirstPage; while false, updateEmptyView
     * leaves the no-item view alone.
     */
    private boolean canShowEmptyState = true;
    private View noItemView, noInternetIcon, noServerIcon;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private ProgressBar progressBarNoServer;
    private FirebaseAnalytics analytics;
    private LinearLayout noConnectionLayout;
    private LinearLayout noServerLayout;
    private View rootView;
    /**
     * The same list object is given to the adapter and later passed again through setItems, so
     * clearing it here also empties what the adapter holds.
     */
    private List<VideoItem> videoList = new ArrayList<>();
    /**
     * The one request in flight, or null when none. The progress callback uses it as a guard
     * against a second request, and onPostExecute uses it to drop replies from replaced tasks.
     */
    private PageLoadTask loadTask = null;
    /**
     * Raw record strings of every page loaded so far, joined with '#' into one flat list.
     */
    private String allVideoData = "";
    private String uniqueId = "";
    private String firebaseToken = null;
    /**
     * Zero-based number of the next page to request; it only advances after a page with at least
     * one field has been parsed.
     */
    private int currentPage = 0;
    private int remainingCount = 0;
    /**
     * 1 means the next successful reply must clear the list before appending; set by refresh and
     * loadFirstPage, cleared in onPageLoaded.
     */
    private int refreshing = 0;

    public FavoriteVideosFragment() {
    }

    /**
     * Clearing the list here is followed by a detach and attach, which rebuilds the view through
     * onCreateView and so runs loadFirstPage, which resets the list again and starts a new task.
     */
    private void refresh() {
        swipeRefresh.setRefreshing(true);
        refreshing = 1;
        resetList();
        // Detach and re-attach the fragment to reload it
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Looks the view up again each time and decides only from the adapter's item count, shown when
     * there is no adapter or it has no items.
     */
    private void updateEmptyView() {
        // After an error state, the no-item view is not toggled until the next first page load.
        if (canShowEmptyState) {
            noItemView = rootView.findViewById(R.id.fv_lyt_no_item);
            if (adapter == null || adapter.getItemCount() == 0) {
                noItemView.setVisibility(View.VISIBLE);
            } else {
                noItemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The icon depends on connectivity at the moment of failure: no network shows the internet
     * icon, otherwise the server icon. Either way the list is hidden and empty-state toggling
     * stops.
     */
    private void showErrorState() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            noInternetIcon = rootView.findViewById(R.id.fv_lyt_no_item_internet_icon);
            canShowEmptyState = false;
            recyclerView.setVisibility(View.GONE);
            noInternetIcon.setVisibility(View.VISIBLE);
        } else {
            noServerIcon = rootView.findViewById(R.id.fv_lyt_no_item_server_icon);
            canShowEmptyState = false;
            recyclerView.setVisibility(View.GONE);
            noServerIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any exception from showing is swallowed, and nothing is shown while the activity is
     * finishing.
     */
    private void showProgressDialog() {
        try {
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    private void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs context from onAttach and the views from onCreateView; it must run before
     * loadFirstPage because that touches swipeRefresh.
     */
    private void setupViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.fv_rv_video);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        adapter = new VideoListAdapter(context, videoList, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // While a page is on its way, a callback asks for nothing more.
                if (loadTask != null) {
                    return;
                }
                // Example: with totalVideoPages 3 and pages 0 and 1 loaded, currentPage is 2, so
                // page 2 is requested; after it currentPage is 3 and later callbacks only hide the
                // spinner.
                if (currentPage < AppUtils.totalVideoPages) {
                    loadMoreProgress.setVisibility(View.VISIBLE);
                    loadTask = new PageLoadTask(currentPage);
                    loadTask.execute();
                } else {
                    loadMoreProgress.setVisibility(View.GONE);
                }
            }
        }, 2);

        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        adapter.setClickListener(new VideoListAdapter.ListClickListener() {
            @Override
            public void onItemClick(View view, VideoItem item, int position) {
                // Items with an empty id do nothing when tapped.
                if (!item.id.equals("")) {
                    showProgressDialog();
                    AppUtils.asVideoClickedFrom = 4;
                    AS_VideoDetailsActivity.openVideoDetails(getActivity(), item.id, item.name);
                    // The Handler is created on the main thread, so the dismissal runs there 800
                    // ms later whether or not the details screen opened.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    }, 800);
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.fv_swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * Runs on every new view, including after each detach and attach.
     */
    private void loadFirstPage() {
        swipeRefresh.setRefreshing(true);
        // A new view shows no error state, so the empty view follows this load again.
        canShowEmptyState = true;
        refreshing = 1;
        // Must come before the task is built so the request asks for page 0.
        resetList();
        loadTask = new PageLoadTask(currentPage);
        loadTask.execute();
    }

    /**
     * remainingCount takes the static total, which still holds the last server value until a new
     * reply overwrites it.
     */
    private void resetList() {
        videoList.clear();
        allVideoData = "";
        currentPage = 0;
        remainingCount = AppUtils.totalVideosCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_as_favorite, container, false);

        noItemView = rootView.findViewById(R.id.fv_lyt_no_item);
        noInternetIcon = rootView.findViewById(R.id.fv_lyt_no_item_internet_icon);
        noServerIcon = rootView.findViewById(R.id.fv_lyt_no_item_server_icon);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBarNoServer = (ProgressBar) rootView.findViewById(R.id.progress_bar_no_server);
        loadMoreProgress = (ProgressBar) rootView.findViewById(R.id.pb_load_more);

        // Uses the context stored in onAttach, which the fragment lifecycle runs before
        // onCreateView.
        progressDialog = new android.app.ProgressDialog(context);
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // If the id cannot be read, uniqueId keeps its previous value, empty on first use.
        try {
            uniqueId = AppUtils.getOrCreateDeviceId(getActivity());
        } catch (Exception ignored) {
        }

        firebaseToken = AppUtils.getFcmToken(getActivity());

        noConnectionLayout = (LinearLayout) rootView.findViewById(R.id.lyt_no_connection);
        // A retry shows a spinner, hides the layout, then reattaches the fragment after 2000 ms;
        // an exception from that transaction is ignored.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getFragmentManager().beginTransaction().detach(FavoriteVideosFragment.this).attach(FavoriteVideosFragment.this).commit();
                        } catch (Exception ignored) {
                        }
                    }
                }, 2000);
            }
        });

        noServerLayout = (LinearLayout) rootView.findViewById(R.id.lyt_no_server);
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBarNoServer.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getFragmentManager().beginTransaction().detach(FavoriteVideosFragment.this).attach(FavoriteVideosFragment.this).commit();
                        } catch (Exception ignored) {
                        }
                    }
                }, 2000);
            }
        });

        // All state views start hidden; the first page's outcome decides which one appears.
        noItemView.setVisibility(View.GONE);
        noInternetIcon.setVisibility(View.GONE);
        noServerIcon.setVisibility(View.GONE);

        setupViews(rootView);
        loadFirstPage();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building the adapter and the progress dialog.
        this.context = context;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the reload, so one setting of favouritesChanged causes one reload
        // only.
        if (AppUtils.favouritesChanged == 1) {
            AppUtils.favouritesChanged = 0;
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog in case the 800 ms timer has not yet fired.
        hideProgressDialog();
        super.onDestroy();
    }

    public class PageLoadTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Filled on the background thread and read by onPageLoaded on the main thread after
         * doInBackground returns.
         */
        private String allVideos = "";
        private int pageNo = 0;

        PageLoadTask(int page) {
            pageNo = page;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Starts as a failure code; onPageLoaded treats every value other than 1 as failure.
            Integer result = 99;
            List<NameValuePair> postData = new ArrayList<>();
            // Read again for each page, overwriting the field; String.valueOf turns a null token
            // into the text "null".
            firebaseToken = AppUtils.getFcmToken(getActivity());

            postData.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            postData.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            postData.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            postData.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            postData.add(new BasicNameValuePair("CurrentPageNo", String.valueOf(pageNo)));

            try {
                JSONObject response = apiClient.request(AppUtils.videoFavouritesUrl, "POST", postData);

                if (response != null) {
                    // A missing or non-integer success field throws and ends in the catch with
                    // failure.
                    result = response.getInt("success");

                    if (result == 1) {
                        JSONArray details = response.getJSONArray("details");

                        if (details.length() > 0) {
                            // Every element overwrites the same fields, so only the last element's
                            // allvideos, totalvideopages and totalvideoscount are kept.
                            // AppUtils.totalVideoPages therefore holds the server's page total, not
                            // this fragment's position.
                            for (int i = 0; i < details.length(); i++) {
                                JSONObject detail = details.getJSONObject(i);
                                allVideos = detail.getString("allvideos");
                                AppUtils.totalVideoPages = detail.getInt("totalvideopages");
                                AppUtils.totalVideosCount = detail.getInt("totalvideoscount");
                            }
                            // A success reply with an empty details array does not return here and
                            // falls through to failure, so it shows the error state, not the
                            // no-item view.
                            return result;
                        }
                    }
                }
                // Anything other than a successful, non-empty response counts as failure
                result = 99;
            } catch (Exception e) {
                result = 99;
                return result;
            }

            return result;
        }

        /**
         * Clears loadTask first so a later page can be requested even if parsing below throws.
         */
        protected void onPageLoaded(Integer result) {
            try {
                loadMoreProgress.setVisibility(View.GONE);
                loadTask = null;

                if (result == 1) {
                    // Only the first successful reply after a refresh clears the list; resetList
                    // also sets currentPage to 0, so the increment below makes it 1.
                    if (refreshing == 1) {
                        refreshing = 0;
                        resetList();
                    }
                    // After a reset from a zero total, the count is taken from the total this
                    // reply just stored.
                    if (remainingCount == 0) {
                        remainingCount = AppUtils.totalVideosCount;
                    }

                    if (!TextUtils.isEmpty(allVideos)) {
                        // Example: 12 fields give 12 / 5 - 1 = 1, so j runs 0 to 1, building two
                        // records from fields 0 to 9 and ignoring the last two. Fewer than 5
                        // fields build no record, yet currentPage still advances.
                        String[] videoArray = allVideos.split("#");

                        // Joining with '#' keeps the accumulated data one flat field list across
                        // pages.
                        if (!TextUtils.isEmpty(allVideoData)) {
                            allVideoData = allVideoData + "#" + allVideos;
                        } else {
                            allVideoData = allVideos;
                        }

                        int index = 0;

                        // Each video is a record of five consecutive '#'-separated fields; the fourth is its date
                        for (int j = 0; j <= (videoArray.length / 5 - 1); j++) {
                            // A parse failure jumps to the catch, shows the error state and leaves
                            // currentPage unchanged; records added earlier in this loop stay in
                            // videoList.
                            Date date = dateFormat.parse(videoArray[3 + index]);
                            // The date is shown as day, abbreviated month and four-digit year
                            // separated by spaces, with the month name from the default locale.
                            String day = (String) DateFormat.format("dd", date);
                            String monthName = (String) DateFormat.format("MMM", date);
                            String year = (String) DateFormat.format("yyyy", date);
                            String formattedDate = day + " " + monthName + " " + year;

                            VideoItem video = new VideoItem(
                                    videoArray[0 + index],
                                    videoArray[1 + index],
                                    videoArray[2 + index],
                                    formattedDate,
                                    videoArray[4 + index]
                            );

                            videoList.add(video);
                            remainingCount--;
                            index = index + 5;
                        }

                        recyclerView.invalidateItemDecorations();
                        swipeRefresh.setRefreshing(false);
                        adapter.setItems(videoList);
                        // Advances only here, so a failed or empty page is requested again at the
                        // same number.
                        currentPage++;

                    } else {
                        // Success with an empty allvideos string shows the no-item view directly
                        // and does not advance the page.
                        noItemView.setVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                    }

                } else {
                    swipeRefresh.setRefreshing(false);
                    showErrorState();
                }

            } catch (Exception e) {
                swipeRefresh.setRefreshing(false);
                showErrorState();
            }

            // Runs after every outcome; after an error it does nothing because canShowEmptyState
            // is false.
            updateEmptyView();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the guard is released here.
            loadTask = null;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // The reply to a request that a refresh or reload has replaced is dropped.
            if (loadTask == this) {
                onPageLoaded(result);
            }
        }
    }
}
