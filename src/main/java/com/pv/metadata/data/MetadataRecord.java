package com.pv.metadata.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pv.metadata.fetcher.BitmapFetcher;
import com.pv.metadata.resolver.ImageResolver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * This is a simple class for encapsulating a list of key/value pairs
 * that describe items like albums, artists, playlists, and songs. It is
 * mostly agnostic to the key names, since that actually gives us a lot
 * of flexibility. For example, an album could have properties {TITLE,
 * ALBUM_COVER_URL}, while a playlist could have properties {NAME, TITLE},
 * and a song could have properties
 * {NAME, ALBUM, ALBUM_COVER_URL, ARTIST}.
 * 
 * <p>In addition to normal properties, each record carries an index.
 * 
 * <p>This class also maintains a collection of images (managed by the
 * BitmapData class). These images can be backed by a bitmap, a
 * drawable, or the URI.
 * 
 * <p>In addition, this class keeps track of global property resolvers,
 * which can be used to map properties to "derived" values, such as images
 * that can be determined from IDs or other key/value pairs.
 */
public class MetadataRecord {
    private static ImageResolver sBitmapResolver;
    private static LinkedList<PropertyResolver> sPropertyResolvers = new LinkedList<PropertyResolver>();
    /**
     * The caller's map is kept, not copied, so later changes to it show through here.
     */
    private HashMap<String, String> mProperties;
    private HashMap<String, BitmapData> mBitmaps;
    private HashMap<String, DrawableData> mDrawables;
    /**
     * Copied into BitmapData and fetchers when they are created; setIndex does not update existing
     * ones.
     */
    private int mIndex;

    public static final String TAG = "MetadataRecord";

    public MetadataRecord(int index, HashMap<String, String> properties) {
        mBitmaps = new HashMap<String, BitmapData>();
        mDrawables = new HashMap<String, DrawableData>();
        mIndex = index;
        if (properties != null) {
            mProperties = properties;
        } else {
            mProperties = new HashMap<String, String>();
        }
    }

