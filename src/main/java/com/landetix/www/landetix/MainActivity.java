/*
 * Runs the main screen, which loads server data before anything can be opened. On create, the
 * views are built through an AppCompatDelegate and a blocking spinner is shown. A background POST
 * then sends the device id, app version and FCM token to a version-details URL. On success the
 * content is shown, the latest version is stored and checked, and the cards are wired to open
 * video screens. On failure a no-internet or no-server icon is shown, and retry taps or a swipe
 * restart the activity. On resume, a purchase flag in shared preferences triggers a subscription
 * submit and may redirect to the subscribed video list. Security provider installation starts in
 * onCreate and is retried after its resolution dialog returns.
 */
package com.landetix.www.landetix;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.net.ActivityHelper;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.net.NetworkUtils;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AppCompatCallback so it can be passed as the callback to AppCompatDelegate.create,
 * and ProviderInstallListener so it receives the outcome of installIfNeededAsync.
 */
public class MainActivity extends com.billing.base.BaseBillingActivity implements AppCompatCallback, ProviderInstaller.ProviderInstallListener {

    //firebase
    private FirebaseAnalytics analytics;
    /**
     * Starts empty and is filled from AppUtils.getOrCreateDeviceId; it is sent as UniqueID in both
     * POST requests, so it stays empty there if the lookup throws.
     */
    private String uniqueId = "";
    /**
     * Read again before each request; String.valueOf turns a null token into the text "null" in
     * the request parameters.
     */
    private String firebaseToken = null;
    private String deviceModel = "";
    private String deviceManufacturer = "";
    private String androidVersion = "";

    //database
    private VideoDatabaseHelper dataStore;

    //network
    private JsonHttpClient apiClient = new JsonHttpClient();

    //Views
    private  CardView cardAumsum;
    private  CardView cardAumbraino;
    private MaterialRippleLayout rippleAumsum;
    private MaterialRippleLayout rippleAumbraino;
    /**
     * A single modal spinner shared by the initial load and by the 500 ms pause in openVideos; it
     * cannot be cancelled by touch or back, so only hideProgress removes it.
     */
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private ProgressBar progressBarNoServer;
    private LinearLayout contentLayout;
    private LinearLayout noConnectionLayout;
    private LinearLayout noServerLayout;
    private SwipeRefreshLayout swipeContainer;
    private View noItemInternetIcon;
    private View noItemServerIcon;
    /**
     * Holds the running version check; cleared in both onPostExecute and onCancelled.
     */
    private VersionCheckTask versionCheckTask = null;
    /**
     * Content view, toolbar and action bar are all routed through this delegate rather than the
     * activity's own methods.
     */
    private AppCompatDelegate delegate;
    private boolean loadComplete = true;
    /**
     * Set in onActivityResult for request code 1 and consumed in onPostResume.
     */
    private boolean retryProviderInstall;

