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

/**
 * Report menu screen; while attached it clears any back handler on MainActivity, so back presses
 * fall to the activity's default handling.
 */
public class ReportFragment extends Fragment implements MainActivity.BackHandler {

    public static ReportFragment newInstance () {
        return new ReportFragment ();
    }

    @Override
    public void Q0 () {
        super.Q0 () ;
        // Assumes the host activity is an AppCompatActivity; if the support action bar is absent
        // the custom bar is skipped.
        ActionBar actionBar = ((AppCompatActivity)x1 ()).M () ;

        if (actionBar != null) {
            actionBar.t (false) ;
            actionBar.v (true) ;
            // Only the custom view flag is set, so the title and home areas are hidden and the
            // report layout fills the bar.
            actionBar.u (ActionBar.DISPLAY_SHOW_CUSTOM) ;
            actionBar.r (R.layout.custom_actionbar_report) ;
        }
    }

    @Override
    public void handleBack () {
        // A failed cast or detached host is logged rather than thrown, since back handling must
        // not crash.
        try {
            ((MainActivity)x1 ()).setBackHandler (null) ;
        } catch (Exception e) {
            e.printStackTrace () ;
        }
    }

    @Override
    public void s0 (Context context) {
        super.s0 (context) ;

        ((MainActivity)context).setBackHandler (null) ;
    }

    @Override
    public void v0 (Bundle savedInstanceState) {
        super.v0 (savedInstanceState) ;
    }

    @Override
    public View z0 (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate (R.layout.include_report, container, false) ;

        Button btnReportLogbook = v.findViewById (R.id.btn_report_logbook) ;
        btnReportLogbook.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                ((MainActivity)x1 ()).showFragment (ReportLogbookFragment.newInstance (), false, "reportMain", 1) ;
            }
        }) ;

        Button btnReportChart = v.findViewById (R.id.btn_report_chart) ;
        btnReportChart.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                ((MainActivity)x1 ()).showFragment (new ReportTrendFragment (), false, "reportMain", 1) ;
            }
        }) ;

        Button btnReportDaily = v.findViewById (R.id.btn_report_daily) ;
        btnReportDaily.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                ((MainActivity)x1 ()).showFragment (new DailyReportFragment2 (), false, "reportMain", 1) ;
            }
        }) ;

        return v ;
    }

}
