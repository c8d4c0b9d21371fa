/*
 * Maps saved language codes to the Locale used for app resources. fromCode walks values() in
 * declaration order and falls back to DEFAULT for any unmatched code, including null. Several
 * codes share one Locale, e.g. "sv-gbg" gives sv and "nl-informal" gives nl.
 */
package app.swish;

import java.util.Locale;

public enum Language {
    SWEDISH("sv", new Locale("sv")),
    DUTCH("nl", new Locale("nl")),
    ENGLISH("en", new Locale("en")),
    FINISH("fi", new Locale("fi")),
    DANISH("da", new Locale("da")),
    GOTEBORGISH("sv-gbg", new Locale("sv")),
    SPANISH("es", new Locale("es")),
    NORWEGIAN("no", new Locale("no")),
    DEUTSCH("de", new Locale("de")),
    DUTCH_INFORMAL("nl-informal", new Locale("nl")),
    CATALAN("ca", new Locale("ca")),
    BASQUE("eu", new Locale("es")),
    PORTUGESE("pt", new Locale("pt")),
    DEFAULT("", new Locale(""));

    private final String languageCode;
    private final Locale locale;

    Language(String languageCode, Locale locale) {
        this.languageCode = languageCode;
        this.locale = locale;
    }

    /**
     * Matching is exact and case-sensitive, so "SV" or "sv-SE" resolves to DEFAULT.
     */
    public static Language fromCode(String code) {
        for (Language language : Language.values()) {
            if (language.languageCode.equals(code)) {
                return language;
            }
        }
        return DEFAULT;
    }

    public Locale getLocale() {
        return locale;
    }
}
