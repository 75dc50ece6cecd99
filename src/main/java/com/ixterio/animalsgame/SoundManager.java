package com.ixterio.animalsgame;

import android.content.Context;
import android.media.SoundPool;

/**
 * The game's short effects. SoundPool keeps them decoded, so a tap sounds without delay.
 */
public class SoundManager {

    private final Context context;
    private SoundPool soundPool;
    private int clickSoundId;
    private int winSoundId;

    public SoundManager(Context context) {
        this.context = context;
    }

    public void initMemorySounds() {
        // The default attributes play on the music stream, which the game's volume keys and mute
        // button control.
        soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        clickSoundId = soundPool.load(context, R.raw.click, 1);
        winSoundId = soundPool.load(context, R.raw.win, 1);
    }

    public void playClick() {
        soundPool.play(clickSoundId, 1f, 1f, 1, 0, 1f);
    }

    public void playWinSound() {
        soundPool.play(winSoundId, 1f, 1f, 1, 0, 1f);
    }

    public void pauseAllSounds() {
        soundPool.autoPause();
    }

    public void releaseAllSounds() {
        soundPool.release();
    }
}
