package com.pv.metadata.data;

import android.graphics.Bitmap;

import com.pv.metadata.fetcher.BitmapFetcher;
import com.pv.metadata.fetcher.Fetcher;
import com.pv.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class represents one "image", which may be available in multiple
 * different resolutions. The best version of this image should be chosen for
 * loading into a specific view. Note that this version of the image may not be
 * loaded, and so it is the caller's responsibility to spawn off one or more
 * fetchers to load the data.
 */
public class BitmapData implements Fetcher.Observer {
    private ArrayList<BitmapVersion> mVersions;
    private String mKey;
    /**
     * Stays -1 until an index is assigned; it is passed to every fetcher created here.
     */
    private int mIndex = -1;

    public static final String TAG = "BitmapData";

    public static final String TYPE_GIF = "gif";
    public static final String TYPE_PNG = "png";
    public static final String TYPE_JPG = "jpg";
    public static final String TYPE_JPG_LONG = "jpeg";
    public static final String MIME_TYPE_GIF = "image/gif";
    public static final String MIME_TYPE_PNG = "image/png";
    public static final String MIME_TYPE_JPG = "image/jpeg";

    /**
     * Shared by all instances. Requested sizes are multiplied by this before they are compared
     * with pixel sizes.
     */
    private static float sDisplayDensity = 1.0f;

    public BitmapData(String key) {
        mVersions = new ArrayList<BitmapVersion>();
        mKey = key;
        mIndex = -1;
    }

    public BitmapData(String key, int index) {
        mVersions = new ArrayList<BitmapVersion>();
        mKey = key;
        mIndex = index;
    }

    public String getKey() {
        return this.mKey;
    }

    /**
     * A URI not seen before becomes a new version holding the fetched bitmap. A known URI has its
     * bitmap filled in, which also clears its fetching flag.
     */
    @Override
    public void onFetcherDone(Fetcher fetcher) {
        if (fetcher instanceof BitmapFetcher) {
            BitmapFetcher bitmapFetcher = (BitmapFetcher)fetcher;
            BitmapVersion bmp = findVersion(bitmapFetcher.getUri());
            if (bmp == null) {
                bmp = new BitmapVersion(bitmapFetcher.getUri(), bitmapFetcher
                        .getBitmap());
                synchronized (mVersions) {
                    mVersions.add(bmp);
                }
            } else {
                bmp.setBitmap(bitmapFetcher.getBitmap());
            }
        }
    }

    /**
     * Clearing the fetching flag lets a later getBitmapFetcher call start a new fetch for this
     * version.
     */
    @Override
    public void onFetcherCanceled(Fetcher fetcher) {
        if (fetcher instanceof BitmapFetcher) {
            BitmapVersion version = findVersion(((BitmapFetcher)fetcher)
                    .getUri());
            version.fetchCanceled();
        }
    }

