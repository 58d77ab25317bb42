/*
 * Builds the renderer cache for this cursor and gives it the stored device filters before its init
 * runs.
 */
package com.pv.nmcwrapper.cursor;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.cache.NMCRendererCache;

public class NMCRendererCursor extends NMCDeviceCursor{
	
	public NMCRendererCursor(String[] projection) throws Exception {
		super(projection);
	}
	
	@Override
	protected MetadataCache getNewCache() throws Exception {

		NMCRendererCache cache = new NMCRendererCache(getColumnNames());
		initFilters(cache);
		cache.init();
		return cache;
	}	
}
