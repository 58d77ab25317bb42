/*
 * Keeps an index-keyed cache of MetadataRecord rows that loads data lazily through queued fetchers
 * and reports changes to registered observers. Readers such as getItem and getItemProperty find a
 * missing run of rows with findFetchRange and ask the subclass hook newDataFetcher for a
 * DataFetcher. addFetcher queues it, marks its rows with null placeholders and calls
 * continueFetching, which starts command fetchers first, then data fetchers, then bitmap fetchers,
 * each up to its own active limit. Fetcher callbacks dequeue finished work, adjust the size,
 * notify observers and resume scheduling. Mutations are wrapped in Runnables and sent through
 * runOnUiThread, while item entries and bitmaps are evicted in least-recently-accessed order.
 */
package com.pv.metadata.cache;

import android.app.ActivityManager;
import android.database.Observable;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.pv.metadata.data.MetadataRecord;
import com.pv.metadata.fetcher.BitmapFetcher;
import com.pv.metadata.fetcher.DataFetcher;
import com.pv.metadata.fetcher.DataFetcher.FetchRange;
import com.pv.metadata.fetcher.Fetcher;
import com.pv.utils.Log;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Extending Observable supplies the mObservers list that the notify methods walk, and implementing
 * Fetcher.Observer lets every fetcher passed to addFetcher report completion, cancellation and
 * errors back here.
 */
public class MetadataCache extends Observable <MetadataCache.Observer> implements Fetcher.Observer
{
   public static final String TAG = "MetadataCache";


    

   /**
    * Callbacks sent by the notify methods; every one except onReady and onError is delivered only
    * while isReady() is true.
    */
   public interface Observer
   {
      void onCleared(MetadataCache cache);

      void onSizeChanged(MetadataCache cache, int oldSize, int newSize);

      void onReady(MetadataCache cache);

      /**
       * index is the first affected row and rows is how many rows follow it; the same pairing
       * applies to the added, purged and deleted callbacks.
       */
      void onItemsUpdated(MetadataCache cache, int index, int rows);

      void onItemsAdded(MetadataCache cache, int index, int rows);

      /**
       * Purged rows are dropped from memory but keep their positions, so the size is unchanged and
       * the rows are fetched again when next read.
       */
      void onItemsPurged(MetadataCache cache, int index, int rows);

      /**
       * Deleted rows are removed, and every later row moves down one position; onSizeChanged is
       * sent just before this callback.
       */
      void onItemsDeleted(MetadataCache cache, int index, int rows);

      /**
       * Sent when a BitmapFetcher for this row finishes, so observers can redraw the row's image.
       */
      void onBitmapLoaded(MetadataCache cache, int index);

      void onError(MetadataCache cache, Throwable err);
   }
   
   
   /**
    * Admission test applied by canAddItem; a record is added only when every registered filter's
    * addToList returns true.
    */
   public static class PropertyFilter {
	   public enum MatchType {
	       EQUALS,
	       CONTAINS,
	       STARTS_WITH,
	       ENDS_WITH,
	       REGEX
	   }
	   
	   private String mKey;
	   private String mValue;
	   private MatchType mMatchType;
	   private boolean mMatchResult;
	   private boolean mNullResult;
	   
	   /**
	    * Records that lack the key, or whose value is null, get the opposite of matchResult, so an
	    * including filter rejects them and an excluding filter lets them through.
	    */
	   public PropertyFilter(String key, MatchType matchType, String value, boolean matchResult) {
		   mKey = key;
		   mValue = value;
		   mMatchType = matchType;
		   mMatchResult = matchResult;
		   mNullResult = !matchResult;
	   }
	   
	   public PropertyFilter(String key, MatchType matchType, String value, boolean matchResult, boolean nullResult) {
		   mKey = key;
		   mValue = value;
		   mMatchType = matchType;
		   mMatchResult = matchResult;
		   mNullResult = nullResult;
	   }
	   
       /**
        * Compares the lowercased property value with the lowercased filter value, so matching
        * ignores case. A match returns mMatchResult and a mismatch returns its inverse. For
        * example, key "genre" with CONTAINS "rock" and matchResult true gives true for "Hard
        * Rock", false for "Jazz", and false for a record with no genre when built with the
        * four-argument constructor.
        */
       public boolean addToList(MetadataRecord item) {
    	   if (item.hasProperty(getKey())) {
    		   String value = item.getProperty(getKey());
    		   if (value != null) {
    			   value = value.toLowerCase();
    			   switch (mMatchType) {
    			   case EQUALS:
    				   return (value.equals(getValue().toLowerCase()) ? mMatchResult : !mMatchResult);
    			   case CONTAINS:
    				   return (value.contains(getValue().toLowerCase()) ? mMatchResult : !mMatchResult);
    			   case STARTS_WITH:
    				   return (value.startsWith(getValue().toLowerCase()) ? mMatchResult : !mMatchResult);
    			   case ENDS_WITH:
    				   return (value.endsWith(getValue().toLowerCase()) ? mMatchResult : !mMatchResult);
    			   // The pattern is lowercased as well, and String.matches requires it to match
    			   // the whole value, not just part of it.
    			   case REGEX:
    				   return (value.matches(getValue().toLowerCase()) ? mMatchResult : !mMatchResult);
    				   default:
    					   break;
    			   }
    		   }
    	   }
    	   
    	   // Reached when the key is absent or its value is null; the default branch above also
    	   // ends up here.
    	   return mNullResult;
       }
       
       public String getKey() {
    	   return mKey;
       }
       
       public String getValue() {
    	   return mValue;
       }
       
       public boolean getMatchResult() {
    	   return mMatchResult;
       }
   }
   

