/*
 * Base cursor that returns its cache's bookmark when the cache is an NMCCache, and null otherwise.
 */
package com.pv.nmcwrapper.cursor;

import com.pv.metadata.cursor.BasicMetadataCursor;
import com.pv.nmcwrapper.cache.NMCCache;

public abstract class NMCCursor extends BasicMetadataCursor {

	public NMCCursor(String[] projection) throws Exception {
		super(projection);
	}
	
	public String getBookmark() {
		if (getCache() != null && getCache() instanceof NMCCache) {
			try {
				return ((NMCCache) getCache()).getBookmark();
			} catch (Throwable re ) {
				notifyError(re);
				return null;
			}
		}
		return null;
	}
}
