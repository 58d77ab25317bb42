/*
 * Lets the user reorder the current renderer queue by drag-and-drop or shuffle, and delete
 * entries, all on a copied list, then applies the copy to the real queue when Done is pressed.
 * onResume clones the queue list into mEditList and setupList shows its metadata through a cursor.
 * Each edit changes mEditList, sets mIsDirty and calls refreshList, which rebuilds the cursor.
 * Done without edits cancels. Otherwise editQueueList removes the deleted items on the renderer
 * and rebuilds the order on a background thread, then finishes with RESULT_OK, or RESULT_CANCELED
 * on an exception. Once saving starts, mSaving blocks further swaps and deletions.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pv.metadata.cursor.BasicMetadataCursor;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;
import com.pv.twonkyremote.RendererQueueHelper.RendererQueueItem;
import com.pv.utils.Log;

import java.util.ArrayList;
import java.util.Random;

/**
 * Lets the user edit the renderer-based playback queue
 */

public class RendererQueueEdit extends TwonkyRemoteListActivity implements ListDragDrop.DragListener,
																			ListDragDrop.DropListener,
																			ListDragDrop.RemoveListener  {

	private final String TAG = "RendererQueueEdit";

	private RendererQueue	mRendererQueue = null;
	private String 			mPlaylistName = null;
	private ListDragDrop	mItemList;
	

	private SimpleCursorAdapter mAdapter = null;
	private BasicMetadataCursor mCursor;
	
	/**
	 * Set by swap and deleteItem; decides whether Done saves or just cancels.
	 */
	private boolean			mIsDirty = false;
	private boolean			mSaving = false;	// set once the save thread has been started

	TextView		mBtnDone;
	ImageButton		mBtnShuffle;

	/**
	 * Elements are shared with the renderer queue list, since ArrayList.clone is shallow; the save
	 * step finds deleted items with contains on the original list.
	 */
	ArrayList<RendererQueueItem>	mEditList;		// can edit this list and use to replace actual queue later

	private View.OnClickListener onClickListener = new View.OnClickListener () {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// An exception here is swallowed, so Done then has no visible effect.
			case R.id.btnDoneEdit:	// save edited playlist or exit
					try {
					// only changes if made something. so save it if dirty
						if ( mIsDirty) {
							editQueueList();
						}
						else {
							setResult(Activity.RESULT_CANCELED);
							finish();	// if no save, return with canceled
						}
					}
					catch (Exception e) {
						;
					}
					break;

			case R.id.btnShuffleEdit:	// shuffle the ArrayList mEditList
					ShuffleQueue();
					refreshList();
					break ;

			default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renderer_queue_edit);
		
		// Drag & drop
		mItemList = (ListDragDrop) getListView();
		mItemList.setOnCreateContextMenuListener(this);
		mItemList.setDragListener(this);
		mItemList.setDropListener(this);
		mItemList.setRemoveListener(this);

		TextView tR = (TextView) findViewById(R.id.renderertitle);
    	if( null != tR )
   			tR.setText(HomeScreen.GetRendererName());
		
		TextView tQ = (TextView) findViewById(R.id.queuetitle);
    	if( null != tQ )
   			tQ.setText(HomeScreen.GetQueueNameID());

		mBtnDone = (TextView) findViewById(R.id.btnDoneEdit);
		mBtnDone.setOnClickListener(onClickListener);
		mBtnShuffle = (ImageButton) findViewById(R.id.btnShuffleEdit);
		mBtnShuffle.setOnClickListener(onClickListener);
	}

	@Override
	protected void onResume() {
		
		super.onResume();

		TwonkyRemoteApplication app = TwonkyRemoteApplication.getInstance();
		mRendererQueue = app.getCurrentRendererQueue();
		Log.d(TAG, "getCurrentRendererQueue:\n  " + mRendererQueue);
		// The copy lets edits leave the renderer queue untouched until save; each resume takes a
		// fresh copy, replacing the earlier edit list.
		mEditList = (ArrayList<RendererQueueItem>)mRendererQueue.GetQueueList().clone();

		setupList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(null != mCursor){
			mCursor.close();
			mCursor = null;
		}		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = true;

		// Back always returns RESULT_CANCELED, dropping edits even when the list is dirty.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	private void setupList() {
		
		try {
			Log.d(TAG, "setupList");

			// A cursor from an earlier resume is closed before a new one is built.
			if(null != mCursor){
				mCursor.close();
				mCursor = null;				
			}
			if(null == mCursor){
				mCursor = new BasicMetadataCursor(NMC.BROWSE_COLUMN_NAMES);
			}
			
			// Maps to the two text lines and the delete button; EditViewBinder overrides how the
			// button is bound.
			String[] from = {
					"Title" ,
					"ExtraInfo", 
					"nmc:isDirectory"    
			};

			mAdapter = new SimpleCursorAdapter(getApplicationContext(),
					R.layout.edit_queue_list_item, mCursor, from, new int[] {
							R.id.dual_line_text1, 
							R.id.dual_line_text2,
							R.id.deleteItemButton });

			mCursor.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					if(mCursor.getCount() <= 0){
						//TODO		Close this	
					}
				}
				@Override
				public void onInvalidated() {
					if(mCursor.getCount() <= 0){
						//TODO		Close this	
					}
				}
			});

			mCursor.registerObserver(new MetadataCursor.Observer() {
				
				@Override
				public void onError(MetadataCursor cursor, Throwable err) {
					Log.e(TAG, err.toString());
				}
				
				@Override
				public void onReady(MetadataCursor cursor) {
				}
			});

			ArrayList<RendererQueueItem> queue = mEditList;
			ArrayList<MetadataRecord> items = new ArrayList<MetadataRecord>();
			// The lock on the edit list is held while its metadata is copied into the cursor
			// input.
			synchronized (queue) {
				for (RendererQueueItem item: queue) {
					items.add(item.getMetadata());
				}
			}
			mCursor.init(items);	
			mAdapter.setViewBinder(new EditViewBinder());
			getListView().setOnScrollListener(mCursor.getScrollListener());
			setListAdapter(mAdapter);

			getListView().setSelector(R.drawable.list_item_selector);		

			} 
		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
	}	

	/**
	 * mSaving makes repeated Done presses start only one save thread.
	 */
	private void editQueueList() {
		if (mSaving)
			return;
		mSaving = true;
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// Edits only remove or reorder entries and never add any, so a size difference
					// means deletions.
					int szQ = mRendererQueue.GetQueueList().size() ;
					int szE = mEditList.size() ;

					// Empty edit list: stop playback, then clear both the renderer queue and the
					// local list.
					if ( szE == 0 ) {	// everything was deleted from the edit list
						mRendererQueue.Stop() ;
						mRendererQueue.ClearQueue() ;
						mRendererQueue.ClearQueueList() ;
					}
					else {
						// Runs from the end so RemoveFromQueueSync(i) does not shift entries still
						// to be checked; for queue [A,B,C] and edit [A,C], i=2 keeps C, i=1
						// removes B, i=0 keeps A.
						if ( szQ != szE ) {
							// only walk the queue when items were deleted
							for (int i=szQ-1 ; i>=0 ; i--) {
									// if item is not on newqueue, it was deleted, so delete it from current origin queue
								if ( !mEditList.contains(mRendererQueue.GetQueueList().get(i)) )
									mRendererQueue.RemoveFromQueueSync(i) ;
							}
						}
						mRendererQueue.ClearQueueList() ;
						// rebuild the queue from the edit list: move each item to the top,
						// going in reverse order so the edited order is kept
						int c = mEditList.size()-1 ;
						// Each item, selected by its bookmark, is moved to position 0, going last
						// to first; for edit [C,A], i=1 puts A on top, then i=0 puts C above it,
						// giving C,A, and the local list gets the same inserts at 0.
						for (int i=c ; i>=0 ; i--) {
							mRendererQueue.GoBookmark(mEditList.get(i).getBookMark());
							mRendererQueue.Move(0);
							mRendererQueue.GetQueueList().add(0, mEditList.get(i));
						}
					}
					setResult(Activity.RESULT_OK);
					finish();
					}
				catch (Exception e) {
					Log.e(TAG, "Error refreshing miniplayer" );


					setResult(Activity.RESULT_CANCELED);
					finish();
				}
		
			}	// end run()
		} ;		// end of thread
		t.start();
	}	// end editQueueList()

	// Fisher-Yates shuffle
	
	@SuppressWarnings("unchecked")
    private <E> void swap(final ArrayList<E> list, final int i, final int j) 
    { 
    	// Swapping is refused once saving began. Every swap counts as an edit, even when i equals
    	// j, so any shuffle of two or more items marks the list dirty.
    	if (mSaving)
    		return;
    	mIsDirty = true;	// any swap does that
        final E tmp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, tmp);
    }

	private void shuffle(final ArrayList<?> list, final Random rnd) 
    { 
        // Fisher-Yates: for size 3, i=3 swaps index 2 with a random index 0..2, then i=2 swaps
        // index 1 with 0..1. Lists of 0 or 1 items are untouched and stay clean.
        for (int i = list.size(); i > 1; --i) 
        { 
            swap(list, i-1, rnd.nextInt(i)); 
        } 
    }

	private  void ShuffleQueue() {
		shuffle(mEditList, new Random()) ;	// shuffles the ArrayList mEditList
	}

	@Override
	public void drag(int from, int to) {
		Log.d(TAG, "Edit Queue Drag from " + from + " to " + to) ; 
	}

	@Override
	public void drop(int from, int to) {
		// Drop exchanges the two positions rather than shifting the ones between them: dropping
		// index 0 at 2 in [A,B,C] gives [C,B,A].
		Log.d(TAG, "Edit Queue Drop from " + from + " to " + to) ;
		try {
			swap(mEditList, from, to) ;
	
			refreshList() ;
		}
		catch(Exception e) {

		}
	}

	@Override
	public void remove(int which) {
		Log.d(TAG, "Edit Queue Remove item " + which ) ;
		deleteItem(which) ;
	}

	/**
	 * Ignored once saving started; a bad index throws inside the try, leaving the list unchanged
	 * and not dirty.
	 */
	private void deleteItem(int index) {
		try {
			if (mSaving)
				return;
			mEditList.remove(index) ;
			mIsDirty = true ;
			refreshList() ;
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * Rebuilds the cursor from mEditList, then notifyDataSetChanged and invalidateViews redraw the
	 * rows in the new order.
	 */
	private void refreshList() {
		try {
			// refill mCursor with the metadata records of the modified queue list
			mCursor.clear() ;
			ArrayList<RendererQueueItem> queue = mEditList;
			ArrayList<MetadataRecord> items = new ArrayList<MetadataRecord>();
			synchronized (queue) {
				for (RendererQueueItem item: queue) {
					items.add(item.getMetadata());
				}
			}
			mCursor.init(items) ;
			mAdapter.notifyDataSetChanged() ;
			getListView().invalidateViews();

		}
		catch (Exception e) {
		}
	}

	/**
	 * The delete button gets this binder as its click listener instead of a column value. Other
	 * text and image views use the base binding, and any other view is reported as handled so the
	 * adapter does not bind it.
	 */
	public class EditViewBinder extends BasicMetadataCursor.ViewBinder implements View.OnClickListener {
		
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean b = false;
			switch(view.getId()) {
			case R.id.deleteItemButton:
					view.setOnClickListener(this);
					b = true;
					break;
			default:
			   		b = ((view instanceof TextView) || (view instanceof ImageView)) 
			   				? super.setViewValue(view, cursor, columnIndex) : true;
			   		break;
			}
			return b;
		}
		

		@Override
		public void onClick(View v) {
			try {
			switch (v.getId()) {
			case R.id.deleteItemButton:
					// The row position is found from the tapped button itself; failures are
					// swallowed and nothing is deleted.
					int idx = getListView().getPositionForView(v) ;
					deleteItem(idx) ;
					break ;
			default:
					break ;
			}
			} catch (Throwable t) {
				
			}
		}
	}
}
