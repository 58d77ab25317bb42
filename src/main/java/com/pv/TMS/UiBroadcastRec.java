/*
 * Turns broadcast actions into the integer job numbers that TmsUI.doUpdateUI switches on and
 * passes each job to the listener with the intent's extras. Service action names come from
 * ServiceActions for the given context and are looked up once, in the constructor. Actions with no
 * entry in the map are logged and dropped.
 */
package com.pv.TMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pv.tmsutil.ServiceActions;
import com.pv.utils.Log;

import java.util.HashMap;

public class UiBroadcastRec extends BroadcastReceiver {
	private static final String TAG = "UiBroadcastReceiver";
	HashMap<String, Integer> mIntentMap;
	private BroadcastListener mListener;
	
	public UiBroadcastRec(BroadcastListener aListener, Context context) {
		mListener = aListener;
		// maps broadcast actions to the job ids handled by TmsUI.doUpdateUI
		mIntentMap = new HashMap<String, Integer>();
		mIntentMap.put(ServiceActions.BROADCAST_INSTALLATION_STARTED(context), 13);
		mIntentMap.put(ServiceActions.BROADCAST_INSTALLATION_COMPLETED(context), 0);
		mIntentMap.put(ServiceActions.BROADCAST_SERVER_STOPPED(context), 3);
		mIntentMap.put(ServiceActions.BROADCAST_SERVER_STARTED(context), 4);
		mIntentMap.put(ServiceActions.BROADCAST_SERVER_RESTARTING(context), 17);
		mIntentMap.put(ServiceActions.BROADCAST_SERVER_ERROR(context), 12);
		mIntentMap.put(ServiceActions.BROADCAST_SERVER_NOT_RUNNING(context), 15);
		mIntentMap.put(ServiceActions.BROADCAST_SERVER_SHARE_CHANGE(context), 16);
		mIntentMap.put(ServiceActions.BROADCAST_SERVER_SCAN_COMPLETE(context), 1);
		mIntentMap.put(ServiceActions.BROADCAST_SERVER_SCAN_ERROR(context), 2);
		mIntentMap.put(ServiceActions.BROADCAST_SERVER_SCANNING(context), 5);
		mIntentMap.put("No sdcard", 10);
		mIntentMap.put("sdcard mounted", 11);
		mIntentMap.put(Intent.ACTION_MEDIA_BAD_REMOVAL, 6);
		mIntentMap.put(Intent.ACTION_MEDIA_MOUNTED, 7);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Actions registered by TmsUI but absent from the map, such as ACTION_MEDIA_REMOVED,
		// return null here.
		Integer id = mIntentMap.get(action);
		if(id == null) {
			Log.d(TAG, "Unhandled broadcast message received: " + action);
		} else {
			// Extras are passed as they are and may be null; jobs that read them need the sender
			// to supply them.
			mListener.updateUI(id, intent.getExtras());
		}
	}
	

}
