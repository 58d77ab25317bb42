/*
 * Holds the process-wide state of the remote app: usage and thumbnail databases, local video and
 * image renderers, the per-type renderer queues, a weak list of open activities and a link to the
 * download service. onCreate sets up databases, caches, resolvers and the NMC error table.
 * initApplication must then run once to create NMC, the local server monitor, the renderers, mDNS,
 * the download-service binding and the broadcast receivers. Errors from every layer go through
 * reportError, which picks a message and dialog type and starts ErrorDialogActivity. Download
 * results come back through update() and the download-all callbacks, which post UI work to a
 * main-thread handler and share a cancel flag.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.pv.beam.BeamIntentData;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.data.BitmapData;
import com.pv.metadata.data.MetadataRecord;
import com.pv.metadata.fetcher.BitmapFetcher;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmcutil.ImageLdmr;
import com.pv.nmcutil.Ldmr;
import com.pv.nmcutil.VideoLdmr;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCContext;
import com.pv.nmcwrapper.resolver.NMCPropertyResolver;
import com.pv.tmsutil.ServiceActions;
import com.pv.tmsutil.ServiceHelper;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.tmsutil.TMSMonitor;
import com.pv.twonkyremote.LibDownloadAll.DownloadAllRunnable;
import com.pv.twonkyremote.LibDownloadAll.DownloadType;
import com.pv.twonkyremote.RendererQueue.QueueType;
import com.pv.twonkyremote.db.DBthumbs;
import com.pv.twonkyremote.db.DBusage;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * One instance receives every callback: local server monitor events, download task notifications
 * in update(), the download service binding and the progress of bulk download runs.
 */
public class TwonkyRemoteApplication extends Application implements TMSMonitor.Observer, Observer, ServiceConnection, LibDownloadAll.DownloadAllRunnable.Observer
{
    /**
     * Static and created only once by setupTMSBroadcastReceiver; onTerminate unregisters it only
     * when the server monitor exists, which is only after initApplication.
     */
    private static BroadcastReceiver mReceiver = null;
    /**
     * One notification id is used for the running download. Each transfer start, completion, error
     * or cancel cancels it first, so at most one download notification is visible.
     */
    private static final int NOTIFICATION_DOWNLOAD_STARTED = 500;
    
    /**
     * Retry callback of the error dialog now showing. It is replaced only when reportError
     * actually opens a new dialog, and onErrorDialogClick runs it for action 3.
     */
    Runnable mRetryAction;
    /**
     * Set when an error dialog opens and cleared by onErrorDialogClick; while it is set,
     * reportError shows nothing, so errors that arrive during an open dialog are dropped.
     */
    boolean bErrorDialogIsShowing = false;
    
    /**
     * Static so CancelDownloadQueue can reach the current bulk run; while non-null,
     * createM3UPlaylist also writes playlist entries.
     */
    private static LibDownloadAll.DownloadAllRunnable mDownloadAll = null;

    private Webserver mWebserver = null;
    
    private BeamIntentData mBeamData = null;
    /**
     * Mirrors whether mBeamData is non-null; setBeamIntentData and resetBeamIntentData keep the
     * two in step.
     */
    private boolean mBeamDataSet = false;
    /**
     * Launch mode: 2 makes supressError hide lost-device, player-lost and no-network codes, and 3
     * makes a local-server error broadcast raise an error dialog.
     */
    private int mLaunchType = 0;
    /**
     * Written by the TMS broadcast receiver: true after a server-started broadcast, false after a
     * server-error broadcast.
     */
    private boolean mIsTMSstarted = false;
    
