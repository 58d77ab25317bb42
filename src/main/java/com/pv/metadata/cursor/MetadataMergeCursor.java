/*
 * Presents several metadata cursors as one list, with each child's rows following those of the
 * child before it. Metadata reads locate the child holding the current position through
 * findCursor, which also moves that child to the matching row. One child, chosen by index,
 * supplies the name, scroll listener and view binder. Readiness is passed on only when every child
 * is ready, while a child's error is passed on at once.
 */
package com.pv.metadata.cursor;

import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pv.metadata.data.MetadataRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class MetadataMergeCursor extends MergeCursor implements MetadataCursor {
	
	private ArrayList<MetadataCursor> mCursors = new ArrayList<MetadataCursor>();
	protected LinkedList<MetadataCursor.Observer> mObservers = new LinkedList<MetadataCursor.Observer>();
	private int mMainCursorIndex = 0;
	
	public MetadataMergeCursor(MetadataCursor[] cursors, int mainCursorIndex) {
		super(cursors);
		mMainCursorIndex = mainCursorIndex;
		for (int i=0; i<cursors.length; i++) {
			mCursors.add(cursors[i]);
			// Each child gets its own listener, and a child's ready call is forwarded only if
			// isReady finds all children ready at that moment.
			cursors[i].registerObserver(new Observer() {
				@Override
				public void onError(MetadataCursor cursor, Throwable err) {
					notifyError(err);
				}
				@Override public void onReady(MetadataCursor cursor) { 
					if (isReady())
						notifyReady(); 
				}
			});
		}
	}
	
	@Override
	public String getString(String tag) {
		MetadataCursor cursor = findCursor(getPosition());
		return (cursor!=null) ? cursor.getString(tag) : null;
	}

	@Override
	public Bitmap getBitmap(int columnID, int width, int height) {
		MetadataCursor cursor = findCursor(getPosition());
		return (cursor!=null) ? cursor.getBitmap(columnID, width, height) : null;
	}
	
	@Override
	public Drawable getDrawable(int columnID, int width, int height) {
		MetadataCursor cursor = findCursor(getPosition());
		return (cursor!=null) ? cursor.getDrawable(columnID, width, height) : null;
	}
	
	@Override
	public MetadataRecord getItemData() {
		MetadataCursor cursor = findCursor(getPosition());
		return (cursor!=null) ? cursor.getItemData() : null;
	}
	
	@Override
	public void clear() {
		Iterator<MetadataCursor> i = mCursors.iterator();
		MetadataCursor cursor;
		for (; i.hasNext(); ) {
			cursor = i.next();
			cursor.clear();
		}
	}
	
	@Override
	public String getName() {
		// An index past the last child yields null here and in the two methods below.
		return (mCursors.size()>mMainCursorIndex) ?
			mCursors.get(mMainCursorIndex).getName() : null;
	}
	
	@Override
	public BasicMetadataCursor.ScrollListener getScrollListener() {
		return (mCursors.size()>mMainCursorIndex) ?
			mCursors.get(mMainCursorIndex).getScrollListener() : null;
	}
	
	@Override
	public BasicMetadataCursor.ViewBinder getViewBinder() {
		return (mCursors.size()>mMainCursorIndex) ?
			mCursors.get(mMainCursorIndex).getViewBinder() : null;
	}
	
	protected void notifyError(Throwable err) {
		for (int i=0; i<mObservers.size(); i++) {
			Observer observer = mObservers.get(i);
			if (observer!=null) observer.onError(this, err);
		}
	}
	
	protected void notifyReady() {
		for (int i=0; i<mObservers.size(); i++) {
			Observer observer = mObservers.get(i);
			if (observer!=null) observer.onReady(this);
		}
	}

	@Override
	public void registerObserver(Observer observer) {
		if (!isObserverRegistered(observer))
			mObservers.add(observer);
	}

	@Override
	public void unregisterAll() {
		mObservers.clear();
	}
	
	@Override 
	public void unregisterObserver(Observer observer) {
		// Walks backwards so that removals do not skip entries.
		for (int i=mObservers.size()-1; i>=0; i--) {
			if (mObservers.get(i)==observer) mObservers.remove(i);
		}
	}
	
	@Override
	public boolean isObserverRegistered(Observer observer) {
		for (int i=0; i<mObservers.size(); i++) {
			if (mObservers.get(i)==observer) return true;
		}
		return false;
	}

	/**
	 * Uses the merge cursor's current position, not the argument, and walks the children with a
	 * running offset. For example, with counts 3 and 5, position 4 fails 4<3, the offset becomes
	 * 3, then 4<8 passes and the second child moves to row 1. Past the end it returns null.
	 */
	public MetadataCursor findCursor(int position) {
		int pos = getPosition(); 
		int offset = 0;
		MetadataCursor cursor;
		Iterator<MetadataCursor> i = mCursors.iterator();
		for (; i.hasNext(); ) {
			cursor = i.next();
			if (pos < cursor.getCount() + offset) {
				cursor.moveToPosition(pos - offset);
				return cursor;
			}
			offset += cursor.getCount();
		}
		return null;
	}
	
	public int getCursorCount() {
		return mCursors.size();
	}
	
	public MetadataCursor getCursor(int index) {
		return (index < mCursors.size()) ? mCursors.get(index) : null;
	}

	/**
	 * With no children this returns true.
	 */
	@Override
	public boolean isReady() {
		MetadataCursor cur;
		Iterator<MetadataCursor> i = mCursors.iterator();
		for (; i.hasNext(); ) {
			cur = i.next();
			if (!cur.isReady()) return false;
		}
		return true;
	}

}
