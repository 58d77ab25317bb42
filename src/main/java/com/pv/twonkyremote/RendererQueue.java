/*
 * Drives one media renderer's play queue through the native control-point library. It keeps a
 * local list of RendererQueueItem that mirrors what was pushed to the renderer. Public commands
 * such as Play, Pause, AddToQueue or Seek append a JobItemRequest to the helper's job list and
 * start a thread running the shared runner. Holding the lock on mContext, the runner works through
 * the unprocessed jobs by calling the matching On... method; the Sync variants call those methods
 * directly on the caller's thread. The native library reports back through queueCallback and
 * statusCallback, which update cached play state, counts and autoplay flags and forward
 * RendererActivity events through the helper. Play activity by another queue type on the same
 * renderer, seen through the registry, marks this queue suspended so its next push rebuilds the
 * renderer queue.
 */
package com.pv.twonkyremote;

import android.net.Uri;
import android.os.Handler;

import com.pv.metadata.data.MetadataRecord;
import com.pv.metadata.fetcher.BitmapFetcherQueue;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_queueListenerInterface;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.twonkyremote.RendererQueueHelper.JobItemRequest;
import com.pv.twonkyremote.RendererQueueHelper.RendererQueueItem;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * One instance receives native queue events, native status events and registry updates, because
 * attachRenderer and SetRegistry register this object for each of them.
 */
public class RendererQueue implements tm_dmr_cp_queueListenerInterface, tm_dmr_cp_statusListenerInterface, RendererRegistry.RendererRegistryListener {
    /**
     * Owns the job list that the runner drains and delivers RendererActivity events to listeners;
     * SetRendererBookmark pushes a changed bookmark into it.
     */
    private RendererQueueHelper mHelper;
    /**
     * Local mirror of the renderer queue, matched to native entries by bookmark, ignoring case.
     * OnSetQueueList replaces it with the caller's list object itself. OnClearQueue leaves it
     * untouched; only ClearQueueList empties it.
     */
    private ArrayList<RendererQueueHelper.RendererQueueItem> mQueue = new ArrayList<RendererQueueHelper.RendererQueueItem>();
    private String mRenderer = null;
    /**
     * Stays -1 until GetPlayIndex or queueCallback supplies a remaining count from the native
     * side.
     */
    private int mRemainingCount = -1;
    /**
     * Last count read from the native queue, also stepped up and down by item-added and
     * item-removed callbacks between reads.
     */
    private int mQueueCount = 0;
    private QueueType mType = QueueType.UNKNOWN;
    /**
     * Holds the result of the last job or attach, not just whether attaching worked. A failed
     * play, stop or add sets it false, which makes the next runner pass, AddMetadataToQueue and
     * IsLocalRenderer attach again.
     */
    public boolean mIsLoaded = false;
    /**
     * Autoplay is armed when this and mIsAutoPlay are both true. queueCallback consumes the pair
     * on the next item-added event.
     */
    private boolean mIsAutoPlayPending = false;
    /**
     * Static, so it is shared by every RendererQueue, while the pending flag above belongs to each
     * queue.
     */
    private static boolean mIsAutoPlay = false;
    private boolean mIsLocal = false;
    /**
     * Error events carry no payload, so listeners read the reason through GetLastError.
     */
    private RendererQueueError mLastError = RendererQueueError.ERROR_UNKNOWN_FAILURE;
    /**
     * Set by rendererUpdate when another queue type played on the same renderer; QueueRenderer
     * then clears the renderer queue and re-adds every local item.
     */
    private boolean mIsSuspended = false;
    RendererRegistry mRendererRegistry = null;
    private BitmapFetcherQueue mBitmapFetchers;
    private CurrentInfo mCurrentInfo = null;
    /**
     * Volume saved before a muted autoplay start that has a resume position; -1 means there is
     * nothing to restore. OnSeek or GoAutoPlaySeek writes it back.
     */
    private int mLastVolume = -1;
    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper, so the
     * export timeout runs on that thread.
     */
    private Handler mTimeOutHandler = new Handler();
    private Runnable mTimeOutRunnable;

    private static final String TAG = "Queue";

    /**
     * Holder of the native context handle. The object is also the lock that serialises runner
     * passes, bookmark adds and track-info reads. ResetContext replaces only its Value, so the
     * lock object never changes.
     */
    protected tm_int32_class_j mContext;
    /**
     * Shared job processor. Each async command starts a fresh thread on it, and the lock on
     * mContext makes those threads run one pass at a time.
     */
    private Runnable runner;

    /**
     * Queue-change values come first and renderer states after them; getRenderPlayState maps
     * native codes onto only some of them.
     */
    public static enum RendererPlayState { RENDER_QUEUE_CLEARED, RENDER_QUEUE_ITEM_ADDED, RENDER_QUEUE_ITEM_MOVED, RENDER_QUEUE_ITEM_REMOVED, RENDER_QUEUE_SHUFFLED, RENDERER_DETECTED, RENDERER_LOST, RENDERER_STOPPED, RENDERER_PLAYING, RENDERER_TRANSITIONING, RENDERER_PAUSED_PLAYBACK, RENDERER_PAUSED_RECORDING, RENDERER_RECORDING, RENDERER_NO_MEDIA_PRESENT };

    public static enum RendererQueueError { ERROR_UNKNOWN_FAILURE, ERROR_STOP_FAILED, ERROR_PLAY_FAILED, ERROR_PAUSE_FAILED, ERROR_ADD_FAILED, ERROR_GO_INDEX_FAILED, ERROR_RENDERER_LOST }

    public static enum QueueType { UNKNOWN, MUSIC, VIDEOS, PHOTOS;

        /**
         * Returns 0 for UNKNOWN up to 3 for PHOTOS, following the declaration order.
         */
        public static int toInt(QueueType en){
            int ret = -1;
            switch (en){
                case UNKNOWN:
                    ret = 0;
                    break;
                case MUSIC:
                    ret = 1;
                    break;
                case VIDEOS:
                    ret = 2;
                    break;
                case PHOTOS:
                    ret = 3;
                    break;
                default:
                    ret = -1;
                    break;
            }
            return ret;
        }
    }

    public static enum RendererCallbackType { CALLBACK_RENDERER, CALLBACK_QUEUE, CALLBACK_PLAYSTATE, CALLBACK_METADATA, CALLBACK_ERROR }

    /**
     * One constant per job kind that the runner switches on; the numeric job parameter holds
     * indexes, seek percent or -1, depending on the command.
     */
    public static enum QueueCmds { CMD_ADD_QUEUE, CMD_DELETE_QUEUE, CMD_CLEAR_QUEUE, CMD_EXPORT_QUEUE, CMD_STOP, CMD_PAUSE, CMD_RESUME, CMD_PLAY, CMD_PLAY_INDEX, CMD_PLAY_BOOKMARK, CMD_GET_TRACKINFO, CMD_GET_PLAYSTATE, CMD_SEEK, CMD_TRANSFER_QUEUE, CMD_SET_SLIDESHOW_DELAY }

    public interface RendererListener {
        void rendererEventCallback(RendererActivity thisEvent);
    }

    /**
     * Snapshot built by GetCurrentIndexInfo from the native play index, the cached remaining count
     * and the native item count.
     */
    public static class CurrentIndexInfo {
        public final int currentindex;
        public final int remaining;
        public final int count;

        public CurrentIndexInfo(int currentindex, int remaining, int count) {
            this.currentindex = currentindex;
            this.remaining = remaining;
            this.count = count;
        }
    }
    public static class TrackInfo {
        public final String artist;
        public final String album;
        public final String title;
        public final String albumArtURI;
        public final int volume;

        public TrackInfo(String artist, String album, String title, String albumArtURI, int volume ) {
            this.artist = artist;
            this.album = album;
            this.title = title;
            this.albumArtURI = albumArtURI;
            this.volume = volume;
        }
    }

    /**
     * Position and duration are the strings returned by the native state query; unlike playstate,
     * they are not final.
     */
    public static class PlayerStateEvent {
        public final RendererPlayState playstate;
        public String position;
        public String duration;

        public PlayerStateEvent(RendererPlayState playstate, String position, String duration ) {
            this.playstate = playstate;
            this.position = position;
            this.duration = duration;
        }
    }

    /**
     * renderplaystate is the decoded form of the raw playstate code; both come from the same
     * queueCallback.
     */
    public static class RendererQueueEvent {
        public final RendererPlayState renderplaystate;
        public final int playstate;
        public final int playindex;
        public final int playremaining;

        public RendererQueueEvent(RendererPlayState renderplaystate, int playstate, int playindex, int playremaining ) {
            this.renderplaystate = renderplaystate;
            this.playstate = playstate;
            this.playindex = playindex;
            this.playremaining = playremaining;
        }
    }

    public static class RendererEvent {
        public final RendererPlayState status;
        public final String rendererinfo;
        public RendererEvent(RendererPlayState s, String r) {
            status = s;
            rendererinfo = r;
        }
    }

    /**
     * Only the field that matches callbackType is set and the others are null; CALLBACK_ERROR
     * events set none, so listeners call GetLastError.
     */
    public static class RendererActivity {
        public final RendererCallbackType callbackType;
        public final RendererEvent renderEvent;
        public final RendererQueueEvent queueEvent;
        public final TrackInfo trackInfo;
        public final PlayerStateEvent playerStatus;

