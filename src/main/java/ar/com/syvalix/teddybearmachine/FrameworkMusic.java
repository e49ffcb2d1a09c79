package ar.com.syvalix.teddybearmachine;

import android.content.Context;
import android.media.MediaPlayer;

public class FrameworkMusic {

	 private MediaPlayer mediaPlayer; 
	 Context context;
	 
	 public FrameworkMusic(Context context) {
		 
		try {
			this.context=context;	
			FrameworkApplication application = (FrameworkApplication)context.getApplicationContext(); //get the FrameworkApplicationClass
			// All instances share one player stored under "mediaPlayer". A null returned by create
			// is stored too, so later instances also get null.
			if (application.globals.containsKey("mediaPlayer")){
				mediaPlayer=(MediaPlayer)application.globals.get("mediaPlayer"); //use existing player if exist		
			}else{
//application class doesnt have a global variable called mediaPlayer, so save it for later reuse
				mediaPlayer = MediaPlayer.create(this.context,FrameworkVariables.MENU_MUSIC); 			
				if (mediaPlayer!=null){
					mediaPlayer.setLooping(true);
					mediaPlayer.setVolume(FrameworkVariables.MUSIC_VOLUME, FrameworkVariables.MUSIC_VOLUME);
				}
				application.globals.put("mediaPlayer", mediaPlayer); 
			}
			
		} catch (Exception e) {
			
		}
	}

	/**
	 * Another screen may have destroyed the shared player since this one took it: then the one in
	 * use now is taken, made anew if there is none.
	 */
	private void syncWithSharedPlayer() {
		FrameworkApplication application = (FrameworkApplication)context.getApplicationContext();
		if (application.globals.get("mediaPlayer")!=mediaPlayer)
			mediaPlayer = new FrameworkMusic(context).mediaPlayer;
	}

	public void start() {
		
		try {
			syncWithSharedPlayer();
			if (mediaPlayer!=null){
			mediaPlayer.start();
			}
		} catch(Exception e) {
			
		}
	}

	public void destroy() {
		
		try {
			if (mediaPlayer!=null) {
			mediaPlayer.release(); //release media player
			FrameworkApplication application = (FrameworkApplication)context.getApplicationContext();
			// Removing the key makes the next FrameworkMusic create a fresh player.
			application.globals.remove("mediaPlayer"); //delete mediaplayer instance from application class
			mediaPlayer=null;
			}

		} catch(Exception e) {
			
		}	
	}

	public void pause() {
		
		try {
			if (mediaPlayer!=null) {
				if (mediaPlayer.isPlaying()){
					mediaPlayer.pause();
				}
			}
		} catch(Exception e) {
			
		}
	}
	
	public void resume() {
		
		try {
			syncWithSharedPlayer();
			if (mediaPlayer!=null){
			// On a paused player, start() continues from where it stopped.
			mediaPlayer.start();
			}
		} catch(Exception e) {

		}
	}

}
