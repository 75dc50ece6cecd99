// Stand-in for the publisher's shared utility library, which no registry serves: the base of
// an app's list of languages.
package com.medio.myutilities;

import java.util.ArrayList;
import java.util.Locale;

public abstract class LanguagesBase {

    public static class LangItem {
        public Locale langListLocale;
        // false: no pronunciation exists for the language
        public boolean langSound;
        // true: the pronunciation is a pack downloaded on demand, not shipped in res/raw
        public boolean mustDownload;
        // version of that pack; a stored lower version means it has to be fetched again
        public int pronunVer;

        public LangItem(Locale langListLocale, boolean langSound, boolean mustDownload, int pronunVer) {
            this.langListLocale = langListLocale;
            this.langSound = langSound;
            this.mustDownload = mustDownload;
            this.pronunVer = pronunVer;
        }
    }

    public ArrayList<LangItem> langList = new ArrayList<>();
    public int selectedItem = 0;

    /**
     * An item without a country stands for every country of its language. Returns -1 when the
     * list does not hold the language.
     */
    public int checkLanguagePosition(String lang, String country) {
        for (int i = 0; i < langList.size(); i++) {
            Locale locale = langList.get(i).langListLocale;
            if (locale.getLanguage().equals(lang)
                    && (locale.getCountry().isEmpty() || locale.getCountry().equals(country))) {
                return i;
            }
        }
        return -1;
    }

    /** The flag drawable shown for the language. */
    public abstract int getLanguagePictureResId(String lang, String country);
}
