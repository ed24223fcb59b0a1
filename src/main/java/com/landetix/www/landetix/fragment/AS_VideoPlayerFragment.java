/*
 * Plays one YouTube video inside a details screen. The video id comes from saved state first, then
 * from the fragment arguments, or later from setVideoId, and each of these paths calls initialize.
 * onInitializationSuccess loads the video, publishes the player in AppUtils.youTubePlayer and
 * reports fullscreen changes to the hosting AS_VideoDetailsActivity. onSaveInstanceState writes
 * the id under the same key that onCreate reads.
 */
package com.landetix.www.landetix.fragment;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.landetix.www.landetix.AS_VideoDetailsActivity;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.constants.DisplayUtils;

public class AS_VideoPlayerFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {
    private String videoId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Saved state wins over the arguments, so a recreated fragment keeps an id that was later
        // set through setVideoId.
        if (savedInstanceState != null && savedInstanceState.containsKey("KEY_VIDEO_ID")) {
            videoId = savedInstanceState.getString("KEY_VIDEO_ID");
        } else if (arguments != null && arguments.containsKey("KEY_VIDEO_ID")) {
            videoId = arguments.getString("KEY_VIDEO_ID");
        }
        initialize(DisplayUtils.youtubeApiKey, this);
    }
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        // Recoverable errors show the library's own dialog with request code 1, and all others
        // only show a toast.
        if (error.isUserRecoverableError()) {
            error.getErrorDialog(getActivity(), 1).show();
        } else {
            try {
                Toast.makeText(getActivity(), R.string.error_init_failure, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
        try {
            // With a null videoId the player is left untouched and is not stored in
            // AppUtils.youTubePlayer.
            if (videoId != null) {
                // A restored player already has its video, so it resumes instead of reloading and
                // restarting.
                if (!wasRestored) {
                    player.loadVideo(videoId);
                } else {
                    player.play();
                }
                AppUtils.youTubePlayer = player;
                AppUtils.youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean fullscreen) {
                        // When the host is not an AS_VideoDetailsActivity, the cast throws and the
                        // flag stays unset.
                        try {
                            ((AS_VideoDetailsActivity) getActivity()).isFullscreen = fullscreen;
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }
    public void setVideoId(String videoId) {
        this.videoId = videoId;
        // Initializing again makes onInitializationSuccess load the new id.
        initialize(DisplayUtils.youtubeApiKey, this);
    }
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        try {
            super.onSaveInstanceState(bundle);
        } catch (Exception ex) {
        }
        // This is written even when the super call throws, so onCreate(Bundle) can read the id back.
        bundle.putString("KEY_VIDEO_ID", videoId);
    }
}
