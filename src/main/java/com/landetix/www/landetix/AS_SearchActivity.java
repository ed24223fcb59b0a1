/*
 * Shows a searchable list of video titles that is filled from a local database after a background
 * sync with a server. onCreate binds the layout, sets up the toolbar and calls initViews, which
 * wires the views, starts a once-per-second empty-state check and launches VideoSyncTask. The task
 * posts device and version details, splits the reply into five-value records, sorts them and
 * stores them. When it succeeds, its result handler loads the titles matching selectedFilters into
 * a new StringSearchAdapter and hooks the search box to that adapter's filter. The filter dialog
 * rewrites selectedFilters and reloads the list the same way.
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
import com.landetix.www.landetix.adapter.StringSearchAdapter;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;
import com.landetix.www.landetix.model.VideoItem;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.net.NetworkUtils;
import com.landetix.www.landetix.constants.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists synced video titles, filters them by query text and category, and opens a video's details
 * on tap.
 */
public class AS_SearchActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private FirebaseAnalytics analytics;
    private VideoDatabaseHelper databaseHelper;
    private SearchView searchView;
    private EditText searchEditText;
    /**
     * One box per category, built each time the filter dialog opens; the apply handler reads them
     * by the same index as filterOptions.
     */
    private CheckBox[] filterCheckBoxes=null;
    private ListView searchListView;
    private JsonHttpClient httpClient  = new JsonHttpClient();
    private SimpleDateFormat dateFormat;
    private View noItemLayout,noItemInternetIcon,noItemServerIcon;
    private ProgressBar progressBar,progressBarNoServer;
    private TextView filterButton;
    private LinearLayout noConnectionLayout,noServerLayout;
    private ProgressDialog progressDialog;
    private StringSearchAdapter searchAdapter;
    private com.landetix.www.landetix.binding.SearchBindingBase binding;
    private List<VideoItem> videoList =new ArrayList<>();
    private boolean noItemEnabled=true;
    private String uniqueId=null;
    private String firebaseToken=null;
    /**
     * Holds the running sync and is set back to null when it finishes or is cancelled.
     */
    private VideoSyncTask syncTask=null;
    private List<String> searchResults=new ArrayList<>();
    /**
     * Comma-joined category names currently applied; an empty string means no filter.
     */
    private String selectedFilters="";
    private List<String> filterOptions=new ArrayList<>();

    /**
     * Only this handler is cleared in onDestroy, so the repeating empty-state check must be posted
     * here.
     */
    Handler handler = new Handler();

    public AS_SearchActivity() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    }

    /**
     * Builds a dialog with one checkbox per stored category, ticking those already in
     * selectedFilters, and on apply turns the ticked boxes into a new filter and reloads the list.
     */
    private void showFilterDialog(View view) {
        searchView.clearFocus();
        searchEditText.clearFocus();
        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_search_filter);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.apply_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner shows for half a second before the filter is applied.
                showProgress();
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        hideProgress();
                        String checkedCategories = "";
                        // The loop indexes filterCheckBoxes by position, so the category list read
                        // here must still have the same entries as when the boxes were built.
                        filterOptions = databaseHelper.getCategories(1);
                        for (int i = 0; i < filterOptions.size(); i++) {
                            if (filterCheckBoxes[i].isChecked()) {
                                if (checkedCategories.equals("")) {
                                    checkedCategories=filterOptions.get(i);
                                } else {
                                    checkedCategories+=","+(filterOptions.get(i));
                                }
                            }
                        }
                        selectedFilters=checkedCategories;
                        if(!selectedFilters.equals("")){
                            // For "A,B" the split gives two names, so the button reads "FILTER
                            // (2)".
                            filterButton.setText("FILTER ("+selectedFilters.split(",").length+")");
                        }else{
                            filterButton.setText("FILTER");
                        }
                        // With no box ticked, the empty filter lists every title.
                        searchResults=databaseHelper.getVideoTitles(checkedCategories,1,AS_SearchActivity.this);
                        searchAdapter = new StringSearchAdapter(searchResults);
                        binding.searchListView.setAdapter(searchAdapter);
                        dialog.dismiss();
                    }
                }, 500L);
            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        try {
            // If the dialog's window attributes can't be read, the defaults are kept and only the
            // width and height below are applied.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
        } catch (Exception ignored) {
        }
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        final LinearLayout filterLayout = dialog.findViewById(R.id.ll_dialog_checkbox);
        filterLayout.removeAllViews();
        LinearLayout.LayoutParams checkBoxLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterOptions = databaseHelper.getCategories(1);
        filterCheckBoxes=new CheckBox[filterOptions.size()];
        ContextThemeWrapper wrapper = new ContextThemeWrapper(AS_SearchActivity.this,
                R.style.DialogFilterCheckBox);
        for (int i=0;i<filterOptions.size();i++) {

            filterCheckBoxes[i] = new CheckBox(wrapper);
            filterCheckBoxes[i].setText(filterOptions.get(i));
            filterCheckBoxes[i].setTextColor(getResources().getColor(R.color.grey_20));
            // A box is ticked when its name is one of the comma-separated selected names.
            if(!selectedFilters.equals("") && Arrays.asList(selectedFilters.split(",")).contains(filterOptions.get(i))){
                filterCheckBoxes[i].setChecked(true);
            }else{
                filterCheckBoxes[i].setChecked(false);
            }
            filterLayout.addView(filterCheckBoxes[i]);
        }
        dialog.show();
        // The attributes are set after show() so the WRAP_CONTENT size applies to the window that
        // is now visible.
        dialog.getWindow().setAttributes(layoutParams);
    }

    // Groups the flat values into records of five, sorts them by the third value and flattens them again
    private String[] sortVideoData(String[] videosArray) {
        List<String> listValues = new ArrayList<>();
        try {
            // Integer division drops a partial record: 12 values make 2 rows and the last 2 values
            // are lost; fewer than 5 give no rows and an empty result.
            String[][] matrix = new String[videosArray.length / 5][5];
            int j=0;
            for(int i=0;i<videosArray.length/5;i++) {
                matrix[i][0]=videosArray[j];
                matrix[i][1]=videosArray[j+1];
                matrix[i][2]=videosArray[j+2];
                matrix[i][3]=videosArray[j+3];
                matrix[i][4]=videosArray[j+4];
                j=j+5;
            }
            Arrays.sort(matrix, new Comparator<String[]>() {
                @Override
                public int compare(final String[] record1, final String[] record2) {
                    final String date1 = record1[2];
                    final String date2 = record2[2];
                    // Strings are compared lexically, so "2" sorts after "10".
                    return date1.compareTo(date2);
                }
            });
            for ( int i = 0; i < matrix.length; i++)
            {
                for ( int k = 0; k < matrix[i].length; k++)
                {
                    listValues.add(matrix[i][k]);
                }
            }
        } catch (Exception ignored) {
        }
        return listValues.toArray(new String[listValues.size()]);
    }

    /**
     * Must run after the layout is set, since it looks up views by id; it ends by starting the
     * periodic check and the sync.
     */
    private void initViews(){
        databaseHelper = new VideoDatabaseHelper(this);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchListView=(ListView)findViewById(R.id.search_list_view);
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        noItemLayout=findViewById(R.id.lyt_no_item);
        noItemInternetIcon=findViewById(R.id.lyt_no_item_internet_icon);
        noItemServerIcon=findViewById(R.id.lyt_no_item_server_icon);
        progressBar = findViewById(R.id.progress_bar);
        progressBarNoServer = findViewById(R.id.progress_bar_no_server);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.WaitMessge));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Queries are capped at 25 characters.
        searchEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(25) });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Each edit posts its own check on a new Handler; earlier ones are not cancelled,
                // and onDestroy does not remove them.
                android.os.Handler handler = new android.os.Handler();
                int typingDelay = 500;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(!TextUtils.isEmpty(editable)) {
                            updateNoItemVisibility();
                        }

                    }
                }, typingDelay);
            }
        });

        try {
            // If no id can be obtained, uniqueId stays null and String.valueOf sends the text
            // "null" to the server.
            uniqueId=AppUtils.getOrCreateDeviceId(this);
        } catch (Exception e) {
        }
        analytics = FirebaseAnalytics.getInstance(this);
        firebaseToken=AppUtils.getFcmToken(this);

        noConnectionLayout=findViewById(R.id.lyt_no_connection);
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.GONE);
                // After one second the screen closes and starts again from its own intent, so the
                // sync runs again from scratch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            finish();
                            startActivity(getIntent());
                        } catch (Exception e) {}
                    }
                }, 1000L);
            }
        });
        noServerLayout=findViewById(R.id.lyt_no_server);
        noServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBarNoServer.setVisibility(View.VISIBLE);
                noServerLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        startActivity(getIntent());
                    }
                }, 1000L);
            }
        });
        noItemLayout.setVisibility(View.GONE);
        noItemInternetIcon.setVisibility(View.GONE);
        noItemServerIcon.setVisibility(View.GONE);

        // The spinner stays up until VideoSyncTask's result handler hides it.
        showProgress();

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                showProgress();
                // The trimmed query and opened-from code are left in AppUtils before the details
                // screen opens.
                AppUtils.asSearchValue=searchView.getQuery().toString().trim();
                AppUtils.asVideoClickedFrom=2;
                // The tapped title is used both to look up the id and links and as the title
                // passed on.
                AS_VideoDetailsActivity.openVideoDetails(AS_SearchActivity.this,databaseHelper.getVideoIdAndLinks(searchListView.getItemAtPosition(position).toString(),1),searchListView.getItemAtPosition(position).toString());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                }, 800L);
            }
        });

        filterButton=findViewById(R.id.search_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showProgress();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        noItemLayout.setVisibility(View.GONE);
                        searchEditText.setText("");
                        showFilterDialog(v);
                    }
                }, 500L);
            }
        });


        searchView.onActionViewExpanded();
        searchEditText.setTextColor(getResources().getColor(R.color.grey_90));
        searchEditText.setHintTextColor(getResources().getColor(R.color.grey_40));
        searchEditText.setHint(getResources().getString(R.string.input_keyword));

        // hide the search icon and restyle the close button
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        // A 0x0 size keeps the magnifier icon in the layout but takes up no space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        searchIcon.setLayoutParams(params);
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setColorFilter(getResources().getColor(R.color.grey_60), PorterDuff.Mode.SRC_ATOP);
        closeButton.setImageResource(R.drawable.ic_close);
        noItemLayout.setVisibility(View.GONE);


        // A non-empty shared search filter replaces the filters, and the button label shows how
        // many there are.
        if(!AppUtils.asSearchFilter.equals("")){
            selectedFilters= AppUtils.asSearchFilter;
        }
        // Without this the button keeps its layout label even when a shared filter was restored.
        if(!selectedFilters.equals("")){
            filterButton.setText("FILTER ("+selectedFilters.split(",").length+")");
        }
        schedulePeriodicCheck();
        syncTask = new VideoSyncTask();
        // Sync runs once per screen start; the retry layouts start it again by recreating the
        // activity.
        syncTask.execute((Void) null);
    }

    /**
     * Re-posts itself every second, so it keeps running after it is first called, until onDestroy
     * removes it. It only refreshes the empty state while the query box is empty.
     */
    private void schedulePeriodicCheck() {
        // Until the sync sets an adapter, this shows the no-item layout about a second after start
        // whenever the box is empty and noItemEnabled is still true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(searchEditText.getText())) {
                    updateNoItemVisibility();
                }
                schedulePeriodicCheck();
            }
        }, 1000L); // Schedule to run after 1 second
    }

    /**
     * Clears noItemEnabled so later checks leave noItemLayout alone, hides that layout and shows
     * the no-internet icon when the network is down, otherwise the no-server icon.
     */
    private void showNoItemIcon(){
        if(!NetworkUtils.isNetworkAvailable(this)) {
            noItemInternetIcon = findViewById(R.id.lyt_no_item_internet_icon);
            noItemEnabled = false;
            noItemLayout.setVisibility(View.GONE);
            noItemInternetIcon.setVisibility(View.VISIBLE);
        }
        else{
            View serverIcon = findViewById(R.id.lyt_no_item_server_icon);
            noItemEnabled = false;
            noItemLayout.setVisibility(View.GONE);
            serverIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the no-item layout when there is no adapter or it has no rows, hides it otherwise, and
     * does nothing once showNoItemIcon has run.
     */
    private void updateNoItemVisibility() {
        if (noItemEnabled) {
            noItemLayout = findViewById(R.id.lyt_no_item);
            if ((searchAdapter != null && searchAdapter.getCount() != 0)) {
                noItemLayout.setVisibility(View.GONE);
            } else {
                noItemLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showProgress() {
        try {
            // Showing a dialog on a closing activity can throw, so it is skipped and any other
            // error is ignored.
            if(!this.isFinishing()){
                progressDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    public void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {
        }
        // Colouring the status bar needs API 21 or higher, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.grey_20));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view comes from data binding, so binding.searchListView and
        // binding.searchView point to the same views that initViews finds by id.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_as_search);
        setupToolbar();
        initViews();

    }

    @Override
    public void onDestroy() {
        hideProgress();
        // Stops the repeating check; without this it would keep touching views after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Fetches video records from the server on a background thread, replaces or adds to the stored
     * videos, and in the result handler shows the list or an error state.
     */
    public class VideoSyncTask extends AsyncTask<Void, Void, Integer> {

        /**
         * All items' "allvideos" strings joined with '#'.
         */
        private String videoData="";
        private String accumulatedVideos="";
        /**
         * Version stored in settings before the request; compared with serverVersion after a
         * successful clearing sync.
         */
        private String versionNo="0";
        /**
         * 1 when the server asks for the stored videos to be cleared before the new ones are
         * inserted.
         */
        private int deleteFlag=0;
        private int serverVersion=0;
        @Override
        protected Integer doInBackground(Void... voids) {
            // 99 marks any failure; a null reply, an empty details array or an exception leaves or
            // resets it to 99.
            Integer return_code = 99;

            List<NameValuePair> params = new ArrayList<>();
            int total_videos=databaseHelper.getVideoCount(1);
            // A settings row is created first so getVersionNo has a row to read.
            if(databaseHelper.getSettingsCount(1)<=0){
                databaseHelper.insertSettingsIfEmpty("1",1);
            }
            versionNo=databaseHelper.getVersionNo(1);
            params.add(new BasicNameValuePair("UniqueID", String.valueOf(uniqueId)));
            params.add(new BasicNameValuePair("CurrentAppVersion", String.valueOf(AppUtils.versionName)));
            params.add(new BasicNameValuePair("CurrentAppVersionCode", String.valueOf(AppUtils.versionCode)));
            params.add(new BasicNameValuePair("FirebaseTokenValue", String.valueOf(firebaseToken)));
            params.add(new BasicNameValuePair("TotalVideos", String.valueOf(total_videos)));
            params.add(new BasicNameValuePair("VersionNo", String.valueOf(versionNo)));
            try {
                JSONObject json = httpClient.request(AppUtils.videoSearchUrl, "POST",
                        params);
                if (json != null) {
                    // Any value from the server is returned as is; the result handler treats
                    // everything except 1 as failure.
                    return_code=json.getInt("success");
                    if(return_code==1){
                        JSONArray detailsArray = json.getJSONArray("details");
                        if(detailsArray.length()>0){
                            JSONObject jsonitem = detailsArray.getJSONObject(0);
                            deleteFlag=jsonitem.getInt("delete");
                            serverVersion=jsonitem.getInt("versionno");
                            // Every item's "allvideos" is kept, joined with '#' like the records (an
                            // empty one adds no separator), while the delete flag and version
                            // number come from the first item.
                            for (int i = 0; i < detailsArray.length(); i++) {
                                jsonitem = detailsArray.getJSONObject(i);
                                String videos = jsonitem.getString("allvideos");
                                videoData = TextUtils.isEmpty(videoData) || TextUtils.isEmpty(videos) ? videoData + videos : videoData + "#" + videos;
                            }
                            if(deleteFlag==1){
                                // Stored videos are cleared before the new set is inserted; the
                                // else branch inserts without clearing.
                                databaseHelper.deleteVideos(1);
                                String resultStr=videoData;
                                String[] videosArray=resultStr.split("#");
                                if(!TextUtils.isEmpty(accumulatedVideos)) {
                                    accumulatedVideos=accumulatedVideos+"#"+resultStr;
                                }else{
                                    accumulatedVideos=resultStr;
                                }
                                videosArray=(sortVideoData(videosArray));
                                int j=0;
                                for(int i=0;i<videosArray.length/5;i++){
                                    // Values one to four go in as text and the fifth must parse as
                                    // an integer; a bad fifth value throws, the task returns 99,
                                    // and rows inserted before it are kept.
                                    databaseHelper.insertVideo(videosArray[j],videosArray[j+1],videosArray[j+2],videosArray[j+3],1,Integer.parseInt(videosArray[j+4]),"","","","","","","","");
                                    j=j+5;
                                }
                            }else{
                                String resultStr=videoData;
                                String[] videosArray=resultStr.split("#");
                                if(!TextUtils.isEmpty(accumulatedVideos)) {
                                    accumulatedVideos=accumulatedVideos+"#"+resultStr;
                                }else{
                                    accumulatedVideos=resultStr;
                                }
                                videosArray=(sortVideoData(videosArray));
                                int j=0;
                                for(int i=0;i<videosArray.length/5;i++){
                                    databaseHelper.insertVideo(videosArray[j],videosArray[j+1],videosArray[j+2],videosArray[j+3],1,Integer.parseInt(videosArray[j+4]),"","","","","","","","");
                                    j=j+5;
                                }
                            }

                        }else{
                            return_code = 99;
                        }
                    }
                }
            } catch (Exception e) {
                return_code = 99;
            }
            return return_code;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            try {
                noItemInternetIcon.setVisibility(View.GONE);
                noItemServerIcon.setVisibility(View.GONE);
                syncTask=null;
                if(success==1){
                    if(deleteFlag==1){
                        // The server version is only saved after a clearing sync, and only when it
                        // differs from the stored one.
                        if(!versionNo.equals(String.valueOf(serverVersion))){
                            databaseHelper.updateVersionNo(Integer.toString(serverVersion),1);
                        }
                    }
                    // The current selectedFilters, including one restored from AppUtils, decides
                    // which titles are listed.
                    searchResults = databaseHelper.getVideoTitles(selectedFilters,1,AS_SearchActivity.this);

                    searchView.setVisibility(View.VISIBLE);
                    searchEditText.setText("");
                    searchAdapter = new StringSearchAdapter(searchResults);
                    binding.searchListView.setAdapter(searchAdapter);
                    SearchView.OnQueryTextListener queryTextListener =
                            new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String query) {
                                    // Reads the searchAdapter field at each change, so after the
                                    // filter dialog swaps in a new adapter, typing filters that
                                    // one.
                                    searchAdapter.getFilter().filter(query);
                                    return false;
                                }
                            };
                    binding.searchView.setOnQueryTextListener(queryTextListener);
                }else{
                    noItemLayout.setVisibility(View.VISIBLE);
                    // The layout shown just above is hidden again here in favour of the network or
                    // server icon.
                    showNoItemIcon();
                }
            } catch (Exception e) {
                noItemLayout.setVisibility(View.VISIBLE);
                showNoItemIcon();
            }
            // The spinner stays at least one more second after the list or error state is shown.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            }, 1000L);
            // After a failure this does nothing, because showNoItemIcon has turned off
            // noItemEnabled.
            updateNoItemVisibility();
        }

        @Override
        protected void onCancelled() {
            // Clears the reference, as the result handler does, so a cancelled task isn't kept.
            syncTask = null;
        }
    }

}
