/*
 * Tests FrameworkRanking against the HTTP server that AppTestCase points the API URLs at. submit
 * sends scores with the same query the game uses and returns the user id from the reply. The table
 * holds two children for each row, so rows halves the child count and cell reads child row * 2.
 * open waits for the expected row count because the table is filled only after the reply arrives.
 */
package ar.com.syvalix.teddybearmachine;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Clock;
import java.time.Duration;

import org.junit.Test;

public class RankingTest extends AppTestCase {

	/** Sends a score as the game does and returns the user id the server gives. */
	int submit(String name, String country, int level, int points, int total) throws Exception {
		String pkg = context().getPackageName();
		// v is the md5 of the package, name, points, total and level, joined with these separators
		// in this order. The difficulty is always 2 here.
		String v = new FrameworkRanking().md5(pkg + "---" + name + "-0---" + points + "--" + total + "---" + level + "--2");
		URL url = new URL(FrameworkVariables.RANKINGS_API_URL + "puntaje.php?paquete=" + pkg + "&nombre=" + name
				+ "&dificultad=2&nivel=" + level + "&puntos=" + points + "&puntos_general=" + total + "&pais=" + country + "&v=" + v);
		try (InputStream in = url.openStream()) {
			// The reply is split on ";", and its third field is the user id.
			return Integer.parseInt(new String(in.readAllBytes()).split(";")[2]);
		}
	}

	static int rows(FrameworkRanking ranking) {
		return ranking.table.getChildCount() / 2;
	}

	static TextView cell(FrameworkRanking ranking, int row, int id) {
		return ((TableRow) ranking.table.getChildAt(row * 2)).findViewById(id);
	}

	static void tap(FrameworkRanking ranking, ViewGroup in, String text) {
		find(in, TextView.class, text).performClick();
	}

	FrameworkRanking open(Intent intent, int expectedRows) {
		FrameworkRanking ranking = start(FrameworkRanking.class, intent);
		waitFor(() -> rows(ranking) == expectedRows);
		return ranking;
	}

	@Test
	public void gameRankingPagesByThirtyFindsMeAndFiltersByCountry() throws Exception {
		int me = 0;
		for (int i = 1; i <= 35; i++) {
			// Player i scores i points with a total of i * 100. Every fifth player, 5 through 35,
			// is from AR, which gives 7 AR players, and player35 leads with 3500.
			int id = submit("player" + i, i % 5 == 0 ? "AR" : "US", 1, i, i * 100);
			if (i == 3)
				me = id;
		}
		prefs().edit().putInt("userId", me).putString("country", "AR").commit();
		// Without a levelNumber extra the screen shows the game ranking by total, thirty rows per
		// page.
		FrameworkRanking ranking = open(new Intent(context(), FrameworkRanking.class), 30);
		assertEquals("1", cell(ranking, 0, R.id.position).getText().toString());
		assertEquals("player35", cell(ranking, 0, R.id.name).getText().toString());
		assertEquals("3500", cell(ranking, 0, R.id.points).getText().toString());
		assertEquals("AR", cell(ranking, 0, R.id.country).getText().toString());

		// Next shows the five rows left, starting at position 31; Previous goes back to position
		// 1.
		tap(ranking, ranking.pagination, "Next");
		waitFor(() -> rows(ranking) == 5);
		assertEquals("31", cell(ranking, 0, R.id.position).getText().toString());
		tap(ranking, ranking.pagination, "Previous");
		waitFor(() -> rows(ranking) == 30);
		assertEquals("1", cell(ranking, 0, R.id.position).getText().toString());

		// Tapping "Global" leaves only the 7 AR players, from player35 down to player5, and
		// relabels the button "Local"; tapping "Local" brings back all players.
		tap(ranking, ranking.centerLayout, "Global");
		waitFor(() -> rows(ranking) == 7);
		assertEquals("Local", ranking.countryFilter.getText().toString());
		assertEquals("player35", cell(ranking, 0, R.id.name).getText().toString());
		assertEquals("player5", cell(ranking, 6, R.id.name).getText().toString());
		tap(ranking, ranking.centerLayout, "Local");
		waitFor(() -> rows(ranking) == 30);

		// Me shows the page that holds the user. player3 ranks 33rd of 35, so the page has
		// positions 31 to 35 and player3 is its third row, in white.
		tap(ranking, ranking.centerLayout, "Me");
		waitFor(() -> rows(ranking) == 5);
		assertEquals("player3", cell(ranking, 2, R.id.name).getText().toString());
		assertEquals(0xffffffff, cell(ranking, 2, R.id.name).getCurrentTextColor());
	}

	@Test
	public void aRankingWithNoResultsKeepsThePageOffset() throws Exception {
		for (int i = 1; i <= 30; i++)
			submit("player" + i, "US", 1, i, i * 100);
		// Every player is from the US and the stored country is AR, so the country filter finds no
		// one.
		prefs().edit().putString("country", "AR").commit();
		FrameworkRanking ranking = open(new Intent(context(), FrameworkRanking.class), 30);
		tap(ranking, ranking.centerLayout, "Global");
		// Zero rows is also the state before any reply arrives, so the test waits for the loading
		// text to disappear instead of for a row count.
		waitFor(() -> !texts(ranking.centerLayout).contains(ranking.getString(R.string.loadingRanking)));
		assertEquals(0, rows(ranking));
		// After an empty result, Local shows page one again, starting at position 1.
		tap(ranking, ranking.centerLayout, "Local");
		waitFor(() -> rows(ranking) == 30);
		assertEquals("1", cell(ranking, 0, R.id.position).getText().toString());
	}

	@Test
	public void levelRankingFiltersByPeriod() throws Exception {
		Clock now = server.clock;
		// The server clock is moved back to date the scores 40 days, 10 days and 0 days old.
		server.clock = Clock.offset(now, Duration.ofDays(-40));
		submit("old", "US", 4, 900, 900);
		server.clock = Clock.offset(now, Duration.ofDays(-10));
		submit("month", "US", 4, 800, 800);
		server.clock = now;
		submit("today", "US", 4, 700, 700);
		// The level 5 score must not appear in the level 4 ranking.
		submit("otherLevel", "US", 5, 999, 999);
		Intent intent = new Intent(context(), FrameworkRanking.class);
		intent.putExtra("levelNumber", 4);
		FrameworkRanking ranking = open(intent, 3);
		assertTrue(texts(ranking.centerLayout).contains("Ranking Level 4 - Normal"));
		String[] periods = { "Day", "Week", "Month", "Year", "All" };
		// Day and Week show only today's score, Month adds the 10-day-old one, and Year and All
		// add the 40-day-old one.
		int[] expected = { 1, 1, 2, 3, 3 };
		for (int i = 0; i < periods.length; i++) {
			// Clearing the table first makes the wait see the new reply instead of the rows of the
			// previous period.
			ranking.table.removeAllViews();
			tap(ranking, ranking.centerLayout, periods[i]);
			int rows = expected[i];
			waitFor(() -> rows(ranking) == rows);
		}
		// After All, "old" leads with 900 points.
		assertEquals("old", cell(ranking, 0, R.id.name).getText().toString());
		find(ranking.centerLayout, Button.class, "Back").performClick();
		assertTrue(ranking.isFinishing());
	}
}
