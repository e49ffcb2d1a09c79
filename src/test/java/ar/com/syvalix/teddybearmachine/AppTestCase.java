package ar.com.syvalix.teddybearmachine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/** Runs each test against the servers' stand-in and ends every screen it started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	StandInServer server;
	final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		FrameworkVariables.RANKINGS_API_URL = server.baseUrl() + "rankings_api/";
		FrameworkVariables.APPS_API_URL = server.baseUrl() + "apps_api/";
		FrameworkVariables.FEEDBACK_API_URL = server.baseUrl() + "apps_api/";
	}

	@After
	public void endScreens() {
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (Exception e) {
				// already ended
			}
		}
		server.stop();
	}

	<T extends Activity> T start(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	<T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent(context(), activity));
	}

	/** Ends a screen as Android does when the user leaves it for good. */
	void destroy(Activity activity) {
		for (ActivityController<?> c : controllers)
			if (c.get() == activity)
				c.pause().stop().destroy();
	}

	/** Starts the screen that another one asked for. */
	Activity startNext(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return context().getSharedPreferences(FrameworkVariables.PREFS_FILE, Context.MODE_PRIVATE);
	}

	/** Lets the app's threads and the main looper run for about ms milliseconds. */
	static void settle(int ms) {
		for (int t = 0; t < ms; t += 20) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The physics world a Game runs (a private field of Game). */
	static PhysicsWorld world(Game game) {
		try {
			java.lang.reflect.Field field = Game.class.getDeclaredField("mWorld");
			field.setAccessible(true);
			return (PhysicsWorld) field.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The first view under root, itself included, that matches, or null. */
	static View find(View root, Predicate<View> match) {
		if (match.test(root))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The view of that type under root showing exactly that text. */
	static View find(View root, Class<? extends TextView> type, String text) {
		return find(root, v -> type.isInstance(v) && ((TextView) v).getText().toString().equals(text));
	}

	/** The image button under root that shows the given drawable, or null. */
	static ImageView imageButton(View root, int drawable) {
		return (ImageView) find(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
				&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable);
	}

	/** Every text shown under root, one per line. */
	static String texts(View root) {
		StringBuilder all = new StringBuilder();
		if (root instanceof TextView && root.getVisibility() == View.VISIBLE)
			all.append(((TextView) root).getText()).append('\n');
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			all.append(texts(((ViewGroup) root).getChildAt(i)));
		return all.toString();
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			settle(20);
		assertTrue(condition.getAsBoolean());
	}
}
