/*
 * Keeps a list of media servers found through an NMCServerContext and takes the list's name from
 * that context. It follows the same flow as the renderer cache: init queues a fetcher that builds
 * the context and appends a record per server, and the callbacks add detected servers and remove
 * lost ones.
 */
package com.pv.nmcwrapper.cache;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.fetcher.DataFetcher;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCContext;
import com.pv.nmcwrapper.context.NMCServerContext;

public class NMCServerCache extends NMCCache {

	public NMCServerCache(String[] propertyNames) throws NMCException {
		super(propertyNames);
		setPageSize(1);
		setUniquePropertyKey("nmc:bookmark");
	}

	public void init() {
		setReady(false);
		addFetcher(new NMCFetcher() {

			@Override
			public void fetch(NMCContext context, MetadataCache cache) throws NMCException {
				// getContext() is null on the first run because the fetcher was added before a
				// context existed. The cache then keeps the strong reference.
				if(context == null) {
					// Create a new context
					context = new NMCServerContext();
					setContext(context);
					((NMCServerCache)cache).setContext(context);
				}
				NMCServerCache.this.setName(context.getName());
				for(int i=0;i<context.getCount();i++) {
					context.goToIndex(i);
					NMCCache.MetadataFetcher.extractMetadata(context, cache.getPropertyNames(), cache, -1);
				}
				NMCServerCache.this.ready();
			}});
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
		// indexOf yields a negative value when no record has this bookmark, so an unknown bookmark
		// is ignored.
		if(idx >=0) {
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
				// Moves the context to the newly detected server before reading its properties.
				// The record is appended because the index is -1.
				context.goToBookmark(bookmark, false);
				NMCCache.MetadataFetcher.extractMetadata(context, NMCServerCache.this.getPropertyNames(), cache, -1);
			}
		});
	}

	@Override
	public void onError(NMCContext context, NMCException ex) {
		notifyError(ex);
	}
}
