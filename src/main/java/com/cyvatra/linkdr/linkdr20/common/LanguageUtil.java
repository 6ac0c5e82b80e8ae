package com.cyvatra.linkdr.linkdr20.common;

import android.content.Context;

/**
 * The app's language and the check of numeric input.
 */
public class LanguageUtil {
    /** The language code of the app's current locale, e.g. "ko", "es" or "en". */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /** True when the text holds any character other than digits and '.'. */
    public static boolean hasSpecialChars(String text) {
        // Empty text gives false. Several dots also pass, e.g. "1.2.3".
        for (char c : text.toCharArray()) {
            if ((c < '0' || c > '9') && c != '.')
                return true;
        }
        return false;
    }
}
