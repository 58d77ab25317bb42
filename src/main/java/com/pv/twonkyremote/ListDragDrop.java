package com.pv.twonkyremote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// TODO(issue 7): dragging written out with the queue edit job.
public class ListDragDrop extends ListView {
	public interface DragListener { void drag(int from, int to); }
	public interface DropListener { void drop(int from, int to); }
	public interface RemoveListener { void remove(int which); }
	private DragListener mDragListener;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	public ListDragDrop(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setDragListener(DragListener l) { mDragListener = l; }
	public void setDropListener(DropListener l) { mDropListener = l; }
	public void setRemoveListener(RemoveListener l) { mRemoveListener = l; }
}
