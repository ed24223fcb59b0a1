package com.landetix.www.landetix.net;

public interface ProgressListener {
    /**
     * Receives the position of the last row each time a list adapter binds it, to load more.
     */
    void onProgress(int lastPosition);
}
