package com.pv.twonkyremote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.File;
import java.util.regex.PatternSyntaxException;

public class Global {

	
	/**
	 * With "/" as separator this is "/sdcard/twonkymedia/". Every folder below ends with a
	 * separator.
	 */
	public static final String DEFAULT_BASE_PATH		= File.separator+"sdcard"+File.separator+"twonkymedia"+File.separator;	// default download base path
	
	public static final String DEFAULT_MUSIC_FOLDER		= DEFAULT_BASE_PATH+"music"+File.separator+"TwonkyMedia"+File.separator;	// default download holder
	
	public static final String DEFAULT_PHOTO_FOLDER		= DEFAULT_BASE_PATH+"pictures"+File.separator+"TwonkyMedia"+File.separator;	// default download holder
	
	public static final String DEFAULT_VIDEO_FOLDER		= DEFAULT_BASE_PATH+"videos"+File.separator+"TwonkyMedia"+File.separator;	// default download holder
	
	public static final String DEFAULT_CACHE_FOLDER		= DEFAULT_BASE_PATH+"tmscache"+File.separator;	// default cache folder
	

	/**
	 * Bookmark to selected renderer (if any) that is used by other controllers
	 */
	private static String m_selected_renderer_bookmark;
	
	/**
	 * This builds server context bookmarks so that it can be used in any path (to extract metadata).
	 */
	private static int m_temp_server_context;
	
	/**
	 * Preferences
	 */
	private static SharedPreferences m_prefs = null;
	private static SharedPreferences mNetworkdBasedPrefs = null;
	
	private static Context m_context = null;
	
	
	/**
	 * Keys used in shared preferences
	 */
	private static final String TWONKY_PREFS_FILE 								= "TwonkyRemotePrefenreces";
	public static final String TWONKY_PREFS_DEFAULT_SERVER_NAME 				= "DefaultServerName";
	public static final String TWONKY_PREFS_DEFAULT_SERVER_BOOKMARK 			= "DefaultServerBookmark";
	public static final String TWONKY_PREFS_DEFAULT_MUSIC_PLAYER_NAME 			= "DefaultAudioPlayerName";
	public static final String TWONKY_PREFS_DEFAULT_MUSIC_PLAYER_BOOKMARK 		= "DefaultAudioPlayerBookmark";
	public static final String TWONKY_PREFS_DEFAULT_PHOTO_PLAYER_NAME 			= "DefaultPhotoPlayerName";
	public static final String TWONKY_PREFS_DEFAULT_PHOTO_PLAYER_BOOKMARK 		= "DefaultPhotoPlayerBookmark";
	public static final String TWONKY_PREFS_DEFAULT_VIDEO_PLAYER_NAME 			= "DefaultVideoPlayerName";
	public static final String TWONKY_PREFS_DEFAULT_VIDEO_PLAYER_BOOKMARK 		= "DefaultVideoPlayerBookmark";
	public static final String TWONKY_PREFS_FIRST_TIME_WIZARD_COMPLETED 		= "FirstTimeWizardCompleted";
	public static final String TWONKY_PREFS_CURRENT_RENDERER_MEDIA_TYPE 		= "CurrentRendererMediaType";
	public static final String TWONKY_PREFS_DEFAULT_CONTENT_DIRECTORY			= "DefaultContentDirectory";
	public static final String TWONKY_PREFS_TRANSFER_ACTIVE_QUEUE				= "TransferActiveQueue";
	
	
	/**
	 * These are for saving the default folders for downloads to the preferences
	 */
	public static final String MUSIC_FOLDER_KEY		= "musicFolder";
	public static final String PHOTO_FOLDER_KEY		= "photoFolder";
	public static final String VIDEO_FOLDER_KEY		= "videoFolder";
	public static final String LOCAL_VIDEO_BOOKMARK		= "localVideoBookmark";
	public static final String LOCAL_PHOTO_BOOKMARK		= "localPhotoBookmark";
	
	
	private static final String TAG = "Global";

	
	/**
	 * Return current selected renderer bookmark
	 * @return
	 */
	public static String getSelectedRenderer()
	{
		return m_selected_renderer_bookmark;
	}
	
	/**
	 * Sets current selected renderer bookmark
	 * @param aBookmark
	 */
	public static void setSelectedRenderer(String aBookmark)
	{
		m_selected_renderer_bookmark = aBookmark;
	}
	
