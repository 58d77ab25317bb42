/*
 * A list view that shows one level of a media server's browse tree and uses whichever adapter is
 * attached to mark its state: loading, message (empty or error), or the real item list. init
 * builds a browse cursor, wraps it between two small extra cursors in a merge cursor, and creates
 * the three adapters. The navigation calls (goToBookmark, goToDirectory, backtrack) switch to the
 * loading adapter and then ask the browse cursor to move. The cursor's callbacks come back on the
 * UI thread into onListReady or onListError, which pick the display and notify observers held by
 * weak reference. Events from the local server monitor suppress errors during restarts and scans
 * and adjust the browse cache's update interval. init must run before any navigation or query
 * call, because those use the browse cursor directly.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pv.metadata.cursor.BasicMetadataCursor;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.cursor.MetadataMergeCursor;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.cache.NMCBrowseCache;
import com.pv.nmcwrapper.cursor.NMCBrowseCursor;
import com.pv.tmsutil.TMSMonitor;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The list reports to its own observers, receives results from the queueable-item checker, draws
 * the queue buttons for the adapter, and listens for local server lifecycle events.
 */
public class LibraryList extends ListView implements  
                            LibQueueAll.QueueableItemChecker.Observer, 
                            LibraryListAdapter.CustomViewManager, 
                            TMSMonitor.Observer {
    public static final String TAG                   = "LibraryList";        
    /**
     * Used both as the nmc:bookmark property of the prepended "Queue All" row and as the key that
     * makes the adapter use the queue-all layout for that row.
     */
    public static final String QUEUE_ALL_BOOKMARK    = "Queue All";
    /**
     * Passed as both width and height to the view binder that draws each row's nmc:icon.
     */
    public static final int     DEFAULT_ICON_SIZE       = 56;
    /**
     * Set as the browse cache's update interval while the local server is scanning. 0 is set again
     * when the scan completes or the view is hidden.
     */
    public static final int     RESCAN_UPDATE_INTERVAL  = 10000;
    
    private Activity                    mActivity;
    private NMCBrowseCursor             mBrowseCursor;
    private BasicMetadataCursor         mExtrasCursor;
    private BasicMetadataCursor         mPrependExtrasCursor;
    /**
     * Merges, in this order, the prepend extras, the browse results and the extras. So when "Queue
     * All" is shown it sits at row 0, and the Favorites row comes after every browse row.
     */
    private MetadataMergeCursor         mCursor;
    /**
     * Exactly one of these three adapters is attached at a time. isReady and isListLoading work by
     * comparing getAdapter() against them.
     */
    private LibraryListAdapter          mAdapter;
    private MessageAdapter              mMessageAdapter;
    private LoadingAdapter              mLoadingAdapter;
    /**
     * Started by each navigation call and stopped in onListReady. It stays running if the
     * navigation ends in onListError instead.
     */
    private Instrumentation.Stopwatch   mStopwatch;
    /**
     * Only used by isTopLevel while the browse cursor is not yet ready.
     */
    private int                         mInitialLevel;
    private DataSetObserver             mObserver;
    private boolean                     mIsInitialized                  = false;
    private boolean                     mIsClosed                       = false;
    private String                      mCurrentMediaType               = "Unknown";
    /**
     * The two bookmarks record the last navigation so reload can repeat it. A null server bookmark
     * selects the single-bookmark form.
     */
    private String                      mCurrentServerBookmark;
    private String                      mCurrentBookmark;
    /**
     * Reset to false at the start of every queueable check and set to true by
     * onQueueableItemFound.
     */
    private boolean                     mQueueableContentFound          = false;
    private LibQueueAll.QueueableItemChecker mCheckQueueAll;
    /**
     * Set on the UI thread by onServerRestart and cleared by onServerStarted. While it is true,
     * errors are swallowed, reload does nothing and change notifications cannot mark the list
     * ready.
     */
    private boolean                     mIsLocalServerRestarting        = false;
    
    
    /**
     * Entries whose referent has been collected stay in the list. Every notify loop skips them.
     */
    protected LinkedList<WeakReference<Observer>> mObservers  = new LinkedList<WeakReference<Observer>>();
       
    
    /**
     * onManageView returns true to stop dispatch to later observers. Every other callback is
     * delivered to all live observers.
     */
    public static interface Observer {        
        public void onLoading(LibraryList library);
        public void onReady(LibraryList library);
        public void onItemClicked(LibraryList library, MetadataRecord item);
        public void onDirectoryClicked(LibraryList library, MetadataRecord item);
        public boolean onManageView(LibraryList library, MetadataRecord item, View view);
        public void onExtraItemClicked(LibraryList library, MetadataRecord item);
        public void onCreateContextMenu(LibraryList library, ContextMenu menu, MetadataRecord item);
        public void onError(LibraryList library, Throwable error);
        public void onQueueableContentFound(LibraryList library);
    }
    
    
    public LibraryList(Context context) {
        super(context);
    }
    
    public LibraryList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public LibraryList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
  
    
    /**
     * Initialize the list to reflect the given browse level. Display will be updated asynchronously.
     */
    public void init(Activity activity, boolean isFavorites, int level, String mediaType) 
             throws NMCException {
        // A second init first closes the previous state, which releases its cursors, its queueable
        // checker and its server-monitor registration. Any Throwable raised here goes to
        // onListError rather than propagating, so callers see failures through onError or the
        // message display, not the declared exception.
        try {
            if (isInitialized())
                close();
            mActivity   = activity;
            mInitialLevel   = level;
            mCurrentMediaType   = mediaType;
            
            // Create browse cursor for the media type
            if (isFavorites)
                mBrowseCursor = new FavoritesCursor(NMC.BROWSE_COLUMN_NAMES, activity.getString(R.string.favorites));
            else
                mBrowseCursor = new NMCBrowseCursor(NMC.BROWSE_COLUMN_NAMES);
            
            // Cursor callbacks may arrive on a worker thread, so both are posted to the UI thread
            // before they touch the adapters.
            mBrowseCursor.registerObserver(new MetadataCursor.Observer() {
                @Override
                public void onError(MetadataCursor cursor, final Throwable error) {
                    Log.e(TAG, "LibraryList " + LibraryList.this.hashCode() + " received error: " + error + ".");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onListError(error);
                        }
                    });
                }
    
                @Override
                public void onReady(MetadataCursor cursor) {
                    Log.d(TAG, "LibraryList " + LibraryList.this.hashCode() + " received ready notification, count = " + mBrowseCursor.getCount() + ".");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onListReady();
                        }
                    });
                }
            });
            // Makes the list ready as soon as the first rows arrive, even before onReady. The
            // switch is skipped while the server is restarting. checkSharingState may itself post
            // a "not shared" error, so an unshared media type gets the error display instead of
            // rows.
            mBrowseCursor.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (mBrowseCursor != null) {
                        Log.d(TAG, "LibraryList " + LibraryList.this.hashCode() + " received change notification, count = " + mBrowseCursor.getCount() + ".");
                        if (isReady() == false && mBrowseCursor.getCount() > 0) {
                            if (checkSharingState() && isLocalServerRestarting() == false) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onListReady();
                                    }
                                });
                            }
                        }
                    }
                }
            });
            // Both observers are attached before init, so callbacks that init itself triggers are
            // not missed.
            mBrowseCursor.init();
            
            
            // Create extras cursor; will contain the Favorites folder at the top level, otherwise it stays empty.
            mExtrasCursor = new BasicMetadataCursor(NMC.BROWSE_COLUMN_NAMES);
            // Starts empty; showFavorites adds or removes the single Favorites row.
            mExtrasCursor.init(new LinkedList<MetadataRecord>());     
            
            // Create prepend extras cursor; may contain the "Queue All" menu item.
            mPrependExtrasCursor = new BasicMetadataCursor(NMC.BROWSE_COLUMN_NAMES);
            mPrependExtrasCursor.init(new LinkedList<MetadataRecord>());
            
            // Merge all cursors.
            final MetadataCursor[]  CURSORS = {mPrependExtrasCursor, mBrowseCursor, mExtrasCursor};
            mCursor = new MetadataMergeCursor(CURSORS, 1);
            
            // Create adapter
            final String[]  COLUMNS     = {"Title", "ExtraInfo", "nmc:icon"};
            final int[]     SUB_VIEWS   = {R.id.library_item_title, R.id.library_item_second_line, R.id.library_item_icon};
            mAdapter = new LibraryListAdapter(activity.getApplicationContext(), R.layout.libray_list_item, 
                                                mCursor, COLUMNS, SUB_VIEWS);            
            mAdapter.setViewBinder(new BasicMetadataCursor.ViewBinder(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE));
            // Rows containing the queue button call back into onManageView, which forwards to
            // observers.
            mAdapter.registerCustomViewManager(R.id.btn_queue_library_item, this);
            mAdapter.registerCustomListItem(QUEUE_ALL_BOOKMARK, R.layout.queue_all_list_item, false);
            mLoadingAdapter = new LoadingAdapter(activity.getApplicationContext());
            mMessageAdapter = new MessageAdapter(activity.getApplicationContext());
            
            // This only registers the view with the activity. The listener that fills the menu is
            // installed in onListReady and removed while loading.
            activity.registerForContextMenu(this);
            
            mIsInitialized = true;
            mIsClosed   = false;
            registerServerObserver();
        } catch (Throwable t) {
            onListError(t);
        }
    }
        
    public boolean isInitialized() {
        return mIsInitialized;
    }
    
    /**
     * The fields are stored before the sharing check, so reload can retry this navigation after
     * the media type becomes shared. If the type is not shared, checkSharingState posts the error
     * message and no browse starts.
     */
    public void goToBookmark(String serverBookmark, String queryBookmark, String mediaType) {
        mCurrentMediaType       = mediaType;
        mCurrentServerBookmark  = serverBookmark;
        mCurrentBookmark        = queryBookmark;
        
        if (checkSharingState()) {
            setListLoading();
            mStopwatch = Instrumentation.getInstance().getStopwatch("Library go to top-level bookmark").start();
            mBrowseCursor.goToBookmark(serverBookmark, queryBookmark);
        }
    }
    
    /**
     * Clearing the server bookmark makes reload repeat this single-bookmark form rather than the
     * two-bookmark one.
     */
    public void goToBookmark(String bookmark, String mediaType) {
        mCurrentMediaType       = mediaType;
        mCurrentServerBookmark  = null;
        mCurrentBookmark        = bookmark;
        
        if (checkSharingState()) {
            setListLoading();
            mStopwatch = Instrumentation.getInstance().getStopwatch("Library go to bookmark").start();
            mBrowseCursor.goToBookmark(bookmark, true);
        }
    }
    
    /**
     * Reads the merge cursor's current row, so the caller must have positioned it. Only a row
     * whose nmc:isDirectory is exactly "true" starts a browse; anything else is ignored.
     */
    public void goToDirectory() {
        final String DIRECTORY = mCursor.getItemData().getProperty("nmc:isDirectory");
        if (DIRECTORY != null && DIRECTORY.equals("true")) {
            setListLoading();
            mStopwatch = Instrumentation.getInstance().getStopwatch("Library go to directory").start();
            mBrowseCursor.goToDirectory();
        }
    }
    
    /**
     * Levels 0 and 1 both count as top level. onListReady rejects level 0 as an error before this
     * is used there.
     */
    public boolean isTopLevel() {
        return (mBrowseCursor.isReady()) ? (mBrowseCursor.getLevel() <= 1) : (mInitialLevel <= 1);
    }
    
    /**
     * Requery goes through the merge cursor so all three parts refresh together. It does nothing
     * after close.
     */
    public void refresh() {
        if (mCursor != null)
            mCursor.requery();
    }
    
    /**
     * Does nothing after close (bookmark cleared), before any navigation, or during a server
     * restart. Otherwise it replays the last goToBookmark with the same media type.
     */
    public void reload() {
        if (mBrowseCursor != null && mCurrentBookmark != null && isLocalServerRestarting() == false) {
            if (mCurrentServerBookmark != null && mCurrentBookmark != null)
                goToBookmark(mCurrentServerBookmark, mCurrentBookmark, mCurrentMediaType);
            else if (mCurrentBookmark != null)
                goToBookmark(mCurrentBookmark, mCurrentMediaType);
        }
    }
    
    /**
     * Idempotent through mIsClosed. The adapter is detached first, before the adapter fields are
     * cleared. The merge cursor's close is relied on for the browse and extras cursors.
     */
    public void close() {
        if (mIsClosed == false) {
            setAdapter(null);
            
            if (mAdapter != null) {
                if (mObserver != null) {
                    mAdapter.unregisterDataSetObserver(mObserver);
                    mObserver = null;
                }
                
                mAdapter        = null;
                mLoadingAdapter = null;
                mMessageAdapter = null;
            }
            
            if (mCursor != null) {
                mCursor.close();
                mCursor         = null;
                mBrowseCursor   = null; // No need to close this separately, handled by the merge cursor.                   
                mExtrasCursor   = null; // No need to close this separately, handled by the merge cursor.    
            }
            
            if (mCheckQueueAll != null) {
                mCheckQueueAll.unregisterAll();
                mCheckQueueAll.cancel();
                mCheckQueueAll = null;
            }
     
            // Clearing the bookmarks makes later reload calls, such as one from a pending
            // error-retry timer, do nothing.
            mCurrentMediaType       = "Unknown";
            mCurrentBookmark        = null;
            mCurrentServerBookmark  = null;
            
            unregisterServerObserver();
            
            mIsClosed       = true;
            mIsInitialized  = false;
        }
    }
    
    /**
     * Same test as isListLoading.
     */
    public boolean isLoading() {
        return getAdapter() == mLoadingAdapter;
    }
    
    /**
     * While visible, bitmaps load, and during a local scan the cache polls at
     * RESCAN_UPDATE_INTERVAL. While hidden, bitmap loading stops and a scan-time interval is reset
     * to 0.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        
        if (visibility == View.VISIBLE) {
            // Re-attaches the loading adapter if the list was in the loading state.
            if (isListLoading())
                setAdapter(mLoadingAdapter);            
            if (mBrowseCursor != null && mBrowseCursor.getBrowseCache() != null) {
                if (GlobalDeviceManager.isDefaultServerLocal() && isLocalServerScanning())
                    mBrowseCursor.getBrowseCache().setUpdateInterval(RESCAN_UPDATE_INTERVAL);
                mBrowseCursor.getBrowseCache().setBitmapLoadEnabled(true);
            }
        }
        else {
            if (mBrowseCursor != null && mBrowseCursor.getBrowseCache() != null) {
                if (GlobalDeviceManager.isDefaultServerLocal() && isLocalServerScanning())
                    mBrowseCursor.getBrowseCache().setUpdateInterval(0);
                mBrowseCursor.getBrowseCache().setBitmapLoadEnabled(false);
            }
        }
    }

    /**
     * When the list is on screen only non-priority bitmaps are dropped, so visible rows keep their
     * icons. Off screen, every cached bitmap is dropped. Returns 0 when there is no browse cache.
     */
    public long purgeBitmaps() {
        long    numPurged   = 0;
        if (mBrowseCursor != null && mBrowseCursor.getBrowseCache() != null) {
            if (getWindowVisibility() == View.VISIBLE)
                numPurged = mBrowseCursor.getBrowseCache().purgeNonPriorityBitmaps();
            else
                numPurged = mBrowseCursor.getBrowseCache().purgeAllBitmaps();
        }
        Log.w(TAG, "List bitmaps purged: " + numPurged + " bytes freed.");
        return numPurged;
    }
    
    /**
     * True only when the item adapter, not the loading or message adapter, is attached.
     */
    public boolean isReady() {
        return getAdapter() == mAdapter;
    }
    
    /**
     * Adding the same observer twice is ignored, so it receives each callback once.
     */
    public void registerObserver(Observer observer)  {
        if (isObserverRegistered(observer) == false)
            mObservers.add(new WeakReference<Observer>(observer));
    }
        
    public void unregisterAll() {
        mObservers.clear();
    }

    /**
     * Walks backwards so removing an entry does not shift the index of entries still to be
     * checked.
     */
    public void unregisterObserver(Observer observer) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            if (mObservers.get(i).get() == observer)
                mObservers.remove(i);
        }
    }
    
    public boolean isObserverRegistered(Observer observer) {
        for (int i = 0; i < mObservers.size(); i++) {
            if (mObservers.get(i).get() == observer)
                return true;
        }
        return false;
    }
    
    /**
     * Below the top level it moves to the parent and returns true, with the result arriving later
     * through onListReady. At the top level it returns false and changes nothing.
     */
    public boolean backtrack() {
        boolean ret;
        
        // Look up the tree
        if (isTopLevel() == false) {
            setListLoading();
            mBrowseCursor.goToParent();
            ret = true;
        }
        else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Sets the flag and notifies observers on the calling thread without posting to the UI thread.
     */
    @Override
    public void onQueueableItemFound(String bookmark) {
        mQueueableContentFound = true;
        notifyQueueableContentFound();
    }
    
    /**
     * Both getters read the browse cursor directly, so they need init to have run and close not
     * yet.
     */
    public String getBookmark() {
        return mBrowseCursor.getBookmark();
    }
    
    public String getLevelName() {
        return mBrowseCursor.getName();
    }
    
    /**
     * Returns null before init, after close, or when the cursor has no browse cache.
     */
    public MetadataRecord getParentMetadata() {
        MetadataRecord result = null;
        
        if (mBrowseCursor != null) {
            NMCBrowseCache  cache   = mBrowseCursor.getBrowseCache();
            if (cache != null)
                result = cache.getParentMetadata();
        }
        return result;
    }
    
    public View getView() {
        return this;
    }

    public String getCurrentMediaType() {
        return mCurrentMediaType;
    }

    /**
     * Adding happens only while the extras cursor is empty, so repeated calls keep a single
     * Favorites row. The row is a directory whose nmc:bookmark is the media type.
     */
    public void showFavorites(boolean show, String mediaType) {
        if (show) {
            if (mExtrasCursor.getCount() == 0) {
                MetadataRecord record = new MetadataRecord(0, null);
                record.setProperty("Title", getResources().getString(R.string.favorites));
                record.setDrawable("nmc:icon", getResources(), R.drawable.btn_icon_list_favorites);
                record.setProperty("nmc:isDirectory", "true");
                record.setProperty("nmc:bookmark", mediaType);
                mExtrasCursor.addItem(record);
            }
        }
        else
            mExtrasCursor.clear();
    }
    
    /**
     * This method is called by the adapter when a custom view is drawn for a list item.
     */
    @Override
    public void onManageView(MetadataRecord item, View view) {
        // Stops at the first live observer that returns true, so at most one observer manages a
        // given view.
        Observer    observer;
        boolean     done = false;
        for (int i = 0; i < mObservers.size() && done == false; i++) {
            observer = mObservers.get(i).get();
            if (observer != null)
                done = observer.onManageView(this, item, view);           
        }
    }
    
    /**
     * @return True if a queueable item is found while reading the library list.
     */
    public boolean hasQueueableContent() {
        return mQueueableContentFound;
    }
    
    /**
     * Clearing first means at most one "Queue All" row ever exists. When the server supports tab
     * browse, the title depends on the media type; any type other than Audio, Video or Image
     * leaves it null. The enabled flag is applied only when the row is shown.
     */
    public void showQueueAll(boolean show, boolean enabled) {        
        mPrependExtrasCursor.clear();
        
        if (show) {
            MetadataRecord record = new MetadataRecord(0, null);
            String  title = null;
            if (GlobalDeviceManager.defaultServerSupportsTabBrowse()) {
                if (mCurrentMediaType.equals("Audio"))
                    title = getString(R.string.queueallsongs);
                else if (mCurrentMediaType.equals("Video"))
                    title = getString(R.string.queueallvideos);
                else if (mCurrentMediaType.equals("Image"))
                    title = getString(R.string.queueallphotos);
            }
            else
                title = getString(R.string.queueall);
            
            record.setProperty("Title", title);
            record.setProperty("nmc:isDirectory", "false");
            record.setProperty("nmc:bookmark", QUEUE_ALL_BOOKMARK);
            mPrependExtrasCursor.addItem(record);
            
            mAdapter.setCustomListItemEnabled(QUEUE_ALL_BOOKMARK, enabled);
        }
    }
    
    /**
     * The menu is built only for rows that belong to the browse cursor. The "Queue All" and
     * Favorites rows get no menu.
     */
    private void setupContextMenu() {
        setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo) menuInfo;
                int                     row = adapterMenuInfo.position;

                // Ignore extra items.
                if (mCursor.findCursor(row) == mBrowseCursor) {
                    mCursor.moveToPosition(row);
                    final MetadataRecord ITEM = mCursor.getItemData();
                    if (ITEM != null)
                        notifyContextMenu(menu, ITEM);
                }
            }
        });
    }
    
    private void disableContextMenu() {
        setOnCreateContextMenuListener(null);
    }
    
    /**
     * The click listener and context menu are removed at once so stale rows cannot be acted on.
     * The adapter swap is posted to the UI thread. Observers hear onLoading once per transition,
     * because the call is skipped while already loading.
     */
    public void setListLoading() {
        if (isListLoading() == false) {
            Log.d(TAG, "Setting LibraryList " + this.hashCode() + " to loading state.");
            setOnItemClickListener(null);
            disableContextMenu();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAdapter(mLoadingAdapter);
                }
            });
            notifyLoading();
        }
    }
    
    public boolean isListLoading() {
        return getAdapter() == mLoadingAdapter;
    }
    
    /**
     * Passes a null message to the message adapter. The adapter null check avoids a crash when
     * this runs after close.
     */
    private void setListEmpty() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMessageAdapter != null) {
                    Log.d(TAG, "Setting LibraryList " + LibraryList.this.hashCode() + " to display no items found message.");
                    mMessageAdapter.setMessage(null);
                    setAdapter(mMessageAdapter);                
                }
            }
        });
        
    }
    
    /**
     * Posted to the UI thread because callers include server-monitor callbacks and sharing checks
     * made off the UI thread.
     */
    private void setListError(final String MESSAGE) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMessageAdapter != null) {
                    Log.e(TAG, "Setting LibraryList " + LibraryList.this.hashCode() + " to display error: " + MESSAGE);
                    mMessageAdapter.setMessage(MESSAGE);
                    setAdapter(mMessageAdapter);
                }
            }
        });        
    }
    
    /**
     * Shows the generic library error text.
     */
    private void setListError() {
        setListError(getString(R.string.err_library_list));
    }
    
    /**
     * checkServerError runs first and, when it returns true, the error row or no change is left as
     * is. A level below 1 becomes NMC error 7, an empty result shows the empty message, and
     * otherwise the list goes live. The top level gains the Favorites row, and deeper levels start
     * a background scan for queueable items.
     */
    private void onListReady() {
        if (mStopwatch != null) {
            mStopwatch.stop();
            mStopwatch = null;
        }
        
        if (checkServerError() == false) {
            if (mBrowseCursor.getLevel() < 1) {
                onListError(new NMCException("Server returned invalid browse level " + mBrowseCursor.getLevel() + ".", 
                                                7));
            }
            else if (mBrowseCursor.getCount() == 0) {
                setListEmpty();
            }
            else {
                Log.d(TAG, "Setting LibraryList " + this.hashCode() + " to ready, displaying " + mBrowseCursor.getCount() + "  items.");
                if (isTopLevel())
                    showFavorites(true, mCurrentMediaType);
                else
                    checkForQueueables(mBrowseCursor.getBookmark());
                setAdapter(mAdapter);
                setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        onListItemClicked(position);
                    }
                });
                setupContextMenu();
                setSelector(R.drawable.list_item_selector);
                // The merge cursor supplies the scroll listener.
                setOnScrollListener(mCursor.getScrollListener());
                notifyReady();
            }
        }
    }
    
    /**
     * Causes are checked in order. A restart or an unshared type only logs. Error 7 or 701 during
     * a local scan logs and schedules a reload after 500 ms on a new Timer. Error 701 otherwise
     * shows the empty list. Error 3 shows the lost-contact message and other NMC errors show the
     * generic one, and both of these notify observers. Non-NMC throwables only notify observers,
     * leaving the current display unchanged.
     */
    private void onListError(Throwable error) {
        if (isLocalServerRestarting())
            Log.w(TAG, "Local server restarting, LibraryList " + LibraryList.this.hashCode() + " suppressing error " + error + ".");
        else if (checkSharingState() == false)
            Log.w(TAG, "Unshared media type, LibraryList " + LibraryList.this.hashCode() + " suppressing error " + error + ".");
        else if (error instanceof NMCException && 
                 (((NMCException)error).getNMCError() == 7 || 
                  ((NMCException)error).getNMCError() == 701) &&
                 isLocalServerScanning()) {            
            Log.w(TAG, "Local server scanning, LibraryList " + LibraryList.this.hashCode() + " suppressing error " + error + ".");
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.w(TAG, "LibraryList " + LibraryList.this.hashCode() + " reloading after error.");
                            reload();
                        }
                    });
                }
            }, 500);
        }
        else if (error instanceof NMCException && ((NMCException)error).getNMCError() == 701)
            setListEmpty();
        else if (error instanceof NMCException) {
            if (((NMCException)error).getNMCError() == 3)
                setListError(getString(R.string.err_server_contact_lost));
            else
                setListError();
            notifyError(error);
        }
        else
            notifyError(error);
    }

    /**
     * Moves the browse cursor to its first row. If that row has Object@id "0", its Title is shown
     * as an error and true is returned. Also returns true when the first row's record is null.
     * Returns false for an empty cursor or a normal first row, letting onListReady continue.
     */
    private boolean checkServerError() {
        boolean ret = false;
        if (mBrowseCursor.getCount() > 0) {
            ret = true;
            mBrowseCursor.moveToFirst();
            MetadataRecord item = mBrowseCursor.getItemData();
            if (item != null) {
                String id = item.getProperty("Object@id");
                if (id != null && id.equals("0")) {
                    String msg = item.getProperty("Title");
                    setListError(msg);
                    ret = true;
                }
                else
                    ret = false;
            }
        }
        return ret;
    }
    
    /**
     * The directory test comes first, so the Favorites row (a directory) reports
     * onDirectoryClicked. "Queue All" is not a directory and is not a browse row, so it reports
     * onExtraItemClicked. Failures while reading the row go to onListError.
     */
    private void onListItemClicked(int position) {
        try {
            mCursor.moveToPosition(position);
            final MetadataRecord ITEM = mCursor.getItemData();
                        
            if (ITEM != null) {
                // Notify the observers of a directory, extra item or regular item click
                String  isDir = ITEM.getProperty("nmc:isDirectory");
                if (isDir != null && isDir.equals("true"))
                    notifyDirectoryClicked(ITEM);
                else if (mCursor.findCursor(position) != mBrowseCursor && ITEM != null)
                    notifyExtraClicked(ITEM);
                else
                    notifyItemClicked(ITEM);
            }        
        } catch (Throwable t) {
            onListError(t);
        }
    }
    
    /**
     * Each notify method walks the list by index and skips references whose observer has been
     * collected.
     */
    private void notifyLoading() {
        Observer    observer;
        for (int i = 0; i < mObservers.size(); i++) {
            observer = mObservers.get(i).get();
            if (observer != null)
                observer.onLoading(this);            
        }
    }          
    
    private void notifyReady() {
        Observer    observer;
        for (int i = 0; i < mObservers.size(); i++) {
            observer = mObservers.get(i).get();
            if (observer != null)
                observer.onReady(this);
        }
    }          
    
    private void notifyItemClicked(MetadataRecord item) {
        Observer    observer;
        for (int i = 0; i < mObservers.size(); i++) {
            observer = mObservers.get(i).get();
            if (observer != null)
                observer.onItemClicked(this, item);
        }
    }
    
    private void notifyDirectoryClicked(MetadataRecord item) {
        Observer    observer;
        for (int i = 0; i < mObservers.size(); i++) {
            observer = mObservers.get(i).get();
            if (observer != null)
                observer.onDirectoryClicked(this, item);
        }
    }
    
    private void notifyExtraClicked(MetadataRecord item) {
        Observer    observer;
        for (int i = 0; i < mObservers.size(); i++) {
            observer = mObservers.get(i).get();
            if (observer != null)
                observer.onExtraItemClicked(this, item);
        }
    }
    
    private void notifyContextMenu(ContextMenu menu, MetadataRecord item) {
        Observer    observer;
        for (int i = 0; i < mObservers.size(); i++) {
            observer = mObservers.get(i).get();
            if (observer != null)
                observer.onCreateContextMenu(this, menu, item);
        }
    }
    
    private void notifyQueueableContentFound() {
        Observer    observer;
        for (int i = 0; i < mObservers.size(); i++) {
            observer = mObservers.get(i).get();
            if (observer != null)
                observer.onQueueableContentFound(this);            
        }
    }
    
    /**
     * Only notifies and logs. Callers decide whether the message adapter is shown.
     */
    private void notifyError(Throwable exception) {
        Log.e(TAG, "LibraryList " + hashCode() + " notifying error: " + exception + ".");
        Observer    observer;
        for (int i = 0; i < mObservers.size(); i++) {
            observer = mObservers.get(i).get();
            if (observer != null)
                observer.onError(this, exception);
        }
    }

    /**
     * Any previous checker is detached and cancelled first, so a result from the previous level
     * cannot set the flag. The new checker runs on its own thread and reports through
     * onQueueableItemFound.
     */
    private void checkForQueueables(String bookmark) {
        mQueueableContentFound = false;
        if (mCheckQueueAll != null) {
            mCheckQueueAll.unregisterAll();
            mCheckQueueAll.cancel();
        }
        if (mBrowseCursor != null && mBrowseCursor.getCache() != null) {
            mCheckQueueAll = new LibQueueAll.QueueableItemChecker(bookmark, mBrowseCursor.getCache());
            mCheckQueueAll.registerObserver(this);
            new Thread(mCheckQueueAll).start();
        }
    }
    
    /**
     * Only a local default server is observed. If a scan is already running at init, the faster
     * update interval is applied at once, since no scan-started event will come.
     */
    private void registerServerObserver() {
        if (GlobalDeviceManager.isDefaultServerLocal()) {
            Log.d(TAG, "Registering LibraryList " + this.hashCode() + " to observe local server.");
            TwonkyRemoteApplication.getInstance().getLocalServerMonitor().registerObserver(this);
            if (isLocalServerScanning() && mBrowseCursor != null && mBrowseCursor.getBrowseCache() != null)
                mBrowseCursor.getBrowseCache().setUpdateInterval(RESCAN_UPDATE_INTERVAL);
        }
    }
    
    /**
     * Called from close whether or not registration took place.
     */
    private void unregisterServerObserver() {
        Log.d(TAG, "Unregistering LibraryList " + this.hashCode() + " from observing local server.");
        TwonkyRemoteApplication.getInstance().getLocalServerMonitor().unregisterObserver(this);
    }
    
    /**
     * Applies only to a local default server with Audio, Video or Image as the type. Any other
     * case returns true. On false it also posts the matching "not shared" error, so callers need
     * not show one.
     */
    private boolean checkSharingState() {
        boolean result = true;
        
        if (GlobalDeviceManager.isDefaultServerLocal() && getCurrentMediaType() != null) {
            if (getCurrentMediaType().equals("Audio")) {
                result = TwonkyRemoteApplication.getInstance().getLocalServerMonitor().isSharingMusic();
                if (!result)
                    setListError(getString(R.string.err_no_music_shared));
            }
            else if (getCurrentMediaType().equals("Video")) {
                result = TwonkyRemoteApplication.getInstance().getLocalServerMonitor().isSharingVideos();
                if (!result)
                    setListError(getString(R.string.err_no_videos_shared));
            }
            else if (getCurrentMediaType().equals("Image")) {
                result = TwonkyRemoteApplication.getInstance().getLocalServerMonitor().isSharingPhotos();
                if (!result)
                    setListError(getString(R.string.err_no_photos_shared));
            }
        }
        return result;
    }
    
    /**
     * False whenever the default server is not local, without asking the monitor.
     */
    private boolean isLocalServerScanning() {
        return GlobalDeviceManager.isDefaultServerLocal() &&
               TwonkyRemoteApplication.getInstance().getLocalServerMonitor().isScanning();
    }

    
    /**
     * Read from cursor callbacks and error handling to suppress work during a restart.
     */
    private boolean isLocalServerRestarting() {
        return mIsLocalServerRestarting;
    }
    
    /**
     * Called when the local server stops. Communicates to the user.
     */
    @Override
    public void onServerStopped(TMSMonitor monitor, Intent intent) {
        // Shows the lost-contact message without notifying observers.
        Log.w(TAG, "LibraryList " + this.hashCode() + " received local server stopped.");
        setListError(getString(R.string.err_server_contact_lost));
    }

    /**
     * Called when the local server starts again. Clears the restarting state.
     */
    @Override
    public void onServerStarted(TMSMonitor monitor, Intent intent) {
        Log.w(TAG, "LibraryList " + this.hashCode() + " received local server started.");
        // Only clears the flag. The list stays in its loading state until a share change,
        // visibility change or navigation reloads it.
        mIsLocalServerRestarting = false;
    }

    /**
     * A share change can make the current media type shared or unshared, so the last navigation is
     * replayed on the UI thread.
     */
    @Override
    public void onServerShareChange(TMSMonitor monitor,
            final String shares) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Reloading LibraryList " + LibraryList.this.hashCode() + " after local server share changed to " + shares + ".");
                reload();
            }
        }); 
    }

    /**
     * Speeds up cache polling so rows found during the scan appear.
     */
    @Override
    public void onServerScanStarted(TMSMonitor monitor, Intent intent) {
        Log.d(TAG, "LibraryList " + this.hashCode() + " received local server scan started.");
        if (mBrowseCursor != null && mBrowseCursor.getBrowseCache() != null)
            mBrowseCursor.getBrowseCache().setUpdateInterval(RESCAN_UPDATE_INTERVAL);
    }

    /**
     * Resets the interval to 0 once the scan completes.
     */
    @Override
    public void onServerScanCompleted(TMSMonitor monitor, Intent intent) {
        Log.d(TAG, "LibraryList " + this.hashCode() + " received local server scan completed.");
        if (mBrowseCursor != null && mBrowseCursor.getBrowseCache() != null)
            mBrowseCursor.getBrowseCache().setUpdateInterval(0);
    }

    /**
     * The flag is set on the UI thread just before entering the loading state, so error
     * suppression starts with the loading display.
     */
    @Override
    public void onServerRestart(TMSMonitor monitor, Intent intent) {
        Log.w(TAG, "LibraryList " + this.hashCode() + " received local server restarting.");
        runOnUiThread(new Runnable() {
           @Override
           public void run() { 
               Log.w(TAG, "LibraryList " + LibraryList.this.hashCode() + " setting to loading state after server restart.");
               mIsLocalServerRestarting = true;
               setListLoading();
           }
        });
    }
    
    /**
     * Observers are told, but the list display is left unchanged.
     */
    @Override
    public void onServerError(TMSMonitor monitor, Throwable error) {
        Log.e(TAG, "LibraryList " + LibraryList.this.hashCode() + " received local server error: " + error + ".");
        notifyError(error);
    }

    
    /**
     * Before init, or with no activity, the runnable runs inline on the calling thread.
     */
    protected void runOnUiThread(Runnable runnable) {
        if (runnable != null) {
            if (mActivity != null)
                mActivity.runOnUiThread(runnable);
            else
                runnable.run();
        }
    }
    
    /**
     * Returns null before init. For example, setListError then receives a null message, and the
     * message adapter is also still null, so nothing is shown.
     */
    protected String getString(int resId) {
        if (mActivity != null)
            return mActivity.getString(resId);
        else
            return null;
    }
}