    // shuts down NMC and kills the process on an uncaught exception
    Thread.UncaughtExceptionHandler mOldExceptionHandler;
    /**
     * Installed as the default handler in onCreate. The earlier default handler is kept in
     * mOldExceptionHandler and still called before the process is killed, so earlier reporting
     * still sees the exception.
     */
    Thread.UncaughtExceptionHandler mCleaningExceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException (Thread thread, Throwable ex) {
            Log.e(TwonkyRemoteApplication.TAG, "Catching uncaught exception in thread " + thread.getName());
            ex.printStackTrace();
            NMC.onDestroy();
            
            if (mOldExceptionHandler != null) {
                mOldExceptionHandler.uncaughtException(thread, ex);
            }
            
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
    
    private DBthumbs mThumbsDb;
    private DBusage mUsageDb;
	/**
	 * Weak references let a tracked activity be collected once it is gone. Every access locks the
	 * list, and RemoveFromActivityList prunes cleared entries.
	 */
	protected LinkedList<WeakReference<Activity>> activityList;
	/**
	 * mRendererQueue is the queue last made current; the other three remember the last queue of
	 * each content type and are filled by setCurrentRendererQueue or createRendererQueues.
	 */
	private RendererQueue mRendererQueue=null, mRendererMusicQueue=null;
	private RendererQueue mRendererVideoQueue=null, mRendererPhotoQueue=null;
	private VideoLdmr mVideoRenderer=null;
	private ImageLdmr mImageRenderer=null;
	/**
	 * Bookmarks of the local renderers. They are read lazily from network-based preferences and
	 * also set by statusCallback when the local devices are discovered.
	 */
	private String mLocalVideoDmrBookmark, mLocalImageDmrBookmark;
	private Activity mSplashActivity=null;
    /**
     * Set by shutdown so that reportError stops opening dialogs while the app tears down.
     */
    boolean bExiting = false;
	private TMSMonitor mLocalServerMonitor;
    
    private MdnsManager mMdnsManager;
    private PVPhoneReceiver mPVPhoneReceiver;

	/**
	 * Assigned in the constructor, so getInstance returns this object from construction on, before
	 * onCreate runs.
	 */
	private static TwonkyRemoteApplication sInstance;
	private static String mLocaleLanguage;
	/**
	 * Makes a second initApplication call do nothing; shutdown and onTerminate clear it so the
	 * library can be started again.
	 */
	private boolean bIsAppInit = false;
	
	/**
	 * Remote end of the download service. It stays null until onServiceConnected, and while it is
	 * null downloadItem, uploadItem and the download-all progress handler send nothing.
	 */
	private Messenger mService = null;
    /**
     * Sent as replyTo in the registration message; its handler ignores every message it gets.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    
	private NotificationManager mNM = null;
	
	/**
	 * Created while the Application object is constructed, which happens on the main thread, so
	 * runnables passed to postToUiThread run on the main looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Activity that started the latest download or share. It hosts the sharing progress dialog and
	 * the email chooser, and it is cleared when it leaves the activity list.
	 */
	private Activity mDownloadingActivity = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Cancel request for the current download: the progress dialog sets it and update() reads it.
	 * It is only accessed under the lock on this.
	 */
	private boolean mDownloadCanceled = false;
	
    private static final String TAG = "TwonkyApp";

    public static final String EXIT_CODE="com.pv.twonkyremote.exitCode";
    /**
     * Filled once by getDisplayMetrics and reused for the life of the process.
     */
    private static DisplayMetrics sDisplayMetrics = null;

    public static final String LOCAL_PHOTO="Local Photo";

	public TwonkyRemoteApplication()
	{
		TwonkyRemoteApplication.sInstance = this;
	}

	
	@Override
	public void onCreate ()
	{
		super.onCreate();

		Log.i(TAG, "Starting TwonkyRemoteApplication: " + this);

		// The default handler is swapped first, so an exception thrown later in onCreate already
		// goes through the NMC cleanup.
		mOldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(mCleaningExceptionHandler);
		// tell Global Strings to init themselves
		Global.init(this);
		// remove leftovers of aborted downloads
		Global.removeTemporaryDownloads();
		
		// open database
		mUsageDb = new DBusage(this, "");
		mUsageDb.open();
		mThumbsDb = new DBthumbs(this);
		mThumbsDb.open();
		// The thumbnail cache prefers the largest standard artwork size over all queue types, as
		// computed by getMaxArtworkSize; the width, for example, is max(150, 114, 114) = 150.
		Graphic.PVSize sz = getMaxArtworkSize();
		mThumbsDb.setPreferredSize(sz.width, sz.height);
	
		// Created here rather than in initApplication, so activities can register before the
		// library has started.
		activityList = new LinkedList<WeakReference<Activity>>();

		// we're passing the thumbnail cache to the bitmap fetcher
		BitmapFetcher.setBitmapCache(mThumbsDb);
		
		// the density is used to compute the size of the icons needed
		BitmapData.setDisplayDensity(getDisplayMetrics().density);
		
		// use the icon resolver for the bitmaps of metadata records
		MetadataRecord.setBitmapResolver(new IconResolver(this));
		
		// add an nmc property resolver that adds nmc:xxxx properties based on
		// DIDL metadata
		MetadataRecord.addPropertyResolver(new NMCPropertyResolver());
		
		// hand the activity manager to the metadata cache
		MetadataCache.setActivityManager((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
		
		// initialize the NMC exception error handler
		int [][] aErrorStrings = {
    			{ 801, R.string.nmc_err_access_denied },
    			{ 501, R.string.nmc_err_action_failed_response },
    			{ 712, R.string.nmc_err_bad_metadata_response },
    			{ 7, R.string.nmc_err_bad_response },
    			{ 10, R.string.nmc_err_buffer_too_small },
    			{ 3, R.string.nmc_err_device_gone },
    			{ 4, R.string.nmc_err_device_not_activated },
    			{ 12, R.string.nmc_err_duplicate },
    			{ 14, R.string.nmc_err_failed },
    			{ 200, R.string.nmc_err_http_ok },
    			{ 714, R.string.nmc_err_illegal_mime_type },
    			{ 500, R.string.nmc_err_internal_error },
    			{ 402, R.string.nmc_err_invalid_args_response },
    			{ 702, R.string.nmc_err_invalid_current_tag_value_response },
    			{ 1, R.string.nmc_err_invalid_index },
    			{ 703, R.string.nmc_err_invalid_new_tag_value_response },
    			{ 2, R.string.nmc_err_invalid_param },
    			{ 5, R.string.nmc_err_invalid_upnp_device },
    			{ 0, R.string.nmc_err_no_error },
    			{ 6, R.string.nmc_err_no_response },
    			{ 9, R.string.nmc_err_not_found },
    			{ 13, R.string.nmc_err_not_implemented },
    			{ 8, R.string.nmc_err_out_of_memory },
    			{ 706, R.string.nmc_err_parameter_mismatch_response },
    			{ 11, R.string.nmc_err_power_down },
    			{ 412, R.string.nmc_err_precondition_failed },
    			{ 705, R.string.nmc_err_read_only_tag_response },
    			{ 704, R.string.nmc_err_required_tag_response },
    			{ 711, R.string.nmc_err_restricted_object_response },
    			{ 713, R.string.nmc_err_restricted_parent_response },
    			{ 710, R.string.nmc_err_seek_mode_not_supported },
    			{ 701, R.string.nmc_err_transition_not_available },
    			{ 20, R.string.nmc_err_user_aborted },
		};
		// Each row pairs an NMC error code with a string resource. For codes with no special case,
		// getErrorString turns an NMCException into text through getNMCErrorMessageId.
		NMCException.setErrorStrings(aErrorStrings);
}

	
	/**
	 * Start the library; until this is called, no networking
	 * will be done.
	 */
	public void initApplication()
	{
		Log.i(TAG, "init App with " + bIsAppInit);
		// Everything below runs at most once, until shutdown or onTerminate clears bIsAppInit.
		if (!bIsAppInit) {
		    String supportedVideoFormats = null;
		    String supportedImageFormats = null;
		    
		    // Only the first entry of each mime type array is used. If a resource or entry is
		    // missing, the failure is logged and the renderers get null format strings.
		    try {
		        supportedVideoFormats = getResources().getStringArray(R.array.mimetypes_av)[0];
		        supportedImageFormats = getResources().getStringArray(R.array.mimetypes_image)[0];
		    } catch(ArrayIndexOutOfBoundsException e) {
		        Log.e(TAG, "Could not read LDMR config files.");
		    } catch(android.content.res.Resources.NotFoundException e) {
                Log.e(TAG, "Could not read LDMR config files.");
            }
		    
			// A failure to create NMC is only logged; the rest of the setup still runs.
			try {
			    Log.d(TAG, "creating NMC");
			    NMC.getInstance();
            } catch (NMCException e) {
                Log.e(TAG, "error creating NMC");
                e.printStackTrace();
            }
			
			// The monitor has to exist before the renderers are initialised, because both init
			// calls receive it. This object observes it for server restart, scan and share events.
			mLocalServerMonitor = new TMSMonitor(this);
			mLocalServerMonitor.registerObserver(this);

			Log.d(TAG, "create new LDMRs");
			
			String friendlyName = getString(R.string.local_player);
			// The listener gets LOCAL_PHOTO as the image renderer's model name and the local
			// player name for video. statusCallback compares discovered devices with these two
			// names to store their bookmarks.
			fakeImgeLdmrListener listener = new fakeImgeLdmrListener(LOCAL_PHOTO, friendlyName);
			String localImageServerUuid = LOCAL_PHOTO;
			mImageRenderer = new ImageLdmr(listener, localImageServerUuid, supportedImageFormats);
			mImageRenderer.init(mLocalServerMonitor);
			mVideoRenderer = new VideoLdmr(this.getApplicationContext(), getString(R.string.local_player),  supportedVideoFormats);
			mVideoRenderer.init(mLocalServerMonitor);

			// setup bonjour
            mMdnsManager = new MdnsManager(this);
            // A failed mDNS setup is only logged, and mMdnsManager stays assigned even when init
            // throws.
            try {
                mMdnsManager.init();
            } catch (IOException e) {
                Log.e(TAG, "error creating MdnsManager");
                e.printStackTrace();
            }
			
			// connect to the download service
	        Intent intent = new Intent(this, DownloadService.class);
	        // Binding is asynchronous: mService is filled later in onServiceConnected, and a
	        // download requested before then is not sent.
	        bindService(intent, this, Context.BIND_AUTO_CREATE);
            mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            
			bIsAppInit = true;

			CacheFileAccessor.clearCacheStatic();

			// setupTMSBroadcastReceiver registers mReceiver every time it is called, so it relies
			// on bIsAppInit to run once per start.
			RegisterPhoneStateListener();
            setupTMSBroadcastReceiver();
            
			Log.i(TAG, "done creating application");
		}
	}
	
	
	@Override
	public void onTerminate ()
	{
		Log.e(TAG, "application onTerminate");
		
		// close open database
		mUsageDb.close();
		mUsageDb = null;

		// The fetcher's cache reference is cleared before the database it points to is closed.
		BitmapFetcher.setBitmapCache(null);
		mThumbsDb.close();
		mThumbsDb=null;
		
		if (mVideoRenderer != null) {
    		mVideoRenderer.onDestroy();
    		mVideoRenderer = null;
		}
		if (mImageRenderer != null) {
    		mImageRenderer.onDestroy();
    		mImageRenderer = null;
		}
		
		try {
		    mWebserver.destroy();
		} catch(Exception ex) {
		}
		mWebserver = null;
		
		if (mMdnsManager != null) {
		    mMdnsManager.close();
		    mMdnsManager = null;
		}
		// NMC is torn down only after the renderers, the webserver and mDNS have been released.
		NMC.onDestroy();
		
		bIsAppInit = false;
		// The monitor and mReceiver (registered by setupTMSBroadcastReceiver) exist only once
		// initApplication has run.
		if (mLocalServerMonitor != null) {
			mLocalServerMonitor.close();
			mLocalServerMonitor = null;
			CacheFileAccessor.clearCacheStatic();
			unregisterReceiver(mReceiver);
		}
		super.onTerminate();
	}


	public void setCurrentServer(String bookmark)
	{
		// Needs the usage database that onCreate opened; the bookmark goes straight to it.
		mUsageDb.setServer(bookmark);
	}
	
	
	public void itemPlayed (MetadataRecord itemData)
	{
		 // Nothing is tracked when the database is closed, when the record is null, or when the
		 // hash code, object type or bookmark is missing. The icon is optional and requested as a
		 // 72x72 bitmap URI.
		 if (mUsageDb != null && itemData != null) {
			String hashCode = itemData.getProperty("nmc:hashCode"); // required
   			String objectType = itemData.getProperty("ObjectType"); // required
   			String bookmark = itemData.getProperty("nmc:bookmark"); // required
   			String icon = itemData.getBitmapUri("nmc:icon",72,72); // optional;
				
			if (hashCode != null && objectType != null && bookmark != null)
			{
				mUsageDb.trackPlayed(hashCode, objectType, bookmark, icon);
			}
		 }
	}
	
	
	public void addToFavorites (MetadataRecord itemData)
	{
		String hashCode = itemData.getProperty("nmc:hashCode"); // required
		String objectType = itemData.getProperty("ObjectType"); // required
		String bookmark = itemData.getProperty("nmc:bookmark"); // required
		String icon = itemData.getBitmapUri("nmc:icon",72,72); // optional;

		if (hashCode != null && objectType != null && bookmark != null)
		{
			// A positive result means the favorite was added and zero means it was already there;
			// each case shows a toast with the title. A negative result, or a record that lacks a
			// required property, shows nothing.
			long ret =	mUsageDb.addFavorite(hashCode, objectType, bookmark, icon);
	        if ( ret > 0)
	        {
	            String message = getResources().getString(R.string.addedToFavorites, itemData.getProperty("Title"));
	            Toast.makeText(getApplicationContext(), message.toString(), Toast.LENGTH_SHORT).show();
	        }
	        else if (ret == 0)
	        {
	        	String message = getResources().getString(R.string.alreadyInFavorites, itemData.getProperty("Title"));
	            Toast.makeText(getApplicationContext(), message.toString(), Toast.LENGTH_SHORT).show();
	        }
		}
	}
	
	/**
	 * Remove an item from the favorites list. Returns the result of the
	 * database delete, or false if the item has no hash code.
	 */
	public boolean deleteFromFavorites (MetadataRecord itemData)
	{
   		String hashCode = itemData.getProperty("nmc:hashCode"); // required

   		if (hashCode != null) {
   			return mUsageDb.deleteFavorite(hashCode);
   		} else {
   			return false;
   		}
	}
	
	/**
	 * 
	 * @param objectType the object type of the records to return
	 * @param maxItems the maximum number of records, or 0 or less for no limit
	 * @return a Collection of recently played MetadataRecords of the given type
	 */
	public Collection<MetadataRecord> getRecentlyPlayed (String objectType, int maxItems)
	{
		LinkedList <MetadataRecord> ret = new LinkedList<MetadataRecord>();
	   	Cursor cursor = getUsageDb().getRecentlyPlayed(0);
     	
       	// A null cursor gives an empty list rather than null, so callers can always iterate the
       	// result.
       	if (cursor == null) {
       		return ret;
       	}
       	
    	// Rows are scanned in cursor order until maxItems matching records are collected; when
    	// maxItems is 0 or less, every row is scanned. Example: maxItems 2, objectType A, and rows
    	// of types A, B, A, A returns rows 0 and 2, and the loop stops before row 3.
    	for (int i = 0; i < cursor.getCount() && (maxItems <= 0 || ret.size() < maxItems); i += 1) {
    		cursor.moveToPosition(i);
			// The object type comes from the stored hash code itself; that hash code is parsed
			// into the property map that becomes the record.
			HashMap <String, String> parsedHashCode = NMCContext.parseHashCode(cursor.getString(cursor.getColumnIndex("hashcode")));
    		String hashCodeObjectType = parsedHashCode.get("ObjectType");
    		if (hashCodeObjectType != null) {
    			if (hashCodeObjectType.equals(objectType)) {
    				// The database columns are added under nmc: keys so the record carries its
    				// hash code, bookmark, server and icon. nmc:isDirectory is true only for type
    				// Directory.
    				parsedHashCode.put("nmc:hashCode", cursor.getString(cursor.getColumnIndex("hashcode")));
    				parsedHashCode.put("nmc:bookmark", cursor.getString(cursor.getColumnIndex("bookmark")));
    				parsedHashCode.put("nmc:serverHashCode", cursor.getString(cursor.getColumnIndex("server")));
    				parsedHashCode.put("nmc:icon", cursor.getString(cursor.getColumnIndex("icon")));
    				parsedHashCode.put("nmc:isDirectory", (hashCodeObjectType.equals("Directory") ? "true" : "false"));

    				// The cursor position is used as the record index, not the position in the
    				// result, so indexes have gaps where rows of other types were skipped.
    				MetadataRecord rec = new MetadataRecord(i, parsedHashCode);
    				ret.add(rec);
    			} 
    		}
    	}
    	cursor.close();
    	
    	return ret;
	}
	
	/**
	 * 
	 * @param objectType the object type of the records to return, or "Unknown" for all types
	 * @return a Collection of favorite MetadataRecords of the given type
	 */
	public Collection<MetadataRecord> getFavorites (String objectType)
	{
		LinkedList <MetadataRecord> ret = new LinkedList<MetadataRecord>();
	   	Cursor cursor = getUsageDb().getFavorites();
     	
       	if (cursor == null) {
       		return ret;
       	}
       	
    	for (int i = 0; i < cursor.getCount(); i += 1) {
    		cursor.moveToPosition(i);
			HashMap <String, String> parsedHashCode = NMCContext.parseHashCode(cursor.getString(cursor.getColumnIndex("hashcode")));
    		String hashCodeObjectType = parsedHashCode.get("ObjectType");
    		if (hashCodeObjectType != null) {
    			// The value Unknown selects favorites of every type; rows whose hash code yields
    			// no ObjectType are still skipped.
    			if (hashCodeObjectType.equals(objectType) || "Unknown".equals(objectType)) {
    				parsedHashCode.put("nmc:hashCode", cursor.getString(cursor.getColumnIndex("hashcode")));
    				parsedHashCode.put("nmc:bookmark", cursor.getString(cursor.getColumnIndex("bookmark")));
    				parsedHashCode.put("nmc:serverHashCode", cursor.getString(cursor.getColumnIndex("server")));
    				parsedHashCode.put("nmc:icon", cursor.getString(cursor.getColumnIndex("icon")));
    				parsedHashCode.put("nmc:isDirectory", (hashCodeObjectType.equals("Directory") ? "true" : "false"));

    				// As in getRecentlyPlayed, the index is the cursor position, so skipped rows
    				// leave gaps.
    				MetadataRecord rec = new MetadataRecord(i, parsedHashCode);
    				ret.add(rec);
    			} 
    		}
    	}
    	cursor.close();
    	
    	return ret;
	}
	
	
	/**
	 * Get the Local Video Renderer
	 * 
	 * @return the video renderer created in initApplication, or null before that
	 */
	public VideoLdmr getLocalVideoRenderer()
	{
		return mVideoRenderer;
	}
	public String getLocalVideoRendererBookmark ()
	{
		// A null preference value is not cached, so each call reads the preference again until a
		// bookmark is found or set.
		if (mLocalVideoDmrBookmark ==null)
		{
			mLocalVideoDmrBookmark=Global.getNetworkBasedPreferenceString("localVideoBookmark", null);
		}
		return mLocalVideoDmrBookmark;		
	}
	
	/**
	 * Replaces only the cached value; the preference is not written.
	 */
	public void setLocalVideoRendererBookmark(String bookmark)
	{
		mLocalVideoDmrBookmark =bookmark;
	}
		
	public ImageLdmr getLocalImageRenderer()
	{
		return mImageRenderer;
	}

	public String GetLocalImageDmrBookmark ()
	{
		if (mLocalImageDmrBookmark ==null)
		{
			// Lazy like the video bookmark: a null value is read again on the next call.
			// statusCallback can also fill it.
			mLocalImageDmrBookmark=Global.getNetworkBasedPreferenceString("localPhotoBookmark", null);
		}
		return mLocalImageDmrBookmark;
	}

	/**
	 * Chooses the player activity in two steps: local or remote renderer, then music, videos or
	 * photos. A null queue or any other queue type gives null, which launchPlayerClass treats as
	 * failure.
	 */
	public Class getPlayerClass (RendererQueue q)
	{
		Class ret = null;
		if (q == null) {
		} else if (q.IsLocalRenderer()) {
			if (q.GetQueueType() == QueueType.MUSIC) {
				ret = LocalMusic.class;
			} else if (q.GetQueueType() == QueueType.VIDEOS) {
				ret = LocalVideo.class;
			} else if (q.GetQueueType() == QueueType.PHOTOS) {
				ret = LocalPhoto.class;
			}
		} else {
			if (q.GetQueueType() == QueueType.MUSIC) {
				ret = RemoteMusic.class;
			} else if (q.GetQueueType() == QueueType.VIDEOS) {
				ret = RemoteVideo.class;
			} else if (q.GetQueueType() == QueueType.PHOTOS) {
				ret = RemotePhoto.class;
			}
		}
		return ret;
	}


	/**
	 * Returns false and starts nothing when there is no player class; otherwise the queue also
	 * becomes the current queue before the activity starts.
	 */
	public boolean launchPlayerClass(Activity me, RendererQueue queue, boolean bBringFront)
	{
		boolean ret = true;
		
		Class aClass = getPlayerClass(queue);
		if (aClass != null) {
			Intent intent = new Intent(me, aClass);
			if (queue != null) {
				intent.putExtra("ContentType", queue.GetQueueType());
				intent.putExtra("NewTask",true);
			    setCurrentRendererQueue(queue);
			    Log.v(TAG, "sending renderer " + queue);
			}
			
		    // Without bBringFront the player starts in a new task and clears the activities above
		    // it. With it, an existing instance is moved to the front instead of a new one being
		    // stacked.
		    if (!bBringFront) {
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				me.startActivity(intent);
		    } else {
		        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				me.startActivity(intent);
		    }
		} else {
			Log.e(TAG, "Player Class not defined");
			ret = false;
		}
		
		
		return ret;
	}

	
   	/**
   	 * Takes the largest width over the standard sizes of every queue type; onCreate uses the
   	 * result as the thumbnail cache's preferred size.
   	 */
   	public Graphic.PVSize getMaxArtworkSize()
    {
		Graphic.PVSize ret = new Graphic.PVSize(0,0);
        for (QueueType t: QueueType.values())
		{
			Graphic.PVSize s = getStdArtworkSize(t);
			ret.width = Math.max(ret.width, s.width);
			ret.height = Math.max(ret.width, s.height);
		}
		return ret;
    }
    
	/**
	 * Music art is a 150x150 square and video and photo art is 114x171 portrait; any other queue
	 * type keeps the 150x150 default.
	 */
	public Graphic.PVSize getStdArtworkSize(QueueType queueType)
	{
    	// start off with a square
		Graphic.PVSize ret = new Graphic.PVSize(150,150);
    	switch(queueType)
    	{
    	case MUSIC:
    		ret.width = 150;
    		ret.height = 150;
    	    break;
    	case VIDEOS:
    		ret.width = 114;
    		ret.height = 171;
    	    break;
    	case PHOTOS:
    		ret.width = 114;
    		ret.height = 171;
    	    break;
    	default:
    	    break;
		}
    	return ret;
	}

    /**
     * Metrics are read once from the default display and cached statically. If the window manager
     * is unavailable, null is returned and the read is tried again on the next call.
     */
    public DisplayMetrics getDisplayMetrics()
    {
    	if (sDisplayMetrics == null)
    	{
    		WindowManager wmgr = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
    		if (wmgr != null)
    		{
    			sDisplayMetrics = new DisplayMetrics();
    			wmgr.getDefaultDisplay().getMetrics(sDisplayMetrics);
    		}
    	}
    	
    	return sDisplayMetrics;
    }

	public DBusage getUsageDb()
	{
		return mUsageDb;
	}
        
	public RendererQueue getCurrentRendererQueue()
	{
		return mRendererQueue;		
		
	}

    /**
     * Only music, video and photo queues are stored: the queue becomes both the overall current
     * queue and the current queue of its type. A null queue or any other type changes nothing.
     */
    public void setCurrentRendererQueue(RendererQueue q)
    {
    	if (q != null) {
    		QueueType t = q.GetQueueType();
    	
    		if (t == QueueType.MUSIC) {
    			mRendererQueue = q;
    			mRendererMusicQueue = q;
    		} else if (t == QueueType.VIDEOS) {
    			mRendererQueue = q;
    			mRendererVideoQueue = q;
    		} else if (t == QueueType.PHOTOS) {
    			mRendererQueue = q;
    			mRendererPhotoQueue = q;
    		}
    	}
    }
    
    /**
     * Returns the queue remembered for that type, or null for any other type or before one has
     * been set.
     */
    public RendererQueue getCurrentRendererQueue(QueueType queueType)
    {
    	return (queueType == QueueType.MUSIC ? this.mRendererMusicQueue : 
    		(queueType == QueueType.VIDEOS ? mRendererVideoQueue :
    			(queueType == QueueType.PHOTOS ? mRendererPhotoQueue : null)));
    }
    
    /**
     * Unlike the one-argument form, this always replaces the overall current queue, even with null
     * or with a type outside the three known ones; such a type updates no per-type slot.
     */
    public void setCurrentRendererQueue(QueueType queueType, RendererQueue q)
    {
    	Log.d(TAG, "setCurrentRendererQueue(" + queueType + ", " + q + ")");
    	if (queueType == QueueType.MUSIC) {
    		mRendererMusicQueue = q;
    	} else if (queueType == QueueType.VIDEOS) {
    		mRendererVideoQueue = q;
    	} else if (queueType == QueueType.PHOTOS) {
    		mRendererPhotoQueue = q;
    	}
    	
    	mRendererQueue = q; // assume the queue sent in will be made the default
    }
    
    /**
     * Fills only the per-type slots that are still null, each with a queue on the default renderer
     * that GlobalDeviceManager returns for argument 1, 2 or 3. Existing queues are kept, and
     * mRendererQueue is not touched.
     */
    public void createRendererQueues()
    {
    	Log.d(TAG, "createRendererQueues");
    	if (mRendererMusicQueue == null) {
    		 String rendererDefault = GlobalDeviceManager.GetDefaultRenderer(1);
    		 mRendererMusicQueue = new RendererQueue(rendererDefault, QueueType.MUSIC);
    	}
    	if (mRendererVideoQueue == null) {
    		 String rendererDefault = GlobalDeviceManager.GetDefaultRenderer(2);
    		 mRendererVideoQueue = new RendererQueue(rendererDefault, QueueType.VIDEOS);
    	}
    	if (mRendererPhotoQueue == null) {
    		 String rendererDefault = GlobalDeviceManager.GetDefaultRenderer(3);
    		 mRendererPhotoQueue = new RendererQueue(rendererDefault, QueueType.PHOTOS);
    	}
    }
	
    /**
     * The flag follows the argument, so passing null has the same effect as resetBeamIntentData.
     */
    public void setBeamIntentData(BeamIntentData aData) {
    	mBeamData = aData;
    	if (mBeamData != null) {
    		mBeamDataSet = true;
    	} else {
    		mBeamDataSet = false;
    	}
    }
    
    public BeamIntentData getBeamIntentData() {
    	return mBeamData;
    }
    
    public boolean isBeamIntentDataSet() {
    	return mBeamDataSet;
    }
    
    public void resetBeamIntentData() {
    	mBeamData = null;
    	mBeamDataSet = false;
    }
    
    public int getLaunchType() {
    	return mLaunchType;
    }
    
    public void setLaunchType(int twonkyLaunchDefault) {
    	mLaunchType = twonkyLaunchDefault; 
    }

	/**
	 * Get the application instance
	 * 
	 * @return the application object
	 */
	public static TwonkyRemoteApplication getInstance()
	{
		return TwonkyRemoteApplication.sInstance;
	}

	
	/**
	 * Always reports success without recording anything; activities are tracked through
	 * AddToActivityList.
	 */
	boolean registerActivity(Activity aActivity)
	{
		return true;
	}
	
	
	/**
	 * NMC errors are mapped by code. Codes 3, 5, 6 and 9000 share the lost-device text, -3 and -4
	 * have their own strings, -1 keeps the exception message, and any other code uses the
	 * exception's message id. A non-NMC throwable uses its own message.
	 */
	private String getErrorString (Throwable err)
	{
		String str = null;
		if (err instanceof NMCException) {
			int error = ((NMCException)err).getNMCError();
			switch(error) {
				case 3:
				case 5:
				case 6:
				case 9000:
					str = getApplicationContext().getString(R.string.lostDeviceDialogMessage);
					break;
				case -3:
                    str = getApplicationContext().getString(R.string.playerLost);
				    break;
				case -4:
				    str = getApplicationContext().getString(R.string.localServerError);
				    break;
				case -1:
				    // no wifi: its dialog (type 3) shows its own title and message
				    str = err.getMessage();
				    break;
				default:
					str = getApplicationContext().getString(((NMCException)err).getNMCErrorMessageId());
					break;
			}
		} else {
			str = err.getMessage();
		}
		
	    return str;
	}
	
	/**
	 * Every error gets the same fatal-error title, whatever the throwable.
	 */
	private String getErrorTitleString (Throwable err)
	{
		String result = null;
		result = getApplicationContext().getString(R.string.fatalErrorTitle);
		
	    return result;
	}
	
	/**
	 * The type starts at 1, or 2 when there is a retry action, and some codes override it.
	 * Example: code 3 with a retry action gives 4, code -1 gives 3, and code -2 from a non-NMC
	 * throwable with a retry action stays 2.
	 */
	private int getErrorType(int error, Runnable retryAction)
	{
		int errorDialogType = 1;
		if (retryAction != null) {
		    errorDialogType = 2;
		}
		switch(error) {
			case 3:
			case 5:
			case 6:
			case 9000:
			case -3:
                errorDialogType = 4;
			    break;
			case -4:
			    errorDialogType = 4;
			    break;
			case -1:
				errorDialogType = 3;
				break;
		}
		
		return errorDialogType;
	}

	/**
	 * True only for a non-null BSSID that differs from the all-dashes pattern.
	 */
	public static boolean isWifiAvailable()
	{
	    String id = getNetworkId();
	    return (id != null && !id.equals("--.--.--.--.--.--"));
	}

	public static String getNetworkId()
	{
	    ShareSettingsHelper.NetworkID nid = ShareSettingsHelper.getNetworkID(getInstance());
	    // Null when the helper returns no network id.
	    return (nid != null ? nid.mBSSID : null);
	}
	
	/**
	 * A non-NMC throwable gets -2, which no switch in this class handles, so it takes the default
	 * message and dialog type.
	 */
	private int getErrorCode(Throwable err)
	{
		int error = -2;
		if (err instanceof NMCException) {
			error = ((NMCException)err).getNMCError();
		}
	    return error;
	}

	/**
	 * To open the dialog that displays the error
	 * 
	 * @param aErrorCode is the NMC error code
	 * @param string is the error message
	 * @param r is run when the user chooses to retry, may be null
	 */
	public void reportError(int aErrorCode, String string, Runnable r) {
		// Wraps a raw code and message in an NMCException so they go through the same mapping as
		// thrown errors; the TMS broadcast receiver uses this with -4.
		NMCException err = new NMCException(string, aErrorCode);
		reportError(err, r);
	}
	
	public void reportError(Throwable err)
	{
	    reportError (err, null);
	}
	
	/**
	 * A dialog opens only when none is showing, shutdown has not begun and the launch mode does
	 * not suppress the code. Otherwise the error is dropped and mRetryAction keeps its old value.
	 * Any exception while building or starting the dialog is logged and swallowed.
	 */
	public void reportError(Throwable err, Runnable retryAction)
	{
	    try {
    	    String str = getErrorString(err);
    	    String title = getErrorTitleString(err);
    	    int errCode = getErrorCode(err);
    	    int errorDialogType = getErrorType(errCode, retryAction);
    	    if (!bErrorDialogIsShowing && !bExiting && !supressError(errCode)) {
    	        bErrorDialogIsShowing = true;
    	        Intent intent = new Intent(this, ErrorDialogActivity.class);
    	        intent.putExtra("ErrorDialogMessage", str);
    	        intent.putExtra("ErrorDialogTitle", title);
    	        mRetryAction = retryAction;
    	        intent.putExtra("ErrorDialogType", errorDialogType);
    	        if (mRetryAction != null) {
    	            intent.putExtra("ShowRetryButton", true);
    	        }
    	        // The Application context is not an activity, so the dialog activity has to start
    	        // in a new task.
    	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        startActivity(intent);
                Log.d(TAG, "Excpetion:" + err.toString());
    	    }
	       } catch(Exception ex) {
               Log.d(TAG, "Excpetion:" + ex.toString());
	       }
	}
	
	private boolean supressError (int errCode) 
	{
		boolean bSupress = false;
		// Suppression applies only in launch type 2, and there -4 local-server errors still show.
		if (mLaunchType == 2) {
			switch(errCode) {
			case 3:
			case 5:
			case 6:
			case 9000:
            case -3:
            case -1:
				bSupress = true;
				break;
			}
		}
		return bSupress;
	}
	
	public void onErrorDialogClick(int aAction)
	{
		// Clears the showing flag first so that a new dialog can open.
		bErrorDialogIsShowing= false;

		switch (aAction)
		{
			// Action 3 runs the retry and then continues into the action 5 check, as there is no
			// break. If the network id has no BSSID there, a type 3 dialog is opened again.
			case 3:
				if (mRetryAction != null) {
					Log.w(TAG, "running the diaglog");
					mRetryAction.run();
				}
			case 5:
				ShareSettingsHelper.NetworkID nid = ShareSettingsHelper.getNetworkID(this);
				if (nid.mBSSID == null) {
					bErrorDialogIsShowing = true;
					Intent intent = new Intent(this, ErrorDialogActivity.class);
					intent.putExtra("ErrorDialogType", 3);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Tears down through shutdown and then ends the VM, so nothing after this call runs.
	 */
	public void exit(Activity activity)
	{
		shutdown(activity);
		System.exit(0);
	}

	void restart(TwonkyRemoteActivity mParentActivity)
	{
		Log.e("TwonkyApp", "restart");
		
		new Intent(mParentActivity, SplashScreen.class);
		// Relaunches through an implicit action intent in a new task; the platform resolves which
		// activity handles it.
		Intent defaultIntent = new Intent("com.pv.RELAUNCH");
		defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mParentActivity.startActivity(defaultIntent);
	}

	void shutdown(Activity activity)
	{
		// Order of teardown: video playback and renderers, then NMC, then every tracked activity
		// is finished, then the local server and download service stop. Clearing bIsAppInit lets
		// initApplication run again.
		bExiting = true; // we're set the flag to prevent new error messages
		if (mVideoRenderer != null) {
		    mVideoRenderer.disablePlayback();
		    mVideoRenderer.onDestroy();
		}
		bIsAppInit = false;
		TwonkySystem.stopRenderers();
		TwonkySystem.stopNMC();
		FinishAndRemoveAllActivity();
		Log.i("TwonkyApp", "RemoveAll done");
		CleanupBeforeExit(activity);
		Log.i("TwonkyApp", "shutdown done");
	}
	
    public void setReferenceToSplashActivity (Activity aSplashActivity)
    {
    	mSplashActivity = aSplashActivity;
    }
    
    /**
     * Finishes the stored splash activity, if any, and drops the reference either way.
     */
    public void killSplashBackDropActivity ()
    {
    	if (mSplashActivity != null) {
			mSplashActivity.finish();
		}
    	mSplashActivity = null; 
    }
    
	/*
	 * Tracks an activity so that it can be finished when the application exits.
	 */
	public boolean AddToActivityList (Activity activity)
	{
		synchronized (activityList) {
			// Duplicates are not checked, so adding the same activity twice creates two entries;
			// RemoveFromActivityList drops both.
			activityList.add(new WeakReference<Activity>(activity));
		}
		return true;
	}
	
	/**
	 * Removes every entry for this activity and every entry whose activity has been collected. It
	 * also forgets the activity as the downloading activity, so no later dialog or chooser starts
	 * from it. Always returns true.
	 */
	public boolean RemoveFromActivityList (Activity activity)
	{
		synchronized (activityList) {
			for (Iterator<WeakReference<Activity>> it = activityList.iterator(); it.hasNext(); ) {
				WeakReference<Activity> weakref = it.next();
				if (activity == weakref.get() || weakref.get() == null) {
					// get rid of activites that have stop from the list; also
					// get rid of any activities that have disappeared
					it.remove();
				}
			}
		}
		
		if (mDownloadingActivity == activity) {
			mDownloadingActivity = null;
		}
		
		return true;
	}
	
	/**
	 * Finishes each live activity and empties the list, all under the list lock; collected entries
	 * are just dropped.
	 */
	private void FinishAndRemoveAllActivity()
	{
		synchronized (activityList) {
			for (Iterator<WeakReference<Activity>> it = activityList.iterator(); it.hasNext(); ) {
				WeakReference<Activity> weakref = it.next();
				if (weakref.get() != null) {
				Activity a = weakref.get();
				a.finish();
				}
				it.remove();
			}
		}
	}
	
	/**
	 * Stops the local server through a helper built on the given activity, then stops and unbinds
	 * the download service and clears the file cache.
	 */
	private void CleanupBeforeExit(Activity activity)
	{
		Log.d(TAG, "CleanupBeforeExit, stopping TMS"); 
		// shutdown the tms service on exit
		ServiceHelper helper = new ServiceHelper(activity);
		helper.stopTms();

        Intent intent = new Intent(this, DownloadService.class);
        stopService(intent);
        unbindService(this);

		CacheFileAccessor.clearCacheStatic();

	}
	
	/**
	 * Compares exact classes, so a subclass instance does not match. With several matches the loop
	 * goes on and returns the last one in the list, or null when none matches.
	 */
	public Activity FindActivityInList(Class activityClass)
	{
		Activity activity = null;
		synchronized (activityList) {
			for (Iterator<WeakReference<Activity>> it = activityList.iterator(); it.hasNext(); ) {
				WeakReference<Activity> weakref = it.next();
				if (weakref.get() != null && weakref.get().getClass() == activityClass) {
					activity = weakref.get();
				}
			}
		}
		return activity;
	}
		
    /**
     * The first call creates and runs a webserver for the Uri. If running fails, the server is
     * destroyed, the field is reset to null and the IOException is rethrown, so the next call
     * starts over. Later calls only point the running server at the new Uri.
     */
    public void restartWebserverForUri (Uri aUri)
    throws IOException
    {
        if (mWebserver == null) {
            mWebserver = new Webserver(this, aUri);
            try {
                mWebserver.run();
            } catch(IOException ex) {
                try {
                    mWebserver.destroy();
                } catch(Exception e) {}
                mWebserver = null;
                throw ex;
            }
        } else {
            mWebserver.setUri(aUri);
        
        }
    }
	
    public Webserver getWebserver()
    {
        // non-null indicates that it is ok, webserver is bound to a Uri
        return mWebserver;
    }
    
    public TMSMonitor getLocalServerMonitor ()
    {
    	return mLocalServerMonitor;
    }
	
	/**
	 * Called when the local server reports an error
	 */
    @Override
	public void onServerError (TMSMonitor mon, Throwable t)
	{
    	Log.e(TAG, "Local server error received: " + t);
	}

	@Override
	public void onServerRestart(TMSMonitor mon, Intent intent)
	{
		Log.i(TAG, "Local server restart received.");
		// The local server is renamed in the device manager only when it is the default server and
		// the intent carries a non-null friendlyname; otherwise the restart is only logged.
		if (GlobalDeviceManager.isDefaultServerLocal()) {
			String newName = intent.getStringExtra("friendlyname");
			if (newName != null) {
				Log.i(TAG, "Local server name change to \""+ newName + "\".");
				GlobalDeviceManager.changeDefaultServerName(newName);
			}
		}
	}

	@Override
	public void onServerScanCompleted(TMSMonitor mon, Intent intent)
	{
		Log.i(TAG, "Local server scan complete received.");
	}

	@Override
	public void onServerScanStarted(TMSMonitor mon, Intent intent)
	{
		Log.i(TAG, "Local server scan start received.");
	}

    
	@Override
	public void onServerShareChange(TMSMonitor mon, String cmd)
	{
		Log.i(TAG, "Local server share change to " + cmd + " received.");
	}

	@Override
	public void onServerStarted(TMSMonitor mon, Intent intent)
	{
		Log.i(TAG, "Local server start received.");
	}

	@Override
	public void onServerStopped(TMSMonitor monitor, Intent intent)
	{
		// ignore
	}

    /**
     * Remembers the activity for later UI and requests a plain download; nothing happens while the
     * service is not connected.
     */
    public void downloadToLocal(Activity activity, MetadataRecord itemData, int type)
    {
        Log.d(TAG, "downloadToLocal");
        
        mDownloadingActivity = activity;
        downloadItem(itemData, type, false);
    }
    
    /**
     * Shows the sharing progress dialog before requesting the download, and marks the request so
     * that update() mails the file when it completes.
     */
    public void shareByEmail(Activity activity, MetadataRecord itemData, int type)
    {
        Log.d(TAG, "shareByEmail");
        
        mDownloadingActivity = activity;
        startProgressDialogForSharing();
        downloadItem(itemData, type, true);
    }
    
    
    /**
     * Clears any earlier cancel request, then sends message 102 carrying the record. Its bundle
     * holds the bookmark, the media type and, only when sharing, share=true. A failed send is
     * passed to reportError.
     */
    private void downloadItem(MetadataRecord itemData, int type, boolean share)
    {
        Log.d(TAG, "downloadItem() type[" + type + "] share[" + share + "]");
    	if (mService != null) {
    		clearCurrentDownloadingCanceled();
	        Message msg = Message.obtain(null, 102, itemData);
	        Bundle bundle = new Bundle();
            String bookmark = itemData.getProperty("nmc:bookmark");
	        bundle.putString("bookmark", bookmark);
	        bundle.putInt("mediatype", type);
	        if (share) {
	            bundle.putBoolean("share", true);
	        }
	        msg.setData(bundle);
	        try {
	            mService.send(msg);
	        } catch(RemoteException ex) {
	            reportError(ex);
	        }
    	}
    }


    private void sendByEmail(String path, String Title)
    {
        Log.d(TAG, "sendByEmail path[" + path + "]");
        
        Intent email_intent = new Intent(Intent.ACTION_SEND);
        email_intent.setType("plain/text");        
        email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, Title);
        email_intent.putExtra(android.content.Intent.EXTRA_STREAM, 
                Uri.parse("file://" + path)); 
        email_intent.putExtra(android.content.Intent.EXTRA_TEXT, " ");
        email_intent.setType("message/rfc822");
        if (mDownloadingActivity != null) {
            mDownloadingActivity.startActivity(Intent.createChooser(email_intent, "Send mail..."));
        }
    }
	

    /**
     * Any message text is shown as a toast on the main thread, and then the status drives the
     * notification and the cancel flag. A cancel set from the progress dialog takes effect at the
     * next started or progress event, which cancels the task.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        if (observable instanceof DownloadService.DownloadTask) {
            DownloadService.DownloadTask task = (DownloadService.DownloadTask)observable;
            DownloadService.TransferMessage msg = (DownloadService.TransferMessage)data;
            
            if (msg.getText() != null && msg.getText().length() > 0) {
                Log.d(TAG, "download message:" + msg.getText());
                postToUiThread(new ToastRunnable(this, msg.getText()));
            }
            
            switch(msg.getStatus()) {
            
            case TRANSFER_STARTED:
                Log.d(TAG, "TRANSFER_STARTED");
                // The earlier notification is removed first; if a cancel is pending, the task is
                // cancelled instead of showing a new one.
                mNM.cancel(NOTIFICATION_DOWNLOAD_STARTED);
                if (isCanceledCurrentDownloading()) {
                    task.cancel();
                } else {
                    String title = task.getTitle();
                    // create a notification
                    CharSequence text = getResources().getString(R.string.downloadingNotification, title);
                    Log.d(TAG, text.toString());
                    Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent; tapping the
                    // notification opens the download manager screen.
                    PendingIntent launchIntent = PendingIntent.getActivity(this, 0, new Intent(this, DownloadManagerScreen.class), PendingIntent.FLAG_CANCEL_CURRENT);
                    notification.setLatestEventInfo(this, text, title, launchIntent);
                    mNM.notify(NOTIFICATION_DOWNLOAD_STARTED, notification);
                }
                break;
                
            case TRANSFER_PROGRESS:
                if (isCanceledCurrentDownloading()) {
                    Log.d(TAG, "cancel current download");
                    task.cancel();
                }
	            break;
	            
            case TRANSFER_COMPLETE:
                Log.d(TAG, "TRANSFER_COMPLETE: " + task.getTitle());
                // On completion the message text carries the saved file path, which becomes the
                // playlist entry; the mailed file name is built from the task's path and extension
                // instead.
                String path = msg.getText().toString(); // the successful path
                createM3UPlaylist(task, path);
                mNM.cancel(NOTIFICATION_DOWNLOAD_STARTED);
                
                // Only share requests that were not cancelled are mailed.
                // finalizeCurrentDownloading then clears the cancel flag and closes the progress
                // dialog.
                if (task.isForShare() && !isCanceledCurrentDownloading()) {
                    sendByEmail(task.getPath() + task.getExtension(), task.getTitle());
                }
                finalizeCurrentDownloading();
                break;
                
            case TRANSFER_ERROR:
                Log.d(TAG, "DOWNLOAD_ERROR: " + task.getTitle());
                mNM.cancel(NOTIFICATION_DOWNLOAD_STARTED);
                finalizeCurrentDownloading();
                postToUiThread(new ToastRunnable(this, msg.getText()));
                break;
	        case TRANSFER_CANCELLED:
	            Log.d(TAG, "TRANSFER_CANCELLED: " + task.getTitle());
	            mNM.cancel(NOTIFICATION_DOWNLOAD_STARTED);
	            finalizeCurrentDownloading();
	            break;
            }            
        }
    }
    
    
    /**
     * Runs on the main thread and replaces any open progress dialog with a cancellable one.
     * Cancelling that dialog sets the shared cancel flag, which update() acts on at the next
     * started or progress event. Null or empty text shows nothing.
     */
    public class ProgressShowRunnable implements Runnable
    {
        private Context mContext = null;
        private CharSequence mText = null;
        
        public ProgressShowRunnable (Context context, CharSequence text)
        {
            mContext = context;
            mText = text;
        }
        
        @Override
        public void run()
        {
            if (mContext != null && mText != null && mText.length() > 0) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                try  {
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setMessage(mText);
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel (DialogInterface arg0)
                        {
                            cancelCurrentDownloading();
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                    mProgressDialog.show();
                } catch(Exception ex) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
    }
    
    
    /**
     * Shows a long toast and ignores null or empty text, so callers can pass message text without
     * checking it.
     */
    private class ToastRunnable implements Runnable
    {
        private Context mContext = null;
        private CharSequence mText = null;
        
        public ToastRunnable (Context context, CharSequence text)
        {
            mContext = context;
            mText = text;
        }
        
        @Override
        public void run()
        {
            int duration = Toast.LENGTH_LONG;
            if (mContext != null && mText != null && mText.length() > 0) {
                Toast.makeText(mContext, mText, duration).show();
            }
        }
    }
    
    
    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder)
    {
        Log.d(TAG, "Service connected: " + cn);
        // Stores the messenger and registers with message 100, which carries this object and has
        // replyTo set to mMessenger; a failed send goes to reportError.
        mService = new Messenger(binder);
        try {
            Message msg = Message.obtain(null, 100, this);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException ex) {
            reportError(ex);
        }
    }

    
    @Override
    public void onServiceDisconnected(ComponentName cn)
    {
        // Only logs; mService is not cleared here.
        Log.d(TAG, "Service disconnected: " + cn);
    }
    

    private class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage (Message msg) {
        }
    }
    

    /**
     * Any running bulk download is cancelled and its observers removed before a new run replaces
     * it, so one run is active at a time. This object observes the new run, which executes on its
     * own thread.
     */
    public void downloadAll(DownloadType type, String bookmark, MetadataRecord parentFolder, String destServer) {
	    if (mDownloadAll != null) {
	        Log.d(TAG, "Cancelling download All");
	        mDownloadAll.cancel();
	        mDownloadAll.unregisterAll();
	        mDownloadAll = null;
	    }
	    
	    Log.d(TAG, "Starting Download All");
	    mDownloadAll = LibDownloadAll.DownloadAll(type, bookmark, parentFolder, destServer);
		 if (!mDownloadAll.isObserverRegistered(this)) {
			 mDownloadAll.registerObserver(this);
		 }
	    new Thread(mDownloadAll).start();
    }
	
    private boolean isDownloadAllActive()
    {
    	return (mDownloadAll != null);
    }
	
    /**
     * Each item the bulk run reports becomes one download-service request, sent on the main
     * thread. eDownloadPhone sends 102 as downloadItem does, eCopyServer sends 105 as uploadItem
     * does, and any other type sends -1. The destination server and folder name are added only
     * when they are non-empty.
     */
    @Override
    public void onDownloadAllProgress (final DownloadAllRunnable DownloadAll, final String destServer, final DownloadType type, final String foldername, final MetadataRecord item, final int numdownloaded, final int itemCount) {
    	Log.d(TAG, "DownloadAllProgress " + numdownloaded + " of " + itemCount);
    	
    	postToUiThread(new Runnable() {
    		public void run() {
			    if (mService != null) {
       				int dlMessage = -1;
       				switch (type) {
       				case eDownloadPhone:
       					dlMessage = 102;
       					break;
       				case eCopyServer:
       					dlMessage = 105;
       					break;
       				default:
       					break;
       				}
        	        Message msg = Message.obtain(null, dlMessage, item);
        	        Bundle bundle = new Bundle();
        	        String bookmark = item.getProperty("nmc:bookmark");
        	        bundle.putString("bookmark", bookmark);
       				
       				if (destServer != null && destServer.length() > 0) {
           	            bundle.putString("destserver_bookmark", destServer);
       				}
       				if (foldername != null && foldername.length() > 0) {
           	            bundle.putString("foldername", foldername);
       				}
        	        // The media type comes from the home screen's current selection, not from the
        	        // item: 2 maps to video, 3 to photo, and every other value to music.
        	        int currentMediaType = HomeScreen.GetCurrentMediaType();
        	        if (currentMediaType == 2)
        	        {
        	        	currentMediaType = DownloadService.FileType.toInt(DownloadService.FileType.VIDEO);
        	        }
        	        else if (currentMediaType == 3)
        	        {
        	        	currentMediaType = DownloadService.FileType.toInt(DownloadService.FileType.PHOTO);
        	        }
        	        else
        	        {
        	            // everything else as music
        	            currentMediaType = DownloadService.FileType.toInt(DownloadService.FileType.MUSIC);
        	        }
        	        bundle.putInt("mediatype", currentMediaType);
        	        msg.setData(bundle);
        	        try {
        	            mService.send(msg);
        	        } catch(RemoteException ex) {
        	            reportError(ex);
        	        }
			    }
    		}
    	});
    }
    
    
	@Override
	public void onDownloadAllCount (final DownloadAllRunnable downloadAll, final int numQueued) {
		// ignore
	}
	
	
	/**
	 * Logs the error; the posted runnable does nothing.
	 */
	@Override
	public void onDownloadAllError (final DownloadAllRunnable downloadAll, final Throwable err) {
		Log.e(TAG, "DownloadAllError " + err.getStackTrace());
       	postToUiThread(new Runnable() {
        	public void run() {
        	}
        });
	}
	
	
	/**
	 * The total count is read but not used, and the posted runnable does nothing.
	 */
	@Override
	public void onDownloadAllDone (final DownloadAllRunnable downloadAll, final int numSuccess) {
    	downloadAll.getTotalCount();
		
       	postToUiThread(new Runnable() {
        	public void run() {
        	}
        });
	}
	
	
	/**
	 * Cancels the run but keeps the reference, so mDownloadAll stays non-null and
	 * createM3UPlaylist still writes entries for downloads that complete afterwards.
	 */
	public static void CancelDownloadQueue() {
    	if (mDownloadAll != null) {
    	    mDownloadAll.cancel();
    	}
	}
	
	
    /**
     * Sends message 105 with the record, its bookmark, the media type and the destination server
     * bookmark; nothing is sent while the service is not connected.
     */
    public void uploadItem(MetadataRecord itemData, String destserver_name, int type)
    {
        Log.d(TAG, "uploadItem() type[" + type + "]");
        if (mService != null) {
            Message msg = Message.obtain(null, 105, itemData);
            Bundle bundle = new Bundle();
            String bookmark = itemData.getProperty("nmc:bookmark");
            bundle.putString("bookmark", bookmark);
            bundle.putInt("mediatype", type);
            bundle.putString("destserver_bookmark", destserver_name);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch(RemoteException ex) {
                reportError(ex);
            }
        }
    }


    /**
     * During a bulk download, and not for photos, appends the file's path to a playlist named
     * after the task's folder, placed next to the file. Example: path /sdcard/Music/song.mp3 and
     * folder Album add that path as a line to /sdcard/Music/Album.m3u. Returns true only if both
     * the write and the close succeed.
     */
    private boolean createM3UPlaylist(DownloadService.DownloadTask task, String path)
    {
        boolean iDidIt = false;
        
        if (mDownloadAll != null) {
            if (task.getFileType() != DownloadService.FileType.PHOTO &&
                    task.getFolderName() != null && task.getFolderName().length() > 0) {
                Log.d(TAG, "Adding to .m3u playlist");
                int pos = path.lastIndexOf('/');
                // With no slash, the first backslash is used; with neither, the playlist name has
                // no directory part.
                if (pos == -1) pos = path.indexOf('\\');
                String name = "";
                if (pos > -1) name = path.substring(0, pos);
                if (name.length() > 0) name += "/";
                name += task.getFolderName();
                name += ".m3u";
                BufferedWriter bw = null;
                try {
                    // Opened in append mode, so entries build up across the items of one folder.
                    bw = new BufferedWriter(new FileWriter(name, true));
                    bw.write(path);
                    bw.newLine();
                    bw.flush();
                    iDidIt = true;
                } catch (IOException ex) {
                    iDidIt = false;
                } finally {
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (IOException ex) {
                            iDidIt = false;
                        }
                    }
                }
            }
        }
        
        return iDidIt;
    }


    private void postToUiThread(Runnable runnable)
    {
        // The handler is bound to the main thread, so runnables run there in the order they are
        // posted.
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }
    
    
    private void startProgressDialogForSharing()
    {
        // The dialog needs an activity context, so no dialog is shown when no downloading activity
        // is set.
        if (mDownloadingActivity != null) {
            postToUiThread(new ProgressShowRunnable(mDownloadingActivity, getResources().getString(R.string.sharePreparation)));
        }
    }


    private void finalizeCurrentDownloading()
    {
        // The cancel flag is cleared at once, while the progress dialog is dismissed later on the
        // main thread.
        clearCurrentDownloadingCanceled();
        postToUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }
    
    
    private void cancelCurrentDownloading()
    {
        // The flag accessors lock on this so that writes and reads from different callbacks see
        // one consistent value.
        synchronized(this) {
            mDownloadCanceled = true;
        }
    }
    
    
    private boolean isCanceledCurrentDownloading()
    {
        boolean ret;
        synchronized(this) {
            ret = mDownloadCanceled;
        }
        return ret;
    }
    
    
    private void clearCurrentDownloadingCanceled()
    {
        synchronized(this) {
            mDownloadCanceled = false;
        }
    }

    MdnsManager getmMdnsManager() {
        return mMdnsManager;
    }
    
    /*
     * Creates and initializes the phone state receiver
     */
    private void RegisterPhoneStateListener()
    {
    	mPVPhoneReceiver = new PVPhoneReceiver();
    	mPVPhoneReceiver.init(this);
    }
    
    /*
     * Tracks whether the local server has started; reports a local server
     * error for launch type 3
     */
    private void setupTMSBroadcastReceiver()
    {
        // The receiver is created once and kept statically, but it is registered on every call. It
        // sets mIsTMSstarted on a server-started broadcast and clears it on server-error, raising
        // error -4 only in launch type 3. Example: in that mode an error broadcast shows the
        // local-server message in a type 4 dialog.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // A null intent is ignored; actions are compared with the names ServiceActions
                    // builds for this context.
                    if (intent != null && intent.getAction().equals(ServiceActions.BROADCAST_SERVER_STARTED(context))) {
                        Log.d(TAG, "onReceive BROADCAST_SERVER_STARTED");
                        mIsTMSstarted = true;
                    } else if (intent != null && intent.getAction().equals(ServiceActions.BROADCAST_SERVER_ERROR(context))) {
                        Log.d(TAG, "onReceive BROADCAST_SERVER_ERROR");
                        if (TwonkyRemoteApplication.getInstance().getLaunchType() == 3) {
                            reportError(-4, "", null);
                        }
                        mIsTMSstarted = false;
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceActions.BROADCAST_SERVER_STARTED(getApplicationContext()));
        filter.addAction(ServiceActions.BROADCAST_SERVER_ERROR(getApplicationContext()));
        registerReceiver(mReceiver, filter);
    }
    
    public boolean isTMSstarted()
    {
        return mIsTMSstarted;
    }
    
    /**
     * Acts as the local image renderer's listener. The image callbacks do nothing and return 0,
     * while statusCallback, on its own control-point context, watches renderer discovery to learn
     * the local renderers' bookmarks.
     */
    public class fakeImgeLdmrListener implements ImageLdmr.ImageLdmrListener, tm_dmr_cp_statusListenerInterface
    {
    	private String mDeviceName;
    	private String mVideoName;
    	protected int mContext;
    	
    	
    	public fakeImgeLdmrListener(String deviceName, String videoName)
    	{
    		super();
    		mDeviceName = deviceName;
    		mVideoName = videoName;

            // Each listener creates its own control-point context and registers itself for that
            // context's callbacks.
            mContext = tm_dmr_cp_j.createContext();
            tm_dmr_cp_j.tm_dmrcp_register_callback_j(mContext, this);
    	}
    	
    	@Override
    	public int onImagePause() {
    		return 0;
    	}
    	
    	@Override
    	public int onImagePlay(Ldmr.PlaylistEntry currentItem) {
    		return 0;
    	}
    	
        @Override
        public int onImageResume() {
            return 0;
        }

    	@Override
    	public int onImageStop() {
    		return 0;
    	}
    	
    	@Override
        public void onImageDisablePlayback() {
        }
    	
    	@Override
    	public void statusCallback(int nContext, int nEventType, String strCurrentPositionBookmark)
    	{
    		// Event types 1, 2 and 4 are only logged, 16386 handles a newly discovered renderer,
    		// and every other type is logged in hexadecimal.
    		switch (nEventType)
            {
            case 1:
            case 2:
            case 4:
                Log.d(TAG, "Server event received. This should not happen");
                break;
            
            // a new DMR came online
            case 16386:
            {
            	// The context is moved to the new device's bookmark before its metadata is read;
            	// if that move fails, the event is dropped.
            	if (!isOk(tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(nContext, strCurrentPositionBookmark)))
            	{
                    Log.e(TAG, "error going to bookmark");
                    break;
            	}

                tm_string_class_j tmstrIsApple = new tm_string_class_j("");
                tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(nContext, "isAppleDevice", 0, 0, tmstrIsApple);
                // Devices that report isAppleDevice as true are skipped entirely; the others must
                // report isLocalDevice exactly as true and have a readable modelName.
                if (!tmstrIsApple.Value.equalsIgnoreCase("true"))
                {
	      		    //isLocalDevice
	                tm_string_class_j tmstrIsLocal = new tm_string_class_j("");
	                tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(nContext, "isLocalDevice", 0, 0, tmstrIsLocal);
	                if (!tmstrIsLocal.Value.equals("true"))
	                {
                        Log.d(TAG, "isLocalDevice: " + tmstrIsLocal.Value);
	                	break;
	                }

                    tm_string_class_j tmstrModelname = new tm_string_class_j("");
                    if (!isOk(tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(nContext, "modelName", 0, 0, tmstrModelname)))
                    {
                        Log.d(TAG, "error getting DMR MODELNAME");
                        break;
                    }
                	// A model name equal to mDeviceName marks the local image renderer, while a
                	// name equal to mVideoName records the local video renderer's bookmark. The
                	// comparison is case-sensitive, so other local devices are ignored.
                	if (!tmstrModelname.Value.equals(mDeviceName))
                	{
                        Log.v(TAG, "LDMR found, but it's not our local DMR");
                        if (tmstrModelname.Value.equals(mVideoName))
                        {
                        	mLocalVideoDmrBookmark = strCurrentPositionBookmark;
                        }
                		break;
                	}

                	// it's our local LDMR!!
                	mLocalImageDmrBookmark     	= strCurrentPositionBookmark;
                }
                break;
            }
            default:
            	Log.v(TAG, "Unhandled DMR event:" + Integer.toString(nEventType, 16));
                break;
            }
    	}
    	
        /**
         * Turns an NMC status code into success or failure through the common helper.
         */
        private boolean isOk(int iStatus)
        {
            return tm_nmc_common_j.castBoolReturn(iStatus);
        }

    }
}
