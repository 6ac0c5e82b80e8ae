/*
 * Checks the licence dialog across repeated app starts under Robolectric. Agreement state is read
 * straight from the customer table with a fresh DatabaseHelper. Disagree finishes the activity and
 * stores "0". A later start shows the dialog again, and Agree stores "1" in the same row and opens
 * the main screen. After that, starts show no new dialog. A profile inserted before agreeing is
 * kept and updated in place.
 */
package com.cyvatra.linkdr.linkdr20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The licence agreement on the app's first start. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAgreementTest {

    /** Every customer row's agreementmode, in _id order. */
    private static List<String> agreements() {
        List<String> values = new ArrayList<>();
        // getCustomer opens the database itself, so no open() call is needed.
        Cursor cursor = new DatabaseHelper(RuntimeEnvironment.getApplication()).getCustomer();
        while (cursor.moveToNext())
            values.add(cursor.getString(cursor.getColumnIndex("agreementmode")));
        cursor.close();
        return values;
    }

    /** The licence dialog the app shows on start. */
    private static Dialog licenceDialog() {
        // The newest dialog Robolectric has seen; a start that shows none leaves the previous one
        // here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void disagreeClosesAgreeOpensMainScreenAndLaterStartsSkipTheDialog() {
        MainActivity refused = AppDriver.start().get();
        Dialog dialog = licenceDialog();
        AppDriver.click(dialog.findViewById(R.id.license_Disagree));
        assertFalse(dialog.isShowing());
        assertTrue(refused.isFinishing());
        // One row holding "0": the refusal is stored, not skipped.
        assertEquals(List.of("0"), agreements());

        MainActivity activity = AppDriver.start().get();
        dialog = licenceDialog();
        AppDriver.click(dialog.findViewById(R.id.license_Agree));
        assertFalse(dialog.isShowing());
        // Still one row, so Agree updated the existing row rather than adding one.
        assertEquals(List.of("1"), agreements());
        assertTrue(AppDriver.shown(activity) instanceof GlucoseSummaryFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());

        MainActivity second = AppDriver.start().get();
        // No new dialog was shown, so the latest is still the one answered before.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertTrue(AppDriver.shown(second) instanceof GlucoseSummaryFragment);
    }

    /**
     * In Korean the dialog comes from the _ko layout (its FrameLayout around the shared content);
     * a profile saved before agreeing keeps its row, which Agree updates; "1" read back skips the
     * dialog.
     */
    @Test
    @Config(qualifiers = "ko")
    public void agreementIsStoredInTheCustomerRowAndReadBack() {
        DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Creates the tables now so the profile can be inserted before the app's first start.
        database.createTables();
        // This insert sets agreementmode to "0", so the app must still ask.
        database.insertCustomer("Mina", "Kim", "1990-01-01", "F", "160");

        AppDriver.start();
        Dialog dialog = licenceDialog();
        // AlertDialog puts a custom view inside this container; its first child is the layout that
        // was inflated.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        assertTrue(custom.getChildAt(0) instanceof FrameLayout);
        AppDriver.click(dialog.findViewById(R.id.license_Agree));
        assertEquals(List.of("1"), agreements());
        Cursor cursor = database.getCustomer();
        cursor.moveToFirst();
        // The profile survives the agreement update untouched.
        assertEquals("Mina", cursor.getString(cursor.getColumnIndex("firstname")));
        cursor.close();

        AppDriver.start();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
