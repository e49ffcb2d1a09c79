package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/*
 This activity shows a form asking if the user likes the game. 
 If the user likes the game, a suggestion to rate the game in the market is shown. 
 If the user dislikes the game, a form with a field to tell us why is shown. Optionally, 
 the user can leave the e-mail, the dislike message is then posted to a server.
 */
public class FrameworkLikeThisGame extends Activity {

	// Properties shared between activities
	Game game;
	public float density;
	public double screenWidth;
	public double screenHeight;
	public int difficultyLevel = FrameworkVariables.NORMAL; // EASY, NORMAL,
															// HARD
	public boolean musicEnabled = true;
	public boolean soundEnabled = true;
	public boolean openingActivity = false; //controls the music as well
	/**
	 * Written by onResume and onPause and read by the animation thread.
	 */
	public volatile boolean viewing = false;
	
	//properties of this game
	ViewGroup menuContainer; //view added to activity
	ViewGroup interfaceHolder; //view with interface
	private float titleHeight;
	FrameworkSurfaceView surfaceView; //underlying animation surface
	FrameworkMusic music;
	EditText emailField;
	EditText messageField;
	TextView messageError;
	LinearLayout contentLayout;

	AnimationThread animationThread;
	
	private MediaPlayer clickSound;
	Handler mHandler;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.framework_like_this_game);

		// FrameworkMusic adopts the player kept in the application globals. This screen therefore
		// continues the same track, at the same position, as the screen it came from.
		music = new FrameworkMusic(getApplicationContext()); //create new music object, if was created the old one, this activity will reuse it
		getScreenProperties();
		// Metrics and preferences must be loaded before Game is built, since its constructor takes
		// them.
		getStoredPreferences();
		game = new Game(this, screenWidth, screenHeight, density, difficultyLevel); //create a game object

		menuContainer = (ViewGroup) findViewById(R.id.container);
		interfaceHolder = (ViewGroup) findViewById(R.id.front);
		
		//Create an interface screen like the other menu screens
		titleHeight = FrameworkMenu.createTitle(this, interfaceHolder, screenWidth, screenHeight, density); // create a menu screens title
		// titleHeight must already be set here, because createInterface places the panel at that
		// height.
		createInterface();		

		// *********create the animation stuff

		// Create the animation surface where the animations will be drawn
		createAnimationSurface();

		game.initializeMenuAnimation(); // start the animation, only create the items

		createMessageHandler(); // create the message handler

		// Must come after createAnimationSurface and createMessageHandler. Once viewing turns
		// true, the thread draws on surfaceView and posts to mHandler, so both must already exist.
		createAnimationThread(); // create and start the animation thread

		try {
			// clickSound may stay null here, so every click handler checks for null before
			// playing.
			clickSound = MediaPlayer.create(getApplicationContext(),R.raw.click);
		} catch (Exception e) {

		}

		// show google ad
		if (FrameworkVariables.isProVersion == false) {
			FrameworkAds.placeAd(this);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker.getInstance().activityStart(this); // Google Analytics
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this); // Google Analytics
	}

	@Override
	public void onPause() { // When the activity pauses, hibernate the thread
		viewing = false;
		// Only the back button leaves this true. Any other way out of the screen, including the
		// rate link, pauses the shared music.
		if (openingActivity == false) {
			music.pause(); //stop music only if exiting the app
		}
		super.onPause();
	}

	@Override
	public void onResume() { // When the activity resumes, reactivate the thread

		viewing = true;

		// Cleared on every resume, so a later pause that does not come from the back button stops
		// the music again.
		openingActivity = false;
		if (musicEnabled) {
			music.resume();
		}
		super.onResume();

	}

	@Override
	public void onDestroy() {

		FrameworkAds.deleteAd(this);

		// stop the animation thread
		if (animationThread != null) {
			// run() checks the flag only at the top of each iteration, so the current frame
			// finishes first. onDestroy does not wait for the thread to end.
			animationThread.stop = true;
		}
		animationThread = null;
		if (clickSound != null)
			clickSound.release();
		super.onDestroy();

	}

	// creates the common interface
	public void createInterface() {
		// The panel is 95% of the screen width and starts 2.5% from the left, so it is centred. It
		// sits just below the title. At 480 px it is 456 wide and 12 from the left.
		int layoutwidth=(int) (screenWidth * .95);
		int lx=(int) (screenWidth * .025);
		int ly=(int) titleHeight;
		
		//Create the panel of the options screen
		LinearLayout panel=new LinearLayout(getApplicationContext());	
		panel.setBackgroundColor(FrameworkVariables.INFO_SCREENS_BACKGROUND_COLOR);
		panel.setPadding(5, 5, 5, 5);
		panel.setOrientation(LinearLayout.VERTICAL);
		interfaceHolder.addView(panel);	
		placeView(panel,lx,ly,layoutwidth,LayoutParams.WRAP_CONTENT);

		//add the main text view
		TextView text1=new TextView(getApplicationContext());
		text1.setText(getResources().getString(R.string.doYouLikeThisGame));	
		text1.setPadding(0, 0, 0, 8);
		text1.setGravity(Gravity.CENTER_HORIZONTAL); //alinearlo a center
		text1.setTextColor(Color.WHITE);
		// Applied after setTextColor, so a colour defined in the style would replace white. The
		// size set further down comes later and wins.
		text1.setTextAppearance(getApplicationContext(),R.style.boldText);
		panel.addView(text1);
		
		//add a divisor view
		View divisor1=new View(getApplicationContext());
		TableLayout.LayoutParams layoutDivisor=new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,1);
		divisor1.setLayoutParams(layoutDivisor);
		divisor1.setBackgroundColor(0x99FFFFFF);
		panel.addView(divisor1);
	    //container for the content
		contentLayout=new LinearLayout(getApplicationContext());
	    contentLayout.setOrientation(LinearLayout.VERTICAL);
	    contentLayout.setGravity(Gravity.CENTER);
		contentLayout.setPadding(0, (int)(10*density), 0, (int)(10*density));
		panel.addView(contentLayout);
		//add the yes and no buttons layout
		addYesNoButtons();

		//add a divisor view
		View divisor2=new View(getApplicationContext());
		divisor2.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,1));
		divisor2.setBackgroundColor(0x99FFFFFF);
		panel.addView(divisor2);		
		
		//add the back button
		Button backButton=new Button(getApplicationContext());
		backButton.setText(getResources().getString(R.string.back));	
		backButton.setOnClickListener(backListener);	
		backButton.setTextColor(Color.BLACK);
		backButton.setIncludeFontPadding(false);
		backButton.setTextAppearance(getApplicationContext(), R.style.boldText);
		backButton.setBackgroundResource(R.drawable.framework_buttonstates);
		panel.addView(backButton);	
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int)Math.min(190*density,120*screenWidth/320), LayoutParams.WRAP_CONTENT);
		// The left margin centres the button: half the panel width minus half the button width. At
		// 480 px and density 1.5 the button is min(285,180)=180 wide, the panel is 456, and the
		// margin is 228-90=138.
		params.setMargins(layoutwidth/2-(int)Math.min(95 * density,60 * screenWidth/320), (int)(20 * density),0, (int)(7 * density));
		backButton.setLayoutParams(params);
		
		if (screenHeight>screenWidth){ //portait mode
		// Sizes scale with the shorter side (height in landscape) against a 320 px base, then are
		// divided by density for setTextSize's scaled units. 480 px at density 1.5 gives
		// 22*480/320/1.5 = 22, capped at 30.
		text1.setTextSize((float)Math.min(30.0, 22*screenWidth/320/density));
		backButton.setTextSize((float)Math.min(25.0, 17 * screenWidth/320/density));
		}else{ //landscape mode
			text1.setTextSize((float)Math.min(25.0, 21*screenHeight/320/density));
			backButton.setTextSize((float)Math.min(23.0, 17 *screenHeight/320/density));
		}
		interfaceHolder.setPadding(0, 0, 0, (int)(65 * density));
		
	
	}


	public void addYesNoButtons(){
		// contentLayout holds one state at a time (yes/no, rate prompt, feedback form or thanks),
		// and every show method empties it first.
		contentLayout.removeAllViews();
		//linear layout with 2 buttons side by side, yes and no
		LinearLayout yesNoLayout = new LinearLayout(getApplicationContext());
		yesNoLayout.setOrientation(LinearLayout.HORIZONTAL);
		yesNoLayout.setGravity(Gravity.CENTER);
		yesNoLayout.setPadding(0, (int)(density * 15), 0,(int)(density * 15));
		resizeView(yesNoLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentLayout.addView(yesNoLayout);
		
		//yes button
		Button bYes = new Button(getApplicationContext());
		bYes.setText(getResources().getString(R.string.yes));
		// Taking the smaller of width and height keeps the size the same in either orientation.
		// 480x800 at density 1.5 gives 480/14/1.5 ≈ 22.9.
		bYes.setTextSize((float)Math.min((screenWidth/14.0),(screenHeight/14.0))/density); //set the text size
		bYes.setOnClickListener(yesListener);	
		bYes.setTextColor(Color.BLACK);
		bYes.setIncludeFontPadding(false);
		bYes.setTextAppearance(getApplicationContext(), R.style.boldText);
		bYes.setBackgroundResource(R.drawable.framework_buttonstates);
		// Each button is a quarter of the shorter screen side, 120 px on a 480x800 screen.
		resizeView(bYes, (int)Math.min((screenWidth/4.0),(screenHeight/4.0)),LayoutParams.WRAP_CONTENT);
		yesNoLayout.addView(bYes);
		
		//add a spacer
		TextView spcr = new TextView(getApplicationContext());
		spcr.setPadding((int)(density * 15), 0, (int)(density * 15), 0);
		yesNoLayout.addView(spcr);
		
		//no button
		Button bNo = new Button(getApplicationContext());
		bNo.setText(getResources().getString(R.string.no));
		bNo.setTextSize((float)Math.min((screenWidth/14.0),(screenHeight/14.0))/density); //set the text size
		bNo.setOnClickListener(noListener);	
		bNo.setTextColor(Color.BLACK);
		bNo.setIncludeFontPadding(false);
		bNo.setTextAppearance(getApplicationContext(), R.style.boldText);
		bNo.setBackgroundResource(R.drawable.framework_buttonstates);
		resizeView(bNo, (int)Math.min((screenWidth/4.0),(screenHeight/4.0)),LayoutParams.WRAP_CONTENT);
		yesNoLayout.addView(bNo);
	}
	
	
	public void showRateMesage(){
		contentLayout.removeAllViews();
		TextView t = new TextView(getApplicationContext());
		t.setText(R.string.greatPleaseRate);
		t.setTextSize((float)Math.min((screenWidth/18.0),(screenHeight/18.0))/density); //set the text size
		t.setGravity(Gravity.CENTER);
		t.setTextColor(Color.GREEN);
		t.setTextAppearance(getApplicationContext(), R.style.boldText);
		t.setPadding(0, 0, 0, (int)(density * 15));
		contentLayout.addView(t);
		
		Button b = new Button(getApplicationContext());
		b.setText(getResources().getString(R.string.rateIt));
		b.setTextSize((float)Math.min((screenWidth/16.0),(screenHeight/16.0))/density); //set the text size
		b.setOnClickListener(rateListener);	
		b.setTextColor(Color.BLACK);
		b.setIncludeFontPadding(false);
		b.setTextAppearance(getApplicationContext(), R.style.boldText);
		b.setBackgroundResource(R.drawable.framework_buttonstates);
		resizeView(b, (int)Math.min((screenWidth/2.5),(screenHeight/2.5)),LayoutParams.WRAP_CONTENT);
		contentLayout.addView(b);
	}

	public void showTellUsWhyForm(){
		contentLayout.removeAllViews();
		float textSize = (float)Math.min((screenWidth/22.0),(screenHeight/22.0))/density;
		
		TextView tell = new TextView(getApplicationContext());
		tell.setText(R.string.tellUsWhy);
		tell.setTextSize(textSize); //set the text size
		tell.setGravity(Gravity.CENTER);
		tell.setPadding(0, (int)(5 * density), 0, (int)(5 * density));
		tell.setTextColor(Color.WHITE);
		tell.setTextAppearance(getApplicationContext(), R.style.boldText);
		contentLayout.addView(tell);
		
		messageField = new EditText(getApplicationContext());
		messageField.setGravity(Gravity.TOP);
		messageField.setTextSize(textSize); //set the text size
		messageField.setLines(2);
		contentLayout.addView(messageField);
		
		TextView emailLabel = new TextView(getApplicationContext());
		emailLabel.setText(R.string.yourEmailOptional);
		emailLabel.setTextSize(textSize); //set the text size
		emailLabel.setGravity(Gravity.CENTER);
		emailLabel.setTextColor(Color.WHITE);
		emailLabel.setTextAppearance(getApplicationContext(), R.style.boldText);
		emailLabel.setPadding(0, (int)(10 * density), 0, (int)(5 * density));
		contentLayout.addView(emailLabel);
		
		emailField = new EditText(getApplicationContext());
		emailField.setTextSize(textSize); //set the text size
		contentLayout.addView(emailField);
		
		TextView spacer = new TextView(getApplicationContext());
		spacer.setPadding(0, (int)(1 * density), 0, 0);
		contentLayout.addView(spacer);
		
		Button b = new Button(getApplicationContext());
		b.setText(getResources().getString(R.string.send));
		b.setTextSize(1.1f * textSize); //set the text size
		b.setOnClickListener(sendMessageListener);	
		b.setTextColor(Color.BLACK);
		b.setIncludeFontPadding(false);
		b.setTextAppearance(getApplicationContext(), R.style.boldText);
		b.setBackgroundResource(R.drawable.framework_buttonstates);
		resizeView(b, (int)Math.min((screenWidth/2.5),(screenHeight/2.5)),LayoutParams.WRAP_CONTENT);
		contentLayout.addView(b);
		
		messageError = new TextView(getApplicationContext());
		messageError.setTextSize(textSize); //set the text size
		messageError.setGravity(Gravity.CENTER);
		messageError.setPadding(0, (int)(5 * density), 0, 0);
		messageError.setTextColor(Color.WHITE);
		contentLayout.addView(messageError);
	}
	
	/**
	 * messageError exists only once showTellUsWhyForm has run.
	 */
	public void showNoOpinionError(){
		messageError.setText(R.string.noOpinion);
	}
	
	public void showDislikeThanks(){ //show a thank you message in white if user fill the dislike form
		contentLayout.removeAllViews();
		
		TextView t = new TextView(getApplicationContext());
		
		t.setText(R.string.dislikeThanks);
		t.setTextSize((float)Math.min((screenWidth/20.0),(screenHeight/20.0))/density); //set the text size
		t.setGravity(Gravity.CENTER);
		t.setTextColor(Color.WHITE);
		t.setTextAppearance(getApplicationContext(), R.style.boldText);
		t.setPadding(0, (int)(density * 10), 0, (int)(density * 10));
		contentLayout.addView(t);
	}
	
	
	/**
	 * messageField and emailField exist only after showTellUsWhyForm, and this method is reached
	 * only from the send button built there.
	 */
	public void sendDislikeMessage(){
		try {
			// Both fields are read on the UI thread before the worker starts. The worker only sees
			// these final copies.
			final String message = messageField.getText().toString();
			final String email = emailField.getText().toString();
			// Only the message is required. An empty message sends nothing and shows the error,
			// while an empty email is posted as an empty value.
			if (message.length()>0){
				// The post runs off the UI thread. Its response and any failure are ignored.
				new Thread() {
	    		    @Override
	    		    public void run() {
	    		    	try {
	    		    	HttpPost httpPost = new HttpPost(FrameworkVariables.FEEDBACK_API_URL + "dislike_email.php");
	                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	                    nameValuePairs.add(new BasicNameValuePair("email", email)); //send the email address
	                    nameValuePairs.add(new BasicNameValuePair("game", getString(R.string.app_name))); //send the game name
	                    nameValuePairs.add(new BasicNameValuePair("message", message));  //send the message
	                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                    HttpClient httpClient = new DefaultHttpClient();

	                    httpClient.execute(httpPost);//send the request

	    		    	}catch (Exception e2)
	    		    	{
	    		    		//silently catch exception
	    		    	}
	    		    }
	    		}.start();
	    		
	    		// Shown right away, not after the post. Clearing the form also removes the send
	    		// button, so the same message cannot be sent twice.
	    		showDislikeThanks();
			}else {
				showNoOpinionError();
			}	
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private OnClickListener yesListener = new OnClickListener() {
        public void onClick(View v) {  
        	try {
        		if (clickSound != null&&soundEnabled) {
        			clickSound.start();
        		}
        	} catch (Exception e){         		
        	}
        	showRateMesage();
        }
	};

	private OnClickListener noListener = new OnClickListener() {
        public void onClick(View v) {  
        	try {
        		if (clickSound != null&&soundEnabled) {
        			clickSound.start();
        		}
        	} catch (Exception e){         		
        	}
        	showTellUsWhyForm();
        }
	};
	
	private OnClickListener sendMessageListener = new OnClickListener() {//handle send message button push
        public void onClick(View v) {  
        	try {
        		if (clickSound != null&&soundEnabled) {
        			clickSound.start();
        		}
        	} catch (Exception e){         		
        	}
        	sendDislikeMessage();
        }
	};
	
	private OnClickListener rateListener = new OnClickListener() {
        public void onClick(View v) {  
        	try {
        		if (clickSound != null&&soundEnabled) {
        			clickSound.start();
        		}
        	} catch (Exception e){         		
        	}        	

        	String url = "http://market.android.com/details?id=" + getPackageName();
        	Intent i = new Intent(Intent.ACTION_VIEW);
        	i.setData(Uri.parse(url));
        	// openingActivity is not set here, so leaving for the store page pauses the music.
        	startActivity(i);

        }
	};
		
	private OnClickListener backListener = new OnClickListener() {
        public void onClick(View v) {  
        	try {
        		if (clickSound != null&&soundEnabled) {
        			clickSound.start();
        		}
        	} catch (Exception e){         		
        	}
        	
        	// Set before finish() so that onPause here skips music.pause(). The shared player then
        	// keeps playing into the screen we return to.
        	openingActivity = true; //so that the music doesnt stop
        		
        	finish();
         }
	};
	
	
	

	public void resizeView(View v, int width, int height,int left, int top,int right, int bottom){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(left, top, right, bottom);
		v.setLayoutParams(params);
	}

	public void resizeView(View v, int width, int height){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		v.setLayoutParams(params);
	}


	public void placeView(View v, int left, int top, int width, int height){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(left, top, 0, 0);
		v.setLayoutParams(params);
	}

	public void getScreenProperties() {
		// Get Phone's Display Properties
		Display display = getWindowManager().getDefaultDisplay();		
		// Raw pixel size of the default display. density is 1.0 at 160 dpi.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	     DisplayMetrics dm = new DisplayMetrics();
	     getWindowManager().getDefaultDisplay().getMetrics(dm);
	     density = dm.density;
	}

	
	public void getStoredPreferences() {

		SharedPreferences settings = getSharedPreferences(
				FrameworkVariables.PREFS_FILE, MODE_PRIVATE);

		if (FrameworkVariables.hasDifficulties) {
			// Read only when hasDifficulties is set; otherwise the field initialiser stays
			// (NORMAL). Difficulty falls back to NORMAL when the key is absent.
			difficultyLevel = settings.getInt("difficultyLevel", FrameworkVariables.NORMAL);
		}
		soundEnabled = settings.getBoolean("soundEnabled", true);
		musicEnabled = settings.getBoolean("musicEnabled", true);
	}
	



	
	/****************************
	 ******************************
	 ********************************
	 *The following code is used to create the animations of this activity *
	 ********************************
	 ******************************
	 ****************************/

	public void createMessageHandler() {
		// Create the message handler which receives the messages from the
		// animation thread
		// The underlying activity needs to refresh views
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				executeThreadActions();
			}
		};
	}
	
	public void createAnimationSurface() {

		surfaceView = new FrameworkSurfaceView(getApplicationContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) screenWidth, (int) screenHeight);
		params.setMargins(0, 0, 0, 0);
		// Index 0 puts the surface beneath the interface views, so the animation draws behind the
		// form.
		menuContainer.addView(surfaceView, 0, params);// add the surface at index
														// 0 of the view as the
														// bottom one
	}

	public void createAnimationThread() {

		// Start animation thread
		animationThread = new AnimationThread();		
		animationThread.start();
	}
	

	public void executeThreadActions() {
		// here we can alter, for example, a textview's text
	}

	/**
	 * Inner class that is the main game loop. Here we call the method run() of
	 * this thread (which will update, and draw). This thread is created when
	 * the activity is created
	 */
	class AnimationThread extends Thread {

		volatile boolean stop = false; // controls the run loop if it should run or not.
								// onDestroy ends the run loop by setting
								// this var to true

		public void run() {
			
			while (!stop) {
				// viewing is true only between onResume and onPause, so nothing is drawn while the
				// screen is hidden, and the thread polls every 40 ms instead. The drawing branch
				// has no sleep of its own.
				if (viewing&&game!=null) { // while the activity is
											// running (onPause is not called)
					game.calculateOptionsAnimation();
					game.drawOptionsAnimation(surfaceView);

					// mHandler was created on the UI thread, so executeThreadActions runs there
					// once per drawn frame.
					mHandler.sendMessage(new Message());

				} else {
					try {
						sleep(40);
					} catch (InterruptedException e) {

					}
				}

			}
		}

	}

}
