/*
 * Keeps device property filters so they outlive any one cache. An added filter is stored and also
 * pushed to the live cache, and initFilters replays the stored list onto a newly built cache.
 */
package com.pv.nmcwrapper.cursor;

import com.pv.metadata.cache.MetadataCache;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class NMCDeviceCursor extends NMCCursor{
	LinkedList<MetadataCache.PropertyFilter> mFilters = new LinkedList<MetadataCache.PropertyFilter>();
	public NMCDeviceCursor(String[] projection) throws Exception {
		super(projection);
	}
	
	public void addDeviceFilter(MetadataCache.PropertyFilter appendFilter) {
		mFilters.add(appendFilter);
		if (getCache() != null) {
			getCache().addPropertyFilter(appendFilter);
		}
	}
	
	public void removeDeviceFilter(String selection, String value) {
		if (getCache() != null) {
			getCache().removePropertyFilter(selection, value);
		}
		Iterator<MetadataCache.PropertyFilter> i = mFilters.iterator();
		while (i.hasNext()) {
			
			MetadataCache.PropertyFilter f = i.next();
			
			if (f.getKey() != null && f.getKey().equals(selection) && 
					f.getValue() != null && f.getValue().equals(value)) {
				// Only the first stored filter with an equal non-null key and value is removed;
				// the break stops iteration right after the list changes.
				mFilters.remove(f);
				break;
			}
		}
	}
	
	protected void initFilters(MetadataCache cache) {
		if (cache != null) {
			Iterator<MetadataCache.PropertyFilter> i = mFilters.iterator();
			while (i.hasNext()) {
				cache.addPropertyFilter(i.next());
			}
		}
	}
}
