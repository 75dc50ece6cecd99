// Stand-in for the publisher's shared locale library, which no registry serves.
package com.medio.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleManager {

    /**
     * The system resources keep the device locale even after the app switched its own
     * resources to the chosen language.
     */
    public static String getSystemCountry(Context context) {
        return Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
    }

    /**
     * Texts sent outside the app (share subject, feedback) stay in English whatever language
     * the app shows.
     */
    public static String getAppNameEN(Context context, int resId) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.ENGLISH);
        return context.createConfigurationContext(config).getString(resId);
    }
}
