/*
 * Exposes a MetadataCache as an Android cursor so list adapters can show metadata records as rows.
 * When column names are given, "_id" comes first and the caller's columns follow, and string,
 * bitmap and drawable reads look up the property named by the column for the record at the current
 * position. The cache is created by init, and each cache event becomes a content change through
 * onChange; readiness and errors also reach the registered MetadataCursor observers. ViewBinder
 * fills text and image views from these reads, and ScrollListener steers fetch priority and bitmap
 * loading as the list scrolls.
 */
package com.pv.metadata.cursor;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.SortOrder;
import com.pv.metadata.data.MetadataRecord;
import com.pv.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class BasicMetadataCursor extends AbstractCursor implements MetadataCursor {
	
	public static final String TAG = "MetadataCursor";
	
	/**
	 * Binds a row's column into a view; returning true in every case means the adapter does no
	 * binding of its own.
	 */
	public static class ViewBinder implements SimpleCursorAdapter.ViewBinder {
		
		/**
		 * A positive standard size overrides the view's measured size when requesting images; 0
		 * means use the view's current width or height.
		 */
		private int mStdBitmapWidth = 0;
		private int mStdBitmapHeight = 0;
		
		public ViewBinder() {}
		
		public ViewBinder(int stdBitmapWidth, int stdBitmapHeight) {
			mStdBitmapWidth = stdBitmapWidth;
			mStdBitmapHeight = stdBitmapHeight; 
		}
		
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (view instanceof TextView) {
				String text = cursor.getString(columnIndex);
				// A null value hides the view unless the view has a hint to show instead.
				if (text==null && ((TextView)view).getHint()==null) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
				((TextView)view).setText(text);
			} else if (view instanceof ImageView) {
				if (cursor instanceof MetadataCursor) {
					int width;
					if (mStdBitmapWidth > 0) width = mStdBitmapWidth;
					else width = view.getWidth();
					int height;
					if (mStdBitmapHeight > 0) height = mStdBitmapHeight;
					else height = view.getHeight();
					// When the cache has a bitmap it is shown as the image and the background is
					// cleared; otherwise the cache's drawable becomes the background and the image
					// is cleared.
					Bitmap bitmap = ((MetadataCursor)cursor).getBitmap(columnIndex, width, height);
					if (bitmap==null) {
						Drawable drawable = ((MetadataCursor)cursor).getDrawable(columnIndex, width, height);
						view.setBackgroundDrawable(drawable);
						((ImageView)view).setImageBitmap(null);
					} else {
						view.setBackgroundDrawable(null);
						((ImageView)view).setImageBitmap(bitmap);
					}
				}
			}
			return true;
		}

	}
	
	/**
	 * Flinging pauses bitmap loading, and idle or touch scrolling resumes it.
	 */
	public class ScrollListener implements AbsListView.OnScrollListener {

		private int mFirstVisibleItem = -1;
		private int mVisibleItemCount = -1;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
					setBitmapLoadEnabled(true);
					break; 
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
					setBitmapLoadEnabled(false);
					break; 
				}
			}
		}

		Handler mTimer = new Handler();
		Runnable mBitmapLoadEnabler = new Runnable() {
			@Override public void run() {
				setBitmapLoadEnabled(true);
			}
		};
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fetch priority only changes when the visible window moves, so repeated callbacks for
			// the same rows do not reach the cache.
			if (firstVisibleItem!=mFirstVisibleItem || visibleItemCount!=mVisibleItemCount) { 
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
				setFetchPriority(firstVisibleItem, visibleItemCount);
			}
			// Each scroll callback pushes the re-enable back by 500 ms, so bitmap loading resumes
			// half a second after the last scroll event even if no idle state is reported.
			mTimer.removeCallbacks(mBitmapLoadEnabler);
			mTimer.postDelayed(mBitmapLoadEnabler, 500);
		}
	}
	
	private String[] mColumnNames = null;
	
	private ArrayList<MetadataCursor.Observer> mObservers = new ArrayList<MetadataCursor.Observer>();
	
	private MetadataCache mCache = null;
	
	/**
	 * Kept so that a cache created later by initCache gets the same order.
	 */
	private SortOrder mSortOrder = null;
	
	public BasicMetadataCursor(String[] columnNames) throws Exception {
		setColumnNames(columnNames);
	}

	/**
	 * Until one of the init methods runs there is no cache, so getCount returns 0.
	 */
	public void init() throws Exception {
		initCache();
	}
	
	public void init(Collection<MetadataRecord> items) throws Exception {
		initCache();
		getCache().init(items);
	}
	
	/**
	 * Moves this cursor to each row in turn to collect the records, leaving it positioned on the
	 * last row.
	 */
	public Collection<MetadataRecord> getAllItemData() {
		LinkedList<MetadataRecord> items = new LinkedList<MetadataRecord>();
		for (int i=0; i<getCount(); i++) {
			moveToPosition(i);
			items.add(getItemData());
		}
		return items;
	}
	
	public void addItem(MetadataRecord item) {
		if (getCache()!=null) {
			getCache().addItem(item);
		}
	}
	
	public void setSortOrder(SortOrder sortOrder) {
		mSortOrder = sortOrder;
		if (getCache()!=null) {
			getCache().setSortOrder(sortOrder);
		}
	}
	
	public void close() {
		mObservers.clear();
		if(mCache!=null) {
			try {
				// Runs only when a cache exists: the cursor is closed before the cache, the
				// reference is dropped, and any failure is printed rather than thrown.
				super.close();
				mCache.close();
				mCache = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Subclasses can override this to supply a different cache; the column names passed include
	 * the leading "_id" when names were given.
	 */
	protected MetadataCache getNewCache() throws Exception {
		return new MetadataCache(getColumnNames());
	}
	
	protected void initCache() throws Exception {
		mCache = getNewCache();
		if (mSortOrder!=null) mCache.setSortOrder(mSortOrder);
		// Every cache event except onError ends in onChange(false) so content observers requery;
		// onReady and onError also reach the MetadataCursor observers, with readiness reported
		// before the content change.
		mCache.registerObserver(new MetadataCache.Observer() {
			@Override public void onReady(MetadataCache cache) {
				notifyReady();
				BasicMetadataCursor.this.onChange(false);
			}
			@Override public void onSizeChanged(MetadataCache cache, int oldSize, int newSize) {
				BasicMetadataCursor.this.onChange(false);
			}
			@Override public void onItemsAdded(MetadataCache cache, int startIndex, int itemCount) {
				BasicMetadataCursor.this.onChange(false);
			}
			@Override public void onItemsUpdated(MetadataCache cache, int startIndex, int itemCount) {
				BasicMetadataCursor.this.onChange(false);
			}
			@Override public void onBitmapLoaded(MetadataCache cache, int itemIndex) { 
				BasicMetadataCursor.this.onChange(false);
			}
			@Override public void onItemsDeleted(MetadataCache cache, int startIndex, int itemCount) {
				BasicMetadataCursor.this.onChange(false);
			}
			@Override public void onItemsPurged(MetadataCache cache, int startIndex, int itemCount) {
				BasicMetadataCursor.this.onChange(false);
			}
			@Override public void onCleared(MetadataCache cache) {
				BasicMetadataCursor.this.onChange(false);
			}
			@Override public void onError(MetadataCache cache, Throwable err) {
				notifyError(err);
			}
		});
	}

	public int getPageSize() {
		return (mCache!=null) ? mCache.getPageSize() : 0;
	}
	
	public void setPageSize(int pageSize) {
		if (mCache!=null) mCache.setPageSize(pageSize);
	}
	
	public void setFetchPriority(int startIndex, int itemCount) {
		if (mCache!=null) mCache.setFetchPriority(startIndex, itemCount);
	}
	
	public ViewBinder getViewBinder() {
		return new ViewBinder();
	}
	
	public ScrollListener getScrollListener() {
		return new ScrollListener();
	}
	
	/**
	 * Prepends "_id" and marks it as the row-ID column, e.g. {"title","artist"} becomes
	 * {"_id","title","artist"} and column 1 reads property "title". A null array gives no columns,
	 * not even "_id".
	 */
	private void setColumnNames(String[] columnNames) {
		if (columnNames != null) {
			mColumnNames = new String[columnNames.length + 1];
			mColumnNames[0] = "_id";
			System.arraycopy(columnNames, 0, mColumnNames, 1, columnNames.length);
			mRowIdColumnIndex = 0;
		} else {
			mColumnNames = new String[] {};
		}
	}

	public int indexOf(String metadataTag, String value, int position) {
		return (mCache!=null) ? mCache.indexOf(metadataTag, value, position) : -1;
	}
	
	public int indexOf(String metadataTag, String value) {
		return (mCache!=null) ? mCache.indexOf(metadataTag, value) : -1;
	}

	@Override
	public String[] getColumnNames() {
		return mColumnNames;
	}

	@Override
	public int getCount() {
		return (mCache!=null) ? mCache.getSize() : 0;
	}

	@Override
	public long getLong(int column) {
		// Only the "_id" column yields a value, the cache's ID for the current row; any other
		// column gives 0.
		return (column == getColumnIndex("_id")) ? mCache.getItemID(getPosition()) : 0;
	}
	
	@Override
	public String getString(int column) {
		// Maps the column index to its name and reads that property from the record at the current
		// position.
		String key = getColumnName(column);
		return mCache.getItemProperty(getPosition(), key);
	}
	
	@Override
	public String getString(String column) {
		return mCache.getItemProperty(getPosition(), column);
	}

	@Override
	public double getDouble(int column) {
		return 0.0;
	}
	
	@Override
	public float getFloat(int column) {
		return 0F;
	}
	
	@Override
	public int getInt(int column) {
		return 0;
	}
	
	@Override
	public short getShort(int column) {
		return 0;
	}
	
	@Override
	public boolean isNull(int column) {
		return false;
	}

	@Override
	public Bitmap getBitmap(int column, int width, int height) {
		String key = getColumnName(column);
		return mCache.getItemBitmap(getPosition(), key, width, height);
	}
	
	@Override
	public Drawable getDrawable(int column, int width, int height) {
		String key = getColumnName(column);
		return mCache.getItemDrawable(getPosition(), key, width, height);
	}

	@Override
	public MetadataRecord getItemData() {
		return mCache.getItem(getPosition());
	}
	
	public void notifyReady() {
		Log.v(TAG, "Notifying cursor " + hashCode() + " ready."); //TODO: Show actual # of observers.
		for (int i=0; i<mObservers.size(); i++) {
			Observer observer = mObservers.get(i);
			if (observer!=null) observer.onReady(this);
		}
	}
	
	public void notifyError(Throwable err) {
		Log.w(TAG, "Notifying cursor " + hashCode() + " error."); //TODO: Show actual # of observers.
		for (int i=0; i<mObservers.size(); i++) {
			Observer observer = mObservers.get(i);
			if (observer!=null) observer.onError(this, err);
		}
	}
	
	/**
	 * Observers are compared by identity and added once, so registering twice does not double the
	 * callbacks.
	 */
	@Override
	public void registerObserver(MetadataCursor.Observer observer) {
		if (!isObserverRegistered(observer)) {
			mObservers.add(observer);
		}
	}

	@Override
	public void unregisterAll() {
		mObservers.clear();
	}

	@Override
	public void unregisterObserver(MetadataCursor.Observer observer) {
		// Walks backwards so that removing an entry does not shift the ones still to be checked.
		for (int i=mObservers.size()-1; i>=0; i--) {
			if (mObservers.get(i)==observer) mObservers.remove(i);
		}
	}
	
	public boolean isObserverRegistered(MetadataCursor.Observer observer) {
		for (int i=0; i<mObservers.size(); i++) {
			if (mObservers.get(i)==observer) return true;
		}
		return false;
	}
	
	@Override
	public String getName() {
		return (mCache!=null) ? mCache.getName() : null;
	}
	
	public void setBitmapLoadEnabled(boolean enabled) {
		if (mCache!=null) mCache.setBitmapLoadEnabled(enabled);
	}
	
	public MetadataCache getCache() {
		return mCache;
	}
	
	public void clear() {
		if (mCache!=null) mCache.clear();
	}
	
	public boolean isReady() {
		return (mCache!=null) ? mCache.isReady() : false;
	}
	
	@Override
	protected void onChange(boolean selfChange) {
		Log.v(TAG, "onChange(" + selfChange + ") called for cursor " + hashCode() + ".");
		super.onChange(selfChange);
	}

}