    /**
     * Shows the spinner, waits 500 ms, hides it, then picks a screen. Type 1 checks the
     * subscription: a result of 0 opens MS_DemoVideosActivity with the link as the DemoVideoLink
     * extra, and otherwise MS_VideosActivity opens. Any other type opens AS_VideosActivity and
     * ignores the link; for example, openVideos(2, "") goes straight to AS_VideosActivity.
     */
    private void openVideos(final int type, final String link){
        showProgress();
        // A Handler built with no looper binds to the calling thread; callers are click listeners
        // on the main thread, so the runnable and startActivity run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Intent nextActivity;
                if (type == 1){
                    if (AppUtils.isUserSubscribed(MainActivity.this)==0){
                        nextActivity = new Intent(MainActivity.this, MS_DemoVideosActivity.class);
                        nextActivity.putExtra("DemoVideoLink", link);
                        startActivity(nextActivity);
                        // Returning here skips the shared startActivity below, so the demo screen
                        // is not followed by a second launch.
                        return;
                    }
                    nextActivity = new Intent(MainActivity.this, MS_VideosActivity.class);
                }
                else{
                    nextActivity = new Intent(MainActivity.this, AS_VideosActivity.class);
                }
                startActivity(nextActivity);
            }
        }, 500);
    }

    // Open Custom Url's in Built-In Browser Instead of external Application
    private void openInCustomTab(String linkUrl) {
        try {
            Uri link = Uri.parse(linkUrl);
            CustomTabsIntent.Builder tabBuilder = new CustomTabsIntent.Builder();
            tabBuilder.setToolbarColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
            tabBuilder.build().launchUrl(MainActivity.this,  link);
        } catch (Exception ignore) {
        }
    }


    /**
     * The device id has its own try so a failure there does not block reading the Build fields; if
     * the second block throws, all four values, including the id, are reset to empty.
     */
    private void loadDeviceInfo() {
        // Fetch Device Id And Specifications
        try {
            uniqueId = AppUtils.getOrCreateDeviceId(MainActivity.this);
        } catch (Exception ignore) {
        }
        try {
            deviceModel = Build.MODEL;
            deviceManufacturer = Build.MANUFACTURER;
            androidVersion = Build.VERSION.RELEASE;
        } catch (Exception ignore) {
            uniqueId = "";
            deviceModel = "";
            deviceManufacturer = "";
            androidVersion = "";
        }
    }

    /**
     * Order matters: the progress dialog must be built before showProgress further down. The
     * version check is started last, after every view its onPostExecute touches has been assigned.
     */
    private void initViews(){
        dataStore = new VideoDatabaseHelper(this);
        noItemInternetIcon = (findViewById(R.id.lyt_no_item_internet_icon));
        noItemServerIcon = (findViewById(R.id.lyt_no_item_server_icon));
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBarNoServer = (ProgressBar) findViewById(R.id.progress_bar_no_server);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        //Firebase Unique Values
        firebaseToken = AppUtils.getFcmToken(MainActivity.this);
        try {
            uniqueId = AppUtils.getOrCreateDeviceId(MainActivity.this);
        } catch (Exception ignore) {
        }
        firebaseToken = AppUtils.getFcmToken(MainActivity.this);

        // Displays No Network Connection Page
        noConnectionLayout = (LinearLayout) findViewById(R.id.lyt_no_connection);
        // A retry tap shows the spinner bar and hides this page. After 2000 ms it finishes and
        // relaunches the same intent, so the whole onCreate sequence, including the version check,
        // runs again.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // reload content
                        try {
                            finish();
                            startActivity(getIntent());
                        }catch (Exception ignore){
                        }
                    }
                }, 2000);
            }
        });

        // Displays No Server Page
        noServerLayout = (LinearLayout) findViewById(R.id.lyt_no_server);
        // Same restart-after-2000 ms behaviour as the no-connection page, using the no-server
        // progress bar.
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarNoServer.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // reload content
                        try {
                            finish();
                            startActivity(getIntent());
                        }catch (Exception ignore){
                        }
                    }
                }, 2000);
            }
        });

        // Both error icons start hidden; showNoConnectionView reveals exactly one of them.
        noItemInternetIcon.setVisibility(View.GONE);
        noItemServerIcon.setVisibility(View.GONE);
        cardAumsum = (CardView)findViewById(R.id.cvAumsum);
        cardAumbraino = (CardView)findViewById(R.id.cvAumbraino);
        rippleAumsum = (MaterialRippleLayout) findViewById(R.id.mrlAumsum);
        rippleAumbraino = (MaterialRippleLayout) findViewById(R.id.mrlAumbraino);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        ((TextView) findViewById(R.id.version_no)).setText( getString(R.string.jma_version_no, AppUtils.versionName));
        // The spinner stays up and the content stays hidden until VersionCheckTask finishes; only
        // a success result makes the content visible again.
        showProgress();
        contentLayout.setVisibility(View.GONE);

        // Swipe View
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // A swipe restarts the activity at once, with no delay, rerunning the whole load.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(true);
                MainActivity.this.finish();
                MainActivity.this.startActivity(getIntent());
            }
        });

        versionCheckTask = new VersionCheckTask();
        // Runs on the AsyncTask executor with one null Void argument; results come back through
        // onPostExecute on the UI thread.
        versionCheckTask.execute((Void) null);
    }

    /**
     * Reads the stored version record as a comma-separated string: field 0 is compared with the
     * installed versionCode, fields 0 to 2 are passed to the update dialog, and field 3 must be 0.
     * For example, with "15,1,2.3,0" and an installed versionCode of 12, the dialog is shown with
     * (15, 1, "2.3"). A last argument of 1 here, against 2 when storing, selects the read.
     */
    private void checkAppVersion(){
        String appVersionCheck = dataStore.checkAppVersion(0, 0, "", 0, 1);
        String[] appVersionStoredInfo = appVersionCheck.split(",");
        if (appVersionStoredInfo.length>0){
            if (Integer.parseInt(appVersionStoredInfo[0])>AppUtils.versionCode && Integer.parseInt(appVersionStoredInfo[3])==0){
                AppUtils.showUpdateDialog(Integer.parseInt(appVersionStoredInfo[0]), Integer.parseInt(appVersionStoredInfo[1]), appVersionStoredInfo[2], MainActivity.this);
            }
        }
    }


    /**
     * The four fields are written on the worker thread in doInBackground and read on the UI thread
     * in onPostExecute, where the demo link is captured by the card listeners.
     */
    public class VersionCheckTask extends AsyncTask<Void, Void, Integer> {
        private String actualAppVersion = "";
        private int latestAppVersion = 0;
        private int versionCompulsory = 0;
        private String demoVideoLink = "";

        VersionCheckTask() {}

        @Override
        protected Integer doInBackground(Void... params) {
            // 99 is the generic failure code. Every non-success path ends in 99, so onPostExecute
            // only tells 1 apart from everything else.
            Integer success = 99;
            List<org.apache.http.NameValuePair> httpParams = new ArrayList<>();
            firebaseToken = AppUtils.getFcmToken(MainActivity.this);
            httpParams.add(new BasicNameValuePair("UniqueID",String.valueOf(uniqueId)));
            httpParams.add(new BasicNameValuePair("CurrentAppVersion",String.valueOf(AppUtils.versionName)));
            httpParams.add(new BasicNameValuePair("CurrentAppVersionCode",String.valueOf(AppUtils.versionCode)));
            httpParams.add(new BasicNameValuePair("FirebaseTokenValue",String.valueOf(firebaseToken)));

            try {
                JSONObject json = apiClient.request(AppUtils.versionDetailsUrl,"POST", httpParams);
                if (json != null) {
                    success = json.getInt("success");
                    if (success == 1) {
                        JSONArray items = json.getJSONArray("details");
                        if (items.length() > 0) {
                            // Each entry overwrites the same fields, so the last entry wins; with
                            // entries for versions 14 then 15, the stored values are those of 15.
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject object = items.getJSONObject(i);
                                latestAppVersion = object.getInt("latestappversion");
                                versionCompulsory = object.getInt("versioncompulsory");
                                actualAppVersion = object.getString("actualappversion");
                                demoVideoLink = object.getString("appdemovideolink");
                            }
                        } else {
                            success = 99;
                        }
                    } else {
                        success = 99;
                    }
                } else {
                    success = 99;
                }
            } catch (Exception e) {
                success = 99;
            }
            return success;
        }

        protected void onPostExecute(final Integer success) {
            // Clears the task reference and hides the spinner whatever the result.
            versionCheckTask = null;
            hideProgress();
            try {
                if (success == 1) {
                    contentLayout.setVisibility(View.VISIBLE);
                    // Only a positive version from the server is stored; checkAppVersion then runs
                    // against whatever record is stored, which may be an earlier one.
                    if (latestAppVersion>0) {
                        dataStore.checkAppVersion(latestAppVersion, versionCompulsory, actualAppVersion, 0, 2);
                    }
                    checkAppVersion();
                    // Listeners are attached only after a successful load, so taps before then do
                    // nothing. Each card and its ripple layout get the same action, and type 1
                    // passes the demo link returned by the server.
                    cardAumbraino.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openVideos(1, demoVideoLink);
                        }
                    });

                    cardAumsum.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openVideos(2, "");
                        }
                    });
                    rippleAumbraino.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openVideos(1, demoVideoLink);
                        }
                    });
                    rippleAumsum.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openVideos(2, "");
                        }
                    });
                    ((TextView) findViewById(R.id.app_subscribed)).setText(AppUtils.isUserSubscribed(MainActivity.this)==1 ? "SUBSCRIPTION ACTIVE" : "WATCH DEMOS");
                } else {
                    showNoConnectionView();
                }
            } catch (Exception ignore) {
                // Any exception in the success branch, for example while parsing the stored
                // record, also ends here; showNoConnectionView hides the content that was just
                // made visible.
                showNoConnectionView();
            }
        }

        @Override
        protected void onCancelled() {
            versionCheckTask = null;
        }
    }

    /**
     * Chooses the icon by current connectivity: with no network the internet icon is shown,
     * otherwise the server icon, since the request failed while a network was present.
     */
    private void showNoConnectionView() {
        contentLayout.setVisibility(View.GONE);
        if (!NetworkUtils.isNetworkAvailable(MainActivity.this)) {
            noItemInternetIcon = (findViewById(R.id.lyt_no_item_internet_icon));
            loadComplete = false;
            noItemInternetIcon.setVisibility(View.VISIBLE);
        } else {
            noItemServerIcon = (findViewById(R.id.lyt_no_item_server_icon));
            loadComplete = false;
            noItemServerIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a PendingIntent built from a task stack: the manifest parent stack of MainActivity, a
     * fresh MainActivity, then the video screen with CLEAR_TOP, so Back from the videos returns to
     * this screen. Request code 0 with FLAG_UPDATE_CURRENT updates any matching PendingIntent
     * already in place.
     */
    private void openSubscribedVideos(){
        try {
            Intent videosIntent = new Intent(MainActivity.this, MS_VideosActivity.class);
            videosIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(MainActivity.this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(new Intent(MainActivity.this, MainActivity.class));
            stackBuilder.addNextIntent(videosIntent);
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT).send();
        }catch (Exception ignore){
        }
    }

    /**
     * Sends the same four parameters as the version check plus SubscriptionDetails to the
     * subscription URL. The result, 1 or 99, is handed to onSubmitResult, whose body here is
     * empty.
     */
    public class PurchaseSubmitTask extends AsyncTask<Void, Void, Integer> {
        private String purchaseString = "";
        PurchaseSubmitTask(String purchaseString){
            this.purchaseString = purchaseString;
        }
        @Override
        protected Integer doInBackground(Void... params) {
            Integer success = 99;
            List<org.apache.http.NameValuePair> httpParams = new ArrayList<>();
            firebaseToken = AppUtils.getFcmToken(MainActivity.this);
            httpParams.add(new BasicNameValuePair("UniqueID",String.valueOf(uniqueId)));
            httpParams.add(new BasicNameValuePair("CurrentAppVersion",String.valueOf(AppUtils.versionName)));
            httpParams.add(new BasicNameValuePair("CurrentAppVersionCode",String.valueOf(AppUtils.versionCode)));
            httpParams.add(new BasicNameValuePair("FirebaseTokenValue",String.valueOf(firebaseToken)));
            httpParams.add(new BasicNameValuePair("SubscriptionDetails",purchaseString));

            try {
                JSONObject json = apiClient.request(AppUtils.subscriptionUpdateUrl,"POST", httpParams);
                if (json != null) {
                    success = json.getInt("success");
                    // Any server value other than 1 is folded into 99.
                    if (success != 1) {
                        success = 99;
                    }
                } else {
                    success = 99;
                }
            } catch (Exception e) {
                success = 99;
            }
            return success;
        }

        protected void onPostExecute(final Integer success) {
            onSubmitResult(success);
        }

        @Override
        protected void onCancelled() {
            versionCheckTask = null;
        }

        protected void onSubmitResult(final Integer success){
        }
    }

    private void onDialogCancelled() {

    }

    /**
     * The isFinishing check avoids showing the dialog on an activity that is closing; any
     * remaining exception is swallowed.
     */
    private void showProgress() {
        try {
            if (!isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The null check covers a call before initViews has built the dialog, and isShowing avoids
     * dismissing a dialog that is not on screen.
     */
    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onProviderInstalled() {}

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
    }

    @Override
    public void onProviderInstallFailed(int requestCode, Intent data) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if (googleApiAvailability.isUserResolvableError(requestCode)) {
            // Request code 1 is checked again in onActivityResult
            googleApiAvailability.showErrorDialogFragment(this, requestCode, 1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDialogCancelled();
                }
            });
        } else {
            onDialogCancelled();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Must run after the delegate has set the content view, or the toolbar lookup finds nothing.
     * Failures while setting up the action bar are swallowed, leaving its default look.
     */
    public void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(toolbar);
        try {
            delegate.getSupportActionBar().setTitle(null);
            delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_home_icon);
            // Tints the home icon white and uses it as the up indicator; onOptionsItemSelected
            // treats a tap on it as finish.
            upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            delegate.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            retryProviderInstall = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = AppCompatDelegate.create(this, this);
        delegate.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.activity_main);
        analytics = FirebaseAnalytics.getInstance(this);
        loadDeviceInfo();
        initViews();
        initToolbar();
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Dismisses the spinner before the window goes away, so no dialog outlives the activity.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this screen, and items not matched here show their title as a toast. In
        // every case the result comes from the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.nav_rate) {
            ActivityHelper.rateApp(MainActivity.this);
        } else if (item.getItemId() == R.id.nav_share) {
            AppUtils.shareApp(MainActivity.this);
        } else if (item.getItemId() == R.id.nav_privacy) {
            openInCustomTab(AppUtils.privacyPolicyUrl);
        } else {
            Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared on every post-resume, whether or not a retry was started, so each
        // resolution result triggers at most one retry.
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(MainActivity.this, this);
        }
        retryProviderInstall = false;
    }

    @Override
    public void onResume() {
        try {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences settings = MainActivity.this.getSharedPreferences("BillingManagerSharedPrefs", 0); // 0 = Private
            boolean redirectionAfterPurchase = settings.getBoolean("RedirectionAfterPurchase", false);
            if (redirectionAfterPurchase) {
                String purchasedString = settings.getString("PurchaseString", "");
                if (!purchasedString.equals("")){
                    // Perform Submit Request To Server To Update Subscription Details
                    new PurchaseSubmitTask(purchasedString).execute((Void)null);
                }
                // Clear the redirection flag
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("RedirectionAfterPurchase", false);
                // commit writes synchronously, so the cleared flag is on disk before
                // openSubscribedVideos can start another screen.
                editor.commit();
                if (AppUtils.isUserSubscribed(MainActivity.this)==1){
                    // Open the subscribed videos screen
                    openSubscribedVideos();
                }
            }
        }catch (Exception ignore){
        }
        super.onResume();
    }
}
