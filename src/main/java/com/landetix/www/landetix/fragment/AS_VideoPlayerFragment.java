package com.landetix.www.landetix.fragment;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.a.a.b;
import com.google.android.a.a.c;
import com.google.android.a.a.d;
import com.landetix.www.landetix.AS_VideoDetailsActivity;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.constants.DisplayUtils;

/**
 * Plays the video whose id comes from saved state or the arguments under "KEY_VIDEO_ID".
 */
public class AS_VideoPlayerFragment extends d implements c.b {
    private String videoId;
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        Bundle arguments = j();
        // Saved state is checked first, so an id changed through setVideoId survives recreation
        // over the original arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("KEY_VIDEO_ID")) {
            videoId = savedInstanceState.getString("KEY_VIDEO_ID");
        } else if (arguments != null && arguments.containsKey("KEY_VIDEO_ID")) {
            videoId = arguments.getString("KEY_VIDEO_ID");
        }
        a(DisplayUtils.youtubeApiKey, this);
    }
    @Override
    public void a(c.c_2 provider, b error) {
        if (error.a()) {
            error.a(n(), 1).show();
        } else {
            // Any exception from showing the toast is ignored.
            try {
                Toast.makeText(n(), R.string.error_init_failure, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void a(c.c_2 provider, final c player, boolean wasRestored) {
        try {
            // With a null videoId the player is left untouched and is not stored in
            // AppUtils.billingClient.
            if (videoId != null) {
                // On a restored player, videoId is not passed again.
                if (!wasRestored) {
                    player.a(videoId);
                } else {
                    player.a();
                }
                AppUtils.billingClient = player;
                AppUtils.billingClient.a(new c.a_2() {
                    @Override
                    public void a(boolean fullscreen) {
                        // The host must be an AS_VideoDetailsActivity. Otherwise the cast
                        // exception is swallowed and isFullscreen is not updated.
                        try {
                            ((AS_VideoDetailsActivity) n()).isFullscreen = fullscreen;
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
        // Initialization runs again so the new id reaches the next player callback.
        a(DisplayUtils.youtubeApiKey, this);
    }
    @Override
    public void e(Bundle bundle) {
        try {
            super.e(bundle);
        } catch (Exception ex) {
        }
        // This is written even when the super call throws, so a(Bundle) can read the id back.
        bundle.putString("KEY_VIDEO_ID", videoId);
    }
}
