/*
 * Runs one level of the game on screen. onCreate reads the level number from the launching intent,
 * builds a Game sized to the display, loads the saved level records and inflates the dialogs. It
 * then starts two background threads: an animation loop that calculates and draws the game, and a
 * 300 ms ticker whose messages make the main-thread Handler check whether the level has ended and
 * refresh the game UI. The volatile flags paused, viewing and stopThread coordinate those threads
 * with the UI. A level moves from startLevel (initial dialog, paused) to resumeGame (running) to
 * finishGame, which saves results to shared preferences, sends rankings and shows the finish
 * dialog.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Hashtable;

public class FrameworkGame extends Activity
{
	/**
	 * Display size in pixels, set by getScreenProperties; every dialog, button and text size below
	 * is derived from these two values.
	 */
	public double screenWidth;
	public double screenHeight;
	/**
	 * Pixel sizes are divided by this before setTextSize, which takes scaled pixels, so
	 * min(30*density, ...) caps text at 30 units on any screen.
	 */
	public float density;
	
	Game game;
	
	FrameworkAds frameworkAds;
	FrameworkVariables frameworkVariables;

	ImageView popup;
	ImageView popupClose;
	FrameworkSurfaceView f;
	ViewGroup menuContainer;
	ViewGroup interfaceHolder;
	ViewGroup dialogsContainer;
	
	LinearLayout initialDialog;
	LinearLayout pauseDialog;
	LinearLayout finishDialog;
	LinearLayout rankingForm;
	LinearLayout rankingSection;
	
	AnimationThread animationThread;
	
	Handler mHandler;
	
	/**
	 * Set only in onDestroy; both background loops test it on each pass and end once it is true.
	 */
	public volatile boolean stopThread = false;
	/**
	 * Written on the UI thread and read by the animation thread and the touch listener; while
	 * true, touches are swallowed and calculateGame is skipped, but drawing continues.
	 */
	public volatile boolean paused = false;
	
	/**
	 * Shown as "# n" by showRankingResults when the handler receives a message whose obj is
	 * "showRanks".
	 */
	public int levelRank = 0;
	public int gameRank = 0;
	public int points = 0;
	public boolean beatedScore = false;
	
	private MediaPlayer clickSound;

	public int difficultyLevel = FrameworkVariables.DEFAULT_DIFFICULTY;
	public boolean musicEnabled = true;
	public boolean soundEnabled = true;
	public boolean finished = false;
	public boolean success = false;
	
	public int levelNumber = 0;
	/**
	 * Level number to saved record for the current difficulty; loadLevels replaces the whole map
	 * when preferences hold data.
	 */
	Hashtable<Integer, FrameworkLevel> levels = new Hashtable<Integer, FrameworkLevel>();
	
	/**
	 * False from onPause until onResume; the animation thread keeps looping but neither calculates
	 * nor draws while it is false.
	 */
	volatile boolean viewing = true;
	
	public ImageView musicButton, soundButton;
	Button proButton;
	ImageView rateImage, nextButton;
	
	/**
	 * Record which inflated dialog is currently inside dialogsContainer, so startLevel and
	 * resumeGame remove only the one that is attached.
	 */
	public boolean showingInitialDialog = false, showingPauseDialog = false, showingFinishDialog = false;
	/**
	 * Set before leaving for the level selector so onPause leaves the music playing.
	 */
	public boolean openingActivity = false;
	
	MediaPlayer finishSound;
	FrameworkMusic music;
	
	/**
	 * Postpones the popup by a year, then opens the store listing and removes both popup views.
	 * The 365L keeps the product in long arithmetic: 365*24*60*60*1000 is 31,536,000,000 ms, which
	 * an int cannot hold.
	 */
	private View.OnClickListener goTeddyListener = new View.OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
    		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
    		SharedPreferences.Editor e = settings.edit();
    		e.putLong("showTeddyBearMachine2On", System.currentTimeMillis()+365L*24*60*60*1000);
    		e.commit(); 
            playClickSound();
            String url = "market://details?id=ar.com.syvalix.teddybearmachine2";
    	    Intent i = new Intent(Intent.ACTION_VIEW);
    	    i.setData(Uri.parse(url));
    	    startActivity(i);
    	    interfaceHolder.removeView(popup);
    	    interfaceHolder.removeView(popupClose);
        }
    };

	/**
	 * Postpones the popup by one week, 7*24*60*60*1000 = 604,800,000 ms, which still fits an int,
	 * and removes both popup views.
	 */
	private View.OnClickListener closePopupListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
    		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
    		SharedPreferences.Editor e = settings.edit();
    		e.putLong("showTeddyBearMachine2On", System.currentTimeMillis()+7*24*60*60*1000);
    		e.commit(); 
	        playClickSound();
    	    interfaceHolder.removeView(popup);
    	    interfaceHolder.removeView(popupClose);
		} 
	};
	
	public View.OnClickListener pauseListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			playClickSound();
			pauseGame();
		}
	};
	
	/**
	 * Forwards touches to the game only while running; when paused it returns true so the touch is
	 * still consumed. Each move event sleeps 50 ms on the UI thread, so drags reach the game at
	 * most about 20 times a second.
	 */
	public View.OnTouchListener gameTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean b;
			if (!paused)
			{
				b = game.touchListener(v, event);
				try
				{
					if (event.getAction() == MotionEvent.ACTION_MOVE)
		    			Thread.sleep(50);
				} catch (InterruptedException e) {}
			}
			else
				b = true;
			return b;
		}
	};
	
	/**
	 * Order matters here: screen size and stored difficulty are read before the Game is built
	 * because its constructor takes them, and loadLevels runs afterwards because its key includes
	 * the difficulty. startLevel sets paused to true before the animation thread starts, so the
	 * first loop pass draws without calculating. mHandler is created before the ticker thread,
	 * which posts to it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.framework_game);
		levelNumber = getIntent().getIntExtra("level", 0);
		menuContainer = (ViewGroup)findViewById(R.id.container);
		interfaceHolder = (ViewGroup)findViewById(R.id.front);
		dialogsContainer = (ViewGroup)findViewById(R.id.dialogsContainer);
		music = new FrameworkMusic(getApplicationContext());
		getScreenProperties();
		getStoredPreferences();
		
		game = new Game(this, screenWidth, screenHeight, density, difficultyLevel);
		loadLevels();
		game.createGameUI(interfaceHolder);
		createInterface();
		createAnimationSurface();
		menuContainer.setOnTouchListener(gameTouchListener);
		
		
		createMessageHandler();
		startLevel();
		createAnimationThread();

		// Ticker: every 300 ms it posts an empty message, so executeThreadActions runs on the main
		// thread about three times a second until stopThread is set.
		new Thread()
		{
	    	public void run()
	    	{
				while (!stopThread)
				{
					try
					{
		        		sleep(300);
		        	}
		        	catch(Exception e) {}
					mHandler.sendMessage(mHandler.obtainMessage());
				}
			}
		}
		.start();
		
		try
		{
			// If creation fails, clickSound stays null and playClickSound skips it.
			clickSound = MediaPlayer.create(getApplicationContext(), R.raw.click);
		}
		catch (Exception e){}
		if (!FrameworkVariables.isProVersion)
			FrameworkAds.placeAd(this);		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	} 

	@Override 
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Pauses the game so the pause dialog is already up when the user returns. Music keeps playing
	 * when openingActivity is set. finishSound may still be null here, and that exception is
	 * swallowed.
	 */
	@Override
	public void onPause()
	{
		viewing = false;
		pauseGame();
		try
		{
			if (!openingActivity)
				music.pause();
			finishSound.stop();
		} catch (Exception e){}
		
		super.onPause();
	}
	
	/**
	 * Music resumes only when enabled; the game itself stays paused until the player taps resume.
	 */
	@Override
	public void onResume()
	{
		viewing = true;
		if (musicEnabled)
			music.resume();
		super.onResume();
	}

	/**
	 * Setting stopThread ends both loops on their next check; clearing animationThread only drops
	 * this reference and does not stop the thread.
	 */
	@Override
	public void onDestroy()
	{
		FrameworkAds.deleteAd(this);
		animationThread = null;
		stopThread = true;
		if (clickSound != null)
			clickSound.release();
		super.onDestroy();
	} 

	/**
	 * The key is "levels" plus the difficulty, so each difficulty keeps its own records. The ""
	 * default means nothing is stored, and the map then stays empty.
	 */
	@SuppressWarnings("unchecked")
	public void loadLevels()
	{
		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
		String levelsString = settings.getString("levels"+difficultyLevel, "");
		if (!levelsString.equals(""))
			levels = (Hashtable<Integer, FrameworkLevel>)FrameworkSerializer.deserialize(levelsString);
	}
	
	/**
	 * Writes the serialized map together with the time of the write, both keyed by difficulty, and
	 * commits synchronously.
	 */
	public void saveLevels()
	{
		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("levels"+difficultyLevel, FrameworkSerializer.serialize(levels));
    	editor.putLong("lastLevelsUpdateTime"+difficultyLevel, System.currentTimeMillis());
    	editor.commit();
	}
	
	/**
	 * Merges the finished attempt into the stored record: completed can only become true, never
	 * false; highestScore only rises (stored 5000, new score 4200, it stays 5000); medals take the
	 * new count when it is at least the stored one. A level with no record gets a new
	 * FrameworkLevel. The map is then saved.
	 */
	public void saveLevelResult()
	{
		if (levels.get(levelNumber) != null)
		{
			FrameworkLevel level = levels.get(levelNumber);
			if (success)
				level.completed = true;
			if (game.score > level.highestScore)
				level.highestScore = game.score;
			if (game.medals >= level.medals)
				level.medals = game.medals;
			levels.put(levelNumber, level);
		}
		else
		{
			FrameworkLevel level = new FrameworkLevel(levelNumber, difficultyLevel, game.score, game.medals, success);
			levels.put(levelNumber, level);
		}
		saveLevels();
	}
	
	/**
	 * Inflates the three dialogs once; later code adds and removes these same views from
	 * dialogsContainer rather than inflating them again. Sound and music icons are set here from
	 * the loaded preferences.
	 */
	public void createInterface()
	{
		initialDialog = (LinearLayout)getLayoutInflater().inflate(R.layout.framework_initial_dialog, null);
		pauseDialog = (LinearLayout)getLayoutInflater().inflate(R.layout.framework_pause_dialog, null);
		soundButton = (ImageView)pauseDialog.findViewById(R.id.soundButton);
		musicButton = (ImageView)pauseDialog.findViewById(R.id.musicButton);
		updateSoundButton();
		updateMusicButton();
		finishDialog = (LinearLayout)getLayoutInflater().inflate(R.layout.framework_finish_dialog, null);
		proButton = (Button)finishDialog.findViewById(R.id.proButton);
		nextButton = (ImageView)finishDialog.findViewById(R.id.nextButton);
		rateImage = (ImageView)finishDialog.findViewById(R.id.finishDialogRateButton);
		rankingSection = (LinearLayout)finishDialog.findViewById(R.id.rankingSection);
		rankingForm = (LinearLayout)finishDialog.findViewById(R.id.rankingForm);
		
		resizeView(initialDialog, (int)(screenWidth*0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
		resizeView(pauseDialog, (int)(screenWidth*0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// In portrait the finish dialog is 104% of the screen width; in landscape it is 80%, with
		// extra bottom padding.
		if (screenWidth < screenHeight)
			resizeView(finishDialog, (int)(screenWidth*1.04), ViewGroup.LayoutParams.WRAP_CONTENT);
		else
		{
			resizeView(finishDialog, (int)(screenWidth*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
			finishDialog.setPadding((int)(12*density), (int)(12*density), (int)(12*density), (int)(53*density));
		}
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)screenWidth, (int)screenHeight);
		interfaceHolder.setLayoutParams(lp);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((int)screenWidth, (int)screenHeight);
		dialogsContainer.setLayoutParams(lp2);
		// Keeps dialogs drawn above the game UI and the pause button.
		dialogsContainer.bringToFront();
		
		ImageView i = createImageButton(R.drawable.framework_pause);
		i.setOnClickListener(pauseListener);
		// The pause button side is the smaller of 42 dp and a ninth of either screen side.
		// Example: 480x800 at density 1.5 gives min(63, 53.3, 88.9) = 53 px, placed 3 px (480/150)
		// from the top-left corner.
		placeView(i, (int)(screenWidth/150), (int)(screenWidth/150), (int)Math.min(42*density, Math.min(screenWidth/9, screenHeight/9)), (int)Math.min(42*density, Math.min(screenWidth/9, screenHeight/9)));
		interfaceHolder.addView(i);
	}

	/**
	 * Button images share one background drawable; the caller sets layout and click listener.
	 */
	public ImageView createImageButton(int id)
	{
		ImageView b = new ImageView(getApplicationContext());
		b.setImageResource(id);
		b.setBackgroundResource(R.drawable.framework_buttonstates);
		return b;
	}
	
	public void resizeView(View v, int width, int height)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		v.setLayoutParams(lp);
	}
	
	public void placeView(View v, int left, int top, int width, int height)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.setMargins(left, top, 0, 0);
		v.setLayoutParams(lp);
	}
	
	/**
	 * Resets the per-attempt state and leaves the game paused behind the initial dialog. Whichever
	 * of the finish or pause dialog is attached is removed first so dialogs do not stack. Any
	 * exception, including one from game.initializeGame, is swallowed, which leaves the level
	 * unstarted.
	 */
	public void startLevel()
	{
		try
		{
			game.initializeGame(levelNumber);
			
			points = 0;
			success = false;
			finished = false;
			paused = true;
			beatedScore = false;
			if (showingFinishDialog)
				hideFinishDialog();
			else if (showingPauseDialog)
				hidePauseDialog();
			showInitialDialog();
		}		
		catch (Exception e)
		{
		}
	}
	
	public void restartLevel(View v)
	{
		playClickSound();
		restartLevel();
	}
	
	/**
	 * Restarting is the same as starting the current levelNumber again.
	 */
	public void restartLevel()
	{
		startLevel();
	}
	
	public void pauseGame(View v)
	{
		playClickSound();
		pauseGame();
	}
	
	/**
	 * Does nothing when already paused, so onPause during the initial or finish dialog adds no
	 * pause dialog. The ad is shown only in the free version.
	 */
	public void pauseGame()
	{
		if (!paused)
		{
			paused = true;
			showPauseDialog();
			if (!FrameworkVariables.isProVersion)
				FrameworkAds.showAd(this);
		}
	}

	public void resumeGame(View v)
	{
		resumeGame();
	}
	
	/**
	 * Ignored once the level is finished, so the finish dialog cannot be dismissed this way.
	 * lastCalculationTime is set before paused is cleared, so the animation thread never sees the
	 * game running with the old time.
	 */
	public void resumeGame()
	{
		if (paused && !finished)
		{
			try
			{
				playClickSound();
				// lastCalculationTime is set to the moment of resuming, so it never holds a time
				// from before the pause.
				game.lastCalculationTime = System.currentTimeMillis();
				paused = false;
				if (showingInitialDialog)
					hideInitialDialog();
				if (showingPauseDialog)
					hidePauseDialog();
				if (!FrameworkVariables.isProVersion)
					FrameworkAds.hideAd(this);
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Reached from executeThreadActions when the game reports the end while running. Setting
	 * paused and clearing game.finished stops later ticks from calling this again. saveLevelResult
	 * runs before sendRanking and showFinishDialog because both read levels.get(levelNumber),
	 * which it has just created or updated.
	 */
	public void finishGame()
	{
		if (showingPauseDialog)
			hidePauseDialog();
		paused = true;
		game.finished = false;
		finished = true;
		success = game.success;
		if (success)
			playWinSound();
		else
			playLoseSound();
		if (!FrameworkVariables.isProVersion)
			FrameworkAds.showAd(this);

		showGoTeddyPopup();

		saveLevelResult();

		sendRanking(null);
		
		showFinishDialog();
	}
	
	/**
	 * With no stored time, the default lies 10 ms in the past, so the first finished level shows
	 * the popup. Each time it is shown, the next showing is pushed one hour ahead, unless a
	 * listener later pushes it further.
	 */
	public void showGoTeddyPopup()
	{
		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
		long showGoTeddyOn = settings.getLong("showTeddyBearMachine2On", System.currentTimeMillis()-10);
		if (showGoTeddyOn < System.currentTimeMillis())
		{
			SharedPreferences.Editor e = settings.edit();
			e.putLong("showTeddyBearMachine2On", System.currentTimeMillis()+60*60*1000);
			e.commit(); 
			
			popup = new ImageView(this);
			popup.setImageResource(R.drawable.teddybearmachine2);
			popup.setBackgroundColor(0x99000000);
			
			// The image area keeps a 9:16 portrait shape. Example, 480x800: width 432 gives height
			// 768, which exceeds 720, so width becomes 432*720/768 = 405 and height 720. The
			// padding then centers it: 37 px at the sides and 40 px at the top and bottom.
			float adWidth = (float)screenWidth*0.9f;
			float adHeight = 16f*adWidth/9f;
			if (adHeight > screenHeight*0.9f)
			{
				adWidth *= (screenHeight*0.9f)/adHeight;
				adHeight = (float) (screenHeight*0.9f);
			}
			placeView(popup, 0, 0, (int)screenWidth, (int)screenHeight);
			popup.setPadding((int)((screenWidth-adWidth)/2), (int)((screenHeight-adHeight)/2),
					(int)((screenWidth-adWidth)/2), (int)((screenHeight-adHeight)/2));
			interfaceHolder.addView(popup);
			popup.setOnClickListener(goTeddyListener);
			
			popupClose = new ImageView(this);
			popupClose.setImageResource(R.drawable.close);
			// Example, 480x800 with a 405x720 image: closeSize 48, left (480+405-48)/2 = 418, top
			// (800-720-48)/2 = 16.
			int closeSize = (int)(screenWidth*0.1f);
			// Close button centered on the top-right corner of the ad
			placeView(popupClose, (int)((screenWidth+adWidth-closeSize)/2), (int)((screenHeight-adHeight-closeSize)/2),
					closeSize, closeSize);
			interfaceHolder.addView(popupClose);
			popupClose.setOnClickListener(closePopupListener);
		}
	}
	
	public void nextLevel(View v)
	{
		playClickSound();
		nextLevel();
	}
	
	/**
	 * Moves on only when FrameworkLevel.isEnabled allows the next level; otherwise nothing
	 * changes.
	 */
	public void nextLevel()
	{
		if (FrameworkLevel.isEnabled(levelNumber+1, levels))
		{
			levelNumber++;
			startLevel();
		}
	}
	
	/**
	 * Level 0 shows the "get ready" text instead of a level number. Text uses the shorter screen
	 * side. Example: portrait width 480 at density 1.5 gives min(45, 33) = 33 px, which is 22
	 * after dividing by density. The game then adds its own content for the level.
	 */
	public void showInitialDialog()
	{
		game.setShowingDialog(true);
		showingInitialDialog = true;
		TextView levelText = (TextView)initialDialog.findViewById(R.id.levelText);
		Button initialDialogButton = (Button)initialDialog.findViewById(R.id.initialDialogButton);

		if (levelNumber == 0)
			levelText.setText(R.string.getReady);
		else
			levelText.setText(getApplicationContext().getResources().getString(R.string.level)+" "+levelNumber+"");
		if (screenHeight > screenWidth)
		{
			levelText.setTextSize((float)Math.min(30*density, (screenWidth*22/320))/(density));
			initialDialogButton.setTextSize((float)Math.min(28*density, (screenWidth*19/320))/(density));
		}
		else
		{
			levelText.setTextSize((float)Math.min(25*density, (screenHeight*22/320))/(density));
			initialDialogButton.setTextSize((float)Math.min(23*density, (screenHeight*19/320))/(density));
		}

		LinearLayout initialDialogContent = (LinearLayout)initialDialog.findViewById(R.id.initialDialogContent);
		game.addInitialDialogContent(levelNumber, initialDialogContent);
		dialogsContainer.addView(initialDialog);
	}
	
	public void hideInitialDialog()
	{
		game.setShowingDialog(false);
		showingInitialDialog = false;
		dialogsContainer.removeView(initialDialog);
	}
	
	/**
	 * All five small buttons share one LayoutParams. Their side is min(54 dp, 13% of width) in
	 * portrait or min(48 dp, 12% of height) in landscape, with 7% of that as side margins.
	 */
	public void showPauseDialog()
	{
		game.setShowingDialog(true);
		showingPauseDialog = true;
		TextView pausedText = (TextView)pauseDialog.findViewById(R.id.pausedText);
		Button resumeButton = (Button)pauseDialog.findViewById(R.id.resumeButton);
		ImageView restartImage = (ImageView)pauseDialog.findViewById(R.id.restartButton);
		ImageView levelsImage = (ImageView)pauseDialog.findViewById(R.id.levelsButton);
		ImageView rankingImage = (ImageView)pauseDialog.findViewById(R.id.pauseDialogRankingButton);

		ImageView soundImage = (ImageView)pauseDialog.findViewById(R.id.soundButton);
		ImageView musicImage = (ImageView)pauseDialog.findViewById(R.id.musicButton);
		
		pausedText.setText(getApplicationContext().getResources().getString(R.string.level)+" "+levelNumber+" - "+getApplicationContext().getResources().getString(R.string.paused));
		int smallButtonSize;
		if (screenHeight > screenWidth)
		{
			pausedText.setTextSize((float)Math.min(30*density, (19*screenWidth/320))/(density));
			resumeButton.setTextSize((float)Math.min(25*density, (17*screenWidth/320))/(density));
			smallButtonSize = (int)Math.min(54*density, (screenWidth*0.13f));
		} 
		else
		{
			pausedText.setTextSize((float)Math.min(28*density, (19*screenHeight/320))/(density));
			resumeButton.setTextSize((float)Math.min(25*density, (17*screenHeight/320))/(density));
			smallButtonSize = (int)Math.min(48*density, (screenHeight*0.12f));
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(smallButtonSize, smallButtonSize);
		lp.setMargins((int)(smallButtonSize*0.07f), 0, (int)(smallButtonSize*0.07f), 0);
		restartImage.setLayoutParams(lp);
		levelsImage.setLayoutParams(lp);
		rankingImage.setLayoutParams(lp);
		soundImage.setLayoutParams(lp);
		musicImage.setLayoutParams(lp);
		
		dialogsContainer.addView(pauseDialog);
	}
	
	public void hidePauseDialog()
	{
		game.setShowingDialog(false);
		showingPauseDialog = false;
		dialogsContainer.removeView(pauseDialog);
	}
	
	/**
	 * First detaches the optional children (pro button, next button, ranking form), so every
	 * showing starts from the same base and adds back only what applies. The ranking form appears
	 * only while the stored user name still equals the default.
	 */
	public void showFinishDialog()
	{
		game.setShowingDialog(true);
		
		ViewGroup container = (ViewGroup)finishDialog.findViewById(R.id.finalLayoutButtonsContainer);
		container.removeView(proButton);
		container.removeView(nextButton);
		rankingSection.removeView(rankingForm);

		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
		String userName = settings.getString("userName", FrameworkVariables.defaultUserName);
		boolean showingRankingForm = false;
		if (userName.equals(FrameworkVariables.defaultUserName))
		{
			rankingSection.addView(rankingForm);
			showingRankingForm = true;
		}

		String completedText;
		
		if (success)
		{
			// After a win with the next level enabled, the next button and rate image are added.
			// addView on a view that already has a parent throws IllegalStateException, so these
			// calls are wrapped and the existing child stays where it is.
			if (FrameworkLevel.isEnabled(levelNumber+1, levels))
			{
				try
				{
					container.addView(nextButton);
				} catch(Exception e){}
				try
				{
					container.addView(rateImage, 2);
				} catch(Exception e){}
			}
			else if (FrameworkLevel.isPro(levelNumber+1) && !FrameworkVariables.isProVersion)
			{
				try
				{
					container.removeView(rateImage);
				} catch(Exception e){}
				try
				{
					container.addView(proButton);
				} catch(Exception e){}
			}
			completedText = getApplicationContext().getResources().getString(R.string.completed);
		}
		else
		{
			completedText = getApplicationContext().getResources().getString(R.string.failed);
			try
			{
				container.removeView(rateImage);
			} catch(Exception e){}
		}
		
		TextView levelText = (TextView)finishDialog.findViewById(R.id.levelText);
		TextView finishedMessage = (TextView)finishDialog.findViewById(R.id.finishedMessage);
		ImageView restartImage = (ImageView)finishDialog.findViewById(R.id.finishDialogRestartButton);
		ImageView levelsImage = (ImageView)finishDialog.findViewById(R.id.finishDialogLevelsButton);
		ImageView rankingImage = (ImageView)finishDialog.findViewById(R.id.finishDialogRankingButton);
		ImageView nextImage = (ImageView)finishDialog.findViewById(R.id.nextButton);
		TextView score = (TextView)finishDialog.findViewById(R.id.score);
		TextView highScore = (TextView)finishDialog.findViewById(R.id.highScore);
		TextView scoreLabel = (TextView)finishDialog.findViewById(R.id.scoreLabel);
		TextView highScoreLabel = (TextView)finishDialog.findViewById(R.id.highScoreLabel);
		TextView levelRankLabel = (TextView)finishDialog.findViewById(R.id.levelRankLabel);
		TextView gameRankLabel = (TextView)finishDialog.findViewById(R.id.gameRankLabel);
		TextView levelRank = (TextView)finishDialog.findViewById(R.id.levelRank);
		TextView gameRank = (TextView)finishDialog.findViewById(R.id.gameRank);
		LinearLayout scoreMedals = (LinearLayout)finishDialog.findViewById(R.id.scoreMedals);

		EditText nameField = (EditText)rankingForm.findViewById(R.id.nameField);
		Button sendRankingButton = (Button)rankingForm.findViewById(R.id.sendRankingButton);		
		
		if (levelNumber == 0)
			levelText.setText(completedText);
		else
			levelText.setText(getApplicationContext().getResources().getString(R.string.level)+" "+levelNumber+" "+completedText);
		finishedMessage.setText(game.finishedMessage);
		if (success)
			finishedMessage.setTextColor(Color.GREEN);
		else
			finishedMessage.setTextColor(Color.RED);
		score.setText(game.score+"");
		// Safe to read here only because saveLevelResult has already ensured a record exists for
		// this level.
		highScore.setText(levels.get(levelNumber).highestScore+"");
		levelRank.setText("-");
		gameRank.setText("-");
		
		float baseSize;
		int smallButtonSize;
		// baseSize is the shorter screen side divided by 320, so 480 px wide in portrait gives
		// 1.5.
		if (screenHeight > screenWidth)
		{
			baseSize = (float)(screenWidth/320);
			smallButtonSize = (int)Math.min(55*density, (screenWidth*0.12f));
		} 
		else
		{
			baseSize = (float)(screenHeight/320);
			smallButtonSize = (int)Math.min(55*density, (screenHeight*0.11f));
		}
		
		scoreLabel.setTextSize(Math.min(15*density, 12*baseSize)/(density));
		score.setTextSize(Math.min(38*density, 26*baseSize)/(density));
		// Without the ranking form there is more room, so the remaining text is scaled by 1.15 and
		// buttons by 1.2. The compound assignment truncates back to int: 48 becomes 57.
		if (!showingRankingForm)
		{
			baseSize *= 1.15f;
			smallButtonSize *= 1.2f;
		}
		levelText.setTextSize(Math.min(29*density, 18*baseSize)/(density));
		if (showingRankingForm)
			finishedMessage.setPadding(0, 0, 0, 0);
		else
			finishedMessage.setPadding(0, (int)(8*density), 0, (int)(5*density));
		finishedMessage.setTextSize(Math.min(32*density, 20*baseSize)/(density));
		// The medal row is 3.3 times as wide as it is tall, enough for three medals side by side.
		LinearLayout.LayoutParams medalsLP = new LinearLayout.LayoutParams((int)(Math.min(32*density, 23*baseSize)*3.3), (int)(Math.min(32*density, 23*baseSize)));
		scoreMedals.setLayoutParams(medalsLP);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(Math.min(50*density, 35*baseSize)));
		lp.setMargins((int)(screenWidth/20), (int)(screenHeight*0.01), (int)(screenWidth/20), (int)(screenHeight*0.003));
		rankingForm.setLayoutParams(lp);
		nameField.setTextSize(Math.min(26*density, 17*baseSize)/(density));
		sendRankingButton.setTextSize(Math.min(26*density, 17*baseSize)/(density));
		highScoreLabel.setTextSize(Math.min(18*density, 10*baseSize)/(density));
		levelRankLabel.setTextSize(Math.min(18*density, 10*baseSize)/(density));
		gameRankLabel.setTextSize(Math.min(18*density, 10*baseSize)/(density));
		highScore.setTextSize(Math.min(26*density, 17*baseSize)/(density));
		levelRank.setTextSize(Math.min(26*density, 17*baseSize)/(density));
		gameRank.setTextSize(Math.min(26*density, 17*baseSize)/(density));
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(smallButtonSize, smallButtonSize);
		lpButton.setMargins((int)(smallButtonSize*0.07f), 0, (int)(smallButtonSize*0.07f), 0);
		restartImage.setLayoutParams(lpButton);
		levelsImage.setLayoutParams(lpButton);
		rankingImage.setLayoutParams(lpButton);
		rateImage.setLayoutParams(lpButton);
		if (nextImage != null)
			nextImage.setLayoutParams(lpButton);
		if (proButton != null)
		{
			proButton.setTextSize(Math.min(22*density, 14*baseSize)/(density));
			LinearLayout.LayoutParams lpPro = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, smallButtonSize);
			lpPro.setMargins((int)(smallButtonSize*0.08f), 0, (int)(smallButtonSize*0.03f), 0);
			proButton.setGravity(Gravity.CENTER);
			proButton.setLayoutParams(lpPro);
		}
		showLevelMedals();
		showingFinishDialog = true;
		dialogsContainer.addView(finishDialog);
	}
	
	/**
	 * Medals fill in cumulatively from bronze: with game.medals at 2, bronze and silver are shown
	 * and gold shows the empty image.
	 */
	public void showLevelMedals()
	{
		ImageView scoreBronzeMedal = (ImageView)finishDialog.findViewById(R.id.scoreBronzeMedal);
		ImageView scoreSilverMedal = (ImageView)finishDialog.findViewById(R.id.scoreSilverMedal);
		ImageView scoreGoldMedal = (ImageView)finishDialog.findViewById(R.id.scoreGoldMedal);		
		if (game.medals == 3)
			scoreGoldMedal.setImageResource(R.drawable.framework_gold_medal);
		else
			scoreGoldMedal.setImageResource(R.drawable.framework_no_medal);
		if (game.medals >= 2)
			scoreSilverMedal.setImageResource(R.drawable.framework_silver_medal);
		else
			scoreSilverMedal.setImageResource(R.drawable.framework_no_medal);
		if (game.medals >= 1)
			scoreBronzeMedal.setImageResource(R.drawable.framework_bronze_medal);
		else
			scoreBronzeMedal.setImageResource(R.drawable.framework_no_medal);
	}
	
	public void hideFinishDialog()
	{
		game.setShowingDialog(false);
		showingFinishDialog = false;
		dialogsContainer.removeView(finishDialog);
	}
	
	/**
	 * Any value other than the first three constants maps to the very-hard label.
	 */
	public String getDifficultyString()
	{
		if (difficultyLevel == FrameworkVariables.EASY)
			return getResources().getString(R.string.easy);
		else if (difficultyLevel == FrameworkVariables.NORMAL)
			return getResources().getString(R.string.normal);
		else if (difficultyLevel == FrameworkVariables.HARD)
			return getResources().getString(R.string.hard);
		else
			return getResources().getString(R.string.veryHard);
	}
	
	/**
	 * Uses the deprecated Display.getWidth and getHeight, which report pixels for the current
	 * orientation.
	 */
	@SuppressWarnings("deprecation")
	public void getScreenProperties()
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}
	
	/**
	 * Difficulty is read only when the app has difficulties; otherwise the field keeps its
	 * default. Sound and music default to on.
	 */
	public void getStoredPreferences()
	{
		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
		if (FrameworkVariables.hasDifficulties)
			difficultyLevel = settings.getInt("difficultyLevel", FrameworkVariables.NORMAL);
		musicEnabled = settings.getBoolean("musicEnabled", true);
		soundEnabled = settings.getBoolean("soundEnabled", true);
	}
	
	public void getProVersion(View v)
	{
		playClickSound();
		String url = FrameworkVariables.PRO_URL;
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    startActivity(i);
	}
	
	public void rateApp(View v)
	{
    	playClickSound();
    	startActivity(new Intent(getApplicationContext(), FrameworkLikeThisGame.class));
	}
	
	/**
	 * Submits the level's stored highest score and the total of all levels' points. mHandler goes
	 * along with them, and its handleMessage shows the ranks when a message carries "showRanks".
	 */
	public void sendRanking(String name)
	{
		FrameworkRanking f_ranking = new FrameworkRanking();
		FrameworkLevel level = levels.get(levelNumber);
		int totalPoints = FrameworkLevel.totalPoints(levels);
		f_ranking.sendRanking(this, mHandler, difficultyLevel, levelNumber, level.highestScore, totalPoints);
	}
	
	/**
	 * An empty name is ignored. Hiding the keyboard has its own try block, so a missing focused
	 * view does not stop the form from being removed and the name from being sent.
	 */
	public void sendRankingName(View v)
	{
	    try
	    {
	    	playClickSound();
	    	EditText nameField = (EditText) findViewById(R.id.nameField);
	    	String name = nameField.getText().toString();
	    	if (!name.equals(""))
	    	{
	    		try
	    		{
	    			nameField.setEnabled(false);
	    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
	    		}
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    		rankingSection.removeView(rankingForm);
	    		FrameworkRanking f_ranking = new FrameworkRanking();
		    	f_ranking.sendRankingName(this, name);
	    	}
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }

	}
	
	public void showRankingResults()
	{
		TextView levelRankView = (TextView)finishDialog.findViewById(R.id.levelRank);
		TextView gameRankView = (TextView)finishDialog.findViewById(R.id.gameRank);
		levelRankView.setText("# "+String.valueOf(levelRank)+" ");
		gameRankView.setText("# "+String.valueOf(gameRank)+" ");
	}
	
	/**
	 * Runs on a new thread and releases any previous finish sound before creating the new one at
	 * 15% volume. It is skipped when sound is off or WIN_SOUND is 0.
	 */
	public void playWinSound()
	{
		if (soundEnabled && FrameworkVariables.WIN_SOUND != 0)
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						if (finishSound != null)
							finishSound.release();
						finishSound = MediaPlayer.create(getApplicationContext(), FrameworkVariables.WIN_SOUND);
						finishSound.setVolume(0.15f, 0.15f);
						if (finishSound != null)
							finishSound.start();
					}
					catch (Exception e){}
				}
			}
			.start();
		}
	}

	/**
	 * Same as playWinSound, using the lose resource.
	 */
	public void playLoseSound()
	{
		if (soundEnabled && FrameworkVariables.LOSE_SOUND != 0)
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						if (finishSound != null)
							finishSound.release();
						finishSound = MediaPlayer.create(getApplicationContext(), FrameworkVariables.LOSE_SOUND);
						finishSound.setVolume(0.15f, 0.15f);
						if (finishSound != null)
							finishSound.start();
					}
					catch (Exception e){}
				}
			}
			.start();
		}
	}

	/**
	 * The flag is flipped before the click plays, so the click is heard when enabling sound and
	 * not when disabling it. The new setting is saved at once.
	 */
	public void switchSound(View v)
	{
		soundEnabled = !soundEnabled;
		playClickSound();
    	SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("soundEnabled", soundEnabled);
    	editor.commit();
    	updateSoundButton();
	}

	/**
	 * Enabling calls music.start, disabling calls music.pause; the saved flag also decides whether
	 * onResume restarts music later.
	 */
	public void switchMusic(View v)
	{
		try
		{
			playClickSound();
			musicEnabled = !musicEnabled;
	    	SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putBoolean("musicEnabled", musicEnabled);
	    	editor.commit();
			if (musicEnabled)
				music.start();			
			else
				music.pause();
			updateMusicButton();
		}
		catch (Exception e){}
	}
	
	public void updateSoundButton()
	{
		if (soundEnabled)
			soundButton.setImageResource(R.drawable.framework_sound);
		else
			soundButton.setImageResource(R.drawable.framework_sound_off);
	}
	
	public void updateMusicButton()
	{
		if (musicEnabled)
			musicButton.setImageResource(R.drawable.framework_music);
		else
			musicButton.setImageResource(R.drawable.framework_music_off);
	}

	/**
	 * Silent when sound is off or the player could not be created; any playback error is
	 * swallowed.
	 */
	private void playClickSound()
	{
		try
		{
			if (clickSound != null && soundEnabled)
				clickSound.start();
		} catch(Exception e){}
	}

	/**
	 * Clearing game makes executeThreadActions skip its game calls for any ticks that arrive
	 * before the activity is gone.
	 */
	public void goToLevelSelector(View v)
	{
		playClickSound();
		openingActivity = true;
		game = null;
		finish();
	}

	public void openLevelRanking(View v)
	{
		playClickSound();
		Intent i = new Intent(getApplicationContext(), FrameworkRanking.class);
    	i.putExtra("levelNumber", levelNumber);
    	i.putExtra("difficultyLevel", difficultyLevel);
    	i.putExtra("findMe", true);
		startActivity(i);
	}

	public void openGameRanking(View v)
	{
		playClickSound();
		Intent i = new Intent(getApplicationContext(), FrameworkRanking.class);
    	i.putExtra("findMe", true);
		startActivity(i);
	}
	
	/**
	 * Back and menu toggle the pause state; once the level has finished they leave for the level
	 * selector. Both keys are consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (paused && !finished)
				resumeGame();
			else if (finished)
				goToLevelSelector(null);
			else
				pauseGame();
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	public void createMessageHandler()
	{
		// Created on the UI thread in onCreate, so handleMessage runs there and may touch views
		// that the background threads cannot.
		mHandler = new Handler()
		{  
			public void handleMessage(Message msg)
			{   
				executeThreadActions();
				if (msg.obj != null && msg.obj.equals("showRanks"))
					showRankingResults();
			} 
		}; 
	}
	
	public void createAnimationSurface()
	{
		f = new FrameworkSurfaceView(getApplicationContext());
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)screenWidth, (int)screenHeight);
	    lp.setMargins(0, 0, 0, 0);
	    // Index 0 puts the drawing surface behind everything else in menuContainer.
	    menuContainer.addView(f, 0, lp);
	}

	public void createAnimationThread()
	{
		animationThread = new AnimationThread();
		animationThread.start();
	}
	
	/**
	 * End of level is detected only while running, so a finish is never acted on behind a dialog.
	 * The game UI update runs on every tick.
	 */
	public void executeThreadActions()
	{
		if (!paused)
		{
			if (game != null && game.finished)
				finishGame();
		}
		if (game != null)
			game.updateGameUI(interfaceHolder, "update");
	}
	
	
	
	/**
	 * Loops with no delay of its own until stopThread is set. Exceptions are printed and the loop
	 * keeps going. On exit it clears game.
	 */
	class AnimationThread extends Thread
	{
		public void run()
		{
			while (!stopThread)
			{
				try
				{
					if (viewing)
					{
						if (!paused)
							game.calculateGame();

						game.drawGame(f);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			game = null;
		}
	}

}
