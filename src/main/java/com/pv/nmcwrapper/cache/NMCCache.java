package com.pv.nmcwrapper.cache;

import android.graphics.drawable.Drawable;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.data.MetadataRecord;
import com.pv.metadata.fetcher.DataFetcher;
import com.pv.metadata.fetcher.Fetcher;
import com.pv.metadata.resolver.ImageResolver;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCContext;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;

/**
 * A base class for all MetadataCaches that provide data from an NMC context. 
 * 
 * It also provides a mechanism for fetching metadata for items via a {@link MetadataFetcher}.
 * 
 * @see NMCServerCache
 * @see NMCRendererCache
 * @see #setContext(NMCContext)
 * @see MetadataFetcher
 */
public abstract class NMCCache extends MetadataCache implements NMCContext.Observer {
	
	private NMCContext mContext = null;
	

	public NMCCache(String[] propertyNames) {
		super(propertyNames);
	}
	
	/**
	 * Adds a Fetcher. If it's an NMCFetcher or MetadataFetcher, it sets its context and cache automatically.
	 */
	@Override
	public void addFetcher(Fetcher f) {
		// NMCFetcher and MetadataFetcher have no common type, so each needs its own branch. The
		// cache and the current context are captured here. A later setContext does not reach
		// fetchers that were already added, and a null mContext is stored as a reference to null.
		if(f instanceof NMCFetcher) {
			((NMCFetcher)f).setCache(this);
			((NMCFetcher)f).setContext(mContext);
		} else if(f instanceof MetadataFetcher) {
			((MetadataFetcher)f).setCache(this);
			((MetadataFetcher)f).setContext(mContext);
		}
		super.addFetcher(f);
	}
	protected void setContext(NMCContext context) {
		// Passing the current context again does nothing, so this cache never registers twice. The
		// old context is unregistered first, so the cache observes at most one context.
		if(context != mContext) {
			if(mContext != null) {
				mContext.unregisterObserver(this);
				mContext = null;
			}
			mContext = context;
			if(mContext != null) {
				mContext.registerObserver(this);
			}
		}
	}
	
	protected NMCContext getContext() { return mContext; }

	
	@Override
	protected void notifyReady() {
		super.notifyReady();
	}
	
	@Override
	public void close() throws Exception {
		super.close();
		// The cache owns its context and closes it on close().
		if(mContext != null) 
		{
			mContext.close();
			mContext = null;
		}
	}
	@Override
	public Drawable getItemDrawable(int index, String property, int width, int height)
	{
		Drawable bmp = null;
		// Uncached items get the resolver's "Loading" image, ignoring width and height. If no
		// resolver is set, the result is null.
		if(!isItemCached(index))
		{
			//
			// It isn't here, so show a loading image
			//
			ImageResolver r = MetadataRecord.getBitmapResolver();
			if(r != null)
				bmp = r.resolveImage("Loading");
		}
		else
		{
			bmp = super.getItemDrawable(index, property, width, height);
		}
		return bmp;	
	}
	
	public String getBookmark() throws NMCException {
		// Returns null until a context has been set.
		return (mContext!=null)?mContext.getBookmark():null;
	}
	

	
	/**
	 * A DataFetcher that uses an NMCContext to retrieve metadata from the NMC library.
	 */
	public static class MetadataFetcher extends DataFetcher {
		private String [] mProperties;  
		/**
		 * Weak references keep the fetcher from holding the cache or context alive. The getters
		 * return null once either is collected.
		 */
		private WeakReference<MetadataCache> mCache = null; 
		private WeakReference<NMCContext> mContext = null;
		private boolean mUseIndices = true;
		/**
		 * Create a new MetadataFetcher.
		 * 
		 * @param initFetchRange A FetchRange that specifies the first and last index that should be fetched.
		 * @param initProperties An array of property names (Strings) that should be fetched for every item.
		 */
		public MetadataFetcher(FetchRange initFetchRange, String [] initProperties) {
			super(initFetchRange);
			mProperties = initProperties;
		}
		public MetadataFetcher(FetchRange initFetchRange, String [] initProperties, boolean useMetadataIndices) {
			super(initFetchRange);
			mProperties = initProperties;
			mUseIndices = useMetadataIndices;
		}
		
		
		public void setCache(MetadataCache c) {
			mCache = new WeakReference<MetadataCache>(c);
		}
		public void setContext(NMCContext c) {
			mContext = new WeakReference<NMCContext>(c);
		}
		public MetadataCache getCache() { return (mCache!=null)?mCache.get():null; }
		public NMCContext getContext() { return (mContext!=null)?mContext.get():null; }
		
