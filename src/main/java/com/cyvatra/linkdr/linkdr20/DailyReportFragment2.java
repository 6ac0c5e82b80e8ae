package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.r_2;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import util.LanguageUtil;
import util.PreferenceHelper;

public class DailyReportFragment2 extends Fragment implements MainActivity.BackPressListener {

    TabLayout tabLayout;

    /**
     * Removes every key in the "daily" file, unlike resetDailyPrefs, which writes default values.
     */
    private void clearDailyPrefs(){
        SharedPreferences.Editor editor = x1().getSharedPreferences("daily", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    private void resetDailyPrefs(){
        SharedPreferences.Editor editor = x1().getSharedPreferences("daily", Context.MODE_PRIVATE).edit();

        editor.putInt("dailyMode", 0);
        editor.putString("dailyStart", "");
        editor.putString("dailyEnd", "");
        editor.putString("dailySaveDay", "");
        editor.apply();

    }

    /**
     * Tab order is fixed as overview, empty, before meal and after meal, and each call creates new
     * fragment instances for the adapter.
     */
    private void setupPager(ViewPager viewPager) {
        TabsAdapter adapter = new TabsAdapter(x());
        adapter.addTab(new DailyOverviewFragment(),  getString(R.string.tab_overall));
        adapter.addTab(new DailyReportFragment(), getString(R.string.tab_empty));
        adapter.addTab(new DailyBeforeMealFragment(), getString(R.string.tab_before));
        adapter.addTab(new DailyAfterMealFragment(), getString(R.string.tab_after));

        viewPager.setAdapter(adapter);
    }

    @Override
    public void A0() {
        super.A0();
        PreferenceHelper.putInt(y1(),"DAILY_POS",1);
    }

    @Override
    public boolean J0(@NonNull android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                return true;
        }
        return super.J0(item);
    }

    @Override
    public void Q0() {
        super.Q0();

        AppCompatActivity activity = (AppCompatActivity) x1();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.t(true);
            actionBar.v(true);
            actionBar.u(16);
            actionBar.r(R.layout.custom_actionbar_report_daily);
        }

        View rootView = a0();
        if (rootView != null) {

            ViewPager viewPager = rootView.findViewById(R.id.viewpager_daily);
            if (viewPager != null) {
                PagerAdapter adapter = viewPager.getAdapter();
                // The pager is only built when it has no adapter yet, so repeated calls refresh
                // the existing tabs instead of adding a second set.
                if (adapter == null) {
                    setupPager(viewPager);
                    tabLayout = rootView.findViewById(R.id.result_tabs_daily);
                    tabLayout.setupWithViewPager(viewPager);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager viewPager = view.findViewById(R.id.viewpager_daily);
        setupPager(viewPager);
        tabLayout = view.findViewById(R.id.result_tabs_daily);
        tabLayout.setupWithViewPager(viewPager);
        String lang = LanguageUtil.getLanguage(y1());
        // Spanish tab titles get a scrollable strip; every other language keeps fixed, equal-width
        // tabs.
        int tabMode = lang.equals("es") ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED;
        tabLayout.setTabMode(tabMode);

        // The daily keys go back to their defaults each time the view is created: mode 0 and empty
        // start, end and save-day strings.
        resetDailyPrefs();

    }

    /**
     * Fragments and titles are kept in parallel lists that addTab always grows together, so a
     * position below getCount is valid for both.
     */
    static class TabsAdapter extends r_2 {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return titles.get(pos);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        public void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    @Override
    public void handleBack() {
        try {
            MainActivity activity = (MainActivity) x1();
            // The back handler is cleared first, so this fragment stops receiving back presses
            // once it starts leaving.
            activity.setBackHandler(null);
            FragmentManager fragmentManager = activity.D();
            if (fragmentManager.l0() > 0) {
                fragmentManager.S0();
            }
        } catch (Exception e) {
            // Any failure here, including a host that is not a MainActivity, is printed and
            // swallowed, and the back press then has no further effect.
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }

    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);

        // remove old data
        clearDailyPrefs();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        PreferenceHelper.putInt(y1(),"DAILY_POS", 1);
        return layoutInflater.inflate(R.layout.report_daily, viewGroup, false);
    }

}
