/*
 * Static shutdown helpers. stopRenderers gets the application's current renderer queue for music,
 * photos and videos in turn. Each queue that exists is stopped and then cleared. stopNMC hands
 * teardown to NMC.onDestroy.
 */
package com.pv.twonkyremote;

import com.pv.nmcwrapper.NMC;
import com.pv.utils.Log;

public class TwonkySystem {
	
	private static final String TAG = "TwonkySystem";
	
	/**
	 * Shared scratch field, reused for each queue type. After stopRenderers it holds the videos
	 * queue or null.
	 */
	private static RendererQueue mRendererQueue;

	public static void stopRenderers(){
		Log.w(TAG, "stopRenderers");

		mRendererQueue = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.MUSIC);
		// A queue type with no current queue is skipped.
		if( mRendererQueue != null) {
			mRendererQueue.StopSync();
			mRendererQueue.ClearQueueList();
			mRendererQueue.ClearQueueSync();
		}

		mRendererQueue = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.PHOTOS);
		if( mRendererQueue != null) {
			mRendererQueue.StopSync();
			mRendererQueue.ClearQueueList();
			mRendererQueue.ClearQueueSync();
		}

		mRendererQueue = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.VIDEOS);
		if( mRendererQueue != null) {
			mRendererQueue.StopSync();
			mRendererQueue.ClearQueueList();
			mRendererQueue.ClearQueueSync();
		}

	}

	public static void stopNMC(){		
		NMC.onDestroy();
	}
	
}
