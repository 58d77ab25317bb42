package com.pv.twonkyremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their grabber view (R.id.grabber). While a row is dragged
 * its picture follows the finger and DragListener hears each new place; on release DropListener
 * gets where the row started and where it was let go. A row pulled sideways past
 * REMOVE_FRACTION of the list's width is removed instead of dropped. Positions are adapter
 * positions. A touch that does not start on a grabber is left to the list and its rows, so a
 * row's own buttons keep their clicks.
 */
public class ListDragDrop extends ListView {
	public interface DragListener { void drag(int from, int to); }
	public interface DropListener { void drop(int from, int to); }
	public interface RemoveListener { void remove(int which); }
	private DragListener mDragListener;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	/** A row let go further sideways than this part of the list's width is removed. */
	private static final float REMOVE_FRACTION = 0.5f;
	/** Within this part of the height from the top or bottom edge, the list scrolls. */
	private static final int SCROLL_ZONE_DIVISOR = 6;
	private static final int SCROLL_STEP = 16;

	/** Where the dragged row started, and the place it is over now; INVALID_POSITION when idle. */
	private int mFirstDragPos = INVALID_POSITION;
	private int mDragPos = INVALID_POSITION;
	/** Finger offset inside the row, so the picture keeps its place under the finger. */
	private int mGrabOffsetY;
	private int mDownX;
	private int mTouchX;
	private int mTouchY;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();

	public ListDragDrop(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(160);
	}

	public void setDragListener(DragListener l) { mDragListener = l; }
	public void setDropListener(DropListener l) { mDropListener = l; }
	public void setRemoveListener(RemoveListener l) { mRemoveListener = l; }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		mTouchX = (int) ev.getX();
		mTouchY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragTo(mTouchY);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = mFirstDragPos, to = mDragPos;
			boolean remove = Math.abs(mTouchX - mDownX) > getWidth() * REMOVE_FRACTION;
			stopDrag();
			if (remove) {
				if (mRemoveListener != null)
					mRemoveListener.remove(from);
			} else if (mDropListener != null) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when (x, y) falls on the grabber of a visible row.
	 */
	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION)
			return false;
		View row = getChildAt(pos - getFirstVisiblePosition());
		View grabber = (row != null) ? row.findViewById(R.id.grabber) : null;
		if (grabber == null || grabber.getVisibility() != View.VISIBLE)
			return false;
		Rect r = new Rect();
		grabber.getDrawingRect(r);
		offsetDescendantRectToMyCoords(grabber, r);
		if (!r.contains(x, y))
			return false;

		mFirstDragPos = mDragPos = pos;
		mGrabOffsetY = y - row.getTop();
		mDownX = mTouchX = x;
		mTouchY = y;
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(mDragBitmap));
		}
		invalidate();
		return true;
	}

	/**
	 * Moves the drag to the row under y (the first or last row when y is past the rows), tells
	 * DragListener of a new place, and scrolls near the edges.
	 */
	private void dragTo(int y) {
		int to = pointToPosition(getWidth() / 2, y);
		if (to == INVALID_POSITION && getChildCount() > 0) {
			to = (y < getChildAt(0).getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		if (to != INVALID_POSITION && to != mDragPos) {
			if (mDragListener != null)
				mDragListener.drag(mDragPos, to);
			mDragPos = to;
		}
		int zone = getHeight() / SCROLL_ZONE_DIVISOR;
		if (y < zone)
			scrollListBy(-SCROLL_STEP);
		else if (y > getHeight() - zone)
			scrollListBy(SCROLL_STEP);
	}

	private void stopDrag() {
		mFirstDragPos = mDragPos = INVALID_POSITION;
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mTouchX - mDownX, mTouchY - mGrabOffsetY, mDragPaint);
		}
	}
}