   /**
    * Runnables that are waiting for the main thread. runOnUiThread appends to this list, and its
    * posted drainer empties it in order while holding this list's lock.
    */
   private LinkedList<Runnable>  mUiThreadRunnables = new LinkedList<Runnable>();
   /**
    * Each row index is in one of three states. A mapped record means cached, a present key with a
    * null value means a DataFetcher is loading it, and an absent key means unknown. isItemCached
    * and isItemFetching rely on this distinction.
    */
   private HashMap<Integer, MetadataRecord>  mItems = new HashMap<Integer, MetadataRecord>();
   /**
    * Row indices ordered from most to least recently read; purgeItems evicts from the tail.
    */
   private LinkedList<Integer>  mLastItemAccessed = new LinkedList<Integer>();
   /**
    * The same ordering for bitmap reads; purgeBitmaps frees from the tail and skips rows inside
    * the priority range.
    */
   private LinkedList<Integer>  mLastBitmapAccessed = new LinkedList<Integer>();
   /**
    * Upper bound on map entries, placeholders included, enforced by purgeItems; the default
    * effectively disables eviction.
    */
   private int  mMaxCachedItems = Integer.MAX_VALUE;
   /**
    * Number of rows requested per DataFetcher and slack used when testing ranges against the
    * priority range.
    */
   private int  mPageSize = 10;
   /**
    * Each fetcher kind has a queue, a limit and an active count. continueFetching increments the
    * count when it starts a fetcher, removeFetcher decrements it, and cancelFetchers resets it to
    * zero.
    */
   private LinkedList<Fetcher>  mCommandFetchers = new LinkedList<Fetcher>();
   private int  mMaxActiveCommandFetchers = 1;
   private int  mActiveCommandFetchers = 0;
   private LinkedList<DataFetcher>  mDataFetchers = new LinkedList<DataFetcher>();
   /**
    * Not changed anywhere in this class, so at most one DataFetcher runs at a time.
    */
   private int  mMaxActiveDataFetchers = 1;
   private int  mActiveDataFetchers = 0;
   private LinkedList<BitmapFetcher>  mBitmapFetchers = new LinkedList<BitmapFetcher>();
   /**
    * Set by setFetchPriority to the number of priority rows, so visible rows can load their
    * bitmaps in parallel.
    */
   private int  mMaxActiveBitmapFetchers = 1;
   private int  mActiveBitmapFetchers = 0;
   /**
    * Free-memory level below which purgeBitmaps() starts freeing; zero disables memory-driven
    * purging.
    */
   private long  mBitmapPurgeThreshold = 0L;

   /**
    * Shared by all caches; while null, no threshold is computed and purgeBitmaps() frees nothing.
    */
   private static ActivityManager  sActivityManager = null;

   /**
    * Logical row count reported to observers; it can exceed the number of map entries because rows
    * load on demand.
    */
   private int  mSize = 0;
   private String  mName = null;
   /**
    * Gates the notify methods and whether runOnUiThread posts its drainer without being forced.
    */
   private boolean  mIsReady = false;
   private String[]  mPropertyNames = null;
   private boolean  mBitmapLoadEnabled = true;
   /**
    * Rows currently in view. It steers the refetch in clear, the reordering in adjustFetchPriority
    * and protection from bitmap purging.
    */
   private FetchRange  mPriorityFetchRange = new FetchRange();
   /**
    * When null, addItem appends; otherwise it inserts before an existing row that sorts after the
    * new one.
    */
   private Comparator<MetadataRecord> mSortComparator = null; 
   private LinkedList<PropertyFilter> mPropertyFilters = new LinkedList<PropertyFilter>();
   /**
    * When set, canAddItem rejects a record whose value for this property already appears in a
    * cached row.
    */
   private String mUniquePropertyKey;

   
   /**
    * initBitmapPurgeThreshold reads the static ActivityManager, so setActivityManager must be
    * called before construction for a nonzero default threshold.
    */
   public MetadataCache(String propertyNames[])
   {
      super();

      mPropertyNames = propertyNames;
      initBitmapPurgeThreshold();
   }

   /**
    * clear() may only queue its Runnable, but unregisterAll takes effect at once, so a queued
    * clear's notifications reach no observer.
    */
   public void close() throws Exception
   {
      clear();
      unregisterAll();
   }

   public void clear()
   {
      clear(0);
   }

