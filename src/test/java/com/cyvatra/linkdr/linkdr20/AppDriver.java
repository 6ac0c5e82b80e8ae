package com.cyvatra.linkdr.linkdr20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the host does and taps through it as a user would. */
final class AppDriver {
    private AppDriver() {
    }

    /** Starts MainActivity (create, start, resume, visible). */
    static ActivityController<MainActivity> start() {
        // setup() runs create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted to the main looper, such as dialogs and fragment transactions.
        idle();
        return controller;
    }

    /** Starts the app and agrees to the licence on the first start's dialog. */
    static MainActivity startAgreed() {
        MainActivity activity = start().get();
        // Expects the licence dialog, so the database must have no agreed customer row.
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.license_Agree));
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void click(MainActivity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Taps a bottom-navigation tab. */
    static void tab(MainActivity activity, int itemId) {
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // performClick on the item's view selects the tab as a tap would.
        navigation.findViewById(itemId).performClick();
        idle();
    }

    /** The fragment shown in the content area. */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
