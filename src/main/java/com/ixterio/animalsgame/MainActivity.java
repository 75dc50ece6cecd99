/*
 * Runs the game's start screen: a parallax background, a play button, a player-count bar and a row
 * of buttons that all go through one click listener to dialogs, sharing, store pages or the memory
 * game. On create it restores the talk set and player count, sets the locale, builds the views
 * and, unless ads were removed, runs the consent check, whose result leads to initAds, which sets
 * up ads, loads remote config and checks the pronunciation prompt. Play reads the saved game to
 * choose between the resume dialog and the normal one, and the game type dialog's dismissal either
 * chains to another dialog or starts MemoryActivity with MEMORY_ACTIVITY as request code. Images
 * load in onStart and are released in onStop, while background music plays in onResume, stops in
 * onPause and is released in onDestroy.
 */
package com.ixterio.animalsgame;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.ixterio.animalsgame.util.Utilities;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends ParallaxActivity
{
    /**
     * Minimum run count before the quit dialog offers rating: with runCnt 1 the rating text, image
     * and button are replaced, and from 2 on they show unless the app was already rated.
     */
    public static  final int    RATE_TRIGGER = 2;
    /**
     * The only category the switches in showGameTypeDialog handle, so any other value would start
     * nothing there.
     */
    public static final int		CATEGORY_ANIMALS = 0;
    /**
     * Passed to the highscore dialog as the game type whose scores are shown.
     */
    public static final int		GAME_TYPE_MEMORY = 0;
    /**
     * Request code sent with the game intent in startMemoryGame and matched in onActivityResult.
     */
    public static final int    MEMORY_ACTIVITY = 4;

    /**
     * Copied from mRemoveAds in onCreate, and used only to drop the remove-ads entry from the main
     * menu.
     */
    boolean removeAdsPurchased = false;

	/**
	 * Picks the branch of the category switches when a game is started or resumed.
	 */
	private int selectedCategory = CATEGORY_ANIMALS;
    /**
     * Only passed into GameTypeDialog; the difficulty a game starts with comes from the dialog's
     * selectedOption.
     */
    private int gameDifficulty = 0;
    /**
     * True after the highscore button and false after play, it decides whether a type-1 choice
     * opens highscores or starts a game.
     */
    private boolean showHighscoreMode = false;
    /**
     * Read from preferences in onCreate with 1 as default, changed only through the player dialog,
     * saved at once and sent to the game.
     */
    private int numberOfPlayers = 1;
    /**
     * Built on the first call of showNumberOfPlayersDialog and reused afterwards, with its
     * listeners set again each time.
     */
    private Dialog numberOfPlayersDialog = null;

    AnimatorSet animatorSet = null;
    FirebaseRemoteConfig remoteConfig = null;

    /**
     * Kept so that a second tap on play while the click animation still runs is ignored instead of
     * queuing another dialog.
     */
    private ClickAnimator clickAnimator = null;

    /**
     * Null means no player exists; playBkgSound creates it and releaseBkgSound drops it.
     */
    private LoopedPlayer backgroundPlayer = null;
    /**
     * getAndSet makes the ad library setup happen at most once however often initAds is reached.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    /**
     * Only ever set to true, by the consent result, and handed to the terms-of-use dialog.
     */
    private boolean privacyOptionsRequired = false;

    /**
     * One listener serves every main-screen control and dispatches on the clicked view's id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.button_flag:
                    Utilities.showLanguageDialog(mContext, mLanguages);
                    break;
                // Highscores open the type-1 dialog straight away, without the click animation
                // play uses.
                case R.id.button_highscore:
                    showHighscoreMode = true;
                    showGameTypeDialog(1);
                    break;
                case R.id.button_menu:
                    showMainMenu();
                    break;
                case R.id.button_play:
                {
                    showHighscoreMode = false;
                    int gameType = 1;
                    // A missing file or a finished game both end in the else branch, which deletes
                    // whatever is stored, so only an unfinished game survives to be offered.
                    GameState gameState = GameState.readFromFile(mContext);
                    // a saved, unfinished game offers the resume dialog
                    if (gameState != null && !gameState.isGameOver)
                        gameType = 2;
                    else
                        GameState.removeSavedGameState(mContext);

                    // The saved state has already been checked above, so a repeated tap during the
                    // animation only returns after that check.
                    if (clickAnimator != null && clickAnimator.isRunning())
                        return;

                    // Copied into a final local because the anonymous listener below can only
                    // capture final values.
                    final int selectedGameType = gameType;
                    // The dialog opens only once the button's click animation has finished.
                    clickAnimator = new ClickAnimator(mContext, v, new AnimationEndListener() {
                        @Override
                        public void animationEnd() {
                            showGameTypeDialog(selectedGameType);
                        }
                    });
                    break;
                }
                // The button, the bar and its label are three tap targets for the same dialog.
                case R.id.button_players:
                case R.id.players_bar:
                case R.id.text_players:
                    showNumberOfPlayersDialog();
                    break;
                case R.id.button_say:
                    showTalkOptionDialog();
                    break;
                case R.id.button_share:
                    shareApp();
                    break;
                case R.id.close:
                    showQuitDialog();
                    break;
                case R.id.mute:
                    mVolumeControl.controlSysVolume(0, false, true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the talk option dialog only when the current language is in the list, mTalkSet is
     * non-zero, that language needs a download and the pronunciation version stored under the
     * language code is missing or older. Example: stored 3 against list version 4 prompts, stored
     * 4 does not.
     */
    private void showTalkPromptIfNeeded()
    {
        //show pronunciation download dialog eventually
        int languagePosition = mLanguages.checkLanguagePosition(mLang, mCountry);
        // -1 means the current language and country are not found in the language list.
        if (languagePosition != -1 && mTalkSet != 0)
        {
            if(mLanguages.langList.get(languagePosition).mustDownload)
            {
                int pronunVer=preferences.getInt(mLang, -1);

                // -1 is the default returned when nothing was ever stored for this language code.
                if(pronunVer==-1 ||  pronunVer < mLanguages.langList.get(languagePosition).pronunVer) //pronunciation not stored on device, or it is outdated
                    showTalkOptionDialog();
            }
        }
    }

	/**
	 * Looks up views, so it must run after setContentView; onCreate and onConfigurationChanged
	 * both call it right after inflating the layout.
	 */
	private void setupViews()
	{
        // Refreshes the display metrics first because loadImages sizes every bitmap from them.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        initParallax();

        ImageButton flagButton=findViewById(R.id.button_flag);
        // The flag image follows the language and country of the currently selected entry in the
        // language list.
        flagButton.setImageResource(mLanguages.getLanguagePictureResId(
                mLanguages.langList.get(mLanguages.selectedItem).langListLocale.getLanguage(),
                mLanguages.langList.get(mLanguages.selectedItem).langListLocale.getCountry()));

        findViewById(R.id.players_bar).setOnClickListener(buttonClickListener);

        findViewById(R.id.mute).setOnClickListener(buttonClickListener);

        ((TextView)findViewById(R.id.button_players)).setText("" + numberOfPlayers);
        flagButton.setOnClickListener(buttonClickListener);
        findViewById(R.id.text_players).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_menu).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_share).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_play).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_highscore).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_say).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_players).setOnClickListener(buttonClickListener);
        findViewById(R.id.close).setOnClickListener(buttonClickListener);

        setMuteButton();
        updateSayButton();
	}

    private void initAds() {
        // The child-directed tag is placed in the global request configuration before the ad
        // library is initialized.
        if (!adsInitialized.getAndSet(true)) {
            RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                            .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            MobileAds.initialize(this);
        }
        // Unlike the setup above, remote config and the pronunciation prompt run on every call.
        loadRemoteConfig();
        showTalkPromptIfNeeded();
    }

    /**
     * Receives the outcome of the consent form; a form error is only logged and does not stop the
     * checks that follow.
     */
    private void handleConsentResult(ConsentInformation consentInformation,
                                     FormError loadAndShowError) {
        if (loadAndShowError != null) {
            Log.w(MainActivity.class.getSimpleName(), String.format("%s: %s",
                    loadAndShowError.getErrorCode(),
                    loadAndShowError.getMessage()));
        }

        // Remembers whether privacy options must be offered so that the terms-of-use dialog can
        // show them.
        if (consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            privacyOptionsRequired = true;
        }

        // Ads start only when the consent state allows requests. Otherwise this activity never
        // initializes them, but the pronunciation prompt, which has nothing to do with ads, is
        // still checked.
        if (consentInformation.canRequestAds()) {
            initAds();
        }
        else
            showTalkPromptIfNeeded();
    }

    /**
     * The form is shown only if the consent state requires it, and the callback passes the result
     * on to handleConsentResult.
     */
    private void showConsentForm(ConsentInformation consentInformation) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
                loadAndShowError -> handleConsentResult(consentInformation, loadAndShowError));
    }

    /**
     * When the consent status cannot be updated, the error is logged and ads are set up anyway,
     * without a canRequestAds check, and privacyOptionsRequired stays false.
     */
    private void onConsentUpdateFailed(FormError requestInfoUpdateError) {
        Log.w(MainActivity.class.getSimpleName(), String.format("%s: %s",
                requestInfoUpdateError.getErrorCode(),
                requestInfoUpdateError.getMessage()));

        initAds();
    }

	/**
	 * Each choice is handled when the dialog is dismissed, so dialogs chain through dismissal:
	 * type 0 leads to type 1, type 1 opens highscores or starts a game, and type 2 resumes with
	 * option 0 and otherwise deletes the saved game and reopens type 1.
	 */
	private void showGameTypeDialog(int gameType)
	{
		final GameTypeDialog gameTypeDialog=new GameTypeDialog(mContext, R.style.myDialogTheme, gameType,  gameDifficulty);
		gameTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) 
			{
                setMuteButton();

				// 99 is treated as no choice made, so the dialog just closes with no follow-up.
				if(gameTypeDialog.selectedOption!=99)
				{
					switch (gameTypeDialog.dialogType) 
					{
					case 0:
						showGameTypeDialog(1);
						break;
					case 1:
					{
						if(showHighscoreMode)
						{
							// The chosen option picks which difficulty's highscores are shown.
							GameHelper.showGameHighscoreDialog((BaseActivity)mContext, GAME_TYPE_MEMORY, gameTypeDialog.selectedOption);
						}
						else
						{
							switch (selectedCategory)
							{
                                case CATEGORY_ANIMALS:
									// The chosen option becomes the difficulty extra of the new
									// game.
									startMemoryGame(CATEGORY_ANIMALS, gameTypeDialog.selectedOption);
								break;
							}
						}
					}
					break;
					case 2:
						// Option 0 resumes and leaves the saved game file in place; the difficulty
						// passed is fixed at 0.
						if(gameTypeDialog.selectedOption==0)
						{
							switch (selectedCategory)
							{
                                case CATEGORY_ANIMALS:
                                    startMemoryGame(CATEGORY_ANIMALS, 0);
									break;
							}
						}
						else
						{
							//reset
							GameState.removeSavedGameState(mContext);
                            // After the saved game is deleted, the normal type-1 choice follows as
                            // if no game had been saved.
                            showGameTypeDialog(1);
						}
						break;
					default:
						break;
					}
				}
			}
		});

        // Tapping outside also closes it and so also runs the dismiss listener above.
        gameTypeDialog.setCanceledOnTouchOutside(true);
		gameTypeDialog.setOwnerActivity(this);
		gameTypeDialog.show();
	}

	/**
	 * Menu entries are identified by their drawable resource id, both to remove them and to decide
	 * what a tap does.
	 */
	private void showMainMenu()
	{
        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
        final ListMenu menu=new ListMenu(mContext);
        MenuListAdapter menuListAdapter=new MenuListAdapter(mContext, R.layout.menu_list_item, menu);

        // Buyers of ad removal no longer see the remove-ads entry.
        if(removeAdsPurchased)
            menu.removeItem(R.drawable.menu_buttons_removeads);

        // Languages without sound get no pronunciation entry.
        if(!mLanguages.langList.get(mLanguages.selectedItem).langSound)
            menu.removeItem(R.drawable.menu_buttons_pronunciation);


        // -1 leaves no entry preselected; the handler reads the drawable id at the tapped
        // position, so dispatch stays right after entries are removed.
        builder.setSingleChoiceItems(menuListAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(menu.menuListArray.get(which).listItemImage)
                {
                    case R.drawable.menu_buttons_licence:
                        showLicenceInfo();
                        break;
                    case R.drawable.menu_buttons_pronunciation:
                        showTalkOptionDialog();
                        break;
                    case R.drawable.menu_buttons_flag:
                        Utilities.showLanguageDialog(mContext, mLanguages);
                        break;
                    case R.drawable.menu_buttons_message:
                        sendErrorReport(MainActivity.this, "");
                        break;
                    case R.drawable.menu_buttons_hand:
                        // Marked as rated before the store opens, so the quit dialog stops
                        // offering rating even if no store can be opened.
                        Utilities.storeRated(mContext);
                        startMarketPage(MainActivity.this, getPackageName());
                        break;
                    case R.drawable.menu_buttons_share:
                        shareApp();
                        break;
                    case R.drawable.menu_buttons_termofuse:
                        Utilities.showTermsOfUseDialog((Activity)mContext, privacyOptionsRequired);
                        break;
                    case R.drawable.menu_buttons_more:
                        showOtherAppDialog();
                        break;
                    case R.drawable.menu_buttons_removeads: //open the store page of the ad remover app
                        startMarketPage(MainActivity.this, "com.ixterio.animalsgameremover");
                        // The activity finishes right after opening the store page.
                        MainActivity.this.finish();
                        break;
                    default:
                        break;
                }
                // Any choice, handled or not, closes the menu.
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                setMuteButton();
            }
        });
        alertDialog.setOwnerActivity((Activity) mContext);

        alertDialog.show();
	}
	
	/**
	 * Packs the settings the game reads as intent extras: mRemoveAds goes out as "paid" and the
	 * transition interstitial is always switched off. The launch goes through
	 * showInterstitialAndStartActivity with MEMORY_ACTIVITY so that the result comes back to
	 * onActivityResult.
	 */
	private void startMemoryGame(int category, int gameDifficulty)
	{
		Intent memoryActivityIntent=new Intent(getApplicationContext(), MemoryActivity.class);
		memoryActivityIntent.putExtra("category" , category);
		memoryActivityIntent.putExtra("gameDifficulty" , gameDifficulty);
        memoryActivityIntent.putExtra("paid", mRemoveAds);
        memoryActivityIntent.putExtra("showTransInterstitial", false);

        memoryActivityIntent.putExtra("showBannerAds", mShowBannerAds);
        memoryActivityIntent.putExtra("showAdaptiveBanner", mShowAdaptiveBanner);

        memoryActivityIntent.putExtra("talkSet", mTalkSet);
        memoryActivityIntent.putExtra("numberOfPlayers", numberOfPlayers);
        showInterstitialAndStartActivity(memoryActivityIntent, MEMORY_ACTIVITY);
	}
	
    private void savePlayerCount()
	{
		// Uses the same "numberOfPlayers" key onCreate reads; apply writes in the background
		// without blocking the click.
		SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt("numberOfPlayers", numberOfPlayers);
    	editor.apply();
	}

    /**
     * The ad flags are first read from whatever values are active, so createAds has values even if
     * the fetch never succeeds. A successful fetch reads them again before createAds; a failed
     * fetch or an exception calls createAds with the values already read.
     */
    void loadRemoteConfig()
    {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();

            // 60 * 60 * 3 = 10800 seconds; debuggable builds use 0 so every start fetches.
            long fetchInterval = 60 * 60 * 3; //default 3 hours
            if (com.medio.myutilities.Utilities.isDebugable(mContext))
                fetchInterval = 0;

            FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(fetchInterval)
                    .build();
            remoteConfig.setConfigSettingsAsync(settings);

            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            mShowTransitionInterstitial = remoteConfig.getBoolean("transition_interstitial_enable");
            mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
            mShowAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");

            // The listeners are tied to this activity, so they are removed when it stops and a
            // fetch finishing later no longer calls createAds from here.
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                mShowTransitionInterstitial = remoteConfig.getBoolean("transition_interstitial_enable");
                                mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
                                mShowAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");

                                createAds(mShowTransitionInterstitial);
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            createAds(mShowTransitionInterstitial);
                        }
                    });
        }
        catch (Exception e)
        {
            CatchException.logException(e);
            createAds(mShowTransitionInterstitial);
        }
    }


    /**
     * nextInt(2) returns 0 or 1, so the name is memory_background0 or memory_background1;
     * Locale.ENGLISH keeps the digit in ASCII.
     */
    public static String getRandomBackgroundSoundName()
    {
        Random rnd = new Random();

        int random =  rnd.nextInt(2);

        return String.format(Locale.ENGLISH, "memory_background%d", random);
    }

    /**
     * Builds a mailto link whose subject is filled from a string resource with app name, version
     * name and code, system country, OS release, manufacturer and model, and whose body is txt. If
     * the package lookup fails the version stays "" and 0, and with no mail app a toast is shown.
     */
    public static void sendErrorReport(BaseActivity baseActivity, String txt) {
        String appVersionName="";
        int appVersionCode=0;
        try
        {
            PackageInfo pInfo = baseActivity.getPackageManager().getPackageInfo(baseActivity.getPackageName(), 0);
            appVersionName=pInfo.versionName;
            appVersionCode=pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("mailto:?subject=" + String.format(baseActivity.getString(R.string.sendErrorTitle), baseActivity.getString(R.string.app_name), appVersionName, appVersionCode,
                LocaleManager.getSystemCountry(baseActivity), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL) + "&body=" + txt + "&to=" + baseActivity.getString(R.string.sendErrorEmail));
        emailIntent.setData(data);
        try {
            baseActivity.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            baseActivity.toastBottom(R.string.emailClientNotInstalledTxt, (byte) Toast.LENGTH_LONG);
        }
    }

    /**
     * Tries the store link for packageName first, then the web link, and shows a toast when
     * neither resolves or when starting the activity throws.
     */
    public static void startMarketPage(BaseActivity baseActivity, String packageName) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(baseActivity.getString(R.string.playAppStore) + packageName));

        try {
            // Check if the store app can handle the link
            if (goToMarket.resolveActivity(baseActivity.getPackageManager()) == null) {
                // Otherwise fall back to the web link
                goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(baseActivity.getString(R.string.playAppUri) + packageName));

                if (goToMarket.resolveActivity(baseActivity.getPackageManager()) == null) {
                    // Nothing can open either link, show an error
                    baseActivity.toastBottom(baseActivity.getString(R.string.otherIntentException), (byte) Toast.LENGTH_LONG);
                    return;
                }
            }

            baseActivity.startActivity(goToMarket);
        } catch (Exception e) {
            CatchException.logException(e);
            baseActivity.toastBottom(baseActivity.getString(R.string.otherIntentException), (byte) Toast.LENGTH_LONG);
        }
    }


    /**
     * Each drawable is looked up by name and decoded at a size sampled to the screen metrics set
     * in setupViews, then wrapped in a RecyclingBitmapDrawable. The c, b and a images become the
     * background, medium and foreground parallax planes, and releaseImages undoes all of this.
     */
    protected void loadImages()
    {
        //Play button image
        int resId = getResources().getIdentifier("button_play_animals", "drawable", getPackageName());
        // The play button asks for half the screen size, e.g. 540 by 960 on a 1080 by 1920
        // display.
        RecyclingBitmapDrawable bkgrndDrawable = new RecyclingBitmapDrawable(getResources(), BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(
                mContext, getResources(), resId, metrics.widthPixels / 2, metrics.heightPixels / 2, Bitmap.Config.ARGB_8888));
        ((RecyclingImageView) findViewById(R.id.button_play)).setImageDrawable(bkgrndDrawable);

        //Background images
        resId = getResources().getIdentifier("main_bkg_c", "drawable", getPackageName());
        bkgrndDrawable = new RecyclingBitmapDrawable(getResources(), BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(
                mContext, getResources(), resId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        setParallaxBackgroundPlane(bkgrndDrawable);

        resId = getResources().getIdentifier("main_bkg_b", "drawable", getPackageName());
        bkgrndDrawable = new RecyclingBitmapDrawable(getResources(), BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(
                mContext, getResources(), resId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        setParallaxMediumPlane(bkgrndDrawable);

        resId = getResources().getIdentifier("main_bkg_a", "drawable", getPackageName());
        bkgrndDrawable = new RecyclingBitmapDrawable(getResources(), BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(
                mContext, getResources(), resId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        setParallaxForegroundPlane(bkgrndDrawable);

        //Title image
        resId = getResources().getIdentifier("title", "drawable", getPackageName());
        bkgrndDrawable = new RecyclingBitmapDrawable(getResources(), BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(
                mContext, getResources(),resId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        ((RecyclingImageView) findViewById(R.id.title)).setImageDrawable(bkgrndDrawable);
    }

    /**
     * Only the game's request code is handled: a RESULT_OK result takes the talk set the game
     * returned (0 if absent) and refreshes the say button, and the rating check runs whatever the
     * result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case MEMORY_ACTIVITY:
                if(resultCode==RESULT_OK)
                {
                    mTalkSet = data.getExtras().getInt("talkSet", 0);

                    updateSayButton();
                }

                MyRatingDialog.showRatingDialogIfNeeded(MainActivity.this, false);
                break;
            default:
                break;
        }  
	}

    @Override 
    public void onConfigurationChanged(Configuration newConfig)
    { 
      // The order matters: images are cleared from the old views, the layout is inflated again,
      // the new views are wired and measured, and bitmaps are decoded for the new size.
      super.onConfigurationChanged(newConfig);
      releaseImages();
      setContentView(R.layout.activity_main);
      setupViews();
      loadImages();  
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Defaults are talk set 1 and one player when nothing was saved yet.
        mTalkSet = preferences.getInt("talkSet", 1);
        numberOfPlayers = preferences.getInt("numberOfPlayers", 1);

        {
            //setting locale: mLang and mCountry is changed here
            com.medio.myutilities.Utilities.LocaleHolder localeHolder = com.medio.myutilities.Utilities.checkAndPrepareLanguage(mContext, mLanguages, mLang, mCountry);
            // The checked language and country replace the fields before the layout, which shows
            // the flag, is built.
            mLang = localeHolder.lang;
            mCountry = localeHolder.country;

            setContentView(R.layout.activity_main);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            LocaleManager.getSystemCountry(mContext);
        }

        if(mRemoveAds)
            removeAdsPurchased = true;

        Utilities.storeAppVersionCodeAndRunCounter(mContext);

		setupViews();

        // The consent flow, and with it ad setup, runs only when ads were not removed; otherwise
        // only the pronunciation prompt is checked.
        if(!mRemoveAds)
        {
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(true)
                    .build();

            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);

            // A successful update leads to the consent form, a failed one to
            // onConsentUpdateFailed.
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> showConsentForm(consentInformation),
                    this::onConsentUpdateFailed);
        }
        else
            showTalkPromptIfNeeded();
	}

    /**
     * The hardware menu key opens the custom menu dialog; returning false keeps the system options
     * menu from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        showMainMenu();
        return false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The player is released here, while onPause only stops it.
        releaseBkgSound();
    }

    /**
     * Back opens the quit dialog and consumes the key; every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                showQuitDialog();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        stopBkgSound();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A new random name is picked each time, but playBkgSound uses it only when no player
        // exists, so after a pause the existing player resumes.
        playBkgSound(getRandomBackgroundSoundName());
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	loadImages();
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// Bitmaps are dropped while the screen is hidden and decoded again in onStart.
    	releaseImages();
    }

    /**
     * With no player, one is created for soundName with a completion listener; if one is already
     * playing nothing happens; if it exists but is stopped it is set back to minimum volume. Every
     * path that goes on starts playback and fades in from that minimum.
     */
    public void playBkgSound(String soundName)
    {
        if (backgroundPlayer == null)
        {
            backgroundPlayer = LoopedPlayer.create(mContext, soundName, true);
            backgroundPlayer.setMinPlayerVolume();
            backgroundPlayer.setListener(new CompletionListener() {
                @Override
                public void onCompletion() {
                    // The player is released first so that the call below finds null and creates a
                    // player for a new random track.
                    releaseBkgSound();
                    playBkgSound(MainActivity.getRandomBackgroundSoundName());
                }
            });
        }
        else if (backgroundPlayer.isPlaying())
            return;
        else
            backgroundPlayer.setMinPlayerVolume();

        backgroundPlayer.start();
        backgroundPlayer.fadeIn();
    }
    
    public void releaseBkgSound()
    {
        if(backgroundPlayer != null) 
        {
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
    }

    /**
     * Clears the play button, parallax planes and title that loadImages filled, and must run while
     * those views still belong to the shown layout.
     */
    protected void releaseImages()
    {
        ((RecyclingImageView) findViewById(R.id.button_play)).setImageDrawable(null);
    	
        releaseParallaxPlanes();

        ((RecyclingImageView) findViewById(R.id.title)).setImageDrawable(null);
    }

	public void shareApp() 
	{
		Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, LocaleManager.getAppNameEN(mContext, R.string.app_name));
		// Subject and text use the English app name and description, and the text ends with the
		// web store link to this package.
		sendIntent.putExtra(Intent.EXTRA_TEXT, LocaleManager.getAppNameEN(mContext, R.string.app_short_description) + "\n\n" + getString(R.string.playAppUri) + getPackageName());
	    sendIntent.setType("text/plain");
	    startActivity(Intent.createChooser(sendIntent, getString(R.string.shareUsing)));
	}

    /**
     * Keeps the dialog in mModelessDialog, calling onBeforeModelessDialog before creating it,
     * while dismissal clears the field, refreshes the mute button and calls
     * onModelessDialogClosed.
     */
    public void showLicenceInfo()
    {
        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.licence_info_dlg, null);

        builder.setView(dialogLayout);

        // textviews
        TextView licence_txt1 = dialogLayout.findViewById(R.id.licence_txt1);
        licence_txt1.setText(String.format(Locale.ENGLISH, "%s", getString(R.string.sound_licences)));


        // textviews
        TextView licence_txt2 = dialogLayout.findViewById(R.id.licence_txt2);
        licence_txt2.setText(String.format(Locale.ENGLISH, "%s", getString(R.string.graphic_licences)));

        builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        onBeforeModelessDialog();

        mModelessDialog = builder.create();
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                mModelessDialog = null;
                setMuteButton();
                onModelessDialogClosed();
            }
        });
        // Not cancelable, so back does not close it and only the OK button does.
        mModelessDialog.setCancelable(false);
        mModelessDialog.setOwnerActivity(this);
        mModelessDialog.show();
    }
    
    public void showNumberOfPlayersDialog()
    {
    	// The count at opening time is kept so the dismiss listener can tell whether it changed.
    	final int numberOfPlayersCopy = numberOfPlayers;
    	if(numberOfPlayersDialog == null)
    	{
    		numberOfPlayersDialog=new Dialog(mContext, R.style.myDialogTheme);

    		LayoutInflater inflater = getLayoutInflater();
    		View layout = inflater.inflate(R.layout.number_of_players_dlg,	null);
    		numberOfPlayersDialog.setContentView(layout);
    	}
    	
    	((TextView)numberOfPlayersDialog.findViewById(R.id.one_player))
    		.setOnClickListener(new View.OnClickListener() 
    		{
    			@Override
    			public void onClick(View v) 
    			{
    				numberOfPlayers = 1;
    				savePlayerCount();
    				
    				((TextView)findViewById(R.id.button_players)).setText("" + numberOfPlayers);
    				new ClickAnimator(mContext, v, new AnimationEndListener() {
    		    		@Override
    	        		public void animationEnd() {
    		    			numberOfPlayersDialog.dismiss();
    		    		}});
    				
    			}
    		});
    	
    	((TextView)numberOfPlayersDialog.findViewById(R.id.two_players))
		.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				numberOfPlayers = 2;
				savePlayerCount();

				((TextView)findViewById(R.id.button_players)).setText("" + numberOfPlayers);
				new ClickAnimator(mContext, v, new AnimationEndListener() {

    		    		@Override
    	        		public void animationEnd() {
    		        		numberOfPlayersDialog.dismiss();
    		    		}});
				
			}
		});
    	
    	((Button)numberOfPlayersDialog.findViewById(R.id.promptDlgButtonCancel))
    	.setOnClickListener(new View.OnClickListener() 
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				numberOfPlayersDialog.dismiss();
    			}
        	});
    	
    	
    	numberOfPlayersDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				setMuteButton();
				// A saved game made with the old player count is deleted once the count changes.
				if(numberOfPlayersCopy != numberOfPlayers)
					GameState.removeSavedGameState(mContext);
			}
		});
    	
		// Outside touches are ignored; one of the three buttons has to close it.
		numberOfPlayersDialog.setCanceledOnTouchOutside(false);
		numberOfPlayersDialog.setOwnerActivity(this);
    	numberOfPlayersDialog.show();
    }
    
    /**
     * Uses the same store-then-web fallback as startMarketPage, but with fixed links from string
     * resources.
     */
    public void showOtherAppDialog()
    {
        Intent gotoAppDetailIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.otherAppStore)));

        try
        {
            if(gotoAppDetailIntent.resolveActivity(getPackageManager()) == null)
            {
                gotoAppDetailIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.otherAppUri)));
                if(gotoAppDetailIntent.resolveActivity(getPackageManager()) == null)
                {
                    toastBottom(getString(R.string.otherIntentException), (byte) Toast.LENGTH_LONG);
                    return;
                }
            }

            startActivity(gotoAppDetailIntent);
        }
        catch (Exception e)
        {
            CatchException.logException(e);
            toastBottom(getString(R.string.otherIntentException), (byte) Toast.LENGTH_LONG);
        }
    }
    
    /**
     * A new dialog is built on each call, and its content depends on the review data: the rating
     * text, image and rate action appear only when the app is not yet rated and has run at least
     * RATE_TRIGGER times. Otherwise the rate button is relabelled to open other apps, so with
     * runCnt 3 and not rated it rates, and with runCnt 1 it shows other apps.
     */
    public void showQuitDialog()
    {
        Dialog exitDialog = new Dialog(mContext, R.style.myDialogTheme);
        exitDialog.setContentView(((Activity)mContext).getLayoutInflater().inflate(R.layout.quit_dlg, null));

        //hide the rating prompt if already rated or not run often enough yet
        Utilities.ReviewHolder reviewData = Utilities.getAppReviewData(mContext);
        // This test is the exact opposite of the one before the rate button, so the visible parts
        // and the button's action always match.
        if (reviewData.rated || reviewData.runCnt < RATE_TRIGGER) {
            exitDialog.findViewById(R.id.quit_dlg_text1).setVisibility(View.GONE);
            exitDialog.findViewById(R.id.quit_dlg_image).setVisibility(View.GONE);
            ((TextView)exitDialog.findViewById(R.id.quit_dlg_text2)).setPadding(20,20,20,20);
        }

        ((Button)exitDialog.findViewById(R.id.quitDlgButtonYes))
            .setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// The dialog is dismissed before the activity finishes.
                	exitDialog.dismiss();
                    MainActivity.this.finish();
                }
            });
        ((Button)exitDialog.findViewById(R.id.quitDlgButtonNo))
            .setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// cancel also runs the dismiss listener, so the mute button is refreshed here
                	// too.
                	exitDialog.cancel();
                }
            });

        Button rateButton = exitDialog.findViewById(R.id.quitDlgButtonRate);
        if (!reviewData.rated  && reviewData.runCnt >= RATE_TRIGGER) {
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rated flag is stored before the store opens, so later quit dialogs hide
                    // the rating prompt.
                    Utilities.storeRated(mContext);
                    MainActivity.startMarketPage(MainActivity.this, getPackageName());
                }
            });
            ((ImageView) exitDialog.findViewById(R.id.quit_dlg_image))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utilities.storeRated(mContext);
                            MainActivity.startMarketPage(MainActivity.this, getPackageName());
                        }
                    });
        } else {
            rateButton.setText(R.string.otherAppsTitle);
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOtherAppDialog();
                }
            });
        }
        ((ImageView)exitDialog.findViewById(R.id.icon)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOtherAppDialog();
                    }
                });

        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				setMuteButton();
			}
		});
        
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setOwnerActivity((Activity)mContext);

        try
        {
        	// The dialog is not shown on a finishing activity, and any error while showing it is
        	// logged instead of crashing the screen.
        	if(!((Activity)mContext).isFinishing())
        		exitDialog.show();
        }
        catch(Exception e)
        {
            CatchException.logException(e);
        }
    }

    /**
     * Only stops the player and keeps it, so the next playBkgSound restarts this one instead of
     * creating a new one.
     */
    public void stopBkgSound()
    {
        if (backgroundPlayer != null)
        {
            backgroundPlayer.stop();
        }
    }
}
