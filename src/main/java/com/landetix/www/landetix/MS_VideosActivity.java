package com.landetix.www.landetix;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.q;
import android.support.v7.app.d;
import android.support.v7.app.e;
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

/**
 * Hosts the Home and Favorite tabs in a pager that cannot be swiped, with the action bar handled
 * through the delegate.
 */
public class MS_VideosActivity extends com.b.a.a_2 implements d {

    private TabPagerAdapter pagerAdapter;
    private NonSwipeableViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private e delegate;
    VideoDatabaseHelper sessionHelper = null;
    private FirebaseAnalytics firebaseAnalytics;

   private void setupViewPager() {

        sessionHelper = new VideoDatabaseHelper(this);

        this.tabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
        this.viewPager = (NonSwipeableViewPager) this.findViewById(R.id.view_pager);
        this.pagerAdapter = new TabPagerAdapter(this.f());
        this.pagerAdapter.addFragment(new MSHomeFragment(), getString(R.string.tab_menu_home));
        this.pagerAdapter.addFragment(new FavoriteVideosFragment2(), getString(R.string.tab_menu_favorite));
        // The limit of 3 exceeds the two pages, so both fragments stay alive when switching tabs.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout.setupWithViewPager(this.viewPager);
    }

    private class TabPagerAdapter extends q {
        private final List<g> fragments = new ArrayList();
        private final List<String> titles = new ArrayList();


        public TabPagerAdapter(l fm) {
            super(fm);
        }

        @Override
        public g a(int position) {
            return this.fragments.get(position);
        }

        /**
         * Fragments and titles are parallel lists and must always be added together so that
         * indexes match.
         */
        public void addFragment(g fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }


        @Override
        public int b() {
            return this.fragments.size();
        }

        @Override
        public CharSequence b(int position) {
            return this.titles.get(position);
        }
    }

    @Override
    public android.support.v7.view.b a(android.support.v7.view.b.a_2 callback) {
        return null;
    }

    @Override
    public void a(android.support.v7.view.b mode) {

    }

    @Override
    public void b(android.support.v7.view.b mode) {

    }

    @Override
    protected int j() {
        return R.layout.activity_ms_demo_videos;
    }

    public void setupToolbar() {
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.delegate.a(this.toolbar);
        try {
            this.delegate.a().a("Premium Membership");
            this.delegate.a().b(true);
            this.delegate.a().a(true);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate must be created before it is used. The layout is set through it, and
        // setupToolbar runs only after that so its view lookup finds the toolbar.
        this.delegate = e.a(this, this);
        this.delegate.a(savedInstanceState);
        this.delegate.b(R.layout.activity_ms_videos);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.setupViewPager();
        this.setupToolbar();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        delegate.b().inflate(R.menu.menu_activity_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == android.R.id.home) {
            this.finish();
        } else if (item.getItemId() == R.id.search) {
            // An empty category leaves search unrestricted, unlike the subject screen.
            AppUtils.selectedCategory = "";
            this.startActivity(new Intent(MS_VideosActivity.this, MS_SearchActivity.class));
        }


        return super.onOptionsItemSelected(item);
    }


    public void yourPublicMethod(final View view)
    {

        this.onPurchaseButtonClicked(view);

    }
}
