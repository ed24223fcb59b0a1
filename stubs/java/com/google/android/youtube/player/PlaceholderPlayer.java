/*
 * Stand-in for the YouTube Android Player API (not served): the player that
 * YouTubePlayerSupportFragment hands out. It plays nothing; it keeps the video it was given and
 * its fullscreen state, and shows the video id in the fragment's placeholder.
 */
package com.google.android.youtube.player;

import android.widget.TextView;

class PlaceholderPlayer implements YouTubePlayer {

    private String videoId;
    private boolean fullscreen;
    private OnFullscreenListener fullscreenListener;
    private TextView placeholder;

    @Override
    public void loadVideo(String videoId) {
        this.videoId = videoId;
        showVideoId();
    }

    /** There is nothing to play: the placeholder already shows the loaded video. */
    @Override
    public void play() {
    }

    /** Keeps the state and reports it to the fullscreen listener. */
    @Override
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreen(fullscreen);
        }
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    String getVideoId() {
        return videoId;
    }

    boolean isFullscreen() {
        return fullscreen;
    }

    /** Restores the saved state of a recreated fragment, without telling the listener. */
    void restore(String videoId, boolean fullscreen) {
        this.videoId = videoId;
        this.fullscreen = fullscreen;
        showVideoId();
    }

    /** The view that shows the video id; null while the fragment has no view. */
    void setPlaceholder(TextView placeholder) {
        this.placeholder = placeholder;
        showVideoId();
    }

    private void showVideoId() {
        if (placeholder != null) {
            placeholder.setText(videoId == null ? "" : videoId);
        }
    }
}