	public static boolean IsDMSPredefinedBookmark(String aBookmark) {
		// The match is exact and case-sensitive, and a null bookmark throws NullPointerException.
		return (aBookmark.equals(".,music") || aBookmark.equals(".,picture") || aBookmark.equals(".,video"));
	}
	
	
	/**
	 * Utility function to determine if NMC call has succeeded or failed.
	 * 
	 * @param aResult
	 * @return
	 */
	private static boolean failed( int aResult) {
		
		// Inverts the NMC boolean result, so true means the call failed.
		return tm_nmc_common_j.castBoolReturn(aResult) ? false : true;
	}
	
	/**
	 * Init global helper... Call this in your program start to init the global shared preferences.
	 * 
	 * @param aContext
	 * @return
	 */
	public static boolean init(Context aContext) {

		// The context is stored even when null. The preferences are loaded only on the first
		// successful call, so a later call with another context keeps the first file.
		m_context = aContext;
		if (m_context==null) {
			return false;
		}
		if (m_prefs == null) {
			if ((m_prefs = m_context.getSharedPreferences(TWONKY_PREFS_FILE, Context.MODE_PRIVATE)) == null) {
				return false;
			}
		}
		return true;
	}
	
	
	public static final String NETWORK_PREFS_PREFIX = "NetworkPrefs_";

	/**
	 * Selects the preferences file belonging to the current network (by BSSID).
	 * 
	 * @return false if no network id is available
	 */
	public static boolean updateNetworkPrefsFile() {
		
		boolean status = true;
		
		ShareSettingsHelper.NetworkID nid = ShareSettingsHelper.getNetworkID(TwonkyRemoteApplication.getInstance());
		if ( nid.mBSSID != null ) {
			
			String prefsFile = NETWORK_PREFS_PREFIX + nid.mBSSID;
			mNetworkdBasedPrefs = TwonkyRemoteApplication.getInstance().getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
		}
		else {
			mNetworkdBasedPrefs = null;
			status = false;
		}
		
		return status;
	}
	
	
	/**
	 * Write
	 * @param aKey
	 * @param aValue
	 * @return
	 */
	public static boolean setPreferenceString(String aKey, String aValue) {
		
		boolean status = false;
		if (m_prefs!=null) {
			SharedPreferences.Editor edit = m_prefs.edit();
			edit.putString(aKey, aValue);
			// commit() writes synchronously. False is returned both on a failed write and when
			// init() has not run.
			status = edit.commit();
		}
		return status;
	}
	
	/**
	 * Writes a string to the preferences of the current network.
	 * 
	 * @param aKey
	 * @param aValue
	 * @return
	 */
	public static boolean setNetworkBasedPreferenceString(String aKey, String aValue) {

		boolean status = false;
		
		// The network file is re-selected before every write, so the value lands in the file of
		// the network that is current at that moment.
		updateNetworkPrefsFile();
		if ( mNetworkdBasedPrefs!=null) {
			
			SharedPreferences.Editor edit = mNetworkdBasedPrefs.edit();
			edit.putString(aKey, aValue);
			status = edit.commit();
		}
		
		return status;
	}
	
	/**
	 * Function which clears all default devices and most of the playback persistent data.
	 * The first time wizard flag is kept.
	 * 
	 * @return
	 */
	public static boolean clearAllPreferences() {
		
		boolean status = false;
		if ( m_prefs != null ) {
			SharedPreferences.Editor edit = m_prefs.edit();
			edit.putString(TWONKY_PREFS_DEFAULT_SERVER_NAME, "");
			edit.putString(TWONKY_PREFS_DEFAULT_SERVER_BOOKMARK, "");
			edit.putString(TWONKY_PREFS_DEFAULT_MUSIC_PLAYER_NAME, "");
			edit.putString(TWONKY_PREFS_DEFAULT_MUSIC_PLAYER_BOOKMARK, "");
			edit.putString(TWONKY_PREFS_DEFAULT_PHOTO_PLAYER_NAME, "");
			edit.putString(TWONKY_PREFS_DEFAULT_PHOTO_PLAYER_BOOKMARK, "");
			edit.putString(TWONKY_PREFS_DEFAULT_VIDEO_PLAYER_NAME, "");
			edit.putString(TWONKY_PREFS_DEFAULT_VIDEO_PLAYER_BOOKMARK, "");
			// The media type is reset to 0 rather than removed. The folder keys and the transfer
			// queue are left untouched as well.
			edit.putInt(TWONKY_PREFS_CURRENT_RENDERER_MEDIA_TYPE, 0);
			edit.putString(TWONKY_PREFS_DEFAULT_CONTENT_DIRECTORY, "");
			status = edit.commit();
			
			// We do not clear TWONKY_PREFS_FIRST_TIME_WIZARD_COMPLETED !
		}
		
		return status;
	}
	
