/*
 * Keeps a list of media renderers found through an NMCRendererContext. init queues a fetcher that
 * creates the context on its first run and appends one record per device. Context callbacks then
 * add records for newly detected devices and remove the record whose bookmark lost contact.
 */
package com.pv.nmcwrapper.cache;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.data.MetadataRecord;
import com.pv.metadata.fetcher.DataFetcher;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCContext;
import com.pv.nmcwrapper.context.NMCRendererContext;

public class NMCRendererCache extends NMCCache {

    public NMCRendererCache(String[] propertyNames) throws NMCException {
        super(propertyNames);
        setPageSize(1);
        // Records are keyed by their nmc:bookmark value, the same key onContactLost searches for
        // when dropping a device.
        setUniquePropertyKey("nmc:bookmark");
    }

    public void init() {
        // The cache stays not ready until the fetcher below has walked every device and called
        // ready().
        setReady(false);
        addFetcher(new NMCFetcher() {

            @Override
            public void fetch(NMCContext context, MetadataCache cache) throws NMCException {
                // The fetcher is added before any context exists, so on its first run getContext()
                // yields null. The new context is held weakly by the fetcher and strongly by the
                // cache, which also registers itself as an observer.
                if (context == null) {
                    // Create a new context
                    context = new NMCRendererContext();
                    setContext(context);
                    ((NMCRendererCache) cache).setContext(context);
                }
                NMCRendererCache.this.setName("Digital Media Players");
                for (int i = 0; i < context.getCount(); i++) {
                    context.goToIndex(i);
                    // Index -1 makes extractMetadata append through addItem, so the icon step in
                    // the override below runs for every device.
                    NMCCache.MetadataFetcher.extractMetadata(context, cache.getPropertyNames(), cache, -1);
                }
                NMCRendererCache.this.ready();
            }
        });
    }

    @Override
    public void addItem(MetadataRecord item) {
        String idx = "nmc:icon";
        // Requests the nmc:icon image at 70 by 70 before the record is handed to the base class.
        if (item.hasProperty(idx))
            MetadataRecord.getBitmapResolver().resolveImage(item, idx, 70, 70);
        super.addItem(item);
    }
    
    @Override
    protected DataFetcher newDataFetcher(DataFetcher.FetchRange range, String[] propertyNames) {
        // no browsing
        return null;
    }

    @Override
    public void onContactLost(NMCContext context, final String bookmark) {
        // Remove the item with the given bookmark.
        int idx = indexOf("nmc:bookmark", bookmark);
        if (idx >= 0) {
            deleteItem(idx);
        }
    }

    @Override
    public void onDetected(NMCContext context, final String bookmark) {
        // add a new fetcher so it will be fetched.
        addFetcher(new NMCFetcher() {

            @Override
            public void fetch(NMCContext context,
            	MetadataCache cache) throws NMCException {
                context.goToBookmark(bookmark, false);
                NMCCache.MetadataFetcher.extractMetadata(context,
                    NMCRendererCache.this.getPropertyNames(), cache, -1);

            }
        });
    }

    @Override
    public void onError(NMCContext context, NMCException ex) {
        notifyError(ex);
    }
}
