/*
 * Adds nothing to ProgressBar; its three constructors pass their arguments straight on, and the
 * attribute ones let it be inflated from XML.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The download manager's progress bar, inflated from its layout.
 */
public class TwonkyProgressBar extends ProgressBar {

	public TwonkyProgressBar(Context context) {
		super(context);
	}

	public TwonkyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwonkyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
