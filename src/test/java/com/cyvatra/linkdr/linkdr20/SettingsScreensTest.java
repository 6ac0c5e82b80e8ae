/*
 * Runs each Settings screen through MainActivity under Robolectric as a user would: typing into
 * fields, tapping buttons, then checking the toast, the fragment AppDriver reports as shown, and
 * the rows stored. The helpers open entries from the Settings tab, set and read views, and read
 * the first row of a cursor by column name, closing it afterwards. Goal cases go through
 * saveGoals, which fills the four fields in GOAL_FIELDS order and lets each case choose which
 * field has focus at Save. The language tests change the Robolectric qualifiers and start a new
 * activity for each language.
 */
package com.cyvatra.linkdr.linkdr20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Settings tab's screens as a user runs them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Order min, max, hypo, hyper; goalTexts, the arguments of saveGoals and the columns of
     * storedGoals all follow it.
     */
    private static final int[] GOAL_FIELDS = {R.id.edit_goalGeneralMin, R.id.edit_goalGeneralMax,
            R.id.edit_HypoValue, R.id.edit_HyperValue};

    @Test
    public void personalProfileLoadsResetsAndSavesRowOne() {
        MainActivity activity = AppDriver.startAgreed();
        // Row one is the customer row AppDriver.startAgreed leaves; a stored birth of yyyy/MM/dd
        // shows as dd/MMM/yyyy in English.
        db().updateCustomer(1L, "Ann", "Lee", "1990/01/07", "Female", "165");
        open(activity, R.id.btn_setting_personal);
        assertEquals("Ann", text(activity, R.id.personal_first));
        assertEquals("07/Jan/1990", text(activity, R.id.personal_birth));
        assertTrue(checked(activity, R.id.radio_female));
        assertEquals("165", text(activity, R.id.personal_height));

        AppDriver.click(activity, R.id.button_personal_reset);
        assertEquals("", text(activity, R.id.personal_first) + text(activity, R.id.personal_birth)
                + text(activity, R.id.personal_height));
        // Reset clears the texts and selects male, which is why the saved row below has "Male".
        assertTrue(checked(activity, R.id.radio_male));

        type(activity, R.id.personal_first, "Bob");
        type(activity, R.id.personal_second, "Kim");
        type(activity, R.id.personal_height, ".");
        // A height of "." is refused with the special-characters toast, and the screen stays open.
        AppDriver.click(activity, R.id.button_personal_save);
        assertEquals(string(R.string.input_special_chars), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.shown(activity) instanceof PersonalSettingsFragment);

        AppDriver.click(activity, R.id.personal_birth);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based, so 10 is November and the field shows 03/Nov/1985.
        picker.updateDate(1985, 10, 3);
        AppDriver.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("03/Nov/1985", text(activity, R.id.personal_birth));
        type(activity, R.id.personal_height, "172.5");
        AppDriver.click(activity, R.id.button_personal_save);
        assertEquals(string(R.string.save_user), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.shown(activity) instanceof SettingFragment);
        assertArrayEquals(new String[]{"1", "Bob", "Kim", "1985/11/03", "Male", "172.5"},
                row(db().getCustomer(), "agreementmode", "firstname", "lastname", "birth", "gender", "height"));
        // Saving updates row one instead of adding a row; agreementmode stays "1" from the agreed
        // start.
        assertEquals(1, db().getCustomerCount());
    }

    @Test
    public void goalsShowDefaultsSaveInMgDlAndReset() {
        MainActivity activity = AppDriver.startAgreed();
        open(activity, R.id.btn_setting_glucose);
        assertArrayEquals(new String[]{"80", "130", "70", "140"}, goalTexts(activity));
        assertEquals("mg/dL", text(activity, R.id.goal_GeneralUnits));

        // Hypo 90 is not below the general minimum 80, so nothing is saved and the goal screen
        // stays.
        assertEquals("Hypoglycemia must be less than 80.", saveGoals(activity, R.id.edit_HypoValue, "80", "130", "90", "140"));
        assertTrue(AppDriver.shown(activity) instanceof GoalSettingFragment);
        assertEquals(string(R.string.save_goal), saveGoals(activity, R.id.edit_HypoValue, "90", "150", "60", "200"));
        assertTrue(AppDriver.shown(activity) instanceof SettingFragment);
        assertArrayEquals(new String[]{"90", "150", "60", "200"}, storedGoals());

        open(activity, R.id.btn_setting_glucose);
        assertArrayEquals(new String[]{"90", "150", "60", "200"}, goalTexts(activity));
        // Reset refills the fields with the mg/dL defaults without saving.
        AppDriver.click(activity, R.id.button_goalValueReset);
        assertArrayEquals(new String[]{"80", "130", "70", "140"}, goalTexts(activity));
    }

    @Test
    public void unitsLoadSaveAndOtherScreensUseThem() {
        MainActivity activity = AppDriver.startAgreed();
        open(activity, R.id.btn_setting_unit);
        assertTrue(checked(activity, R.id.radio_mg) && checked(activity, R.id.radio_Kcal) && checked(activity, R.id.radio_kg));
        AppDriver.click(activity, R.id.radio_mmol);
        AppDriver.click(activity, R.id.radio_g);
        AppDriver.click(activity, R.id.radio_lb);
        AppDriver.click(activity, R.id.button_unit_save);
        assertEquals(string(R.string.save_unit), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.shown(activity) instanceof SettingFragment);
        assertArrayEquals(new String[]{"mmol/L", "g", "lb"}, row(db().getUnits(), "glucoseunits", "kcalunits", "weightunits"));

        open(activity, R.id.btn_setting_unit);
        assertTrue(checked(activity, R.id.radio_mmol) && checked(activity, R.id.radio_g) && checked(activity, R.id.radio_lb));
        back(activity);
        open(activity, R.id.btn_setting_glucose);
        assertEquals("mmol/L", text(activity, R.id.goal_HyperUnit));
        // The stored mg/dL defaults divided by 18: 80 -> 4.44 -> 4.4, 130 -> 7.22 -> 7.2, 70 ->
        // 3.89 -> 3.9, 140 -> 7.78 -> 7.8.
        assertArrayEquals(new String[]{"4.4", "7.2", "3.9", "7.8"}, goalTexts(activity));

        openAddForm(activity);
        assertEquals("mmol/L g lb", text(activity, R.id.include_glucoseunit) + " "
                + text(activity, R.id.include_foodunit) + " " + text(activity, R.id.include_weight_unit));
    }

    @Test
    public void insulinLoadsSavesAndStartsTheAddForm() {
        MainActivity activity = AppDriver.startAgreed();
        open(activity, R.id.btn_setting_insulin);
        InsulinSettingFragment screen = (InsulinSettingFragment) AppDriver.shown(activity);
        Spinner diabetes = activity.findViewById(R.id.spinner_Diabetes);
        Spinner insulin = activity.findViewById(R.id.spinner_Insulin);
        // Both spinners start at position 0 when no insulin row is stored.
        assertEquals(0, diabetes.getSelectedItemPosition() + insulin.getSelectedItemPosition());
        assertEquals("", text(activity, R.id.edit_Insulin_Unit));

        diabetes.setSelection(1);
        insulin.setSelection(2);
        // Runs the spinners' selection callbacks before the amount is typed and saved.
        AppDriver.idle();
        type(activity, R.id.edit_Insulin_Unit, ".");
        AppDriver.click(activity, R.id.button_insulin_save);
        assertEquals(string(R.string.input_special_chars), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.shown(activity) instanceof InsulinSettingFragment);
        type(activity, R.id.edit_Insulin_Unit, "2.34567");
        AppDriver.click(activity, R.id.button_insulin_save);
        assertEquals(string(R.string.save_insulin), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.shown(activity) instanceof SettingFragment);
        // The amount is kept to three decimals: 2.34567 -> 2.346; the spinner positions are stored
        // as strings.
        assertArrayEquals(new String[]{"1", "2", "2.346"}, row(db().getInsulin(), "diabetes", "insulintype", "insulinamount"));
        assertFalse("the screen's database is closed with its view", screen.database.isOpen());

        open(activity, R.id.btn_setting_insulin);
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_Diabetes)).getSelectedItemPosition());
        assertEquals("2.346", text(activity, R.id.edit_Insulin_Unit));
        back(activity);
        openAddForm(activity);
        // The add form takes its insulin type and amount from the saved settings.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.include_insulin_type)).getSelectedItemPosition());
        assertEquals("2.346", text(activity, R.id.include_insulin_add));
    }

    @Test
    public void instructionsOpenInEachLanguageAndBackReturns() {
        MainActivity activity = AppDriver.startAgreed();
        for (String language : new String[]{"en", "ko", "es"}) {
            if (!language.equals("en")) {
                // Sets the locale qualifier for newly created resources; a fresh activity is
                // started so its views are inflated under that language.
                RuntimeEnvironment.setQualifiers(language);
                activity = AppDriver.start().get();
            }
            open(activity, R.id.btn_setting_instructions);
            assertTrue(language, AppDriver.shown(activity) instanceof InstructionsFragment);
            assertTrue(language, showsText(AppDriver.shown(activity).getView(), string(R.string.text_setting_instructions)));
            back(activity);
            assertTrue(language, AppDriver.shown(activity) instanceof SettingFragment);
        }
    }

    @Test
    public void infoPagesOpenAndReturnAndTheStoreCheckFails() {
        MainActivity activity = AppDriver.startAgreed();
        open(activity, R.id.btn_setting_info);
        int[] buttons = {R.id.button_licenseAgreement, R.id.button_InfoPrivacy, R.id.button_InfoOpenlicense, R.id.button_InfoNotice};
        int[] texts = {R.string.text_info_license, R.string.text_info_privacy, R.string.text_info_openlicense, R.string.text_info_notice};
        for (int i = 0; i < buttons.length; i++) {
            AppDriver.click(activity, buttons[i]);
            // Each info page is found by searching its views for the exact text of its string
            // resource.
            assertTrue(string(texts[i]), showsText(AppDriver.shown(activity).getView(), string(texts[i])));
            back(activity);
            assertTrue(AppDriver.shown(activity) instanceof InfoSettingFragment);
        }

        AppDriver.click(activity, R.id.button_InfoVersion);
        VersionInfoFragment version = (VersionInfoFragment) AppDriver.shown(activity);
        // Under the test the store check's task completes without success, so the last-version and
        // compare fields stay empty.
        Task<?> storeAnswer = version.appUpdateManager.getAppUpdateInfo();
        AppDriver.idle();
        assertTrue(storeAnswer.isComplete() && !storeAnswer.isSuccessful());
        assertEquals("3.01", text(activity, R.id.version_current));
        assertEquals("", text(activity, R.id.version_last) + text(activity, R.id.version_compareVersion));
        back(activity);
        assertTrue(AppDriver.shown(activity) instanceof InfoSettingFragment);
        back(activity);
        assertTrue(AppDriver.shown(activity) instanceof SettingFragment);
    }

    @Test
    public void goalValidationBranchesWarnAndStoreNothing() {
        MainActivity activity = AppDriver.startAgreed();
        open(activity, R.id.btn_setting_glucose);
        // Each case is refused with its own message, and none reaches the database; storedGoals at
        // the end still returns the defaults.
        assertEquals("Hyperglycemia must be more than 130.", saveGoals(activity, R.id.edit_HyperValue, "80", "130", "70", "120"));
        // An empty hyper gets the same message as 120: the hyper value must be above the max 130.
        assertEquals("Hyperglycemia must be more than 130.", saveGoals(activity, R.id.edit_HypoValue, "80", "130", "70", ""));
        assertEquals("Hyperglycemia must be less than 600.", saveGoals(activity, R.id.edit_HyperValue, "80", "130", "70", "601"));
        assertEquals("Hypoglycemia must be more than 20.", saveGoals(activity, R.id.edit_HypoValue, "80", "130", "19", "140"));
        assertEquals("General minimum must be less than 130.", saveGoals(activity, R.id.edit_goalGeneralMin, "150", "130", "70", "200"));
        // An empty max yields the range prompt.
        assertEquals("Enter a value between 80 and 140 mg/dL.", saveGoals(activity, R.id.edit_goalGeneralMax, "80", "", "70", "140"));
        // Max and hypo both empty give the input-empty toast instead.
        assertEquals(string(R.string.input_empty), saveGoals(activity, R.id.edit_HypoValue, "80", "", "", "140"));
        assertEquals(string(R.string.input_special_chars), saveGoals(activity, R.id.edit_HyperValue, "80", "130", "70", "1a0"));
        // A hypo equal to the minimum 80 is refused as well as one above it.
        assertEquals("Hypoglycemia must be less than 80.", saveGoals(activity, R.id.edit_HyperValue, "80", "130", "80", "140"));
        assertEquals("Hypoglycemia must be less than 80.", saveGoals(activity, R.id.edit_goalGeneralMax, "80", "130", "90", "140"));
        assertTrue(AppDriver.shown(activity) instanceof GoalSettingFragment);
        assertArrayEquals(new String[]{"80", "130", "70", "140"}, storedGoals());
    }

    @Test
    public void goalsConvertBetweenMmolDisplayAndMgDlStore() {
        MainActivity activity = AppDriver.startAgreed();
        // Written after the activity starts; the goal screen reads the unit when it is opened.
        db().insertUnits("mmol/L", "kcal", "kg");
        open(activity, R.id.btn_setting_glucose);
        assertArrayEquals(new String[]{"4.4", "7.2", "3.9", "7.8"}, goalTexts(activity));
        // Limits shown in mmol/L are the mg/dL ones divided by 18: 600/18 = 33.3 and 20/18 = 1.1.
        assertEquals("Hyperglycemia must be less than 33.3.", saveGoals(activity, R.id.edit_HyperValue, "4.4", "7.2", "3.9", "34.0"));
        assertEquals("Hypoglycemia must be more than 1.1.", saveGoals(activity, R.id.edit_HypoValue, "4.4", "7.2", "1.0", "7.8"));
        // untouched fields keep their exact mg/dL value (4.4 would give 79); typed ones are converted
        assertEquals(string(R.string.save_goal), saveGoals(activity, R.id.edit_HyperValue, "4.4", "8.0", "3.9", "10"));
        // Typed fields are times 18 (8.0 -> 144, 10 -> 180), while the untouched min and hypo keep
        // 80 and 70.
        assertArrayEquals(new String[]{"80", "144", "70", "180"}, storedGoals());
    }

    @Test
    public void profileEditFromTheShareTabShowsTheUpButton() {
        MainActivity activity = AppDriver.startAgreed();
        AppDriver.tab(activity, R.id.navigation_report);
        AppDriver.click(activity, R.id.btn_report_chart);
        AppDriver.click(((TabLayout) activity.findViewById(R.id.result_tabs)).getTabAt(2).view);
        AppDriver.click(activity, R.id.button_shareEdit);
        assertTrue(AppDriver.shown(activity) instanceof ShareEditFragment);
        // The share tab's edit screen keeps the custom action bar view and shows the up arrow.
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP,
                activity.getSupportActionBar().getDisplayOptions());
    }

    @Test
    public void birthDateIsShownPerLanguageAndStoredAsYearMonthDay() {
        MainActivity activity = AppDriver.startAgreed();
        db().updateCustomer(1L, "Ann", "Lee", "1990/09/07", "Female", "165");
        // The display format depends on the language, while the stored value stays yyyy/MM/dd
        // after saving in each.
        String[][] cases = {{"en", "07/Sep/1990"}, {"es", "07/Sept/1990"}, {"ko", "1990/09/07"}};
        for (String[] c : cases) {
            if (!c[0].equals("en")) {
                RuntimeEnvironment.setQualifiers(c[0]);
                // The profile row written before is still in the same database, so the new
                // activity loads it.
                activity = AppDriver.start().get();
            }
            open(activity, R.id.btn_setting_personal);
            assertEquals(c[0], c[1], text(activity, R.id.personal_birth));
            AppDriver.click(activity, R.id.button_personal_save);
            assertEquals(c[0], "1990/09/07", row(db().getCustomer(), "birth")[0]);
        }
    }

    /**
     * A new helper on the application on each call; callers use it only for single reads or
     * writes.
     */
    private static DatabaseHelper db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens a settings entry from the Settings tab. */
    private static void open(MainActivity activity, int buttonId) {
        // Switches to the Settings tab first, so an entry opens from the tab's list whatever
        // screen was showing.
        AppDriver.tab(activity, R.id.navigation_setting);
        AppDriver.click(activity, buttonId);
    }

    private static void openAddForm(MainActivity activity) {
        AppDriver.tab(activity, R.id.navigation_add);
        AppDriver.click(activity, R.id.btn_add_manual);
    }

    /** The system back key on a sub-screen. */
    private static void back(MainActivity activity) {
        activity.onBackPressed();
        AppDriver.idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly without key events or focus changes.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static boolean checked(MainActivity activity, int id) {
        return ((Checkable) activity.findViewById(id)).isChecked();
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string; a partial match
     * does not count.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static String[] goalTexts(MainActivity activity) {
        String[] texts = new String[GOAL_FIELDS.length];
        for (int i = 0; i < texts.length; i++)
            texts[i] = text(activity, GOAL_FIELDS[i]);
        return texts;
    }

    /** Types the four goals, the user last in field focusId, taps Save and returns the toast. */
    private static String saveGoals(MainActivity activity, int focusId, String... goals) {
        // Fills the fields in GOAL_FIELDS order, so the arguments are min, max, hypo, hyper.
        for (int i = 0; i < goals.length; i++)
            type(activity, GOAL_FIELDS[i], goals[i]);
        // Moves focus to the chosen field before Save, since a user tapping Save has last typed in
        // some field.
        activity.findViewById(focusId).requestFocus();
        AppDriver.click(activity, R.id.button_goal_save);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String[] storedGoals() {
        // Reads the stored goals from a new helper, in the same order as GOAL_FIELDS.
        return row(db().getGoals(), "minglucosegoal", "maxglucosegoal", "hypoglucose", "hyperglucose");
    }

    private static String[] row(Cursor cursor, String... columns) {
        try {
            // The assert fails the test when the table has no row; finally closes the cursor on
            // that path too.
            assertTrue(cursor.moveToFirst());
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
            return values;
        } finally {
            cursor.close();
        }
    }
}
