/*
 * Loads one image from a URL into a Bitmap on the fetcher's thread, preferring the shared, weakly
 * held BitmapCache when that cache holds a version at least as large as requested. On a cache
 * miss, fetch first decodes only the image bounds to choose an inSampleSize and then decodes the
 * pixels. It falls back to a temporary file copy when the network stream yields no bounds or no
 * bitmap, and finally hands the result to saveToCache. A bitmap that is far larger than the
 * requested size is scaled down once more at the end, whether it was loaded or cached. Errors and
 * cancellation are reported through the Fetcher observers, and removal of the temporary file is
 * attempted when fetch finishes.
 */
package com.pv.metadata.fetcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.metadata.data.BitmapCache;
import com.pv.metadata.data.BitmapData;
import com.pv.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;

public class BitmapFetcher extends Fetcher {

    public static final String TAG = "BitmapFetcher";

    /**
     * Temporary copies are named by this directory plus the instance hash code, so concurrent
     * fetchers each write their own file.
     */
    private final String TEMP_IMAGE_DIR = "/sdcard/twonkymedia/tmscache/";
    private String mUri = null;
    /**
     * Only stored and returned by getIndex; fetch never reads it.
     */
    private int mIndex = -1;
    private Bitmap mBitmap = null;
    /**
     * Requested size in density-independent units; scale() multiplies it by the display density
     * before any comparison with pixel sizes. A zero in either dimension disables the final
     * downscale in fetch.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Shared by all fetchers and held weakly, so getBitmapCache returns null before setBitmapCache
     * is called or once the cache has been collected, and every caller here checks for that null.
     */
    private static WeakReference<BitmapCache> sCache = null;

    public BitmapFetcher(String uri, int index, int width, int height) {
        mUri = uri;
        mIndex = index;
        mWidth = width;
        mHeight = height;
    }

