package com.landetix.www.landetix.net;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.landetix.www.landetix.R;
import com.landetix.www.landetix.constants.AppUtils;

public class ActivityHelper {

    /**
     * Called last by each toolbar setup: colours the status bar with the theme's dark primary
     * colour (API 21 and up).
     */
    public static void applyTheme(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Opens the app's store page, in the store app or else in the browser. context must be an
     * activity's.
     */
    public static void rateApp(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.storePageUrl + context.getPackageName())));
        }
    }
}
