/*
 * Implements a renderer for image content that forwards transport commands to an ImageLdmrListener
 * and keeps its own play state. The public playback methods (play, setPause, stop, skipToNext)
 * lead to the tm_ldmr_* methods. Each of these calls the listener, changes mState only when the
 * listener returns 0, and reports the outcome through eventState and eventStatus. Volume, mute,
 * property and play-info calls go to the shared code in Ldmr. Position, duration and content
 * length are reported as zero, and no icons are offered.
 */
package com.pv.nmcutil;

import android.text.TextUtils;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

public class ImageLdmr extends Ldmr {
  /**
   * Each int callback returns 0 for success. Any other value leaves mState as it was and becomes
   * the result of the command that triggered it.
   */
  public interface ImageLdmrListener {
    void onImageDisablePlayback();
    int onImagePause();
    int onImageResume();
    int onImagePlay(PlaylistEntry mCurrentPlayListItem);
    int onImageStop();
  }

  protected static final String TAG = "Image-LDMR";
  /**
   * Starts stopped. Only the pause, resume, play, stop and skip paths change it, and only after
   * the listener reports success.
   */
  protected int mState = STATE_STOPPED;
  protected ImageLdmrListener mListener;

  public ImageLdmr(ImageLdmrListener listener, String modelName, String friendlyName, CharSequence supportedProtocols) {
    super(modelName, friendlyName);
    // A null or empty protocol list falls back to three image MIME types, which
    // tm_ldmr_get_protocol_info later reports.
    if (!TextUtils.isEmpty(supportedProtocols)) {
      mSupportedProtocols = supportedProtocols.toString();
    }
    else {
      mSupportedProtocols = "http-get:*:image/bmp:*,"
        + "http-get:*:image/png:*,"
        + "http-get:*:image/jpeg:*,";
    }

    // throws NullPointerException.
    setListener(listener);

    // The base constructor has already turned a null or empty name into "". Here a null name
    // becomes TAG instead, while an empty name stays "".
    mModelName = (modelName == null) ? TAG : modelName;
  }

  public ImageLdmr(ImageLdmrListener listener, String modelName, CharSequence supportedProtocols) {
    this(listener, modelName, modelName, supportedProtocols);
  }

  public ImageLdmr(ImageLdmrListener listener) {
    this(listener, null, null);
  }

  /**
   * The constructor calls this, so a null listener aborts construction as well as a later
   * replacement.
   */
  public void setListener(ImageLdmrListener listener) {
    if (listener == null) {
      Log.e(TAG, "Listener must not be null !");
      throw new NullPointerException();
    }
    mListener = listener;
  }

  public ImageLdmrListener getListener() { return mListener; }

  public int getPlayState() { return mState; }

  public int tm_ldmr_get_state(tm_int32_class_j nPlayState,
                               tm_int64_class_j nPositionTimeMS,
                               tm_int64_class_j nPositionBytes,
                               tm_int64_class_j nDurationMS,
                               tm_int64_class_j nContentLength) {
    // Only the play state carries information. Position, byte offset, duration and length are
    // always reported as 0 by this method.
    nPositionBytes.Value = 0;
    nPositionTimeMS.Value = 0;
    nDurationMS.Value = 0;
    nContentLength.Value = 0;
    nPlayState.Value = mState;

    return 0;
  }

  public void disablePlayback()
  {
    mListener.onImageDisablePlayback();
  }

  /**
   * bResume true resumes and false pauses. setPause passes the inverse of its own argument here.
   */
  public int tm_ldmr_pause(boolean bResume) {
    String status = "ERROR_OCCURRED";

    int res;
    if (bResume) {
      res = mListener.onImageResume();
      if (res == 0) {
        mState = STATE_PLAYING;
        status = "OK";
      }
      Log.i(TAG, "Resume. Result=" + status);
    } else {
      res = mListener.onImagePause();
      if (res == 0) {
        mState = STATE_PAUSED_PLAYBACK;
        status = "OK";
      }
      Log.i(TAG, "Pause. Result=" + status);
    }
    // Both events are sent whatever the outcome. After a failure they carry the unchanged state
    // and ERROR_OCCURRED, and the listener's code is returned.
    eventState(mState);
    eventStatus(getPlayState(), status);
    return res;
  }

