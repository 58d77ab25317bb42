package com.pv.tmsutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class TMSMonitor {
  public static final String TAG = "TMSMonitor";
  
  private Context mContext;
  private BroadcastReceiver  mTmsBroadcastReceiver = null;
  private static String sTmsRpcUrl = null; // null until TMS has started, then the local TMS RPC URL
  private static final int TMS_RPC_TIMEOUT = 2000;  // ms
  
  // Listener interface for monitoring the local TMS server.
  public interface Observer {
    public void onServerError(TMSMonitor monitor, Throwable e);
    public void onServerStarted(TMSMonitor monitor, Intent startIntent); 
    public void onServerRestart(TMSMonitor monitor, Intent intent);
    public void onServerStopped(TMSMonitor monitor, Intent intent); 
    public void onServerScanCompleted(TMSMonitor monitor, Intent intent);
    public void onServerScanStarted(TMSMonitor monitor, Intent intent);
    public void onServerShareChange(TMSMonitor monitor, String contentdir);
  }
  
  // Events
  private LinkedList<WeakReference<Observer>> mObservers = new LinkedList<WeakReference<Observer>>();
  
  // Misc info about the TMS.
  private volatile String mContentdir = null;
  private boolean mIsScanning = false;
  
  // Construction.
  public TMSMonitor(Context context) {
    mContext = context;
    
    // Create broadcast receiver to get notifications of local server state changes.
    mTmsBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, Intent intent) {
        if ((intent != null) && (intent.getAction() != null)) {
          Log.d(TAG, "Local server " + this.hashCode() + " event " + intent.getAction());
          if (intent.getAction().equals(ServiceActions.BROADCAST_SERVER_SCANNING(context))) {
            handleServerScanning(intent);
          }
          else if (intent.getAction().equals(ServiceActions.BROADCAST_SERVER_SCAN_COMPLETE(context))) {
            handleServerScanComplete(intent);
          }
          else if (intent.getAction().equals(ServiceActions.BROADCAST_SERVER_STARTED(context))) {
            handleServerStarted(intent); 
          }
          else if (intent.getAction().equals(ServiceActions.BROADCAST_SERVER_RESTARTING(context))) {
            handleServerRestarting(intent); 
          }
          else if (intent.getAction().equals(ServiceActions.BROADCAST_SERVER_STOPPED(context))) {
            handleServerStopped(intent); 
          }
          else if (intent.getAction().equals(ServiceActions.BROADCAST_SERVER_ERROR(context))) {
            handleServerError(intent);
          }
          else if (intent.getAction().equals(ServiceActions.BROADCAST_SERVER_SHARE_CHANGE(context))) {
            handleServerShareChange(intent);
          }
          else {
            Log.w(TAG, "Local server event not handled");
          }
        }
      }
    };
    
    // Register broadcast receiver to listen to local server events.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ServiceActions.BROADCAST_SERVER_SCANNING(context));
    intentFilter.addAction(ServiceActions.BROADCAST_SERVER_SCAN_COMPLETE(context));
    intentFilter.addAction(ServiceActions.BROADCAST_SERVER_STARTED(context));
    intentFilter.addAction(ServiceActions.BROADCAST_SERVER_RESTARTING(context));
    intentFilter.addAction(ServiceActions.BROADCAST_SERVER_STOPPED(context));
    intentFilter.addAction(ServiceActions.BROADCAST_SERVER_ERROR(context));
    intentFilter.addAction(ServiceActions.BROADCAST_SERVER_SHARE_CHANGE(context));
    mContext.registerReceiver(mTmsBroadcastReceiver, intentFilter);
  }
  
  protected void finalize() throws Throwable {
    this.close();  // Make sure we get rid of the broadcast receiver.
  }
  
  public void close() {
    // Remove broadcast receiver.
    if (mTmsBroadcastReceiver != null) {
      mContext.unregisterReceiver(mTmsBroadcastReceiver);
    }
    mTmsBroadcastReceiver = null;
  }
  
  public void registerObserver(TMSMonitor.Observer observer) {
    // Register observer that wants to be notified of local tms changes.
    if (isObserverRegistered(observer)) {
      // Already have it.
    }
    else {
      mObservers.add(new WeakReference<TMSMonitor.Observer>(observer));
    }
  }
  
  public void unregisterAll() {
    // Remove all observers.
    synchronized (mObservers) {
      mObservers.clear();
    }
  }
  
  public void unregisterObserver(TMSMonitor.Observer observer) {
    // Remove observer.
    synchronized (mObservers) {
      for (int i = mObservers.size() - 1; i >= 0; i--) {
        WeakReference<TMSMonitor.Observer> weakObserver = mObservers.get(i);
        if (weakObserver.get() == observer) {
          mObservers.remove(i);
        }
      }
    }
  }
  
  public boolean isObserverRegistered(TMSMonitor.Observer observer) {
    boolean isObserverRegistered = false;
    for (int index = 0; index < mObservers.size(); index ++) {
      WeakReference<TMSMonitor.Observer> weakObserver = mObservers.get(index);
      if (weakObserver.get() == observer) {
        isObserverRegistered = true;
        break;
      }
    }
    return isObserverRegistered;
  }
  
  // GETTERS TO ACCESS CACHED VALUES
  public boolean isScanning() {
    return mIsScanning;
  }
  
  public boolean isSharingVideos() {
    return ShareSettingsHelper.hasV(mContentdir);
  }
  
  public boolean isSharingMusic() {
    return ShareSettingsHelper.hasM(mContentdir);
  }
  
  public boolean isSharingPhotos() {
    return ShareSettingsHelper.hasP(mContentdir);
  }

  // FUNCTIONS THAT QUERY TMS
  public String getFileUrl(String objectID) {
    String rpcResult = null;
    if (objectID != null) {
      String rpcUrl = sTmsRpcUrl;
      if (rpcUrl != null) {
        String getCmd = rpcUrl + "get_path?id=" + objectID;
        rpcResult = ServiceHelper.sendHttpRequestWithRetries(getCmd, TMS_RPC_TIMEOUT, 1);
      }
    }
    return rpcResult;
  }
  
  private void updateLocalServerSharing() {
    String rpcUrl = sTmsRpcUrl;
    String contentdir = null;
    if (rpcUrl != null) {
      String getCmd = rpcUrl + "get_option?contentdir";
      contentdir = ServiceHelper.sendHttpRequestWithRetries(getCmd, TMS_RPC_TIMEOUT, 1);
    }
    Log.i(TAG, "Server sharing state updated to " + contentdir + ".");
    mContentdir = contentdir;
  }
  
  // Event handlers to update state.
  private void handleServerScanning (Intent intent) {
    mIsScanning = true;
    Log.i(TAG, "Server scanning started.");
    for (int i = 0; i < mObservers.size(); i++) {
      TMSMonitor.Observer observer = (TMSMonitor.Observer)mObservers.get(i).get();
      if (observer != null) {
        observer.onServerScanStarted(this, intent);
      }
    }
  }
  
  // Event handlers to update state.
  private void handleServerScanComplete (Intent intent) {
    mIsScanning = false;
    Log.i(TAG, "Server scanning complete.");
    for (int i = 0; i < mObservers.size(); i++) {
      TMSMonitor.Observer observer = (TMSMonitor.Observer)mObservers.get(i).get();
      if (observer != null) {
        observer.onServerScanCompleted(this, intent);
      }
    }
  }
  
  // Event handlers to update state.
  private void handleServerStarted (Intent startIntent) {
    Log.i(TAG, "Server started.");
    sTmsRpcUrl = startIntent.getExtras().getString("rpcUrl");
    
    // Get the start state of the server, like started, restarted, failed, etc..
    String startState = startIntent.getExtras().getString("startState");
    Log.i(TAG, "startState is " + startState);
    if ((startState != null) && 
        (startState.equals("started") || startState.equals("restarted"))) {
      // These special cases will also usually kick off a media scan.  If the server had
      // completed the scan before the intent broadcasts, then we will have missed that event 
      // in the broadcast receiver, so we manually set the scanning state.
      Log.i("TMSMonitor", "set mIsScanning = true.");
      mIsScanning = true;
    }
    
    // Ask local server for my sharing config only if I dont already know it, off the UI thread
    // that runs this receiver.
    if (mContentdir == null)
    {
      new Thread() {
        @Override
        public void run() {
          updateLocalServerSharing();
        }
      }.start();
    }
    
    synchronized (mObservers) {
      // Notify all live observers.
      Iterator<WeakReference<TMSMonitor.Observer> > it = mObservers.iterator();
      while(it.hasNext()) {
        TMSMonitor.Observer observer = it.next().get();
        if (observer == null) {
          continue;
        }
        observer.onServerStarted(this, startIntent);
      }
    }
  }
 
  // Event handlers to update state.
  private void handleServerRestarting (Intent intent) {
    sTmsRpcUrl = null;
    Log.w(TAG, "Server restarted.");
    synchronized (mObservers) {
      // Notify all live observers.
      Iterator<WeakReference<TMSMonitor.Observer> > it = mObservers.iterator();
      while(it.hasNext()) {
        TMSMonitor.Observer observer = it.next().get();
        if (observer == null) {
          continue;
        }
        observer.onServerRestart(this, intent);
      }
    }
  }
  
  // Event handlers to update state.
  private void handleServerStopped (Intent stopIntent) {
    sTmsRpcUrl = null;
    Log.w(TAG, "Server stopped.");    
    synchronized (mObservers) {
      // Notify all live observers.
      Iterator<WeakReference<TMSMonitor.Observer> > it = mObservers.iterator();
      while(it.hasNext()) {
        TMSMonitor.Observer observer = it.next().get();
        if (observer == null) {
          continue;
        }
        observer.onServerStopped(this, stopIntent);
      }
    }    
  }

  // Event handlers to update state.
  private void handleServerError (Intent intent) {
    sTmsRpcUrl = null;
    String msg = intent.getStringExtra("msg");
    Log.e(TAG, "Server error: " + msg);
    synchronized (mObservers) {
      // Notify all live observers.
      Iterator<WeakReference<TMSMonitor.Observer> > it = mObservers.iterator();
      while(it.hasNext()) {
        TMSMonitor.Observer observer = it.next().get();
        if (observer == null) {
          continue;
        }
        observer.onServerError(this, new Exception(msg));
      }
    }
  }
  
  private void handleServerShareChange (Intent intent) {
    mContentdir = intent.getStringExtra("contentdir");
    mIsScanning = true;   // If sharing changes, a scan is necessarily also happening.
    Log.w(TAG, "Server shares changed to " + mContentdir + ".");
    synchronized (mObservers) {
      // Notify all live observers.
      Iterator<WeakReference<TMSMonitor.Observer> > it = mObservers.iterator();
      while(it.hasNext()) {
        TMSMonitor.Observer observer = it.next().get();
        if (observer == null) {
          continue;
        }
        observer.onServerShareChange(this, mContentdir);
      }
    }
  }

}
