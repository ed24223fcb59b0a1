/*
 * Hosts a screen with a toolbar and a two-tab pager, one tab for home content and one for
 * favourite videos, with tab titles taken from string resources. onCreate must set the content
 * view before setupToolbar and setupViewPager, because both look up their views by id in that
 * layout. The menu's search item clears the static search filter in AppUtils and then opens the
 * search activity. The toolbar's up button closes this activity.
 */
package com.landetix.www.landetix;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.fragment.FavoriteVideosFragment;
import com.landetix.www.landetix.fragment.HomeFragment;
import com.landetix.www.landetix.model.NonSwipeableViewPager;
import com.landetix.www.landetix.net.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

public class AS_VideosActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private NonSwipeableViewPager viewPager;
    private TabLayout tabLayout;
    private PageAdapter pageAdapter;
    private FirebaseAnalytics firebaseAnalytics;

    private void setupViewPager() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        pageAdapter = new PageAdapter(getSupportFragmentManager());
        pageAdapter.addFragment(new HomeFragment(), getString(R.string.tab_menu_home));
        pageAdapter.addFragment(new FavoriteVideosFragment(), getString(R.string.tab_menu_favorite));
        // The limit of 3 is larger than the two pages added, so once both fragments are created
        // they stay attached when the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pageAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void setupToolbar(int toolbarId) {
        toolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(toolbar);
        // If there is no action bar, the exception is caught and the toolbar keeps its default
        // title and has no up button, but setup goes on.
        try {
            getSupportActionBar().setTitle("Fun with AumSum");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
        }
        // This runs even when the action bar calls above threw, because it sits outside the try
        // block.
        ActivityHelper.applyTheme(AS_VideosActivity.this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() ends this activity, so up behaves like back; the result from super is returned
        // unchanged.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_as_videos);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setupToolbar(R.id.toolbar);
        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) {
            // asSearchFilter is a static field, so it is cleared here to keep an earlier query from
            // reaching the new search screen.
            AppUtils.asSearchFilter = "";
            startActivity(new Intent(this, AS_SearchActivity.class));
        }
        // Search is not reported as consumed here; every item, search included, also goes through
        // the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds fragments and titles in two parallel lists, so addFragment must always append to both
     * to keep the same index for a page and its title. All pages must be added before setAdapter,
     * because the pager reads getCount then.
     */
    private class PageAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException from the
            // list.
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

}
