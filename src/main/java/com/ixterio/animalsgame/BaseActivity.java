package com.ixterio.animalsgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixterio.animalsgame.util.Utilities;
import com.medio.catchexception.CatchException;
import com.medio.myutilities.LanguagesBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The state and services both screens share: settings, language, sound, the talk option, the
 * pronunciation download and the ads.
 */
public class BaseActivity extends Activity
{
    public Context mContext;
    public SharedPreferences preferences;
    public DisplayMetrics metrics;
    public LanguagesBase mLanguages;
    public String mLang;
    public String mCountry;
    public int mTalkSet;
    public VolumeControl mVolumeControl;
    public boolean mRemoveAds = false;
    public boolean mShowBannerAds = false;
    public boolean mShowAdaptiveBanner = false;
    public boolean mShowTransitionInterstitial = false;
    public Dialog mModelessDialog = null;
    public boolean mIsExternalPronunciation = false;
    public boolean mIsExternalPronunciationDownloaded = false;
    /**
     * The game board, or null on the start screen.
     */
    public MemoryView mMemView = null;

    private AdView mAdView = null;
    private InterstitialAd mInterstitialAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mLanguages = new Languages();
        // Without a stored choice the default locale is the system one.
        mLang = preferences.getString("lang", Locale.getDefault().getLanguage());
        mCountry = preferences.getString("country", Locale.getDefault().getCountry());
        mTalkSet = preferences.getInt("talkSet", 1);
        mVolumeControl = new VolumeControl(this);
        mRemoveAds = isAdRemoverInstalled();

        // The extras are what MainActivity hands to the games it starts. MainActivity itself is
        // exported, so an outside app could send it "paid": it never reads them.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !(this instanceof MainActivity))
        {
            mRemoveAds = mRemoveAds || extras.getBoolean("paid");
            mShowTransitionInterstitial = extras.getBoolean("showTransInterstitial", mShowTransitionInterstitial);
            mShowBannerAds = extras.getBoolean("showBannerAds", mShowBannerAds);
            mShowAdaptiveBanner = extras.getBoolean("showAdaptiveBanner", mShowAdaptiveBanner);
            mTalkSet = extras.getInt("talkSet", mTalkSet);
        }