  public int tm_ldmr_play() {
    String status = "ERROR_OCCURRED";
    String fileUrl = getCurrentUrl();

    // The listener gets a new entry holding the resolved URL (possibly a local file path) and the
    // current metadata, parsed again. mCurrentTrack itself keeps the URL the server sent.
    PlaylistEntry duplicate = new PlaylistEntry(fileUrl, mCurrentTrack.getMetadata());

    int res = mListener.onImagePlay(duplicate);
    if (res == 0) {
      mState = STATE_PLAYING;
      status = "OK";
    }
    Log.i(TAG, "Play. Result=" + status);

    eventStatus(getPlayState(), status);
    return res;
  }

  public int tm_ldmr_skip_to_next() {
    int res = 0;

    // The next entry becomes current before the listener is asked to stop. mNextTrack still refers
    // to the same entry afterwards.
    mCurrentTrack = mNextTrack;

    // When not playing, nothing is stopped or started: the renderer only announces TRANSITIONING
    // and returns 0.
    if (mState == STATE_PLAYING) {
      res = mListener.onImageStop();
      // On a stop failure the method returns at once. The current track has already been switched
      // and mState is still PLAYING.
      if (res != 0) {
        eventStatus(getPlayState(), "ERROR_OCCURRED");
        return res;
      }

      // STOPPED and then TRANSITIONING are announced in that order before playback of the new
      // current track begins.
      mState = STATE_STOPPED;
      eventState(mState);
      mState = STATE_TRANSITIONING;
      eventState(mState);
      eventStatus(getPlayState(), "OK");

      // The skip's result is the result of playing the new track, so a listener failure there is
      // returned to the caller.
      res = tm_ldmr_play();
    } else {
      mState = STATE_TRANSITIONING;
      eventState(mState);
      eventStatus(getPlayState(), "OK");
    }

    return res;
  }

  public int tm_ldmr_stop() {
    String status = "ERROR_OCCURRED";

    // Unlike pause, no eventState is sent here; only the status event reports the result.
    int res = mListener.onImageStop();
    if (res == 0) {
      mState = STATE_STOPPED;
      status = "OK";
    }

    eventStatus(getPlayState(), status);
    return res;
  }


  @Override
  protected void registerLDMR() {
    // init calls this after the monitor and property map are set up, so enabling happens last.
    enable();
  }

  @Override
  protected void unregisterLDMR() {
    disable();
  }

  @Override
  public long getContentLength() {
    // Reads through tm_ldmr_get_state, which in this class always leaves the length at 0.
    tm_int32_class_j nPlayState = new tm_int32_class_j(0);
    tm_int64_class_j nPositionTimeMS = new tm_int64_class_j(0);
    tm_int64_class_j nPositionBytes = new tm_int64_class_j(0);
    tm_int64_class_j nDurationMS = new tm_int64_class_j(0);
    tm_int64_class_j nContentLength = new tm_int64_class_j(0);
    tm_ldmr_get_state(nPlayState, nPositionTimeMS, nPositionBytes, nDurationMS, nContentLength);
    long ret = nContentLength.Value;
    return ret;
  }

  @Override
  public byte[] getIcon(int iconIndex, int dataOffset) {
    // No icon data is offered. The count, size, type and URL getters below likewise return 0 or
    // null.
    byte[] data = null;
    return data;
  }

  @Override
  public int getIconCount() {
    int ret = 0;
    return ret;
  }

  @Override
  public String getDeviceInfo() {
    String ret = null;
    // tm_ldmr_get_device_info overwrites the empty placeholder with the device description
    // fragment built from the names.
    tm_string_class_j strDeviceInfo = new tm_string_class_j("");
    tm_ldmr_get_device_info(strDeviceInfo);
    ret = strDeviceInfo.Value;
    return ret;
  }

