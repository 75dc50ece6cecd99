package com.ixterio.animalsgame;

import com.medio.myutilities.LanguagesBase;

import java.util.Locale;

/**
 * The app's languages. English sounds ship in res/raw, German ones are a download, and French
 * has no pronunciation, so its menu entry for it goes.
 */
public class Languages extends LanguagesBase
{
    public Languages()
    {
        langList.add(new LangItem(new Locale("en"), true, false, 0));
        langList.add(new LangItem(new Locale("de"), true, true, 1));
        langList.add(new LangItem(new Locale("fr"), false, false, 0));
    }

    /**
     * Flags go by language only; no entry has a country.
     */
    @Override
    public int getLanguagePictureResId(String lang, String country)
    {
        switch (lang)
        {
            case "en":
                return R.drawable.flag_en;
            case "de":
                return R.drawable.flag_de;
            case "fr":
                return R.drawable.flag_fr;
            default:
                return 0;
        }
    }
}
