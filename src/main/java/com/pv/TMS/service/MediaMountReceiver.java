package com.pv.TMS.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pv.tmsutil.ServiceActions;
import com.pv.utils.Log;

public class MediaMountReceiver extends BroadcastReceiver {
	private static final String TAG = "TMS_Media";
	private boolean mRegistered = false;

	/**
	 * An SD card that is mounted, unmounted or taken out changes what the server can share: the
	 * service is started with the media-change action.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Media mount change: " + intent.getAction());
		Intent s = new Intent(ServiceActions.ACTION_MEDIA_CHANGE(context));
		ComponentName comp = context.startService(s);
		if (comp != null) {
			Log.d(TAG, "startService" + comp.flattenToString());
		}
	}

	public void registerThisReceiver(Context c) {
		Log.d(TAG, "registerThisReceiver");
		if (!mRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			filter.addDataScheme("file");

			c.registerReceiver(this, filter);
			mRegistered = true;
		}
	}

	/**
	 * Does nothing when the receiver is not registered.
	 */
	public void unregisterThisReceiver(Context c) {
		Log.d(TAG, "unregisterThisReceiver");
		if (mRegistered) {
			c.unregisterReceiver(this);
			mRegistered = false;
		}
	}
}
