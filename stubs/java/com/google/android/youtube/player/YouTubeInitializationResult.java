/*
 * Stand-in for the YouTube Android Player API (not served): the result of starting the player
 * service. The stand-in service is always available, so the app gets SUCCESS.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS(false, "The YouTube player is available."),
    SERVICE_MISSING(true, "The YouTube app is missing. Install it to play this video."),
    INTERNAL_ERROR(false, "The YouTube player could not be started.");

    private final boolean userRecoverable;
    private final String message;

    YouTubeInitializationResult(boolean userRecoverable, String message) {
        this.userRecoverable = userRecoverable;
        this.message = message;
    }

    /** True when the user can fix the cause, for example by installing the YouTube app. */
    public boolean isUserRecoverableError() {
        return userRecoverable;
    }

    /** A dialog that tells the user about this result; the request code is not used. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
