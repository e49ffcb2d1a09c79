/*
 * Launches the activity that the manifest names as launcher, the way a user would, and waits for
 * its views to settle. It then prints each visible text and image from top to bottom and saves a
 * PNG of the whole window under target. gather walks the visible view tree, and collect sorts
 * those views by their place on screen before turning each one into a line.
 */
package ar.com.syvalix.teddybearmachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as a user would: the launcher activity of the manifest,
 * with the servers' stand-in on a loopback port. Prints what the screen shows and saves a picture
 * of it to target/start.png. Run it with: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity screen = start(launcher, launch);
		View window = screen.getWindow().getDecorView();

		List<String> shown = new ArrayList<String>();
		// Each round settles the main looper for a while and then collects again from an empty
		// list, so lines are never doubled; it gives up after 100 rounds.
		for (int i = 0; i < 100 && (shown.isEmpty() || shown.contains(screen.getString(R.string.loading))); i++) {
			settle(50);
			shown.clear();
			collect(window, shown);
		}
		System.out.println("The screen shows, top to bottom:");
		for (String line : shown)
			System.out.println("  " + line);

		// The bitmap takes the decor view's laid-out size, and the file path is relative to the
		// working directory.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the window: " + file.getAbsolutePath());
	}

	/** Each visible text and image button, ordered by their top on the screen. */
	private static void collect(View root, List<String> shown) {
		List<View> views = new ArrayList<View>();
		gather(root, views);
		// Views sort by their top edge and then by their left edge; each comparison calls location
		// again.
		views.sort(java.util.Comparator.<View>comparingInt(v -> location(v)[1]).thenComparingInt(v -> location(v)[0]));
		Resources resources = root.getResources();
		for (View v : views) {
			// A Button is a TextView, so it lands in the first branch and is labelled by its text.
			// A clickable ImageView is named by the resource entry that Robolectric's shadow
			// records for its drawable. Other images with a drawable print as "image", and empty
			// views print nothing.
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				shown.add((v.isClickable() ? "button: " : "text: ") + ((TextView) v).getText());
			else if (v instanceof ImageView && v.isClickable() && ((ImageView) v).getDrawable() != null)
				shown.add("button: " + resources.getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
			else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
				shown.add("image");
		}
	}

	private static void gather(View v, List<View> views) {
		// Any view that is not VISIBLE, invisible or gone, drops out together with its whole
		// subtree, even if some children are marked visible.
		if (v.getVisibility() != View.VISIBLE)
			return;
		views.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				gather(((ViewGroup) v).getChildAt(i), views);
	}

	private static int[] location(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		return xy;
	}
}
