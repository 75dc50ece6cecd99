/*
 * Runs a card-matching memory game in which one player plays against the clock, or two players
 * take turns, over a parallax background with level progression. onCreate gets a GameState from
 * the saved-instance bundle, from a state file or from the launch extras. initGame then builds a
 * MemoryHelper sized from the difficulty's grid table and hands the shared GameState to the memory
 * view. The public score, turn and win methods update that shared state and the score labels, and
 * the Next button rebuilds the board for the following level. A Handler-driven one-second tick
 * counts time in single-player games, and onPause stops it and writes the state out so that a
 * later launch can resume the same game.
 */
package com.ixterio.animalsgame;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.medio.audioplayer.AudioPlayer;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.myutilities.Utilities;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * All game data lives in gameState so that it can be serialized on recreation and written out on
 * pause; labels are looked up by id each time they are needed.
 */
public class MemoryActivity extends ParallaxActivity {

    /**
     * Shared with mMemView through init and holds the level, scores, active player, clock and the
     * MemoryHelper. It must be set by onCreate before any later lifecycle method, because onPause,
     * onResume and onStart all dereference it.
     */
    private GameState gameState;

    /**
     * Number of levels for the current difficulty, equal to the length of that difficulty's grid
     * table; it is set once in onCreate.
     */
    private int maxLevel;

    /**
     * Grid size per level for difficulty 0, indexed by levelCounter - 1, so levelCounter is
     * 1-based and must not exceed the table length. Each pair is passed to MemoryHelper as given
     * in portrait and reversed in landscape. Every product here is even (12 or 20 cells).
     */
    private final static Integer[][] easyGridSizes = new Integer[][] {
            {3,4},
            {3,4},
            {3,4},
            {4,5},
            {4,5},
            {4,5},
    };

    /**
     * Eight levels for difficulty 1, with products of 20, 30 and 42 cells.
     */
    private final static Integer[][] mediumGridSizes = new Integer[][] {
            {4,5},
            {4,5},
            {4,5},
            {5,6},
            {5,6},
            {5,6},
            {6,7},
            {6,7}
    };

    /**
     * Ten levels for difficulty 2, growing from 30 cells up to 7 by 10 (70 cells).
     */
    private final static Integer[][] hardGridSizes = new Integer[][] {
            {5,6},
            {5,6},
            {5,6},
            {6,7},
            {6,7},
            {6,7},
            {6,9},
            {6,9},
            {7,10},
            {7,10}
    };


    /**
     * Created anew by every initGame call; it is used for the win window and for storing the high
     * score.
     */
    private GameHelper gameHelper;

    /**
     * Created in onCreate, paused by buttons, keys and onPause, and released in onDestroy.
     */
    SoundManager soundManager = null;

    /**
     * Plays single named clips for playSound. releaseSound sets it to null, which is why stopSound
     * and releaseSound both check for null.
     */
    private AudioPlayer audioPlayer = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so timer ticks run on the UI thread and may update views directly.
     */
    private final Handler handler = new Handler();

    /**
     * The tick currently scheduled on handler; stopTimer removes it and clears this field.
     */
    private Runnable timerRunnable = null;

    /**
     * Captures timerControl in onPause so that onResume restarts the clock only if it was running
     * before.
     */
    private boolean wasTimerRunning = false;

    /**
     * Parallel arrays indexed by player number. Their length of two sets how many player panels,
     * names and scores the loops below touch.
     */
    private final int[] playerViewIds = new int[]{R.id.player_1,R.id.player_2};
    private final int[] playerTextIds = new int[]{R.id.player_1_text,R.id.player_2_text};
    private final int[] playerScoreIds = new int[]{R.id.player_1_score,R.id.player_2_score};
    /**
     * True until the level-number intro has played once from onResume. A recreated activity
     * (savedInstanceState present) sets it false, so a configuration change does not replay the
     * intro.
     */
    private boolean levelIntroPending = true;


