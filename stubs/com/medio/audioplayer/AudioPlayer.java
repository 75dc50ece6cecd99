// Stand-in for the publisher's shared audio library, which no registry serves: plays one
// sound at a time, from res/raw or from a downloaded pronunciation pack.
package com.medio.audioplayer;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayer {

    private final Context context;
    // The player of the last sound, kept so stop() and release() reach it.
    private MediaPlayer player = null;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /** Plays raw resource `name`. Throws when the sound cannot be opened. */
    public void playByName(String name, MediaPlayer.OnCompletionListener listener) throws IOException {
        release();
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        player = MediaPlayer.create(context, resId);
        if (player == null) {
            // MediaPlayer.create answers null for a sound it cannot open.
            throw new FileNotFoundException("raw/" + name);
        }
        start(listener);
    }

    /**
     * A language whose pronunciation is downloaded plays from its folder in the app's files
     * (the file whose name without extension is `name`); otherwise, or before the download,
     * the raw resource plays.
     */
    public void playByName(String name, MediaPlayer.OnCompletionListener listener, boolean external,
                           boolean downloaded, String lang) throws IOException {
        if (!(external && downloaded)) {
            playByName(name, listener);
            return;
        }
        release();
        player = new MediaPlayer();
        player.setDataSource(findFile(new File(context.getFilesDir(), lang), name).getPath());
        player.prepare();
        start(listener);
    }

    private static File findFile(File folder, String name) throws FileNotFoundException {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                int dot = fileName.lastIndexOf('.');
                if ((dot < 0 ? fileName : fileName.substring(0, dot)).equals(name)) {
                    return file;
                }
            }
        }
        throw new FileNotFoundException(new File(folder, name).getPath());
    }

    private void start(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
        player.start();
    }

    public void stop() {
        // A player that failed to open or already ended has nothing to stop.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
