/*
 * Wraps a native media-renderer control-point context behind Java methods that throw NMCException
 * whenever a native call returns a nonzero code. createContext creates the native context, reads
 * its handle out of an int holder and registers a status listener. That listener filters events by
 * context ID and routes playback-state codes to notifyStateChanged, and contact-lost or detected
 * codes to the inherited notifiers. The navigation methods move the native cursor and then record
 * the new position through saveCurrentLocation, using getBookmark and getLevel, which subclasses
 * override. Metadata lookups either throw or, in getCurrentItemMetadata, fall back to null.
 */
package com.pv.nmcwrapper.context;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmcwrapper.NMCException;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;

public class NMCRendererContext extends NMCContext {
    public static final String TAG = "NMCRendererContext";
    /**
     * Observers registered with the base context receive onStateChange only if they implement this
     * interface; state is the raw native code, 0 through 6, passed straight through from the
     * status callback.
     */
    public interface Observer extends NMCContext.Observer {
        public void onStateChange(NMCRendererContext renderer, int state, String metadata);
    }
    public NMCRendererContext() throws NMCException {
        super();
    }

    @Override
    protected int createContext() throws NMCException {
        // The native call writes the new handle into this holder's Value; the handle is returned
        // only after both creation and callback registration report zero.
        tm_int32_class_j handle = new tm_int32_class_j(0);
        int err = tm_dmr_cp_j.tm_dmrcp_create_context_jni(handle);
        if (err != 0) {
            throw new NMCException("Error creating new context.", err);
        }
        err = tm_dmr_cp_j.tm_dmrcp_register_callback_j(handle.Value, new tm_dmr_cp_statusListenerInterface() {
            @Override
            public void statusCallback(int context, int notification, String metadata) {
                // Events whose context differs from this instance's ID are dropped without any
                // logging.
                if (context == getContextID()) {
                    // Codes 0 through 6 are playback states and are forwarded unchanged as the
                    // state argument, so a PLAYING event arrives as 1 and observers get
                    // onStateChange(this, 1, metadata); the two high codes become contact-lost and
                    // detected notifications, and any other code is only logged as a warning.
                    switch (notification) {
                        case 0:
                            Log.i(TAG, "NMC renderer status callback STOPPED. Context=" + context +
                                    " Metadata=" + metadata);
                            notifyStateChanged(notification, metadata);
                            break;
                        case 1:
                            Log.i(TAG, "NMC renderer status callback PLAYING. Context=" + context +
                                    " Metadata=" + metadata);
                            notifyStateChanged(notification, metadata);
                            break;
                        case 2:
                            Log.i(TAG, "NMC renderer status callback TRANSITIONING. Context=" + context +
                                    " Metadata=" + metadata);
                            notifyStateChanged(notification, metadata);
                            break;
                        case 3:
                            Log.i(TAG, "NMC renderer status callback PAUSED_PLAYBACK. Context=" + context +
                                    " Metadata=" + metadata);
                            notifyStateChanged(notification, metadata);
                            break;
                        case 4:
                            Log.i(TAG, "NMC renderer status callback PAUSED_RECORDING. Context=" + context +
                                    " Metadata=" + metadata);
                            notifyStateChanged(notification, metadata);
                            break;
                        case 5:
                            Log.i(TAG, "NMC renderer status callback RECORDING. Context=" + context +
                                    " Metadata=" + metadata);
                            notifyStateChanged(notification, metadata);
                            break;
                        case 6:
                            Log.i(TAG, "NMC statusCallback NO_MEDIA_PRESENT. Context=" + context +
                                    " Metadata=" + metadata);
                            notifyStateChanged(notification, metadata);
                            break;
                        case 16385:
                            Log.i(TAG, "NMC renderer status callback CONTACT_LOST. Context=" + context +
                                    " Metadata=" + metadata);
                            notifyContactLost(metadata);
                            break;
                        case 16386:
                            Log.i(TAG, "NMC renderer status callback DETECTED. Context=" + context +
                                    " Metadata=" + metadata);
                            notifyDetected(metadata);
                            break;
                        default:
                            Log.w(TAG, "Unknown NMC renderer status callback. Context=" + context + ", Event=" + notification +
                                    ", " + "Metadata=" + metadata);
                    }
                }
            }
        });
        if (err != 0) {
            throw new NMCException("Error registering callback.", err);
        }
        return handle.Value;
    }

    @Override
    protected void deleteContext() throws NMCException {
        Log.i(TAG, "delete Context");
        Instrumentation.Stopwatch timer = Instrumentation.getInstance().getStopwatch("tm_dmscp_delete_context_jni").start();
        int err = tm_dmr_cp_j.tm_dmrcp_delete_context_jni(getContext());
        // The power-down error code is accepted like success, so deleting the context after the
        // device has powered down does not throw.
        if (err != 0 && CP_ERR_POWER_DOWN != err) {
            throw new NMCException("Error deleting context.", err);
        }
        timer.stop();
    }

