/*
 * Checks the game's rules under Robolectric, partly on MemoryHelper boards built and clicked
 * directly and partly through MemoryActivity opened over a saved GameState. savedGame builds a
 * single player board at a chosen level with all pairs but the first few already found, then
 * pauses it. A test writes that save with writeToFile, and start opens the activity, which resumes
 * from the save instead of the intent's extras. The activity's private gameState field is read by
 * reflection, and settle waits in real time for a pending mismatch to turn back, because the
 * board's countdown runs off the main looper.
 */
package com.ixterio.animalsgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The rules the player's jobs rest on: turning pairs, saving a game, highscores, best time and
 * the win window's outcomes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default preferences, where the activity keeps best times under keys such as "bestTimeEasy".
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    @Test
    public void pairsTurnBackOrLeaveUntilTheBoardIsDone() {
        // Portrait board 4 wide and 5 tall at level 1 of difficulty 0: 20 cells, so ten animals
        // numbered 0 to 9.
        MemoryHelper game = new MemoryHelper(Configuration.ORIENTATION_PORTRAIT, 4, 5, 1, 0);
        // Tally per animal over gameBoard, which is indexed [x][y] with width columns; every
        // animal must be dealt exactly twice.
        int[] count = new int[10];
        for (int[] column : game.gameBoard) {
            for (int animal : column)
                count[animal]++;
        }
        assertArrayEquals(new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, count);

        // a and a2 hold the two cards of animal 0 and b the first card of animal 1, so a with b is
        // a mismatch and a with a2 a pair.
        int[] a = cell(game, 0, null), a2 = cell(game, 0, a), b = cell(game, 1, null);
        assertTrue(game.click(a[0], a[1]));
        // A card already face up can't be clicked again, and one card alone starts no countdown.
        assertFalse(game.click(a[0], a[1]));
        assertFalse(game.isWaitingForTimeout());
        assertTrue(game.click(b[0], b[1]));
        // The second card of a mismatch starts the countdown and marks the move incorrect; while
        // it runs, clicks are refused, even on a2.
        assertTrue(game.isWaitingForTimeout() && game.wasLastClickIncorrect());
        assertFalse(game.click(a2[0], a2[1]));
        // afterTimeout ends the countdown; after a mismatch both cards turn back to -1, face down.
        game.afterTimeout();
        assertEquals(-1, game.displayedBoard[a[0]][a[1]]);
        assertEquals(-1, game.displayedBoard[b[0]][b[1]]);

        game.click(a[0], a[1]);
        game.click(a2[0], a2[1]);
        assertFalse(game.wasLastClickIncorrect());
        game.afterTimeout();
        // A found pair stays shown as -2, can no longer be clicked, and doesn't by itself finish
        // the board.
        assertEquals(-2, game.displayedBoard[a[0]][a[1]]);
        assertEquals(-2, game.displayedBoard[a2[0]][a2[1]]);
        assertFalse(game.click(a[0], a[1]));
        assertFalse(game.isDone());

        // Animal 0 is already found, so pairing animals 1 to 9 clears the board.
        for (int animal = 1; animal < 10; animal++)
            findPair(game, animal);
        assertTrue(game.isDone());
        game.showAllTiles();
        // showAllTiles copies every animal into displayedBoard without undoing isDone; restart
        // then hides all cards again.
        assertArrayEquals(game.gameBoard, game.displayedBoard);
        assertTrue(game.isDone());
        game.restart();
        assertFalse(game.isDone());
        assertEquals(-1, game.displayedBoard[a[0]][a[1]]);
    }

    @Test
    public void savedGameIsReadBackAndResumesItsPendingPair() throws Exception {
        // With nothing saved yet, reading gives null.
        assertNull(GameState.readFromFile(context));
        // Easy level 6 on a 4 by 5 board, with animals 0, 1 and 2 still face down and animals 3 to
        // 9 found.
        GameState saved = savedGame(0, 6, 4, 5, 3);
        saved.numberOfPlayers = 2;
        saved.activePlayer = 1;
        saved.playersScore = new int[]{3, 4};
        // Animals 0 and 1 differ, so these clicks leave a mismatch pending when the game is
        // written.
        int[] a = cell(saved.game, 0, null), b = cell(saved.game, 1, null);
        saved.game.click(a[0], a[1]);
        saved.game.click(b[0], b[1]);
        saved.writeToFile(context, 40);

        GameState read = GameState.readFromFile(context);
        assertArrayEquals(saved.game.gameBoard, read.game.gameBoard);
        assertArrayEquals(saved.game.displayedBoard, read.game.displayedBoard);
        assertArrayEquals(new int[]{3, 4}, read.playersScore);
        assertEquals(1, read.activePlayer);
        assertTrue(read.game.isWaitingForTimeout());

        // The activity resumes the save: the second player's score, active when saved, is asserted
        // white and showing 4.
        Activity game = start(0);
        assertEquals(Color.WHITE, ((TextView) game.findViewById(R.id.player_2_score)).getCurrentTextColor());
        assertEquals("4", text(game, R.id.player_2_score));
        // Once the mismatch times out, the cards turn back and the turn passes from player index 1
        // to 0.
        settle(game);
        assertEquals(-1, state(game).game.displayedBoard[a[0]][a[1]]);
        assertEquals(0, state(game).activePlayer);

        GameState.removeSavedGameState(context);
        assertNull(GameState.readFromFile(context));
        saved.writeToFile(context, 40);
        // Overwrites the first file in filesDir, taken to be the save just written, with bytes
        // that aren't a game; reading then gives null rather than throwing.
        Files.write(context.getFilesDir().listFiles()[0].toPath(), "not a game".getBytes());
        assertNull(GameState.readFromFile(context));
    }

    @Test
    public void highscoresKeepTheTenFewestMovesPerDifficulty() {
        Activity game = start(1);
        GameHelper helper = new GameHelper();
        helper.init(game, 0, 1);
        // Eleven scores go in; the highest, 60, is the eleventh and falls off, and the other ten
        // show sorted by fewest moves.
        for (int moves : new int[]{30, 12, 25, 50, 18, 40, 22, 15, 60, 35, 28})
            helper.storeScore(moves);

        GameHelper.showGameHighscoreDialog((BaseActivity) game, 0, 1);
        assertEquals("1. 12 moves\n2. 15 moves\n3. 18 moves\n4. 22 moves\n5. 25 moves\n6. 28 moves\n"
                + "7. 30 moves\n8. 35 moves\n9. 40 moves\n10. 50 moves", highscoreText());
        // Highscores are kept per key: the (0, 2) list stays empty after storing under (0, 1).
        GameHelper.showGameHighscoreDialog((BaseActivity) game, 0, 2);
        assertEquals("No highscores yet.", highscoreText());
    }

    @Test
    public void bestTimeOfTheLastLevelIsKeptUnlessBeaten() {
        // stored best, time played, best shown and kept
        int[][] runs = {{0, 50, 50}, {100, 50, 50}, {30, 50, 30}};
        // Each run saves easy level 6 with no pairs left, so the activity opens straight on its
        // win window. In the first run a stored 0 counts as no best, so 50 is kept. In the second,
        // 50 beats 100. In the third, 30 stays because 50 doesn't beat it.
        for (int[] run : runs) {
            prefs.edit().putInt("bestTimeEasy", run[0]).commit();
            GameState saved = savedGame(0, 6, 4, 5, 0);
            saved.timeCounter = run[1];
            saved.writeToFile(context, 100);
            Activity game = start(0);
            // The best time shows as hours, minutes and seconds; for example, 30 gives "00:00:30".
            assertEquals(String.format("00:00:%02d", run[2]), text(game, R.id.win_best_time_value));
            assertEquals(run[2], prefs.getInt("bestTimeEasy", -1));
            // On the last level the window offers saving a highscore and no next level.
            assertEquals(View.VISIBLE, game.findViewById(R.id.saveHighscore).getVisibility());
            assertEquals(View.GONE, game.findViewById(R.id.next).getVisibility());
        }

        // level 6 is the last of easy, not of medium
        GameState saved = savedGame(1, 6, 5, 6, 0);
        saved.timeCounter = 10;
        saved.writeToFile(context, 100);
        Activity game = start(1);
        // No medium best time is stored or shown, and the next level is offered.
        assertEquals(-1, prefs.getInt("bestTimeMedium", -1));
        assertEquals(View.GONE, game.findViewById(R.id.win_best_time).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void versusWindowNamesTheWinnerOrTheTieAndNextReplays() {
        // Each row gives the two saved scores and the line expected on the deadheat view; equal
        // scores name both players.
        Object[][] results = {{new int[]{5, 3}, "Player 1 wins!"}, {new int[]{2, 4}, "Player 2 wins!"},
                {new int[]{3, 3}, "Tie between players 1, 2"}};
        Activity game = null;
        for (Object[] result : results) {
            GameState saved = savedGame(0, 6, 4, 5, 0);
            saved.numberOfPlayers = 2;
            saved.playersScore = (int[]) result[0];
            saved.writeToFile(context, 100);
            game = start(0);
            assertEquals(result[1], text(game, R.id.deadheat));
            // A versus game hides the clock and the highscore button.
            assertEquals(View.VISIBLE, game.findViewById(R.id.deadheat).getVisibility());
            assertEquals(View.GONE, game.findViewById(R.id.win_clock).getVisibility());
            assertEquals(View.GONE, game.findViewById(R.id.saveHighscore).getVisibility());
        }

        // Next on the last versus window replays level 6 from the start: scores go back to 0,
        // every card is face down and the win window is hidden.
        game.findViewById(R.id.next).performClick();
        idle(0);
        GameState state = state(game);
        assertEquals(6, state.levelCounter);
        assertEquals("0", text(game, R.id.player_1_score));
        assertEquals("0", text(game, R.id.player_2_score));
        assertFalse(state.game.isDone());
        assertEquals(-1, state.game.displayedBoard[0][0]);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.win_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void landscapeTurnsTheGrid() {
        // The board opened at difficulty 0 under the landscape qualifier has 4 columns and 3 rows.
        MemoryHelper board = state(start(0)).game;
        assertEquals(4, board.width);
        assertEquals(3, board.height);
    }

    static void idle(long ms) {
        // Runs main looper tasks due within ms while advancing the shadowed clock; 0 runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static GameState state(Activity game) {
        // gameState is private to MemoryActivity, so it is read by reflection.
        return (GameState) field(game, MemoryActivity.class, "gameState");
    }

    static Object field(Object owner, Class<?> type, String name) {
        // Any reflection failure is rethrown as an AssertionError, so the test fails as it would
        // on a broken assertion.
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first cell dealt the animal, other than skip. */
    static int[] cell(MemoryHelper game, int animal, int[] skip) {
        // Scans column by column, x then y, so the same board always gives the same cell; skip
        // lets a second call find the pair's other card.
        for (int x = 0; x < game.width; x++) {
            for (int y = 0; y < game.height; y++) {
                if (game.gameBoard[x][y] == animal && (skip == null || skip[0] != x || skip[1] != y))
                    return new int[]{x, y};
            }
        }
        throw new AssertionError("no card of animal " + animal);
    }

    /** The board's 600 ms countdown runs on a real timer thread, so real time passes here. */
    static void settle(Activity game) throws InterruptedException {
        // At most 100 rounds of 20 ms, about 2 s, each followed by running the main looper tasks
        // the timer thread posted; the assert then fails if the countdown is still pending.
        for (int i = 0; i < 100 && state(game).game.isWaitingForTimeout(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertFalse(state(game).game.isWaitingForTimeout());
    }

    /** A single player game of that level whose pairs are found but the first pairsLeft. */
    static GameState savedGame(int difficulty, int level, int width, int height, int pairsLeft) {
        GameState saved = new GameState();
        saved.gameDifficulty = difficulty;
        saved.levelCounter = level;
        saved.game = new MemoryHelper(Configuration.ORIENTATION_PORTRAIT, width, height, level, difficulty);
        saved.game.start();
        // Animals pairsLeft up to width*height/2 - 1 are paired; for example, 4 by 5 with
        // pairsLeft 3 pairs animals 3 to 9 and leaves 0, 1 and 2.
        for (int animal = pairsLeft; animal < width * height / 2; animal++)
            findPair(saved.game, animal);
        saved.game.pause();
        return saved;
    }

    private static void findPair(MemoryHelper game, int animal) {
        // Clicks both cards of the animal and ends the countdown at once, so the board never waits
        // on the real timer.
        int[] first = cell(game, animal, null), second = cell(game, animal, first);
        game.click(first[0], first[1]);
        game.click(second[0], second[1]);
        game.afterTimeout();
    }

    /** Opens the game as MainActivity does; a saved game overrides the extras. */
    private Activity start(int difficulty) {
        Intent intent = new Intent(context, MemoryActivity.class)
                .putExtra("gameDifficulty", difficulty).putExtra("numberOfPlayers", 1);
        // setup drives the activity through create, start and resume; idle then runs what those
        // steps posted.
        Activity game = Robolectric.buildActivity(MemoryActivity.class, intent).setup().get();
        idle(0);
        return game;
    }

    private static String highscoreText() {
        // The message of the newest alert dialog, which for the highscore dialog is the ranked
        // list.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
