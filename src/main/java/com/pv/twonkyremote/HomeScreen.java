/*
 * Runs the main browse screen: three media tabs (music, video, photos), each holding a stack of
 * library lists whose last entry is the one shown, plus a header, a recents carousel and a mini
 * player bound to the current tab's renderer queue. A tab press goes through handleTabClick to
 * generateScreen, which moves the mini player onto that tab's queue, checks the default renderer
 * and then reuses or builds the tab's library list with a slide animation. The queues sit in a
 * static array indexed by the static CURRENT_TAB and are pulled again from the application
 * singleton on create and on every resume. Library errors flow through onLibraryError into a
 * delayed reload on a Handler and, if errors keep coming, into a reconnect splash screen. Queue
 * All runs on its own thread and reports back through observer callbacks that post their UI work
 * with runOnUiThread.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pv.metadata.data.MetadataRecord;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmcwrapper.NMCException;
import com.pv.tmsutil.TMSMonitor;
import com.pv.twonkyremote.db.DBthumbs;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Registers itself as observer with the queue-all runner, the mini player, whichever library list
 * is shown, the recents carousel and the local server monitor; callbacks that can arrive off the
 * UI thread post their view changes through runOnUiThread before touching any view.
 */
public class HomeScreen extends TwonkyRemoteActivity
	implements LibQueueAll.QueueAllRunnable.Observer,
			   MiniPlayerHelper.MiniPlayerListener,
			   LibraryList.Observer,
			   Animation.AnimationListener,
			   RecentsCarousel.Observer,
			   TMSMonitor.Observer {

	protected static final String TAG = "HomeScreen";

	/*************************************************************
	 ************************* DATA MEMBERS **********************
	 *************************************************************/

	// tab indexes	
	public static final int MUSIC_TAB = 0;
	/**
	 * Tab indexes double as indexes into every per-tab array below and into mLists, so the order
	 * music, video, photos must be kept in all of them.
	 */
	public static final int VIDEO_TAB = 1;
	public static final int PHOTO_TAB = 2;
	/**
	 * Static, so the selected tab outlives a single activity instance; it is written back to and
	 * restored from the saved instance state bundle.
	 */
	private static int CURRENT_TAB = MUSIC_TAB;
	/**
	 * Tab shown before the latest switch; setupLibraryList compares it with CURRENT_TAB to pick a
	 * left or right slide.
	 */
	private static int sPreviousTab = CURRENT_TAB;
	
	/**
	 * One queue per tab index, shared by all instances; filled by createRendererQueues and
	 * replaced slot by slot through SetCurrentQueue when the renderer changes.
	 */
	private static RendererQueue[] rendererqueues = { null, null, null };
	static final int[] queuetitles = { R.string.qname_Music, R.string.qname_Video, R.string.qname_Photo };
	/**
	 * Per-tab media type numbers handed to GlobalDeviceManager to look up the default renderer;
	 * onActivityResult reads 2 as video and 3 as photo and anything else as music.
	 */
	static final int[] renderertitles = { 1, 2, 3 };
	/**
	 * Queue type per tab index; SetCurrentQueue searches this array to learn which slot a queue
	 * belongs in, so its order must match the tab indexes.
	 */
	static final RendererQueue.QueueType[] renderertypes = {RendererQueue.QueueType.MUSIC, RendererQueue.QueueType.VIDEOS, RendererQueue.QueueType.PHOTOS };
	
	private RendererRegistry mRendererRegistry = null;
	private MiniPlayer mMiniPlayer = null;
	private String mServerBookmark = null;
	private boolean mCurrentlyReloadingFrontList = false; 
	
	/**
	 * These five arrays are parallel and indexed by tab number: view id, caption, and the icon for
	 * the selected, normal and pressed look.
	 */
	private final int [] tabs = { R.id.music_tab, R.id.video_tab, R.id.photos_tab };
	private final int [] tabTitles = { R.string.tabMusic, R.string.tabVideo, R.string.tabPhotos };
	private final int [] tabImageSelected = { R.drawable.icon_music_tab_bar_selected, R.drawable.icon_video_tab_bar_selected, R.drawable.icon_photos_tab_bar_selected };
	private final int [] tabImageNormal = { R.drawable.icon_music_tab_bar_normal, R.drawable.icon_video_tab_bar_normal, R.drawable.icon_photos_tab_bar_normal };
	private final int [] tabImagePressed = { R.drawable.btn_icon_music_tab_bar_pressed, R.drawable.btn_icon_video_tab_bar_pressed, R.drawable.btn_icon_photos_tab_bar_pressed };
	
	/**
	 * Index of the tab that has received a DOWN but no UP yet, or -1 when no tab is held.
	 */
	private int mCurrentPressedTab = -1;
	/**
	 * Set whenever a library error is handled and cleared by onReady and reloadLibraryLists; the
	 * recovery timer only reloads while it is still true.
	 */
	private boolean mReceivedLibErrors = false;
	
	/**
	 * Created lazily by initReloadListDelay; the runnable below is created once and reused so
	 * cancelReloadListDelay can remove it by identity.
	 */
	Handler mListErrorRecoveryTimoutHandler;
	Runnable mListErrorRecoveryTimeoutRunner;

	DataSetObserver mObserver;

	/**
	 * True between onPause and the end of onResume; errors that arrive while paused only set flags
	 * and are acted on at resume.
	 */
	private boolean mIsPaused;
	/**
	 * Network id seen at the last create, resume or reconnect; onResume compares it with the
	 * current id to detect a network switch.
	 */
	private String mCurrentNetwork;
		
	private static final int ANIMATION_DURATION = 50;
	private static final int STD_WAIT_A_SEC = 1000;  // 1 second
	/**
	 * Delay before reloading lists after a resume that needs recovery: 2 * 1000 = 2000 ms.
	 */
	private final int RELOAD_DELAY_MS = 2 * STD_WAIT_A_SEC;
	
	private final String SAVED_SERVER_BOOKMARK = "SavedServerBookmark";
	private final String SAVED_CURRENT_TAB = "SavedCurrentTab";
	
	/**
	 * Request codes for the CopyToServer activity; onActivityResult uses them to tell a folder
	 * copy from a single-item upload.
	 */
	private static final int SERVER_COPY                = Menu.FIRST;
	private static final int SERVER_UPLOAD_SINGLE_ITEM  = Menu.FIRST+1;
	public static final String FAVORITES_BOOKMARK = "Favorites";

	/**
	 * Options item ids checked in onOptionsItemSelected ahead of the menu resource ids.
	 */
	private static final int LOG_STATS = Menu.FIRST + 1;
	private static final int CLEAR_STATS = Menu.FIRST + 2;
	private static final int RESET_CACHE = Menu.FIRST + 3;
	private static final int CRASH_ME = Menu.FIRST + 4;
	
	/**
	 * Cap on nReloadAttempts, which grows by one per list reloaded, not per round; a single pass
	 * that reloads three lists already reaches it, so later passes reload nothing until the
	 * counter is reset.
	 */
	public static final int MAX_RELOAD_ATTEMPTS = 3;
	
	/**
	 * Static and non-null only while a Queue All run is in progress; queueAll clears it on cancel
	 * and onQueueAllDone clears it when the same runner finishes.
	 */
	private static LibQueueAll.QueueAllRunnable mQueueAll = null;
	private static LibDownloadAll.DownloadAllRunnable mDownloadAll = null;
	
	private MetadataRecord mContextItem = null; // holds reference for the item selected for context menu operations (e.g. copy to server)

	/**
	 * Per-button timestamps used to ignore presses that come within a second of the previous one.
	 */
	private lastTime mLastTime = new lastTime();
	
	private String mLocaleLanguage;
	/**
	 * Reconnect attempts since the last successful list load; onReady resets it and
	 * launchReconnectSplash uses it to stop retrying.
	 */
	private int nReConnectAttempts = 0;
	/**
	 * Reset in onResume and on each item or queue-button click, so a user action gives the reload
	 * logic a fresh budget.
	 */
	private int nReloadAttempts = 0;
	
	/**
	 * Set by onResume when the network id changed while paused and cleared once a reconnect splash
	 * is launched.
	 */
	private boolean mNetworkChangedDuringPause = false;
	
	/*************************************************************
	 ************************** METHODS **************************
	 *************************************************************/

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance keeps its server bookmark and tab; a fresh start takes the default
        // server and opens on music.
        if (savedInstanceState != null) {
        	mServerBookmark = savedInstanceState.getString(SAVED_SERVER_BOOKMARK);
            CURRENT_TAB = savedInstanceState.getInt(SAVED_CURRENT_TAB);
        } else {
        	mServerBookmark = GlobalDeviceManager.GetDefaultServer();
            CURRENT_TAB = MUSIC_TAB;
        }
        
        // The layout must be set before the next four calls, since each of them looks up views
        // such as the header, tabs or list container.
        setContentView(R.layout.homescreen);
        
        setupServerObserver();
        setupQueueAll();
        // The three tab stacks must exist before generateScreen pushes the first list into one of
        // them.
        initLibraryLists();
        setTabListeners();
        
        mMiniPlayer = new MiniPlayer(this);
        mMiniPlayer.registerListener(this);

        // The registry is built before createRendererQueues because each queue gets it through
        // SetRegistry.
        mRendererRegistry = new RendererRegistry();
                
        createRendererQueues();

        // Here the tab equals CURRENT_TAB but no list exists yet, so generateScreen takes its full
        // path and builds the first library list.
        generateScreen(CURRENT_TAB);
		Log.d(TAG,"created home screen");

		// prompt the splashbackdrop activity to die, if it is still running
        TwonkyRemoteApplication.getInstance().killSplashBackDropActivity();
        
        // remember locale language to detect later changes
        Locale loc = Locale.getDefault();
        
        // Language is stored so onConfigurationChanged can tell a real locale change from any
        // other configuration change.
        if (loc != null){ 
        	mLocaleLanguage = loc.getLanguage();
        }
        
        Global.setFirstTimeWizardCompleted();

        // Snapshot of the network at creation; onResume compares against it.
        mCurrentNetwork = TwonkyRemoteApplication.getNetworkId();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// The flag is set before the pending reload is cancelled so that an error arriving in
		// between is deferred to resume.
		mIsPaused = true;
		// Stops a pending recovery reload from firing in the background;
		// recoverFromDeviceLostOnResume restarts it if errors are still outstanding.
		cancelReloadListDelay();
	}

	@Override
	public void onLowMemory() {
		Log.w(TAG, "Low memory notification received.");
		super.onLowMemory();
				
		long bytesPurged = 0;
		// Walks every list in every tab stack, not just the shown one, and adds up the bytes each
		// purgeBitmaps reports.
		for (LinkedList<LibraryList> tab : mLists) {
			if (tab != null) {
				for (LibraryList list : tab) {
					if (list != null) {
						bytesPurged += list.purgeBitmaps();
					}
				}
			}
		}
		
		Log.w(TAG, "Library list bitmaps purged: " + bytesPurged + " bytes recovered.");
	}
	
    @Override
    protected void onResume()	{
        super.onResume();

        Log.d(TAG, "onResume");

    	// The network flag is recomputed on each resume: set only when a saved id exists and
    	// differs from the current one.
    	mNetworkChangedDuringPause = false;
    	
        if ((mCurrentNetwork != null) && (! mCurrentNetwork.equals(TwonkyRemoteApplication.getNetworkId())) ) {
        	Log.d(TAG,"set new network " + mCurrentNetwork + " " +TwonkyRemoteApplication.getNetworkId());
        	mNetworkChangedDuringPause = true;
        }
        
        mCurrentNetwork = TwonkyRemoteApplication.getNetworkId();
        
        // Queues are fetched again from the application singleton on each resume, so the static
        // array picks up changes made by other screens.
        createRendererQueues();
         
        if (HomeScreen.rendererqueues[HomeScreen.CURRENT_TAB] != null) {
	        // The user may have chosen another renderer while this screen was paused;
	        // verifyRendererBookmark swaps the queue if so.
	        String rendererDefault = GlobalDeviceManager.GetDefaultRenderer(renderertitles[CURRENT_TAB]);
	        verifyRendererBookmark(CURRENT_TAB, HomeScreen.rendererqueues[HomeScreen.CURRENT_TAB], rendererDefault);

	        // Rebinds the mini player to the current tab's queue, which may be a new object after
	        // the calls above.
	        if (mMiniPlayer != null) {
	    		mMiniPlayer.setRendererQueue(HomeScreen.rendererqueues[CURRENT_TAB]);
	        	HomeScreen.rendererqueues[CURRENT_TAB].GetHelper().registerListener(mMiniPlayer);
	
	        	mMiniPlayer.refresh();
	        }
	
	        // launch type 2 = full rediscover
	        if (    !verifyLibraryBookmark() // Server changed
	        	 || (TwonkyRemoteApplication.getInstance().getLaunchType() == 2)) {
	            // A changed or missing server, or a full rediscovery launch, closes every list and
	            // rebuilds the current tab; otherwise only the shown list is refreshed.
	            refreshLists();
	        } else {
	        	getLibraryList().refresh();
	        }
	        	
	        refreshRecents();
        } else {
       		Log.e(TAG, "rendererqueues[" + CURRENT_TAB + "] is null");
       		// A missing queue for the current tab is reported rather than dereferenced.
       		reportError(new NMCException("", 9000 ));
       	}

        setTabUI(CURRENT_TAB);
        
        // default splash screen launch type to normal, in case onResume is called from within this activity
        TwonkyRemoteApplication.getInstance().setLaunchType(3);
        // A resume gives the reload logic a fresh attempt budget.
        nReloadAttempts = 0;
        
	    // Runs after the lists are refreshed so a recovery reload targets the new lists.
	    recoverFromDeviceLostOnResume();
        
        // Cleared only at the end, so errors raised during the steps above are still handled as
        // paused and left to the recovery logic.
        mIsPaused = false;
    }

	@Override
	protected void onStart() {
		Log.d(TAG,"onStart");
		super.onStart();
	    Intent callingIntent = getIntent();
		// finish() if the calling Intent carries the exit code flag set to "true"
		if (callingIntent != null) {
			Log.d(TAG,"onStart: checking calling Intent for exit code");
			// A calling Intent whose exitCode extra equals "true", in any letter case, closes this
			// screen at once; a missing extra changes nothing.
			String exitCode = callingIntent.getStringExtra("com.pv.twonkyremote.exitCode");
			if (exitCode != null) {
				if (exitCode.equalsIgnoreCase("true")) {
					finish();
				}
			}
		}
		
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG,"onStop");
		super.onStop();
	}

	/**
	 * Cancels any Queue All, re-reads the default server and rebinds the server observer, then
	 * closes all lists; since closeLibraryLists leaves mCurrentList null, generateScreen takes its
	 * full path and builds a new top-level list for the same tab.
	 */
	protected void refreshLists() {
		// Cancel Queue All if one was active.
		if (mQueueAll != null) {
			Log.w(TAG, "Cancelling Queue All due to server change.");
			mQueueAll.cancel();
		}

		mServerBookmark = GlobalDeviceManager.GetDefaultServer();
		setupServerObserver();

		closeLibraryLists();
		generateScreen(CURRENT_TAB);
	}
	
	private void reloadLibraryLists() {		
	   Log.d(TAG, "reloadLibraryLists");

	   // Cleared first so that a fresh error during these reloads can be told apart from the one
	   // that scheduled them.
	   mReceivedLibErrors = false;
	   
	   // Once the cap is reached nothing is reloaded; the call only clears the error flag.
	   if (nReloadAttempts < MAX_RELOAD_ATTEMPTS) {
		   LibraryList frontList = getLibraryList();
	       if (frontList != null) {
	    	   if (!frontList.isReady()) {
	    		   // front list is the one we care most about,
	    		   // reload it first.
		           mCurrentlyReloadingFrontList = true;
		           // Marks the front list as reloading so a further error escalates to a reconnect
		           // splash instead of another delayed reload.
		           frontList.reload();
		           Log.d(TAG,"fronList is NOT Ready. reload");
		           nReloadAttempts++;
	    	   }
		
	           // Reload all other lists.
	           for (LinkedList<LibraryList> tab : mLists) {
	               for (LibraryList list : tab) {
	                   // Lists of every tab stack that are not ready are reloaded too, each adding
	                   // one to the attempt count; example: front list plus two others not ready
	                   // gives nReloadAttempts 3.
	                   if ((list != frontList) && (list != null) && (!list.isReady())) {
	                       list.reload();
	                       nReloadAttempts++;
	                   }
	               }
	           }
	       }
	   }
	   Log.d(TAG, "DONE reloadLibraryLists");
	}
	
   @Override
   protected void onDestroy()
    {
    	super.onDestroy();
    	// Order matters: observers are dropped before lists and the carousel are closed.
    	unregisterServerObserver();
    	closeLibraryLists();
    	closeRecents();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// detect change in locale
		if (newConfig.locale != null){
			// reload tab captions and libraries if locale was changed
			if (!newConfig.locale.getLanguage().equals(mLocaleLanguage)) {
				// Follows the same steps as refreshLists and then sets the tab captions again,
				// since their strings depend on the locale.
				mLocaleLanguage = newConfig.locale.getLanguage();
				
				Log.d(TAG,"Language Changed");
				// Cancel Queue All if one was active.
				if (mQueueAll != null) {
					Log.w(TAG, "Cancelling Queue All due to server change.");
					mQueueAll.cancel();
				}

				mServerBookmark = GlobalDeviceManager.GetDefaultServer();
				setupServerObserver();

				closeLibraryLists();
				generateScreen(CURRENT_TAB);
				reloadTabView();
				
			}
		}
	}

	@Override
	protected void finalize() {
		Log.d(TAG,"finalize");
		
		// Detaches the mini player from each queue's helper and each queue from this instance's
		// registry, skipping empty slots.
		for (int i = 0; i < rendererqueues.length; i++) {
            if (rendererqueues[i] != null) {
    			rendererqueues[i].GetHelper().unregisterListener(mMiniPlayer);
    			mRendererRegistry.unregisterListener(rendererqueues[i]);
            }
		}		
			
		mMiniPlayer.unregisterListener(this);
	}
	
	
	//--------------------------------------------------------- retrieve queue and other info --------------------------------------------------------
	public static String GetRendererName() {
		// Renderer name looked up by the current tab's media type number.
		return GlobalDeviceManager.GetDefaultRendererName(renderertitles[CURRENT_TAB]);
	}
	
	public static int GetQueueNameID() {
		return queuetitles[CURRENT_TAB];
	}
	
	// returns 0 = audio, 1 = video, 2 = picture, -1 = none of the above
	static int getQueueType(MetadataRecord item) {
		// Maps the item's ObjectType property: "Audio" to 0, "Video" to 1, "Image" to 2; a missing
		// or other value gives -1.
		int retval = -1;
		// find our which class of items the passed item is and return it
		String type = item.getProperty("ObjectType");
		if (type != null) {
			if (type.equals("Audio")) {
				retval = 0;
			} else if (type.equals("Video")) {
				retval = 1;
			} else if (type.equals("Image")) {
				retval = 2;
			}
		}
		
		return retval;
	}
	
	// returns RendererQueue for 0 = audio, 1 = video, 2 = picture; null otherwise
	public static RendererQueue GetQueue(int tab) {
		RendererQueue queue = null;
		// An index outside the array, such as -1 from getQueueType, returns null without logging;
		// a valid index with an empty slot logs and also returns null.
		if ((0 <= tab) && (tab < rendererqueues.length)) {
			queue = rendererqueues[tab];
			if (queue == null) {
				Log.e(TAG,"GetQueue: queue #" + tab + " is null");
			}
		}
		return queue;
	}
	
	public static RendererQueue GetCurrentQueue() {
		return TwonkyRemoteApplication.getInstance().getCurrentRendererQueue();
	}
	
	// update tab for queue class Q and set as current queue in global application library
	// NOTE: CURRENT_TAB remains unchanged.
	public static void SetCurrentQueue(RendererQueue q) {
		// Finds the slot by queue type and stops at the first match; a queue of a type not in
		// renderertypes leaves both the array and the application unchanged.
		for (int i = 0; i < renderertypes.length; i++) {
			if (renderertypes[i] == q.GetQueueType()) {
				Log.d(TAG, "SetCurrentQueue: rendererqueues[" + i + "] = " + q.toString());
				rendererqueues[i] = q;
				TwonkyRemoteApplication.getInstance().setCurrentRendererQueue(renderertypes[i], q);
				break;
			}
		}
	}
	
	// return renderer media type of the current selected tab
	public static int GetCurrentMediaType() {
		return renderertitles[CURRENT_TAB];
	}
	
	// returns Current library media type as an NMC object type String 
	public static String getNMCMediaType(){
		String s = null;
		// Translates the current tab into the object type strings getQueueType reads back; any
		// other tab value gives "Unknown".
		switch (CURRENT_TAB) {
			case MUSIC_TAB:
				s = "Audio";
				break;
			case VIDEO_TAB:
				s = "Video";
				break;
			case PHOTO_TAB:
				s = "Image";
				break;
			default:
				s = "Unknown";
				break;
		}
		return s;
	}
	
	public static LibQueueAll.QueueAllRunnable getQueueAllRunner() {
		return mQueueAll;
	}


	//---------------------------------------------------------- mini player callbacks ---------------------------------------------------

	// interface to handle event callbacks from global player (for updating queue and player UI)
	@Override
	public void miniplayerEventCallback(final MiniPlayerHelper.MiniPlayerCallback event) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only track changes are acted on: the recents carousel is rebuilt so the newly
				// played item can appear.
				switch (event.cb_type) {
					case eTrackChange:
						refreshRecents();
						break;
				}
			}
		});
	}

	
	//--------------------------------------------------------- queue all methods --------------------------------------------------------
	private void setupQueueAll() {
		// Hooks the header's queue button to queueAll with a one second debounce; example: a
		// second tap 400 ms after the first fails the elapsed check and is only logged.
		getHeader().setupQueueAll(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLastTime.IsQueueBtnElapsed(STD_WAIT_A_SEC)) {
					mLastTime.SetQueueBtn();
					queueAll();
				} else {
					Log.d(TAG, "Ignoring QueueAll rapid punch.");
				}
			}
		}, false);
	}

	private void queueAll() {
		// The same button toggles: a press while a run is active cancels it and clears the runner
		// at once.
		if (mQueueAll != null) {
			Log.d(TAG, "Cancelling Queue All");
			mQueueAll.cancel();
			mQueueAll = null;
		} else {
			Log.d(TAG, "Starting Queue All");
			getHeader().setSubTitle(getString(R.string.queueing_started));
			// Queues the current list's bookmark into the current tab's queue; the runner is
			// observed and started on a new thread so the UI does not block.
			mQueueAll = LibQueueAll.queueAll(HomeScreen.rendererqueues[CURRENT_TAB], getLibraryList().getBookmark());
			mQueueAll.registerObserver(this);
			new Thread(mQueueAll).start();
			startQueueBtnAnimation();
		}
	}
	
	private boolean isQueueAllActive() {
		return mQueueAll != null;
	}

	private void startQueueBtnAnimation() {
		Resources res = getResources();
		// Eleven frames forward and ten back, 21 frames at 50 ms, give one 1050 ms pulse, after
		// which the static button image is put back.
		int duration = 50; // ms
		CustomAnimationDrawable queueAnim = new CustomAnimationDrawable();
		
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_01), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_02), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_03), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_04), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_05), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_06), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_07), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_08), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_09), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_10), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_11), duration);
		
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_10), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_09), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_08), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_07), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_06), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_05), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_04), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_03), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_02), duration);
		queueAnim.addFrame(res.getDrawable(R.drawable.queue_01), duration);
		
		ImageView queueButton = (ImageView) findViewById(R.id.btnQueue);
		queueButton.setImageDrawable(queueAnim);
		queueAnim.setOnFinishCallback(new Runnable(){
			@Override
			public void run() {
				((ImageView) findViewById(R.id.btnQueue)).setImageResource(R.drawable.mini_player_queue_btns);
			}
		});
		queueAnim.start();
	}

	@Override
	public void onQueueAllProgress(final LibQueueAll.QueueAllRunnable queueAll, final int numQueued, final int itemCount) {
		Log.d(TAG, "QueueAllProgress " + numQueued + " of " + itemCount);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows progress as numQueued of itemCount and refreshes the shown list so items
				// just queued switch to the dequeue button.
				getHeader().setSubTitle(String.format(getString(R.string.queueing_progress), numQueued, itemCount));
				// Need to make the items which are queued have updated buttons
				if (getLibraryList() != null) {
					getLibraryList().refresh();
				}
				
			}
		});
	}

	@Override
	public void onQueueAllCount(LibQueueAll.QueueAllRunnable queueAll, int total) {
	}

	@Override
	public void onQueueAllError(LibQueueAll.QueueAllRunnable queueAll, Throwable err) {
		Log.e(TAG, "QueueAllError " + err.getStackTrace());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Header titles are rebuilt on the UI thread.
				setupTitles();
			}
		});
	}

	@Override
	public void onQueueAllDone(LibQueueAll.QueueAllRunnable queueAll, final int numAdded) {
		// Cleared only if the finishing runner is still the current one, so a late callback from a
		// cancelled run cannot clear a newer run.
		if (mQueueAll == queueAll) {
			mQueueAll = null;
		}
		
		// Total is read before posting so the UI runnable works on fixed numbers.
		final int total = queueAll.getTotalCount();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Fewer added than found means a stop: exactly 1000 is shown as the limit message,
				// anything else as cancelled; example: 1000 of 2500 gives limit, 40 of 100 gives
				// cancelled, 100 of 100 gives done.
				if (numAdded < total) {
					if (numAdded == 1000) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.queueing_limit_reached, numAdded), 
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.queueing_canceled, numAdded), 
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), 
								getString(R.string.queueing_done, numAdded), 
								Toast.LENGTH_LONG).show();
				}
				// mQueueAll is null by now, so setupTitles may replace the progress subtitle.
				setupTitles();
			}
		});
	}
	
	/**
	 * Shows a long toast for its text only when both context and text are set and the text is not
	 * empty.
	 */
	public class ToastRunnable implements Runnable {
		private Context mContext = null;
		private CharSequence mText = null;
		
		public ToastRunnable(Context context, CharSequence text) {
			mContext = context;
			mText = text;
		}

		@Override
		public void run() {
			if ((mContext != null) && (mText != null) && (mText.length() > 0)) {
				Toast.makeText(mContext, mText, Toast.LENGTH_LONG).show();
			}
		}
	}	

	//--------------------------------------------------------- playback control methods --------------------------------------------------------
	
	private void doQuickPlay(final String bookmark, final MetadataRecord metadata) throws NMCException {
		// Runs on a new thread because the queue calls below are synchronous; the queue is taken
		// from CURRENT_TAB when the thread runs, not when it was started.
		Thread t = new Thread() {
			public void run() {
				try {
					RendererQueue q = rendererqueues[CURRENT_TAB];
					// Empties the queue locally and on the renderer, then adds the chosen item, so
					// quick play always leaves a one-item queue.
					q.ClearQueueList();
					q.ClearQueueSync();
					q.AddToQueueSync(bookmark, metadata);
					// on a local renderer, launch the player unless this is the music queue
					if (q.IsLocalRenderer() && (q.GetQueueType() != RendererQueue.QueueType.MUSIC) ){
						TwonkyRemoteApplication.getInstance().launchPlayerClass(HomeScreen.this, q, false);
					} else if(getLibraryList() != null){
						runOnUiThread(new Runnable() {
							public void run() {
								getLibraryList().refresh();
							}							
						});
					}
				}				
				catch(Exception e) {
					// Any failure is only logged; the caller sees no error.
					Log.e(TAG, "doQuickPlay failed. "+e.getLocalizedMessage());
				}
			}
		};
		t.start();
	}	
	

	//--------------------------------------------------------- library list callbacks --------------------------------------------------------
	
	void onLibraryError(Throwable err) {
		// Only worry about NMC errors
		if (err instanceof NMCException) {
			Log.w(TAG, "onLibraryError.");
			// With the default server local and the local server not started, NMC errors are
			// expected and ignored; other NMC errors start recovery and non-NMC errors are only
			// printed.
			if (!TwonkyRemoteApplication.getInstance().isTMSstarted() && GlobalDeviceManager.isDefaultServerLocal()) {
				Log.d(TAG, "Ignore error since local TMS it not available");
			} else {
				recoverFromDeviceLostOnError();
			}
		} else {
			Log.w(TAG, "Non-NMC Exception caught.");
			err.printStackTrace();
		}
	}
	
	private void launchReconnectSplash() {
		Log.d(TAG, "launchReconnectSplash");
				// launch type 2 = full rediscover already in progress; don't start another retry
				if (TwonkyRemoteApplication.getInstance().getLaunchType() != 2 ) {
					if (nReConnectAttempts < 2){
						nReConnectAttempts++;
						Intent intent = new Intent().setClass(HomeScreen.this, SplashScreen.class);
						intent.putExtra("UUID", GlobalDeviceManager.GetDefaultServer());
						// The launch type is set before starting the splash so further errors see
						// a rediscovery in progress and do not stack another splash.
						TwonkyRemoteApplication.getInstance().setLaunchType(2);
						Log.d(TAG, "Launch Splash to re-connect");
						// The current network is recorded and the switch flag cleared so the next
						// resume does not reconnect a second time.
						mCurrentNetwork = TwonkyRemoteApplication.getNetworkId();
        				mNetworkChangedDuringPause = false;
						startActivity(intent);
					} else if (nReConnectAttempts < 3){
						// we did our best, report Device Lost
						TwonkyRemoteApplication.getInstance().reportError(3, null, null);
						nReConnectAttempts++;
					}
				} else {
					Log.d(TAG, "already re-connecting don't launch splash again");
				}  
	            
	}
	
	void recoverFromDeviceLostOnResume(){
		Log.d(TAG, "recoverFromDeviceLostOnResume" );
		
		// Resume starts with no front-list reload in flight, so the next error takes the plain
		// delayed-reload path.
		mCurrentlyReloadingFrontList = false;
		
		Log.d(TAG,"saved network = " + mCurrentNetwork );
    	Log.d(TAG,"new  network = " + TwonkyRemoteApplication.getNetworkId());
    	
    	// Checked in order: a network switch reconnects, a rediscovery launch schedules a reload,
    	// and errors seen while paused restart the reload timer; with none of these nothing
    	// happens.
    	if (mNetworkChangedDuringPause ) {
    		Log.d(TAG, "We switched wifi network during pause, reconnect");
            launchReconnectSplash();
    	} else if ( TwonkyRemoteApplication.getInstance().getLaunchType() == 2 ) {
    		Log.d(TAG, "RECOVERY_STATE_FULL_REDISCOVER");
    		mReceivedLibErrors = false;
    		initReloadListDelay(RELOAD_DELAY_MS);
    	} else if (mReceivedLibErrors) {
    		// Activity was paused and during pause error was recevied
    		// restart timer
    		Log.d(TAG, "We got an error in pause, start timer");
    		initReloadListDelay(RELOAD_DELAY_MS);
    	} 
	}
	
	void recoverFromDeviceLostOnError(){
		// While paused nothing is scheduled; the flags set below make onResume restart the timer.
		if(mIsPaused){
			Log.d(TAG, "Library Error in PAUSED Activity");
			// reload is retried on resume
		} else {
			Log.d(TAG, "Library Error in ACTIVE Activity");
			// An error right after a network switch, or one that hits while the front list is
			// being reloaded, escalates to the reconnect splash; the first plain error gets a
			// reload after 500 ms.
			if (mNetworkChangedDuringPause ) {
				Log.d(TAG, "We switched wifi network in active home screen, reconnect");
	            launchReconnectSplash();
	    	} else if (mCurrentlyReloadingFrontList) {
				Log.d(TAG, "We got error while ReloadingLibraries");
				launchReconnectSplash();
			} else {
				Log.d(TAG, "First Error. Just reload");
				initReloadListDelay(500);
			}
		}
		// Flags are updated after the branch, which yields the escalation order: first error
		// schedules reload, reloadLibraryLists sets the reloading flag, a second error then
		// launches the splash.
		mReceivedLibErrors = true;
		mCurrentlyReloadingFrontList = false;
	}
	
	private void initReloadListDelay(long aDelayMs){
		Log.d(TAG, "initReloadListDelay");
		// Handler and runnable are made once and reused; calling again only posts the same
		// runnable again.
		if (mListErrorRecoveryTimoutHandler==null) {
			mListErrorRecoveryTimoutHandler = new Handler();
		}
		if(mListErrorRecoveryTimeoutRunner == null){
			mListErrorRecoveryTimeoutRunner = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Running Recovery Timer Paused="+mIsPaused + " mReceviedLibErrors="+mReceivedLibErrors);
					// State is checked again when the timer fires, since the screen may have
					// paused or the error cleared during the delay.
					if(!mIsPaused){	
						if (    mNetworkChangedDuringPause ) {
							Log.d(TAG, "We switched wifi network during pause, reconnect");
				            launchReconnectSplash();
				    	} else if(mReceivedLibErrors){
						reloadLibraryLists();
						}
					}
					}
			};
		}
		mListErrorRecoveryTimoutHandler.postDelayed(mListErrorRecoveryTimeoutRunner, aDelayMs);
		LibraryList frontList = getLibraryList();
	       if (frontList != null) {
		       // Puts the shown list into its loading state while the reload is pending.
		       frontList.setListLoading();
	        }
	}
	
	private void cancelReloadListDelay(){
		// Removes every pending post of the recovery runnable; does nothing if no reload was ever
		// scheduled.
		if (mListErrorRecoveryTimoutHandler != null){
			mListErrorRecoveryTimoutHandler.removeCallbacks(mListErrorRecoveryTimeoutRunner);
		}
	}
	
	//--------------------------------------------------------- tab functions --------------------------------------------------------
	private void setTabListeners() {
		// Each tab gets both listeners: touch handles the finger, click handles keyboard
		// selection.
		for ( int i = 0; i < tabs.length; i++ ) {
			TextView ctrl = (TextView) findViewById(tabs[i]);
			if ( ctrl != null ) {
				ctrl.setOnTouchListener(onTabTouchListener);
				ctrl.setOnClickListener(onTabClickListener);
			}
		}
	}
    
	private void reloadTabView() {
		for ( int i = 0; i < tabs.length; i++ ) {
			TextView ctrl = (TextView) findViewById(tabs[i]);
			if ( ctrl != null ) {
				// Only captions are set again; icons and colours are left as they are.
				ctrl.setText(tabTitles[i]);
			}
		}
	}
	
	private View.OnTouchListener onTabTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true for a tab consumes the touch, so under standard Android dispatch the
			// click listener does not also fire for finger presses.
			return handleTabClick(v, event.getAction(), false);
		}
	};
	
	// for the purpose of keyboard support
	private View.OnClickListener onTabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "Click Tab");			
			// Keyboard selection has no real touch sequence, so a DOWN and an UP are replayed to
			// run the same press and select steps.
			handleTabClick(v, MotionEvent.ACTION_DOWN, true);
			handleTabClick(v, MotionEvent.ACTION_UP, true);
		}
	};
	
	private boolean handleTabClick(View v, int action, boolean onSelectKeyClick) {
		boolean handled = false;
		int touched = -1;
		// Maps the view id to its tab index; a view that is not a tab leaves -1 and the event goes
		// unhandled.
		for ( int ii = 0; ii < tabs.length; ii++ ) {
			if ( v.getId() == tabs[ii] ) {
				touched = ii;
			}
		}
		// true, if seeing DOWN for a different tab then UP
		boolean pressInAction = mCurrentPressedTab != -1 && touched != mCurrentPressedTab && action == MotionEvent.ACTION_DOWN;
		if ( touched != -1 && v instanceof TextView && !pressInAction ) {
			if ( action == MotionEvent.ACTION_DOWN ) {
				mCurrentPressedTab = touched;
				handleTabDownClick(v, touched);
			} else if ( action == MotionEvent.ACTION_UP ) {
				mCurrentPressedTab = -1;
				handleTabUpClick(v, touched);
			} else if ( action == MotionEvent.ACTION_CANCEL ) {
				// A cancelled touch only releases the held tab; its pressed look stays until the
				// next tab change redraws it.
				mCurrentPressedTab = -1;
			}
			handled = true;
		}
		return handled;
	}
	
	private void handleTabDownClick(View v, int touched) {
		v.setBackgroundResource(R.drawable.btn_tab_bar_back_pressed);
		Drawable img = getResources().getDrawable(tabImagePressed[touched]);
		// Icons are drawn 28 by 28 pixels, placed 10 pixels down from the top of the text's
		// drawable area.
		img.setBounds(0, 10, 28, 38);
		TextView tabb = (TextView) v;
		tabb.setCompoundDrawables(null, img, null, null);
		tabb.setTextColor(getResources().getColor(R.color.tab_text_pressed));
		// Every other tab is reset to the normal look so only the pressed tab stands out.
		for ( int i = 0; i < tabs.length; i++ ) {
			if ( i == touched ) continue;
			TextView otherTV = (TextView) findViewById(tabs[i]);
			if ( otherTV == null ) continue;
			otherTV.setBackgroundResource(R.drawable.mini_player_button_background);
			img = getResources().getDrawable(tabImageNormal[i]);
			if (img == null) continue;
			img.setBounds(0, 10, 28, 38);
			otherTV.setCompoundDrawables(null, img, null, null);
			otherTV.setTextColor(getResources().getColor(R.color.tab_text_unselected));
		}
		tabb.setTextColor(getResources().getColor(R.color.tab_text_pressed));
	}
	
	private void handleTabUpClick(View v, int touched) {
		v.setBackgroundResource(R.drawable.btn_back_tab_bar_selected);
		Drawable img = getResources().getDrawable(tabImageSelected[touched]);
		img.setBounds(0, 10, 28, 38);
		TextView tabb = (TextView) v;
		tabb.setCompoundDrawables(null, img, null, null);
		tabb.setTextColor(getResources().getColor(R.color.tab_text_selected));
		// Releasing a tab switches content; releasing the current tab goes back to its top level
		// or reloads it, per generateScreen.
		generateScreen(touched);
	}
	
	//--------------------------------------------------------- content browse screen generation --------------------------------------------------------
	
	private boolean verifyLibraryBookmark()
	{
		// Returns true only when both the default server and the stored bookmark exist and match
		// ignoring case; example: no default server gives false, which makes onResume rebuild all
		// lists.
		boolean retval = false;
		
		String server = GlobalDeviceManager.GetDefaultServer();
		if ((server != null) && (mServerBookmark != null)) {
			retval = server.equalsIgnoreCase(mServerBookmark);
		}
		
		return retval;
	}

	private void verifyRendererBookmark(int tabNum, RendererQueue oldQ, String bookmark) {
		if (oldQ != null) {
			String rendererBookmark = oldQ.GetRendererBookmark();
			// Acts only when the queue has a renderer and it differs, ignoring case, from the
			// given default; a queue with no renderer bookmark is left alone.
			if ( ( rendererBookmark != null ) && ( !rendererBookmark.equalsIgnoreCase(bookmark) ) ) {
				// The old queue is detached from the mini player and registry before its
				// replacement is built with the same queue type.
				oldQ.GetHelper().unregisterListener(mMiniPlayer);
				mRendererRegistry.unregisterListener(oldQ);
				RendererQueue newQ = new RendererQueue(bookmark, oldQ.GetQueueType());
				boolean bTransfer = GlobalDeviceManager.GetTransferActiveQueue();
                // Passes the new renderer bookmark to the mDNS manager's disableOtherRenderers.
                TwonkyRemoteApplication.getInstance().getmMdnsManager().disableOtherRenderers(bookmark);
				if (newQ != null) {
					// A photo queue on a local renderer is rebuilt on the local image renderer
					// bookmark instead.
					if ( newQ.IsLocalRenderer() && newQ.GetQueueType() == RendererQueue.QueueType.PHOTOS ) {
						newQ = new RendererQueue(TwonkyRemoteApplication.getInstance().GetLocalImageDmrBookmark(), RendererQueue.QueueType.PHOTOS);
					}
					moveQueue(tabNum, oldQ, newQ, bTransfer);
				}
			}
		}
	}

    // instantiate new renderer queue item
	private void moveQueue(int tabNum, RendererQueue oldq, RendererQueue newq, boolean transfer) {
		try {
			// SetCurrentQueue stores the new queue in the slot for its type, so the next line
			// reads it back from rendererqueues.
			SetCurrentQueue(newq);
			mMiniPlayer.setRendererQueue(rendererqueues[tabNum]);
			rendererqueues[tabNum].GetHelper().registerListener(mMiniPlayer);
			mRendererRegistry.registerListener(newq);
			
			mMiniPlayer.refresh();

            // With transfer on, the old queue is stopped and its list, current item and position
            // are handed to the new queue.
            if (transfer) {
            	oldq.StopSync();

				// Get play position of existing queue
				int seekPos = -1;
				int curpos = mMiniPlayer.getLastPlayPosSecs();
				int totdur = mMiniPlayer.getDurationSecs();
				if ( totdur > 0 ) {
					// Position is passed as a whole percent of the duration; example: 30 s into a
					// 120 s track gives 25; an unknown duration leaves -1.
					float percent = 100.0f * ( (float) curpos / (float) totdur );
					seekPos = (int) percent;
				}

				// Get current queue item
				String bookmark = null;
				int curIndex = oldq.GetLastPlayIndex();
		    	// The current item is used only when the last play index falls inside the old
		    	// list; otherwise a null bookmark is passed.
		    	if (curIndex >= 0 && curIndex < oldq.GetQueueList().size()) {
		    		RendererQueueHelper.RendererQueueItem item = (RendererQueueHelper.RendererQueueItem) oldq.GetQueueList().get(curIndex);
		    		if (item != null) {
		    			bookmark = item.getBookMark();
		    		}
            	}
		    	
				newq.SetQueueList(oldq.GetQueueList(), bookmark, seekPos);
			}

		} catch (Exception e) {
			Log.e(TAG, "Error during move queue");
		}
	}
		
	private void createRendererQueues() {
		// The singleton builds its queues first; each slot is then fetched by type and linked to
		// this screen's registry, and an empty slot is reported.
		TwonkyRemoteApplication.getInstance().createRendererQueues();

        for (int tabNum = 0; tabNum < rendererqueues.length; tabNum++) {
            rendererqueues[tabNum] = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(renderertypes[tabNum]);
        	if (rendererqueues[tabNum] != null) {
        		rendererqueues[tabNum].SetRegistry(mRendererRegistry);
        	} else {
	        	Log.e(TAG, "rendererqueues[" + tabNum + "] is null");
	        	reportError(new NMCException("", 9000 ));
        	}
        }
	}

	// Add item to its queue if not present, otherwise remove it; returns true if it was added
	private boolean addOrRemoveFromQueue(MetadataRecord item) {
		boolean queued = false;
		// The queue is chosen by the item's own ObjectType, not by the tab being shown.
		RendererQueue queue = GetQueue(getQueueType(item));
		String bookmark = item.getProperty("nmc:bookmark");
		if (queue != null && bookmark != null) {
			try {
				// A negative index means the bookmark is absent, so the item is added with the
				// button animation; otherwise it is removed.
				if (queue.findQueueItemIndex(bookmark) < 0) {
					startQueueBtnAnimation();
					queue.AddToQueue(bookmark, item);
					queued = true;
				} else {
					queue.RemoveFromQueue(bookmark);
				}
			} catch (NMCException err) {
				// Queue errors take the same recovery path as library errors; the method then
				// returns false.
				onLibraryError(err);
			}
		}
		
		return queued;
	}
	
	// Check if item is in our queue
	private boolean isItemInQueue(MetadataRecord item) {
		boolean retval = false;
		RendererQueue queue = GetQueue(getQueueType(item));
		String bookmark = item.getProperty("nmc:bookmark");
		if (queue != null && bookmark != null) {
			// Uses the same lookup as addOrRemoveFromQueue, so both agree on which queue an item
			// belongs to.
			retval = queue.findQueueItemIndex(bookmark) >= 0;
		}
		return retval;
	}

	private void showQueueAll(boolean enabled) {
		getLibraryList().showQueueAll(true, enabled);
	}

	private void hideQueueAll() {
		// Top-level lists keep their Queue All state; deeper lists get it disabled.
		if (!getLibraryList().isTopLevel()) {
			getLibraryList().showQueueAll(true, false);
		}
	}

	private void generateScreen(int tabNum) {
		// Any running transition is ended first so the container holds only the current list
		// before anything changes.
		cancelAnimations();
		// Pressing the current tab again reloads it at the top level, or pops back to the top and
		// resets the header when deeper.
		if ((tabNum == CURRENT_TAB) && (getLibraryList() != null)) {
			if (getLibraryList().isTopLevel()) {
				getLibraryList().reload();
			} else {
				backtrackLibraryListToTop();
				setupTitles();
			}
		} else {
			cancelAnimations();
			
			// Cache prev tab.
			sPreviousTab = CURRENT_TAB;
	
			try {
				// The mini player leaves the old tab's queue before the tab index moves.
				rendererqueues[CURRENT_TAB].GetHelper().unregisterListener(mMiniPlayer);
	
				// CURRENT_TAB changes before the following calls because setupLibraryList,
				// getNMCMediaType and setupTitles all read it.
				CURRENT_TAB = tabNum;
				String rendererDefault = GlobalDeviceManager.GetDefaultRenderer(renderertitles[tabNum]);
				verifyRendererBookmark(tabNum, HomeScreen.rendererqueues[tabNum], rendererDefault);
				TwonkyRemoteApplication.getInstance().setCurrentRendererQueue(HomeScreen.renderertypes[tabNum], HomeScreen.rendererqueues[tabNum]);
			
				if (mMiniPlayer == null) {
					// Throwing here sends a missing mini player to reportError through the catch
					// below.
					throw new Exception("mini player is null");
				}
				mMiniPlayer.setRendererQueue(HomeScreen.rendererqueues[CURRENT_TAB]);
	
				if (HomeScreen.rendererqueues[tabNum] != null) {
					HomeScreen.rendererqueues[tabNum].GetHelper().registerListener(mMiniPlayer);
				}
					
				setTabUI(CURRENT_TAB);
				refreshRecents();
				setupLibraryList(CURRENT_TAB);
				setupTitles();
				
				if (HomeScreen.rendererqueues[CURRENT_TAB] != null) {
					// Asks the newly shown queue for its play status.
					HomeScreen.rendererqueues[CURRENT_TAB].GetPlayStatus();
				}
	            mMiniPlayer.refresh();
			} catch (Exception e) {
				reportError(e);
			}
		}
	}
	
	private void createSpoofImageLdmr(int tabNum) {
		// Applies only to the photo tab when its local renderer is not already the non-empty local
		// image renderer; the default renderer is then set with 3, the value renderertitles holds
		// for the photo tab.
		if ( renderertypes[tabNum] == RendererQueue.QueueType.PHOTOS ) {
			String localImageDmr = TwonkyRemoteApplication.getInstance().GetLocalImageDmrBookmark();
			if ( HomeScreen.rendererqueues[tabNum].IsLocalRenderer() 
					&& !HomeScreen.rendererqueues[tabNum].GetRendererBookmark().equalsIgnoreCase(localImageDmr) && localImageDmr.length() > 0) {
				// create spoofy ldmr item and set defaults for the handler for image queue
				MetadataRecord metadata = GlobalDeviceManager.GetDefaultRendererMetadata(renderertitles[tabNum]);     							
				metadata.setProperty("nmc:bookmark", localImageDmr);
				GlobalDeviceManager.SetDefaultRenderer(localImageDmr, metadata.getProperty("friendlyName"), 3, metadata);
				SetCurrentQueue(new RendererQueue(localImageDmr, RendererQueue.QueueType.PHOTOS));					
			}
		}
	}
	
	private void setupTitles() {
		LibraryHeader header = getHeader();
		// At the top level a tab-browse server shows the tab name, otherwise the server name;
		// deeper levels show the folder name; example: a folder two levels down on a scanning
		// local server shows its name over the scanning text.
		if (getLibraryList().isTopLevel()) {
			if (GlobalDeviceManager.defaultServerSupportsTabBrowse()) {
				header.setMainTitle(getText(tabTitles[CURRENT_TAB]));
				// The subtitle is left alone while Queue All runs so the progress text is not
				// overwritten.
				if (!isQueueAllActive()) {
					if (isLocalServerScanning()) {
						header.setSubTitle(getString(R.string.server_scanning));
					} else {
						header.setSubTitle(GlobalDeviceManager.GetDefaultServerName());
					}
				}
			} else {
				header.setMainTitle(GlobalDeviceManager.GetDefaultServerName());
				if (!isQueueAllActive()) {
					if (isLocalServerScanning()) {
						header.setSubTitle(getString(R.string.server_scanning));
					} else {
						header.setSubTitle(GlobalDeviceManager.GetDefaultServerName());
					}
				}
			}
		} else {
			header.setMainTitle(getLibraryList().getLevelName());
			if (!isQueueAllActive()) {
				if (isLocalServerScanning()) {
					header.setSubTitle(getString(R.string.server_scanning));
				} else {
					header.setSubTitle(null);
				}
			}
		}
	}
	
	private LibraryHeader getHeader() {
		// Looked up each time instead of cached.
		return (LibraryHeader) findViewById(R.id.library_header);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG,"onContextItemSelected");
		return super.onContextItemSelected(item);
	}
	
	
	//------------------------------------------------------------- Recent Search Carousel Methods -------------------------------------------------------------
	private RecentsCarousel getRecents() {
		return (RecentsCarousel) findViewById(R.id.recents_carousel);
	}
	
	private void closeRecents() {
		RecentsCarousel recents = getRecents();
		if (recents != null) {
			recents.close();
		}
	}
	
	private void refreshRecents() {
		RecentsCarousel recents = getRecents();
		if (recents != null) {
			// Re-registers and re-initialises the carousel for the current tab's media type each
			// time.
			recents.registerObserver(this);
            getRecents().init(this, getNMCMediaType());
		}
	}

	@Override
	public void onRecentsError(RecentsCarousel rc, Throwable err) {
		reportError(err);
	}

	@Override
	public void onRecentClicked(RecentsCarousel rc, MetadataRecord item) {
		// A recent item acts like an item in the shown list, so it is quick played.
		onItemClicked(getLibraryList(), item);
	}

	@Override
	public boolean onRecentLongClicked(RecentsCarousel rc, MetadataRecord item) {
		return false;
	}

	
	//------------------------------------------------------------- miscellaneous ui helper methods ------------------------------------------------------------- 
	private void updateRecentsVisibility() {
		RecentsCarousel recents = getRecents();
		if (recents != null) {
			// Shown only at the top level and only when it holds at least one item.
			if (getLibraryList().isTopLevel() && recents.getCount() > 0) {
				recents.setVisibility(View.VISIBLE);
			} else {
				recents.setVisibility(View.GONE);
			}
		}
	}
	
	private void setTabUI(int tabNum) {
		// Redraws every tab: the given index gets the selected look, all others the normal look.
		for (int i = 0; i < tabs.length; i++) {
			TextView ctrl = (TextView) findViewById(tabs[i]);
			if (ctrl == null) continue;
			ctrl.setText(tabTitles[i]);
			if (i == tabNum) {
				ctrl.setBackgroundResource(R.drawable.tab_background);
				Drawable img = getResources().getDrawable(tabImageSelected[i]);
				if (img != null) {
					img.setBounds(0, 10, 28, 38);
					ctrl.setCompoundDrawables(null, img, null, null);
				}
				ctrl.setTextColor(getResources().getColor(R.color.tab_text_selected));
			} else {
				ctrl.setBackgroundResource(R.drawable.mini_player_button_background);
				Drawable img = getResources().getDrawable(tabImageNormal[i]);
				if (img != null) {
					img.setBounds(0, 10, 28, 38);
					ctrl.setCompoundDrawables(null, img, null, null);
				}
				ctrl.setTextColor(getResources().getColor(R.color.tab_text_unselected));
			}
		}
	}
	
	protected void showAlert(final String title, final String message) {
		// Safe to call from any thread; the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(HomeScreen.this).setTitle(title).setMessage(message).show();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	               boolean handled = false;
			
	                // Back pops one library level; at the top it sends the task to the background
	                // instead of finishing the activity.
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (backtrackLibraryList()) {
					setupTitles();
					// Recents are only shown at the top level, so their visibility is checked
					// again after a pop that lands there.
					if (getLibraryList().isTopLevel()) {
						updateRecentsVisibility();
					}
				} else {
	                        	moveTaskToBack(true);
				}
				handled = true;
	                }
	                else
	                        handled = super.onKeyDown(keyCode, event);

	                return handled;
	}
	
	//-------------------------------------------------------------------------------------------------------------------------------------------	
	// Options Menus
	//------------------------------------------------------------------------------------------------------------------------------------------- 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (menu != null) {
			// Cleared and inflated again on each preparation so items are never added twice.
			menu.clear();
		}
		getMenuInflater().inflate(R.menu.library_and_queue_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {		
			case LOG_STATS:
			    Instrumentation.getInstance().log();
				retval = true;
			    break;
		
			case CLEAR_STATS:
			    Instrumentation.getInstance().clear();
				retval = true;
			    break;
			
			case RESET_CACHE:
				// The thumbnail database is reset on a worker thread and the toast is posted back
				// to the UI thread.
				final Thread t = new Thread(new Runnable() {
					DBthumbs mDatabase = new DBthumbs(getApplicationContext());

					public void run() {
						mDatabase.open();
						mDatabase.reset();
						mDatabase.close();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "Bitmap cache reset.", Toast.LENGTH_SHORT).show();
							}
						});						
						
					}
				});
				t.start();
				retval = true;
				break;

			case CRASH_ME:
				// The result stays false for this item.
				crashMe();
				break;
				
			case R.id.viewActivePlayers:
				startActivity(new Intent(this, ActiveRendererSessions.class));
				retval = true;
				break;
				
			case R.id.settings:
				startActivity(new Intent(this, SettingsScreen.class));
				retval = true;
				break;

			case R.id.help:
				startActivity(new Intent(this, Help.class));
				retval = true;
				break;

			case R.id.exit:
				TwonkyRemoteApplication.getInstance().exit(this);
				break;
	
			default:
				Log.d(TAG, "Unhandled options menu selected: " + item.getItemId());
				retval = super.onOptionsItemSelected(item);
				break;
		}		
		
		return retval;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------	
	
	
	
    
	//-------------------------------------------------------------------------------------------------------------------------------------------    
	public void crashMe() {
		// Dereferences a null string so the NullPointerException is passed to reportError.
		String str = null;
		try {
			str.charAt(5);
		}
		catch(Exception e) {
			reportError(e);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the server bookmark and tab that onCreate reads back from the bundle.
		outState.putString(SAVED_SERVER_BOOKMARK, mServerBookmark);
		outState.putInt(SAVED_CURRENT_TAB, CURRENT_TAB);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Three separate debounce clocks, all starting at construction time, so presses in the first
	 * second after creation fail their elapsed checks.
	 */
	public static class lastTime {
		private long mQueueBtn;
		private long mAddQueueBtn;
		private long mQuickPlay;
		
		public lastTime() {
			mQueueBtn = System.currentTimeMillis();
			mAddQueueBtn = System.currentTimeMillis();
			mQuickPlay = System.currentTimeMillis();
		}
		
		public void SetQueueBtn() {
			mQueueBtn = System.currentTimeMillis();
		}
		
		public long GetQueueBtnTime() {
			return mQueueBtn;
		}
		
		public boolean IsQueueBtnElapsed(long millielapsed) {
			// Strictly greater: exactly 1000 ms after the last press still counts as too soon.
			return (System.currentTimeMillis()-mQueueBtn) > millielapsed;
		}		

		public void SetAddQueueBtn() {
			mAddQueueBtn = System.currentTimeMillis();
		}
		
		public long GetAddQueueBtnTime() {
			return mAddQueueBtn;
		}
		
		public boolean IsAddQueueBtnElapsed(long millielapsed) {
			return (System.currentTimeMillis()-mAddQueueBtn) > millielapsed;
		}		

		public void SetQuickPlay() {
			mQuickPlay = System.currentTimeMillis();
		}
		
		public long GetQuickPlayTime() {
			return mQuickPlay;
		}
		
		public boolean IsQuickPlayElapsed(long millielapsed) {
			return (System.currentTimeMillis()-mQuickPlay) > millielapsed;
		}		
	}
	
	//------------------------------------------------------------- Tab Animation Methods -------------------------------------------------------------
	private LinkedList<Animation> mAnimations = new LinkedList<Animation>();

	//------------------------------------------------------------- HomeScreen Library Methods -------------------------------------------------------------

    // One stack of library lists per tab (Music / Video / Photos); the last entry of a stack is the one shown
	
	private ArrayList<LinkedList<LibraryList>> mLists;
	/**
	 * List currently attached and observed; null after closeLibraryLists.
	 */
	private LibraryList mCurrentList;
	/**
	 * List being animated out; kept until removePreviousList detaches it.
	 */
	private LibraryList mPreviousList;
	
    private void initLibraryLists() {
    	// Builds one empty stack per tab only once; later calls keep existing stacks.
    	if (mLists == null) {
    		mLists = new ArrayList<LinkedList<LibraryList>>();
        	mLists.add(new LinkedList<LibraryList>());
        	mLists.add(new LinkedList<LibraryList>());
        	mLists.add(new LinkedList<LibraryList>());
    	}
    }
    
    private LibraryList getLibraryList() {
        return mCurrentList;
    }

    private LibraryList getLibraryList(int tabNum) {
    	// If on a FullBrowse server, only top level library
    	if (!GlobalDeviceManager.defaultServerSupportsTabBrowse()) {
    		tabNum = 0;
    	}

    	// Returns the top of the stack, or null when the tab has no list yet.
    	return mLists.get(tabNum).size() > 0 ? mLists.get(tabNum).getLast() : null;
    }

    private void showLibraryList(LibraryList list, Animation showAnimation, Animation hideAnimation, boolean inFront) {
        // Showing the list already shown does nothing.
        if (list != mCurrentList) {
        	if (mCurrentList != null) {
        		// Only the shown list is observed, so callbacks from hidden lists do not reach
        		// this screen.
        		mCurrentList.unregisterObserver(this);
        	}
        	
            mPreviousList = mCurrentList;
            mCurrentList = list;
            
        	mCurrentList.registerObserver(this);

            ViewGroup parent = (ViewGroup) findViewById(R.id.library_list_container);

            if (parent != null && mCurrentList != null) {
                parent.addView(mCurrentList.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                // When going back the outgoing list is raised above the incoming one so it slides
                // away on top.
                if (!inFront && mPreviousList != null) { 
                    mPreviousList.bringToFront();
                }
            }

            if (mPreviousList != null) {
            	if (showAnimation != null) {
	                showAnimation.setAnimationListener(this);
	                mCurrentList.startAnimation(showAnimation);
	                mAnimations.add(showAnimation);
            	}

            	if (mPreviousList != null && hideAnimation != null) {
	                hideAnimation.setAnimationListener(this);
	                mPreviousList.startAnimation(hideAnimation);
	                mAnimations.add(hideAnimation);
	            } else if ((showAnimation == null) && (hideAnimation == null)) {
            		removePreviousList();
            	}
            }

            // Turn on queue all if library has content.
            if (list.hasQueueableContent()) {
                showQueueAll(true);
            } else {
                hideQueueAll();
            }

            updateRecentsVisibility();

            // Update UI if already loaded.
            if (list.isReady()) {
            	onReady(list);
            }
        }
    }
    
    private void removePreviousList() {
    	if (mPreviousList != null) {
	   		ViewGroup parent = (ViewGroup) findViewById(R.id.library_list_container);
	   		if (parent != null) {
	        	parent.removeView(mPreviousList);
	   		}
    		// A list still held in any tab stack, such as the previous tab's list after a tab
    		// switch, is only detached so it can be shown again; otherwise it is closed.
    		if (!isListActive(mPreviousList)) {
				mPreviousList.unregisterAll();
				mPreviousList.close();
    		}	
	        mPreviousList = null;
    	}
    }
    
    /**
     * Ends a running transition at once. The container is rebuilt with only the current list, and
     * the pending removal of the previous list is done at once.
     */
    private void cancelAnimations() {
    	if (mAnimations.size() > 0) {
    		// Clean up previous list to current list transition.
    		if (mPreviousList != null) {
    			mPreviousList.getView().clearAnimation();
	        	removePreviousList();
    		}

    		if (mCurrentList != null) {
    			mCurrentList.getView().clearAnimation();
		   		ViewGroup parent = (ViewGroup) findViewById(R.id.library_list_container);
		   		// The container is emptied and refilled with just the current list's view,
		   		// dropping any half-animated view.
		   		parent.removeAllViews();
		   		parent.addView(mCurrentList.getView());
    		}

    		mAnimations.clear();
    	}    	
    }
    
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation != null) {
			// Each transition adds two animations, so the previous list is removed only after the
			// last one ends.
			mAnimations.remove(animation);
		}
        if ((mAnimations.size() == 0) && (mPreviousList != null)) {
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	removePreviousList();
	            }
	        });
        }
	}

    private LibraryList newLibraryList(int tabNum, boolean isFavorite) {
    	// If on a FullBrowse server, only top level library
    	if (!GlobalDeviceManager.defaultServerSupportsTabBrowse()) {
    		tabNum = 0;
    	}

    	// Lists live in tab 0's stack when the server lacks tab browse.
    	LibraryList libraryList = (LibraryList) View.inflate(getApplicationContext(), R.layout.library_list, null);
    	if (libraryList != null) {
	 		try { 
	 			// Depth is the stack size plus one, so a top-level list gets 1; an init error is
	 			// reported but the list is still pushed.
	 			libraryList.init(this, isFavorite,(mLists.get(tabNum).size())+1,getNMCMediaType());
	 		} catch (NMCException err) {
	 			onLibraryError(err);
	  		}
	    	mLists.get(tabNum).add(libraryList);
    	}
    	return libraryList;
    }
    
    private void setupLibraryList(int tabNum) {
    	// An existing list for the tab is reused as is; only a new list gets its favorites key,
    	// focus links and root bookmark.
    	LibraryList ll = getLibraryList(tabNum);
    	if (ll == null) {
    		ll = newLibraryList(tabNum, false);
			String bookmark = null;
    		String favorites = null;

    		if (GlobalDeviceManager.defaultServerSupportsTabBrowse()) {
	    		// The favorites key follows CURRENT_TAB while the root bookmark below follows
	    		// tabNum; callers pass CURRENT_TAB, so they match.
	    		switch (CURRENT_TAB) {
					case MUSIC_TAB:
						favorites = "MusicFavorites";
						break;

					case VIDEO_TAB:
						favorites = "VideoFavorites";
						break;
	
					case PHOTO_TAB:
						favorites = "PhotoFavorites";
						break;
	    		}
    		} else {
    			favorites = "AllFavorites";
    		}

	    	ll.showFavorites(true, favorites);
			ll.getView().setNextFocusUpId(R.id.btnQueue);

    		switch (tabNum) {
	    		case MUSIC_TAB:
	    			bookmark = ".,music";
	    			ll.getView().setNextFocusDownId(R.id.music_tab);
	    			break;
	
	    		case VIDEO_TAB:
	    			bookmark = ".,video";
	    			ll.getView().setNextFocusDownId(R.id.video_tab);
		    		break;
		
	    		case PHOTO_TAB:
	    			bookmark = ".,picture";
	    			ll.getView().setNextFocusDownId(R.id.photos_tab);
			    	break;
    		}

    		// A tab-browse server opens the tab's root bookmark on the stored server; otherwise
    		// the server root is browsed.
    		if (GlobalDeviceManager.defaultServerSupportsTabBrowse()) {
            	ll.goToBookmark(mServerBookmark, bookmark, getNMCMediaType());
    		} else {
            	ll.goToBookmark(mServerBookmark, getNMCMediaType());
    		}
    	}

		Animation showAnim;
    	Animation hideAnim;
    	// Moving to a higher tab index slides left, anything else slides right; example: music to
    	// photos slides left, photos to video slides right.
    	if (sPreviousTab < CURRENT_TAB) {
			showAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_changetabs_left_show);    	
			hideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_changetabs_left_hide);
    	} else {
			showAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_changetabs_right_show);    	
			hideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_changetabs_right_hide);
    	}

    	showLibraryList(ll, showAnim, hideAnim, true);
    }
    
    public void drillDownLibraryList(String bookmark) {
    	// A new list is pushed and shown before it starts loading the folder.
    	LibraryList ll = newLibraryList(GlobalDeviceManager.defaultServerSupportsTabBrowse() ? CURRENT_TAB : 0, FavoritesCursor.isFavoritesBookmark(bookmark));

		Animation showAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_drilldown_show);    	
		Animation hideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_drilldown_hide);

    	showLibraryList(ll, showAnim, hideAnim, true);
    	ll.goToBookmark(bookmark, getNMCMediaType());
    }
    
    public boolean backtrackLibraryList() {
    	// If on a FullBrowse server, only top level library
    	int tab;
    	if (GlobalDeviceManager.defaultServerSupportsTabBrowse()) {
    		tab = CURRENT_TAB;
    	} else {
    		tab = 0;
    	}
    	LinkedList<LibraryList> stack = mLists.get(tab);
        boolean handled = false;

        // The bottom list is never popped; with only one list Back is left to onKeyDown's other
        // branch.
        if (stack.size() > 1) {
        	// The popped list is still mCurrentList until showLibraryList moves it to
        	// mPreviousList; no longer in a stack, it is closed by removePreviousList.
        	stack.removeLast();

        	Animation showAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_backtrack_show);
        	Animation hideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_backtrack_hide);

        	showLibraryList(stack.getLast(), showAnim, hideAnim, false);

            handled = true;
        }

        return handled;
    }
    
    public boolean backtrackLibraryListToTop() {
    	// If on a FullBrowse server, only top level library
    	int tab;
    	if (GlobalDeviceManager.defaultServerSupportsTabBrowse()) {
    		tab = CURRENT_TAB;
    	} else {
    		tab = 0;
    	}
    	LinkedList<LibraryList> stack = mLists.get(tab);
        boolean handled = false;

        if (stack.size() > 1) {
        	// Every list above the bottom is popped; hidden ones are closed here and the shown one
        	// is closed after its exit animation.
        	while (stack.size() > 1) {
	        	LibraryList ll = stack.removeLast();
	        	
	        	// The shown list is closed by removePreviousList once it is hidden.
	        	if (ll != mCurrentList) {
	        		ll.unregisterAll();
	        		ll.close();
	        	}
        	}

        	Animation showAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_backtrack_show);
        	Animation hideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.library_backtrack_hide);

        	showLibraryList(stack.getLast(), showAnim, hideAnim, false);

            handled = true;
        }

        return handled;
    }
    
    private void closeLibraryLists() {
    	LinkedList<LibraryList> stack;
    	LibraryList ll;
    	Iterator<LinkedList<LibraryList>> i = mLists.iterator();
    	while (i.hasNext()) {
    		stack = i.next();
	    	Iterator<LibraryList> j = stack.iterator();
	    	while (j.hasNext()) {
	    		ll = j.next();
	    		// Each list is detached from all observers before being closed, then every stack
	    		// is emptied.
	    		ll.unregisterAll();
	    		ll.close();
	    	}
	    	stack.clear();
    	}
    	
    	// With no current list, the next generateScreen builds a fresh top-level list.
    	mCurrentList = null;
    }

    private boolean isListActive(LibraryList list) {
    	boolean found = false;
    	LibraryList ll;
    	Iterator<LinkedList<LibraryList>> i = mLists.iterator();
    	while (i.hasNext()) {
    		Iterator<LibraryList> j = i.next().iterator();
    		while (j.hasNext()) {
    			ll = j.next();
    			// Identity comparison across all stacks; found on first match.
    			if (ll == list) {
    				found = true;
    				break;
    			}
    		}
    		
    		if (found) {
    			break;
    		}
    	}
    	return found;
    }
    
	@Override
	public void onItemClicked(LibraryList list, MetadataRecord item) {
		// A user click restores the reload budget.
		nReloadAttempts = 0;
		try {
			if (mLastTime.IsQuickPlayElapsed(STD_WAIT_A_SEC)) {
				mLastTime.SetQuickPlay();
				// Quick play is skipped while the renderer is changing state or the tab has no
				// queue.
				if (rendererqueues[CURRENT_TAB] != null && rendererqueues[CURRENT_TAB].GetRendererState() != RendererQueue.RendererPlayState.RENDERER_TRANSITIONING) {
					doQuickPlay(item.getProperty("nmc:bookmark"), item);
				}
			} else {
				Log.d(TAG, "Ignoring quickplay rapid punch.");
			}
		} catch (NMCException e) {
			onLibraryError(e);
		}
	}

	@Override
	public void onExtraItemClicked(LibraryList list, MetadataRecord item) {
		String bookmark = item.getProperty("nmc:bookmark");
		if (bookmark != null) {
			// The list's "Queue All" pseudo-item uses the same debounce and toggle as the header
			// button.
			if (bookmark.equals("Queue All")) {
				if (mLastTime.IsQueueBtnElapsed(STD_WAIT_A_SEC)) {
					mLastTime.SetQueueBtn();
					queueAll();
				} else {
					Log.d(TAG, "Ignoring QueueAll rapid punch.");
				}
			}
		}
	}

	@Override
	public void onDirectoryClicked(LibraryList list, MetadataRecord item) {
		// Pushes a list for the folder and sets the header at once, before the new list reports
		// ready.
		drillDownLibraryList(item.getProperty("nmc:bookmark"));
		getHeader().setMainTitle(item.getProperty("Title"));
		getHeader().setSubTitle(null);
	}

	@Override
	public void onLoading(LibraryList list) {
	}

	@Override
	public void onReady(LibraryList list) {
		Log.d(TAG, "onReady");
		// Update UI
		setupTitles();
		updateRecentsVisibility();

		// A ready list ends any error episode: error and reloading flags clear and the reconnect
		// counter resets.
		mReceivedLibErrors = false;
		if (list == getLibraryList()) {
			mCurrentlyReloadingFrontList = false;
		}
		
		nReConnectAttempts = 0;
	}

	@Override
	public void onQueueableContentFound(LibraryList list) {
		// Called from the list, possibly off the UI thread, so the Queue All button is enabled on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        // Turn on queue all if library has content.
		        showQueueAll(true);
			}
		});
	}
	
	@Override
	public boolean onManageView(LibraryList list, MetadataRecord item, View view) {
		boolean handled = false;
		// Handles only the per-item queue button; any other view returns false so the list manages
		// it.
		if (view.getId() == R.id.btn_queue_library_item) {
			if (item != null) {
				String isDir = item.getProperty("nmc:isDirectory");
				// Files show a queue or dequeue button by their queue state; folders and missing
				// items fall through and get the button hidden.
				if (isDir != null && isDir.equals("false")) {
					view.setVisibility(View.VISIBLE);
					// The item is stored on the button so the shared click handler reads the item
					// bound to the row at click time.
					view.setTag(item);

					if (isItemInQueue(item)) {
						view.setBackgroundResource(R.drawable.btn_dequeue_library_item);
					} else {
						view.setBackgroundResource(R.drawable.btn_queue_library_item);
					}
						
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							nReloadAttempts = 0;
							if (mLastTime.IsAddQueueBtnElapsed(STD_WAIT_A_SEC)) {
								mLastTime.SetAddQueueBtn();
								if (HomeScreen.rendererqueues[HomeScreen.CURRENT_TAB] != null && HomeScreen.rendererqueues[HomeScreen.CURRENT_TAB].GetRendererState() != RendererQueue.RendererPlayState.RENDERER_TRANSITIONING) {
									if (addOrRemoveFromQueue((MetadataRecord) v.getTag())) {
										v.setBackgroundResource(R.drawable.btn_dequeue_library_item);
									} else {
										v.setBackgroundResource(R.drawable.btn_queue_library_item);
									}
								}
							} else {
								Log.d(TAG, "Ignoring Add/Remove Queue rapid punch.");
							}
						}
					});
					handled = true;
				}
			}
			if (!handled) {
				view.setVisibility(View.GONE);
				handled = true;
			}
		}
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(final LibraryList list, ContextMenu menu, final MetadataRecord item) {
		Log.d(TAG,"onCreateContextMenu");
		String isDirStr = item.getProperty("nmc:isDirectory");
		// A missing isDirectory property counts as a folder.
		boolean isDir = isDirStr != null ? isDirStr.equals("true") : true;
		final boolean folder = isDir;
		boolean isLocalServer = GlobalDeviceManager.isDefaultServerLocal();

		// remote server: offer download to the phone; local server: offer copy to another server
		if (!isLocalServer) {
			// For a remote server the item size is read through the native control point; on
			// failure the size is taken as "0".
			String bookmark = item.getProperty("nmc:bookmark");
			tm_int32_class_j ptrContext = new tm_int32_class_j(0);
	    	int status = tm_dms_cp_j.tm_dmscp_create_context_jni(ptrContext);
	        if (status != 0) {
	        	Log.e(TAG, "Error creating context: " + status);
	        }
			status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(ptrContext.Value, bookmark);
			if (status != 0) {
				Log.e(TAG, "Error going to bookmark: " + status);
			}
			
			tm_string_class_j strTotalSize = new tm_string_class_j(new String());
			status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(ptrContext.Value, "Resource@Size", 0, 0, strTotalSize);
			if (status != 0) {
				Log.e(TAG, "Error extracting size of item: " + status);
				strTotalSize.Value = "0";
			}
			Long lngVal = new Long(strTotalSize.Value);
			long totalSize = 0;
			if (lngVal != null) {
				totalSize = lngVal.longValue();
			}
			MenuItem menuDownloadItem = null;
			// Folders always offer download-all; files offer download only when their size is
			// above zero.
			if (isDir) {
				menuDownloadItem = menu.add(R.string.downloadallfolder);
			} else if (totalSize > 0) {
				menuDownloadItem = menu.add(R.string.download);
			}
			if (menuDownloadItem != null) {
				menuDownloadItem.setEnabled(true);
				menuDownloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						MetadataRecord m = getLibraryList().getParentMetadata();
						// Folders are downloaded in full to the phone; single files use the
						// activity found in the application's list.
						if(folder) {
							// Download all in folder to local sd card.
							TwonkyRemoteApplication.getInstance().downloadAll(LibDownloadAll.DownloadType.eDownloadPhone, folder ? item.getProperty("nmc:bookmark") : getLibraryList().getBookmark(), m, null);
						} else {
							// Download item to local sd card.
							Activity me = TwonkyRemoteApplication.getInstance().FindActivityInList(HomeScreen.class);
							TwonkyRemoteApplication.getInstance().downloadToLocal(me, item, tabs[CURRENT_TAB]);
						}
						return true;
					}
				});
			}
		} else {
			// On a local server the item or folder can be copied to another server, picked in
			// CopyToServer.
			MenuItem menuCopyAll = menu.add(isDir ? R.string.copyallfolder : R.string.copy);
			menuCopyAll.setEnabled(true);
			menuCopyAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					mContextItem = item;
					startServerPopup(folder);
					return true;
				}
			});
		}
		
		// if on the photos tab, and the selected item is an image, allow sharing by email
		if (!isDir && (tabs[CURRENT_TAB] == R.id.photos_tab) ) {
			MenuItem menuItem = menu.add(R.string.shareByEmail);
			setDownloadItem(menuItem, item, isDir);
		}
		if(!isDir) {
			// Inside a favorites list the item can be removed and the list reloaded; elsewhere it
			// can be added.
			if(FavoritesCursor.isFavoritesBookmark(list.getBookmark())) {
				MenuItem menuItem = menu.add(R.string.removeFromFavorites);
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						TwonkyRemoteApplication.getInstance().deleteFromFavorites(item);
						list.reload();
						return true;
					}
				});
			} else {
				MenuItem menuItem = menu.add(R.string.addToFavorites);
				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						TwonkyRemoteApplication.getInstance().addToFavorites(item);
						return true;
					}
				});				
			}
		}
	}

	private void setDownloadItem(MenuItem menuItem, final MetadataRecord item, boolean isDir) {
		menuItem.setEnabled(isDir ? false : true);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				Log.d(TAG,"onMenuItemClick");
				String menutitle = (String) menuItem.getTitle();
				// get an Activity context to be used by the share-by-email and download operations
				Activity me = TwonkyRemoteApplication.getInstance().FindActivityInList(HomeScreen.class);
				// The handler tells share from download by comparing the item title with the share
				// string.
				if (menutitle.compareTo(getResources().getString(R.string.shareByEmail)) == 0) {
					TwonkyRemoteApplication.getInstance().shareByEmail(me, item, tabs[CURRENT_TAB]);
				} else {
					TwonkyRemoteApplication.getInstance().downloadToLocal(me, item, tabs[CURRENT_TAB]);					
				}
				return true;
			}
		});	
	}

	private void startServerPopup(boolean multipleTransfers) {
		Intent in = new Intent(this, CopyToServer.class);
		in.putExtra("SourceServer", GlobalDeviceManager.GetDefaultServer());
		// The request code carries the folder-or-file choice to onActivityResult.
		if (multipleTransfers) {
			startActivityForResult(in, SERVER_COPY);
		} else {
			startActivityForResult(in, SERVER_UPLOAD_SINGLE_ITEM);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case SERVER_COPY:
				if (resultCode == Activity.RESULT_OK) {
					if (mContextItem != null) {
						String isDirStr = mContextItem.getProperty("nmc:isDirectory");
						boolean isDir = isDirStr != null ? isDirStr.equals("true") : true;
						
						// A folder copies its own bookmark; a single file copies the bookmark of
						// the list that shows it.
						MetadataRecord m = getLibraryList().getParentMetadata();
						if (data != null) {
							String destServer;
							
					    	try {
					    		destServer = data.getStringExtra("ServerBookmark");
					    		Log.d(TAG, "destServer=" + destServer);
					    		// Copy current library list dir/files to destinationServer
					    		TwonkyRemoteApplication.getInstance().downloadAll(LibDownloadAll.DownloadType.eCopyServer, isDir ? mContextItem.getProperty("nmc:bookmark") : getLibraryList().getBookmark(), m, destServer);
					    	} catch (Exception e) {
					    		Log.e(TAG, e.getLocalizedMessage());
					    	}
						}
					}
		    	}
				break;
			case SERVER_UPLOAD_SINGLE_ITEM:
				int type;
				if (resultCode == Activity.RESULT_OK) {
					type = GetCurrentMediaType();
					int mediaType;
					// Media type 2 maps to video, 3 to photo, anything else to music.
					if ( type == 2 ) {
						mediaType = DownloadService.FileType.toInt(DownloadService.FileType.VIDEO);
					} else if ( type == 3 ) {
						mediaType = DownloadService.FileType.toInt(DownloadService.FileType.PHOTO);
					} else {
						mediaType = DownloadService.FileType.toInt(DownloadService.FileType.MUSIC);
					}
					if (data != null) {
						String destServer;
					    	try {
					    		destServer = data.getStringExtra("ServerBookmark");
					    		Log.d(TAG, "destServer=" + destServer);
					    		// Upload the selected item to destinationServer
					    		TwonkyRemoteApplication.getInstance().uploadItem(mContextItem, destServer, mediaType);
					    	} catch (Exception e) {
					    		Log.e(TAG, e.getLocalizedMessage());
					    	}
					}
		    	}
				break;
		}
	}

	@Override
	public void onError(LibraryList list, Throwable err) {
		onLibraryError(err);
	}

	private void setupServerObserver() {
		// Only a local default server is observed; a remote one drops any earlier registration.
		if (GlobalDeviceManager.isDefaultServerLocal()) {
			if (TwonkyRemoteApplication.getInstance().getLocalServerMonitor() != null) {
				TwonkyRemoteApplication.getInstance().getLocalServerMonitor().registerObserver(this);
			}
		} else {
			unregisterServerObserver(); 
		}
	}
	
	private void unregisterServerObserver() {
		if (TwonkyRemoteApplication.getInstance().getLocalServerMonitor() != null) {
			TwonkyRemoteApplication.getInstance().getLocalServerMonitor().unregisterObserver(this);
		}
	}
	
	private boolean isLocalServerScanning() {
		// Always false for a remote default server, so the monitor is only asked when the server
		// is local.
		return GlobalDeviceManager.isDefaultServerLocal() && TwonkyRemoteApplication.getInstance().getLocalServerMonitor().isScanning();
	}
	
	@Override
	public void onServerStopped(TMSMonitor monitor, Intent intent) {
	}

	@Override
	public void onServerStarted(TMSMonitor monitor, Intent intent) {
	}

	@Override
	public void onServerShareChange(TMSMonitor monitor, String newShares) {
	}

	@Override
	public void onServerScanStarted(TMSMonitor monitor, Intent intent) {
		// Scan start and end only change the header subtitle, and end also shows a toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupTitles();
			}
		});
	}

	@Override
	public void onServerScanCompleted(TMSMonitor monitor, Intent intent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.server_scanning_done, Toast.LENGTH_LONG).show();
				setupTitles();
			}
		});
	}

	@Override
	public void onServerRestart(TMSMonitor monitor, Intent intent) {
	}

	@Override
	public void onServerError(TMSMonitor monitor, Throwable err) {
	}
}
