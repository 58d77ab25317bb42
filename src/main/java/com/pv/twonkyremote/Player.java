package com.pv.twonkyremote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pv.metadata.data.MetadataRecord;
import com.pv.utils.Log;

import java.util.ArrayList;

/**
 * The abstract Player class implements the code common to all Twonky Remote players.
 * Specific player classes derive from Player.
 *
 */
public abstract class Player extends TwonkyRemoteActivity implements RendererQueue.RendererListener, MiniPlayerHelper.MiniPlayerListener, GestureDetector.OnGestureListener, View.OnTouchListener
{
    private final String TAG = "Player";

    /**
     * The QueueRenderer this player plays to
     */
    protected RendererQueue mRendererQueue = null;   // the current active QueuRenderer

    /**
     * The player's metadata assciated with the track that is being played
     */
    protected RendererQueue.TrackInfo mTrackInfo;

    /**
     * The MiniPlayer widget reference
     */
    MiniPlayer mMiniPlayer = null;

    /**
     * The slider widget reference for volume control
     */
    SliderView mVolSlider = null;

    /**
     * The slider widget reference for timeline control
     */
    SliderView mTimeSlider = null;

    /**
     * These run during construction, before any subclass field initializers, so an override of
     * getVolSliderData or getTimeSliderData must not depend on subclass fields. The results are
     * fixed for the life of the activity.
     */
    private boolean mHasVolume = (getVolSliderData() != null);
    private boolean mHasTimeLine = (getTimeSliderData() != null);
    private int mIndex = 0;
    private boolean mResumed = false;

    /**
     * Controls how often GetProgressTime asks the renderer instead of adding a second locally. The
     * counter starts at -1, so with 0 every tick asks the renderer. With 3, ticks 0, 1 and 2 add a
     * second each and the fourth tick asks.
     */
    private static final int MAX_WALL_CLOCK_EST = 0; // progress ticks between querying renderer from a "wall clock" progress monitor
    private int mWallClockCounter = -1;
    private String mDuration;
    /**
     * -1 means the position is unknown, and local estimation waits until a play-state callback
     * supplies a real value.
     */
    private int mPositionSecs = -1;

    private static final int VOLUME_CHANGE_PERCENT = 5;       // on Devices with physical volume hard keys, this is the % to change by
    private static final int DEFAULT_VOLUME  = 50;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * The horizontal LinearLayout reference used for carousel
     */
    LinearLayout mArtHolder;

    /**
     * The TextView reference for timeline display
     */
    TextView mTxtCurPos;

    /**
     * The TextView reference for track duration display
     */
    TextView mTxtDuration;

    private GestureDetector gestureScanner;

    protected void cleanupPlayerAndExit() {
        TwonkyRemoteApplication.getInstance().exit(this);
    }


    // inherited players can override for additional configuration
    public void initPlayer(){}

    /**
     * Called from layout() after the default art and sliders are drawn and before the MiniPlayer
     * refresh, so overrides can replace those defaults.
     */
    public void onLayout(){}


    // inherited players can override
    public void onSetToBackground(){
    }


    // getters - these are overridden by player classes

    // return the slider widget display data, or null for no self-contained volume control
    public SliderView.SliderDisplayData getVolSliderData(){return null;}


    // return the slider widget display data, or null for no self-contained timeline control
    public SliderView.SliderDisplayData getTimeSliderData(){return null;}


    // These are overridden to specify a specific sizes for the carousel cater and side images
    // the player will call these to calculate the correct album art size based on the screens width and height
    public Graphic.PVSize getCarouselCenterSize(){ return new Graphic.PVSize(0,0);}
    /**
     * A zero width or height turns off that carousel slot in drawArt.
     */
    public Graphic.PVSize getCarouselSideSize(){ return new Graphic.PVSize(0,0);}
    public void onCarouselTap(){}


    // PLAYER INHERITED METHODS /////////////////////////////////////////////////////////////////////////////////////////

    // called my the Player to query the content view from the player class
    protected abstract int getContentView();


    // called my the Player to query a default art resource from the player class
    protected abstract int getDefaultArtId();


    // BASE ACTIVITY METHODS ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        mRendererQueue = HomeScreen.GetCurrentQueue();

