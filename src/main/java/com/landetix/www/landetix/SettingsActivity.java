/*
 * Shows two notification switches whose states are loaded from a remote endpoint and posted back
 * when the user saves. onCreate sets up the toolbar and window, finds the views, shows a blocking
 * spinner dialog and starts a SettingsUpdateTask with type "0". That task posts the device id,
 * both switch states and the type, then on success applies the returned values to the switches,
 * reveals the settings layout and wires the save button and switch listeners. Saving sets
 * saveRequested and runs the task again with type "1"; a successful reply shows a toast and closes
 * the activity a second later. On failure the content is hidden and a no-internet or no-server
 * icon is shown, and tapping a status layout or swiping to refresh relaunches the activity with
 * its own intent.
 */
package com.landetix.www.landetix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.constants.DisplayUtils;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.net.NetworkUtils;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class SettingsActivity extends AppCompatActivity {
    /**
     * One client shared by every SettingsUpdateTask run, both the initial load and the save.
     */
    private JsonHttpClient jsonHttpClient = new JsonHttpClient();
    private LinearLayout noConnectionLayout;
    private LinearLayout noServerLayout;
    private LinearLayout navigationBarSpacer;
    private LinearLayout settingsLayout;
    private TextView settingsNameText;
    private TextView settingsNameText2;
    private ImageButton settingsIcon;
    private ImageButton settingsIcon2;
    private SwitchCompat settingsSwitch;
    private SwitchCompat settingsSwitch2;
    private ProgressBar progressBar;
    private ProgressBar noServerProgressBar;
    private View noInternetIcon;
    private View noServerIcon;
    /**
     * Sent as the UniqueID parameter; it keeps this initial value if the device id lookup in
     * initViewsAndLoad throws.
     */
    private String uniqueId = "";
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppCompatButton saveButton;
    private VideoDatabaseHelper dbHelper;
    private Toolbar toolbar;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Stays 0 for the initial load; the save button's delayed runnable sets it to 1 and it is
     * never reset, so onPostExecute uses it to decide whether to toast and close.
     */
    private int saveRequested = 0;

    /**
     * Edits a copy of the window attributes and writes it back with setAttributes, since changing
     * the returned params alone does not update the window; for example, flags 0b0100 with bits
     * 0b0001 turned on become 0b0101, and turned off stay 0b0100.
     */
    private void setWindowFlag(int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * API 19 and 20 can only draw under the bars through the translucent flags, while from API 21
     * those flags are cleared again because a translucent status bar ignores setStatusBarColor;
     * the layout flags from API 19 let the content extend behind the status and navigation bars.
     */
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Views must be found before showProgress and before the first SettingsUpdateTask is built,
     * because the task's constructor reads both switches' checked states.
     */
    private void initViewsAndLoad() {
        dbHelper = new VideoDatabaseHelper(this);
        // Any failure is ignored, so the request still goes out without a fetched device id.
        try {
            uniqueId = AppUtils.getOrCreateDeviceId(this);
        } catch (Exception e) {
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        // The dialog cannot be dismissed by the user; only hideProgress closes it, after the task
        // finishes or when the activity is destroyed.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        noServerProgressBar = (ProgressBar) findViewById(R.id.progress_bar_no_server);
        noInternetIcon = findViewById(R.id.lyt_no_item_internet_icon);
        noServerIcon = findViewById(R.id.lyt_no_item_server_icon);

        settingsLayout = (LinearLayout) findViewById(R.id.ll_settings);
        saveButton = (AppCompatButton) findViewById(R.id.saveSettings);
        settingsNameText = (TextView) findViewById(R.id.tv_SettingsName);
        settingsSwitch = (SwitchCompat) findViewById(R.id.sw_Settings);
        settingsIcon = (ImageButton) findViewById(R.id.ib_Settings);
        settingsNameText2 = (TextView) findViewById(R.id.tv_SettingsName_2);
        settingsSwitch2 = (SwitchCompat) findViewById(R.id.sw_Settings_2);
        settingsIcon2 = (ImageButton) findViewById(R.id.ib_Settings_2);

        // Kept hidden until a load succeeds, so the switches are never shown with values the
        // server has not confirmed.
        settingsLayout.setVisibility(View.GONE);

        // no status views
        noConnectionLayout = (LinearLayout) findViewById(R.id.lyt_no_connection);
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                // After two seconds the activity finishes and relaunches with the same intent,
                // which repeats the whole load from onCreate; the progress bar stays visible
                // during the wait.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            finish();
                            startActivity(getIntent());
                        } catch (Exception e) {
                        }
                    }
                }, 2000);
            }
        });
        noServerLayout = (LinearLayout) findViewById(R.id.lyt_no_server);
        // Same retry as the no-connection layout, but using the no-server progress bar.
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noServerProgressBar.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            finish();
                            startActivity(getIntent());
                        } catch (Exception e) {
                        }
                    }
                }, 2000);
            }
        });

        // Both icons start hidden; showErrorState reveals exactly one of them depending on network
        // availability.
        noInternetIcon.setVisibility(View.GONE);
        noServerIcon.setVisibility(View.GONE);

        showProgress();

        //on swipe refresh action
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // A swipe does not rerun the task in place; it restarts the activity so every view and
        // field starts fresh.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage();
            }
        });

        //default view values
        new SettingsUpdateTask("0").execute((Void) null);
    }

    /**
     * The refreshing indicator is set just before finish, and the relaunched activity begins with
     * its own fresh layout.
     */
    private void refreshPage() {
        swipeRefreshLayout.setRefreshing(true);
        finish();
        startActivity(getIntent());
    }

    /**
     * Clears both progress indicators and the dialog, then picks the icon from NetworkUtils: no
     * network means the no-internet icon, a working network means the server or its reply was at
     * fault.
     */
    private void showErrorState() {
        hideProgress();
        progressBar.setVisibility(View.GONE);
        noServerProgressBar.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        if (!NetworkUtils.isNetworkAvailable(SettingsActivity.this)) {
            noInternetIcon.setVisibility(View.VISIBLE);
        } else {
            noServerIcon = findViewById(R.id.lyt_no_item_server_icon);
            noServerIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recolors both rows from their current checked states, not only the one that changed: a
     * checked row gets the primary tint, dark text and the "on" icon, an unchecked row gets grey
     * tint, grey text and the "off" icon.
     */
    private void updateSwitchColors() {
        if (settingsSwitch.isChecked()) {
            settingsIcon.setColorFilter(getResources().getColor(R.color.switch_color_primary),
                    PorterDuff.Mode.SRC_ATOP);
            settingsNameText.setTextColor(getResources().getColor(R.color.blue_grey_900));
            settingsIcon.setImageResource(R.drawable.ic_notifications_on);

        } else {
            settingsIcon.setColorFilter(getResources().getColor(R.color.grey_40), PorterDuff.Mode.SRC_ATOP);
            settingsNameText.setTextColor(getResources().getColor(R.color.grey_40));
            settingsIcon.setImageResource(R.drawable.ic_notifications_off);
        }
        if (settingsSwitch2.isChecked()) {
            settingsIcon2.setColorFilter(getResources().getColor(R.color.switch_color_primary),
                    PorterDuff.Mode.SRC_ATOP);
            settingsNameText2.setTextColor(getResources().getColor(R.color.blue_grey_900));
            settingsIcon2.setImageResource(R.drawable.ic_notifications_on);

        } else {
            settingsIcon2.setColorFilter(getResources().getColor(R.color.grey_40), PorterDuff.Mode.SRC_ATOP);
            settingsNameText2.setTextColor(getResources().getColor(R.color.grey_40));
            settingsIcon2.setImageResource(R.drawable.ic_notifications_off);
        }
    }

    /**
     * Builds a custom-view toast from the toast_icon_text layout with a done icon on a green card,
     * shown only after a successful save.
     */
    private void showSavedToast() {
        Toast toast = new Toast(SettingsActivity.this);
        toast.setDuration(Toast.LENGTH_SHORT);
        View toast_layout = getLayoutInflater().inflate(R.layout.toast_icon_text, null);

        TextView msg = (TextView) toast_layout.findViewById(R.id.message);
        msg.setText(R.string.settings_saved);

        ImageView icon = (ImageView) toast_layout.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_done);

        CardView parent_view = (CardView) toast_layout.findViewById(R.id.parent_view);
        parent_view.setCardBackgroundColor(getResources().getColor(R.color.green_500));

        toast.setView(toast_layout);
        toast.show();
    }

    /**
     * Switch states are captured in the constructor on the UI thread, so doInBackground never
     * touches views and sends whatever states the switches had when the task was created.
     */
    public class SettingsUpdateTask extends AsyncTask<Void, Void, Integer> {
        private String returnValue = "";
        private String currentValue = "";
        private String type = "0";
        private String returnValue2 = "";
        private String currentValue2 = "";

        // type "0" loads the stored values, "1" saves the current switch states
        SettingsUpdateTask(String type) {
            this.type = type;
            this.currentValue = (settingsSwitch.isChecked() ? "1" : "0");
            this.currentValue2 = (settingsSwitch2.isChecked() ? "1" : "0");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 99 serves as the failure code; onPostExecute treats every result other than 1 as an
            // error.
            Integer result = 99;

            List<NameValuePair> parameters_list = new ArrayList<NameValuePair>();
            parameters_list.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            parameters_list.add(new BasicNameValuePair("SettingsCurrentValue", currentValue));
            parameters_list.add(new BasicNameValuePair("SettingsCurrentValue_2", currentValue2));
            parameters_list.add(new BasicNameValuePair("Type", type));
            try {
                org.json.JSONObject json = jsonHttpClient.request(
                        AppUtils.settingsUpdateUrl, "POST", parameters_list);
                if (json != null) {
                    // A reply missing "success" or a non-integer value throws here and ends up as
                    // 99 in the catch.
                    result = json.getInt("success");
                    if (result == 1) {
                        JSONArray settings_array = json.getJSONArray("details");
                        if (settings_array.length() > 0) {
                            // Each element overwrites both return values, so only the last object
                            // counts; with two objects in details, the second one's values are
                            // applied.
                            for (int a = 0; a < settings_array.length(); a++) {
                                org.json.JSONObject settings_obj = settings_array.getJSONObject(a);
                                returnValue = settings_obj.getString("SettingsReturnValue");
                                returnValue2 = settings_obj.getString("SettingsReturnValue_2");
                            }
                            // Success is returned only when success is 1 and details is non-empty;
                            // success 1 with an empty array falls through to 99 and shows the
                            // error state.
                            return result;
                        }
                    }
                }
                result = 99;
            } catch (Exception e) {
                result = 99;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A NumberFormatException from parseInt or any other failure while updating views is
            // routed to showErrorState.
            try {
                hideProgress();
                progressBar.setVisibility(View.GONE);
                noServerProgressBar.setVisibility(View.GONE);
                // After a successful save the activity closes one second later; the block below
                // still runs first and applies the values the server returned.
                if (result == 1 && saveRequested == 1) {
                    showSavedToast();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SettingsActivity.this.finish();
                        }
                    }, 1000);
                }
                if (result == 1) {
                    // An empty return value leaves the first switch as it was.
                    if (!returnValue.equals("")) {
                        // The value "1" checks the switch and any other integer unchecks it; for
                        // example "0" or "2" both turn the first row grey.
                        long s1 = Integer.parseInt(returnValue);
                        if (s1 == 1) {
                            settingsSwitch.setChecked(true);
                            settingsIcon.setColorFilter(
                                    getResources().getColor(R.color.switch_color_primary),
                                    PorterDuff.Mode.SRC_ATOP);
                            settingsNameText.setTextColor(getResources().getColor(R.color.blue_grey_900));
                            settingsIcon.setImageResource(R.drawable.ic_notifications_on);
                        } else {
                            settingsSwitch.setChecked(false);
                            settingsIcon.setColorFilter(getResources().getColor(R.color.grey_40),
                                    PorterDuff.Mode.SRC_ATOP);
                            settingsNameText.setTextColor(getResources().getColor(R.color.grey_40));
                            settingsIcon.setImageResource(R.drawable.ic_notifications_off);
                        }
                    }
                    // Same handling for the second switch, independent of the first one.
                    if (!returnValue2.equals("")) {
                        long s2 = Integer.parseInt(returnValue2);
                        if (s2 == 1) {
                            settingsSwitch2.setChecked(true);
                            settingsIcon2.setColorFilter(
                                    getResources().getColor(R.color.switch_color_primary),
                                    PorterDuff.Mode.SRC_ATOP);
                            settingsNameText2.setTextColor(getResources().getColor(R.color.blue_grey_900));
                            settingsIcon2.setImageResource(R.drawable.ic_notifications_on);
                        } else {
                            settingsSwitch2.setChecked(false);
                            settingsIcon2.setColorFilter(getResources().getColor(R.color.grey_40),
                                    PorterDuff.Mode.SRC_ATOP);
                            settingsNameText2.setTextColor(getResources().getColor(R.color.grey_40));
                            settingsIcon2.setImageResource(R.drawable.ic_notifications_off);
                        }
                    }
                    settingsLayout.setVisibility(View.VISIBLE);

                    // The save button only gets its listener after a successful load, so a save
                    // cannot be started before the stored values are shown; each successful run
                    // replaces the previous listener.
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProgress();
                            // The dialog is shown at once, and after 500 ms the new task is
                            // created, reading the switch states at that moment.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    saveRequested = 1;
                                    new SettingsUpdateTask("1").execute((Void) null);
                                }
                            }, 500);
                        }
                    });

                    // On the first successful load this listener is attached after the setChecked
                    // calls above, so those calls do not trigger it and the colors are set
                    // directly instead.
                    settingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            updateSwitchColors();
                        }
                    });

                    settingsSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            updateSwitchColors();
                        }
                    });

                } else {
                    showErrorState();
                }
            } catch (Exception e) {
                showErrorState();
            }
        }
    }

    /**
     * Showing a dialog for an activity that is finishing can throw, so the isFinishing check and
     * the swallowed exception keep the retry and refresh paths from crashing.
     */
    private void showProgress() {
        try {
            if (!isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Guards against a dialog that was never created or is already dismissed, so this can be
     * called both after every task and again from onDestroy.
     */
    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the title and shows the up arrow, then gives the spacer a bottom margin equal to the
     * navigation bar height; for example, a bar 144 pixels tall yields a 144 pixel margin.
     */
    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setTitle((CharSequence) null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
        }

        setupStatusBar();
        Point size = DisplayUtils.getNavigationBarSize(SettingsActivity.this);
        navigationBarSpacer = (LinearLayout) findViewById(R.id.ll_for_navigation_bar_height);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) navigationBarSpacer.getLayoutParams();
        params.bottomMargin = size.y;
    }

    /**
     * The layout must be set before setupToolbar and initViewsAndLoad, because both look up views
     * by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Firebase Analytics Reporting
        firebaseAnalytics = FirebaseAnalytics.getInstance(SettingsActivity.this);

        setupToolbar();
        initViewsAndLoad();
    }

    /**
     * Dismissing the dialog before destruction prevents a leaked window when finish runs while it
     * is still showing, as in refreshPage.
     */
    @Override
    public void onDestroy() {
        hideProgress();
        super.onDestroy();
    }

    /**
     * Up finishes the activity, action_settings opens another SettingsActivity on top, and any
     * other item just toasts its title; the superclass result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_settings) {
            Intent settings_intent = new Intent(SettingsActivity.this, SettingsActivity.class);
            startActivity(settings_intent);
        } else {
            Toast.makeText(SettingsActivity.this, item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }
}
