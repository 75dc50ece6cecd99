package com.ixterio.animalsgame;

import android.content.Context;

import com.medio.catchexception.CatchException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Everything a running memory game needs to resume: it travels in the instance bundle and is
 * written to one file, so a later launch can offer to continue.
 */
public class GameState implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String FILE_NAME = "game_state.ser";

    public MemoryHelper game;
    public int levelCounter = 1;
    public int[] playersScore = new int[2];
    // Positions in the animal list, in the order their animals are used.
    public ArrayList<Integer> shuffleList = new ArrayList<Integer>();
    public int shufflePosition;
    public int activePlayer;
    public int numberOfPlayers = 1;
    public int gameType;
    public int category;
    public int gameDifficulty;
    public boolean isGameOver;
    public int playerVolume;
    // Look of the hidden cards; 0 means not chosen yet.
    public int randomColorArray;
    public int unknownBlockResNbr;
    public int tileBlockBkgNbr;
    public boolean sayNames;
    // Seconds on the clock and whether it ticks.
    public int timeCounter;
    public boolean timerControl;
    public boolean signInClicked;

    private static File stateFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Returns null when nothing was saved or the file cannot be read (for example one an older
     * version wrote), so the caller simply starts a new game.
     */
    public static GameState readFromFile(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile(context)))) {
            return (GameState) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public void writeToFile(Context context, int volume) {
        playerVolume = volume;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stateFile(context)))) {
            out.writeObject(this);
        } catch (IOException e) {
            CatchException.logException(e);
        }
    }

    public static void removeSavedGameState(Context context) {
        stateFile(context).delete();
    }
}
