/*
 * Help screen activity. It builds a panel below the shared title, holding help content supplied by
 * Game and a back button. Game's help animation runs on a FrameworkSurfaceView placed behind that
 * panel. onCreate's order matters: screen metrics and preferences are read before Game is built,
 * titleHeight is needed for the panel's top margin, and the surface and handler must exist before
 * the thread starts. AnimationThread computes and draws a frame, then posts a message whose
 * handler calls executeThreadActions on the UI thread.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class FrameworkHelp extends Activity {

	ViewGroup interfaceHolder, menuContainer;
	public float density;
	private float titleHeight;
	Handler mHandler;
	FrameworkMusic music;
	public int difficultyLevel = FrameworkVariables.NORMAL;
	public boolean musicEnabled = true;
	private boolean soundEnabled = true;
	private MediaPlayer clickSound;
	/**
	 * Set when leaving through the back button so onPause leaves the music running; onResume
	 * clears it.
	 */
	public boolean openingActivity = false;
	/**
	 * Volatile because AnimationThread reads it; it is true between onResume and onPause, so no
	 * frames are drawn before the first onResume.
	 */
	private volatile boolean viewing = false;
	FrameworkSurfaceView f;
	Game game;
	public double screenWidth, screenHeight;
	FrameworkVariables frameworkVariables;
	AnimationThread animationThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.framework_help);
		music = new FrameworkMusic(getApplicationContext());
		getScreenProperties();
		getStoredPreferences();
		game = new Game(this, screenWidth, screenHeight, density,
				difficultyLevel);
		menuContainer = (ViewGroup) findViewById(R.id.container);
		interfaceHolder = (ViewGroup) findViewById(R.id.front);
		titleHeight = FrameworkMenu.createTitle(this, interfaceHolder,
				screenWidth, screenHeight, density);
		createInterface();
		createAnimationSurface();
		game.initializeHelpAnimation();
		createMessageHandler();
		createAnimationThread();
		// If the click sound fails to load, clickSound stays null, and the back listener checks
		// for that.
		try {
			clickSound = MediaPlayer.create(getApplicationContext(),
					R.raw.click);
		} catch (Exception e) {
		}
		// Only non-pro builds get a banner.
		if (!FrameworkVariables.isProVersion)
			FrameworkAds.placeAd(this);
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
	public void onPause() {
		viewing = false;
		if (!openingActivity)
			music.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		viewing = true;
		openingActivity = false;
		if (musicEnabled)
			music.resume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		FrameworkAds.deleteAd(this);
		// Setting the flag ends the loop after the current frame or sleep; the thread is not
		// joined.
		if (animationThread != null)
			animationThread.stop = true;
		animationThread = null;
		if (clickSound != null)
			clickSound.release();
		super.onDestroy();
	}

	public void createInterface() {
		// The panel takes 95% of the width with a 2.5% left margin, so it sits centred: at 480 px
		// that gives width 456 and margin 12.
		int width = (int) (screenWidth * .95);
		int marginLeft = (int) (screenWidth * .025);
		int marginTop = (int) titleHeight;
		LinearLayout mainLayout = new LinearLayout(getApplicationContext());
		mainLayout.setBackgroundColor(FrameworkVariables.INFO_SCREENS_BACKGROUND_COLOR);
		mainLayout.setPadding(5, 5, 5, 5);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		interfaceHolder.addView(mainLayout);

		placeView(mainLayout, marginLeft, marginTop, width,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView title = new TextView(getApplicationContext());
		title.setText(getResources().getString(R.string.help));
		title.setPadding(0, 0, 0, 8);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextColor(0xffffffff);
		title.setTextAppearance(getApplicationContext(), R.style.boldText);
		mainLayout.addView(title);
		View line = new View(getApplicationContext());
		// Divider 2 dp tall under the heading.
		line.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT, (int) (2 * density)));
		line.setBackgroundColor(0x99FFFFFF);
		mainLayout.addView(line);
		
		// Game appends its own help views between the divider and the back button.
		game.addHelpContent(mainLayout);
		

		Button b = new Button(getApplicationContext());
		b.setText(getResources().getString(R.string.back));
		b.setTextColor(0xff000000);
		b.setOnClickListener(backListener);
		b.setIncludeFontPadding(false);
		b.setTextAppearance(getApplicationContext(), R.style.boldText);
		b.setBackgroundResource(R.drawable.framework_buttonstates);
		mainLayout.addView(b);

		// Button width is 190 dp capped at 120/320 of the screen width: with 480 px and density
		// 1.5 that is min(285, 180) = 180, and the left margin 456/2 - 90 = 138.
		LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(
				(int) Math.min(190 * density, 120 * screenWidth / 320),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// centre the button horizontally within the layout
		bparams.setMargins(width / 2
				- (int) Math.min(95 * density, 60 * screenWidth / 320),
				(int) (20 * density), 0, 0);
		b.setPadding((int) (30 * density), (int) (7 * density),
				(int) (30 * density), (int) (13 * density));
		b.setLayoutParams(bparams);
		// Text sizes follow the shorter screen side and are capped; dividing by density turns
		// pixels into sp, e.g. portrait 480 px at 1.5 gives min(30, 22) = 22.
		if (screenHeight > screenWidth) {
			title.setTextSize((float) Math.min(30, 22 * screenWidth / 320
					/ density));
			b.setTextSize((float) Math.min(25, 17 * screenWidth / 320 / density));
		} else {
			title.setTextSize((float) Math.min(25, 21 * screenHeight / 320
					/ density));
			b.setTextSize((float) Math.min(23, 17 * screenHeight / 320 / density));
		}
		// Keeps 65 dp at the bottom of interfaceHolder free of content.
		interfaceHolder.setPadding(0, 0, 0, (int) (65 * density));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (clickSound != null && soundEnabled) {
					clickSound.start();
				}
			} catch (Exception e) {
			}
			// Setting this before finish makes the coming onPause skip pausing the music.
			openingActivity = true;
			finish();
		}
	};

	/**
	 * Positions v by top-left margins in a RelativeLayout parent; width and height may be pixel
	 * sizes or LayoutParams constants.
	 */
	public void placeView(View v, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,
				height);
		lp.setMargins(left, top, 0, 0);
		v.setLayoutParams(lp);
	}

	public void getScreenProperties() {
		Display display = getWindowManager().getDefaultDisplay();
		// Raw pixel size of the default display; density converts the dp values used elsewhere
		// into pixels.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}

	public void getStoredPreferences() {
		SharedPreferences settings = getSharedPreferences(
				FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
		if (FrameworkVariables.hasDifficulties) {
			// Read only when hasDifficulties is set; otherwise the field default stays. A missing
			// difficulty key falls back to NORMAL.
			difficultyLevel = settings.getInt("difficultyLevel", FrameworkVariables.NORMAL);
		}
		soundEnabled = settings.getBoolean("soundEnabled", true);
		musicEnabled = settings.getBoolean("musicEnabled", true);
	}

	public void createMessageHandler() {
		// Created on the UI thread, so handleMessage runs there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				executeThreadActions();
			}
		};
	}

	public void createAnimationSurface() {
		f = new FrameworkSurfaceView(getApplicationContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				(int) screenWidth, (int) screenHeight);
		lp.setMargins(0, 0, 0, 0);
		// Index 0 puts the surface beneath the container's existing children, behind the help
		// panel.
		menuContainer.addView(f, 0, lp);
	}
	
	public void createAnimationThread() {
		animationThread = new AnimationThread();
		animationThread.start();
	}

	/**
	 * Empty hook, run on the UI thread after each drawn frame.
	 */
	public void executeThreadActions() {
	}

	class AnimationThread extends Thread {
		volatile boolean stop = false;

		@Override
		public void run() {
			// While the screen is visible, frames are rendered back to back without sleeping;
			// otherwise the thread polls every 40 ms.
			while (!stop) {
				if (viewing && game != null) {
					game.calculateHelpAnimation();
					game.drawHelpAnimation(f);
					// A fresh Message for each frame; handleMessage ignores its contents.
					mHandler.sendMessage(new Message());
				} else {
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
