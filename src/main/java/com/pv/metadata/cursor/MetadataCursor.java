/*
 * Defines the cursor contract for metadata rows: reads by property tag, images sized to a
 * requested width and height, the backing record, list UI helpers, and an observer list. Observers
 * receive onReady when data is available and onError on failure.
 */
package com.pv.metadata.cursor;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pv.metadata.data.MetadataRecord;

public interface MetadataCursor extends Cursor {
	
	public String getString(String tag);
	
	public Bitmap getBitmap(int columnID, int width, int height);
	
	public Drawable getDrawable(int columnID, int width, int height);
	
	public MetadataRecord getItemData();
	
	public BasicMetadataCursor.ViewBinder getViewBinder();
	
	public BasicMetadataCursor.ScrollListener getScrollListener();
	
	public void clear();
	
	public String getName();

	public void registerObserver(Observer observer);
	
	public void unregisterObserver(Observer observer);

	public boolean isObserverRegistered(Observer observer);
	
	public void unregisterAll();
	
	public boolean isReady();

	public static interface Observer {
		public void onReady(MetadataCursor cursor);
		public void onError(MetadataCursor cursor, Throwable err);
	}
}
