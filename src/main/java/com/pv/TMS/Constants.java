/*
 * Holds string keys, a preference file name, a timeout and integer event and dialog codes that the
 * app's screens share.
 */
package com.pv.TMS;

/**
 * Static constants
 * 
 */
public class Constants {

    public final static String ACTION_SDCARD_MOUNTED = "sdcard mounted";
	public final static String ACTION_NO_SDCARD = "No sdcard";
	
	/**
	 * Name of the private SharedPreferences file where TMSSettings reads and writes the sound
	 * flag, under PREFS_KEY__SOUND.
	 */
	public static final String TMS_PREFS_FILE = "tmsprefsfile";
	
	public final static String ACTION_RESCAN_COMPLETED = "rescan completed";
	public final static String ACTION_RESCAN_ERROR = "rescan error";
	public final static String ACTION_PROGRESS = "progress";
	
	public static final String PREFS_KEY__SOUND = "Sound";
	
	/**
	 * Keys of the boolean extras that TMSSettings puts in its result Intent, on the Apply path and
	 * in onStop.
	 */
	public static final String SET_RESTART = "RESTART";  
	public static final String SET_SHARE_CHANGE = "SHARE_CHANGE";  
	public static int SET_SETTINGS = 0x100;

	/**
	 * Timeout value that TMSAbout passes to ServiceHelper.sendHttpRequest when it fetches the
	 * server version.
	 */
	public static int RPC_TIMEOUT = 2000;
	
	/**
	 * The ON_ codes below are all distinct but not declared in numeric order, so a new code must
	 * avoid every value already listed.
	 */
	public static final int ON_TMS_INSTALLATION_COMPLETED = 0;
	public static final int ON_TMS_INSTALLATION_STARTED = 13;
	public static final int ON_TMS_SCAN_COMPLETE = 1;
	public static final int ON_TMS_SCAN_ERROR = 2;
	public static final int ON_TMS_SERVER_STOPPED = 3;
	public static final int ON_TMS_SERVER_STARTED = 4;
	public static final int ON_TMS_SCANNING = 5;
	// media has been removed badly
	public static final int ON_OS_MEDIA_BAD_REMOVAL = 6;
	// media has been mounted
	public static final int ON_OS_MEDIA_MOUNTED = 7;
	
	// dialog box IDs
	public static final int DIALOG_BOX_ID__NO_SD_CARD    = 1;
	public static final int DIALOG_BOX_ID__SOUND         = 2;
	public static final int DIALOG_BOX_ID__SERVER_ERROR  = 3;
	
	// Server error
	public static final int ON_TMS_SERVER_ERROR  = 12;
	
	public static final int ON_UI_NO_SD_CARD  = 10;
	public static final int ON_UI_SD_CARD_MOUNTED  = 11;

	public static final int ON_TMS_SERVER_SHARE_CHANGE = 16;
	
	public static final int ON_TMS_SERVER_NOT_RUNNING = 15;
	
	public static final int ON_TMS_SERVER_RESTARTING = 17;
}