    public void fetch() {
        try {
            // A cache hit skips the whole network path but still falls through to the final
            // downscale below.
            if (!fetchFromCache()) {
                System.gc();
                URL imageUrl = new URL(this.getUri());
                URLConnection conn = imageUrl.openConnection();
                conn.connect();
                InputStream urlStream = conn.getInputStream();
                InputStream is = new BufferedInputStream(urlStream, 1024);
                int destSizeW = 0;
                int destSizeH = 0;
                // The decode target comes from the cache's preferred size when a cache exists, so
                // the loaded bitmap also suits later cached requests; otherwise it comes from the
                // requested size.
                if (getBitmapCache() != null) {
                    destSizeW = scale(getBitmapCache().getPreferredWidth(), BitmapData.getDisplayDensity());
                    destSizeH = scale(getBitmapCache().getPreferredHeight(), BitmapData.getDisplayDensity());
                } else {
                    destSizeW = scale(mWidth, BitmapData.getDisplayDensity());
                    destSizeH = scale(mHeight, BitmapData.getDisplayDensity());
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With a zero target in either dimension the bounds pass is skipped, and the image
                // decodes at full size with default options.
                if (destSizeW > 0 && destSizeH > 0) {
                    /* Calculate potential resampling */
                    BitmapFactory.Options frame = new BitmapFactory.Options();
                    frame.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, this call reads only the header and fills
                    // outWidth/outHeight, but it consumes part of the stream, which is why the
                    // stream is reset or reopened before the real decode.
                    BitmapFactory.decodeStream(is, null, frame);
                    if (frame.outWidth <= 0 || frame.outHeight <= 0) {
                        // dimensions couldn't be read from the network stream
                        if (this.getUri().toLowerCase().contains(".tif")) {
                            // TIFF URIs fail here without trying the file fallback; the
                            // NullPointerException is caught at the end of fetch and reported
                            // through notifyError.
                            is.close();
                            urlStream.close();
                            throw new NullPointerException("Could not load image " + this.getUri() + ": TIFF format not supported.");
                        }
                        // try loading from local file
                        Log.w(TAG, "Image " + this.getUri() + " couldn't be preloaded from network stream, switching to file stream.");
                        is.close();
                        urlStream.close();
                        imageUrl = new URL(this.getUri());
                        conn = imageUrl.openConnection();
                        conn.connect();
                        urlStream = conn.getInputStream();
                        // A second connection is copied whole to the temp file, and the bounds are
                        // read from a separate file stream; the decode below opens the file afresh
                        // because the bounds pass consumed that stream.
                        writeTempFile(urlStream);
                        FileInputStream test = new FileInputStream(getTempFile());
                        BitmapFactory.decodeStream(test, null, frame);
                        test.close();
                        // reuse previous stream object
                        is = new FileInputStream(getTempFile());
                    } else {
                        // had valid dimensions, reset and continue streaming
                        try {
                            is.reset();
                        } catch (IOException err) {
                            // reset threw exception, reopen input stream and continue
                            Log.w(TAG, "Input stream for " + this.getUri() + " couldn't be reset, reconnecting instead.");
                            urlStream.close();
                            is.close();
                            imageUrl = new URL(this.getUri());
                            conn = imageUrl.openConnection();
                            conn.connect();
                            urlStream = conn.getInputStream();
                            is = new BufferedInputStream(urlStream, 1024);
                        }
                    }
                    // frame still holds non-positive sizes if even the file copy gave no bounds;
                    // then options stay at their defaults and the full-size decode is attempted
                    // anyway.
                    if (frame.outWidth > 0 && frame.outHeight > 0) {
                        /* Resample only bitmaps bigger than the preferred size */
                        int scaleW = roundUpDivide(frame.outWidth, destSizeW);
                        int scaleH = roundUpDivide(frame.outHeight, destSizeH);
                        int sampleSize = Math.min(scaleW, scaleH);
                        if (sampleSize > 1) {
                            options.inSampleSize = sampleSize;
                            // sc only feeds the log message with the expected sampled size.
                            float sc = BitmapFetcher.divide(1, sampleSize);
                            Log.v(TAG,
                                    "Resample " + this.getUri() + " at 1:" + sampleSize + " " + frame.outWidth + "x"
                                            + frame.outHeight + "->" + scale(frame.outWidth, sc) + "x"
                                            + scale(frame.outHeight, sc) + " to fit " + destSizeW + "x" + destSizeH
                                            + ".");
                        } else {
                            Log.v(TAG,
                                    "No resampling needed for " + this.getUri() + ": size = " + frame.outWidth + "x"
                                            + frame.outHeight + ", preferred = " + destSizeW + "x" + destSizeH + ".");
                        }
                    } else {
                        // unable to determine bitmap dimensions
                        Log.w(TAG, "Image " + this.getUri() + " dimensions couldn't be preloaded.");
                    }
                } else {
                    // unable to calculate potential resample
                    Log.w(TAG, "Couldn't calculate resampling for " + this.getUri() + ": destination size " + destSizeW + "x"
                            + destSizeH + ".");
                }
                // Cancellation is checked once more before the costly full decode; the
                // CancellationException goes to the handler that calls notifyCanceled.
                if (this.isCanceled()) {
                    is.close();
                    urlStream.close();
                    throw new CancellationException("Bitmap fetching canceled.");
                }
                /* Load bitmap */
                mBitmap = BitmapFactory.decodeStream(is, null, options);
                // close all streams
                is.close();
                urlStream.close();
                // retry using file stream if not already using one
                if (mBitmap == null && !(is instanceof FileInputStream)) {
                    Log.w(TAG, "Retrying image " + this.getUri() + " using file stream.");
                    imageUrl = new URL(this.getUri());
                    conn = imageUrl.openConnection();
                    conn.connect();
                    urlStream = conn.getInputStream();
                    writeTempFile(urlStream);
                    FileInputStream fis = new FileInputStream(getTempFile());
                    mBitmap = BitmapFactory.decodeStream(fis, null, options);
                    fis.close();
                    urlStream.close();
                }
                // The NullPointerException is how a failed decode reaches notifyError in the catch
                // below.
                if (mBitmap == null) {
                    throw new NullPointerException("Could not load image " + this.getUri() + ".");
                }
                Log.i(TAG, "Bitmap " + this.getUri() + " loaded from URI.");
                // Caching runs before the final downscale, and saveToCache may itself replace
                // mBitmap with a smaller copy.
                saveToCache();
            }
            // Runs for cached and freshly loaded bitmaps alike. The larger of the two ratios is
            // taken so that both sides still cover the target, and scaling happens only at 0.6 or
            // below. Example: a request of 100x100 at density 1.5 gives 150x150; a 1000x500 bitmap
            // yields ratios 0.15 and 0.3, so scale is 0.3 and the result is 300x150.
            if (mWidth > 0 && mHeight > 0) {
                int destSizeW = scale(mWidth, BitmapData.getDisplayDensity());
                int destSizeH = scale(mHeight, BitmapData.getDisplayDensity());
                float scaleW = BitmapFetcher.divide(destSizeW, mBitmap.getWidth());
                float scaleH = BitmapFetcher.divide(destSizeH, mBitmap.getHeight());
                float scale = Math.max(scaleW, scaleH);
                if (scale <= 0.6) {
                    int szW = scale(mBitmap.getWidth(), scale);
                    int szH = scale(mBitmap.getHeight(), scale);
                    Log.w(TAG,
                            "Resample " + this.getUri() + " " + Math.round(100f * scale) + "% after loading, " + mBitmap.getWidth()
                                    + "x" + mBitmap.getHeight() + "->" + szW + "x" + szH + " to fit " + destSizeW + "x"
                                    + destSizeH + ".");
                    mBitmap = Bitmap.createScaledBitmap(mBitmap, szW, szH, true);
                }
            }

        } catch (CancellationException err) {
            // Cancellation is reported apart from errors; any other Throwable, including the
            // NullPointerExceptions thrown above, goes to notifyError.
            notifyCanceled();
        } catch (Throwable err) {
            notifyError(err);
            Log.e(TAG, "Exception fetching Bitmap: " + err.toString());
        }
        // Reached on every outcome because all Throwables are caught above, so removal of the temp
        // file is attempted after each fetch.
        deleteTempFile();
    }

    /**
     * Returns true only when a cache exists, its preferred size covers the requested size in both
     * dimensions, and it holds a bitmap for this URI. On a hit it marks the fetcher done, which
     * notifies observers.
     */
    public boolean fetchFromCache() throws Throwable {
        BitmapCache cache = getBitmapCache();
        if (cache != null) {
            if (cache.getPreferredHeight() < mHeight || cache.getPreferredWidth() < mWidth) {
                Log.w(TAG, "Bitmap " + this.getUri() + " cached size is smaller than requested size, ignoring cached version.");
                return false;
            }
            mBitmap = cache.getBitmap(this.getUri());
            if (mBitmap != null) {
                Log.i(TAG, "Bitmap " + this.getUri() + " loaded from cache. Size = " + mBitmap.getWidth() + "x"
                        + mBitmap.getHeight() + ".");
                done();
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a copy to the cache that is downscaled only when both sides exceed the cache's
     * density-scaled preferred size, using the larger ratio so the copy still covers that size.
     * Example: 2000x1000 against 600x400 gives ratios 0.3 and 0.4, scale 0.4, and an 800x400 copy.
     * mBitmap is swapped for the copy only if the copy still covers the request.
     */
    public boolean saveToCache() throws Throwable {
        boolean result = false;
        BitmapCache cache = getBitmapCache();
        if (cache != null && mBitmap != null) {
            int destSizeW = scale(getBitmapCache().getPreferredWidth(), BitmapData.getDisplayDensity());
            int destSizeH = scale(getBitmapCache().getPreferredHeight(), BitmapData.getDisplayDensity());
            Bitmap scaled = mBitmap;
            if (mBitmap.getWidth() > destSizeW && mBitmap.getHeight() > destSizeH) {
                /* Resample bitmap for cache */
                float scaleW = BitmapFetcher.divide(destSizeW, mBitmap.getWidth());
                float scaleH = BitmapFetcher.divide(destSizeH, mBitmap.getHeight());
                float scale = Math.max(scaleW, scaleH);
                int szW = scale(mBitmap.getWidth(), scale);
                int szH = scale(mBitmap.getHeight(), scale);
                Log.w(TAG,
                        "Resample " + this.getUri() + " " + Math.round(100f * scale) + "% for cache, " + mBitmap.getWidth()
                                + "x" + mBitmap.getHeight() + "->" + szW + "x" + szH + " to fit " + destSizeW + "x" + destSizeH
                                + ".");
                scaled = Bitmap.createScaledBitmap(mBitmap, szW, szH, true);
                if (szW >= scale(mWidth, BitmapData.getDisplayDensity()) && szH >= scale(mHeight, BitmapData.getDisplayDensity())) {
                    Log.w(TAG, "Replacing bitmap " + this.getUri() + " with resampled version.");
                    mBitmap = scaled;
                }
            }
            // The format follows the URI: jpg when .jpg or .jpeg appears anywhere in the
            // lowercased URI, otherwise png.
            String format = "png";
            if (mUri.toLowerCase().contains(".jpg") || mUri.toLowerCase().contains(".jpeg")) {
                format = "jpg";
            }
            result = cache.cacheBitmap(mUri, format, scaled);
            if (result) {
                Log.i(TAG, "Bitmap " + this.getUri() + " cached. Size = " + scaled.getWidth() + "x" + scaled.getHeight() + ".");
            }
        }
        return result;
    }

    public String getUri() {
        return mUri;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Static, so one cache serves every BitmapFetcher, and only a weak reference to it is kept.
     */
    public static void setBitmapCache(BitmapCache cache) {
        sCache = new WeakReference<BitmapCache>(cache);
    }

    public static BitmapCache getBitmapCache() {
        return sCache != null ? sCache.get() : null;
    }

    /**
     * Ceiling division for positive inputs: 1000/300 gives 3, plus 1 for the remainder of 100, so
     * 4; an exact 900/300 gives 3.
     */
    private static int roundUpDivide(float a, float b) {
        return (int) (a / b) + ((a % b > 0) ? 1 : 0);
    }

    private static float divide(int a, int b) {
        return ((float) a) / ((float) b);
    }

    /**
     * Truncates toward zero: 101 at density 1.5 gives 151.
     */
    private static int scale(int a, float s) {
        return (int) (((float) a) * s);
    }

    private String getTempFile() {
        return TEMP_IMAGE_DIR + this.hashCode();
    }

    /**
     * Copies the stream in 4 KB chunks until read returns no data, checking cancellation after
     * each chunk. On IOException the file is closed and the error rethrown, while the stream
     * passed in is left for the caller to close.
     */
    private void writeTempFile(InputStream is) throws IOException {
        OutputStream output = null;
        String tempFile = getTempFile();
        try {
            byte data[] = new byte[4096];
            int count;
            output = new FileOutputStream(tempFile);
            while ((count = is.read(data)) > 0) {
                output.write(data, 0, count);
                if (this.isCanceled()) {
                    output.close();
                    throw new CancellationException("Bitmap fetching canceled.");
                }
            }
            output.close();
        } catch (IOException err) {
            try {
                output.close();
            } catch (Exception closeErr) {
            }
            throw err;
        }
    }

    /**
     * Failures are only logged, so cleanup cannot turn a successful fetch into an error.
     */
    private void deleteTempFile() {
        try {
            File f = new File(getTempFile());
            if (f.exists()) {
                f.delete();
            }
        } catch (Throwable err) {
            Log.e(TAG, "Error deleting temp file " + getTempFile() + ": " + err);
        }
    }

}
