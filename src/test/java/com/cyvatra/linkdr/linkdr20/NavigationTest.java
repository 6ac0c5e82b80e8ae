/*
 * Checks MainActivity's bottom navigation and back handling through the fragment AppDriver finds
 * shown and the action bar's custom title view. Sub screens show the up arrow and top screens do
 * not, and assertScreen pairs each screen with its title. The tests cover tab switches, back from
 * a sub screen and from a top screen, ignored reselects and out-of-range selectNavItem indexes,
 * and the licence dialog surviving a recreate, followed by back from the logbook.
 */
package com.cyvatra.linkdr.linkdr20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bottom navigation, its action bars and back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** The text of the action bar's custom view. */
    private static String actionBarTitle(MainActivity activity) {
        // Each screen's title is set as a TextView in the action bar's custom view, so it is read
        // from there.
        return ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString();
    }

    private static void assertScreen(MainActivity activity, Class<? extends Fragment> screen, int title) {
        assertTrue(screen.isInstance(AppDriver.shown(activity)));
        assertEquals(activity.getString(title), actionBarTitle(activity));
    }

    @Test
    public void tabsShowTheirScreensAndBackReturnsFromASubScreen() {
        MainActivity activity = AppDriver.startAgreed();
        assertScreen(activity, GlucoseSummaryFragment.class, R.string.navigation_title_summary);
        AppDriver.tab(activity, R.id.navigation_report);
        assertScreen(activity, ReportFragment.class, R.string.navigation_title_report);
        AppDriver.tab(activity, R.id.navigation_add);
        assertScreen(activity, AddMenuFragment.class, R.string.navigation_title_add);
        AppDriver.tab(activity, R.id.navigation_summary);
        assertScreen(activity, GlucoseSummaryFragment.class, R.string.navigation_title_summary);
        AppDriver.tab(activity, R.id.navigation_setting);
        assertScreen(activity, SettingFragment.class, R.string.navigation_title_settings);

        AppDriver.click(activity, R.id.btn_setting_info);
        assertScreen(activity, InfoSettingFragment.class, R.string.title_setting_info);
        // a sub screen shows the up arrow, a top screen does not
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Idling after onBackPressed lets the fragment transaction finish before the screen is
        // checked.
        activity.onBackPressed();
        AppDriver.idle();
        assertScreen(activity, SettingFragment.class, R.string.navigation_title_settings);
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // On a top screen the first back only warns (a second one would exit the process).
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.button_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(AppDriver.shown(activity) instanceof SettingFragment);
    }

    /** Reselecting the current tab keeps its screen; selectNavItem ignores indexes outside 0-3. */
    @Test
    public void changesThatSelectNothingNewAreIgnored() {
        MainActivity activity = AppDriver.startAgreed();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        Fragment summary = AppDriver.shown(activity);
        AppDriver.tab(activity, R.id.navigation_summary);
        // The same instance shows that reselecting the tab created no new fragment.
        assertSame(summary, AppDriver.shown(activity));

        activity.selectNavItem(-1);
        activity.selectNavItem(4);
        // Indexes -1 and 4 leave the selection on summary, while 3 selects the settings tab.
        assertEquals(R.id.navigation_summary, navigation.getSelectedItemId());
        activity.selectNavItem(3);
        assertEquals(R.id.navigation_setting, navigation.getSelectedItemId());
    }

    /**
     * A turn during the licence dialog keeps it; after a save the logbook is the only screen and
     * Back brings no Add screen over it; Back from an entry and then from the logbook returns to
     * the Report menu.
     */
    @Test
    public void turnDuringTheLicenceAndBackFromTheLogbook() {
        // start() leaves the licence dialog up, unagreed; recreate stands in for a rotation, and
        // the dialog must still be there in the new activity.
        ActivityController<MainActivity> controller = AppDriver.start();
        controller.recreate();
        AppDriver.idle();
        AppDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.license_Agree));
        // After recreate, controller.get() returns the new activity, which is the one to check.
        MainActivity activity = controller.get();
        assertScreen(activity, GlucoseSummaryFragment.class, R.string.navigation_title_summary);

        ViewGroup content = activity.findViewById(R.id.content);
        AppDriver.tab(activity, R.id.navigation_add);
        AppDriver.click(activity, R.id.btn_add_manual);
        ((EditText) activity.findViewById(R.id.include_glucose)).setText("132");
        AppDriver.click(activity, R.id.include_save);
        activity.onBackPressed();
        AppDriver.idle();
        // A single child in the content container means no Add screen remained under or over the
        // logbook.
        assertEquals(1, content.getChildCount());
        assertScreen(activity, ReportLogbookFragment.class, R.string.title_report_logbook);

        AppDriver.tab(activity, R.id.navigation_summary);
        AppDriver.tab(activity, R.id.navigation_report);
        AppDriver.click(activity, R.id.btn_report_logbook);
        ListView list = (ListView) AppDriver.shown(activity).getView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppDriver.idle();
        assertTrue(AppDriver.shown(activity) instanceof AdjustLogbookFragment);
        activity.onBackPressed();
        AppDriver.idle();
        // The first back goes from the entry to the logbook, and the second from the logbook to
        // the Report menu.
        activity.onBackPressed();
        AppDriver.idle();
        assertScreen(activity, ReportFragment.class, R.string.navigation_title_report);
    }
}
