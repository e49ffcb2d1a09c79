/*
 * Tests the main menu as the launcher starts it. The menu keeps a physics world and the music
 * MediaPlayer in FrameworkApplication.globals under "menuWorld" and "mediaPlayer", so they are
 * shared with later screens. Its controls appear after a loading layer, so tests wait for
 * difficultyButton before they tap anything. The tests cover the difficulty cycle, the sound and
 * music switches stored in the preferences, the screens each button opens and where the banner
 * goes.
 */
package ar.com.syvalix.teddybearmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MenuTest extends AppTestCase {

	@Before
	public void playableSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	FrameworkMenu openMenu() {
		// Uses the package's launcher intent, so the menu gets the same intent as when it is
		// started from the home screen.
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		FrameworkMenu menu = (FrameworkMenu) start(FrameworkMenu.class, launch);
		waitFor(() -> menu.difficultyButton != null);
		return menu;
	}

	MediaPlayer music(FrameworkMenu menu) {
		// The music player lives in the application globals, not in the activity, so it can still
		// be read after the menu is destroyed.
		return (MediaPlayer) ((FrameworkApplication) menu.getApplication()).globals.get("mediaPlayer");
	}

	@Test
	public void launcherShowsLoadingThenMenuOverTheSharedWorld() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		assertEquals(FrameworkMenu.class.getName(), launch.getComponent().getClassName());
		// The screen is only created, not resumed, so the loading layer can be checked before the
		// menu draws.
		ActivityController<FrameworkMenu> controller = Robolectric.buildActivity(FrameworkMenu.class, launch).create();
		controllers.add(controller);
		FrameworkMenu menu = controller.get();
		// Until it is resumed the menu draws nothing, so the loading layer stays up.
		assertTrue(texts(menu.interfaceHolder).contains(menu.getString(R.string.loading)));
		controller.start().postCreate(null).resume().visible();
		waitFor(() -> menu.difficultyButton != null);
		String shown = texts(menu.interfaceHolder);
		assertFalse(shown.contains(menu.getString(R.string.loading)));
		assertTrue(shown.contains("Play") && shown.contains("Difficulty") && shown.contains("Normal"));
		for (int icon : new int[] { R.drawable.framework_options, R.drawable.framework_help, R.drawable.framework_sound,
				R.drawable.framework_music, R.drawable.framework_ranking, R.drawable.framework_rate,
				R.drawable.framework_more_apps, R.drawable.framework_buy_pro })
			assertNotNull(imageButton(menu.interfaceHolder, icon));

		PhysicsWorld world = (PhysicsWorld) ((FrameworkApplication) menu.getApplication()).globals.get("menuWorld");
		java.util.List<String> kinds = new java.util.ArrayList<String>();
		for (Body b = world.world.getBodyList(); b != null; b = b.getNext())
			kinds.add((String) b.getUserData());
		// The shared world holds bodies whose user data names each of these kinds, the claw arm
		// included.
		assertTrue(kinds.containsAll(java.util.Arrays.asList("bear", "clock", "firefighter", "rubik", "clawArm")));
		Body bear = world.world.getBodyList();
		while (!"bear".equals(bear.getUserData()))
			bear = bear.getNext();
		// The position is copied because Body.getPosition returns the body's own vector, which
		// changes as the body moves.
		Vec2 before = new Vec2(bear.getPosition());
		settle(400);
		// The bear moves within 400 ms while no test code steps the world, which shows the world
		// runs on its own.
		assertNotEquals(before, bear.getPosition());
		assertTrue(music(menu).isPlaying());
	}

	@Test
	public void difficultyCyclesAndIsStored() {
		FrameworkMenu menu = openMenu();
		// Starting from Normal, each tap moves to the next difficulty and wraps after four taps.
		// The stored values run 3, 4, 1, 2, so Easy is 1 and Very hard is 4.
		String[] expected = { "Hard", "Very hard", "Easy", "Normal" };
		int[] stored = { 3, 4, 1, 2 };
		for (int i = 0; i < 4; i++) {
			menu.difficultyButton.performClick();
			assertEquals(expected[i], menu.difficultyButtonText.getText().toString());
			assertEquals(stored[i], prefs().getInt("difficultyLevel", 0));
		}
	}

	@Test
	public void soundAndMusicSwitchesFlipStoreAndSwapIcons() {
		FrameworkMenu menu = openMenu();
		menu.soundButton.performClick();
		assertFalse(prefs().getBoolean("soundEnabled", true));
		assertEquals(R.drawable.framework_sound_off, shadowOf(menu.soundButton.getDrawable()).getCreatedFromResId());
		menu.musicButton.performClick();
		assertFalse(prefs().getBoolean("musicEnabled", true));
		assertEquals(R.drawable.framework_music_off, shadowOf(menu.musicButton.getDrawable()).getCreatedFromResId());
		// Switching music off stops the shared player; switching it on starts it again and
		// restores the music icon.
		assertFalse(music(menu).isPlaying());
		menu.musicButton.performClick();
		assertTrue(music(menu).isPlaying());
		assertEquals(R.drawable.framework_music, shadowOf(menu.musicButton.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void storedSoundAndMusicHoldWithoutDifficulties() {
		// Both switches are stored as off before the menu is created, so the menu starts with them
		// off. hasDifficulties is static, so the finally block restores it for later tests.
		prefs().edit().putBoolean("soundEnabled", false).putBoolean("musicEnabled", false).commit();
		FrameworkVariables.hasDifficulties = false;
		try {
			FrameworkMenu menu = (FrameworkMenu) start(FrameworkMenu.class);
			// The test waits on musicButton, since openMenu's wait uses the difficulty button.
			waitFor(() -> menu.musicButton != null);
			assertEquals(R.drawable.framework_sound_off, shadowOf(menu.soundButton.getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.framework_music_off, shadowOf(menu.musicButton.getDrawable()).getCreatedFromResId());
			assertFalse(music(menu).isPlaying());
		} finally {
			FrameworkVariables.hasDifficulties = true;
		}
	}

	@Test
	public void musicSwitchPlaysAgainAfterTheMenuIsDestroyed() {
		FrameworkMenu menu = openMenu();
		FrameworkGame game = start(FrameworkGame.class, new Intent(context(), FrameworkGame.class).putExtra("level", 1));
		// The menu is destroyed while the game stays open. Switching music off and on from the
		// game's pause dialog must still play the player kept in the application globals.
		destroy(menu);
		game.findViewById(R.id.initialDialogButton).performClick();
		game.pauseGame();
		game.findViewById(R.id.musicButton).performClick();
		game.findViewById(R.id.musicButton).performClick();
		assertTrue(music(menu).isPlaying());
	}

	@Test
	public void menuButtonsOpenTheirScreensAndBuyProOpensProUrl() {
		FrameworkMenu menu = openMenu();
		int[] icons = { R.drawable.framework_options, R.drawable.framework_help, R.drawable.framework_ranking,
				R.drawable.framework_rate, R.drawable.framework_more_apps };
		Class<?>[] screens = { FrameworkOptions.class, FrameworkHelp.class, FrameworkRanking.class,
				FrameworkLikeThisGame.class, FrameworkOtherApps.class };
		for (int i = 0; i < icons.length; i++) {
			// The icons are tapped in order, and each must open its matching screen class.
			imageButton(menu.interfaceHolder, icons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		find(menu.interfaceHolder, android.widget.Button.class, "Play").performClick();
		assertEquals(FrameworkLevels.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		imageButton(menu.interfaceHolder, R.drawable.framework_buy_pro).performClick();
		assertEquals(FrameworkVariables.PRO_URL, shadowOf(menu).getNextStartedActivity().getDataString());
	}

	@Test
	public void freeVersionPlacesBannerAtTheBottomAndRemovesItOnDestroy() {
		FrameworkMenu menu = openMenu();
		FrameLayout container = menu.findViewById(R.id.container);
		settle(300);
		// The banner is taken after a first settle and looked up again after a second one. The
		// same view must still be there, so a failed load does not replace it.
		AdView banner = container.findViewById(FrameworkAds.ADVIEW_ID);
		settle(300);
		assertSame("a failed load is retried once", banner, container.findViewById(FrameworkAds.ADVIEW_ID));
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner keeps bottom gravity inside the container.
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		destroy(menu);
		// Destroying the menu removes the banner from the container.
		assertNull(container.findViewById(FrameworkAds.ADVIEW_ID));
	}
}
