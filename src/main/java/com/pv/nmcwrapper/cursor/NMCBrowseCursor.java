package com.pv.nmcwrapper.cursor;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.SortOrder;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.cache.NMCBrowseCache;

/**
 * Cursor over one browse level. The bookmark and sort order are kept on the cursor so that each
 * newly built cache starts from them.
 */
public class NMCBrowseCursor extends NMCCursor {
	
	private String mBookmark = null;
	private SortOrder mSortOrder;
	
	public NMCBrowseCursor(String[] projection) throws Exception {
		super(projection);
	}
	
	//Must be called after the constructor so that the cursor's cache is initialized from the given bookmark.
	public void init(String bookmark) throws Exception {
		mBookmark = bookmark;
		// getNewCache reads mBookmark, so the bookmark must be stored before super.init() runs.
		super.init();
	}
	
	@Override
	protected MetadataCache getNewCache() throws Exception {

		NMCBrowseCache browseCache = new NMCBrowseCache(getColumnNames());

		browseCache.init(mBookmark);
		
		//Apply any sort order that was set before the cache was created.
		if (mSortOrder != null) {
			browseCache.setServerSortOrder(mSortOrder);
		} 
		return browseCache;
	}

	public void goToBookmark(String bookmark, boolean drillDown) {
		// Navigation does nothing while there is no browse cache.
		if (getBrowseCache() != null) {
			getBrowseCache().fetchBookmark(bookmark, drillDown);
		}
	}
	
	public void goToBookmark(String serverBookmark, String wellKnownBookmark) {
		if (getBrowseCache() != null) {
			getBrowseCache().fetchBookmark(serverBookmark, wellKnownBookmark);
		}
	}
	
	//Navigates down one level using the current record as a base
	public void goToDirectory() {
		if (getBrowseCache() != null) {
			getBrowseCache().fetchDirectory(getPosition());
		}
	}
	
	public void goToParent() {
		if (getBrowseCache() != null) {
			getBrowseCache().fetchParent();
		}
	}
	
	public int getLevel() {
		// -1 means there is no browse cache.
		return (getBrowseCache() != null) ? getBrowseCache().getLevel() : -1;
	}
	
	public NMCBrowseCache getBrowseCache() {
		return (getCache() instanceof NMCBrowseCache) ? (NMCBrowseCache) getCache() : null;
	}
	
	public void setServerSortOrder(SortOrder sortOrder) throws NMCException {
		// The order is stored even when a cache exists, so a cache later built by getNewCache gets
		// the same order.
		mSortOrder = sortOrder;
		if (getCache() != null) {
			((NMCBrowseCache) getCache()).setServerSortOrder(mSortOrder);
		}
	}
}
