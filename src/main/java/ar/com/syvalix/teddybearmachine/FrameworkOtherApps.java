/*
 * Lists other apps from a remote text list, with the same title, back button, music and animation
 * thread as the options screen. loadApps reads a cached list from preferences on a background
 * thread, refetches it when missing or stale, then sets showApps and sends an empty message. The
 * UI-thread handler treats a message carrying an Integer as a finished image download; any other
 * message, including every animation frame, runs showApps or downloadImages when its flag is set,
 * clearing the flag first. showApps builds one table row per listed app and then arms
 * downloadImages, which starts one download thread per line. Each download thread stores its
 * bitmap in images and sends back its line index.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class FrameworkOtherApps extends Activity {
	Handler mHandler;
	ViewGroup menuContainer;
	ViewGroup interfaceHolder;
	FrameworkSurfaceView f;
    AnimationThread animationThread;
    private float titleHeight;
	Game game;
	public double screenWidth;
	public double screenHeight;
	public float density;
	TableLayout table;
	TextView loading;
	LinearLayout centerLayout;
	public int difficultyLevel = FrameworkVariables.NORMAL;
	public boolean musicEnabled = true;
	private boolean soundEnabled = true;
	/**
	 * Milliseconds from System.currentTimeMillis at the last successful fetch, kept in preferences
	 * under the same key.
	 */
	public long otherAppsUpdateTime = 0;
	/**
	 * The raw list, one app per line. It holds the text "null" when nothing is cached, and it is
	 * written on background threads and read by the handler.
	 */
	String otherApps;
	/**
	 * Keyed by line index in the list. Hashtable is synchronized, which matters because several
	 * download threads put into it at the same time.
	 */
	Hashtable<Integer, Bitmap> images = new Hashtable<Integer, Bitmap>();
	boolean appsLoaded = false;
	/**
	 * Flags that background code sets and the handler consumes on its next message without an obj.
	 */
	boolean showApps = false;
	boolean downloadImages = false;
	boolean openingActivity = false;
	public volatile boolean viewing = false;
	FrameworkMusic music;
	FrameworkVariables frameworkVariables;
	private MediaPlayer clickSound;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.framework_menu);
		music = new FrameworkMusic(this.getApplicationContext());
	    getScreenProperties();
	    getStoredPreferences();
		game = new Game(this, screenWidth, screenHeight, density, difficultyLevel);
	    menuContainer = (ViewGroup) findViewById(R.id.container);
        interfaceHolder = (ViewGroup) findViewById(R.id.front);
        titleHeight = FrameworkMenu.createTitle(this, interfaceHolder, screenWidth, screenHeight, density);
		createInterface();
		createAnimationSurface();
		game.initializeOtherAppsAnimation();
		createMessageHandler();
		createAnimationThread();
		// Must follow createMessageHandler because the loader thread sends to mHandler when it
		// finishes.
		loadApps();
		try { clickSound = MediaPlayer.create(getApplicationContext(), R.raw.click); }
		catch(Exception e) {}
		if(!FrameworkVariables.isProVersion) FrameworkAds.placeAd(this);
    }

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	public void onPause() {
		viewing = false;
		if(!openingActivity) music.pause();
		super.onPause();
    }
	public void onResume() {
		viewing = true;
		openingActivity = false;
		if(musicEnabled) music.resume();
		super.onResume();
    }
	public void onDestroy() {
		FrameworkAds.deleteAd(this);
		if(animationThread != null)animationThread.stop = true;
		animationThread = null;
		if(clickSound != null) clickSound.release();
		super.onDestroy();
    }


	public void createInterface() {
		int width = (int)(screenWidth * 0.95);
		int left = (int)(screenWidth * 0.025);
		int top = (int)titleHeight;
		centerLayout = new LinearLayout(getApplicationContext());
		centerLayout.setBackgroundColor(FrameworkVariables.INFO_SCREENS_BACKGROUND_COLOR);
		centerLayout.setPadding(5, 5, 5, 5);
		centerLayout.setOrientation(LinearLayout.VERTICAL);
        interfaceHolder.addView(centerLayout);
        placeView(centerLayout, left, top, width, LayoutParams.WRAP_CONTENT);
        TextView bigText = new TextView(getApplicationContext());
        String text = getResources().getString(R.string.otherApps);
        bigText.setText(text);
        bigText.setPadding(0, 0, 0, 8);
        bigText.setGravity(Gravity.CENTER_HORIZONTAL);
        bigText.setTextColor(Color.WHITE);
        bigText.setTextAppearance(getApplicationContext(), R.style.boldText);
        centerLayout.addView(bigText);
        View line = new View(getApplicationContext());
		LayoutParams lineLp = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (2 * density));
		line.setLayoutParams(lineLp);
		line.setBackgroundColor(0x99FFFFFF);
        centerLayout.addView(line);
        table = new TableLayout(getApplicationContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        centerLayout.addView(table, lp);
        loading = new TextView(getApplicationContext());
        loading.setText(getResources().getString(R.string.loadingApps));
        loading.setTextColor(Color.WHITE);
        loading.setIncludeFontPadding(false);
        loading.setGravity(Gravity.CENTER_HORIZONTAL);
        loading.setTextAppearance(getApplicationContext(), R.style.boldText);
        centerLayout.addView(loading);
        LinearLayout.LayoutParams lp_loading = new LinearLayout.LayoutParams((int) (200 * density), LayoutParams.WRAP_CONTENT);
        // A 200 dp wide label centred by the margin width/2 - 100 dp; for example, 456 - 300 gives
        // 156 px at density 1.5.
        lp_loading.setMargins((int) (width / 2 - 200 * density / 2), (int) (20 * density), 0, 0);
        loading.setLayoutParams(lp_loading);
        Button b = new Button(getApplicationContext());
        b.setText(getResources().getString(R.string.back));
		b.setTextColor(Color.BLACK);
		b.setOnClickListener(backListener);
		b.setIncludeFontPadding(false);
        b.setTextAppearance(getApplicationContext(), R.style.boldText);
        b.setBackgroundResource(R.drawable.framework_buttonstates);
        centerLayout.addView(b);
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(Math.min((int)(190 * density), (int)(120 * screenWidth / 320)), LayoutParams.WRAP_CONTENT);
		lpb.setMargins(width / 2 - Math.min((int)(95 * density), (int)(60 * screenWidth / 320)), (int)(20 * density), 0, 0);
		b.setPadding((int)(30 * density), (int)(7 * density), (int)(30 * density), (int)(13 * density));
		b.setLayoutParams(lpb);
		if(screenHeight > screenWidth) {
	        // Here the caps are scaled by density before the min. At 720 px wide and density 2,
	        // the title is min(60, 22 × 720 / 320 / 2) = 24.75.
	        bigText.setTextSize((float) Math.min(30 * density, 22 * screenWidth / 320 / density));
			b.setTextSize((float) Math.min(25 * density, 17 * screenWidth / 320 / density));
			loading.setTextSize((float) Math.min(28 * density, 17 * screenWidth / 320 / density));
		}
		else {
	        bigText.setTextSize((float) Math.min(25 * density, 21 * screenHeight / 320 / density));
			b.setTextSize((float) Math.min(23 * density, 17 * screenHeight / 320 / density));
			loading.setTextSize((float) Math.min(24 * density, 17 * screenHeight / 320 / density));
		}
		interfaceHolder.setPadding(0, 0, 0, (int)(65 * density));
    }
    
    public void placeView(View v, int left, int top, int width, int height) {
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.setMargins(left, top, 0, 0);
        v.setLayoutParams(lp);
    }
    
	public void loadApps() {
		// Runs off the UI thread because updateApps makes a blocking HTTP request.
		new Thread() { public void run() {
			SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
			otherAppsUpdateTime = settings.getLong("otherAppsUpdateTime", 0);
			otherApps = settings.getString("otherApps", "null");
			// refresh the cached list when missing or older than a minute
			if(otherApps.equals("null") || System.currentTimeMillis() - otherAppsUpdateTime > 60000)
				updateApps();
			// Set even when the fetch failed, so showApps then works from whatever otherApps
			// holds.
			showApps = true;
			mHandler.sendMessage(new Message());
		} }.start();
	}
	
	/**
	 * Runs on the loadApps thread. An empty body leaves both the cache and otherApps unchanged. A
	 * failed request, including an error status turned into an exception by BasicResponseHandler,
	 * is only printed, so the cached list stays in use.
	 */
	public void updateApps() {
		HttpClient client = new DefaultHttpClient();
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = client.execute(new HttpGet(FrameworkVariables.APPS_API_URL + "apps.txt"), responseHandler);
			if(!responseBody.equals("")) {
				SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("otherApps", responseBody);
				editor.putLong("otherAppsUpdateTime", System.currentTimeMillis());
				// commit writes synchronously, which is acceptable here because this code runs on
				// a background thread.
				editor.commit();
				otherApps = responseBody;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showApps() {
		if(otherApps != "null") {
			String[] appsArray = otherApps.split("\n");
			for(int i = 0; i < appsArray.length; i++) {
				// line format: image|package|name|spanish name
				String[] appArray = appsArray[i].split("\\|");
				// Lines with fewer than three fields are skipped, as is the line whose package
				// field matches this app's own package.
				if(appArray.length > 2 && !appArray[1].equals(getPackageName())) {
					TableRow row = new TableRow(getApplicationContext());
					row.setPadding((int)(6 * density), (int)(6 * density), (int)(6 * density), (int)(6 * density));
		        	// appListener reads this store URL back from the tag when the row is tapped.
		        	row.setTag("http://market.android.com/details?id=" + appArray[1]);
		        	row.setOnClickListener(appListener);
		        	TextView text = new TextView(getApplicationContext());
		        	text.setPadding((int)(12 * density), 0, 0, 0);
		   	        text.setGravity(Gravity.CENTER_VERTICAL);
		   	        text.setTextColor(Color.WHITE);
			        // Scales with the shorter side; at 480 px and density 1.5 this is min(21, 18 ×
			        // 480 / 320 / 1.5) = 18.
			        text.setTextSize((float) Math.min(21, 18 * Math.min(screenHeight, screenWidth) / 320 / density));
			        text.setTextAppearance(getApplicationContext(), R.style.boldText);
					// Uses the fourth field under a Spanish locale when it exists, otherwise the
					// third.
					try { if(Locale.getDefault().getLanguage().equals("es") && appArray.length > 3) text.setText(appArray[3]);
					else text.setText(appArray[2]);} catch(Exception e) {}
					ImageView image = new ImageView(getApplicationContext());
					// The id comes from the line index i, not the row count, so downloadImages and
					// showImage can find the view from the same index. Lines skipped above have no
					// view, so their downloads find nothing to show.
					image.setId(1234000 + i);
					// The icon is square with side min(60 dp, 40/320 of the shorter side); at 480
					// px and density 1.5 that is min(90, 60) = 60 px.
					TableRow.LayoutParams lp = new TableRow.LayoutParams(
							(int)Math.min(60 * density, 40 * Math.min(screenHeight, screenWidth) / 320),
							(int)Math.min(60 * density, 40 * Math.min(screenHeight, screenWidth) / 320));
					TableRow.LayoutParams lp2 = new TableRow.LayoutParams(
							LayoutParams.FILL_PARENT, 
							(int)Math.min(60 * density, 40 * Math.min(screenHeight, screenWidth) / 320));
		        	row.addView(image, lp);
		        	row.addView(text, lp2);
			        table.addView(row);
			        View v = new View(getApplicationContext());
	        		TableLayout.LayoutParams lpv = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (2 * density));
	        		v.setBackgroundColor(0x33FFFFFF);
	        		table.addView(v, lpv);
				}
			}
			// Once the rows are in place the loading label goes, and downloadImages is armed for a
			// later handler pass.
			centerLayout.removeView(loading);
			System.out.println("FINISHED SHOW APPS " + System.currentTimeMillis());
			downloadImages = true;
			
			// The handler checks downloadImages before calling showApps, so the flag just set is
			// seen only on a later empty message. This thread makes sure one arrives even when no
			// animation frames are being posted.
			new Thread() {				
				@Override
				public void run() {
					try { sleep(10); } catch(InterruptedException e) {}
					mHandler.sendMessage(new Message());
				}
			}.start();
		}
	}
	
	/**
	 * Reparses the whole list and starts one thread per line with no limit. The length check
	 * inside each thread mirrors the one in showApps, but the own-package filter does not.
	 */
	public void downloadImages() {
		if(otherApps != "null") {
			String[] appsArray = otherApps.split("\n");
			for(int i = 0; i < appsArray.length; i++) {
				final int imageNumber = i;
				final String[] appArray = appsArray[i].split("\\|");
				new Thread() { public void run() {
					if(appArray.length > 2) {
						try {
							URL imageurl = new URL(FrameworkVariables.APPS_API_URL + "imagenes/" + appArray[0]);
							InputStream imageStream = imageurl.openConnection().getInputStream();
							Bitmap downloadedImage = BitmapFactory.decodeStream(imageStream);
							imageStream.close();
							// A null bitmap from decodeStream makes Hashtable.put throw; the catch
							// below absorbs it, and no message is sent for that index.
							images.put(imageNumber, downloadedImage);
							Message m = new Message();
							// The index in obj tells the handler to call showImage, which keeps
							// view updates on the UI thread.
							m.obj = imageNumber;
							mHandler.sendMessage(m);
						} catch(Exception e) {
							e.printStackTrace();
						}
					} }
				}.start();
			}
		}
	}
	
	/**
	 * A line with no row has no view, so findViewById returns null; the resulting exception is
	 * swallowed and nothing is shown.
	 */
	public void showImage(int number) {
		int i = 1234000 + number;
		try {
			ImageView i1 = (ImageView)findViewById(i);
			i1.setImageBitmap(images.get(number));
		} catch(Exception e) {}
	}

	public void getScreenProperties() {
	    Display display = getWindowManager().getDefaultDisplay();
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    final DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    density = dm.density;
	}
	
	public void getStoredPreferences() {
		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
		if(FrameworkVariables.hasDifficulties) {
			difficultyLevel = settings.getInt("difficultyLevel", FrameworkVariables.NORMAL);
		}
		soundEnabled = settings.getBoolean("soundEnabled", true);
		musicEnabled = settings.getBoolean("musicEnabled", true);
	}
    
	/**
	 * Created on the UI thread in onCreate, so every branch here runs on the UI thread.
	 */
	public void createMessageHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				executeThreadActions();
				// a message carrying an index means that image finished downloading
				if(msg.obj != null) showImage((Integer)msg.obj);
				else {
					if(downloadImages) {
						downloadImages = false;
						downloadImages();
					}
					if(showApps) {
						showApps = false;
						showApps();
					}
				}
			}
		};
	}

	public void createAnimationSurface() {
		f = new FrameworkSurfaceView(getApplicationContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)screenWidth, (int)screenHeight);
		lp.setMargins(0, 0, 0, 0);
		menuContainer.addView(f, 0, lp);
	}
	
    public void createAnimationThread() {
        animationThread = new AnimationThread();
        animationThread.start();
    }
    public void executeThreadActions() {
    	
    }
    
	/**
	 * Opens the row's tagged URL with ACTION_VIEW. openingActivity is not set here, so leaving
	 * this way pauses the music in onPause.
	 */
	private View.OnClickListener appListener = new View.OnClickListener() {
		public void onClick(View v) {
			String url = (String) v.getTag();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try { if(clickSound != null && soundEnabled) clickSound.start(); }
			catch(Exception e) {}
			// Set before finish so the following onPause leaves the music playing.
			openingActivity = true;
			finish();
		}
	};
	
    
   	class AnimationThread extends Thread {
		volatile boolean stop = false;
		public void run() {
			// As on the options screen, frames run back to back while viewing, and each one sends
			// a message without obj that can trigger pending list work.
			while(stop != true) {
				if(viewing && game != null) {
					game.calculateOtherAppsAnimation();
					game.drawOtherAppsAnimation(f);
					mHandler.sendMessage(new Message());
				}
				else {
					try {
						sleep(40);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
   	
}
