/*
 * Walks a media server's directory tree from a bookmark, inside Runnables. DownloadableItemChecker
 * reports whether any non-directory item exists there, and DownloadAll reports every item to
 * download to the phone or copy to another server. Both share a base whose run() calls process()
 * unless canceled or without a bookmark, then marks itself done. Observers are held through weak
 * references and told of found items, counts, progress, errors and completion. done() clears them,
 * so each instance reports only one run. A download stops after DOWNLOAD_ALL_LIMIT distinct items,
 * or when the default server changes.
 */
package com.pv.twonkyremote;

import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.cache.NMCBrowseCache;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public class LibDownloadAll
{
	public static final String TAG = "LibDownloadAll";
	/**
	 * When itemAdded returns this count, traverse cancels. Every loop checks isCanceled before its
	 * next item, so a run reports at most this many distinct items.
	 */
	public static final int DOWNLOAD_ALL_LIMIT = 1000;
	
	public static enum DownloadType
	{
		eDownloadPhone,
		eCopyServer;
		
		/**
		 * Gives eDownloadPhone the value 0 and eCopyServer the value 1.
		 */
		public static int toInt(DownloadType en)
		{
			int val = -1;
            switch(en)
            {
                case eDownloadPhone:
                    val = 0;
                    break;
                case eCopyServer:
                    val = 1;
                    break;
            }
            return val;
		}
	}
	
	public static abstract class DownloadAllBase implements Runnable
	{
		protected String mDownloadTitle = null;
		private String mBookmark = null;
		/**
		 * volatile so that a cancel() made on another thread is seen by the worker's loops, which
		 * poll isCanceled between items.
		 */
		private volatile Boolean mCanceled = false;
		private volatile Boolean mDone = false;
		protected DownloadType mType = DownloadType.eDownloadPhone;
		protected String mDestServer = null;
		/**
		 * Hash codes of the items already reported in the current run; DownloadAll empties it at
		 * the start of process().
		 */
		protected ArrayList<String> mQueuedItems = new ArrayList<String>();
		
		public DownloadAllBase(String bookmark)
		{
			mBookmark = bookmark;
		}
		
		public String getBookmark()
		{
			return mBookmark;
		}
		
		public String getDownloadTitle()
		{
			return mDownloadTitle;
		}
		
		/**
		 * done() runs even when process() was skipped, so observers still get the completion
		 * callback.
		 */
		public void run()
		{
			if (!isCanceled())
			{
				if (null != getBookmark())
				{
					Log.i(TAG, "Runnable " + hashCode() + " starting.");
					process();
				}
			}
			done();
		}
		
		protected abstract void process();
		
		/**
		 * Only sets a flag, which process() must poll. After done() it has no effect.
		 */
		public void cancel()
		{
			if (!mDone)
			{
				Log.w(TAG, "Runnable " + hashCode() + " canceling.");
				mCanceled = true;
			}
		}
		
		public boolean isCanceled()
		{
			return mCanceled;
		}
		
		protected void done()
		{
			mDone = true;
			Log.i(TAG, "Runnable " + hashCode() + " done.");
		}
	}

	/**
	 * Looks for a single non-directory item under the bookmark. It scans the loaded cache entries
	 * first, then browses the server. A match in the cache only ends the cache scan; the server
	 * browse still runs and may notify again, so observers can be called twice in one run.
	 */
	public static class DownloadableItemChecker extends DownloadAllBase
	{
		private NMCBrowseCache mCache;
		
		public static interface Observer
		{
			public void onDownloadableItemFound(String bookmark);
		}
		
		protected LinkedList<WeakReference<Observer> > mObservers = 
			new LinkedList<WeakReference<Observer> >();
		
		public DownloadableItemChecker(String bookmark, NMCBrowseCache cache)
		{
			super(bookmark);
			mCache = cache;
		}
		
		@Override
		protected void process()
		{
			try
			{
				// A null cache skips straight to the server browse. Entries not yet cached are
				// passed over, and an entry counts only when both properties are present and
				// "nmc:isDirectory" is exactly "false".
				if (null != mCache)
				{
					int total = mCache.getSize();
					for (int i = 0; (i < total) && (!isCanceled()); i++)
					{
						if (mCache.isItemCached(i))
						{
							String isDir = mCache.getItem(i).getProperty("nmc:isDirectory");
                      String bookmark = mCache.getItem(i).getProperty("nmc:bookmark");
							if ((null != isDir) && (null != bookmark) && (isDir.equals("false")))
							{
								notifyDownloadableItemFound();
								break;
							}
						}
					}					
				}
				// Any exception from the cache or the server context is swallowed, so a failed
				// check simply ends without notifying anyone.
				NMCServerContext context = new NMCServerContext();
				context.goToBookmark(getBookmark(), false);
				int total = context.getCount();
				for (int i = 0; (i < total) && (!isCanceled()); i++)
				{
					context.goToIndex(i);
					if (!context.isCurrentItemADirectory())
					{
						notifyDownloadableItemFound();
						break;
					}
				}
				context.close();
			}
			catch(Exception err)
			{
				
			}
		}
		
		@Override
		protected void done()
		{
			super.done();
			unregisterAll();
		}
		
		/**
		 * Registration is by identity, so registering the same observer twice keeps only one
		 * entry.
		 */
		public void registerObserver(Observer observer)
		{
			if (!isObserverRegistered(observer))
			{
				mObservers.add(new WeakReference<Observer>(observer));
			}
		}
		
		public void unregisterAll()
		{
			mObservers.clear();
		}
		
		public void unregisterObserver(Observer observer)
		{
			//all weak references to the parameter passed in will be removed
			int max = mObservers.size();
			// Walking backwards means removing index i never shifts an entry the loop has yet to
			// visit.
			for (int i = (max - 1); i >= 0; i--)
			{
				if (mObservers.get(i).get() == observer)
				{
					mObservers.remove(i);
				}
			}
		}
		
		public boolean isObserverRegistered(Observer observer)
		{
			boolean found = false;
			for (int i = 0; i < mObservers.size(); i++)
			{
				if (mObservers.get(i).get() == observer)
				{
					found = true;
					break;
				}
			}
			return found;
		}
		
		private void notifyDownloadableItemFound()
		{
			Log.i(TAG, "Item checker " + hashCode() + " found a downloadable item.");
			// Observers whose weak reference has been cleared are skipped but stay in the list.
			for (int i = 0; i < mObservers.size(); i++)
			{
				Observer observer = mObservers.get(i).get();
				if (null != observer)
				{
					observer.onDownloadableItemFound(getBookmark());
				}
			}
		}
	}
	
	/**
	 * Reports item counts, progress, errors and completion while walking a tree. The observer list
	 * and counters are guarded by this object's lock.
	 */
	public static abstract class DownloadAllRunnable extends DownloadAllBase
	{
		public static interface Observer
		{
			public void onDownloadAllProgress(DownloadAllRunnable runnable, String destServer, DownloadType type, String title, MetadataRecord item, int current, int total);
			public void onDownloadAllCount(DownloadAllRunnable runnable, int count);
			public void onDownloadAllError(DownloadAllRunnable runnable, Throwable err);
			public void onDownloadAllDone(DownloadAllRunnable runnable, int downloaded);
		}
		
		private int mTotalAdded = 0;
		/**
		 * Sum of the child counts of every directory entered, subdirectories included, so it can
		 * exceed the items added. For example, a folder holding 3 files and 1 subfolder of 2 files
		 * gives 4 + 2 = 6 while 5 items are added.
		 */
		private int mTotalCount = 0;
		/**
		 * Default server captured when the runnable is created; isCanceled compares the current
		 * default against it.
		 */
		private String mLibraryBookmark = GlobalDeviceManager.GetDefaultServer();
		
		protected LinkedList<WeakReference<Observer> > mObservers = 
			new LinkedList<WeakReference<Observer> >();
		
		public DownloadAllRunnable(String bookmark)
		{
			super(bookmark);
		}
		
		public int getTotalCount()
		{
			return mTotalCount;
		}
		
		public int getItemsAdded()
		{
			return mTotalAdded;
		}
		
		public synchronized void registerObserver(Observer observer)
		{
			if (!isObserverRegistered(observer))
			{
				mObservers.add(new WeakReference<Observer>(observer));
			}
		}
		
		public synchronized void unregisterAll()
		{
			mObservers.clear();
		}
		
		public synchronized void unregisterObserver(Observer observer)
		{
			//all weak references to the parameter passed in will be removed
			int max = mObservers.size();
			for (int i = (max - 1); i >= 0; i--)
			{
				if (mObservers.get(i).get() == observer)
				{
					mObservers.remove(i);
				}
			}
		}
		
		public synchronized boolean isObserverRegistered(Observer observer)
		{
			boolean found = false;
			for (int i = 0; i < mObservers.size(); i++)
			{
				if (mObservers.get(i).get() == observer)
				{
					found = true;
					break;
				}
			}
			return found;
		}
		
		
		/**
		 * The test uses != on the String references, so a different String instance with the same
		 * text also counts as a change and cancels the run.
		 */
		@Override
		public boolean isCanceled()
		{
			//only allow the library download to run if the library has not been changed
			if (mLibraryBookmark != GlobalDeviceManager.GetDefaultServer())
			{
				Log.w(TAG, "Download All canceling due to library changed.");
				cancel();
			}
			return super.isCanceled();
		}
		
		/**
		 * Skips items whose "nmc:hashCode" matches, ignoring case, a hash already reported in this
		 * run. It returns the running count either way, so a duplicate neither raises the count
		 * nor notifies anyone.
		 */
		protected synchronized int itemAdded(MetadataRecord m)
		{
         String hashCode = m.getProperty("nmc:hashCode");
         boolean isLoaded = false;
         try
         {
            for(String item : mQueuedItems)
            {
               if(item.equalsIgnoreCase(hashCode))
               {
                  isLoaded = true;
                  break;
               }					
            }
         }
         catch(Exception err){}
         if(!isLoaded)
         {
            mQueuedItems.add(hashCode);
            ++mTotalAdded;
            Log.i(TAG, "Download All " + hashCode() + " downloaded item " + mTotalAdded + " of " +
                  mTotalCount + ".");
            for(int i = 0; i < mObservers.size(); i++)
            {
               Observer observer = mObservers.get(i).get();
               if(null != observer)
               {
                  observer.onDownloadAllProgress(this, mDestServer, mType, getDownloadTitle(), m, mTotalAdded, mTotalCount);
               }
            }
         }
			return mTotalAdded;
		}
		
		/**
		 * Observers are told each time the total grows, so they see it rise as each new directory
		 * is entered.
		 */
		protected synchronized void setTotalCount(int totalCount)
		{
			Log.i(TAG, "Download All " + hashCode() + " total count=" + totalCount + ".");
			mTotalCount = totalCount;
			for (int i = 0; i < mObservers.size(); i++)
			{
				Observer observer = mObservers.get(i).get();
				if (null != observer)
				{
					observer.onDownloadAllCount(this, mTotalCount);
				}
			}
		}

		/**
		 * Expects the context to be positioned on the item to walk. A directory is entered first,
		 * then its children are counted and visited depth-first, recursing into subdirectories.
		 */
		protected void traverse(NMCServerContext context)
		{
			try
			{
				if (context.isCurrentItemADirectory())
				{
					//first enter the directory
					context.goToDirectory();
					Log.d(TAG, context.getCurrentItemMetadata(NMC.BROWSE_COLUMN_NAMES).toString());
				}
				
				//get the count of items in the new directory
				int count =  context.getCount();
				// A level's count is added before its children are visited, so the total runs
				// ahead of the progress.
				setTotalCount(getTotalCount() + count);
				for (int i = 0; i < count; i++)
				{
					if (isCanceled())
					{
						break;
					}
					
					context.goToIndex(i);
					if (!context.isCurrentItemADirectory())
					{
                 MetadataRecord m = context.getCurrentItemMetadata(NMC.BROWSE_COLUMN_NAMES);
						if (itemAdded(m) >= DOWNLOAD_ALL_LIMIT)
						{
							cancel();
						}
					}
					else
					{
						traverse(context);
					}
				}
				// Moving back to the parent leaves the context on the caller's level, so the
				// caller's next goToIndex still indexes its own directory.
				context.goToParent();
			}
			catch (Exception e) {
				// The levels above can no longer index their own directory, so the traversal stops.
				notifyError(e);
				cancel();
			}
		}

		/**
		 * notifyDone runs before unregisterAll so observers receive the final count before the
		 * list is cleared.
		 */
		@Override
		protected void done()
		{
			super.done();
			notifyDone();
			unregisterAll();
		}
		
		
		protected synchronized void notifyDone()
		{
			for (int i = 0; i < mObservers.size(); i++)
			{
				Observer observer = mObservers.get(i).get();
				if (null != observer)
				{
					observer.onDownloadAllDone(this, mTotalAdded);
				}
			}
		}

		protected synchronized void notifyError(Throwable err)
		{
			Log.i(TAG, "Download All " + hashCode() + " error.");
			for (int i = 0; i < mObservers.size(); i++)
			{
				Observer observer = mObservers.get(i).get();
				if (null != observer)
				{
					observer.onDownloadAllError(this, err);
				}
			}
		}
	}
	
	/**
	 * Returns the runnable without starting it; the caller must run it on a thread of its choice.
	 */
	public static DownloadAllRunnable DownloadAll(final DownloadType dltype, String bookmark, final MetadataRecord parentFolder, final String destServer)
	{
		
		return new DownloadAllRunnable(bookmark)
		{
			
			@Override
			public void process()
			{
				try
				{
					mQueuedItems.clear();
					mDownloadTitle = "";
					mType = dltype;
					mDestServer = destServer;
					NMCServerContext context = new NMCServerContext();
					context.goToBookmark(getBookmark(), false);
					
               // The title becomes the bookmark item's name when that item, or failing that
               // parentFolder, has ObjectType "PlaylistDirectory". Even in the parentFolder case
               // the name still comes from the bookmark item. Otherwise the title stays empty.
               String type = context.getCurrentItemMetadata(NMC.BROWSE_COLUMN_NAMES).getProperty("ObjectType");
               if(type != null && type.equals("PlaylistDirectory"))
               {
                  mDownloadTitle = context.getCurrentItemName();
               }
               if(mDownloadTitle.length() == 0 && parentFolder != null){
                  type = parentFolder.getProperty("ObjectType");
                  if(type != null && type.equals("PlaylistDirectory"))
                  {
                     mDownloadTitle = context.getCurrentItemName();
                  }	
               }


					// Resetting to zero also notifies observers with a count of 0 before the walk
					// begins.
					setTotalCount(0);
					try {
						traverse(context);
					} finally {
						// Closing in finally releases the server context even when traverse
						// throws.
						context.close();
					}
				}
				catch(Exception err)
				{
					// Failures while opening the bookmark reach observers as an error; run() still
					// calls done() afterwards.
					notifyError(err);
				}
			}
		};
	}
}
