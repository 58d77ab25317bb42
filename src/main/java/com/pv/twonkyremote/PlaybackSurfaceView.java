/*
 * Turns each finger lift on the surface into a call on every registered TapListener, in the order
 * they were added; a listener already present is not added twice.
 */
package com.pv.twonkyremote;

import java.util.ArrayList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The local video player's surface. A tap on it is handed to the registered tap listeners.
 */
public class PlaybackSurfaceView extends SurfaceView {

	public interface TapListener {
		void onTap(MotionEvent event);
	}

	private ArrayList<TapListener> mTapListeners = new ArrayList<TapListener>();

	public PlaybackSurfaceView(Context context) {
		super(context);
	}

	public PlaybackSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addTapListener(TapListener listener) {
		if (!mTapListeners.contains(listener)) {
			mTapListeners.add(listener);
		}
	}

	public void removeTapListener(TapListener listener) {
		mTapListeners.remove(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Iterates over a copy, so a listener may add or remove listeners from inside onTap.
			for (TapListener listener : new ArrayList<TapListener>(mTapListeners)) {
				listener.onTap(event);
			}
		}
		// Consuming every event keeps the gesture's later events coming here, so its ACTION_UP
		// arrives.
		return true;
	}
}
