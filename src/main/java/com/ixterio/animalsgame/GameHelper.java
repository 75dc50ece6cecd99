package com.ixterio.animalsgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixterio.animalsgame.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The end of a board: the win window in the activity's layout, and the highscores kept per game
 * type and difficulty.
 */
public class GameHelper {

    private static final int MAX_HIGHSCORES = 10;
    private static final int[] difficultyNames = new int[]{R.string.game_easy, R.string.game_medium, R.string.game_hard};

    private Activity activity;
    private int gameType;
    private int difficulty;

    public void init(Activity activity, int gameType, int difficulty) {
        this.activity = activity;
        this.gameType = gameType;
        this.difficulty = difficulty;
    }

    /**
     * Fills the win window and lets it grow in.
     */
    public void showWinWindow(int score, int players, String resultText, int seconds, int bestTime, int level) {
        View winLayout = fillWinWindow(players, resultText, seconds, bestTime, level);
        winLayout.setAlpha(0f);
        winLayout.setScaleX(0.5f);
        winLayout.setScaleY(0.5f);
        winLayout.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(400).start();
    }

    /**
     * Shows the win window at once, for a finished game that is being restored.
     */
    public void showWinWindowAtOnce(int score, int players, String resultText, int seconds, int bestTime, int level) {
        fillWinWindow(players, resultText, seconds, bestTime, level);
    }

    /**
     * Single player shows the moves and the time, and at the last level the best time and Save
     * highscore, because Next past the last level would index past the grid tables. Versus shows
     * the winner or tie, and Next replays.
     */
    private View fillWinWindow(int players, String resultText, int seconds, int bestTime, int level) {
        boolean versus = players > 1;
        boolean lastLevel = !versus && level == MemoryActivity.getMaxLevel(difficulty);

        ((TextView) activity.findViewById(R.id.winscore)).setText(resultText);
        ((TextView) activity.findViewById(R.id.deadheat)).setText(resultText);
        ((TextView) activity.findViewById(R.id.win_clock_value)).setText(formatTime(seconds));
        ((TextView) activity.findViewById(R.id.win_best_time_value)).setText(formatTime(bestTime));

        setShown(R.id.winscore, !versus);
        setShown(R.id.deadheat, versus);
        setShown(R.id.win_clock, !versus);
        setShown(R.id.win_best_time, lastLevel);
        setShown(R.id.saveHighscore, lastLevel);
        setShown(R.id.next, !lastLevel);
        setShown(R.id.home, true);

        View winLayout = activity.findViewById(R.id.win_layout);
        winLayout.setVisibility(View.VISIBLE);
        return winLayout;
    }

    private void setShown(int viewId, boolean shown) {
        activity.findViewById(viewId).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Seconds as hh:mm:ss, the same as the game's clock.
     */
    private static String formatTime(int seconds) {
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private static String highscoreKey(int gameType, int difficulty) {
        return "highscores_" + gameType + "_" + difficulty;
    }

    /**
     * The stored scores, fewest moves first.
     */
    private static ArrayList<Integer> readHighscores(SharedPreferences preferences, int gameType, int difficulty) {
        ArrayList<Integer> scores = new ArrayList<Integer>();
        for (String score : preferences.getString(highscoreKey(gameType, difficulty), "").split(",")) {
            if (!score.isEmpty())
                scores.add(Integer.parseInt(score));
        }
        return scores;
    }

    /**
     * Adds the score to the best ones of this game type and difficulty. The button goes away, so
     * one game is stored once.
     */
    public void storeScore(int score) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        ArrayList<Integer> scores = readHighscores(preferences, gameType, difficulty);
        scores.add(score);
        Collections.sort(scores);

        List<Integer> best = scores.subList(0, Math.min(scores.size(), MAX_HIGHSCORES));
        preferences.edit().putString(highscoreKey(gameType, difficulty), TextUtils.join(",", best)).apply();
        setShown(R.id.saveHighscore, false);
    }

    public static void showGameHighscoreDialog(final BaseActivity baseActivity, int gameType, int difficulty) {
        ArrayList<Integer> scores = readHighscores(PreferenceManager.getDefaultSharedPreferences(baseActivity), gameType, difficulty);
        String message = baseActivity.getString(R.string.game_no_highscores);
        if (!scores.isEmpty()) {
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < scores.size(); i++) {
                if (i > 0)
                    lines.append('\n');
                lines.append(baseActivity.getString(R.string.game_highscore_line, i + 1, scores.get(i)));
            }
            message = lines.toString();
        }

        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(baseActivity);
        builder.setTitle(baseActivity.getString(R.string.game_highscores_title, baseActivity.getString(difficultyNames[difficulty])));
        builder.setMessage(message);
        // A button without a listener just closes the dialog.
        builder.setPositiveButton(R.string.buttonOK, null);
        AlertDialog dialog = builder.create();
        // The volume may have changed while the dialog was open, as after the app's other dialogs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                baseActivity.setMuteButton();
            }
        });
        dialog.setOwnerActivity(baseActivity);
        dialog.show();
    }
}
