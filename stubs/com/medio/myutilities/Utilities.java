// Stand-in for the publisher's shared utility library, which no registry serves.
package com.medio.myutilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

public class Utilities {

    public static class LocaleHolder {
        public String lang;
        public String country;
    }

    public static boolean isDebugable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Phones (smallest side under 600dp) stay in portrait, where the board fits best. Larger
     * screens turn with the device.
     */
    public static void setScreenOrientation(WindowManager windowManager, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float smallestWidthDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        if (smallestWidthDp < 600) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Picks the stored language when the list holds it, else the system language when listed,
     * else the first entry. The pick becomes languages.selectedItem and the locale of the app's
     * resources, so layouts inflated afterwards show its texts.
     */
    public static LocaleHolder checkAndPrepareLanguage(Context context, LanguagesBase languages,
                                                       String lang, String country) {
        int position = languages.checkLanguagePosition(lang, country);
        if (position == -1) {
            Locale system = Resources.getSystem().getConfiguration().getLocales().get(0);
            position = languages.checkLanguagePosition(system.getLanguage(), system.getCountry());
        }
        if (position == -1) {
            position = 0;
        }
        languages.selectedItem = position;

        Locale locale = languages.langList.get(position).langListLocale;
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());

        LocaleHolder holder = new LocaleHolder();
        holder.lang = locale.getLanguage();
        holder.country = locale.getCountry();
        return holder;
    }
}
