package com.ixterio.animalsgame;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.medio.catchexception.CatchException;

import java.io.IOException;

/**
 * Background music. The track plays once and then tells its listener, so the caller can loop
 * through the tracks by starting the next one.
 */
public class LoopedPlayer {

    private static final float MIN_VOLUME = 0.1f;
    // 20 steps of 100 ms take the volume from the minimum to full in 2 seconds.
    private static final int FADE_STEPS = 20;
    private static final long FADE_STEP_MS = 100;

    private final MediaPlayer mediaPlayer;
    private final boolean fadeIn;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float volume = 1f;

    private final Runnable fadeStep = new Runnable() {
        @Override
        public void run() {
            volume = fadeIn ? Math.min(1f, volume + (1f - MIN_VOLUME) / FADE_STEPS) : 1f;
            mediaPlayer.setVolume(volume, volume);
            if (volume < 1f)
                handler.postDelayed(this, FADE_STEP_MS);
        }
    };

    private LoopedPlayer(MediaPlayer mediaPlayer, boolean fadeIn) {
        this.mediaPlayer = mediaPlayer;
        this.fadeIn = fadeIn;
    }

    /**
     * rawName is a sound in res/raw. With fadeIn true, fadeIn() raises the volume slowly; without,
     * it goes to full at once.
     */
    public static LoopedPlayer create(Context context, String rawName, boolean fadeIn) {
        int resId = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        return new LoopedPlayer(MediaPlayer.create(context, resId), fadeIn);
    }

    public void setMinPlayerVolume() {
        handler.removeCallbacks(fadeStep);
        volume = MIN_VOLUME;
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Fades the music in from the current volume up to full.
     */
    public void fadeIn() {
        handler.removeCallbacks(fadeStep);
        fadeStep.run();
    }

    public void start() {
        mediaPlayer.start();
    }

    /**
     * Stops and rewinds. A stopped MediaPlayer must be prepared again before it can start.
     */
    public void stop() {
        handler.removeCallbacks(fadeStep);
        mediaPlayer.stop();
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            CatchException.logException(e);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void release() {
        handler.removeCallbacks(fadeStep);
        mediaPlayer.release();
    }

    public void setListener(final CompletionListener listener) {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }
}
