/*
 * Plays one video with ExoPlayer and shows its title, date, favourite and share controls, a
 * subscribe panel and a list of recommended videos fetched from a server. The video id and its two
 * sets of stream URLs arrive through static AppUtils fields that startVideoDetails fills.
 * initViews wires the views, starts a give-up timer and launches VideoDetailsTask, whose result
 * fills the screen or shows an error view. onResume picks a stream URL from subscription state,
 * demoFlag and qualityIndex and calls playVideo to build a new player; onPause, the back key and
 * quality changes release it, saving position, window and play flag for the next playVideo.
 * PlayerListener and NetworkReceiver share reconnectPending, so playback that stalls without a
 * network resumes when connectivity returns.
 */
package com.landetix.www.landetix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.source.MediaSource;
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
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.landetix.www.landetix.adapter.MsVideoListAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.constants.DisplayUtils;
import com.landetix.www.landetix.model.VideoItem2;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.net.NetworkUtils;
import com.landetix.www.landetix.net.ProgressListener;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MS_VideoDetailsActivity extends com.billing.base.BaseBillingActivity implements AppCompatCallback {

    private ProgressBar progressBar;
    private ProgressBar noServerProgressBar;
    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
    private com.google.android.exoplayer2.ui.PlayerView playerView;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private FrameLayout fullscreenButton;
    private ImageView fullscreenIcon;
    private Dialog fullscreenDialog;
    /**
     * Window to seek to when a player is built; read from prefs in initViews with default 0 and
     * overwritten by releasePlayer. playVideo and resumePlayback treat -1 as having no saved
     * position.
     */
    private int resumeWindowIndex;
    /**
     * Position in milliseconds paired with resumeWindowIndex; releasePlayer stores the player's
     * current position here before releasing it.
     */
    private long resumePositionMs;
    private LinearLayout progressLayout;
    /**
     * Give-up timer: initViews posts timeoutRunnable for 25 s; the first STATE_READY,
     * showErrorView or onDestroy removes it.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Player preferences file: PlayerListener resets resumePosition to 0 when playback ends, and
     * onDestroy clears the whole file.
     */
    private SharedPreferences prefs;
    /**
     * A NetworkReceiver registered in initViews and unregistered in onDestroy.
     */
    private BroadcastReceiver connectivityReceiver;
    private AppCompatImageView favoriteButton;
    private TextView favoriteLabel;
    private AppCompatImageView shareButton;
    private TextView shareLabel;
    private EditText qualityEditText;
    private AlertDialog.Builder qualityDialogBuilder;
    /**
     * Parallel to qualityValues: index i of both arrays names the same quality, and qualityIndex
     * selects into both.
     */
    private String[] qualityLabels;
    private String[] qualityValues;
    private TextView titleView;
    private TextView dateView;
    private AppCompatDelegate appCompatDelegate;
    private RecyclerView recyclerView;
    private MsVideoListAdapter videoAdapter;
    private FirebaseAnalytics analytics;
    private ImageView subscribeIcon;
    private AppCompatButton subscribeButton;
    private LinearLayout message1Layout;
    private LinearLayout message2Layout;
    private LinearLayout message3Layout;
    private AppCompatImageView message1Icon;
    private AppCompatImageView message2Icon;
    private AppCompatImageView message3Icon;
    private View noItemView;
    private View noInternetView;
    private View noServerView;
    private LinearLayout noConnectionLayout;
    private LinearLayout noServerLayout;
    /**
     * Shared by all three AsyncTasks, each of which sends a POST form and gets a JSONObject back.
     */
    private JsonHttpClient apiClient = new JsonHttpClient();
    private boolean contentVisible = true;
    /**
     * Non-null only while a details request is running; onPostExecute and onCancelled set it back
     * to null.
     */
    private MS_VideoDetailsActivity.VideoDetailsTask videoDetailsTask = null;
    private MS_VideoDetailsActivity.FavoriteTask favoriteTask = null;
    /**
     * Device id sent as UniqueID in every request; stays empty if getOrCreateDeviceId throws in
     * initViews.
     */
    private String uniqueId = "";
    /**
     * Refreshed by VideoDetailsTask and SubscribeTask before they send; FavoriteTask sends
     * whatever value was last stored.
     */
    private String firebaseToken = null;
    private String titleRecommendation = "";
    private String titleDemo = "";
    private String titleExperts = "";
    /**
     * These constants hold the same strings that initViews and PlayerListener pass as literals to
     * the preferences file.
     */
    private final String resumeWindowKey = "resumeWindow";
    private final String resumePositionKey = "resumePosition";
    private final String fullscreenKey = "playerFullscreen";
    private final String prefsName = "AumBrianoPlayer";
    boolean isFullscreen = false;
    /**
     * Play flag saved by releasePlayer and re-applied by playVideo, so a paused video stays paused
     * after a quality change or pause-resume cycle.
     */
    private boolean playWhenReady = true;
    /**
     * Set to 1 the first time STATE_ENDED is handled, and cleared by the next STATE_IDLE; while it
     * is 1, playVideo does not apply playWhenReady and the IDLE branch does not restart playback.
     */
    private int playbackEndedFlag = 0;
    /**
     * onResume forces playbackEndedFlag to 1 when this is 0.
     */
    private int initialState = 1;
    /**
     * 1 while playback stalled in STATE_IDLE without a network; NetworkReceiver resumes only in
     * that state and resumePlayback resets it to 0.
     */
    private int reconnectPending = 0;
    /**
     * Mirrors the server's favourite state: success 1 from the details request sets it true, 2
     * sets it false, and a successful FavoriteTask flips it.
     */
    private boolean isFavorite = false;
    /**
     * Blocks a second favourite request while one is running; toggleFavorite sets it and
     * FavoriteTask.onPostExecute clears it.
     */
    private boolean favoriteInProgress = false;
    private String shareTitle = "";
    private String shareYoutubeId = "";
    /**
     * One of qualityValues, sent as QualityType in the details request and stored through
     * localStore when the user picks a quality.
     */
    private String qualityType = "";
    private int qualityIndex = 0;
    /**
     * Parses the server's date strings, both the video date and field 12 of each recommendation
     * record.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private VideoDatabaseHelper localStore = null;
    /**
     * Same list object that setupRecyclerView hands to the adapter; VideoDetailsTask appends the
     * parsed recommendation records to it.
     */
    ArrayList<VideoItem2> videoList = new ArrayList<>();
    private String vimeoVideoId = "";
    /**
     * Stays "0" until the details request sets it from isvideofordemo; onResume and
     * showQualityDialog parse it as an int, and "1" selects the full stream URLs for
     * non-subscribers.
     */
    private String demoFlag = "0";
    private String youtubeVideoId = "";

    /**
     * Reacts to connectivity broadcasts (registerNetworkReceiver uses CONNECTIVITY_ACTION) by
     * resuming playback that PlayerListener paused for lack of a network.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        /**
         * Returns false when there is no active network, or when the lookup throws
         * NullPointerException.
         */
        private boolean isNetworkAvailable(Context context) {
            try {
                NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            } catch (NullPointerException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The reconnectPending check stops each connectivity change from re-preparing a
                // player that is not waiting for the network.
                if (isNetworkAvailable(context) && MS_VideoDetailsActivity.this.reconnectPending == 1) {
                    MS_VideoDetailsActivity.this.resumePlayback();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only onPlayerStateChanged does work; the other callbacks defer to the interface defaults or
     * do nothing.
     */
    private class PlayerListener implements Player.EventListener {
        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onTimelineChanged(com.google.android.exoplayer2.Timeline timeline, Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onRepeatModeChanged(int value) {
            Player.EventListener.super.onRepeatModeChanged(value);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean value) {
            Player.EventListener.super.onShuffleModeEnabledChanged(value);
        }

        @Override
        public void onLoadingChanged(boolean value) {}

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {}

        @Override
        public void onPositionDiscontinuity(int reason) {}

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {}

        @Override
        public void onPlayerError(ExoPlaybackException error) {}

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Playback finished: the saved position in prefs goes back to 0, the spinner is
            // hidden, and the player is paused once; the flag makes a repeated ENDED report skip
            // the pause.
            if (playbackState == Player.STATE_ENDED) {
                SharedPreferences.Editor editor = MS_VideoDetailsActivity.this.prefs.edit();
                editor.putLong("resumePosition", 0);
                // commit writes synchronously, so the reset position is on disk before the next
                // state change.
                editor.commit();
                MS_VideoDetailsActivity.this.progressLayout.setVisibility(View.GONE);
                if (MS_VideoDetailsActivity.this.playbackEndedFlag == 0) {
                    MS_VideoDetailsActivity.this.pausePlayer();
                    MS_VideoDetailsActivity.this.playbackEndedFlag = 1;
                }
            } else if (playbackState == Player.STATE_BUFFERING) {
                // Buffering shows the progress layout; READY below hides it again.
                MS_VideoDetailsActivity.this.progressLayout.setVisibility(View.VISIBLE);
            } else if (playbackState != Player.STATE_READY) {
                // IDLE has three cases: right after an end it only clears the end flag; with a
                // network it re-prepares the same player at once; without one it pauses and leaves
                // resumption to NetworkReceiver.
                if (playbackState == Player.STATE_IDLE) {
                    if (MS_VideoDetailsActivity.this.playbackEndedFlag != 0) {
                        MS_VideoDetailsActivity.this.progressLayout.setVisibility(View.GONE);
                        MS_VideoDetailsActivity.this.playbackEndedFlag = 0;
                    } else if (NetworkUtils.isNetworkAvailable(MS_VideoDetailsActivity.this)) {
                        MS_VideoDetailsActivity.this.resumePlayback();
                        MS_VideoDetailsActivity.this.progressLayout.setVisibility(View.GONE);
                    } else {
                        // Wait for the connectivity receiver to resume playback
                        MS_VideoDetailsActivity.this.reconnectPending = 1;
                        MS_VideoDetailsActivity.this.pausePlayer();
                        MS_VideoDetailsActivity.this.progressLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // READY also cancels the 25 s give-up timer and the initial loading dialog, so the
                // timeout only fires when the first load never becomes playable.
                MS_VideoDetailsActivity.this.progressLayout.setVisibility(View.GONE);
                MS_VideoDetailsActivity.this.timeoutHandler.removeCallbacks(MS_VideoDetailsActivity.this.timeoutRunnable);
                MS_VideoDetailsActivity.this.hideProgress(2);
            }
        }
    }

    /**
     * Raw AsyncTask: the Object overrides below cast and forward to the typed methods, which do
     * the work on the background and main threads.
     */
    public class VideoDetailsTask extends AsyncTask {
        /**
         * Written on the background thread by doInBackground and read only in onPostExecute.
         */
        private String recommendationsData = "";
        private String titleText = "";
        private String dateText = "";

        VideoDetailsTask() {
        }

        /**
         * Builds the POST form for the details request and returns the server's success code, or
         * 99 for any failure: a null response, a code other than 1 or 2, an empty details array,
         * or any exception. Each entry in details overwrites the same fields, so with several
         * entries the last one wins. Example: success 2 with one detail returns 2 and fills
         * vimeoVideoId, demoFlag, youtubeVideoId, title, date and share data.
         */
        protected Integer doInBackground(Void... voids) {
            Integer result = Integer.valueOf(99);
            List arrayList = new ArrayList();
            // The token is re-read here so the request carries the latest value rather than the
            // one read in initViews.
            MS_VideoDetailsActivity.this.firebaseToken = AppUtils.getFcmToken(MS_VideoDetailsActivity.this);
            arrayList.add(new BasicNameValuePair("UniqueID", String.valueOf(MS_VideoDetailsActivity.this.uniqueId)));
            // The video id travels in AppUtils.msVideoId, which startVideoDetails fills from its
            // videoId argument.
            arrayList.add(new BasicNameValuePair("VideoID", AppUtils.msVideoId));
            arrayList.add(new BasicNameValuePair("QualityType", MS_VideoDetailsActivity.this.qualityType));
            arrayList.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            arrayList.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            arrayList.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(MS_VideoDetailsActivity.this.firebaseToken)));
            arrayList.add(new BasicNameValuePair("VideoClickedFrom", String.valueOf(AppUtils.msVideoClickedFrom)));
            // SearchValue is sent only when msVideoClickedFrom is 2 and msSearchValue is non-empty.
            if (AppUtils.msVideoClickedFrom == 2 && !TextUtils.isEmpty(AppUtils.msSearchValue)) {
                arrayList.add(new BasicNameValuePair("SearchValue", String.valueOf(AppUtils.msSearchValue)));
            }
            try {
                JSONObject response = MS_VideoDetailsActivity.this.apiClient.request(AppUtils.subjectVideoPlayUrl, "POST", arrayList);
                if (response != null) {
                    // onPostExecute treats 1 as a video in the favourites and 2 as one that is
                    // not.
                    result = Integer.valueOf(response.getInt("success"));
                    if (result.intValue() == 1 || result.intValue() == 2) {
                        JSONArray details = response.getJSONArray("details");
                        if (details.length() > 0) {
                            for (int i = 0; i < details.length(); i++) {
                                JSONObject detail = details.getJSONObject(i);
                                // These assignments set activity fields from the background
                                // thread; onResume may already have read demoFlag before they
                                // happen.
                                MS_VideoDetailsActivity.this.vimeoVideoId = detail.getString("vimeovideoid");
                                MS_VideoDetailsActivity.this.demoFlag = detail.getString("isvideofordemo");
                                MS_VideoDetailsActivity.this.youtubeVideoId = detail.getString("youtubevideoid");
                                this.recommendationsData = detail.getString("recommendations");
                                String title = detail.getString("title");
                                MS_VideoDetailsActivity.this.shareTitle = title;
                                this.titleText = title;
                                this.dateText = detail.getString("date");
                                MS_VideoDetailsActivity.this.shareYoutubeId = detail.getString("shareyoutubevideoid");
                            }
                        } else {
                            result = Integer.valueOf(99);
                        }
                    } else {
                        result = Integer.valueOf(99);
                    }
                } else {
                    result = Integer.valueOf(99);
                }
            } catch (Exception e) {
                result = Integer.valueOf(99);
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return doInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object integer) {
            onPostExecute((Integer) integer);
        }

        /**
         * Runs on the main thread. The task reference is cleared first, then everything runs
         * inside one try, so any exception sends the screen to showErrorView. Example: a result of
         * 99 leaves dateText empty, the date parse throws, and the catch shows the error view.
         */
        protected void onPostExecute(Integer result) {
            MS_VideoDetailsActivity.this.videoDetailsTask = null;
            try {
                StringBuilder sb;
                MS_VideoDetailsActivity.this.titleView.setText(titleText);
                // For non-subscribers the demo label shows when demoFlag is "0" and hides
                // otherwise; subscribers never see it.
                if (AppUtils.isUserSubscribed(MS_VideoDetailsActivity.this) == 0) {
                    if (MS_VideoDetailsActivity.this.demoFlag.equals("0")) {
                        MS_VideoDetailsActivity.this.findViewById(R.id.tv_title_demo).setVisibility(View.VISIBLE);
                    } else {
                        MS_VideoDetailsActivity.this.findViewById(R.id.tv_title_demo).setVisibility(View.GONE);
                        // onResume chose the preview streams before demoFlag was known; a demo
                        // video that is playing restarts on its full stream of the same quality.
                        if (MS_VideoDetailsActivity.this.demoFlag.equals("1") && MS_VideoDetailsActivity.this.player != null) {
                            MS_VideoDetailsActivity.this.releasePlayer();
                            // The array lists the full stream URLs in the order of qualityLabels,
                            // so qualityIndex 2 restarts on msLowMediumQualityUrl; releasePlayer
                            // first saves the position the new player seeks back to.
                            MS_VideoDetailsActivity.this.playVideo(new String[]{AppUtils.msHighQualityUrl, AppUtils.msMediumQualityUrl, AppUtils.msLowMediumQualityUrl, AppUtils.msLowQualityUrl}[MS_VideoDetailsActivity.this.qualityIndex]);
                        }
                    }
                } else {
                    MS_VideoDetailsActivity.this.findViewById(R.id.tv_title_demo).setVisibility(View.GONE);
                }
                // Turns the server's yyyy-MM-dd HH:mm:ss text into day, short month name and
                // four-digit year, followed by " :".
                Date date = MS_VideoDetailsActivity.this.dateFormat.parse(dateText);
                sb = new StringBuilder();
                sb.append(DateFormat.format("dd", date));
                sb.append(" ");
                sb.append(DateFormat.format("MMM", date));
                sb.append(" ");
                sb.append(DateFormat.format("yyyy", date));
                MS_VideoDetailsActivity.this.dateView.setText(sb.toString() + " :");
                // Share controls appear only after a successful load; before that initViews keeps
                // them invisible.
                if (result.intValue() == 1 || result.intValue() == 2) {
                    MS_VideoDetailsActivity.this.shareButton.setVisibility(View.VISIBLE);
                    MS_VideoDetailsActivity.this.shareLabel.setVisibility(View.VISIBLE);
                    if (AppUtils.isUserSubscribed(MS_VideoDetailsActivity.this) == 1) {
                        MS_VideoDetailsActivity.this.findViewById(R.id.subscribe).setVisibility(View.GONE);
                    } else {
                        MS_VideoDetailsActivity.this.findViewById(R.id.subscribe).setVisibility(View.VISIBLE);
                        // Non-subscribers see the subscribe panel, and 500 ms later
                        // updateSubscribeButton styles it and tints its icons.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MS_VideoDetailsActivity.this.updateSubscribeButton(MS_VideoDetailsActivity.this.subscribeButton, MS_VideoDetailsActivity.this.subscribeIcon, MS_VideoDetailsActivity.this.message1Layout, MS_VideoDetailsActivity.this.message2Layout, MS_VideoDetailsActivity.this.message3Layout, MS_VideoDetailsActivity.this.message1Icon, MS_VideoDetailsActivity.this.message2Icon, MS_VideoDetailsActivity.this.message3Icon);
                            }
                        }, 500);
                    }
                }
                // The click origin and search value are reset after one request, so later details
                // requests do not resend them.
                AppUtils.msVideoClickedFrom = 0;
                AppUtils.msSearchValue = "";
                // The heart is tinted pink for a favourite (1) and grey otherwise (2); until this
                // point the favourite controls stay invisible.
                if (result.intValue() == 1) {
                    MS_VideoDetailsActivity.this.favoriteButton.setColorFilter(ContextCompat.getColor(MS_VideoDetailsActivity.this.getApplication(), R.color.pink_400), PorterDuff.Mode.SRC_IN);
                    MS_VideoDetailsActivity.this.favoriteButton.setVisibility(View.VISIBLE);
                    MS_VideoDetailsActivity.this.favoriteLabel.setVisibility(View.VISIBLE);
                    MS_VideoDetailsActivity.this.isFavorite = true;
                } else if (result.intValue() == 2) {
                    MS_VideoDetailsActivity.this.favoriteButton.setColorFilter(ContextCompat.getColor(MS_VideoDetailsActivity.this.getApplication(), R.color.grey_40), PorterDuff.Mode.SRC_IN);
                    MS_VideoDetailsActivity.this.favoriteButton.setVisibility(View.VISIBLE);
                    MS_VideoDetailsActivity.this.favoriteLabel.setVisibility(View.VISIBLE);
                    MS_VideoDetailsActivity.this.isFavorite = false;
                }
                if (result.intValue() == 1 || result.intValue() == 2) {
                    // Each recommendation takes 21 '#'-separated fields
                    String[] split = recommendationsData.split("#", -1);
                    int offset = 0;
                    // Each record is 21 fields, and split.length / 21 truncates, so a trailing
                    // partial record is dropped: 45 fields give 2 records and the last 3 fields
                    // are ignored. The limit -1 keeps trailing empty fields, so a last record that
                    // ends in empty fields is still whole. An empty recommendationsData splits to
                    // one empty field and yields no records.
                    for (int i = 0; i <= (split.length / 21) - 1; i++) {
                        // Within a record, field 12 is the date and field 11 must be a whole
                        // number; fields 2 and 7 are not passed to VideoItem2. An unparsable date
                        // or non-numeric field 11 throws and sends the whole result to
                        // showErrorView.
                        Date videoDate = MS_VideoDetailsActivity.this.dateFormat.parse(split[offset + 12]);
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(DateFormat.format("dd", videoDate));
                        sb2.append(" ");
                        sb2.append(DateFormat.format("MMM", videoDate));
                        sb2.append(" ");
                        sb2.append(DateFormat.format("yyyy", videoDate));
                        String formattedDate = sb2.toString();
                        VideoItem2 videoItem = new VideoItem2(split[offset + 0], split[offset + 6], split[offset + 1], split[offset + 3], split[offset + 4], split[offset + 5], split[offset + 8], split[offset + 9], split[offset + 10], Integer.parseInt(split[offset + 11]), formattedDate, split[offset + 13], split[offset + 14], split[offset + 15], split[offset + 16], split[offset + 17], split[offset + 18], split[offset + 19], split[offset + 20]);
                        MS_VideoDetailsActivity.this.videoList.add(videoItem);
                        // offset always equals i * 21, the start of record i: record 0 uses fields
                        // 0 to 20, record 1 fields 21 to 41.
                        offset += 21;
                    }
                    MS_VideoDetailsActivity.this.recyclerView.invalidateItemDecorations();
                    // The adapter receives the list only after every record parsed;
                    // invalidateItemDecorations makes the dividers lay out again for the new rows.
                    MS_VideoDetailsActivity.this.videoAdapter.setItems(MS_VideoDetailsActivity.this.videoList);
                    // A positive notification video id goes back to 0 once the details have
                    // loaded.
                    if (AppUtils.notificationVideoId > 0) {
                        AppUtils.notificationVideoId = 0;
                    }
                } else {
                    MS_VideoDetailsActivity.this.showErrorView();
                }
            } catch (Exception e) {
                MS_VideoDetailsActivity.this.showErrorView();
            }
        }

        @Override
        protected void onCancelled() {
            MS_VideoDetailsActivity.this.videoDetailsTask = null;
        }
    }

    /**
     * Flips the favourite state on the server: Favourite 1 asks to add, 2 to remove, chosen from
     * isFavorite at the time the request is built.
     */
    public class FavoriteTask extends AsyncTask {
        /**
         * Taken from the last entry of the details array; shown in the limit toast when the server
         * answers 2.
         */
        String favLimit = "0";

        FavoriteTask() {
        }

        /**
         * Unlike VideoDetailsTask, a success code other than 1 or 2 is returned unchanged;
         * onPostExecute treats anything other than 1 and 2 as an error.
         */
        protected Integer doInBackground(Void... voids) {
            Integer result = Integer.valueOf(99);
            List arrayList = new ArrayList();
            arrayList.add(new BasicNameValuePair("UniqueID", String.valueOf(MS_VideoDetailsActivity.this.uniqueId)));
            arrayList.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            arrayList.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            arrayList.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(MS_VideoDetailsActivity.this.firebaseToken)));
            arrayList.add(new BasicNameValuePair("VideoID", String.valueOf(AppUtils.msVideoId)));
            if (MS_VideoDetailsActivity.this.isFavorite) {
                arrayList.add(new BasicNameValuePair("Favourite", "2"));
            } else {
                arrayList.add(new BasicNameValuePair("Favourite", "1"));
            }
            try {
                JSONObject response = MS_VideoDetailsActivity.this.apiClient.request(AppUtils.subjectVideoFavouriteUrl, "POST", arrayList);
                if (response != null) {
                    result = Integer.valueOf(response.getInt("success"));
                    if (result.intValue() == 1 || result.intValue() == 2) {
                        JSONArray details = response.getJSONArray("details");
                        if (details.length() > 0) {
                            for (int i = 0; i < details.length(); i++) {
                                this.favLimit = details.getJSONObject(i).getString("favLimit");
                            }
                        }
                    }
                } else {
                    result = Integer.valueOf(99);
                }
            } catch (Exception e) {
                result = Integer.valueOf(99);
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return doInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object integer) {
            onPostExecute((Integer) integer);
        }

        /**
         * Success 1 flips isFavorite and the heart colour and shows the added or removed toast; 2
         * shows the limit toast with favLimit; any other code shows the error toast.
         * favoriteInProgress is cleared last so the next tap can start a new request.
         */
        protected void onPostExecute(Integer result) {
            MS_VideoDetailsActivity.this.hideProgress(1);
            if (result.intValue() == 1) {
                if (MS_VideoDetailsActivity.this.isFavorite) {
                    MS_VideoDetailsActivity.this.favoriteButton.setColorFilter(ContextCompat.getColor(MS_VideoDetailsActivity.this.getApplication(), R.color.grey_40), PorterDuff.Mode.SRC_IN);
                    MS_VideoDetailsActivity.this.isFavorite = false;
                    MS_VideoDetailsActivity.this.showFavoriteToast(2, "0");
                } else {
                    MS_VideoDetailsActivity.this.favoriteButton.setColorFilter(ContextCompat.getColor(MS_VideoDetailsActivity.this.getApplication(), R.color.pink_400), PorterDuff.Mode.SRC_IN);
                    MS_VideoDetailsActivity.this.isFavorite = true;
                    MS_VideoDetailsActivity.this.showFavoriteToast(1, "0");
                }
            } else if (result.intValue() == 2) {
                MS_VideoDetailsActivity.this.showFavoriteToast(4, favLimit);
            } else {
                MS_VideoDetailsActivity.this.showFavoriteToast(3, "0");
            }
            MS_VideoDetailsActivity.this.favoriteInProgress = false;
            MS_VideoDetailsActivity.this.favoriteTask = null;
        }

        @Override
        protected void onCancelled() {
            MS_VideoDetailsActivity.this.favoriteTask = null;
        }
    }

    /**
     * Reports a subscribe tap to the server with SubscribeClickFrom 2; the result stays 99 unless
     * success is 1, and onPostExecute does nothing with it.
     */
    public class SubscribeTask extends AsyncTask {
        SubscribeTask() {
        }

        protected Integer doInBackground(Void... voids) {
            Integer result = Integer.valueOf(99);
            List arrayList = new ArrayList();
            MS_VideoDetailsActivity.this.firebaseToken = AppUtils.getFcmToken(MS_VideoDetailsActivity.this);
            arrayList.add(new BasicNameValuePair("UniqueID", String.valueOf(MS_VideoDetailsActivity.this.uniqueId)));
            arrayList.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            arrayList.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            arrayList.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(MS_VideoDetailsActivity.this.firebaseToken)));
            arrayList.add(new BasicNameValuePair("SubscribeClickFrom", "2"));
            try {
                JSONObject response = MS_VideoDetailsActivity.this.apiClient.request(AppUtils.subscribeClickUrl, "POST", arrayList);
                if (response == null) {
                    result = Integer.valueOf(99);
                } else if (response.getInt("success") == 1) {
                    result = Integer.valueOf(1);
                }
            } catch (Exception e) {
                result = Integer.valueOf(99);
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return doInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object integer) {
            onPostExecute((Integer) integer);
        }

        protected void onPostExecute(Integer result) {
        }

        @Override
        protected void onCancelled() {
            MS_VideoDetailsActivity.this.videoDetailsTask = null;
        }
    }

    /**
     * Registered from initViews; the matching unregisterNetworkReceiver runs in onDestroy.
     */
    private void registerNetworkReceiver() {
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Types 1 and 2 (added, removed) give a short green toast with a tick; 3 (error), 4 (limit
     * reached, with limit in the text) and 5 (subscribe needed) give a long red toast with a
     * cross. Any other type shows the inflated layout with none of these settings applied.
     */
    private void showFavoriteToast(int type, String limit) {
        Toast toast = new Toast(this);
        View view = getLayoutInflater().inflate(R.layout.toast_icon_text, null);
        if (type == 1 || type == 2) {
            toast.setDuration(Toast.LENGTH_SHORT);
        } else if (type == 3 || type == 4 || type == 5) {
            toast.setDuration(Toast.LENGTH_LONG);
        }
        if (type == 1) {
            ((TextView) view.findViewById(R.id.message)).setText(R.string.favorite_added);
        } else if (type == 2) {
            ((TextView) view.findViewById(R.id.message)).setText(R.string.favorite_removed);
        } else if (type == 3) {
            ((TextView) view.findViewById(R.id.message)).setText(R.string.favorite_error);
        } else if (type == 4) {
            ((TextView) view.findViewById(R.id.message)).setText(getString(R.string.favorite_limit_reached, limit));
        } else if (type == 5) {
            ((TextView) view.findViewById(R.id.message)).setText(R.string.favorite_subscribe);
        }
        if (type == 1 || type == 2) {
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_done);
            ((CardView) view.findViewById(R.id.parent_view)).setCardBackgroundColor(getResources().getColor(R.color.green_500));
        } else if (type == 3 || type == 4 || type == 5) {
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_close);
            ((CardView) view.findViewById(R.id.parent_view)).setCardBackgroundColor(getResources().getColor(R.color.red_600));
        }
        toast.setView(view);
        toast.show();
    }

    /**
     * Opens the show-all list for subject after 800 ms; CLEAR_TOP brings back an existing instance
     * of that activity in the task instead of stacking a new one above it.
     */
    public static void startShowAllVideos(final Activity activity, final String subject) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MS_ShowAllVideosActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Subject", subject);
                activity.startActivity(intent);
            }
        }, 800);
    }

    /**
     * Values reach the new activity through static AppUtils fields, not intent extras. They are
     * assigned inside the delayed runnable, so readers see the old values until 100 ms later, just
     * before the launch.
     */
    public static void startVideoDetails(final Activity activity, final String videoId, final String title, final String highQualityUrl, final String mediumQualityUrl, final String lowMediumQualityUrl, final String lowQualityUrl, final String previewHighQualityUrl, final String previewMediumQualityUrl, final String previewLowMediumQualityUrl, final String previewLowQualityUrl) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MS_VideoDetailsActivity.class);
                // CLEAR_TOP lets the recommendation list reopen this same activity class with new
                // video values.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppUtils.msVideoId = videoId;
                AppUtils.msVideoTitle = title;
                AppUtils.msHighQualityUrl = highQualityUrl;
                AppUtils.msMediumQualityUrl = mediumQualityUrl;
                AppUtils.msLowMediumQualityUrl = lowMediumQualityUrl;
                AppUtils.msLowQualityUrl = lowQualityUrl;
                AppUtils.msPreviewHighQualityUrl = previewHighQualityUrl;
                AppUtils.msPreviewMediumQualityUrl = previewMediumQualityUrl;
                AppUtils.msPreviewLowMediumQualityUrl = previewLowMediumQualityUrl;
                AppUtils.msPreviewLowQualityUrl = previewLowQualityUrl;
                activity.startActivity(intent);
            }
        }, 100);
    }

    /**
     * Subscribers get a green already-subscribed button with a thumbs-up icon; others get a red
     * subscribe button and icon. The same colour tints the three message icons.
     */
    private void updateSubscribeButton(AppCompatButton button, ImageView icon, LinearLayout messageLayout1, LinearLayout messageLayout2, LinearLayout messageLayout3, AppCompatImageView messageIcon1, AppCompatImageView messageIcon2, AppCompatImageView messageIcon3) {
        int colorRes;
        int iconRes;
        if (AppUtils.isUserSubscribed(this) == 1) {
            button.setText(R.string.already_subscribed);
            button.setBackgroundResource(R.drawable.btn_rounded_green_400);
            colorRes = R.color.green_500;
            icon.setColorFilter(ContextCompat.getColor(this, R.color.green_500), PorterDuff.Mode.MULTIPLY);
            iconRes = R.drawable.ic_thumbs_up;
        } else {
            button.setText(R.string.subscribe);
            button.setBackgroundResource(R.drawable.btn_rounded_red_400);
            colorRes = R.color.red_400;
            icon.setColorFilter(ContextCompat.getColor(this, R.color.red_400), PorterDuff.Mode.MULTIPLY);
            iconRes = R.drawable.ic_subscribe;
        }
        icon.setImageResource(iconRes);
        messageIcon1.setColorFilter(ContextCompat.getColor(this, colorRes), PorterDuff.Mode.MULTIPLY);
        messageIcon2.setColorFilter(ContextCompat.getColor(this, colorRes), PorterDuff.Mode.MULTIPLY);
        messageIcon3.setColorFilter(ContextCompat.getColor(this, colorRes), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
    }

    /**
     * The one builder is reused; each call sets the items again with the current qualityIndex
     * checked. On a pick the old player is released, saving its position so the new stream starts
     * where the old one stopped, and the new quality is stored through handleVideoQuality with
     * mode 2; the value initViews gets back with mode 1 becomes qualityType.
     */
    private void showQualityDialog(final View anchor) {
        this.qualityDialogBuilder.setSingleChoiceItems(this.qualityLabels, this.qualityIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MS_VideoDetailsActivity.this.showProgress(1);
                MS_VideoDetailsActivity.this.progressLayout.setVisibility(View.VISIBLE);
                ((EditText) anchor).setText(MS_VideoDetailsActivity.this.qualityLabels[which]);
                MS_VideoDetailsActivity.this.releasePlayer();
                MS_VideoDetailsActivity.this.qualityType = MS_VideoDetailsActivity.this.qualityValues[which];
                MS_VideoDetailsActivity.this.qualityIndex = which;
                MS_VideoDetailsActivity.this.localStore.handleVideoQuality(MS_VideoDetailsActivity.this.qualityType, 2);
                // Subscribers and demo videos use the first set of stream URLs
                String url = "";
                if (AppUtils.isUserSubscribed(MS_VideoDetailsActivity.this) == 1) {
                    if (MS_VideoDetailsActivity.this.qualityIndex != 0) {
                        if (MS_VideoDetailsActivity.this.qualityIndex == 1) {
                            url = AppUtils.msMediumQualityUrl;
                        } else if (MS_VideoDetailsActivity.this.qualityIndex == 2) {
                            url = AppUtils.msLowMediumQualityUrl;
                        } else if (MS_VideoDetailsActivity.this.qualityIndex == 3) {
                            url = AppUtils.msLowQualityUrl;
                        }
                    } else {
                        url = AppUtils.msHighQualityUrl;
                    }
                } else if (Integer.parseInt(MS_VideoDetailsActivity.this.demoFlag) != 1) {
                    if (MS_VideoDetailsActivity.this.qualityIndex == 0) {
                        url = AppUtils.msPreviewHighQualityUrl;
                    } else if (MS_VideoDetailsActivity.this.qualityIndex == 1) {
                        url = AppUtils.msPreviewMediumQualityUrl;
                    } else if (MS_VideoDetailsActivity.this.qualityIndex == 2) {
                        url = AppUtils.msPreviewLowMediumQualityUrl;
                    } else if (MS_VideoDetailsActivity.this.qualityIndex == 3) {
                        url = AppUtils.msPreviewLowQualityUrl;
                    }
                } else if (MS_VideoDetailsActivity.this.qualityIndex != 0) {
                    if (MS_VideoDetailsActivity.this.qualityIndex == 1) {
                        url = AppUtils.msMediumQualityUrl;
                    } else if (MS_VideoDetailsActivity.this.qualityIndex == 2) {
                        url = AppUtils.msLowMediumQualityUrl;
                    } else if (MS_VideoDetailsActivity.this.qualityIndex == 3) {
                        url = AppUtils.msLowQualityUrl;
                    }
                } else {
                    url = AppUtils.msHighQualityUrl;
                }
                // An empty URL starts no player; the progress dialog is still hidden by the 3 s
                // timer below.
                if (!url.equals("")) {
                    MS_VideoDetailsActivity.this.playVideo(url);
                }
                dialogInterface.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MS_VideoDetailsActivity.this.hideProgress(1);
                    }
                }, 3000);
            }
        });
        this.qualityDialogBuilder.show();
    }

    /**
     * Each call replaces the fullscreen dialog, rebinds the fullscreen button and creates a new
     * player. Any exception is swallowed and playback simply does not start.
     */
    private void playVideo(String url) {
        try {
            if (this.playerView != null) {
                createFullscreenDialog();
                setupFullscreenButton();
                // Progressive stream over HTTP with 8000 ms connect and read timeouts, redirects
                // allowed across http and https, and a user agent built from the package name.
                this.mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this, null, new DefaultHttpDataSourceFactory(Util.getUserAgent(this, getApplicationInfo().packageName), null, 8000, 8000, true)), new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
                this.player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory())).setBandwidthMeter(new DefaultBandwidthMeter()).setLoadControl(new DefaultLoadControl()).build();
                this.playerView.setPlayer(this.player);
                // The seek happens before setMediaSource, and resetPosition is false when a
                // position was saved, so the new source keeps that position instead of starting at
                // 0.
                boolean haveResumePosition = this.resumeWindowIndex != -1;
                if (haveResumePosition) {
                    this.player.seekTo(this.resumeWindowIndex, this.resumePositionMs);
                }
                this.player.setMediaSource(this.mediaSource, !haveResumePosition);
                this.player.prepare();
                // After playback has ended the play flag is not applied, so the new player stays
                // at its default of not playing.
                if (this.playbackEndedFlag == 0) {
                    this.player.setPlayWhenReady(this.playWhenReady);
                }
                // Each new player gets its own PlayerListener; releasePlayer drops the old player
                // together with its listener.
                this.player.addListener(new PlayerListener());
                // Back in fullscreen after a rebuild, the view moves into the fresh dialog that
                // createFullscreenDialog just made.
                if (this.isFullscreen) {
                    ((ViewGroup) this.playerView.getParent()).removeView(this.playerView);
                    this.fullscreenDialog.addContentView(this.playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    this.fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fullscreen_skrink));
                    this.fullscreenDialog.show();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * which 1 selects progressDialog, used for user actions; any other value selects
     * loadingDialog, used for the initial load. Nothing shows once the activity is finishing, and
     * exceptions from show are ignored.
     */
    private void showProgress(int which) {
        try {
            if (!isFinishing()) {
                if (which == 1) {
                    this.progressDialog.show();
                } else {
                    this.loadingDialog.show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors showProgress; a dialog that is null or not showing is left alone.
     */
    private void hideProgress(int which) {
        try {
            if (which == 1) {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            } else if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint({"ResourceAsColor"})
    private void initViews() {
        this.localStore = new VideoDatabaseHelper(this);

        this.noItemView = findViewById(R.id.lyt_no_item);
        this.noInternetView = findViewById(R.id.lyt_no_item_internet_icon);
        this.noServerView = this.findViewById(R.id.lyt_no_item_server_icon);
        this.progressBar = this.findViewById(R.id.progress_bar);
        this.noServerProgressBar = this.findViewById(R.id.progress_bar_no_server);
        this.connectivityReceiver = new NetworkReceiver();
        this.registerNetworkReceiver();

        this.subscribeIcon = this.findViewById(R.id.iv_subscribe);
        this.subscribeButton = this.findViewById(R.id.tv_subscribe);
        this.message1Layout = this.findViewById(R.id.ll_message_1);
        this.message2Layout = this.findViewById(R.id.ll_message_2);
        this.message3Layout = this.findViewById(R.id.ll_message_3);
        this.message1Icon = this.findViewById(R.id.aciv_message_1);
        this.message2Icon = this.findViewById(R.id.aciv_message_2);
        this.message3Icon = this.findViewById(R.id.aciv_message_3);
        this.titleView = this.findViewById(R.id.tv_title);
        this.dateView = this.findViewById(R.id.tv_date);
        // Mode 1 with an empty string returns the stored quality; a value not found in
        // qualityValues leaves qualityIndex at 0, which is High.
        this.qualityType = this.localStore.handleVideoQuality("", 1);

        try {
            this.uniqueId = AppUtils.getOrCreateDeviceId(this);
        } catch (Exception e) {
        }

        String token = AppUtils.getFcmToken(this);

        this.firebaseToken = token;

        this.playerView = this.findViewById(R.id.video);

        this.progressDialog = new ProgressDialog(this);

        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        this.progressDialog.setIndeterminate(true);

        this.progressDialog.setMessage(getString(R.string.WaitMessge));

        this.progressDialog.setCanceledOnTouchOutside(false);

        this.progressDialog.setCancelable(false);

        this.loadingDialog = new ProgressDialog(this);

        this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        this.loadingDialog.setIndeterminate(true);

        this.loadingDialog.setMessage(getString(R.string.WaitMessge));

        this.loadingDialog.setCanceledOnTouchOutside(false);

        this.loadingDialog.setCancelable(false);

        findViewById(R.id.mrl_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribeBtnClicked(view);
            }
        });

        this.noConnectionLayout = this.findViewById(R.id.lyt_no_connection);

        // Retry: the spinner shows, and after 2 s the activity finishes and starts again with the
        // same intent; the video values live in static AppUtils fields, so the new instance loads
        // the same video.
        this.noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS_VideoDetailsActivity.this.progressBar.setVisibility(View.VISIBLE);
                MS_VideoDetailsActivity.this.noConnectionLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MS_VideoDetailsActivity.this.finish();
                            MS_VideoDetailsActivity.this.startActivity(MS_VideoDetailsActivity.this.getIntent());
                        } catch (Exception e) {
                        }
                    }
                }, 2000L);
            }
        });
        this.noServerLayout = this.findViewById(R.id.lyt_no_server);

        // Same retry as the no-connection layout, for the server error view and its own spinner.
        this.noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS_VideoDetailsActivity.this.noServerProgressBar.setVisibility(View.VISIBLE);
                MS_VideoDetailsActivity.this.noServerLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MS_VideoDetailsActivity.this.finish();
                            MS_VideoDetailsActivity.this.startActivity(MS_VideoDetailsActivity.this.getIntent());
                        } catch (Exception ignored) {}
                    }
                }, 2000L);
            }
        });
        this.setupRecyclerView();
        this.qualityEditText = this.findViewById(R.id.et_quality);
        // Example: a stored quality of "960" matches index 2, so the field reads "Video Quality -
        // Low Medium" and onResume chooses a low-medium URL.
        this.qualityLabels = new String[]{"Video Quality - High", "Video Quality - Medium", "Video Quality - Low Medium", "Video Quality - Low"};
        this.qualityValues = new String[]{"1920", "1280", "960", "640"};
        this.qualityDialogBuilder = new AlertDialog.Builder(this);
        this.qualityDialogBuilder.setTitle("Set Quality");
        for (int i = 0; i < this.qualityValues.length; ++i) {
            if (this.qualityType.equals(this.qualityValues[i])) {
                this.qualityIndex = i;
            }
        }
        this.qualityEditText.setText(this.qualityLabels[this.qualityIndex]);
        this.qualityEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS_VideoDetailsActivity.this.showQualityDialog(view);
            }
        });
        this.noItemView.setVisibility(View.GONE);
        this.noInternetView.setVisibility(View.GONE);
        this.noServerView.setVisibility(View.GONE);
        this.prefs = this.getSharedPreferences("AumBrianoPlayer", MODE_PRIVATE);
        // With the defaults, resumeWindowIndex is 0, not -1, so playVideo seeks to window 0 at 0
        // ms.
        this.resumeWindowIndex = this.prefs.getInt("resumeWindow", 0);
        this.resumePositionMs = this.prefs.getLong("resumePosition", 0);
        this.isFullscreen = this.prefs.getBoolean("playerFullscreen", false);
        this.progressLayout = this.findViewById(R.id.lyt_progress);
        this.progressLayout.setAlpha(1.0F);
        this.progressLayout.setVisibility(View.VISIBLE);
        this.favoriteButton = this.findViewById(R.id.favorite_btn);
        this.shareButton = this.findViewById(R.id.share_btn_click);
        // Favourite and share controls stay invisible until VideoDetailsTask succeeds and shows
        // them.
        this.favoriteButton.setVisibility(View.INVISIBLE);
        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS_VideoDetailsActivity.this.toggleFavorite();
            }
        });
        this.favoriteLabel = this.findViewById(R.id.tv_favorite_btn);
        this.shareLabel = this.findViewById(R.id.tv_share_btn);
        this.favoriteLabel.setVisibility(View.INVISIBLE);
        this.favoriteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS_VideoDetailsActivity.this.toggleFavorite();
            }
        });
        this.favoriteButton.setVisibility(View.INVISIBLE);
        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS_VideoDetailsActivity.this.toggleFavorite();
            }
        });
        this.shareButton.setVisibility(View.INVISIBLE);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS_VideoDetailsActivity.this.shareVideo();
            }
        });
        this.shareLabel.setVisibility(View.INVISIBLE);
        this.shareLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS_VideoDetailsActivity.this.shareVideo();
            }
        });
        // The loading dialog stays up until the first STATE_READY, showErrorView or the give-up
        // timer hides it.
        this.showProgress(2);
        this.timeoutHandler = new Handler();
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The give-up path hides the loading dialog, shows a toast near the bottom, and
                // finishes 1 s later.
                MS_VideoDetailsActivity.this.hideProgress(2);
                Toast toast = Toast.makeText(MS_VideoDetailsActivity.this, "Please Try Again!!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 20);
                toast.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MS_VideoDetailsActivity.this.finish();
                    }
                }, 1000L);
            }
        };
        // Unless playback reaches state 3, showErrorView or onDestroy cancels it, the activity
        // shows a toast at 25 s and finishes 1 s later, 26 s after initViews.
        this.timeoutHandler.postDelayed(this.timeoutRunnable, 25000);
        this.videoDetailsTask = new VideoDetailsTask();
        // onPostExecute needs the views bound above; the request itself runs off the main thread.
        this.videoDetailsTask.execute(new Void[1]);
    }

    /**
     * The shared text is the title, a space, DisplayUtils.youtubeWatchUrl and shareYoutubeId, with no separator
     * between the last two. The share button stays hidden until the details load.
     */
    private void shareVideo() {
        showProgress(1);
        // The progress dialog shows for 500 ms before the share chooser opens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MS_VideoDetailsActivity.this.hideProgress(1);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, MS_VideoDetailsActivity.this.shareTitle + " " + DisplayUtils.youtubeWatchUrl + MS_VideoDetailsActivity.this.shareYoutubeId);
                // The chooser opens with an empty title.
                MS_VideoDetailsActivity.this.startActivity(Intent.createChooser(intent, ""));
            }
        }, 500);
    }

    /**
     * Taps on items with an empty videoId are ignored. Otherwise msVideoClickedFrom 7 is recorded for the
     * next details request and this activity finishes after handing off.
     */
    private void setupRecyclerView() {
        try {
            this.recyclerView = this.findViewById(R.id.rv_video);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            // The adapter holds the same videoList that VideoDetailsTask fills; its progress
            // listener does nothing.
            this.videoAdapter = new MsVideoListAdapter(this, this.videoList, new ProgressListener() {
                @Override
                public void onProgress(int i) {
                }
            }, 1);
            this.recyclerView.setAdapter(this.videoAdapter);
            this.recyclerView.setVisibility(View.VISIBLE);
            this.videoAdapter.setClickListener(new MsVideoListAdapter.MsVideoClickListener() {
                @Override
                public void onItemClick(View view, final VideoItem2 videoItem, int i) {
                    if (!videoItem.videoId.equals("")) {
                        MS_VideoDetailsActivity.this.showProgress(1);
                        // After 500 ms the click origin 7 is set, startVideoDetails posts its own
                        // 100 ms launch, and this instance finishes; the new instance then reads
                        // the clicked item's values from AppUtils.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                AppUtils.msVideoClickedFrom = 7;
                                MS_VideoDetailsActivity.startVideoDetails(MS_VideoDetailsActivity.this, videoItem.videoId, videoItem.title, videoItem.highQualityUrl, videoItem.mediumQualityUrl, videoItem.lowMediumQualityUrl, videoItem.lowQualityUrl, videoItem.previewHighQualityUrl, videoItem.previewMediumQualityUrl, videoItem.previewLowMediumQualityUrl, videoItem.previewLowQualityUrl);
                                MS_VideoDetailsActivity.this.finish();
                            }
                        }, 500);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels the give-up timer and both dialogs, then hides the details, quality, subscribe and
     * recommendation sections. Without a network the no-internet view shows; with one, the
     * no-server view shows.
     */
    private void showErrorView() {
        this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        this.hideProgress(2);
        this.hideProgress(1);
        if (!NetworkUtils.isNetworkAvailable((Context) this)) {
            this.noInternetView = this.findViewById(R.id.lyt_no_item_internet_icon);
            this.contentVisible = false;
            this.recyclerView.setVisibility(View.GONE);
            this.findViewById(R.id.ll_videoDetails).setVisibility(View.GONE);
            this.findViewById(R.id.ll_quality).setVisibility(View.GONE);
            this.findViewById(R.id.subscribe).setVisibility(View.GONE);
            this.findViewById(R.id.ll_recommendations).setVisibility(View.GONE);
            this.noInternetView.setVisibility(View.VISIBLE);
        } else {
            this.noServerView = this.findViewById(R.id.lyt_no_item_server_icon);
            this.contentVisible = false;
            this.recyclerView.setVisibility(View.GONE);
            this.findViewById(R.id.ll_videoDetails).setVisibility(View.GONE);
            this.findViewById(R.id.ll_quality).setVisibility(View.GONE);
            this.findViewById(R.id.subscribe).setVisibility(View.GONE);
            this.findViewById(R.id.ll_recommendations).setVisibility(View.GONE);
            this.noServerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called at the start of each playVideo, so every player gets a fresh dialog.
     */
    private void createFullscreenDialog() {
        // The dialog being replaced is closed, so it does not stay over the screen empty.
        if (this.fullscreenDialog != null) {
            this.fullscreenDialog.dismiss();
        }
        this.fullscreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                // Back while in fullscreen first moves the player view back into the page; super
                // then handles the back press for the dialog.
                if (isFullscreen) {
                    exitFullscreen();
                }
                super.onBackPressed();
            }
        };
    }

    /**
     * The view must leave its current parent before it is added to the dialog, because a view can
     * have only one parent. Fill mode, the shrink icon and landscape orientation go with
     * fullscreen.
     */
    private void enterFullscreen() {
        ((ViewGroup) this.playerView.getParent()).removeView(this.playerView);
        this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        this.fullscreenDialog.addContentView(this.playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fullscreen_skrink));
        this.isFullscreen = true;
        this.fullscreenDialog.show();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Reverses enterFullscreen: portrait, fixed-width resize, the view back in main_media_frame,
     * the expand icon, and focus returned to the player view.
     */
    private void exitFullscreen() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);

        ((ViewGroup) this.playerView.getParent()).removeView(this.playerView);

        ((FrameLayout) this.findViewById(R.id.main_media_frame)).addView(this.playerView);

        this.isFullscreen = false;

        this.fullscreenDialog.dismiss();

        this.fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fullscreen_expand));

        this.playerView.setFocusableInTouchMode(true);

        this.playerView.requestFocus();
    }

    /**
     * Looks up the controller inside the player view and binds its fullscreen button and icon; the
     * button toggles between enterFullscreen and exitFullscreen on isFullscreen.
     */
    private void setupFullscreenButton() {
        if (this.playerView != null) {
            com.google.android.exoplayer2.ui.PlayerControlView controller = (com.google.android.exoplayer2.ui.PlayerControlView) this.playerView.findViewById(R.id.exo_controller);
            this.fullscreenIcon = controller.findViewById(R.id.exo_fullscreen_icon);
            this.fullscreenButton = controller.findViewById(R.id.exo_fullscreen_button);
            this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MS_VideoDetailsActivity.this.isFullscreen) {
                        MS_VideoDetailsActivity.this.enterFullscreen();
                    } else {
                        MS_VideoDetailsActivity.this.exitFullscreen();
                    }
                }
            });
        }
    }

    /**
     * Only clears the play flag: the player stays prepared and keeps its position, so
     * resumePlayback or a play tap can continue from there.
     */
    private void pausePlayer() {
        try {
            if (this.player != null) {
                this.player.setPlayWhenReady(false);
                this.player.getPlaybackState();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Snapshots position, window and play flag before releasing, then nulls the player so a second
     * call does nothing. Example: released at 42000 ms in window 0, the next playVideo seeks to
     * window 0 at 42000 ms.
     */
    private void releasePlayer() {
        if (this.player != null) {
            this.resumePositionMs = this.player.getCurrentPosition();
            this.resumeWindowIndex = this.player.getCurrentWindowIndex();
            this.playWhenReady = this.player.getPlayWhenReady();
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Re-prepares the existing player with the stored media source and sets it playing; if the
     * player is null the call throws inside the try and nothing happens.
     */
    private void resumePlayback() {

        try {
            this.reconnectPending = 0;
            boolean haveResumePosition = this.resumeWindowIndex != -1;
            this.player.setMediaSource(this.mediaSource, !haveResumePosition);
            this.player.prepare();
            this.player.setPlayWhenReady(true);
            this.player.getPlaybackState();
        } catch (Exception e) {
        }

    }

    /**
     * IllegalArgumentException from an unregistered receiver is caught and printed.
     */
    protected void unregisterNetworkReceiver() {
        try {
            unregisterReceiver(this.connectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses playback, reports the tap through SubscribeTask, and 500 ms later hides the progress
     * dialog and passes the view to onPurchaseButtonClicked.
     */
    public void subscribeBtnClicked(final View v) {
        this.pausePlayer();
        showProgress(1);
        new SubscribeTask().execute(new Void[1]);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MS_VideoDetailsActivity.this.hideProgress(1);
                MS_VideoDetailsActivity.this.onPurchaseButtonClicked(v);
            }
        }, 500);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_ms_video_details;
    }

    /**
     * The delegate inflates the layout before initViews, since initViews finds every view by id;
     * the screen stays on while this activity is shown.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.appCompatDelegate = AppCompatDelegate.create(this, this);
        this.appCompatDelegate.onCreate(bundle);
        this.appCompatDelegate.setContentView(R.layout.activity_ms_video_details);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.initViews();
    }

    /**
     * Cancels the timer, closes both dialogs, releases the player and unregisters the receiver,
     * then clears the whole preferences file, so the next instance reads the defaults. The try
     * keeps any failure here from escaping onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
            this.hideProgress(1);
            this.hideProgress(2);
            this.releasePlayer();
            this.unregisterNetworkReceiver();
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Back releases the player and finishes; the key event still goes on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                this.releasePlayer();
                this.finish();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Pairs with onResume: the player is torn down on every pause and rebuilt on every resume
        // from the saved position.
        super.onPause();
        this.releasePlayer();
    }

    /**
     * Rebuilds the player from the current state. On first launch this runs before
     * VideoDetailsTask finishes, so demoFlag is still "0" and non-subscribers get the preview
     * URLs. Example: a subscriber at qualityIndex 0 gets msHighQualityUrl; a non-subscriber with
     * demoFlag "1" at index 3 gets msLowQualityUrl.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            this.progressLayout.setAlpha(1.0F);
            this.progressLayout.setVisibility(View.VISIBLE);
            if (this.initialState == 0) {
                this.playbackEndedFlag = 1;
            }
            // Subscribers and demo videos use the first set of stream URLs
            String url = "";
            if (AppUtils.isUserSubscribed(this) == 1) {
                if (this.qualityIndex != 0) {
                    if (this.qualityIndex == 1) {
                        url = AppUtils.msMediumQualityUrl;
                    } else if (this.qualityIndex == 2) {
                        url = AppUtils.msLowMediumQualityUrl;
                    } else if (this.qualityIndex == 3) {
                        url = AppUtils.msLowQualityUrl;
                    }
                } else {
                    url = AppUtils.msHighQualityUrl;
                }
            } else if (Integer.parseInt(this.demoFlag) != 1) {
                if (this.qualityIndex == 0) {
                    url = AppUtils.msPreviewHighQualityUrl;
                } else if (this.qualityIndex == 1) {
                    url = AppUtils.msPreviewMediumQualityUrl;
                } else if (this.qualityIndex == 2) {
                    url = AppUtils.msPreviewLowMediumQualityUrl;
                } else if (this.qualityIndex == 3) {
                    url = AppUtils.msPreviewLowQualityUrl;
                }
            } else if (this.qualityIndex != 0) {
                if (this.qualityIndex == 1) {
                    url = AppUtils.msMediumQualityUrl;
                } else if (this.qualityIndex == 2) {
                    url = AppUtils.msLowMediumQualityUrl;
                } else if (this.qualityIndex == 3) {
                    url = AppUtils.msLowQualityUrl;
                }
            } else {
                url = AppUtils.msHighQualityUrl;
            }
            if (!url.equals("")) {
                this.playVideo(url);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Non-subscribers get the subscribe toast (5), and subscribers who tap while a request is
     * running get the error toast (3). Otherwise the favourite request starts, and
     * favouritesChanged is set to 1.
     */
    public void toggleFavorite() {
        int toastType = 5;
        if (AppUtils.isUserSubscribed(this) == 1) {
            if (!this.favoriteInProgress) {
                this.showProgress(1);
                this.favoriteInProgress = true;
                AppUtils.favouritesChanged = 1;
                this.favoriteTask = new MS_VideoDetailsActivity.FavoriteTask();
                this.favoriteTask.execute(new Void[1]);
                return;
            }
            toastType = 3;
        }
        this.showFavoriteToast(toastType, "0");
    }
}
