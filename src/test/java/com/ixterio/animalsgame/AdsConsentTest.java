/*
 * Drives MainActivity, and the MemoryActivity it starts, under Robolectric on a 360 dp wide
 * portrait screen, to check how consent, remote config, ads and the paid state decide what the
 * user sees. Each test first prepares the outside world, such as preferences, consent results,
 * fetched config values, interstitial fill or installed packages, then calls start, which builds
 * the activity and runs the main looper until queued work is done. Assertions then look at the
 * consent request, the ads initialisation count and configuration, banners found in the view tree,
 * the menu's entries and the extras of the intent that starts the game.
 */
package com.ixterio.animalsgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Consent, remote config, ads and the paid state, from the start screen to the game it starts,
 * with the outside services played by the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AdsConsentTest {
    // The screen is 360 dp wide: an adaptive banner takes all of it, the plain one 320 dp.
    private static final int ADAPTIVE_WIDTH = 360;
    private static final int PLAIN_WIDTH = 320;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    @Test
    public void unpaidStartAsksConsentThenInitialisesAdsRemoteConfigAndTalkPrompt() {
        // German needs a pronunciation pack that is not stored, so the talk prompt check opens it.
        preferences().edit().putString("lang", "de").commit();
        // Committed before start so it is already stored when the activity is created.
        MainActivity activity = start(null);

        // An unpaid start sends a consent request tagged for users under the age of consent and
        // marks ad requests as child-directed.
        assertTrue(ConsentInformation.getLastRequestParametersForTest().isTagForUnderAgeOfConsent());
        assertEquals(1, MobileAds.getInitializeCountForTest());
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertNotNull(activity.remoteConfig);
        // The talk prompt is held in mModelessDialog and must be open after start.
        assertNotNull(activity.mModelessDialog);
        assertTrue(activity.mModelessDialog.isShowing());
    }

    @Test
    public void failedConsentUpdateIsLoggedAndStillInitialisesAds() {
        ConsentInformation.setUpdateFailureForTest(new FormError(2, "no network"));
        MainActivity activity = start(null);

        // The failure reaches the log as code and message, at warning level, under the tag
        // MainActivity.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.equals("2: no network")));
        // A failed consent update does not block ads: they are initialised once and a banner is
        // shown.
        assertEquals(1, MobileAds.getInitializeCountForTest());
        assertNotNull(findAdView(activity.getWindow().getDecorView()));
    }

    @Test
    public void refusedConsentInitialisesNothing() {
        ConsentInformation.setCanRequestAdsForTest(false);
        MainActivity activity = start(null);

        // When ads may not be requested, neither the ads library nor remote config is set up, and
        // no banner is added.
        assertEquals(0, MobileAds.getInitializeCountForTest());
        assertNull(activity.remoteConfig);
        assertNull(findAdView(activity.getWindow().getDecorView()));
    }

    @Test
    public void withoutASuccessfulFetchTheDefaultsRuleBothScreens() {
        // No server answers, so the fetch fails and the flags stay those of remote_config_defaults.xml.
        MainActivity activity = start(null);
        // The default flags are banner on, adaptive on, interstitial off, so both screens show a
        // 360 dp banner and no interstitial is shown on play.
        assertFlags(activity, true, true, false);
        assertBanner(findAdView(activity.getWindow().getDecorView()), ADAPTIVE_WIDTH);

        play(activity);
        Intent game = startedGame(activity);
        assertBanner(gameBanner(game), ADAPTIVE_WIDTH);
        assertNull(InterstitialAd.getLastShownForTest());
    }

    @Test
    public void successfulFetchActivatesTheServerValuesAndTheAdsFollowThem() {
        // Arguments go banner, adaptive, interstitial: here no banner, and an interstitial is
        // requested.
        serverSends("false", "false", "true");
        MainActivity activity = start(null);
        assertFlags(activity, false, false, true);
        assertNull(findAdView(activity.getWindow().getDecorView()));

        // An interstitial was asked for but none filled, so the game starts at once.
        play(activity);
        Intent game = startedGame(activity);
        // The default of true makes the check fail when the extra is missing, so it proves the
        // game is told not to show banners.
        assertFalse(game.getBooleanExtra("showBannerAds", true));
        assertNull(gameBanner(game));
    }

    @Test
    public void playShowsTheLoadedInterstitialAndStartsTheGameWhenItIsDismissed() {
        serverSends("true", "false", "true");
        InterstitialAd.setTestFill(true);
        MainActivity activity = start(null);
        // Banner on but adaptive off gives the plain 320 dp banner.
        assertBanner(findAdView(activity.getWindow().getDecorView()), PLAIN_WIDTH);

        play(activity);
        InterstitialAd shown = InterstitialAd.getLastShownForTest();
        assertNotNull(shown);
        // getNextStartedActivityForResult takes the next started intent from the queue; null here
        // means the game waits behind the interstitial.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Dismissing the ad is what starts the game.
        shown.getFullScreenContentCallback().onAdDismissedFullScreenContent();
        Intent game = startedGame(activity);
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertTrue(game.getBooleanExtra("showBannerAds", false));
        assertFalse(game.getBooleanExtra("showAdaptiveBanner", true));
        assertBanner(gameBanner(game), PLAIN_WIDTH);
    }

    @Test
    public void installedRemoverAppMakesTheAppPaid() {
        PackageInfo remover = new PackageInfo();
        remover.packageName = "com.ixterio.animalsgameremover";
        // Installing the package with this name makes the app paid: no consent request, no ads,
        // and no remove-ads entry in the menu.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(remover);
        MainActivity activity = start(null);

        assertNull(ConsentInformation.getLastRequestParametersForTest());
        assertEquals(0, MobileAds.getInitializeCountForTest());
        assertNull(findAdView(activity.getWindow().getDecorView()));
        assertFalse(menuEntries(openMenu(activity)).contains(R.drawable.menu_buttons_removeads));

        ShadowDialog.getLatestDialog().dismiss();
        play(activity);
        // With a default of false, only a present extra of true passes.
        assertTrue(startedGame(activity).getBooleanExtra("paid", false));
    }

    @Test
    public void noStartExtraOrSettingMakesTheAppPaid() {
        preferences().edit().putBoolean("paid", true).commit();
        // Neither a stored paid preference nor a paid start extra counts: consent, ads and the
        // remove-ads entry stay, and the game gets paid false.
        MainActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("paid", true));

        assertNotNull(ConsentInformation.getLastRequestParametersForTest());
        assertEquals(1, MobileAds.getInitializeCountForTest());
        assertNotNull(findAdView(activity.getWindow().getDecorView()));
        assertTrue(menuEntries(openMenu(activity)).contains(R.drawable.menu_buttons_removeads));

        ShadowDialog.getLatestDialog().dismiss();
        play(activity);
        assertFalse(startedGame(activity).getBooleanExtra("paid", true));
    }

    @Test
    public void termsOfUseOfferThePrivacyOptionsOnlyWhenTheyAreRequired() {
        // Without required privacy options the neutral button has no text, and AlertDialog hides
        // such a button, so it is GONE.
        assertEquals(View.GONE, termsOfUse(start(null)).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        ConsentInformation.setPrivacyOptionsRequiredForTest(true);
        View privacyOptions = termsOfUse(start(null)).getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, privacyOptions.getVisibility());
        privacyOptions.performClick();
        // The click's work runs on the main looper, so it is idled before checking that the form
        // was shown.
        idle();
        assertTrue(ConsentInformation.wasPrivacyOptionsFormShownForTest());
    }

    private static void idle() {
        // Runs everything queued on the main looper, so callbacks posted by clicks, listeners and
        // the services finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void serverSends(String banner, String adaptive, String interstitial) {
        // The three keys carry the banner, adaptive banner and interstitial flags; the values are
        // strings.
        FirebaseRemoteConfig.setFetchedValuesForTest(Map.of("lower_banner_enable", banner,
                "show_adaptive_banner", adaptive, "transition_interstitial_enable", interstitial));
    }

    private static MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, with the
        // given intent or a default one when null.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void assertFlags(BaseActivity activity, boolean banner, boolean adaptive, boolean interstitial) {
        assertEquals(banner, activity.mShowBannerAds);
        assertEquals(adaptive, activity.mShowAdaptiveBanner);
        assertEquals(interstitial, activity.mShowTransitionInterstitial);
    }

    private static void assertBanner(AdView banner, int widthDp) {
        assertNotNull(banner);
        // getAdSize().getWidth() is in dp, so it compares with 360 or 320 directly.
        assertEquals(widthDp, banner.getAdSize().getWidth());
    }

    /**
     * Depth-first search of the view tree; returns the first AdView found, or null when there is
     * none.
     */
    private static AdView findAdView(View view) {
        if (view instanceof AdView)
            return (AdView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView found = findAdView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Play, then easy in the difficulty dialog. */
    private static void play(MainActivity activity) {
        activity.findViewById(R.id.button_play).performClick();
        idle();
        // The difficulty dialog is the latest one once Play has been clicked and the looper idled.
        ShadowDialog.getLatestDialog().findViewById(R.id.difficulty_easy).performClick();
        idle();
    }

    private static Intent startedGame(MainActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.MEMORY_ACTIVITY, started.requestCode);
        assertEquals(MemoryActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private static AdView gameBanner(Intent intent) {
        // The game is built from the very intent MainActivity sent, so its banner shows what the
        // extras asked for.
        MemoryActivity game = Robolectric.buildActivity(MemoryActivity.class, intent).setup().get();
        idle();
        return findAdView(game.getWindow().getDecorView());
    }

    private static AlertDialog openMenu(MainActivity activity) {
        activity.findViewById(R.id.button_menu).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<Integer> menuEntries(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<Integer> images = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            images.add(((ListMenu.Item) adapter.getItem(i)).listItemImage);
        return images;
    }

    private static AlertDialog termsOfUse(MainActivity activity) {
        AlertDialog menu = openMenu(activity);
        // The entry's position in the list is found by its picture, then clicked; the dialog it
        // opens becomes the latest alert dialog.
        shadowOf(menu).clickOnItem(menuEntries(menu).indexOf(R.drawable.menu_buttons_termofuse));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
