/*
 * Plays one demo video with ExoPlayer and, at the same time, loads the subject and video catalogue
 * from the server to fill a RecyclerView of subjects. onCreate reads the device attributes, then
 * initViews sets up the views, restores the stored resume position, starts a watchdog and runs
 * LoadVideosTask; its onPostExecute on the main thread builds the list and may forward subscribers
 * to the full video screen. onResume builds a fresh player and onPause releases it, so the resume
 * window and position travel between them through fields. The network receiver and the player
 * listener share reconnectPending and isCompleted to restart playback after connectivity returns.
 * Subscribe, purchase and catalogue requests share one JsonHttpClient.
 */
package com.landetix.www.landetix;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.billing.base.BaseBillingActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.adapter.SubjectAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;
import com.landetix.www.landetix.model.VideoItem2;
import com.landetix.www.landetix.model.VideoSubject;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.net.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AppCompatCallback so the AppCompatDelegate created in onCreate can supply the support
 * action bar, menu inflater and action mode hooks to this activity.
 */
public class MS_DemoVideosActivity extends BaseBillingActivity implements android.support.v7.app.AppCompatCallback {


    /**
     * Created in onCreate before any view lookup; setupToolbar and onCreateOptionsMenu both go
     * through it, so they must not run before onCreate has set it.
     */
    private android.support.v7.app.AppCompatDelegate appCompatDelegate;



    /**
     * A single client shared by LoadVideosTask, SubscribeTask and PurchaseTask, which can run at
     * overlapping times.
     */
    private JsonHttpClient jsonClient = new JsonHttpClient();

    /**
     * Holds the running catalogue task; onPostExecute and onCancelled set it back to null.
     */
    private LoadVideosTask _mLoadTask = null;

    //view elements
    private Toolbar toolbar;
    /**
     * Registered in initViews and unregistered in onDestroy; it only acts while reconnectPending
     * is 1.
     */
    private NetworkChangeReceiver receiver;
    private FirebaseAnalytics mFirebaseAnalytics;
    private View noItemLayout,noItemInternetIcon,noItemServerIcon;
    private LinearLayout noConnectionLayout,noServerLayout;
    private ProgressBar progressBar,progressBarNoServer;
    private RecyclerView recyclerView;
    private LinearLayout contentLayout;
    /**
     * Backing list of the adapter; onPostExecute appends one VideoSubject per subject group, and
     * the adapter sees additions only after notifyDataSetChanged.
     */
    private ArrayList<VideoSubject> videoSubjects;
    private SubjectAdapter adapter;

    /**
     * Filled by loadDeviceAttributes and again in initViews; stays empty when AppUtils throws.
     */
    private String uniqueId = "";
    /**
     * Re-read at the start of every task's doInBackground, so it is written from background
     * threads; a null token is sent as the text "null" by String.valueOf.
     */
    private String fcmToken = null;
    private String mobileModel = "";
    private String mobileManufacturer = "";
    private String OSVer = "";

    /**
     * Set to 1 when the player goes idle without a network; the receiver resumes only while it is
     * 1, and resumePlayback resets it to 0.
     */
    private int reconnectPending = 0;

    private VideoDatabaseHelper dbhelper;
    private AppCompatButton subscribeBtn;
    private ImageView subscribeImg;
    private LinearLayout messageLayout1,messageLayout2,messageLayout3;
    private AppCompatImageView messageIcon1,messageIcon2,messageIcon3;
    //Video Player
    private com.google.android.exoplayer2.ui.PlayerView simpleExoPlayerView;
    /**
     * Null before the first playVideo and after releasePlayer; pausePlayer checks for null,
     * resumePlayback relies on its catch instead.
     */
    private SimpleExoPlayer player;
    /**
     * Kept so resumePlayback can attach the same source to the player again after an idle state.
     */
    private com.google.android.exoplayer2.source.MediaSource mediaSource;
    private boolean playWhenReady = true;
    /**
     * A value of -1 means no resume position; playVideo and resumePlayback then let the player
     * reset its position. Values come from prefs in initViews and from the player in
     * releasePlayer.
     */
    private int currentWindow;
    private long playbackPosition;
    /**
     * Taken from the launching intent; onResume plays it only when it is not the empty string.
     */
    private String DemoVideoLink = "";
    /**
     * Set to 1 on the first STATE_ENDED; while it is 1 playVideo does not apply playWhenReady, and
     * the next STATE_IDLE only clears it instead of re-preparing.
     */
    private int isCompleted = 0;
    private static final String KEY_WINDOW = "resumeWindow";
    private static final String KEY_POSITION = "resumePosition";
    private static final String KEY_PREFS_NAME = "AumBrianoPlayer";
    private int isFirstLaunch = 1;
    /**
     * Opened in initViews, written to on STATE_ENDED and wiped in onDestroy, so a stored position
     * lives at most until this activity is destroyed.
     */
    private SharedPreferences playerPrefs;
    /**
     * Shown while buffering, while waiting for a network, and at each onResume; hidden on ready,
     * ended and successful re-prepare.
     */
    private LinearLayout progressLayout;
    /**
     * Index 1 of showProgressDialog and hideProgressDialog targets loadingDialog, any other index
     * targets videoLoadingDialog; both are non-cancellable spinners.
     */
    private ProgressDialog loadingDialog,videoLoadingDialog;

