/*
 * Shows one video, whose id comes from the static AppUtils.asVideoId, in an embedded player
 * fragment. It offers actions to open that video in the YouTube app or a browser, share its watch
 * URL, and toggle it as a favorite, and it lists recommended videos below. onCreate sets up the
 * toolbar, views, player and list in that order, and loadRecommendations then starts
 * RecommendationsTask after a delay. That POST response both seeds the favorite state and carries
 * a '#'-delimited string that becomes VideoItem rows. FavoriteTask asks the server for the
 * opposite of isFavorite and flips it only on success, while isFavoriteInProgress blocks
 * overlapping requests. Both inner tasks read and write this activity's fields and touch the UI
 * only in onPostExecute, on the main thread.
 */
package com.landetix.www.landetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.adapter.VideoListAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.constants.DisplayUtils;
import com.landetix.www.landetix.fragment.AS_VideoPlayerFragment;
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

/**
 * Shows one video with favorite, share and open-in-YouTube actions, and loads recommendations
 * below it. The video id is taken from AppUtils.asVideoId.
 */
public class AS_VideoDetailsActivity extends AppCompatActivity {

    //region Variables

    private JsonHttpClient jsonHttpClient = new JsonHttpClient();
    private FirebaseAnalytics mFirebaseAnalytics;

    private Toolbar toolbar;
    private View noItemLayout;
    private View noItemInternetIcon;
    private View noItemServerIcon;
    /**
     * Stays null until loadRecommendations looks it up. showRecommendationsError and
     * onRecommendationsResult use it, and they run only after that lookup.
     */
    private View recommendationsProgressBar = null;
    private LinearLayout noServerLayout;
    private ProgressBar progressBarNoServer;
    private LinearLayout noConnectionLayout;
    private ProgressBar progressBar;

    private RecyclerView recyclerView;
    private VideoListAdapter mAdapter;
    /**
     * Backing list shared with the adapter. It starts empty, RecommendationsTask appends parsed
     * rows to it, and then hands the same list to setItems.
     */
    ArrayList<VideoItem> videoItems = new ArrayList<>();
    /**
     * Each field holds the running task and is cleared in that task's onCancelled or at the end of
     * its result handling.
     */
    private RecommendationsTask recommendationsTask = null;
    private FavoriteTask favoriteTask = null;
    private ProgressDialog progressDialog;

    private ImageView writeCommentButton;
    private ImageView favoriteButton;
    private ImageView shareButton;
    private TextView writeCommentLabel;
    private TextView favoriteLabel;
    private TextView shareLabel;
    /**
     * Read by onBackPressed to decide whether Back leaves fullscreen or leaves the screen.
     */
    public boolean isFullscreen;
    /**
     * Stays null if getOrCreateDeviceId throws. String.valueOf then sends the four-letter text
     * "null" as UniqueID in both requests.
     */
    private String uniqueId = null;
    private String firebaseToken = null;
    /**
     * Local copy of the server's favorite flag. RecommendationsTask sets it from the success code,
     * and FavoriteTask reads it to choose the request value and flips it only on success.
     */
    private boolean isFavorite = false;
    /**
     * Set just before a FavoriteTask starts and cleared in onFavoriteResult, so at most one
     * favorite request runs at a time.
     */
    private boolean isFavoriteInProgress = false;

