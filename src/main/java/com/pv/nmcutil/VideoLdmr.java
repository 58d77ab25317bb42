/*
 * Runs a media renderer on one Android MediaPlayer. Play, pause, seek, stop and skip commands come
 * in through the tm_ldmr_* methods or their thin wrappers, act on the player, and report changes
 * with eventState, eventStatus and the DmrPropStatus property. Playback starts in two steps:
 * tm_ldmr_play resets the player, sets the data source and calls prepareAsync, and onPrepared
 * later starts playback and publishes the play info, state and duration. mPaused and mIdleState
 * record what the player alone cannot show, and getPlayState and tm_ldmr_get_state read them. Most
 * getters build holder objects, make one base-class call and return a single field.
 */
package com.pv.nmcutil;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.IOException;

/**
 * Receives the prepared, completion, seek-complete and error callbacks of its own player, because
 * the constructor registers this object as each listener.
 */
public class VideoLdmr extends Ldmr implements
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnErrorListener {
    protected static final String TAG = "Video-LDMR";

    /**
     * Created in the constructor and set to null by onDestroy and finalize; every command that
     * needs it checks for null first and returns 412.
     */
    MediaPlayer mPlayer;
    /**
     * isPlaying is false both when paused and when stopped, so this flag is what lets getPlayState
     * report 3 for a pause; resume, stop, play and error clear it.
     */
    protected boolean mPaused = false;
    /**
     * True from a play request until onPrepared, and again after completion or error; while it is
     * set, tm_ldmr_get_state reports zero position and duration instead of asking a player that is
     * not prepared.
     */
    protected boolean mIdleState = false;

    /**
     * Kept so onCompletion can attach it again after resetting the player.
     */
    protected SurfaceHolder mSurface;

    /**
     * A null owner is logged and throws NullPointerException; a null or empty protocol sequence
     * falls back to the built-in http-get list, and a null model name falls back to TAG.
     */
    public VideoLdmr(Context owner, String model_name, String friendly_name,
                        CharSequence supported_protocols_seq) {
        super(model_name, friendly_name);
        if(null == owner){
            Log.e(TAG, "Missing parent parameter !");
            throw new NullPointerException();
        }
        mOwner = owner;
        if(!TextUtils.isEmpty(supported_protocols_seq)){
            mSupportedProtocols = supported_protocols_seq.toString();
        }else{
            mSupportedProtocols =
            "http-get:*:audio/L16:*,"
            +"http-get:*:audio/mp3:*,"
            +"http-get:*:audio/mp4:*,"
            +"http-get:*:audio/mpeg:*,"
            +"http-get:*:audio/x-aiff:*,"
            +"http-get:*:audio/x-flac:*,"
            +"http-get:*:audio/x-mpegurl:*,"
            +"http-get:*:audio/x-ms-wma:*,"
            +"http-get:*:audio/x-quicktime:*,"
            +"http-get:*:audio/x-wav:*,"
            +"http-get:*:audio/wav:*,"
            +"http-get:*:applications/x-ogg:*,"
            +"http-get:*:application/ogg:*,"
            +"http-get:*:video/avi:*,"
            +"http-get:*:video/dvd:*,"
            +"http-get:*:video/mpeg:*,"
            +"http-get:*:video/mpeg2:*,"
            +"http-get:*:video/mpeg4:*,"
            +"http-get:*:video/mp4:*,"
            +"http-get:*:video/3gpp:*,"
            +"http-get:*:video/x-ms-asf:*,"
            +"http-get:*:video/x-msvideo:*,"
            +"http-get:*:video/x-ms-wmv:*,"
            +"http-get:*:video/x-ms-wvx:*,"
            +"http-get:*:video/x-motion-jpeg:*,"
            +"http-get:*:video/vnd.dlna.mpeg-tts:*,"
            +"http-get:*:video/quicktime:*";
        }
        if(null != model_name) mModelName = model_name;
        else mModelName = VideoLdmr.TAG;
        // From here on, this object handles the player's prepared, completion, seek-complete and
        // error callbacks.
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnErrorListener(this);
    }
    /**
     * Uses the model name as the friendly name too.
     */
    public VideoLdmr(Context owner, String model_name, CharSequence supported_protocols_seq){
        this(owner, model_name, model_name, supported_protocols_seq);
    }
    /**
     * All optional arguments are null, so the default protocol list and TAG as model name apply.
     */
    public VideoLdmr(Context owner){
        this(owner, null, null, null);
    }

    /**
     * Releases the player when onDestroy has not already done so; after onDestroy the null check
     * skips the release.
     */
    @Override protected void finalize () throws Throwable{
        Log.d(TAG, "mPlayer.release()");
        if(null != mPlayer) mPlayer.release();
        mPlayer=null;
    }

    /**
     * Registering enables the inherited renderer, and unregistering disables it.
     */
    @Override protected void registerLDMR() {
        enable();
    }

    @Override protected void unregisterLDMR() {
        disable();
    }

    /**
     * Base cleanup runs first; setting mPlayer to null afterwards makes every later command return
     * 412.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if(null != mPlayer){
            Log.d(TAG, "mPlayer.release()");
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * A null holder throws; without a player the holder is only stored, otherwise it is attached
     * at once.
     */
    public void setSurface(SurfaceHolder surf){
        if(null == surf){
            throw new java.lang.NullPointerException();
        }
        mSurface = surf;
        if(null != mPlayer) mPlayer.setDisplay(mSurface);
    }

    /**
     * Returns the player to idle without releasing it, so tm_ldmr_play can use it again;
     * mIdleState is left as it was.
     */
    public void disablePlayback(){
        if(mPlayer != null){
            mPaused = false;
            Log.d(TAG, "mPlayer.reset()");
            mPlayer.reset();
        }
    }

    /**
     * The order of the checks matters: after pause() isPlaying is false, so without the mPaused
     * check ahead of it the state would read 0 instead of 3. With no player the state is 6.
     */
    public int getPlayState(){
        int play_state;
        if(null == mPlayer) play_state = 6;
        else if (mPaused) play_state = 3;
        else play_state = mPlayer.isPlaying() ? 1:0;
        return play_state;
    }
    /**
     * Fills the out-parameters and returns 0, or returns 412 with them untouched when there is no
     * player. An empty current URL sets only the play state, to 6; byte position and content
     * length are always written as 0.
     */
    public int tm_ldmr_get_state(tm_int32_class_j nPlayState, tm_int64_class_j nPositionTimeMS,
                                    tm_int64_class_j nPositionBytes, tm_int64_class_j nDurationMS, tm_int64_class_j nContentLength){
        if(null == mPlayer) {
            Log.d(TAG, "LDMR was not properly initialized!");
            return 412;
        }
        if("".equals(mCurrentTrack.getUrl())){
            nPlayState.Value = 6;
        }else {
            nPlayState.Value = getPlayState();
            if (mIdleState) {
                nPositionTimeMS.Value = 0;
                nDurationMS.Value = 0;
            } else {
                nPositionTimeMS.Value = mPlayer.getCurrentPosition();
                nDurationMS.Value = mPlayer.getDuration();
            }
            nPositionBytes.Value = 0;
            nContentLength.Value = 0;
        }
        return 0;
    }
    /**
     * True resumes with start and publishes state 1; false pauses and publishes state 3. When the
     * player throws IllegalStateException, the flag and events are skipped and 412 is returned.
     */
    public int tm_ldmr_pause(boolean bResume){
        if (null == mPlayer){
            Log.e(TAG, "LDMR was not properly initialized!");
            return 412;
        }
        if(bResume){
            try {
                Log.d(TAG, "mPlayer.start()");
                mPlayer.start();
                // Cleared only after start succeeds, so a failed resume keeps the paused report.
                mPaused = false;
                eventState(1);
                tm_ldmr_set_property("DmrPropStatus", 0, "OK");
                eventStatus(getPlayState(), "OK");
            }catch (java.lang.IllegalStateException ex){
                Log.e(TAG, "LDMR was not prepared!");
                return 412;
            }
        }else {
            try {
                Log.d(TAG, "mPlayer.pause()");
                mPlayer.pause();
                mPaused = true;
                eventState(3);
                tm_ldmr_set_property("DmrPropStatus", 0, "OK");
                eventStatus(getPlayState(), "OK");
            }catch (java.lang.IllegalStateException ex){
                Log.e(TAG, "LDMR was not prepared!");
                return 412;
            }
        }
        return 0;
    }
    /**
     * Returning 0 means preparation has begun, not that sound is playing; playback starts in
     * onPrepared. The URL is checked before the player, an IOException gives 2, and an
     * IllegalStateException gives 412.
     */
    public int tm_ldmr_play(){
        int rv=0;
        String fileUrl = getCurrentUrl();
        if(TextUtils.isEmpty(fileUrl)) {
            Log.e(TAG, "Received play command without valid URL");
            return 412;
        }
        if (null == mPlayer){
            Log.e(TAG, "LDMR was not properly initialized!");
            return 412;
        }
        try {
            Log.d(TAG, "Play URL:" + fileUrl);
            // The flags are set before the reset so state queries during preparation report zero
            // position and duration; the reset puts the player back in the idle state that
            // setDataSource requires.
            mIdleState = true;
            mPaused = false;
            Log.d(TAG, "mPlayer.reset()");
            mPlayer.reset();
            Log.d(TAG, "mPlayer.setDataSource");
            mPlayer.setDataSource(mOwner, Uri.parse(fileUrl));
            Log.d(TAG, "mPlayer.prepareAsync()");
            mPlayer.prepareAsync();
        } catch (IOException e) {
            rv=2;
            Log.getStackTraceString(e);
        } catch (IllegalStateException ex){
            Log.e(TAG, "LDMR setDataSource failed!");
            rv=412;
        }
        return rv;
    }
    /**
     * State 2 and an OK status are published before seekTo is called, and onSeekComplete later
     * publishes the state that results.
     */
    public int tm_ldmr_seek_time(long nPositionTimeMS){
        if(null == mPlayer) {
            Log.e(TAG, "LDMR was not properly initialized!");
            return 412;
        }
        try{
            eventState(2);
            tm_ldmr_set_property("DmrPropStatus", 0, "OK");
            eventStatus(getPlayState(), "OK");
            // MediaPlayer.seekTo takes an int, so the millisecond position is narrowed here.
            mPlayer.seekTo((int)nPositionTimeMS);
        }catch (java.lang.IllegalStateException ex){
            Log.e(TAG, "LDMR was not prepared!");
            return 412;
        }
        return 0;
    }
    /**
     * The next track becomes the current one in every case. Only a playing player is stopped,
     * reports 0 then 2, and restarts through tm_ldmr_play with the new URL. A paused or idle
     * player only reports 2 and is not started.
     */
    public int tm_ldmr_skip_to_next(){
        mCurrentTrack = mNextTrack;
        tm_ldmr_set_property("DmrPropStatus", 0, "OK");
        eventStatus(getPlayState(), "OK");
        if(mPlayer != null && mPlayer.isPlaying()){
            mPlayer.stop();
            mPaused = false;
            eventState(0);
            eventState(2);
            return tm_ldmr_play();
        }else
            eventState(2);
        return 0;
    }
    /**
     * Acts only when the player is playing or paused; otherwise it returns 0 and publishes
     * nothing.
     */
    public int tm_ldmr_stop(){
        if (null == mPlayer){
            Log.e(TAG, "LDMR was not properly initialized!");
            return 412;
        }
        if(mPlayer.isPlaying() || mPaused){
            Log.d(TAG, "mPlayer.stop()");
            mPlayer.stop();
            mPaused=false;
            // With mPaused cleared and the player stopped, getPlayState gives 0 here.
            eventState(getPlayState());
            tm_ldmr_set_property("DmrPropStatus", 0, "OK");
            eventStatus(getPlayState(), "OK");
        }
        return 0;
    }
    /**
     * Clears mIdleState before start so position and duration queries read the live player. The
     * state taken after start feeds the play-info, state and duration events.
     */
    public void onPrepared(MediaPlayer mp) {
        //We consider this the real starting point!
        mIdleState = false;
        Log.d(TAG, "mp.start()");
        mp.start();
        int playState = getPlayState();
        eventPlayinfo(playState, mCurrentTrack.getUrl(), mCurrentTrack.getMetadata());
        eventState(playState);
        eventDuration(playState, mp.getDuration());
        tm_ldmr_set_property("DmrPropStatus", 0, "OK");
        eventStatus(getPlayState(), "OK");
    }
    /**
     * Marks the player idle, resets it and attaches the stored surface again through setSurface
     * before publishing the new state.
     */
    public void onCompletion(MediaPlayer mp) {
        mIdleState = true;
        Log.d(TAG, "mp.reset()");
        mp.reset();
        if(null!=mSurface) setSurface(mSurface);
        eventState(getPlayState());
    }
    /**
     * Publishes the state after a seek, following the state 2 that tm_ldmr_seek_time sent first.
     */
    public void onSeekComplete(MediaPlayer mp) {
        eventState(getPlayState());
    }
    /**
     * Called to indicate an error.
     *
     * @param mp      the MediaPlayer the error pertains to
     * @param what    the type of error that has occurred:
     * <ul>
     * <li>{@link MediaPlayer#MEDIA_ERROR_UNKNOWN}
     * <li>{@link MediaPlayer#MEDIA_ERROR_SERVER_DIED}
     * </ul>
     * @param extra an extra code, specific to the error. Typically
     * implementation dependent.
     * <ul>
     * <li>{@link MediaPlayer#MEDIA_ERROR_IO}
     * <li>{@link MediaPlayer#MEDIA_ERROR_MALFORMED}
     * <li>{@link MediaPlayer#MEDIA_ERROR_UNSUPPORTED}
     * <li>{@link MediaPlayer#MEDIA_ERROR_TIMED_OUT}
     * <li><code>MEDIA_ERROR_SYSTEM (-2147483648)</code> - low-level system error.
     * </ul>
     * @return True if the method handled the error, false if it didn't.
     * Returning false, or not having an OnErrorListener at all, will
     * cause the OnCompletionListener to be called.
     */
    public boolean onError(MediaPlayer mp, int what, int extra){
        // State 0 is published for every error, whatever the codes.
        eventState(0);
        // No error status is published when what is -38, or when what is 1 together with the
        // MEDIA_ERROR_SYSTEM value in extra; every other pair sets ERROR_OCCURRED.
        if(-38 != what && !((1==what) && (-2147483648==extra))){
            tm_ldmr_set_property("DmrPropStatus", 0, "ERROR_OCCURRED");
            eventStatus(1, "ERROR_OCCURRED");
        }
        mPaused = false;
        mIdleState = true;
        Log.d(TAG, "mp.reset()");
        mp.reset();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }
    /**
     * Every path through tm_ldmr_get_state leaves the content length at 0, either as written or as
     * the holder's starting value, so this returns 0.
     */
    @Override public long getContentLength(){
        tm_int32_class_j nPlayState = new tm_int32_class_j(0);
        tm_int64_class_j nPositionTimeMS = new tm_int64_class_j(0);
        tm_int64_class_j nPositionBytes = new tm_int64_class_j(0);
        tm_int64_class_j nDurationMS = new tm_int64_class_j(0);
        tm_int64_class_j nContentLength = new tm_int64_class_j(0);
        tm_ldmr_get_state(nPlayState, nPositionTimeMS, nPositionBytes, nDurationMS, nContentLength);
        return nContentLength.Value;
    }
    /**
     * The holder starts as an empty string, which is returned if the base call writes nothing.
     */
    @Override public String getDeviceInfo(){
        tm_string_class_j strDeviceInfo = new tm_string_class_j("");
        tm_ldmr_get_device_info(strDeviceInfo);
        return strDeviceInfo.Value;
    }
    /**
     * Icons are not provided, so the icon getters return null or 0.
     */
    @Override public byte[] getIcon(int iconIndex, int dataOffset){
        // Unsupported
        return null;
    }

    @Override public int getIconCount(){
        // Unsupported
        return 0;
    }
    @Override public int getIconHeight(int iIconIndex){
        // Unsupported
        return 0;
    }
    @Override public String getIconMimeType(int iIconIndex){
        // Unsupported
        return null;
    }
    @Override public String getIconUrl(int iIconIndex){
        // Unsupported
        return null;
    }
    @Override public int getIconWidth(int iIconIndex){
        // Unsupported
        return 0;
    }
    /**
     * Both ends of the range are fetched in one call, and only the maximum is returned.
     */
    @Override public int getMaxVolumeDb(){
        tm_int32_class_j nMinimumVolumeDB = new tm_int32_class_j(0);
        tm_int32_class_j nMaximumVolumeDB = new tm_int32_class_j(0);
        tm_ldmr_get_volume_db_range(nMinimumVolumeDB, nMaximumVolumeDB);
        return nMaximumVolumeDB.Value;
    }
    /**
     * Same call as getMaxVolumeDb; only the minimum is returned.
     */
    @Override public int getMinVolumeDb(){
        tm_int32_class_j nMinimumVolumeDB = new tm_int32_class_j(0);
        tm_int32_class_j nMaximumVolumeDB = new tm_int32_class_j(0);
        tm_ldmr_get_volume_db_range(nMinimumVolumeDB, nMaximumVolumeDB);
        return nMinimumVolumeDB.Value;
    }
    @Override public int getVolumeDb(){
        tm_int32_class_j nVolumeDB = new tm_int32_class_j(0);
        tm_ldmr_get_volume_db(nVolumeDB);
        return nVolumeDB.Value;
    }
    @Override public int getVolumePercent(){
        tm_int32_class_j nVolumePercent = new tm_int32_class_j(0);
        tm_ldmr_get_volume_percent(nVolumePercent);
        return nVolumePercent.Value;
    }
    @Override public int setVolumeDb(int nVolumeDb){
        return tm_ldmr_set_volume_db(nVolumeDb);
    }
    @Override public int setVolumePercent(int nVolumePercent){
        return tm_ldmr_set_volume_percent(nVolumePercent);
    }
    @Override public boolean getMute(){
        tm_boolean_class_j bIsMuted = new tm_boolean_class_j(false);
        tm_ldmr_get_mute(bIsMuted);
        return bIsMuted.Value;
    }
    /**
     * Returns a two-element array of URL then metadata; either entry stays null if the base call
     * does not set it.
     */
    @Override public String[] getNextPlayinfo(){
        tm_string_class_j url = new tm_string_class_j(null);
        tm_string_class_j metadata = new tm_string_class_j(null);
        tm_ldmr_get_next_playinfo(url, metadata);
        return new String []{url.Value, metadata.Value};
    }
    /**
     * Same array layout as getNextPlayinfo, for the current track.
     */
    @Override public String[] getPlayinfo() {
        tm_string_class_j url = new tm_string_class_j(null);
        tm_string_class_j metadata = new tm_string_class_j(null);
        tm_ldmr_get_playinfo(url, metadata);
        return new String []{url.Value, metadata.Value};
    }
    /**
     * Gives 0 while mIdleState is set, and also when there is no player or the current URL is
     * empty.
     */
    @Override public long getDurationMs(){
        tm_int32_class_j nPlayState = new tm_int32_class_j(0);
        tm_int64_class_j nPositionTimeMS = new tm_int64_class_j(0);
        tm_int64_class_j nPositionBytes = new tm_int64_class_j(0);
        tm_int64_class_j nDurationMS = new tm_int64_class_j(0);
        tm_int64_class_j nContentLength = new tm_int64_class_j(0);
        tm_ldmr_get_state(nPlayState, nPositionTimeMS, nPositionBytes, nDurationMS, nContentLength);
        return nDurationMS.Value;
    }
    /**
     * Always 0, for the same reasons as getContentLength.
     */
    @Override public long getPositionBytes(){
        tm_int32_class_j nPlayState = new tm_int32_class_j(0);
        tm_int64_class_j nPositionTimeMS = new tm_int64_class_j(0);
        tm_int64_class_j nPositionBytes = new tm_int64_class_j(0);
        tm_int64_class_j nDurationMS = new tm_int64_class_j(0);
        tm_int64_class_j nContentLength = new tm_int64_class_j(0);
        tm_ldmr_get_state(nPlayState, nPositionTimeMS, nPositionBytes, nDurationMS, nContentLength);
        return nPositionBytes.Value;
    }
    /**
     * Gives 0 under the same conditions as getDurationMs.
     */
    @Override public long getPositionMs(){
        tm_int32_class_j nPlayState = new tm_int32_class_j(0);
        tm_int64_class_j nPositionTimeMS = new tm_int64_class_j(0);
        tm_int64_class_j nPositionBytes = new tm_int64_class_j(0);
        tm_int64_class_j nDurationMS = new tm_int64_class_j(0);
        tm_int64_class_j nContentLength = new tm_int64_class_j(0);
        tm_ldmr_get_state(nPlayState, nPositionTimeMS, nPositionBytes, nDurationMS, nContentLength);
        return nPositionTimeMS.Value;
    }
    @Override public String getProperty(String propertyName, int nIndex){
        return tm_ldmr_get_property(propertyName, nIndex);
    }
    @Override public String getProtocolInfo(){
        tm_string_class_j strProtocolInfo = new tm_string_class_j(null);
        tm_ldmr_get_protocol_info(strProtocolInfo);
        return strProtocolInfo.Value;
    }
    /**
     * The result holder starts null, which is returned if the base call sets nothing.
     */
    @Override public String ioctl(String param){
        tm_string_class_j strIoctlResult = new tm_string_class_j(null);
        tm_ldmr_ioctl(param, strIoctlResult);
        return strIoctlResult.Value;
    }
    /**
     * Returns as soon as preparation starts; see tm_ldmr_play.
     */
    @Override public int play(){
        return tm_ldmr_play();
    }
    @Override public int seekBytes(long nPositionBytes){
        return tm_ldmr_seek_bytes(nPositionBytes);
    }

    /**
     * Passes the position straight to tm_ldmr_seek_time; unlike its neighbours it is not marked as
     * an override.
     */
    public int seekTime(long nPositionTimeMS){
        return tm_ldmr_seek_time(nPositionTimeMS);
    }
    @Override public int setMute(boolean bIsMuted){
        return tm_ldmr_set_mute(bIsMuted);
    }
    @Override public int setNextPlayinfo(String url, String metadata){
        return tm_ldmr_set_next_playinfo(url, metadata);
    }
    /**
     * The flag is inverted because tm_ldmr_pause takes a resume flag: setPause(true) calls
     * tm_ldmr_pause(false), which pauses.
     */
    @Override public int setPause(boolean pause){
        return tm_ldmr_pause(!pause);
    }
    @Override public int setPlayinfo(String url, String metadata){
        return tm_ldmr_set_playinfo(url, metadata);
    }
    @Override public int setProperty(String propertyName, int nIndex, String propertyValue){
        return tm_ldmr_set_property(propertyName, nIndex, propertyValue);
    }
    /**
     * Ignores any result of the base shutdown and always returns 0.
     */
    @Override public int shutdown(){
        tm_ldmr_shutdown();
        return 0;
    }
    /**
     * Delegates to tm_ldmr_skip_to_next, which restarts playback only when a track is already
     * playing.
     */
    @Override public int skipToNext(){
        return tm_ldmr_skip_to_next();
    }

    @Override public int skipToPrev(){
        return tm_ldmr_skip_to_prev();
    }

    /**
     * Delegates to tm_ldmr_stop, which does nothing and returns 0 unless the player is playing or
     * paused.
     */
    @Override public int stop(){
        return tm_ldmr_stop();
    }
}
