/*
 * Shows a level-selection screen: it builds a grid of level buttons from per-difficulty progress
 * saved in SharedPreferences, runs a background animation on a surface view behind the grid, and
 * starts the game activity for a tapped level that is enabled. onCreate reads screen metrics and
 * preferences first, because the Game, the button sizes and the surface all depend on them.
 * onResume posts a "loadLevels" message through the handler, so the grid is rebuilt on the UI
 * thread. The animation thread loops until onDestroy sets stopThread, and it only draws while
 * viewing is true, which onResume sets and onPause clears.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Hashtable;

public class FrameworkLevels extends Activity{
	//DIMENSIONS AND SETTINGS ************************************************************** 	
	public double screenWidth,screenHeight;
	public float density;
	int loadedLevels=-1;
		
	//VIEWS *********************************************************************************
	ViewGroup menuContainer;
	ViewGroup interfaceHolder;
	FrameworkSurfaceView f;
	public Toast disabledLevelToast;
	
	//LEVELS *********************************************************************************	
	Hashtable <Integer, FrameworkLevel> levels=new Hashtable <Integer, FrameworkLevel>();
	
	//GENERAL ********************************************************************************
	AnimationThread animationThread;
	Game game;
	public int difficultyLevel=FrameworkVariables.DEFAULT_DIFFICULTY;
	public boolean musicEnabled=true;
	private boolean soundEnabled=true;
	private MediaPlayer clickSound;
	/**
	 * Written on the UI thread and read by the animation thread, so it is volatile to make
	 * lifecycle changes visible to the loop.
	 */
	volatile boolean viewing=false;
	boolean printedFirstTime=false;
	private float titleHeight;
	FrameworkMusic music;
	private volatile boolean stopThread=false;	
	Runnable levelButtonRunnable;	
	Handler mHandler;
	
	/**
	 * Set by the level click listener so that the onPause caused by opening a level does not pause
	 * the music. onResume clears it again.
	 */
	public boolean openingActivity=false;
	/**
	 * Compared with the timestamp stored for the current difficulty, so the grid is only rebuilt
	 * when saved progress is newer. It starts at 0 and the stored default is 1, so the first load
	 * always rebuilds: 0 < 1. Later resumes with no new save give 1 < 1, which skips the rebuild.
	 */
	public long lastLoadedLevelsTime=0;
	float standardLevelTextSize,hoverLevelTextSize;
	/**
	 * The number text enlarged on the last tap. onResume shrinks it back to the standard size.
	 */
	TextView lastSelectedLevelText;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.framework_menu);	
		disabledLevelToast=Toast.makeText(getApplicationContext(), R.string.completePreviousLevels, Toast.LENGTH_SHORT);	
		music=new FrameworkMusic(getApplicationContext());
		getScreenProperties();
		getStoredPreferences();
		// The Game needs the metrics and the difficulty, so getScreenProperties and
		// getStoredPreferences must run before this line.
		game=new Game(this,screenWidth,screenHeight,density,difficultyLevel);
		menuContainer = (ViewGroup) this.findViewById(R.id.container);
		interfaceHolder = (ViewGroup) this.findViewById(R.id.front);
		interfaceHolder.setPadding(0, 0, 0, (int)(65*density));
		// menuContainer must be looked up before this call, because the surface is added to it.
		// The thread started below uses both f and game.
		createAnimationSurface();
		game.initializeLevelsAnimation();
		createMessageHandler();
		createAnimationThread();
		
		try{
			// If creating the player fails, clickSound stays null and the click listener skips the
			// sound.
			clickSound=MediaPlayer.create(getApplicationContext(), R.raw.click);
		}catch(Exception ex){}
		if(!FrameworkVariables.isProVersion)FrameworkAds.placeAd(this);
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
	

    @Override public void onResume(){					
    	// The message is sent from a new thread, but the handler was created on the UI thread in
    	// onCreate, so loadLevels runs there and may touch views.
    	new Thread() { public void run() {
    		Message m = mHandler.obtainMessage();						
		    m.obj = "loadLevels";
		    mHandler.sendMessage(m);}}.start();
    	if(lastSelectedLevelText!=null)lastSelectedLevelText.setTextSize(standardLevelTextSize);
    	openingActivity=false;
    	super.onResume();
    	if(game!=null)game.lastCalculationTime=System.currentTimeMillis();
		viewing=true;
		if(musicEnabled)music.resume();
    }
        
    @Override public void onPause(){
    	viewing=false;
    	if(!openingActivity)music.pause();
        super.onPause();   
    }	
	
	@Override
	public void onDestroy(){
		stopThread=true;
		FrameworkAds.deleteAd(this);	
		animationThread=null;
		if(clickSound!=null)clickSound.release();
		super.onDestroy();
	}
	
	
	public void loadLevels(){
		SharedPreferences settings=this.getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
		// Keys are suffixed with the difficulty, so each difficulty keeps its own progress and its
		// own update time.
		long time=settings.getLong("lastLevelsUpdateTime"+difficultyLevel, 1);
		if(lastLoadedLevelsTime<time){
			lastLoadedLevelsTime=time;
			String levelsString=settings.getString("levels"+difficultyLevel,"");
			// If nothing is stored, the existing table is kept. Initially that table is empty, so
			// every level is built without a medal.
			if(!levelsString.equals(""))levels=(Hashtable<Integer,FrameworkLevel>)FrameworkSerializer.deserialize(levelsString);
			// Clears the old title and buttons before they are created again, so repeated loads do
			// not stack duplicates.
			interfaceHolder.removeAllViews();		
			titleHeight=FrameworkMenu.createTitle(this, interfaceHolder, screenWidth, screenHeight, density);
			createInterface();
		}
	}	

    public void createInterface(){    	
    	for(int i=1;i<=FrameworkVariables.totalLevels;i++){
			createLevelButton(i);
    	}
    }	
    
    public void createLevelButton(int levelNumber){    	
    	if(levelNumber<=FrameworkVariables.totalLevels){    		
    		//DIMENSIONS
    		int gap=(int)(5*density);
    		// Example at density 2 on a 720 px screen: gap=10, widthForFourRow=(720-30)/4-2=170,
    		// width=min(170,220)=170, height=170*61/79=131, and horizontalMargin=(730%180)/2=5.
    		int widthForFourRow=(int)(((screenWidth-gap*3)/4))-2;
    		int width=(int)Math.min(widthForFourRow, 110*density);
			int height=width*61/79;
			int horizontalMargin=(((int)screenWidth+gap)%(width+gap))/2;		
			// Divided by density because setTextSize uses scaled units. With the example values
			// this gives 170*22/158 ≈ 23.7.
			standardLevelTextSize=(width*22/(79f*density));
			hoverLevelTextSize=(width*25/(79f*density));
    		
    		//OBJECTS AND BUTTONS
    		FrameworkLevel level=levels.get(levelNumber);
    		RelativeLayout ll = new RelativeLayout(this.getApplicationContext());
    		ll.setTag(levelNumber);
    		ll.setOnClickListener(levelListener);    			    		
    		
			//SPECIFIC BUTTON
    		if(FrameworkLevel.isEnabled(levelNumber,levels)==true){           	
            	// Three, two or one medal selects the gold, silver or bronze background. Any other
            	// count, or no saved entry, gets the no-medal background.
            	if(level!=null&&level.medals==3){
            		ll.setBackgroundResource(R.drawable.framework_level_button_gold);
            	}else if(level!=null&&level.medals==2){
            		ll.setBackgroundResource(R.drawable.framework_level_button_silver); 
            	}else if(level!=null&&level.medals==1){
            		ll.setBackgroundResource(R.drawable.framework_level_button_bronze);
            	}else{
            		ll.setBackgroundResource(R.drawable.framework_level_button_no_medal);        			
            	}
            }else{
            	ll.setBackgroundResource(FrameworkVariables.disabledLevelButtonsBackground);
            }
    		
    		//NUMBERS
    		TextView t=new TextView(getApplicationContext());
    		t.setId(levelNumber);
    		// In the free build a pro level shows the pro label instead of its number.
    		if(!FrameworkVariables.isProVersion&&FrameworkLevel.isPro(levelNumber)){
    			t.setText(getResources().getString(R.string.pro));
    		}else{
    			t.setText(String.valueOf(levelNumber));
    		}    		
    		if(level!=null&&level.completed==true){t.setTextColor(FrameworkVariables.COMPLETED_LEVEL_NUMBER_COLOR);}
    		else{t.setTextColor(FrameworkVariables.LEVEL_NUMBER_COLOR);}    		
    		t.setTextSize(standardLevelTextSize);
    		t.setIncludeFontPadding(false);
    		t.setShadowLayer(6, 0, 0, Color.WHITE);
    		t.setGravity(Gravity.CENTER_HORIZONTAL);
			t.setTextAppearance(getApplicationContext(), R.style.boldText);			
    		// The TextView's id equals its level number, and the click listener uses that id to
    		// find it again.
    		placeView(t,(int)(-3*density),(int)(5*density),ViewGroup.LayoutParams.MATCH_PARENT,(int)(40*density));
    		ll.addView(t);
    		interfaceHolder.addView(ll);
    		
    		//PLACEMENT
			int levelsPerRow=(int)Math.floor((screenWidth+gap)/(gap+width));			
			int left=horizontalMargin+(width+gap)*((levelNumber-1)%levelsPerRow);
			int top=(int) (titleHeight+(height+gap)*Math.floor((levelNumber-1)/levelsPerRow));
        	placeView(ll,left,top,width,height);
    	}
    }
    
    /**
     * Positions a view absolutely through its top and left margins inside its RelativeLayout
     * parent.
     */
    public void placeView(View v, int left, int top, int width, int height){
    	RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(width, height);
		lp.setMargins(left, top, 0, 0);
		v.setLayoutParams(lp);
    }
    
    
    public String getDifficultyString(){
    	// Any difficulty value other than easy, normal or hard falls through to the very-hard
    	// label.
    	return difficultyLevel==FrameworkVariables.EASY?getResources().getString(R.string.easy):              	  			difficultyLevel==FrameworkVariables.NORMAL?getResources().getString(R.string.normal):                 		difficultyLevel==FrameworkVariables.HARD?getResources().getString(R.string.hard):getResources().getString(R.string.veryHard);
    }

	public View.OnClickListener levelListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag was set to the level number in createLevelButton.
			int levelNumber=(Integer)v.getTag();
			if(FrameworkLevel.isEnabled(levelNumber,levels)){ 
				lastSelectedLevelText=(TextView)v.findViewById(levelNumber);
				lastSelectedLevelText.setTextSize(hoverLevelTextSize);
				try{if(clickSound!=null && soundEnabled)clickSound.start();}catch(Exception ex){}
				
				openingActivity=true;
				Intent i = new Intent(getApplicationContext(), FrameworkGame.class);
				i.putExtra("level", levelNumber);          		
				startActivity(i);
			}else if(!FrameworkVariables.isProVersion && FrameworkLevel.isPro(levelNumber)){
				openProDialog();
			}else{
				disabledLevelToast.show();
			}        			
		}
    };      
	
	void openProDialog(){   	
    	AlertDialog.Builder customDialog=new AlertDialog.Builder(this);	            	
		customDialog.setTitle(R.string.proLevel);
		
		View view = ((LayoutInflater)getApplicationContext().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE))
		               .inflate(R.layout.framework_custom_dialog, null);
		TextView t=(TextView)view.findViewById(R.id.customDialogText);
		t.setText(this.getResources().getString(R.string.getProVersionToPlayLevel));
		// Makes links inside the dialog text clickable.
		t.setMovementMethod(LinkMovementMethod.getInstance());
		customDialog.setPositiveButton(R.string.downloadNow, new DialogInterface.OnClickListener() {								
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url=FrameworkVariables.PRO_URL;
				// Opens the pro version's URL in whichever app handles ACTION_VIEW for it.
				Intent i=new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
		   }});		
		customDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {					
			@Override
		   public void onClick(DialogInterface dialog, int which) {}});		
		
		customDialog.setView(view);
		customDialog.show();		
	}
	
	//DIMENSIONS AND ANIMATION METHODS ------------------------------------------------------------------------	
	public void getScreenProperties(){
		Display display=getWindowManager().getDefaultDisplay(); 
		// Sizes in raw pixels. density converts dp values, such as the 5 dp gap, into these
		// pixels.
		screenWidth =display.getWidth();
		screenHeight=display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}
	
	public void getStoredPreferences(){
    	SharedPreferences settings=this.getSharedPreferences(FrameworkVariables.PREFS_FILE, MODE_PRIVATE);
    	// Without difficulties, the default difficulty stays in place.
    	if(FrameworkVariables.hasDifficulties){
    		difficultyLevel=settings.getInt("difficultyLevel", FrameworkVariables.DEFAULT_DIFFICULTY);
    	}
    	soundEnabled=settings.getBoolean("soundEnabled", true);
    	musicEnabled=settings.getBoolean("musicEnabled", true);
	}
	
	//Handler to get changes in thread
	public void createMessageHandler(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Only the "loadLevels" message rebuilds the grid. executeThreadActions runs for
				// every message.
				if(((String)msg.obj).equals("loadLevels"))loadLevels();
				executeThreadActions();
			}
		};
	}	
	
	//Animation Methods -----------------------------------------------------------------------	
	public void createAnimationSurface(){
		f=new FrameworkSurfaceView(this.getApplicationContext());
		// The surface fills the screen and is inserted at index 0, so it is drawn behind the
		// button layer.
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams((int)screenWidth,(int)screenHeight);
		lp.setMargins(0, 0, 0, 0);
		menuContainer.addView(f,0, lp);	
	}

	public void createAnimationThread(){
		animationThread=new AnimationThread();
		animationThread.start();	
	}

	class AnimationThread extends Thread{public void run(){
		// While visible, the loop computes and draws frames back to back with no sleep. While
		// hidden, it polls every 40 ms until stopThread is set.
		while(!stopThread){
			if(viewing){
				game.calculateLevelsAnimation();
				game.drawLevelsAnimation(f);
			}else{
				try {sleep(40);} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
		// Drops the game reference once the loop has ended after onDestroy.
		game=null;
	}}
	
	/**
	 * Empty hook that the handler calls after each message.
	 */
	public void executeThreadActions(){
		
	}
}
