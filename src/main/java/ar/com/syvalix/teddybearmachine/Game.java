/*
 * Runs one round of a claw-machine game and the shared background animation on top of a
 * PhysicsWorld, and builds the option checkboxes. initializeGame fills the objectives map and
 * spawns bodies; calculateGame then advances a countdown and the simulation each frame and counts
 * bodies lifted into the top 30% of the screen; drawGame paints the world onto a surface canvas.
 * The objectives map, holding caught and required counts per name, is shared by the scoring loop
 * and the on-screen panel, which updateGameUI refreshes only after objectivesChanged is set.
 * createGameUI must run before initializeGame, because showObjectives clears objectivesDisplay.
 * The menu-like screens reuse one world kept in the application's globals map.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Fixture;

public class Game {
	Activity activity;
	
	public double screenWidth, screenHeight;
	public float density;
	/**
	 * A quarter of the screen width; it sizes the objectives panel, its icons and its text.
	 */
	int objectivesWidth;

	Paint paint;

	public int difficulty;
	/**
	 * levelTime is the round's starting budget in seconds; gameTime is what remains, and it can
	 * exceed levelTime because each caught clock adds 30.
	 */
	double levelTime, gameTime;
	/**
	 * medals ranges from 0 to 3 and is set only when a round finishes.
	 */
	int score, medals;
	boolean finished, success;
	String finishedMessage;

	MediaPlayer catchSound, beepSound, clickSound;

	RelativeLayout objectivesDisplay;
	TextView timeDisplay;

	/**
	 * Keys are body user-data strings that also name drawables; each value is {caught, required},
	 * and insertion order sets the panel order.
	 */
	LinkedHashMap<String, int[]> objectives;
	LinkedHashMap<String, TextView> objectivesTextViews;

	private PhysicsWorld mWorld;

	/**
	 * Wall-clock milliseconds of the last physics update, used to measure the elapsed time per
	 * frame.
	 */
	double lastCalculationTime;

	/**
	 * The random picks use Math.random() * 4, so they only reach the first four entries and never
	 * "rubik".
	 */
	String[] balls = { "tennisball", "volleyball", "soccerball", "basketball",
			"rubik" };

	// Controles
	public int x, y, velx, vely;

	private float lastTouchX, lastTouchY;
	/**
	 * Zero means no touch is in progress, and the move and tap checks in touchListener depend on
	 * that.
	 */
	private long lastTouchTime;

	boolean dontDraw = false;
	private boolean objectivesChanged = false;

	boolean showEffects = true;

	/**
	 * For example, an 800 px wide screen gives an objectives panel 200 px wide.
	 */
	public Game(Activity a, double w, double h, float d, int difficultyLevel) {
		activity = a;
		screenWidth = w;
		screenHeight = h;
		objectivesWidth = (int) (w * 0.25);
		density = d;

		difficulty = difficultyLevel;

		paint = new Paint();

		loadPreferences();

		resetObjectives();

		// If the click sound fails to load, the game continues and the listeners skip playing it
		// because it stays null.
		try {
			clickSound = MediaPlayer.create(activity.getApplicationContext(),
					R.raw.click);
		} catch (Exception e) {

		}
	}

	public void loadPreferences() {
		SharedPreferences settings = activity.getSharedPreferences(
				FrameworkVariables.PREFS_FILE, Context.MODE_PRIVATE);
		// If the preference has never been saved, effects default to on.
		showEffects = settings.getBoolean("showEffects", true);
	}

	public void createGameUI(ViewGroup holder) {
		// Creo el cartel de objetivos
		objectivesDisplay = new RelativeLayout(activity);
		RelativeLayout.LayoutParams lpObjectivesDisplay = new RelativeLayout.LayoutParams(
				objectivesWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The left margin puts the panel against the right edge with a 3% gap: for 800 px the
		// panel is 200 px wide and the left margin is 800 - 206 = 594 px.
		lpObjectivesDisplay.setMargins(
				(int) (screenWidth - (objectivesWidth * 1.03)),
				(int) (objectivesWidth * 0.03f), 0, 0);
		objectivesDisplay.setBackgroundColor(0x22000000);
		objectivesDisplay.setPadding((int) (objectivesWidth * 0.05),
				(int) (objectivesWidth * 0.05), (int) (objectivesWidth * 0.05),
				(int) (objectivesWidth * 0.05));
		holder.addView(objectivesDisplay, lpObjectivesDisplay);
	}

	public void updateGameUI(ViewGroup holder, String action) {
		// Passes the remaining seconds rounded up to the world, so 12.3 s shows as 13.
		mWorld.levelTime = (int) Math.ceil(gameTime);

		updateObjectivesDisplay();
	}

	public void initializeGame(int level) {
		try {
			// The players of an earlier level are released before new ones are made.
			if (catchSound != null)
				catchSound.release();
			catchSound = MediaPlayer.create(activity.getApplicationContext(),
					R.raw.catched);
		} catch (Exception e) {
			// El sonido no cargó, se sigue sin él
		}
		try {
			if (beepSound != null)
				beepSound.release();
			beepSound = MediaPlayer.create(activity.getApplicationContext(),
					R.raw.beep);
		} catch (Exception e) {
			// El sonido no cargó, se sigue sin él
		}
		if (beepSound != null) {
			beepSound.setVolume(0.11f, 0.11f);
		}

		// The first round creates the world; later rounds empty and reuse it.
		if (mWorld == null) {
			createWorld();
		} else {
			resetWorld();
		}

		finished = false;
		success = false;
		medals = 0;

		resetObjectives();

		// Drawing of objects stays off while bodies are being added and the simulation is
		// settling.
		mWorld.dontDrawObjects = true;

		mWorld.createBackgroundImage(level);

		// Instructions appear only on levels 1 and 2.
		mWorld.showInstructions = (level <= 2 ? true : false);

		// Example: level 5 at difficulty 1 gives floor(sqrt 5) = 2, so 35 + 20 + (10 + 20) * 2 =
		// 115 seconds; at difficulty 3 it is 55.
		gameTime = 35 + (10 * Math.floor(Math.sqrt(level)))
				+ ((10 + (10 * Math.floor(Math.sqrt(level)))) * (3 - difficulty));
		levelTime = gameTime;

		int i;

		// Level 2 asks for one soccer ball, and every fourth level asks for a single kind: level
		// 24 gives balls[5 % 5], the tennis ball, times 1 + floor(24 / 8.5) = 3. Other levels ask
		// for bears and two ball kinds; at level 1 the ball counts floor(20/22) and floor(24/27)
		// are both 0, so only one bear is required.
		if (level == 2) {
			objectives.put(balls[2], new int[] { 0, 1 });
		} else if (level % 4 == 0) {
			objectives.put(balls[(level / 4 - 1) % 5],
					new int[] { 0, 1 + (int) Math.floor(level / 8.5f) });
		} else {
			objectives.put("bear", new int[] { 0, (int) Math.ceil(level / 35f) });
			objectives.put(balls[level % 5],
					new int[] { 0, (int) Math.floor(((level + 19f) / 22)) });
			objectives.put(
					balls[(level + 2) % 5],
					new int[] { 0, (int) Math.floor(((level + 23f) / 27)) });
		}

		showObjectives();
		objectivesChanged = true;

		// Exactly the required number of each target is spawned, and the extra bodies below come
		// on top of that.
		for (String key : objectives.keySet()) {
			int[] objectiveValues = objectives.get(key);
			for (i = 1; i <= objectiveValues[1]; i++) {
				if (key.equals("bear")) {
					addBear();
				} else if (key.equals("rubik")) {
					mWorld.addRubik();
				} else {
					mWorld.addBall(key);
				}
			}
		}

		// Distractor count: level 16 at difficulty 1 gives 1 + floor(4 / 3.5) + 1 = 3 random
		// balls.
		for (i = 1; i <= 1
				+ Math.floor(Math.sqrt(level) / 3.5) + difficulty; i++) {
			mWorld.addBall(balls[(int) (Math.random() * 4)]);
		}

		// Extra bears start at level 23, clocks at level 7, very-hard bonus clocks at level 20,
		// and firefighters at level 10.
		for (i = 1; i <= Math.floor((level + 20) / 43f); i++) {
			addBear();
		}

		for (i = 1; i <= Math.floor((level + 33) / 40f); i++) {
			addClock();
		}

		if (difficulty == FrameworkVariables.VERY_HARD) {
			// En la máxima dificultad agrego relojes extra
			for (i = 1; i <= Math.floor((level + 30) / 50f); i++) {
				addClock();
			}
		}

		for (i = 1; i <= Math.floor((level + 50) / 60f); i++) {
			addFireFighter();
		}

		// One Rubik's cube always, a second from level 36 on, where sqrt(36) / 6 reaches 1.
		for (i = 1; i <= 1 + Math.floor(Math.sqrt(level) / 6.0); i++) {
			mWorld.addRubik();
		}

		// Runs ceil(10 + sqrt(level)) steps: 11 at level 1 and 12 at level 4.
		for (i = 0; i < 10 + Math.sqrt(level); i++) {
			// Avanzo la simulación para que los objetos se acomoden antes de agregar el claw
			mWorld.world.step(mWorld.timeStep, mWorld.velocityIterations,
					mWorld.positionIterations);
		}

		// c2b turns a screen coordinate into a physics coordinate, so the claw starts at the
		// horizontal centre.
		mWorld.addClaw(mWorld.c2b((float) (screenWidth / 2)));

		mWorld.dontDrawObjects = false;

		// Resetting the timestamp keeps the time spent building the level from counting as elapsed
		// on the first frame.
		lastCalculationTime = System.currentTimeMillis();

		System.gc();
	}

	public void calculateGame() {
		final double timeStep = mWorld.timeStep;
		// Seconds since the previous call; this is negative if the system clock moved backwards.
		double elapsedTime = (System.currentTimeMillis() - lastCalculationTime) / 1000d;

		if (elapsedTime < 0) {
			elapsedTime = 0;
		} else {
			/* Ajustar con tolerancia maxima */
			elapsedTime = Math.min(elapsedTime, timeStep);
			// Beeps once per whole second during the last ten: for gameTime 5.02 and an elapsed
			// time of 0.03, floor(5.02) = 5 differs from floor(4.99) = 4.
			if (gameTime >= 1 && gameTime <= 10
					&& (Math.floor(gameTime) != Math.floor(gameTime
							- elapsedTime))) {
				if (beepSound != null
						&& ((FrameworkGame) activity).soundEnabled) {
					beepSound.start();
				}
			}
			// The countdown stops once it reaches zero, but it can end slightly below zero.
			if (gameTime > 0) {
				gameTime -= elapsedTime;
			}
		}
		lastCalculationTime = System.currentTimeMillis();

		mWorld.update(elapsedTime);

		// b2c turns a body position into screen pixels; anything whose y is above 30% of the
		// height counts as inside the basket.
		for (Body b = mWorld.world.getBodyList(); b != null; b = b.getNext()) {

			// Chequear si ya están adentro del cesto
			if (mWorld.b2c(b.getPosition()).y < screenHeight * 0.3) {
				// Every body reaching this point must carry a String user data, or the equals call
				// throws.
				String bodyData = (String) b.getUserData();

				// A clock counts whether or not it is an objective, and each one adds 30 seconds.
				if (bodyData.equals("clock")) {
					// El cuerpo es un reloj
					gameTime += 30;

					if (showEffects) {
						mWorld.addCatchEffect(b.getPosition().x,
								b.getPosition().y, b.getAngle(),
								getBodySize(b), bodyData);
					}

					// Destruir objeto
					mWorld.world.destroyBody(b);

					// Reproducir sonido de captura
					if (catchSound != null
							&& ((FrameworkGame) activity).soundEnabled) {
						catchSound.start();
					}
				} else if (objectives.containsKey(bodyData)) {
					int[] objectiveValues = objectives.get(bodyData);
					// Once an objective is met, more bodies of that kind stay in the world and are
					// not removed.
					if (objectiveValues[0] < objectiveValues[1]) {
						// Incrementar el contador asociado
						objectiveValues[0]++;

						if (showEffects) {
							mWorld.addCatchEffect(b.getPosition().x,
									b.getPosition().y, b.getAngle(),
									getBodySize(b), bodyData);
						}

						// Destruir objeto
						mWorld.world.destroyBody(b);

						// Actualizar el cartel de objetivos
						objectivesChanged = true;

						// Reproducir sonido de captura
						if (catchSound != null
								&& ((FrameworkGame) activity).soundEnabled) {
							catchSound.start();
						}
					}
				}
			}
		}

		// Chequear si con esto ya cumplió los objetivos
		boolean areDifferent = false;
		// The round is won only when every entry has caught equal to required; entries with a
		// required count of 0 already satisfy this.
		for (String key : objectives.keySet()) {
			int[] objectiveValues = objectives.get(key);
			if (objectiveValues[0] != objectiveValues[1]) {
				areDifferent = true;
			}
		}

		// Waiting for the catch effects to empty lets the last capture animation finish before the
		// round ends.
		if (!areDifferent && mWorld.catchEffects.size() == 0) {
			// El mundo cumplió las condiciones para ser un éxito!

			finishedMessage = getFinishedMessage(true);
			success = true;

			if (gameTime < 0) {
				gameTime = 0;
			}
			// The score is the remaining time in hundredths of a second: 12.34 s gives 1234.
			score = (int) Math.floor(gameTime * 100);

			// Example: 40 s left of 115 gives floor(6 * 0.348) = 2 medals; half the time or more
			// is capped at 3.
			medals = (int) Math.floor(6 * (gameTime / levelTime)); // 0-3 medallas
			if (medals > 3) {
				medals = 3;
			}

			// Show game finished messsage
			finished = true;
		}

		// This fires only while objectives are unmet and gameTime is in (-1, 0], so it cannot
		// overlap the success branch above.
		if (areDifferent && gameTime > -1 && gameTime <= 0) {
			// Se acabó el tiempo, game over!

			finishedMessage = getFinishedMessage(false);
			success = false;

			if (gameTime < 0) {
				gameTime = 0;
			}
			score = 0;
			medals = 0;

			finished = true;
		}
	}

	public void drawGame(FrameworkSurfaceView f) {
		Canvas c = null;

		if (f.isReady && !dontDraw) {
			SurfaceHolder sh = f.getHolder();

			// lockCanvas can return null when the surface is unavailable, and then the frame is
			// skipped.
			c = sh.lockCanvas();

			if (c != null) {
				try {
					mWorld.draw(c);
					// The canvas is posted on every path, including after a thrown Exception or
					// Error, so the surface is never left locked.
					sh.unlockCanvasAndPost(c);

				} catch (Exception oops) {
					sh.unlockCanvasAndPost(c);
				} catch (Error oops) {
					sh.unlockCanvasAndPost(c);
				}
			}
		}
	}

	public boolean touchListener(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			lastTouchTime = System.currentTimeMillis();

			mWorld.moveClaw(event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A tap is a release within 400 ms of the press and within 27 dp of it, and a tap
			// toggles the claw's movement mode.
			if (lastTouchTime != 0
					&& System.currentTimeMillis() - lastTouchTime < 400
					&& distanceToLastTouch(event) < (27 * density)) {
				 mWorld.switchClawMovement();
			}
			lastTouchX = -1;
			lastTouchY = -1;
			lastTouchTime = 0;

			mWorld.stopClaw();
		} else if (lastTouchTime != 0 && lastTouchY < screenHeight - 40 * density) {
			mWorld.moveClaw(event);
		}

		return true;
	}

	/**
	 * The straight-line pixel distance between this event and the recorded press point.
	 */
	public float distanceToLastTouch(MotionEvent me) {
		return (float) Math.sqrt(Math.pow(me.getX() - lastTouchX, 2)
				+ Math.pow(me.getY() - lastTouchY, 2));
	}

	public void setShowingDialog(boolean showing) {
		// Does nothing until a world exists.
		if (mWorld != null)
			mWorld.showingDialog = showing;
	}

	public void addInitialDialogContent(int level,
			final ViewGroup initialDialogContent) {
		initialDialogContent.removeAllViews();

		TextView instructionsBefore = new TextView(activity);
		instructionsBefore
				.setTextSize((float) Math.min(23 * density, screenWidth * 0.05f) / density);
		instructionsBefore.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		String instructionsString = activity.getResources().getString(
				R.string.level_instructions_before);
		instructionsBefore.setText(Html.fromHtml(instructionsString));
		initialDialogContent.addView(instructionsBefore);

		initialDialogContent.addView(instructionsObjectivesView());

		TextView instructionsAfter = new TextView(activity);
		instructionsAfter
				.setTextSize((float) Math.min(23 * density, screenWidth * 0.05f) / density);
		instructionsAfter.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		instructionsString = activity.getString(R.string.level_instructions_after);
		// The starting time is truncated to whole seconds and shown in bold between the two
		// resource strings.
		instructionsString += " <b>" + (int) levelTime + "</b> ";
		instructionsAfter.setText(Html.fromHtml(instructionsString
				+ activity.getString(R.string.seconds) + "."));
		initialDialogContent.addView(instructionsAfter);
	}

	public void addHelpContent(ViewGroup v) {

		TextView help = new TextView(activity);
		// Scales against the shorter screen side, so the text fits in either orientation.
		help.setTextSize((float) Math.min(23 * density,
				Math.min(screenWidth, screenHeight) * 0.05f) / density);
		help.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		help.setText(R.string.game_help);
		v.addView(help);
	}

	/**
	 * Each preference defaults to true, and a divider line follows every row.
	 */
	public void addOptionsContent(ViewGroup v) {
		addCheckbox(v, "showBackground", R.string.showBackground,
				R.string.showBackgroundDescription, true);
		addLine(v);
		addCheckbox(v, "showEffects", R.string.showEffects,
				R.string.showEffectsDescription, true);
		addLine(v);
		addCheckbox(v, "antiAlias", R.string.antiAlias,
				R.string.antiAliasDescription, true);
		addLine(v);
		addCheckbox(v, "showMachineControls",
				R.string.showMachineControls,
				R.string.showMachineControlsDescription, true);
		addLine(v);
	}

	public void addLine(ViewGroup v) {
		View line = new View(activity.getApplicationContext());
		// A 1 dp divider in translucent white that spans the full width.
		line.setLayoutParams(new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, (int) (1 * density)));
		line.setBackgroundColor(0x66ffffff);
		v.addView(line);
	}

	public void addCheckbox(ViewGroup v, String variable, int titleId,
			int descriptionId, boolean defaultValue) {
		ViewGroup checkboxLine = (ViewGroup) activity.getLayoutInflater()
				.inflate(R.layout.checkbox_line, null);
		// The preference key is stored as the tag on both the row and the checkbox, which is how
		// the shared listeners know which key to write.
		checkboxLine.setTag(variable);
		checkboxLine.setOnClickListener(checkboxLineListener);
		CheckBox c = (CheckBox) checkboxLine
				.findViewById(R.id.checkboxLineCheckbox);
		c.setTag(variable);
		c.setOnCheckedChangeListener(checkedChangeListener);
		c.setOnClickListener(checkboxClickListener);
		TextView title = (TextView) checkboxLine
				.findViewById(R.id.checkboxLineTitle);
		// Title text is 24 dp or 18 px per 320 px of width, whichever is smaller, divided by
		// density.
		title.setTextSize((float) Math.min(24 * density, 18 * screenWidth / 320) / density);
		TextView description = (TextView) checkboxLine
				.findViewById(R.id.checkboxLineDescription);
		description.setTextSize((float) Math.min(18 * density,
				13 * screenWidth / 320) / density);
		SharedPreferences settings = activity.getSharedPreferences(
				FrameworkVariables.PREFS_FILE, Context.MODE_PRIVATE);
		boolean value = settings.getBoolean(variable, defaultValue);

		title.setText(titleId);
		description.setText(descriptionId);
		// The change listener is attached before this call, so if the loaded value differs from
		// the layout's initial state it fires and writes the same value back.
		c.setChecked(value);

		v.addView(checkboxLine);
	}

	public void saveCheckboxValue(String variable, CheckBox checkBox) {
		SharedPreferences settings = activity.getSharedPreferences(
				FrameworkVariables.PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(variable, checkBox.isChecked());
		// commit writes synchronously; the world then rereads its preferences so the change takes
		// effect in the running animation.
		editor.commit();

		if (mWorld != null) {
			mWorld.loadPreferences();
		}
	}

	public void initializeMenuAnimation() {
		FrameworkApplication frameworkApplication = (FrameworkApplication) activity
				.getApplication();
		// The menu world is built once per application process and stored in globals; later
		// screens only fetch it, so they all share its bodies and state.
		if (!frameworkApplication.globals.containsKey("menuWorld")) {
			if (mWorld == null) {
				createWorld();
			} else {
				resetWorld();
			}

			// Six random balls from the first four kinds, then one of each special body.
			for (int i = 1; i <= 6; i++) {
				mWorld.addBall(balls[(int) (Math.random() * 4)]);
			}
			mWorld.createBackgroundImage(1);

			addBear();
			addClock();
			addFireFighter();
			mWorld.addRubik();

			mWorld.addClaw(mWorld.c2b((float) (screenWidth / 2)));

			// Guardar el mundo para compartirlo con las otras pantallas
			frameworkApplication.globals.put("menuWorld", mWorld);
		} else {
			mWorld = (PhysicsWorld) frameworkApplication.globals.get("menuWorld");
		}

		// Resetting the timestamp stops the time spent on setup or on another screen from being
		// applied as one large step.
		lastCalculationTime = System.currentTimeMillis();
	}

	public void calculateMenuAnimation() {
		final double timeStep = mWorld.timeStep;
		double elapsedTime = (System.currentTimeMillis() - lastCalculationTime) / 1000d;

		/* Ajustar con tolerancia maxima */
		elapsedTime = Math.min(elapsedTime, timeStep);
		lastCalculationTime = System.currentTimeMillis();

		mWorld.update(elapsedTime);
	}

	public void drawMenuAnimation(FrameworkSurfaceView f) {
		if (f != null && f.isReady) {
			Canvas c = null;

			SurfaceHolder sh = f.getHolder();

			c = sh.lockCanvas();

			if (c != null) {
				try {
					mWorld.draw(c);
					sh.unlockCanvasAndPost(c);
				} catch (Exception oops) {
					sh.unlockCanvasAndPost(c);
				} catch (Error oops) {
					sh.unlockCanvasAndPost(c);
				}
			}
		}
	}

	/**
	 * The help, levels, options, ranking and other-apps screens all delegate to the menu animation
	 * and so show the same shared world.
	 */
	public void initializeHelpAnimation() {
		initializeMenuAnimation();
	}

	public void calculateHelpAnimation() {
		calculateMenuAnimation();
	}

	public void drawHelpAnimation(FrameworkSurfaceView f) {
		drawMenuAnimation(f);
	}

	public void initializeLevelsAnimation() {
		initializeMenuAnimation();
	}

	public void calculateLevelsAnimation() {
		calculateMenuAnimation();
	}

	public void drawLevelsAnimation(FrameworkSurfaceView f) {
		drawMenuAnimation(f);
	}

	public void initializeOptionsAnimation() {
		initializeMenuAnimation();
	}

	public void calculateOptionsAnimation() {
		calculateMenuAnimation();
	}

	public void drawOptionsAnimation(FrameworkSurfaceView f) {
		drawMenuAnimation(f);
	}

	public void initializeRankingAnimation() {
		initializeMenuAnimation();
	}

	public void calculateRankingAnimation() {
		calculateMenuAnimation();
	}

	public void drawRankingAnimation(FrameworkSurfaceView f) {
		drawMenuAnimation(f);
	}

	public void initializeOtherAppsAnimation() {
		initializeMenuAnimation();
	}

	public void calculateOtherAppsAnimation() {
		calculateMenuAnimation();
	}

	public void drawOtherAppsAnimation(FrameworkSurfaceView f) {
		drawMenuAnimation(f);
	}

	public OnClickListener checkboxLineListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CheckBox c = (CheckBox) v
					.findViewById(R.id.checkboxLineCheckbox);
			// Toggling the box here also fires checkedChangeListener, which saves the same value
			// before the explicit save below.
			c.setChecked(!c.isChecked());
			saveCheckboxValue((String) v.getTag(), c);
			try {
				// The cast assumes the options activity; any exception from the cast or the player
				// is swallowed.
				if (clickSound != null
						&& ((FrameworkOptions) activity).soundEnabled) {
					clickSound.start();
				}
			} catch (Exception e) {

			}
		}
	};

	public OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
			// Runs on every state change, whether from a tap, a row click or the setChecked call
			// in addCheckbox.
			saveCheckboxValue((String) checkbox.getTag(), (CheckBox) checkbox);
		}
	};

	/**
	 * Only plays the click for direct taps on the box; saving is left to checkedChangeListener.
	 */
	public OnClickListener checkboxClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (clickSound != null
						&& ((FrameworkOptions) activity).soundEnabled) {
					clickSound.start();
				}
			} catch (Exception e) {

			}
		}
	};

	public void resetObjectives() {
		// A new map replaces the old one, so no {caught, required} array carries over from a
		// previous round.
		objectives = new LinkedHashMap<String, int[]>();
	}

	/**
	 * Lays objectives out horizontally, giving each one 0.83 of objectivesWidth. The count sits at
	 * the start of the slot and the icon to its right, pushed further for two-digit counts. With a
	 * width of 200, the second item's text starts at 166 and its icon at 52 + 166 = 218.
	 */
	public RelativeLayout instructionsObjectivesView() {
		RelativeLayout l = new RelativeLayout(activity);
		LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpl.setMargins(0, (int) (objectivesWidth * 0.10), 0, (int) (objectivesWidth * 0.1));
		l.setLayoutParams(lpl);
		l.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		int shown = 0; // Sólo tomo en cuenta a los que tienen objetivo a cumplir

		for (String key : objectives.keySet()) {
			int[] objectiveValues = objectives.get(key);
			if (objectiveValues[1] > 0) {
				ImageView objectiveImage = new ImageView(activity);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						(int) (objectivesWidth * 0.35), (int) (objectivesWidth * 0.35));
				lp.setMargins((int) ((objectiveValues[1] > 9 ? objectivesWidth * 0.4
						: objectivesWidth * 0.26)) + (int) (objectivesWidth * shown * 0.83),
						0, 0, 0);
				objectiveImage.setImageResource(activity.getResources()
						.getIdentifier(key, "drawable", activity.getPackageName()));
				l.addView(objectiveImage, lp);

				TextView objectiveText = new TextView(activity);
				RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						(int) (objectivesWidth * 0.35));
				lpText.setMargins((int) (objectivesWidth * shown * 0.83),
						0, 0, 0);
				objectiveText
						.setTextSize(
						(float) (22 * screenWidth / 320) / density);
				objectiveText.setIncludeFontPadding(false);
				objectiveText.setGravity(Gravity.CENTER_VERTICAL);
				objectiveText.setTextColor(0xffeeeeee);
				objectiveText.setTextAppearance(activity, R.style.boldText);
				objectiveText.setShadowLayer(3, 0, 0, 0xff000000);
				objectiveText.setText(String.valueOf(objectiveValues[1]));
				l.addView(objectiveText, lpText);

				shown++;
			}
		}

		return l;
	}

	/**
	 * Rebuilds the panel as a vertical list with rows 0.33 * objectivesWidth apart (0, 66, 132 px
	 * for a width of 200), and records each count view so it can be updated later.
	 */
	public void showObjectives() {
		objectivesDisplay.removeAllViews();
		objectivesTextViews = new LinkedHashMap<String, TextView>();

		int shown = 0; // Sólo tomo en cuenta a los que tienen objetivo a cumplir

		for (String key : objectives.keySet()) {
			int[] objectiveValues = objectives.get(key);
			if (objectiveValues[1] > 0) {
				ImageView objectiveImage = new ImageView(activity);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						(int) (objectivesWidth * 0.29), (int) (objectivesWidth * 0.29));
				lp.setMargins(0, (int) (objectivesWidth * shown * 0.33), 0, 0);
				objectiveImage.setImageResource(activity.getResources()
						.getIdentifier(key, "drawable", activity.getPackageName()));
				objectivesDisplay.addView(objectiveImage, lp);

				TextView objectiveText = new TextView(activity);
				RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
						(int) (objectivesWidth * 0.66), (int) (objectivesWidth * 0.29));
				lpText.setMargins((int) (objectivesWidth * 0.3),
						(int) (objectivesWidth * shown * 0.33), 0, 0);
				objectiveText
						.setTextSize(
						objectivesWidth * 0.22f / density);
				objectiveText.setIncludeFontPadding(false);
				objectiveText.setGravity(Gravity.CENTER);
				objectiveText.setTextColor(0xffeeeeee);
				objectiveText.setTextAppearance(activity, R.style.boldText);
				objectiveText.setShadowLayer(3, 0, 0, 0xff000000);
				objectiveText.setText(String.valueOf(objectiveValues[0])
						+ "/" + String.valueOf(objectiveValues[1]));
				objectivesDisplay.addView(objectiveText, lpText);

				objectivesTextViews.put(key, objectiveText);

				shown++;
			}
		}
	}

	/**
	 * Every key with a required count above 0 must have a view in objectivesTextViews from
	 * showObjectives, or the lookup below returns null.
	 */
	private void updateObjectivesDisplay() {
		if (objectivesChanged) {
			for (String key : objectives.keySet()) {
				int[] objectiveValues = objectives.get(key);
				if (objectiveValues[1] > 0) {
					TextView objectiveTextView = objectivesTextViews
							.get(key);
					objectiveTextView.setText(objectiveValues[0] + "/"
							+ objectiveValues[1]);

					if (objectiveValues[0] == objectiveValues[1]) {
						//Completado, poner verde
						objectiveTextView.setTextColor(0xff33cc33);
					}
				}
			}

			objectivesChanged = false;
		}

		// Hides the panel while the claw arm is in the right quarter of the screen and the right
		// jaw's physics y is past the converted 75%-of-height mark.
		if (mWorld.b2c(mWorld.clawArm.getPosition().x) > screenWidth * 0.75
				&& mWorld.clawRight.getPosition().y > mWorld.c2b((float) (screenHeight * 0.75))) {
			// Esconderlo para que no tape el claw
			if (objectivesDisplay.getVisibility() != View.INVISIBLE) {
				objectivesDisplay.setVisibility(View.INVISIBLE);
			}
		} else if (objectivesDisplay.getVisibility() != View.VISIBLE) {
			objectivesDisplay.setVisibility(View.VISIBLE);
		}
	}

	private void createWorld() {
		mWorld = new PhysicsWorld();

		mWorld.create(activity.getApplicationContext(), screenWidth, screenHeight,
				density);
	}

	/**
	 * The walls are destroyed along with everything else, so they are recreated; touch state,
	 * effects and the image cache are then cleared for the new round.
	 */
	private void resetWorld() {
		// Destruir todos los viejos cuerpos
		for (Body b = mWorld.world.getBodyList(); b != null; b = b.getNext()) {
			mWorld.world.destroyBody(b);
		}

		mWorld.createWalls();

		mWorld.touchPointBox2d = null;

		mWorld.catchEffects = new ArrayList<>();

		clearUselessCachedImages();
	}

	/**
	 * Cache keys begin with a drawable id, optionally followed by ":" and more text. Entries whose
	 * id is not in the fixed list are dropped, and a key that does not start with a number makes
	 * Integer.valueOf throw. The keys to drop are collected first because removing them while
	 * iterating the key set would break the iteration.
	 */
	public void clearUselessCachedImages() {
		ArrayList<String> removeKeys = new ArrayList<String>();
		ArrayList<Integer> constantResources = new ArrayList<Integer>();
		constantResources.add(R.drawable.claw_left);
		constantResources.add(R.drawable.claw_right);
		constantResources.add(R.drawable.tennisball);
		constantResources.add(R.drawable.volleyball);
		constantResources.add(R.drawable.soccerball);
		constantResources.add(R.drawable.basketball);
		constantResources.add(R.drawable.light_effect);

		Integer drawableId;

		// Chequeo todos los cachedImages y limpio los no usados
		for (String key : mWorld.cachedImages.keySet()) {
			int index = key.indexOf(":");
			if (index == -1) {
				drawableId = Integer.valueOf(key);
			} else {
				drawableId = Integer.valueOf(key.substring(0, index));
			}
			if (!constantResources.contains(drawableId)) {
				removeKeys.add(key);
			}
		}

		for (String key : removeKeys) {
			mWorld.cachedImages.remove(key);
		}

		System.gc();
	}

	/**
	 * Bears and clocks take the radius of the last fixture that carries user data, cubes parse
	 * that user data as a float, and all other bodies use the last fixture's radius. The result is
	 * 0 when nothing matches.
	 */
	private float getBodySize(Body b) {
		float bSize = 0;

		String bodyData = (String) b.getUserData();

		for (Fixture f = b.getFixtureList(); f != null; f = f.getNext()) {
			Shape s = f.getShape();

			float radius = s.m_radius;
			if (bodyData.equals("bear") || bodyData.equals("clock")) {
				if (f.getUserData() != null) {
					bSize = radius;
				}
			} else if (bodyData.equals("rubik")) {
				if (f.getUserData() != null) {
					bSize = Float.valueOf((String) f.getUserData());
				}
			} else {
				bSize = radius;
			}
		}

		return bSize;
	}

	private void addBear() {
		// x falls between 10% and 90% of the width, y between 50 px and 50 px plus 40% of the
		// height plus 1.5 physics units, and the last argument between 0.50 and 0.65.
		mWorld.addBear(
				mWorld.c2b((float) (Math.random() * screenWidth * 0.8 + screenWidth * 0.1)),
				mWorld.c2b((float) (Math.random() * screenHeight * 0.4 + 50) + 1.5f),
				(float) (0.50 + Math.random() * 0.15f));
	}

	private void addClock() {
		// Placed like a bear, but with the last argument between 0.45 and 0.55.
		mWorld.addClock(
				mWorld.c2b((float) (Math.random() * screenWidth * 0.8 + screenWidth * 0.1)),
				mWorld.c2b((float) (Math.random() * screenHeight * 0.4 + 50) + 1.5f),
				(float) (0.45f + Math.random() * 0.10f));
	}

	private void addFireFighter() {
		// Kept to the middle 60% of the width, placed 2 physics units lower, with the last
		// argument between 0.75 and 1.05.
		mWorld.addFireFighter(
				mWorld.c2b((float) (Math.random() * screenWidth * 0.6 + screenWidth * 0.2)),
				mWorld.c2b((float) (Math.random() * screenHeight * 0.4 + 50) + 2f),
				(float) (0.75 + Math.random() * 0.30f));
	}

	public String getFinishedMessage(boolean succeeded) {
		int[] messages;

		if (succeeded) {
			messages = new int[] { R.string.greatJob, R.string.wellDone,
					R.string.youMadeIt, R.string.congratulations,
					R.string.greatCatch };
		} else {
			messages = new int[] { R.string.timeIsUp, R.string.tryABitFaster,
					R.string.runOutOfTime };
		}

		// Math.random() is below 1, so the index always falls within 0 to length - 1.
		return activity.getString(messages[(int) Math.floor(Math.random()
				* messages.length)]);
	}
}
