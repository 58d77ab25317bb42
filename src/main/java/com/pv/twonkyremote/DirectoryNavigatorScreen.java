package com.pv.twonkyremote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pv.utils.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * This class implements the directory navigation screen, which will allow
 * the user to navigate through the file system and choose a directory to
 * save their downloads to.
 *
 */
public class DirectoryNavigatorScreen extends TwonkyRemoteListActivity {
	
	private static final String TAG = "DirectoryNavigatorScreen";
	/**
	 * These are the intent extra names read in onCreate.
	 */
	public static final String CATEGORY_KEY = "category";
	public static final String DIRECTORY_KEY = "directory";
	public static final String PREFS_KEY = "prefs";
	
	/**
	 * Internal class which represents an item that will be represented by a
	 * text radio button
	 *
	 */
	private class DirListItem {
		private String mDirName;
		private boolean mSelected;
		
		public DirListItem(String dir, boolean selected) {
			mDirName = dir;
			mSelected = selected;
		}
		
		public String getDirName() { return mDirName; }
		public boolean isSelected() { return mSelected; }
		public void setDirName(String dirName) { mDirName = dirName; }
		public void setSelected(boolean selected) { mSelected = selected; }
	}
	
	/**
	 * Internal class which represents the data and adapter for a text radio button list
	 *
	 */
	private class TextRadioButtonAdapter 
		extends ArrayAdapter<DirListItem> {
			
		public TextRadioButtonAdapter(Context context,
									  int textViewResourceId,
									  ArrayList<DirListItem> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = 
					(LayoutInflater) getContext().getSystemService( 
							Context.LAYOUT_INFLATER_SERVICE );
				v = vi.inflate(R.layout.text_radio_button, null);
			}
			if (v != null) {
				TextView tv = (TextView) v.findViewById(R.id.trbText);
				RadioButton rb = (RadioButton) v.findViewById(R.id.trbRadioButton);

				DirListItem item = getItem(position);
				if (tv != null) {
					tv.setText(item.getDirName());
					// Tapping the name opens that directory, while the radio button selects it as
					// the download folder.
					tv.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							if (v instanceof TextView) {
								TextView tv = (TextView) v;
								if (changeDirectory(tv.getText().toString())) {
									getDirectories();	// refresh the directory list after changing
								}
							}
						}
					});
				}
				if (rb != null) {
					// The row's item is stored on the button because rows are reused, so the
					// listener must not rely on the position it was created for.
					rb.setTag(item);
					rb.setChecked(item.isSelected());
					rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (buttonView instanceof RadioButton) {
								if (isChecked) {
									RadioButton rb = (RadioButton) buttonView;
									DirListItem checkedItem = (DirListItem) rb.getTag();
									// Rebinding a recycled row calls setChecked while the previous
									// row's listener is still attached. That listener reads the
									// tag set just before, so this check turns the call into a
									// no-op for an item that is already selected.
									if (!checkedItem.isSelected()) {
										// uncheck all others
										for (int ii = 0; ii < mAdapter.getCount(); ii++) {
											((DirListItem) mAdapter.getItem(ii)).setSelected(false);
										}
										checkedItem.setSelected(isChecked);
										String absPath = mCurDir.getAbsolutePath();
										String dirName = checkedItem.getDirName();
										if (absPath.endsWith(File.separator)) {
											// This path format must match the one getDirectories
											// builds and compares against, including the trailing
											// separator. For example, "/sdcard" and "Music" give
											// "/sdcard/Music/".
											absPath = absPath + dirName + File.separator;
										} else {
											absPath = absPath + File.separator + dirName + File.separator;
										}
										File destFile = new File(absPath);
										// The preference is written only when the directory
										// exists, but the radio selection is kept in the list
										// either way.
										if ((destFile != null) && (destFile.exists())) {
											if (mPrefsKey != null) {
												// set the appropriate preference
												boolean bSaved = Global.setPreferenceString(mPrefsKey, absPath);
												Log.d(TAG, "Set prefs(" + mPrefsKey + ", " + dirName + ") " +
														   "returned: " + bSaved);
											}
										}
										// Redraws the other rows so their radio buttons show the
										// cleared state.
										TextRadioButtonAdapter.this.notifyDataSetChanged();
									}
								}
							}
						}
					});
				}
			}
			return v;
		}
	}

	private ArrayList<DirListItem> mDirList = null;
	private TextRadioButtonAdapter mAdapter = null;
	private TextView mCurDirTextView = null;
	private ImageButton mUpButton = null;
	private File mCurDir = null;
	private String mCategory = null;
	private String mPrefsKey = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_navigator_screen);
        
        mCurDirTextView = (TextView) findViewById(R.id.dirNavCurrentDir);
        mUpButton = (ImageButton) findViewById(R.id.dirNavUpButton);
        mUpButton.setOnClickListener(new View.OnClickListener() {
        // Listener for the 'Up' button - moves up a directory
			public void onClick(View v) {
				if (moveUpDirectory()) {
					// fetch a new list of directories when we change directories
					getDirectories();
				}
			}
		});
        
        Intent intent = getIntent();
        if (intent != null) {
        	// get the 'directory' if present to set the current directory
        	String curDir = intent.getStringExtra(DIRECTORY_KEY);
        	if ((curDir != null) && (mCurDirTextView != null)) {
        		Log.d(TAG, "Found directory in bundle: " + curDir);
        		mCurDir = new File(curDir.toString());
        		// The passed directory is used only to start from; moving up opens its parent, so
        		// the passed directory shows as a list entry and can appear checked. If the move
        		// fails, for instance because the directory is named "sdcard", the screen stays on
        		// it.
        		if (!moveUpDirectory()) {
        			// failed to move up a directory, so just set the text to the known current directory
                	mCurDirTextView.setText(curDir);
        		}
        	}
        	
        	// get the category name for the title
        	mCategory = intent.getStringExtra(CATEGORY_KEY);
        	if (mCategory != null) {
        		Log.d(TAG, "Found title in bundle: " + mCategory);
        		TextView titleView = (TextView) findViewById(R.id.dirNavTitle);
        		String fullTitle = "Set " + mCategory + " Download Folder";
        		titleView.setText(fullTitle);
        	}
        	
        	// get the preferences key for saving the selected item
        	mPrefsKey = intent.getStringExtra(PREFS_KEY);
            if (mPrefsKey != null) {
            	Log.d(TAG, "Found prefs key: " + mPrefsKey);
            }
        }

        mDirList = new ArrayList<DirListItem>();
        // The adapter wraps mDirList itself, so the clear and add calls in getDirectories change
        // what it shows.
        mAdapter = new TextRadioButtonAdapter(this, R.id.trbText, mDirList);

        setListAdapter(mAdapter);
        
        // load the directory list based on the current directory set from the bundle
        getDirectories();
        
        ListView lv = getListView();
        lv.setSelector(R.drawable.list_item_selector);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DirListItem item = mAdapter.getItem(position);
				if (changeDirectory(item.getDirName())) {
					getDirectories();
				}
			}
		});
	}
	

	/**
	 * Populates the list with directories under the current directory
	 */
	private void getDirectories() {
		// Clearing first means a missing or unlistable directory shows an empty list rather than
		// stale entries.
		mDirList.clear();
		if ((mCurDir != null) && (mCurDir.exists())) {
			// get only directories
			File[] dirList = mCurDir.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			if ((dirList != null) && (dirList.length > 0)) {
				String savedPath = getSavedPath();
				Log.d(TAG, "Saved path: " + savedPath);
				
				Log.d(TAG, "Found " + dirList.length + " directories");
				String absPath = mCurDir.getAbsolutePath();
				// compare against the saved path to set the selected radio button
				for (File file: dirList) {
					String curPath = null;
					// The trailing separator is appended so this path compares equal to the stored
					// preference format.
					if (absPath.endsWith(File.separator)) {
						curPath = absPath + file.getName() + File.separator;
					} else {
						curPath = absPath + File.separator + file.getName() + File.separator; 
					}
					boolean selected = savedPath.equals(curPath);
					
					Log.d(TAG, "  " + file.getName() + " selected: " + selected);
					mDirList.add(new DirListItem(file.getName(), selected));
				}
			}
		}
		if (mAdapter != null) {
			// listFiles gives no fixed order, so entries are sorted by name. String.compareTo is
			// case-sensitive, so uppercase names sort before lowercase ones.
			mAdapter.sort(new Comparator<DirListItem>() {

				public int compare(DirListItem obj1, DirListItem obj2) {
					return obj1.getDirName().compareTo(obj2.getDirName());
				}
			});
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Retrieves the saved path based on the supplied preferences key
	 * 
	 * @return the saved path, or the default folder for the key if none is saved.
	 */
	private String getSavedPath() {
		String defaultPath = Global.DEFAULT_BASE_PATH;
		// Without a key from the intent, the base default path is returned. getDirectories calls
		// this whenever the current directory has subdirectories.
		if (mPrefsKey == null) {
			return defaultPath;
		}
		if (mPrefsKey.equals("musicFolder")) {
			defaultPath = Global.DEFAULT_MUSIC_FOLDER;
		} else if (mPrefsKey.equals("photoFolder")) {
			defaultPath = Global.DEFAULT_PHOTO_FOLDER;
		} else if (mPrefsKey.equals("videoFolder")) {
			defaultPath = Global.DEFAULT_VIDEO_FOLDER;
		}
    	return Global.getPreferenceString(mPrefsKey, defaultPath);
	}

	
	/**
	 * Changes the current directory
	 * @param dirName The name of the directory below the current directory to move into.
	 * @return true if the directory was successfully changed, false otherwise
	 */
	private boolean changeDirectory(String dirName) {
		boolean retval = false;
		if (mCurDir != null) {
			String curDirAbsPath = mCurDir.getAbsolutePath();
			// The root path already ends with a separator, so appending another would give "//".
			if (!curDirAbsPath.equals(File.separator)) {
				curDirAbsPath += File.separator;
			}
			if ((curDirAbsPath != null) & (dirName != null)) {
				String destPath = curDirAbsPath.concat(dirName);
				Log.d(TAG, "New directory: " + destPath);
				File destFile = new File(destPath);
				if (destFile.exists()) {
					Log.d(TAG, "Moved to new directory");
					mCurDir = destFile;
					if (mCurDirTextView != null) {
						mCurDirTextView.setText(destPath);
					}
					if (mCurDir.getName().equals("sdcard") && mUpButton.isEnabled()) {
						mUpButton.setEnabled(false);
						mUpButton.refreshDrawableState();
					} else if (!mUpButton.isEnabled()) {
						mUpButton.setEnabled(true);
						mUpButton.refreshDrawableState();
					}
					retval = true;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Move up the file system one directory
	 * @return true if the directory was successfully changed, false otherwise
	 */
	private boolean moveUpDirectory() {
		boolean retval = false;
		// don't move up past the root (sdcard)
		if ((mCurDir != null) && (!mCurDir.getName().equals("sdcard"))) {
			String absPath = mCurDir.getAbsolutePath();
			if (absPath != null) {
				int end = absPath.lastIndexOf(File.separatorChar);
				if (end != -1) {
					// The trailing separator is kept, so "/sdcard/Music" becomes "/sdcard/". File
					// drops that trailing separator, so the new name reads "sdcard".
					String destPath = absPath.substring(0, end + 1);
					Log.d(TAG, "Next directory up: " + destPath);
					mCurDir = new File(destPath);
					if ((mCurDir != null) && (mCurDir.exists())) {
						Log.d(TAG, "Moved up a directory");
						// disable the 'Up' button once we reach the root (sdcard)
						if (mCurDir.getName().equals("sdcard") && (mUpButton.isEnabled())) {
							mUpButton.setEnabled(false);
							mUpButton.refreshDrawableState();
						} else if (!mUpButton.isEnabled()) {
							mUpButton.setEnabled(true);
							mUpButton.refreshDrawableState();
						}
						retval = true;
						if (mCurDirTextView != null) {
							mCurDirTextView.setText(destPath);
						}
					}
				}
			}
		}
		return retval;
	}
	
}