    private boolean showRecommendations = true;
    /**
     * Parses the publish-date field of each recommendation. It is used only from
     * onRecommendationsResult, which runs on the main thread, so the non-thread-safe
     * SimpleDateFormat is never shared across threads.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //endregion

    //region Toast - Favorite
    private void showFavoriteToast(int state, String favLimit) {
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Inflated with no parent because the toast, not a view group, owns this view.
        View favoriteToast = getLayoutInflater().inflate(R.layout.toast_icon_text, null);
        switch (state) {
            case 1: {  // Favorite - Added
                TextView message = (TextView) favoriteToast.findViewById(R.id.message);
                message.setText(R.string.favorite_added);

                ImageView icon = (ImageView) favoriteToast.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.ic_done);
                CardView parent = (CardView) favoriteToast.findViewById(R.id.parent_view);
                parent.setCardBackgroundColor(getResources().getColor(R.color.green_500));
                toast.setView(favoriteToast);
                toast.show();
                break;
            }
            case 2: {  // Favorite - Removed
                TextView message = (TextView) favoriteToast.findViewById(R.id.message);
                message.setText(R.string.favorite_removed);

                ImageView icon = (ImageView) favoriteToast.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.ic_done);
                CardView parent = (CardView) favoriteToast.findViewById(R.id.parent_view);
                parent.setCardBackgroundColor(getResources().getColor(R.color.green_500));
                toast.setView(favoriteToast);
                toast.show();
                break;
            }
            case 3: {  // Favorite - Limit Exceeded
                TextView message = (TextView) favoriteToast.findViewById(R.id.message);
                message.setText(getString(R.string.favorite_limit_reached, favLimit));

                ImageView icon = (ImageView) favoriteToast.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.ic_close);
                CardView parent = (CardView) favoriteToast.findViewById(R.id.parent_view);
                parent.setCardBackgroundColor(getResources().getColor(R.color.red_600));
                toast.setView(favoriteToast);
                toast.show();
                break;
            }
            case 4: {  // Favorite - Error
                TextView message = (TextView) favoriteToast.findViewById(R.id.message);
                message.setText(R.string.favorite_error);

                ImageView icon = (ImageView) favoriteToast.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.ic_close);
                CardView parent = (CardView) favoriteToast.findViewById(R.id.parent_view);
                parent.setCardBackgroundColor(getResources().getColor(R.color.red_600));
                toast.setView(favoriteToast);
                toast.show();
                break;
            }
            default: {
                toast.setView(favoriteToast);
                toast.show();
                break;
            }
        }
    }
    //endregion

    //region onOpen - ShowAll
    public static void openShowAllVideos(final Activity activity, final String category) {
        // Starts AS_ShowAllVideosActivity after 800 ms with the category in the "Category" extra.
        // CLEAR_TOP reuses an existing instance in the task and finishes the activities above it.
        // The Handler binds to the calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final Intent myIntent = new Intent(activity, AS_ShowAllVideosActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("Category", category);
                activity.startActivity(myIntent);
            }
        }, 800L);
    }
    //endregion

    //region onOpen - VideoDetails
    public static void openVideoDetails(final Activity activity, final String videoId, final String videoTitle) {
        // The video id travels through the static AppUtils.asVideoId instead of an intent extra.
        // Every method here reads it from there. The Handler binds to the calling thread's Looper,
        // so this must be called from the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final Intent myIntent = new Intent(activity, AS_VideoDetailsActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The statics are written inside the delayed run, so the shared id and title
                // change only just before the new instance starts and reads them.
                AppUtils.asVideoId = videoId;
                AppUtils.asVideoTitle = videoTitle;
                activity.startActivity(myIntent);
            }
        }, 100L);
    }
    //endregion

    //region InitViews
    private void initViews() {
        // Must run after setContentView, because every lookup here uses findViewById. It builds
        // one non-cancelable spinner dialog shared by all actions, reads the FCM token and device
        // id that both requests send, and wires every click listener.
        noItemLayout = findViewById(R.id.lyt_no_item);
        noItemInternetIcon = findViewById(R.id.lyt_no_item_internet_icon);
        noItemServerIcon = findViewById(R.id.lyt_no_item_server_icon);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBarNoServer = (ProgressBar) findViewById(R.id.progress_bar_no_server);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseToken = AppUtils.getFcmToken(this);
        // A failure is swallowed and leaves uniqueId null rather than stopping the screen from
        // opening.
        try {
            uniqueId = AppUtils.getOrCreateDeviceId(this);
        } catch (Exception ex) {
        }
        AppUtils.openCount = 0;

        noConnectionLayout = (LinearLayout) findViewById(R.id.lyt_no_connection);
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry shows the spinner, hides the message, and restarts this activity 2 seconds
                // later.
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);

                // Restart the activity to retry
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // The activity restarts with its own intent. The video id is read
                            // again from AppUtils.asVideoId, so the retry uses whatever value is
                            // stored there now.
                            finish();
                            startActivity(getIntent());
                        } catch (Exception ex) {
                        }
                    }
                }, 2000L);
            }
        });

        noServerLayout = (LinearLayout) findViewById(R.id.lyt_no_server);
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBarNoServer.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);

                // Restart the activity to retry
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            finish();
                            startActivity(getIntent());
                        } catch (Exception ex) {
                        }
                    }
                }, 2000L);
            }
        });

        // The "write comment" button and its label both open the current video in YouTube through
        // playYoutubeVideo. The dialog covers the 500 ms wait before the hand-off.
        writeCommentButton = (ImageView) findViewById(R.id.write_tl_comment_btn);
        writeCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        playYoutubeVideo(AppUtils.asVideoId);
                        hideProgressDialog();
                    }
                }, 500L);
            }
        });

        writeCommentLabel = (TextView) findViewById(R.id.tv_write_tl_comment_btn);
        writeCommentLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        playYoutubeVideo(AppUtils.asVideoId);
                    }
                }, 500L);
            }
        });

        // The share button and its label both share the current video after the same 500 ms dialog
        // wait.
        shareButton = (ImageView) findViewById(R.id.share_btn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        shareVideo(AppUtils.asVideoId);
                    }
                }, 500L);
            }
        });

        shareLabel = (TextView) findViewById(R.id.tv_share_btn);
        shareLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        shareVideo(AppUtils.asVideoId);
                    }
                }, 500L);
            }
        });

        // The favorite button and its label both go through toggleFavorite, which refuses a second
        // tap while a request is running.
        favoriteButton = (ImageView) findViewById(R.id.favorite_btn);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
            }
        });

        favoriteLabel = (TextView) findViewById(R.id.tv_favorite_btn);
        favoriteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
            }
        });

        // The empty-state views start hidden. showRecommendationsError later reveals exactly one
        // of the two icons.
        noItemLayout.setVisibility(View.GONE);
        noItemInternetIcon.setVisibility(View.GONE);
        noItemServerIcon.setVisibility(View.GONE);
    }
    //endregion

    //region initRecyclerView
    private void initRecyclerView() {
        // The adapter gets videoItems while it is still empty, and rows appear only after
        // RecommendationsTask fills it. If setup throws here, recyclerView or mAdapter stays null,
        // and a later use of them in onRecommendationsResult falls into its catch and shows the
        // error view.
        try {
            recyclerView = (RecyclerView) findViewById(R.id.rv_video);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

            mAdapter = new VideoListAdapter(this, videoItems, new ProgressListener() {
                @Override
                public void onProgress(int progress) {

                }
            }, 1);
            recyclerView.setAdapter(mAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            mAdapter.setClickListener(new VideoListAdapter.ListClickListener() {
                @Override
                public void onItemClick(View view, final VideoItem item, int position) {
                    // Rows with an empty id do nothing when tapped.
                    if (!item.id.equals("")) {
                        showProgressDialog();

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                                // Type 7 is what the next RecommendationsTask sends for a video
                                // opened from this list. SearchValue is attached only for Type 2.
                                AppUtils.asVideoClickedFrom = 7;
                                openVideoDetails(AS_VideoDetailsActivity.this, item.id, item.name);
                                // This activity finishes at once, while openVideoDetails starts
                                // the new instance 100 ms later, so Back does not return to the
                                // previous video.
                                AS_VideoDetailsActivity.this.finish();
                            }
                        }, 800L);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }
    //endregion

    //region initYouTubePlayer
    private void initYouTubePlayer() {
        // When the YouTube service check fails, the library's own error dialog is shown with
        // request code 0 and no video is set. On success, asVideoId goes to the player fragment
        // declared in the layout. Exceptions, for example when findFragmentById returns null, are
        // swallowed.
        try {
            YouTubeInitializationResult errorReason = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
            if (errorReason != YouTubeInitializationResult.SUCCESS) {
                // If YouTube API is not available, show an error dialog that the user can interact with
                errorReason.getErrorDialog(this, 0).show();
            } else {
                AS_VideoPlayerFragment fragment = (AS_VideoPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.fr_yyoutube);
                fragment.setVideoId(AppUtils.asVideoId);
            }
        } catch (Exception ex) {
        }
    }
    //endregion

    //region loadRecommendations
    private void loadRecommendations() {
        // Shows the recommendations spinner and starts the request 2 seconds later. Each call
        // builds a new task because an AsyncTask instance can execute only once.
        recommendationsProgressBar = findViewById(R.id.video_recommendations_progress_bar);
        recommendationsProgressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                recommendationsTask = new RecommendationsTask();
                recommendationsTask.execute((Void) null);
            }
        }, 2000L);
    }
    //endregion

    //region showRecommendationsError
    private void showRecommendationsError() {
        // The icon depends on connectivity at the moment of failure. With no network the internet
        // icon is shown, otherwise the server icon. Both paths hide the spinner, the list and the
        // recommendations section.
        try {
            if(!NetworkUtils.isNetworkAvailable(AS_VideoDetailsActivity.this)) {
                noItemInternetIcon = findViewById(R.id.lyt_no_item_internet_icon);
                showRecommendations = false;
                recommendationsProgressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                noItemInternetIcon.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_recommendations).setVisibility(View.GONE);
            } else {
                noItemServerIcon = findViewById(R.id.lyt_no_item_server_icon);
                showRecommendations = false;
                recommendationsProgressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                noItemServerIcon.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_recommendations).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
    //endregion

    //region showProgressDialog
    private void showProgressDialog() {
        try {
            // Showing a dialog for an activity that is finishing can fail, so it is skipped in
            // that state.
            if (!isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception ex) {
        }
    }
    //endregion

    //region hideProgressDialog
    private void hideProgressDialog() {
        try {
            // Dismisses only a dialog that is showing, so repeated calls, such as onDestroy after
            // an action already hid it, do nothing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }
    //endregion

    //region playYoutubeVideo
    public void playYoutubeVideo(String id){
        // The vnd.youtube scheme targets the YouTube app. If no activity handles it, startActivity
        // throws and the catch opens DisplayUtils.youtubeWatchUrl with the id appended in a
        // browser instead. For id "abc", the first URI is "vnd.youtube:abc" and the fallback is
        // youtubeWatchUrl followed by "abc".
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(DisplayUtils.youtubeWatchUrl + id));
        try {
            startActivity(appIntent);
        } catch (Exception ex) {
            startActivity(webIntent);
        }
    }
    //endregion

    //region setupToolbar
    public void setupToolbar(int toolbarId) {
        // Installs the toolbar as the action bar with the app name and an up arrow.
        // onSupportNavigateUp handles the arrow by finishing this screen.
        toolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().show();
        } catch (Exception ex) {
        }
        ActivityHelper.applyTheme(this);
    }
    //endregion

    //region ShareVideo
    // Always shares the current video, whatever id is passed
    public void shareVideo(String video_id) {
        String videoUrl = DisplayUtils.youtubeWatchUrl + AppUtils.asVideoId;
        // Plain-text URL sent through the system chooser titled "Share via".
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, videoUrl);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
    //endregion

    //region onSupportNavigateUp
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
    //endregion

    //region  ToggleFavorite
    public void toggleFavorite() {
        // AppUtils.favouritesChanged is set to 1 as soon as a request starts, whatever its
        // outcome. A tap while a request is running only shows the favorite_error toast near the
        // bottom, 20 px above the edge.
        if (!isFavoriteInProgress) {
            showProgressDialog();
            isFavoriteInProgress = true;
            AppUtils.favouritesChanged = 1;
            favoriteTask = new FavoriteTask();
            favoriteTask.execute((Void) null);
        } else {
            Toast toast = Toast.makeText(this, R.string.favorite_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 20);
            toast.show();
        }
    }
    //endregion

    //region FavoriteTask
    public class FavoriteTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Starts as "0" and takes the favLimit of the last entry in details, so with several
         * entries the last one wins. Only the limit-exceeded toast uses it.
         */
        String favLimit = "0";

