/*
 * Plays the app end to end on Robolectric: each test starts MainActivity, opens the play dialog,
 * picks an entry, then builds MemoryActivity from the intent MainActivity started. Cards are
 * tapped at pixel positions computed the way the board view lays them out. Board state is read
 * back through GameState and MemoryHelper, texts through view ids, and sounds through the
 * MediaPlayers created or the SoundPool's played resources. Leaving a game goes through
 * returnToMain, which hands the game's result back to main so later dialogs reflect what was
 * saved. choose must run before any helper that reads controller.
 */
package com.ixterio.animalsgame;

import static com.ixterio.animalsgame.GameRulesTest.cell;
import static com.ixterio.animalsgame.GameRulesTest.field;
import static com.ixterio.animalsgame.GameRulesTest.idle;
import static com.ixterio.animalsgame.GameRulesTest.savedGame;
import static com.ixterio.animalsgame.GameRulesTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player's jobs, each begun on the start screen and played by taps through the game.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryGameTest {
    /**
     * Filled by the create listener with every MediaPlayer the app makes; touch clears it so later
     * checks see only the players that one touch created.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity main;
    /**
     * Set by choose and replaced in place by recreate; every board, text and sound helper reads
     * the running game through it.
     */
    private ActivityController<MemoryActivity> controller;
    /**
     * Kept so returnToMain can deliver the game's result to main against the same request intent.
     */
    private Intent gameIntent;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity starts so raw sounds report media info and playback can reach
        // isPlaying.
        TestHost.setUp();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-looper work so MainActivity's startup has finished before the first
        // tap.
        idle(0);
    }

    @Test
    public void newGameOpensLevelOneOfTheChosenDifficulty() {
        // Cancelling the difficulty dialog must start no activity.
        click(main, R.id.button_play).cancel();
        idle(0);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        int[] buttons = {R.id.difficulty_easy, R.id.difficulty_medium, R.id.difficulty_hard};
        // Per difficulty: board width, board height and the level count shown after "1/"; medium,
        // for example, gives a 4 by 5 board and "1/8".
        int[][] grids = {{3, 4, 6}, {4, 5, 8}, {5, 6, 10}};
        for (int d = 0; d < 3; d++) {
            Activity game = choose(click(main, R.id.button_play), buttons[d]);
            MemoryHelper board = board();
            assertEquals(grids[d][0], board.width);
            assertEquals(grids[d][1], board.height);
            // A freshly dealt board has no face-up card: -1 is the hidden value in displayedBoard.
            for (int[] column : board.displayedBoard) {
                for (int shown : column)
                    assertEquals(-1, shown);
            }
            assertEquals("Moves: ", text(R.id.player_1_text));
            assertEquals("0", text(R.id.player_1_score));
            assertEquals("1/" + grids[d][2], text(R.id.level_value));
        }
        // Three seconds of looper time advance the clock of the game started last, the hard one.
        idle(3000);
        assertEquals("00:00:03", text(R.id.clock_value));
    }

    @Test
    public void tapsTurnTilesAndResolvePairs() throws Exception {
        newGame();
        MemoryHelper board = board();
        // a and a2 are the two cells of animal 0 and b is a cell of animal 1, as the matches
        // asserted below bear out.
        int[] a = cell(board, 0, null), a2 = cell(board, 0, a), b = cell(board, 1, null);
        // A touch at the view's corner must miss every card, so no MediaPlayer is created.
        touch(1, 1);
        assertTrue(players.isEmpty());
        // Turning a card sets its displayed value to the animal index and plays the sound named l_
        // plus that animal's file name.
        tap(a);
        assertEquals(0, board.displayedBoard[a[0]][a[1]]);
        assertPlays("l_" + animal(0));
        tap(a);
        assertTrue(players.isEmpty());
        tap(b);
        assertPlays("l_" + animal(1));
        assertEquals(1, board.displayedBoard[b[0]][b[1]]);
        // With two cards already face up a third tap is ignored: a2 stays hidden and no sound
        // plays, while the move count already reads 1 from the first pair.
        tap(a2);
        assertEquals(-1, board.displayedBoard[a2[0]][a2[1]]);
        assertTrue(players.isEmpty());
        assertEquals("1", text(R.id.player_1_score));
        // Once the mismatch resolves, both cards return to -1.
        settle(controller.get());
        assertEquals(-1, board.displayedBoard[a[0]][a[1]]);
        assertEquals(-1, board.displayedBoard[b[0]][b[1]]);

        // A matching pair plays the animal's own sound without the l_ prefix. Once settled, it
        // marks both cells -2 and the move count reaches 2.
        tap(a);
        tap(a2);
        assertPlays(animal(0));
        settle(controller.get());
        assertEquals(-2, board.displayedBoard[a[0]][a[1]]);
        assertEquals(-2, board.displayedBoard[a2[0]][a2[1]]);
        assertEquals("2", text(R.id.player_1_score));
    }

    /** Leaves the first 30 positions of all_animals out, as a player's choice would. */
    @Implements(PositionSwitcher.class)
    public static class LastTenAnimals {
        /**
         * Replaces PositionSwitcher.contain through Robolectric's shadow mechanism; the test's
         * Config also instruments that class so the replacement takes effect.
         */
        @Implementation
        protected boolean contain(int position) {
            return position >= 30;
        }
    }

    @Test
    @Config(shadows = LastTenAnimals.class, instrumentedPackages = "com.ixterio.animalsgame.PositionSwitcher")
    public void onlyTheAnimalsThatTakePartAreDealt() {
        newGame();
        List<String> files = Arrays.asList(main.getResources().getStringArray(R.array.animals_files));
        // An easy board is 3 by 4, so six animals are dealt, and each file name must sit at index
        // 30 or later in animals_files.
        for (int i = 0; i < 6; i++)
            assertTrue(animal(i), files.indexOf(animal(i)) >= 30);
    }

    @Test
    public void twoPlayersTakeTurns() throws Exception {
        // Picking two players, then waiting out the dialog's animation, sets the mode the next
        // game starts in.
        click(main, R.id.button_players).findViewById(R.id.two_players).performClick();
        idle(500);
        Activity game = newGame();
        assertEquals("VS", text(R.id.level_value));
        assertEquals(View.GONE, game.findViewById(R.id.clock).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.player_2).getVisibility());
        assertActive(0);

        MemoryHelper board = board();
        int[] a = cell(board, 0, null);
        // A mismatch passes the turn: player 1's count stays 0 and player 2 becomes active.
        attempt(a, cell(board, 1, null));
        assertEquals("0", text(R.id.player_1_score));
        assertActive(1);

        // Player 2's match raises only player 2's score, and play passes back to player 1.
        attempt(a, cell(board, 0, a));
        assertEquals("0", text(R.id.player_1_score));
        assertEquals("1", text(R.id.player_2_score));
        assertActive(0);
    }

    @Test
    public void finishedLevelShowsTheWinWindowAndNextGoesOn() throws Exception {
        Activity game = newGame();
        // Five seconds pass before any move, so the win window's clock reads 00:00:05.
        idle(5000);
        MemoryHelper board = board();
        for (int animal = 0; animal < 6; animal++) {
            int[] first = cell(board, animal, null);
            attempt(first, cell(board, animal, first));
        }
        assertArrayEquals(board.gameBoard, board.displayedBoard);
        assertTrue(poolPlayed(R.raw.win));
        assertEquals(View.VISIBLE, game.findViewById(R.id.win_layout).getVisibility());
        assertEquals("Moves: 6", text(R.id.winscore));
        assertEquals("00:00:05", text(R.id.win_clock_value));
        // After level one the highscore button is hidden; the highscore test reaches it only from
        // the last level's win window.
        assertEquals(View.GONE, game.findViewById(R.id.saveHighscore).getVisibility());

        // Next keeps the move count of 6 and opens level 2 of 6 on a fresh, hidden board that is 3
        // wide.
        game.findViewById(R.id.next).performClick();
        idle(0);
        assertEquals("2/6", text(R.id.level_value));
        assertEquals("6", text(R.id.player_1_score));
        assertEquals(3, board().width);
        assertEquals(-1, board().displayedBoard[0][0]);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.win_layout).getVisibility());
        // The content view's third child is the foreground image, whose bitmap must come from the
        // level-2 background resource.
        ImageView foreground = (ImageView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(2);
        assertEquals(R.drawable.memory_bkg_level2_a,
                shadowOf(((BitmapDrawable) foreground.getDrawable()).getBitmap()).getCreatedFromResId());

        // Home finishes the game, and its result carries the say setting back to main. The play
        // dialog then has type 1, which is also the type shown after the resume test discards its
        // saved game.
        game.findViewById(R.id.home).performClick();
        returnToMain();
        assertTrue(((ToggleButton) main.findViewById(R.id.button_say)).isChecked());
        assertEquals(1, ((GameTypeDialog) click(main, R.id.button_play)).dialogType);
    }

    @Test
    public void savedHighscoresAreListedFewestMovesFirst() {
        assertEquals("No highscores yet.", highscores(R.id.difficulty_easy));
        for (int moves : new int[]{30, 12}) {
            // a game left at the last level's win window
            GameState saved = savedGame(0, 6, 4, 5, 0);
            // The saved move count becomes the highscore entry; 30 is saved before 12, so
            // fewest-first order must put 12 first.
            saved.playersScore[0] = moves;
            // With this file present, the play button offers resume_continue, which opens the game
            // at that win window.
            saved.writeToFile(main, 100);
            Activity game = choose(click(main, R.id.button_play), R.id.resume_continue);
            game.findViewById(R.id.saveHighscore).performClick();
            game.findViewById(R.id.home).performClick();
            returnToMain();
        }
        assertEquals("1. 12 moves\n2. 30 moves", highscores(R.id.difficulty_easy));
        // Both saved games were easy, so the medium list stays empty.
        assertEquals("No highscores yet.", highscores(R.id.difficulty_medium));
    }

    @Test
    public void leftGameResumesOrStartsAnew() throws Exception {
        newGame();
        idle(3000);
        MemoryHelper board = board();
        int[] a = cell(board, 0, null);
        // One mismatch, then one match, leaves the count at 2 with player 0 active.
        attempt(a, cell(board, 1, null));
        attempt(a, cell(board, 0, a));
        // The back arrow finishes the game and keeps its state, which the type-2 resume dialog
        // then offers.
        controller.get().findViewById(R.id.button_arrow_back).performClick();
        returnToMain();

        Dialog resume = click(main, R.id.button_play);
        assertEquals(2, ((GameTypeDialog) resume).dialogType);
        choose(resume, R.id.resume_continue);
        // The state is checked after resuming from the file and again after recreating in
        // landscape; both must keep the boards, count, level, clock and active player.
        for (int turn = 0; turn < 2; turn++) {
            assertArrayEquals(board.gameBoard, board().gameBoard);
            assertArrayEquals(board.displayedBoard, board().displayedBoard);
            assertEquals("2", text(R.id.player_1_score));
            assertEquals("1/6", text(R.id.level_value));
            assertEquals("00:00:03", text(R.id.clock_value));
            assertEquals(0, state().activePlayer);
            RuntimeEnvironment.setQualifiers("+land");
            controller.recreate();
            idle(0);
        }

        // The back key leaves the game the same way the arrow does.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnToMain();
        // Choosing a new game deletes the save file and opens the type-1 difficulty dialog.
        click(main, R.id.button_play).findViewById(R.id.resume_new_game).performClick();
        idle(0);
        assertNull(GameState.readFromFile(main));
        assertEquals(1, ((GameTypeDialog) ShadowDialog.getLatestDialog()).dialogType);
    }

    @Test
    public void muteAndSayTogglesReachTheGame() throws Exception {
        Activity game = newGame();
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Volume 11 shows that muting drops the music stream to 0 and unmuting restores exactly
        // 11.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        ToggleButton mute = game.findViewById(R.id.mute);
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(mute.isChecked());
        mute.performClick();
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(mute.isChecked());

        // The say toggle opens a list; item 1 leaves the toggle unchecked, and a tapped card then
        // plays the pool's click sound without creating a MediaPlayer.
        game.findViewById(R.id.button_say).performClick();
        idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(0);
        assertFalse(((ToggleButton) game.findViewById(R.id.button_say)).isChecked());
        tap(cell(board(), 0, null));
        assertTrue(players.isEmpty());
        assertTrue(poolPlayed(R.raw.click));

        // Back carries the changed say setting to main, whose own toggle then reads unchecked.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnToMain();
        assertFalse(((ToggleButton) main.findViewById(R.id.button_say)).isChecked());
    }

    /** Returns the dialog the tap opened once the press animation has ended. */
    private Dialog click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(500);
        return ShadowDialog.getLatestDialog();
    }

    private Activity choose(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(0);
        // The game is built from the very intent MainActivity started for result, so it gets the
        // extras MainActivity put there.
        gameIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(MemoryActivity.class, gameIntent).setup();
        idle(0);
        return controller.get();
    }

    private Activity newGame() {
        return choose(click(main, R.id.button_play), R.id.difficulty_easy);
    }

    private void returnToMain() {
        MemoryActivity game = controller.get();
        // The game must have finished itself; it is then torn down and its result code and data
        // reach main as they would on return.
        assertTrue(game.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(gameIntent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        idle(0);
    }

    private String highscores(int difficulty) {
        // Opens the highscore dialog, picks a difficulty and reads the alert it shows.
        click(main, R.id.button_highscore).findViewById(difficulty).performClick();
        idle(0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private GameState state() {
        return GameRulesTest.state(controller.get());
    }

    private MemoryHelper board() {
        return state().game;
    }

    private String text(int id) {
        return GameRulesTest.text(controller.get(), id);
    }

    private String animal(int index) {
        // tileNames maps an animal index on the board to its file name.
        return ((MemoryView) controller.get().findViewById(R.id.memoryview)).tileNames.get(index);
    }

    /** Taps a card's centre, placed as MemoryView lays out the board. */
    private void tap(int[] cell) {
        View view = controller.get().findViewById(R.id.memoryview);
        // Cards are squares of size min(h/rows, w/cols), with the spare room split into gaps and
        // the grid centred. For a 300x400 view with 3 columns and 4 rows, size is 100 and gap 0,
        // so cell {1,2} is tapped at (150, 250).
        int w = view.getWidth(), h = view.getHeight(), cols = board().width, rows = board().height;
        int size = Math.min(h / rows, w / cols);
        int gap = Math.min((h - size * rows) / (rows + 1), (w - size * cols) / (cols + 1));
        int left = (w - cols * size - (cols - 1) * gap) / 2, top = (h - rows * size - (rows - 1) * gap) / 2;
        touch(left + (size + gap) * cell[0] + size / 2f, top + (size + gap) * cell[1] + size / 2f);
    }

    private void attempt(int[] first, int[] second) throws InterruptedException {
        tap(first);
        tap(second);
        // Settling after the second tap lets the pair resolve before the next attempt.
        settle(controller.get());
    }

    private void touch(float x, float y) {
        // Clearing first lets assertPlays and the isEmpty checks see only the sounds of this
        // touch.
        players.clear();
        // A single ACTION_DOWN at view-local coordinates is sent, then the looper runs so the work
        // it posts takes place.
        controller.get().findViewById(R.id.memoryview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(0);
    }

    private void assertPlays(String sound) {
        // The latest player belongs to the last touch; its source resource names the sound, and it
        // must already be playing.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(sound, main.getResources().getResourceEntryName(shadowOf(player).getSourceResId()));
        assertTrue(player.isPlaying());
    }

    private boolean poolPlayed(int sound) {
        // soundPool is a private field of the game's SoundManager, so it is read by reflection.
        SoundPool pool = (SoundPool) field(controller.get().soundManager, SoundManager.class, "soundPool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    private void assertActive(int player) {
        int[] scores = {R.id.player_1_score, R.id.player_2_score};
        for (int i = 0; i < 2; i++)
            assertEquals(i == player ? Color.WHITE : 0xFFAAAAAA, ((TextView) controller.get().findViewById(scores[i])).getCurrentTextColor());
    }
}
