/*
 * Shows the recently played items of one media type as a Gallery of icon thumbnails, and passes
 * taps, long presses and load errors to registered observers. init creates the metadata cursor and
 * SimpleCursorAdapter once, attaches the click listeners, and then fills the cursor with up to 100
 * recent items from the application. reload refills the same cursor. close detaches the adapter
 * and closes the cursor, so reload does nothing until init runs again. Observers are held through
 * weak references, so an observer nothing else refers to can be collected and is then skipped.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.pv.metadata.cursor.BasicMetadataCursor;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedList;

public class RecentsCarousel extends Gallery{

	/**
	 * Callbacks for carousel events; a long-click observer returns true to consume the press,
	 * which stops later observers from being asked.
	 */
	public static interface Observer{
		public void onRecentsError(RecentsCarousel rc, Throwable err);
		public void onRecentClicked(RecentsCarousel rc, MetadataRecord item);
		public boolean onRecentLongClicked(RecentsCarousel rc, MetadataRecord item);
	}	
	
	/**
	 * Sent to the application when fetching recents, so it decides which history the carousel
	 * shows; close resets it to "Unknown".
	 */
	private String mMediaType = "Unknown";
	private SimpleCursorAdapter mCarouselAdapter = null;
	private BasicMetadataCursor mCarouselCursor = null;
	/**
	 * Registering does not keep an observer alive; cleared references stay in the list and each
	 * notify loop skips them.
	 */
	protected LinkedList<WeakReference<Observer>> mObservers = 	new LinkedList<WeakReference<Observer>>();
	
	
	public RecentsCarousel(Context context) {
		super(context);	
	}
	
	public RecentsCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RecentsCarousel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Safe to call repeatedly: the cursor and adapter are built only when absent (first call or
	 * after close), and later calls just switch media type and refill. Any Throwable, including
	 * one from the application lookup, goes to onRecentsError instead of reaching the caller.
	 */
	public void init(Activity activity, String mediaType){
		mMediaType = mediaType;
		try{
			if(null == mCarouselCursor)
				mCarouselCursor	= new BasicMetadataCursor(NMC.BROWSE_COLUMN_NAMES);
			if(null == mCarouselAdapter){
				// Only the icon column is bound, to galleryImage in each galleryitem row;
				// CarouselViewBinder does the actual image loading.
				String[] columns = {"nmc:icon", };
				int[] resources = { R.id.galleryImage};
				mCarouselAdapter = new SimpleCursorAdapter
						(
								activity.getApplicationContext(), 
								R.layout.galleryitem, 
								mCarouselCursor, 
								columns, 
								resources
						);
				mCarouselAdapter.setViewBinder(new CarouselViewBinder());
				setAdapter(mCarouselAdapter);
				
				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long id) {
						// The Gallery position equals the cursor row because the adapter wraps
						// this cursor, and the cursor must be moved before getItemData reads the
						// current row.
						mCarouselCursor.moveToPosition(position);
						MetadataRecord metadata = mCarouselCursor.getItemData();
						if(metadata != null){
							notifyClick(metadata);
						}
					}				
				});
				
				this.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> av, View v,
							int position, long id) {
						mCarouselCursor.moveToPosition(position);
						MetadataRecord metadata = mCarouselCursor.getItemData();
						if(metadata != null){
							return notifyLongClick(metadata);
						}
						// With no record at that row the long press is reported as unhandled.
						return false;
					}
				});
			}			
			// 100 caps how many recent items are requested.
			Collection<MetadataRecord> items =  TwonkyRemoteApplication.getInstance().getRecentlyPlayed(mMediaType, 100);														
			mCarouselCursor.init(items);			
		} catch(Throwable e){
			notifyError(e);
		}
	}
	
	/**
	 * The adapter is detached before the cursor is closed, so the Gallery stops reading rows from
	 * it first.
	 */
	public void close(){
		this.setAdapter(null);
		mMediaType = "Unknown";
		if(mCarouselAdapter != null)
			mCarouselAdapter = null;
		if(mCarouselCursor != null){						
			mCarouselCursor.close();
			mCarouselCursor = null;
		}			
	}

	/**
	 * Does nothing before init or after close. The history fetch sits outside the try, so a
	 * failure there reaches the caller, and only Exception, not every Throwable, is reported to
	 * observers.
	 */
	public void reload(){
		if(mCarouselCursor != null){
			Collection<MetadataRecord> items =  TwonkyRemoteApplication.getInstance().getRecentlyPlayed(mMediaType, 100);	
			try{
				mCarouselCursor.init(items);
			}catch(Exception e){
				notifyError(e);
			}
		}
	}
	
	public String getMediaType() {
		return mMediaType;
	}
	
	/**
	 * Row count comes from the cursor, 0 when there is none.
	 */
	@Override
	public int getCount() {	
		return (mCarouselCursor != null) ? mCarouselCursor.getCount() : 0;
	}

	public void registerObserver(Observer observer){		
		// Registration is by identity, so the same observer is never added twice.
		if(!isObserverRegistered(observer))
			mObservers.add(new WeakReference<Observer>(observer));
	}
	public void unregisterAll(){
		mObservers.clear();
	}

	public void unregisterObserver(Observer observer){
		// Walks backwards so removing index i does not shift entries still to be checked.
		for(int i = mObservers.size()-1; i >= 0 ; i--){
			if(mObservers.get(i).get() == observer)
				mObservers.remove(i);
		}		
	}
	
	public boolean isObserverRegistered(Observer observer){
		for(int i=0; i < mObservers.size(); i++){
			if(mObservers.get(i).get() == observer)
				return true;
		}	
		return false;
	}


	private void notifyClick(MetadataRecord item) {
		for(int i=0; i < mObservers.size(); i++){		
			Observer observer = mObservers.get(i).get();
			if(null != observer) observer.onRecentClicked(this, item);
			
		}
	}
	
	/**
	 * Observers are asked in registration order and the first that returns true ends the loop.
	 */
	private boolean notifyLongClick(MetadataRecord item) {
		for(int i=0; i < mObservers.size(); i++){				
			Observer observer = mObservers.get(i).get();
			if(null != observer && observer.onRecentLongClicked(this, item))
				return true;				
		}
		return false;
	}	

	private void notifyError(Throwable err){
		for(int i=0; i < mObservers.size(); i++){				
			Observer observer = mObservers.get(i).get();
			if(null != observer){
				observer.onRecentsError(this, err);
			}
		}
	}

	
	/**
	 * For an ImageView over a MetadataCursor it loads the icon at the view's size, scales it to
	 * 48x45 and rounds its corners. Returning false hands the view back to SimpleCursorAdapter's
	 * default binding when there is no bitmap or the types do not match.
	 */
	private class CarouselViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {			
			if((view instanceof ImageView) && (cursor instanceof MetadataCursor)){
				MetadataCursor c = (MetadataCursor)cursor;
				Bitmap bmp = c.getBitmap(c.getColumnIndex("nmc:icon"), view.getWidth(), view.getHeight());
				if (bmp != null){
					bmp = Graphic.GetRoundedCornerBitmap(Bitmap.createScaledBitmap(bmp, 48, 45, false));
					((ImageView) view).setImageBitmap(bmp);
					return true;
				}
			}						
			return false;
		}
	}

	
	
}