		@Override
		public int fetch(FetchRange fr) {
			NMCContext context = getContext();
			MetadataCache cache = getCache();
			int totalFetchedItems = 0;
			if(context != null) {
				try {
					
					// goToIndex moves the context's cursor and extractMetadata reads the current
					// item. Locking keeps code that holds the same lock from moving the cursor
					// between the two steps.
					synchronized(context) {
						// The end index is inclusive, and the count is re-read every pass. Range
						// 0..9 with a count of 5 fetches indices 0 to 4 and returns 5. Cancelling
						// stops before the next item.
						for(int index=fr.getStartIndex();index<=fr.getEndIndex() && !this.isCanceled() && index < context.getCount(); index++) { 
							Log.v("Fetcher", "MetadataFetcher " + MetadataFetcher.this.hashCode() + " fetching at index " + index + ".");
							Instrumentation.Stopwatch sw = Instrumentation.getInstance().getStopwatch("MetadataFetcher.fetch (per item)").start();
							context.goToIndex(index);
							// -1 makes extractMetadata append the record instead of placing it at
							// index.
							extractMetadata(context, mProperties, cache, mUseIndices?index:-1);
							totalFetchedItems++;
							sw.stop();
			
						}
					}
				} catch(Throwable t) {
					// Any throwable ends the rest of the range. The items already fetched are
					// still counted.
					notifyError(t);
				}
			}
			// This is 0 when the context has been collected or was never set.
			return totalFetchedItems;
		}
		/**
		 * Extracts the given properties of the context's current item into a MetadataRecord and puts it into cache,
		 * at the given index if it is not negative, otherwise appended.
		 * @param context
		 * @param propertyNames
		 * @param cache
		 * @param index
		 */
		public static void extractMetadata(NMCContext context, String [] propertyNames, MetadataCache cache, int index) {
			MetadataRecord item = context.getCurrentItemMetadata(propertyNames);
			// A null record stores nothing. A negative index is still written into the record
			// before it is appended.
			if(item!=null) {
				item.setIndex(index);
				if(index >= 0) 
					cache.setItem(index, item, false);
				else
					cache.addItem(item);
			}
		}

		
	}
	
	/**
	 * An NMCFetcher uses an NMCContext to add data to a MetadataCache.
	 */
	public static abstract class NMCFetcher extends Fetcher {
		private WeakReference<MetadataCache> mCache = null;
		private WeakReference<NMCContext> mContext = null;
		public static final String TAG = "NMCFetcher";
		
		/**
		 * Stores a reference to the cache that this Fetcher sets data in.
		 * @param c
		 */
		public void setCache(MetadataCache c)
		{
			mCache = new WeakReference<MetadataCache>(c);
		}
		/**
		 * Stores a reference to the context that this Fetcher uses to retrieve new data.
		 * @param c
		 */
		public void setContext(NMCContext c)
		{
			mContext = new WeakReference<NMCContext>(c);
		}
		
		/**
		 * Executes fetch(context, cache).
		 */
		@Override
		public void fetch()
		{
			NMCContext context = getContext();
			MetadataCache cache = getCache();
			// Nothing runs without a cache. The context may be null, and subclasses must handle
			// that case.
			if(cache != null)
			{
				try {
					if (!isCanceled()) 
						fetch(context, cache);
				}
				catch (Throwable t) {
					notifyError(t);
				}
			}
		}
		
		public MetadataCache getCache() { return (mCache!=null)?mCache.get():null; }
		public NMCContext getContext() { return (mContext!=null)?mContext.get():null; }
		
		public abstract void fetch(NMCContext context, MetadataCache cache) throws NMCException;
		
	}
}
