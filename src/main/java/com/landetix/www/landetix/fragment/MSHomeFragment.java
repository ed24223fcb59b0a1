/*
 * Shows a home screen of videos grouped by subject. When its view is created it gathers device
 * details, sets up the list and a pull-to-refresh control, and starts a background POST whose
 * '#'-separated reply is split into subjects and their videos. A refresh, like a tap on either
 * error layout, detaches and reattaches the fragment, so onCreateView runs again and begins a
 * fresh load into a new subject list. After a successful load it restyles the subscribe area, may
 * open the demo activity, stores the reported app version and may show an update dialog. Two other
 * tasks post a subscribe-button click and a stored purchase string.
 */
package com.landetix.www.landetix.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.MS_DemoVideosActivity;
import com.landetix.www.landetix.MS_VideosActivity;
import com.landetix.www.landetix.MainActivity;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.adapter.SubjectAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.model.VideoItem;
import com.landetix.www.landetix.model.VideoItem2;
import com.landetix.www.landetix.model.VideoSubject;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.net.NetworkUtils;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must be an MS_VideosActivity, because the subscribe click casts getActivity()
 * to it. The context field is set in onAttach, which runs before onCreateView reads it.
 */
public class MSHomeFragment extends Fragment {
    private View rootView;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private SubjectAdapter subjectAdapter;
    private ArrayList<VideoSubject> subjects;
    private ProgressBar progressBar;
    private ProgressBar progressBarNoServer;
    private ImageView subscribeIcon;
    private AppCompatButton subscribeButton;
    private LinearLayout noConnectionLayout, noServerLayout;
    private LinearLayout llMessage1, llMessage2, llMessage3;
    private AppCompatImageView imageMessage1, imageMessage2, imageMessage3;
    private View noItemView, noInternetIcon, noServerIcon;
    private Context context;
    /**
     * Cleared by showNetworkError and set again by loadVideos; updateEmptyState only touches the
     * empty view while this is true.
     */
    private boolean showEmptyState = true;
    private VideoDatabaseHelper dbHelper;
    private FirebaseAnalytics analytics;
    private JsonHttpClient apiClient = new JsonHttpClient();
    /**
     * Holds the running load and is reset to null when that load finishes or is cancelled.
     */
    private LoadVideosTask loadTask = null;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set to 1 when a load starts and back to 0 once a successful reply is handled, which also
     * clears homeItems a second time.
     */
    private int pendingRefresh = 0;
    private String uniqueId = "";
    /**
     * Read here and read again at the start of each background task, so every request sends the
     * latest value.
     */
    private String firebaseToken = null;
    private String mobileModel = "";
    private String mobileManufacturer = "";
    private String osVersion = "";
    /**
     * Parses the server's timestamp field before it is reformatted for display.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Emptied by clearVideos before each load.
     */
    private List<VideoItem> homeItems = new ArrayList<>();

    public MSHomeFragment() {
    }

