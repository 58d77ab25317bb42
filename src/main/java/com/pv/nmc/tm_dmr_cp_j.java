/*
 * Static Java binding to a native playback-control library: play, seek, volume, mute, metadata and
 * a play queue. Every call is keyed by an integer context obtained from createContext. Native
 * methods return int status codes, with 0 treated as success by createContext and by the register
 * methods. Output values come back through holder objects (tm_int32_class_j, tm_string_class_j,
 * tm_boolean_class_j) that the native side fills. Status and queue callbacks from native code
 * reach Java through two static dispatch methods, which look up the listener for the context in
 * one of two synchronized maps.
 */
package com.pv.nmc;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.util.HashMap;

public class tm_dmr_cp_j {
	/**
	 * PLAY_NORMAL and PLAY_SHUFFLE are small mode values, while the PLAY_FLAG_ values are separate
	 * bits (256, 512, 1024) that can be ORed onto a mode; for example, PLAY_SHUFFLE |
	 * PLAY_FLAG_REPEAT_QUEUE is 513. SEEK_CAP_TIME and SEEK_CAP_BYTES are bits 1 and 2, so a
	 * capability value of 3 means both are supported.
	 */
	public static final int
		PLAY_NORMAL                                 = 0,
		PLAY_SHUFFLE                                = 1,
		PLAY_FLAG_CONSUME                           = 256,
		PLAY_FLAG_REPEAT_QUEUE                      = 512,
		PLAY_FLAG_REPEAT_SINGLE                     = 1024,
		SEEK_CAP_NONE                               = 0,
		SEEK_CAP_TIME                               = 1,
		SEEK_CAP_BYTES                              = 2,
		DMRCP_DEFAULT_CONTEXT                       = 65536;
	
	/**
	 * Property names and ioctl command strings that are passed unchanged to the native layer, for
	 * example as the cmd argument of tm_dmrcp_ioctl_jni.
	 */
	public static final String
		PROP_CURRENT_TRANSPORT_ACTIONS				= "DmrPropCurrentTransportActions",
		PROP_BYTE_POSITION							= "DmrPropBytePosition",
		PROP_STATUS									= "DmrPropStatus",
		PROP_BRIGHTNESS								= "DmrPropBrightness",
		PROP_CONTRAST								= "DmrPropContrast",
		PROP_LOUDNESS								= "DmrPropLoudness",
		IOCTL_CAN_PLAY								= "DMRCanPlay",
		IOCTL_SET_NETWORK_NOTIFICATION				= "DMRSetNetworkNotification",
		NETWORK_NOTIFICATION_XML					= "DmrXmlNotification",
		NETWORK_NOTIFICATION_BOOKMARK				= "DmrBookmarkNotification",
		IOCTL_GET_NETWORK_NOTIFICATION				= "DMRGetNetworkNotification",
		IOCTL_SET_UPDATE_NOTIFICATION				= "DMRSetUpdateNotification",
		IOCTL_GET_UPDATE_NOTIFICATION				= "DMRGetUpdateNotification",
		IOCTL_SET_SLIDESHOW_DELAY					= "DMRSetSlideshowDelay",
		IOCTL_GET_SLIDESHOW_DELAY					= "DMRGetSlideshowDelay";
	
	public static int createContext()
	{
		// The holder is preset to Integer.MIN_VALUE, which is also what the method returns when
		// the native call returns anything other than 0. Callers must treat that value as failure.
		tm_int32_class_j context0 = new tm_int32_class_j(Integer.MIN_VALUE);
		return (tm_dmrcp_create_context_jni(context0) == 0) ? context0.Value : Integer.MIN_VALUE;
	}
	
	public static void deleteContext(int nContext)
	{
		// The native return code is discarded, so a failed delete cannot be seen here.
		tm_dmrcp_delete_context_jni(nContext);
	}
	
    /**
     * On success the native side writes the new context id into nContext.Value.
     */
    public static native int tm_dmrcp_create_context_jni
    (	tm_int32_class_j nContext
	);
    
    public static native int tm_dmrcp_delete_context_jni(int nContext);
    
