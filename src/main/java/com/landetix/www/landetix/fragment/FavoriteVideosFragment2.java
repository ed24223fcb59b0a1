/*
 * Shows a paged, pull-to-refresh list of videos fetched from AppUtils.subjectFavouritesUrl. Each
 * request posts the device id, app version, messaging token and a page number, and the reply
 * carries one '#'-separated string that is decoded 21 fields per video into VideoItem2 entries.
 * onCreateView builds the views and starts page 0 through loadFirstPage, and the adapter's
 * ProgressListener callback then asks for later pages while currentPage is below
 * AppUtils.totalVideoPages. Only the task held in loadTask may apply its reply. A full reload
 * (swipe, retry taps, or the favouritesChanged flag seen in onResume) detaches and reattaches the
 * fragment so that onCreateView runs again.
 */
package com.landetix.www.landetix.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.landetix.www.landetix.MS_VideoDetailsActivity;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.adapter.MsVideoListAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.model.VideoItem2;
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

public class FavoriteVideosFragment2 extends Fragment {
    private View rootView;
    private LinearLayout noConnectionLayout, noServerLayout;
    private ProgressBar progressBar, progressBarNoServer,loadMoreProgress;
    private Context context;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeContainer;
    private MsVideoListAdapter adapter;
    private RecyclerView recyclerView;
    private View noItemView, noInternetIcon, noServerIcon;
    private FirebaseAnalytics analytics;
    private JsonHttpClient jsonClient = new JsonHttpClient();
    /**
     * Parses field 12 of each video block; text not matching this pattern throws and sends the
     * reply to the error state.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private List<VideoItem2> videoItems = new ArrayList<>();
    /**
     * Gate for updateNoItemVisibility: loadFirstPage sets it true and showErrorState sets it
     * false, so the empty-list view cannot cover an error icon.
     */
    private boolean canShowEmptyState = true;
    /**
     * The only task whose reply is applied; null means no page request is in flight, which is what
     * lets the adapter callback start the next one.
     */
    private LoadVideosTask loadTask = null;
    /**
     * Raw page strings applied since the last reset, joined by '#', so the text keeps the same
     * 21-field layout as a single page.
     */
    private String allVideosData = "", uniqueId = "", firebaseToken = null;
    /**
     * currentPage is both the next page number to request and the count of pages applied;
     * pendingRefresh set to 1 makes the next successful reply reset the list before adding its
     * videos.
     */
    private int currentPage = 0, remainingVideos = 0, pendingRefresh = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_as_favorite, container, false);
        noItemView = rootView.findViewById(R.id.fv_lyt_no_item);
        noInternetIcon = rootView.findViewById(R.id.fv_lyt_no_item_internet_icon);
        noServerIcon = rootView.findViewById(R.id.fv_lyt_no_item_server_icon);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBarNoServer=(ProgressBar)rootView.findViewById(R.id.progress_bar_no_server);
        loadMoreProgress=(ProgressBar)rootView.findViewById(R.id.pb_load_more);
        // context was stored in onAttach, which runs before onCreateView, so the dialog is built
        // on the host's context.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // If the device id cannot be read, the exception is ignored, uniqueId keeps its previous
        // value and loading goes ahead.
        try {
            uniqueId = AppUtils.getOrCreateDeviceId(getActivity());
        } catch (Exception emi) {
        }
        // The token is read again before every request in doInBackground.
        firebaseToken = AppUtils.getFcmToken(getActivity());

        noConnectionLayout = (LinearLayout) rootView.findViewById(R.id.lyt_no_connection);
        // Retry tap shows the spinner, hides this layout and after 2000 ms detaches and reattaches
        // the fragment, so onCreateView rebuilds the views and reloads page 0; any exception from
        // the transaction is swallowed.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getFragmentManager().beginTransaction().detach(FavoriteVideosFragment2.this).attach(FavoriteVideosFragment2.this).commit();
                        } catch (Exception emi) {
                        }
                    }
                }, 2000);
            }
        });
        // Same retry flow for the server-error layout, using its own spinner.
        noServerLayout = (LinearLayout) rootView.findViewById(R.id.lyt_no_server);
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarNoServer.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getFragmentManager().beginTransaction().detach(FavoriteVideosFragment2.this).attach(FavoriteVideosFragment2.this).commit();
                        } catch (Exception emi) {
                        }
                    }
                }, 2000);
            }
        });
        // These start hidden on every rebuild; only showErrorState and the reply handler turn them
        // on.
        noItemView.setVisibility(View.GONE);
        noInternetIcon.setVisibility(View.GONE);
        noServerIcon.setVisibility(View.GONE);
        // initViews must run first, because loadFirstPage uses swipeContainer and the reply
        // handler needs recyclerView and adapter.
        initViews(rootView);
        loadFirstPage();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A detach and attach destroys only the view, so this runs once per fragment instance, not
        // on each reload.
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before acting, so the call below runs once each time favouritesChanged is
        // set to 1.
        if (AppUtils.favouritesChanged == 1) {
            AppUtils.favouritesChanged = 0;
            // Reattaching recreates the view, so onCreateView runs again and loads page 0 from
            // scratch.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    /**
     * Swipe handler. It starts no request itself; the reattach reruns onCreateView, whose
     * loadFirstPage resets the same fields again and starts page 0.
     */
    private void refresh() {
        swipeContainer.setRefreshing(true);
        pendingRefresh = 1;
        resetList();
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Shows the empty view when there is no adapter or it holds no items. Because this runs after
     * every applied reply, it hides the view that the empty-reply branch just showed whenever
     * earlier pages are still listed.
     */
    private void updateNoItemVisibility() {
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
     * Both branches hide the list and turn off the empty-view gate; only the icon differs.
     */
    private void showErrorState() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            noInternetIcon = rootView.findViewById(R.id.fv_lyt_no_item_internet_icon);
            // Until the next first page load, updateNoItemVisibility no longer toggles the
            // empty view. The icon reflects
            // connectivity at the moment the error is handled, not the cause of the failure.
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

    private void showProgressDialog() {
        try {
            // The dialog is not shown when getActivity().isFinishing() is true, and any exception from
            // show() is ignored.
            if (getActivity().isFinishing()) {
                return;
            }
            progressDialog.show();
        } catch (Exception exception) {
        }
    }

    /**
     * Dismisses only a dialog that is showing; it is called 800 ms after an item click and from
     * onDestroy.
     */
    private void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The adapter receives the videoItems field here and again in every setItems call, and
     * resetList clears that same field.
     */
    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.fv_rv_video);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new MsVideoListAdapter(context, videoItems, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // While a page is on its way, a callback asks for nothing more.
                if (loadTask != null) {
                    return;
                }
                // load the next page while more pages are available
                if (currentPage < AppUtils.totalVideoPages) {
                    loadMoreProgress.setVisibility(View.VISIBLE);
                    // currentPage advances only in onPostExecute, so after a failed page a later
                    // callback asks for the same page number again. Example: with totalVideoPages
                    // 3, pages 0, 1 and 2 are requested in turn, and after the third success
                    // currentPage is 3, so callbacks only hide the footer spinner.
                    loadTask = new LoadVideosTask(currentPage);
                    loadTask.execute((Void) null);
                }
                else{
                    loadMoreProgress.setVisibility(View.GONE);
                }
            }
        },2);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setClickListener(new MsVideoListAdapter.MsVideoClickListener() {
            @Override
            public void onItemClick(View view, VideoItem2 data, int position) {
                // Items with an empty videoId are ignored. Otherwise the spinner is shown, the
                // details screen gets the id, the title and all eight video and preview URLs, and
                // the spinner is dismissed 800 ms later.
                if (!data.videoId.equals("")) {
                    showProgressDialog();
                    AppUtils.msVideoClickedFrom=4;
                    MS_VideoDetailsActivity.startVideoDetails(getActivity(), data.videoId, data.title, data.highQualityUrl, data.mediumQualityUrl, data.lowMediumQualityUrl, data.lowQualityUrl, data.previewHighQualityUrl, data.previewMediumQualityUrl,data.previewLowMediumQualityUrl,data.previewLowQualityUrl);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    }, 800);
                }
            }
        });
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.fv_swipe_container);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * Always requests page 0, since resetList sets currentPage to 0 just before the task is built.
     * Assigning loadTask here also makes any reply from an earlier task be ignored.
     */
    private void loadFirstPage() {
        swipeContainer.setRefreshing(true);
        // A new view shows no error state, so the empty view follows this load again.
        canShowEmptyState = true;
        pendingRefresh = 1;
        resetList();
        loadTask = new LoadVideosTask(currentPage);
        loadTask.execute((Void) null);
    }

    /**
     * Called again from onPostExecute on the first successful reply after a reload. By then
     * doInBackground has updated totalVideosCount, so remainingVideos starts from the new total.
     */
    private void resetList() {
        videoItems.clear();
        allVideosData = "";
        currentPage = 0;
        remainingVideos = AppUtils.totalVideosCount;
    }

    /**
     * Requests one page off the main thread and applies it on the main thread. doInBackground
     * returns only 1 or 99: 1 when the reply has success 1 and a non-empty details array, and 99
     * for a null reply, any other success value, an empty array or any exception.
     */
    public class LoadVideosTask extends AsyncTask<Void, Void, Integer> {
        private String videoDetails = "";
        private int pageNumber = 0;

        LoadVideosTask(int page) {
            pageNumber = page;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 99;
            List<NameValuePair> requestData = new ArrayList<>();
            // Re-read for each request so that a token which became available after onCreateView
            // is sent; String.valueOf turns a null token into the text null.
            firebaseToken = AppUtils.getFcmToken(getActivity());
            requestData.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            requestData.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            requestData.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            requestData.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            requestData.add(new BasicNameValuePair("CurrentPageNo", String.valueOf(pageNumber)));
            try {
                // Blocking network call, made here because doInBackground runs on a worker thread.
                JSONObject json = jsonClient.request(AppUtils.subjectFavouritesUrl, "POST", requestData);
                if (json != null) {
                    result = json.getInt("success");
                    if (result == 1) {
                        JSONArray jsonArray = json.getJSONArray("details");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject detail = jsonArray.getJSONObject(i);
                                videoDetails = detail.getString("allvideos");
                                // AppUtils.totalVideoPages is set from totalvideopages and
                                // AppUtils.totalVideosCount from totalvideoscount. With several details
                                // entries the last one wins, for these and for videoDetails.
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
            } catch (Exception exception) {
                result = 99;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // The reply to a request that a refresh or reload has replaced is dropped.
            if (loadTask != this) {
                return;
            }
            try {
                // The footer spinner is hidden and loadTask is cleared before the result is
                // checked, so even a failed page lets the next adapter callback start a request.
                loadMoreProgress.setVisibility(View.GONE);
                loadTask = null;
                if (success.intValue() == 1) {
                    // Only the first successful reply after loadFirstPage or refresh clears the
                    // list; later pages append.
                    if (pendingRefresh == 1) {
                        pendingRefresh = 0;
                        resetList();
                    }
                    // remainingVideos is decremented once per parsed video and refilled from
                    // totalVideosCount whenever it reaches 0.
                    if (remainingVideos == 0) {
                        remainingVideos = AppUtils.totalVideosCount;
                    }
                    if (!TextUtils.isEmpty(videoDetails)) {
                        // each video is a block of 21 "#"-separated fields
                        String[] details = videoDetails.split("#", -1);
                        // Each page string is appended behind a '#' joiner so the accumulated text
                        // stays one continuous field list.
                        allVideosData = !TextUtils.isEmpty(allVideosData) ? allVideosData + "#" + videoDetails : videoDetails;
                        // Integer division drops an incomplete block: 42 fields give 2 videos, and
                        // 45 fields also give 2 with the last 3 ignored. The -1 limit in split
                        // keeps trailing empty fields, so an empty final URL still counts toward
                        // the 21.
                        int dtlCount = details.length / 21;
                        int j = 0;
                        for (int i = 0; i <= dtlCount - 1; i++) {
                            // j is the start of the current block. For the second video (i = 1) j
                            // is 21, so its title is field 27 and its date field 33.
                            int idIndex = j;
                            int titleIndex = j + 6;
                            int categoryIndex = j + 1;
                            int imageUrlIndex = j + 3;
                            int lockedImageUrlIndex = j + 4;
                            int descriptionIndex = j + 5;
                            int subjectIndex = j + 8;
                            int field9Index = j + 9;
                            int field10Index = j + 10;
                            // A non-numeric free status here, or an unparsable date below, throws
                            // and sends the whole response to the catch. Items added before the
                            // throw stay in videoItems.
                            int freeStatus = Integer.parseInt(details[j + 11]);
                            int dateIndex = j + 12;
                            int highQualityUrlIndex = j + 13;
                            int mediumQualityUrlIndex = j + 14;
                            int lowMediumQualityUrlIndex = j + 15;
                            int lowQualityUrlIndex = j + 16;
                            int previewHighQualityUrlIndex = j + 17;
                            int previewMediumQualityUrlIndex = j + 18;
                            int previewLowMediumQualityUrlIndex = j + 19;
                            int previewLowQualityUrlIndex = j + 20;
                            Date date = dateFormat.parse(details[dateIndex]);
                            // Shown as day, short month name and four-digit year separated by
                            // spaces, with the month name in the device's default locale.
                            String day = (String) DateFormat.format("dd", date);
                            String monthString = (String) DateFormat.format("MMM", date);
                            String year = (String) DateFormat.format("yyyy", date);
                            String formattedDate = day + " " + monthString + " " + year;
                            VideoItem2 item = new VideoItem2(details[idIndex], details[titleIndex], details[categoryIndex], details[imageUrlIndex], details[lockedImageUrlIndex], details[descriptionIndex],
                                    details[subjectIndex], details[field9Index], details[field10Index], freeStatus, formattedDate, details[highQualityUrlIndex], details[mediumQualityUrlIndex], details[lowMediumQualityUrlIndex],
                                    details[lowQualityUrlIndex], details[previewHighQualityUrlIndex], details[previewMediumQualityUrlIndex], details[previewLowMediumQualityUrlIndex], details[previewLowQualityUrlIndex]);
                            videoItems.add(item);
                            remainingVideos--;
                            j += 21;
                        }
                        // The list is handed to the adapter only after every block has parsed, and
                        // currentPage advances only then.
                        recyclerView.invalidateItemDecorations();
                        swipeContainer.setRefreshing(false);
                        adapter.setItems(videoItems);
                        currentPage++;
                    } else {
                        // A successful reply with no video text shows the empty view and leaves
                        // currentPage unchanged.
                        noItemView.setVisibility(View.VISIBLE);
                        swipeContainer.setRefreshing(false);
                    }
                } else {
                    // Any result other than 1 takes the error path.
                    swipeContainer.setRefreshing(false);
                    showErrorState();
                }
            } catch (Exception exception) {
                swipeContainer.setRefreshing(false);
                showErrorState();
            }
            // Runs for every reply this task applies, after success and failure alike. After an
            // error it does nothing, because showErrorState has cleared canShowEmptyState.
            updateNoItemVisibility();
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that an item click may have left showing within its 800 ms window.
        hideProgressDialog();
        super.onDestroy();
    }
}
