/*
 * Holds one URI-addressed rendition of an image: its normalized type, declared dimensions, an
 * optional loaded bitmap and fetch-state flags. fetchStarted sets the fetching flag, and
 * fetchCanceled or setBitmap clear it. fetchError also clears loadability for good. A static byte
 * total shared by every instance is adjusted on setBitmap and clearBitmap, then pushed to an
 * instrumentation counter.
 */
package com.pv.metadata.data;

import android.graphics.Bitmap;
import android.util.Log;

import com.pv.utils.Instrumentation;

/**
 * This class represents a single version of an image, likely using a
 * given loaded resolution. A named bitmap can have multiple versions.
 */
public class BitmapVersion {
    private String mUri;
    private String mType;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;

    private boolean mIsFetching = false;
    private boolean mIsLoadable = true;

    /**
     * Shared by all instances; setBitmap and clearBitmap add and subtract per-bitmap sizes from
     * getByteCount.
     */
    private static long sTotalBytesUsed = 0;

    public static final String TAG = "BitmapVersion";

    public BitmapVersion(String uri, String type, int width, int height) {
        this.mUri = uri;
        this.setType(type);
        this.mWidth = width;
        this.mHeight = height;
        this.mBitmap = null;
    }

    /**
     * The URI doubles as the type source, so "a/b/Cover.JPEG" becomes "jpg"; the dimensions stay 0
     * until a bitmap loads.
     */
    public BitmapVersion(String uri) {
        this.mUri = uri;
        this.setType(uri);
        this.mWidth = 0;
        this.mHeight = 0;
        this.mBitmap = null;
    }

    /**
     * The dimensions start at 0 here, so setBitmap copies them from the bitmap.
     */
    public BitmapVersion(String uri, Bitmap bitmap) {
        this.mUri = uri;
        this.setType(uri);
        this.setBitmap(bitmap);
    }

    public void setType(String type) {
        if ((type != null) && (type.length() > 0)) {
            // Clip out the URI or mime type part, leaving just the
            // bitmap type.
            if (type.contains("/")) {
                // The slash split runs first, so "image/png" or a path keeps its last segment, and
                // the dot split then keeps the extension; a type with neither is only lowercased.
                String[] s = type.split("\\/");
                type = s[s.length - 1];
            }
            if (type.contains(".")) {
                String[] s = type.split("\\.");
                type = s[s.length - 1];
            }

            // To be nice, we'll translate the "jpeg" extension into "jpg",
            // but both are really supported. Also, we'll make sure to
            // convert to lower case to make sure we recognize the type.
            type = type.toLowerCase();
            if (type.equals(BitmapData.TYPE_JPG_LONG)) {
                type = BitmapData.TYPE_JPG;
            }
        }
        this.mType = type;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public boolean isLoaded() {
        return (mBitmap != null);
    }

    void fetchStarted() {
        mIsFetching = true;
    }

    public boolean isFetching() {
        return mIsFetching;
    }

    void fetchCanceled() {
        mIsFetching = false;
    }

    /**
     * BitmapData checks isLoadable before creating a fetcher, so this version is not fetched
     * again.
     */
    void fetchError() {
        mIsLoadable = false;
        fetchCanceled();
    }

    /**
     * The old bitmap's size is removed before the bitmap is replaced, so the shared total is not
     * double counted; passing null just drops it.
     */
    void setBitmap(Bitmap bitmap) {
        sTotalBytesUsed -= getByteCount();
        Instrumentation.getInstance().getCounter("Bitmap bytes used").add(sTotalBytesUsed);
        mIsFetching = false;
        mBitmap = bitmap;
        if (mBitmap != null) {
            // Only zero dimensions are replaced, so declared sizes win and a 0x0 version learns
            // its size on first load.
            if (mWidth == 0) {
                mWidth = mBitmap.getWidth();
            }
            if (mHeight == 0) {
                mHeight = mBitmap.getHeight();
            }
            sTotalBytesUsed += getByteCount();
            Instrumentation.getInstance().getCounter("Bitmap bytes used").add(sTotalBytesUsed);
            Log.v(TAG, "Bitmap version loaded. Total bytes used = " + sTotalBytesUsed + ".");
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getUri() {
        return mUri;
    }

    public String getType() {
        return mType;
    }

    /**
     * Only bitmaps with a non-empty URI are cleared; a bitmap set directly with a null URI stays
     * and counts 0 bytes.
     */
    public long purgeBitmap() {
        return ((mBitmap != null) && ((mUri != null) && (mUri.length() > 0)))
                ? clearBitmap() : 0;
    }

    /**
     * Returns the bytes freed; with no bitmap this is 0 and the total is unchanged.
     */
    public long clearBitmap() {
        long bytes = getByteCount();
        sTotalBytesUsed -= bytes;
        Instrumentation.getInstance().getCounter("Bitmap bytes used").add(sTotalBytesUsed);
        Log.v(TAG, "Bitmap version cleared. Total bytes used = " + sTotalBytesUsed + ".");
        mBitmap = null;
        return bytes;
    }

    public boolean isLoadable() {
        return mIsLoadable;
    }

    public static long getTotalBytesUsed() {
        return sTotalBytesUsed;
    }

    /**
     * Size is width×height×bits per pixel/8, e.g. 100x50 RGB_565 gives 10000 bytes; a null config
     * counts as 0.
     */
    public int getByteCount() {
        int bytes = 0;
        if (mBitmap != null) {
            Bitmap.Config config = mBitmap.getConfig();
            if (config != null) {
                int bpp;
                switch (config) {
                    case ALPHA_8:
                        bpp = 8;
                        break;

                    case RGB_565:
                    case ARGB_4444:
                        bpp = 16;
                        break;

                    case ARGB_8888:
                    default:
                        bpp = 32;
                        break;
                }
                bytes = mBitmap.getWidth() * mBitmap.getHeight() * bpp / 8;
            }
        }
        return bytes;
    }
}
