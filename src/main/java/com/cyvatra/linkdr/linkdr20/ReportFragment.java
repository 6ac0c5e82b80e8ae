/*
 * Shows a report menu whose three buttons each open a different report screen through the host
 * MainActivity, and puts a custom report action bar in place whenever the fragment resumes. The
 * host must be a MainActivity, because both attach and the click handlers cast to it.
 */
package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class ReportFragment extends Fragment implements MainActivity.BackHandler {

    public static ReportFragment newInstance () {
        return new ReportFragment ();
    }

    @Override
    public void onResume () {
        super.onResume () ;
        // Requires an AppCompatActivity host; the action bar is null when the theme provides none,
        // so it is left untouched then.
        ActionBar actionBar = ((AppCompatActivity)requireActivity ()).getSupportActionBar () ;

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled (false) ;
            actionBar.setHomeButtonEnabled (true) ;
            // setDisplayOptions replaces every display flag, so only the custom view below is
            // shown, without the title or home/up icon.
            actionBar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM) ;
            actionBar.setCustomView (R.layout.custom_actionbar_report) ;
        }
    }

    @Override
    public void handleBack () {
        // requireActivity throws IllegalStateException once detached; that, or a failed cast, is
        // caught and printed instead of crashing.
        try {
            ((MainActivity)requireActivity ()).setBackHandler (null) ;
        } catch (Exception e) {
            e.printStackTrace () ;
        }
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach (context) ;

        ((MainActivity)context).setBackHandler (null) ;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState) ;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        ViewGroup v = (ViewGroup) inflater.inflate (R.layout.include_report, container, false) ;

        Button btnReportLogbook = v.findViewById (R.id.btn_report_logbook) ;
        // All three buttons call showFragment with the same false, "reportMain" and 1 arguments;
        // only the fragment differs.
        btnReportLogbook.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                ((MainActivity)requireActivity ()).showFragment (ReportLogbookFragment.newInstance (), false, "reportMain", 1) ;
            }
        }) ;

        Button btnReportChart = v.findViewById (R.id.btn_report_chart) ;
        btnReportChart.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                ((MainActivity)requireActivity ()).showFragment (new ReportTrendFragment (), false, "reportMain", 1) ;
            }
        }) ;

        Button btnReportDaily = v.findViewById (R.id.btn_report_daily) ;
        btnReportDaily.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                ((MainActivity)requireActivity ()).showFragment (new DailyReportFragment2 (), false, "reportMain", 1) ;
            }
        }) ;

        return v ;
    }

}
