/*
 * Feeds a Gallery a fixed list of three placeholder drawables. The constructor reads the gallery
 * item background from the theme once, addMediaImages makes this adapter the gallery's source, and
 * getView puts the drawable for each position on that background.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * The media art shown in a library's gallery, one image a cell on the theme's gallery item
 * background.
 */
public class ImageAdapter extends BaseAdapter {
	private static final int[] MEDIA_IMAGES = {
		R.drawable.art_music_placeholder_250px,
		R.drawable.art_video_placeholder_250px,
		R.drawable.art_photo_placeholder_250px
	};

	private Context mContext;
	private int mItemBackground;

	public ImageAdapter(Context context) {
		mContext = context;
		// The TypedArray is recycled at once after the id is read; 0 means the theme sets none,
		// and setBackgroundResource(0) then leaves the cell without a background.
		TypedArray a = context.obtainStyledAttributes(R.styleable.Gallery1);
		mItemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
		a.recycle();
	}

	/** Shows the media images in the gallery. */
	public void addMediaImages(Gallery gallery) {
		gallery.setAdapter(this);
	}

	public int getCount() {
		return MEDIA_IMAGES.length;
	}

	public Object getItem(int position) {
		return MEDIA_IMAGES[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is an ImageView; image, scale type and background
		// are all set again, so nothing from its old position remains.
		ImageView view = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(mContext);
		view.setImageResource(MEDIA_IMAGES[position]);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setBackgroundResource(mItemBackground);
		return view;
	}
}
