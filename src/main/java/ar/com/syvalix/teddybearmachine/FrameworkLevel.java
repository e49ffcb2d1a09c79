/*
 * Serializable record of one level's progress (best score, medals, completion), plus static rules
 * over a number-keyed Hashtable of levels. isEnabled first requires the pro version for pro
 * levels. It then requires that either the whole previous group or just the previous level is
 * completed. totalPoints sums the best scores.
 */
package ar.com.syvalix.teddybearmachine;

import java.io.Serializable;
import java.util.Hashtable;

public class FrameworkLevel implements Serializable {

	private static final long serialVersionUID = -8305945954836480550L;
	public int number, difficultyLevel;
	public int highestScore = 0;
	public int medals = 0;
	public boolean completed = false;

	public FrameworkLevel(int number, int difficultyLevel, int highestScore,
			int medals, boolean completed) {
		this.number = number;
		this.difficultyLevel = difficultyLevel;
		this.highestScore = highestScore;
		this.medals = medals;
		this.completed = completed;
	}

	public boolean isPro() {
		return isPro(number);
	}

	public static boolean isEnabled(int number,
			Hashtable<Integer, FrameworkLevel> levels) {
		boolean enabled = true;
		enabled &= (!isPro(number) || FrameworkVariables.isProVersion);
		if (!enabled)
			return false;
		if (FrameworkVariables.levelGroupSize > 0) {
			// a level group is unlocked once every level of the previous group is completed
			if (number > FrameworkVariables.levelGroupSize) {
				// With groups of 5, level 12 is in group 11/5 + 1 = 3, so levels 6 to 10 must all
				// be completed; levels 1 to 5 skip this check.
				int group = (int) (Math.floor((number - 1) / FrameworkVariables.levelGroupSize) + 1);
				int firstNumberPreviousGroup = FrameworkVariables.levelGroupSize
						* (group - 2) + 1;
				if (firstNumberPreviousGroup < 1)
					firstNumberPreviousGroup = 1;
				int lastNumberPreviousGroup = FrameworkVariables.levelGroupSize
						* (group - 1);
				for (int i = firstNumberPreviousGroup; i <= lastNumberPreviousGroup; i++) {
					if (levels.get(i) == null || !levels.get(i).completed) {
						return false;
					}
				}
			}
		} else if (number != 1) {
			// Without groups, a level needs its predecessor to be present and completed; level 1
			// is open.
			FrameworkLevel previous = levels.get(number - 1);
			return !(previous == null || !previous.completed);
		}
		return true;
	}

	public static int totalPoints(Hashtable<Integer, FrameworkLevel> levels) {
		int total = 0;
		// Keys 0 through totalLevels are summed, and absent keys add nothing.
		for (int i = 0; i <= FrameworkVariables.totalLevels; i++) {
			if (levels.get(i) != null) {
				total += levels.get(i).highestScore;
			}
		}
		return total;
	}

	public static boolean isPro(int number) {
		return (number > FrameworkVariables.freeLevels);
	}
}
