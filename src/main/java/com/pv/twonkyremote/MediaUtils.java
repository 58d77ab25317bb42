package com.pv.twonkyremote;

import android.content.Context;

/**
 * Formatting of media times for the player screens.
 */
public class MediaUtils {

	/**
	 * The time in seconds as minutes and seconds ("3:07"), or with hours once it reaches an hour
	 * ("1:02:03"); the forms are the strings durationformatshort and durationformatlong.
	 */
	public static String makeTimeString(Context context, long secs) {
		long hours = secs / 3600;
		long mins = (secs / 60) % 60;
		long seconds = secs % 60;
		if (hours == 0) {
			return String.format(context.getString(R.string.durationformatshort), mins, seconds);
		}
		return String.format(context.getString(R.string.durationformatlong), hours, mins, seconds);
	}
}
