package com.pv.metadata.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * This class represents an image backed by a drawable. We
 * don't support versions of drawables, like bitmaps, so this
 * class is very simple.
 */
public class DrawableData {
    private Drawable mDrawable;
    private Resources mResources;
    private int mDrawableID;

    public DrawableData(Drawable drawable) {
        mDrawable = drawable;
    }

    /**
     * A null bitmap leaves no drawable, so getDrawable returns null.
     */
    public DrawableData(Bitmap bmp) {
        if (bmp != null) {
            mDrawable = new BitmapDrawable(bmp);
        }
    }

    public DrawableData(Resources res, int drawableID) {
        mResources = res;
        mDrawableID = drawableID;
    }

    /**
     * A drawable given directly wins. A resource is loaded on each call, and only for an ID above
     * 0.
     */
    public Drawable getDrawable() {
        Drawable drawable = null;
        if (mDrawable != null) {
            drawable = mDrawable;
        } else if ((mResources != null) && (mDrawableID > 0)) {
            drawable = mResources.getDrawable(mDrawableID);
        }
        return drawable;
    }
}
