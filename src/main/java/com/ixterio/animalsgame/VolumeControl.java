package com.ixterio.animalsgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

/**
 * The music stream's volume, which all of the game's sounds use. Muting sets it to 0, so a
 * volume of 0 is what shows as muted.
 */
public class VolumeControl {

    private final AudioManager audioManager;
    private final SharedPreferences preferences;

    public VolumeControl(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Sets the volume to volumePercent of the maximum, or with toggleMute mutes or unmutes
     * instead. showUi shows the system's volume panel.
     */
    public void controlSysVolume(int volumePercent, boolean showUi, boolean toggleMute) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = volumePercent * maxVolume / 100;
        if (toggleMute) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume == 0) {
                // The volume before muting is stored, so unmuting restores it in any activity
                // and after a restart. Half volume when it was muted outside the game.
                volume = preferences.getInt("volumeBeforeMute", maxVolume / 2);
            } else {
                preferences.edit().putInt("volumeBeforeMute", currentVolume).apply();
                volume = 0;
            }
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, showUi ? AudioManager.FLAG_SHOW_UI : 0);
    }

    public int getPlayerVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