    public static native int tm_dmrcp_go_index_jni
    (	int nContext
    ,	int nIndex
    );
    
    public static native int tm_dmrcp_go_bookmark_jni
    (	int nContext
    ,	String strBookmark
    );
    
    /**
     * nPlayIndex and nIndex are plain int inputs. Only nPlayState, strBookmark and strMetadata are
     * holders that receive results.
     */
    public static native int tm_dmrcp_get_state_jni
    (	int nContext
    ,	tm_int32_class_j nPlayState
    ,	int nPlayIndex
    ,	tm_string_class_j strBookmark
    ,	int nIndex
    ,	tm_string_class_j strMetadata
    );
    
    public static native int tm_dmrcp_get_metadata_jni
    (	int nContext
    ,	int nIndex
    ,	tm_string_class_j strMetadata
    );
    
    public static native int tm_dmrcp_get_bookmark_jni
    (	int nContext
    ,	tm_string_class_j strBookmark
    );
    
    public static native int tm_dmrcp_get_index_jni
    (	int nContext
    ,	tm_int32_class_j nIndex
    );
    
    public static native int tm_dmrcp_get_count_jni
    (	int nContext
    ,	tm_int32_class_j nCount
    );
    
    /**
     * capabilities.Value receives SEEK_CAP_ bits.
     */
    public static native int tm_dmrcp_get_seek_capabilities_jni
    (	int nContext
    ,	tm_int32_class_j capabilities
    );
    
    public static native int tm_dmrcp_seek_percent_jni
    (	int nContext
    ,	int nPercent
    );
    
    public static native int tm_dmrcp_seek_time_jni
    (	int nContext
    ,	long lTime
    );
    
    public static native int tm_dmrcp_seek_bytes_jni
    (	int nContext
    ,	long lBytes
    );
    
    public static native int tm_dmrcp_play_jni
    (	int nContext
    ,	int nSpeed
    );
    
    public static native int tm_dmrcp_pause_jni
    (	int nContext
    ,	boolean pause
    );
    
    public static native int tm_dmrcp_stop_jni
    (	int nContext
    );
    
    public static native int tm_dmrcp_get_volume_db_jni
    (	int nContext
    ,	tm_int32_class_j nVolumeDb
    );
    
    /**
     * The lower and upper volume bounds arrive in nMin and nMax.
     */
    public static native int tm_dmrcp_get_volume_db_range_jni
    (	int nContext
    ,	tm_int32_class_j nMin
    ,	tm_int32_class_j nMax
    );
    
    public static native int tm_dmrcp_set_volume_db_jni
    (	int nContext
    ,	int nVolumeDb
    );
    
    public static native int tm_dmrcp_get_volume_percent_jni
    (	int nContext
    ,	tm_int32_class_j nPercent
    );
    
    public static native int tm_dmrcp_set_volume_percent_jni
    (	int nContext
    ,	int nPercent
    );
    
    public static native int tm_dmrcp_get_mute_jni
    (	int nContext
    ,	tm_boolean_class_j bMute
    );
    
    public static native int tm_dmrcp_set_mute_jni
    (	int nContext
    ,	boolean bMute
    );
    
    /**
     * Progress and results are delivered through clientListener rather than through the return
     * value.
     */
    public static native int tm_dmrcp_download_jni
    (	int nContext
    ,	tm_nmc_downloadListenerInterface clientListener
    ,	String strUrl
    ,	int nFlags
    ,	int nDeviceIndex
    );
    
    public static native int tm_dmrcp_load_metadata_jni
    (	int nContext
    ,	tm_nmc_metadataListenerInterface clientListener
    ,	int nFlags
    );
    
    public static native int tm_dmrcp_extract_metadata_jni
    (	int nContext
    ,	String strPlaylist
    ,	int nFlags
    ,	int nIndex
    ,	tm_string_class_j strResult
    );
    
    /**
     * cmd is one of the IOCTL_ strings, value is its integer argument, and any text answer arrives
     * in result.
     */
    public static native int tm_dmrcp_ioctl_jni
    (	int nContext
    ,	String cmd
    ,	int value
    ,	tm_string_class_j result
    );
    
