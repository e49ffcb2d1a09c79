package ar.com.syvalix.teddybearmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableRow;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Options, help, other apps and the like-this-game form. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTestCase {

	@Test
	public void optionsToggleFromRowOrBoxStoreAndReachTheRunningWorld() {
		FrameworkOptions options = start(FrameworkOptions.class);
		// The world comes from the application's globals under "menuWorld", so the later
		// assertions prove the options screen changes the very object that draws the menu.
		PhysicsWorld world = (PhysicsWorld) ((FrameworkApplication) options.getApplication()).globals.get("menuWorld");
		View row = options.interfaceHolder.findViewWithTag("showBackground");
		CheckBox box = row.findViewById(R.id.checkboxLineCheckbox);
		assertTrue(box.isChecked());
		// The click goes to the whole row, not to the box, so this checks that the row passes the
		// toggle on to its checkbox.
		row.performClick();
		assertFalse(box.isChecked());
		// The default is true, so this passes only if false was actually written.
		assertFalse(prefs().getBoolean("showBackground", true));
		assertFalse(world.showBackground);
		// The sample point sits 16 dp from the top-left corner; at density 2 that is pixel (32,
		// 32).
		int x = (int) (16 * options.density), y = (int) (16 * options.density);
		assertEquals(0xff999999, drawn(world, options).getPixel(x, y));
		row.performClick();
		assertTrue(world.showBackground);
		// With the background back on, the pixel must match the background bitmap at the same
		// coordinates, which holds only while that bitmap is drawn unscaled from the origin.
		assertEquals(world.backgroundBitmap.getPixel(x, y), drawn(world, options).getPixel(x, y));
		CheckBox antiAlias = options.interfaceHolder.findViewWithTag("antiAlias").findViewById(R.id.checkboxLineCheckbox);
		antiAlias.performClick();
		assertFalse(prefs().getBoolean("antiAlias", true));
		assertFalse(world.antiAlias);
		for (String option : new String[] { "showEffects", "showMachineControls" })
			assertNotNull(options.interfaceHolder.findViewWithTag(option));
		find(options.interfaceHolder, Button.class, "Back").performClick();
		assertTrue(options.isFinishing());
	}

	/**
	 * Renders the world into a fresh ARGB_8888 bitmap the size the options screen measured, with
	 * fractional sizes truncated by the casts.
	 */
	static Bitmap drawn(PhysicsWorld world, FrameworkOptions screen) {
		Bitmap picture = Bitmap.createBitmap((int) screen.screenWidth, (int) screen.screenHeight, Bitmap.Config.ARGB_8888);
		world.draw(new Canvas(picture));
		return picture;
	}

	@Test
	public void helpShowsTheGameHelpAndBack() {
		FrameworkHelp help = start(FrameworkHelp.class);
		assertTrue(texts(help.interfaceHolder).contains(help.getString(R.string.game_help)));
		find(help.interfaceHolder, Button.class, "Back").performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void otherAppsListsTheServersAppsButThisOneWithIconsAndMarketLinks() throws Exception {
		FrameworkOtherApps apps = start(FrameworkOtherApps.class);
		// Rows arrive from the server in the background, so the test waits for all four before
		// reading them.
		waitFor(() -> apps.table.getChildCount() == 4);
		TableRow first = (TableRow) apps.table.getChildAt(0);
		assertEquals("Marble Run", ((android.widget.TextView) first.getChildAt(1)).getText().toString());
		assertFalse(texts(apps.table).contains("Teddy Bear Machine"));
		// Icons load after their rows, so they get a separate wait.
		waitFor(() -> ((ImageView) first.getChildAt(0)).getDrawable() != null);
		first.performClick();
		assertEquals("http://market.android.com/details?id=com.example.marblerun", shadowOf(apps).getNextStartedActivity().getDataString());

		// With the server stopped, the second visit can only fill its four rows from what the
		// first visit kept, and under Spanish it must show the Spanish name.
		server.stop();
		Locale english = Locale.getDefault();
		Locale.setDefault(new Locale("es"));
		try {
			FrameworkOtherApps cached = start(FrameworkOtherApps.class);
			waitFor(() -> cached.table.getChildCount() == 4);
			assertTrue(texts(cached.table).contains("Carrera de Canicas"));
		} finally {
			// The default locale is restored even when an assertion fails, so later tests do not
			// run in Spanish.
			Locale.setDefault(english);
		}
	}

	@Test
	public void likeThisGameLeadsToRatingOrToTheFeedbackForm() {
		FrameworkLikeThisGame like = start(FrameworkLikeThisGame.class);
		find(like.contentLayout, Button.class, "Yes").performClick();
		assertTrue(texts(like.contentLayout).contains(like.getString(R.string.greatPleaseRate)));
		find(like.contentLayout, Button.class, "Rate it").performClick();
		assertEquals("http://market.android.com/details?id=" + like.getPackageName(), shadowOf(like).getNextStartedActivity().getDataString());

		FrameworkLikeThisGame dislike = start(FrameworkLikeThisGame.class);
		find(dislike.contentLayout, Button.class, "No").performClick();
		// Sending with an empty message must show the noOpinion error and reach the server with
		// nothing.
		find(dislike.contentLayout, Button.class, "Send").performClick();
		assertEquals(dislike.getString(R.string.noOpinion), dislike.messageError.getText().toString());
		assertTrue(server.messages.isEmpty());
		dislike.messageField.setText("Too hard");
		dislike.emailField.setText("me@example.com");
		find(dislike.contentLayout, Button.class, "Send").performClick();
		assertTrue(texts(dislike.contentLayout).contains(dislike.getString(R.string.dislikeThanks)));
		// Sending happens off the main thread, so the test waits until the server has recorded
		// exactly one message.
		waitFor(() -> server.messages.size() == 1);
		assertArrayEquals(new String[] { "me@example.com", "Teddy Bear Machine", "Too hard" }, server.messages.get(0));
	}
}
