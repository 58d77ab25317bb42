/*
 * Builds a ListDragDrop of four rows using the queue editor's row layout inside a bare Activity,
 * lays it out at 480 by 800, and records every drag, drop and remove callback as text in mEvents.
 * Each test sends raw touch events at row centres straight to the list and compares the recorded
 * text.
 */
package com.pv.twonkyremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The queue editor's list: rows move by their grabber, other touches stay with the rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListDragDropTest {
	private ListDragDrop mList;
	/**
	 * Filled by the three listeners set in setUp, in the order they are called, and compared
	 * through its toString.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		mList = new ListDragDrop(a, null);
		// The layout supplies the grabber and deleteItemButton views that the tests touch;
		// dual_line_text1 is the view the adapter fills with A to D.
		mList.setAdapter(new ArrayAdapter<String>(a, R.layout.edit_queue_list_item, R.id.dual_line_text1,
				new String[] { "A", "B", "C", "D" }));
		a.setContentView(mList);
		// Measuring and laying out by hand gives the rows real bounds before any touch, so
		// getChildAt and the coordinate helpers return positioned views.
		mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		mList.layout(0, 0, 480, 800);
		mList.setDragListener(new ListDragDrop.DragListener() {
			public void drag(int from, int to) { mEvents.add("drag " + from + ">" + to); }
		});
		mList.setDropListener(new ListDragDrop.DropListener() {
			public void drop(int from, int to) { mEvents.add("drop " + from + ">" + to); }
		});
		mList.setRemoveListener(new ListDragDrop.RemoveListener() {
			public void remove(int which) { mEvents.add("remove " + which); }
		});
	}

	@Test
	public void grabberDragReportsEachPlaceAndDropsFromStartToRelease() {
		touch(MotionEvent.ACTION_DOWN, grabberX(), rowY(0));
		touch(MotionEvent.ACTION_MOVE, grabberX(), rowY(1));
		touch(MotionEvent.ACTION_MOVE, grabberX(), rowY(2));
		touch(MotionEvent.ACTION_UP, grabberX(), rowY(2));
		// Drag is reported for each row crossed, 0>1 and then 1>2, while drop pairs the start row
		// with the release row, 0>2.
		assertEquals("[drag 0>1, drag 1>2, drop 0>2]", mEvents.toString());
	}

	@Test
	public void rowPulledSidewaysIsRemovedNotDropped() {
		touch(MotionEvent.ACTION_DOWN, grabberX(), rowY(1));
		// x 470 lies near the right edge of the 480-wide list; this pull on the same row is
		// reported as remove 1, with no drag and no drop.
		touch(MotionEvent.ACTION_MOVE, 470, rowY(1));
		touch(MotionEvent.ACTION_UP, 470, rowY(1));
		assertEquals("[remove 1]", mEvents.toString());
	}

	@Test
	public void deleteButtonKeepsItsClickAndNothingIsDragged() {
		View delete = mList.getChildAt(1).findViewById(R.id.deleteItemButton);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { mEvents.add("delete clicked"); }
		});
		// The button's left is relative to its parent, so the parent's left is added to give a
		// coordinate in the list.
		int x = delete.getLeft() + delete.getWidth() / 2 + ((View) delete.getParent()).getLeft();
		touch(MotionEvent.ACTION_DOWN, x, rowY(1));
		touch(MotionEvent.ACTION_UP, x, rowY(1));
		// The click is run by the main looper after ACTION_UP, so the looper is idled before
		// asserting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[delete clicked]", mEvents.toString());
	}

	/**
	 * Taken from row 0's grabber; every row uses the same layout at the same width, so this x
	 * serves the other rows too.
	 */
	private int grabberX() {
		View g = mList.getChildAt(0).findViewById(R.id.grabber);
		return g.getLeft() + g.getWidth() / 2;
	}

	/**
	 * The vertical centre of child i; with rows of height 60 starting at 0, row 1 gives 60 + 30 =
	 * 90.
	 */
	private int rowY(int i) {
		View row = mList.getChildAt(i);
		return row.getTop() + row.getHeight() / 2;
	}

	private void touch(int action, int x, int y) {
		MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
		mList.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
