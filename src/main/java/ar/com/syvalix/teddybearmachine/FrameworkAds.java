/*
 * Manages one AdMob banner inside the activity's R.id.container FrameLayout, found by the fixed id
 * ADVIEW_ID. placeAd builds and loads the banner, and alignBelow pins it to the bottom. hideAd and
 * showAd toggle its visibility, and deleteAd removes and destroys it. Lookups that find no banner
 * end in an exception that is silently ignored.
 */
package ar.com.syvalix.teddybearmachine;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class FrameworkAds {
	
	final static int ADVIEW_ID= 1234554321;

	public static void placeAd(Activity a) {
		placeAd(a, true);
	}
	
	public static void placeAd(final Activity a, final boolean useSmartBanner) {
		// Ads are placed only above SDK level 8; on older devices the call does nothing.
		if(Build.VERSION.SDK_INT > 8) {
			try {
				FrameLayout container= (FrameLayout)a.findViewById(R.id.container);
				AdView adView = new AdView(a);
				adView.setAdUnitId(FrameworkVariables.ADMOB_ID);
			    if (useSmartBanner) {
			    	adView.setAdSize(AdSize.SMART_BANNER);
			    } else {
			    	adView.setAdSize(AdSize.BANNER);
			    }
				// Only one banner with ADVIEW_ID lives in the container; a replacement keeps the
				// old one's visibility, so a hidden ad stays hidden, and the old one is destroyed.
				AdView oldAdView= (AdView)container.findViewById(ADVIEW_ID);
				if (oldAdView!=null) {
					adView.setVisibility(oldAdView.getVisibility());
					container.removeView(oldAdView);
					oldAdView.destroy();
				}
				adView.setId(ADVIEW_ID);
				container.addView(adView);
				// alignBelow finds the banner by ADVIEW_ID, so it must run after setId and
				// addView.
				FrameworkAds.alignBelow(a);
				
				// Requests from the emulator are marked as test requests.
				AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.build();
				adView.setAdListener(new AdListener() {
			        @Override
			        public void onAdFailedToLoad(int errorCode) {
			        	// retry once, with a standard banner
			        	if (useSmartBanner)
			        		placeAd(a, false);
			        }
			    });
				adView.loadAd(adRequest);
				
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error err) {
				err.printStackTrace();
			}
		}
	}
	
	public static void alignBelow(Activity activity) {
		try {
			// With no banner present, adView is null and the exception from setLayoutParams is
			// ignored.
			AdView adView= (AdView)activity.findViewById(ADVIEW_ID);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity= Gravity.BOTTOM;
			adView.setLayoutParams(params);
		} catch (Exception e) {}
	}
	
	public static void hideAd(Activity a) {
		try {
			// INVISIBLE keeps the banner's space in the layout, and a later placeAd copies this
			// visibility.
			AdView adView= (AdView)((FrameLayout)a.findViewById(R.id.container)).findViewById(ADVIEW_ID);
			adView.setVisibility(View.INVISIBLE);
		} catch (Exception e) {}
	}
	
	public static void showAd(Activity a) {
		try {
			AdView adView= (AdView)((FrameLayout)a.findViewById(R.id.container)).findViewById(ADVIEW_ID);
			adView.setVisibility(View.VISIBLE);
		} catch (Exception e) {}
	}
	
	public static void deleteAd(Activity a) {
		try {
			FrameLayout container= (FrameLayout)a.findViewById(R.id.container);
			AdView oldAdView= (AdView)container.findViewById(ADVIEW_ID);
			// With no banner present, nothing happens.
			if (oldAdView!=null) {
				container.removeView(oldAdView);
				oldAdView.destroy();
			}
		} catch (Exception e) {}
	}
}
