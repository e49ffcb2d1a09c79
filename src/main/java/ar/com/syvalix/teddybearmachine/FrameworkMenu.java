/*
 * Runs the game's main menu. It first shows a loading layer, then a background thread and a
 * UI-thread Handler pass two string messages: "loadMenu" builds the Game, the animation surface,
 * the click sound and the ad, and "hideLoadingLayer" swaps the loading views for the title and
 * buttons. The second message is sent only after the menu animation has been drawn at least once.
 * Shared flags coordinate the thread, the lifecycle callbacks and the handler. Difficulty, sound
 * and music choices are read from and written to shared preferences and decide the button icons.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class FrameworkMenu extends Activity {
	
	/**
	 * Set to this in onCreate so the Handler and other inner code can pass the Activity to Game,
	 * createTitle and FrameworkAds.
	 */
	Activity activity;
	
	public LinearLayout difficultyButton;
    public TextView difficultyButtonText;
    public ImageView soundButton;
    public ImageView musicButton;
    /**
     * Replaced from preferences only when difficulties are enabled; difficultyListener cycles it
     * and the "loadMenu" handler passes it to the new Game.
     */
    public int difficultyLevel = FrameworkVariables.DEFAULT_DIFFICULTY;
    public boolean musicEnabled = true;
    public boolean soundEnabled = true;

    /**
     * Created on the UI thread while handling "loadMenu", then drawn on by AnimationThread.
     */
    FrameworkSurfaceView animationSurface;
	
	/**
	 * Pixel size of the default display from getScreenProperties; density is the display scale
	 * factor, used for sizes such as 80*density.
	 */
	public double screenWidth;
	public double screenHeight;
	public float density;
	
	ViewGroup menuContainer;
	ViewGroup interfaceHolder;
	
	/**
	 * Vertical space the title takes, as returned by createTitle; createInterface uses it as the
	 * lowest allowed top for the Play button.
	 */
	private float titleHeight;
	
	AnimationThread animationThread;
    /**
     * True between onResume and onPause; the animation thread advances the game only while this is
     * set and sleeps 40 ms per pass otherwise.
     */
    public volatile boolean viewing = false;
    /**
     * Set in onDestroy; the animation loop checks it on each pass and exits.
     */
    volatile boolean stopThread = false;
    /**
     * Set by listeners that start another screen so onPause leaves the music playing; onResume
     * clears it.
     */
    public boolean openingActivity = false;
    /**
     * Set after the first pass with a game calls initializeMenuAnimation; later passes calculate
     * and draw instead.
     */
    boolean gameInitialized = false;
    /**
     * Set after the first draw; the thread needs it and hideLoadingLayer before it posts
     * "hideLoadingLayer".
     */
    boolean gameDrawn = false;
	/**
	 * Raised at the end of onCreate; the thread posts "loadMenu" once and clears it.
	 */
	boolean loadMenu = false;
	boolean hideLoadingLayer = false;
	
	Game game;

    /**
     * Built in onCreate on the UI thread, so the messages the animation thread sends are handled
     * on the UI thread.
     */
    Handler mHandler;
    
    FrameworkMusic music;
    
    MediaPlayer clickSound;
    
    FrameworkVariables frameworkVariables;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.framework_menu);
        
        // Screen size and density must be known before any layout is computed, and preferences
        // before the difficulty is shown or passed to Game.
        getScreenProperties();
        getStoredPreferences();

        menuContainer = (ViewGroup) findViewById(R.id.container);
        interfaceHolder = (ViewGroup) findViewById(R.id.front);

		// The handler must exist before the thread starts, because the thread sends every message
		// through mHandler.
		createMessageHandler();
        createAnimationThread();
		music = new FrameworkMusic(getApplicationContext());
		// Needs interfaceHolder and the screen values above; its views stay until the
		// "hideLoadingLayer" message clears interfaceHolder.
		createLoadingLayer();

		// The thread is already polling this flag; the "loadMenu" message it posts is handled on
		// the UI thread after onCreate returns.
		loadMenu = true;
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}

    @Override
    public void onResume() {
    	// Cleared on return so a later pause that does not come from a menu button pauses the
    	// music.
    	openingActivity = false;
    	viewing = true;
    	if (musicEnabled)
    		music.resume();
    	// game is null until "loadMenu" has been handled; afterwards its lastCalculationTime is
    	// set to now on every resume.
    	if (game != null)
    		game.lastCalculationTime = System.currentTimeMillis();
        super.onResume();
    }

    @Override
    public void onPause() {
        viewing = false;
     	// Music is paused unless the pause comes from this menu starting another screen.
     	if (!openingActivity)
            music.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
    	FrameworkAds.deleteAd(this);
    	// The loop exits at its next check and then clears game; the thread is not joined, and
    	// only the reference to it is dropped.
    	stopThread = true;
    	animationThread = null;
    	music.destroy();
    	if (clickSound != null)
    		clickSound.release();
        super.onDestroy();
    }

    /**
     * Reserves a box 90% of the screen wide with 5% side margins, 3% from the top, at least
     * 80*density high or 16% of the height. It returns top*2+height, so the space below the title
     * equals the space above it. For 1080x1920 at density 3: width 972, height max(240, 307.2) =
     * 307, top 57, so it returns 421. The height is returned even when neither branch adds a view.
     */
    public static float createTitle(Activity activity, ViewGroup holder, double screenWidth, double screenHeight, float density) {
    	int width = (int) (screenWidth * 0.9);
    	int height = (int) Math.max(80*density, screenHeight * 0.16);
    	int left = (int) (screenWidth * 0.05);
    	int top = (int) (screenHeight * 0.03);
    	
    	if (FrameworkVariables.hasTitleImage){
        	ImageView titleView = new ImageView(activity.getApplicationContext());
        	
        	FrameworkApplication frameworkApplication = (FrameworkApplication) activity.getApplication();
            Bitmap titleBitmap;
            // The decoded title bitmap is cached in the application globals under "title", so it
            // is decoded once and shared with createLoadingLayer.
            if(frameworkApplication.globals.containsKey("title")){
                titleBitmap = (Bitmap) frameworkApplication.globals.get("title");
            }else{
                titleBitmap = BitmapFactory.decodeResource(activity.getResources(), FrameworkVariables.titleImage);
                frameworkApplication.globals.put("title", titleBitmap);
            }
        	
        	titleView.setImageBitmap(titleBitmap);
        	holder.addView(titleView);
       		titleView.setScaleType(ScaleType.CENTER_INSIDE);
       		
        	placeView(titleView, left, top, width, height);
    	}else if (FrameworkVariables.showTextTitle){
			// setTextSize(float) takes scaled pixels, hence the division by density. At a height
			// of 1920 and density 3: max(5, 19.2)/3 = 6.4 times titleTextSize.
			float textSize = (float) (FrameworkVariables.titleTextSize * Math.max(5, screenHeight * 0.01)/density);
			
			TextView titleText = new TextView(activity.getApplicationContext());
			titleText.setText(R.string.app_title);
			titleText.setIncludeFontPadding(false);
			titleText.setTextColor(FrameworkVariables.MENU_TITLE_COLOR);
			titleText.setGravity(Gravity.CENTER);
			titleText.setTextAppearance(activity.getApplicationContext(), R.style.boldText);
			// Applied after setTextAppearance, so this computed size overrides any size in the
			// style.
			titleText.setTextSize(textSize);

			// Apply shadow
			titleText.setShadowLayer(6, 1, 1, FrameworkVariables.MENU_TITLE_SHADOW_COLOR);

			holder.addView(titleText);
			
			placeView(titleText, left, top, width, height);
    	}

    	return top*2 + height;
    }

    /**
     * Builds a full-screen background with the title and a "loading" text in interfaceHolder;
     * everything is removed by removeAllViews when "hideLoadingLayer" is handled.
     */
    public void createLoadingLayer(){
    	LinearLayout ll = new LinearLayout(activity);
    	ll.setBackgroundColor(FrameworkVariables.BACKGROUND_COLOR);
    	placeView(ll, 0, 0, (int)screenWidth, (int)screenHeight);
    	interfaceHolder.addView(ll);    	

		// Default title height used to place the text title and the loading text when there is no
		// title image.
		int height = (int) (70*density);

		if(FrameworkVariables.hasTitleImage) {
			ImageView titleImage = new ImageView(activity);

			FrameworkApplication frameworkApplication = (FrameworkApplication) activity.getApplication();
			Bitmap titleBitmap;
			if (frameworkApplication.globals.containsKey("title")) {
				titleBitmap = (Bitmap) frameworkApplication.globals.get("title");
			} else {
				titleBitmap = BitmapFactory.decodeResource(activity.getResources(), FrameworkVariables.titleImage);
				frameworkApplication.globals.put("title", titleBitmap);
			}

			titleImage.setImageBitmap(titleBitmap);
			interfaceHolder.addView(titleImage);
			titleImage.setScaleType(ScaleType.CENTER_INSIDE);

			// Width and height of the title
			height = (int) (titleBitmap.getHeight() * screenWidth * 0.9f / titleBitmap.getWidth());
			int width = (int) Math.min(360 * density, screenWidth * 0.9f);

			// The centred block is 1.4 title heights tall, which leaves room below the title for
			// the loading text.
			placeView(titleImage, (int) ((screenWidth - width) / 2), (int) ((screenHeight - height * 1.4f) / 2), width, height);
		} else {
			TextView title = new TextView(activity);
			float textSize = (float) (Math.min(screenWidth*0.08f, screenHeight*0.08f)/density);
			title.setTextSize(textSize);
			title.setTextColor(FrameworkVariables.MENU_TITLE_COLOR);
			title.setShadowLayer(6, 1, 1, FrameworkVariables.MENU_TITLE_SHADOW_COLOR);
			title.setTextAppearance(getApplicationContext(), R.style.boldText);
			title.setText(R.string.app_title);
			title.setGravity(Gravity.CENTER);
			// Placed above the centre; at density 3, height is 210, so on a 1920-pixel screen top
			// = 960 - 123.5 = 836.
			placeView(title, 0, (int)(screenHeight/2 - height/1.7f), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			interfaceHolder.addView(title);
		}

    	TextView loadingText = new TextView(activity);
    	float textSize = (float) (Math.min(screenWidth*0.08f, screenHeight*0.08f)/density);
    	loadingText.setTextSize(textSize);
    	loadingText.setTextColor(FrameworkVariables.LOADING_TEXT_COLOR);
    	loadingText.setTextAppearance(getApplicationContext(), R.style.boldText);
    	loadingText.setText(R.string.loading);
    	loadingText.setGravity(Gravity.CENTER);
    	// Starts half a title height below the centre, using whichever height the branch above
    	// chose.
    	placeView(loadingText, 0, (int)(screenHeight/2 + height*0.5f), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    	interfaceHolder.addView(loadingText);
    }

    public void createInterface(){
		// Six slots cover sound, music, ranking, rate, more apps and the pro button; options and
		// help each add one.
		int numberOfSmallButtons = 6;
    	if (FrameworkVariables.hasOptions)
    		numberOfSmallButtons ++;
    	if (FrameworkVariables.hasHelp)
    		numberOfSmallButtons ++;
    	
    	int bigButtonWidth;
    	int bigButtonHeight;
    	float bigButtonTextSize;
    	int smallButtonSize;
    	int smallButtonGap;
    	int smallButtonLeft;
    	int smallButtonLeft2;
    	boolean oneRow;
    	
    	// Calculate sizing values
    	if (screenWidth > screenHeight){
    		oneRow = true;
    		bigButtonWidth = (int) (screenWidth * 0.35f);
    		bigButtonHeight = (int) (screenHeight * 0.15f);
    		bigButtonTextSize = bigButtonHeight/2.4f/density;
    		
    		// In one row the count must equal the buttons actually shown, so the slot for the pro
    		// button is dropped when that button is absent. With options and help but no pro
    		// button: 6+2-1 = 7.
    		if (!FrameworkVariables.hasProVersion || FrameworkVariables.isProVersion)
    			numberOfSmallButtons --;
    		
    		// Gaps share 23% of the width over count+1, and buttons share 72% capped at
    		// 56*density. At 1920x1080, density 3, 7 buttons: gap 55, size min(168, 197) = 168,
    		// left (1920-330-1176)/2 = 207.
    		smallButtonGap = (int) ((screenWidth * 0.23f)/(numberOfSmallButtons+1));
    		smallButtonSize = (int) Math.min(56*density, (screenWidth*0.72f) / numberOfSmallButtons);
    		smallButtonLeft = (int) ((screenWidth - (numberOfSmallButtons-1)*smallButtonGap - smallButtonSize*numberOfSmallButtons)/2);
    		smallButtonLeft2 = smallButtonLeft;
    	}
    	else{
    		oneRow = false;
        	bigButtonWidth = (int) (screenWidth * 0.5f);
        	bigButtonHeight = (int) (screenHeight * 0.12f);
        	bigButtonTextSize = bigButtonHeight/2.4f/density;
        	
        	smallButtonSize = (int) Math.min(63*density, screenWidth * .14f);
        	smallButtonGap = (int) (screenWidth * 0.03f);
        	
        	// The undecremented count maps to the first row's size: 6 means only sound and music
        	// (2), 7 means one of options or help (3), otherwise all four. At 1080 wide, density
        	// 3, case 8: size 151, gap 32, left (1080-604-96)/2 = 190.
        	switch (numberOfSmallButtons){
        	case 6:
        		smallButtonLeft = (int) ((screenWidth - smallButtonSize*2 - smallButtonGap)/2);
        		break;
        	case 7:
        		smallButtonLeft = (int) ((screenWidth - smallButtonSize*3 - smallButtonGap*2)/2);
        		break;
        	default:
        		smallButtonLeft = (int) ((screenWidth - smallButtonSize*4 - smallButtonGap*3)/2);
        	}
    		
    		// The second row holds ranking, rate and more apps, plus the pro button when it is
    		// shown.
    		if (FrameworkVariables.hasProVersion && !FrameworkVariables.isProVersion)
    			smallButtonLeft2 = (int) ((screenWidth - smallButtonSize*4 - smallButtonGap*3)/2);
    		else
    			smallButtonLeft2 = (int) ((screenWidth - smallButtonSize*3 - smallButtonGap*2)/2);
    	}
    	
    	// Determine position to place the button
    	int left = (int) ((screenWidth - bigButtonWidth)/2);
    	int top = (int) titleHeight;
    	// In portrait the Play button moves down to 1.5 button heights above the middle if that is
    	// still below the title. At 1080x1920: 960-345 = 615 > 421, so top is 615.
    	if (screenHeight/2 - bigButtonHeight*1.50f > titleHeight && screenHeight > screenWidth){
    		top = (int) (screenHeight/2 - bigButtonHeight*1.50f);
    	}
    	
    	Button b = createButton(getResources().getString(R.string.play), bigButtonTextSize);
    	b.setOnClickListener(playListener);
    	placeView(b, left, top, bigButtonWidth, bigButtonHeight);
    	// The next big button goes 1.17 heights lower, a gap of 0.17 of the button height.
    	top = (int) (top + bigButtonHeight*1.17f);
    	
    	if (FrameworkVariables.hasDifficulties){
            difficultyButton = createDifficultyButton(getDifficultyString(), bigButtonTextSize*.85f);
            difficultyButton.setOnClickListener(difficultyListener);
            placeView(difficultyButton, left, top, bigButtonWidth, bigButtonHeight);
    	}
    	
		float extraPadding;
		// Screens at least 600 pixels wide in portrait, or at least 1000 pixels wide, reserve
		// 90*density at the bottom; others reserve 50*density.
		if ((screenWidth >= 600 && screenHeight >= screenWidth) || screenWidth >= 1000){
			extraPadding = 90*density;
		}else{
			extraPadding = 50*density;
		}
    	
    	// First row of smaller buttons
    	int placedSmallButtons = 0;
    	// Rows are anchored to the bottom; with two rows the first sits one button plus one gap
    	// above the second.
    	if (oneRow)
    		top = (int) (screenHeight - extraPadding - smallButtonSize - 5*density);
    	else
    		top = (int) (screenHeight - extraPadding - smallButtonSize*2 - smallButtonGap - 5*density);
    	left = smallButtonLeft;

    	if (FrameworkVariables.hasOptions){
        	ImageView i = createImageButton(R.drawable.framework_options);
    		i.setOnClickListener(optionsListener);
    		// placedSmallButtons is the slot index; each button's x is left + index*(size+gap).
    		placeView(i, left + (smallButtonSize + smallButtonGap)*placedSmallButtons, top, smallButtonSize, smallButtonSize);
    		placedSmallButtons ++;
    	}
    	if (FrameworkVariables.hasHelp){
        	ImageView i = createImageButton(R.drawable.framework_help);
    		i.setOnClickListener(helpListener);
    		placeView(i, left + (smallButtonSize + smallButtonGap)*placedSmallButtons, top, smallButtonSize, smallButtonSize);
    		placedSmallButtons ++;
    	}

    	soundButton = createImageButton(R.drawable.framework_sound);
    	soundButton.setOnClickListener(soundListener);
    	placeView(soundButton, left + (smallButtonSize + smallButtonGap)*placedSmallButtons, top, smallButtonSize, smallButtonSize);
    	updateSoundButton();
    	placedSmallButtons ++;
    	musicButton = createImageButton(R.drawable.framework_music);
    	musicButton.setOnClickListener(musicListener);
    	placeView(musicButton, left + (smallButtonSize + smallButtonGap)*placedSmallButtons, top, smallButtonSize, smallButtonSize);
    	updateMusicButton();
    	placedSmallButtons ++;
    	
    	// In portrait the second row restarts at slot 0 from smallButtonLeft2; in landscape the
    	// same row continues.
    	if (!oneRow){
        	top = (int) (screenHeight - extraPadding - smallButtonSize - 5*density);
        	left = smallButtonLeft2;
        	placedSmallButtons = 0;
    	}

    	ImageView i = createImageButton(R.drawable.framework_ranking);
    	i.setOnClickListener(rankingListener);
    	placeView(i, left + (smallButtonSize + smallButtonGap)*placedSmallButtons, top, smallButtonSize, smallButtonSize);
    	placedSmallButtons ++;
    	i = createImageButton(R.drawable.framework_rate);
    	i.setOnClickListener(likeThisGameListener);
    	placeView(i, left + (smallButtonSize + smallButtonGap)*placedSmallButtons, top, smallButtonSize, smallButtonSize);
    	placedSmallButtons ++;
    	i = createImageButton(R.drawable.framework_more_apps);
    	i.setOnClickListener(otherAppsListener);
    	placeView(i, left + (smallButtonSize + smallButtonGap)*placedSmallButtons, top, smallButtonSize, smallButtonSize);
    	placedSmallButtons ++;
    	if (FrameworkVariables.hasProVersion && !FrameworkVariables.isProVersion){
        	i = createImageButton(R.drawable.framework_buy_pro);
        	i.setOnClickListener(getProVersionListener);
        	placeView(i, left + (smallButtonSize + smallButtonGap)*placedSmallButtons, top, smallButtonSize, smallButtonSize);
    	}
    }
    
    /**
     * Adds the button to interfaceHolder; the caller must still position it with placeView.
     */
    public Button createButton(String text, float textSize){
    	Button b = new Button(getApplicationContext());
    	b.setText(text);
    	b.setTextSize(textSize);
    	b.setIncludeFontPadding(false);
    	b.setTextColor(Color.BLACK);
    	b.setTextAppearance(getApplicationContext(), R.style.boldText);
    	b.setBackgroundResource(R.drawable.framework_buttonstates);
    	interfaceHolder.addView(b);
    	return b;
    }
    
    /**
     * A vertical layout with a small label at 1/1.5 of the text size and the value below it;
     * difficultyButtonText is kept so updateDifficultyButton can change the value.
     */
    public LinearLayout createDifficultyButton(String text, float textSize){
    	LinearLayout ll = new LinearLayout(getApplicationContext());
    	ll.setBackgroundResource(R.drawable.framework_buttonstates);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	ll.setGravity(Gravity.CENTER);
    	TextView t1 = new TextView(getApplicationContext());
    	t1.setText(R.string.difficulty);
    	t1.setTextSize(textSize/1.5f);
    	t1.setIncludeFontPadding(false);
    	t1.setTextColor(Color.BLACK);
    	t1.setGravity(Gravity.CENTER);
    	t1.setTextAppearance(getApplicationContext(), R.style.boldText);
    	difficultyButtonText = new TextView(getApplicationContext());
    	difficultyButtonText.setText(text);
    	difficultyButtonText.setTextSize(textSize);
    	difficultyButtonText.setIncludeFontPadding(false);
    	difficultyButtonText.setTextColor(Color.BLACK);
    	difficultyButtonText.setGravity(Gravity.CENTER);
    	difficultyButtonText.setTextAppearance(getApplicationContext(), R.style.boldText);
    	ll.addView(t1);
    	ll.addView(difficultyButtonText);
    	interfaceHolder.addView(ll);
    	return ll;
    }
    
    public ImageView createImageButton(int id){
    	ImageView b = new ImageView(getApplicationContext());
    	b.setImageResource(id);
    	b.setBackgroundResource(R.drawable.framework_buttonstates);
    	interfaceHolder.addView(b);
    	return b;
    }

    /**
     * Positions by left and top margins only; width and height may also be the MATCH_PARENT or
     * WRAP_CONTENT constants, as createLoadingLayer passes.
     */
    public static void placeView(View v, int left, int top, int width, int height){
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
    	lp.setMargins(left, top, 0, 0);
    	v.setLayoutParams(lp);
    }
    
    public String getDifficultyString() {
    	// Any level other than EASY, NORMAL or HARD is shown as very hard.
    	return (difficultyLevel == FrameworkVariables.EASY)?getResources().getString(R.string.easy):(difficultyLevel == FrameworkVariables.NORMAL)?getResources().getString(R.string.normal):(difficultyLevel == FrameworkVariables.HARD)?getResources().getString(R.string.hard):getResources().getString(R.string.veryHard);
	}
    
    public void getScreenProperties(){
    	Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
    }
    
    public void getStoredPreferences(){
        SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
        // The difficulty is read only when difficulties are enabled; otherwise it keeps its
        // initial value. Sound and music are always read.
        if (FrameworkVariables.hasDifficulties)
        	difficultyLevel = settings.getInt("difficultyLevel", FrameworkVariables.DEFAULT_DIFFICULTY);
        soundEnabled = settings.getBoolean("soundEnabled", true);
        musicEnabled = settings.getBoolean("musicEnabled", true);
    }
    
    /**
     * difficultyButtonText exists only when difficulties are enabled and createInterface has run.
     */
    public void updateDifficultyButton() {
    	if (FrameworkVariables.hasDifficulties)
    		difficultyButtonText.setText(getDifficultyString());
	}
    
    /**
     * Needs soundButton, so it may run only after createInterface; the same holds for
     * updateMusicButton and musicButton.
     */
    public void updateSoundButton(){
		if (soundEnabled)
			soundButton.setImageResource(R.drawable.framework_sound);
		else
			soundButton.setImageResource(R.drawable.framework_sound_off);
    }
    
    public void updateMusicButton(){
		if (musicEnabled)
			musicButton.setImageResource(R.drawable.framework_music);
		else
			musicButton.setImageResource(R.drawable.framework_music_off);
    }
    
    /**
     * clickSound stays null until "loadMenu" is handled; any exception from start is ignored.
     */
    private void playClickSound() {
    	try{
    		if (clickSound != null && soundEnabled)
    			clickSound.start();
    	}catch(Exception e){}
	}

    private OnClickListener playListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
            // Set before startActivity so the pause that follows keeps the music running.
            openingActivity = true;
        	playClickSound();
        	if (FrameworkVariables.hasLevels)
        		startActivity(new Intent(getApplicationContext(), FrameworkLevels.class));
        	else
        		startActivity(new Intent(getApplicationContext(), FrameworkGame.class));
		}
	};
    
    private OnClickListener difficultyListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
        	playClickSound();
        	// Finds the current level's index in enabledDifficulties and moves to the next one,
        	// wrapping around. With {EASY, NORMAL, HARD} and HARD current: (2+1)%3 = 0, so EASY. A
        	// level not in the array leaves the index at 0.
        	int currentDifficultyIndex = 0;
        	for (int i=0; i<FrameworkVariables.enabledDifficulties.length; i++){
        		if (FrameworkVariables.enabledDifficulties[i] == difficultyLevel)
        			currentDifficultyIndex = i;
        	}
        	difficultyLevel = FrameworkVariables.enabledDifficulties[(currentDifficultyIndex + 1) % FrameworkVariables.enabledDifficulties.length];
            SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("difficultyLevel", difficultyLevel);
        	// commit writes the change synchronously, before the button label is refreshed.
        	editor.commit();
        	updateDifficultyButton();
		}
	};
    
    private OnClickListener soundListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Toggled before the click, so switching sound on plays the click and switching it off
			// does not.
			soundEnabled = !soundEnabled;
        	playClickSound();
            SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("soundEnabled", soundEnabled);
        	editor.commit();
			updateSoundButton();
		}
	};
    
    private OnClickListener musicListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
	        	musicEnabled = !musicEnabled;
	        	playClickSound();
	            SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putBoolean("musicEnabled", musicEnabled);
	        	editor.commit();
	        	// The music object is started or paused right away to match the new setting.
	        	if (musicEnabled)
	        		music.start();
	        	else
	        		music.pause();
				updateMusicButton();
			}catch(Exception e){}
		}
	};
    
    private OnClickListener optionsListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
            openingActivity = true;
        	playClickSound();
            startActivity(new Intent(getApplicationContext(), FrameworkOptions.class));
		}
	};
    
    private OnClickListener helpListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
            openingActivity = true;
        	playClickSound();
            startActivity(new Intent(getApplicationContext(), FrameworkHelp.class));
		}
	};
    
    private OnClickListener rankingListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
            openingActivity = true;
        	playClickSound();
            startActivity(new Intent(getApplicationContext(), FrameworkRanking.class));
		}
	};
    
    private OnClickListener likeThisGameListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
            openingActivity = true;
        	playClickSound();
            startActivity(new Intent(getApplicationContext(), FrameworkLikeThisGame.class));
		}
	};
    
    private OnClickListener otherAppsListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
            openingActivity = true;
        	playClickSound();
            startActivity(new Intent(getApplicationContext(), FrameworkOtherApps.class));
		}
	};
    
    private OnClickListener getProVersionListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
        	// openingActivity is not set here, so onPause pauses the music when the link opens.
        	playClickSound();
		    String url = FrameworkVariables.PRO_URL;
		    Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(url));
		    startActivity(i);
		}
	};
	
	public void createMessageHandler() {

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
            	// msg.obj carries the action name; only "loadMenu" and "hideLoadingLayer" are
            	// handled.
            	String action = (String) msg.obj;
            	
 
            	if (action.equals("loadMenu")){
                    // Uses the difficulty read in onCreate; the thread starts animating once game
                    // is non-null.
                    game = new Game(activity, screenWidth, screenHeight, density, difficultyLevel);

                    createAnimationSurface();
                    
                    try{
           		    	clickSound = MediaPlayer.create(getApplicationContext(), R.raw.click);
                    }catch(Exception e){}
                    
                    if (!FrameworkVariables.isProVersion)
                    	FrameworkAds.placeAd(activity);

            		// Lets the thread post "hideLoadingLayer" as soon as gameDrawn is also true.
            		hideLoadingLayer = true;

            	}else if (action.equals("hideLoadingLayer")){
            		// Removes the loading views before the final menu is built in the same
            		// container.
            		interfaceHolder.removeAllViews();
                    // titleHeight must be set before createInterface, which reads it to place the
                    // Play button.
                    titleHeight = createTitle(activity, interfaceHolder, screenWidth, screenHeight, density);
                    createInterface();
            	}
            }
        };
    }

    public void createAnimationSurface(){
    	animationSurface = new FrameworkSurfaceView(getApplicationContext());
    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)screenWidth, (int)screenHeight);
    	lp.setMargins(0, 0, 0, 0);
    	
    	// Inserted at index 0 so the surface sits behind the other children of menuContainer.
    	menuContainer.addView(animationSurface, 0, lp);
    }

    public void createAnimationThread() {
    	animationThread = new AnimationThread();
    	animationThread.start();
    }

    class AnimationThread extends Thread {
        @Override
        public void run() {
            // Each pass first posts any pending message, then advances the animation; while
            // viewing with a game there is no sleep between passes.
            while (!stopThread){
            	if (loadMenu){
            		loadMenu = false;
                    Message m = mHandler.obtainMessage();
                    m.obj = "loadMenu";
                    mHandler.sendMessage(m);
            	}
            	if (gameDrawn && hideLoadingLayer){
            		hideLoadingLayer = false;
                    Message m = mHandler.obtainMessage();
                    m.obj = "hideLoadingLayer";
                    mHandler.sendMessage(m);
            	}

            	if (viewing && game != null){
                	if (gameInitialized){
                		game.calculateMenuAnimation();
                		game.drawMenuAnimation(animationSurface);
                		gameDrawn = true;
					} else {
                		game.initializeMenuAnimation();
                		gameInitialized = true;
                	}
				} else {
                	try {
                		sleep(40);
                	} catch (InterruptedException e) {}
                }
            }
            // Runs only after stopThread ends the loop.
            game = null;
        }
    }
    
    /**
     * Prints heap figures in MiB; used is total minus free, so 64 total and 20 free gives 44.00.
     */
    public static void printMemory(){
    	String memoryInfo = "VM Heap Size: " + String.format("%.2f",Runtime.getRuntime().totalMemory()/(float)(1024*1024));
    	memoryInfo += " - VM Used: " + String.format("%.2f",Runtime.getRuntime().totalMemory()/(float)(1024*1024) - Runtime.getRuntime().freeMemory()/(float)(1024*1024));
    	memoryInfo += " - Native: " + String.format("%.2f", Debug.getNativeHeapAllocatedSize()/(float)(1024*1024));
    	memoryInfo += " - VM LIMIT: " + String.format("%.2f",Runtime.getRuntime().maxMemory()/(float)(1024*1024));
		System.out.println(memoryInfo);
	}
}
