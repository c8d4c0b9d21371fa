package app.swish;

import android.content.Context;

/**
 * Utility class for retrieving the user's preferred language.
 * <p>
 * This class provides a static method to get the selected language code from
 * shared preferences. It cannot be instantiated and should be accessed via its static methods.
 */
public abstract class LanguagePreferences {

    // The class is abstract and cannot be used as such.

    public static String getSavedLanguage(Context context) {
        // Reads the language key from the private default file. A value never saved gives an empty
        // string, which Language.fromCode maps to DEFAULT.
        return context.getSharedPreferences("default", Context.MODE_PRIVATE)
                .getString("language", "");
    }
}
