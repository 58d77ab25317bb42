/*
 * Runs a scheduler thread that moves Fetchers from a waiting list into an active list, never
 * letting more than mMaxFetchers run at once, and starts each admitted Fetcher on its own thread.
 * The scheduler is started by the constructor and holds this object's monitor while it schedules.
 * Between rounds it sleeps in wait(). Adding work, resuming, changing the limit, stopping and the
 * Fetcher completion callbacks all take the same monitor and call notify(), which makes the
 * scheduler re-check its conditions. Completion or cancellation reported through the Observer
 * callbacks frees an active slot. stop() ends the loop and then clear() drops queued work and
 * cancels running Fetchers.
 */
package com.pv.metadata.fetcher;

import android.util.Log;

import java.util.LinkedList;

public class FetcherQueue
implements Runnable, Fetcher.Observer 
{

	public static final String TAG = "FetcherQueue";
		
	private LinkedList<Fetcher> mQueuedFetchers = new LinkedList<Fetcher>();
	private LinkedList<Fetcher> mActiveFetchers = new LinkedList<Fetcher>();
	/**
	 * Cap on the active list size. The default of 1 runs Fetchers one after another, and a value
	 * of 0 or less keeps the inner loop in run() from starting any more Fetchers.
	 */
	int mMaxFetchers = 1;
	private boolean mPaused = false;
	private boolean mRunning = false;
	/**
	 * When true, run() returns as soon as both the queued and active lists are empty.
	 */
	private boolean mStopWhenEmpty = false;
	
	public FetcherQueue() {
		// The scheduler thread starts right away, so a Fetcher added later begins as soon as a
		// slot is free.
		start();
	}
	
	protected void finalize()
	throws Throwable
	{
		stop();
		super.finalize();
	}
	
	/**
	 * Pausing only stops new starts; Fetchers already active keep running, and no notify is needed
	 * because the scheduler simply skips starting while mPaused is set.
	 */
	public synchronized void pause() {
		if (!mPaused) {
			Log.w(TAG, "Pausing queue " + hashCode() + ".");
			mPaused = true;
		}
	}
	
	public boolean isPaused() {
		return mPaused;
	}
	
	public synchronized void resume() {
		if (mPaused) {
			Log.w(TAG, "Resuming queue " + hashCode() + ".");
			mPaused = false;
			// Wakes the scheduler so that Fetchers held back while paused can now start.
			this.notify();				
		}
	}
	
	public void clear() {
		LinkedList<Fetcher> active;
		synchronized (this) {
			Log.v(TAG, "Clearing " + mQueuedFetchers.size() + " queued Fetchers in queue " + hashCode() + ".");
			mQueuedFetchers.clear();
			Log.v(TAG, "Canceling " + mActiveFetchers.size() + " active Fetchers in queue " + hashCode() + ".");
			// A copy is taken so that cancel() runs after the monitor is released, and the
			// scheduler is not blocked while Fetchers cancel.
			active = new LinkedList<Fetcher>(mActiveFetchers);
			mActiveFetchers.clear();
		}
		// Each fetcher is unregistered before cancel(), so its cancellation is not reported back
		// here. The active list is emptied directly above instead.
		for(Fetcher f : active) {
			f.unregisterObserver(this);
			f.cancel();
		}
	}
	
	private Thread start() {
		Log.v(TAG, "Fetcher queue " + hashCode() + " starting.");
		// Set before the thread starts, so the loop in run() sees true on its first check.
		mRunning = true;
		Thread t = new Thread(this);
		t.start();
		return t;
	}
	
	public void stop() {
		Log.w(TAG, "Fetcher queue " + hashCode() + " stopping.");
		synchronized (this) {
			mRunning = false;
			// Wakes the scheduler out of wait() so it re-reads mRunning and leaves its loop.
			this.notify();
		}
		clear();
	}
	
	public synchronized void addFetcher(Fetcher fetcher) {
		mQueuedFetchers.add(fetcher);
		Log.v(TAG, "Fetcher " + fetcher.hashCode() + " added to queue: "
			+ mQueuedFetchers.size() + " queued, " + mActiveFetchers.size() + " active.");
		this.notify();
	}
	
	public synchronized void setMaxFetchers(int max) {
		mMaxFetchers = max;
		this.notify();
	}
	
	/**
	 * The monitor is held for the whole method except inside wait(), so the other synchronized
	 * methods only get in while the scheduler is waiting.
	 */
	public synchronized void run()
	{
		Log.d(TAG, "Fetcher queue " + hashCode() + " running.");
		
		try {
		    // Example: with mStopWhenEmpty true, 0 queued and 1 active, the loop keeps going; once
		    // onFetcherDone empties the active list and notifies, the condition fails and run()
		    // ends.
		    while(mRunning && !(mStopWhenEmpty && mQueuedFetchers.size() == 0 && mActiveFetchers.size() == 0)) {
		    	// Example: with mMaxFetchers 2 and three queued, two are started here, and the
		    	// third waits until a callback removes an active Fetcher and notifies.
		    	while(mQueuedFetchers.size() > 0
		    	&&	mRunning
		    	&& !mPaused
		    	&&	mActiveFetchers.size() < mMaxFetchers) {
			    	Fetcher fetcher = mQueuedFetchers.getFirst();
			    	mQueuedFetchers.removeFirst();
			    	mActiveFetchers.add(fetcher);
			    	// The observer is registered before the thread starts, so a Fetcher that
			    	// finishes at once still reports back.
			    	fetcher.registerObserver(this);
			    	Thread t = new Thread(fetcher);
			    	t.start(); // will call back on completion
			    	Log.v(TAG, "Fetcher queue " + hashCode() + " starting Fetcher " + fetcher.hashCode() + ": "
			    		+ mQueuedFetchers.size() + " queued, " + mActiveFetchers.size() + " active.");
		    	}
		        // Releases the monitor until some notify(), after which both loop conditions are
		        // checked again.
		        this.wait();
		    }
		} catch (InterruptedException e) {
			Log.w(TAG, "Fetcher queue " + hashCode() + " caught InterruptedException: " + e);
		}
		
		Log.d(TAG, "Fetcher queue " + hashCode() + " finished.");
	}
		
	synchronized public void onFetcherDone(Fetcher fetcher) {
		Log.v(TAG, "Fetcher queue " + hashCode() + " received Fetcher " + fetcher.hashCode() + " done.");
		// Freeing the slot and notifying lets run() start the next queued Fetcher.
		mActiveFetchers.remove(fetcher);
		this.notify();
	}
	
	synchronized public void onFetcherCanceled(Fetcher fetcher) {
		Log.w(TAG, "Fetcher queue " + hashCode() + " received Fetcher " + fetcher.hashCode() + " canceled.");
		mActiveFetchers.remove(fetcher);
		this.notify();
	}
	
	/**
	 * Only logs. The active list is unchanged, so the slot stays taken unless the Fetcher also
	 * reports done or canceled.
	 */
	public void onFetcherError(Fetcher fetcher, Throwable e) {
		Log.e(TAG, "Fetcher queue " + hashCode() + " received Fetcher " + fetcher.hashCode() + " error: " + e);
	}
	
	public synchronized void stopWhenEmpty(boolean stop) {
		Log.v(TAG, "Fetcher queue " + hashCode() + " stop when empty set to " + stop + ".");
		mStopWhenEmpty = stop;
		this.notify();
	}
	
}
