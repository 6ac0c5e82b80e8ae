/*
 * Shows a daily report as four child fragments in a tabbed ViewPager under a custom action bar,
 * and resets the "daily" SharedPreferences file as it starts. onCreate empties that file;
 * onViewCreated builds the pager and tabs and then writes default daily values. onResume builds
 * the pager only if it has no adapter, and otherwise refreshes it. The fragment registers as
 * MainActivity's back handler on attach, and back or the home button unregisters it and pops the
 * activity back stack. "DAILY_POS" is set to 1 both when the view is inflated and when the
 * fragment is destroyed.
 */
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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.PreferenceHelper;

public class DailyReportFragment2 extends Fragment implements MainActivity.BackHandler {

    TabLayout tabLayout;

    /**
     * Removes every key in the "daily" file; apply() commits in memory at once and writes to disk
     * asynchronously.
     */
    private void clearDailyPrefs(){
        SharedPreferences.Editor editor = requireActivity().getSharedPreferences("daily", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Rewrites the daily keys with a mode of 0 and empty strings, so after the clear in onCreate
     * these keys hold known defaults rather than being absent.
     */
    private void resetDailyPrefs(){
        SharedPreferences.Editor editor = requireActivity().getSharedPreferences("daily", Context.MODE_PRIVATE).edit();

        editor.putInt("dailyMode", 0);
        editor.putString("dailyStart", "");
        editor.putString("dailyEnd", "");
        editor.putString("dailySaveDay", "");
        editor.apply();

    }

    /**
     * Each call makes a new adapter on the child fragment manager with new fragment instances.
     * Insertion order fixes the page index: 0 overview, 1 DailyReportFragment, 2 before meal, 3
     * after meal.
     */
    private void setupPager(ViewPager viewPager) {
        TabsAdapter adapter = new TabsAdapter(getChildFragmentManager());
        adapter.addTab(new DailyOverviewFragment(),  getString(R.string.tab_overall));
        adapter.addTab(new DailyReportFragment(), getString(R.string.tab_empty));
        adapter.addTab(new DailyBeforeMealFragment(), getString(R.string.tab_before));
        adapter.addTab(new DailyAfterMealFragment(), getString(R.string.tab_after));

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceHelper.putInt(requireContext(),"DAILY_POS",1);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull android.view.MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up/home button follows the same path as the system back button.
            case android.R.id.home:
                handleBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // setDisplayOptions with one flag replaces the whole option mask, so only
            // DISPLAY_SHOW_CUSTOM remains set after this call.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.custom_actionbar_report_daily);
        }

        View rootView = getView();
        if (rootView != null) {

            ViewPager viewPager = rootView.findViewById(R.id.viewpager_daily);
            if (viewPager != null) {
                PagerAdapter adapter = viewPager.getAdapter();
                // onViewCreated already attaches an adapter, so this branch runs only for a pager
                // without one; otherwise the existing pages are just told to refresh.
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
        String lang = LanguageUtil.getLanguage(requireContext());
        // Spanish tab labels get a scrollable strip; every other language uses fixed, equal-width
        // tabs.
        int tabMode = lang.equals("es") ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED;
        tabLayout.setTabMode(tabMode);

        // Runs after clearDailyPrefs in onCreate, so the first time the view is created for this
        // instance the file holds only these defaults.
        resetDailyPrefs();

    }

    /**
     * Keeps fragments and titles in two parallel lists, and addTab keeps them the same length so
     * index pos matches in both. getItem returns the stored instance instead of creating one.
     */
    static class TabsAdapter extends FragmentPagerAdapter {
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
            // Clearing the handler first stops the activity from routing later back presses here.
            // Any exception, such as a host that is not MainActivity, is printed and swallowed.
            MainActivity activity = (MainActivity) requireActivity();
            activity.setBackHandler(null);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // With an empty back stack nothing is popped, and the only effect is the unregistering
            // above.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove old data
        clearDailyPrefs();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        PreferenceHelper.putInt(requireContext(),"DAILY_POS", 1);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.report_daily, viewGroup, false);
    }

}
