package com.pv.nmcutil;

import android.content.Context;

import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;

// TODO(issue 11): written out with the AirPlay jobs.
public class AppleLdmr extends Ldmr {
  public AppleLdmr(Context owner, String model, String friendlyName, CharSequence mimeTypes, int iconRes) {
    super(model, friendlyName);
  }
  public void setAirplayPort(int port) {}
  public void setAirtunesParams(int port, boolean cryptRequired) {}
  public void addClient(String host, int port, int x, boolean y) {}

  protected void registerLDMR() {  }
  protected void unregisterLDMR() {  }
  public int tm_ldmr_get_state(tm_int32_class_j nPlayState, tm_int64_class_j nPositionTimeMS, tm_int64_class_j nPositionBytes, tm_int64_class_j nDurationMS, tm_int64_class_j nContentLength) { return 0; }
  public int tm_ldmr_pause(boolean bResume) { return 0; }
  public int tm_ldmr_play() { return 0; }
  public int tm_ldmr_skip_to_next() { return 0; }
  public int tm_ldmr_stop() { return 0; }
  public int getPlayState() { return 0; }
  public String[] getPlayinfo() { return null; }
  public String[] getNextPlayinfo() { return null; }
  public int setPlayinfo(String uri, String metadata) { return 0; }
  public String getDeviceInfo() { return null; }
  public int seekBytes(long position) { return 0; }
  public int seekTime(long position) { return 0; }
  public int play() { return 0; }
  public int setPause(boolean pause) { return 0; }
  public int stop() { return 0; }
  public int skipToNext() { return 0; }
  public int skipToPrev() { return 0; }
  public long getDurationMs() { return 0; }
  public long getPositionMs() { return 0; }
  public long getPositionBytes() { return 0; }
  public long getContentLength() { return 0; }
  public boolean getMute() { return false; }
  public int setMute(boolean mute) { return 0; }
  public int getVolumeDb() { return 0; }
  public int setVolumeDb(int volumeDb) { return 0; }
  public int getMaxVolumeDb() { return 0; }
  public int getMinVolumeDb() { return 0; }
  public int getVolumePercent() { return 0; }
  public int setVolumePercent(int volumePercent) { return 0; }
  public String getIconUrl(int index) { return null; }
  public int getIconCount() { return 0; }
  public int getIconWidth(int index) { return 0; }
  public int getIconHeight(int index) { return 0; }
  public String getIconMimeType(int index) { return null; }
  public byte[] getIcon(int index, int blocksize) { return null; }
  public int setNextPlayinfo(String uri, String metadata) { return 0; }
  public String getProtocolInfo() { return null; }
  public String getProperty(String key, int index) { return null; }
  public int setProperty(String key, int index, String value) { return 0; }
  public String ioctl(String str) { return null; }
  public int shutdown() { return 0; }
}