    /**
     * True when a registered resolver lists the key, even if that resolver yields null for this
     * record.
     */
    public boolean hasProperty(String key) {
        boolean retVal = mProperties.containsKey(key);
        if (!retVal) {
            Iterator<PropertyResolver> i = sPropertyResolvers.iterator();
            while (i.hasNext()) {
                PropertyResolver pr = i.next();
                String[] properties = pr.getProperties();
                for (int j = 0; j < properties.length; j++) {
                    if (properties[j].equals(key)) {
                        return true;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * A local entry wins, even one holding null. Otherwise the first resolver that lists the key
     * answers, and the result is null if none does.
     */
    public String getProperty(String key) {
        if (!mProperties.containsKey(key)) {
            Iterator<PropertyResolver> i = sPropertyResolvers.iterator();
            while (i.hasNext()) {
                PropertyResolver pr = i.next();
                String[] properties = pr.getProperties();
                for (int j = 0; j < properties.length; j++) {
                    if (properties[j].equals(key)) {
                        return pr.getProperty(key, this);
                    }
                }
            }
            return null;
        }
        return mProperties.get(key);
    }

    public void setProperty(String key, String value) {
        mProperties.put(key, value);
    }

    public Set<String> getPropertyList() {
        return mProperties.keySet();
    }

    /**
     * Falls back to getDrawable, which may consult the image resolver. Only a BitmapDrawable
     * result yields a bitmap.
     */
    public Bitmap getBitmap(String key, int width, int height) {
        Bitmap bmp = null;

        // First, check to see if the bitmap is available locally. If
        // not, then check to see if there is a drawable.
        BitmapData data = getBitmapData(key);
        if (data != null) {
            bmp = data.getBitmap(width, height);
        }
        if (bmp == null) {
            Drawable drawable = getDrawable(key, width, height);
            if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
                bmp = ((BitmapDrawable)drawable).getBitmap();
            }
        }
        return bmp;
    }

    /**
     * Lookup order: loaded bitmap version, then stored drawable, then the global image resolver.
     */
    public Drawable getDrawable(String key, int width, int height) {
        Drawable drawable = null;

        // First, check to see if the bitmap is available locally. If
        // not, then check to see if there is a drawable.
        BitmapData data = getBitmapData(key);
        if (data != null) {
            Bitmap bmp = data.getBitmap(width, height);
            drawable = (bmp != null) ? new BitmapDrawable(bmp) : null;
        }
        if (drawable == null) {
            DrawableData dd = mDrawables.get(key);
            if (dd != null) {
                drawable = dd.getDrawable();
            }
        }

        // If there is no specific bitmap or drawable, then assume it
        // is tied to a resolver.
        if ((drawable == null) && (getBitmapResolver() != null)) {
            drawable = getBitmapResolver().resolveImage(this, key, width, height);
        }

        return drawable;
    }

    /**
     * This method is a convenience method that will tell a BitmapFetcher
     * to fetch its data directly on the calling thread. This is useful for
     * situations where you don't need to provide a callback when the
     * bitmap is loaded.
     */
    public Bitmap getBitmapSync(String key, int width, int height, boolean deepFetch)
        throws Throwable {
        Bitmap bmp = null;

        // First, check to see if the bitmap is available locally.
        bmp = getBitmap(key, width, height);

        // If there is a fetcher, then use it to optionally fetch
        // the data and then save it in a local variable.
        BitmapFetcher fetcher = getBitmapFetcher(key, width, height);
        if (fetcher != null) {
            // run() blocks the calling thread. It runs only if fetchFromCache reports false and
            // deepFetch is set.
            if (!fetcher.fetchFromCache() && deepFetch) {
                fetcher.run();
            }
            // A fetched bitmap replaces the local one; the local one is kept if the fetcher has
            // none.
            bmp = (fetcher.getBitmap() != null) ? fetcher.getBitmap() : bmp;
        }

        return bmp;
    }

    /**
     * Returns null when nothing needs loading, or when a resolver exists and does not report a
     * placeholder.
     */
    public BitmapFetcher getBitmapFetcher(String key, int width, int height) {
        BitmapFetcher fetcher = null;

        // A fetcher is only returned if there is no bitmap resolver, or if
        // the resolver reports the image as a placeholder.
        boolean useKey = getBitmapResolver() == null;
        if (!useKey) {
            useKey = getBitmapResolver().isPlaceholder(this, key, width, height);
        }

        if (useKey) {
            // Return a fetcher, if necessary.
            BitmapData data = getBitmapData(key);
            if (data != null) {
                fetcher = data.getBitmapFetcher(width, height);
            }
        }

        return fetcher;
    }

    public String getBitmapUri(String key, int width, int height) {
        String uri = null;
        BitmapData data = getBitmapData(key);
        if (data != null) {
            BitmapVersion version = data.findVersion(width, height);
            if (version != null) {
                uri = version.getUri();
            }
        }
        return uri;
    }

    /**
     * Created lazily from the property value, treated as a URI, only when no entry exists yet.
     * Later property changes do not update it. Each getProperty call here may run a resolver.
     */
    public BitmapData getBitmapData(String key) {
        // If there are no bitmap versions stored locally, but the property
        // is supported, then return the property bitmap version.
        if (!mBitmaps.containsKey(key) && hasProperty(key) &&
            (getProperty(key) != null) &&
            (getProperty(key).length() > 0)) {
            String uri = getProperty(key);
            if ((uri != null) && (uri.length() > 0)) {
                BitmapData bmpData = new BitmapData(key, getIndex());
                bmpData.addBitmapVersion(uri);
                mBitmaps.put(key, bmpData);
            }
        }
        return mBitmaps.get(key);
    }

    /**
     * A newly created BitmapData takes this record's current index.
     */
    public void addBitmapVersion(String key, String uri, String type, int width, int height) {
        BitmapData data = null;
        if (mBitmaps.containsKey(key)) {
            data = mBitmaps.get(key);
        } else {
            data = new BitmapData(key, getIndex());
            mBitmaps.put(key, data);
        }
        data.addBitmapVersion(uri, type, width, height);
    }

    public void addBitmapVersion(String key, String uri) {
        BitmapData data = null;
        if (mBitmaps.containsKey(key)) {
            data = mBitmaps.get(key);
        } else {
            data = new BitmapData(key, getIndex());
            mBitmaps.put(key, data);
        }
        data.addBitmapVersion(uri);
    }

    /**
     * Replaces every existing version for the key with one bitmap that has no URI.
     */
    public void setBitmap(String key, Bitmap bitmap) {
        BitmapData data = new BitmapData(key);
        data.addBitmapVersion(bitmap);
        setBitmapData(key, data);
    }

    public void setBitmapData(String key, BitmapData data) {
        // The record's index overrides whatever index the data held.
        data.setIndex(getIndex());
        BitmapData old = mBitmaps.get(key);
        if ((old != null) && (old != data)) {
            old.clearBitmaps();
        }
        mBitmaps.put(key, data);
    }

    public void setDrawable(String key, Drawable drawable) {
        mDrawables.put(key, new DrawableData(drawable));
    }

    public void setDrawable(String key, Resources res, int resourceID) {
        mDrawables.put(key, new DrawableData(res, resourceID));
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Returns the bytes freed. Bitmaps without a URI are kept.
     */
    public long purgeBitmaps() {
        synchronized (mBitmaps) {
            long bytes = 0;
            Iterator<String> i = mBitmaps.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                BitmapData bmp = mBitmaps.get(key);
                bytes += bmp.purgeBitmaps();
            }
            return bytes;
        }
    }

    public long clearBitmaps() {
        synchronized (mBitmaps) {
            long bytes = 0;
            Iterator<String> i = mBitmaps.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                BitmapData bmp = mBitmaps.get(key);
                bytes += bmp.clearBitmaps();
            }
            return bytes;
        }
    }

    /**
     * Shared by every record, so a change applies to all records at once.
     */
    public static void setBitmapResolver(ImageResolver resolver) {
        sBitmapResolver = resolver;
    }

    public static ImageResolver getBitmapResolver() {
        return sBitmapResolver;
    }

    public static void addPropertyResolver(PropertyResolver resolver) {
        sPropertyResolvers.add(resolver);
    }

    public static void removePropertyResolver(PropertyResolver resolver) {
        sPropertyResolvers.remove(resolver);
    }

    public static void clearPropertyResolvers() {
        sPropertyResolvers.clear();
    }

    @Override
    public String toString() {
        // Property order follows HashMap iteration and is unspecified.
        String s = "[ MetadataRecord: ";
        Set<String> keys = mProperties.keySet();
        Iterator<String> i = keys.iterator();
        while (i.hasNext()) {
            String key = i.next();
            s = s + key + "=\"" + mProperties.get(key) + "\"";
            if (i.hasNext()) {
                s = s + ", ";
            }
        }
        return s + " ]";
    }

    /**
     * getProperty is only called with a name returned by getProperties.
     */
    public static interface PropertyResolver {
        public String[] getProperties();
        public String getProperty(String name, MetadataRecord dataSet);
    }
}
