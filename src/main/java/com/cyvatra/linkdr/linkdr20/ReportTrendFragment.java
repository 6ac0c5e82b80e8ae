/*
 * Hosts the trend report as three tabs in a ViewPager (graph, statistics and share), with
 * TabLayout titles taken from the adapter. While attached and on each resume it registers as
 * MainActivity's back handler, and both that handler and the home button pop the activity's back
 * stack. It empties the dialog SharedPreferences in onCreate and writes their default values in
 * onViewCreated, and it stores 1 under TREND_POS in onCreate, onCreateView and onDestroy. A
 * SHAREMODE argument of "1" opens the share tab once.
 */
package com.cyvatra.linkdr.linkdr20;

import android.app.ActionBar;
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

import com.cyvatra.linkdr.linkdr20.common.PreferenceHelper;

/**
 * A simple {@link Fragment} subclass that hosts the graph, statistics and
 * share tabs of the trend report.
 */
public class ReportTrendFragment extends Fragment implements MainActivity.BackHandler {

    TabLayout tabLayout;
    /**
     * Copied from the SHAREMODE argument in onCreate; "1" selects the share tab in onViewCreated
     * and is then set back to "0".
     */
    private String shareMode = "0";

    public ReportTrendFragment() {
        // Required empty public constructor.
    }

    /**
     * fragments and titles are parallel lists kept in step by addFragment, so one position indexes
     * both.
     */
    static class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Removes every key from the dialog preferences; resetDialogPrefs writes the default values
     * back in onViewCreated, so the file is empty only in between.
     */
    private void clearDialogPrefs() {
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("dialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();
    }

    private void resetDialogPrefs() {

        SharedPreferences sharedPref = requireActivity().getSharedPreferences("dialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("mode", 0);
        editor.putString("startDate", "");
        editor.putString("endDate", "");
        editor.putString("saveEndDate", "");
        editor.putInt("testPerDay", 0);
        editor.apply();

    }

    /**
     * Builds new child fragments on every call; the tab order is graph (0), statistics (1) and
     * share (2), which onViewCreated relies on when it selects index 2.
     */
    private void setupTabs(ViewPager viewPager) {

        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new TrendFragment(), getString(R.string.tab_graph));
        adapter.addFragment(new GlucoseStatisticsFragment(), getString(R.string.tab_statistics));
        adapter.addFragment(new ShareReportFragment(), getString(R.string.tab_share));

        viewPager.setAdapter(adapter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PreferenceHelper.putInt(requireContext(), "TREND_POS", 1);

    }

    /**
     * The home button reaches this method because onCreate calls setHasOptionsMenu(true);
     * returning true marks it as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity myActivity = (MainActivity) requireActivity();
        androidx.appcompat.app.ActionBar actionBar = myActivity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_report_trend);
        }

        // Registered again on each resume, since other fragments, GlucoseSummaryFragment among
        // them, set the handler to null when attached.
        myActivity.setBackHandler(this);

        View rootView = getView();

        if (rootView != null) {
            ViewPager viewPager = rootView.findViewById(R.id.viewpager);

            if (viewPager != null) {

                androidx.viewpager.widget.PagerAdapter viewPagerAdapter = viewPager.getAdapter();

                // onViewCreated always sets an adapter, so tabs are built here only if the pager
                // has none; otherwise the existing adapter is told to refresh.
                if (viewPagerAdapter == null) {
                    setupTabs(viewPager);

                    tabLayout = (TabLayout) rootView.findViewById(R.id.result_tabs);
                    tabLayout.setupWithViewPager(viewPager);

                } else {
                    viewPagerAdapter.notifyDataSetChanged();
                }

            }

        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewPager viewPager = view.findViewById(R.id.viewpager);
        setupTabs(viewPager);

        tabLayout = view.findViewById(R.id.result_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Tab 2 is the share tab; shareMode is reset so that a later view of this fragment opens
        // on the first tab.
        if (shareMode.equals("1")) {

            TabLayout.Tab tabRef = tabLayout.getTabAt(2);
            if (tabRef != null) {
                tabRef.select();
            }

            shareMode = "0";

        }

        resetDialogPrefs();

    }

    /**
     * Clears itself as handler, then pops one back stack entry if there is one; with an empty
     * stack it only clears the handler, and a failure such as a missing activity is printed.
     */
    @Override
    public void handleBack() {

        try {

            MainActivity myActivity = (MainActivity) requireActivity();
            myActivity.setBackHandler(null);

            androidx.fragment.app.FragmentManager fm = myActivity.getSupportFragmentManager();

            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registers before any view exists; the cast requires MainActivity as the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ((MainActivity) context).setBackHandler(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        PreferenceHelper.putInt(requireContext(), "TREND_POS", 1);

        // When arguments exist they must hold SHAREMODE, since onViewCreated calls equals on the
        // value read here.
        Bundle intentBundle = getArguments();

        if (intentBundle != null) {

            shareMode = intentBundle.getString("SHAREMODE");

        } else {

            shareMode = "0";

        }

        clearDialogPrefs();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        PreferenceHelper.putInt(requireContext(), "TREND_POS", 1);

        return inflater.inflate(R.layout.report_analysis, container, false);

    }

}
