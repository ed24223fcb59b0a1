/*
 * A search screen that keeps a local database of video records in step with a server and lists
 * their titles for live text filtering and category filtering. onCreate sets the layout and
 * toolbar, then initViews wires the views, starts a one-second empty-state check and runs
 * DataSyncTask. The task posts device and version details, splits the returned '#'-joined payload
 * into 13-field records, sorts them by title field and inserts them, first deleting the stored
 * rows when the server's delete flag is 1. When it finishes, it loads titles into an
 * HtmlSearchAdapter narrowed by selectedFilters, the comma-joined category choice that the filter
 * dialog edits.
 */
package com.landetix.www.landetix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.adapter.HtmlSearchAdapter;
import com.landetix.www.landetix.binding.SearchListBindingBase;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.model.VideoItem2;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.net.NetworkUtils;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are shared by the dialog, the list, the refresh loop and the background task; every view
 * field stays null until initViews runs from onCreate.
 */
public class MS_SearchActivity extends AppCompatActivity {

    /*-----Activity Level Field Declarations-------*/
    private SearchListBindingBase binding;
    /**
     * Replaced by a new HtmlSearchAdapter each time titles are reloaded, after a successful sync
     * or an applied filter; it is null until then, which updateEmptyState counts as an empty list.
     */
    private HtmlSearchAdapter adapter;

    private ListView listView;
    private EditText searchEditText;
    private SearchView searchView;
    private TextView filterView;
    public Toolbar toolbar;

    private LinearLayout noConnectionLayout;
    private LinearLayout noServerLayout;

    private View noItemLayout;
    private View noItemInternetIcon;
    private View noItemServerIcon;

    private ProgressBar progressBar;
    private ProgressBar progressBarNoServer;
    private ProgressDialog progressDialog;

    private FirebaseAnalytics analytics;
    private List<VideoItem2> videos;
    /**
     * Starts true and is set false only by showErrorState; nothing sets it back, so after a failed
     * sync updateEmptyState stops toggling the no-item layout for the rest of the activity's life.
     */
    private boolean emptyStateEnabled;
    private JsonHttpClient apiClient;
    private VideoDatabaseHelper dbHelper;
    /**
     * Drives the repeating scheduleRefresh loop; onDestroy clears it, which ends that loop.
     */
    Handler handler;
    /**
     * Stays null if getOrCreateDeviceId throws, and String.valueOf then sends the four-letter text
     * "null" to the server.
     */
    private String uniqueId;
    private String firebaseToken;
    /**
     * Set in initViews and reset to null in onPostExecute and onCancelled.
     */
    private DataSyncTask syncTask;
    private List<String> results;

    private CheckBox[] filterCheckBoxes;
    /**
     * Comma-joined category names with no spaces, empty meaning no filter; for example "Math,Bio"
     * labels the filter view "FILTER (2)".
     */
    private String selectedFilters;
    private List<String> filterOptions;

    /*Constructor-Initialize all Global Field Variables which are used inside the complete class*/
    public MS_SearchActivity() {
        // Fields get their starting values here, before onCreate; the view fields are filled later
        // by initViews.
        selectedFilters=  "";
        handler = new Handler();
        apiClient = new JsonHttpClient();
        videos = new ArrayList<VideoItem2>();
        emptyStateEnabled = true;
        uniqueId = null;
        firebaseToken = null;
        syncTask = null;
        results = new ArrayList<String>();
        filterOptions= new ArrayList<String>();
    }


