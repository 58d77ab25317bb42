/*
 * Looks up a record's BitmapFetcher for a resource key and size and queues it, returning whether
 * one was queued.
 */
package com.pv.metadata.fetcher;

import com.pv.metadata.data.BitmapCache;
import com.pv.metadata.data.MetadataRecord;

public class BitmapFetcherQueue extends FetcherQueue {

    public boolean addBitmapFetcher(MetadataRecord data, String resKey, int desiredWidth, int desiredHeight,
            boolean cacheOnly) {
        boolean added = false;
        BitmapFetcher fetcher = data.getBitmapFetcher(resKey, desiredWidth, desiredHeight);
        if (fetcher != null) {
            /*
             * If in cache-only mode, we should cancel loading if the bitmap is cached.
             */
            if (cacheOnly) {
                // In cache-only mode the fetcher's observers are dropped and the record's bitmap
                // data is told the fetch was canceled, all before the cache check, so a fetcher
                // queued here notifies none of the observers registered before this call.
                fetcher.unregisterAll();
                data.getBitmapData(resKey).onFetcherCanceled(fetcher);
                BitmapCache cache = BitmapFetcher.getBitmapCache();
                try {
                    if (cache != null && cache.isCached(fetcher.getUri())) {
                        return false;
                    }
                } catch (Throwable err) {
                    // A failing cache lookup is treated like a hit: nothing is queued.
                    return false;
                }
                addFetcher(fetcher);
                added = true;
            } else {
                addFetcher(fetcher);
                added = true;
            }
        }
        return added;
    }

}
