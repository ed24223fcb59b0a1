package com.landetix.www.landetix.constants;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class DisplayUtils {

    /**
     * The player stand-in needs no key, so none is set.
     */
    public static final String youtubeApiKey = "";

    /**
     * Prefix of a shared video link; the video id is appended.
     */
    public static final String youtubeWatchUrl = "http://www.youtube.com/watch?v=";

    /**
     * The part of the real display size that lies outside the app's usable area, which is the
     * navigation bar: its height in y when it sits at the bottom, its width in x when it sits at
     * the side, and (0, 0) when there is none.
     */
    public static Point getNavigationBarSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point usableSize = new Point();
        display.getSize(usableSize);
        Point realSize = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(realSize);
        } else {
            realSize.set(usableSize.x, usableSize.y);
        }
        if (usableSize.x < realSize.x) {
            return new Point(realSize.x - usableSize.x, 0);
        }
        if (usableSize.y < realSize.y) {
            return new Point(0, realSize.y - usableSize.y);
        }
        return new Point();
    }
}