        public RendererActivity(RendererCallbackType t, RendererEvent r, RendererQueueEvent q, TrackInfo i, PlayerStateEvent p) {
            this.callbackType = t;
            this.renderEvent = r;
            this.queueEvent = q;
            this.trackInfo = i;
            this.playerStatus = p;
        }
    }

    /**
     * -1 and null mark unknown values. The play state starts as no media until attachRenderer
     * reads the real state.
     */
    private class CurrentInfo {
        public String _currentAutoPlayBookmark;
        public int _currentAutoPlaySeekPos;
        public RendererPlayState _currentPlayState;
        public int _currentPlayIndex;
        public int _currentVolumePercent;
        public CurrentInfo() {
            _currentAutoPlayBookmark = null;
            _currentAutoPlaySeekPos = -1;
            _currentPlayState = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
            _currentPlayIndex = -1;
            _currentVolumePercent = -1;
        }
    }
    /**
     * Carries SetQueueList's arguments to OnSetQueueList through a job's object parameter.
     */
    private class QueueTransfer {
        ArrayList<RendererQueueHelper.RendererQueueItem> list;
        String playBookmark;
        int  seek;
        public QueueTransfer(ArrayList<RendererQueueHelper.RendererQueueItem> list, String playBookmark, int seek) {
            this.list = list;
            this.playBookmark = playBookmark;
            this.seek = seek;
        }
    }
    /**
     * Attaches at once on the constructing thread. mIsLoaded is still false at this point, so the
     * check below only guards the attach.
     */
    public RendererQueue(String renderBookmark, QueueType type){
        Log.d(TAG, "Creating RenderQueue based on "+renderBookmark);
        this.mRenderer = renderBookmark;
        this.mType = type;
        this.mHelper = new RendererQueueHelper(this.mRenderer);;
        this.mBitmapFetchers = new BitmapFetcherQueue();
        mContext = new tm_int32_class_j(0);
        mCurrentInfo = new CurrentInfo();
        if (mIsLoaded != true) {
            mIsLoaded = attachRenderer();
            // OnSetSlideShowInterval also stops and replays at the last play index. With the queue
            // still empty, that replay fails its index check and only logs.
            if (mIsLoaded == true && this.GetQueueType()==QueueType.PHOTOS){ OnSetSlideShowInterval("15"); }
        }

        runner = new Runnable() {
            @Override
            public void run() {
                int cnt = 0;
                // Holding mContext for the whole pass keeps jobs from concurrent threads in order
                // and keeps the native cursor from moving between a GoIndex and the call that
                // depends on it.
                synchronized (mContext) {
                    // Retries the attach whenever the previous job or attach left mIsLoaded false.
                    if (mIsLoaded != true) {
                        mIsLoaded = attachRenderer();
                    }
                    // Jobs stay in the list after processing and are skipped by their processed
                    // flag until the removal loop below. An empty list makes the first next()
                    // throw into the catch.
                    Iterator i = mHelper.GetJobList().iterator();
                    try {
                        do {
                            JobItemRequest aReq = (JobItemRequest) i.next();
                            if (!aReq.isProcessed()) {

                                switch (aReq.getCommand()) {
                                    case CMD_ADD_QUEUE:
                                        if (aReq.getParamObject() instanceof RendererQueueItem) {
                                            // NotifyActivity runs before commands that change
                                            // contents or playback, so queues of another type on
                                            // this renderer mark themselves suspended.
                                            NotifyActivity();
                                            mIsLoaded = OnAddToQueue((RendererQueueItem) aReq.getParamObject());
                                            if (mIsLoaded != true)
                                                sendErrorEvent(RendererQueueError.ERROR_ADD_FAILED);
                                        } else {
                                            Log.e(TAG, "Could not add item to queue- invalid object type !");
                                            mIsLoaded = false;
                                        }
                                        break;
                                    case CMD_TRANSFER_QUEUE:
                                        if (aReq.getParamObject() instanceof QueueTransfer) {
                                            NotifyActivity();
                                            mIsLoaded = OnSetQueueList((QueueTransfer) aReq.getParamObject());
                                        }
                                        else{
                                            mIsLoaded = false;
                                        }
                                        break;
                                    case CMD_DELETE_QUEUE:
                                        mIsLoaded = OnRemoveFromQueue(aReq.getParamInt());
                                        break;
                                    case CMD_CLEAR_QUEUE:
                                        mIsLoaded = OnClearQueue();
                                        break;
                                    case CMD_EXPORT_QUEUE:
                                        if (aReq.getParamObject() instanceof Observer) {
                                            OnExportQueue(aReq.getParamString(), (Observer) aReq.getParamObject());
                                        }
                                        else {
                                            Log.e(TAG, "Could not export queue - invalid object type !");
                                        }
                                        break;
                                    case CMD_STOP:
                                        NotifyActivity();
                                        mIsLoaded = OnStop();
                                        if (mIsLoaded != true)
                                            sendErrorEvent(RendererQueueError.ERROR_STOP_FAILED);
                                        break;
                                    case CMD_PAUSE:
                                        NotifyActivity();
                                        mIsLoaded = OnPause();
                                        if (mIsLoaded != true)
                                            sendErrorEvent(RendererQueueError.ERROR_PAUSE_FAILED);
                                        break;
                                    case CMD_RESUME:
                                        NotifyActivity();
                                        mIsLoaded = OnResume();
                                        break;
                                    case CMD_PLAY:
                                        NotifyActivity();
                                        // Stops first, then pushes unqueued items, or all items
                                        // when suspended, so the renderer holds the full list
                                        // before playback starts.
                                        StopSync();
                                        QueueRenderer();
                                        // Uses the indexed form, so playback starts at index 0
                                        // rather than wherever the cursor sits.
                                        mIsLoaded = OnPlay(0);
                                        if (mIsLoaded != true)
                                            sendErrorEvent(RendererQueueError.ERROR_PLAY_FAILED);
                                        break;
                                    case CMD_PLAY_INDEX:
                                        NotifyActivity();
                                        StopSync();
                                        QueueRenderer();
                                        mIsLoaded = OnPlay(aReq.getParamInt());
                                        if (mIsLoaded != true)
                                            sendErrorEvent(RendererQueueError.ERROR_PLAY_FAILED);
                                        break;
                                    case CMD_PLAY_BOOKMARK:
                                        NotifyActivity();
                                        StopSync();
                                        QueueRenderer();
                                        mIsLoaded = OnPlayBookmark(aReq.getParamString());
                                        if (mIsLoaded != true)
                                            sendErrorEvent(RendererQueueError.ERROR_PLAY_FAILED);
                                        break;
                                    case CMD_SEEK:
                                        mIsLoaded = OnSeek(aReq.getParamInt());
                                        break;
                                    case CMD_GET_TRACKINFO:
                                        TrackInfo info = OnGetTrackInfo();
                                        // The caller returned when the job was queued, so query
                                        // results go back only as events.
                                        mHelper.sendEvent(new RendererActivity(RendererCallbackType.CALLBACK_METADATA, null, null, info, null));
                                        break;
                                    case CMD_GET_PLAYSTATE:
                                        PlayerStateEvent s = OnGetPlayStatus();
                                        mHelper.sendEvent(new RendererActivity(RendererCallbackType.CALLBACK_PLAYSTATE, null, null, null, s));
                                        break;
                                    case CMD_SET_SLIDESHOW_DELAY:
                                        mIsLoaded = OnSetSlideShowInterval(aReq.getParamString());
                                        break;
                                }
                                cnt++;
                                // A job is marked processed even when its command failed, so a
                                // failing job is not retried.
                                aReq.setProcessed(true);
                            }
                        } while (i.hasNext());
                    }
                    catch (Exception e) {
                        //If anything bad happens- at the point we should just stop trying to process requests
                    }
                    // Walks backward so that removing entry idx-1 never shifts an index still to
                    // be visited. For example, with three processed jobs it removes 2, then 1,
                    // then 0. Jobs appended by other threads during the pass stay, because they
                    // are unprocessed.
                    for (int idx = mHelper.GetJobList().size(); idx>0; idx--){
                        final JobItemRequest r =  mHelper.GetJobList().get(idx-1);
                        if (r!=null && r.isProcessed()){
                            mHelper.GetJobList().remove(idx-1);
                        }
                    }
                    return;
                }
            }
        };
    }
    @Override
    protected void finalize(){
        tm_dmr_cp_j.tm_dmrcp_delete_context_jni(mContext.Value);
        mContext.Value = 0;
        if (this.mBitmapFetchers != null) {
            this.mBitmapFetchers.stop();
            this.mBitmapFetchers = null;
        }
    }
    /**
     * Creates the native context on first use and points it at mRenderer. A failed create leaves
     * Value at Integer.MIN_VALUE, which is not 0, so later calls do not retry creation. The
     * NMCException is thrown only so it can be logged here; callers see no failure.
     */
    private void ResetContext(){
        Log.e(TAG, "ResetContext");
        try {
            if (mContext.Value == 0)
            {
                int error = tm_dmr_cp_j.tm_dmrcp_create_context_jni(mContext);
                if (error == 0) {
                    Log.d(TAG, "context " + mContext.Value + " created");
                } else {
                    Log.d(TAG, "context assigned to MIN_VALUE?!");
                    mContext.Value = Integer.MIN_VALUE;
                }
            }
            int error = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(mContext.Value, mRenderer);
            if (error == 0 )
                Log.d(TAG, "bookmark set on "+mRenderer);
            else
                throw new NMCException("Error navigating to renderer " + mRenderer+" "+Integer.toString(error), error);
        }
        catch(NMCException e){
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "RendererQueue Failed to create.");
        }
    }
    /**
     * Re-points the context, reads the local and Apple flags from renderer metadata, registers
     * this instance for both native callbacks and seeds the cached play state. It returns true
     * whenever it finishes; ResetContext failures are only logged.
     */
    public boolean attachRenderer() {
        ResetContext();
        tm_string_class_j tmstrIsLocal = new tm_string_class_j("");
        tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(mContext.Value, "isLocalDevice", 0, 0, tmstrIsLocal);
        tm_string_class_j tmstrIsApple = new tm_string_class_j("");
        tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(mContext.Value, "isAppleDevice", 0, 0, tmstrIsApple);
        boolean bIsApple = tmstrIsApple.Value.equals("true");

        // A renderer counts as local only when isLocalDevice reads "true" and isAppleDevice does
        // not.
        if (tmstrIsLocal.Value.equals("true") && !bIsApple) {
            Log.d(TAG, "isLocalDevice: " + tmstrIsLocal.Value);
            mIsLocal = true;
        }

        tm_dmr_cp_j.tm_dmrcp_register_callback_j(mContext.Value, this);
        tm_dmr_cp_j.tm_queue_register_callback_j(mContext.Value, this);
        PlayerStateEvent event = GetPlayStatusSync();
        if (event != null)
            mCurrentInfo._currentPlayState = event.playstate;
        return true;
    }
    /**
     * Retargets the helper and every local item to the new renderer, then reattaches. With an
     * empty queue the first next() throws, so the attach is skipped and false is returned.
     */
    public boolean SetRendererBookmark(String renderBookmark) {
        boolean iDidit = false;

        if (this.mRenderer != renderBookmark) {
            this.mRenderer = renderBookmark;

            if (this.mHelper != null) {
                this.mHelper.UpdateBookmark(this.mRenderer);
            }

            Iterator i = this.mQueue.iterator();
            try {
                do {
                    RendererQueueItem item = (RendererQueueItem) i.next();
                    item.setRenderer(this.mRenderer);
                } while (i.hasNext());
                iDidit = attachRenderer();
            } catch (Exception e) {
                //If anything bad happens- we will just return False;
            }
        }
        return iDidit;
    }
    public String GetRendererBookmark() { return this.mRenderer; }
    public RendererQueueHelper GetHelper() { return mHelper; }
    public ArrayList<RendererQueueItem> GetQueueList(){ return mQueue;}
    /**
     * The replacement runs as a CMD_TRANSFER_QUEUE job; the returned value stays false and does
     * not report the outcome.
     */
    public boolean SetQueueList(ArrayList<RendererQueueItem> list, String playBookmark, int seek){
        boolean iDidIt = false;
        try {
                QueueTransfer item = new QueueTransfer(list, playBookmark, seek);
                mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_TRANSFER_QUEUE, 0, null, item));
                Thread t = new Thread(runner);
                t.start();
        } catch (Exception e) {
            //If anything bad happens- we will just return False;
        }
        return iDidIt;
    }
    /**
     * Replaces the whole queue. It clears the renderer and the local list, takes over the new
     * list, pushes every item, then either starts bookmark playback or queues a play from index 0.
     */
    private boolean OnSetQueueList(QueueTransfer transport){
        this.OnClearQueue();
        this.ClearQueueList();
        // The bookmark is stored before QueueRenderer, so each add inside it sees a pending
        // bookmark and does not arm autoplay; bookmark playback below starts playing instead.
        mCurrentInfo._currentAutoPlayBookmark = transport.playBookmark;
        mCurrentInfo._currentAutoPlaySeekPos = transport.seek;

        Iterator i = transport.list.iterator();
        boolean iDidit = false;
        try {
            do {
                RendererQueueItem item = (RendererQueueItem) i.next();
                // Items are reset to unqueued so QueueRenderer pushes every one of them to the
                // renderer that was just cleared.
                item.SetIsQueued(false);
                item.setRenderer(this.mRenderer);
            } while (i.hasNext());
            iDidit = true;
        } catch (Exception e) {
            //If anything bad happens- we will just return False;
        }
        this.ClearQueueList();
        // The caller's list object itself becomes the queue.
        this.mQueue = transport.list;
        this.QueueRenderer();

        // Without a bookmark, Play(0) queues a play job. Its new thread waits on mContext until
        // this pass ends, and it only logs if the list is empty.
        if (mCurrentInfo._currentAutoPlayBookmark != null && mCurrentInfo._currentAutoPlayBookmark.length() > 0) {
            boolean playNow = true;
            // On a local renderer only a music queue starts by itself; photo and video lists are
            // loaded but not played.
            if (IsLocalRenderer() == true) {
                if (this.GetQueueType()==QueueType.MUSIC)
                    playNow = true;
                else
                    playNow = false;
            }

            if (playNow==true){
                // With a resume position, the volume is saved and set to 0 so the start is silent
                // until GoAutoPlaySeek or OnSeek restores it.
                if (this.GetAutoPlaySeekPos()>0){
                    mLastVolume = this.GetLastVolumePercent();
                    this.SetVolumePercent(0);
                }
                this.OnPlayBookmark(mCurrentInfo._currentAutoPlayBookmark);
            }
            // Set to empty so later adds no longer see a pending bookmark.
            mCurrentInfo._currentAutoPlayBookmark = "";
        }
        else
            this.Play(0);

        return iDidit;
    }
    public QueueType GetQueueType(){
        return mType;
    }
    /**
     * When not loaded, starts an attach on a separate thread and returns the current flag without
     * waiting, so the first answer can be the default false.
     */
    public boolean IsLocalRenderer(){
        if (mIsLoaded != true)
        {
            Thread t = new Thread() {
                public void run() {
                    try {
                        mIsLoaded = attachRenderer();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error attaching to renderer");
                    }
                }
            };
            t.start();
        }
        return this.mIsLocal;
    }
    /**
     * After this, NotifyActivity has a registry to broadcast to, and rendererUpdate receives other
     * queues' activity.
     */
    public void SetRegistry(RendererRegistry r){
        mRendererRegistry = r;
        r.registerListener(this);
    }
    /**
     * Queues the add as a job and starts fetching the item's icon at the standard photo artwork
     * size, whatever the queue type. The returned value stays false; a failed add shows up as an
     * ERROR_ADD_FAILED event instead.
     */
    public boolean AddToQueue(String bookmark, MetadataRecord metadata) throws NMCException {
        boolean iDidIt = false;
        try {
            RendererQueueItem item = mHelper.new RendererQueueItem(bookmark, metadata);
            mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_ADD_QUEUE, 0, null, item));
            Thread t = new Thread(runner);
            t.start();
            Graphic.PVSize size = TwonkyRemoteApplication.getInstance().getStdArtworkSize(QueueType.PHOTOS);
            mBitmapFetchers.addBitmapFetcher(metadata, "nmc:icon", size.width, size.height, true);
        } catch (Exception e) {
            //If anything bad happens- we will just return False;
        }
        return iDidIt;
    }
    /**
     * Adds on the caller's thread. Bookmark adds still take the mContext lock inside OnAddToQueue,
     * so they wait for any running job pass.
     */
    public boolean AddToQueueSync(String bookmark, MetadataRecord metadata) throws NMCException {
        boolean iDidIt;
        try {
            RendererQueueItem item = mHelper.new RendererQueueItem(bookmark, metadata);
            iDidIt = OnAddToQueue(item);
            Graphic.PVSize size = TwonkyRemoteApplication.getInstance().getStdArtworkSize(QueueType.PHOTOS);
            mBitmapFetchers.addBitmapFetcher(metadata, "nmc:icon", size.width, size.height, true);
        } catch (Exception e) {
            iDidIt = false;
            //If anything bad happens- we will just return False;
        }
        return iDidIt;
    }
    /**
     * Beam items go through the metadata path. Other items are added by bookmark under the lock,
     * after the cursor is positioned and autoplay is decided. Returns true only when a new entry
     * was appended to mQueue, so a successful native add of an item already marked queued returns
     * false.
     */
    private boolean OnAddToQueue(RendererQueueItem item) {
        boolean iDidit = false;
        if (item.GetIsBeam() == true) {
            iDidit = this.AddMetadataToQueue(item.getBookMark());
        } else {
            synchronized (mContext) {
                // An empty local list means a fresh queue, so anything left on the renderer is
                // cleared first; OnClearQueue also stops playback.
                if (mQueue.size() == 0)
                    this.OnClearQueue();

                // Moves the native cursor to the last local index before the add, or to 0 for an
                // empty list; for example, three items put it at 2.
                int count = this.mQueue.size();
                if (count > 0)
                    this.GoIndex(count - 1);
                else
                    this.GoIndex(0);


            boolean bFoundBookmark = false;
            if (mCurrentInfo._currentAutoPlayBookmark != null && mCurrentInfo._currentAutoPlayBookmark.length() > 0) {
                bFoundBookmark = true;
            }
            //First item to be added if the queue is empty or its first item is not queued yet
            boolean bFirstTime = false;
            if (mQueue.size() > 0) {
                if (mQueue.get(0).GetIsQueued() != true)
                    bFirstTime = true;
                else
                    bFirstTime = false;
            } else if (mQueue.size() == 0) {
                bFirstTime = true;
            }

            // Autoplay is requested only for a first add with no bookmark playback pending and
            // nothing playing. A local renderer qualifies only for music, a remote one for any
            // type. Example: an empty list on a remote, stopped renderer gives true, and
            // queueCallback starts playback once ITEM_ADDED arrives.
            if (bFirstTime == true && bFoundBookmark == false) {
                if (mCurrentInfo._currentPlayState != RendererPlayState.RENDERER_PLAYING) {
                    if (IsLocalRenderer() == true) {
                        if (GetQueueType() == QueueType.MUSIC)
                            this.SetmIsAutoPlay(true);
                        else
                            this.SetmIsAutoPlay(false);
                    } else {
                        this.SetmIsAutoPlay(true);
                    }
                } else {
                    this.SetmIsAutoPlay(false);
                }
            } else {
                this.SetmIsAutoPlay(false);
            }

            int result = tm_dmr_cp_j.tm_queue_add_bookmark_jni(mContext.Value, item.getBookMark());
            Log.d(TAG, "result = " + result + "  tm_queue_add_bookmark_jni(context:=" + mContext.Value + " bookmark:= " + item.getBookMark());
            // On success the item is appended only if no entry with the same bookmark exists, so
            // re-adding during QueueRenderer does not duplicate it.
            if (result == 0) {
                if (item.GetIsQueued() != true) {
                    item.SetIsQueued(true);
                    int ndx = findQueueItemIndex(item.getBookMark());
                    if (-1 == ndx) {
                        iDidit = mQueue.add(item);
                        Log.d(TAG, "Item added to internal queue list");
                    }
                }
            } else if (result != 0) {
                //Failed to add to queue- remove it from the internal list if it was added already
                Log.e(TAG, "Unable to add bookmark to queue");
                int ndx = findQueueItemIndex(item.getBookMark());
                if (-1 != ndx) {
                    iDidit = false;
                    mQueue.remove(ndx);
                    Log.e(TAG, "Removed item from internal queue list.");
                }
            }
        }
        }
        return iDidit;
    }
    /**
     * Pushes local items to the renderer: normally only the unqueued ones, but after a suspension
     * it clears the renderer first and re-adds all of them. mIsSuspended is reset only after the
     * loop completes; an empty list throws from next() into the catch and leaves it set.
     */
    private void QueueRenderer(){
        Iterator i = mQueue.iterator();
        try {
            if (mIsSuspended == true){
                this.OnClearQueue();
            }
            do {
                RendererQueueItem item = (RendererQueueItem) i.next();
                if (item.GetIsQueued()!=true || mIsSuspended==true){
                    this.OnAddToQueue(item);
                }
            } while (i.hasNext());
            mIsSuspended = false;
        } catch (Exception e) {
            Log.e("rendererQueue","Failed to Queue Item");
        }
    }
    /**
     * Returns null when the bookmark query fails or no local item matches it.
     */
    public RendererQueueItem GetCurrentQueueItem() { return this.findQueueItem(this.GetCurrentBookmark());}
    /**
     * Returns the first bookmark match, ignoring case, or null. An empty list throws from next(),
     * which is logged before null is returned.
     */
    public RendererQueueItem findQueueItem(String bookmark){
        Iterator i = mQueue.iterator();
        try {
            do {
                RendererQueueItem item = (RendererQueueItem)i.next();
                if (item.getBookMark().equalsIgnoreCase(bookmark)==true)
                    return item;

            } while (i.hasNext());
        } catch (Exception e) {
            Log.e(TAG,"Failed to find Item");
        }
        return  null;
    }
    public boolean IsSuspended(){ return mIsSuspended;}
    /**
     * Broadcasts play activity for this renderer and queue type. Other queues on the same renderer
     * with a different type set their suspended flag in rendererUpdate; this queue ignores its own
     * type.
     */
    private void NotifyActivity(){
        if (mRendererRegistry != null) {
            mRendererRegistry.sendEvent(
                    new RendererRegistry.RendererRegistryCallback(this.GetRendererBookmark(),
                            this.GetQueueType(),
                            RendererRegistry.RendererRegistryCallbackType.ePlayActivity,
                            0)
            );
        }
    }
    public int GetCurrentQueueItemIndex(){ return this.findQueueItemIndex(this.GetCurrentBookmark());}
    /**
     * Returns the index of the first match, ignoring case, or -1. It serves both lookups and the
     * duplicate check when adding.
     */
    public int findQueueItemIndex(String bookmark){
        int ret = -1;
        try {
            for (int i = 0; i<mQueue.size(); i++) {
                RendererQueueItem item = (RendererQueueItem)mQueue.get(i);
                if (item.getBookMark().equalsIgnoreCase(bookmark)==true)
                    return i;
            }
        } catch (Exception e) {
            Log.e(TAG,"Failed to find Item");
        }
        return ret;
    }
    /**
     * Empties only the local mirror; the renderer queue is untouched.
     */
    public void ClearQueueList(){ mQueue.clear(); }
    /**
     * Empties only the renderer queue; mQueue keeps its items.
     */
    public boolean ClearQueueSync() { return this.OnClearQueue(); }
    /**
     * Clears the renderer through a job but drops pending thumbnail fetches at once; mQueue itself
     * is not emptied here.
     */
    public void ClearQueue(){
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_CLEAR_QUEUE, 0, null, null));
        Thread t = new Thread(runner);
        t.start();
        mBitmapFetchers.clear();
    }
    /**
     * Stops first, then clears the native queue. Only a successful clear resets the cached play
     * state to no media, and the stop result does not affect the returned value.
     */
    private boolean OnClearQueue(){
        this.OnStop();
        boolean nDidIt;
        Log.d(TAG, "clearingQ");
        int result = tm_dmr_cp_j.tm_queue_clear_jni(mContext.Value);
        Log.d(TAG,"Renderer Queue Cleared OK=" + (result == 0)+"with code "+result);
        if (result==0)
            mCurrentInfo._currentPlayState = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;

        nDidIt = (result == 0);
        return nDidIt;
    }
    /**
     * Index -1 tells OnRemoveFromQueue to delete whatever item the native cursor is on.
     */
    public void RemoveFromQueue() {
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_DELETE_QUEUE, -1, null, null));
        Thread t = new Thread(runner);
        t.start();
    }
    /**
     * Bounds are checked against the local list, so an index that the renderer holds but mQueue
     * lacks is refused.
     */
    public void RemoveFromQueue(int index){
        if (index >=0 && index < mQueue.size()) {
            mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_DELETE_QUEUE, index, null, null));
            Thread t = new Thread(runner);
            t.start();
        }
        else
            Log.e(TAG, "Request to Remove invalid index.  index="+index+"  mQueue.size()="+mQueue.size());
    }
    public boolean RemoveFromQueueSync(int index) {
        return OnRemoveFromQueue(index);
    }
    /**
     * Returns false without touching the renderer when the bookmark is not in mQueue.
     */
    public boolean RemoveFromQueueSync(String bookmark) throws NMCException {
        boolean iDidIt = false;
        try {
            int index = findQueueItemIndex(bookmark);
            if (index != -1)
                iDidIt = RemoveFromQueueSync(index);
        } catch (Exception e) {
            //If anything bad happens- we will just return False;
        }
        return iDidIt;
    }
    /**
     * A bookmark missing from mQueue gives index -1, which RemoveFromQueue(int) rejects and logs;
     * the returned value stays false either way.
     */
    public boolean RemoveFromQueue(String bookmark) throws NMCException {
        boolean iDidIt = false;
        try {
            int index = findQueueItemIndex(bookmark);
            RemoveFromQueue(index);
        } catch (Exception e) {
            //If anything bad happens- we will just return False;
        }
        return iDidIt;
    }
    /**
     * Removes the item at index, or at the cursor for -1, from both lists. If it is the playing
     * index, playback stops first and restarts afterwards at the same index, which then holds
     * whatever the renderer now keeps there. Example: playing 2 and removing 2 stops, deletes,
     * goes back to 2 and plays.
     */
    private boolean OnRemoveFromQueue( int index){
        boolean nDidIt;
        boolean bClearedCurrent = false;
        // Reads the play index before anything moves the cursor.
        int playindex = this.GetPlayIndex();
        if (playindex == index) {
            OnStop();
            bClearedCurrent = true;
        }

        // The native delete acts on the cursor, so GoIndex must succeed first; a failed move
        // returns false without deleting.
        if (index == -1 || this.GoIndex(index) == true) {
            // The local entry is found through the bookmark under the cursor, so it matches the
            // native item even if the two lists' positions differ.
            int r = this.findQueueItemIndex(this.GetCurrentBookmark());
            if (r != -1 && this.mQueue.remove(r)!=null)
                Log.d(TAG, "Item removed from internal queue list");;

            int result = tm_dmr_cp_j.tm_queue_delete_item_jni(mContext.Value);
            // The move back to the old play index runs in every case, but playback resumes only
            // when the removed item was the current one.
            if (this.GoIndex(playindex) == true && bClearedCurrent==true)
                OnPlay();
            nDidIt = (result == 0);
        }
        else{
            nDidIt = false;
        }
        return nDidIt;
    }
    /**
     * Passes the index straight to the native queue; the order of mQueue does not change.
     */
    public boolean Move(int index){
        boolean iDidIt;
        int result = tm_dmr_cp_j.tm_queue_move_to_jni(mContext.Value, index);
        iDidIt = (result == 0);
        return iDidIt;
    }
    /**
     * Adds a beamed URI to the renderer by metadata rather than by server bookmark. A URI not yet
     * in mQueue gets a minimal record whose title is the decoded last path segment; for example,
     * ".../My%20Song.mp3" yields "My Song.mp3". Returns false on a native failure or exception.
     * Otherwise it returns true, appending only a newly built item.
     */
    public boolean AddMetadataToQueue(String beamURI) {
        boolean bAddList = false;
        RendererQueueItem item = findQueueItem(beamURI);
        if (item == null) {
            int pos = beamURI.lastIndexOf('/') + 1;
            String name = beamURI.substring(pos);
            name = Uri.decode(name);
            MetadataRecord m = new MetadataRecord((short) 0, null);
            m.setProperty("Title", name);
            m.setProperty("nmc:bookmark", beamURI);
            m.setProperty("nmc:icon", "nmc:icon");
            item = mHelper.new RendererQueueItem(beamURI, m);
            item.SetIsBeam(true);
            bAddList = true;
        }
        try {
            if (mIsLoaded != true)
                mIsLoaded = this.attachRenderer();

            Log.d(TAG, "AddMetadataToQueue " + item.getBookMark() + " context= " + mContext.Value);
            int count = this.mQueue.size();
            // Cursor and autoplay handling match OnAddToQueue, so both add paths arm autoplay
            // under the same rules.
            if (count > 0)
                this.GoIndex(count - 1);
            else
                this.GoIndex(0);

            boolean bFoundBookmark = false;
            if (mCurrentInfo._currentAutoPlayBookmark != null && mCurrentInfo._currentAutoPlayBookmark.length() > 0) {
                bFoundBookmark = true;
            }

            //First item to be added if the queue is empty or its first item is not queued yet
            boolean bFirstTime = false;
            if (mQueue.size() > 0) {
                if (mQueue.get(0).GetIsQueued() != true)
                    bFirstTime = true;
                else
                    bFirstTime = false;
            } else if (mQueue.size() == 0) {
                bFirstTime = true;
            }

            if (bFirstTime == true && bFoundBookmark == false) {
                if (mCurrentInfo._currentPlayState != RendererPlayState.RENDERER_PLAYING) {
                    if (IsLocalRenderer() == true) {
                        if (GetQueueType() == QueueType.MUSIC)
                            this.SetmIsAutoPlay(true);
                        else
                            this.SetmIsAutoPlay(false);
                    } else {
                        this.SetmIsAutoPlay(true);
                    }
                } else {
                    this.SetmIsAutoPlay(false);
                }
            } else {
                this.SetmIsAutoPlay(false);
            }

            GlobalDeviceManager.setLocalProxyServer(true);
            int result = tm_dmr_cp_j.tm_queue_add_metadata_jni(mContext.Value, null, item.getBookMark(), item.getBookMark());
            if (result != 0) {
                Log.e(TAG, "add to render queue failed with " + result);
                tm_nmc_common_j.castBoolReturn(result);
                // Asks for autoplay to be dropped; SetmIsAutoPlay ignores this while an autoplay
                // is already pending.
                this.SetmIsAutoPlay(false);
                return false;
            }
            Log.d(TAG, "added " + item.getBookMark() + " to Q");
        } catch (Throwable ex) {
            Log.e(TAG, "Add metadata failed with " + ex.getMessage());
            return false;
        }

        // Marked queued only after the native add succeeded, so QueueRenderer retries items whose
        // add failed.
        item.SetIsQueued(true);
        return bAddList ? mQueue.add(item) : true;
    }

    public int GetAutoPlaySeekPos(){ return mCurrentInfo._currentAutoPlaySeekPos; }
    /**
     * Runs once per resume position, which is reset to -1 afterwards. The position is passed to
     * Seek, which treats it as a percentage. When the renderer reports no seek support, the volume
     * saved for the muted start is restored directly instead.
     */
    public void GoAutoPlaySeek(){
        if (mCurrentInfo._currentAutoPlaySeekPos>0) {

            if (GetSeekCapabilities()>0)
                this.Seek(mCurrentInfo._currentAutoPlaySeekPos);
            else if (mLastVolume != -1) {
                SetVolumePercent(mLastVolume);
                mLastVolume = -1;
            }
            mCurrentInfo._currentAutoPlaySeekPos = -1;
        }
    }

    /**
     * Arms a timeout of one second per item plus ten seconds before queueing the export; for
     * example, 5 items give 15000 ms. If TransferObserver finishes first it cancels the timeout;
     * otherwise the observer receives a timeout error status.
     */
    public void ExportQueue(String playlistName, Observer observer) {
        final Observer parent = observer;

        this.mTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Server communication timed out !");
                TransferQueue.TransferStatus status = new TransferQueue.TransferStatus(  true,
                        TwonkyRemoteApplication.getInstance().getString(R.string.err_server_timeout),
                        null);
                parent.update(null, status);
            }
        };
        this.mTimeOutHandler.postDelayed(mTimeOutRunnable, mQueue.size() * 1000 + 10000);

        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_EXPORT_QUEUE, 0, playlistName, observer));
        Thread t = new Thread(runner);
        t.start();
    }
    /**
     * Chains native export, TransferQueue, TransferObserver and parentActivity. The observer
     * uploads the exported playlist once the export reports success, then forwards the final
     * status. An immediate native failure reports a save error to parentActivity directly.
     */
    private void OnExportQueue(String playlistName, Observer parentActivity) {
        TransferObserver transferObserver = new TransferObserver(playlistName);
        transferObserver.addObserver(parentActivity);
        TransferQueue transferHelper = new TransferQueue(null);
        transferHelper.addObserver(transferObserver);
        int rc = tm_dmr_cp_j.tm_dmrcp_export_queue_j(mContext.Value, 0, transferHelper);
        if (!tm_nmc_common_j.castBoolReturn(rc)) {
            Log.e(TAG, "OnExportQueue error: " + Integer.toString(rc));
            TransferQueue.TransferStatus status = new TransferQueue.TransferStatus(true,
                    TwonkyRemoteApplication.getInstance().getString(R.string.err_save_playlist_failed),
                    null);
            parentActivity.update(null, status);
        }
    }

    public void Pause(){
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_PAUSE,  0, null, null));
        Thread t = new Thread(runner);
        t.start();
    }
    /**
     * Pause and resume share one native call: false here pauses, and OnResume passes true.
     */
    private boolean OnPause(){
        boolean iDidIt;
        try {
            if (tm_dmr_cp_j.tm_dmrcp_pause_jni(mContext.Value, false) == 0)
                iDidIt = true;
            else
                iDidIt = false;
            Log.d(TAG,"Renderer Queue Paused OK=" + iDidIt);
        }
        catch (Exception e){
            iDidIt = false;
        }
        return iDidIt;
    }
    public void Resume(){
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_RESUME,  0, null, null));
        Thread t = new Thread(runner);
        t.start();
    }
    private boolean OnResume(){
        boolean iDidIt;
        try {
            if (tm_dmr_cp_j.tm_dmrcp_pause_jni(mContext.Value, true) == 0)
                iDidIt = true;
            else
                iDidIt = false;
            Log.d(TAG,"Renderer Queue Resumed OK=" + iDidIt);
        }
        catch (Exception e){
            iDidIt = false;
        }
        return iDidIt;
    }
    public void Stop(){
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_STOP,  0, null, null));
        Thread t = new Thread(runner);
        t.start();
    }
    public boolean StopSync(){
        return OnStop();
    }
    /**
     * Called before clear, play, remove and slideshow changes. Returns false on a nonzero native
     * result or an exception.
     */
    private boolean OnStop(){
        boolean iDidIt;
        try {
            if (tm_dmr_cp_j.tm_dmrcp_stop_jni(mContext.Value) == 0)
                iDidIt = true;
            else
                iDidIt = false;
            Log.d(TAG,"Renderer Queue Stopped OK=" + iDidIt);
        }
        catch (Exception e){
            iDidIt = false;
        }
        return iDidIt;
    }
    /**
     * Sets the cached state to transitioning before the job runs, so GetRendererState reports it
     * at once. An empty list only logs.
     */
    public void Play() {
        if (mQueue.size() > 0) {
            mCurrentInfo._currentPlayState = RendererPlayState.RENDERER_TRANSITIONING;
            mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_PLAY, 0, null, null));
            Thread t = new Thread(runner);
            t.start();
        }
        else
            Log.e(TAG, "Request to Play with no queue items");
    }
    /**
     * Plays from wherever the native cursor is. The cached state is set to transitioning for the
     * call and restored to its previous value if the call fails. An empty mQueue returns false
     * without calling the renderer.
     */
    private boolean OnPlay(){
        boolean iDidIt;
        int result;
        try{
            iDidIt = false;
            if (mQueue.size() > 0) {
                RendererPlayState lastps = mCurrentInfo._currentPlayState;
                mCurrentInfo._currentPlayState = RendererPlayState.RENDERER_TRANSITIONING;
                result = tm_dmr_cp_j.tm_dmrcp_play_jni(mContext.Value, 0);
                Log.e(TAG," PLAY REQUEST result = "+tm_nmc_common_j.castBoolReturn(result)+"  tm_dmr_cp_j.tm_dmrcp_play_jni(mContext, tm_dmr_cp_j.PLAY_NORMAL);");
                if (result == 0)
                    iDidIt = true;
                else
                    iDidIt = false;

                if (iDidIt != true)
                    mCurrentInfo._currentPlayState = lastps;
            }
        }
        catch (Exception e){
            Log.e(TAG," PLAY REQUEST result = EXCEPTION  tm_dmr_cp_j.tm_dmrcp_play_jni(mContext, tm_dmr_cp_j.PLAY_NORMAL);");
            iDidIt = false;
        }
        return iDidIt;
    }
    public void Play(int index){
        if (index >=0 && index < mQueue.size()) {
            Log.v(TAG, " Send play command");
            mCurrentInfo._currentPlayState = RendererPlayState.RENDERER_TRANSITIONING;
            mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_PLAY_INDEX, index, null, null));
            Thread t = new Thread(runner);
            t.start();
        }
        else
            Log.e(TAG, "Request to Play invalid index.  index="+index+"  mQueue.size()="+mQueue.size());
    }
    /**
     * Checks the index against mQueue, moves the cursor, then plays; a failed move returns false.
     */
    private boolean OnPlay(int index){
        boolean iDidIt = false;
        try{
            iDidIt = false;
            if (index >=0 && index < mQueue.size()) {
                if (this.GoIndex(index) == true) {
                    iDidIt = OnPlay();
                }
                else{
                    Log.e(TAG, "Unable to go to play index");
                    iDidIt = false;
                }
            }
            else
                Log.e(TAG, "Request to Play invalid index.  index="+index+"  mQueue.size()="+mQueue.size());
        }
        catch (Exception e){}
        return iDidIt;
    }
    public void Play(String bookmark){
        mCurrentInfo._currentPlayState = RendererPlayState.RENDERER_TRANSITIONING;
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_PLAY_BOOKMARK, 0, bookmark, null));
        Thread t = new Thread(runner);
        t.start();
    }
    /**
     * Beam items are played by their local index. Other bookmarks are located in the native queue
     * with GoBookmark, and a bookmark it cannot find returns false.
     */
    private boolean OnPlayBookmark(String bookmark){
        boolean iDidit= false;
        try{
            iDidit= false;
            RendererQueueItem item = this.findQueueItem(bookmark);
            if (item != null && item.GetIsBeam() == true) {
                int index = this.findQueueItemIndex(item.getBookMark());
                iDidit = OnPlay(index);
            } else {
                if (this.GoBookmark(bookmark) == true)
                    iDidit = OnPlay();
            }
        }
        catch (Exception e){}
        return iDidit;
    }
    /**
     * Refreshes both the play index and the remaining count with one native call. On failure it
     * returns the last cached index, which is -1 before any success.
     */
    public int GetPlayIndex(){
        tm_int32_class_j pos = new tm_int32_class_j(0);
        tm_int32_class_j remain = new tm_int32_class_j(0);
        try {
            int result = tm_dmr_cp_j.tm_queue_get_playindex_jni(mContext.Value, pos, remain);
            if (result == 0){
                mCurrentInfo._currentPlayIndex = pos.Value;
                mRemainingCount = remain.Value;
            }
        }
        catch (Exception e){}
        return mCurrentInfo._currentPlayIndex;
    }
    public int GetLastPlayIndex() { return mCurrentInfo._currentPlayIndex;}
    public int GetRemainingCount(){ return mRemainingCount; }
    /**
     * Returns the cached count when the native query fails.
     */
    public int GetCount(){
        tm_int32_class_j i32 = new tm_int32_class_j(0);
        try {
            int result = tm_dmr_cp_j.tm_queue_get_count_jni(mContext.Value, i32);
            if (result == 0){
                mQueueCount = i32.Value;
            }
        }
        catch (Exception e){}
        return mQueueCount;
    }
    /**
     * Argument order matters: GetPlayIndex runs first and refreshes mRemainingCount before
     * GetRemainingCount reads it.
     */
    public CurrentIndexInfo GetCurrentIndexInfo(){
        return new CurrentIndexInfo(this.GetPlayIndex(), this.GetRemainingCount(), this.GetCount());
    }
    /**
     * Returns null when the native query fails.
     */
    public String GetCurrentBookmark(){
        tm_string_class_j s = new tm_string_class_j("");
        try {
            int result = tm_dmr_cp_j.tm_queue_get_bookmark_jni(mContext.Value, 8192, s);
            if (result != 0){
                s.Value = null;
            }
        }
        catch(Exception e){}
        return s.Value;
    }
    /**
     * castBoolReturn turns the native status into success or failure, and an exception also counts
     * as failure.
     */
    public boolean GoIndex(int index){
        Log.d(TAG, "GoIndex "+index);
        boolean iDidit;
        try {
            iDidit = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_queue_go_index_jni(mContext.Value, index));
            Log.d(TAG,"tm_queue_go_index_jni("+index+") OK="+iDidit);
        }
        catch (Exception e){
            iDidit = false;
        }
        return iDidit;
    }
    public boolean GoBookmark(String bookmark){
        boolean iDidit = false;
        try {
            iDidit = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_queue_go_bookmark_jni(mContext.Value, bookmark));
        } catch (Exception e) {
            //If anything bad happens- we will just return False;
        }
        return iDidit;
    }
    public RendererPlayState GetRendererState() {return mCurrentInfo._currentPlayState;}
    public PlayerStateEvent  GetPlayStatusSync() {return OnGetPlayStatus();};
    public void GetPlayStatus(){
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_GET_PLAYSTATE, 0, null, null));
        Thread t = new Thread(runner);
        t.start();
    }
    /**
     * The status of the native call is not checked. A state code that getRenderPlayState does not
     * map makes this return null.
     */
    private PlayerStateEvent OnGetPlayStatus(){
        PlayerStateEvent event = null;
        tm_int32_class_j I = new tm_int32_class_j(0);
        tm_string_class_j S1 = new tm_string_class_j("");
        tm_string_class_j S2 = new tm_string_class_j("");
        tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_get_state_jni(mContext.Value, I, 0, S1, 0, S2));
        try {
            event = new PlayerStateEvent(getRenderPlayState(I.Value), S1.Value, S2.Value);
        }
        catch (Exception e){
            event = null;
        }
        return event;
    }
    public TrackInfo GetTrackInfoSync() {return OnGetTrackInfo();};
    public void GetTrackInfo(){
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_GET_TRACKINFO, 0, null, null));
        Thread t = new Thread(runner);
        t.start();
    }
    /**
     * Reuses one string holder for four metadata reads, copying each value out before the next
     * read, and also refreshes the cached volume. It runs under mContext so no locked job changes
     * the renderer's position between the reads. Returns null if any call throws.
     */
    private TrackInfo OnGetTrackInfo() {
        TrackInfo info = null;
        try {
            synchronized (mContext) {
                tm_string_class_j S = new tm_string_class_j("");
                tm_int32_class_j V = new tm_int32_class_j(0);
                tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(mContext.Value, "Artist", 0, 0, S);
                String artist = S.Value;
                tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(mContext.Value, "Album", 0, 0, S);
                String album = S.Value;
                tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(mContext.Value, "Title", 0, 0, S);
                String title = S.Value;
                tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(mContext.Value, "AlbumArtURI", 0, 0, S);
                String albumArtURI = S.Value;
                Log.d(TAG, "AlbumArtURI=" + S.Value);
                tm_dmr_cp_j.tm_dmrcp_get_volume_percent_jni(mContext.Value, V);
                int volume = V.Value;
                mCurrentInfo._currentVolumePercent = volume;
                info = new TrackInfo(artist, album, title, albumArtURI, volume);
            }
        } catch (Exception e) {
        }
        return info;
    }
    public boolean SetMute(boolean mute){
        boolean iDidit = false;
        try {
            iDidit = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_set_mute_jni(mContext.Value, mute));
        }
        catch (Exception e){}
        return iDidit;
    }
    public boolean GetMute(){
        tm_boolean_class_j bIsMuted = new tm_boolean_class_j(false);
        try {
            tm_dmr_cp_j.tm_dmrcp_get_mute_jni(mContext.Value, bIsMuted);
        }
        catch (Exception e){
            bIsMuted.Value = false;
        }
        return bIsMuted.Value;
    }
    /**
     * Sets the volume in the native dB unit; unlike SetVolumePercent, it does not update the
     * cached percent.
     */
    public boolean SetVolume(int volDB){
        boolean iDidit = false;
        try {
            iDidit = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_set_volume_db_jni(mContext.Value, volDB));
        }
        catch (Exception e){}
        return iDidit;
    }
    public int GetVolume(){
        tm_int32_class_j vol = new tm_int32_class_j(0);
        try {
            tm_dmr_cp_j.tm_dmrcp_get_volume_db_jni(mContext.Value, vol);
        }
        catch (Exception e){
            vol.Value = 0;
        }
        return vol.Value;
    }
    /**
     * Caches the percent only when the native call succeeds, which GetLastVolumePercent relies on.
     */
    public boolean SetVolumePercent(int volPercent){
        boolean iDidit;
        try {
            iDidit = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_set_volume_percent_jni(mContext.Value, volPercent));
            if (iDidit)
                mCurrentInfo._currentVolumePercent = volPercent;
        }
        catch (Exception e){
            iDidit = false;
        }
        return iDidit;
    }
    public int GetVolumePercent(){
        tm_int32_class_j vol = new tm_int32_class_j(0);
        try {
            tm_dmr_cp_j.tm_dmrcp_get_volume_percent_jni(mContext.Value, vol);
        }
        catch (Exception e){
            vol.Value = 0;
        }
        mCurrentInfo._currentVolumePercent = vol.Value;
        return vol.Value;
    }
    /**
     * Uses the cached percent when known; otherwise it queries the renderer, which also fills the
     * cache.
     */
    public int GetLastVolumePercent(){
        return mCurrentInfo._currentVolumePercent!=-1 ?  mCurrentInfo._currentVolumePercent :GetVolumePercent();
    }
    /**
     * 0 stands for no seek support, including when the query throws; GoAutoPlaySeek seeks only on
     * a positive value.
     */
    public int GetSeekCapabilities(){
        tm_int32_class_j caps  = new tm_int32_class_j(0);
        try {
            tm_dmr_cp_j.tm_dmrcp_get_seek_capabilities_jni(mContext.Value, caps);
        }
        catch (Exception e){
            caps.Value = 0;
        }
        return caps.Value;
    }
    public void Seek (int percent){
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_SEEK,  percent, null, null));
        Thread t = new Thread(runner);
        t.start();
    }
    /**
     * After a muted autoplay start, the seek is where the saved volume is restored; the restore
     * runs even when the seek fails.
     */
    private boolean OnSeek (int percent){
        boolean iDidit;
        try {
            iDidit = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_seek_percent_jni(mContext.Value, percent));
            Log.d(TAG,"Seek request "+percent+"% OK="+iDidit);
            if (mLastVolume!=-1) {
                SetVolumePercent(mLastVolume);
                mLastVolume = -1;
            }
        }
        catch (Exception e){
            iDidit = false;
        }
        return iDidit;
    }
    /**
     * Returns the native response text, or the empty initial string if nothing was written into
     * it.
     */
    public String GetSlideShowIntervalSync(){
        tm_string_class_j response = new tm_string_class_j("");
        try {
            tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_ioctl_jni(mContext.Value, "DMRGetSlideshowDelay", 0, response));
        }catch (Exception e){}
        return response.Value;
    }
    public void SetSlideShowInterval(String seconds){
        mHelper.GetJobList().add(mHelper.new JobItemRequest(QueueCmds.CMD_SET_SLIDESHOW_DELAY,  0, seconds, null));
        Thread t = new Thread(runner);
        t.start();
    }
    /**
     * Stops, sends the delay as a text command, then restarts at the cached last play index; for
     * example, "15" sends "DMRSetSlideshowDelay 15". The cached index is not refreshed first, so
     * -1 before any play makes the restart fail its check.
     */
    private boolean OnSetSlideShowInterval(String seconds){
        boolean iDidit;
        tm_string_class_j response = new tm_string_class_j("");
        try {
            int curIndex = GetLastPlayIndex();
            this.OnStop();
            iDidit = tm_nmc_common_j.castBoolReturn(tm_dmr_cp_j.tm_dmrcp_ioctl_jni(mContext.Value, "DMRSetSlideshowDelay " + seconds, 0, response));
            Log.d(TAG,"onSetSlideShowInterval to "+seconds+" OK="+iDidit);
            this.OnPlay(curIndex);
        }catch (Exception e){
            iDidit = false;
            Log.e(TAG,"onSeltSlideShowInterval failed");
        }
        return iDidit;
    }

    /**
     * Records the reason first, so listeners that handle the empty CALLBACK_ERROR event read it
     * from GetLastError.
     */
    private void sendErrorEvent(RendererQueueError error) {
        mLastError = error;
        mHelper.sendEvent(new RendererActivity(RendererCallbackType.CALLBACK_ERROR, null, null, null, null));
        return;
    }
    public RendererQueueError GetLastError() { return mLastError; }
    /**
     * Writes are ignored while an autoplay is pending. Example: the first add arms true with
     * pending true, and a second add's false is ignored. queueCallback then clears pending, so its
     * own false call takes effect.
     */
    private void SetmIsAutoPlay(boolean b){
        Log.d(TAG,"setting mIsAutoPlay to "+b);
        if (mIsAutoPlayPending == false) {
            mIsAutoPlay = b;
            mIsAutoPlayPending = mIsAutoPlay;
        }
    }
    /**
     * Only "DmrChangedStatus" notifications are checked, by reading the renderer's status property
     * for ERROR_OCCURRED.
     */
    private boolean isErrorState(String strMetadata){
        boolean retVal = false;
        if (strMetadata.equalsIgnoreCase("DmrChangedStatus")){
            tm_string_class_j S = new tm_string_class_j("");
            tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(mContext.Value, "DmrPropStatus" , 0, 0, S);
            String errorStatus = S.Value;
            if((errorStatus != null) && (errorStatus.equalsIgnoreCase("ERROR_OCCURRED")) ){
                retVal = true;
            }
        }
        return retVal;
    }
    /**
     * Updates counts and cached state from native queue events and forwards each decoded event as
     * a CALLBACK_QUEUE activity. An unknown state code throws from getRenderPlayState into the
     * catch, so nothing is forwarded for it.
     */
    @Override
    public void queueCallback(int nContext, int nPlayState, int nPlayIndex, int nRemaining) {
        mRemainingCount = nRemaining;
        Log.d(TAG, "queueCallback>>> nContext: "+nContext+" nPlayState: "+nPlayState+" nPlayIndex: "+nPlayIndex+" nRemaining: "+nRemaining);
        RendererPlayState s ;
        try{
            s = getRenderPlayState(nPlayState);
            if (s == RendererPlayState.RENDER_QUEUE_ITEM_ADDED){
                Log.d(TAG, "RENDER_QUEUE_ITEM_ADDED");
                mQueueCount++;
                Log.d(TAG,"mIsAutoPlay is "+mIsAutoPlay);
                Log.d(TAG,"mIsAutoPlayPending is "+mIsAutoPlayPending);
                // Autoplay fires once, on the first item-added event after it was armed, and not
                // while something is already playing. The pending flag is cleared before playing
                // so later events do not repeat it.
                if (mIsAutoPlay == true && mIsAutoPlayPending == true && mCurrentInfo._currentPlayState != RendererPlayState.RENDERER_PLAYING) {
                    Log.d(TAG,"Automatic Play");
                    mIsAutoPlayPending = false;
                    SetmIsAutoPlay(false);
                    // Under the queue's lock, as the runner's jobs: an add running meanwhile
                    // moves the cursor between this go-index and play otherwise.
                    synchronized (mContext) {
                        mIsLoaded = OnPlay(nPlayIndex);
                    }
                }
            }
            else if (s == RendererPlayState.RENDER_QUEUE_ITEM_REMOVED){
                Log.d(TAG,"RENDER_QUEUE_ITEM_REMOVED");
                mQueueCount--;
            }
            else if (s == RendererPlayState.RENDERER_PLAYING){
                // Records the playing index and stamps the start time on the matching local item,
                // then reports the item to the application as played.
                mCurrentInfo._currentPlayState = s;
                mCurrentInfo._currentPlayIndex = nPlayIndex;
                Log.d(TAG,"RENDERER_PLAYING");
                if (nPlayIndex > -1 && nPlayIndex < mQueue.size() && mQueue.size() > 0) {
                    RendererQueueItem item = (RendererQueueItem)mQueue.get(nPlayIndex);
                    if (item!=null) {
                        item.SetPlayStartTime(System.currentTimeMillis());
                        MetadataRecord m = item.getMetadata();
                        if (m!=null)
                            TwonkyRemoteApplication.getInstance().itemPlayed(m);
                    }
                }
            }
            else if (s == RendererPlayState.RENDERER_STOPPED){
                mCurrentInfo._currentPlayState = s;
                Log.d(TAG,"RENDERER_STOPPED");
                // The end time is stamped only on items whose start time was recorded.
                if (nPlayIndex < mQueue.size() && nPlayIndex >= 0){
                    RendererQueueItem item = (RendererQueueItem)mQueue.get(nPlayIndex);
                    if (item!=null && item.GetPlayStartTime()>0)
                        item.SetPlayEndTime(System.currentTimeMillis());
                }
            }
            else if (s == RendererPlayState.RENDER_QUEUE_CLEARED){
                mCurrentInfo._currentPlayState = s;
                Log.d(TAG,"RENDER_QUEUE_CLEARED");
            }
            else if (s == RendererPlayState.RENDER_QUEUE_ITEM_REMOVED){
                Log.d(TAG,"RENDER_QUEUE_ITEM_REMOVED");
            }
            else if (s == RendererPlayState.RENDERER_NO_MEDIA_PRESENT){
                Log.d(TAG,"RENDERER_NO_MEDIA_PRESENT");
            }
            else if (s == RendererPlayState.RENDERER_PAUSED_PLAYBACK){
                mCurrentInfo._currentPlayState = s;
                Log.d(TAG,"RENDERER_PAUSED_PLAYBACK");
            }
            else{
                Log.d(TAG,"state is "+s);
            }
            // getRenderPlayState is called again here and returns the same value as s.
            mHelper.sendEvent(new RendererActivity(RendererCallbackType.CALLBACK_QUEUE, null, new RendererQueueEvent(getRenderPlayState(nPlayState), nPlayState, nPlayIndex, nRemaining), null, null));
        }
        catch (Exception e){
            Log.e(TAG,"queueCallback Exception: "+e.getLocalizedMessage());
        }
    }
    @Override
    public void statusCallback(int nContext, int nRendererEvent, String strMetadata) {
        Log.d(TAG,"statusCallback>>> nContext: "+nContext+" nRendererEvent: "+nRendererEvent+" strMetadata: "+strMetadata);
        // renderer discovery events
        if ((nRendererEvent & 0x4000) == 0x4000) {
                switch (nRendererEvent) {
                    case 16385:
                        Log.i(TAG, "NMC renderer status callback CONTACT_LOST. Context=" + nContext + " Metadata=" + strMetadata);
                        // instruct renderer object to update its state
                        HandleRendererListChange();
                        if (strMetadata != null && this.mRenderer != null) {
                            if (strMetadata.contentEquals(this.mRenderer) && TwonkyRemoteApplication.getInstance().getCurrentRendererQueue() == this) {
                                sendErrorEvent(RendererQueueError.ERROR_RENDERER_LOST);
                            }
                        }
                        break;

                    case 16386:
                        Log.i(TAG, "NMC renderer status callback DETECTED. Context=" + nContext + " Metadata=" + strMetadata);
                        HandleRendererListChange();
                        break;

                    default:
                        break;
                }
            }
        else {
            switch (nRendererEvent) {
                case 0:
                    if(isErrorState(strMetadata)){
                        sendErrorEvent(RendererQueueError.ERROR_STOP_FAILED);
                    }
                    else{
                        mHelper.sendEvent(new RendererActivity(RendererCallbackType.CALLBACK_RENDERER, new RendererEvent(RendererPlayState.RENDERER_STOPPED, strMetadata), null, null, null));
                    }
                    break;
                case 1:
                    if(isErrorState(strMetadata)){
                        sendErrorEvent(RendererQueueError.ERROR_PLAY_FAILED);
                    }
                    else{
                        mHelper.sendEvent(new RendererActivity(RendererCallbackType.CALLBACK_RENDERER, new RendererEvent(RendererPlayState.RENDERER_PLAYING, strMetadata), null, null, null));
                    }
                    break;
                case 3:
                    if(isErrorState(strMetadata)){
                        sendErrorEvent(RendererQueueError.ERROR_PAUSE_FAILED);
                    }
                    else {
                        mHelper.sendEvent(new RendererActivity(RendererCallbackType.CALLBACK_RENDERER, new RendererEvent(RendererPlayState.RENDERER_PAUSED_PLAYBACK, strMetadata), null, null, null));
                    }
                    break;
                case 2:
                    mHelper.sendEvent(new RendererActivity(RendererCallbackType.CALLBACK_RENDERER, new RendererEvent(RendererPlayState.RENDERER_TRANSITIONING, strMetadata), null, null, null));
                    break;
                case 6:
                    mHelper.sendEvent(new RendererActivity(RendererCallbackType.CALLBACK_RENDERER, new RendererEvent(RendererPlayState.RENDERER_NO_MEDIA_PRESENT, strMetadata), null, null, null));
                    break;
            }
        }
    }
    /**
     * Bookmarks are compared ignoring case. Play activity of the same type, including this queue's
     * own, does not suspend.
     */
    @Override
    public void rendererUpdate(RendererRegistry.RendererRegistryCallback event){
        if (event.cb_type == RendererRegistry.RendererRegistryCallbackType.ePlayActivity) {
            if (event.bookmark.equalsIgnoreCase(this.GetRendererBookmark()) && event.queuetype != this.GetQueueType()){
                this.mIsSuspended = true;
            }
        }
    }

    /**
     * Single place that decodes native state codes: 0, 1, 2, 3 and 6 are renderer states, and 1001
     * to 1005 are queue changes. Any other code, such as 4, throws, and callers treat that as no
     * event.
     */
    private RendererPlayState getRenderPlayState(int value) throws Exception {
        RendererPlayState s;

        switch (value) {
            case 0:
                s = RendererPlayState.RENDERER_STOPPED;
                break;
            case 1:
                s = RendererPlayState.RENDERER_PLAYING;
                break;
            case 3:
                s = RendererPlayState.RENDERER_PAUSED_PLAYBACK;
                break;
            case 2:
                s = RendererPlayState.RENDERER_TRANSITIONING;
                break;
            case 6:
                s = RendererPlayState.RENDERER_NO_MEDIA_PRESENT;
                break;
            // queue events
            case 1001:
                s = RendererPlayState.RENDER_QUEUE_CLEARED;
                break;
            case 1002:
                s = RendererPlayState.RENDER_QUEUE_SHUFFLED;
                break;
            case 1003:
                s = RendererPlayState.RENDER_QUEUE_ITEM_REMOVED;
                break;
            case 1004:
                s = RendererPlayState.RENDER_QUEUE_ITEM_ADDED;
                break;
            case 1005:
                s = RendererPlayState.RENDER_QUEUE_ITEM_MOVED;
                break;
            default:
                throw new Exception("RenderPlayState unknown");
        }
        return s;
    }
    /**
     * Re-points the existing context at mRenderer; creation is retried only if Value is 0.
     */
    private void HandleRendererListChange(){
        Log.e(TAG, "HandleRendererListChange");
        ResetContext();
    }

    /**
     * Two-phase observer of TransferQueue. The first status ends the export and starts the upload;
     * the second ends the upload and is passed on to the registered observers. An unexpected
     * source or an export error detaches it and reports a failure.
     */
    private class TransferObserver extends Observable implements Observer {
        private boolean mDownloading = true;
        private String mPlaylistName;

        TransferObserver(String playlistName) {
            // A null playlist name becomes an empty string before it reaches the upload call.
            mPlaylistName = (playlistName != null ? playlistName : "");
        }

        @Override
        public void update(Observable observable, Object data) {
            // A status from anything other than a TransferQueue is treated as a failed save.
            if (!(data instanceof TransferQueue.TransferStatus) || !(observable instanceof TransferQueue)) {
                Log.e(TAG, "Callback from unknown Observable: " + observable.toString());
                notifyError(TwonkyRemoteApplication.getInstance().getString(R.string.err_save_playlist_failed));
                observable.deleteObserver(this);
                return;
            }

            TransferQueue.TransferStatus status = (TransferQueue.TransferStatus) data;
            TransferQueue transferQueue = (TransferQueue) observable;
            // mDownloading flips on the first status, so every later status is handled as the
            // upload result.
            if (mDownloading) {
                mDownloading = false;
                if (!status.mErrorOccured) {
                    uploadToServer(transferQueue);
                }
                else {
                    Log.e(TAG, "Could not download playlist- aborting due to error: " + status.mMessage);
                    notifyError(status.mMessage);
                    observable.deleteObserver(this);
                }
            }
            else {
                if (status.mErrorOccured) {
                    Log.e(TAG, "Could not upload playlist- aborting due to error: " + status.mMessage);
                }
                // Upload errors are logged and then forwarded like any status, so the parent sees
                // the status's own error flag.
                observable.deleteObserver(this);
                setChanged();
                notify(data);
            }
        }

        /**
         * Translates the queue type into the integer type code that the upload call takes; an
         * UNKNOWN queue aborts with a save error. The upload goes to the default server through a
         * new server context. A failed return code or an NMCException reports an upload error.
         */
        private void uploadToServer(TransferQueue transferQueue) {
            int qType;
            switch (GetQueueType()) {
                case MUSIC:
                    qType = 1;
                    break;
                case VIDEOS:
                    qType = 4;
                    break;
                case PHOTOS:
                    qType = 2;
                    break;
                default:
                    Log.e(TAG, "uploadToServer failed due to unknown content type.");
                    notifyError(TwonkyRemoteApplication.getInstance().getString(R.string.err_save_playlist_failed));
                    return;
            }

            String serverBookmark = GlobalDeviceManager.GetDefaultServer();
            try {
                NMCServerContext serverContext = new NMCServerContext();
                serverContext.goToBookmark(serverBookmark, false);
                int rc = tm_dms_cp_j.tm_dmscp_upload_playlist_jni(serverContext.getContext(),
                                                               transferQueue,
                                                               mPlaylistName,
                                                               qType,
                                                                0,
                                                                4096,
                                                               0,
                                                               null);

                if (!tm_nmc_common_j.castBoolReturn(rc)) {
                    Log.e(TAG, "uploadToServer error: " + Integer.toString(rc));
                    notifyError(TwonkyRemoteApplication.getInstance().getString(R.string.err_upload_playlist_failed));
                }
            } catch (NMCException e) {
                Log.e(TAG, "uploadToServer exception: " + e.toString());
                notifyError(TwonkyRemoteApplication.getInstance().getString(R.string.err_upload_playlist_failed));
            }
        }

        /**
         * Cancels the pending export timeout before notifying, so the caller does not also receive
         * a timeout error. java.util.Observable delivers only after setChanged, which both callers
         * call first.
         */
        private void notify(Object data) {
            if (mTimeOutRunnable != null) {
                mTimeOutHandler.removeCallbacks(mTimeOutRunnable);
                mTimeOutRunnable = null;
            }
            notifyObservers(data);
        }

        private void notifyError(String error) {
            setChanged();
            notify(new TransferQueue.TransferStatus(true, error, null));
        }
    }
}
