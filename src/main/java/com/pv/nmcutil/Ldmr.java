/*
 * Holds the shared side of a renderer: the current and next playlist entries with metadata parsed
 * from their XML, a property map, a mute flag, and conversion between the music stream volume and
 * percent or 1/256 dB values. Subclasses supply the transport commands, the state query and the
 * register and unregister steps. init stores the monitor, creates the property map and registers.
 * onDestroy unregisters and then disables playback. The set_playinfo calls replace the entries,
 * which getCurrentUrl and the play-info getters read. Volume calls need mOwner to reach
 * AudioManager, and they report through eventVolume.
 */
package com.pv.nmcutil;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Xml;

import com.pv.nmc.LDMR2;
import com.pv.tmsutil.TMSMonitor;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class Ldmr extends LDMR2 {
  /**
   * Play-state codes stored in subclasses' state and passed to the event calls.
   */
  protected static final int STATE_STOPPED = 0;
  protected static final int STATE_PLAYING = 1;
  protected static final int STATE_TRANSITIONING = 2;
  protected static final int STATE_PAUSED_PLAYBACK = 3;
  protected static final int STATE_PAUSED_RECORDING = 4;
  protected static final int STATE_RECORDING = 5;
  protected static final int STATE_NO_MEDIA_PRESENT = 6;

  /**
   * Result codes returned by the tm_ldmr_* methods. Code 2 is what the unsupported seek, ioctl and
   * skip-to-previous calls return.
   */
  public static final int CP_ERR_INVALID_PARAM = 2;
  public static final int CP_ERR_DEVICE_NOT_ACTIVATED = 4;
  public static final int CP_ERR_PRECONDITION_FAILED = 412;

  /**
   * Returned by the volume methods when mOwner is null.
   */
  private static final int CP_ERR_FAILED = 14;

  private String TAG = "LDMR";
  /**
   * Holds one track's URL, its raw metadata and the key/value map parsed from that metadata.
   */
  public static class PlaylistEntry {
    private String mUrl = "";
    String mMetadata = "";
    private HashMap<String, String> mMetaMap = new HashMap<String, String>();

    PlaylistEntry() {}

    PlaylistEntry(String aUrl, String aMetadata) {
      // Null arguments are stored as "", so getUrl and getMetadata never return null for entries
      // built here.
      mUrl = (aUrl != null) ? aUrl : "";
      mMetadata = (aMetadata != null) ? aMetadata : "";
      parseXml(mMetadata);
    }

    public String getUrl() {
      return mUrl;
    }

    public String getMetadata() {
      return mMetadata;
    }

    public HashMap<String, String> getMetadataMap() {
      return mMetaMap;
    }

    private void parseXml(String metadata) {
      try {
        XmlHandler handler = new XmlHandler(mMetaMap);
        // A parse error is caught and printed. The map keeps whatever keys were collected before
        // the error.
        Xml.parse(metadata, handler);
      } catch (SAXException e) {
        e.printStackTrace();
      }
    }

    /**
     * Records the text of a fixed set of elements under their names in a case-insensitive match,
     * plus the id and refID attributes of item elements.
     */
    private class XmlHandler extends DefaultHandler {
      private HashMap<String, String> mMetaMap;
      private String mCurrentKey = "";
      public XmlHandler(HashMap<String, String> metadataMap) {
        mMetaMap = metadataMap;
      }

      @Override
      public void startElement(String uri, String localName, String qName,
          Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("item")) {
          // If the attribute is missing, null is stored. getPathForId treats a null as empty.
          mMetaMap.put("id", attributes.getValue("id"));
          mMetaMap.put("refID", attributes.getValue("refID"));
        } else if (localName.equalsIgnoreCase("duration")) {
          mCurrentKey = "duration";
        } else if (localName.equalsIgnoreCase("title")) {
          mCurrentKey = "title";
        } else if (localName.equalsIgnoreCase("date")) {
          mCurrentKey = "date";
        } else if (localName.equalsIgnoreCase("genre")) {
          mCurrentKey = "genre";
        } else if (localName.equalsIgnoreCase("artist")) {
          mCurrentKey = "artist";
        } else if (localName.equalsIgnoreCase("album")) {
          mCurrentKey = "album";
        } else if (localName.equalsIgnoreCase("albumArtURI")) {
          mCurrentKey = "albumArtURI";
        } else if (localName.equalsIgnoreCase("class")) {
          mCurrentKey = "class";
        } else if (localName.equalsIgnoreCase("res") && attributes.getValue("directURL") != null) {
          mCurrentKey = "directURL";
        } else {
          // Text of any other element goes under the empty key, so it does not mix with a
          // recognised field.
          mCurrentKey = "";
        }
      }

      @Override
      public void characters(char ch[], int start, int length)
          throws SAXException {
        String value = new String(ch, start, length);
        String prev = mMetaMap.get(mCurrentKey);
        // A SAX parser may split one text run across several calls. Appending to the earlier value
        // rebuilds the full text, for example "Hel" then "lo" gives "Hello".
        if (!TextUtils.isEmpty(prev)) value = prev + value;
        mMetaMap.put(mCurrentKey, value);
      }
    }
  }

  /**
   * Start as empty entries, so the getters return "" before any play info is set.
   */
  protected PlaylistEntry mCurrentTrack = new PlaylistEntry();
  protected PlaylistEntry mNextTrack = new PlaylistEntry();

  public Ldmr(String modelName, String friendlyName) {
    super(modelName);
    mModelName = TextUtils.isEmpty(modelName) ? "" : modelName;
    // When no friendly name is given it copies the already normalised model name, for example ""
    // when both are null.
    mFriendlyName = TextUtils.isEmpty(friendlyName) ? mModelName : friendlyName;
  }

  public void onDestroy() {
    unregisterLDMR();
    disablePlayback();
  }

  public void init(TMSMonitor aMonitor) {
    mMonitor = aMonitor;    
    // A new map is created on every init, which drops any properties set earlier.
    mProperties = new HashMap<String, String>();
    registerLDMR();
  }

  abstract protected void registerLDMR();

  abstract protected void unregisterLDMR();

  abstract public int tm_ldmr_get_state(tm_int32_class_j nPlayState,
          tm_int64_class_j nPositionTimeMS, tm_int64_class_j nPositionBytes, 
          tm_int64_class_j nDurationMS, tm_int64_class_j nContentLength);

  /**
   * Does nothing by default.
   */
  public void disablePlayback() {}

  abstract public int tm_ldmr_pause(boolean bResume);

  abstract public int tm_ldmr_play();

  abstract public int tm_ldmr_skip_to_next();

  abstract public int tm_ldmr_stop();


  private TMSMonitor mMonitor;
  protected Context mOwner;
  protected String mSupportedProtocols;
  protected boolean mMuted;
  private boolean mStreamMuted;
  protected String mModelName;
  protected String mFriendlyName;
  private HashMap<String, String> mProperties;

  /**
   * Returns null for a null or empty id, or when no monitor is set; otherwise it returns whatever
   * the monitor maps the id to.
   */
  protected String getPathForId(String id) {
    String fileUrl = null;
    if (!TextUtils.isEmpty(id)) {
      if (mMonitor != null) {
        fileUrl = mMonitor.getFileUrl(id);
      }
    }
    return fileUrl;
  }

  protected String getCurrentUrl() {
    // A URL is treated as pointing to this device only when it contains the loopback address
    // 127.0.0.1.
    boolean isLocalServer =
      (TextUtils.indexOf(mCurrentTrack.mUrl, "127.0.0.1") == -1) ? false : true;
    String fileUrl = null;

    if (true == isLocalServer) {
      // For a local server, first try the local path from the refID, then from the id.
      fileUrl = getPathForId(mCurrentTrack.getMetadataMap().get("refID"));
      if (TextUtils.isEmpty(fileUrl)) {
        fileUrl = getPathForId(mCurrentTrack.getMetadataMap().get("id"));
        Log.d(TAG, "Using local url from id " + fileUrl);
      } else {
        Log.d(TAG, "Using local url from refID " + fileUrl);
      }
    }
    // This is the fallback for remote URLs and for local ones that neither id resolves. It yields
    // the entry's URL, which is "" if none was set.
    if (TextUtils.isEmpty(fileUrl)) {
      fileUrl = mCurrentTrack.getUrl();
      Log.d(TAG, "Using server based url " + fileUrl);
    }
    return fileUrl;
  }


  public int tm_ldmr_get_device_info(tm_string_class_j strDeviceInfo) {
    // Builds a fragment of device description fields from the two names, with fixed version
    // numbers.
    strDeviceInfo.Value =
      "<friendlyName>" + mFriendlyName + "</friendlyName>" +
      "<manufacturer>PacketVideo</manufacturer>" +
      "<modelName>" + mModelName + "</modelName>" +
      "<modelNumber>1.0</modelNumber>" +
      "<modelDescription>" + mModelName + "</modelDescription>" +
      "<dlnaVersion>DMR-1.50</dlnaVersion>" +
      "<upnpVersion>1.0</upnpVersion>";
    return 0;
  }

  /**
   * These icon methods report success but leave every output untouched.
   */
  public int tm_ldmr_get_icon(int nIconIndex, int nDataOffset,
                              byte[] strBuffer, tm_int32_class_j nDataLength) {
    return 0;
  }

  public int tm_ldmr_get_icon_count(tm_int32_class_j nIconCount) {
    return 0;
  }

  public int tm_ldmr_get_icon_info(int nIconIndex, 
                                   tm_int32_class_j nWidth, 
                                   tm_int32_class_j nHeight, 
                                   tm_string_class_j strMimeType, 
                                   tm_string_class_j strUrl) {
    return 0;
  }

  public int tm_ldmr_get_mute(tm_boolean_class_j bIsMuted) {
    bIsMuted.Value = mMuted;
    return 0;
  }

  public int tm_ldmr_get_next_playinfo(tm_string_class_j url, 
                                       tm_string_class_j metadata) {
    url.Value = mNextTrack.mUrl;
    metadata.Value = mNextTrack.mMetadata;
    return 0;
  }

  public int tm_ldmr_get_playinfo(tm_string_class_j url, 
                                  tm_string_class_j metadata) {
    url.Value = mCurrentTrack.mUrl;
    metadata.Value = mCurrentTrack.mMetadata;
    return 0;
  }

  public String tm_ldmr_get_property(String propertyName, int index) {
    // The index is ignored, so each name has a single value.
    String val = mProperties.get(propertyName);
    return val;
  }

  public int tm_ldmr_get_protocol_info(tm_string_class_j strProtocolInfo) {
    strProtocolInfo.Value = mSupportedProtocols;
    return 0;
  }

  /**
   * Converts the stream volume percentage to dB in 1/256 dB units.
   */
  public int tm_ldmr_get_volume_db(tm_int32_class_j nVolumeDB) {
    tm_int32_class_j nVolumePercent = new tm_int32_class_j(0);
    tm_ldmr_get_volume_percent(nVolumePercent);
    // Maps percent p to 10*log10(p)-20 dB. For example, 100% gives 0 and 10% gives -10 dB, which
    // is -2560. At 0%, including when the read fails and leaves 0, the value is taken as 1%, which
    // gives the advertised minimum of -5120.
    double db = 10 * Math.log10(Math.max(1, nVolumePercent.Value)) - (2 * 10);
    nVolumeDB.Value = (int)(db * 256.0f);
    return 0;
  }

  public int tm_ldmr_get_volume_db_range(tm_int32_class_j nMinimumVolumeDB,
                                         tm_int32_class_j nMaximumVolumeDB) {
    nMaximumVolumeDB.Value = 0;
    // The minimum is the 1% point of the same curve: 10*log10(1)-20 = -20 dB, which is -5120 in
    // 1/256 dB units.
    double db = 10 * Math.log10(1.0f) - (2 * 10);
    nMinimumVolumeDB.Value = (int)(db * 256.0f);
    return 0;
  }

  public int tm_ldmr_get_volume_percent(tm_int32_class_j nVolumePercent) {
    // On failure the output is left unchanged, so callers that start it at 0 see 0.
    if (mOwner == null) return CP_ERR_FAILED;

    AudioManager mgr = (AudioManager)mOwner.getSystemService(
        Context.AUDIO_SERVICE);
    int maxvolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // A stream that reports no maximum volume is treated as full volume.
    if (maxvolume <= 0) {
      nVolumePercent.Value = 100;
      return 0;
    }
    // Integer division truncates. For example, 7 of a maximum of 15 gives 700/15 = 46.
    nVolumePercent.Value = 
      (mgr.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxvolume);
    return 0;
  }

  public int tm_ldmr_ioctl(String strIoctlParam, 
                           tm_string_class_j strIoctlResult) {
    return CP_ERR_INVALID_PARAM; // return invalid ioctl parameter
  }

  public int tm_ldmr_seek_bytes(long nPositionBytes) {
    return CP_ERR_INVALID_PARAM;
  }

  public int tm_ldmr_seek_time(long nPositionTimeMS) {
    return CP_ERR_INVALID_PARAM;
  }

  public int tm_ldmr_set_mute(boolean bMute) {
    mMuted = bMute;
    // The current percent is reapplied so that the stream's mute follows mMuted. The result is 0
    // even if the volume step fails.
    tm_int32_class_j nVolumePercent = new tm_int32_class_j(0);
    tm_ldmr_get_volume_percent(nVolumePercent);      
    tm_ldmr_set_volume_percent(nVolumePercent.Value);
    eventMute(getPlayState(), mMuted);
    return 0;
  }

  public int tm_ldmr_set_next_playinfo(String strURL, 
                                       String strMetadata) {
    // Replaces the entry, so metadata from an earlier next track does not carry over.
    mNextTrack = new PlaylistEntry(strURL, strMetadata);
    return 0;
  }

  public int tm_ldmr_set_playinfo(String strURL,
                                  String strMetadata) {
    mCurrentTrack = new PlaylistEntry(strURL, strMetadata);
    return 0;
  }

  public int tm_ldmr_set_property(String propertyName, int nIndex, 
                                  String propertyValue) {
    // A later value for the same name replaces the earlier one, and nIndex plays no part.
    mProperties.put(propertyName, propertyValue);
    return 0;
  }

  public int tm_ldmr_set_volume_db(int nVolumeDB) {
    // Inverse of the dB mapping: dB = value/256, then percent = 10^(dB/10 + 2). For example, -2560
    // gives -10 dB and 10^1 = 10%, and 0 gives 100%.
    double percent = nVolumeDB/256.0;
    percent = Math.pow(10.0, (percent/10.0) + 2.0);

    return tm_ldmr_set_volume_percent((int)percent);
  }


  public int tm_ldmr_set_volume_percent(int aVolumePercent) {
    // Clamped to 1..100 before anything else, so 0 becomes 1 and 150 becomes 100. The 1 keeps the
    // log10 on the event line finite.
    aVolumePercent = Math.max(Math.min(100, aVolumePercent), 1);
    if (mOwner == null) return CP_ERR_FAILED;

    AudioManager mgr = (AudioManager)mOwner.getSystemService(
        Context.AUDIO_SERVICE);

    // mStreamMuted records what was last sent to AudioManager, so mute or unmute is only requested
    // on a change. While muted the stream volume is not touched.
    if (mMuted) {
      if (!mStreamMuted) {
        mgr.setStreamMute(AudioManager.STREAM_MUSIC, true);
        mStreamMuted = true;
      }
    }
    else {
      if (mStreamMuted) {
        mgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
        mStreamMuted = false;
      }

      // Scales to the stream's steps and truncates. For example, 50% of a maximum of 15 gives 7.
      float fvol = aVolumePercent/100.0f;
      int vol = (int)(mgr.getStreamMaxVolume(
            AudioManager.STREAM_MUSIC) * fvol);
      mgr.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }

    double db = 10 * Math.log10(aVolumePercent) - (2 * 10);
    // The event carries the clamped percent and its dB in 1/256 units. When mOwner is null no
    // event is sent.
    eventVolume(getPlayState(), (int)aVolumePercent, (int)(db * 256.0f));

    return 0;
  }

  public void tm_ldmr_shutdown() {
    // Unregisters first and then disables playback, in that order.
    onDestroy();
  }

  public int tm_ldmr_skip_to_prev() {
    return CP_ERR_INVALID_PARAM;
  }
}
