/*
 * Drives the start screen as a user would, under Robolectric. Each test builds MainActivity with
 * start, taps views, presses keys or picks dialog and menu items, runs the main looper, then
 * checks preferences, dialogs, toasts and the intents the activity started. Outside apps are faked
 * by registering VIEW handlers for a URI scheme, and language packs are served over HTTP from a
 * loopback server. Every media player created is collected in players through a create listener.
 * Games are reached through the play button and the easy choice and opened from the intent
 * MainActivity starts; returnFromGame also hands their result back.
 */
package com.ixterio.animalsgame;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The start screen's jobs, each started from MainActivity and driven by taps and keys as a user
 * would, through the game and the shared classes the app joins them with.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Shadows of every media player created during the test, in creation order, filled by the
     * listener set in setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Default locale at construction; a language change in a test can alter it, so tearDown puts
     * it back.
     */
    private final Locale locale = Locale.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set only by serve and stopped in tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        if (server != null)
            server.stop(0);
    }

    @Test
    public void startScreenShowsStoredPlayersSayOnAndFlag() {
        prefs.edit().putInt("numberOfPlayers", 2).putString("lang", "fr").apply();
        // The stored count and language are read on start; with no talkSet stored, the say toggle
        // starts checked.
        start();
        assertEquals("2", text(activity.findViewById(R.id.button_players)));
        assertTrue(toggle(R.id.button_say).isChecked());
        assertEquals(R.drawable.flag_fr, resId(activity.findViewById(R.id.button_flag)));
    }

    @Test
    public void playersDialogStoresCountKeepsOrDiscardsSavedGameAndReachesGame() {
        start();
        // Any GameState will do; the dialog is checked on whether it keeps or deletes this file.
        new GameState().writeToFile(activity, 100);
        File saved = new File(activity.getFilesDir(), "game_state.ser");

        tap(R.id.players_bar);
        // Picking one player stores the count, closes the dialog and keeps the saved game.
        click(dialog(), R.id.one_player);
        assertFalse(dialog().isShowing());
        assertEquals(1, prefs.getInt("numberOfPlayers", 0));
        assertTrue(saved.exists());
        tap(R.id.players_bar);
        // Cancel changes neither the count nor the saved game.
        click(dialog(), R.id.promptDlgButtonCancel);
        assertEquals("1", text(activity.findViewById(R.id.button_players)));
        assertTrue(saved.exists());
        tap(R.id.text_players);
        // Changing to two players discards the saved game.
        click(dialog(), R.id.two_players);
        assertEquals(2, prefs.getInt("numberOfPlayers", 1));
        assertEquals("2", text(activity.findViewById(R.id.button_players)));
        assertFalse(saved.exists());

        // The game started from the resulting intent shows the second player's panel.
        MemoryActivity game = Robolectric.buildActivity(MemoryActivity.class, startGame()).setup().get();
        assertEquals(View.VISIBLE, game.findViewById(R.id.player_2).getVisibility());
    }

    @Test
    public void languageDialogStoresAndAppliesChoiceAndFrenchHasNoPronunciation() {
        start();
        // With the default language, the menu offers pronunciation.
        assertTrue(menuTitles().contains(string(R.string.menuPronunciation)));
        tap(R.id.button_flag);
        AlertDialog languages = alert();
        ListAdapter adapter = languages.getListView().getAdapter();
        // The language list rows must show these flags in this order, so item 2 is French and item
        // 0 English.
        int[] flags = {R.drawable.flag_en, R.drawable.flag_de, R.drawable.flag_fr};
        assertEquals(flags.length, adapter.getCount());
        for (int i = 0; i < flags.length; i++) {
            View row = adapter.getView(i, null, languages.getListView());
            assertEquals(flags[i], resId(row.findViewById(R.id.language_flag)));
        }

        shadowOf(languages).clickOnItem(2);
        // Picking a language can recreate the activity, so the current instance is fetched again
        // from the controller.
        idle();
        activity = controller.get();
        assertEquals("fr", prefs.getString("lang", null));
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(R.drawable.flag_fr, resId(activity.findViewById(R.id.button_flag)));
        // French has no pronunciation pack, so the menu drops that item.
        assertFalse(menuTitles().contains(string(R.string.menuPronunciation)));

        chooseFromMenu(R.string.menuLanguage);
        shadowOf(alert()).clickOnItem(0);
        idle();
        activity = controller.get();
        assertEquals(R.drawable.flag_en, resId(activity.findViewById(R.id.button_flag)));
    }

    @Test
    public void sayToggleAndMenuOpenTalkDialogThatStoresChoice() {
        start();
        tap(R.id.button_say);
        AlertDialog talk = alert();
        assertEquals(string(R.string.talkDialogTitle), shadowOf(talk).getTitle().toString());
        // Item 1 turns names off, storing talkSet 0 and unchecking the toggle; item 0 turns them
        // back on.
        shadowOf(talk).clickOnItem(1);
        idle();
        assertEquals(0, prefs.getInt("talkSet", 1));
        assertFalse(toggle(R.id.button_say).isChecked());

        chooseFromMenu(R.string.menuPronunciation);
        shadowOf(alert()).clickOnItem(0);
        idle();
        assertEquals(1, prefs.getInt("talkSet", 0));
        assertTrue(toggle(R.id.button_say).isChecked());
    }

    @Test
    public void germanPronunciationDownloadsAndPlaysInGame() throws Exception {
        // The pack URL points at the local server, which returns a zip whose only entry is
        // l_cat.wav.
        prefs.edit().putString("lang", "de").putString("pronunciationUrl", serve(zip("l_cat.wav"))).apply();
        start();
        // Accepts the prompt shown on start and waits for the download to finish.
        download();
        assertEquals(string(R.string.downloadDone), ShadowToast.getTextOfLatestToast());
        // After unpacking, version 1 is stored under the language code and the file lands in
        // filesDir/de.
        assertEquals(1, prefs.getInt("de", -1));
        File pack = new File(activity.getFilesDir(), "de/l_cat.wav");
        assertTrue(pack.exists());

        MemoryActivity game = Robolectric.buildActivity(MemoryActivity.class, startGame()).setup().get();
        TestHost.register(pack.getPath());
        // The German name sound for "cat" plays the downloaded file.
        game.playSound("cat", false);
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(toDataSource(pack.getPath()), played.getDataSource());
        assertEquals(State.STARTED, played.getState());
    }

    @Test
    public void failedDownloadToastsAndStoresNothing() throws Exception {
        // serve(null) answers the pack request with 404.
        prefs.edit().putString("lang", "de").putString("pronunciationUrl", serve(null)).apply();
        start();
        download();
        assertEquals(string(R.string.downloadFailed), ShadowToast.getTextOfLatestToast());
        // The language key stays absent.
        assertEquals(-1, prefs.getInt("de", -1));
    }

    @Test
    public void talkPromptOnlyWhenPronunciationMissingOrOlder() {
        // Each case gives language, stored pack version (-1 for none), talkSet, and whether the
        // pronunciation prompt should appear. Only German with names on and a stored version below
        // 1 prompts.
        Object[][] cases = {{"de", -1, 1, true}, {"de", 0, 1, true}, {"de", 1, 1, false},
                {"de", -1, 0, false}, {"en", -1, 1, false}};
        for (Object[] c : cases) {
            // Clears the stored version every round so one case doesn't leak into the next.
            prefs.edit().putString("lang", (String) c[0]).putInt("talkSet", (int) c[2]).remove("de").apply();
            if ((int) c[1] >= 0)
                prefs.edit().putInt("de", (int) c[1]).apply();
            // A prompt counts only if the latest dialog is a different object after start than
            // before it.
            AlertDialog before = alert();
            start();
            AlertDialog shown = alert();
            assertEquals(Arrays.toString(c), c[3], shown != before && shown.isShowing());
        }
    }

    @Test
    public void muteToggleFollowsStreamAfterEveryDialog() {
        start();
        // Muting drops the music stream to 0 and checks the toggle; unmuting brings it back to 7.
        tap(R.id.mute);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(toggle(R.id.mute).isChecked());
        tap(R.id.mute);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(toggle(R.id.mute).isChecked());

        // For each dialog the volume is changed while it is open, alternating 0 and 5 to cover
        // both directions. Once the dialog closes, the mute toggle must be checked exactly when
        // the volume is 0.
        tap(R.id.players_bar);
        volumeChangesWhileOpen(0, () -> click(dialog(), R.id.promptDlgButtonCancel));
        tap(R.id.close);
        volumeChangesWhileOpen(5, () -> click(dialog(), R.id.quitDlgButtonNo));
        tap(R.id.button_menu);
        volumeChangesWhileOpen(0, () -> dialog().cancel());
        tap(R.id.button_say);
        volumeChangesWhileOpen(5, () -> button(DialogInterface.BUTTON_NEGATIVE).performClick());
        tap(R.id.button_highscore);
        volumeChangesWhileOpen(0, () -> dialog().cancel());
        chooseFromMenu(R.string.menuLicence);
        volumeChangesWhileOpen(5, () -> button(DialogInterface.BUTTON_POSITIVE).performClick());
        chooseFromMenu(R.string.menuTermsOfUse);
        volumeChangesWhileOpen(0, () -> button(DialogInterface.BUTTON_POSITIVE).performClick());
        tap(R.id.button_flag);
        volumeChangesWhileOpen(5, () -> dialog().cancel());
        // With runCnt at RATE_TRIGGER, returning from a game brings up the rating dialog, the last
        // one checked.
        prefs.edit().putInt("runCnt", MainActivity.RATE_TRIGGER).apply();
        returnFromGame();
        volumeChangesWhileOpen(0, () -> button(DialogInterface.BUTTON_NEGATIVE).performClick());
    }

    @Test
    public void menuKeyAndButtonOpenMenuWithLicenceDialog() {
        start();
        View window = activity.getWindow().getDecorView();
        // A menu key press and release opens the same menu list as the button.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertTrue(alert().isShowing() && titles(alert()).contains(string(R.string.menuLicence)));
        alert().cancel();

        chooseFromMenu(R.string.menuLicence);
        AlertDialog licence = alert();
        assertEquals(string(R.string.sound_licences), text(licence.findViewById(R.id.licence_txt1)));
        assertEquals(string(R.string.graphic_licences), text(licence.findViewById(R.id.licence_txt2)));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(licence.isShowing());
    }

    @Test
    public void errorReportMailsAppDetailsOrToasts() throws Exception {
        // Makes startActivity fail when no activity resolves the intent, so with no mail app the
        // report only shows a toast.
        shadowOf(app).checkActivities(true);
        start();
        chooseFromMenu(R.string.menuMessage);
        assertNull(started());
        assertEquals(string(R.string.emailClientNotInstalledTxt), ShadowToast.getTextOfLatestToast());

        // With a mailto handler, the subject carries the app name, version name and code, country,
        // Android release, maker and model.
        handle("mailto");
        chooseFromMenu(R.string.menuMessage);
        String subject = opened();
        assertTrue(subject, subject.startsWith("mailto:?subject=" + string(R.string.app_name) + " 1.0 (1) US Android "));
        assertTrue(subject, subject.contains(Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL));
    }

    @Test
    public void rateAndMoreAppsOpenStoreElseWebElseToast() throws Exception {
        start();
        // With no handler, the rating link shows an error toast yet still stores rated; more apps
        // starts nothing.
        chooseFromMenu(R.string.menuRate);
        assertNull(started());
        assertEquals(string(R.string.otherIntentException), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("rated", false));
        chooseFromMenu(R.string.menuMoreApps);
        assertNull(started());

        // With only a web handler, both links open web pages; once a market handler exists too,
        // store pages are opened instead.
        handle("https");
        chooseFromMenu(R.string.menuRate);
        assertEquals(string(R.string.playAppUri) + activity.getPackageName(), opened());
        chooseFromMenu(R.string.menuMoreApps);
        assertEquals(string(R.string.otherAppUri), opened());

        handle("market");
        chooseFromMenu(R.string.menuRate);
        assertEquals(storePage(activity.getPackageName()), opened());
        chooseFromMenu(R.string.menuMoreApps);
        assertEquals(string(R.string.otherAppStore), opened());
    }

    @Test
    public void shareAndTermsOfUse() {
        prefs.edit().putString("lang", "fr").apply();
        start();
        chooseFromMenu(R.string.menuShare);
        // Sharing goes through a chooser that wraps the SEND intent.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Subject and text are asserted in English even with French chosen.
        assertEquals("Animals Memory", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A memory card game with animals for kids.\n\nhttps://play.google.com/store/apps/details?id=com.ixterio.animalsgame",
                send.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromMenu(R.string.menuTermsOfUse);
        assertEquals(string(R.string.termsOfUseText), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void removeAdsOpensRemoverPageAndClosesAbsentWhenPaid() throws Exception {
        handle("market");
        start();
        // Remove ads opens the store page of the remover package and finishes the start screen.
        chooseFromMenu(R.string.menuRemoveAds);
        assertEquals(storePage("com.ixterio.animalsgameremover"), opened());
        assertTrue(activity.isFinishing());

        PackageInfo remover = new PackageInfo();
        remover.packageName = "com.ixterio.animalsgameremover";
        // Once the remover package is installed, the menu no longer lists remove ads.
        shadowOf(app.getPackageManager()).installPackage(remover);
        start();
        assertFalse(menuTitles().contains(string(R.string.menuRemoveAds)));
    }

    @Test
    public void quitDialogClosesOrStaysAndRatesOnlyWhenDue() throws Exception {
        handle("market");
        // runCnt 0, not rated, opened by the back key: no rating prompt, and the rate button is
        // relabelled and leads to the other apps page.
        Dialog quit = quitDialog(0, false, true);
        assertFalse(ratingPrompt(quit));
        assertEquals(string(R.string.otherAppsTitle), text(quit.findViewById(R.id.quitDlgButtonRate)));
        click(quit, R.id.quitDlgButtonRate);
        assertEquals(string(R.string.otherAppStore), opened());
        // No closes the dialog and leaves the activity running.
        click(quit, R.id.quitDlgButtonNo);
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());

        // Already rated, opened by the close button: the icon also leads to other apps, and yes
        // finishes.
        quit = quitDialog(5, true, false);
        assertFalse(ratingPrompt(quit));
        click(quit, R.id.icon);
        assertEquals(string(R.string.otherAppStore), opened());
        click(quit, R.id.quitDlgButtonYes);
        assertTrue(activity.isFinishing());

        // One below RATE_TRIGGER and not rated: the prompt shows, and both the rate button and the
        // image open the app's own store page, with rated stored.
        quit = quitDialog(MainActivity.RATE_TRIGGER - 1, false, true);
        assertTrue(ratingPrompt(quit));
        click(quit, R.id.quitDlgButtonRate);
        assertEquals(storePage(activity.getPackageName()), opened());
        assertTrue(prefs.getBoolean("rated", false));
        click(quit, R.id.quit_dlg_image);
        assertEquals(storePage(activity.getPackageName()), opened());
    }

    @Test
    public void ratingDialogAfterGameReturnsOnlyWhenDue() throws Exception {
        handle("market");
        start();
        // With no runCnt stored, returning from a game shows no rating dialog.
        returnFromGame();
        assertFalse(ratingShown());

        prefs.edit().putInt("runCnt", MainActivity.RATE_TRIGGER - 1).apply();
        start();
        returnFromGame();
        // Names switched off inside the game carry back to the start screen's toggle.
        assertFalse(toggle(R.id.button_say).isChecked());
        assertTrue(ratingShown());
        // Positive opens the store page and stores rated, so the next return asks no more.
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(storePage(activity.getPackageName()), opened());
        assertTrue(prefs.getBoolean("rated", false));

        returnFromGame();
        assertFalse(ratingShown());
    }

    @Test
    public void backgroundMusicFadesInChangesTrackStopsAndReleases() {
        // Both tracks get a 5000 ms duration, so completion is reached just by advancing the
        // looper clock.
        for (int id : new int[]{R.raw.memory_background0, R.raw.memory_background1})
            ShadowMediaPlayer.addMediaInfo(track(id), new ShadowMediaPlayer.MediaInfo(5000, 0));
        start();
        ShadowMediaPlayer music = players.get(0);
        assertTrue(backgroundTrack(music));
        assertEquals(State.STARTED, music.getState());
        // Music starts quiet and fades up, reaching full volume after 2 s.
        assertTrue(music.getLeftVolume() < 0.5f);
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertEquals(1f, music.getLeftVolume(), 0.001f);

        // At 5 s the track completes: its player is released and a new player starts a background
        // track.
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertEquals(State.END, music.getState());
        ShadowMediaPlayer next = players.get(players.size() - 1);
        assertTrue(backgroundTrack(next));
        assertEquals(State.STARTED, next.getState());

        // Pausing stops playback, resuming restarts it, and destroy releases the player.
        controller.pause();
        assertFalse(next.isReallyPlaying());
        controller.resume();
        assertEquals(State.STARTED, next.getState());
        controller.pause().stop().destroy();
        assertEquals(State.END, next.getState());
    }

    @Test
    public void parallaxPlanesShowBackgroundsShiftWithTiltAndAreReleased() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The activity listens to this accelerometer for tilt.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first three content children are the planes, built from these drawables in this
        // order.
        int[] images = {R.drawable.main_bkg_c, R.drawable.main_bkg_b, R.drawable.main_bkg_a};
        Bitmap[] bitmaps = new Bitmap[3];
        for (int i = 0; i < 3; i++) {
            bitmaps[i] = ((BitmapDrawable) ((ImageView) content.getChildAt(i)).getDrawable()).getBitmap();
            assertEquals(images[i], shadowOf(bitmaps[i]).getCreatedFromResId());
        }

        // Tilt of half gravity on x and a quarter of gravity, opposite in sign, on y, so y is half
        // of x in size.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{SensorManager.GRAVITY_EARTH / 2, -SensorManager.GRAVITY_EARTH / 4, 8f}).build());
        float[] shifts = new float[4];
        // shifts[0] stays 0, so the check below needs each plane shifted past the one before,
        // starting above 0; each plane's vertical shift is half its horizontal one.
        for (int i = 0; i < 3; i++) {
            shifts[i + 1] = content.getChildAt(i).getTranslationX();
            assertEquals(shifts[i + 1] / 2, content.getChildAt(i).getTranslationY(), 0.01f);
        }
        assertTrue(Arrays.toString(shifts), shifts[0] < shifts[1] && shifts[1] < shifts[2] && shifts[2] < shifts[3]);

        // Pause and stop unregister the sensor listener and free the planes, clearing their
        // drawables and recycling their bitmaps.
        controller.pause().stop();
        assertFalse(shadowOf(sensors).hasListener(activity));
        for (int i = 0; i < 3; i++) {
            assertNull(((ImageView) content.getChildAt(i)).getDrawable());
            assertTrue(bitmaps[i].isRecycled());
        }
    }

    private void start() {
        // setup runs create, start and resume; idle then runs posted tasks before the activity is
        // taken.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        activity = controller.get();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper, without moving its clock.
        shadowOf(getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A tap on a dialog's view; ClickAnimator's press runs before some of them act. */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // 600 ms of looper time is taken as enough for that press to finish and the action to run.
        ShadowLooper.idleMainLooper(600, MILLISECONDS);
    }

    private static android.widget.Button button(int which) {
        return alert().getButton(which);
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private String storePage(String packageName) {
        // Store page URI: the playAppStore prefix followed by a package name.
        return string(R.string.playAppStore) + packageName;
    }

    private Intent started() {
        // Pops the next intent the activity started, so each call uses one up; gives null when
        // none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String opened() {
        return started().getDataString();
    }

    private void volumeChangesWhileOpen(int volume, Runnable close) {
        // Set while the dialog is still open, so the check is on what closing it does to the
        // toggle.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        close.run();
        idle();
        assertEquals("volume " + volume, volume == 0, toggle(R.id.mute).isChecked());
    }

    private ToggleButton toggle(int id) {
        return activity.findViewById(id);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private List<String> menuTitles() {
        tap(R.id.button_menu);
        AlertDialog menu = alert();
        List<String> titles = titles(menu);
        // The menu is canceled and the looper run, leaving the screen as it was.
        menu.cancel();
        idle();
        return titles;
    }

    private static List<String> titles(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((ListMenu.Item) adapter.getItem(i)).title);
        return titles;
    }

    private void chooseFromMenu(int title) {
        tap(R.id.button_menu);
        AlertDialog menu = alert();
        // Items are picked by title rather than position, since the listed items depend on
        // language and installed packages.
        shadowOf(menu).clickOnItem(titles(menu).indexOf(string(title)));
        idle();
    }

    /** Lets an app outside open VIEW links of the scheme, as a store, browser or mail app would. */
    private static void handle(String scheme) throws Exception {
        // A stand-alone activity named after the scheme, with a VIEW filter in the default
        // category, so implicit VIEW intents of that scheme resolve to it.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("handler." + scheme, "Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Plays through the play button and the easy choice; the intent the game is started with. */
    private Intent startGame() {
        tap(R.id.button_play);
        // Lets the play button's press run before the difficulty dialog is looked up.
        ShadowLooper.idleMainLooper(600, MILLISECONDS);
        click(dialog(), R.id.difficulty_easy);
        // The game is started for a result, which returnFromGame later hands back.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MemoryActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A game where names are switched off, left by its back arrow, its result handed back. */
    private void returnFromGame() {
        Intent intent = startGame();
        MemoryActivity game = Robolectric.buildActivity(MemoryActivity.class, intent).setup().get();
        // Opens the game's talk dialog and picks item 1, turning names off, before leaving by the
        // back arrow.
        game.findViewById(R.id.button_say).performClick();
        idle();
        shadowOf(alert()).clickOnItem(1);
        idle();
        game.findViewById(R.id.button_arrow_back).performClick();
        idle();
        // Delivers the game's result code and intent to the start screen as if the game had
        // finished.
        shadowOf(activity).receiveResult(intent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        idle();
    }

    private boolean ratingShown() {
        AlertDialog latest = alert();
        // The rating dialog is recognised by its title.
        return latest.isShowing() && string(R.string.rateTitle).equals(shadowOf(latest).getTitle().toString());
    }

    /** Whether the rating text and image show; either both do or neither. */
    private static boolean ratingPrompt(Dialog quit) {
        int text = quit.findViewById(R.id.quit_dlg_text1).getVisibility();
        assertEquals(text, quit.findViewById(R.id.quit_dlg_image).getVisibility());
        return text == View.VISIBLE;
    }

    private Dialog quitDialog(int runCnt, boolean rated, boolean backKey) {
        prefs.edit().putInt("runCnt", runCnt).putBoolean("rated", rated).apply();
        start();
        if (backKey)
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        else
            activity.findViewById(R.id.close).performClick();
        idle();
        return dialog();
    }

    private void download() throws InterruptedException {
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String started = string(R.string.downloadStarted);
        // The download runs off the main looper, so this polls up to 500 times at 10 ms, about 5
        // s, while the latest toast is still the started one.
        for (int i = 0; i < 500 && started.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private String serve(byte[] zip) throws IOException {
        // Port 0 lets the system pick a free port on loopback.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/packs/de.zip", exchange -> {
            // For 404, a length of -1 sends no body; for 200, the exact zip length is sent.
            exchange.sendResponseHeaders(zip == null ? 404 : 200, zip == null ? -1 : zip.length);
            if (zip != null)
                exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        // Base URL of the packs; the only path served under it is /packs/de.zip.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/packs/";
    }

    private static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            // The entry holds only four bytes; the tests check that the file is unpacked and
            // played, not what it sounds like.
            out.write(new byte[]{'R', 'I', 'F', 'F'});
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static DataSource track(int resId) {
        // The URI form the media players' data sources are compared against, keyed by resource id.
        return toDataSource("android.resource://com.ixterio.animalsgame/" + resId);
    }

    private static boolean backgroundTrack(ShadowMediaPlayer player) {
        return Arrays.asList(track(R.raw.memory_background0), track(R.raw.memory_background1)).contains(player.getDataSource());
    }
}
