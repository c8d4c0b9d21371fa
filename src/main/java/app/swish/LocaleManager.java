/*
 * Reads the saved language code from shared preferences and resolves it through Language.fromCode.
 * Unless the result is DEFAULT, it writes that Locale into the configuration of the Resources
 * object captured at construction.
 */
package app.swish;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class LocaleManager {
    private Context context;
    private Language selectedLanguage;
    private Resources resources;

    public LocaleManager(Context context) {
        this.context = context;
        resources = context.getResources();
    }

    private void applyLocale(Language language) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = language.getLocale();
        resources.updateConfiguration(configuration, displayMetrics);
    }

    public void restoreSavedLanguage() {
        String saved = LanguagePreferences.getSavedLanguage(context);
        selectedLanguage = Language.fromCode(saved);
        // DEFAULT leaves the configuration untouched, so the current system locale stays in
        // effect.
        if (selectedLanguage != Language.DEFAULT) {
            applyLocale(selectedLanguage);
        }
    }
}
