/*
 * Builds background jobs that walk a media server directory or a favorites collection and add its
 * non-directory items to a renderer queue, plus a job that checks whether a directory holds any
 * such item. QueueAllBase supplies the run skeleton: run() calls process() only when not canceled
 * and the bookmark is non-null, then always calls done(). cancel() only sets a volatile flag,
 * which the process loops poll between items. QueueAllRunnable reports count, progress, completion
 * and errors to weakly held observers, while QueueableItemChecker reports a found item. Both clear
 * their observers in done(), so observers must register before the job finishes.
 */
package com.pv.twonkyremote;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class LibQueueAll {
	/**
	 * Once itemAdded() returns this value, the queue loops call cancel() and stop at their next
	 * isCanceled() check, so at most 1000 steps are counted per run.
	 */
	public static final int QUEUE_ALL_LIMIT = 1000;
	public static final String TAG = "LibQueueAll";
	
	/**
	 * Queue all is an operation that can take some time. QueueAllRunnable provides
	 * callbacks for use in progress indication.
	 */
	public static abstract class QueueAllRunnable extends QueueAllBase {
		public interface Observer {
			void onQueueAllCount(QueueAllRunnable runnable, int totalCount);
			void onQueueAllProgress(QueueAllRunnable runnable, int count, int total);
			void onQueueAllDone(QueueAllRunnable runnable, int totalQueued);
			void onQueueAllError(QueueAllRunnable runnable, Throwable e);
		}
		
		private int 	mTotalAdded = 0;
		private int 	mTotalCount = 0;	
		/**
		 * Captured when the job is constructed and compared in isCanceled() against the default
		 * server at that moment.
		 */
		private String  mLibraryBookmark = GlobalDeviceManager.GetDefaultServer(); // the library on which QueueAll was called.
        /**
         * Observers are held weakly; entries whose referent has been collected stay in the list
         * and are skipped when notifying.
         */
        protected LinkedList<WeakReference<Observer>> mObservers = new LinkedList<WeakReference<Observer>> ();
		
		public QueueAllRunnable(String bookmark) {
			super(bookmark);
		}
		
		public int getTotalCount() {
			return mTotalCount;
		}
		
		public int getItemsAdded() {
			return mTotalAdded;
		}
		
		/**
		 * Registration is idempotent by identity; the nested isObserverRegistered() call reuses
		 * the same monitor.
		 */
		public synchronized void registerObserver(Observer observer) {
			if (!isObserverRegistered(observer))
				mObservers.add(new WeakReference<Observer> (observer));
		}
		
		public synchronized void unregisterAll() {
			mObservers.clear();
		}
		
        /**
         * Unregister an observer.
         * @param observer
         */
		public synchronized void unregisterObserver(Observer observer) {
			// Walks backwards so that removing index i does not shift entries not yet visited;
			// every matching entry is removed, and passing null removes entries whose referents
			// were collected.
			for (int i=mObservers.size()-1; i>=0; i--)
				if (mObservers.get(i).get() == observer)
					mObservers.remove(i);
		}
		
        /**
         * Is the given observer registered?
         * @param observer
         */
		public synchronized boolean isObserverRegistered(Observer observer) {
			for (int i=0; i<mObservers.size(); i++)
				if (mObservers.get(i).get() == observer)
					return true;
			return false;
		}
		
		@Override
		public boolean isCanceled() {
		    // The process loops call this on every step, so a change of default server between
		    // steps cancels the job; cancel() has no effect once done.
		    if (mLibraryBookmark != GlobalDeviceManager.GetDefaultServer())
            {
                Log.w(TAG,"Queue All canceling due to library changed.");
                cancel(); // the library was changed in the middle of a queue all operation; stop right now.
            }
			return super.isCanceled();
		}
		
		/**
		 * The returned count drives the QUEUE_ALL_LIMIT check in the queue loops.
		 */
		protected synchronized int itemAdded() {
			mTotalAdded++;
			Log.i(TAG, "Queue All " + this.hashCode() + " queued item " + mTotalAdded + " of " + mTotalCount + ".");
			for (int i=0; i<mObservers.size(); i++)
			{
				Observer observer = mObservers.get(i).get();
				if (observer != null)
					observer.onQueueAllProgress(this, mTotalAdded, mTotalCount);
			}
			return mTotalAdded;
		}
		
		/**
		 * Called once at the start of process(); in the server loop the stored value also bounds
		 * the iteration.
		 */
		protected synchronized void setTotalCount(int totalCount) {
			Log.i(TAG,"Queue All " + this.hashCode() + " total count=" + totalCount + ".");
			mTotalCount = totalCount;
			for (int i=0; i<mObservers.size(); i++)
			{
				Observer observer = mObservers.get(i).get();
				if (observer != null)
					observer.onQueueAllCount(this, mTotalCount);
			}
		}
		
		@Override
		protected void done() {
			// super.done() marks the job done first, so later cancel() calls are ignored;
			// observers then get onQueueAllDone, and clearing the list afterwards stops any
			// further callbacks.
			super.done();
			notifyDone();
			unregisterAll();
		}
		
		protected synchronized void notifyDone() {
			for (int i=0; i<mObservers.size(); i++)
			{
				Observer observer = mObservers.get(i).get();
				if (observer != null)
					observer.onQueueAllDone(this, mTotalAdded);
			}
		}
		
		protected synchronized void notifyError(Throwable e) {
			Log.i(TAG, "Queue All " + this.hashCode() + " error.");
			for (int i=0; i<mObservers.size(); i++)
			{
				Observer observer = mObservers.get(i).get();
				if (observer != null)
					observer.onQueueAllError(this, e);
			}
		}
	}
	
	public static abstract class QueueAllBase implements Runnable {
		private String mBookmark = null;
		/**
		 * Volatile because cancel() may be called from another thread while run() executes on a
		 * worker thread.
		 */
		private volatile Boolean mCanceled = false;
		private volatile Boolean mDone = false;
		
		public QueueAllBase(String bookmark) {
			mBookmark = bookmark;
		}
		
		public String getBookmark() {
			return mBookmark;
		}
		
		@Override
		public void run() {
			// A null bookmark or an early cancel skips process(), but done() still runs, so
			// observers still receive onQueueAllDone with 0 added.
			if (!isCanceled() && getBookmark() != null) {
				Log.i(TAG,"Runnable " + this.hashCode() +" starting.");
				process();
			}
			done();
		}
		
		public void cancel() { 
			if (!mDone) { // calling cancel() here doesn't make sense if we're done already.
				Log.w(TAG,"Runnable " + this.hashCode() +" canceling.");
				mCanceled = true; 
			}
		}
		
		public boolean isCanceled() { return mCanceled; }
		
		protected abstract void process();
		
		protected void done() { 
			mDone = true;
			Log.i(TAG,"Runnable " + this.hashCode() +" done.");
		}
	}
	
	public static class QueueableItemChecker extends QueueAllBase {
		public interface Observer 
		{
			void onQueueableItemFound(String bookmark);
		}

		protected LinkedList<WeakReference<Observer>> mObservers = new LinkedList<WeakReference<Observer>> ();
		private MetadataCache mCache = null;
		
		public QueueableItemChecker(String bookmark, MetadataCache cache) {
			super(bookmark);
			mCache = cache;
		}

		@Override
		protected void process() {
			// A favorites bookmark is reported as queueable without inspecting its contents.
			if (FavoritesCursor.isFavoritesBookmark(getBookmark()))
			{
				notifyQueueableItemFound();
			}
			else
			{
				try {
					// Check the cache first.
					if (mCache != null)
					{
						// The first pass reads only records already cached, avoiding server round
						// trips; records missing either property are skipped, and the first
						// non-directory found notifies and returns before the server pass.
						int total = mCache.getSize();
						for (int i=0; i< total && !isCanceled(); ++i)
						{
							MetadataRecord rec = null;
							if (mCache.isItemCached(i))
							{
								rec = mCache.getItem(i);
								String isDir = rec.getProperty("nmc:isDirectory");
								String bookmark = rec.getProperty("nmc:bookmark");
								if (isDir == null || bookmark == null)
									continue;
								if (isDir.equals("false"))
								{
									notifyQueueableItemFound();
									return;
								}
							}
						}
					}
					
					// Then do a slow fetch.
					NMCServerContext serverContext = new NMCServerContext();
					// Reached when there is no cache or no cached record was a non-directory; the
					// finally block closes the context even if browsing throws.
					try {
					serverContext.goToBookmark(getBookmark(), false);
					int total = serverContext.getCount();
					for (int i=0; i < total && !isCanceled(); ++i)
					{
						serverContext.goToIndex(i);
						if (!serverContext.isCurrentItemADirectory() )
						{
							notifyQueueableItemFound();
							// Stops at the first hit, so each pass notifies at most once.
							break;
						}
					}
					} finally {
					serverContext.close();
					}
				}
				catch (Exception e)
				{
					// Failures are only logged and no observer is told, so to observers an error
					// looks the same as finding nothing.
					Log.w(TAG, "Item checker " + this.hashCode() + " error: " + e);
				}
			}
		}
		
		@Override
		protected void done() {
			super.done();
			unregisterAll();
		}

		
		public synchronized void registerObserver(Observer observer) {
			if (!isObserverRegistered(observer))
				mObservers.add(new WeakReference<Observer> (observer));
		}
		
		public synchronized void unregisterAll() {
			mObservers.clear();
		}
		
		public synchronized void unregisterObserver(Observer observer) {
			for (int i=mObservers.size()-1; i>=0; i--)
				if (mObservers.get(i).get() == observer)
					mObservers.remove(i);
		}
		
		public synchronized boolean isObserverRegistered(Observer observer) {
			for (int i=0; i<mObservers.size(); i++)
				if (mObservers.get(i).get() == observer)
					return true;
			return false;
		}
		
		private synchronized void notifyQueueableItemFound() {
			Log.i(TAG, "Item checker " + this.hashCode() + " found a queuable item.");
			for (int i=0; i<mObservers.size(); i++)
			{
				Observer observer = mObservers.get(i).get();
				if (observer != null)
					observer.onQueueableItemFound(getBookmark());
			}

		}
		
	}
	
	/**
	 * Creates a runnable that adds all items in the given directory to the renderer queue.
	 * The runnable blocks while it works; do not run it on the UI thread.
	 * 
	 * @param bookmark directory to add.
	 */
	public static QueueAllRunnable queueAll(RendererQueue rendererQueue, String bookmark) {
		// Each favorites name maps to a media type; all favorites take every type ("Unknown").
		if (FavoritesCursor.isFavoritesBookmark(bookmark)) {
			QueueAllRunnable runnable = null;
			if (bookmark.equals("MusicFavorites")) {
				runnable = queueAll(bookmark, rendererQueue, TwonkyRemoteApplication.getInstance().getFavorites("Audio"));
			} else if (bookmark.equals("VideoFavorites")) {
				runnable = queueAll(bookmark, rendererQueue, TwonkyRemoteApplication.getInstance().getFavorites("Video"));
			} else if (bookmark.equals("PhotoFavorites")) {
				runnable = queueAll(bookmark, rendererQueue, TwonkyRemoteApplication.getInstance().getFavorites("Image"));
			} else if (bookmark.equals("AllFavorites")) {
				runnable = queueAll(bookmark, rendererQueue, TwonkyRemoteApplication.getInstance().getFavorites("Unknown"));
			}
			// A favorites bookmark other than the four names leaves runnable null, so callers must
			// check the result.
			return runnable;
		} else {
		
			return new QueueAllRunnable(bookmark) {
		
				@Override
				public void process() {
		        	try
		        	{
		        		NMCServerContext context = new NMCServerContext();
		        		try {
		        		context.goToBookmark(getBookmark(), false);
		        		// The total is the directory's full child count, directories included.
		        		setTotalCount(context.getCount());
		    	        for (int i = 0; i < getTotalCount(); ++i)
		    	        {
		    	        	if (isCanceled())
		    	        		break;
		    	            context.goToIndex(i);
		    	            if( !context.isCurrentItemADirectory() )
		    	            {
		    	            	String  strBookmark = context.getBookmark();
		    	            	MetadataRecord metaCache = context.getCurrentItemMetadata(NMC.BROWSE_COLUMN_NAMES);
		    	            	addToQueue(rendererQueue, strBookmark, metaCache);
		    	            }
		                    // itemAdded() runs for every index, directories included, so progress
		                    // and the limit count visited entries rather than queued ones; with
		                    // 1500 children, the call at index 999 returns 1000, cancel() is set,
		                    // and index 1000 breaks out.
		                    if (itemAdded() >= QUEUE_ALL_LIMIT) // throttle max queue all to QUEUE_ALL_LIMIT items
		    	            	cancel();
		    	        }
		    	        } finally {
		    	        context.close();
		    	        }
		        	}
		        	catch (Exception e)
		        	{
		        		// The finally block has already closed the context; run() then calls
		        		// done(), so observers see onQueueAllError followed by onQueueAllDone.
		        		notifyError(e);
		        	}
				}
		
			};
		}
	}
	
	/**
	 * Returns true when the item was added or already present; false when meta is null, the add
	 * fails, or an exception is swallowed. Both queue loops ignore the result.
	 */
	public static boolean addToQueue(RendererQueue renderQueue, String bookmark, MetadataRecord meta) {
        boolean iDidit = false;
        try {
            if (meta != null) {
                // -1 means not found; already-queued bookmarks are not added again, so repeating a
                // queue all does not duplicate entries.
                if (-1 == renderQueue.findQueueItemIndex(bookmark)) {
                	if(renderQueue.AddToQueueSync(bookmark, meta))
                        iDidit = true;
                } else
                    iDidit = true; // the item was already in the Renderer queue
            }
        } catch (Exception e) {
        }
        
        return iDidit;
    }
	
	public static QueueAllRunnable queueAll(String bookmark, RendererQueue rendererQueue, Collection<MetadataRecord> itemData) {
		return new QueueAllRunnable(bookmark) {
	
			@Override
			public void process() {
	        	try
	        	{   
	        	    // Here each element of the collection passes through itemAdded(), so the total
	        	    // and progress refer to the same items.
	        	    setTotalCount(itemData.size());
        	        Iterator<MetadataRecord> i = itemData.iterator();
        	        while (i.hasNext() && !isCanceled())
	    	        {
	        	        MetadataRecord meta = i.next();
	        	        // The bookmark comes from the record itself and is passed on unchanged,
	        	        // even if null.
	        	        String strBookmark = meta.getProperty("nmc:bookmark");
                        addToQueue(rendererQueue, strBookmark, meta);
    		            if (itemAdded() >= QUEUE_ALL_LIMIT) // throttle max queue all to QUEUE_ALL_LIMIT items
    		                cancel();
	    	        }
	        	}
	        	catch (Exception e)
	        	{
	        		notifyError(e);
	        	}
			}
	
		};
	}
}
