/*
 * Specializes the renderer context for the playback queue of one renderer. The constructor
 * navigates to the given renderer bookmark, and the overridden accessors and navigation methods
 * then use the native queue calls instead of the renderer-list ones. Because getBookmark and
 * getLevel are overridden, every saveCurrentLocation call made on an instance records the queue
 * bookmark and level 1. getQueuePlaybackIndex reports the playing position, and
 * goToCurrentPlayingItem moves the cursor there.
 */
package com.pv.nmcwrapper.context;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.parser.XmlFormat;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

public class NMCRendererQueueContext extends NMCRendererContext {
    /**
     * This instance field hides the parent's static TAG, so logging written in this class uses the
     * queue tag while inherited methods keep the parent's tag.
     */
    public final String TAG = "NMCRendererQueueContext";
    /**
     * When null, setRenderer skips navigation entirely.
     */
    String mRendererBookmark;

    /**
     * Immutable pair returned by getQueuePlaybackIndex: the playing item's index and the remaining
     * count, both as reported natively.
     */
    public static class PlaybackIndex {
        private int mIndex;
        private int mRemaining;

        public PlaybackIndex(int index, int remaining) {
            mIndex = index;
            mRemaining = remaining;
        }

        public int getIndex() {
            return mIndex;
        }

        public int getRemaining() {
            return mRemaining;
        }
    }

    public NMCRendererQueueContext(String rendererBookmark) throws NMCException {
        super();
        setRenderer(rendererBookmark);
    }

    public void setRenderer(String rendererBookmark) throws NMCException {
        mRendererBookmark = rendererBookmark;
        if (mRendererBookmark != null) {
            // super.goToBookmark moves with the renderer-level native call rather than the queue
            // call overridden below; its follow-up save still dispatches to this class's
            // getBookmark and getLevel.
            super.goToBookmark(mRendererBookmark, false);
        }
    }

    public String getRendererBookmark() {
        return mRendererBookmark;
    }

    public PlaybackIndex getQueuePlaybackIndex() throws NMCException {
        tm_int32_class_j index = new tm_int32_class_j(0);
        tm_int32_class_j remaining = new tm_int32_class_j(0);
        // One native call fills both holders, so index and remaining come from the same query.
        int nerr = (tm_dmr_cp_j.tm_queue_get_playindex_jni(getContext(), index, remaining));
        if (nerr != 0) {
            throw new NMCException("Get queue playback index failed.", nerr);
        }
        return new PlaybackIndex(index.Value, remaining.Value);
    }

    /**
     * Returns false instead of throwing when either the playback-index query or the move fails;
     * the error is only logged.
     */
    public boolean goToCurrentPlayingItem() {
        boolean success = false;
        try {
            goToIndex(getQueuePlaybackIndex().getIndex());
            success = true;
        } catch (NMCException e) {
            Log.e(TAG, e.toString());
        }
        return success;
    }

    public void clearQueue(String ignore) throws NMCException {
        int nerr = (tm_dmr_cp_j.tm_queue_clear_jni(getContext()));
        if (nerr != 0) {
            throw new NMCException("Clear queue failed.", nerr);
        }
    }

    public void addToQueue(String bookmark) throws NMCException {
        int nerr = tm_dmr_cp_j.tm_queue_add_bookmark_jni(getContext(), bookmark);
        if (nerr != 0) {
            throw new NMCException("Add bookmark to queue failed. Bookmark=\"" + bookmark + "\"", nerr);
        }
    }

    public String getAllCurrentItemMetadata() throws NMCException {
        tm_string_class_j text = new tm_string_class_j(new String());
        int returncode = tm_dmr_cp_j.tm_queue_get_metadata_jni(getContext(), 0, text);
        if (returncode != 0) {
            throw new NMCException("Metadata retrieval failed.", returncode);
        }
        // The metadata may come back entity-escaped; decode it in that case.
        if (text.Value != null && text.Value.startsWith("&lt;")) {
            // Decoding happens only when the value begins with "&lt;". A value escaped only
            // further in is returned unchanged.
            return XmlFormat.decode(text.Value);
        } else {
            return text.Value;
        }
    }

    /**
     * Reads the current queue item's bookmark; because this overrides the parent's method, every
     * location saved on a queue instance stores this value.
     */
    public String getBookmark() throws NMCException {
        tm_string_class_j bookmark = new tm_string_class_j(new String());
        int returncode = tm_dmr_cp_j.tm_queue_get_bookmark_jni(getContext(), 0, bookmark);
        if (returncode != 0) {
            throw new NMCException("Queue item bookmark retrieval failed.", returncode);
        }
        return bookmark.Value;
    }

    public int getCount() throws NMCException {
        tm_int32_class_j count = new tm_int32_class_j(0);
        int nerr = (tm_dmr_cp_j.tm_queue_get_count_jni(getContext(), count));
        if (nerr != 0) {
            throw new NMCException("Get queue count failed.", nerr);
        }
        return count.Value;
    }

    @Override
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
                int returncode = tm_dmr_cp_j.tm_queue_extract_metadata_jni(getContext(), key, defaultIndex, text);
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

    @Override
    public int getIndex() throws NMCException {
        tm_int32_class_j index = new tm_int32_class_j(0);
        int nerr = tm_dmr_cp_j.tm_queue_get_index_jni(getContext(), index);
        if (nerr != 0) {
            throw new NMCException("Get queue index failed.", nerr);
        }
        return index.Value;
    }

    /**
     * Level 1 marks saved locations as queue positions, as opposed to the renderer-list level 0.
     */
    public int getLevel() {
        return 1;
    }

    @Override
    public String getName() throws NMCException {
        // Unlike the parent's fixed label, the name comes from the current item's friendlyName
        // metadata through the inherited single-argument lookup.
        return super.getCurrentItemMetadata("friendlyName");
    }

    @Override
    public void goToBookmark(String bookmark, boolean playContent) throws NMCException {
        int nerr = tm_dmr_cp_j.tm_queue_go_bookmark_jni(getContext(), bookmark);
        if (nerr != 0) {
            throw new NMCException("Go to queue bookmark failed.", nerr);
        }
        // As in the parent, the location is saved only after a successful move; if getBookmark
        // fails, the move has already happened and the exception propagates.
        saveCurrentLocation(getBookmark(), getLevel());
    }

    @Override
    public void goToIndex(int index) throws NMCException {
        int nerr = tm_dmr_cp_j.tm_queue_go_index_jni(getContext(), index);
        if (nerr != 0) {
            throw new NMCException("Go to queue index failed.", nerr);
        }
        saveCurrentLocation(getBookmark(), getLevel());
    }
}
