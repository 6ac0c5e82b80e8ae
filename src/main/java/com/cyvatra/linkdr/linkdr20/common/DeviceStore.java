package com.cyvatra.linkdr.linkdr20.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The addresses of the saved meters, kept in the app's SharedPreferences.
 */
public class DeviceStore {
    private static final String KEY = "SAVED_ADDRESSES";

    /**
     * Stored as a set, so the order after init is not kept.
     */
    public static List<String> savedAddresses = new ArrayList<>();

    /** Loads the saved addresses. */
    public static void init(Context context) {
        // No key gives an empty list. The copy keeps the returned set from being changed.
        savedAddresses = new ArrayList<>(PreferenceHelper.preferences(context).getStringSet(KEY, new HashSet<String>()));
    }

    /** Adds the address once and stores the list. */
    public static void saveAddress(Context context, String address) {
        // A duplicate writes nothing.
        if (savedAddresses.contains(address))
            return;
        savedAddresses.add(address);
        // The whole set is rewritten. apply() writes in the background.
        PreferenceHelper.preferences(context).edit().putStringSet(KEY, new HashSet<>(savedAddresses)).apply();
    }

    public static boolean isSavedDevice(String address) {
        return savedAddresses.contains(address);
    }

    /** True once a meter is saved. */
    public static boolean isAutoConnectEnabled() {
        return !savedAddresses.isEmpty();
    }
}
