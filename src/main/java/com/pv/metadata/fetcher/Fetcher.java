/*
 * Base class for background jobs that run once on their own thread and report to weakly held
 * observers. start creates the thread only the first time it is called; run calls the subclass
 * fetch and then reports done or canceled, while errors are reported as they happen. Cancellation
 * only sets a flag, which fetch implementations poll through isCanceled. Every change to the
 * observer list and every notification takes the list's own lock.
 */
package com.pv.metadata.fetcher;

import com.pv.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

abstract public class Fetcher implements Runnable {

    private volatile boolean mIsStarted = false;
    private volatile boolean mIsDone = false;
    private volatile boolean mIsCanceled = false;
    /**
     * Set by cancel; when false, notifyDone and notifyCanceled do nothing, while notifyError still
     * notifies.
     */
    private volatile boolean mNotifyCanceledOrDone = true;
    private volatile boolean mIsFetching = false;

    public final static String TAG = "Fetcher";

    public interface Observer {

        public void onFetcherDone(Fetcher fetcher);

        public void onFetcherError(Fetcher fetcher, Throwable err);

        public void onFetcherCanceled(Fetcher fetcher);

    }

    /**
     * Weak references let observers be collected without unregistering; cleared entries are
     * skipped during notification but are not pruned by it.
     */
    private LinkedList<WeakReference<Fetcher.Observer>> mObservers = new LinkedList<WeakReference<Fetcher.Observer>>();

    public void run() {
        if (!this.isCanceled()) {
            try {
                mIsFetching = true;
                Log.v(TAG, "Fetcher " + this.hashCode() + " fetching.");
                fetch();
                mIsFetching = false;
            } catch (Throwable err) {
                mIsFetching = false;
                // A throw from fetch is reported as an error, yet the run still ends in done()
                // unless the fetcher was canceled, so observers can receive onFetcherError
                // followed by onFetcherDone.
                notifyError(err);
            }
            if (!this.isCanceled()) {
                done();
            } else {
                notifyCanceled();
            }
        } else {
            notifyCanceled();
        }
    }

    protected abstract void fetch();

    public Thread start() {
        Thread t = null;
        if (!mIsStarted) {
            mIsStarted = true;
            t = new Thread(this);
            t.start();
            Log.v(TAG, "Fetcher " + this.hashCode() + " started.");
        }
        return t;
    }

    public boolean cancel() {
        return cancel(true);
    }

    /**
     * The notify flag is stored even when the fetcher has already finished; the return value is
     * true only if this call or an earlier one marked the fetcher canceled.
     */
    public boolean cancel(boolean notifyObservers) {
        mNotifyCanceledOrDone = notifyObservers;
        if (!mIsDone) {
            Log.w(TAG, "Fetcher " + this.hashCode() + " canceling, notify = " + notifyObservers + ".");
            mIsCanceled = true;
        } else {
            Log.w(TAG, "Fetcher " + this.hashCode() + " already finished, couldn't be canceled.");
        }
        return mIsCanceled;
    }

    /**
     * mIsDone makes this run only once, so a subclass that calls done() itself, as BitmapFetcher
     * does on a cache hit, keeps run from notifying a second time.
     */
    protected void done() {
        if (!mIsDone) {
            Log.v(TAG, "Fetcher " + this.hashCode() + " done.");
            mIsDone = true;
            notifyDone();
        }
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public boolean isFetching() {
        return mIsFetching;
    }

    public boolean isDone() {
        return mIsDone;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    public void registerObserver(Fetcher.Observer obs) {
        synchronized (mObservers) {
            if (!isObserverRegistered(obs)) {
                mObservers.add(new WeakReference<Fetcher.Observer>(obs));
            }
        }
    }

    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    public void unregisterObserver(Fetcher.Observer obs) {
        synchronized (mObservers) {
            // Walks backwards so that removing an entry does not shift the entries still to be
            // checked.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                if (mObservers.get(i).get() == obs) {
                    mObservers.remove(i);
                    Log.v(TAG, "Observer " + obs.hashCode() + " unregistered for Fetcher " + this.hashCode() + ".");
                }
            }
        }
    }

    public boolean isObserverRegistered(Fetcher.Observer obs) {
        synchronized (mObservers) {
            for (int i = 0; i < mObservers.size(); i++) {
                if (mObservers.get(i).get() == obs) {
                    return true;
                }
            }
            return false;
        }
    }

    protected void notifyError(Throwable err) {
        Log.e(TAG, "Fetcher " + this.hashCode() + " error: " + err);
        // Callbacks run while this lock is held; a callback that registers or unregisters on this
        // same fetcher changes the list mid-iteration, which LinkedList's iterator rejects with
        // ConcurrentModificationException.
        synchronized (mObservers) {
            Iterator<WeakReference<Fetcher.Observer>> i = mObservers.iterator();
            while (i.hasNext()) {
                Fetcher.Observer obs = i.next().get();
                if (obs != null)
                    obs.onFetcherError(this, err);
            }
        }
    }

    protected void notifyDone() {
        if (mNotifyCanceledOrDone)
            synchronized (mObservers) {
                Iterator<WeakReference<Fetcher.Observer>> i = mObservers.iterator();
                while (i.hasNext()) {
                    Fetcher.Observer obs = i.next().get();
                    if (obs != null) {
                        obs.onFetcherDone(this);
                    }
                }
            }
    }

    protected void notifyCanceled() {
        if (mNotifyCanceledOrDone)
            synchronized (mObservers) {
                Iterator<WeakReference<Fetcher.Observer>> i = mObservers.iterator();
                while (i.hasNext()) {
                    Fetcher.Observer obs = i.next().get();
                    if (obs != null) {
                        obs.onFetcherCanceled(this);
                    }
                }
            }
    }

}