  @Override
  public int getIconHeight(int iconIndex) {
    return 0;
  }

  @Override
  public String getIconMimeType(int iconIndex) {
    return null;
  }

  @Override
  public String getIconUrl(int iconIndex) {
    return null;
  }

  @Override
  public int getIconWidth(int iconIndex) {
    return 0;
  }

  @Override
  public int getMaxVolumeDb() {
    int ret = 0;
    // Both outputs are filled by the range call, and only the maximum is kept. With the base
    // implementation that value is 0.
    tm_int32_class_j nMinimumVolumeDB = new tm_int32_class_j(0);
    tm_int32_class_j nMaximumVolumeDB = new tm_int32_class_j(0);
    tm_ldmr_get_volume_db_range(nMinimumVolumeDB, nMaximumVolumeDB);
    ret = nMaximumVolumeDB.Value;
    return ret;
  }

  @Override
  public int getMinVolumeDb() {
    int ret = 0;
    tm_int32_class_j nMinimumVolumeDB = new tm_int32_class_j(0);
    tm_int32_class_j nMaximumVolumeDB = new tm_int32_class_j(0);
    tm_ldmr_get_volume_db_range(nMinimumVolumeDB, nMaximumVolumeDB);
    ret = nMinimumVolumeDB.Value;
    return ret;
  }

  @Override
  public int getVolumeDb() {
    int ret = 0;
    tm_int32_class_j nVolumeDB = new tm_int32_class_j(0);
    tm_ldmr_get_volume_db(nVolumeDB);
    ret = nVolumeDB.Value;
    return ret;
  }

  @Override
  public int getVolumePercent() {
    int ret = 0;
    tm_int32_class_j nVolumePercent = new tm_int32_class_j(0);
    tm_ldmr_get_volume_percent(nVolumePercent);
    ret = nVolumePercent.Value;
    return ret;
  }

  @Override
  public int setVolumeDb(int newVolumeDb) {
    return tm_ldmr_set_volume_db(newVolumeDb);
  }

  @Override
  public int setVolumePercent(int newVolumePercent) {
    return tm_ldmr_set_volume_percent(newVolumePercent);
  }

  @Override
  public boolean getMute() {
    boolean ret = false;
    tm_boolean_class_j bIsMuted = new tm_boolean_class_j(false);
    tm_ldmr_get_mute(bIsMuted);
    ret = bIsMuted.Value;
    return ret;
  }

  @Override
  public String[] getNextPlayinfo() {   
    // Returns a two-element array: index 0 is the next track's URL and index 1 is its raw
    // metadata, each "" when never set.
    tm_string_class_j url = new tm_string_class_j(null);
    tm_string_class_j metadata = new tm_string_class_j(null);
    tm_ldmr_get_next_playinfo(url, metadata);

    String[] out = {
      url.Value,
      metadata.Value
    };
    return out;
  }

  @Override
  public String[] getPlayinfo() {
    tm_string_class_j url = new tm_string_class_j(null);
    tm_string_class_j metadata = new tm_string_class_j(null);
    tm_ldmr_get_playinfo(url, metadata);

    String[] out = {
      url.Value,
      metadata.Value
    };
    return out;
  }

  @Override
  public long getDurationMs() {
    long ret = 0;
    tm_int32_class_j nPlayState = new tm_int32_class_j(0);
    tm_int64_class_j nPositionTimeMS = new tm_int64_class_j(0);
    tm_int64_class_j nPositionBytes = new tm_int64_class_j(0);
    tm_int64_class_j nDurationMS = new tm_int64_class_j(0);
    tm_int64_class_j nContentLength = new tm_int64_class_j(0);
    // Like getContentLength, this takes one field from a full state read. With this class's
    // tm_ldmr_get_state the duration is 0.
    tm_ldmr_get_state(nPlayState, nPositionTimeMS, nPositionBytes, nDurationMS, nContentLength);
    ret = nDurationMS.Value;
    return ret;
  }

