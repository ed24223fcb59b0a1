/*
 * Hosts a two-tab screen, with MSHomeFragment as the home tab and FavoriteVideosFragment2 as the
 * favorites tab, in a NonSwipeableViewPager linked to a TabLayout under a toolbar titled "Premium
 * Membership". It extends BaseBillingActivity and reaches the support action bar, the menu
 * inflater and the content view through its own AppCompatDelegate. onCreate must therefore create
 * the delegate, initialise it and set its layout before setupViewPager and setupToolbar look up
 * views. The search item clears the shared search filter before opening search, and the subscribe
 * button forwards to the base class's purchase flow.
 */
package com.landetix.www.landetix;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.fragment.FavoriteVideosFragment2;
import com.landetix.www.landetix.fragment.MSHomeFragment;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.model.NonSwipeableViewPager;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MS_VideosActivity extends com.billing.base.BaseBillingActivity implements AppCompatCallback {

    private TabPagerAdapter pagerAdapter;
    private NonSwipeableViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private AppCompatDelegate delegate;
    VideoDatabaseHelper dbHelper = null;
    private FirebaseAnalytics firebaseAnalytics;

   private void setupViewPager() {

        dbHelper = new VideoDatabaseHelper(this);

        this.tabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
        this.viewPager = (NonSwipeableViewPager) this.findViewById(R.id.view_pager);
        this.pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());
        this.pagerAdapter.addFragment(new MSHomeFragment(), getString(R.string.tab_menu_home));
        this.pagerAdapter.addFragment(new FavoriteVideosFragment2(), getString(R.string.tab_menu_favorite));
        // A limit of 3 exceeds the two pages, so both fragments stay created while the user
        // switches tabs.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout.setupWithViewPager(this.viewPager);
    }

    /**
     * Holds fragments and titles in two parallel lists; addFragment appends to both, so index i
     * refers to the same tab in getItem and getPageTitle.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList();
        private final List<String> titles = new ArrayList();


        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }


        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }

    @Override
    public android.support.v7.view.ActionMode onWindowStartingSupportActionMode(android.support.v7.view.ActionMode.Callback callback) {
        return null;
    }

    @Override
    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {

    }

    /**
     * Layout id handed to the base class through this override; the delegate sets
     * activity_ms_videos separately in onCreate.
     */
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_ms_demo_videos;
    }

    public void setupToolbar() {
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // The toolbar is installed through the delegate, and any exception while configuring the
        // bar is ignored.
        this.delegate.setSupportActionBar(this.toolbar);
        try {
            this.delegate.getSupportActionBar().setTitle("Premium Membership");
            this.delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.delegate.getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.delegate = AppCompatDelegate.create(this, this);
        this.delegate.onCreate(savedInstanceState);
        this.delegate.setContentView(R.layout.activity_ms_videos);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.setupViewPager();
        this.setupToolbar();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated with the delegate's inflater, using the same menu resource as
        // MS_ShowAllVideosActivity.
        delegate.getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The up arrow closes the screen. Search empties AppUtils.msSearchFilter, where
        // MS_ShowAllVideosActivity stores its subject, before opening MS_SearchActivity.
        if (id == android.R.id.home) {
            this.finish();
        } else if (item.getItemId() == R.id.search) {
            AppUtils.msSearchFilter = "";
            this.startActivity(new Intent(MS_VideosActivity.this, MS_SearchActivity.class));
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * Subscribe button handler that passes the clicked view to the base class's
     * onPurchaseButtonClicked.
     */
    public void onSubscribeClicked(final View view)
    {

        this.onPurchaseButtonClicked(view);

    }
}
