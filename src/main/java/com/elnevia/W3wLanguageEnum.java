/*
 * Lists the supported languages, each with an English name, a two-letter code and a locale code,
 * and supplies a collator for comparing words. The collator is built on the first getCollator call
 * and then cached on the constant. Word list length depends only on whether the constant is
 * English.
 */
package com.elnevia;

import java.text.Collator;
import java.util.Locale;

/**
 * Supported languages, each with its codes and the collation rules for sorting words.
 */
public enum W3wLanguageEnum {
    ENGLISH("English", "en", "en_US"),
    SWEDISH("Swedish", "sv", "sv_SE"),
    RUSSIAN("Russian", "ru", "ru_RU"),
    SPANISH("Spanish", "es", "es_ES"),
    GERMAN("German", "de", "de_DE"),
    PORTUGUESE("Portuguese", "pt", "pt_PT"),
    FRENCH("French", "fr", "fr_FR"),
    TURKISH("Turkish", "tr", "tr_TR");

    /**
     * Null until getCollator first runs; afterwards one instance is reused by every call on this
     * constant.
     */
    private Collator collator;
    private String nameInEnglish;

    /**
     * A 2 character identifier, e.g. "en"
     */
    private String languageCode;

    /**
     * A 5 character locale identifier, e.g. "en_US"
     * @see java.util.Locale
     */
    private String localeCode;

    W3wLanguageEnum(String nameInEnglish, String languageCode, String localeCode) {
        this.nameInEnglish = nameInEnglish;
        this.languageCode = languageCode;
        this.localeCode = localeCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public String getNameInEnglish() {
        return nameInEnglish;
    }

    /**
     * Returns the collator for the given language, created on first use
     *
     */
    public Collator getCollator() {
        // A cached instance is returned as is, so setStrength runs only at creation.
        if (collator != null) {
            return collator;
        }
        // Each of the eight codes matches one branch, so every constant gets a collator whose
        // locale mirrors localeCode, e.g. "sv" gives sv_SE.
        if (languageCode.equalsIgnoreCase("sv")) {
            collator = Collator.getInstance(new Locale("sv", "SE"));
        } else if (languageCode.equalsIgnoreCase("en")) {
            collator = Collator.getInstance(new Locale("en", "US"));
        } else  if(languageCode.equalsIgnoreCase("ru")) {
            collator = Collator.getInstance(new Locale("ru", "RU"));
        } else if (languageCode.equalsIgnoreCase("es")) {
            collator = Collator.getInstance(new Locale("es", "ES"));
        } else if (languageCode.equalsIgnoreCase("de")) {
            collator = Collator.getInstance(new Locale("de", "DE"));
        } else if (languageCode.equalsIgnoreCase("pt")) {
            collator = Collator.getInstance(new Locale("pt", "PT"));
        } else if (languageCode.equalsIgnoreCase("fr")) {
            collator = Collator.getInstance(new Locale("fr", "FR"));
        } else if (languageCode.equalsIgnoreCase("tr")) {
            collator = Collator.getInstance(new Locale("tr", "TR"));
        }

        // PRIMARY strength compares only base letters, so accent and case differences compare as
        // equal.
        collator.setStrength(Collator.PRIMARY);

        return collator;
    }

    /**
     * 40001 for ENGLISH, 25001 for every other language.
     */
    public int getWordListLength() {
        if(this == ENGLISH) {
            return 40001;
        } else {
            return 25001;
        }
    }
}
