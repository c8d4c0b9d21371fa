/*
 * Maps the language codes the app stores to locales. Several codes share a locale, such as sv-gbg
 * with sv and eu with es, so the code, not the locale, identifies the choice.
 */
package com.evterix.mobileapp.common;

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

    public String getLanguageCode() {
        return languageCode;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Linear, case-sensitive lookup; an unknown or null code falls back to DEFAULT, whose locale
     * is empty.
     */
    public static Language getLanguageById(String languageCode) {
        for (Language language : values()) {
            if (language.languageCode.equals(languageCode)) {
                return language;
            }
        }
        return DEFAULT;
    }
}
