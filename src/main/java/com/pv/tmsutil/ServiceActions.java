package com.pv.tmsutil;

import android.content.Context;

public class ServiceActions {
	
	private static String getPrefix(Context ctx) {
		String prefix = ctx.getApplicationContext().getPackageName(); 
		prefix += ".ServiceActions.";		
		return prefix;
	}	
	
	// Key for the value of the broadcasted isCanceled extra
	public static final String ISCANCELED_KEY = "isCanceled";
	// Key for the value of the broadcasted msg extra
	public static final String MSG_KEY = "msg";
	// Key for the value of the broadcasted startState extra
	public static final String STARTSTATE_KEY = "startState";
	// Key for the value of the broadcasted stateChanged extra
	public static final String STATECHANGED_KEY = "stateChanged";
	// Value when TMS was started from the off state
	public static final String STARTSTATE_STARTED_VALUE = "started";	
	// Value when TMS was restarted
	public static final String STARTSTATE_RESTARTED_VALUE = "restarted";
	// Value when TMS was already running
	public static final String STARTSTATE_RUNNING_VALUE = "running";
	// Key for Twonkymedia Server's RPC url 
	public static final String RPCURL_KEY = "rpcUrl";
	// Key for Twonkymedia Server's language
	public static final String LANGUAGE_KEY = "language";
	// Key for Twomkymedia Server's Content Directory 
	public static final String CONTENTDIR_KEY = "contentdir";
	// Key for Twomkymedia Server's BSSID in wifi provisioning
	public static final String BSSID_KEY = "bssid";
	// Key for Twomkymedia Server's FriendlyName in wifi provisioning
	public static final String FRIENDLYNAME_KEY = "friendlyname";
	// Key for Twomkymedia Server's flag to always connect in wifi provisioning
	public static final String REMEMBER_KEY = "remember";
	
	
	/* Broadcast Intents */
	public static String BROADCAST_INSTALLATION_STARTED(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_INSTALLATION_STARTED";
	}
		
	public static String BROADCAST_INSTALLATION_COMPLETED(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_INSTALLATION_COMPLETED";
	}
	
	public static String BROADCAST_SERVER_STOPPED(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_SERVER_STOPPED";
	}
	
	public static String BROADCAST_SERVER_STARTED(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_SERVER_STARTED";
	}

	public static String BROADCAST_SERVER_ERROR(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_SERVER_ERROR";
	}

	public static String BROADCAST_SERVER_NOT_RUNNING(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_SERVER_NOT_RUNNING";
	}

	public static String BROADCAST_SERVER_SHARE_CHANGE(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_SERVER_SHARE_CHANGE";
	}	
	
	public static String BROADCAST_SERVER_RESTARTING(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_SERVER_RESTARTING";
	}	

	public static String BROADCAST_SERVER_SCANNING(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_SERVER_SCANNING";
	}	

	public static String BROADCAST_SERVER_SCAN_COMPLETE(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_SERVER_SCAN_COMPLETE";
	}	

	public static String BROADCAST_SERVER_SCAN_ERROR(Context ctx) {
		return getPrefix(ctx) + "BROADCAST_SERVER_SCAN_ERROR";
	}	

	/* Intents for the TMS service */
	public static String ACTION_START_TMS(Context ctx) {
		return getPrefix(ctx) + "ACTION_START_TMS";
	}	
	
	public static String ACTION_RESTART_TMS(Context ctx) {
		return getPrefix(ctx) + "ACTION_RESTART_TMS";
	}		
	
	public static String ACTION_STOP_TMS(Context ctx) {
		return getPrefix(ctx) + "ACTION_STOP_TMS";
	}	
	
	public static String ACTION_SET_PARAMS(Context ctx) {
		return getPrefix(ctx) + "ACTION_SET_PARAMS";
	}
	
	public static String ACTION_WIFI_CHANGE(Context ctx) {
		return getPrefix(ctx) + "ACTION_WIFI_CHANGE";
	}
	
	public static String ACTION_MEDIA_CHANGE(Context ctx) {
		return getPrefix(ctx) + "ACTION_MEDIA_CHANGE";
	}
	
	public static String ACTION_EDIT_SETTINGS(Context ctx) {
		return getPrefix(ctx) + "ACTION_EDIT_SETTINGS";
	}
	
	public static String ACTION_NATIVE_ERROR(Context ctx) {
		return getPrefix(ctx) + "ACTION_NATIVE_ERROR";
	}	

	public static String ACTION_SHUTDOWN(Context ctx) {
		return getPrefix(ctx) + "ACTION_SHUTDOWN";
	}	
		
	public static String ACTION_SCAN_STATUS(Context ctx) {
		return getPrefix(ctx) + "ACTION_SCAN_STATUS";
	}	
	
	public static String ACTION_SHARE_SETTINGS_AVAILABLE(Context ctx) {
		return getPrefix(ctx) + "ACTION_SHARE_SETTINGS_AVAILABLE";
	}	
	
	public static String ACTION_SHARE_SETTINGS_CANCELED(Context ctx) {
		return getPrefix(ctx) + "ACTION_SHARE_SETTINGS_CANCELED";
	}	
	
	public static String ACTION_SHARE_SETTINGS_ERROR(Context ctx) {
		return getPrefix(ctx) + "ACTION_SHARE_SETTINGS_ERROR";
	}	

}
