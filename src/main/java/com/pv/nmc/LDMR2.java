package com.pv.nmc;

/**
 * Java side of a renderer. Subclasses implement the abstract methods, which the JNI host calls to
 * query or change playback. The native methods run the other way, pushing state changes from the
 * data model down to the native layer. Transitions and setters report an int status rather than a
 * boolean.
 */
public abstract class LDMR2 {
	
	/*
	 * Member variables
	 * 
	 * These are private.  We provide get Java methods to specific members as desired.
	 */
	private int nmcInstance;			// opaque to java layer
	/**
	 * Set once by the constructor and never null, since a null name is rejected there.
	 */
	private String rendererName;		// used for logging
	/**
	 * Java code in this class never assigns this or nmcInstance. Both start as false and 0.
	 */
	private boolean enabledState;		// for java layer use
	
	/**
	 * Gets the enabled property
	 */
	public boolean isEnabled() {
			// Returns the stored flag only. It does not query the native layer, and enable() and
			// disable() do not set it from Java.
			return enabledState;
	}
		
	/**
	 * base class constructor
	 * @param name
	 */
	public LDMR2(String name) {
		// A missing name raises an Error, not an Exception, so handlers that catch Exception will
		// not stop it.
		if (name == null) throw new Error("rendererName must be provided.");
		// Writing under this object's monitor makes the name visible to any thread that later
		// locks the same object before reading it.
		synchronized(this) {
			rendererName = name;			
		}
	}
	
	/**
	 * Describes the renderer name, instance and enabled state
	 */
	public String getLdmrPrivates() {
		// For a renderer named "den" whose fields were never assigned, this yields "den: 0:
		// false".
		return rendererName + ": " + nmcInstance + ": " + isEnabled();
	}
	
	//called from JNI host
	
	/**
	 * Called by the JNI environment when a state is requested
	 */
	public abstract int getPlayState();
	
	/**
	 * Called by the JNI environment when a playinfo property set is requested
	 */
	public abstract String[] getPlayinfo();

	/**
	 * Called by the JNI environment when a playinfo+next property set is requested
	 */
	public abstract String[] getNextPlayinfo();
	
	/**
	 * Transition to a new playinfo state
	 * @param uri
	 * @param metadata
	 */
	public abstract int setPlayinfo(String uri, String metadata);

	/**
	 * Called by the JNI environment when device info is requested
	 */
	public abstract String getDeviceInfo();
	
	/**
	 * seek in bytes
	 */
	public abstract int seekBytes(long position);
	
	/**
	 * seek in time
	 */
	public abstract int seekTime(long position);
	
	/**
	 * Transition to play
	 */
	public abstract int play();
	
	/**
	 * Transition to pause
	 */
	public abstract int setPause(boolean pause);
	
	/**
	 * Transition to stop
	 */
	public abstract int stop();
	
	/** 
	 * Transition to skip next item
	 */
	public abstract int skipToNext();
	
	/**
	 * Transition to skip previous item
	 */
	public abstract int skipToPrev();
	
	/**
	 * Get current duration in ms.
	 */
	public abstract long getDurationMs();
	
	/**
	 * Get current position in ms.
	 */
	public abstract long getPositionMs();
	
	/**
	 * Get current position in bytes.
	 */
	public abstract long getPositionBytes();
	
	/**
	 * Get current content length in bytes.
	 */
	public abstract long getContentLength();
	
	/**
	 * Get current mute status
	 */
	public abstract boolean getMute();
	
	/**
	 * Set current mute status
	 * @param mute
	 */
	public abstract int setMute(boolean mute);
	
	/**
	 * Get current volume in dB
	 */
	public abstract int getVolumeDb();

	/**
	 * Set current volume in dB
	 * @param volumeDb
	 */
	public abstract int setVolumeDb(int volumeDb);

	/**
	 * Get current max volume in dB
	 */
	public abstract int getMaxVolumeDb();
	
	/**
	 * Get current min volume in dB
	 */
	public abstract int getMinVolumeDb();
	