    /**
     * Marks the version not loadable, so the first-fetch path in getBitmapFetcher skips it from
     * then on.
     */
    @Override
    public void onFetcherError(Fetcher fetcher, Throwable e) {
        if (fetcher instanceof BitmapFetcher) {
            BitmapVersion version = findVersion(((BitmapFetcher)fetcher)
                    .getUri());
            version.fetchError();
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Deduplicates on URI plus declared size, so one URI may appear several times at different
     * sizes.
     */
    public void addBitmapVersion(String uri, String type, int width, int height) {
        BitmapVersion version = findVersion(uri, width, height);
        if (version == null) {
            version = new BitmapVersion(uri, type, width, height);
            synchronized (mVersions) {
                mVersions.add(version);
            }
        }
    }

    /**
     * Deduplicates on URI alone. The version starts at 0x0 and takes the bitmap's size once one is
     * loaded.
     */
    public void addBitmapVersion(String uri) {
        BitmapVersion version = findVersion(uri);
        if (version == null) {
            version = new BitmapVersion(uri);
            synchronized (mVersions) {
                mVersions.add(version);
            }
        }
    }

    /**
     * Always appends. The version has no URI, so it is never refetched, never purged and never
     * found by URI lookup.
     */
    public void addBitmapVersion(Bitmap bmp) {
        BitmapVersion version = new BitmapVersion(null, bmp);
        synchronized (mVersions) {
            mVersions.add(version);
        }
    }

    public Bitmap getBitmap(int width, int height) {
        BitmapVersion version = findVersion(width, height);
        return (version != null) ? version.getBitmap() : null;
    }

    /**
     * Returns null when nothing needs fetching. The caller must run the returned fetcher; this
     * object is already registered as its observer.
     */
    public BitmapFetcher getBitmapFetcher(int width, int height) {
        BitmapFetcher fetcher = null;

        // Get the bitmap version closest to what we need.
        BitmapVersion version = findVersion(width, height);

        // A new fetcher is created only when all of the following hold:
        //
        // A) version.isLoadable() = TRUE
        // When a fetcher errors on a given bitmap version, "isLoadable" is set to
        // false. This flag prevents us from repeatedly creating the same fetcher
        // on the same bitmap version.
        // AND
        // B) version.isFetching() = FALSE
        // If a fetcher is still working on this bitmap version, we shouldn't
        // create another.
        // AND
        // C) version.getBitmap() is not filled
        // AND
        // D) version exists and its URI is non-blank.
        //
        if ((version != null) && version.isLoadable() &&
                !version.isFetching() && (version.getBitmap() == null) &&
                (version.getUri() != null) && (version.getUri().length() > 0)) {
            fetcher = new BitmapFetcher(version.getUri(), getIndex(), width,
                    height);
            Log.v(TAG, "Created BitmapFetcher " + fetcher.hashCode() +
                    " for " + version.getUri() + ", size " + width + "x" +
                    height + ".");
            fetcher.registerObserver(this);
            version.fetchStarted();
        }

        // Check to see if a higher resolution bitmap than the one already
        // loaded is available. The loaded bitmap is compared against the
        // width and height of the version itself. This fetcher is not marked
        // as fetching on the version.
        else if ((version != null) && (version.getBitmap() != null)) {
            Bitmap bmp = version.getBitmap();
            // Example: density 2.0 and a 100x100 request give 200x200. A bitmap 120 pixels wide on
            // a version declared 400 wide then triggers a refetch.
            int w = scale(width, getDisplayDensity());
            int h = scale(height, getDisplayDensity());
            if (((bmp.getWidth() < w) && (version.getWidth() >= w)) ||
                    ((bmp.getHeight() < h) && (version.getHeight() >= h))) {
                fetcher = new BitmapFetcher(version.getUri(), getIndex(),
                        width, height);
                Log.i(TAG, "Created higher resolution BitmapFetcher " +
                        fetcher.hashCode() + " for " + version.getUri() +
                        ": size " + w + "x" + h + " > " + bmp.getWidth() +
                        "x" + bmp.getHeight() + ".");
                fetcher.registerObserver(this);
            }
        }
        return fetcher;
    }

    public int getVersionCount() {
        return mVersions.size();
    }

    /**
     * Frees only bitmaps whose version has a URI to load them from again, and returns the bytes
     * released.
     */
    public long purgeBitmaps() {
        synchronized (mVersions) {
            long bytes = 0;
            Iterator<BitmapVersion> i = mVersions.iterator();
            while (i.hasNext()) {
                BitmapVersion version = i.next();
                bytes += version.purgeBitmap();
            }
            return bytes;
        }
    }

    /**
     * Frees every bitmap, including ones set directly with no URI, which cannot be reloaded.
     */
    public long clearBitmaps() {
        synchronized (mVersions) {
            long bytes = 0;
            Iterator<BitmapVersion> i = mVersions.iterator();
            while (i.hasNext()) {
                BitmapVersion version = i.next();
                bytes += version.clearBitmap();
            }
            return bytes;
        }
    }

    /**
     * Returns null only when there are no versions. Each version is compared only with the current
     * best, so the result can depend on list order.
     */
    public BitmapVersion findVersion(int width, int height) {
        BitmapVersion retVal = null;
        // Example: at density 1.5, a 100x80 request is matched against 150x120 pixels.
        width = this.scale(width, getDisplayDensity());
        height = this.scale(height, getDisplayDensity());

        synchronized (mVersions) {
            Iterator<BitmapVersion> i = mVersions.iterator();
            while (i.hasNext()) {
                BitmapVersion version = i.next();
                // The new version replaces the current "best" version if
                // there is no best version yet, or if any of the following
                // holds:
                //
                // The width is more closely aligned.
                // OR
                // The current "best" width is smaller than the desired width
                // while the new version satisfies it.
                // OR
                // The height is more closely aligned.
                // OR
                // The current "best" height is smaller than the desired height
                // while the new version satisfies it.
                // OR
                // The type of the new version is an improvement.
                //
                if ((retVal == null) ||
                        (Math.abs(width - version.getWidth()) < Math.abs(width - retVal.getWidth())) ||
                        ((retVal.getWidth() < width) && (version.getWidth() >= width)) ||
                        (Math.abs(height - version.getHeight()) < Math.abs(height - retVal.getHeight())) ||
                        ((retVal.getHeight() < height) && (version.getHeight() >= height)) ||
                        (isTypeBetter(version.getType(), retVal.getType()))) {
                    // Types are normalized by setType. When both types are set, a jpg candidate
                    // replaces the current best whatever its size, even if the current best is
                    // also jpg.
                    retVal = version;
                }
            }
        }
        return retVal;
    }

    /**
     * Called with normalized types, where both jpeg spellings are "jpg". A non-jpg type is never
     * better than another set type.
     */
    static boolean isTypeBetter(String type1, String type2) {
        // If type1 is set and type2 isn't, then type1 is better.
        // If both are set and type1 is a jpeg type, then it is better.
        return ((type1 != null) && (type2 == null)) ||
                (
                        (type1 != null) && (type2 != null) &&
                                (type1.equals(MIME_TYPE_JPG) ||
                                        type1.equals(TYPE_JPG) ||
                                        type1.equals(TYPE_JPG_LONG))
                );
    }

    /**
     * Versions without a URI never match, and a null uri never matches.
     */
    BitmapVersion findVersion(String uri) {
        synchronized (mVersions) {
            Iterator<BitmapVersion> i = mVersions.iterator();
            while (i.hasNext()) {
                BitmapVersion version = i.next();
                if ((version.getUri() != null) && version.getUri().equals(uri)) {
                    return version;
                }
            }
        }
        return null;
    }

    BitmapVersion findVersion(String uri, int w, int h) {
        synchronized (mVersions) {
            Iterator<BitmapVersion> i = mVersions.iterator();
            while (i.hasNext()) {
                BitmapVersion version = i.next();
                if ((version.getWidth() == w) && (version.getHeight() == h) &&
                        (version.getUri() != null) && version.getUri().equals(uri)) {
                    return version;
                }
            }
        }
        return null;
    }

    /**
     * type must not be null. Matching is exact and case-sensitive, unlike setType, which
     * lowercases.
     */
    public static boolean isSupportedType(String type) {
        return (
                type.equals(TYPE_GIF) ||
                        type.equals(TYPE_PNG) ||
                        type.equals(TYPE_JPG) ||
                        type.equals(TYPE_JPG_LONG) ||
                        type.equals(MIME_TYPE_GIF) ||
                        type.equals(MIME_TYPE_PNG) ||
                        type.equals(MIME_TYPE_JPG)
        );
    }

    public static void setDisplayDensity(float density) {
        Log.v(TAG, "Setting display density to " + density + ".");
        sDisplayDensity = density;
    }

    public static float getDisplayDensity() {
        return sDisplayDensity;
    }

    private static int scale(int i, float scaling) {
        // Truncates toward zero: 33 at density 1.5 gives 49, not 50.
        return (int)(((float)i) * scaling);
    }
}
