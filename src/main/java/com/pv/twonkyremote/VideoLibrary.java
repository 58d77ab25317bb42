/*
 * Fills a list view with a fixed set of sample entries and hands gallery image loading to
 * ImageAdapter.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ListView;

public class VideoLibrary {

	private final String[] mTestData = new String[] {"Favorites",
			"Video Wall", "Playlists", "Folder 1", "Folder 2", "Video 1",
			"Video 2"};

	private Context mContext = null;

	private ListView mListView = null;

	public VideoLibrary(Context context){
		mContext = context;
	}

	public void addListData(ListView aListView){

		// Passing the same view again or null changes nothing, so the adapter is only replaced
		// when a different view arrives.
		if( mListView != aListView && aListView != null ){
			mListView = aListView;

			ArrayAdapter<String> aa = new ArrayAdapter<String>(mContext, R.layout.libray_list_item, mTestData);
			mListView.setAdapter(aa);
		}
	}

	public void addContentImages(Gallery aGallery){

		// A new ImageAdapter is created on each call.
		ImageAdapter ia = new ImageAdapter(mContext);
		ia.addMediaImages(aGallery);
	}
}
