package com.landetix.www.landetix.net;

public interface ProgressListener {
    /**
     * Receives progress as a percentage. This interface does not check the range.
     */
    void onProgress(int currentPercent);
}