        LanguagesBase.LangItem langItem = getCurrentLangItem();
        mIsExternalPronunciation = langItem != null && langItem.mustDownload;
        mIsExternalPronunciationDownloaded = langItem != null && preferences.getInt(mLang, -1) >= langItem.pronunVer;
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // A new layout replaces every view of the content frame, the banner too, so it goes back
        // on top.
        if (mAdView != null)
            addBanner();
    }

    private boolean isAdRemoverInstalled()
    {
        try {
            getPackageManager().getPackageInfo("com.ixterio.animalsgameremover", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The current language's entry, or null when the app's list does not hold it.
     */
    private LanguagesBase.LangItem getCurrentLangItem()
    {
        int position = mLanguages.checkLanguagePosition(mLang, mCountry);
        return position == -1 ? null : mLanguages.langList.get(position);
    }

    public void setMuteButton()
    {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ((ToggleButton) findViewById(R.id.mute)).setChecked(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
    }

    public void updateSayButton()
    {
        ((ToggleButton) findViewById(R.id.button_say)).setChecked(mTalkSet == 1);
        if (mMemView != null)
            mMemView.setSayNames(mTalkSet == 1);
    }

    public void showTalkOptionDialog()
    {
        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
        builder.setTitle(R.string.talkDialogTitle);
        String[] options = {getString(R.string.talkOn), getString(R.string.talkOff)};
        builder.setSingleChoiceItems(options, mTalkSet == 1 ? 0 : 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTalkSet = which == 0 ? 1 : 0;
                preferences.edit().putInt("talkSet", mTalkSet).apply();
                dialog.dismiss();
            }
        });

        // A language whose sounds are not shipped needs its pack, or a newer one than is stored.
        final LanguagesBase.LangItem langItem = getCurrentLangItem();
        if (langItem != null && langItem.mustDownload && preferences.getInt(mLang, -1) < langItem.pronunVer)
        {
            builder.setPositiveButton(R.string.talkDownload, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadPronunciation(langItem.pronunVer);
                }
            });
        }
        builder.setNegativeButton(R.string.buttonClose, null);

        onBeforeModelessDialog();
        mModelessDialog = builder.create();
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // The toggle flipped itself when tapped, so it is set back to the stored choice.
                updateSayButton();
                setMuteButton();
                onModelessDialogClosed();
            }
        });
        mModelessDialog.setOwnerActivity(this);
        mModelessDialog.show();
    }

    /**
     * Fetches the current language's pronunciation pack on a worker thread and unpacks it into
     * the app's files, where the audio player looks for it.
     */
    private void downloadPronunciation(final int pronunVer)
    {
        final String lang = mLang;
        final String address = preferences.getString("pronunciationUrl", getString(R.string.pronunciation_url)) + lang + ".zip";
        final File dir = new File(getFilesDir(), lang);
        toastBottom(R.string.downloadStarted, (byte) Toast.LENGTH_SHORT);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
                        unzip(zip, dir);
                    } finally {
                        connection.disconnect();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            preferences.edit().putInt(lang, pronunVer).apply();
                            mIsExternalPronunciationDownloaded = true;
                            toastBottom(R.string.downloadDone, (byte) Toast.LENGTH_LONG);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, from the address to the disk, leaves nothing stored.
                    CatchException.logException(e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastBottom(R.string.downloadFailed, (byte) Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        }).start();
    }

    private static void unzip(ZipInputStream zip, File dir) throws IOException
    {
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null)
        {
            File file = new File(dir, entry.getName());
            if (entry.isDirectory())
                continue;
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = zip.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
        }
    }

    public void createAds(boolean showTransitionInterstitial)
    {
        if (mRemoveAds)
            return;

        // Only one banner: MainActivity may create the ads once per consent or config answer.
        if (mShowBannerAds && mAdView == null)
        {
            mAdView = new AdView(this);
            mAdView.setAdSize(mShowAdaptiveBanner
                    ? AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (metrics.widthPixels / metrics.density))
                    : AdSize.BANNER);
            mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            addBanner();
            mAdView.loadAd(new AdRequest.Builder().build());
        }

        if (showTransitionInterstitial)
        {
            InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                        }
                    });
        }
    }

    private void addBanner()
    {
        addContentView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // The layout keeps clear of the banner, so the banner hides none of its controls.
        findViewById(R.id.layout_root).setPadding(0, 0, 0, (int) (mAdView.getAdSize().getHeight() * metrics.density));
    }

    public void showInterstitialAndStartActivity(final Intent intent, final int requestCode)
    {
        if (mInterstitialAd == null)
        {
            startActivityForResult(intent, requestCode);
            return;
        }

        // The activity starts once the ad is gone, whether it was closed or could not show.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                startActivityForResult(intent, requestCode);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                startActivityForResult(intent, requestCode);
            }
        });
        // An interstitial shows only once.
        InterstitialAd interstitialAd = mInterstitialAd;
        mInterstitialAd = null;
        interstitialAd.show(this);
    }

    public void toastBottom(int resId, byte duration)
    {
        toastBottom(getString(resId), duration);
    }

    public void toastBottom(String text, byte duration)
    {
        Toast toast = Toast.makeText(mContext, text, duration);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * One modeless dialog at a time: one still open is closed before the next is built.
     */
    public void onBeforeModelessDialog()
    {
        if (mModelessDialog != null)
        {
            // Its dismiss listener runs later and would clear the field holding the new dialog.
            mModelessDialog.setOnDismissListener(null);
            mModelessDialog.dismiss();
            mModelessDialog = null;
        }
    }

    public void onModelessDialogClosed()
    {
        mModelessDialog = null;
    }
}
