package com.pv.nmcwrapper.context;

import com.pv.metadata.cache.SortOrder;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_dms_cp_statusListenerInterface;
import com.pv.nmcwrapper.NMCException;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Instrumentation;
import com.pv.utils.Instrumentation.Stopwatch;
import com.pv.utils.Log;

/**
 * 
 * Represents a connection to a DMS provider (c.f. DMR, Digital Media Receiver). This is actually
 * a wrapper around the C-based context.
 *
 */
public class NMCServerContext extends NMCContext {

	/**
	 * Observer for server contexts, adding an update notification to the base context events.
	 */
	public interface Observer extends NMCContext.Observer {
		/**
		 * Notifies any observers.
		 * @param newDMSC the context that was updated
		 * @param newBookmark the bookmark reported with the update
		 */
		public abstract void onUpdated(NMCServerContext newDMSC, String newBookmark);
	}

    public static final String DMSCP_IOCTL_SET_ITEM_CACHE = "SetDMSItemCache";  // arg1: int (number of items); (optional) "global" if global cache

	/**
	 * These two names are also metadata keys that getCurrentItemMetadata routes to the capability
	 * queries.
	 */
	public static final String SEARCH_CAPABILITIES = "SearchCapabilities";
	public static final String SORT_CAPABILITIES = "SortCapabilities" ;
	
	public static final String TAG = "NMCServerContext";
	
    private SortOrder mSortOrder;
	/**
	 * Constructor for NMCServerContext class
	 */
	public NMCServerContext() throws NMCException {
		super();
	}

	@Override
	protected int createContext() throws NMCException {
		int err;
		tm_int32_class_j nmcContext = new tm_int32_class_j(0);
		
		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
		    "tm_dmscp_create_context_jni").start();
		err = tm_dms_cp_j.tm_dmscp_create_context_jni(nmcContext);
		if(err != 0) {
			throw new NMCException("Error creating new context.", err);
		}
		sw.stop();
		
		sw = Instrumentation.getInstance().getStopwatch("tm_dmscp_register_callback_j").start();
		// The callback is registered with the ID just returned by the native create call, because
		// this context's own ID is only known once createContext returns.
		err = tm_dms_cp_j.tm_dmscp_register_callback_j(nmcContext.Value,
				new tm_dms_cp_statusListenerInterface() {
			
					@Override
					public void statusCallback(int context, int event_type, String bookmark) {
					// Ignore events for other contexts
					if(context != getContextID()) {
						return;
					}
					switch(event_type) {
						case 1: /* updated */
							Log.v(TAG, "NMC statusCallback UPDATED. Context=" + context
								+ " Bookmark=" + bookmark);
							notifyUpdated(bookmark);
							break;
						case 4: /* detected */
							Log.v(TAG, "NMC statusCallback DETECTED. Context=" + context
								+ " Bookmark=" + bookmark);
							notifyDetected(bookmark);
							break;
						case 2: /* contact lost */
							Log.d(TAG, "NMC statusCallback CONTACT_LOST. Context=" + context
								+ " Bookmark=" + bookmark);
							notifyContactLost(bookmark);
							break;
						default: /* unknown event */
							break;
					}
					
				}
				
			});
		if(err != 0) {
			throw new NMCException("Error registering callback.", err);
		}
		sw.stop();
		
