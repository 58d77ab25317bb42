/*
 * Shows the About screen logo and lets the About activity size its layout around it. The logo
 * bitmap's width, height and width-to-height ratio are read once, when the view is constructed.
 * Each measure pass then passes those values and the available space to the hosting activity.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TwonkyAboutView extends ImageView {

	private int mWidth = 0;
	private int mHeight = 0;
	private float mAspectRatio;

	private BitmapDrawable mAboutLogoImage = null;

	private Context mContext;

	public TwonkyAboutView(Context context) {
		super(context);
		init(context);
	}

	public TwonkyAboutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@Override
	protected void onMeasure(int w, int h) {
		setMeasuredDimension(MeasureSpec.getSize(w), MeasureSpec.getSize(h));

		int specHeight = MeasureSpec.getSize(h);
		int specWidth = MeasureSpec.getSize(w);
		int mode = MeasureSpec.getMode(h);

		// An UNSPECIFIED height gives no real bound, so the layout is not adjusted on that pass.
		if (mode != MeasureSpec.UNSPECIFIED) {
			// The view must sit in an About activity, or this cast throws ClassCastException.
			About about = ((About)mContext);
			about.adjustLayoutForLogo(mAspectRatio, mWidth, mHeight, specWidth, specHeight);
		}
	}

	private void init(Context context) {
		mAboutLogoImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.logo_about));
		if (mAboutLogoImage != null) {
			mWidth = mAboutLogoImage.getBitmap().getWidth();
			mHeight = mAboutLogoImage.getBitmap().getHeight();
			// A 300×100 bitmap gives a ratio of 3.0. If the drawable is null, the ratio keeps its
			// default 0.
			mAspectRatio = (float)mWidth / mHeight;
		}
		mContext = context;
	}
}