        // check for errors
        if ( mRendererQueue == null ){
            // Finishing inside onCreate makes Android go straight to onDestroy without onResume or
            // onPause, so those methods can assume mRendererQueue is set.
            finish();
        }
        else {
            // Paired with the unregister in onDestroy.
            mRendererQueue.GetHelper().registerListener(this);
            gestureScanner = new GestureDetector(this);

            // call init for inherit players
            initPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        // Both checks are needed because onCreate may have finished without a queue, and onResume
        // may never have run layout() to create mMiniPlayer.
        if (mRendererQueue != null )
            mRendererQueue.GetHelper().unregisterListener(this);
        if (mMiniPlayer != null ) {
            mMiniPlayer.unregisterListener(this);
            if (mRendererQueue != null && mRendererQueue.GetHelper() != null) {
                mRendererQueue.GetHelper().unregisterListener(mMiniPlayer);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void finalize () throws Throwable{
        mMiniPlayer.unregisterListener(this);
        super.finalize();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mResumed = false;
        // mMiniPlayer already exists here because onResume always runs layout() before any pause.
        mMiniPlayer.StopMonitor();
        onSetToBackground();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume. The MiniPlayer is built only once, but the art and the sliders are
        // reset to their defaults each time.
        layout();

        // Compared case-insensitively against the renderer bookmark. A different default means the
        // user picked another renderer while this activity was in the background.
        int rendtype = SelectRenderer.getRendererTypeFromQueueType(mRendererQueue.GetQueueType());
        String newRenderer = GlobalDeviceManager.GetDefaultRenderer(rendtype);

        // renderer differs from the one selected by user
        if (!mRendererQueue.GetRendererBookmark().equalsIgnoreCase(newRenderer))
        {
            // change in renderer selection so...
            mRendererQueue.GetHelper().unregisterListener(mMiniPlayer);
            RendererQueue newQ = new RendererQueue(newRenderer, mRendererQueue.GetQueueType());

            if (newQ != null)
            {
                // attempt to refresh the selected renderer order
                boolean bTransfer = GlobalDeviceManager.GetTransferActiveQueue();
                TwonkyRemoteApplication.getInstance().getmMdnsManager().disableOtherRenderers(newRenderer);
                moveQueue(mRendererQueue, newQ, bTransfer);
            } // if (newQ != null)

            // The monitor is not started on this path because moveQueue relaunches a player and
            // finishes this one.
            return;
        } // if (!mRendererQueue.GetRendererBookmark().equalsIgnoreCase(newRenderer))

        // normal startup
        mResumed = true;
        mMiniPlayer.StartMonitor();
        mMiniPlayer.refresh();

    } // onResume()


    // moves an active Queue to a new renderer. Might switch activities based on the media type being played
    private void moveQueue(final RendererQueue oldQ, RendererQueue newQ, boolean transfer) {

        try
        {
            int seekPos = -1;
            int curpos = mMiniPlayer.getLastPlayPosSecs();
            int totdur = mMiniPlayer.getDurationSecs();

            if (totdur > 0) {
                // seekPos is a percentage, not seconds. For example, 90 s of 360 s gives 25, and
                // an unknown duration leaves it at -1.
                float percent = ((float) curpos / (float) totdur) * 100;
                seekPos = (int) percent;
            }

            String bookmark = null;
            int curIndex = oldQ.GetLastPlayIndex();

            // The bookmark stays null when the last play index falls outside the old list.
            if ( (curIndex >= 0) && (curIndex < oldQ.GetQueueList().size()) ) {
                RendererQueueHelper.RendererQueueItem item = oldQ.GetQueueList().get(curIndex);
                if ( item != null ) {
                    bookmark = item.getBookMark();
                }
            }
            // The queue contents carry over only from a local renderer or when transfer is
            // enabled. Otherwise the new queue keeps whatever list it already had.
            if (oldQ.IsLocalRenderer()) {
                oldQ.StopSync();
                newQ.SetQueueList(oldQ.GetQueueList(), bookmark, seekPos);
            }
            else if(transfer) {
                oldQ.StopSync();
                newQ.SetQueueList(oldQ.GetQueueList(), bookmark, seekPos);
            }
            oldQ.GetHelper().unregisterListener(this);
            mRendererQueue = newQ;
            // Published before the relaunch thread starts, so the player that gets launched reads
            // the new queue from HomeScreen in its onCreate.
            HomeScreen.SetCurrentQueue(mRendererQueue);

            // have newq, new bookmark, new index - but it may now be needed to relaunch this activity
            // to accomodate a different media type; so delegate to app to determine the correct media
            // type for this renderer based on its config and then re-launch app
            Thread t = new Thread()
            {
                @Override
                public void run() {
                    TwonkyRemoteApplication.getInstance().launchPlayerClass(Player.this, mRendererQueue,false);
                    Player.this.finish();
                }
            };
            t.start();
        }
        catch(Exception e) {
            // A failure before the assignment above leaves mRendererQueue pointing at the old
            // queue.
            Log.e(TAG,"Error during move queue");
        }

    } // moveQueue()


    // setup the player controls
    void layout() {

        if (mMiniPlayer == null) {
            mMiniPlayer = new MiniPlayer(this);
            if (null != mMiniPlayer) {
                mMiniPlayer.registerListener(this);
                mMiniPlayer.setRendererQueue(mRendererQueue);
                mMiniPlayer.setIsPlayBackView(true);
                // Unregistered in onDestroy and again when onResume switches renderers.
                mRendererQueue.GetHelper().registerListener(mMiniPlayer);
            }
            else {
                finish();
            }
        }

        // time and duration controls
        mTxtCurPos = (TextView) findViewById(R.id.currentposition);
        mTxtDuration = (TextView) findViewById(R.id.duration);

        // container for displaying album art
        mArtHolder = (LinearLayout)findViewById(R.id.artholder);

        // insert the default album art
        if (null != mArtHolder ) {
            mArtHolder.removeAllViews();
            Bitmap b = BitmapFactory.decodeResource(getResources(), getDefaultArtId());
            Graphic.DrawReflect(getBaseContext(), b, getCarouselCenterSize().width, getCarouselCenterSize().height, getCarouselSideSize().width, getCarouselSideSize().height, Graphic.DrawReflecter.CROP_FULL, mArtHolder);
            mArtHolder.setOnTouchListener(this);
        }

        // init vol, timeline controls
        drawVolume(DEFAULT_VOLUME);
        drawTimeLine("0:00:00", "0:00:00");

        // call any player specific layout
        onLayout();

        // refresh the miniplayer
        mMiniPlayer.refresh();

        // try to access renderer and get vol
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Read off the UI thread. The drawing is posted back with runOnUiThread
                    // because it touches views.
                    final int volume = mRendererQueue.GetVolumePercent();
                    Player.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawVolume(volume);
                            drawTimeLine("00:00:00", "00:00:00");
                            if (mResumed) {
                                mMiniPlayer.StartMonitor();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.e(TAG,"Error refreshing miniplayer");
                }
            }
        };
        t.start();

    } // layout()


    @Override
    public void miniplayerEventCallback(MiniPlayerHelper.MiniPlayerCallback event)
    {
        switch(event.cb_type)
        {
            case ePlayBackProgress:
                GetProgressTime();
                break;

            case eTrackChange:
                // The estimate is cleared so that the previous track's position is not carried
                // forward. mIndex is what the options menu uses to find the current item.
                ResetProgressTime();
                drawTimeLine("0:00:00", "0:00:00");
                drawArt(event.cb_intvalue);
                mIndex = event.cb_intvalue;
                break;

            case eRefreshAlbumArt:
                drawArt(event.cb_intvalue);

                // set to use remote cover art when playing AV . locally
                GlobalDeviceManager.setLocalProxyServer(false);
                break;

            case eValidationError:
                mArtHolder.removeAllViews();
                Bitmap b = BitmapFactory.decodeResource(getResources(), getDefaultArtId());
                Graphic.DrawReflect(getBaseContext(), b, getCarouselCenterSize().width, getCarouselCenterSize().height,
                        getCarouselSideSize().width, getCarouselSideSize().height, Graphic.DrawReflecter.CROP_FULL, mArtHolder);
                break;
        }
    }


    // RENDER LISTENER ISTH ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void rendererEventCallback(final RendererQueue.RendererActivity event)
    {
        // View updates in this method are posted with runOnUiThread. The fields mPositionSecs and
        // mDuration are written here directly.
        if (event.callbackType == RendererQueue.RendererCallbackType.CALLBACK_QUEUE)
        {
            final RendererQueue.RendererPlayState s = event.queueEvent.renderplaystate;

            switch (s)
            {
                case RENDERER_PAUSED_PLAYBACK:
                    ResetProgressTime();
                    break;

                case RENDERER_STOPPED:
                    ResetProgressTime();
                    break;
            }
        }
        else if (event.callbackType == RendererQueue.RendererCallbackType.CALLBACK_METADATA)
        {
            mTrackInfo = event.trackInfo;
            // The runnable reads mTrackInfo when it runs, not when it was posted, so a later
            // metadata callback can replace it first.
            runOnUiThread(new Runnable() { public void run() { drawVolume(mTrackInfo.volume); }});
        }
        else if (event.callbackType == RendererQueue.RendererCallbackType.CALLBACK_PLAYSTATE) {

            final RendererQueue.PlayerStateEvent state = event.playerStatus;
            if ( null != state ) {
                final String duration = state.duration;
                // A stopped renderer always shows a zero position, whatever it reported. The
                // volume comes from the queue's last known value, not from this event.
                final String position = (state.playstate == RendererQueue.RendererPlayState.RENDERER_STOPPED) ? "00:00:00" : state.position;
                final int volume = mRendererQueue.GetLastVolumePercent();
                mPositionSecs = Global.getTimeSecs(position);
                mDuration = duration;
                runOnUiThread(new Runnable() {
                    public void run() {
                        drawVolume(volume);
                        drawTimeLine(position, duration);
                    }
                });
            }
        }
        else if (event.callbackType == RendererQueue.RendererCallbackType.CALLBACK_RENDERER)
        {
            if (mRendererQueue.GetQueueType() != RendererQueue.QueueType.PHOTOS)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        RendererQueue.RendererPlayState s = event.renderEvent.status;
                        switch (s)
                        {
                            case RENDERER_STOPPED:
                                // Keeps the last known duration and only zeroes the position.
                                // Photo queues skip this entirely.
                                drawTimeLine("00:00:00", mDuration);
                                break;
                        }
                    }
                });
            }
        }
    }


    // places the art work in the carousel
    private void drawArt(int index) {

        if ( null != mArtHolder ) {

            Log.d(TAG, "drawArt index = " + index);
            mArtHolder.removeAllViews();

            // An index of -1 leaves the holder empty.
            if ( -1 != index ) {

                // the view has 3 slots for displaying art work
                // if requested, place the center art that is being focused, then place flanking art
                int leftside = index - 1, center = index, rightside = index + 1;

                // the inheritted player clss must provide the sizes for the 3 slots based on the screen resolution
                Graphic.PVSize centerSize = getCarouselCenterSize();
                Graphic.PVSize sideSize = getCarouselSideSize();

                // need to know if the sizes are valid
                boolean bHasCenterPanel = ((centerSize.width > 0) && (centerSize.height > 0));
                boolean bHasSidePanel = ((sideSize.width > 0) && (sideSize.height > 0));

                boolean didDraw = false;

                // draw the left side artwork
                if ((bHasSidePanel) && (isInRange(leftside))) {
                    didDraw = drawArtWork(Graphic.DrawReflecter.CROP_LEFT, leftside, centerSize, sideSize);
                }
                else {
                    Log.d(TAG, "drawArt() skipping left side index " + leftside);
                }

                // draw the center artwork
                if ((bHasCenterPanel) && (isInRange(center))) {
                    didDraw |= drawArtWork(Graphic.DrawReflecter.CROP_FULL, center, centerSize, sideSize);
                }
                else {
                    Log.d(TAG, "drawArt() skipping center index " + center);
                }

                // draw right side artwork
                if ((bHasSidePanel) && (isInRange(rightside))) {
                    if (bHasCenterPanel) {
                        didDraw |= drawArtWork(Graphic.DrawReflecter.CROP_RIGHT, rightside, centerSize, sideSize);
                    }
                    else {
                        // With side panels but no center panel, the right slot shows the current
                        // item in full instead of the next one.
                        didDraw |= drawArtWork(Graphic.DrawReflecter.CROP_FULL, center, centerSize, sideSize);
                    }
                }
                else {
                    Log.d(TAG, "drawArt() skipping right side index " + rightside);
                }

                // if didnt draw at all, draw the default art and stretch it to the screen
                if ( ! didDraw ){
                    Bitmap b = BitmapFactory.decodeResource(getResources(), getDefaultArtId());
                    Graphic.DrawReflect(getBaseContext(), b, getCarouselCenterSize().width, getCarouselCenterSize().height, getCarouselSideSize().width,
                            getCarouselSideSize().height, Graphic.DrawReflecter.CROP_FULL, mArtHolder);
                }
            }
        }

    }  // drawArt()


    // attempts to get the album art for the file specified by that index being visited
    // caller specifies where in the left,center,right carousel this art goes
    // the art sizes are specified by the player classes
    private boolean drawArtWork(Graphic.DrawReflecter c, int index, Graphic.PVSize inSize, Graphic.PVSize outSize) {

        boolean iDidit = false;

        try
        {
            // need a valid index
            if ( isInRange(index) )
            {
                // get the metadata of the queued item
                MetadataRecord m = mRendererQueue.GetQueueList().get(index).getMetadata();
                Log.d(TAG,"metadata from NMC = " + m.toString());

                if ( null != m ){

                    Bitmap b = null;
                    boolean bGetDefaultArt = false;

                    // next see if the metadata path points to a default icon
                    String path = m.getBitmapUri("nmc:icon",72,72);
                    // A "nocover_" path marks a placeholder from the server, so the app's own
                    // default art is used rather than fetching it.
                    if ( path.contains("nocover_") ){
                        bGetDefaultArt = true;
                    }

                    if ( bGetDefaultArt ){
                        b = BitmapFactory.decodeResource(getResources(), getDefaultArtId());
                    }
                    else {
                        // try to get the bitmap from file path
                        try {
                            // Every slot is fetched at the center size, and DrawReflect scales and
                            // crops it for the side slots.
                            b = m.getBitmapSync("nmc:icon", inSize.width, inSize.height, false);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }

                    // if has bitmap, put it on screen
                    if ( null != b ) {
                        Log.d(TAG, "drawArtWork index = " + index);
                        Graphic.DrawReflect(getBaseContext(), b, inSize.width, inSize.height, outSize.width, outSize.height, c, mArtHolder);
                        iDidit = true;
                    }
                    else {
                        Log.e(TAG,"drawArtWork bitmap is null");
                    }
                }
            }
            else {
                Log.d(TAG, "drawArtWork index(" + index + ") out of range");
            }

        }
        catch(Exception e){}

        return iDidit;
    }


    private boolean isInRange(int index){
        // The list size is read on every call, so an index computed earlier is rechecked against
        // the current queue.
        return (index >= 0) && (index < mRendererQueue.GetQueueList().size());
    }


    //---------------------------------------------------------------------------------
    // Timeline controller
    //---------------------------------------------------------------------------------

    private void GetProgressTime()
    {
        mWallClockCounter++;

        if ( mWallClockCounter == MAX_WALL_CLOCK_EST ) // time to re-sync with the renderer?
        {
            mWallClockCounter = -1; // reset
            GetProgressFromDevice();
        }
        else
        {
            // The local estimate is skipped while the renderer is paused, and also while the
            // position is unknown.
            if ((mPositionSecs > -1) && (mWallClockCounter > -1) && (mRendererQueue.GetRendererState() != RendererQueue.RendererPlayState.RENDERER_PAUSED_PLAYBACK )) {

                // add a second to the time position
                int estPos = mPositionSecs + 1;

                drawTimeLine(Global.getTimeString(estPos, 30), mDuration);

                mPositionSecs = estPos;
                Log.d(TAG, "GetProgressTime");
            }
        }

        // Called on every tick, whichever branch ran.
        mMiniPlayer.StartMonitor();

    } // GetProgressTime()


    private void GetProgressFromDevice()
    {
        mRendererQueue.GetPlayStatus();
    }

    private void ResetProgressTime()
    {
        // Setting the counter to -1 makes the next tick count from zero again.
        mWallClockCounter = -1; // reset
        mPositionSecs = -1;
    }


    //
    // Internal Functions
    //


    // slider Listeners
    private SliderViewListener onVolumeScrollListener = new SliderViewListener() {
        // OnScroll only logs. Only OnChange sends the volume to the renderer, truncated to a whole
        // percent.
        @Override public void OnScroll(float percent) {
            Log.d(TAG, "Player volume slider OnScroll() percent: " + percent);
        }
        @Override public void OnChange(float percent) {
            Log.d(TAG, "Player volume slider OnChange() percent: " + percent);
            mRendererQueue.SetVolumePercent((int)percent);
        }
    };

    private SliderViewListener onTimeLineScrollListener = new SliderViewListener() {
        @Override public void OnScroll(float percent) {
            Log.d(TAG, "Player timeline slider OnScroll() percent: " + percent);
        }
        @Override public void OnChange(float percent) {
            Log.d(TAG, "Player timeline slider OnChange() percent: " + percent);
            // Cleared before seeking so the local clock does not keep counting from the position
            // before the seek. Seek takes a percentage.
            ResetProgressTime();
            mRendererQueue.Seek((int) percent);
        }
    };


    // draw the volume slider
    void drawVolume(int volume) {
        if (mHasVolume) {
            // Created lazily on the first draw. mHasVolume is true only when getVolSliderData
            // returned data at construction.
            if (mVolSlider == null) {
                SliderView.SliderDisplayData data = getVolSliderData();

                // only init with non null data
                if (data != null)
                {
                    mVolSlider = new SliderView(this);
                    mVolSlider.registerListener(onVolumeScrollListener);
                    mVolSlider.SetDisplayData(data);
                }
            }
            mVolSlider.SetPercent(volume);
        }
    }


    // draws the timeline slider
    void drawTimeLine(String position, String duration) {

        if (mHasTimeLine) {
            if ( mTimeSlider == null ) {

                mTimeSlider = new SliderView(this);
                if ( mTimeSlider == null )
                    return;

                mTimeSlider.registerListener(onTimeLineScrollListener);
                SliderView.SliderDisplayData data = getTimeSliderData();
                mTimeSlider.SetDisplayData(data);
                // Whether the timeline can be dragged is decided once, when the slider is created,
                // from the seek capabilities at that moment.
                mTimeSlider.SetCanScroll(mRendererQueue.GetSeekCapabilities() != 0);
            }

            // convert time into seconds
            int curpos = Global.getTimeSecs(position);
            int totdur = Global.getTimeSecs(duration);

            if ( null != mTxtCurPos ) {
                // A value of -1 from getTimeSecs means the text could not be parsed, so "--:--" is
                // shown.
                if ( curpos != -1)
                    mTxtCurPos.setText(MediaUtils.makeTimeString(getApplicationContext(), curpos));
                else
                    mTxtCurPos.setText("--:--");
            }
            if ( null != mTxtDuration ) {
                if ( totdur != -1 )
                    mTxtDuration.setText(MediaUtils.makeTimeString(getApplicationContext(), totdur));
                else
                    mTxtDuration.setText("--:--");
            }

            if ((totdur > 0) && (curpos >= 0)) {
                // For example, 90 s of 360 s puts the slider at 25.0%. A zero or unknown duration
                // puts it at 0.
                float percent = ((float) curpos / (float) totdur) * 100;
                mTimeSlider.SetPercent(percent);

                Log.d("timeline", "drawTimeLine " + position + "/" + duration + " = " + percent + "%");
            }
            else {
                mTimeSlider.SetPercent(0.0F);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(menu != null){
            // The menu is cleared before inflating because this runs each time the menu is shown,
            // and items would otherwise be added again.
            menu.clear();
        }

        getMenuInflater().inflate(R.menu.player_menu, menu);

        RendererQueueHelper.RendererQueueItem rqItem = getCurrentRendererQueueItem();
        // && binds tighter than ||, so sharing is hidden for any non-photo queue, and also for a
        // beam item in a photo queue.
        if (rqItem != null && rqItem.GetIsBeam() || mRendererQueue.GetQueueType() != RendererQueue.QueueType.PHOTOS){
            MenuItem share = menu.findItem(R.id.shareByEmail);
            if(share != null)
                share.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch(item.getItemId()){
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
                cleanupPlayerAndExit();
                retval = true;
                break;
            // This case and addToFavorites leave retval false.
            case R.id.shareByEmail: {
                RendererQueueHelper.RendererQueueItem rqItem = getCurrentRendererQueueItem();
                if (rqItem != null) {
                    MetadataRecord itemData = rqItem.getMetadata();
                    shareByEmail(itemData);
                }
                break;
            }
            case R.id.addToFavorites: {
                if (mIndex != -1 && mRendererQueue != null) {
                    ArrayList<RendererQueueHelper.RendererQueueItem> list = mRendererQueue.GetQueueList();
                    if (list != null && !list.isEmpty()) {
                        RendererQueueHelper.RendererQueueItem rqItem = list.get(mIndex);
                        if (rqItem != null) {
                            MetadataRecord itemData = rqItem.getMetadata();
                            TwonkyRemoteApplication.getInstance().addToFavorites(itemData);
                        }
                    }
                }
                break;
            }
        }
        return retval;
    }


    /**
     *
     * @param v is the view that generated the event
     * @param event is the event detected
     *
     * Method to process carousel touch events
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        // Only touches on the art holder go to the gesture detector. onTouchEvent below covers
        // touches that reach the activity.
        if (v.getId() == mArtHolder.getId())
        {
            consumed = gestureScanner.onTouchEvent(event);
        }
        return consumed;
    }

    /**
     * Process all the touch events on the screen
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {

        return gestureScanner.onTouchEvent(me);
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on the down event lets GestureDetector go on to report fling, scroll and
        // tap for the same gesture.
        return true;
    }

    /**
     * Called when a fling gesture is detected.
     * A horizontal swipe that is long and fast enough skips to the next
     * or previous track.
     */

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // This flag is returned to the application once the processing of all
        // the motion events is done
        boolean consumed = false;
        // if the cumulative horizontal distance travelled is more than the
        // minimum distance needed
        // and distance is travelled with a suitable velocity, a right to left
        // swipe action is needed
        // or / left to right swipe action

        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

            // A right-to-left swipe goes to the next track. For example, a swipe from x=400 to
            // x=250 covers 150 px, more than 120, and passes if the horizontal speed exceeds 200
            // px/s. Vertical movement is ignored.
            mMiniPlayer.SkipNext();
            consumed = true;
        }
        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            // A left-to-right swipe goes to the previous track.
            mMiniPlayer.SkipPrevious();
            consumed = true;
        }

        return consumed;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // This runs for taps anywhere handled by the detector, not only on the carousel.
        onCarouselTap();
        return true;
    }


    /**
     * Overridden method to respond to user input based on the application specific keys.
     * @param keyCode Key enum code
     * @param event KeyEvent for the appropriate key code
     *
     * for photos, let the base handle the volume controls
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // For photo queues all keys, including volume, go to the base class.
        if ( mRendererQueue.GetQueueType() != RendererQueue.QueueType.PHOTOS) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Clamped to 0 to 100. For example, a last volume of 3 minus 5 gives 0, and 98
                // plus 5 gives 100.
                int vol = mRendererQueue.GetLastVolumePercent() - VOLUME_CHANGE_PERCENT;
                if (vol < 0) {
                    vol = 0;
                }
                mRendererQueue.SetVolumePercent(vol);
                drawVolume(vol);
                consumed = true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                int vol = mRendererQueue.GetLastVolumePercent() + VOLUME_CHANGE_PERCENT;
                if (vol > 100) {
                    vol = 100;
                }
                mRendererQueue.SetVolumePercent(vol);
                drawVolume(vol);
                consumed = true;
            } else {
                consumed = super.onKeyDown(keyCode, event);
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    private void shareByEmail(MetadataRecord data) {
        // Any queue type other than music or video falls back to the photos tab.
        int type = R.id.photos_tab;
        if(mRendererQueue.GetQueueType() == RendererQueue.QueueType.MUSIC)
            type = R.id.music_tab;
        else if(mRendererQueue.GetQueueType() == RendererQueue.QueueType.VIDEOS)
            type = R.id.video_tab;

        TwonkyRemoteApplication.getInstance().shareByEmail(this, data, type);
    }

    private RendererQueueHelper.RendererQueueItem getCurrentRendererQueueItem() {
        RendererQueueHelper.RendererQueueItem ret = null;
        // mIndex starts at 0 and follows eTrackChange events. It is not checked against the list
        // size.
        if (mIndex != -1 && mRendererQueue != null) {
            ArrayList<RendererQueueHelper.RendererQueueItem> list = mRendererQueue.GetQueueList();
            if (list != null && !list.isEmpty()) {
                ret = list.get(mIndex);
            }
        }
        return ret;
    }

} // Class Player
// EOF