    /**
     * One listener shared by every button wired in onCreate, dispatching on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.next:
                    // Taps on Next are ignored until the current board is finished.
                    if(!gameState.game.isDone())
                        break;

                    // Only single-player games advance the level. In multiplayer, levelCounter
                    // stays at maxLevel as set in onCreate, so each new board has the same largest
                    // size.
                    if(gameState.numberOfPlayers == 1) {
                        gameState.levelCounter++;

                        TextView text = findViewById(R.id.player_1_text);
                        text.setText("Moves: ");
                    }
                    gameState.activePlayer=0;

                    // Copied into gameState before initGame re-initialises mMemView with that
                    // state.
                    gameState.shufflePosition = mMemView.getShufflePosition();
                    // Resets the scores, except that in single-player player 0's move count is
                    // kept, so moves accumulate across levels.
                    zeroScorePlayers();
                    updatePlayerViews(gameState.numberOfPlayers);
                    showActivePlayer();
                    // The order matters: the old level's bitmaps are released, then initGame
                    // builds the new MemoryHelper and re-inits the view, and only then are the
                    // backgrounds and card images for the new level loaded.
                    mMemView.recycleBitmapNextLevel();
                    initGame(false);
                    loadBackgroundPlanes();
                    mMemView.loadNextUnknownBitmaps(true);
                    mMemView.loadPhotos();
                    gameState.game.restart();
                    mMemView.invalidate();
                    soundManager.pauseAllSounds();
                    View winLayout = findViewById(R.id.win_layout);
                    winLayout.setVisibility(View.INVISIBLE);
                    // Plays the intro for the new level and restarts the clock for its board.
                    showAndHidePictureWithLevelNumber(gameState.levelCounter);
                    startTimer();
                    break;

                case R.id.button_arrow_back:
                    exitWithResult();
                    break;

                case R.id.mute:
                    mVolumeControl.controlSysVolume(0,false,true);
                    break;

                case R.id.button_say:
                    showTalkOptionDialog();
                    break;

                case R.id.saveHighscore:
                    // Stores the active player's score, then marks the game over so that the next
                    // launch discards this saved game and starts a new one.
                    gameHelper.storeScore(gameState.playersScore[gameState.activePlayer]);
                    gameState.isGameOver=true;
                    break;

                case R.id.home:
                    // Marking the game over before leaving means onPause writes a finished state,
                    // which onCreate replaces with a new game on the next launch.
                    gameState.isGameOver=true;
                    exitWithResult();
                    break;
            }
        }
    };

    /**
     * Hands mTalkSet back to the caller under the key talkSet, then finishes. The back key, the
     * back arrow and Home all leave this way.
     */
    private void exitWithResult() {
        soundManager.pauseAllSounds();
        Bundle conData = new Bundle();
        conData.putInt("talkSet", mTalkSet);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sets every score to zero except player 0's in single-player, then redraws both score labels
     * and the level label. Example: one player with 37 moves keeps 37, and the hidden second score
     * shows 0.
     */
    public void zeroScorePlayers() {

        for(int i = 0; i <playerScoreIds.length;i++) {
            if(i!=0 || gameState.numberOfPlayers!=1) {
                gameState.playersScore[i] = 0;
            }
            TextView scoreText = findViewById(playerScoreIds[i]);
            scoreText.setText(String.format(Locale.ENGLISH,"%d", gameState.playersScore[i]));
        }
        TextView levelText = findViewById(R.id.level_value);
        levelText.setText(getLevelText(gameState.levelCounter));

    }


    /**
     * Returns the index of every player who shares the highest score. The first loop uses a strict
     * > so it keeps the first index holding the maximum, and the second loop collects all scores
     * equal to it. Example: {5,5} returns [0,1], a tie; {3,7} returns [1].
     */
    private ArrayList<Integer> findWinners() {
        ArrayList<Integer> winners = new ArrayList<Integer>();
        int max = gameState.playersScore[0];
        int winner = 0;
        for(int i = 0; i<gameState.playersScore.length; i++) {
            if(gameState.playersScore[i] > max) {
                max = gameState.playersScore[i];
                winner = i;
            }
        }

        for(int i = 0; i<gameState.playersScore.length; i++) {
            if(gameState.playersScore[winner]==gameState.playersScore[i]) {
                winners.add(i);
            }
        }

        return winners;
    }

    /**
     * Greys every player's name and clears its background, then turns each winner's name white, so
     * on a tie both names stay white.
     */
    public void markWinner() {
        ArrayList<Integer> winners = findWinners();
        for( int i = 0; i<playerTextIds.length;i++) {
            TextView text = findViewById(playerTextIds[i]);
            text.setTextColor(0xFFAAAAAA);
            text.setBackgroundResource(0);
        }
        for( int i = 0; i<winners.size();i++) {
            TextView text = findViewById(playerTextIds[winners.get(i)]);
            text.setTextColor(Color.WHITE);
        }
    }

    /**
     * Overwrites the active player's score rather than adding to it. It is used to show a restored
     * score and to reset the score to 0 at the start of a game.
     */
    public void setScore(int score) {
        gameState.playersScore[gameState.activePlayer] = score;
        TextView scoreText = findViewById(playerScoreIds[gameState.activePlayer]);
        scoreText.setText(String.format(Locale.ENGLISH, "%d", gameState.playersScore[gameState.activePlayer]));
        TextView levelText = findViewById(R.id.level_value);
        levelText.setText(getLevelText(gameState.levelCounter));
    }

    /**
     * Adds one to the active player's score, then refreshes that player's label and the level
     * label.
     */
    public void incScore() {
        gameState.playersScore[gameState.activePlayer]++;
        ((TextView) findViewById(playerScoreIds[gameState.activePlayer])).setText(String.format(Locale.ENGLISH,"%d", gameState.playersScore[gameState.activePlayer]));
        TextView levelText = findViewById(R.id.level_value);
        levelText.setText(getLevelText(gameState.levelCounter));
    }

    /**
     * In single-player the label reads level/maxLevel, so level 3 on easy shows "3/6". Multiplayer
     * shows "VS" because its level never advances.
     */
    private String getLevelText(int level) {
        String levelValue;
        if(gameState.numberOfPlayers==1) {
            levelValue = String.format(Locale.ENGLISH, "%d/%d",level, maxLevel);
        } else {
            levelValue = "VS";
        }
        return levelValue;
    }
    /**
     * Loads the drawables memory_bkg_level<N>_c, _b and _a into the background, medium and
     * foreground parallax planes, each decoded at screen size. Single-player uses the current
     * level for N.
     */
    private void loadBackgroundPlanes()
    {
        int backgroundResourceId;
        int levelToUse = gameState.levelCounter;
        if(gameState.numberOfPlayers > 1) {
            Random r = new Random();
            // nextInt(maxLevel) yields 0 to maxLevel-1, so N ranges from 1 to maxLevel; on medium
            // that is 1 to 8.
            levelToUse =r.nextInt(maxLevel)+1;
        }
        backgroundResourceId = getResources().getIdentifier("memory_bkg_level" + levelToUse + "_c",
                "drawable",getPackageName());
        Bitmap bitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext,
                getResources(), backgroundResourceId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        setParallaxBackgroundPlane(new RecyclingBitmapDrawable(getResources(), bitmap));

        backgroundResourceId = getResources().getIdentifier("memory_bkg_level" + levelToUse + "_b",
                "drawable",getPackageName());

        bitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext,
                getResources(), backgroundResourceId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        setParallaxMediumPlane(new RecyclingBitmapDrawable(getResources(), bitmap));

        backgroundResourceId = getResources().getIdentifier("memory_bkg_level" + levelToUse + "_a",
                "drawable",getPackageName());

        bitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext,
                getResources(), backgroundResourceId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        setParallaxForegroundPlane(new RecyclingBitmapDrawable(getResources(), bitmap));
    }

    /**
     * Single-player only: shows the drawable level<N> in level_nr and runs the zoom_level animator
     * on it. When the animation ends, the image is cleared and hidden so it no longer holds the
     * drawable.
     */
    public void showAndHidePictureWithLevelNumber(int level) {
        if(gameState.numberOfPlayers == 1) {
            final RecyclingImageView levelNumber = findViewById(R.id.level_nr);

            levelNumber.setBackgroundResource(getResources().getIdentifier("level" + level, "drawable", getPackageName()));
            levelNumber.setVisibility(View.VISIBLE);
            final AnimatorSet winAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.zoom_level);
            winAnimatorSet.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    levelNumber.setBackgroundResource(0);
                    levelNumber.setVisibility(View.GONE);
                }});
            winAnimatorSet.setTarget(levelNumber);
            winAnimatorSet.start();
        }
    }
    /**
     * Shows one panel per player and hides the rest. The level label is visible only for a single
     * player, and in multiplayer the first panel gets the points_bkg_1 background.
     */
    private void updatePlayerViews(int numberOfPlayers) {
        for(int i = 0; i<playerViewIds.length; i++) {
            if(i<numberOfPlayers) {
                findViewById(playerViewIds[i]).setVisibility(View.VISIBLE);
            } else {
                findViewById(playerViewIds[i]).setVisibility(View.GONE);
            }
        }
        if(numberOfPlayers == 1) {
            findViewById(R.id.level_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.level_text).setVisibility(View.GONE);
            findViewById(R.id.player_1_bkg).setBackgroundResource(R.drawable.points_bkg_1);
        }
    }

    /**
     * Cycles activePlayer through 0 to numberOfPlayers-1: with two players it goes 0, 1, 0; with
     * one player it stays 0.
     */
    public void nextPlayer() {
        if(gameState.activePlayer<gameState.numberOfPlayers-1) {
            gameState.activePlayer++;
        } else {
            gameState.activePlayer=0;
        }
    }

    /**
     * Turns the active player's score white and greys the other. The loop bound comes from
     * playerTextIds but it indexes playerScoreIds; both have length two.
     */
    public void showActivePlayer() {
        for( int i = 0; i<playerTextIds.length;i++) {
            if(i==gameState.activePlayer) {
                ((TextView) findViewById(playerScoreIds[i])).setTextColor(Color.WHITE);
            } else {
                ((TextView) findViewById(playerScoreIds[i])).setTextColor(0xFFAAAAAA);
            }
        }
    }

    /**
     * Level count per difficulty: 0 gives 6, 1 gives 8, 2 gives 10, and any other value falls back
     * to easy's 6.
     */
    public static int getMaxLevel(int gameDifficulty) {
        switch (gameDifficulty) {
            case 0:
                return easyGridSizes.length;
            case 1:
                return mediumGridSizes.length;
            case 2:
                return hardGridSizes.length;
        }
        return easyGridSizes.length;
    }

    /**
     * Builds the win message. Single-player formats gameMoves with player 0's count. Multiplayer
     * formats gameWinner with a 1-based player number, or gameTie with a comma-joined list:
     * winners [0,1] gives " 1" and then ", 2", so " 1, 2".
     */
    private String getResultText() {
        String message="";
        if(gameState.numberOfPlayers == 1) {
            message = String.format(Locale.ENGLISH, getResources().getString(R.string.gameMoves), gameState.playersScore[0]);
        } else {
            ArrayList<Integer> winners;
            winners = findWinners();
            if(winners.size()==1) {
                message = String.format(Locale.ENGLISH,getResources().getString(R.string.gameWinner),winners.get(0)+1);
            } else {
                String players="";

                for(int i = 0; i<winners.size();i++) {
                    if(i != 0 && i < winners.size()) {
                        players+=",";
                    }
                    players+=" "+(winners.get(i)+1);
                }
                message=String.format(Locale.ENGLISH,getResources().getString(R.string.gameTie),players);
            }
        }

        return message;
    }

    /**
     * When not restoring, builds a fresh MemoryHelper from the current level's grid pair, reversed
     * in landscape; for example easy level 4 passes 4,5 in portrait and 5,4 in landscape. When
     * restoring, it reuses the deserialized game. In both cases it recreates gameHelper, attaches
     * a listener and hands gameState to mMemView.
     */
    private void initGame(boolean restoring) {
        if(!restoring) {
            int orientation = getResources().getConfiguration().orientation;

            switch (gameState.gameDifficulty) {
                case 0:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT)
                        gameState.game = new MemoryHelper(orientation, easyGridSizes[gameState.levelCounter - 1][0], easyGridSizes[gameState.levelCounter - 1][1],
                                gameState.levelCounter, gameState.gameDifficulty);
                    else
                        gameState.game = new MemoryHelper(orientation, easyGridSizes[gameState.levelCounter - 1][1], easyGridSizes[gameState.levelCounter - 1][0],
                                gameState.levelCounter, gameState.gameDifficulty);
                    break;
                case 1:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT)
                        gameState.game = new MemoryHelper(orientation, mediumGridSizes[gameState.levelCounter - 1][0], mediumGridSizes[gameState.levelCounter - 1][1],
                                gameState.levelCounter, gameState.gameDifficulty);
                    else
                        gameState.game = new MemoryHelper(orientation, mediumGridSizes[gameState.levelCounter - 1][1], mediumGridSizes[gameState.levelCounter - 1][0],
                                gameState.levelCounter, gameState.gameDifficulty);
                    break;
                case 2:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT)
                        gameState.game = new MemoryHelper(orientation, hardGridSizes[gameState.levelCounter - 1][0], hardGridSizes[gameState.levelCounter - 1][1],
                                gameState.levelCounter, gameState.gameDifficulty);
                    else
                        gameState.game = new MemoryHelper(orientation, hardGridSizes[gameState.levelCounter - 1][1], hardGridSizes[gameState.levelCounter - 1][0],
                                gameState.levelCounter, gameState.gameDifficulty);
                    break;
            }
        }

        gameHelper = new GameHelper();


        gameHelper.init(this,gameState.gameType, gameState.gameDifficulty);


        // Every callback of this listener is empty.
        MemoryHelper.GameListener gameListener = new MemoryHelper.GameListener() {

            @Override
            public void gameStarted(MemoryHelper game) {

            }

            @Override
            public void gamePaused(MemoryHelper game) {
            }

            @Override
            public void gameResumed(MemoryHelper game) {
            }


            @Override
            public void gameOver(MemoryHelper game) {
            }

        };

        gameState.game.setListener(gameListener);

        // Card names are spoken only when mTalkSet is 1; the value is copied into gameState for
        // the view.
        gameState.sayNames = mTalkSet == 1;
        mMemView = findViewById(R.id.memoryview);

        // The view gets the shared state and the sound manager first, and is kept invisible until
        // it has been laid out.
        mMemView.init(gameState, soundManager, restoring);
        mMemView.setVisibility(View.INVISIBLE);
        AnimatorSet zoomAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.zoom_memory_view);
        zoomAnimatorSet.setTarget(mMemView);
        updateSayButton();
        // Posted so that it runs after layout, when getWidth and getHeight return real sizes. The
        // view is then made to recompute its size with those values, redrawn and revealed with the
        // zoom animation.
        mMemView.post(new Runnable() {
            @Override
            public void run() {
                mMemView.onSizeChanged(mMemView.getWidth(), mMemView.getHeight(), mMemView.getWidth(), mMemView.getHeight());
                mMemView.invalidate();
                mMemView.setVisibility(View.VISIBLE);
                zoomAnimatorSet.start();


            }
        });
    }

    /**
     * Chooses where gameState comes from. A recreated activity takes it from the bundle. A first
     * launch takes the game saved by writeToFile unless it is missing or marked over, in which
     * case a new game is built from the launch extras. restoring ends up false only in that last
     * case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Utilities.setScreenOrientation(getWindowManager(),this);

        mLanguages.selectedItem = mLanguages.checkLanguagePosition(mLang,mCountry);

        boolean restoring = true;

        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            gameState = GameState.readFromFile(mContext);
            // A saved game that is missing or marked over is replaced by a new state.
            if(null == gameState || (null != gameState && gameState.isGameOver)) {
                gameState = new GameState();

                // Without extras, the new state keeps GameState's defaults.
                if (extras != null)
                {
                    gameState.gameType = MainActivity.GAME_TYPE_MEMORY;
                    gameState.category = extras.getInt("category");
                    gameState.gameDifficulty = extras.getInt("gameDifficulty");
                    gameState.numberOfPlayers = extras.getInt("numberOfPlayers");
                    // The player volume defaults to 100 when the extra is absent.
                    gameState.playerVolume = extras.getInt("playerVolume", 100);
                }
                restoring = false;
            }
            else {
                if (extras != null)
                {
                    // A resumed game keeps all of its saved values and takes only the volume from
                    // the launch.
                    gameState.playerVolume = extras.getInt("playerVolume", 100);
                }
            }

        }
        else
        {
            gameState = (GameState) savedInstanceState.getSerializable("game");
            // The intro already played in the earlier instance of the activity, so onResume must
            // not repeat it.
            levelIntroPending = false;
        }
        maxLevel = getMaxLevel(gameState.gameDifficulty);


        // Multiplayer always uses the last level's grid, the largest board for the difficulty.
        if(gameState.numberOfPlayers > 1) {
            gameState.levelCounter = maxLevel;
        }
        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.activity_memory);
        initParallax();

        soundManager = new SoundManager(mContext);
        soundManager.initMemorySounds();

        audioPlayer = new AudioPlayer(mContext);

        TextView text = findViewById(R.id.congrats);
        Typeface typeface = Typeface.createFromAsset(getAssets(),"Comfortaa-Regular.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.player_1_text);
        typeface = Typeface.createFromAsset(getAssets(),"GelPen.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.player_1_score);
        typeface = Typeface.createFromAsset(getAssets(),"GelPen.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.player_2_text);
        typeface = Typeface.createFromAsset(getAssets(),"GelPen.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.player_2_score);
        typeface = Typeface.createFromAsset(getAssets(),"GelPen.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.level_text);
        typeface = Typeface.createFromAsset(getAssets(),"GelPen.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.level_value);
        typeface = Typeface.createFromAsset(getAssets(),"GelPen.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.clock_value);
        typeface = Typeface.createFromAsset(getAssets(),"GelPen.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.winscore);
        typeface = Typeface.createFromAsset(getAssets(),"CarterOne.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.win_clock_value);
        typeface = Typeface.createFromAsset(getAssets(),"CarterOne.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.win_best_time_value);
        typeface = Typeface.createFromAsset(getAssets(),"CarterOne.ttf");
        text.setTypeface(typeface);

        text = findViewById(R.id.deadheat);
        typeface = Typeface.createFromAsset(getAssets(),"CarterOne.ttf");
        text.setTypeface(typeface);

        updatePlayerViews(gameState.numberOfPlayers);

        showActivePlayer();

        // A restored game shows its saved scores, while a new game starts from zero.
        if(restoring)
            restoreScorePlayers();
        else
            zeroScorePlayers();

        View nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(onClickListener);
        View sayButton = findViewById(R.id.button_say);
        sayButton.setOnClickListener(onClickListener);
        View home = findViewById(R.id.home);
        home.setOnClickListener(onClickListener);
        View saveHighscore = findViewById(R.id.saveHighscore);
        saveHighscore.setOnClickListener(onClickListener);
        View backArrow = findViewById(R.id.button_arrow_back);
        backArrow.setOnClickListener(onClickListener);

        ToggleButton button = findViewById(R.id.mute);
        button.setOnClickListener(onClickListener);
        setMuteButton();

        if(gameState.numberOfPlayers == 1) {
            TextView player1Text = findViewById(R.id.player_1_text);
            player1Text.setText("Moves: ");
        }

        // Restoring shows the saved score, reuses the board and, in single-player, shows the clock
        // as HH:MM:SS; for example, 3725 seconds gives 01:02:05. A finished board reopens the win
        // window directly and does not restart the clock.
        if(restoring) {
            setScore(gameState.playersScore[gameState.activePlayer]);
            initGame(restoring);

            if(gameState.numberOfPlayers==1) {
                TextView clockValue = findViewById(R.id.clock_value);
                clockValue.setText(String.format(Locale.ENGLISH,"%02d:%02d:%02d",gameState.timeCounter/3600,(gameState.timeCounter/60)%60,gameState.timeCounter%60));
            } else {
                findViewById(R.id.clock).setVisibility(View.GONE);
            }

            if(gameState.game.isDone()) {
                showFinishedWindow();
            } else {
                if(gameState.game.isWaitingForTimeout()) {
                    mMemView.startTimeoutCountdown();
                }

                startTimer();
            }
        } else {
                // A new game starts the score at 0, builds a new board and starts the clock.
                setScore(0);
                initGame(restoring);

            if(gameState.game.isWaitingForTimeout()) {
                mMemView.startTimeoutCountdown();
            }
            startTimer();
        }

        createAds(false);
    }

    /**
     * Shows the win window immediately for a restored finished game, without the win sound that
     * showWin plays.
     */
    private void showFinishedWindow() {
        gameHelper.showWinWindowAtOnce(gameState.playersScore[0], gameState.numberOfPlayers,getResultText(),gameState.timeCounter,
               updateBestTime(),gameState.levelCounter);
    }

    /**
     * Reads the stored best time for the difficulty, where 0 means none is stored. In
     * single-player, when levelCounter equals maxLevel, it stores the current time if it is the
     * first or a strictly faster one. It returns the best after the update, and multiplayer always
     * returns 0. Example: stored 300 and a finish in 250 stores and returns 250. Calling it again
     * with the same time changes nothing.
     */
    private int updateBestTime() {
        int bestTime = 0;
        if(gameState.numberOfPlayers == 1) {
            switch (gameState.gameDifficulty) {
                case 0:
                    bestTime = preferences.getInt("bestTimeEasy", 0);
                    break;
                case 1:
                    bestTime = preferences.getInt("bestTimeMedium", 0);
                    break;
                case 2:
                    bestTime = preferences.getInt("bestTimeHard", 0);
                    break;
            }
            if (gameState.levelCounter == maxLevel && (0==bestTime || gameState.timeCounter < bestTime)) {
                bestTime = gameState.timeCounter;
                SharedPreferences.Editor editor = preferences.edit();
                switch (gameState.gameDifficulty) {
                    case 0:
                        editor.putInt("bestTimeEasy",bestTime);
                        break;
                    case 1:
                        editor.putInt("bestTimeMedium",bestTime);
                        break;
                    case 2:
                        editor.putInt("bestTimeHard",bestTime);
                        break;
                }
                editor.apply();
            }
        }

        return bestTime;
    }

    /**
     * Plays the win sound, then opens the win window with the moves, result text, elapsed time and
     * best time.
     */
    public void showWin() {
        soundManager.playWinSound();
        gameHelper.showWinWindow(gameState.playersScore[0], gameState.numberOfPlayers,getResultText(),gameState.timeCounter,
                updateBestTime(),gameState.levelCounter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mMemView can still be null if the activity is destroyed before initGame assigned it.
        if (mMemView != null)
        {
            mMemView.recycleBitmap();
        }
        // soundManager is always created in onCreate, so it can be released here without a check.
        releaseSound();
        soundManager.releaseAllSounds();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back acts like the back arrow and consumes the event. Home, call, end-call and camera
        // only pause sounds, then fall through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                soundManager.pauseAllSounds();
                break;
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_CAMERA:
                soundManager.pauseAllSounds();
                break;

            case KeyEvent.KEYCODE_BACK:
                exitWithResult();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // This must be read before stopTimer, which clears timerControl.
        wasTimerRunning = gameState.timerControl;
        stopTimer();
        gameState.game.pause();
        soundManager.pauseAllSounds();
        stopSound();
        // Writes the state together with the current volume, so a later launch can resume this
        // game.
        gameState.writeToFile(mContext,mVolumeControl.getPlayerVolume());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Restarts the clock only if it was running when the activity paused.
        if(wasTimerRunning) {
            startTimer();
        }
        if(gameState.game.isStarted()) {
            gameState.game.resume();
        }

        // Plays the level intro once per activity instance, and only while the board is
        // unfinished.
        if(levelIntroPending && !gameState.game.isDone()) {
            levelIntroPending = false;
            showAndHidePictureWithLevelNumber(gameState.levelCounter);
        }

        updateSayButton();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Copies the current volume into the state before serializing it under "game", the key
        // onCreate reads back.
        gameState.playerVolume = mVolumeControl.getPlayerVolume();

        outState.putSerializable("game", gameState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /** Called when the activity is becoming visible to the user. */
    @Override
    public void onStart() {
        super.onStart();

        // Backgrounds are loaded on every start and released in onStop, so they are held only
        // while the activity is visible.
        loadBackgroundPlanes();
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (gameState.signInClicked) {
        }

    }

    /** Called when the activity is no longer visible to the user. */
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with loadBackgroundPlanes in onStart.
        releaseParallaxPlanes();

    }



    /**
     * Stops any current clip first. System sounds play by their plain name; other sounds get an
     * "l_" prefix, so "cat" becomes "l_cat", and the language and download flags are passed when
     * mIsExternalPronunciation is set. Any exception from the player is caught and nothing plays.
     */
    public void playSound(final String fileName, final boolean system) {

        this.stopSound();
        try {
            if(system) {
                audioPlayer.playByName(fileName, null);
            } else {
                final String localizedFileName = "l_" + fileName;
                if(mIsExternalPronunciation) {
                    audioPlayer.playByName(localizedFileName,null,mIsExternalPronunciation,mIsExternalPronunciationDownloaded,mLang);
                } else {
                    audioPlayer.playByName(localizedFileName, null);
                }
            }
        } catch (Exception e) {
        }
    }

    public void stopSound() {
        if(null != audioPlayer) {
            audioPlayer.stop();
        }
    }


    /**
     * Nulling the player after release makes repeated calls, and later stopSound calls, do
     * nothing.
     */
    public void releaseSound() {
        if(null != audioPlayer) {
            audioPlayer.release();
            audioPlayer=null;
        }
    }


    /**
     * Redraws each saved score and sets the level label to the bare level number. onCreate's
     * following setScore call replaces that label with getLevelText's form.
     */
    public void restoreScorePlayers() {
        for( int i = 0; i < gameState.playersScore.length;i++) {
            TextView playerScore = findViewById(playerScoreIds[i]);
            playerScore.setText(String.format(Locale.ENGLISH,"%d",gameState.playersScore[i]));
        }
        TextView levelValue = findViewById(R.id.level_value);
        levelValue.setText(String.format(Locale.ENGLISH,"%d",gameState.levelCounter));
    }


    /**
     * Single-player only: sets timerControl and posts a runnable that runs every second while
     * timerControl is true. Each run increments timeCounter, shows it as HH:MM:SS and posts itself
     * again. Clearing timerControl ends the chain at its next run. Multiplayer hides the clock
     * instead.
     */
    private void startTimer() {
        final LinearLayout timerLayout = findViewById(R.id.clock);
        final TextView clockValue = findViewById(R.id.clock_value);

        if(gameState.numberOfPlayers == 1) {
            gameState.timerControl=true;
            timerLayout.setVisibility(View.VISIBLE);

            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    if(gameState.timerControl) {
                        gameState.timeCounter++;
                        clockValue.setText(String.format(Locale.ENGLISH,"%02d:%02d:%02d",gameState.timeCounter/3600,(gameState.timeCounter/60)%60,gameState.timeCounter%60));
                        handler.postDelayed(timerRunnable, 1000);
                    }
                }
            };
            handler.postDelayed(timerRunnable, 1000);
        } else {
            timerLayout.setVisibility(View.GONE);
        }
    }

    public void stopTimer() {
        // The flag is cleared first, so a tick that runs anyway will not increment the counter or
        // post itself again.
        gameState.timerControl=false;
        if(null!=timerRunnable) {
            handler.removeCallbacks(timerRunnable);
        }
        timerRunnable = null;
    }

    /**
     * Scales source to cover a newWidth by newHeight bitmap, keeping its aspect ratio and cropping
     * the overflow equally from both sides; note the height parameter comes before the width.
     * Example: a 200x100 source into 100x100 gives scale max(0.5, 1) = 1 and left -50, so the
     * middle 100 columns remain.
     */
    public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }
}
