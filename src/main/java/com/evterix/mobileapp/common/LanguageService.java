/*
 * Stores the chosen Language in shared preferences and pushes its locale into the resources
 * configuration. applyPreferencesLanguage loads the stored code, applies it and records it as
 * current. changeLanguage persists and applies a new choice only when it differs from the recorded
 * one.
 */
package com.evterix.mobileapp.common;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class LanguageService {

    private static final String LOG_TAG = "LanguageService";

    private static final String LANGUAGE_KEY = "language";

    @Inject
    private SharedPreferences sharedPreferences;

    private Resources resources;

    private Language currentLanguage;

    @Inject
    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Inject
    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public void changeLanguage(Language language) {
        // Compares enum constants by reference; currentLanguage is null before any apply, so the
        // first call always saves and applies.
        if (language != currentLanguage) {
            Log.d(LOG_TAG, "Changing language from " + currentLanguage + " to " + language);
            saveLanguagePreferences(language);
            applyLanguage(language);
            currentLanguage = language;
        }
    }

    private void saveLanguagePreferences(Language language) {
        sharedPreferences.edit()
                .putString(LANGUAGE_KEY, language.getLanguageCode())
                .apply();
    }

    private void applyLanguage(Language language) {
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // Changes the shared configuration object and pushes it back with the current display
        // metrics, so resources resolve against the new locale.
        conf.locale = language.getLocale();
        resources.updateConfiguration(conf, dm);
    }

    public void applyPreferencesLanguage() {
        String savedLanguage = sharedPreferences.getString(LANGUAGE_KEY, "");
        Log.d(LOG_TAG, "Applying preferences language " + savedLanguage);
        currentLanguage = Language.getLanguageById(savedLanguage);
        applyLanguage(currentLanguage);
    }

    /**
     * Removes only the stored code; currentLanguage and the applied locale stay as they are, and
     * the next applyPreferencesLanguage picks DEFAULT.
     */
    public void clearLanguageSetting() {
        sharedPreferences.edit().remove(LANGUAGE_KEY).apply();
    }
}
