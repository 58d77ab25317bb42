/*
 * Holds constants shared across the app: a preferences file name, intent action strings, error
 * codes, a share limit of 5 * 1024 * 1024 = 5,242,880 bytes, display and slideshow defaults,
 * YouTube format strings and an image resource list.
 */
package com.pv.twonkyremote;

public class Constants {

	public static final String TR_PREFS_FILE = "tr_prefs";

	//================================================================
	// Action
	//================================================================
	public static final String ON_RENDERER_SELECTED_ACTION		= "com.pv.nmctest.action.renderer_detected";
	/**
	 * Receivers must match these action strings exactly.
	 */
	public static final String ON_SERVER_SELECTED_ACTION		= "com.pv.nmctest.action.server_detected";

	//================================================================
	// Error codes
	//================================================================
	public static final int NMC_EXCPEPTION_DEVICE_GONE = 3;
	public static final int NMC_EXCPEPTION_NO_WIFI = -1;			// if wifi is not enabled
	public static final int NMC_EXCPEPTION_INVALID_UPNP_DEVICE = 5;
	public static final int NMC_EXCPEPTION_NO_RESPONSE = 6; // Device does not respond
	public static final int LOCAL_SERVER_ERROR = -4; // local server failure
	public static final int RENDERER_LOST = -3; // renderer lost error
	/**
	 * BeamTo uses a literal -2 for its unknown player type, not this constant.
	 */
	public static final int UNKNOWN_ERROR = -2; // unidentified error
	public static final int APP_EXCEPTION_NULL_RENDERER = 9000;

	//================================================================
	// Share
	//================================================================
    public static final int SHARE_MAX_SIZE = 5 * 1024 * 1024;

	//================================================================
	// Global Constants
	//================================================================
	public static final int MAX_DEVICE_NAME_DISPLAY_LENGHT = 32;

	//================================================================
	// slideshow parameter
	//================================================================
	public static final String DEFAULT_SLIDESHOW_INTERVAL = "15";


	//================================================================
	// for YouTube
	//================================================================
	public static final String YOUTUBE_MIMETYPE = "video/YouTube";
	/**
	 * Each format suffix starts with "&", so it is appended to a URL that already has a query
	 * string.
	 */
	public static final String YOUTUBE_VIDEOFORMAT_MEDIUM_720p = "&fmt=22";
	public static final String YOUTUBE_VIDEOFORMAT_HIGH_1080p = "&fmt=37";
	public static final String YOUTUBE_VIDEOFORMAT_LOW_360p = "&fmt=18";

	/**
	 * An array of drawable resource IDs with one entry, R.drawable.icon.
	 */
	public static final Integer[] mImageIds = {R.drawable.icon};
}
