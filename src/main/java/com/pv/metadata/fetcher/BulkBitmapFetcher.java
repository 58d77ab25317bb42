/*
 * Synchronously loads one bitmap per record over an index range of a snapshot of the given
 * records, collecting the results in order for getBitmaps.
 */
package com.pv.metadata.fetcher;

import android.graphics.Bitmap;

import com.pv.metadata.data.MetadataRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class BulkBitmapFetcher extends DataFetcher {

	ArrayList<MetadataRecord> mRecords;

	boolean mDeepFetch;

	boolean mPurgeAfterFetch;

	String mKey;

	int mWidth, mHeight;

	LinkedList<Bitmap> mBitmaps = new LinkedList<Bitmap>();

	public BulkBitmapFetcher(Collection<MetadataRecord> records, int startIndex, int numItems, String bitmapKey,
			int width, int height, boolean deepFetch, boolean purgeAfterFetch) {
		super(new DataFetcher.FetchRange(startIndex, numItems));
		mRecords = new ArrayList<MetadataRecord>(records);
		mKey = bitmapKey;
		mWidth = width;
		mHeight = height;
		mDeepFetch = deepFetch;
		mPurgeAfterFetch = purgeAfterFetch;
	}

	public int fetch(DataFetcher.FetchRange range) {
		// The end index is inclusive and must lie within the copied list. Null records are
		// skipped, and a record whose load throws is skipped silently, so fewer bitmaps than rows
		// can come back.
		for (int i = range.getStartIndex(); i <= range.getEndIndex(); i++) {
			MetadataRecord rec = mRecords.get(i);
			if (rec != null) {
				try {
					mBitmaps.add(rec.getBitmapSync(mKey, mWidth, mHeight, mDeepFetch));
					if (mPurgeAfterFetch) {
						rec.purgeBitmaps();
					}
				} catch (Throwable err) {
				}
			}
		}
		// Always reports 0 rows, which DataFetcher.fetch stores into the range.
		return 0;
	}

	public Collection<Bitmap> getBitmaps() {
		return mBitmaps;
	}

}
