/*
 * Fills a ListView with a fixed set of seven library labels and hands Gallery filling to
 * ImageAdapter.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ListView;

public class PhotoLibrary {
	private final String[] mTestData = new String [] {
			"Favorites",
			"Photo Wall",
			"Slideshows",
			"Folder/Album 1",
			"Folder/Album 2",
			"Image 1",
			"Image 2"
	};
	private Context mContext = null;
	private ListView mListView = null;
	
	public PhotoLibrary(Context context) {
		mContext = context;
	}
	
	public void addListData( ListView list )
	{
		// Avoid re-adding the same adapter.
		if( mListView != list && list != null )
		{
			// Remembering the list is what turns a repeat call with the same ListView into a
			// no-op.
			mListView = list;
			
			ArrayAdapter<String> aa = 
				new ArrayAdapter<String>(mContext, R.layout.libray_list_item, mTestData);
	   		
	   		mListView.setAdapter(aa);
		}
	}

	public void addContentImages( Gallery gallery )
	{
		// A new ImageAdapter is created on every call, even for the same gallery.
		ImageAdapter ia = new ImageAdapter(mContext);
		
		ia.addMediaImages( gallery );
	}

}
