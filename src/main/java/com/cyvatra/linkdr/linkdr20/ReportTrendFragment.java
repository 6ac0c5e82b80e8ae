package com.cyvatra.linkdr.linkdr20;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import util.PreferenceHelper;

/**
 * A simple {@link Fragment} subclass that hosts the graph, statistics and
 * share tabs of the trend report.
 */
public class ReportTrendFragment extends Fragment implements MainActivity.BackPressListener {

    TabLayout tabLayout;
    private String shareMode = "0";

    public ReportTrendFragment() {
        // Required empty public constructor.
    }

    /**
     * Titles and fragments are kept in parallel lists, so addFragment is the only way to add to
     * them, which keeps their indexes aligned.
     */
    static class TabPagerAdapter extends androidx.fragment.app.r_2 {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(androidx.fragment.app.m_2 fm) {
            super(fm);
        }

        @Override
        public int c() {
            return fragments.size();
        }

        @Override
        public CharSequence e(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment q(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Empties the "dialog" preferences when the fragment is created, and resetDialogPrefs then
     * writes defaults once the view exists.
     */
    private void clearDialogPrefs() {
        SharedPreferences sharedPref = x1().getSharedPreferences("dialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();
    }

    private void resetDialogPrefs() {

        SharedPreferences sharedPref = x1().getSharedPreferences("dialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("mode", 0);
        editor.putString("startDate", "");
        editor.putString("endDate", "");
        editor.putString("saveEndDate", "");
        editor.putInt("testPerDay", 0);
        editor.apply();

    }

    private void setupTabs(ViewPager viewPager) {

        TabPagerAdapter adapter = new TabPagerAdapter(x());
        adapter.addFragment(new TrendFragment(), Y(R.string.tab_graph));
        adapter.addFragment(new GlucoseStatisticsFragment(), Y(R.string.tab_statistics));
        adapter.addFragment(new ShareReportFragment(), Y(R.string.tab_share));

        viewPager.setAdapter(adapter);

    }

    @Override
    public void A0() {
        super.A0();

        PreferenceHelper.putInt(y1(), "TREND_POS", 1);

    }

    @Override
    public boolean J0(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }

        return super.J0(item);

    }

    @Override
    public void Q0() {
        super.Q0();

        MainActivity myActivity = (MainActivity) x1();
        androidx.appcompat.app.a_2 actionBar = myActivity.M();

        if (actionBar != null) {
            actionBar.t(true);
            actionBar.v(true);
            actionBar.u(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.r(R.layout.custom_actionbar_report_trend);
        }

        myActivity.setBackHandler(this);

        View rootView = a0();

        if (rootView != null) {
            ViewPager viewPager = rootView.findViewById(R.id.viewpager);

            if (viewPager != null) {

                androidx.viewpager.widget.a_2 viewPagerAdapter = viewPager.getAdapter();

                // The adapter is built only if the view has none, which avoids adding the tabs
                // twice when onViewCreated already set it up. Otherwise the existing pages are
                // told to refresh.
                if (viewPagerAdapter == null) {
                    setupTabs(viewPager);

                    tabLayout = (TabLayout) rootView.findViewById(R.id.result_tabs);
                    tabLayout.setupWithViewPager(viewPager);

                } else {
                    viewPagerAdapter.i();
                }

            }

        }

    }

    @Override
    public void U0(View view, Bundle savedInstanceState) {
        super.U0(view, savedInstanceState);

        final ViewPager viewPager = view.findViewById(R.id.viewpager);
        setupTabs(viewPager);

        tabLayout = view.findViewById(R.id.result_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // When opened with SHAREMODE "1", the third tab (share) is selected once, and then the
        // flag is reset so a recreated view starts on the first tab.
        if (shareMode.equals("1")) {

            TabLayout.g_2 tabRef = tabLayout.A(2);
            if (tabRef != null) {
                tabRef.l();
            }

            shareMode = "0";

        }

        resetDialogPrefs();

    }

    @Override
    public void handleBack() {

        try {

            MainActivity myActivity = (MainActivity) x1();
            myActivity.setBackHandler(null);

            androidx.fragment.app.m_2 fm = myActivity.D();

            // Pops back only when there is an entry, so the stack is never popped while empty.
            if (fm.l0() > 0) {
                fm.S0();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void s0(Context context) {
        super.s0(context);

        Activity activity = (Activity) context;
        ((MainActivity) activity).setBackHandler(this);

    }

    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);

        I1(true);
        PreferenceHelper.putInt(y1(), "TREND_POS", 1);

        Bundle intentBundle = w();

        if (intentBundle != null) {

            // The Bundle may lack the key, in which case getString returns null and the later
            // equals call would throw.
            shareMode = intentBundle.getString("SHAREMODE");

        } else {

            shareMode = "0";

        }

        clearDialogPrefs();

    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        PreferenceHelper.putInt(y1(), "TREND_POS", 1);

        return inflater.inflate(R.layout.report_analysis, container, false);

    }

}
