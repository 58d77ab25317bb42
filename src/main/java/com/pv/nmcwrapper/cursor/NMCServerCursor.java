/*
 * Builds the server cache for this cursor and gives it the stored device filters before its init
 * runs.
 */
package com.pv.nmcwrapper.cursor;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.cache.NMCServerCache;

public class NMCServerCursor extends NMCDeviceCursor {
	
	public NMCServerCursor(String[] projection) throws Exception {
		super(projection);
	}
	
	@Override
	protected MetadataCache getNewCache() throws Exception {

		NMCServerCache cache = new NMCServerCache(getColumnNames());
		initFilters(cache);
		cache.init();
		return cache;
	}

}
