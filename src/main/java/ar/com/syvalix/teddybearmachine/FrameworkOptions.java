/*
 * Shows an options screen. onCreate first reads the screen size and stored preferences, builds a
 * Game from them, then stacks a title, a panel that the game fills with its options content, and a
 * back button over an animation surface. A background thread runs the game's options animation
 * while viewing is true, sleeps 40 ms otherwise, and posts an empty message to a UI-thread handler
 * after each frame. The lifecycle methods toggle viewing and music, and onDestroy tells the thread
 * to stop. The back button sets openingActivity, so the pause that finish causes leaves the music
 * running.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class FrameworkOptions extends Activity {
	Handler mHandler;
	ViewGroup menuContainer;
	ViewGroup interfaceHolder;
	FrameworkSurfaceView f;
    AnimationThread animationThread;
    private float titleHeight;
	Game game;
	public double screenWidth;
	public double screenHeight;
	public float density;
	/**
	 * Stays NORMAL unless FrameworkVariables.hasDifficulties lets getStoredPreferences load a
	 * stored value.
	 */
	public int difficultyLevel = FrameworkVariables.NORMAL;
	public boolean musicEnabled = true;
	public boolean soundEnabled = true;
	/**
	 * Set true by the back button just before finish so onPause skips music.pause(); onResume
	 * clears it again.
	 */
	public boolean openingActivity = false;
	/**
	 * Volatile because the UI thread writes it in onPause and onResume while AnimationThread reads
	 * it on every loop pass.
	 */
	public volatile boolean viewing = false;
	FrameworkMusic music;
	FrameworkVariables frameworkVariables;
	private MediaPlayer clickSound;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.framework_options);
		music = new FrameworkMusic(this.getApplicationContext());
	    // Screen metrics and preferences must be loaded before the Game constructor, which takes
	    // width, height, density and difficulty as they are at that moment.
	    getScreenProperties();
	    getStoredPreferences();
		game = new Game(this, screenWidth, screenHeight, density, difficultyLevel);
	    menuContainer = (ViewGroup) findViewById(R.id.container);
        interfaceHolder = (ViewGroup) findViewById(R.id.front);
        // The returned title height becomes the top margin of the panel in createInterface, so
        // this call must come first.
        titleHeight = FrameworkMenu.createTitle(this, interfaceHolder, screenWidth, screenHeight, density);
		createInterface();
		createAnimationSurface();
		game.initializeOptionsAnimation();
		// The handler is created before the thread starts because every animation frame calls
		// mHandler.sendMessage.
		createMessageHandler();
		createAnimationThread();
		// If creation fails the exception is swallowed and clickSound stays null; both users check
		// for null before touching it.
		try { clickSound = MediaPlayer.create(getApplicationContext(), R.raw.click); }
		catch(Exception e) {}
		if(!FrameworkVariables.isProVersion) FrameworkAds.placeAd(this);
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
	public void onPause() {
		viewing = false;
		if(!openingActivity) music.pause();
		super.onPause();
    }
	public void onResume() {
		viewing = true;
		openingActivity = false;
		if(musicEnabled) music.resume();
		super.onResume();
    }
	public void onDestroy() {
		FrameworkAds.deleteAd(this);
		// Only raises the flag. The thread leaves its loop when it next checks stop, and nothing
		// waits for it to end.
		if(animationThread != null)animationThread.stop = true;
		animationThread = null;
		if(clickSound != null) clickSound.release();
		super.onDestroy();
    }


	public void createInterface() {
		// The panel is 95% of the screen width with a 2.5% left margin, which centres it; for
		// example, 480 px gives width 456 and left 12.
		int width = (int)(screenWidth * 0.95);
		int left = (int)(screenWidth * 0.025);
		int top = (int)titleHeight;
		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setBackgroundColor(FrameworkVariables.INFO_SCREENS_BACKGROUND_COLOR);
		layout.setPadding(5, 5, 5, 5);
		layout.setOrientation(LinearLayout.VERTICAL);
        interfaceHolder.addView(layout);
        placeView(layout, left, top, width, LayoutParams.WRAP_CONTENT);
        TextView bigText = new TextView(getApplicationContext());
        String text = getResources().getString(R.string.options);
        bigText.setText(text);
        bigText.setPadding(0, 0, 0, 8);
        bigText.setGravity(Gravity.CENTER_HORIZONTAL);
        bigText.setTextColor(Color.WHITE);
        bigText.setTextAppearance(getApplicationContext(), R.style.boldText);
        layout.addView(bigText);
        View line = new View(getApplicationContext());
		// A divider 2 dp thick, for example 3 px at density 1.5.
		LayoutParams lineLp = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (2 * density));
		line.setLayoutParams(lineLp);
		line.setBackgroundColor(0x99FFFFFF);
        layout.addView(line);
        game.addOptionsContent(layout);
        Button b = new Button(getApplicationContext());
        b.setText(getResources().getString(R.string.back));
        b.setOnClickListener(backListener);
		b.setTextColor(Color.BLACK);
		b.setIncludeFontPadding(false);
        b.setTextAppearance(getApplicationContext(), R.style.boldText);
        b.setBackgroundResource(R.drawable.framework_buttonstates);
        layout.addView(b);
        // The button is min(190 dp, 120/320 of the screen width) wide, and its left margin is half
        // the panel width minus half that same minimum, which centres it. At 480 px and density
        // 1.5: min(285, 180) = 180 wide, and the margin is 228 - min(142, 90) = 138, so 138 + 180
        // + 138 = 456.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.min((int)(190 * density), (int)(120 * screenWidth / 320)), LayoutParams.WRAP_CONTENT);
		lp.setMargins(width / 2 - Math.min((int)(95 * density), (int)(60 * screenWidth / 320)), (int)(20 * density), 0, 0);
		b.setPadding((int)(30 * density), (int)(7 * density), (int)(30 * density), (int)(13 * density));
		b.setLayoutParams(lp);
		// Text size follows the shorter side, converted to sp by dividing by density and then
		// capped. For a 480 px wide portrait screen at density 1.5, the title is min(30, 22 × 480
		// / 320 / 1.5) = 22.
		if(screenHeight > screenWidth) {
	        bigText.setTextSize((float) Math.min(30, 22 * screenWidth / 320 / density));
			b.setTextSize((float) Math.min(25, 17 * screenWidth / 320 / density));
		}
		else {
	        bigText.setTextSize((float) Math.min(25, 21 * screenHeight / 320 / density));
			b.setTextSize((float) Math.min(23, 17 * screenHeight / 320 / density));
		}
		interfaceHolder.setPadding(0, 0, 0, (int)(65 * density));
    }
    
    /**
     * The params are RelativeLayout ones with only left and top margins, so the view's parent must
     * be a RelativeLayout.
     */
    public void placeView(View v, int left, int top, int width, int height) {
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.setMargins(left, top, 0, 0);
        v.setLayoutParams(lp);
    }
    
	public void getScreenProperties() {
	    Display display = getWindowManager().getDefaultDisplay();
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    final DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    density = dm.density;
	}
	
	public void getStoredPreferences() {
		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
		if(FrameworkVariables.hasDifficulties) {
			difficultyLevel = settings.getInt("difficultyLevel", FrameworkVariables.NORMAL);
		}
		soundEnabled = settings.getBoolean("soundEnabled", true);
		musicEnabled = settings.getBoolean("musicEnabled", true);
	}
    
	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there; here it only calls the
	 * empty executeThreadActions.
	 */
	public void createMessageHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				executeThreadActions();
			}
		};
	}

	public void createAnimationSurface() {
		f = new FrameworkSurfaceView(getApplicationContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)screenWidth, (int)screenHeight);
		lp.setMargins(0, 0, 0, 0);
		// Index 0 puts the surface beneath the container's other children.
		menuContainer.addView(f, 0, lp);
	}
	
    public void createAnimationThread() {
        animationThread = new AnimationThread();
        animationThread.start();
    }
    public void executeThreadActions() {
    	
    }
    
   	class AnimationThread extends Thread {
		volatile boolean stop = false;
		public void run() {
			// While viewing, there is no sleep between frames, so the pace depends only on the
			// game's calculate and draw calls.
			while(stop != true) {
				if(viewing && game != null) {
					game.calculateOptionsAnimation();
					game.drawOptionsAnimation(f);
					mHandler.sendMessage(new Message());
				}
				else {
					try {
						sleep(40);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

   	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try { if(clickSound != null && soundEnabled) clickSound.start(); }
			catch(Exception e) {}
			// Must be set before finish so the following onPause leaves the music playing.
			openingActivity = true;
			finish();
		}
	};
}