		return nmcContext.Value;
	}
	
	@Override
	protected void deleteContext() throws NMCException {
    	Stopwatch sw = Instrumentation.getInstance().getStopwatch(
            "tm_dmscp_register_callback_j (unregister)").start();
    	// Passing a null listener unregisters the callback. This is done before deleting the
    	// native context so this object gets no further status events for it.
    	int err = tm_dms_cp_j.tm_dmscp_register_callback_j(getContext(), null);
    	// CP_ERR_POWER_DOWN is tolerated here and at the delete step so teardown still runs to the
    	// end.
    	if(err != 0 && CP_ERR_POWER_DOWN != err ) {
			throw new NMCException("Error unregistering callback.", err);
		}
    	sw.stop();
    	Log.i(TAG, "delete Context");
    	sw = Instrumentation.getInstance().getStopwatch("tm_dmscp_delete_context_jni").start();
		err = tm_dms_cp_j.tm_dmscp_delete_context_jni(getContext());
		if(err != 0 && CP_ERR_POWER_DOWN != err ) {
			throw new NMCException("Error deleting context.", err);
		}
		sw.stop();
    }
		
   	/**
     * Resets all queries and sorts for this context
     *     
     * @throws NMCException
     */
    public void reset() throws NMCException {
        super.reset();
        
        // Re-applies the last order given to setSortOption so it survives a reset. If none was
        // ever set, an empty sort string is sent.
        setSortOption(mSortOrder);
    }
	
	/**
	 * Sets the current location in the hierarchy to be the child at the specified index
	 * @param index integer index of the child
	 */
	public void goToIndex(int index) throws NMCException{
		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
		    "tm_dmscp_go_index_jni").start();
		int err = tm_dms_cp_j.tm_dmscp_go_index_jni(getContext(), index);
		if(err != 0) {
			throw new NMCException("Go to index " + index + " failed.", err);
		}
		sw.stop();
		
		// The saved location is updated only after a successful move. A failed move throws first,
		// so the saved bookmark and level stay unchanged.
		saveCurrentLocation(getBookmark(), getLevel());
	}

	/**
	 * Sets the current location in the hierarchy to be specified by the bookmark
	 * @param bookmark string bookmark of the node to go to
	 * @param drillIn true to navigate into directory
	 */
	public void goToBookmark(String bookmark, boolean drillIn) throws NMCException{
		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
		    "tm_dmscp_go_bookmark_jni").start();
		int err = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(getContext(), bookmark);
		if(err != 0) {
			throw new NMCException("Go to bookmark failed. Bookmark=\""+bookmark+"\"", err);
		}
		sw.stop();

		// goToDirectory saves the location itself; the save below then records the same position
		// again.
		if(drillIn) {
			goToDirectory();
		}
		saveCurrentLocation(getBookmark(), getLevel());
	}

	/**
	 * Goes to the server bookmark first and then to the well-known bookmark.
	 * @param serverBookmark string bookmark of the node to go to
	 * @param wellKnownBookmark string bookmark of the object ID
	 */
	public void goToBookmark(String serverBookmark, String wellKnownBookmark) throws NMCException{
		// One stopwatch covers both navigations. If the second one fails, the context is left at
		// the server bookmark and the saved location is not updated.
		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
		    "tm_dmscp_go_bookmark_jni for well-known bookmark").start();
		int err = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(getContext(), serverBookmark);
		if(err != 0) {
			throw new NMCException("Go to bookmark failed. Bookmark=\""+serverBookmark+"\"", err);
		}
		err = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(getContext(), wellKnownBookmark);
		if(err != 0) {
			throw new NMCException("Go to well-known bookmark failed. Bookmark=\""+wellKnownBookmark+"\"", err);
		}
		sw.stop();
		
		saveCurrentLocation(getBookmark(), getLevel());
	}

	/**
	 * Moves into the node at the current position and saves the resulting location.
	 */
	public void goToDirectory() throws NMCException{
		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
	            "tm_dmscp_go_directory_jni").start();

		int err = tm_dms_cp_j.tm_dmscp_go_directory_jni(getContext());
		if(err != 0) {
			throw new NMCException("Go to directory failed.", err);
		}
		sw.stop();
		saveCurrentLocation(getBookmark(), getLevel());
	}

	/**
	 * Moves to the parent node and saves the resulting location.
	 */
	public void goToParent() throws NMCException{
		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
        "tm_dmscp_go_parent_jni").start();

		int err = tm_dms_cp_j.tm_dmscp_go_parent_jni(getContext());
		if(err != 0) {
			throw new NMCException("Go to parent failed.", err);
		}
		sw.stop();

        saveCurrentLocation(getBookmark(), getLevel());
	}

	/**
	 * Moves to the server's home node and saves the resulting location.
	 */
	public void goToHome() throws NMCException{
		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
        "tm_dmscp_go_home_jni").start();

		int err = tm_dms_cp_j.tm_dmscp_go_home_jni(getContext());
		if(err != 0) {
			throw new NMCException("Go to home failed.", err);
		}
		sw.stop();
        saveCurrentLocation(getBookmark(), getLevel());
	}

    /**
     * These fixed bookmarks are visited without drilling in.
     */
    public void goToMusic() throws NMCException{
        this.goToBookmark(".,music", false);
    }

    public void goToPictures() throws NMCException{
        this.goToBookmark(".,picture", false);   
    }
    
    public void goToVideos() throws NMCException{
        this.goToBookmark(".,video",false);
    }
    
	/**
	 * Returns the index of the current position of the digital media server context.
	 * @return integer index of child
	 */
	public int getIndex() throws NMCException {
		tm_int32_class_j nmcIndex = new tm_int32_class_j(0);

		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
		    "tm_dmscp_get_index_jni").start();
		int err = tm_dms_cp_j.tm_dmscp_get_index_jni(getContext(), nmcIndex);
		if(err != 0) {
			throw new NMCException("Get index failed.", err);
		}
		else {
			sw.stop();
			return nmcIndex.Value;
		}
	}
	
	/**
	 * Return the number of children of the current position of the digital media server context.
	 * @return integer number of children of the current node
	 */
	public int getCount() throws NMCException {
		tm_int32_class_j count = new tm_int32_class_j(0);

		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
		    "tm_dmscp_get_count_jni").start();
		
		int err = tm_dms_cp_j.tm_dmscp_get_count_jni(getContext(), count);
		if(err != 0) {
			throw new NMCException("Get count failed.", err);
		}
		sw.stop();
		return count.Value;
	}
		
	/**
	 * Returns the name of the node pointed to by the current position of the digital media server context.
	 * @return string name of node
	 */
	public String getName() throws NMCException {
		tm_string_class_j levelName = new tm_string_class_j(new String());

		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
		    "tm_dmscp_get_levelname_jni").start();		

		int err = tm_dms_cp_j.tm_dmscp_get_levelname_jni(getContext(), 0, levelName);
		if(err != 0) {
			throw new NMCException("Get level name failed.", err);
		}
		sw.stop();
		return levelName.Value;
	}

	/**
	 * Returns the name of the current item, taken from its "Title" metadata.
	 * @return string name of node
	 */
	public String getCurrentItemName() throws NMCException{
		return this.getCurrentItemMetadata("Title");
	}
	
	/**
	 * Returns the bookmark pointed to by the current position of the digital media server context.
	 * @return string bookmark of node
	 */
	public String getBookmark() throws NMCException {
	    tm_string_class_j bookmark = new tm_string_class_j(new String());

		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
        	"tm_dmscp_get_bookmark_jni").start();

		int err = tm_dms_cp_j.tm_dmscp_get_bookmark_jni(getContext(), 0, bookmark);
		if(err != 0) {
			throw new NMCException("Bookmark retrieval failed.", err);
		}
		sw.stop();
		
		return bookmark.Value;
	}
			
	/**
	 * Return the metadata contained by the node pointed to by the current position of the 
	 * digital media server context using the given key and index.
	 * When the metadata cannot be extracted, this function returns null.
	 * @return string containing metadata for the key provided
	 */
	@Override
	public String getCurrentItemMetadata(String metadataKey, int index) {
		// metadataKey must not be null because it is compared with equals before any lookup. Keys
		// starting with "nmc:" and the two capability keys are answered by this class, not by
		// native metadata extraction.
		String metadata = null;
		try {
			if(metadataKey.equals("nmc:bookmark")) {
				metadata = this.getBookmark();
			} else if(metadataKey.equals("nmc:isDirectory")) {
				metadata = isCurrentItemADirectory() ? "true" : "false";
			} else if(metadataKey.equals("nmc:icon")) {
				// The icon is always requested at 72 by 72.
				metadata = this.getCurrentItemIcon(72, 72);
			} else if(metadataKey.equals("nmc:hashCode")) {
                metadata = this.getCurrentItemHashCode();
		    } else if(metadataKey.equals(SEARCH_CAPABILITIES)) {
                metadata = this.getSearchCapabilities();
            } else if(metadataKey.equals(SORT_CAPABILITIES)) {
                metadata = this.getSortCapabilities();
            } else {
				tm_string_class_j str = new tm_string_class_j(new String());
				Stopwatch sw = Instrumentation.getInstance().getStopwatch(
	        		"tm_dmscp_extract_metadata_jni").start();
				int err = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(getContext(), metadataKey, index, 0, str);
				if(err != 0) {
					// A native extraction error gives null, not an exception.
					metadata = null;
				}
				else {
					sw.stop();
					metadata = str.Value; 
				}
			}
		} catch (NMCException e) {/* Do nothing and return null */}
		
		return metadata;
	}

	/**
	 * Returns all metadata of the current item as one string from the native layer. Unlike
	 * getCurrentItemMetadata, it throws on failure.
	 */
	public String getAllCurrentItemMetadata() throws NMCException {
		tm_string_class_j str = new tm_string_class_j(new String());

		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
	        "tm_dmscp_get_metadata_jni").start();
 		
		int err = tm_dms_cp_j.tm_dmscp_get_metadata_jni(getContext(), 0, str);
		if(err != 0) {
			throw new NMCException("Metadata retrieval failed.", err);
		}
		else {
			sw.stop();
			return str.Value;
		}
	}

	/**
	 * Returns true if the node pointed to by the current position of the digital media server context is a directory.
	 * @return boolean <ul><li>true - node is a directory</li><li>false - otherwise</li></ul> 
	 */	
	public boolean isCurrentItemADirectory() throws NMCException {
		tm_boolean_class_j b = new tm_boolean_class_j(false);
		
		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
        	"tm_dmscp_is_directory_jni").start();
		
		int err = tm_dms_cp_j.tm_dmscp_is_directory_jni(getContext(), b);
		if(err != 0) {
			throw new NMCException("Is directory query failed.", err);
		}
		
		sw.stop();
		return b.Value;
	}
	
	/**
	 * the current level of this context
	 */
	public int getLevel() throws NMCException {
		int err;
		tm_int32_class_j level = new tm_int32_class_j(0);
		
		Stopwatch sw = Instrumentation.getInstance().getStopwatch(
        	"tm_dmscp_get_level_jni").start();
		err = tm_dms_cp_j.tm_dmscp_get_level_jni(getContext(), level);
		if(err != 0) {
			throw new NMCException("Get level failed.");
		}
		sw.stop();
		return level.Value;
	}
	
    /**
     * Returns the capability string reported by the server; a failure throws without an error
     * code.
     */
    public String getSearchCapabilities() throws NMCException {
        int err;
        tm_string_class_j str = new tm_string_class_j(new String());
        Stopwatch sw = Instrumentation.getInstance()
            .getStopwatch("tm_dmscp_get_search_capabilities_jni").start();
        err = tm_dms_cp_j.tm_dmscp_get_search_capabilities_jni(getContext(), 0, str);
        if(err != 0) {
            throw new NMCException("Search capability query failed.");
        }
        sw.stop();
        return str.Value;
    }
    
    public String getSortCapabilities() throws NMCException {
        int err;
        tm_string_class_j str = new tm_string_class_j(new String());
        Stopwatch sw = Instrumentation.getInstance()
            .getStopwatch("tm_dmscp_get_sort_capabilities_jni").start();
        err = tm_dms_cp_j.tm_dmscp_get_sort_capabilities_jni(getContext(), 0, str);
        if(err != 0) {
            throw new NMCException("Sort capability query failed.");
        }
        sw.stop();
        return str.Value;
    }
    
    /**
     * The query is passed to the native search in its toString form.
     */
    public void search(NMCQuery query) throws NMCException {
        int err;
        Stopwatch sw = Instrumentation.getInstance().getStopwatch("tm_dmscp_search_jni").start();
        err = tm_dms_cp_j.tm_dmscp_search_jni(getContext(), query.toString());
        if(err != 0) {
            throw new NMCException("Search failed.", err);
        }
        sw.stop();
    }

    public void setSortOption(SortOrder sortOrder) throws NMCException {
        // The order is stored before the native call, so reset() re-applies it even when this call
        // throws.
        mSortOrder = sortOrder;
        int err;
        Stopwatch sw = Instrumentation.getInstance().getStopwatch("tm_dmscp_set_sort_option_jni").start();
        // A null order is sent as an empty string.
        err = tm_dms_cp_j.tm_dmscp_set_sort_option_jni(getContext(), mSortOrder != null ? mSortOrder.toString() : "");
        if(err != 0) {
            throw new NMCException("Set sort option failed.", err);           
        }
        sw.stop();
    }
    
    public void setCacheSize(int numItems, boolean global) throws NMCException {
        // Builds the ioctl command, for example numItems 50 with global true gives
        // "SetDMSItemCache 50 global".
        String ioctlCmd = DMSCP_IOCTL_SET_ITEM_CACHE + " " + numItems;
        if(global) {
            ioctlCmd += " global";
        }
        ioCtl(ioctlCmd);
    }
    
    @Override
    public String ioCtl(String ioctlStr) throws NMCException {
        int err = 0;
        Stopwatch sw = Instrumentation.getInstance().getStopwatch("tm_dmscp_ioctl_jni").start();
        tm_string_class_j output = new tm_string_class_j("");
        err = tm_dms_cp_j.tm_dmscp_ioctl_jni(getContext(), ioctlStr, 0, output);
        
        if(err != 0) {
            throw new NMCException("I/O control failed.");
        }
        sw.stop();
        return output.Value;
    }

	/**
	 * Notifies any observers.
	 * @param newBookmark The upstream new bookmark. May be null.
	 */
	protected synchronized void notifyUpdated(String newBookmark) {
		Log.v(TAG, "Notifying updated. Bookmark = "+newBookmark);
		// Entries whose referent is null are skipped. Only observers that implement
		// NMCServerContext.Observer receive onUpdated; observers of the base interface alone are
		// passed over.
		for(int i = 0; i < mObservers.size(); i++) {
			NMCContext.Observer o = mObservers.get(i).get();
			if(o != null && o instanceof Observer) {
				((Observer) o).onUpdated(this, newBookmark);
			}
		}
	}
}
