/*
 * Turns renderer control calls into PVPlayer calls and the player's callbacks back into renderer
 * events. Play, pause, stop, seek and skip change mState, then raise eventState and eventStatus;
 * the info, progress, seek, completion and error callbacks update position, duration and state on
 * their own. addClient must give the host before the first play, or play fails with
 * CP_ERR_PRECONDITION_FAILED. After onDestroy has released the player, play, pause, stop, seek and
 * the state query fail the same way, and the play state reads NO_MEDIA_PRESENT. The icon and LDMR2
 * accessors all go through the tm_ldmr_ calls, each with fresh holder objects.
 */
package com.pv.nmcutil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pv.pvplayerservice.PVPlayer;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Renderer for an AirTunes/AirPlay speaker found by MdnsManager. The phone plays the track with
 * PVPlayer and streams it to the speaker, which PVPlayer holds as its client. The client is
 * added on the first play and removed when playback is disabled, so a speaker that is only
 * listed is never taken. Volume and mute are the speaker's own, not the phone's stream volume.
 */
public class AppleLdmr extends Ldmr implements
    PVPlayer.OnInfoEventListener,
    PVPlayer.OnErrorEventListener,
    PVPlayer.OnProgressChangeListener,
    PVPlayer.OnSeekCompletionListener,
    PVPlayer.OnPlaybackCompletionListener {
    protected static final String TAG = "Apple-LDMR";

    // PVPlayer client protocols
    private static final int PROTOCOL_AIRTUNES = 0;
    /**
     * Protocol ids passed to addClient; tm_ldmr_play picks one from the ports, the video flag and
     * mCryptRequired.
     */
    private static final int PROTOCOL_AIRTUNES_CRYPT = 1;
    private static final int PROTOCOL_AIRPLAY = 2;

    /**
     * Marks that the speaker is not yet a client of the player; real ids come from addClient.
     */
    private static final int NO_CLIENT = -1;

    /**
     * Null when PVPlayer.create gave none or after onDestroy; the control calls check it first.
     */
    PVPlayer mPlayer;
    /**
     * Only ever stored as STOPPED, PLAYING or PAUSED_PLAYBACK; TRANSITIONING is only sent as an
     * event, never kept here.
     */
    protected int mState = STATE_STOPPED;

    private String mHost;
    private int mAirtunesPort;
    private int mAirplayPort;
    /**
     * Until setAirtunesParams says otherwise, AirTunes streams use the encrypted protocol.
     */
    private boolean mCryptRequired = true;
    /**
     * Kept until disablePlayback or a connection-lost error for this id clears it, so later tracks
     * reuse the client and the protocol chosen for the first track.
     */
    private int mClientId = NO_CLIENT;

    /**
     * Set to 0 on each play, stop, completion or error; raised by progress callbacks and by a
     * successful seek.
     */
    private long mPositionMs;
    /**
     * Reset to 0 on play, then filled from the player's duration info event.
     */
    private long mDurationMs;
    /**
     * In 1..100 once set, 50 until then; it is reported as is while muted.
     */
    private int mVolumePercent = 50;

    private int mIconRes;
    /**
     * Bytes of mIconRes, read once on first use by getIconData and then cached.
     */
    private byte[] mIcon;

    public AppleLdmr(Context owner, String model, String friendlyName, CharSequence mimeTypes, int iconRes) {
        super(model, friendlyName);
        // The owner is needed later for resources and the package name, so null is refused at
        // once.
        if(null == owner){
            Log.e(TAG, "Missing parent parameter !");
            throw new NullPointerException();
        }
        mOwner = owner;
        // Null or empty MIME text falls back to the audio that every speaker takes.
        if(!TextUtils.isEmpty(mimeTypes)){
            mSupportedProtocols = mimeTypes.toString();
        }else{
            mSupportedProtocols =
            "http-get:*:audio/mpeg:*,"
            +"http-get:*:audio/mp3:*,"
            +"http-get:*:audio/x-wav:*,"
            +"http-get:*:audio/wav:*";
        }
        // 0 means no icon: the icon count is then 0 and the icon queries return
        // CP_ERR_INVALID_PARAM.
        mIconRes = iconRes;
        // The player is created on the caller's thread; with no looper there, its listeners run
        // on the main looper.
        mPlayer = PVPlayer.create(owner);
        // If create gives null, no listener is set and the control calls return
        // CP_ERR_PRECONDITION_FAILED.
        if (mPlayer != null) {
            mPlayer.setOnInfoEventListener(this);
            mPlayer.setOnErrorEventListener(this);
            mPlayer.setOnProgressChangeListener(this);
            mPlayer.setOnSeekCompletionListener(this);
            mPlayer.setOnPlaybackCompletionListener(this);
        }
    }

    /**
     * The AirPlay port of the speaker, used for video and when it has no AirTunes service.
     */
    public void setAirplayPort(int port) {
        mAirplayPort = port;
    }

    /**
     * Port and crypt flag take effect only when the next client is added, at a play with no
     * client.
     */
    public void setAirtunesParams(int port, boolean cryptRequired) {
        mAirtunesPort = port;
        mCryptRequired = cryptRequired;
    }

    /**
     * Records the speaker's address and ports; PVPlayer connects to it on the first play.
     */
    public void addClient(String host, int airtunesPort, int airplayPort, boolean cryptRequired) {
        mHost = host;
        // A zero port keeps the earlier value: addClient(host, 0, 7000, false) changes only the
        // AirPlay port, and the crypt flag stays as it was.
        if (airtunesPort != 0) setAirtunesParams(airtunesPort, cryptRequired);
        if (airplayPort != 0) setAirplayPort(airplayPort);
    }

    @Override protected void registerLDMR() {
        // Lets the control point tell the speaker from the phone's own renderers.
        tm_ldmr_set_property("isAppleDevice", 0, "true");
        enable();
    }

    @Override protected void unregisterLDMR() {
        disable();
    }

    /**
     * Releases the player too: a speaker that went away comes back as a new renderer.
     */
    @Override public void onDestroy() {
        // Setting mPlayer to null after release makes getPlayState report NO_MEDIA_PRESENT from
        // then on.
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Stops the stream and lets the speaker go, without a state event, as another renderer takes
     * over.
     */
    public void disablePlayback() {
        if (mPlayer != null) {
            Log.d(TAG, "mPlayer.reset()");
            try {
                // The stream is reset before the client is removed; removeClient is skipped when
                // no client was ever added.
                mPlayer.reset();
                if (mClientId != NO_CLIENT) mPlayer.removeClient(mClientId);
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Speaker already gone");
            }
            // State is cleared even when the player threw, so the next play adds the speaker as a
            // client again.
            mClientId = NO_CLIENT;
            mState = STATE_STOPPED;
            mPositionMs = 0;
        }
    }

    public int getPlayState() {
        // After onDestroy or a failed create, the renderer reports no media instead of its last
        // mState.
        if (null == mPlayer) return STATE_NO_MEDIA_PRESENT;
        return mState;
    }

    public int tm_ldmr_get_state(tm_int32_class_j nPlayState, tm_int64_class_j nPositionTimeMS,
                                    tm_int64_class_j nPositionBytes, tm_int64_class_j nDurationMS, tm_int64_class_j nContentLength) {
        if (null == mPlayer) {
            Log.d(TAG, "LDMR was not properly initialized!");
            return CP_ERR_PRECONDITION_FAILED;
        }
        // With no current URL only the play state is written; the other holders keep what the
        // caller put in.
        if ("".equals(mCurrentTrack.getUrl())) {
            nPlayState.Value = STATE_NO_MEDIA_PRESENT;
        } else {
            nPlayState.Value = getPlayState();
            nPositionTimeMS.Value = mPositionMs;
            nDurationMS.Value = mDurationMs;
            // Byte position and content length are not tracked for the stream, so both are
            // reported as 0.
            nPositionBytes.Value = 0;
            nContentLength.Value = 0;
        }
        return 0;
    }

    public int tm_ldmr_pause(boolean bResume) {
        if (null == mPlayer) {
            Log.e(TAG, "LDMR was not properly initialized!");
            return CP_ERR_PRECONDITION_FAILED;
        }
        // A stopped stream has to be prepared again: resuming it plays the current track anew.
        if (bResume && mState == STATE_STOPPED) return tm_ldmr_play();
        // On success mState changes before the events go out; on an exception state and events are
        // left untouched and the error code is returned.
        try {
            if (bResume) {
                Log.d(TAG, "mPlayer.start()");
                mPlayer.start();
                mState = STATE_PLAYING;
            } else {
                Log.d(TAG, "mPlayer.pause()");
                mPlayer.pause();
                mState = STATE_PAUSED_PLAYBACK;
            }
        } catch (IOException e) {
            Log.e(TAG, "Speaker not reachable");
            return CP_ERR_PRECONDITION_FAILED;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "LDMR was not prepared!");
            return CP_ERR_PRECONDITION_FAILED;
        }
        eventState(mState);
        tm_ldmr_set_property("DmrPropStatus", 0, "OK");
        eventStatus(getPlayState(), "OK");
        return 0;
    }

    /**
     * Prepares the track, adds the speaker as the player's client if it is not one yet, and
     * starts the stream. A failure stops the renderer with ERROR_OCCURRED.
     */
    public int tm_ldmr_play() {
        int rv = 0;
        String fileUrl = getCurrentUrl();
        if (TextUtils.isEmpty(fileUrl)) {
            Log.e(TAG, "Received play command without valid URL");
            return CP_ERR_PRECONDITION_FAILED;
        }
        // The host comes from addClient; without it there is no speaker to stream to.
        if (null == mPlayer || null == mHost) {
            Log.e(TAG, "LDMR was not properly initialized!");
            return CP_ERR_PRECONDITION_FAILED;
        }
        HashMap<String, String> meta = mCurrentTrack.getMetadataMap();
        try {
            Log.d(TAG, "Play URL:" + fileUrl);
            // Position and duration restart at 0 until the new track's duration info event
            // arrives.
            mPositionMs = 0;
            mDurationMs = 0;
            // The player is reset for each track while mClientId is left as it is, so a client
            // added earlier is not added again.
            mPlayer.reset();
            mPlayer.setDataSource(fileUrl, meta.get("artist"), meta.get("title"), meta.get("album"), null);
            mPlayer.prepare();
            if (mClientId == NO_CLIENT) {
                // Only a class containing videoItem counts as video; a missing class is treated as
                // audio.
                boolean video = meta.get("class") != null && meta.get("class").contains("videoItem");
                // Audio with both ports goes over AirTunes, crypted if mCryptRequired; a videoItem
                // with both ports goes over AirPlay; with AirTunes port 0 everything goes over
                // AirPlay.
                if (mAirtunesPort != 0 && !(video && mAirplayPort != 0)) {
                    mClientId = mPlayer.addClient(mHost, mAirtunesPort,
                            mCryptRequired ? PROTOCOL_AIRTUNES_CRYPT : PROTOCOL_AIRTUNES);
                } else {
                    mClientId = mPlayer.addClient(mHost, mAirplayPort, PROTOCOL_AIRPLAY);
                }
            }
            // The volume is sent once the client exists and before start, so a newly added client
            // gets the stored volume, or 0 while muted.
            applyVolume();
            Log.d(TAG, "mPlayer.start()");
            mPlayer.start();
            mState = STATE_PLAYING;
        } catch (IOException e) {
            Log.e(TAG, "LDMR setDataSource failed!");
            rv = CP_ERR_INVALID_PARAM;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Speaker address refused");
            rv = CP_ERR_INVALID_PARAM;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "LDMR was not prepared!");
            rv = CP_ERR_PRECONDITION_FAILED;
        }
        // Any caught exception lands here: the renderer goes STOPPED with ERROR_OCCURRED and the
        // code is returned without the play events.
        if (rv != 0) {
            reportError();
            return rv;
        }
        int playState = getPlayState();
        eventPlayinfo(playState, mCurrentTrack.getUrl(), mCurrentTrack.getMetadata());
        eventState(playState);
        tm_ldmr_set_property("DmrPropStatus", 0, "OK");
        eventStatus(getPlayState(), "OK");
        return 0;
    }

    public int tm_ldmr_seek_time(long nPositionTimeMS) {
        if (null == mPlayer) {
            Log.e(TAG, "LDMR was not properly initialized!");
            return CP_ERR_PRECONDITION_FAILED;
        }
        try {
            // TRANSITIONING goes out before seekTo; onSeekCompleted later sends the current state
            // again.
            eventState(STATE_TRANSITIONING);
            tm_ldmr_set_property("DmrPropStatus", 0, "OK");
            eventStatus(getPlayState(), "OK");
            mPlayer.seekTo((int)nPositionTimeMS);
            // The stored position changes only when seekTo returns without an exception.
            mPositionMs = nPositionTimeMS;
        } catch (IOException e) {
            Log.e(TAG, "Seek failed!");
            return CP_ERR_PRECONDITION_FAILED;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "LDMR was not prepared!");
            return CP_ERR_PRECONDITION_FAILED;
        }
        return 0;
    }

    public int tm_ldmr_skip_to_next() {
        // The next track becomes current even when nothing is playing, so a later play starts it.
        mCurrentTrack = mNextTrack;
        tm_ldmr_set_property("DmrPropStatus", 0, "OK");
        eventStatus(getPlayState(), "OK");
        if (mState == STATE_PLAYING) {
            // While playing, the stop events go out first, then TRANSITIONING, then play's own
            // events; play's return code is passed on.
            tm_ldmr_stop();
            eventState(STATE_TRANSITIONING);
            return tm_ldmr_play();
        } else
            eventState(STATE_TRANSITIONING);
        return 0;
    }

    public int tm_ldmr_stop() {
        if (null == mPlayer) {
            Log.e(TAG, "LDMR was not properly initialized!");
            return CP_ERR_PRECONDITION_FAILED;
        }
        // From STOPPED nothing is sent and 0 is returned.
        if (mState == STATE_PLAYING || mState == STATE_PAUSED_PLAYBACK) {
            try {
                Log.d(TAG, "mPlayer.stop()");
                mPlayer.stop();
            } catch (IOException e) {
                Log.e(TAG, "Speaker not reachable");
            } catch (IllegalStateException ex) {
                Log.e(TAG, "LDMR was not prepared!");
            }
            // The state becomes STOPPED even when stop threw, so the renderer never stays in
            // PLAYING after a stop.
            mState = STATE_STOPPED;
            mPositionMs = 0;
            eventState(getPlayState());
            tm_ldmr_set_property("DmrPropStatus", 0, "OK");
            eventStatus(getPlayState(), "OK");
        }
        return 0;
    }

    // The speaker's volume: kept here and sent to the client, 0 while muted.

    @Override public int tm_ldmr_get_volume_percent(tm_int32_class_j nVolumePercent) {
        nVolumePercent.Value = mVolumePercent;
        return 0;
    }

    @Override public int tm_ldmr_set_volume_percent(int aVolumePercent) {
        // Clamped to 1..100: 0 becomes 1 and 150 becomes 100, which also keeps log10 below defined
        // for the dB value.
        aVolumePercent = Math.max(Math.min(100, aVolumePercent), 1);
        mVolumePercent = aVolumePercent;
        applyVolume();
        // dB is 10·log10(percent) − 20, sent in 1/256 dB: 100 gives 0 dB, 50 gives about −3.01 dB,
        // sent as (int)(−770.6) = −770, and 1 gives −20 dB, sent as −5120.
        double db = 10 * Math.log10(aVolumePercent) - (2 * 10);
        eventVolume(getPlayState(), aVolumePercent, (int)(db * 256.0f));
        return 0;
    }

    private void applyVolume() {
        // With no client yet the value is only stored; tm_ldmr_play sends it once the client is
        // added.
        if (mPlayer != null && mClientId != NO_CLIENT) {
            try {
                mPlayer.setVolume(mClientId, mMuted ? 0 : mVolumePercent);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Speaker already gone");
            }
        }
    }

    // PVPlayer events, on the looper the player was created for.

    public void onInfoEventReceived(PVPlayer mp, int what, int extra) {
        // The extra value becomes both the stored duration and the duration event.
        if (what == PVPlayer.MEDIA_INFO_DURATION) {
            mDurationMs = extra;
            eventDuration(getPlayState(), extra);
        } else {
            Log.d(TAG, "info " + extra);
        }
    }

    public void onErrorEventReceived(PVPlayer mp, int what, int extra) {
        if (what == PVPlayer.AIRTUNES_CLIENT_CONNECTION_LOST) {
            // Another client's loss (one removed already) is no concern of the current stream.
            if (extra != mClientId) return;
            // Clearing the id makes the next play add the speaker as a client again.
            mClientId = NO_CLIENT;
            Log.e(TAG, "Lost the speaker");
            try {
                mp.reset();
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Player already released");
            }
        }
        // Every error except the loss of another client ends in STOPPED with ERROR_OCCURRED.
        reportError();
    }

    public void onProgressChanged(PVPlayer mp, int progress) {
        // Progress only updates the stored position; no event is sent.
        mPositionMs = progress;
    }

    public void onSeekCompleted(PVPlayer mp) {
        eventState(getPlayState());
    }

    public void onPlaybackCompleted(PVPlayer mp) {
        // Completion sends the stopped state but no status event.
        mState = STATE_STOPPED;
        mPositionMs = 0;
        eventState(getPlayState());
    }

    private void reportError() {
        mState = STATE_STOPPED;
        mPositionMs = 0;
        eventState(getPlayState());
        tm_ldmr_set_property("DmrPropStatus", 0, "ERROR_OCCURRED");
        eventStatus(1, "ERROR_OCCURRED");
    }

    // The icon: the image resource given at creation, as PNG data.

    private byte[] getIconData() {
        // The read is tried again on each call until it succeeds; a failure leaves mIcon null, so
        // the icon count reads 0.
        if (mIcon == null && mIconRes != 0) {
            try {
                InputStream in = mOwner.getResources().openRawResource(mIconRes);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                mIcon = out.toByteArray();
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "No icon");
            } catch (IOException e) {
                Log.e(TAG, "Icon not readable");
            }
        }
        return mIcon;
    }

    @Override public int tm_ldmr_get_icon_count(tm_int32_class_j nIconCount) {
        nIconCount.Value = (getIconData() != null) ? 1 : 0;
        return 0;
    }

    @Override public int tm_ldmr_get_icon_info(int nIconIndex, tm_int32_class_j nWidth, tm_int32_class_j nHeight,
                                               tm_string_class_j strMimeType, tm_string_class_j strUrl) {
        // Only index 0 exists; width and height come from decoding the bounds alone, so no bitmap
        // is built.
        if (nIconIndex != 0 || getIconData() == null) return CP_ERR_INVALID_PARAM;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(mIcon, 0, mIcon.length, opts);
        nWidth.Value = opts.outWidth;
        nHeight.Value = opts.outHeight;
        strMimeType.Value = "image/png";
        strUrl.Value = "android.resource://" + mOwner.getPackageName() + "/" + mIconRes;
        return 0;
    }

    @Override public int tm_ldmr_get_icon(int nIconIndex, int nDataOffset, byte[] strBuffer, tm_int32_class_j nDataLength) {
        byte[] data = getIconData();
        // An offset equal to the data length is allowed and copies 0 bytes.
        if (nIconIndex != 0 || data == null || nDataOffset < 0 || nDataOffset > data.length) return CP_ERR_INVALID_PARAM;
        // Copies as much as fits: 1000 icon bytes at offset 400 into a 256-byte buffer give 256
        // bytes, into a 1000-byte buffer 600.
        int n = Math.min(strBuffer.length, data.length - nDataOffset);
        System.arraycopy(data, nDataOffset, strBuffer, 0, n);
        nDataLength.Value = n;
        return 0;
    }

    @Override public byte[] getIcon(int iconIndex, int dataOffset) {
        byte[] data = getIconData();
        if (data == null || dataOffset < 0 || dataOffset > data.length) return null;
        // The block is sized to the rest of the data, so the whole tail comes back in one call; an
        // index other than 0 returns null.
        byte[] block = new byte[data.length - dataOffset];
        tm_int32_class_j nDataLength = new tm_int32_class_j(0);
        if (tm_ldmr_get_icon(iconIndex, dataOffset, block, nDataLength) != 0) return null;
        return block;
    }
    @Override public int getIconCount() {
        tm_int32_class_j nIconCount = new tm_int32_class_j(0);
        tm_ldmr_get_icon_count(nIconCount);
        return nIconCount.Value;
    }
    @Override public int getIconHeight(int iIconIndex) {
        tm_int32_class_j nHeight = new tm_int32_class_j(0);
        // The return code is not checked: an invalid index leaves the height 0, and the width,
        // MIME and URL getters likewise return 0 or null.
        tm_ldmr_get_icon_info(iIconIndex, new tm_int32_class_j(0), nHeight, new tm_string_class_j(null), new tm_string_class_j(null));
        return nHeight.Value;
    }
    @Override public String getIconMimeType(int iIconIndex) {
        tm_string_class_j strMimeType = new tm_string_class_j(null);
        tm_ldmr_get_icon_info(iIconIndex, new tm_int32_class_j(0), new tm_int32_class_j(0), strMimeType, new tm_string_class_j(null));
        return strMimeType.Value;
    }
    @Override public String getIconUrl(int iIconIndex) {
        tm_string_class_j strUrl = new tm_string_class_j(null);
        tm_ldmr_get_icon_info(iIconIndex, new tm_int32_class_j(0), new tm_int32_class_j(0), new tm_string_class_j(null), strUrl);
        return strUrl.Value;
    }
    @Override public int getIconWidth(int iIconIndex) {
        tm_int32_class_j nWidth = new tm_int32_class_j(0);
        tm_ldmr_get_icon_info(iIconIndex, nWidth, new tm_int32_class_j(0), new tm_string_class_j(null), new tm_string_class_j(null));
        return nWidth.Value;
    }

    // The LDMR2 calls, each on its tm_ldmr_ counterpart.

    @Override public long getContentLength() {
        // The indices follow the order in which getState fills its array.
        return getState()[4];
    }
    @Override public long getDurationMs() {
        return getState()[3];
    }
    @Override public long getPositionBytes() {
        return getState()[2];
    }
    @Override public long getPositionMs() {
        return getState()[1];
    }

    /** Play state, position, byte position, duration and content length, as the state query gives them. */
    private long[] getState() {
        // If the state query fails, as it does with no player, every entry stays 0.
        tm_int32_class_j nPlayState = new tm_int32_class_j(0);
        tm_int64_class_j nPositionTimeMS = new tm_int64_class_j(0);
        tm_int64_class_j nPositionBytes = new tm_int64_class_j(0);
        tm_int64_class_j nDurationMS = new tm_int64_class_j(0);
        tm_int64_class_j nContentLength = new tm_int64_class_j(0);
        tm_ldmr_get_state(nPlayState, nPositionTimeMS, nPositionBytes, nDurationMS, nContentLength);
        return new long[] {nPlayState.Value, nPositionTimeMS.Value, nPositionBytes.Value,
                nDurationMS.Value, nContentLength.Value};
    }

    @Override public String getDeviceInfo() {
        tm_string_class_j strDeviceInfo = new tm_string_class_j("");
        tm_ldmr_get_device_info(strDeviceInfo);
        return strDeviceInfo.Value;
    }
    @Override public int getMaxVolumeDb() {
        tm_int32_class_j nMinimumVolumeDB = new tm_int32_class_j(0);
        tm_int32_class_j nMaximumVolumeDB = new tm_int32_class_j(0);
        tm_ldmr_get_volume_db_range(nMinimumVolumeDB, nMaximumVolumeDB);
        return nMaximumVolumeDB.Value;
    }
    @Override public int getMinVolumeDb() {
        tm_int32_class_j nMinimumVolumeDB = new tm_int32_class_j(0);
        tm_int32_class_j nMaximumVolumeDB = new tm_int32_class_j(0);
        tm_ldmr_get_volume_db_range(nMinimumVolumeDB, nMaximumVolumeDB);
        return nMinimumVolumeDB.Value;
    }
    @Override public int getVolumeDb() {
        tm_int32_class_j nVolumeDB = new tm_int32_class_j(0);
        tm_ldmr_get_volume_db(nVolumeDB);
        return nVolumeDB.Value;
    }
    /**
     * Gives mVolumePercent, the stored value, even while muted.
     */
    @Override public int getVolumePercent() {
        tm_int32_class_j nVolumePercent = new tm_int32_class_j(0);
        tm_ldmr_get_volume_percent(nVolumePercent);
        return nVolumePercent.Value;
    }
    @Override public int setVolumeDb(int nVolumeDb) {
        return tm_ldmr_set_volume_db(nVolumeDb);
    }
    /**
     * Goes through the clamp and the volume event of tm_ldmr_set_volume_percent.
     */
    @Override public int setVolumePercent(int nVolumePercent) {
        return tm_ldmr_set_volume_percent(nVolumePercent);
    }
    @Override public boolean getMute() {
        tm_boolean_class_j bIsMuted = new tm_boolean_class_j(false);
        tm_ldmr_get_mute(bIsMuted);
        return bIsMuted.Value;
    }
    @Override public int setMute(boolean bIsMuted) {
        return tm_ldmr_set_mute(bIsMuted);
    }
    @Override public String[] getNextPlayinfo() {
        tm_string_class_j url = new tm_string_class_j(null);
        tm_string_class_j metadata = new tm_string_class_j(null);
        tm_ldmr_get_next_playinfo(url, metadata);
        return new String []{url.Value, metadata.Value};
    }
    @Override public String[] getPlayinfo() {
        tm_string_class_j url = new tm_string_class_j(null);
        tm_string_class_j metadata = new tm_string_class_j(null);
        tm_ldmr_get_playinfo(url, metadata);
        return new String []{url.Value, metadata.Value};
    }
    @Override public int setNextPlayinfo(String url, String metadata) {
        return tm_ldmr_set_next_playinfo(url, metadata);
    }
    @Override public int setPlayinfo(String url, String metadata) {
        return tm_ldmr_set_playinfo(url, metadata);
    }
    @Override public String getProperty(String propertyName, int nIndex) {
        return tm_ldmr_get_property(propertyName, nIndex);
    }
    @Override public int setProperty(String propertyName, int nIndex, String propertyValue) {
        return tm_ldmr_set_property(propertyName, nIndex, propertyValue);
    }
    @Override public String getProtocolInfo() {
        tm_string_class_j strProtocolInfo = new tm_string_class_j(null);
        tm_ldmr_get_protocol_info(strProtocolInfo);
        return strProtocolInfo.Value;
    }
    @Override public String ioctl(String param) {
        tm_string_class_j strIoctlResult = new tm_string_class_j(null);
        tm_ldmr_ioctl(param, strIoctlResult);
        return strIoctlResult.Value;
    }
    @Override public int play() {
        return tm_ldmr_play();
    }
    @Override public int setPause(boolean pause) {
        // setPause(true) pauses, setPause(false) resumes.
        return tm_ldmr_pause(!pause);
    }
    @Override public int stop() {
        return tm_ldmr_stop();
    }
    @Override public int seekBytes(long nPositionBytes) {
        return tm_ldmr_seek_bytes(nPositionBytes);
    }
    @Override public int seekTime(long nPositionTimeMS) {
        return tm_ldmr_seek_time(nPositionTimeMS);
    }
    @Override public int skipToNext() {
        return tm_ldmr_skip_to_next();
    }
    @Override public int skipToPrev() {
        return tm_ldmr_skip_to_prev();
    }
    /**
     * Always returns 0: the renderer is unregistered, the speaker let go and the player released.
     */
    @Override public int shutdown() {
        // The shutdown call's own return code is dropped.
        tm_ldmr_shutdown();
        return 0;
    }
}
