package com.pv.twonkyremote;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ListView;

/**
 * Fills a list with fixed labels and hands a gallery to a new ImageAdapter.
 */
public class FavoritesLibrary
{
	// Test data
	private final String[] mTestData = 
	{ "Songs", "Artists", "Albums", "Playlists", "Genres", "Favorites",
			"Album Wall" };

	// Misc field
	private Context mContext = null;
	private ListView mListView = null;

	/*
	 * Constructor
	 */
	public FavoritesLibrary( Context context )
	{
		mContext = context;
	}

	/*
	 * Add the data for this test
	 */
	public void addListData( ListView list )
	{
		// The adapter is rebuilt only when a different, non-null list is passed. Repeating the
		// same list does nothing.
		if( (mListView != list) && (list != null) )
		{
			// Save the new list
			mListView = list;

			// Setup and attach the data adapter
			ArrayAdapter aa = new ArrayAdapter( mContext,
					R.layout.libray_list_item, mTestData );
			mListView.setAdapter( aa );
		}
	}

	public void addContentImages( Gallery gallery )
	{
		// Setup and attach the data adapter
		ImageAdapter ia = new ImageAdapter( mContext );
		ia.addMediaImages( gallery );
	}
}
