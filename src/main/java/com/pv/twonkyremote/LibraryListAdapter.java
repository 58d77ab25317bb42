package com.pv.twonkyremote;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.data.MetadataRecord;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LibraryListAdapter extends SimpleCursorAdapter {
	
	/**
	 * Type 0 is reserved for ordinary rows; custom items get types 1 and up.
	 */
	private static int NORMAL_VIEW = 0;
	private HashMap<Integer, WeakReference<CustomViewManager>> mCustomViews;
	private HashMap<String, CustomListItem> mCustomListItems;
	private int mTo[];
	private String mFrom[];
	
	
	public LibraryListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		
		mCustomViews = new HashMap<Integer, WeakReference<CustomViewManager>>();
		mCustomListItems = new HashMap<String, CustomListItem>();
		
		mTo = to;
		mFrom = from;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Moves the shared cursor to this row. setupCustomViews() reads the cursor's current
		// record, so the move must come first.
		Cursor c = getCursor();
    	c.moveToPosition(position);
    	
    	String bookmark = c.getString(c.getColumnIndex("nmc:bookmark"));
    	View v;
    	
    	if (getItemViewType(position) != NORMAL_VIEW) { 
    		CustomListItem cv = mCustomListItems.get(bookmark);
    		
    		// The recycler only passes back views of the same type, so a non-null convertView
    		// already has this item's custom layout.
    		if (convertView == null) { 
    			v = View.inflate(TwonkyRemoteApplication.getInstance(), cv.getViewId(), null);
    		} else {
    			v = convertView;
    		}
    		
    		// The custom layout is bound here rather than by super.getView(), which would inflate
    		// the adapter's own layout.
    		setupCustomListItem(v);
    		v.setEnabled(cv.isEnabled());
    	} else { 
    		v = super.getView(position, convertView, parent);
    	}

    	setupCustomViews(v);
    	return v;
	}

	/**
	 * Follows SimpleCursorAdapter binding: the ViewBinder gets the first chance, otherwise text or
	 * image is set. A null value binds as an empty string, and any other view type throws.
	 */
	private void setupCustomListItem(View v) { 
		Cursor cursor = getCursor();
		if (cursor != null) {
			int count = mTo.length;
			int column;

			for (int i = 0; i < count; i++) {
				View view = v.findViewById(mTo[i]);
				if (view != null) {
					// Columns absent from the cursor are skipped.
					column = cursor.getColumnIndex(mFrom[i]);

					if (column >= 0) {
						boolean boundBySimpleAdapter = false;

						if (getViewBinder() != null) {
							boundBySimpleAdapter = getViewBinder().setViewValue(
									view, cursor, column);
						}

						if (!boundBySimpleAdapter) {
							String text = cursor.getString(column);
							if (text == null) {
								text = "";
							}

							if (view instanceof TextView) {
								setViewText((TextView) view, text);
							} else if (view instanceof ImageView) {
								setViewImage((ImageView) view, text);
							} else {
								throw new IllegalStateException(view
										.getClass().getName()
										+ " is not a "
										+ " view that can be bound by LibraryListAdapter");
							}
						}
					}
				}
			}
		}
		
	}
	
	@Override
	public int getItemViewType(int position) {
		Cursor c = getCursor();
    	c.moveToPosition(position);
    	String bookmark = c.getString(c.getColumnIndex("nmc:bookmark"));
    	
		// Rows with a null or unregistered bookmark use the normal view.
		return bookmark != null && mCustomListItems.containsKey(bookmark) ? mCustomListItems.get(bookmark).getViewType() : NORMAL_VIEW;
	}
	
	@Override
	public int getViewTypeCount() {
		return mCustomListItems.size() + 1;
	}
	
	/**
	 * Registers a custom view to be managed by the adapter. If the view corresponding to
	 * the given id is bound to an existng metadata property, it will be populated by the simple adapter as usual.
	 * The CustomViewManager interface provides a {@link CustomViewManager#onManageView(MetadataRecord, View)} method
	 * that can be used to perform additional customization of bound and/or unbound views.
	 * @param viewID - The id of a view in the list fragment layout.
	 * @param manager - An implementation that will be called to manage the view.
	 */
	public void registerCustomViewManager(int viewID, CustomViewManager manager) { 
		// Held only weakly; the caller must keep the manager alive, or it silently stops being
		// called.
		mCustomViews.put(new Integer(viewID), new WeakReference<CustomViewManager>(manager));
	}
	
	public void removeViewManager(int viewID) { 
		Integer id = new Integer(viewID);
		if (mCustomViews.containsKey(id))
			mCustomViews.remove(id);
	}
	
	/**
	 * Registers an item that will be displayed with a distinct view.
	 * @param bookmark - The TwonkyServer bookmark for the item to be replaced with a custom view.
	 * @param viewId - The layout resource id of the custom view.
	 * @param isEnabled - If true, the view will be enabled.
	 */
	public void registerCustomListItem(String bookmark, int viewId, boolean isEnabled) { 
		// A new bookmark's type is taken from the map size before insertion (a re-registered one
		// keeps its type): the first item gets 1, the second
		// 2. With two items getViewTypeCount() is 3, covering types 0..2. ListView reads the type
		// count when the adapter is set, so register items before that.
		CustomListItem existing = mCustomListItems.get(bookmark);
		int viewType = existing != null ? existing.getViewType() : mCustomListItems.size() + 1;
		mCustomListItems.put(bookmark, new CustomListItem(viewId, isEnabled, viewType));
	}
	
	/**
	 * Enabled or disable a custom list item.
	 * @param bookmark - The TwonkyServer bookmark for the item to be replaced with a custom view.
	 * @param isEnabled
	 */
	public void setCustomListItemEnabled(String bookmark, boolean isEnabled) { 
		if (mCustomListItems.containsKey(bookmark)) { 
			mCustomListItems.get(bookmark).setEnabled(isEnabled);
			onContentChanged();
		} 
	}
	
	/**
	 * Returns false if the item in question is a custom list item that is disabled.
	 * @param position
	 */
	@Override 
	public boolean isEnabled(int position) { 
		Cursor c = getCursor();
    	c.moveToPosition(position);
    	String bookmark = c.getString(c.getColumnIndex("nmc:bookmark"));
    	// Custom items use their own enabled flag; other rows defer to the superclass.
    	return bookmark != null && mCustomListItems.containsKey(bookmark) ? mCustomListItems.get(bookmark).isEnabled() : super.isEnabled(position);
	}
	
	/**
	 * If custom items have been registered and any of them are disabled, returns false.
	 */
	@Override
	public boolean areAllItemsEnabled() { 
		// Returns false if any registered custom item is disabled; true when none are registered.
		if (mCustomListItems.size() > 0) { 
			Set<String> keys = mCustomListItems.keySet();
			Iterator<String> i = keys.iterator();
			while(i.hasNext()) { 
				if (mCustomListItems.get(i.next()).isEnabled() == false)
					return false;
			}
			return true;
		}
		return true;
	}
	
	private void setupCustomViews(View itemView) { 
		if (itemView != null) { 
			Set<Integer> keys = mCustomViews.keySet();
			Iterator<Integer> it = keys.iterator();
			
			while (it.hasNext()) { 
				// The manager runs only while still referenced and only for a MetadataCursor,
				// using the record at the cursor's current position.
				int viewID = it.next();
				View v = itemView.findViewById(viewID);
				if (v != null) { 
					CustomViewManager mgr = mCustomViews.get(viewID).get();
					if (mgr != null) { 
						if (this.getCursor() instanceof MetadataCursor) {  
							MetadataRecord meta = ((MetadataCursor)this.getCursor()).getItemData();  
							mgr.onManageView(meta, v);
						}
					}
				}
			}
		}
	}
	
	
	private class CustomListItem { 
		private int mViewID;
		private boolean mEnabled;
		private int mViewType;
		
		public CustomListItem(int viewId, boolean enabled, int viewType) { 
			mViewID = viewId;
			mEnabled = enabled;
			mViewType = viewType;
		}
		
		void setEnabled(boolean enabled) { 
			mEnabled = enabled;
		}
		
		public boolean isEnabled() { 
			return mEnabled;
		}
		
		public int getViewId() { 
			return mViewID;
		}
		
		public int getViewType() { 
			return mViewType;
		}
	}
	
	public interface CustomViewManager { 
		void onManageView(MetadataRecord meta, View view);
	}
}
