/*
 * Wraps a native audio player with AirTunes client support behind a MediaPlayer-like Java API. The
 * static block loads the two native libraries, and create refuses to build a player if either
 * failed. The constructor registers a weak reference to the player with native code, binds an
 * EventHandler to a looper and sends the Wi-Fi address to native code. Events reach Java through
 * notify, which posts them to that handler, and handleMessage passes each known code to the
 * matching listener on the looper's thread. Playback methods forward straight to native calls;
 * release resets and then shuts the native player down.
 */
package com.pv.pvplayerservice;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PVPlayer
{
    private final static String TAG = "PVPlayer";
    
    /**
     * Compile-time switch for the per-event logging in EventHandler and notify.
     */
    private final static Boolean debugLog = false;
    
    /**
     * Cleared by the static block when either library fails to load; create checks it.
     */
    private static Boolean mLibsLoaded = false;

    private EventHandler mEventHandler = null;
    
    private int mNativeContext;         // accessed by native methods
    private int mNativeAirtunesContext; // accessed by native methods
    private int mNativeListenerContext; // accessed by native methods
    
    private Context mAppContext;
    
    /**
     * Handed to native code in place of this, so the native side holds no strong reference. notify
     * gets the player back from it and drops the event once the player has been collected.
     */
    private WeakReference<PVPlayer> mApp = new WeakReference<PVPlayer>(this);
    
    // Return codes from native media player code
    public static final int MEDIA_INFO_UNKNOWN = 100;
    public static final int MEDIA_INFO_DURATION = 101;
    public static final int AIRTUNES_CLIENT_CONNECTION_LOST = -1100;
    public static final int MEDIA_ERROR_UNKNOWN = -100;
    
    // Event codes for native events for AirTunes Multiroom Speaker
    private static final int SAMPLING_FREQUENCY = 1;
    private static final int NUMBER_OF_CHANNELS = 2;
    private static final int BITS_PER_SAMPLE = 3;
    private static final int POSITION = 4;
    private static final int SEEK_COMPLETE = 5;
    private static final int PLAYBACK_COMPLETE = 6;
    
    // OnInfoEventListener interface
    private OnInfoEventListener mInfoEventListener = null;
    public interface OnInfoEventListener {
        void onInfoEventReceived(PVPlayer mp, int what, int extra);
    }
    
    // OnErrorEventListener interface
    private OnErrorEventListener mErrorEventListener = null;
    public interface OnErrorEventListener {
        void onErrorEventReceived(PVPlayer mp, int what, int extra);
    }
    
    // OnProgressChangeListener interface
    private OnProgressChangeListener mProgressChangeListener = null;
    public interface OnProgressChangeListener {
        void onProgressChanged(PVPlayer mp, int progress);
    }
    
    // OnSeekCompletionListener interface
    private OnSeekCompletionListener mSeekCompletionListener = null;
    public interface OnSeekCompletionListener {
        void onSeekCompleted(PVPlayer mp);
    }
    
    // OnPlaybackCompletionListener interface
    private OnPlaybackCompletionListener mPlaybackCompletionListener = null;
    public interface OnPlaybackCompletionListener {
        void onPlaybackCompleted(PVPlayer mp);
    }
    
    public void setOnInfoEventListener(OnInfoEventListener listener)
    {
        mInfoEventListener = listener;
    }
    
    public void setOnErrorEventListener(OnErrorEventListener listener)
    {
        mErrorEventListener = listener;
    }
    
    public void setOnProgressChangeListener(OnProgressChangeListener listener)
    {
        mProgressChangeListener = listener;
    }
    
    public void setOnSeekCompletionListener(OnSeekCompletionListener listener)
    {
        mSeekCompletionListener = listener;
    }
    
    public void setOnPlaybackCompletionListener(OnPlaybackCompletionListener listener)
    {
        mPlaybackCompletionListener = listener;
    }
    
    static {
    	// Both libraries are tried even if the first fails, and the flag ends true only when both
    	// loaded.
    	mLibsLoaded = true;

        try {
        	System.loadLibrary("airtunes");
        } catch (UnsatisfiedLinkError e) {
        	Log.e(TAG, "WARNING: Could not load libairtunes.so");
        	mLibsLoaded = false;
        }
        
        try {
        	System.loadLibrary("pvplayerservice");
        } catch (UnsatisfiedLinkError e) {
        	Log.e(TAG, "WARNING: Could not load libpvplayerservice.so");
        	mLibsLoaded = false;
        }
    }

    
    /**
     * Returns null instead of a player when the native libraries did not load, so callers must
     * check the result before use.
     */
    public static PVPlayer create(Context context)
    {
    	PVPlayer p = null;
    	if (mLibsLoaded)
    		p = new PVPlayer(context);
    	
    	return p;
    }
    
    
    private PVPlayer(Context context)
    {
        // Native setup takes a weak reference to this object.
        instantiate(mApp);
        
        mAppContext = context;
        
        // Listener callbacks run on the thread that created the player if it has a looper, else on
        // the main thread.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
           // With no looper at all, notify discards every event.
           mEventHandler = null;
        }
        
        _setLocalHost(mAppContext);
    }
    
    public void setDataSource(String path)
        throws IOException, IllegalArgumentException, IllegalStateException
    {
    	// Without metadata, the artist, title, album and cover art reach native code as null.
    	nativesetDataSource(path, null, null, null, null);
    }

    public void setDataSource(String path,
                              String artist, String title, String album, byte[] coverArtData)
        throws IOException, IllegalArgumentException, IllegalStateException
    {
    	nativesetDataSource(path, artist, title, album, coverArtData);
    }

    private native void nativesetDataSource(
    		String path, String artist, String title, String album, byte [] coverArtData);
    
    public void setDataSource(Context context, Uri uri)
        throws IOException, IllegalArgumentException, IllegalStateException
    {
    }
    
    public void prepare() throws IOException, IllegalStateException {
    	nativeprepare();
    }
    
    public void start() throws IOException, IllegalStateException {
    	nativestart();
    }
    
    public void release()
    {
    	// The IllegalStateException from reset is swallowed so shutdown still runs whatever state
    	// the player is in.
    	try {
			reset();
		} catch (IllegalStateException e) {
			// Do nothing
		}
    	_shutdown();
    }
    
    public void stop() throws IOException, IllegalStateException {
    	nativestop();
    }
    
    public void pause() throws IOException, IllegalStateException {
    	nativepause();
    }
    
    public void reset() throws IllegalStateException {
    	nativereset();
    }
    
    public void seekTo(int seekTime) throws IOException, IllegalStateException {
    	nativeseek(seekTime);
    }
    
    private native void nativeprepare();
    
    private native void nativestart();
    
    /**
     * Synchronized on this player, so only one thread at a time enters native shutdown through
     * this path.
     */
    private synchronized void _shutdown()
    {
    	shutdown();
    }
    
    private native void shutdown();
        
    public native void setParameter(int audioFormat, int value);

    public native int addClient(String host, int port, int protocol)
    	throws IllegalArgumentException, IllegalStateException;
    
    public native void removeClient(int clientId)
    	throws IllegalStateException;
    
    public native void setVolume(int id, int vol);
    
    private native void nativestop();
    
    private native void nativepause();
    
    private native void nativereset();
    
    private native void nativeseek(int seekTime);
    
    private native void setLocalHost(String host);
    
    /**
     * Reads the current Wi-Fi IPv4 address and hands it to native code as a dotted string. An
     * IllegalArgumentException from native code is ignored.
     */
    private void _setLocalHost(Context con)
    {
    	WifiManager wifiManager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        String ipString = intToIp(ip);
        try {
        	setLocalHost(ipString);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * WifiInfo reports the address with the first octet in the lowest byte, so bytes are read from
     * low to high: 0x0100A8C0 gives 192.168.0.1.
     */
    private String intToIp(int i) {
        return ((i >> 0 ) & 0xFF) + "." +
               ((i >> 8 ) & 0xFF) + "." +
               ((i >> 16 ) & 0xFF) + "." +
               ((i >> 24 ) & 0xFF);
    }
    
    /**
     * Runs on the looper chosen in the constructor and turns each posted event code into one
     * listener call. It uses arg1 as the position, info value or error detail.
     */
    private class EventHandler extends Handler
    {
        private PVPlayer mp;
        
        public EventHandler(PVPlayer mp, Looper looper) {
            super(looper);
            this.mp = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            // Listener fields are read at dispatch time, so the listener in place when the message
            // is handled is used, not the one set when the event was posted.
            switch(msg.what) {
            	case SEEK_COMPLETE:
            		if (debugLog)
	            		Log.e(TAG, "Seek complete");
	                if (mSeekCompletionListener != null)
	                	mSeekCompletionListener.onSeekCompleted(mp);
	                return;
            	
            	case PLAYBACK_COMPLETE:
            		if (debugLog)
	            		Log.e(TAG, "Playback complete");
	                if (mPlaybackCompletionListener != null)
	                	mPlaybackCompletionListener.onPlaybackCompleted(mp);
	                return;
            	
            	case POSITION:
            		if (debugLog)
            			Log.e(TAG, "position: " + msg.arg1);
	                if (mProgressChangeListener != null)
	                	mProgressChangeListener.onProgressChanged(mp, msg.arg1);
	                return;
	                
            	// Both info codes reach the same listener, told apart by its what argument.
            	case MEDIA_INFO_UNKNOWN:
            		if (debugLog)
	            		Log.e(TAG, "Unknown info event: " + msg.arg1);
	                if (mInfoEventListener != null)
	                	mInfoEventListener.onInfoEventReceived(mp, MEDIA_INFO_UNKNOWN, msg.arg1);
	                return;
            	
            	case MEDIA_INFO_DURATION:
            		if (debugLog)
            			Log.e(TAG, "duration: " + msg.arg1);
	                if (mInfoEventListener != null)
	                	mInfoEventListener.onInfoEventReceived(mp, MEDIA_INFO_DURATION, msg.arg1);
	                return;
	                
            	case MEDIA_ERROR_UNKNOWN:
            		if (debugLog)
	            		Log.e(TAG, "Unknown error event: " + msg.arg1);
	                if (mErrorEventListener != null)
	                	mErrorEventListener.onErrorEventReceived(mp, MEDIA_ERROR_UNKNOWN, msg.arg1);
	                return;
	            
            	// A lost AirTunes client is reported through the error listener, with the event's
            	// extra value passed on.
            	case AIRTUNES_CLIENT_CONNECTION_LOST:
            		if (debugLog)
            			Log.e(TAG, "Lost connection for client with Id " + msg.arg1);
                	if (mErrorEventListener != null)
                		mErrorEventListener.onErrorEventReceived(mp, AIRTUNES_CLIENT_CONNECTION_LOST, msg.arg1);
                	return;
                	
            	// Other codes, including the sampling, channel and bit-depth events, are dropped.
            	default:
                    // Do nothing
                    return;
            }
        }
    }

    /**
     * Turns an event tied to the weak reference given to instantiate into a message for the
     * player's handler. The extra value travels in arg1 and arg2 is 0. Posting instead of calling
     * listeners directly moves delivery onto the handler's looper thread.
     */
    private static void notify(Object mediaplayerRef, int what, int extra)
    {
    	PVPlayer rec = (PVPlayer) ((WeakReference) mediaplayerRef).get();
		if (rec == null) {
			Log.e(TAG, "Null object");
			return;
		}
    	
        if (rec.mEventHandler != null) {
        	if (debugLog)
        		Log.e(TAG, "notify: what=" + what + ", val=" + extra);
            Message m = rec.mEventHandler.obtainMessage(what, extra, 0);
            rec.mEventHandler.sendMessage(m);
        }
    }
    
    private native void instantiate(Object host);
}