    public static native int tm_dmrcp_export_queue_j
    (	int nContext
    ,	int nFlags
    ,	tm_nmc_downloadListenerInterface clientListener
    );
    
    public static native int tm_dmrcp_import_queue_j
    (	int nContext
    ,	int nFlags
    ,	tm_nmc_uploadListenerInterface clientListener
    );
    
    public static native int tm_dmrcp_get_device_info_jni
    (	int nContext
    ,	int nFlags
    ,	tm_string_class_j strDevice
    );
    
    public static native int tm_dmrcp_set_metadata
    (	int nContext
    ,	String metadata
    ,	int nPlaindex
    ,	String nUrl
    );
    
    
    // callback and callback JNI support
    
    // per-context listeners
    private static HashMap<Integer, tm_dmr_cp_statusListenerInterface> statusListeners = new HashMap<Integer, tm_dmr_cp_statusListenerInterface>();
    /**
     * Both maps hold at most one listener per context, because a new put replaces the old one.
     * Each map is read and written only under its own lock, by the register and dispatch methods.
     */
    private static HashMap<Integer, tm_dmr_cp_queueListenerInterface> queueListeners = new HashMap<Integer, tm_dmr_cp_queueListenerInterface>();
    
	/**
	 * A null listener means unregister. The native return code is passed back unchanged.
	 */
	public static int tm_dmrcp_register_callback_j(int nContext, tm_dmr_cp_statusListenerInterface clientListener) 
  	{
		int ncallback_rc;
    	if (clientListener != null) {
    		System.out.format("tm_dmr_cp_j.tm_dmrcp_register_callback_j(): %d, %s\n"
    				, nContext, clientListener.toString());
			synchronized(statusListeners) {
				// The listener is stored before the native register call, so a callback that fires
				// during or right after registration finds it.
				statusListeners.put(nContext, clientListener);
			}
    		// register the callback to the native layer
    		ncallback_rc = tm_dmrcp_register_callback_jni(nContext);
    		// A failed registration removes the entry completely rather than restoring any earlier
    		// listener. Example: if A is registered for context 5 and registering B fails, context
    		// 5 ends up with no listener.
    		if (ncallback_rc != 0) {
    			// remove from the listener map
    			synchronized(statusListeners) {
    				statusListeners.remove(nContext);
    			}
    		}
    	} else {
    		System.out.println("tm_dmr_cp_j.tm_dmrcp_register_callback_j unregistering context: " + nContext);
    		// unregister the callback from the native layer
    		ncallback_rc = tm_dmrcp_unregister_callback_jni(nContext);
    		// remove from the listener map
    		synchronized(statusListeners) {
    			statusListeners.remove(nContext);
    		}
    	}
    	return ncallback_rc;
    }
	
    /**
     * Entry point the native side calls for status changes. Callbacks for contexts with no
     * listener are dropped.
     */
    public static void tm_dmrcp_callback_function_j
    (	int nContext
	,	int nPlayState
    ,	String strMetadata
    ) {
		System.out.format("tm_dmr_cp_j.tm_dmrcp_callback_function_j(): %d, %d, %s\n"
				, nContext, nPlayState, strMetadata);
    	tm_dmr_cp_statusListenerInterface listener;
    	synchronized(statusListeners) {
    		// The lock is held only for the lookup, so a slow listener does not block registration
    		// on other threads.
    		listener = statusListeners.get(nContext);
    	}
    	if (listener != null) {
    		listener.statusCallback(nContext, nPlayState, strMetadata);
    	}
    }
    private static native int tm_dmrcp_register_callback_jni(int nContext);
    private static native int tm_dmrcp_unregister_callback_jni(int nContext);

