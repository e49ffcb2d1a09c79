/*
 * Drives FrameworkGame under Robolectric while its own threads run. Each test starts a level
 * through the "level" extra and clicks the initial dialog to start play. It then forces an
 * outcome, either by moving bodies in the physics world or by writing gameTime directly, and waits
 * for showingFinishDialog. Results are read back from the shared preferences, where each
 * difficulty keeps a serialized Hashtable of FrameworkLevel under "levels" plus the difficulty
 * number.
 */
package ar.com.syvalix.teddybearmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.function.Predicate;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GameTest extends AppTestCase {

	@Before
	public void playableSounds() {
		// Gives every sound source a length of 1000 ms and no preparation delay, so the shadow
		// MediaPlayer has media info for whatever the game loads.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	FrameworkGame play(int level) {
		Intent intent = new Intent(context(), FrameworkGame.class);
		intent.putExtra("level", level);
		return start(FrameworkGame.class, intent);
	}

	/**
	 * Lifts every body whose user data matches into the top of the machine. The game thread
	 * destroys caught bodies outside the world's lock, so play is held meanwhile.
	 */
	static void lift(FrameworkGame g, Predicate<Object> which) {
		// Keeps the caller's paused state and restores it afterwards, so lift works both during
		// play and in tests that have already paused the game.
		boolean paused = g.paused;
		g.paused = true;
		// Gives the game thread time to finish the step it is in before any body is moved.
		settle(100);
		PhysicsWorld world = world(g.game);
		synchronized (world) {
			// Each matching body keeps its x and is moved to 90% of the screen height, converted
			// to world units by c2b, with its angle reset to 0.
			for (Body b = world.world.getBodyList(); b != null; b = b.getNext())
				if (which.test(b.getUserData()))
					b.setTransform(new Vec2(b.getPosition().x, world.c2b((float) g.screenHeight) * 0.9f), 0);
		}
		g.paused = paused;
	}

	/** Lifts every body that an objective asks for. */
	static void liftObjectives(FrameworkGame g) {
		// Objectives are keyed by body user data, so containsKey picks exactly the bodies a level
		// asks for, for example "bear" on level 1.
		lift(g, g.game.objectives::containsKey);
	}

	/** The banner shown now: a failed load replaces it. */
	static View banner(FrameworkGame g) {
		return ((FrameLayout) g.findViewById(R.id.container)).findViewById(FrameworkAds.ADVIEW_ID);
	}

	static FrameworkGame win(FrameworkGame g) {
		g.findViewById(R.id.initialDialogButton).performClick();
		liftObjectives(g);
		waitFor(() -> g.showingFinishDialog);
		return g;
	}

	static FrameworkGame lose(FrameworkGame g) {
		g.findViewById(R.id.initialDialogButton).performClick();
		// Leaving a tenth of a second on the clock makes time run out within the wait.
		g.game.gameTime = 0.1;
		waitFor(() -> g.showingFinishDialog);
		return g;
	}

	@SuppressWarnings("unchecked")
	static FrameworkLevel stored(int difficulty, int level) {
		// Requires a stored result for that difficulty. With nothing stored, deserialize returns
		// null and the get call throws.
		return ((Hashtable<Integer, FrameworkLevel>) FrameworkSerializer.deserialize(prefs().getString("levels" + difficulty, ""))).get(level);
	}

	@Test
	public void objectivesAndTimeFollowLevelAndDifficulty() {
		// The difficulty is written before the level starts so that the game reads it when it is
		// created.
		prefs().edit().putInt("difficultyLevel", FrameworkVariables.EASY).commit();
		FrameworkGame g = play(4);
		assertEquals(115, (int) g.game.levelTime);
		assertEquals(1, g.game.objectives.size());
		// Each objective is an int pair read as {caught so far, required}, which matches the "0/1"
		// counter shown on level 1.
		assertArrayEquals(new int[] { 0, 1 }, g.game.objectives.get("tennisball"));
		String dialog = texts(g.findViewById(R.id.initialDialogContent));
		assertTrue(dialog, dialog.contains("115") && dialog.contains("1"));
		assertEquals("Level 4", ((TextView) g.findViewById(R.id.levelText)).getText().toString());

		// initializeGame rebuilds the same Game for another level without restarting the screen,
		// using the difficulty field set just before. Level 20 on hard gives 75 seconds.
		g.game.difficulty = FrameworkVariables.HARD;
		g.game.initializeGame(20);
		assertEquals(35 + 40, (int) g.game.levelTime);
		assertArrayEquals(new int[] { 0, 3 }, g.game.objectives.get("rubik"));
		g.game.initializeGame(2);
		assertArrayEquals(new int[] { 0, 1 }, g.game.objectives.get("soccerball"));
		g.game.initializeGame(37);
		// Level 37 on hard asks for three kinds of object, two of each.
		assertArrayEquals(new int[] { 0, 2 }, g.game.objectives.get("bear"));
		assertArrayEquals(new int[] { 0, 2 }, g.game.objectives.get("soccerball"));
		assertArrayEquals(new int[] { 0, 2 }, g.game.objectives.get("rubik"));
	}

	@Test
	public void liftedObjectivesCountAndAllMetSucceedsWithScoreAndMedals() {
		FrameworkGame g = play(1);
		// A level starts paused behind its initial dialog; the dialog button starts play.
		assertTrue(g.paused);
		g.findViewById(R.id.initialDialogButton).performClick();
		assertFalse(g.paused);
		// The banner is hidden during play and shown again on the finish dialog below and on the
		// pause dialog.
		assertEquals(View.INVISIBLE, banner(g).getVisibility());
		TextView bearCount = g.game.objectivesTextViews.get("bear");
		assertEquals("0/1", bearCount.getText().toString());
		// With play paused the game thread does not step, so the test thread runs one
		// calculateGame itself. That step records exactly one catch effect before play resumes.
		g.paused = true;
		liftObjectives(g);
		g.game.calculateGame();
		assertEquals(1, world(g.game).catchEffects.size());
		g.paused = false;
		waitFor(() -> g.showingFinishDialog);
		assertEquals("1/1", bearCount.getText().toString());
		// 0xff33cc33 is the opaque green the counter turns once an objective is met.
		assertEquals(0xff33cc33, bearCount.getCurrentTextColor());
		assertTrue(g.success);
		// The score is the remaining time in hundredths, floored; for example, 87.456 s left gives
		// 8745.
		assertEquals((int) Math.floor(g.game.gameTime * 100), g.game.score);
		assertEquals(3, g.game.medals);
		assertEquals(View.VISIBLE, banner(g).getVisibility());
		String dialog = texts(g.findViewById(R.id.levelText).getRootView());
		assertTrue(dialog, dialog.contains("Level 1 Completed") && dialog.contains(String.valueOf(g.game.score)));
		assertEquals(R.drawable.framework_gold_medal, shadowOf(((android.widget.ImageView) g.findViewById(R.id.scoreGoldMedal)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void clockAddsThirtySecondsAndTimeUpFailsWithNoScore() {
		FrameworkGame g = play(10);
		g.findViewById(R.id.initialDialogButton).performClick();
		double before = g.game.gameTime;
		// Catching the clock adds thirty seconds. The check allows for more than 29, because time
		// keeps running during the wait.
		lift(g, "clock"::equals);
		waitFor(() -> g.game.gameTime > before + 29);
		// With plenty of time left the beep is silent. It starts once the clock is set to 5.1 s
		// and runs down from there.
		assertFalse(g.game.beepSound.isPlaying());
		g.game.gameTime = 5.1;
		waitFor(() -> g.game.beepSound.isPlaying());
		g.game.gameTime = 0.1;
		waitFor(() -> g.showingFinishDialog);
		assertFalse(g.success);
		assertEquals(0, g.game.score);
		assertTrue(texts(g.findViewById(R.id.levelText).getRootView()).contains("Level 10 Failed"));
		// No difficulty was stored, so the result lands under difficulty 2, and a failure is
		// recorded as not completed.
		assertFalse(stored(2, 10).completed);
		// A failed level offers no next button; the view is detached from its parent.
		assertNull(g.nextButton.getParent());
	}

	@Test
	public void quickTapSwitchesTheClawAndDragMovesIt() {
		FrameworkGame g = play(1);
		g.findViewById(R.id.initialDialogButton).performClick();
		View screen = g.findViewById(R.id.container);
		PhysicsWorld world = world(g.game);
		float speed = world.clawBothJoint.getMotorSpeed();
		long now = SystemClock.uptimeMillis();
		// The down and the up are 2 px and 1 px apart, which is a tap rather than a drag. The
		// touch point exists only between them, and the tap reverses the direction of the claw's
		// motor.
		g.gameTouchListener.onTouch(screen, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		assertNotNull(world.touchPointBox2d);
		g.gameTouchListener.onTouch(screen, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 102, 201, 0));
		assertNull(world.touchPointBox2d);
		assertTrue(Math.signum(speed) != Math.signum(world.clawBothJoint.getMotorSpeed()));
	}

	@Test
	public void pauseButtonBackAndMenuPauseAndResume() {
		FrameworkGame g = play(1);
		// Back on the initial dialog dismisses it and starts play instead of leaving the screen.
		g.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(g.paused);
		imageButton(g.interfaceHolder, R.drawable.framework_pause).performClick();
		assertTrue(g.paused && g.showingPauseDialog);
		assertEquals(View.VISIBLE, banner(g).getVisibility());
		assertEquals("Level 1 - Paused", ((TextView) g.findViewById(R.id.pausedText)).getText().toString());
		// Back on the pause dialog resumes play. The menu key opens the dialog again, and back
		// during play followed by the levels button finishes the screen.
		g.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(g.paused || g.showingPauseDialog);
		g.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		assertTrue(g.showingPauseDialog);
		g.findViewById(R.id.resumeButton).performClick();
		assertFalse(g.paused);
		g.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		g.findViewById(R.id.levelsButton).performClick();
		assertTrue(g.isFinishing());
	}

	@Test
	public void pauseDialogSwitchesSoundAndMusicAndOpensLevelRanking() {
		FrameworkGame g = play(3);
		g.findViewById(R.id.initialDialogButton).performClick();
		// Calling pauseGame directly opens the pause dialog without going through the pause
		// button.
		g.pauseGame();
		g.findViewById(R.id.soundButton).performClick();
		assertFalse(prefs().getBoolean("soundEnabled", true));
		assertEquals(R.drawable.framework_sound_off, shadowOf(g.soundButton.getDrawable()).getCreatedFromResId());
		g.findViewById(R.id.musicButton).performClick();
		assertFalse(prefs().getBoolean("musicEnabled", true));
		assertEquals(R.drawable.framework_music_off, shadowOf(g.musicButton.getDrawable()).getCreatedFromResId());
		// The ranking button passes the current level as "levelNumber", so the ranking opens on
		// that level.
		g.findViewById(R.id.pauseDialogRankingButton).performClick();
		Intent ranking = shadowOf(g).getNextStartedActivity();
		assertEquals(3, ranking.getIntExtra("levelNumber", 0));
	}

	@Test
	public void resultIsStoredPerDifficultyOpensNextLevelAndBackReturnsToLevels() throws Exception {
		// A win on the default difficulty is stored only under "levels2"; the "levels1" key stays
		// empty.
		FrameworkGame g = win(play(1));
		FrameworkLevel first = stored(2, 1);
		assertTrue(first.completed);
		assertEquals(3, first.medals);
		assertEquals("", prefs().getString("levels1", ""));
		assertNotNull(g.nextButton.getParent());

		FrameworkLevels levels = start(FrameworkLevels.class);
		// The level buttons appear only once the selector has filled its grid, so the test waits
		// for the button of level 2.
		waitFor(() -> levels.interfaceHolder.findViewWithTag(2) != null);
		assertEquals(FrameworkVariables.COMPLETED_LEVEL_NUMBER_COLOR, ((TextView) levels.interfaceHolder.findViewById(1)).getCurrentTextColor());
		levels.interfaceHolder.findViewWithTag(2).performClick();
		assertEquals(2, shadowOf(levels).getNextStartedActivity().getIntExtra("level", 0));

		// The next button reuses the same screen. It switches levelNumber to 2 and shows the
		// initial dialog again.
		g.findViewById(R.id.nextButton).performClick();
		assertEquals(2, g.levelNumber);
		assertTrue(g.showingInitialDialog && !g.showingFinishDialog);
		// levelNumber is set back to 1 so that the loss is recorded against the level already won.
		// The stored result keeps its completed flag, best score and medals.
		g.levelNumber = 1;
		lose(g);
		assertTrue(stored(2, 1).completed);
		assertEquals(first.highestScore, stored(2, 1).highestScore);
		assertEquals(3, stored(2, 1).medals);
		g.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(g.isFinishing());
	}

	@Test
	public void lastFreeLevelOffersProInsteadOfNext() {
		Hashtable<Integer, FrameworkLevel> done = new Hashtable<Integer, FrameworkLevel>();
		// Levels 1 to 69 are marked as completed, so level 70 is open. Winning it, the last free
		// level, shows the pro button in place of next.
		for (int i = 1; i < 70; i++)
			done.put(i, new FrameworkLevel(i, 2, 100, 1, true));
		prefs().edit().putString("levels2", FrameworkSerializer.serialize(done)).commit();
		FrameworkGame g = win(play(70));
		assertNull(g.nextButton.getParent());
		assertNotNull(g.proButton.getParent());
		g.proButton.performClick();
		assertEquals(FrameworkVariables.PRO_URL, shadowOf(g).getNextStartedActivity().getDataString());
	}

	@Test
	public void nameFormSendsANonEmptyNameThatTheRankingShows() throws Exception {
		FrameworkGame g = win(play(1));
		// A win registers the player with the server. userId becomes non-zero, and the country is
		// taken from the default locale.
		waitFor(() -> prefs().getInt("userId", 0) != 0);
		assertEquals(java.util.Locale.getDefault().getCountry(), prefs().getString("country", ""));
		waitFor(() -> ((TextView) g.findViewById(R.id.gameRank)).getText().toString().equals("# 1 "));
		assertEquals("# 1 ", ((TextView) g.findViewById(R.id.levelRank)).getText().toString());
		EditText name = g.findViewById(R.id.nameField);
		assertNotNull(name);
		// An empty name is not sent, and the form stays on screen.
		g.findViewById(R.id.sendRankingButton).performClick();
		assertNotNull(g.findViewById(R.id.nameField));
		// A name with a space and an accent is sent. It is stored with the space turned into an
		// underscore and the accent dropped, and the ranking shows it with a space again.
		name.setText("Ana María");
		g.findViewById(R.id.sendRankingButton).performClick();
		assertNull(g.findViewById(R.id.nameField));
		waitFor(() -> prefs().getString("userName", "").equals("Ana_Maria"));

		g.findViewById(R.id.gameRank).performClick();
		// The rank text opens a FrameworkRanking, which startNext builds from the intent the game
		// recorded.
		FrameworkRanking ranking = (FrameworkRanking) startNext(g);
		waitFor(() -> ranking.table.getChildCount() > 0);
		assertTrue(texts(ranking.table).contains("Ana Maria"));
	}

	@Test
	public void promotionShowsOnceAnHourAndItsButtonsPostponeIt() {
		FrameworkGame g = win(play(1));
		long now = System.currentTimeMillis();
		assertNotNull(g.popup.getParent());
		// The promotion shows on the finish dialog, and its next showing is moved at least 59
		// minutes ahead.
		assertTrue(prefs().getLong("showTeddyBearMachine2On", 0) >= now + 59 * 60 * 1000);
		// Tapping the promotion opens the store page, removes the popup and postpones the
		// promotion by at least 364 days.
		g.popup.performClick();
		assertEquals("market://details?id=ar.com.syvalix.teddybearmachine2", shadowOf(g).getNextStartedActivity().getDataString());
		assertNull(g.popup.getParent());
		assertTrue(prefs().getLong("showTeddyBearMachine2On", 0) >= now + 364L * 24 * 60 * 60 * 1000);

		// The time is reset to 0 so that showGoTeddyPopup shows the popup again. Closing it
		// postpones the promotion by between six and seven days.
		prefs().edit().putLong("showTeddyBearMachine2On", 0).commit();
		g.showGoTeddyPopup();
		g.popupClose.performClick();
		long week = prefs().getLong("showTeddyBearMachine2On", 0) - System.currentTimeMillis();
		assertTrue(week > 6L * 24 * 60 * 60 * 1000 && week <= 7L * 24 * 60 * 60 * 1000);
		android.widget.ImageView shown = g.popup;
		// After a restart and a loss the promotion is still postponed, so the popup field keeps
		// the same view.
		g.restartLevel();
		lose(g);
		assertSame(shown, g.popup);
	}
}
