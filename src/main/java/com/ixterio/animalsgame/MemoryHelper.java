package com.ixterio.animalsgame;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The rules of one memory board: cards are turned two at a time, a pair stays turned until
 * afterTimeout() resolves it, and the game is over when every pair is found.
 */
public class MemoryHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface GameListener {
        void gameStarted(MemoryHelper game);
        void gamePaused(MemoryHelper game);
        void gameResumed(MemoryHelper game);
        void gameOver(MemoryHelper game);
    }

    public int width;
    public int height;
    // The animal index of each card, [x][y]. Every index lies on exactly two cards.
    public int[][] gameBoard;
    // What each card shows: -1 hidden, -2 found (empty), else the revealed animal index.
    public int[][] displayedBoard;

    // The activity sets the listener again after a restore, so it is not saved.
    private transient GameListener listener;

    private boolean started;
    private boolean clockRunning;
    // Time used before the clock last started. Pausing stops the clock, so paused spans are left
    // out; the activity pauses before it saves, so a saved clock is never running.
    private long usedMs;
    private long clockStartMs;
    private int foundPairs;
    // The first card of the current pair, firstX -1 while none is turned.
    private int firstX = -1;
    private int firstY;
    private int secondX;
    private int secondY;
    private boolean waitingForTimeout;
    private boolean lastClickIncorrect;

    /**
     * The caller already chose the size from orientation, level and difficulty, so only the size
     * shapes the board.
     */
    public MemoryHelper(int orientation, int width, int height, int level, int difficulty) {
        this.width = width;
        this.height = height;
        gameBoard = new int[width][height];
        displayedBoard = new int[width][height];
        restart();
    }

    /**
     * Deals a newly shuffled board, all hidden, and resets the clock.
     */
    public void restart() {
        ArrayList<Integer> cards = new ArrayList<Integer>();
        for (int i = 0; i < width * height; i++) {
            cards.add(i / 2);
        }
        Collections.shuffle(cards);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                gameBoard[x][y] = cards.get(x * height + y);
                displayedBoard[x][y] = -1;
            }
        }
        started = false;
        clockRunning = false;
        usedMs = 0;
        foundPairs = 0;
        firstX = -1;
        waitingForTimeout = false;
        lastClickIncorrect = false;
    }

    public void start() {
        started = true;
        startClock();
        if (listener != null)
            listener.gameStarted(this);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Turns a hidden card. The second card of a pair makes the game wait for afterTimeout(), so
     * both stay visible for a moment; until then no card can be turned.
     */
    public boolean click(int x, int y) {
        if (waitingForTimeout || displayedBoard[x][y] != -1)
            return false;

        displayedBoard[x][y] = gameBoard[x][y];
        if (firstX == -1) {
            firstX = x;
            firstY = y;
        } else {
            secondX = x;
            secondY = y;
            lastClickIncorrect = gameBoard[firstX][firstY] != gameBoard[x][y];
            waitingForTimeout = true;
        }
        return true;
    }

    public boolean isWaitingForTimeout() {
        return waitingForTimeout;
    }

    public boolean wasLastClickIncorrect() {
        return lastClickIncorrect;
    }

    /**
     * A wrong pair turns back, a found pair leaves the board.
     */
    public void afterTimeout() {
        int shown = lastClickIncorrect ? -1 : -2;
        displayedBoard[firstX][firstY] = shown;
        displayedBoard[secondX][secondY] = shown;
        if (!lastClickIncorrect)
            foundPairs++;
        firstX = -1;
        waitingForTimeout = false;

        if (isDone()) {
            // The clock stops with the last pair, so getUsedTimeMs() is the playing time.
            stopClock();
            if (listener != null)
                listener.gameOver(this);
        }
    }

    /**
     * Counted from the found pairs, not from the board, so it stays true after showAllTiles().
     */
    public boolean isDone() {
        return foundPairs == width * height / 2;
    }

    public void showAllTiles() {
        for (int x = 0; x < width; x++) {
            displayedBoard[x] = gameBoard[x].clone();
        }
    }

    public void pause() {
        if (!clockRunning)
            return;
        stopClock();
        if (listener != null)
            listener.gamePaused(this);
    }

    /**
     * Only a started, unfinished game has a clock to restart.
     */
    public void resume() {
        if (clockRunning || !started || isDone())
            return;
        startClock();
        if (listener != null)
            listener.gameResumed(this);
    }

    public long getUsedTimeMs() {
        if (clockRunning)
            return usedMs + SystemClock.elapsedRealtime() - clockStartMs;
        return usedMs;
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }

    private void startClock() {
        clockRunning = true;
        clockStartMs = SystemClock.elapsedRealtime();
    }

    private void stopClock() {
        usedMs = getUsedTimeMs();
        clockRunning = false;
    }
}