	/**
	 * Get current volume as 0-100
	 */
	public abstract int getVolumePercent();
	
	/**
	 * Set current volume as 0-100
	 * @param volumePercent
	 */
	public abstract int setVolumePercent(int volumePercent);
	
	/**
	 * Get URL of icon of type index.  
	 * @param index
	 */
	public abstract String getIconUrl(int index);
	
	/**
	 * Gets a count of available icons.
	 */
	public abstract int getIconCount();
	
	/**
	 * Gets the width of icon index
	 * @param index
	 */
	public abstract int getIconWidth(int index);
	
	/**
	 * Gets the height of icon index
	 * @param index
	 */
	public abstract int getIconHeight(int index);
	
	/**
	 * Gets the mimetype of icon index
	 * @param index
	 */
	public abstract String getIconMimeType(int index);
	
	/**
	 * Gets block index[blocksize] of icon index
	 * @param index
	 * @param blocksize
	 */
	public abstract byte[] getIcon(int index, int blocksize);
	
	
	/**
	 * Called by the JNI environment when a playinfo+next property set is provided
	 */
	public abstract int setNextPlayinfo(String uri, String metadata);
	
	/**
	 * Called by the JNI environment when a protocol info string is requested
	 */
	public abstract String getProtocolInfo();

	/**
	 * Called by the JNI environment to get a property
	 * @param key
	 * @param index
	 */
	public abstract String getProperty(String key, int index);
	
	/**
	 * Called by the JNI environment to set a property
	 * @param key
	 * @param index
	 * @param value
	 */
	public abstract int setProperty(String key, int index, String value);
	
	/**
	 * Called by the JNI environment to perform an ioctl-style action
	 * @param str
	 */
	public abstract String ioctl(String str);
		
	/**
	 * Shut down this renderer
	 */
	public abstract int shutdown();

	
	// native methods - we can call these, but JNI implements them
	
	/**
     * Enable the LDMR2 layer.
     */
    public native int enable();
    
    /**
     * Disable the LDMR2 layer.  To enable again, call enable().
     */
    public native int disable();
    
    /**
     * When the datamodel gets a playstate change, push the changes to the layer so we can callback.
     */
    public native void eventState(int status);
    
    /**
     * When the datamodel gets a status string, push to the layer so we can callback.
     */
    public native void eventStatus(int nmcInstance, String status);
    
    /**
     * When the datamodel gets a playinfo change, push the changes to the layer so we can callback.
     */
    public native void eventPlayinfo(int nmcInstance, String metadata, String uri);
    
    /**
     * When the datamodel gets a setNextPlayinfo change, push the changes to the layer so we can callback.
     */
    public native void eventNextPlayinfo(int nmcInstance, String metadata, String uri);
    
    /**
     * When the datamodel gets a volume change, push the changes to the layer so we can callback.
     */
    public native void eventVolume(int nmcInstance, int db, int percent);
    
    /**
     * When the datamodel gets a mute change, push the changes to the layer so we can callback.
     */
    public native void eventMute(int nmcInstance, boolean mute);
    
    /**
     * When the datamodel gets a contrast change, push the changes to the layer so we can callback.
     */
    public native void eventContrast(int nmcInstance, int contrast);
    
    /**
     * When the datamodel gets a brightness change, push the changes to the layer so we can callback.
     */
    public native void eventBrightness(int nmcInstance, int brightness);

    /**
     * When the datamodel gets a duration change, push the changes to the layer so we can callback.
     */
    public native void eventDuration(int nmcInstance, long duration);
    
    /**
     * When the datamodel gets a loudness change, push the changes to the layer so we can callback.
     */
    public native void eventLoudness(int nmcInstance, boolean loudness);
    
    /**
     * When the datamodel gets an available actions change, push the changes to the layer so we can callback.
     */
    public native void eventAvailableActions(int nmcInstance, String actions);
    
    
    /**
     * When the datamodel gets an actions change, push the changes to the layer so we can callback.
     */
    public native void eventAvailableActionsBitfield(int nmcInstance, int actions);
}
