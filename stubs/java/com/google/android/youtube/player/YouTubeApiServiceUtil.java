/*
 * Stand-in for the YouTube Android Player API (not served): the check for the player service.
 * The stand-in player needs no service, so it is always available.
 */
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
