/*
 * Looks up images by name in a map of DrawableData and also holds a single fallback image. The
 * addImage and setFallback overloads each wrap a Bitmap, a Drawable or a resource id in
 * DrawableData. Subclasses supply the record-based lookup and the placeholder test.
 */
package com.pv.metadata.resolver;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pv.metadata.data.DrawableData;
import com.pv.metadata.data.MetadataRecord;

import java.util.HashMap;

public abstract class ImageResolver {
	HashMap<String, DrawableData> mIcons = new HashMap<String, DrawableData>();
	DrawableData mFallback = null;

	/**
	 * Returns null for any name that was never added.
	 */
	public Drawable resolveImage(String image) {
		if (mIcons.containsKey(image)) {
			return mIcons.get(image).getDrawable();
		} else {
			return null;
		}
	}
	
	public void addImage(String image, Bitmap bitmap) {
		// Adding under an existing name replaces the earlier entry.
		mIcons.put(image, new DrawableData(bitmap));
	}
	
	public void addImage(String image, Drawable drawable) {
		mIcons.put(image, new DrawableData(drawable));		
	}
	
	public void addImage(String image, Resources res, int resID) {
		mIcons.put(image, new DrawableData(res, resID));
	}
	
	public void setFallback(Bitmap bitmap) {
		mFallback = new DrawableData(bitmap);
	}
	
	public void setFallback(Drawable drawable) {
		mFallback = new DrawableData(drawable);
	}
	
	public void setFallback(Resources res, int resID) {
		mFallback = new DrawableData(res, resID);
	}
	
	public Drawable getFallback() {
		// Needs an earlier setFallback call, since mFallback starts as null.
		return mFallback.getDrawable();
	}
	
    public abstract boolean isPlaceholder(MetadataRecord rec, String parentPath, int width, int height);
	
	public abstract Drawable resolveImage(MetadataRecord rec, String parentPath, int width, int height);

}
