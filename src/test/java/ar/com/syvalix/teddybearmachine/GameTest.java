package ar.com.syvalix.teddybearmachine;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.Test;

public class GameTest extends AppTestCase {

	FrameworkGame play(int level) {
		Intent intent = new Intent(context(), FrameworkGame.class);
		intent.putExtra("level", level);
		return start(FrameworkGame.class, intent);
	}

	/** Lifts every body that an objective asks for into the top of the machine. */
	static void liftObjectives(FrameworkGame g) {
		PhysicsWorld world = world(g.game);
		synchronized (world) {
			for (Body b = world.world.getBodyList(); b != null; b = b.getNext())
				if (g.game.objectives.containsKey(b.getUserData()))
					b.setTransform(new Vec2(b.getPosition().x, world.c2b((float) g.screenHeight) * 0.9f), 0);
		}
	}

	@Test
	public void finishedLevelSendsScoreAndShowsRanks() {
		FrameworkGame g = play(1);
		g.findViewById(R.id.initialDialogButton).performClick();
		assertFalse(g.paused);
		liftObjectives(g);
		waitFor(() -> g.showingFinishDialog);
		assertTrue(g.success);
		waitFor(() -> ((TextView) g.findViewById(R.id.levelRank)).getText().toString().equals("# 1 "));
		assertEquals("# 1 ", ((TextView) g.findViewById(R.id.gameRank)).getText().toString());
		assertEquals(1, prefs().getInt("userId", 0));
	}
}