        @Override
        protected Integer doInBackground(Void... params) {
            // 99 is the error code. A null response, a missing key or any exception ends with 99,
            // and onFavoriteResult treats 99, like any code other than 1 or 2, as an error.
            Integer status = 99;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            nameValuePairs.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            nameValuePairs.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            nameValuePairs.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            nameValuePairs.add(new BasicNameValuePair("VideoID", String.valueOf(AppUtils.asVideoId)));
            // Sends "2" when the video is currently a favorite, to remove it, and "1" otherwise,
            // to add it. isFavorite itself is not changed until the server answers with success.
            if (isFavorite) {
                nameValuePairs.add(new BasicNameValuePair("Favourite", "2"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("Favourite", "1"));
            }
            try {
                JSONObject response = jsonHttpClient.request(AppUtils.videoFavouriteURL_New, "POST", nameValuePairs);
                if (response != null) {
                    status = response.getInt("success");
                    // details is read only for codes 1 and 2. If that array is missing,
                    // getJSONArray throws and the status becomes 99 even though the server
                    // reported 1.
                    if (status == 1 || status == 2) {
                        JSONArray jsonArray = response.getJSONArray("details");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject detail = jsonArray.getJSONObject(i);
                                favLimit = detail.getString("favLimit");
                            }
                        }
                    }
                } else {
                    status = 99;
                }
            } catch (Exception ex) {
                status = 99;
            }
            return status;
        }

        @Override
        protected void onCancelled() {

            favoriteTask = null;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            onFavoriteResult(result);
        }

        /**
         * Runs on the main thread. For example, with isFavorite false and result 1, the button
         * turns pink, isFavorite becomes true, and the "added" toast shows. With result 2, the
         * limit toast shows favLimit and the state is unchanged.
         */
        protected void onFavoriteResult(Integer result) {
            hideProgressDialog();
            switch (result) {
                case 1: {  // Success
                    if (isFavorite) {
                        favoriteButton.setColorFilter(ContextCompat.getColor(getApplication(), R.color.grey_60), PorterDuff.Mode.SRC_IN);
                        isFavorite = false;
                        showFavoriteToast(2, "0");
                    } else {
                        favoriteButton.setColorFilter(ContextCompat.getColor(getApplication(), R.color.pink_400), PorterDuff.Mode.SRC_IN);
                        isFavorite = true;
                        showFavoriteToast(1, "0");
                    }
                    break;
                }
                case 2: {  // Limit Exceeded
                    showFavoriteToast(3, favLimit);
                    break;
                }
                default: {  // Error
                    showFavoriteToast(4, "0");
                    break;
                }
            }
            // Clears the guard so the next tap can start a new request.
            isFavoriteInProgress = false;
            favoriteTask = null;
        }
    }
    //endregion

    //region onBackPressed
    @Override
    public void onBackPressed() {
        try {
            // While the player is fullscreen, Back exits fullscreen instead of leaving the screen.
            // isFullscreen is public so code outside this class can set it.
            if (AppUtils.youTubePlayer != null && isFullscreen) {
                AppUtils.youTubePlayer.setFullscreen(false);
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
        }
    }
    //endregion

    //region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The layout must exist before any view lookup, and the list and its
        // adapter are created before loadRecommendations, whose result fills them. The
        // keep-screen-on flag stops the display sleeping while this screen is in front.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_as_video_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupToolbar(R.id.toolbar);
        initViews();
        initYouTubePlayer();
        initRecyclerView();
        loadRecommendations();
    }
    //endregion

    //region onDestroy
    @Override
    public void onDestroy() {
        // Dismisses a dialog still on screen before the activity goes away, so its window is not
        // left attached.
        hideProgressDialog();
        super.onDestroy();
    }
    //endregion

    //region RecommendationsTask
    public class RecommendationsTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Raw '#'-joined recommendations from the last entry in details. It stays empty when the
         * request fails.
         */
        String recommendationsData = "";

        @Override
        protected Integer doInBackground(Void... params) {
            Integer status = 99;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            nameValuePairs.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            nameValuePairs.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            nameValuePairs.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            nameValuePairs.add(new BasicNameValuePair("VideoID", String.valueOf(AppUtils.asVideoId)));
            // Type reports where the video was opened from, using the code stored in
            // AppUtils.asVideoClickedFrom.
            nameValuePairs.add(new BasicNameValuePair("Type", String.valueOf(AppUtils.asVideoClickedFrom)));
            // SearchValue is sent only when Type is 2 and AppUtils.asSearchValue is not empty.
            if (AppUtils.asVideoClickedFrom == 2) {
                if (!TextUtils.isEmpty(AppUtils.asSearchValue)) {
                    nameValuePairs.add(new BasicNameValuePair("SearchValue", String.valueOf(AppUtils.asSearchValue)));
                }
            }

            try {
                JSONObject response = jsonHttpClient.request(AppUtils.videoPlayBackURL_New, "POST", nameValuePairs);
                if (response != null) {
                    status = response.getInt("success");
                    // Unlike FavoriteTask, any success code other than 1 or 2, or an empty details
                    // array, becomes 99 here, and the result handler then shows the error view.
                    if (status == 1 || status == 2) {
                        JSONArray jsonArray = response.getJSONArray("details");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject detail = jsonArray.getJSONObject(i);
                                recommendationsData = detail.getString("recommendations");
                            }
                        } else {
                            status = 99;
                        }
                    } else {
                        status = 99;
                    }
                } else {
                    status = 99;
                }
            } catch (Exception ex) {
                status = 99;
            }
            return status;
        }

        @Override
        protected void onCancelled() {
            recommendationsTask = null;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            onRecommendationsResult(result);
        }

        /**
         * The success code also carries the favorite state. 1 means the video is a favorite and
         * the button turns pink, and 2 means it is not and the button turns grey. Both codes then
         * go on to parse the recommendations.
         */
        protected void onRecommendationsResult(Integer result) {
            try {
                switch (result) {
                    case 1: {  // Favorite
                        favoriteButton.setColorFilter(ContextCompat.getColor(getApplication(), R.color.pink_400), PorterDuff.Mode.SRC_IN);
                        isFavorite = true;
                        break;
                    }
                    case 2: {  // Not Favorite
                        favoriteButton.setColorFilter(ContextCompat.getColor(getApplication(), R.color.grey_60), PorterDuff.Mode.SRC_IN);
                        isFavorite = false;
                        break;
                    }
                }
                AppUtils.msVideoClickedFrom = 0;
                if (result == 1 || result == 2) {  // RecommendationData
                    // Each recommendation is five '#'-separated fields
                    String recommendationDataArray[] = recommendationsData.split("#");
                    // Integer division drops a trailing partial row. For example, 12 fields give 2
                    // rows and the last 2 fields are ignored, and an empty string splits into one
                    // empty field and gives 0 rows while still revealing the sections.
                    int rowCount = recommendationDataArray.length / 5;
                    int index = 0;
                    for (int i = 0; i < rowCount; i++) {
                        // Field 3 must match yyyy-MM-dd HH:mm:ss and is re-shown as "dd MMM yyyy".
                        // A field that does not match throws, and the catch shows the error view,
                        // although rows parsed before it are already in the list.
                        Date date = simpleDateFormat.parse(recommendationDataArray[index + 3]);
                        String formattedPublishDate = DateFormat.format("dd", date) + " " + DateFormat.format("MMM", date) + " " + DateFormat.format("yyyy", date);
                        // Fields 0, 1, 2 and 4 go to VideoItem in that order, with the formatted
                        // date in the fourth argument. index moves by 5 each row, through 0, 5, 10
                        // and so on.
                        VideoItem videoItem = new VideoItem(recommendationDataArray[index + 0], recommendationDataArray[index + 1], recommendationDataArray[index + 2], formattedPublishDate, recommendationDataArray[index + 4]);
                        videoItems.add(videoItem);
                        index = index + 5;
                    }

                    // Decorations are recomputed before the adapter gets the grown list, so the
                    // dividers match the new rows.
                    recyclerView.invalidateItemDecorations();
                    mAdapter.setItems(videoItems);
                    // A positive AppUtils.notificationVideoId is reset to 0 once recommendations
                    // load successfully.
                    if (AppUtils.notificationVideoId > 0) {
                        AppUtils.notificationVideoId = 0;
                    }
                    recommendationsProgressBar.setVisibility(View.GONE);
                    findViewById(R.id.ll_videodetails).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_recommendations).setVisibility(View.VISIBLE);
                } else {
                    showRecommendationsError();
                }
                // Cleared only when handling finishes without an exception.
                recommendationsTask = null;
            } catch (Exception ex) {
                showRecommendationsError();
            }
        }
    }
    //endregion
}
