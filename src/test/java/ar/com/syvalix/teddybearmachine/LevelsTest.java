/*
 * Tests the level selector screen. Each level has a button found by its number as tag and a number
 * label found by the same number as id. The selector fills its grid after it starts, so open waits
 * for the button of the last level. store writes a serialized table of results for one difficulty
 * and sets lastLevelsUpdateTime for that difficulty to 5.
 */
package ar.com.syvalix.teddybearmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LevelsTest extends AppTestCase {

	FrameworkLevels open() {
		FrameworkLevels levels = start(FrameworkLevels.class);
		// The button of level totalLevels is added last, so once it exists the whole grid is
		// present.
		waitFor(() -> levels.interfaceHolder.findViewWithTag(FrameworkVariables.totalLevels) != null);
		return levels;
	}

	static int background(View levelButton) {
		// The resource id the background was created from tells which medal, if any, a level
		// button shows.
		return shadowOf(levelButton.getBackground()).getCreatedFromResId();
	}

	static void store(int difficulty, FrameworkLevel... done) {
		// Results are keyed by their number, so storing two results for the same level keeps only
		// the last one.
		Hashtable<Integer, FrameworkLevel> levels = new Hashtable<Integer, FrameworkLevel>();
		for (FrameworkLevel level : done)
			levels.put(level.number, level);
		prefs().edit().putString("levels" + difficulty, FrameworkSerializer.serialize(levels))
				.putLong("lastLevelsUpdateTime" + difficulty, 5).commit();
	}

	@Test
	public void selectorOpensLevelOneLocksTheRestAndMarksPro() {
		FrameworkLevels levels = open();
		// The holder contains one child per level plus one more.
		assertEquals(1 + FrameworkVariables.totalLevels, levels.interfaceHolder.getChildCount());
		assertEquals("1", ((TextView) levels.interfaceHolder.findViewById(1)).getText().toString());
		// Label 71 reads "PRO" instead of its number, which marks the first pro level.
		assertEquals("PRO", ((TextView) levels.interfaceHolder.findViewById(71)).getText().toString());
		assertEquals(R.drawable.framework_level_button_no_medal, background(levels.interfaceHolder.findViewWithTag(1)));
		assertEquals(R.drawable.framework_disabled_level_button, background(levels.interfaceHolder.findViewWithTag(2)));

		// A locked level shows the completePreviousLevels toast and starts no screen.
		levels.interfaceHolder.findViewWithTag(2).performClick();
		assertEquals(levels.getString(R.string.completePreviousLevels), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(levels).getNextStartedActivity());

		levels.interfaceHolder.findViewWithTag(1).performClick();
		assertEquals(1, shadowOf(levels).getNextStartedActivity().getIntExtra("level", 0));

		// A pro level in the free version opens an alert. Its positive button opens PRO_URL; the
		// settle lets the click's work reach the main looper first.
		levels.interfaceHolder.findViewWithTag(71).performClick();
		AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(levels.getString(R.string.proLevel), shadowOf(pro).getTitle().toString());
		pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(40);
		assertEquals(FrameworkVariables.PRO_URL, shadowOf(levels).getNextStartedActivity().getDataString());
	}

	@Test
	public void storedResultsOfTheChosenDifficultyGiveColoursMedalsAndOpenLevels() {
		// On hard, 3, 2 and 1 medals give gold, silver and bronze. Level 4, stored but not
		// completed, shows no medal, and level 5 stays locked because level 4 is not completed.
		store(3, new FrameworkLevel(1, 3, 500, 3, true), new FrameworkLevel(2, 3, 300, 2, true),
				new FrameworkLevel(3, 3, 100, 1, true), new FrameworkLevel(4, 3, 0, 0, false));
		prefs().edit().putInt("difficultyLevel", FrameworkVariables.HARD).commit();
		FrameworkLevels levels = open();
		assertEquals(R.drawable.framework_level_button_gold, background(levels.interfaceHolder.findViewWithTag(1)));
		assertEquals(R.drawable.framework_level_button_silver, background(levels.interfaceHolder.findViewWithTag(2)));
		assertEquals(R.drawable.framework_level_button_bronze, background(levels.interfaceHolder.findViewWithTag(3)));
		assertEquals(R.drawable.framework_level_button_no_medal, background(levels.interfaceHolder.findViewWithTag(4)));
		assertEquals(R.drawable.framework_disabled_level_button, background(levels.interfaceHolder.findViewWithTag(5)));
		assertEquals(FrameworkVariables.COMPLETED_LEVEL_NUMBER_COLOR, ((TextView) levels.interfaceHolder.findViewById(3)).getCurrentTextColor());
		assertEquals(FrameworkVariables.LEVEL_NUMBER_COLOR, ((TextView) levels.interfaceHolder.findViewById(4)).getCurrentTextColor());

		// Under Normal, the hard results do not count, so level 2 is locked again.
		prefs().edit().putInt("difficultyLevel", FrameworkVariables.NORMAL).commit();
		FrameworkLevels normal = open();
		assertEquals(R.drawable.framework_disabled_level_button, background(normal.interfaceHolder.findViewWithTag(2)));
	}
}