   /**
    * Cancels every fetcher, drops all rows and bitmaps, applies the new size and requests fresh
    * data around the visible rows. For example, with no valid priority range, newSize 25 and page
    * size 10, the refetch covers rows 0-9.
    */
   public void clear(final int newSize)
   {
      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            // Cancel all fetchers
            cancelFetchers(false);

            int oldSize = mSize;
            if (mSize > 0)
            {
               // Purge the item and bitmap caches
               Log.i(TAG, "Runnable " + hashCode() + " clearing cache " + MetadataCache.this.hashCode() + ".");
               purgeAllBitmaps();
               mItems.clear();
               mLastItemAccessed.clear();
            }
            if (newSize != oldSize)
            {
               Log.i(TAG, "Runnable " + hashCode() + " changing cache " + MetadataCache.this.hashCode() +
                     " size from " + oldSize + " to " + newSize + ".");
               mSize = newSize;
            }

            if (newSize > 0)
            {
               // Fetch items to replace those purged
               FetchRange fetchRange;
               // A valid visible range is refetched first, derived from it by FetchRange.inflate
               // with the page size and new size; otherwise the first page is fetched.
               if (mPriorityFetchRange.isValid())
                  fetchRange = FetchRange.inflate(mPriorityFetchRange, getPageSize(), newSize);
               else
                  fetchRange = new FetchRange(0, Math.min(newSize, getPageSize()));

               Log.i(TAG, "Cache " + hashCode() + " refreshing items " + fetchRange.getStartIndex() + "-" +
                     fetchRange.getEndIndex() + " after resize.");

               DataFetcher fetcher = newDataFetcher(fetchRange, getPropertyNames());
               if (newSize != oldSize)
               {
                  // The fetcher carries the new size, so onFetcherDone can apply it again once the
                  // data arrives.
                  fetcher.setNewCacheSize(newSize);
                  notifySizeChanged(oldSize, newSize);
               }
               addFetcher(fetcher);
            }
            else
            {
               // With no rows to refetch, observers learn of the emptying through onSizeChanged
               // when the size actually changed.
               if (newSize != oldSize)
                  notifySizeChanged(oldSize, newSize);
               else if (oldSize > 0)
                  notifyCleared();
            }
         }
      };

      runOnUiThread(r);
   }

   public int getSize()
   {
      return mSize;
   }

   public int getMaxCacheSize()
   {
      return mMaxCachedItems;
   }

   /**
    * Shrinking the limit evicts at once, starting from the least recently read rows.
    */
   public void setMaxCacheSize(int maxSize)
   {
      mMaxCachedItems = maxSize;
      purgeItems();
   }

   public String[] getPropertyNames()
   {
      return mPropertyNames;
   }

   public int getPageSize()
   {
      return mPageSize;
   }

   public void setPageSize(int pageSize)
   {
      mPageSize = pageSize;
   }

   public String getName()
   {
      return mName;
   }

   public boolean isReady()
   {
      return mIsReady;
   }

   /**
    * Uses the record's hashCode as a row id; unknown rows and rows still loading both give -1.
    */
   public long getItemID(int index)
   {
      long hash = -1L;

      if (mItems.containsKey(new Integer(index)))
      {
         MetadataRecord item = mItems.get(new Integer(index));
         if (item != null)
            hash = item.hashCode();
      }

      return hash;
   }

   /**
    * Returns null and queues a DataFetcher when the row is unknown, returns null when it is
    * already loading, and returns the property only for a cached row, which also marks it recently
    * read. Callers that get null are told of new data through onItemsUpdated.
    */
   public String getItemProperty(int index, String propertyName)
   {
      String value = null;

      FetchRange fetchRange = findFetchRange(index, mPageSize);
      if (fetchRange != null)
      {
         DataFetcher fetcher = newDataFetcher(fetchRange, getPropertyNames());
         // newDataFetcher returns null in this class, so nothing is queued unless a subclass
         // supplies fetchers.
         if (fetcher != null)
            addFetcher(fetcher);
      }
      else if (isItemFetching(index))
      {
      }
      else if (mItems.containsKey(new Integer(index)))
      {
         itemAccessed(index);
         value = mItems.get(new Integer(index)).getProperty(propertyName);
      }

      return value;
   }

   /**
    * Returns whatever bitmap the record already holds, which may be null, and queues any
    * BitmapFetcher the record hands back for this property and size. An unknown row triggers no
    * data fetch here, but a loading row is still marked as recently accessed.
    */
   public Bitmap getItemBitmap(int index, String propertyName, int maxWidth, int maxHeight)
   {
      Bitmap bmp = null;
      Integer i = new Integer(index);

      if (mItems.containsKey(i))
      {
         bitmapAccessed(index);

         MetadataRecord item = mItems.get(i);
         if (item != null)
         {
            bmp = mItems.get(i).getBitmap(propertyName, maxWidth, maxHeight);
            BitmapFetcher bitmapFetcher = item.getBitmapFetcher(propertyName, maxWidth, maxHeight);
            if (bitmapFetcher != null)
               addFetcher(bitmapFetcher);
         }
      }

      return bmp;
   }

   /**
    * Same flow as getItemBitmap, returning a Drawable built by the record instead of a raw Bitmap.
    */
   public Drawable getItemDrawable(int index, String propertyName, int maxWidth, int maxHeight)
   {
      Drawable drawable = null;
      Integer i = new Integer(index);

      if (mItems.containsKey(i))
      {
         bitmapAccessed(index);

         MetadataRecord item = mItems.get(i);
         if (item != null)
         {
            drawable = mItems.get(i).getDrawable(propertyName, maxWidth, maxHeight);
            BitmapFetcher bitmapFetcher = item.getBitmapFetcher(propertyName, maxWidth, maxHeight);
            if (bitmapFetcher != null)
               addFetcher(bitmapFetcher);
         }
      }

      return drawable;
   }

   /**
    * Follows the same three-way choice as getItemProperty: it fetches an unknown row, returns null
    * for a loading row, and marks a cached row as read before returning it.
    */
   public MetadataRecord getItem(int index)
   {
      MetadataRecord item = null;

      FetchRange fetchRange = findFetchRange(index, mPageSize);
      if (fetchRange != null)
      {
         DataFetcher fetcher = newDataFetcher(fetchRange, getPropertyNames());
         if (fetcher != null)
            addFetcher(fetcher);
      }
      else if (isItemFetching(index))
      {
      }
      else
      {
         itemAccessed(index);
         item = mItems.get(new Integer(index));
      }

      return item;
   }

   public int indexOf(String propertyName, String propertyValue)
   {
      return indexOf(propertyName, propertyValue, 0);
   }

   /**
    * Linear scan from startIndex using case-sensitive equals. Rows that are unknown or still
    * loading are skipped, so a match in such a row is not found; -1 means no cached row matched.
    */
   public int indexOf(String propertyName, String propertyValue, int startIndex)
   {
      for (int i = startIndex; i < getSize(); i++)
      {
         MetadataRecord item = mItems.get(new Integer(i));
         if (item != null)
         {
            String prop = item.getProperty(propertyName);
            if (prop != null && prop.equals(propertyValue))
               return i;
         }
      }

      return -1;
   }

   public boolean isItemCached(int index)
   {
      Integer i = new Integer(index);
      return (mItems.containsKey(i) && mItems.get(i) != null);
   }

   public boolean isItemFetching(int index)
   {
      Integer i = new Integer(index);
      return (mItems.containsKey(i) && mItems.get(i) == null);
   }

   /**
    * Does not reschedule by itself; the new range and bitmap limit take effect on the next
    * continueFetching. For example, setFetchPriority(20, 8) allows eight concurrent bitmap
    * fetchers, while 0 rows falls back to one.
    */
   public void setFetchPriority(int priorityStartIndex, int priorityFetchRows)
   {
      // Set the priority fetch range
      mPriorityFetchRange.setFetchRange(priorityStartIndex, priorityFetchRows);

      if (priorityFetchRows > 0)
         mMaxActiveBitmapFetchers = priorityFetchRows;
      else
         mMaxActiveBitmapFetchers = 1;
   }

   /**
    * Called before data fetchers are started, so work for rows that have scrolled out of view is
    * canceled and in-view work runs first.
    */
   protected void adjustFetchPriority()
   {
      if (mPriorityFetchRange.isValid())
      {
         // Move unstarted in-range DataFetchers to the head of the queue and cancel the others
         if (mDataFetchers.size() > 0)
         {
            synchronized (mDataFetchers)
            {
               DataFetcher fetcher;
               int moved = 0;
               // Walks from the tail toward the head. A fetcher is canceled when its range does
               // not overlap the priority range (allowing one page of slack) or when it has
               // already started; an unstarted in-range fetcher is moved to the front.
               for (int i = mDataFetchers.size() - 1; i > moved; i--)
               {
                  fetcher = (DataFetcher) mDataFetchers.get(i);
                  if (!fetcher.getFetchRange().overlapsRange(mPriorityFetchRange, getPageSize()) || fetcher.isStarted())
                  {
                     if (!fetcher.isCanceled())
                     {
                        Log.w(TAG, "Canceling DataFetcher " + fetcher.hashCode() + ": range " + fetcher.getFetchRange().getStartIndex() + "-" +
                              fetcher.getFetchRange().getEndIndex() + " outside priority range " + mPriorityFetchRange.getStartIndex() +
                              "-" + mPriorityFetchRange.getEndIndex() + ".");
                        fetcher.cancel();
                     }
                  }
                  else
                  {
                     Log.i(TAG, "Moving DataFetcher " + fetcher.hashCode() + ": range " + fetcher.getFetchRange().getStartIndex() + "-" +
                           fetcher.getFetchRange().getEndIndex() + " to front of queue.");
                     mDataFetchers.addFirst(mDataFetchers.remove(i));
                     // For queue [A,B,C] with all three in range and unstarted, C moves first
                     // giving [C,A,B] and moved becomes 1. Because i stays at 2, B is examined
                     // next, giving [B,C,A] and moved 2, and then the loop ends. The entry
                     // originally at the head is never examined.
                     if (i > ++moved)
                        i++; // Revisit the same entry (one was removed, one was inserted)
                  }
               }
            }
         }

         // Cancel all out-of-range BitmapFetchers
         if (mBitmapFetchers.size() > 0)
         {
            synchronized (mBitmapFetchers)
            {
               BitmapFetcher bitmapFetcher;
               // Unlike data fetchers, bitmap fetchers are never reordered; any whose row lies
               // outside the priority range plus one page is canceled, started or not.
               for (int i = mBitmapFetchers.size() - 1; i >= 0; i--)
               {
                  bitmapFetcher = (BitmapFetcher) mBitmapFetchers.get(i);
                  if (!mPriorityFetchRange.isInRange(bitmapFetcher.getIndex(), getPageSize()))
                  {
                     Log.w(TAG, "Canceling BitmapFetcher " + bitmapFetcher.hashCode() + ": index " + bitmapFetcher.getIndex() +
                           " outside priority range " + mPriorityFetchRange.getStartIndex() + "-" + mPriorityFetchRange.getEndIndex() +
                           ".");
                     bitmapFetcher.cancel();
                  }
               }
            }
         }
      }
   }

   /**
    * Disabling only stops continueFetching from starting bitmap fetchers and idle data fetchers;
    * fetchers already running are left alone.
    */
   public void setBitmapLoadEnabled(boolean enable)
   {
      if (enable != mBitmapLoadEnabled)
      {
         if (enable)
            Log.v(TAG, "Bitmap load enabled.");
         else
            Log.v(TAG, "Bitmap load disabled.");

         mBitmapLoadEnabled = enable;
         if (mBitmapLoadEnabled)
         {
            adjustFetchPriority();
            continueFetching();

            // Notify observers to load any missing bitmaps
            notifyItemsUpdated(mPriorityFetchRange.getStartIndex(), mPriorityFetchRange.getMaxRows());
         }
      }
   }

   /**
    * Hook for subclasses to build a DataFetcher for a row range. This version returns null, which
    * getItem, getItemProperty and continueFetching treat as nothing to queue.
    */
   protected DataFetcher newDataFetcher(FetchRange fetchRange, String[] propertyNames)
   {
      return null;
   }

   public void init(final Collection<MetadataRecord> itemData)
   {
      // Set synchronously so notifications stay suppressed until the Runnable below reaches
      // ready(); existing map entries are not cleared first.
      setReady(false);

      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            Log.v(TAG, "Runnable " + hashCode() + " initializing cache " + MetadataCache.this.hashCode() + " from Collection.");

            int index = 0;
            Iterator<MetadataRecord> i = itemData.iterator();
            while (i.hasNext())
            {
               MetadataRecord item = i.next();
               item.setIndex(index);
               // Records are numbered in iteration order from 0, and each record's own index is
               // set to match its key.
               getItems().put(new Integer(index++), item);
            }

            // Inside this Runnable the thread is the main thread, so setSize and ready run
            // directly. The size notification is suppressed because the cache is not ready yet,
            // and ready() then sets the flag and sends onReady.
            setSize(index);
            ready();
         }
      };

      // Must be forced: with the cache not ready, an unforced call would only queue the Runnable
      // without posting a drainer.
      runOnUiThread(r, true);
   }

   /**
    * If index is at or past the current size, the size becomes index + 1. For example, size 5 and
    * setItem at 7 gives size 8, leaving rows 5 and 6 unknown.
    */
   public void setItem(final int index, final MetadataRecord item, final boolean notifyUpdated)
   {
      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            Log.v(TAG, "Runnable " + hashCode() + " setting item data at cache " + MetadataCache.this.hashCode() +
                  ", index " + index + ".");

            int oldSize = mSize;
            item.setIndex(index);
            mItems.put(new Integer(index), item);
            if (index >= mSize)
            {
               mSize = index + 1;
               notifySizeChanged(oldSize, mSize);
            }
            if (notifyUpdated)
               notifyItemsUpdated(index, 1);
         }
      };

      runOnUiThread(r);
   }
   
   /**
    * Affects only later addItem calls; rows already cached are not reordered.
    */
   public void setSortOrder(SortOrder sortOrder) {
	   mSortComparator = sortOrder;
   }
   
   
   /**
    * The filter check is repeated inside the Runnable, because rows added by earlier queued
    * Runnables are only visible once it runs. An item rejected up front is logged and dropped.
    */
   public void addItem(final MetadataRecord item)
   {
	  if (item != null && canAddItem(item)) {
	      Runnable r = new Runnable()
	      {
	         @Override
	         public void run()
	         {
	        	 if (canAddItem(item)) {
	        		 int index = getSize();
		        	 if (mSortComparator != null) {
			        	 synchronized (mItems) {
				        	 for (Map.Entry<Integer, MetadataRecord> entry : mItems.entrySet()) {
				        		 // The new item goes at the key of an existing record that sorts
				        		 // after it; that record and all later rows are then shifted up
				        		 // one.
				        		 if (entry.getValue() != null && mSortComparator.compare(item, entry.getValue()) < 0) {
				        			 index = entry.getKey();
					                 Log.v(TAG, "Runnable " + hashCode() + " inserting item into cache " +
						               MetadataCache.this.hashCode() + " at index " + index + ".");
					                 // Shifts rows index..size-1 up by one, starting at the top so
					                 // nothing is overwritten. For example, with size 5 and an
					                 // insert at 2, rows 4, 3 and 2 move to 5, 4 and 3. Null
					                 // placeholders are not moved; a row whose source is unknown or
					                 // a placeholder becomes unknown.
					                 for (int i = mSize; i > index; i--) {
					                	 mItems.remove(new Integer(i));
					                	 if (mItems.containsKey(new Integer(i-1))) {
						                	 MetadataRecord moveItem = mItems.get(new Integer(i-1));
						                	 if (moveItem != null) {
						                		 moveItem.setIndex(i);
						                		 mItems.put(new Integer(i), moveItem);
						                	 }
					                	 }
				                	 }
	                        		 // The map was just modified while its entry set was being
	                        		 // iterated, so the loop must stop here rather than continue
	                        		 // with a fail-fast iterator.
	                        		 break;
				        		 }
				        	 }
		        		 }
		        	 }
		        	 else {
		                 Log.v(TAG, "Runnable " + hashCode() + " adding item to cache " +
		                      MetadataCache.this.hashCode() + ".");
		        	 }
		
		        	 // When no later-sorting record was found, or no comparator is set, index is
		        	 // still the old size and the item is appended.
		        	 item.setIndex(index);
		           	 synchronized (mItems) {
		           		 mItems.put(new Integer(index), item);
		           		 mSize++;
		           	 }
		           	 // Through notifyItemsAdded, this also runs purgeItems once observers are
		           	 // told, so an insert can evict old entries.
		           	 notifyItemsAdded(index, 1);
	        	 }
	         }
	      };
	
	      runOnUiThread(r);
	  }
	  else {
		  Log.i(TAG, "Metadata record filtered from addItem(), ignored.");
	  }
   }

   /**
    * A record without the unique property passes the duplicate check. Duplicates are looked for
    * only among cached rows, via indexOf starting at 0.
    */
   public boolean canAddItem(MetadataRecord item) {
	   if (mUniquePropertyKey != null) {
		   String val = item.getProperty(mUniquePropertyKey);
		   if (val != null && indexOf(mUniquePropertyKey, val) >= 0) {
			   Log.i(TAG, "Duplicate proeprty key found, canAddItem() returning false. key=" + mUniquePropertyKey + ", value=" + val + ".");
			   return false;
		   }
	   }
	   
	   for (PropertyFilter f : mPropertyFilters) {
		   if (!f.addToList(item)) {
			   return false;
		   }
	   }
	   
	   return true;
   }
   
   public void addPropertyFilter(PropertyFilter propertyFilter) {
	   mPropertyFilters.add(propertyFilter);
   }
   
   /**
    * Removes only the first filter whose key and value match exactly; the match type and result
    * are not compared. Returning right after the removal means the loop never continues over the
    * modified list.
    */
   public boolean removePropertyFilter(String key, String value) {
	   for (PropertyFilter f : mPropertyFilters) {
		   if (f.getKey().equals(key) && f.getValue().equals(value)) {
			   mPropertyFilters.remove(f);
			   return true;
		   }
	   }
	   
	   return false;
   }
   
   /**
    * Only the map entry goes, whether a record or a placeholder. The size and the other rows stay
    * put, so the row is fetched again when next read.
    */
   public void purgeItem(final int index)
   {
      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            Log.v(TAG, "Runnable " + hashCode() + " purging item in cache " + MetadataCache.this.hashCode() +
                  ", index " + index + ".");

            Integer i = new Integer(index);
            if (mItems.containsKey(i))
            {
               mItems.remove(i);
               notifyItemsPurged(i, 1);
            }
         }
      };

      runOnUiThread(r);
   }

   /**
    * For example, with size 5, deleting row 1 moves rows 2, 3 and 4 down to 1, 2 and 3 and leaves
    * size 4. Deleting a row that has no map entry does nothing at all, not even a size change.
    */
   public void deleteItem(final int index)
   {
      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            Log.v(TAG, "Runnable " + hashCode() + " deleting item in cache " + MetadataCache.this.hashCode() +
                  ", index " + index + ".");

            Integer i = new Integer(index);
            if (mItems.containsKey(i))
            {
               mItems.remove(i);

               // Adjust the indices of other items
               for (int j = i.intValue() + 1; j < mSize; j++)
               {
                  Integer k = new Integer(j);
                  if (mItems.containsKey(k))
                  {
                     MetadataRecord item = mItems.get(k);
                     mItems.put(new Integer(j - 1), item);
                     item.setIndex(j - 1);
                     mItems.remove(k);
                  }
               }
               mSize--;

               notifySizeChanged(mSize + 1, mSize);
               notifyItemsDeleted(i, 1);
            }
         }
      };

      runOnUiThread(r);
   }

   /**
    * The first size ever applied seeds the priority range with the first page. For example, size
    * 42 with page size 10 calls setFetchPriority(0, 10). Shrinking does not remove map entries
    * beyond the new size.
    */
   public void setSize(final int size)
   {
      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            Log.v(TAG, "Runnable " + hashCode() + " setting cache " + MetadataCache.this.hashCode() + " size to " + size + ".");
            if (size != mSize)
            {
               if (!mPriorityFetchRange.isValid())
                  setFetchPriority(0, Math.min(getPageSize(), size));

               int oldSize = mSize;
               mSize = size;
               notifySizeChanged(oldSize, size);
            }
         }
      };

      runOnUiThread(r);
   }

   /**
    * Forced onto the main thread so the queued Runnables get drained even while not ready;
    * notifyReady ignores it once the cache is already ready.
    */
   public void ready()
   {
      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            Log.v(TAG, "Runnable " + hashCode() + " notifying cache " + MetadataCache.this.hashCode() + " ready.");
            notifyReady();
         }
      };

      runOnUiThread(r, true);
   }

   /**
    * Unlike ready(), this changes the flag immediately and sends nothing. While false,
    * notifications are suppressed and unforced Runnables wait in the queue.
    */
   protected void setReady(boolean ready)
   {
      mIsReady = ready;
   }

   public void setName(final String name)
   {
      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            Log.v(TAG, "Runnable " + hashCode() + " setting cache " + MetadataCache.this.hashCode() + " name to \"" + name + "\".");
            mName = name;
         }
      };

      runOnUiThread(r);
   }

   /**
    * Every queued fetcher reports back to this cache; continueFetching at the end decides whether
    * it starts now.
    */
   public void addFetcher(Fetcher fetcher)
   {
      fetcher.registerObserver(this);

      if (fetcher instanceof BitmapFetcher)
      {
         synchronized (mBitmapFetchers)
         {
            BitmapFetcher bitmapFetcher = (BitmapFetcher) fetcher;
            mBitmapFetchers.add(bitmapFetcher);
            Log.v(TAG, "BitmapFetcher " + fetcher.hashCode() + " queued for cache " + this.hashCode() + " index " + bitmapFetcher.getIndex() + ".");
         }
      }
      else if (fetcher instanceof DataFetcher)
      {
         synchronized (mDataFetchers)
         {
            DataFetcher dataFetcher = (DataFetcher) fetcher;
            // Each index in the fetch range is added to the list to prevent duplication
            if (dataFetcher.getFetchRange().getStartIndex() < mSize)
            {
               for (int i = dataFetcher.getFetchRange().getStartIndex(); i <= dataFetcher.getFetchRange().getEndIndex(); i++)
                  mItems.put(new Integer(i), null);
            }
            mDataFetchers.add(dataFetcher);
            Log.v(TAG, "DataFetcher " + fetcher.hashCode() + " queued for cache " + this.hashCode() + ", indices " +
                  dataFetcher.getFetchRange().getStartIndex() + "-" + dataFetcher.getFetchRange().getEndIndex() + ".");
         }
      }
      else
      {
         synchronized (mCommandFetchers)
         {
            mCommandFetchers.add(fetcher);
            Log.v(TAG, "Fetcher " + fetcher.hashCode() + " queued for cache " + this.hashCode() + ".");
         }
      }

      Log.v(TAG, "Cache " + this.hashCode() + " fetcher queues: commands=" + mCommandFetchers.size() + ", data=" +
            mDataFetchers.size() + ", bitmaps=" + mBitmapFetchers.size() + ".");
      Log.v(TAG, "Cache " + this.hashCode() + " active fetchers: commands=" + mActiveCommandFetchers + ", data=" +
            mActiveDataFetchers + ", bitmaps=" + mActiveBitmapFetchers + ".");

      continueFetching();
   }

   /**
    * The active count drops only for a fetcher that had started, and never below zero; the return
    * value says whether it was still queued.
    */
   private boolean removeFetcher(Fetcher fetcher)
   {
      boolean removed = false;
      if (fetcher != null)
      {
         if (fetcher instanceof DataFetcher)
         {
            synchronized (mDataFetchers)
            {
               removed = mDataFetchers.remove(fetcher);
               if (fetcher.isStarted() && mActiveDataFetchers > 0)
                  mActiveDataFetchers--;
               Log.i(TAG, "DataFetcher " + fetcher.hashCode() + " removed, " + mDataFetchers.size() + " DataFetchers remaining.");
            }
         }
         else if (fetcher instanceof BitmapFetcher)
         {
            synchronized (mBitmapFetchers)
            {
               removed = mBitmapFetchers.remove(fetcher);
               if (fetcher.isStarted() && mActiveBitmapFetchers > 0)
                  mActiveBitmapFetchers--;
               Log.i(TAG, "BitmapFetcher " + fetcher.hashCode() + " removed, " + mBitmapFetchers.size() + " BitmapFetchers remaining.");
            }
         }
         else
         {
            synchronized (mCommandFetchers)
            {
               removed = mCommandFetchers.remove(fetcher);
               if (fetcher.isStarted() && mActiveCommandFetchers > 0)
                  mActiveCommandFetchers--;
               Log.i(TAG, "Fetcher " + fetcher.hashCode() + " removed, " + mCommandFetchers.size() + " command Fetchers remaining.");
            }
         }
      }

      return removed;
   }

   /**
    * Each queue is emptied and its active count reset under that queue's lock, so callbacks that
    * arrive later find nothing to remove.
    */
   public void cancelFetchers(boolean notify)
   {
      synchronized (mCommandFetchers)
      {
         Iterator<Fetcher> i = mCommandFetchers.iterator();
         while (i.hasNext())
         {
            Fetcher fetcher = i.next();
            Log.w(TAG, "Fetcher " + fetcher.hashCode() + " canceling.");
            fetcher.cancel(notify);
         }
         mCommandFetchers.clear();
         mActiveCommandFetchers = 0;
      }

      synchronized (mDataFetchers)
      {
         Iterator<DataFetcher> i = mDataFetchers.iterator();
         while (i.hasNext())
         {
            Fetcher fetcher = i.next();
            Log.w(TAG, "DataFetcher " + fetcher.hashCode() + " canceling.");
            fetcher.cancel(notify);
         }
         mDataFetchers.clear();
         mActiveDataFetchers = 0;
      }

      synchronized (mBitmapFetchers)
      {
         Iterator<BitmapFetcher> i = mBitmapFetchers.iterator();
         while (i.hasNext())
         {
            Fetcher fetcher = i.next();
            Log.w(TAG, "BitmapFetcher " + fetcher.hashCode() + " canceling.");
            fetcher.cancel(notify);
         }
         mBitmapFetchers.clear();
         mActiveBitmapFetchers = 0;
      }
   }

   @Override
   public void onFetcherDone(Fetcher fetcher)
   {
      Log.i(TAG, "Fetcher " + fetcher.hashCode() + " done.");

      // Dequeuing first frees the active slot that continueFetching below relies on to start the
      // next fetcher.
      removeFetcher(fetcher);

      if (fetcher instanceof BitmapFetcher)
      {
         notifyBitmapLoaded(((BitmapFetcher) fetcher).getIndex());
      }
      else if (fetcher instanceof DataFetcher)
      {
         // A positive size carried by the fetcher, as set by clear(), is applied if the cache size
         // has moved since.
         int newSize = ((DataFetcher) fetcher).getNewCacheSize();
         if (newSize > 0 && newSize != mSize)
         {
            int oldSize = mSize;
            mSize = newSize;
            notifySizeChanged(oldSize, newSize);
         }

         FetchRange rows = ((DataFetcher) fetcher).getFetchRange();
         // Reports only the rows actually filled. For example, range 20-29 with 7 rows fetched
         // sends onItemsUpdated(20, 7).
         if (rows != null)
            notifyItemsUpdated(rows.getStartIndex(), rows.getRowsFetched());
      }

      continueFetching();
   }

   @Override
   public void onFetcherCanceled(Fetcher fetcher)
   {
      Log.w(TAG, "Cache " + this.hashCode() + " received Fetcher " + fetcher.hashCode() + " canceled.");

      removeFetcher(fetcher);

      if (fetcher instanceof DataFetcher)
      {
         DataFetcher dataFetcher = (DataFetcher) fetcher;
         FetchRange fetchRange = dataFetcher.getFetchRange();
         // Rows that the fetcher never filled are removed so they turn from loading to unknown and
         // can be requested again. For example, range 10-19 with 4 rows fetched removes keys 14
         // through 19.
         int startIndex = fetchRange.getStartIndex() + fetchRange.getRowsFetched();
         int endIndex = fetchRange.getEndIndex();

         Log.w(TAG, "Cache " + this.hashCode() + " clearing indices " + startIndex + "-" + endIndex + ".");
         for (int i = startIndex; i <= endIndex; i++)
            mItems.remove(new Integer(i));
      }

      continueFetching();
   }

   @Override
   public void onFetcherError(Fetcher fetcher, Throwable err)
   {
      // Errors in fetchers are reported to observers
      notifyError(err);
   }

   /**
    * Starts at most as many fetchers as each limit allows, in tiers. While any command fetcher is
    * active, or more commands are queued than are running, nothing else starts. Data fetchers
    * start next, bitmaps only once no data fetcher is pending or running, and an idle prefetch
    * happens last.
    */
   protected void continueFetching()
   {
      // Give command fetchers priority
      if (mCommandFetchers.size() > mActiveCommandFetchers)
      {
         synchronized (mCommandFetchers)
         {
            Fetcher fetcher;
            for (int i = 0; i < mCommandFetchers.size() && mActiveCommandFetchers < mMaxActiveCommandFetchers; i++)
            {
               fetcher = mCommandFetchers.get(i);
               if (!fetcher.isStarted())
               {
                  Log.v(TAG, "Cache " + this.hashCode() + " starting Fetcher " + fetcher.hashCode() + ".");
                  fetcher.start();
                  mActiveCommandFetchers++;
               }
            }
         }
      }
      // DataFetchers are next, then BitmapFetchers
      else if (mActiveCommandFetchers == 0)
      {
         adjustFetchPriority();

         if (mDataFetchers.size() > mActiveDataFetchers)
         {
            synchronized (mDataFetchers)
            {
               DataFetcher fetcher;
               for (int i = 0; i < mDataFetchers.size() && mActiveDataFetchers < mMaxActiveDataFetchers; i++)
               {
                  fetcher = (DataFetcher) mDataFetchers.get(i);
                  if (!fetcher.isStarted())
                  {
                     Log.v(TAG, "Cache " + this.hashCode() + " starting DataFetcher " + fetcher.hashCode() + ", range " +
                           fetcher.getFetchRange().getStartIndex() + "-" + fetcher.getFetchRange().getEndIndex() + ".");
                     fetcher.start();
                     mActiveDataFetchers++;
                  }
               }
            }
         }
         else if (mActiveDataFetchers == 0 && mBitmapLoadEnabled && mBitmapFetchers.size() > mActiveBitmapFetchers)
         {
            synchronized (mBitmapFetchers)
            {
               BitmapFetcher fetcher;
               for (int i = 0; i < mBitmapFetchers.size() && mActiveBitmapFetchers < mMaxActiveBitmapFetchers; i++)
               {
                  fetcher = (BitmapFetcher) mBitmapFetchers.get(i);
                  if (!fetcher.isStarted())
                  {
                     Log.v(TAG, "Cache " + this.hashCode() + " starting BitmapFetcher " + fetcher.hashCode() +
                           ", index " + fetcher.getIndex() + ".");
                     fetcher.start();
                     mActiveBitmapFetchers++;
                  }
               }
            }
         }
         else if (mBitmapLoadEnabled)
         {
            // Prefetching in the background also depends on bitmap loading being enabled.
            // addFetcher re-enters this method, which can start the new fetcher right away.
            FetchRange fetchRange = findUnfetchedRange();
            if (fetchRange != null)
            {
               // Add idle priority data fetcher
               DataFetcher fetcher = newDataFetcher(fetchRange, getPropertyNames());
               if (fetcher != null)
               {
                  Log.v(TAG, "Cache " + this.hashCode() + " adding idle DataFetcher " + fetcher.hashCode() + " for range " +
                        fetchRange.getStartIndex() + "-" + fetchRange.getEndIndex() + ".");
                  addFetcher(fetcher);
               }
               else
               {
                  // Reached when newDataFetcher declines to build a fetcher for the unfetched
                  // range.
                  Log.i(TAG, "Cache " + this.hashCode() + " has fetched all data.");
               }
            }
         }
      }
   }

   protected void notifyItemsUpdated(int index, int rows)
   {
      if (isReady())
      {
         Log.v(TAG, "Notifying " + rows + " items updated at index " + index + ".");
         for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).onItemsUpdated(this, index, rows);
         // Freshly loaded data or images may need memory, so bitmaps are purged here whenever free
         // memory is below the threshold.
         purgeBitmaps();
      }
   }

   protected void notifyBitmapLoaded(int index)
   {
      if (isReady())
      {
         Log.v(TAG, "Notifying bitmap loaded at index " + index + ".");
         for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).onBitmapLoaded(this, index);
         purgeBitmaps();
      }
   }

   protected void notifyItemsAdded(int index, int rows)
   {
      if (isReady())
      {
         Log.v(TAG, "Notifying " + rows + " items added at index " + index + ".");
         for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).onItemsAdded(this, index, rows);
         // Adding rows is the only notification that enforces the item count limit.
         purgeItems();
      }
   }

   protected void notifyItemsPurged(int index, int rows)
   {
      if (isReady())
      {
         Log.v(TAG, "Notifying " + rows + " items purged at index " + index + ".");
         for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).onItemsPurged(this, index, rows);
      }
   }

   protected void notifyItemsDeleted(int index, int rows)
   {
      if (isReady())
      {
         Log.v(TAG, "Notifying " + rows + " items deleted at index " + index + ".");
         for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).onItemsDeleted(this, index, rows);
      }
   }

   protected void notifyCleared()
   {
      if (isReady())
      {
         Log.v(TAG, "Notifying cleared.");
         for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).onCleared(this);
      }
   }

   protected void notifySizeChanged(int oldSize, int newSize)
   {
      if (isReady())
      {
         Log.v(TAG, "Notifying size changed to " + newSize + ".");
         for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).onSizeChanged(this, oldSize, newSize);
      }
   }

   protected void notifyReady()
   {
      if (!mIsReady)
      {
         // The flag is set before observers run, so they see isReady() as true and any repeat call
         // is ignored.
         mIsReady = true;

         Log.v(TAG, "Notifying ready. Initial size=" + mSize + ".");
         for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).onReady(this);
      }
   }

   /**
    * Sent whether or not the cache is ready, unlike the other notifications.
    */
   protected void notifyError(Throwable err)
   {
      Log.e(TAG, err.toString());
      for (int i = 0; i < mObservers.size(); i++)
         mObservers.get(i).onError(this, err);
   }

   protected void itemAccessed(int index)
   {
      // The int is autoboxed, so indexOf compares by value, whereas remove(i) below takes the int
      // as a position. An index already at the front (0) is left alone.
      int i = mLastItemAccessed.indexOf(index);
      if (i > 0)
         mLastItemAccessed.addFirst(mLastItemAccessed.remove(i));
      else if (i < 0)
         mLastItemAccessed.addFirst(new Integer(index));
   }

   /**
    * Walks from the least recently read end until the map is within the limit. Placeholders count
    * toward the map size, and rows never read through getItem or getItemProperty are not in the
    * list and are never evicted. Observers are not notified. For example, with a limit of 100 and
    * 103 entries, the three least recently read rows are dropped.
    */
   protected void purgeItems()
   {
      int itemsPurged = 0;

      ListIterator<Integer> iterator = mLastItemAccessed.listIterator(mLastItemAccessed.size());
      while (iterator.hasPrevious() && mItems.size() > mMaxCachedItems)
      {
         Integer i = iterator.previous();
         iterator.remove();
         mItems.remove(i);
         itemsPurged++;
      }

      if (itemsPurged > 0)
         Log.v(TAG, String.valueOf(itemsPurged) + " items purged.");
   }

   protected void bitmapAccessed(int index)
   {
      synchronized (mLastBitmapAccessed)
      {
         int i = mLastBitmapAccessed.indexOf(new Integer(index));
         if (i >= 0)
            mLastBitmapAccessed.addFirst(mLastBitmapAccessed.remove(i));
         else
            mLastBitmapAccessed.addFirst(new Integer(index));
      }
   }

   private void initBitmapPurgeThreshold()
   {
      if (sActivityManager != null)
      {
         ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
         sActivityManager.getMemoryInfo(memInfo);
         // Sets the threshold to 110% of the system low-memory threshold; multiplying before
         // dividing keeps integer precision. For example, a threshold of 100,000,000 bytes gives
         // 110,000,000.
         setBitmapPurgeThreshold(memInfo.threshold * 11 / 10);
      }
   }

   public void setBitmapPurgeThreshold(long thresholdBytes)
   {
      Log.v(TAG, "Bitmap purge threshold set to " + thresholdBytes + ".");
      mBitmapPurgeThreshold = thresholdBytes;
   }

   /**
    * Asks to free exactly the shortfall below the threshold. For example, a threshold of 110 MB
    * with 90 MB available requests 20 MB.
    */
   public long purgeBitmaps()
   {
      long bytesPurged = 0L;

      if (sActivityManager != null && mBitmapPurgeThreshold > 0)
      {
         ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
         sActivityManager.getMemoryInfo(memInfo);
         if (memInfo.availMem < mBitmapPurgeThreshold)
            bytesPurged = purgeBitmaps(mBitmapPurgeThreshold - memInfo.availMem);
      }

      return bytesPurged;
   }

   public long purgeBitmaps(long bytesRequested)
   {
      long bytesPurged = 0L;

      if (bytesRequested > 0)
      {
         synchronized (mLastBitmapAccessed)
         {
            MetadataRecord item;
            ListIterator<Integer> iterator = mLastBitmapAccessed.listIterator(mLastBitmapAccessed.size());
            // Frees images least recently accessed first and stops once enough bytes are freed.
            // Rows inside the priority range are skipped and stay in the list, while every other
            // visited row leaves the list even if it had no record or freed nothing.
            while (iterator.hasPrevious() && bytesPurged < bytesRequested)
            {
               Integer i = iterator.previous();
               if (mPriorityFetchRange == null || !mPriorityFetchRange.isInRange(i.intValue()))
               {
                  iterator.remove();

                  item = mItems.get(i);
                  if (item != null)
                     bytesPurged += item.purgeBitmaps();
               }
            }
         }

         Log.v(TAG, "Purge bitmaps: " + bytesRequested + " bytes requested, " + bytesPurged + " bytes freed.");
      }
      else
      {
         Log.e(TAG, "Purge bitmaps error: no byte count provided.");
      }

      return bytesPurged;
   }

   /**
    * Integer.MAX_VALUE as the request means every non-priority entry is visited unless that many
    * bytes are freed first.
    */
   public long purgeNonPriorityBitmaps()
   {
      if (mPriorityFetchRange != null)
         return purgeBitmaps(Integer.MAX_VALUE);
      else
         return purgeAllBitmaps();
   }

   /**
    * Frees images of every cached record, including visible rows, and resets the bitmap access
    * order.
    */
   public long purgeAllBitmaps()
   {
      long bytesPurged = 0L;

      MetadataRecord item;
      synchronized (mItems)
      {
         Set<Integer> keys = mItems.keySet();
         for (Integer i : keys)
         {
            item = mItems.get(i);
            if (item != null)
               bytesPurged += item.purgeBitmaps();
         }
      }

      synchronized (mLastBitmapAccessed)
      {
         mLastBitmapAccessed.clear();
      }

      Log.v(TAG, "Purge all bitmaps: " + bytesPurged + " bytes freed.");
      return bytesPurged;
   }

   /**
    * Returns null when the row is cached or loading. Otherwise it grows forward up to maxRows rows
    * but not past the last row, then backward to use any remaining budget, stopping at cached or
    * loading rows. For example, with size 50, page size 10 and rows 0-44 cached, a request for 48
    * gives rows 45-49.
    */
   protected FetchRange findFetchRange(int index, int maxRows)
   {
      FetchRange fetchRange = null;

      if (!isItemCached(index) && !isItemFetching(index))
      {
         int startIndex = index;
         int endIndex = index;

         int i = endIndex + 1;
         while (!isItemCached(i) && !isItemFetching(i) && i - startIndex < maxRows && i < mSize)
         {
            endIndex = i++;
         }
         i = startIndex - 1;
         while (!isItemCached(i) && !isItemFetching(i) && endIndex - i < maxRows && i >= 0)
         {
            startIndex = i--;
         }

         fetchRange = new FetchRange(startIndex, endIndex - startIndex + 1);
      }

      return fetchRange;
   }

   /**
    * Finds the lowest row whose map value is null, which covers both unknown and loading rows.
    * When that row is already loading, findFetchRange returns null and no idle fetch is added on
    * this pass.
    */
   protected FetchRange findUnfetchedRange()
   {
      FetchRange fetchRange = null;

      for (int i = 0; i < getSize(); i++)
      {
         if (mItems.get(new Integer(i)) == null)
         {
            fetchRange = findFetchRange(i, getPageSize());
            break;
         }
      }

      return fetchRange;
   }

   /**
    * On the main thread, or when no main looper exists, the Runnable runs immediately. Otherwise
    * it is queued, and a drainer is posted only for the first queued Runnable while ready, or when
    * forced. While not ready, Runnables pile up until init or ready forces a drain, which runs
    * them all in the order they were queued.
    */
   protected void runOnUiThread(Runnable r, boolean forceRunOnThread)
   {
      if (Looper.getMainLooper() != null && Looper.getMainLooper() != Looper.myLooper())
      {
         Log.v(TAG, "Queueing Runnable " + r.hashCode() + " to run on UI thread.");

         boolean firstQueued;
         synchronized (mUiThreadRunnables)
         {
            mUiThreadRunnables.add(r);
            firstQueued = (mUiThreadRunnables.size() == 1);
         }

         if ((firstQueued && isReady()) || forceRunOnThread)
         {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  // The lock is held while each Runnable runs, so a worker thread calling
                  // runOnUiThread waits here until the drain finishes, and nothing it adds can be
                  // lost between drains.
                  synchronized (mUiThreadRunnables)
                  {
                     Runnable r;
                     Iterator<Runnable> i = mUiThreadRunnables.iterator();
                     while (i.hasNext())
                     {
                        r = i.next();
                        i.remove();

                        Log.v(TAG, "Executing Runnable " + r.hashCode() + " on UI thread.");
                        r.run();
                     }
                  }
               }
            });
         }
      }
      else
      {
         Log.i(TAG, "Executing Runnable " + r.hashCode() + " directly, not on UI thread.");
         r.run();
      }
   }

   protected void runOnUiThread(Runnable r)
   {
      runOnUiThread(r, false);
   }

   /**
    * Exposes the live map to subclasses, including null placeholders for rows that are loading.
    */
   protected HashMap<Integer, MetadataRecord> getItems()
   {
      return mItems;
   }

   public void setUniquePropertyKey(String key)
   {
      mUniquePropertyKey = key;
   }

   /**
    * Static and shared by every cache. Caches built earlier keep their threshold, but all caches
    * use the new manager the next time purgeBitmaps() runs.
    */
   public static void setActivityManager(ActivityManager activityManager)
   {
      sActivityManager = activityManager;
   }
}
