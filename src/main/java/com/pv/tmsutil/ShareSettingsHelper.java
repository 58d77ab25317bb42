/*
 * Converts three media-type checkboxes to and from one content-directory string, keeps that string
 * per Wi-Fi BSSID in a private SharedPreferences file, and reads or writes settings on a server
 * through a caller-supplied RPC URL. makeContentdirString and hasM/hasP/hasV are inverse mappings,
 * so the set* methods can restore checkboxes from a saved or server-reported string. getNetworkID
 * supplies the BSSID used as the preference key, falling back to AIRPORT_MODE_BSSID, whose entry
 * setAirportModeSharePrefs seeds with CONTENTDIR_ALL. Every server method returns null or does
 * nothing when the RPC URL is null.
 */
package com.pv.tmsutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pv.utils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareSettingsHelper {
  private static final String TAG = "ShareSettingsHelper";

  /**
   * Timeout handed to every ServiceHelper request made by this class.
   */
  private static final int RPC_TIMEOUT = 2000;  // ms
  
  /**
   * Returned by makeContentdirString when no box is checked; hasM, hasP and hasV all report false
   * for it.
   */
  public static final String CONTENTDIR_NONE = "";
  private static final String CONTENTDIR_MUSIC = "+M|/sdcard";
  private static final String CONTENTDIR_PICTURES = "+P|/sdcard";
  private static final String CONTENTDIR_VIDEOS = "+V|/sdcard";
  private static final String CONTENTDIR_MUSIC_PICTURES = "+v|/sdcard";
  private static final String CONTENTDIR_MUSIC_VIDEOS = "+p|/sdcard";
  private static final String CONTENTDIR_PICTURES_VIDEOS = "+m|/sdcard";
  public  static final String CONTENTDIR_ALL = "+A|/sdcard";  
  
  /**
   * Used as a pseudo-BSSID preference key when there is no real access point, so no-network
   * settings get their own stored entry.
   */
  public static final String AIRPORT_MODE_BSSID = "--.--.--.--.--.--";
  
  // Shared settings are stored in SharedPreferences.
  private static final String SHARE_PREFS_NAME = "share_prefs";
  
  /**
   * Both fields stay null when Wi-Fi is enabled but getConnectionInfo returns null, or when Wi-Fi
   * is off inside the standalone package.
   */
  public static class NetworkID {
    public String mBSSID = null;
    public String mSSID = null;
  }
  
  /**
   * Tests all three boxes first, then pairs, then singles, so each of the eight combinations maps
   * to exactly one constant; e.g. music and video checked, photo not: the first two tests fail on
   * photo and the third yields CONTENTDIR_MUSIC_VIDEOS.
   */
  public static String makeContentdirString (CheckBox cbMusic, CheckBox cbPhoto, CheckBox cbVideo) {
    String contentdir = CONTENTDIR_NONE;
    if (cbMusic.isChecked() && cbPhoto.isChecked() && cbVideo.isChecked()) {
      contentdir = CONTENTDIR_ALL;
    }
    else if (cbMusic.isChecked() && cbPhoto.isChecked()) {
      contentdir = CONTENTDIR_MUSIC_PICTURES;
    }
    else if (cbMusic.isChecked() && cbVideo.isChecked()) {
      contentdir = CONTENTDIR_MUSIC_VIDEOS;
    }
    else if (cbPhoto.isChecked() && cbVideo.isChecked()) {
      contentdir = CONTENTDIR_PICTURES_VIDEOS;
    }
    else if (cbMusic.isChecked()) {
      contentdir = CONTENTDIR_MUSIC;
    }
    else if (cbPhoto.isChecked()) {
      contentdir = CONTENTDIR_PICTURES;
    }
    else if (cbVideo.isChecked()) {
      contentdir = CONTENTDIR_VIDEOS;
    }
    return contentdir;
  }
  
  /**
   * Exact string equality against the four constants makeContentdirString produces when music is
   * checked; null, CONTENTDIR_NONE or any other string gives false.
   */
  public static boolean hasM(String contentdir) {
    return (contentdir != null) && (contentdir.equals(ShareSettingsHelper.CONTENTDIR_ALL) ||
        contentdir.equals(ShareSettingsHelper.CONTENTDIR_MUSIC)  ||
        contentdir.equals(ShareSettingsHelper.CONTENTDIR_MUSIC_PICTURES) ||
        contentdir.equals(ShareSettingsHelper.CONTENTDIR_MUSIC_VIDEOS));
  }

  public static boolean hasP(String contentdir) {
    return (contentdir != null) && (contentdir.equals(ShareSettingsHelper.CONTENTDIR_ALL) ||
        contentdir.equals(ShareSettingsHelper.CONTENTDIR_PICTURES)  ||
        contentdir.equals(ShareSettingsHelper.CONTENTDIR_MUSIC_PICTURES) ||
        contentdir.equals(ShareSettingsHelper.CONTENTDIR_PICTURES_VIDEOS));
  }

  public static boolean hasV(String contentdir) {
    return (contentdir != null) && (contentdir.equals(ShareSettingsHelper.CONTENTDIR_ALL) ||
        contentdir.equals(ShareSettingsHelper.CONTENTDIR_VIDEOS)  ||
        contentdir.equals(ShareSettingsHelper.CONTENTDIR_MUSIC_VIDEOS) ||
        contentdir.equals(ShareSettingsHelper.CONTENTDIR_PICTURES_VIDEOS));
  }
  
  /**
   * A null or unrecognised contentdir leaves the box unchecked.
   */
  public static void setMusic(CheckBox  cbMusic, String contentdir) {
    cbMusic.setChecked(ShareSettingsHelper.hasM(contentdir));
  }
  public static void setPictures(CheckBox cbPictures, String contentdir) {
    cbPictures.setChecked(ShareSettingsHelper.hasP(contentdir));
  }
  public static void setVideos(CheckBox cbVideos, String contentdir) {
    cbVideos.setChecked(ShareSettingsHelper.hasV(contentdir));
  }
  
  public static NetworkID getNetworkID(Context context) {
    NetworkID id = new NetworkID();
    
    if (isEmulator()) {
      id.mSSID = "EMULATOR";
      id.mBSSID = AIRPORT_MODE_BSSID;
    }
    else {
      WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
      // Only a disabled radio triggers the fallbacks below; an enabled radio reports whatever
      // WifiInfo returns.
      if (wifiMgr.isWifiEnabled()) {
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo != null) {
          id.mSSID = wifiInfo.getSSID();
          id.mBSSID = wifiInfo.getBSSID();
        }
      } else if (!isStandaloneApp(context)) {
        id.mSSID = "No network found";
        id.mBSSID = AIRPORT_MODE_BSSID;
      }
    }
    Log.d(TAG, "getNetworkID BSSID " + id.mBSSID + " SSID " + id.mSSID);    
    return id;
  }
  
  private static boolean isStandaloneApp(Context context) {
      return context.getPackageName().equals("com.pv.TMS");
  }

  /**
   * The BSSID string itself is the key; returns null for a null BSSID or when nothing was saved
   * under it.
   */
  public static String getSharePrefs(Context context, String BSSID) {
    String prefsContentdir = null;
    if (BSSID != null) {
      SharedPreferences prefs = context.getSharedPreferences(SHARE_PREFS_NAME, Context.MODE_PRIVATE);
      prefsContentdir = prefs.getString(BSSID, prefsContentdir);
    }
    Log.d(TAG, "getSharePrefs found " + prefsContentdir + " for " + BSSID);
    return prefsContentdir;
  }
  
  /**
   * A consistent setting overwrites the entry; an inconsistent one deletes any existing entry so a
   * later getSharePrefs returns null instead of stale data. commit writes synchronously and its
   * result is ignored.
   */
  public static void saveSharePrefs(Context context, String BSSID, String contentdir, boolean settingIsConsistent) {
    if (BSSID != null) {
      SharedPreferences prefs = context.getSharedPreferences(SHARE_PREFS_NAME, Context.MODE_PRIVATE);
      if (settingIsConsistent) {
        Log.d(TAG, "saveSharePrefs saving " + contentdir + " for " + BSSID);
        // write to SharedPreferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BSSID, contentdir);
        editor.commit();
      }
      else if (prefs.contains(BSSID)) {
        Log.d(TAG, "safeSharePrefs discarding prefs for " + BSSID);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(BSSID);
        editor.commit();
      }
    }
  }
  
  /**
   * Because saveSharePrefs can delete this entry, a later call here seeds CONTENTDIR_ALL again.
   */
  public static void setAirportModeSharePrefs(Context context) {    
    // Set airplane mode share settings to share everything on the SD card.
    // Only do this if airplane mode share settings have not been saved yet.
    if (getSharePrefs(context, AIRPORT_MODE_BSSID) == null) {
      saveSharePrefs(context, AIRPORT_MODE_BSSID, CONTENTDIR_ALL, true);
    }    
  }
  
  public static String getContentdirFromServer(String rpcUrl) {
    String contentdir = null;
    if (rpcUrl != null) {
      // The command is appended directly, so rpcUrl must already end with whatever precedes the
      // command name.
      String getCmd = rpcUrl + "get_option?contentdir";
      contentdir = ServiceHelper.sendHttpRequestWithRetries(getCmd, RPC_TIMEOUT, 2);
    }
    return contentdir;
  }

  public static String setContentdirToServer(String rpcUrl, String contentdir) {
    String noWarningContentdir = null;
    if (rpcUrl != null) {
      try {
        // URLEncoder escapes the contentdir characters so they survive as a query value.
        String setCmd = rpcUrl + "set_option?contentdir=" + URLEncoder.encode(contentdir, "UTF-8");
        noWarningContentdir = ServiceHelper.sendHttpRequestWithRetries(setCmd, RPC_TIMEOUT, 2);
      }
      catch (UnsupportedEncodingException e) {
        Log.e(TAG, "Exception " + e.toString());
      }
    }
    // Holds the server's reply, or null when rpcUrl is null or encoding fails.
    return noWarningContentdir;
  }
  
  private static boolean isEmulator() {
    return (Build.MODEL.equals("sdk"));    
  }
  
  /**
   * An IOException is swallowed, so callers see null both for a null URL and for a failed request.
   */
  public static String GetServerName(String rpcUrl) { 
      String result = null;
      if (rpcUrl != null) {
          String sendStr = rpcUrl + "get_option?friendlyname";
          try {
              result = ServiceHelper.sendHttpRequest(sendStr, RPC_TIMEOUT);
          }
          catch (IOException e) {
              //Nothing to do
          }
      }
      return result;
  }
  
  public static void SetServerName(String rpcUrl, EditText serverNameText) { 
      if (rpcUrl != null) {
          String newname = serverNameText.getText().toString();
          // Uri.encode percent-escapes spaces and reserved characters so the name cannot break the
          // query string.
          newname = Uri.encode(newname);
          String sendStr = rpcUrl + "set_option?friendlyname=" + newname;
          try {
              ServiceHelper.sendHttpRequest(sendStr, RPC_TIMEOUT);
          }
          catch (IOException e) {
              // Failure is only logged; the caller receives no indication.
              Log.e(TAG, "SetServerName failed: " + e.toString());
          }
      }
  }
}
