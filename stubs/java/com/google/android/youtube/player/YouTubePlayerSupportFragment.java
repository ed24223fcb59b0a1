/*
 * Stand-in for the YouTube Android Player API (not served): the support-library player fragment.
 * Its view is a black placeholder showing the id of the loaded video; its player keeps the video
 * and the fullscreen state, which survive the fragment's recreation.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private static final String KEY_PLAYER_VIDEO_ID = "YouTubePlayerSupportFragment.videoId";
    private static final String KEY_PLAYER_FULLSCREEN = "YouTubePlayerSupportFragment.fullscreen";

    private final PlaceholderPlayer player = new PlaceholderPlayer();
    private YouTubePlayer.OnInitializedListener pendingListener;
    private boolean restored;
    private boolean viewCreated;

    /**
     * Hands the player to the listener: at once when the fragment's view exists, otherwise when
     * it is created. The key is not checked.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        pendingListener = listener;
        if (viewCreated) {
            deliverPlayer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PLAYER_VIDEO_ID)) {
            player.restore(savedInstanceState.getString(KEY_PLAYER_VIDEO_ID),
                    savedInstanceState.getBoolean(KEY_PLAYER_FULLSCREEN));
            restored = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.BLACK);
        TextView placeholder = new TextView(inflater.getContext());
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        frame.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player.setPlaceholder(placeholder);
        viewCreated = true;
        if (pendingListener != null) {
            deliverPlayer();
        }
        return frame;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        player.setPlaceholder(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (player.getVideoId() != null) {
            outState.putString(KEY_PLAYER_VIDEO_ID, player.getVideoId());
            outState.putBoolean(KEY_PLAYER_FULLSCREEN, player.isFullscreen());
        }
    }

    private void deliverPlayer() {
        YouTubePlayer.OnInitializedListener listener = pendingListener;
        pendingListener = null;
        boolean wasRestored = restored;
        restored = false;
        listener.onInitializationSuccess(this, player, wasRestored);
    }
}
