package com.ixterio.animalsgame;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.media.AudioManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * The host's part of playback: Robolectric decodes no audio, so every raw sound the app ships gets
 * the media info a device's decoder would report, and the music stream has a device's volume.
 * Android also starts the providers the manifest declares, which Robolectric leaves to the test.
 * All tests share one JVM, so the stand-ins' answers start from their defaults each time.
 */
final class TestHost {
    static final int DURATION_MS = 1000;

    private TestHost() {
    }

    static void setUp() throws IllegalAccessException {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        ConsentInformation.resetForTest();
        FirebaseRemoteConfig.resetForTest();
        MobileAds.resetForTest();
        InterstitialAd.resetForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixterio.animalsgame.firebaseinitprovider");
        for (Field field : R.raw.class.getFields()) {
            register("android.resource://com.ixterio.animalsgame/" + field.getInt(null));
        }
    }

    static void register(String source) {
        ShadowMediaPlayer.addMediaInfo(toDataSource(source), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
    }
}