    /**
     * Builds the view, wires the listeners and starts loading. Every detach/attach refresh comes
     * back here, so each refresh repeats device lookup, list setup and the network load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ms_home, container, false);
        noItemView = rootView.findViewById(R.id.lyt_no_item);
        noInternetIcon = rootView.findViewById(R.id.lyt_no_item_internet_icon);
        noServerIcon = rootView.findViewById(R.id.lyt_no_item_server_icon);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBarNoServer = (ProgressBar) rootView.findViewById(R.id.progress_bar_no_server);
        subscribeIcon =  (ImageView) rootView.findViewById(R.id.iv_subscribe);
        subscribeButton = (AppCompatButton) rootView.findViewById(R.id.tv_subscribe);
        llMessage1 = (LinearLayout) rootView.findViewById(R.id.ll_message_1);
        llMessage2 = (LinearLayout) rootView.findViewById(R.id.ll_message_2);
        llMessage3 = (LinearLayout) rootView.findViewById(R.id.ll_message_3);
        imageMessage1 = (AppCompatImageView) rootView.findViewById(R.id.aciv_message_1);
        imageMessage2 = (AppCompatImageView) rootView.findViewById(R.id.aciv_message_2);
        imageMessage3 = (AppCompatImageView) rootView.findViewById(R.id.aciv_message_3);
        // The dialog cannot be cancelled by the user. It is shown only around the subscribe click
        // and is dismissed after 500 ms or in onDestroy.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // The token read here is only a first value; each task reads it again before building its
        // request.
        firebaseToken = AppUtils.getFcmToken(getActivity());
        noConnectionLayout = (LinearLayout) rootView.findViewById(R.id.lyt_no_connection);
        // The progress bar is shown at once, and the recreation follows two seconds later. Any
        // exception from the transaction is ignored, so a tap made while the fragment is detached
        // does nothing beyond hiding the layout.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            // Detaching then attaching the same fragment destroys and rebuilds its
                            // view, which calls onCreateView and so loadVideos again.
                            getFragmentManager().beginTransaction().detach(MSHomeFragment.this).attach(MSHomeFragment.this).commit();
                        } catch (Exception e) {}
                    }
                };
                handler.postDelayed(r, 2000);
            }
        });
        noServerLayout = (LinearLayout) rootView.findViewById(R.id.lyt_no_server);
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarNoServer.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            getFragmentManager().beginTransaction().detach(MSHomeFragment.this).attach(MSHomeFragment.this).commit();
                        } catch (Exception e) {}
                    }
                };
                handler.postDelayed(r, 2000);
            }
        });
        // Forwarded to onSubscribeClicked, which also reports the click to the server.
        rootView.findViewById(R.id.mrl_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubscribeClicked(view);
            }
        });
        // All three states start hidden; updateEmptyState or showNetworkError reveals one after
        // the load ends.
        noItemView.setVisibility(View.GONE);
        noInternetIcon.setVisibility(View.GONE);
        noServerIcon.setVisibility(View.GONE);
        // Must run before loadVideos, because the load task sends these device fields.
        loadDeviceInfo();
        initRecyclerView(rootView);
        // initRecyclerView must come first, because loadVideos uses swipeRefresh and the task
        // fills the subjects list it creates.
        loadVideos();
        return rootView;
    }

    /**
     * Keeps the context used for colours, the adapter and the layout manager. The cast to Activity
     * has no further effect.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
        }
    }

    /**
     * Runs before onCreateView, so the database helper exists by the time a load stores version
     * data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        dbHelper = new VideoDatabaseHelper(getActivity());
    }

    /**
     * After the preference flag asks for it, this sends any stored purchase string, clears the
     * flag, and opens the videos activity if the user is now subscribed. Any exception is
     * swallowed, so super.onResume still runs.
     */
    @Override
    public void onResume() {
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("BillingManagerSharedPrefs", Context.MODE_PRIVATE);
            if (prefs.getBoolean("RedirectionAfterPurchase", false))
            {
                // An empty or missing purchase string skips the upload, but the flag is still
                // cleared below.
                if (!prefs.getString("PurchaseString", "").equals(""))
                {
                    new PurchaseSubmitTask(prefs.getString("PurchaseString", "")).execute((Void) null);
                }
                // commit writes synchronously, so the flag is off before any later resume checks
                // it again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("RedirectionAfterPurchase", false);
                editor.commit();
                if (AppUtils.isUserSubscribed(getContext()) == 1) {
                    launchVideos();
                }
            }
        } catch (Exception e) {}
        // Called last, after the purchase handling, whether or not that handling threw.
        super.onResume();
    }

    /**
     * Dismisses the dialog if the fragment goes away while a subscribe click is pending.
     */
    @Override
    public void onDestroy() {
        hideProgress();
        super.onDestroy();
    }

    /**
     * Chooses green styling for a subscription status of 1 and red for any other value, then tints
     * the subscribe icon and all three message images the same colour. The message layout
     * arguments are not used.
     */
    private void updateSubscribeUi(AppCompatButton subscribeButton, ImageView subscribeIcon, LinearLayout llMessage1, LinearLayout llMessage2, LinearLayout llMessage3, AppCompatImageView imageMessage1, AppCompatImageView imageMessage2, AppCompatImageView imageMessage3) {
        int highLightColor;
        int iconId;
        if (AppUtils.isUserSubscribed(context) == 1) {
            subscribeButton.setText(R.string.already_subscribed);
            subscribeButton.setBackgroundResource(R.drawable.btn_rounded_green_400);
            highLightColor = R.color.green_500;
            iconId = R.drawable.ic_thumbs_up;
            subscribeIcon.setColorFilter(ContextCompat.getColor(context, R.color.green_500), PorterDuff.Mode.MULTIPLY);
        } else {
            subscribeButton.setText(R.string.subscribe);
            subscribeButton.setBackgroundResource(R.drawable.btn_rounded_red_400);
            highLightColor = R.color.red_400;
            subscribeIcon.setColorFilter(ContextCompat.getColor(context, R.color.red_400), PorterDuff.Mode.MULTIPLY);
            iconId = R.drawable.ic_subscribe;
        }
        // Both branches set iconId, so the icon is always replaced.
        subscribeIcon.setImageResource(iconId);
        imageMessage1.setColorFilter(ContextCompat.getColor(context, highLightColor), PorterDuff.Mode.MULTIPLY);
        imageMessage2.setColorFilter(ContextCompat.getColor(context, highLightColor), PorterDuff.Mode.MULTIPLY);
        imageMessage3.setColorFilter(ContextCompat.getColor(context, highLightColor), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * A new empty subject list and adapter are created on every view build, so a reload does not
     * append to the previous subjects.
     */
    private void initRecyclerView(View parentView) {
        RecyclerView recyclerView = (RecyclerView) parentView.findViewById(R.id.rv_video);
        this.recyclerView = recyclerView;
        this.subjects = new ArrayList<>();
        this.recyclerView.setNestedScrollingEnabled(false);
        // The item count changes, but setHasFixedSize refers to the RecyclerView's own size, not
        // its content.
        this.recyclerView.setHasFixedSize(true);
        SubjectAdapter subjectAdapter = new SubjectAdapter(context, subjects);
        this.subjectAdapter = subjectAdapter;
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setVisibility(View.VISIBLE);
        this.recyclerView.setNestedScrollingEnabled(false);
        this.recyclerView.setAdapter(subjectAdapter);

        // Pull-to-refresh goes through reloadVideos, which recreates the view instead of calling
        // loadVideos directly.
        swipeRefresh = (SwipeRefreshLayout) parentView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                reloadVideos();
            }
        });
    }

    /**
     * Only homeItems is cleared; the displayed subjects live in the list that initRecyclerView
     * replaces.
     */
    private void clearVideos() {
        homeItems.clear();
    }

    /**
     * The spinner is turned on here and again by the loadVideos call that the view rebuild
     * triggers.
     */
    private void reloadVideos() {
        swipeRefresh.setRefreshing(true);
        pendingRefresh = 1;
        clearVideos();
        // Rebuilds the view; this throws if the fragment has no fragment manager.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Only onCreateView calls this, after initRecyclerView, so swipeRefresh is set. The spinner
     * stays on until onPostExecute turns it off.
     */
    private void loadVideos() {
        swipeRefresh.setRefreshing(true);
        // A new view shows no error state, so the empty view follows this load again.
        showEmptyState = true;
        pendingRefresh = 1;
        clearVideos();
        loadTask = new LoadVideosTask();
        loadTask.execute((Void) null);
    }

    /**
     * Looks up the view again, then shows it when the adapter is missing or has zero items and
     * hides it otherwise.
     */
    private void updateEmptyState() {
        // Once showNetworkError has cleared this flag, the empty-state view is left alone until the
        // next load sets it again, so it never shows beside an error icon.
        if (showEmptyState) {
            noItemView = rootView.findViewById(R.id.lyt_no_item);
            if (subjectAdapter == null || subjectAdapter.getItemCount() == 0) {
                noItemView.setVisibility(View.VISIBLE);
            } else {
                noItemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the no-internet icon when the device reports no network, and the server icon in every
     * other failing case, hiding the list in both.
     */
    private void showNetworkError() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            noInternetIcon = rootView.findViewById(R.id.lyt_no_item_internet_icon);
            showEmptyState = false;
            recyclerView.setVisibility(View.GONE);
            noInternetIcon.setVisibility(View.VISIBLE);
            return;
        }
        noServerIcon = rootView.findViewById(R.id.lyt_no_item_server_icon);
        showEmptyState = false;
        recyclerView.setVisibility(View.GONE);
        noServerIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Compares the stored latest version code with the running one. A dialog appears only if the
     * stored value is higher and field 3 is 0. A non-numeric field throws, and the caller catches
     * that as a failed load.
     */
    private void checkAppVersion() {
        // Stored row: latest version, compulsory flag, actual version, skip flag
        String[] versionArr = this.dbHelper.checkAppVersion(0, 0, "", 0, 1).split(",");
        if (versionArr.length > 0 && Integer.parseInt(versionArr[0]) > AppUtils.versionCode
                && Integer.parseInt(versionArr[3]) == 0) {
            AppUtils.showUpdateDialog(Integer.parseInt(versionArr[0]), Integer.parseInt(versionArr[1]), versionArr[2], getContext());
        }
    }

    /**
     * Shows the dialog, reports the click in the background, and after 500 ms hands the view to
     * the host activity's own handler before hiding the dialog. The host call does not wait for
     * the report to finish.
     */
    private void onSubscribeClicked(final View view) {
        showProgress();
        new SubscribeStatusTask().execute((Void) null);
        // The cast throws ClassCastException if the fragment sits in any other activity.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ((MS_VideosActivity) MSHomeFragment.this.getActivity()).onSubscribeClicked(view);
                hideProgress();
            }
        }, 500);
    }

    /**
     * If reading the device id fails, it stays at its earlier value. If reading the Build fields
     * fails, all four values, the id included, are reset to empty strings.
     */
    private void loadDeviceInfo() {
        try {
            uniqueId = AppUtils.getOrCreateDeviceId(getActivity());
        } catch (Exception ignored) {
        }
        try {
            mobileModel = Build.MODEL;
            mobileManufacturer = Build.MANUFACTURER;
            osVersion = Build.VERSION.RELEASE;
        } catch (Exception e) {
            uniqueId = "";
            mobileModel = "";
            mobileManufacturer = "";
            osVersion = "";
        }
    }

    /**
     * Fetches subjects, videos and version data off the main thread, then builds the subject list
     * on the main thread. It returns 1 for a usable reply and 99 for every failure.
     */
    public class LoadVideosTask extends AsyncTask<Void, Void, Integer> {

        private int startIndex = 0;
        private int latestAppVersion = 0;
        private int versionCompulsory = 0;
        private String allVideos = "";
        private String actualAppVersion = "";
        private String allSubjects = "";

        protected Integer doInBackground(Void... args) {
            // 99 is the shared failure code; onPostExecute treats anything other than 1 as an
            // error.
            Integer mode = Integer.valueOf(99);
            List<NameValuePair> params = new ArrayList<>();
            // Can run after the fragment has detached, in which case getActivity() returns null.
            firebaseToken = AppUtils.getFcmToken(getActivity());
            params.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            params.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            params.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            params.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            params.add(new BasicNameValuePair("MobileModel", String.valueOf(mobileModel)));
            params.add(new BasicNameValuePair("MobileManufacturer", String.valueOf(mobileManufacturer)));
            params.add(new BasicNameValuePair("OSVer", String.valueOf(osVersion)));
            try {
                // Sends the device id, app version name and code, token and device details as POST
                // form fields.
                JSONObject json = apiClient.request(AppUtils.subjectCategoryUrl, "POST", params);
                if (json != null) {
                    mode = Integer.valueOf(json.getInt("success"));
                    // Besides success being 1, the details array must be non-empty, or the result
                    // becomes 99.
                    if (mode == 1) {
                        JSONArray details = json.getJSONArray("details");
                        if (details.length() > 0) {
                            // Every element overwrites the same fields, so with several detail
                            // objects only the last one's values are used.
                            for (int i = 0; i < details.length(); i++) {
                                JSONObject jsonData = details.getJSONObject(i);
                                allSubjects = jsonData.getString("allsubjects");
                                allVideos = jsonData.getString("allvideos");
                                latestAppVersion = jsonData.getInt("latestappversion");
                                versionCompulsory = jsonData.getInt("versioncompulsory");
                                actualAppVersion = jsonData.getString("actualappversion");
                            }
                        } else {
                            mode = 99;
                        }
                    } else {
                        mode = 99;
                    }
                } else {
                    mode = 99;
                }
            } catch (Exception ex) {
                mode = 99;
            }
            return mode;
        }

        /**
         * Any exception during parsing, such as a bad date or a short record, is caught. It stops
         * the spinner and shows the error icon; subjects added before the failure stay in the
         * list.
         */
        protected void onPostExecute(Integer mode) {
            try {
                loadTask = null;
                if (mode == 1) {
                // The restyle waits 500 ms and still runs if parsing below fails.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    updateSubscribeUi(subscribeButton, subscribeIcon, llMessage1, llMessage2, llMessage3, imageMessage1, imageMessage2, imageMessage3);
                    }
                }, 500);
                    // A status of exactly 0 opens the demo activity; other non-1 values open
                    // nothing here.
                    if (AppUtils.isUserSubscribed(getContext()) == 0) {
                        launchDemoVideos();
                    }
                    if (pendingRefresh == 1) {
                        pendingRefresh = 0;
                        clearVideos();
                    }
                    // '#'-separated records: 3 fields per subject, 21 fields per video
                    String[] videoFields = allVideos.split("#", -1);
                    // Without a limit, trailing empty strings are dropped. A blank final field
                    // therefore shortens the array and can lower the subject count.
                    String[] subjectFields = allSubjects.split("#");

                    // Integer division drops a partial trailing record. For example, 9 fields give
                    // 3 subjects (s = 0 to 2), and subject 2's name sits at index 7.
                    for (int s = 0; s <= ((subjectFields.length / 3) - 1); s++) {
                        VideoSubject subject = new VideoSubject();
                        // Only field 1 of each three-field subject record is used; it is also the
                        // key matched against each video's field 8.
                        subject.setSubjectName(subjectFields[(3 * s) + 1]);

                        ArrayList<VideoItem2> videoList = new ArrayList<>();
                        // For example, 42 video fields give 2 videos, and video 1's subject key
                        // sits at index 29.
                        for (int i = 0; i <= ((videoFields.length / 21) - 1); i++) {
                            // Every video's date is parsed for every subject, before the match
                            // test. One malformed date fails the whole load even for videos that
                            // belong to no subject.
                            Date date = dateFormat.parse(videoFields[21 * i + 12]);
                            // Reformats the timestamp as day, abbreviated month name and
                            // four-digit year, separated by spaces.
                            String formattedDate = DateFormat.format("dd", date) + " " + DateFormat.format("MMM", date) + " " + DateFormat.format("yyyy", date);
                            // Matching uses exact string equality on the subject name, so a video
                            // whose field 8 matches no subject appears nowhere.
                            if (subjectFields[(3 * s) + 1].equals(videoFields[(21 * i) + 8])) {
                                // Fields 2 and 7 are skipped, field 6 is passed before field 1,
                                // and field 11 must parse as an int or the load fails.
                                videoList.add(new VideoItem2(videoFields[(21 * i) + 0], videoFields[(21 * i) + 6],videoFields[(21 * i) + 1],videoFields[(21 * i) + 3], videoFields[(21 * i) + 4], videoFields[(21 * i) + 5],videoFields[(21 * i) + 8],videoFields[(21 * i) + 9],videoFields[(21 * i) + 10],Integer.parseInt(videoFields[(21 * i) + 11]),formattedDate,videoFields[(21 * i) + 13],videoFields[(21 * i) + 14],videoFields[(21 * i) + 15],videoFields[(21 * i) + 16],videoFields[(21 * i) + 17],videoFields[(21 * i) + 18],videoFields[(21 * i) + 19],videoFields[(21 * i) + 20]));
                            }
                        }
                        // A subject is added even when no video matched it, giving a subject with
                        // an empty list.
                        subject.setVideos(videoList);
                        subjects.add(subject);
                        // The whole list is refreshed once per added subject.
                        subjectAdapter.notifyDataSetChanged();
                    }
                    recyclerView.invalidateItemDecorations();
                    swipeRefresh.setRefreshing(false);
                    // A version of 0 means the reply had no version data, so nothing is stored,
                    // but the stored values are still checked below.
                    if (this.latestAppVersion > 0) {
                        dbHelper.checkAppVersion(this.latestAppVersion, this.versionCompulsory, this.actualAppVersion, 0, 2);
                    }
                    checkAppVersion();
                } else {
                    // Failure code path: the spinner stops and one of the two error icons replaces
                    // the list.
                    swipeRefresh.setRefreshing(false);
                    showNetworkError();
                }
            } catch (Exception ex) {
                swipeRefresh.setRefreshing(false);
                showNetworkError();
            }
            // Runs on both paths. After an error the cleared flag keeps the empty view hidden.
            updateEmptyState();
        }

        protected void onCancelled() {
            loadTask = null;
        }
    }

    /**
     * Reports a subscribe-button click, with source code 3, to the server. onPostExecute is empty,
     * so the 1 or 99 result is not used.
     */
    public class SubscribeStatusTask extends AsyncTask<Void, Void, Integer> {

        protected Integer doInBackground(Void... args) {
            Integer mode = Integer.valueOf(99);
            List<NameValuePair> params = new ArrayList<>();
            firebaseToken = AppUtils.getFcmToken(getActivity());
            params.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            params.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            params.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            params.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            // Unlike the load request, this one sends no device model, manufacturer or OS fields.
            params.add(new BasicNameValuePair("SubscribeClickFrom", String.valueOf(3)));
            try {
                JSONObject json = apiClient.request(AppUtils.subscribeClickUrl, "POST", params);
                if (json != null) {
                    mode = Integer.valueOf(json.getInt("success"));
                    if (mode != 1) {
                        mode = 99;
                    }
                } else {
                    mode = 99;
                }
            } catch (Exception ex) {
                mode = 99;
            }
            return mode;

        }

        /**
         * Empty: success or failure of the click report changes nothing on screen.
         */
        protected void onPostExecute(Integer mode) {
        }

        protected void onCancelled() {
            loadTask = null;
        }
    }

    /**
     * Uploads the purchase string that onResume found in shared preferences. The result is not
     * used.
     */
    public class PurchaseSubmitTask extends AsyncTask<Void, Void, Integer> {
        private String purchaseDetails = "";

        /**
         * The string comes straight from shared preferences and is sent unchanged as
         * SubscriptionDetails.
         */
        PurchaseSubmitTask(String purchaseDetails) {
            this.purchaseDetails = purchaseDetails;
        }

        protected Integer doInBackground(Void... args) {
            Integer mode = Integer.valueOf(99);
            List<NameValuePair> params = new ArrayList<>();
            firebaseToken = AppUtils.getFcmToken(getContext());
            params.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            params.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            params.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            params.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            // Unlike the other parameters, this value is not passed through String.valueOf.
            params.add(new BasicNameValuePair("SubscriptionDetails", purchaseDetails));
            try {
                JSONObject json = apiClient.request(AppUtils.subscriptionUpdateUrl, "POST", params);
                if (json != null) {
                    mode = Integer.valueOf(json.getInt("success"));
                    if (mode != 1) {
                        mode = 99;
                    }
                } else {
                    mode = 99;
                }
            } catch (Exception ex) {
                mode = 99;
            }
            return mode;

        }

        protected void onPostExecute(Integer mode) {
        }

        protected void onCancelled() {
            loadTask = null;
        }
    }

    /**
     * Shows the dialog only while the host activity is not finishing. A null activity throws
     * inside the try and is ignored.
     */
    private void showProgress() {
        try {
            if (!getActivity().isFinishing())
                progressDialog.show();
        } catch (Exception e) {}
    }

    /**
     * Safe to call when the dialog was never created or is already hidden; any dismissal error is
     * ignored.
     */
    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {}
    }

    /**
     * Opens the videos screen over a rebuilt back stack: MainActivity's declared parents, then
     * MainActivity, then the target with CLEAR_TOP.
     */
    private void launchVideos() {
        try {
            Intent resultIntent = new Intent(getContext(), MS_VideosActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent already held
            // by the system.
            PendingIntent resultPendingIntent = TaskStackBuilder.create(getContext())
                    .addParentStack(MainActivity.class)
                    .addNextIntent(new Intent(getContext(), MainActivity.class))
                    .addNextIntent(resultIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            // send() starts the whole stack at once; any failure, such as a cancelled pending
            // intent, is ignored.
            resultPendingIntent.send();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same stack as launchVideos but ending in the demo activity. It is opened after each
     * successful load for users whose subscription status is 0.
     */
    private void launchDemoVideos() {
        try {
            Intent resultIntent = new Intent(getContext(), MS_DemoVideosActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent = TaskStackBuilder.create(getContext())
                    .addParentStack(MainActivity.class)
                    .addNextIntent(new Intent(getContext(), MainActivity.class))
                    .addNextIntent(resultIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            resultPendingIntent.send();
        } catch (Exception ignored) {
        }
    }
}