    public int getIndex() throws NMCException {
        // The native call fills the holder; a nonzero code throws instead of returning the
        // placeholder 0, and getCount below follows the same pattern.
        tm_int32_class_j index = new tm_int32_class_j(0);
        int nerr = tm_dmr_cp_j.tm_dmrcp_get_index_jni(getContext(), index);
        if (nerr != 0) {
            throw new NMCException("Get index failed.", nerr);
        }
        return index.Value;
    }

    public int getCount() throws NMCException {
        tm_int32_class_j count = new tm_int32_class_j(0);
        int nerr = tm_dmr_cp_j.tm_dmrcp_get_count_jni(getContext(), count);
        if (nerr != 0) {
            throw new NMCException("Get count failed.", nerr);
        }
        return count.Value;
    }

    @Override
    public String getName() throws NMCException {
        // The name is a fixed label that does not depend on the context's state; the queue
        // subclass replaces it with the renderer's friendlyName metadata.
        return "Digital Media Players";
    }

    /**
     * Level 0 is the value stored with saveCurrentLocation after navigation in this context; the
     * queue subclass returns 1 instead.
     */
    public int getLevel() {
        return 0;
    }

    public String getCurrentItemName() throws NMCException {
        return getCurrentItemMetadata("Title");
    }

    public String getBookmark() throws NMCException {
        tm_string_class_j bookmark = new tm_string_class_j(new String());
        int nerr = tm_dmr_cp_j.tm_dmrcp_get_bookmark_jni(getContext(), bookmark);
        if (nerr != 0) {
            throw new NMCException("Bookmark retrieval failed.", nerr);
        }
        return bookmark.Value;
    }

    /**
     * Three pseudo-keys are served by other getters, and any other key is extracted natively with
     * defaultIndex. Every failure, whether a nonzero native code or an NMCException, yields null
     * rather than an exception, so callers must check for null. For example, the key "nmc:icon"
     * returns getCurrentItemIcon(72, 72).
     */
    public String getCurrentItemMetadata(String key, int defaultIndex) {
        String value = null;
        try {
            if (key.equals("nmc:bookmark")) {
                value = getBookmark();
            } else if (key.equals("nmc:icon")) {
                value = getCurrentItemIcon(72, 72);
            } else if (key.equals("nmc:hashCode")) {
                value = getCurrentItemHashCode();
            } else {
                tm_string_class_j text = new tm_string_class_j(new String());
                int returncode = tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(getContext(), key, defaultIndex, 0, text);
                if (returncode != 0) {
                    value = null;
                } else {
                    value = text.Value;
                }
            }
        } catch (NMCException e) {
            value = null;
        }
        return value;
    }

    public String getAllCurrentItemMetadata() throws NMCException {
        tm_string_class_j text = new tm_string_class_j(new String());
        int returncode = tm_dmr_cp_j.tm_dmrcp_get_metadata_jni(getContext(), 0, text);
        if (returncode != 0) {
            throw new NMCException("Metadata retrieval failed.", returncode);
        }
        return text.Value;
    }

    public void goToIndex(int index) throws NMCException {
        int nerr = tm_dmr_cp_j.tm_dmrcp_go_index_jni(getContext(), index);
        if (nerr != 0) {
            throw new NMCException("Go to index " + index + " failed.", nerr);
        }
        // The location is saved only after a successful native move; if getBookmark throws here,
        // the move has already taken effect and no location is saved.
        saveCurrentLocation(getBookmark(), getLevel());
    }

    public void goToBookmark(String bookmark, boolean playContent) throws NMCException {
        int nerr = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(getContext(), bookmark);
        if (nerr != 0) {
            throw new NMCException("Go to bookmark failed. Bookmark=\"" + bookmark + "\"", nerr);
        }
        saveCurrentLocation(getBookmark(), getLevel());
    }

    /**
     * The command is passed to the native ioctl call and its text reply is returned; on a nonzero
     * result the NMCException carries no error code, and the stopwatch is stopped only on success.
     */
    public String ioCtl(String command) throws NMCException {
        Instrumentation.Stopwatch timer = Instrumentation.getInstance().getStopwatch("tm_dmrcp_ioctl_jni").start();
        tm_string_class_j text = new tm_string_class_j("");
        int returncode = tm_dmr_cp_j.tm_dmrcp_ioctl_jni(getContext(), command, 0, text);
        if (returncode != 0) {
            throw new NMCException("I/O control failed.");
        }
        timer.stop();
        return text.Value;
    }

    /**
     * Synchronized on this instance so concurrent state notifications run one at a time. The loop
     * walks the shared observer list by index and skips entries whose get() returns null, as well
     * as observers that do not implement this class's Observer interface.
     */
    protected synchronized void notifyStateChanged(int state, String metaData) {
        Log.i(TAG, "Notifying state change. Event = " + state + ", Metadata = " + metaData + ".");
        for (int i = 0; i < mObservers.size(); i++) {
            NMCContext.Observer observer = mObservers.get(i).get();
            if (observer != null && observer instanceof Observer) {
                ((Observer) observer).onStateChange(this, state, metaData);
            }
        }
    }
}
