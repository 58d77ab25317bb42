/*
 * Shows the music, video and photo download folders as three rows read from preferences, and a tap
 * opens DirectoryNavigatorScreen with that row's current path, category and preference key as
 * extras. onCreate builds the shared mList and the adapter over it. onResume then refills mList
 * through createList and tells the adapter to redraw. Because the list is refilled on every
 * resume, a folder changed in the navigator shows up when the user comes back.
 */
package com.pv.twonkyremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pv.utils.Log;

import java.util.ArrayList;

public class SetDownloadFoldersScreen extends TwonkyRemoteListActivity {

	private ArrayList<DualLineItem> mList = null;
	private DualLineAdapter mAdapter = null;
	private String mMusicFolder = "";
	private String mPhotoFolder = "";
	private String mVideoFolder = "";
	
	private static final String TAG = "SetDownloadFoldersScreen";
	
	/**
	 * Row ids stored in each DualLineItem; onItemClick switches on getId() rather than on the tap
	 * position, so the ids, not the order of rows, decide which folder is edited.
	 */
	private static final int MUSIC_DOWNLOAD_FOLDER = 0;
	private static final int VIDEO_DOWNLOAD_FOLDER = 1;
	private static final int PHOTO_DOWNLOAD_FOLDER = 2;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_download_folders);
		
		// Runs before any preference is read, so the default folders exist before createList shows
		// them.
		Global.createDefaultDownloadFolders();
		
		mList = new ArrayList<DualLineItem>();
		if (mList != null) {
			mAdapter = new DualLineAdapter(this, R.layout.dual_line_item, mList);
			mAdapter.setNotifyOnChange(true);
			setListAdapter(mAdapter);	
		}
		
		ListView lv = getListView();
	    lv.setSelector(R.drawable.list_item_selector);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
           
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{ 
				Log.d(TAG, "onItemClick: "+position);	
				// The position indexes mList directly, which works because the adapter is backed
				// by this same list.
				DualLineItem mi = mList.get(position);
	            if (mi != null) {
	            	Intent myIntent = new Intent(SetDownloadFoldersScreen.this,DirectoryNavigatorScreen.class);
	            	switch (mi.getId()) {
	            	case MUSIC_DOWNLOAD_FOLDER:
	            		Log.d(TAG, "MUSIC_DOWNLOAD_FOLDER");
	            		// "prefs" is the key that createList reads back (musicFolder for music),
	            		// so each case must pair its key with the matching folder field and
	            		// category.
	            		myIntent.putExtra("directory",mMusicFolder);
	            		myIntent.putExtra("category", "Music");
	            		myIntent.putExtra("prefs", "musicFolder");
	                	startActivity(myIntent);
	            		break;
	            	case VIDEO_DOWNLOAD_FOLDER:
	            		Log.d(TAG, "VIDEO_DOWNLOAD_FOLDER");
	            		myIntent.putExtra("directory",mVideoFolder);
	            		myIntent.putExtra("category", "Video");
	            		myIntent.putExtra("prefs", "videoFolder");
	            		startActivity(myIntent);                	
	            		break;
	            	case PHOTO_DOWNLOAD_FOLDER:
	            		Log.d(TAG, "PHOTO_DOWNLOAD_FOLDER");
	            		myIntent.putExtra("directory",mPhotoFolder);
	            		myIntent.putExtra("category", "Photo");
	            		myIntent.putExtra("prefs", "photoFolder");
	            		startActivity(myIntent);  
	            		break;
	            	}
	            } 
			}
        });
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        createList();
	    // createList changed mList in place, and the adapter wraps that list, so this redraws the
	    // rows with the new paths.
	    mAdapter.notifyDataSetChanged();
    }

	private void createList() {
		// When a key has no stored value, the Global default for that media type is shown.
		mMusicFolder = Global.getPreferenceString("musicFolder", Global.DEFAULT_MUSIC_FOLDER);
		mPhotoFolder = Global.getPreferenceString("photoFolder", Global.DEFAULT_PHOTO_FOLDER);  
		mVideoFolder = Global.getPreferenceString("videoFolder", Global.DEFAULT_VIDEO_FOLDER);  
		
		// Clearing first keeps exactly three rows after repeated resumes instead of appending
		// another three each time.
		mList.clear();
		if (mList != null) {
			mList.add(new DualLineItem(getString(R.string.musicDownloadsFolder),mMusicFolder,MUSIC_DOWNLOAD_FOLDER));
			mList.add(new DualLineItem(getString(R.string.videoDownloadsFolder),mVideoFolder,VIDEO_DOWNLOAD_FOLDER));
			mList.add(new DualLineItem(getString(R.string.photoDownloadsFolder),mPhotoFolder,PHOTO_DOWNLOAD_FOLDER));
		 }
	}

}
