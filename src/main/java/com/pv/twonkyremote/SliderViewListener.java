/*
 * Receives a slider's percent: OnScroll while dragging, OnChange when released.
 */
package com.pv.twonkyremote;

public interface SliderViewListener {
	public void OnChange(float percent);
	public void OnScroll(float percent);
}
