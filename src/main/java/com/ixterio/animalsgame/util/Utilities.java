/*
 * Builds the shared light-themed alert dialogs and reads and writes counters kept in the default
 * SharedPreferences. storeAppVersionCodeAndRunCounter and storeRated write the "runCnt" and
 * "rated" keys that getAppReviewData reads back into a ReviewHolder. The language dialog writes
 * "lang" and "country" and then recreates the activity. Both dialogs here cast their context to
 * BaseActivity in their dismiss listener to reset the mute button, so callers must pass a
 * BaseActivity.
 */
package com.ixterio.animalsgame.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.google.android.ump.UserMessagingPlatform;
import com.ixterio.animalsgame.BaseActivity;
import com.ixterio.animalsgame.R;
import com.medio.catchexception.CatchException;
import com.medio.myutilities.LanguagesBase;

import java.util.Locale;

/**
 * Dialogs and stored counters the app's screens share.
 */
public class Utilities
{
    /**
     * A snapshot of the stored rating state; on a first run, before anything is stored, it reads
     * as not rated with a count of 0.
     */
    public static class ReviewHolder
    {
        public boolean rated;
        public int runCnt;
    }

    /**
     * A light dialog, whatever the dark theme of the full-screen activities.
     */
    public static AlertDialog.Builder createThemedAlertDialog(Context context)
    {
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /**
     * Lists the app's languages with their flags. A choice is stored and the activity is
     * recreated, which applies it, so its texts and flag follow.
     */
    public static void showLanguageDialog(final Context context, final LanguagesBase languages)
    {
        ArrayAdapter<LanguagesBase.LangItem> adapter = new ArrayAdapter<LanguagesBase.LangItem>(context,
                R.layout.language_list_item, R.id.language_name, languages.langList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the row and puts the item's text into
                // language_name; that text is replaced below, and the flag is set on the same row.
                View row = super.getView(position, convertView, parent);
                Locale locale = getItem(position).langListLocale;
                ((ImageView) row.findViewById(R.id.language_flag)).setImageResource(
                        languages.getLanguagePictureResId(locale.getLanguage(), locale.getCountry()));
                // Each language is named in itself, as its speakers look for it.
                String name = locale.getDisplayName(locale);
                CheckedTextView nameView = row.findViewById(R.id.language_name);
                // Only the first character is upper-cased, by the language's own rules: a display
                // name such as "français (France)" becomes "Français (France)".
                nameView.setText(name.substring(0, 1).toUpperCase(locale) + name.substring(1));
                nameView.setChecked(position == languages.selectedItem);
                return row;
            }
        };

        createThemedAlertDialog(context)
                .setTitle(R.string.languageDialogTitle)
                .setSingleChoiceItems(adapter, languages.selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in langList, which is also the adapter's list, so it
                        // names the row tapped.
                        Locale locale = languages.langList.get(which).langListLocale;
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the recreated activity already reads the new pair.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString("lang", locale.getLanguage())
                                .putString("country", locale.getCountry())
                                .apply();
                        dialog.dismiss();
                        // The new activity applies the stored language as it starts, like at
                        // every start.
                        ((Activity) context).recreate();
                    }
                })
                .setOnDismissListener(dialog -> ((BaseActivity) context).setMuteButton())
                .show();
    }

    public static void storeRated(Context context)
    {
        // Once set, the rating prompt stays away unless it is forced.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rated", true).apply();
    }

    public static ReviewHolder getAppReviewData(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ReviewHolder reviewHolder = new ReviewHolder();
        reviewHolder.rated = preferences.getBoolean("rated", false);
        reviewHolder.runCnt = preferences.getInt("runCnt", 0);
        return reviewHolder;
    }

    /**
     * Counts this run, for the rating prompt, and notes which version ran.
     */
    public static void storeAppVersionCodeAndRunCounter(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Read, add one, write back: the first run stores 1, and the rating prompt can show once
        // this reaches its trigger.
        editor.putInt("runCnt", preferences.getInt("runCnt", 0) + 1);
        try {
            editor.putInt("appVersionCode", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup only skips the version; the run count above is still saved by the
            // apply below.
            CatchException.logException(e);
        }
        editor.apply();
    }

    /**
     * Where the consent service requires it, the terms also lead to the privacy options, so a
     * given consent can be changed.
     */
    public static void showTermsOfUseDialog(final Activity activity, boolean privacyOptionsRequired)
    {
        AlertDialog.Builder builder = createThemedAlertDialog(activity)
                .setTitle(R.string.termsOfUseTitle)
                .setMessage(R.string.termsOfUseText)
                .setPositiveButton(R.string.buttonOK, null)
                .setOnDismissListener(dialog -> ((BaseActivity) activity).setMuteButton());

        // Without this button the dialog has only OK, so the privacy options are reachable here
        // only when the consent service asks for them.
        if (privacyOptionsRequired)
        {
            builder.setNeutralButton(R.string.privacyOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The form reports through the callback; a null error means no failure, and
                    // any other is logged as code and message under this class's name.
                    UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
                        if (formError != null)
                            Log.w(Utilities.class.getSimpleName(), String.format("%s: %s",
                                    formError.getErrorCode(), formError.getMessage()));
                    });
                }
            });
        }
        builder.show();
    }
}
