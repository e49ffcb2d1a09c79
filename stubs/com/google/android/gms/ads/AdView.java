// Stand-in for Google Mobile Ads' AdView: a plain banner-sized View that fetches no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	private final Handler main = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private final Runnable failure = new Runnable() {
		@Override
		public void run() {
			if (adListener != null)
				adListener.onAdFailedToLoad(2); // network error
		}
	};

	public AdView(Context context) {
		super(context);
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		setBackgroundColor(0xFFDDDDDD);
	}

	/** As tall as a banner, whatever room it is given. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumHeight());
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * There is no ad network here: nothing is fetched, and each load fails a moment later, as it
	 * does on a device that is offline.
	 */
	public void loadAd(AdRequest adRequest) {
		main.postDelayed(failure, 100);
	}

	/** Cancels a load under way. */
	public void destroy() {
		main.removeCallbacks(failure);
	}
}
