/*
 * Shows an online leaderboard screen over an animated background and also holds the helpers that
 * upload scores and name changes to the same ranking service. onCreate builds the layout, starts a
 * drawing thread and calls getRanking, which fetches a page on a background thread, stores the raw
 * reply in tableData and posts "showTable" to mHandler; showRankingTable then parses it on the
 * main thread. The filter and paging listeners change the shared query state (initial,
 * filter_by_country, period, findMe) and call getRanking again. sendRanking and sendRankingName
 * run on their own threads and report back only through preferences and the caller's Handler.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class FrameworkRanking extends Activity {
	
	AnimationThread animationThread;

	Game game;
	
	FrameworkMusic music;

	FrameworkVariables frameworkVariables;
	
	Handler mHandler;
	
	public double screenWidth; 
	public double screenHeight; 

	public float density; 
	
	ViewGroup interfaceHolder;
	ViewGroup menuContainer;
	
	LinearLayout centerLayout;
	
	private MediaPlayer clickSound;
	
	FrameworkSurfaceView animationSurface;

	private float titleHeight;

	public int difficultyLevel = FrameworkVariables.DEFAULT_DIFFICULTY;
	
	public boolean musicEnabled = true;
	private boolean soundEnabled = true;
	
	TextView loading;
	TextView countryFilter;
	
	Button back;

	String tableData;
	
	TableLayout table;
	
	/**
	 * Zero-based offset of the first row requested; showRankingTable resets it from the position
	 * the server actually returned.
	 */
	int initial = 0;
	/**
	 * Page size, also used to decide whether a Next button is offered.
	 */
	int quantity = 30;
	
	boolean filter_by_country = false;
	/**
	 * Null means no period filter; the level-only filters set it to a fixed value sent as the
	 * period parameter.
	 */
	String period = null;
	
	/**
	 * Copied from difficultyLevel at the start of each getRanking so the request thread reads a
	 * fixed value.
	 */
	int difficulty = FrameworkVariables.NORMAL;

	/**
	 * Zero means the general ranking; a positive value adds the level parameter and the period
	 * filters.
	 */
	int levelNumber = 0;

	/**
	 * One-shot request to jump to the stored user's page; the fetch thread clears it once it has
	 * been read.
	 */
	boolean findMe = false;
	
	/**
	 * Set when a shown row belongs to the stored user, so the Me filter does nothing on that page.
	 */
	boolean userInThisPage = false;
	boolean pageComplete = false;
	
	RelativeLayout pagination;
	
	/**
	 * Set by the Back button so onPause leaves the music playing while leaving this screen.
	 */
	boolean openingActivity = false;
	
	/**
	 * Read by AnimationThread on another thread, hence volatile; true only between onResume and
	 * onPause.
	 */
	public volatile boolean viewing = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.framework_ranking);
        
        Intent intent = getIntent();
                
        levelNumber = intent.getIntExtra("levelNumber",0);
        findMe = intent.getBooleanExtra("findMe", false);        
        
		music = new FrameworkMusic(getApplicationContext());
	        
		// Screen size and density must be known before Game is built and before any layout sizes
		// are computed.
		getScreenProperties();
		
		// Loads difficultyLevel first because Game, the title text and every ranking request use
		// it.
		getStoredPreferences();

		game = new Game(this,screenWidth,screenHeight,density,difficultyLevel);
		
		menuContainer = (ViewGroup) findViewById(R.id.container);		
		interfaceHolder = (ViewGroup) findViewById(R.id.front);
				
		// The returned title height becomes the top margin of the centre panel in createInterface.
		titleHeight = FrameworkMenu.createTitle(
			this,
			interfaceHolder,
			screenWidth,
			screenHeight,
			density
		);
				
		createInterface();
		
		createAnimationSurface();
		game.initializeRankingAnimation();
		// The handler must exist before the animation thread and getRanking start, since both post
		// to mHandler.
		createMessageHandler();
		createAnimationThread();
		
		// Runs after createInterface because it edits centerLayout, table and pagination.
		getRanking();
		
		try{
			clickSound = MediaPlayer.create(getApplicationContext(), R.raw.click);
		} catch(Exception e){}
		
		if (!FrameworkVariables.isProVersion){
			FrameworkAds.placeAd(this);
		}
    }
    
    public void onStart(){
    	super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	public void onStop(){
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
    public void onPause(){
    	viewing = false;
    	// Leaving through Back sets openingActivity, so the music is not paused on that path.
    	if (!openingActivity)
    		music.pause();
    	super.onPause();
    }
	
	  public void onResume() {
		  viewing = true;
		  // Clears the Back flag so a later pause from any other cause pauses the music again.
		  openingActivity = false;
		  if (musicEnabled)
			  music.resume();
		  super.onResume();
	  }
      
	  public void onDestroy(){
		  FrameworkAds.deleteAd(this);
		  // Setting stop ends the loop in AnimationThread; the reference is then dropped so it is
		  // not reused.
		  if (animationThread!=null)
			  animationThread.stop = true;
		  animationThread = null;
		  if (clickSound != null)
			  clickSound.release();
		  super.onDestroy();
	  }
	
	public void createInterface(){
		// The panel spans 95% of the width with a 2.5% left margin, leaving equal gaps on both
		// sides.
		int width = (int) (screenWidth*0.95);
		int left = (int) (screenWidth*0.025);
		int top = (int) titleHeight;

		centerLayout = new LinearLayout(getApplicationContext());
		centerLayout.setBackgroundColor(FrameworkVariables.INFO_SCREENS_BACKGROUND_COLOR);
		centerLayout.setPadding(5, 5, 5, 5);
		centerLayout.setOrientation(LinearLayout.VERTICAL);		
		interfaceHolder.addView(centerLayout);
		
		placeView(
			centerLayout,
			left,
			top,
			width,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		
		TextView title = new TextView(getApplicationContext());
		// A positive levelNumber titles the screen with the level and uses a smaller font than the
		// general ranking.
		if (levelNumber>0){			
			title.setText(getResources().getString(R.string.ranking)+" "+getResources().getString(R.string.level)+" "+String.valueOf(levelNumber)+" - "+getDifficultyString());
			title.setTextSize(18);
		}else{			
			title.setText(getResources().getString(R.string.ranking)+" - "+getDifficultyString());
			title.setTextSize(22);
		}		
		title.setPadding(0,0,0,8);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextColor(Color.WHITE);
		title.setTextAppearance(getApplicationContext(), R.style.boldText);
		centerLayout.addView(title);

		View line = new View(getApplicationContext());
		line.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, (int)(2*density)));
		line.setBackgroundColor(0x99ffffff);        
		centerLayout.addView(line);
		
		LinearLayout filtersLayout = new LinearLayout(getApplicationContext());
		filtersLayout.setPadding(5,5,5,5);
		filtersLayout.setOrientation(LinearLayout.HORIZONTAL);
		centerLayout.addView(filtersLayout);
			
		filtersLayout.addView(createFilter(R.string.me,meListener));		
		
		countryFilter = createFilter(R.string.global,countryListener);
		filtersLayout.addView(countryFilter);		
		
		// Period filters are offered only for a single level; the general ranking has only Me and
		// the country toggle.
		if (levelNumber>0){
			filtersLayout.addView(createFilter(R.string.day,dayListener));		
			filtersLayout.addView(createFilter(R.string.week,weekListener));
			filtersLayout.addView(createFilter(R.string.month,monthListener));		
			filtersLayout.addView(createFilter(R.string.year,yearListener));		
			filtersLayout.addView(createFilter(R.string.all,allListener));
		}
		
		View line1 = new View(getApplicationContext());
		line1.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, (int)(2*density)));
		line1.setBackgroundColor(0x99ffffff);        
		centerLayout.addView(line1);
		
		table = new TableLayout(getApplicationContext());
		table.setPadding(0,10,0,0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		centerLayout.addView(table,lp);
		
		loading = new TextView(getApplicationContext());
		loading.setText(getResources().getString(R.string.loadingRanking));
		loading.setTextSize(17);
		loading.setTextColor(0xffffffff);
		loading.setIncludeFontPadding(false);
		loading.setGravity(Gravity.CENTER_HORIZONTAL);
		loading.setTextAppearance(getApplicationContext(), R.style.boldText);
		centerLayout.addView(loading);

		pagination = new RelativeLayout(getApplicationContext());
		LinearLayout.LayoutParams lp_pagination = new LinearLayout.LayoutParams(
            RelativeLayout.LayoutParams.FILL_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		pagination.setLayoutParams(lp_pagination);
		centerLayout.addView(pagination);
		
		back = new Button(getApplicationContext());
		back.setText(getResources().getString(R.string.back));
		back.setOnClickListener(backListener);
		back.setTextColor(0xff000000);
		back.setIncludeFontPadding(false);
		back.setTextAppearance(getApplicationContext(), R.style.boldText);
		back.setBackgroundResource(R.drawable.framework_buttonstates);
		centerLayout.addView(back);
		
		// Button width is the smaller of 190dp and 120/320 of the screen width.
		LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
            (int) Math.min(190*density,120*screenWidth/320),
            RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		// The left margin is half the panel width minus half the button width, so the button is
		// centred; with a 320px, density-1 screen the panel is 304, the button 120 and the margin
		// 152-60=92.
		lpb.setMargins(width/2-(int)Math.min(95*density,60*screenWidth/320), (int)(20*density), 0, 0);
		back.setPadding((int)(30*density),(int)(7*density),(int)(30*density),(int)(13*density));
		back.setLayoutParams(lpb);
		
		// Portrait scales text from the width, landscape from the height, each capped by a
		// density-based maximum.
		if (screenHeight>screenWidth){
			title.setTextSize((float)Math.min(30*density,22*screenWidth/320/density));
			back.setTextSize((float)Math.min(25*density,17*screenWidth/320/density));
			loading.setTextSize((float)Math.min(28*density,17*screenWidth/320/density));
		}else{
			title.setTextSize((float)Math.min(25*density,21*screenHeight/320/density));
			back.setTextSize((float)Math.min(23*density,17*screenHeight/320/density));
			loading.setTextSize((float)Math.min(24*density,17*screenHeight/320/density));
		}
		
		// Reserves 65dp below the panel inside interfaceHolder.
		interfaceHolder.setPadding(0, 0, 0, (int)(65*density));

	}
	
	public TextView createFilter(int stringId,View.OnClickListener listener){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		// Equal weights make every filter label take the same share of the row.
		lp.weight = 0.5f;
		TextView t = new TextView(getApplicationContext());
		t.setLayoutParams(lp);
		t.setText(getResources().getString(stringId));
		// Size is the smaller of 22dp and 14.5/320 of the shorter side, turned into sp; a 480px
		// short side at density 1.5 gives min(33, 21.75)/1.5 = 14.5.
		t.setTextSize((float)(Math.min(22*density,14.5*Math.min(screenWidth, screenHeight)/320)/density));
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		t.setTextColor(0xffffffff);
		t.setOnClickListener(listener);
		return t;
	}

    public void placeView(View v,int left,int top,int width,int height){
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
  		  width,
  		  height
  		);
  		lp.setMargins(left, top, 0, 0);
  		v.setLayoutParams(lp);
    	
    }

    /**
     * Plays only when sound is enabled and the player was created; player errors are swallowed.
     */
    private void playClickSound(){
		try{
			if ((clickSound != null)&&(soundEnabled))
				clickSound.start();
		} catch(Exception e){}
	}
    
    private OnClickListener nextListener = new OnClickListener(){
		public void onClick(View view) {
			// Only offered and honoured when the last page filled all quantity rows; advancing by
			// 30 moves the offset from 0 to 30.
			if (pageComplete){
				playClickSound();
				initial+=quantity;
				getRanking();			
			}
		}
    };
  
    private OnClickListener previousListener = new OnClickListener(){
		public void onClick(View view) {
			// Steps back one page; because initial comes from the server's first position, a page
			// starting at position 45 (initial 44) goes back to offset 14.
			if (initial>0){
				playClickSound();
				initial-=quantity;
				getRanking();
			}
		}
    };
    
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
    		playClickSound();
    		openingActivity = true;
    		finish();
        }
    };
    
    private OnClickListener meListener = new OnClickListener(){
		public void onClick(View view) {
			// Ignored when the user's row is already shown; otherwise the next request adds the
			// stored user id.
			if (!userInThisPage){
				playClickSound();
				findMe = true;
				getRanking();
			}
		}
    };

    private OnClickListener countryListener = new OnClickListener(){
		public void onClick(View view) {
			// Toggles between local and global; the label shows the mode now in use and the page
			// is refetched from the same offset.
			filter_by_country = !filter_by_country;
			playClickSound();	
			if (filter_by_country)
				countryFilter.setText(R.string.local);
			else
				countryFilter.setText(R.string.global);
			getRanking();
		}
    };
    
    private OnClickListener dayListener = new OnClickListener(){
		public void onClick(View view) {
			playClickSound();	
			period = "hoy";
			getRanking();
		}
    };
    
    private OnClickListener weekListener = new OnClickListener(){
		public void onClick(View view) {
			playClickSound();	
			period = "semana";
			getRanking();
		}
    };
    
    private OnClickListener monthListener = new OnClickListener(){
		public void onClick(View view) {
			playClickSound();	
			period = "mes";
			getRanking();
		}
    };
    
    private OnClickListener yearListener = new OnClickListener(){
		public void onClick(View view) {
			playClickSound();	
			period = "anio";
			getRanking();
		}
    };

    private OnClickListener allListener = new OnClickListener(){
		public void onClick(View view) {
			playClickSound();	
			// Clearing period drops the period parameter, so the ranking covers all time.
			period = null;
			getRanking();
		}
    };
    
	/**
	 * Any value other than EASY, NORMAL or HARD falls through to the very-hard label.
	 */
	public String getDifficultyString(){
		return (difficultyLevel==FrameworkVariables.EASY ? getResources().getString(R.string.easy) : (difficultyLevel==FrameworkVariables.NORMAL ? getResources().getString(R.string.normal) : difficultyLevel==FrameworkVariables.HARD ? getResources().getString(R.string.hard) : getResources().getString(R.string.veryHard)));
	}  

	/**
	 * Width and height are in pixels; density is the scale factor used to convert dp sizes
	 * throughout.
	 */
	public void getScreenProperties(){
        Display display = getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}
	
	public void getStoredPreferences(){
		SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);

		// When the game has no difficulty levels, DEFAULT_DIFFICULTY is kept.
		if (FrameworkVariables.hasDifficulties)
			difficultyLevel = settings.getInt("difficultyLevel", FrameworkVariables.DEFAULT_DIFFICULTY);
		soundEnabled = settings.getBoolean("soundEnabled", true);
		musicEnabled = settings.getBoolean("musicEnabled", true);
	}
	
	/**
	 * Uploads a score on a new thread and, on a full reply, stores the returned user id and
	 * country in preferences, sets the caller's levelRank and gameRank and posts "showRanks" to
	 * the given handler; this class's own mHandler reacts only to "showTable".
	 */
	public void sendRanking(final FrameworkGame act,final Handler handler,final int difficulty,final int level,final int points,final int totalPoints){ 
		 new Thread(){
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {
					ResponseHandler <String> responseHandler = new BasicResponseHandler();
					
					SharedPreferences settings = act.getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
					// Zero means no id yet; the id parameter is then omitted and the server's
					// reply supplies one.
					int userId = settings.getInt("userId", 0);
					String country = settings.getString("country", Locale.getDefault().getCountry());
					String userName = settings.getString("userName",FrameworkVariables.defaultUserName);					
					
					// Only lowercase ñ and accented vowels are mapped to plain letters; everything
					// else outside a-z, A-Z and 0-9 becomes an underscore, so "José Ñu" becomes
					// "Jose__u".
					userName = userName.replaceAll("ñ", "n");
					userName = userName.replaceAll("á", "a");
					userName = userName.replaceAll("é", "e");
					userName = userName.replaceAll("í", "i");
					userName = userName.replaceAll("ó", "o");
					userName = userName.replaceAll("ú", "u");
					userName = userName.replaceAll("[^a-zA-Z0-9]", "_");

					// Names longer than 30 characters are cut to 30; exactly 30 is left as is.
					if (userName.length() >= 30){
						userName = userName.substring(0, 30);
					}
					
					String packageName = act.getApplicationContext().getPackageName();

					String parameters = "paquete="+packageName;
					parameters+="&nombre="+userName;
					parameters+="&dificultad="+difficulty;
					parameters+="&nivel="+level;
					parameters+="&puntos="+points;
					parameters+="&puntos_general="+totalPoints;
					parameters+="&pais="+country;
					if (userId!=0)
						parameters+="&id_usuario="+userId;
		
					// The hash is built from the sanitized name and the same numbers placed in the
					// query, and is sent as the v parameter.
					String verifier = md5(packageName+"---"+userName+"-"+userId+"---"+points+"--"+totalPoints+"---"+level+"--"+difficulty);
					parameters+="&v="+verifier;
					
					HttpGet request =
					  new HttpGet(FrameworkVariables.RANKINGS_API_URL+"puntaje.php?"+parameters);
		
					String response = client.execute(request, responseHandler);
				    
					// A reply of "0" is ignored; otherwise at least three ';'-separated fields are
					// needed: level rank, game rank and user id, with an optional fourth for
					// country.
					if (!response.equals("0")){
						String[] responseArray = response.split(";");
						// The id is committed before the ranks are parsed, so a bad rank field
						// still leaves the new id saved but sends no message.
						if (responseArray.length>2){
							// Get preferences editor
							SharedPreferences.Editor prefsEditor = act.getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE).edit();
							// Put your value
							prefsEditor.putInt("userId",Integer.valueOf(responseArray[2]));
							if (responseArray.length>3)
								prefsEditor.putString("country",String.valueOf(responseArray[3]));
							// Commit the edits
							prefsEditor.commit();

							act.levelRank = Integer.valueOf(responseArray[0]);
							act.gameRank = Integer.valueOf(responseArray[1]);
							 
							// The handler runs on its own thread, so the ranks are delivered there
							// rather than shown from this background thread.
							Message message = new Message();
							message.obj = "showRanks";
							handler.sendMessage(message);
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e)	{
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	 }
	
	/**
	 * Renames the stored user on the server; nothing is sent unless a user id has already been
	 * assigned by sendRanking.
	 */
	public void sendRankingName(final FrameworkGame act, final String newName){ 
		 new Thread(){
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {
					ResponseHandler <String> responseHandler = new BasicResponseHandler();
					
					SharedPreferences settings = act.getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
					int userId = settings.getInt("userId", 0);
					String userName = newName;					
					
					// Applies the same sanitizing and 30-character cut as sendRanking, so the
					// stored name matches what the server received.
					if (userId!=0){
	
						userName = userName.replaceAll("ñ", "n");
						userName = userName.replaceAll("á", "a");
						userName = userName.replaceAll("é", "e");
						userName = userName.replaceAll("í", "i");
						userName = userName.replaceAll("ó", "o");
						userName = userName.replaceAll("ú", "u");

						userName = userName.replaceAll("[^a-zA-Z0-9]", "_");
	
						if (userName.length() >= 30){
							userName = userName.substring(0, 30);
						}
						
						String packageName = act.getApplicationContext().getPackageName();
	
						String parameters = "paquete="+packageName;
						parameters+="&nombre="+userName;
						parameters+="&id_usuario="+userId;
			
						long random = 123456L;
						// Unlike the score hash, this one covers the package, the sanitized name
						// and the user id multiplied by a fixed constant.
						String verifier = md5(packageName+"---"+userName+"---"+(userId*random));
						parameters+="&v="+verifier;
						
						HttpGet request =
						  new HttpGet(FrameworkVariables.RANKINGS_API_URL+"nombre.php?"+parameters);
			
						String response = client.execute(request, responseHandler);
				    
						// The new name is saved locally only when the server answers exactly "ok".
						if (response.equals("ok")){
							// Get preferences editor
							SharedPreferences.Editor prefsEditor = act.getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE).edit();
							// Put your value
							prefsEditor.putString("userName",userName);
							// Commit the edits
							prefsEditor.commit();
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e)	{
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
	
	
	/**
	 * Clears the shown rows and paging buttons, shows the loading text and fetches the page for
	 * the current filters on a background thread; the result is drawn later by showRankingTable
	 * via mHandler.
	 */
	public void getRanking(){
		
		difficulty = difficultyLevel; 
		
		// Removing back, adding loading and adding back again keeps the loading text above the
		// button; adding loading while it is still attached throws, which is caught and leaves the
		// layout as it is.
		try{
			centerLayout.removeView(back);
		}catch(Exception e){}
		try{
			centerLayout.addView(loading);
		}catch(Exception e){}
		try{
			centerLayout.addView(back);
		}catch(Exception e){}

		table.removeAllViews();	
		pagination.removeAllViews();
		
		new Thread(){
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {
					ResponseHandler <String> responseHandler = new BasicResponseHandler();

					// The country falls back to the device locale's country code when none has
					// been stored.
					SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
					String country = settings.getString("country", Locale.getDefault().getCountry());
					
					
					String packageName = getApplicationContext().getPackageName();

					String parameters = "paquete="+packageName;
					parameters+="&dificultad="+difficulty;
					parameters+="&desde="+initial;
					parameters+="&cantidad="+quantity;
					
					if (levelNumber>0)
						parameters+="&nivel="+levelNumber;
					
					if (filter_by_country){
						parameters+="&pais="+country;
					}
					
					if ((period!=null)&&(period!="")){
						parameters+="&periodo="+period;
					}
					
					// The flag is cleared before the request is sent, so only this one fetch asks
					// for the user's page; without a positive stored id the parameter is omitted.
					if (findMe){
						findMe = false;
						int userId = settings.getInt("userId", 0);
						if (userId>0)
							parameters+="&id_usuario="+userId;
					}
					
					HttpGet request =
					  new HttpGet(FrameworkVariables.RANKINGS_API_URL+"ranking.php?"+parameters);
		
					// BasicResponseHandler throws on an error status, which the catch below
					// absorbs, leaving the old loading text in place.
					String response = client.execute(request, responseHandler);
				    
					// Every answer goes to the table; "0", the no-results answer, shows an empty page.
					if (response!=null){
						// Written here on the fetch thread and read by showRankingTable on the
						// handler's thread.
						tableData = response;
						 
						// Posting from a further short-lived thread after a 10 ms pause hands the
						// drawing to mHandler's thread, since views can only be changed there.
						new Thread() {	
							public void run (){
								try { 
									sleep(10);
								} catch (InterruptedException e) {}
								Message message = new Message();
								message.obj = "showTable";
								mHandler.sendMessage(message);
							}
						}.start();		
					}
				} catch (Exception e){
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
	
	public void showRankingTable(){
		try{
			// Each line is one row of five ';'-separated fields: position, name, points, user id
			// and country.
			String[] dataArray = tableData.split("\n");
			
			userInThisPage = false;
			
			// The no-results answer "0" has no rows and keeps the page offset.
			if (!tableData.equals("0"))
				initial = Integer.valueOf(dataArray[0].split(";")[0])-1;
			
			pageComplete = false;
			// Lines without exactly five fields are skipped but still count towards the page size
			// check below.
			for (int i=0;i<dataArray.length;i++){
				String[] rowArray = dataArray[i].split(";");
				if (rowArray.length==5){
					
					View rowView = getLayoutInflater().inflate(R.layout.framework_ranking_row, null);
					
					TextView positionText = (TextView) rowView.findViewById(R.id.position);
					TextView countryText = (TextView) rowView.findViewById(R.id.country);
					TextView nameText = (TextView) rowView.findViewById(R.id.name);
					TextView pointsText = (TextView) rowView.findViewById(R.id.points);
					
					// Row text is 16/320 of the shorter side in sp, capped at 23.
					positionText.setTextSize((float)Math.min(23,16*Math.min(screenHeight, screenWidth)/320/density));
					countryText.setTextSize((float)Math.min(23,16*Math.min(screenHeight, screenWidth)/320/density));
					nameText.setTextSize((float)Math.min(23,16*Math.min(screenHeight, screenWidth)/320/density));
					pointsText.setTextSize((float)Math.min(23,16*Math.min(screenHeight, screenWidth)/320/density));
					
					// Underscores put in by the name sanitizing are shown as spaces.
					positionText.setText(rowArray[0]);
					countryText.setText(rowArray[4]);
					nameText.setText(rowArray[1].replaceAll("_", " "));
					
					SharedPreferences settings = getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
					int userId = settings.getInt("userId", 0);
					
					// Highlights the row whose id equals the stored user id and marks the page as
					// containing the user.
					if ((userId!=0)&&(Integer.valueOf(rowArray[3])==userId)){
						userInThisPage = true;
						nameText.setTextColor(0xffffffff);
						countryText.setTextColor(0xffffffff);
						nameText.setShadowLayer(3, 0, 1, 0xff999999);
						pointsText.setShadowLayer(3, 0, 1, 0xff999999);
						positionText.setShadowLayer(3, 0, 1, 0xff999999);
						countryText.setShadowLayer(3, 0, 1, 0xff999999);
					}
					
					pointsText.setText(rowArray[2]);
									
					View line = new View(getApplicationContext());
					line.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, (int)(1*density)));
					line.setBackgroundColor(0x11ffffff);        
					
					table.addView(rowView);
					table.addView(line);
				}
				// A reply with at least quantity lines, here 30, marks the page full and enables
				// Next.
				if (i==quantity-1)
					pageComplete = true;
			}
						
			pagination.removeAllViews();
			
			// Previous appears only when the page does not start at the first row.
			if (initial>0){
				Button previous = new Button(getApplicationContext());
				previous.setText(getResources().getString(R.string.previous));
				previous.setTextSize(15);
				previous.setTextColor(0xff000000);
				previous.setIncludeFontPadding(false);
				previous.setBackgroundResource(R.drawable.framework_buttonstates);
				previous.setTextAppearance(getApplicationContext(), R.style.boldText);
				previous.setOnClickListener(previousListener);
				previous.setPadding(15,0,15,0);
				RelativeLayout.LayoutParams lp_previous = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.WRAP_CONTENT,
	                    (int)(39*density)
					);
				lp_previous.setMargins(0, 10, 0, 0);
				previous.setLayoutParams(lp_previous);			
				pagination.addView(previous);			
			}
			
			if(pageComplete){
				Button next = new Button(getApplicationContext());
				next.setText(getResources().getString(R.string.next));
				next.setTextSize(15);
				next.setTextColor(0xff000000);
				next.setIncludeFontPadding(false);
				next.setBackgroundResource(R.drawable.framework_buttonstates);
				next.setTextAppearance(getApplicationContext(), R.style.boldText);
				next.setOnClickListener(nextListener);
				RelativeLayout.LayoutParams lp_next = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.WRAP_CONTENT,
	                    (int)(39*density) 
		        );
				// Next is pinned to the right edge while Previous stays on the left of the same
				// row.
				lp_next.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp_next.setMargins(0, 10, 0, 0);
				next.setLayoutParams(lp_next);
				next.setPadding(15,0,15,0);
				pagination.addView(next);
			}
			
			// Any parse failure jumps to the catch, leaving the loading text shown and the buttons
			// not rebuilt.
			centerLayout.removeView(loading);
		} catch(Exception e){}
	}
	
	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
	 * digits, or null when MD5 is unavailable.
	 */
	public String md5(final String toEncrypt) {
	    try {
	        final MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(toEncrypt.getBytes());
	        final byte[] bytes = digest.digest();
	        final StringBuilder sb = new StringBuilder(bytes.length * 2);
	        for (int i = 0; i < bytes.length; i++) {
	        	// Masking after promotion keeps a negative byte's bits intact; byte 0xA7 gives
	        	// high 10 and low 7, written as "a7".
	        	int low = bytes[i] & 0x0f;
	            int high = (bytes[i] & 0xf0) >> 4;
	            sb.append(HEXADECIMAL[high]);
	            sb.append(HEXADECIMAL[low]);
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	    }
	    return null;
	}
	private static final char[] HEXADECIMAL = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	
	// Game Threads ********************************************************************
	
	public void createMessageHandler(){ 
		// Created on the main thread in onCreate, so both the animation ticks and "showTable" are
		// handled there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				// Runs on every message, including the empty ones sent once per animation frame.
				executeThreadActions();
				
				if (msg.obj!=null){
					if (((String)msg.obj).equals("showTable")){
						showRankingTable();						
					}
				}
			}
		};
	}

	public void createAnimationSurface(){
		animationSurface = new FrameworkSurfaceView(getApplicationContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			(int)screenWidth,
			(int)screenHeight
		);
		lp.setMargins(0, 0, 0, 0);
		// Inserted at index 0 so the surface lies behind the other children of the container.
		menuContainer.addView(animationSurface,0,lp);
	}
	
	public void createAnimationThread(){
		animationThread = new AnimationThread();
		animationThread.start();
	}
	
	/**
	 * Called from mHandler once per animation frame; currently does nothing.
	 */
	public void executeThreadActions(){
		// Put here the actions to execute at every thread lap
	}
	
	/**
	 * Loops until onDestroy sets stop, advancing and drawing the ranking animation while the
	 * screen is visible and sleeping 40 ms per pass otherwise.
	 */
	class AnimationThread extends Thread {
		volatile boolean stop = false;
		public void run(){
			while(!stop){
				// The game check lets the loop idle until Game exists.
				if ((viewing)&&(game!=null)){
					game.calculateRankingAnimation();
					game.drawRankingAnimation(animationSurface);
					// An empty message makes mHandler run executeThreadActions on the main thread
					// for each drawn frame.
					mHandler.sendMessage(new Message());
				}else{
					try { 
						sleep(40);
					} catch (InterruptedException e) {}					
				}
			}
		}
	}
	
}
