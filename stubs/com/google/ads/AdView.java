package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the old ad SDK's banner view, which no registry serves: an empty area of the
 * banner's height that shows no ad and reaches nothing outside.
 */
public class AdView extends View {

	private final AdSize size;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
	}

	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				(int) (size.height * getResources().getDisplayMetrics().density));
	}
}
