/*
 * Checks FrameworkLevel's unlock rule and point total on a plain Hashtable keyed by level number,
 * with no screen started. isProVersion is a static flag, so it is set back to false after the test
 * so that later tests start from the free version.
 */
package ar.com.syvalix.teddybearmachine;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

public class FrameworkLevelTest {

	@After
	public void freeVersion() {
		FrameworkVariables.isProVersion = false;
	}

	@Test
	public void eachLevelNeedsThePreviousCompletedAndProLevelsThePro() {
		Hashtable<Integer, FrameworkLevel> levels = new Hashtable<Integer, FrameworkLevel>();
		assertTrue(FrameworkLevel.isEnabled(1, levels));
		assertFalse(FrameworkLevel.isEnabled(2, levels));
		// A stored level 1 that is not completed still keeps level 2 locked; only completed = true
		// opens it.
		levels.put(1, new FrameworkLevel(1, 2, 100, 1, false));
		assertFalse(FrameworkLevel.isEnabled(2, levels));
		levels.get(1).completed = true;
		assertTrue(FrameworkLevel.isEnabled(2, levels));
		for (int i = 1; i <= 70; i++)
			levels.put(i, new FrameworkLevel(i, 2, 10, 1, true));
		// Seventy completed levels of 10 points each give 700. Level 71 opens only with the pro
		// flag, and 72 stays locked because no level 71 is stored.
		assertFalse(FrameworkLevel.isEnabled(71, levels));
		FrameworkVariables.isProVersion = true;
		assertTrue(FrameworkLevel.isEnabled(71, levels));
		assertFalse(FrameworkLevel.isEnabled(72, levels));
		assertEquals(700, FrameworkLevel.totalPoints(levels));
	}
}
