// Stand-in for Google Mobile Ads' AdView: a plain banner-sized View that fetches no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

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

	/** No ad is loaded, so the listener is never called. */
	public void setAdListener(AdListener adListener) {
	}

	/**
	 * There is no ad network here: nothing is fetched, and no failure is reported.
	 */
	public void loadAd(AdRequest adRequest) {
	}

	public void destroy() {
	}
}
