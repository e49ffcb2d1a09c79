package ar.com.syvalix.teddybearmachine;

import android.app.Activity;

/**
 * Only public static settings live here. None are final, so a value changed at runtime is seen
 * everywhere in the app.
 */
public class FrameworkVariables extends Activity{

//	Constants - ignore this
	public static String PREFS_FILE						= "ar.com.syvalix.teddybearmachine";
	public static String ADMOB_ID						= "ca-app-pub-0000000000000000/0000000000";
	public static String PRO_URL						= "market://details?id=com.example.teddybearmachinepro";
	// Server base addresses: rankings, the other-apps list, and the feedback form
	public static String RANKINGS_API_URL				= "http://www.rankings.example/rankings_api/";
	public static String APPS_API_URL					= "http://apps.example/apps_api/";
	public static String FEEDBACK_API_URL				= "http://www.feedback-host.example/apps_api/";
	
//	Names
	public static String defaultUserName				= "unknown_user";
	
//	Options
	public static boolean hasDifficulties				= true;
	public static boolean hasProVersion					= true;
	public static boolean hasHelp						= true;
	public static boolean hasOptions					= true;
	public static boolean isProVersion					= false;
	public static boolean hasLevels						= true;
	
//	Levels
		//Free Version Levels
			public static int freeLevels				= 70;
		//Pro Version Levels
			public static int proLevels					= 40;
		//Total Levels (do not change)
			public static int totalLevels				= freeLevels + proLevels;
		//Levels Shown in one row
			public static int levelGroupSize			= 1;
				//Used to group Levels
			
//	Colors
		public static int BACKGROUND_COLOR						= 0xFF66BB66;
		/**
		 * Colors are 32-bit ARGB. The top byte 0xFF makes them fully opaque.
		 */
		public static int LOADING_TEXT_COLOR					= 0xFFFFFFFF;
		/**
		 * ARGB value: alpha 0xBB is 187 of 255, about 73% opaque black, so whatever is behind the
		 * info screens still shows through.
		 */
		public static int INFO_SCREENS_BACKGROUND_COLOR			= 0xBB000000;
		public static int MENU_TITLE_COLOR						= 0xFF000000;
		public static int MENU_TITLE_SHADOW_COLOR				= 0xFFFFFFFF;
		public static int LEVEL_NUMBER_COLOR					= 0xFF333333;
		public static int COMPLETED_LEVEL_NUMBER_COLOR			= 0xFF559933;

//	Title Image
		public static boolean hasTitleImage						= true;
		public static int titleImage							= R.drawable.title;


//	Text title
		public static boolean showTextTitle						= true;

//	Title size
		public static int titleHeight							= 100;
		public static int titlePaddingV							= 15;
		public static float titleTextSize						= 4.5f;

		//Level select backgrounds
			public static int levelButtonsBackground			= R.drawable.framework_level_button;
			public static int disabledLevelButtonsBackground	= R.drawable.framework_disabled_level_button;
			
//	Music
		public static int MENU_MUSIC					= R.raw.music_happy;
		public static int WIN_SOUND						= R.raw.success;
		public static int LOSE_SOUND					= R.raw.failed;
		public static float MUSIC_VOLUME				= (float) 0.4;
	
//	Difficulty IDs
//		(IDs are incremental)

		public static int EASY				= 1;
		/**
		 * Each ID is one more than the one before. Keep new IDs consecutive.
		 */
		public static int NORMAL			= 2;
		public static int HARD				= 3;
		public static int VERY_HARD			= 4;
		
	//	options
		public static int DEFAULT_DIFFICULTY	= NORMAL;	//The difficulty shown in the Options screen
		public static int[] enabledDifficulties	= new int[]{EASY, NORMAL, HARD, VERY_HARD};	//Includes all the difficulties 
												//the player will be able to choose from
	//End difficulties
}