	/**
	 * Same register, rollback and unregister sequence as tm_dmrcp_register_callback_j, applied to
	 * the queue listener map.
	 */
	public static int tm_queue_register_callback_j(int nContext, tm_dmr_cp_queueListenerInterface clientListener) 
  	{
		int ncallback_rc;
    	if (clientListener != null) {
    		System.out.format("tm_dmr_cp_j.tm_queue_register_callback_j(): %d, %s\n"
    				, nContext, clientListener.toString());
			synchronized(queueListeners) {
				queueListeners.put(nContext, clientListener);
			}
    		// register the callback to the native layer
			ncallback_rc = tm_queue_register_callback_jni(nContext);
    		if (ncallback_rc != 0) {
    			// remove from the listener map
    			synchronized(queueListeners) {
    				queueListeners.remove(nContext);
    			}
    		}
    	} else {
    		System.out.println("tm_dmr_cp_j.tm_dmrcp_register_callback_j unregistering context: " + nContext);
    		// unregister the callback from the native layer
    		ncallback_rc = tm_queue_unregister_callback_jni(nContext);
    		// remove from the listener map
    		synchronized(queueListeners) {
    			queueListeners.remove(nContext);
    		}
    	}
    	return ncallback_rc;
    }
	
    /**
     * Entry point the native side calls for queue changes, passing the play state, the current
     * play index and the count of remaining items.
     */
    public static void tm_queue_callback_function_j
    (	int nContext
	,	int nPlayState
	,	int nPlayIndex
    ,	int nRemaining
    ) {
		System.out.format("tm_dmr_cp_j.tm_queue_callback_function_j(): %d, %d, %d, %d\n"
				, nContext, nPlayState, nPlayIndex, nRemaining);
    	tm_dmr_cp_queueListenerInterface listener;
    	synchronized(queueListeners) {
    		listener = queueListeners.get(nContext);
    	}
    	if (listener != null) {
    		listener.queueCallback(nContext, nPlayState, nPlayIndex, nRemaining);
    	}
    }
    private static native int tm_queue_register_callback_jni(int nContext);
    private static native int tm_queue_unregister_callback_jni(int nContext);
    
    public static native int tm_queue_add_metadata_jni
    (	int nContext
    ,	String strPlaylist
    ,	String strFilename
    ,	String strFormat
    );
    
    public static native int tm_queue_add_bookmark_jni
    (	int nContext
    ,	String strBookmark
    );
    
    public static native int tm_queue_move_to_jni
    (	int nContext
    ,	int nIndex
    );
    
    public static native int tm_queue_delete_item_jni(int nContext);
    
    public static native int tm_queue_clear_jni(int nContext);
    
    public static native int tm_queue_go_index_jni
    (	int nContext
    ,	int nIndex
    );
    
    public static native int tm_queue_go_bookmark_jni
    (	int nContext
    ,	String strBookmark
    );
    
    /**
     * Both the current play index and the remaining count are written to holders.
     */
    public static native int tm_queue_get_playindex_jni
    (	int nContext
    ,	tm_int32_class_j nPlayIndex
    ,	tm_int32_class_j nRemaining
    );
    
    public static native int tm_queue_get_metadata_jni
    (	int nContext
    ,	int nQueueIndex
    ,	tm_string_class_j strMetadata
    );
    
    public static native int tm_queue_get_bookmark_jni
    (	int nContext
    ,	int nQueueIndex
    ,	tm_string_class_j strBookmark
    );
    
    public static native int tm_queue_get_index_jni
    (	int nContext
    ,	tm_int32_class_j nCurrentIndex
    );
    
    public static native int tm_queue_get_count_jni
    (	int nContext
    ,	tm_int32_class_j nCount
    );
    
    public static native int tm_queue_download_jni
    (	int nContext
    ,	tm_nmc_downloadListenerInterface clientListener
    ,	String strUrl
    ,	int nFlags
    ,	int nDeviceIndex
    );
    
    public static native int tm_queue_load_metadata_jni
    (	int nContext
    ,	tm_nmc_metadataListenerInterface clientListener
    ,	int nFlags
    );
    
    /**
     * Unlike tm_dmrcp_extract_metadata_jni, this takes no item index; the extracted text arrives
     * in strResult.
     */
    public static native int tm_queue_extract_metadata_jni
    (	int nContext
    ,	String strPlaylist
    ,	int nFlags
    ,	tm_string_class_j strResult
    );
}
