package com.pv.twonkyremote;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Listeners are held by weak reference, so registering does not keep a listener alive; the caller
 * must keep its own strong reference or it silently stops getting events.
 */
public class RendererRegistry {
	
	public static enum RendererRegistryCallbackType {
		ePlayActivity
	}
	
	public static class RendererRegistryCallback {
		public RendererRegistryCallback(String bookmark, RendererQueue.QueueType queuetype, RendererRegistryCallbackType type, int intvalue) { this.bookmark = bookmark; this.queuetype = queuetype; this.cb_type = type; this.cb_intvalue = intvalue;}
		public String 							bookmark;
		public RendererQueue.QueueType			queuetype;
		public RendererRegistryCallbackType		cb_type;
		public int								cb_intvalue;
	}
	
	private static final String TAG = "QueueRegistry";
	
	public interface RendererRegistryListener {
		public void rendererUpdate(RendererRegistryCallback event);
	}	
    // List of WeakReference known RendererRegistryListeners
    protected LinkedList<WeakReference<RendererRegistryListener>> statusListeners = new LinkedList<WeakReference<RendererRegistryListener>>();
	
	/**
	 * Removes any earlier entry first, so a listener is listed at most once. Always returns true.
	 */
	public boolean registerListener(RendererRegistryListener listener) {
		// Make sure that the listener is only listed one time:
		unregisterListener(listener);
		
    	// To hold on to listeners, keep a reference to them in the statusListeners list
    	// being careful to synchronize anything touching that list    	
		synchronized(statusListeners) {
    		statusListeners.add(new WeakReference<RendererRegistryListener>(listener));
    	}
		return true;
	}
	
    public boolean unregisterListener(RendererRegistryListener listener) {
    	// Iterate through, removing any reference to the specified listener
		synchronized(statusListeners) {
	    	Iterator<WeakReference<RendererRegistryListener>> iter = statusListeners.iterator();
	
	    	while (iter.hasNext()) {
	    		WeakReference<RendererRegistryListener> weakref = iter.next();
	    		// Besides the given listener, this also drops entries whose listener has been
	    		// collected.
	    		if (listener == weakref.get() || weakref.get() == null) {
	    			iter.remove();
	    		}
	    	}
		}
		return true;
    }

    /**
     * Listeners run in registration order, on the caller's thread, while the list lock is held.
     * The iterator is live, so rendererUpdate must not register or unregister listeners.
     */
    public void sendEvent(RendererRegistryCallback event) {
    	synchronized (statusListeners) {	    	
        	Iterator<WeakReference<RendererRegistryListener>> iter = statusListeners.iterator();
        	
        	while (iter.hasNext()) {
            	RendererRegistryListener listener = iter.next().get();
            	
            	if (listener != null) {
            		listener.rendererUpdate(event);
            	} else {
            		iter.remove();  // Listener referenced by this iterator no longer exists
            	}
        	}
        }
    }
}