    private List<VideoItem2> mainList = new ArrayList<VideoItem2>();
    /**
     * Parses field 12 of every video record; text not in this pattern throws ParseException, which
     * onPostExecute turns into the error state.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Cleared by showErrorState so that toggleEmptyView cannot lay the empty layout over the
     * internet or server icon afterwards.
     */
    private boolean emptyViewPermission = true;

    private Handler watchdogHandler;
    private Runnable watchdogRunnable;

    /**
     * Returns the same layout that onCreate hands to the delegate.
     */
    @Override
    protected int getContentLayoutId(){
        return R.layout.activity_ms_demo_videos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);


        // The delegate must be created and given the layout before initViews, because every
        // findViewById there depends on that content view.
        appCompatDelegate = android.support.v7.app.AppCompatDelegate.create(this, this);
        appCompatDelegate.onCreate(savedInstanceState);
        appCompatDelegate.setContentView(R.layout.activity_ms_demo_videos);

        // Keeps the screen on while this window is visible, so video playback is not cut by the
        // screen timeout.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Read here so the link is ready when onResume runs right after onCreate.
        DemoVideoLink = getIntent().getStringExtra("DemoVideoLink");
        // Device attributes are loaded before initViews because initViews starts LoadVideosTask,
        // which sends them.
        loadDeviceAttributes();
        initViews();
        setupToolbar();
    }

    /**
     * Installs the toolbar as the support action bar through the delegate and clears its title;
     * any exception, such as a null action bar, is swallowed and leaves the default bar state.
     */
    public void setupToolbar(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        appCompatDelegate.setSupportActionBar(toolbar);
        try{
            appCompatDelegate.getSupportActionBar().setTitle(null);
            appCompatDelegate.getSupportActionBar().show();
            



        }catch(Exception e){}

    }

    /**
     * Each part has its own try, so a failing id lookup leaves uniqueId empty but still reads the
     * Build fields; if the Build reads throw, all four values are reset to empty strings.
     */
    private void loadDeviceAttributes(){
        try{
            uniqueId = AppUtils.getOrCreateDeviceId(this);
        }catch(Exception e){
        }
        try{
            mobileModel = android.os.Build.MODEL;
            mobileManufacturer = android.os.Build.MANUFACTURER;
            OSVer = android.os.Build.VERSION.RELEASE;
        }catch(Exception e){
            uniqueId = "";
            mobileModel = "";
            mobileManufacturer = "";
            OSVer = "";
        }
    }

    /**
     * Wires views, dialogs and click handlers, restores the resume position, starts the 25 s
     * watchdog and launches the catalogue task. Dialogs are built before showProgressDialog is
     * called and the adapter is bound before the task can post results; moving those steps later
     * would make the show calls or list updates act on null objects.
     */
    private void initViews(){

        dbhelper = new VideoDatabaseHelper(this);
        noItemLayout = findViewById(R.id.lyt_no_item);
        noItemInternetIcon = findViewById(R.id.lyt_no_item_internet_icon);
        noItemServerIcon = findViewById(R.id.lyt_no_item_server_icon);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBarNoServer = (ProgressBar)findViewById(R.id.progress_bar_no_server);
        contentLayout = (LinearLayout)findViewById(R.id.ll_content);

        // The receiver exists from here on, so the player listener may set reconnectPending and
        // rely on it to resume.
        receiver = new NetworkChangeReceiver();
        registerReceivers();

        subscribeImg = (ImageView)findViewById(R.id.iv_subscribe);
        subscribeBtn = (AppCompatButton)findViewById(R.id.tv_subscribe);

        messageLayout1 = (LinearLayout)findViewById(R.id.ll_message_1);
        messageLayout2 = (LinearLayout)findViewById(R.id.ll_message_2);
        messageLayout3 = (LinearLayout)findViewById(R.id.ll_message_3);
        messageIcon1 = (AppCompatImageView)findViewById(R.id.aciv_message_1);
        messageIcon2 = (AppCompatImageView)findViewById(R.id.aciv_message_2);
        messageIcon3 = (AppCompatImageView)findViewById(R.id.aciv_message_3);

        try{
            uniqueId = AppUtils.getOrCreateDeviceId(this);
        }catch(Exception e){
        }
        // Read once here and again inside each task before sending.
        fcmToken = AppUtils.getFcmToken(this);

        simpleExoPlayerView = findViewById(R.id.video);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setMessage(getString(R.string.WaitMessge));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);

        videoLoadingDialog = new ProgressDialog(this);
        videoLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        videoLoadingDialog.setIndeterminate(true);
        videoLoadingDialog.setMessage(getString(R.string.WaitMessge));
        videoLoadingDialog.setCanceledOnTouchOutside(false);
        videoLoadingDialog.setCancelable(false);

        // The whole subscribe row triggers subscribeBtnClicked, not only the button view itself.
        findViewById(R.id.mrl_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribeBtnClicked(view);
            }
        });

        noConnectionLayout = (LinearLayout)findViewById(R.id.lyt_no_connection);
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Retry: shows the spinner and hides the message, then after 2 s finishes and
                // restarts with the same intent, so the whole load and play flow runs again from
                // onCreate.
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            finish();
                            startActivity(getIntent());
                        }catch (Exception e){}
                    }
                };
                handler.postDelayed(runnable, 2*1000);
            }
        });
        noServerLayout = (LinearLayout)findViewById(R.id.lyt_no_server);
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same 2 s restart as the no-connection layout, driven from the server-error
                // layout and its own spinner.
                progressBarNoServer.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            finish();
                            startActivity(getIntent());
                        }catch (Exception e){}
                    }
                };
                handler.postDelayed(runnable, 2*1000);
            }
        });
        // Start state: empty and error views hidden, content hidden, loading dialog shown until
        // onPostExecute hides it.
        noItemLayout.setVisibility(View.GONE);
        noItemInternetIcon.setVisibility(View.GONE);
        noItemServerIcon.setVisibility(View.GONE);
        showProgressDialog(1);
        contentLayout.setVisibility(View.GONE);
        initRecyclerView();
        clearVideoList();

        // Defaults of 0 mean a first run seeks to window 0 at position 0, since only -1 skips the
        // seek.
        playerPrefs = getSharedPreferences(KEY_PREFS_NAME, MODE_PRIVATE);
        currentWindow = playerPrefs.getInt(KEY_WINDOW,0);
        playbackPosition = playerPrefs.getLong(KEY_POSITION,0);

        progressLayout = (LinearLayout)findViewById(R.id.lyt_progress);
        // The video dialog stays up until STATE_READY, showErrorState, the watchdog, onPause or
        // onDestroy dismisses it.
        showProgressDialog(2);
        watchdogHandler = new Handler();
        // This is a watchdog. Unless the player listener sees playbackState 3 or showErrorState
        // runs within 25 s, a toast is shown and the activity finishes 1 s later. Both of those
        // paths remove this callback, and so does onDestroy.
        watchdogRunnable =new Runnable() {
            @Override
            public void run() {
                hideProgressDialog(2);
                Toast toast = Toast.makeText(MS_DemoVideosActivity.this, "Please Try Again!!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 20);
                toast.show();
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };
                handler.postDelayed(runnable, 1*1000);
            }
        };
        watchdogHandler.postDelayed(watchdogRunnable, 25*1000);

        // execute must run on the main thread; doInBackground runs on a worker thread and
        // onPostExecute back on the main thread, where touching views is allowed.
        _mLoadTask = new MS_DemoVideosActivity.LoadVideosTask();
        _mLoadTask.execute((Void) null);

    }

    /**
     * Binds the adapter to the videoSubjects list created here; any exception is swallowed and can
     * leave recyclerView or adapter unset, which onPostExecute's catch then turns into the error
     * state.
     */
    private void initRecyclerView(){

        try{
            recyclerView = (RecyclerView)findViewById(R.id.rv_video);
            videoSubjects = new ArrayList<>();
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(true);
            adapter = new SubjectAdapter(this,videoSubjects);
            recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(adapter);

        }catch (Exception e){
        }

    }

    private void clearVideoList(){
        mainList.clear();
    }

    /**
     * Shows the empty layout when the array is null or has no entries, but only while
     * emptyViewPermission is true. Examples: an empty video string leaves subjectLines null and
     * shows it; after showErrorState nothing changes.
     */
    private void toggleEmptyView(String[] videoItems){
        if(emptyViewPermission){
            noItemLayout = findViewById(R.id.lyt_no_item);
            if(videoItems != null && videoItems.length > 0){
                noItemLayout.setVisibility(View.GONE);
            }else{
                noItemLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts the device and app version values to the subject category URL and keeps the text
     * fields of the reply for onPostExecute. Returns 1 only when the reply has success 1 and a
     * non-empty details array; every other path returns 99.
     */
    public class LoadVideosTask extends AsyncTask<Void, Void, Integer>{

        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes these writes
         * visible on the main thread.
         */
        private String allSubjects = "";
        private String allVideos = "";
        private String latestPlayStoreVersion = "";
        private int latestAppVersion = 0;
        private int versionCompulsory = 0;

        @Override
        protected Integer doInBackground(Void... params){
            // 99 is the result of every failure path: a null reply, any success value other than
            // 1, an empty details array or any exception.
            Integer returnStatus = 99;
            List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
            fcmToken = AppUtils.getFcmToken(MS_DemoVideosActivity.this);
            nameValues.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            nameValues.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            nameValues.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            nameValues.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(fcmToken)));
            nameValues.add(new BasicNameValuePair("MobileModel", String.valueOf(mobileModel)));
            nameValues.add(new BasicNameValuePair("MobileManufacturer", String.valueOf(mobileManufacturer)));
            nameValues.add(new BasicNameValuePair("OSVer", String.valueOf(OSVer)));
            try{

                JSONObject json = jsonClient.request(AppUtils.subjectCategoryUrl, "POST", nameValues);

                if (json != null) {
                    // A missing or non-numeric success key throws here and lands in the catch,
                    // giving 99.
                    returnStatus = json.getInt("success");
                    if((returnStatus == 1)){
                        JSONArray details = json.getJSONArray("details");
                        if(details.length()>0){
                            // Each entry overwrites the same fields, so with several entries the
                            // values of the last one win; for three entries only index 2 is kept.
                            for (int i = 0; i < details.length(); i++) {
                                JSONObject detail = details.getJSONObject(i);
                                allSubjects = detail.getString("allsubjects");
                                allVideos = detail.getString("allvideos");
                                latestAppVersion = detail.getInt("latestappversion");
                                versionCompulsory = detail.getInt("versioncompulsory");
                                latestPlayStoreVersion = detail.getString("actualappversion");
                            }
                            return returnStatus;
                        }
                        // A success reply with an empty details array is still treated as a
                        // failure.
                        returnStatus = 99;
                        return returnStatus;
                    }else{
                        returnStatus = 99;
                    }
                }else{
                    returnStatus = 99;
                }
            }catch(Exception e){
                returnStatus = 99;
            }
            return returnStatus;
        }

        @Override
        protected void onPostExecute(final Integer result){
            // Cleared first so the reference never points at a finished task, even if the code
            // below throws.
            _mLoadTask = null;
            // The loading dialog is hidden for both success and failure.
            hideProgressDialog(1);
            String[] videoLines = null;
            String[] subjectLines = null;

            try{
                // Comparing the Integer with 1 unboxes it; doInBackground always returns a value,
                // so result is never null.
                if ((result == 1)){
                    // The button update is posted 500 ms later on the main thread handler rather
                    // than run at once.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            updateSubscribeButton(subscribeBtn,subscribeImg,messageLayout1,messageLayout2,messageLayout3,messageIcon1,messageIcon2,messageIcon3);
                        }
                    };
                    handler.postDelayed(runnable, 500);
                    // Subscribers are forwarded to the full video screen; this activity keeps
                    // running and still builds its own list below.
                    if(AppUtils.isUserSubscribed(MS_DemoVideosActivity.this) == 1){
                        openVideosWithBackStack();
                    }

                    contentLayout.setVisibility(View.VISIBLE);
                    if(!allVideos.equals("")){


                        // The -1 limit keeps trailing empty fields so the 21-field stride stays
                        // aligned: "a#b#" gives three fields with it and two without. The subject
                        // split drops trailing empties, which only affects the last partial group.
                        videoLines = allVideos.split("#", -1);
                        subjectLines = allSubjects.split("#");

                        // subjects come in groups of 3 fields, videos in groups of 21 fields
                        for ( int s = 0, t = subjectLines.length/3; s <= (t - 1); s++ ){
                            VideoSubject mainItem = new VideoSubject();
                            mainItem.setSubjectName(subjectLines[s*3+1]);
                            ArrayList<VideoItem2> tempList = new ArrayList<VideoItem2>();
                            // Every subject scans every video record, so the work is subjects
                            // times videos. The date is parsed before the match test, so one bad
                            // date in any record fails the whole list and leads to showErrorState.
                            for ( int i = 0, j = videoLines.length/21; i <= (j - 1); i++ ){
                                Date date = dateFormat.parse(videoLines[i*21+12]);
                                // Builds day, abbreviated month and four-digit year joined by
                                // spaces, each formatted separately from the parsed date.
                                String publishDate = DateFormat.format("dd", date)+" "+DateFormat.format("MMM", date)+" "+DateFormat.format("yyyy", date);
                                // A video belongs to a subject when its field 8 equals the
                                // subject's field 1; for s = 1 and i = 2 that compares
                                // subjectLines[4] with videoLines[50].
                                if((subjectLines[s*3+1].equals(videoLines[i*21+8]))){
                                    // Field 11 goes through Integer.parseInt, so non-numeric text
                                    // throws and is handled by the outer catch.
                                    tempList.add(new VideoItem2(videoLines[i*21+0],videoLines[i*21+6],videoLines[i*21+1],videoLines[i*21+3],videoLines[i*21+4],videoLines[i*21+5],videoLines[i*21+8],videoLines[i*21+9],
                                            videoLines[i*21+10],Integer.parseInt(videoLines[i*21+11]),publishDate,videoLines[i*21+13],videoLines[i*21+14],videoLines[i*21+15],videoLines[i*21+16],
                                            videoLines[i*21+17],videoLines[i*21+18],videoLines[i*21+19],videoLines[i*21+20]));
                                }
                            }
                            mainItem.setVideos(tempList);
                            videoSubjects.add(mainItem);
                            // Called after each subject is added, so the list refreshes once per
                            // subject rather than once at the end.
                            adapter.notifyDataSetChanged();
                        }
                        recyclerView.invalidateItemDecorations();

                        // Server version values are handed to dbhelper with a final argument of 2
                        // only when the version is positive; checkAppVersion then reads back
                        // through the same method with 1.
                        if(latestAppVersion>0){
                            dbhelper.checkAppVersion(latestAppVersion,versionCompulsory,latestPlayStoreVersion,0,2);
                        }
                        checkAppVersion();
                    }else{
                        // An empty video string shows the empty layout while the content layout
                        // stays visible.
                        noItemLayout.setVisibility(View.VISIBLE);
                    }


                }else{
                    // Any result other than 1 shows the network or server icon and cancels the
                    // watchdog.
                    showErrorState();
                }
            }catch (Exception e){
                showErrorState();
            }
            // Runs after both success and failure; on failure showErrorState has already cleared
            // emptyViewPermission, so this call does nothing.
            toggleEmptyView(subjectLines);

        }

        @Override
        protected void onCancelled(){
            _mLoadTask = null;
        }

    }

    /**
     * Chooses green, thumbs-up and the already-subscribed text when isUserSubscribed returns 1,
     * otherwise red, subscribe icon and subscribe text. iconColor holds a colour resource id,
     * resolved to a colour for each of the three message icons so they match the button.
     */
    private void updateSubscribeButton(AppCompatButton btn,ImageView iv,LinearLayout mLayout1,LinearLayout mLayout2,LinearLayout mLayout3,
                       AppCompatImageView mIcon1,AppCompatImageView mIcon2,AppCompatImageView mIcon3){
        int iconColor;
        if(AppUtils.isUserSubscribed(this) == 1){
            btn.setText(R.string.already_subscribed);
            btn.setBackgroundResource(R.drawable.btn_rounded_green_400);
            iconColor = R.color.green_500;
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(this,R.color.green_500), PorterDuff.Mode.MULTIPLY);
            iv.setImageResource(R.drawable.ic_thumbs_up);
        }else{

            btn.setText(R.string.subscribe);
            btn.setBackgroundResource(R.drawable.btn_rounded_red_400);

            iconColor = R.color.red_400;
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(this,R.color.red_400), PorterDuff.Mode.MULTIPLY);
            iv.setImageResource(R.drawable.ic_subscribe);
        }

        mIcon1.setColorFilter(android.support.v4.content.ContextCompat.getColor(this,iconColor), PorterDuff.Mode.MULTIPLY);
        mIcon2.setColorFilter(android.support.v4.content.ContextCompat.getColor(this,iconColor), PorterDuff.Mode.MULTIPLY);
        mIcon3.setColorFilter(android.support.v4.content.ContextCompat.getColor(this,iconColor), PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Pauses playback and reports the click in the background without waiting for its result;
     * after 500 ms the dialog is hidden and the purchase flow of the base class starts with the
     * same view.
     */
    public void subscribeBtnClicked(View v){
        pausePlayer();
        showProgressDialog(1);
        new SubscribeTask().execute((Void) null);

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                hideProgressDialog(1);
                onPurchaseButtonClicked(v);
            }
        };
        handler.postDelayed(runnable, 500);
    }

    /**
     * Reports a subscribe click to the server with SubscribeClickFrom set to "1" and returns 1 or
     * 99 like the other tasks; onPostExecute ignores the result.
     */
    public class SubscribeTask extends AsyncTask<Void, Void, Integer>{

        @Override
        protected Integer doInBackground(Void... params){
            Integer returnStatus = 99;
            List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
            fcmToken = AppUtils.getFcmToken(MS_DemoVideosActivity.this);
            nameValues.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            nameValues.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            nameValues.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            nameValues.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(fcmToken)));
            nameValues.add(new BasicNameValuePair("SubscribeClickFrom", "1"));

            try{

                JSONObject json = jsonClient.request(AppUtils.subscribeClickUrl, "POST", nameValues);

                if (json != null) {
                    returnStatus = json.getInt("success");
                    if((returnStatus == 1)){
                        return returnStatus;
                    }else{
                        returnStatus = 99;
                    }
                }else{
                    returnStatus = 99;
                }
            }catch(Exception e){
                returnStatus = 99;
            }
            return returnStatus;
        }

        @Override
        protected void onPostExecute(final Integer result){

        }

        @Override
        protected void onCancelled(){
            _mLoadTask = null;
        }

    }

    private void registerReceivers(){
        // CONNECTIVITY_ACTION broadcasts arrive on every network change, connected or not;
        // onReceive filters them.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; it
     * is caught and printed so onDestroy can go on.
     */
    protected void unregisterReceivers(){
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts playback only when a network is connected and the player listener earlier marked a
     * reconnect as pending.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            try {
                if ((isNetworkConnected(context)) && (reconnectPending == 1) ){
                    resumePlayback();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        /**
         * Connected means an active network exists and reports isConnected; a missing
         * ConnectivityManager ends in the catch and returns false.
         */
        private boolean isNetworkConnected(Context context) {
            boolean flag=false;
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                flag = networkInfo != null && networkInfo.isConnected();
            } catch (NullPointerException e) {
                e.printStackTrace();
                flag = false;
            }
            return flag;
        }
    }

    /**
     * Only onPlayerStateChanged acts on player events; the other callbacks are empty or defer to
     * the interface defaults.
     */
    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // On the end of playback the stored position is reset to 0; commit writes
            // synchronously before continuing.
            if(playbackState == Player.STATE_ENDED){
                SharedPreferences.Editor editor = playerPrefs.edit();
                editor.putLong(KEY_POSITION, 0);
                editor.commit();
                progressLayout.setVisibility(View.GONE);

                // Only the first end pauses and sets isCompleted, so a later idle state is treated
                // as finished playback rather than a dropped connection.
                if(isCompleted == 0){
                    pausePlayer();
                    isCompleted = 1;

                }
            }else if(playbackState == Player.STATE_BUFFERING ){

                progressLayout.setVisibility(View.VISIBLE);
            }else if(playbackState == Player.STATE_READY){
                progressLayout.setVisibility(View.GONE);
                watchdogHandler.removeCallbacks(watchdogRunnable);
                hideProgressDialog(2);
            }else if ((playbackState == Player.STATE_IDLE  )) {

                if(isCompleted != 0){
                    progressLayout.setVisibility(View.GONE);

                    isCompleted = 0;
                }else{
                    if(NetworkUtils.isNetworkAvailable(MS_DemoVideosActivity.this)){

                        resumePlayback();
                        progressLayout.setVisibility(View.GONE);
                    }else{
                        reconnectPending = 1;
                        pausePlayer();
                        progressLayout.setVisibility(View.VISIBLE);
                    }

                }

            }

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {

        }

        /**
         * These four overrides only call the interface's default methods.
         */
        @Override
        public void onRepeatModeChanged(int reason) {
            Player.EventListener.super.onRepeatModeChanged(reason);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason){
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }
    }

    /**
     * Sends the stored purchase string to the subscription update URL; like the subscribe task it
     * returns 1 or 99 and its result is not used.
     */
    public class PurchaseTask extends AsyncTask<Void, Void, Integer>{

        private String purchaseData = "";

        PurchaseTask(String purchaseData){
            this.purchaseData = purchaseData;
        }

        @Override
        protected Integer doInBackground(Void... params){
            Integer returnStatus = 99;
            List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
            fcmToken = AppUtils.getFcmToken(MS_DemoVideosActivity.this);
            nameValues.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            nameValues.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            nameValues.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            nameValues.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(fcmToken)));
            nameValues.add(new BasicNameValuePair("SubscriptionDetails", purchaseData));

            try{

                JSONObject json = jsonClient.request(AppUtils.subscriptionUpdateUrl, "POST", nameValues);

                if (json != null) {
                    returnStatus = json.getInt("success");
                    if((returnStatus == 1)){
                        return returnStatus;
                    }else{
                        returnStatus = 99;
                    }
                }else{
                    returnStatus = 99;
                }
            }catch(Exception e){
                returnStatus = 99;
            }
            return returnStatus;
        }

        @Override
        protected void onPostExecute(final Integer result){


        }

        @Override
        protected void onCancelled(){
            _mLoadTask = null;
        }

    }

    /**
     * Reads a comma-separated status from dbhelper with mode 1 and shows the update dialog when
     * field 0 exceeds the app's version code and field 3 is 0. Example: "120,1,name,0" with
     * versionCode 110 shows the dialog with 120, 1 and name. Non-numeric fields throw to the
     * caller.
     */
    private void checkAppVersion(){
        int latestVersion = 0;
        int skipVersionUpdate = 0;
        int versionCompulsory = 0;
        String playStoreVersion = "";
        String statusString = dbhelper.checkAppVersion(latestVersion,versionCompulsory,playStoreVersion,skipVersionUpdate,1);
        String[] statusDetails = statusString.split(",");
        if(statusDetails.length>0){
            if((Integer.parseInt(statusDetails[0])>AppUtils.versionCode) && (Integer.parseInt(statusDetails[3])==0)){
                AppUtils.showUpdateDialog(Integer.parseInt(statusDetails[0]),Integer.parseInt(statusDetails[1]),statusDetails[2],this);
            }


        }
    }

    /**
     * Builds a back stack of MainActivity's declared parents, MainActivity, then the video screen,
     * so back from the video screen returns to MainActivity. The stack is launched by sending a
     * PendingIntent; any failure is swallowed and the user stays here.
     */
    private void openVideosWithBackStack(){
        try{
            Intent videosIntent = new Intent(MS_DemoVideosActivity.this, MS_VideosActivity.class);
            videosIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            android.support.v4.app.TaskStackBuilder stackBuilder = android.support.v4.app.TaskStackBuilder.create(this);

            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
            stackBuilder.addNextIntent(videosIntent);

            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        }catch (Exception e){}
    }

    /**
     * Builds a new player on each call: fullscreen controls are hidden and the source is
     * progressive media over HTTP with 8000 ms connect and read timeouts and cross-protocol
     * redirects allowed. onPause releases the player, so onResume calling this again does not
     * leave two players.
     */
    private void playVideo(String videoUrl){
        try{
            if(simpleExoPlayerView!=null){
                com.google.android.exoplayer2.ui.PlayerControlView mController = simpleExoPlayerView.findViewById(R.id.exo_controller);
                mController.findViewById(R.id.exo_fullscreen_icon).setVisibility(View.GONE);
                mController.findViewById(R.id.exo_fullscreen_button).setVisibility(View.GONE);


                DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, getApplicationInfo().packageName), null, 8000, 8000, true);
                mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this, null, dataSourceFactory),
                        new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(videoUrl)));
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
                com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector =  new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(videoTrackSelectionFactory);
                com.google.android.exoplayer2.DefaultLoadControl loadControl = new DefaultLoadControl();
                player =  new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).setLoadControl(loadControl).build();

                simpleExoPlayerView.setPlayer(player);

                // Seeking before setMediaSource with resetPosition false keeps the restored window
                // and position; with currentWindow -1 the seek is skipped and the position resets.
                boolean haveResumePosition = currentWindow != -1;
                if (haveResumePosition) {
                    player.seekTo(currentWindow, playbackPosition);
                }
                player.setMediaSource(mediaSource, !haveResumePosition);
                player.prepare();

                // After completion playWhenReady is not applied, so the prepared player does not
                // start by itself.
                if(isCompleted==0){
                    player.setPlayWhenReady(playWhenReady);
                }

                player.addListener(new PlayerEventListener());
            }
        }catch(Exception e){
            e.getMessage();
        }

    }

    /**
     * Setting playWhenReady to false keeps the buffer and position so playback can continue later;
     * the playback state read has no effect.
     */
    private void pausePlayer(){
        try{
            if (player != null) {
                player.setPlayWhenReady(false);
                player.getPlaybackState();
            }
        }catch (Exception e){}
    }

    /**
     * Position, window and play flag are read before release, since the player cannot be queried
     * afterwards; playVideo uses these fields to resume.
     */
    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    /**
     * Attaches the kept source again and starts playing; a null player or source throws into the
     * catch and nothing happens, though reconnectPending is already 0.
     */
    private void resumePlayback(){
        try{
            reconnectPending = 0;
            boolean haveResumePosition = currentWindow != -1;
            player.setMediaSource(mediaSource, !haveResumePosition);
            player.prepare();
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }catch (Exception e){}
    }

    private void showProgressDialog(int index){
        try{
            // Showing a dialog on a finishing activity can throw a window token error. Index 1 is
            // the loading dialog; any other value is the video loading dialog.
            if (!isFinishing()) {
                if(index == 1){
                    loadingDialog.show();
                }else{
                    videoLoadingDialog.show();
                }
            }
        }catch(Exception e){
        }
    }

    /**
     * Safe to call when a dialog is null or already hidden; onPause and onDestroy call both
     * indices without checking.
     */
    private void hideProgressDialog(int index){
        try{
            if(index == 1){
                if((loadingDialog != null) && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
            }else{
                if((videoLoadingDialog != null) && videoLoadingDialog.isShowing()){
                    videoLoadingDialog.dismiss();
                }
            }
        }catch(Exception e){
        }

    }

    /**
     * Cancels the watchdog so the activity is not finished while the error icon is shown, then
     * picks the internet icon when no network is available and the server icon otherwise.
     */
    private void showErrorState(){
        watchdogHandler.removeCallbacks(watchdogRunnable);
        hideProgressDialog(2);
        contentLayout.setVisibility(View.GONE);
        if (!NetworkUtils.isNetworkAvailable(MS_DemoVideosActivity.this)) {
            noItemInternetIcon = findViewById(R.id.lyt_no_item_internet_icon);
            emptyViewPermission = false;
            noItemInternetIcon.setVisibility(View.VISIBLE);
        }else{
            noItemServerIcon = findViewById(R.id.lyt_no_item_server_icon);
            emptyViewPermission = false;
            noItemServerIcon.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each resume shows the progress layout and rebuilds the player from DemoVideoLink, since
     * onPause released the previous one.
     */
    @Override
    public void onResume(){
        super.onResume();
        try{
            progressLayout.setAlpha(1.0f);
            progressLayout.setVisibility(View.VISIBLE);

            if(isFirstLaunch == 0){
                isCompleted = 1;
            }

            if(!DemoVideoLink.equals("")){
                playVideo(DemoVideoLink);
            }


            //Report a completed purchase and open the videos for subscribers
            SharedPreferences prefs = getSharedPreferences("BillingManagerSharedPrefs", MODE_PRIVATE);

            // The flag is cleared before the subscription check, so the purchase is reported and
            // the redirect attempted once per set flag.
            if (prefs.getBoolean("RedirectionAfterPurchase", false)) {
                if(!prefs.getString("PurchaseString","").equals("")){
                    new PurchaseTask(prefs.getString("PurchaseString","")).execute((Void) null);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("RedirectionAfterPurchase",false);
                editor.commit();
                if(AppUtils.isUserSubscribed(MS_DemoVideosActivity.this) == 1){
                    openVideosWithBackStack();
                }
            }
        }catch (Exception e){}
    }

    /**
     * Releasing here frees the player and saves its position into fields for the next onResume.
     */
    @Override
    public void onPause(){
        super.onPause();
        releasePlayer();
        hideProgressDialog(1);
        hideProgressDialog(2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        appCompatDelegate.getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {

    }

    /**
     * Returning null leaves creation of the action mode to the delegate.
     */
    @Override
    public android.support.v7.view.ActionMode onWindowStartingSupportActionMode(android.support.v7.view.ActionMode.Callback callback) {
        return null;
    }

    /**
     * Home closes this screen; search clears the shared search filter before opening the search
     * screen. The base class still sees every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == android.R.id.home){
            finish();
        }else if((item.getItemId() == R.id.search)){
            AppUtils.msSearchFilter = "";
            Intent sIntent = new Intent(this, com.landetix.www.landetix.MS_SearchActivity.class);
            startActivity(sIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back releases the player and finishes before the base class handles the key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            try{
                releasePlayer();
                finish();
            }catch(Exception e){
                e.getMessage();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes the watchdog so it cannot run on a destroyed activity, then frees dialogs, player
     * and receiver. Clearing the player prefs means the next launch starts at window 0, position
     * 0.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            watchdogHandler.removeCallbacks(watchdogRunnable);
            hideProgressDialog(1);
            hideProgressDialog(2);
            releasePlayer();
            unregisterReceivers();
            SharedPreferences.Editor editor = playerPrefs.edit();
            editor.clear();
            editor.commit();
        }catch(Exception e){}

    }
}