  @Override
  public long getPositionBytes() {
    long ret = 0;
    tm_int32_class_j nPlayState = new tm_int32_class_j(0);
    tm_int64_class_j nPositionTimeMS = new tm_int64_class_j(0);
    tm_int64_class_j nPositionBytes = new tm_int64_class_j(0);
    tm_int64_class_j nDurationMS = new tm_int64_class_j(0);
    tm_int64_class_j nContentLength = new tm_int64_class_j(0);
    tm_ldmr_get_state(nPlayState, nPositionTimeMS, nPositionBytes, nDurationMS, nContentLength);
    ret = nPositionBytes.Value;
    return ret;
  }

  @Override
  public long getPositionMs() {
    long ret = 0;
    tm_int32_class_j nPlayState = new tm_int32_class_j(0);
    tm_int64_class_j nPositionTimeMS = new tm_int64_class_j(0);
    tm_int64_class_j nPositionBytes = new tm_int64_class_j(0);
    tm_int64_class_j nDurationMS = new tm_int64_class_j(0);
    tm_int64_class_j nContentLength = new tm_int64_class_j(0);
    tm_ldmr_get_state(nPlayState, nPositionTimeMS, nPositionBytes, nDurationMS, nContentLength);
    ret = nPositionTimeMS.Value;
    return ret;
  }

  @Override
  public String getProperty(String propertyName, int index) {
    String ret = null;
    // The index is ignored by the base lookup. The result is null for a name never set, and init
    // must have run because it creates the map.
    ret = tm_ldmr_get_property(propertyName, index);
    return ret;
  }

  @Override
  public String getProtocolInfo() {
    String ret = null;
    tm_string_class_j strProtocolInfo = new tm_string_class_j(null);
    tm_ldmr_get_protocol_info(strProtocolInfo);
    ret = strProtocolInfo.Value;
    return ret;
  }

  @Override
  public String ioctl(String ioctlParam) {
    String ret = null;
    tm_string_class_j strIoctlResult = new tm_string_class_j(null);
    tm_ldmr_ioctl(ioctlParam, strIoctlResult);
    ret = strIoctlResult.Value;
    return ret;
  }

  @Override
  public int play() {
    int ret = 0;
    ret = tm_ldmr_play();
    return ret;
  }

  @Override
  public int seekBytes(long newPositionBytes) {
    return tm_ldmr_seek_bytes(newPositionBytes);
  }

  @Override
  public int seekTime(long newPositionMs) {
    return tm_ldmr_seek_time(newPositionMs);
  }

  @Override
  public int setMute(boolean mute) {
    return tm_ldmr_set_mute(mute);
  }

  @Override
  public int setNextPlayinfo(String url, String metadata) {
    return tm_ldmr_set_next_playinfo(url, metadata);
  }

  @Override
  public int setPause(boolean pause) {
    // Inverts the flag: pause true calls tm_ldmr_pause(false), which pauses through the listener.
    boolean resumeVal = !pause;
    return tm_ldmr_pause(resumeVal);
  }

  @Override
  public int setPlayinfo(String url, String metadata) {
    return tm_ldmr_set_playinfo(url, metadata);
  }

  @Override
  public int setProperty(String propertyName, int nIndex, String propertyValue) {
    return tm_ldmr_set_property(propertyName, nIndex, propertyValue);
  }

  @Override
  public int shutdown() {
    // Shutdown runs onDestroy, which disables the renderer and then calls onImageDisablePlayback.
    // It always returns 0.
    tm_ldmr_shutdown();
    return 0;
  }

  @Override
  public int skipToNext() {
    return tm_ldmr_skip_to_next();
  }

  @Override
  public int skipToPrev() {
    return tm_ldmr_skip_to_prev();
  }

  @Override
  public int stop() {
    return tm_ldmr_stop();
  }
}