    /*Show Category Dialog*/
    private void showFilterDialog(final View topButton) {
        searchView.clearFocus();
        searchEditText.clearFocus();

        // The dialog uses the tapped view's context and is cancelable, so back or the close button
        // dismiss it without changing selectedFilters.
        final Dialog dialog = new Dialog(topButton.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_search_filter);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.apply_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog shows for a fixed 500 ms before the checkboxes are read on a
                // separate Handler.
                showProgress();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        String checkedCategories = "";
                        // Categories are read again and the i-th box is paired with the i-th name,
                        // so this relies on getCategories returning the same names in the same
                        // order as when the boxes were built.
                        filterOptions = dbHelper.getCategories(2);
                        for (int i=0;i<filterOptions.size();i++) {
                            if (filterCheckBoxes[i].isChecked()) {
                                // The first checked name is taken alone and each later one is
                                // appended after a comma; with boxes Math, Art, Bio and the first
                                // and third checked, the result is "Math,Bio".
                                if (checkedCategories.equals(""))
                                    checkedCategories = filterOptions.get(i);
                                else
                                    checkedCategories = checkedCategories + "," + filterOptions.get(i);
                            }
                        }

                        selectedFilters = checkedCategories;

                        // The empty case is handled apart because "".split(",") gives one empty
                        // element, which would show "FILTER (1)".
                        if (!selectedFilters.equals(""))
                            filterView.setText("FILTER ("+selectedFilters.split(",").length+")");
                        else
                            filterView.setText("FILTER");

                        // With no box checked, the empty filter lists every title.
                        results = dbHelper.getVideoTitles(checkedCategories,2,MS_SearchActivity.this);
                        // The query listener reads the adapter field on every change, so later
                        // typing filters this new adapter.
                        adapter=new HtmlSearchAdapter(results);
                        binding.searchListView.setAdapter(adapter);
                        dialog.dismiss();
                    }
                }, 500);
            }
        });

        // The dialog window's current attributes are copied, then only width and height are set to
        // WRAP_CONTENT; if copying throws, the defaults of a fresh LayoutParams are kept.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        try {
            lp.copyFrom(dialog.getWindow().getAttributes());
        } catch (Exception ex) {

        }
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LinearLayout checkboxes = (LinearLayout) dialog.findViewById(R.id.ll_dialog_checkbox);
        // Any views already in the container are removed, so it holds only the boxes built below.
        checkboxes.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The box array has one slot per category, in the order getCategories returns them.
        filterOptions = dbHelper.getCategories(2);
        filterCheckBoxes = new CheckBox[filterOptions.size()];

        // The ContextThemeWrapper gives each box the DialogFilterCheckBox style.
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.DialogFilterCheckBox);
        for (int i=0;i<filterOptions.size();i++) {
            filterCheckBoxes[i] = new CheckBox(ctw);
            filterCheckBoxes[i].setText(filterOptions.get(i));
            filterCheckBoxes[i].setTextColor(getResources().getColor(R.color.grey_20));
            if (!selectedFilters.equals("")) {
                // Pre-checks a box when its name is one of the saved comma-separated names.
                if (Arrays.asList(selectedFilters.split(",")).contains(filterOptions.get(i)))
                    filterCheckBoxes[i].setChecked(true);
                else
                    filterCheckBoxes[i].setChecked(false);
            } else {
                filterCheckBoxes[i].setChecked(false);
            }
            checkboxes.addView(filterCheckBoxes[i]);
        }

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /*Sorts records of 13 fields each by their third field*/
    private String[] sortRecords(String[] tempRecords) {
        // Groups the flat array into rows of 13, sorts the rows by field index 2 with
        // String.compareTo, which compares by char values so upper case sorts before lower case,
        // and flattens them back in the new order.
        List<String> items = new ArrayList<String>();
        try {
            // Integer division drops any fields past the last full record; 27 elements give 2 rows
            // and lose the last element, and the one empty string from splitting an empty payload
            // gives 0 rows and an empty result.
            int row = tempRecords.length/13;
            int col = 13;

            String[][] alphabetical = new String[row][col];
            int i = 0;
            for(int r = 0; r < row; r++) {
                alphabetical[r][0] = tempRecords[i];
                alphabetical[r][1] = tempRecords[i + 1];
                alphabetical[r][2] = tempRecords[i + 2];
                alphabetical[r][3] = tempRecords[i + 3];
                alphabetical[r][4] = tempRecords[i + 4];
                alphabetical[r][5] = tempRecords[i + 5];
                alphabetical[r][6] = tempRecords[i + 6];
                alphabetical[r][7] = tempRecords[i + 7];
                alphabetical[r][8] = tempRecords[i + 8];
                alphabetical[r][9] = tempRecords[i + 9];
                alphabetical[r][10] = tempRecords[i + 10];
                alphabetical[r][11] = tempRecords[i + 11];
                alphabetical[r][12] = tempRecords[i + 12];
                i = i + 13;
            }

            // Arrays.sort on objects is stable, so records with equal third fields keep their
            // incoming order.
            Arrays.sort(alphabetical,new Comparator<String[]>() {
                public int compare(String[] o1, String[] o2) {
                    return o1[2].compareTo(o2[2]);
                }
            });

            // Items are filled only after the sort, so an exception raised before this loop makes
            // the method return an empty array.
            for (int r = 0; r < alphabetical.length; r++) {
                for (int c = 0; c < alphabetical[r].length; c++) {
                    items.add(alphabetical[r][c]);
                }
            }
        } catch (Exception e) {
        }

        return items.toArray(new String[items.size()]);
    }

    /*-----Initialize all Activity Fields Here-------*/
    private void initViews() {
        // Created first because the filter dialog, the list click handler and the sync task all go
        // through it.
        dbHelper = new VideoDatabaseHelper(this);

        searchView = (SearchView) findViewById(R.id.search_view);
        listView = (ListView) findViewById(R.id.search_list_view);

        // search_src_text is the SearchView's inner EditText, fetched so its length limit,
        // colours, hint and text watcher can be set directly.
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);

        noItemLayout = (View) findViewById(R.id.lyt_no_item);
        noItemInternetIcon = (View) findViewById(R.id.lyt_no_item_internet_icon);
        noItemServerIcon = (View) findViewById(R.id.lyt_no_item_server_icon);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBarNoServer = (ProgressBar) findViewById(R.id.progress_bar_no_server);

        // One spinner dialog is reused by showProgress and hideProgress; it cannot be cancelled by
        // the user, so only hideProgress closes it.
        progressDialog = new ProgressDialog(MS_SearchActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Typed queries are limited to 25 characters.
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, final int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit posts its own 500 ms delayed check, which only runs when the text is
                // not empty; while it is empty the one-second scheduleRefresh loop does the check
                // instead.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(s)) {
                            updateEmptyState();
                        }
                    }
                }, 500);
            }
        });


        try {
            // A failure here leaves uniqueId null.
            uniqueId = AppUtils.getOrCreateDeviceId(this);
        } catch (Exception ex) {

        }

        analytics =  FirebaseAnalytics.getInstance(this);
        firebaseToken = AppUtils.getFcmToken(this);

        /*No Internet Connection*/
        noConnectionLayout  = (LinearLayout) findViewById(R.id.lyt_no_connection);
        // A tap shows the spinner, hides this layout and after 1000 ms restarts the screen by
        // finishing it and starting its own intent, which runs onCreate and the sync again.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            finish();
                            startActivity(getIntent());
                        } catch (Exception e) {}
                    }
                }, 1000);
            }
        });

        /*No Server Connection*/
        noServerLayout  = (LinearLayout) findViewById(R.id.lyt_no_server);
        // The same restart is used for the no-server layout, without a try/catch around it.
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressBarNoServer.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                        startActivity(getIntent());
                    }
                }, 1000);
            }
        });

        // All empty-state views start hidden; the spinner shown next stays up until onPostExecute
        // hides it 1000 ms after the sync ends.
        noItemLayout.setVisibility(View.GONE);
        noItemInternetIcon.setVisibility(View.GONE);
        noItemServerIcon.setVisibility(View.GONE);

        showProgress();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showProgress();
                // The trimmed query and the value 2 are stored in AppUtils static fields before
                // the details screen opens.
                AppUtils.msSearchValue = searchView.getQuery().toString().trim();
                AppUtils.msVideoClickedFrom = 2;
                // The lookup returns one '#'-joined string; the limit -1 keeps trailing empty
                // fields, so "id#a##" gives four elements instead of two, and indexes 0 to 8 must
                // all exist or the call below throws.
                String videoDetails = dbHelper.getVideoIdAndLinks(listView.getItemAtPosition(position).toString(),2);
                String[] videoFields = videoDetails.split("#", -1);

                // Field 0 is passed first, the tapped title second, then fields 1 to 8 in order.
                MS_VideoDetailsActivity.startVideoDetails(MS_SearchActivity.this,videoFields[0],listView.getItemAtPosition(position).toString(),videoFields[1],videoFields[2],videoFields[3],videoFields[4],videoFields[5],videoFields[6],videoFields[7],videoFields[8]);
                // The spinner is hidden 800 ms after the details screen is started.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hideProgress();
                    }
                },800);
            }
        });

        filterView = (TextView) findViewById(R.id.search_filter);
        // A tap shows the spinner for 500 ms, then hides the no-item layout, empties the search
        // text and opens the filter dialog.
        filterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                showProgress();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hideProgress();
                        noItemLayout.setVisibility(View.GONE);
                        searchEditText.setText("");
                        showFilterDialog(view);
                    }
                }, 500);
            }
        });

        // Expands the SearchView so its text field is shown at once without tapping the search
        // icon.
        searchView.onActionViewExpanded();
        searchEditText.setTextColor(getResources().getColor(R.color.grey_90));
        searchEditText.setHintTextColor(getResources().getColor(R.color.grey_40));
        searchEditText.setHint(getResources().getString(R.string.input_keyword));

        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        // Zero width and height params shrink the magnifier icon to nothing while leaving it in
        // the layout.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,0);
        searchIcon.setLayoutParams(params);

        ImageView close = (ImageView)searchView.findViewById(R.id.search_close_btn);
        close.setColorFilter(getResources().getColor(R.color.grey_60), PorterDuff.Mode.SRC_ATOP);
        close.setImageResource(R.drawable.ic_close);

        // Selected Filter Values if any
        if (!AppUtils.msSearchFilter.equals("")) {
            // A non-empty filter held in AppUtils replaces the constructor's empty value, and the
            // first title list after sync is narrowed by it.
            selectedFilters = AppUtils.msSearchFilter;
        }
        if (!selectedFilters.equals("")) {
            filterView.setText("FILTER ("+selectedFilters.split(",").length+")");
        }

        // The refresh loop starts before the sync, and execute runs doInBackground off the main
        // thread.
        scheduleRefresh();
        syncTask = new DataSyncTask();
        syncTask.execute((Void) null);
    }

    /*Re-checks the empty state every second while the search text is empty*/
    private void scheduleRefresh() {
        // Reposts itself on every run, so the check repeats every 1000 ms on the field handler
        // until onDestroy removes it. It only acts while the search text is empty.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(searchEditText.getText()))
                    updateEmptyState();
                scheduleRefresh();
            }
        }, 1000);
    }

    /**
     * Callers make noItemLayout visible first; both branches hide it again, turn off the
     * empty-state check and show one icon, the server icon when NetworkUtils reports a network and
     * the internet icon when it does not.
     */
    private void showErrorState() {
        View errorView;
        if (NetworkUtils.isNetworkAvailable(this)) {
            errorView = (View) findViewById(R.id.lyt_no_item_server_icon);
            emptyStateEnabled = false;
            noItemLayout.setVisibility(View.GONE);
        } else {
            noItemInternetIcon = (View) findViewById(R.id.lyt_no_item_internet_icon);
            emptyStateEnabled = false;
            noItemLayout.setVisibility(View.GONE);
            errorView=noItemInternetIcon;
        }
        errorView.setVisibility(View.VISIBLE);
    }

    /*Shows the no-item layout when the list has no entries*/
    private void updateEmptyState() {
        if (!emptyStateEnabled) {
            return;
        }
        noItemLayout = (View) findViewById(R.id.lyt_no_item);
        // The no-item layout shows when there is no adapter yet or its count is 0, and hides
        // otherwise.
        noItemLayout.setVisibility(adapter == null || adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /*Show Progress Bar*/
    private void showProgress() {
        try {
            // Showing is skipped while the activity is finishing, and any exception from show is
            // ignored.
            if (!isFinishing())
                progressDialog.show();
        } catch (Exception e) {

        }
    }

    /*Hide Progress Bar*/
    private void hideProgress() {
        try {
            // The null check covers calls made before initViews has created the dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity finishes before the default up navigation runs.
        finish();
        return super.onSupportNavigateUp();
    }

    /*-----Toolbar Settings Here------*/
    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {}

        // setStatusBarColor exists only from API 21, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucent status cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.grey_20));
        }
    }

    /*----------onCreate Function of Android Activity------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before setupToolbar and initViews, because both look up views in
        // this layout.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_ms_search);
        setupToolbar();
        initViews();
    }

    /**
     * An inner class, so it reads and writes the activity's fields directly; doInBackground runs
     * off the main thread and onPostExecute on it. The result is 1 on success, 99 on most
     * failures, or whatever other value the server sent as success.
     */
    public class DataSyncTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Every element's allvideos text joined with '#'; filled in doInBackground and split into
         * records there.
         */
        private String allVideos;
        private String accumulatedVideos;
        /**
         * Read from the database before the request and compared with serverVersionNo in
         * onPostExecute.
         */
        private String localVersionNo;
        /**
         * Both this and serverVersionNo come only from the first element of the details array.
         */
        private int deleteFlag;
        private int serverVersionNo;

        DataSyncTask() {
            allVideos ="";
            accumulatedVideos ="";
            localVersionNo="0";
            deleteFlag = 0;
            serverVersionNo=0;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer response = 99;
            List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
            // The count is taken before any rows are deleted or inserted and sent to the server as
            // TotalVideos.
            int totalVideos = dbHelper.getVideoCount(2);

            int videoSettingsCount = dbHelper.getSettingsCount(2);
            // Makes sure a settings row exists, seeded with "1", before the version number is
            // read.
            if (videoSettingsCount<=0)
                dbHelper.insertSettingsIfEmpty("1",2);

            localVersionNo=dbHelper.getVersionNo(2);

            // String.valueOf turns a null id or token into the text "null" instead of throwing.
            formParameters.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            formParameters.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            formParameters.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            formParameters.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            formParameters.add(new BasicNameValuePair("TotalVideos", String.valueOf(totalVideos)));
            formParameters.add(new BasicNameValuePair("VersionNo", String.valueOf(localVersionNo)));

            try {
                // A null reply gives 99; a reply whose success value is not 1 is returned as it
                // stands.
                JSONObject jsonResponse =  apiClient.request(AppUtils.subjectSearchUrl, "POST", formParameters);
                if (jsonResponse != null) {
                    response = jsonResponse.getInt("success");
                    //Success=1
                    if (response == 1) {
                        JSONArray videosInfoArray = jsonResponse.getJSONArray("details");
                        if (videosInfoArray.length()>0) {
                            JSONObject jsonMasterObj = videosInfoArray.getJSONObject(0);
                            deleteFlag=jsonMasterObj.getInt("delete");
                            serverVersionNo=jsonMasterObj.getInt("versionno");

                        // Every element's videos are kept, joined with '#' like the records; an
                        // empty element adds no separator.
                        for(int i = 0;i<videosInfoArray.length();i++) {
                            JSONObject jsonVideoObj = videosInfoArray.getJSONObject(i);
                            String videos = jsonVideoObj.getString("allvideos");
                            // For example elements "a#b", "" and "c" build "a#b", then "a#b"
                            // again, then "a#b#c".
                            allVideos = TextUtils.isEmpty(allVideos) || TextUtils.isEmpty(videos) ? allVideos + videos : allVideos + "#" + videos;
                        }

                        // With the flag at 1 the stored rows are deleted before inserting, so the
                        // new set replaces them; otherwise the new rows are added to the existing
                        // ones, and the two branches are otherwise the same.
                        if (deleteFlag==1) {
                            dbHelper.deleteVideos(2);
                            // The limit -1 keeps trailing empty fields so every record stays 13
                            // elements long; "x#y#" splits into three elements.
                            String[] tempRecords = allVideos.split("#", -1);
                                if (!TextUtils.isEmpty(accumulatedVideos))
                                    accumulatedVideos=accumulatedVideos+"#"+allVideos;
                                else
                                    accumulatedVideos=allVideos;

                                String[] videoRecords = sortRecords(tempRecords);
                                int k = 0;
                                // One insert per full record, with k stepping 13 elements at a
                                // time.
                                for (int j = 0;j<videoRecords.length/13;j++) {
                                    // Field 4 is parsed as an int; a non-numeric value throws, the
                                    // catch returns 99, and rows deleted or inserted before that
                                    // stay as they are.
                                    dbHelper.insertVideo(videoRecords[k+0],videoRecords[k+1],videoRecords[k+2],videoRecords[k+3],2,Integer.parseInt(videoRecords[k+4]),videoRecords[k+5],videoRecords[k+6],videoRecords[k+7],videoRecords[k+8],videoRecords[k+9],videoRecords[k+10],videoRecords[k+11],videoRecords[k+12]);
                                    k = k + 13;
                                }

                        } else {
                                String[] tempRecords = allVideos.split("#", -1);
                                if (!TextUtils.isEmpty(accumulatedVideos))
                                    accumulatedVideos=accumulatedVideos+"#"+allVideos;
                                else
                                    accumulatedVideos=allVideos;
                                String[] videoRecords = sortRecords(tempRecords);
                                int k = 0;
                                for (int j = 0;j<videoRecords.length/13;j++) {
                                    dbHelper.insertVideo(videoRecords[k+0],videoRecords[k+1],videoRecords[k+2],videoRecords[k+3],2,Integer.parseInt(videoRecords[k+4]),videoRecords[k+5],videoRecords[k+6],videoRecords[k+7],videoRecords[k+8],videoRecords[k+9],videoRecords[k+10],videoRecords[k+11],videoRecords[k+12]);
                                    k = k + 13;
                                }
                            }
                        } else {
                            // A success reply with an empty details array is treated as a failure.
                            response=99;
                        }
                    }
                } else {
                    response = 99;
                }
            } catch (Exception e) {
                response = 99;
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            try {

            // Both error icons are hidden first, so only the current outcome's icon can show.
            noItemInternetIcon.setVisibility(View.GONE);
            noItemServerIcon.setVisibility(View.GONE);

            syncTask=null;
            // The Integer result is unboxed here for the comparison.
            if (success==1) {
                // The version is saved only after a full replace and only when it differs; local
                // "3" with server 4 stores "4", while with the flag at 0 the local version stays.
                if (deleteFlag==1 && !localVersionNo.equals(String.valueOf(serverVersionNo))) {
                    dbHelper.updateVersionNo(Integer.toString(serverVersionNo),2);
                }
                // Titles are read with the current selectedFilters, so a filter restored from
                // AppUtils already narrows this first list.
                results = dbHelper.getVideoTitles(selectedFilters,2,MS_SearchActivity.this);
                searchView.setVisibility(View.VISIBLE);
                searchEditText.setText("");  //clearing text for filter

                adapter=new HtmlSearchAdapter(results);
                binding.searchListView.setAdapter(adapter);

                // The listener is set only after a successful sync, so before that typing does not
                // change the list.
                binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Each text change passes the new query to the current adapter's filter.
                        adapter.getFilter().filter(newText);
                        return false;
                    }
                });
            } else {
                    // On failure the layout is shown, then showErrorState swaps in one of the
                    // error icons.
                    noItemLayout.setVisibility(View.VISIBLE);
                    showErrorState();
            }

            } catch (Exception e) {
                // Any exception in the success path ends in the same error display.
                noItemLayout.setVisibility(View.VISIBLE);
                showErrorState();
            }

            // The spinner is hidden 1000 ms later whatever the outcome.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    hideProgress();
                }
            }, 1000);
            // After a failure this call does nothing, because showErrorState has turned the
            // empty-state check off.
            updateEmptyState();
        }

        @Override
        protected void onCancelled() {
            // Cancelling only clears the reference and leaves the views as they are.
            syncTask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog before the activity's window goes away, and stops the refresh loop.
        hideProgress();
        // Only runnables posted on this field handler are removed; the delayed runnables posted
        // through new Handler() elsewhere are separate from it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
