/*
 * Schedules one-shot player events on a Handler and delivers them to weakly held listeners. Each
 * scheduling method removes its own pending Runnable before posting it again, so at most one of
 * each kind waits at a time. When a Runnable fires, it wraps a MiniPlayerCallbackType in a
 * MiniPlayerCallback and passes it to sendEvent. Play-state validation pairs PostVerifyPlayState
 * with ValidatePlayState or CancelVerifyPlayState: a matching state cancels the timer, otherwise
 * listeners get eValidationTimeOut when it expires.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

//
// Posts delayed player events (progress, validation, delayed play, metadata refresh) to listeners
//
public class MiniPlayerHelper  {

	private static final String TAG = "MiniPlayerHelper";
	/**
	 * Only ePlayBackProgress, eValidationTimeOut, eDelayedPlay and eRefreshMetadata are posted by
	 * this class; the other values reach listeners only through a direct sendEvent call.
	 */
	public enum MiniPlayerCallbackType {
		ePlayBackProgress,
		eValidationTimeOut,
		eTrackChange,
		eValidationError,
		eDelayedPlay,
		eRefreshMetadata,
		eRendererLost,
		eRefreshAlbumArt,
	};
	public static class MiniPlayerCallback {
		public MiniPlayerCallback(MiniPlayerCallbackType aType,int aValue) {
			cb_type = aType;
			cb_intvalue = aValue;
		}
		public MiniPlayerCallbackType cb_type;
		/**
		 * Every event this class posts carries 0 here.
		 */
		public int cb_intvalue;
	};
	
	public interface MiniPlayerListener {
		public void miniplayerEventCallback(MiniPlayerCallback evt);
	}
	/**
	 * Created without a Looper argument, so the Runnables run on the thread that constructed this
	 * helper.
	 */
	private Handler mHandler  = new Handler();
	final private int DEFAULT_PERIODIC_DELAY = 1000;
	/**
	 * Poll interval in milliseconds; StartPlayStatusMonitor(int) overwrites it, and the value then
	 * stays for later no-argument starts.
	 */
	public int PERIODIC_DELAY = DEFAULT_PERIODIC_DELAY;
	private boolean mAllowMonitoring = false;
	/**
	 * Static, so a validation started by one instance is seen by IsValidating and mVerifyPlayState
	 * of every instance.
	 */
	private static boolean mIsValidating = false;
	private boolean mThinkIsPlaying = false;
	public final int VALIDATION_TIMEOUT = 10000;
	Context mContext;
	
	
	public MiniPlayerHelper(Context aContext) {
		mContext = aContext;
		statusListeners = new LinkedList<WeakReference<MiniPlayerListener>>();
	}
	
	public void StartPlayStatusMonitor() {
		mAllowMonitoring = true;
		MonitorPlayStatus();
	}
	
	public void StartPlayStatusMonitor(int msPollInterval) {
		PERIODIC_DELAY = msPollInterval;
		StartPlayStatusMonitor();
	}
	
	/**
	 * mUpdateProgress does not repost itself, so each progress tick needs another call here;
	 * nothing is posted before StartPlayStatusMonitor or after StopPlayStatusMonitor.
	 */
	public void MonitorPlayStatus() {
		if(mAllowMonitoring) {
			mHandler.removeCallbacks(mUpdateProgress);
			mHandler.postDelayed(mUpdateProgress,PERIODIC_DELAY);
		}
	}
	
	public void StopPlayStatusMonitor() {
		mHandler.removeCallbacks(mUpdateProgress);
		mAllowMonitoring = false;
	}
	
	public boolean IsPlayStatusMonitoringAllowed() {
		return mAllowMonitoring;
	}
	
	public boolean IsValidating() {
		return mIsValidating;
	}
	
	/**
	 * Arms a 10 s timer that a later ValidatePlayState with the same state cancels.
	 */
	public void PostVerifyPlayState(boolean isPlaying) {
		mHandler.removeCallbacks(mVerifyPlayState);
		mIsValidating = true;
		mThinkIsPlaying = isPlaying;
		mHandler.postDelayed(mVerifyPlayState,VALIDATION_TIMEOUT); // Call cancel once some other activity runs
	}
	
	public void PostVerifyPlayState(boolean isPlaying, int msTimeout) {
		mHandler.removeCallbacks(mVerifyPlayState);
		mIsValidating = true;
		mThinkIsPlaying = isPlaying;
		mHandler.postDelayed(mVerifyPlayState,msTimeout); // Call cancel once some other activity runs
	}
	
	public void CancelVerifyPlayState() {
		mHandler.removeCallbacks(mVerifyPlayState);
		mIsValidating = false;
	}
	
	/**
	 * Example: after PostVerifyPlayState(true), ValidatePlayState(true) cancels the timer and
	 * returns true, while ValidatePlayState(false) returns false and leaves the timer running.
	 */
	public boolean ValidatePlayState(boolean isPlaying) {
		if (mThinkIsPlaying == isPlaying) {
			CancelVerifyPlayState();
		}
		return (mThinkIsPlaying == isPlaying);
	}
	
	/**
	 * Each call restarts the countdown, so repeated calls within msTimeout yield a single
	 * eDelayedPlay.
	 */
	public void DelayPlayback(int msTimeout) {
		mHandler.removeCallbacks(mDelayPlayback);
		mHandler.postDelayed(mDelayPlayback,msTimeout);
	}
	
	public void RefreshMetadata(int msTimeout) {
		mHandler.removeCallbacks(mRefreshMetadata);
		mHandler.postDelayed(mRefreshMetadata,msTimeout);
	}
	
	private final Runnable mUpdateProgress = new Runnable()
	{
	   public void run() {
		   MiniPlayerCallback event = new MiniPlayerCallback(MiniPlayerCallbackType.ePlayBackProgress,0);
		   sendEvent(event);
	   }
	};
	
	private final Runnable mVerifyPlayState = new Runnable()
	{
	   public void run() {
		   // If the validation has been cancelled, we won't run this
		   if(mIsValidating) {  
			   mIsValidating = false;
			 	((Activity)mContext).runOnUiThread(new Runnable(){
			 		@Override
					public void run() {
			 			MiniPlayerCallback event = new MiniPlayerCallback(MiniPlayerCallbackType.eValidationTimeOut,0);
			 			sendEvent(event);
		            }
			 	});
		   }
	   }
	};
	
	private final Runnable mDelayPlayback = new Runnable()
	{
	   public void run() {
		   MiniPlayerCallback event = new MiniPlayerCallback(MiniPlayerCallbackType.eDelayedPlay,0);
		   sendEvent(event);
	   }
	};
	
	private final Runnable mRefreshMetadata = new Runnable()
	{
	   public void run() {
		   MiniPlayerCallback event = new MiniPlayerCallback(MiniPlayerCallbackType.eRefreshMetadata,0);
		   sendEvent(event);
	   }
	};
	
	// Listener support
	protected LinkedList<WeakReference<MiniPlayerListener>> statusListeners;
	
	/**
	 * Removing first keeps a listener from being held twice and also drops references whose
	 * listener was garbage collected.
	 */
	public boolean registerListener(MiniPlayerListener listener){
		unregisterListener(listener);
		synchronized (statusListeners) {
			statusListeners.add(new WeakReference<MiniPlayerListener>(listener));
		}	
		return true;
	}
	
	/**
	 * Matches by identity and returns true whether or not the listener was present.
	 */
	public boolean unregisterListener(MiniPlayerListener listener){
		synchronized (statusListeners) {			
			Iterator<WeakReference<MiniPlayerListener>> ir = statusListeners.iterator();
			while(ir.hasNext()){
				WeakReference<MiniPlayerListener> weakref = ir.next();
				if(listener == weakref.get() || weakref.get() == null){
					ir.remove();					
				}				
			}			
		}
		return true;
	}
	
	/**
	 * Callbacks run under the list lock on the caller's thread. A callback that registers or
	 * unregisters changes the list, not the snapshot being iterated.
	 */
	public void sendEvent(MiniPlayerCallback event){
		synchronized (statusListeners) {
			Iterator<WeakReference<MiniPlayerListener>> ir = new LinkedList<WeakReference<MiniPlayerListener>>(statusListeners).iterator();
			while(ir.hasNext()){
				WeakReference<MiniPlayerListener> ref = ir.next();
				MiniPlayerListener api = ref.get();
				if(api != null){
					api.miniplayerEventCallback(event);					
				}else{
					// A cleared reference is pruned from the live list while iteration continues
					// over the copy.
					statusListeners.remove(ref);					
				}
			}			
		}
	}
}
