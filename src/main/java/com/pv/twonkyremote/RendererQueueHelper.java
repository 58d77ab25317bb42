/*
 * Keeps per-renderer bookkeeping for a renderer queue: a list of job requests, the renderer
 * bookmark that new queue items copy, and a set of weakly held listeners that receive renderer
 * events. JobItemRequest records a command with up to three parameters and its creation time.
 * RendererQueueItem records a media bookmark with its metadata, queue and play timestamps, and
 * beam flags. Registering, removing and notifying listeners all lock the listener list.
 * Registration first removes any existing entry for the same listener, so each listener appears
 * once, and references whose targets were collected are pruned whenever the list is scanned.
 */
package com.pv.twonkyremote;

import com.pv.metadata.data.MetadataRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class RendererQueueHelper
{
	private static final String TAG = "QueueHelper";
	/**
	 * GetJobList hands out this list itself rather than a copy, so callers add, remove and mark
	 * jobs directly on it.
	 */
	private ArrayList<JobItemRequest> mJobReq;// Job request list
	/**
	 * Holds weak references so a registered listener such as an activity can be garbage collected
	 * without unregistering. Every access in this class is synchronized on the list itself.
	 */
	protected LinkedList<WeakReference<RendererQueue.RendererListener>> statusListeners;
	/**
	 * Read by the RendererQueueItem constructors at creation time, so changing it through
	 * UpdateBookmark only affects items created afterwards.
	 */
	private String mRenderer; // This helpers renderer bookmark

	public class JobItemRequest
	{
		private RendererQueue.QueueCmds _command;
		private int _param1;
		private String _param2;
		private Object _param3;
		private long _jobaddtime;
		private Boolean _isProcessed = false;

		JobItemRequest(RendererQueue.QueueCmds command, int param1, String param2, Object param3)
		{
			_command = command;
			_param1 = param1;
			_param2 = param2;
			_param3 = param3;
			// Wall-clock milliseconds at the moment the request object is built.
			_jobaddtime = java.lang.System.currentTimeMillis();
		}

		public RendererQueue.QueueCmds getCommand()
		{
			return _command;
		}

		public int getParamInt()
		{
			return _param1;
		}

		public String getParamString()
		{
			return _param2;
		}

		public Object getParamObject()
		{
			return _param3;
		}

		public long getJobAddTime()
		{
			return _jobaddtime;
		}

		public Boolean isProcessed()
		{
			return _isProcessed;
		}

		public void setProcessed(Boolean isFinished)
		{
			_isProcessed = isFinished;
		}
	}

	public class RendererQueueItem
	{
		private String _bookmark;
		private String _renderer;
		private long _queueaddtime;
		private long _playstarttime;
		private long _playendtime;
		private boolean _isQueued;
		private MetadataRecord _metadata;
		private boolean _isBeam;
		private boolean _isBeamMetadata;

		RendererQueueItem(String bookmark)
		{
			_bookmark = bookmark;
			// Copies the outer helper's current renderer bookmark; setRenderer can override it
			// later for this item only.
			_renderer = mRenderer;
			_queueaddtime = java.lang.System.currentTimeMillis();
			_isQueued = false;
			_metadata = null;
			_isBeamMetadata = false;
		}

		public RendererQueueItem(String bookmark, MetadataRecord metadata)
		{
			_bookmark = bookmark;
			_renderer = mRenderer;
			_queueaddtime = java.lang.System.currentTimeMillis();
			_isQueued = false;
			_metadata = metadata;
			_isBeamMetadata = false;
		}

		public String getBookMark()
		{
			return _bookmark;
		}

		public String getRenderer()
		{
			return _renderer;
		}

		public void setRenderer(String renderer)
		{
			_renderer = renderer;
		}

		public long getQueueAddTime()
		{
			return _queueaddtime;
		}

		public void SetIsQueued(boolean isQueued)
		{
			_isQueued = isQueued;
		}

		public boolean GetIsQueued()
		{
			return _isQueued;
		}

		public void SetPlayStartTime(long playstarted)
		{
			_playstarttime = playstarted;
		}

		public long GetPlayStartTime()
		{
			return _playstarttime;
		}

		public void SetPlayEndTime(long playended)
		{
			_playendtime = playended;
		}

		public long GetPlayEndTime()
		{
			return _playendtime;
		}

		/**
		 * Counts as played only when the end time is strictly later than the start time. Both
		 * default to 0, so an item never started reports false, and start 5000 with end 5000 also
		 * gives false.
		 */
		public boolean GetIsPlayed()
		{
			if (_playendtime > _playstarttime)
				return true;
			else
				return false;
		}

		public MetadataRecord getMetadata()
		{
			return _metadata;
		}

		public void SetIsBeam(boolean isBeam)
		{
			_isBeam = isBeam;
		}

		public boolean GetIsBeam()
		{
			return _isBeam;
		}

		public void SetIsBeamMetadataSet(boolean isSet)
		{
			_isBeamMetadata = isSet;
		}

		public boolean GetIsBeamMetadataSet()
		{
			return _isBeamMetadata;
		}
	}

	public RendererQueueHelper(String rendererBookmark)
	{
		mJobReq = new ArrayList<JobItemRequest>();
		mRenderer = rendererBookmark;
		statusListeners = new LinkedList<WeakReference<RendererQueue.RendererListener>>();
	}

	public ArrayList<JobItemRequest> GetJobList()
	{
		return mJobReq;
	}

	/**
	 * Only replaces the bookmark that later RendererQueueItem constructors copy; the local flag is
	 * never set, so the result is false.
	 */
	public boolean UpdateBookmark(String rendererBookMark)
	{
		boolean iDidit = false;
		mRenderer = rendererBookMark;
		return iDidit;
	}

	public boolean registerListener(RendererQueue.RendererListener listener)
	{
		// make sure its only there once
		unregisterListener(listener);

		synchronized (statusListeners)
		{
			statusListeners.add(new WeakReference<RendererQueue.RendererListener>(listener));
		}
		return true;
	}

	public boolean unregisterListener(RendererQueue.RendererListener listener)
	{
		synchronized (statusListeners)
		{
			Iterator<WeakReference<RendererQueue.RendererListener>> it = statusListeners.iterator();
			// Iterate over and remove obsolete listener references
			while (it.hasNext())
			{
				WeakReference<RendererQueue.RendererListener> weakref = it.next();
				// Drops both the entry for this listener and any reference whose target was
				// collected, so unregistering also compacts the list.
				if (listener == weakref.get() || weakref.get() == null)
				{
					it.remove();
				}
			}
		}
		return true;
	}

	/**
	 * Send event info to every renderer listener
	 * */

	public void sendEvent(RendererQueue.RendererActivity event)
	{
		synchronized (statusListeners)
		{
			// Iterating over a copy lets the loop remove cleared references from statusListeners
			// without a ConcurrentModificationException. Callbacks run while the lock is held, so
			// other threads that register or unregister wait until every live listener has been
			// called.
			Iterator<WeakReference<RendererQueue.RendererListener>> it = new ArrayList<WeakReference<RendererQueue.RendererListener>>(statusListeners).iterator();
			while (it.hasNext())
			{
				WeakReference<RendererQueue.RendererListener> weakref = it.next();
				RendererQueue.RendererListener listener = weakref.get();
				if (listener != null)
				{
					listener.rendererEventCallback(event);
				} else
				{
					// WeakReference does not override equals, so this removes exactly the cleared
					// reference met in the copy.
					statusListeners.remove(weakref);
				}

			}
		}
	}
}