	/**
	 * Read
	 * @param aKey
	 * @return aDefaultValue if key was not found or preferences are not initialized.
	 */
	public static String getPreferenceString(String aKey, String aDefaultValue) {
		
		String result = "";
		if (m_prefs!=null) {
			result = m_prefs.getString(aKey, aDefaultValue);
		} else {
			Log.d( TAG, "returning default valeu: " + aDefaultValue );
			result = aDefaultValue;
		}
		return result;
	}
	
	/**
	 * Reads a string from the preferences of the current network.
	 * 
	 * @param aKey
	 * @param aDefaultValue
	 * @return
	 */
	public static String getNetworkBasedPreferenceString(String aKey, String aDefaultValue) {
		
		String result = "";
		
		// Like the write, each read re-selects the file for the current network first.
		updateNetworkPrefsFile();
		if ( mNetworkdBasedPrefs != null ) {
			
			result = mNetworkdBasedPrefs.getString(aKey, aDefaultValue);
		} else {
			result = aDefaultValue;
		}
		
		return result;
	}
	
	public static boolean setPreferenceInt(String aKey, int aValue) {
		
		boolean status = false;
		if (m_prefs!=null) {
			SharedPreferences.Editor edit = m_prefs.edit();
			edit.putInt(aKey, aValue);
			status = edit.commit();
		}
		return status;
	}
	
	public static int getPreferenceInt(String aKey, int aDefaultValue) {
		
		int result = aDefaultValue;
		try {
			// The catch also covers a null m_prefs before init() and a ClassCastException when the
			// key holds a non-int value, so callers get the default in both cases.
			result = m_prefs.getInt(aKey, aDefaultValue);
		} catch (Exception e) {
			result = aDefaultValue;
		} 
		return result;
	}
	
	
	/**
	 * Returns server (display) name of a server.
	 * 
	 * @param aBookmark
	 * @return
	 */
	public static String getServerContextTitle( String aBookmark ) {
		
		// A zero context means none has been created yet. It is created once and then reused for
		// every lookup.
		if (m_temp_server_context == 0) {
			m_temp_server_context = tm_dms_cp_j.createContext();
		}
		// Returns null if the bookmark cannot be reached, without reading the title.
		if ( failed(tm_dms_cp_j.tm_dmscp_go_bookmark_jni(m_temp_server_context, aBookmark) )) {
			return null;
		} 
		return getTitle( m_temp_server_context );
	}
	
	
	/**
	 * Extracts the title metadata of the given context.
	 * 
	 * @return null on failure
	 */
	public static String getTitle(int aContext) {

		String selector = "Title";
		String result = null;
		tm_string_class_j retval = new tm_string_class_j(new String());
		if ( failed( tm_dms_cp_j.tm_dmscp_extract_metadata_jni(
				aContext, 
				selector, 
				0, 
				0, 
				retval) ) 

		) {
			return result;
		}
		result = retval.Value;
		return result;
	}
	
	
	/**
	 * Utility function which determines if we're now running emulator
	 * 
	 * @return
	 */
	public static boolean isEmulator() {
		
		// Only a model string of exactly "sdk" counts as an emulator.
		return (android.os.Build.MODEL.equals("sdk"));
	}
	
