/*
 * Channel explorer that applies the saved night theme before inflating, then fills a ViewPager
 * with one RssSearchFragment per entry of TAB_TITLES. Each fragment learns its tab from the
 * "numtab" argument, and the TabLayout takes its tabs and titles from the adapter.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

// The channel explorer: categories, search and my channels, each a tab of RssSearchFragment.
public class RssSearch extends AppCompatActivity {

    /**
     * The order fixes each tab's index (0 categories, 1 search, 2 my channels), and the length
     * sets the page count and the offscreen limit.
     */
    private static final int[] TAB_TITLES = {R.string.tab_categories, R.string.tab_search, R.string.tab_my_channels};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("com.syrilor.foo.simplerssreader", Context.MODE_PRIVATE);
        Utiles.nightmode = prefs.getBoolean("nightmode", false);
        setTheme(Utiles.nightmode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_search);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // all three tabs stay, so no fragment's view is destroyed (and the first run's list opened) while exploring
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putInt("numtab", position);
                RssSearchFragment fragment = new RssSearchFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Builds one tab per adapter page, titled by getPageTitle, and keeps the tabs and swipes
        // in step.
        tabLayout.setupWithViewPager(viewPager);
    }
}
