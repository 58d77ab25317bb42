/*
 * Declares a URL-keyed bitmap store that checks for, saves (with a MIME type) and returns bitmaps,
 * and reports preferred dimensions.
 */
package com.pv.metadata.data;

import android.graphics.Bitmap;

public interface BitmapCache {
    public boolean isCached(String url) throws Throwable;
    
    public boolean cacheBitmap(String url, String mimeType, Bitmap bmp)
            throws Throwable;
    
    public Bitmap getBitmap(String url) throws Throwable;
    
    public int getPreferredWidth();
    
    public int getPreferredHeight();
}
