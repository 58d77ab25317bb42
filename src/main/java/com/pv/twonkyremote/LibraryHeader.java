/*
 * Header bar for a library list with a title, a subtitle and a queue-all button. onFinishInflate
 * hides and clears all three, so nothing shows until a caller supplies content. The title setters
 * show their view only for non-null text and otherwise clear and hide it, while the button's
 * visibility is set separately from its click listener.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LibraryHeader extends LinearLayout {

	public LibraryHeader(Context context) { super(context); }
	public LibraryHeader(Context context, AttributeSet attrs) {super(context, attrs); }
	
	/**
	 * The three child ids must exist in the inflated layout, because the lookups here are used
	 * without a null check.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();

		// constrain initial post-inflation state.
		TextView tv = (TextView) findViewById(R.id.header_title); 
		tv.setVisibility(View.GONE);
		tv.setText(null);
		tv = (TextView) findViewById(R.id.header_subtitle); 
		tv.setText(null);
		tv.setVisibility(View.GONE);
		View v = (View) findViewById(R.id.queue_all_button);
		v.setVisibility(View.GONE);
	}
	
	public void setMainTitle(CharSequence text) {
		TextView tt = (TextView) findViewById(R.id.header_title);
		if (tt != null) {
			if (text != null) { 
				tt.setText(text);
				tt.setVisibility(View.VISIBLE);
			} else {
				tt.setText(null);
				tt.setVisibility(View.GONE);
			}
		}
	}
	
	public void setSubTitle(CharSequence text) {
		TextView tt = (TextView) findViewById(R.id.header_subtitle);
		if (tt != null) {
			if (text != null) { 
				tt.setText(text);
				tt.setVisibility(View.VISIBLE);
			} else {
				tt.setText(null);
				tt.setVisibility(View.GONE);;
			}
		}
	}
	
	/**
	 * Set up queue all button.
	 * @param l Click listener.
	 * @param visible - Set initial visibility
	 */
	public void setupQueueAll(OnClickListener l, boolean visible) {
		// The listener is attached before visibility is applied, so the button is usable whenever
		// it is shown.
		ImageButton queueAll = (ImageButton) findViewById(R.id.queue_all_button);
		queueAll.setOnClickListener(l);
		setQueueAllVisible(visible);
	}
	
	public void setQueueAllVisible(boolean visible) {
		ImageButton queueAll = (ImageButton) findViewById(R.id.queue_all_button);
		// GONE rather than INVISIBLE, so a hidden button takes no space in the header row.
		queueAll.setVisibility(visible ? VISIBLE : GONE);
	}
}