	/**
	 * On startup the application will create the default download folders, in case they don't exist 
	 */
	public static void createDefaultDownloadFolders() {
		try {
			
			File musicPath = new File(DEFAULT_MUSIC_FOLDER);
			// mkdirs also creates missing parent folders. Its result is only logged, so a failure
			// does not stop the other folders.
			if ( musicPath != null && !musicPath.exists() ) {
				boolean bResult = musicPath.mkdirs();
				Log.d(TAG, "default music path mkdirs: " + bResult);
			}
			
			File photoPath = new File(DEFAULT_PHOTO_FOLDER);
			if ( photoPath != null && !photoPath.exists() ) {
				boolean bResult = photoPath.mkdirs();
				Log.d(TAG, "default photo path mkdirs: " + bResult);
			}
			
			File videoPath = new File(DEFAULT_VIDEO_FOLDER);
			if ( videoPath != null && !videoPath.exists() ) {
				boolean bResult = videoPath.mkdirs();
				Log.d(TAG, "default video path mkdirs: " + bResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Removes temporary download files (*.bin) from the selected download folders.
	 */
	public static void removeTemporaryDownloads() {
		
		Log.d(TAG, "removeTemporaryDownloads");
		try {
			// The folder comes from the preferences, so a user-chosen folder is cleaned rather
			// than the default.
			String folderName = Global.getPreferenceString(Global.MUSIC_FOLDER_KEY, Global.DEFAULT_MUSIC_FOLDER);
			File musicFolder = new File(folderName);
			if (musicFolder != null && musicFolder.exists() ) {
				
				Log.d(TAG, "music folder");
				// listFiles returns null if the path is not a readable directory. The loop is then
				// skipped, so the remaining folders are still visited.
				File[] files = musicFolder.listFiles();
				for (int ii = 0; files != null && ii < files.length; ii++) {
				
					// Only plain files directly in the folder ending in ".bin" are removed, and
					// subfolders are not searched.
					if ( files[ii] != null && !files[ii].isDirectory() && files[ii].getName().endsWith(".bin")) {
						boolean bResult = files[ii].delete();
						Log.d(TAG, "delete [" + files[ii].getName() +"]: " + bResult);
					}
				}
			}

			folderName = Global.getPreferenceString(Global.PHOTO_FOLDER_KEY, Global.DEFAULT_PHOTO_FOLDER );
			File photoFolder = new File(folderName);
			if ( photoFolder != null && photoFolder.exists() ) {
				
				Log.d(TAG, "photo folder");
				File[] files = photoFolder.listFiles();
				for (int ii = 0; files != null && ii < files.length; ii++) {
					if ( files[ii] != null && !files[ii].isDirectory() && files[ii].getName().endsWith(".bin")) {
						boolean bResult = files[ii].delete();
						Log.d(TAG, "delete [" + files[ii].getName() +"]: " + bResult);
					}
				}
			}
		
			folderName = Global.getPreferenceString(Global.VIDEO_FOLDER_KEY, Global.DEFAULT_VIDEO_FOLDER);
			File videoFolder = new File(folderName);
			if ( videoFolder != null && videoFolder.exists() ) {
				
				Log.d(TAG, "video folder");
				File[] files = videoFolder.listFiles();
				for(int ii = 0; files != null && ii < files.length; ii++) {
					if ( files[ii] != null && !files[ii].isDirectory() && files[ii].getName().endsWith(".bin")) {
						boolean bResult = files[ii].delete();
						Log.d(TAG, "delete [" + files[ii].getName() +"]: " + bResult);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Converts a time string in the form hh:mm:ss to seconds. Returns 0 for an empty string
	 * and -1 if the string cannot be parsed.
	 * 
	 * @param smpte
	 * @return
	 */
	public static int getTimeSecs( String smpte ) {
		
		int retVal = 0;
		int hoursec = 3600;
		
		if (smpte != null && smpte.length() > 0) {
			try {
			// The first field always counts as hours, then minutes, then seconds: "01:02:03" gives
			// 3600 + 120 + 3 = 3723, while "02:03" is read as hours and minutes (7380). A fourth
			// field adds nothing because hoursec has dropped to 0.
			String[] vals = smpte.split(":");
			for (int i=0;i < vals.length; i++) {
				retVal += Integer.parseInt(vals[i]) * hoursec;
				hoursec = hoursec/60;
			}
			} catch (NumberFormatException nfe) {
			retVal = -1;
			} catch( PatternSyntaxException pse ) {
			retVal = -1;
			} 
		}
		
		return retVal;
		
	}
	
	
	/**
	 * Formats a number of seconds as hh:mm:ss.
	 * 
	 * @param totalseconds
	 * @param framerate
	 * @return
	 */
	public static String getTimeString( int totalseconds, int framerate) {
		
		// Hours wrap modulo framerate, so framerate must not be 0 or this throws
		// ArithmeticException. For example 3723 seconds with framerate 24 gives "01:02:03".
		int hours = totalseconds / 3600 % framerate;
		int minutes = totalseconds / 60 % 60;
		int seconds = totalseconds % 60;
		
		// Only values below 10 get a leading zero, so hours of 100 or more print with three or
		// more digits.
		String timestr = (hours < 10 ? "0" + hours : hours) + ":" + (minutes < 10 ? "0" + minutes : minutes) + 
				":" + (seconds < 10 ? "0" + seconds : seconds);
		
	    return timestr;
	}
	
	/**
	 * Use Global.init(Context) before using this.
	 * @return
	 */
	public static boolean isFirstTimeWizardCompleted() {
		
		int val = Global.getPreferenceInt(Global.TWONKY_PREFS_FIRST_TIME_WIZARD_COMPLETED, 0);
		// Only a stored value of exactly 1 counts as completed, and any other value counts as not
		// done.
		return (val==1 ? true : false);
	}
	
	/**
	 * Mark that first run wizard has been completed
	 */
	public static void setFirstTimeWizardCompleted() {
		Global.setPreferenceInt(Global.TWONKY_PREFS_FIRST_TIME_WIZARD_COMPLETED, 1);
	}
	
}
