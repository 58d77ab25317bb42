/*
 * Lists six settings entries and sends each tap to the matching screen, or to
 * ServiceHelper.editSettings for media sharing. Every tap first checks the network ID from
 * ShareSettingsHelper. If there is no BSSID, an error is reported and nothing opens. The library
 * row's subtitle carries the default server name and is rebuilt on resume and whenever the local
 * server monitor reports a restart. The activity registers with that monitor at the end of
 * onCreate and unregisters in onDestroy.
 */
package com.pv.twonkyremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.pv.nmcwrapper.NMCException;
import com.pv.tmsutil.ServiceHelper;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.tmsutil.TMSMonitor;
import com.pv.utils.Log;

import java.util.ArrayList;

public class SettingsScreen extends TwonkyRemoteListActivity implements TMSMonitor.Observer {
	private final String TAG = "SettingsScreen";                                

	private ArrayList<DualLineItem> mSettingsArrayList = null;
	/**
	 * Ids stored in each row and matched in onItemClick; their values need not match the row order
	 * built in getSettings.
	 */
	public static final int SETTINGS_ITEM_GOTO_DOWNLOAD_MANAGER = 0;
	public static final int SETTINGS_ITEM_GOTO_SET_PLAYER = 1;
	public static final int SETTINGS_ITEM_GOTO_SET_LIBRARY = 2;
	public static final int SETTINGS_ITEM_GOTO_MEDIA_SHARING = 3;
	public static final int SETTINGS_ITEM_GOTO_SET_DOWNLOAD_FOLDERS = 4;
	public static final int SETTINGS_ITEM_GOTO_ABOUT = 5;
	/**
	 * Must equal the index where getSettings adds the SET_LIBRARY row, which is the second add and
	 * so index 1. Reordering getSettings without updating this makes updateServerName overwrite a
	 * different row.
	 */
	public static final int LIST_POSITION_FOR_SERVER_NAME = 1;
    private DualLineAdapter mAdapter;
    boolean bLaunchedFromSplash=false;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);	
    	// Read from the launching intent; it is false when the extra is absent.
    	bLaunchedFromSplash = getIntent().getBooleanExtra("SettingsFromSplash", false);  
	    
		// Build the list of settings entries
		getSettings();
		
	    // If any step of the adapter or listener setup throws, the error is passed to reportError,
	    // and the monitor registration at the end of this block does not happen.
	    try {
	    	mAdapter = new DualLineAdapter(this, R.layout.dual_line_item, mSettingsArrayList);
	    	mAdapter.setNotifyOnChange(true);
	    	setListAdapter(mAdapter);	
	
	    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	           
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{ 
					Log.d(TAG, "onItemClick: "+position);
					
					ShareSettingsHelper.NetworkID nid = ShareSettingsHelper.getNetworkID(SettingsScreen.this);
					// A null BSSID is treated as not being on a network. An NMCException with an
					// empty message and code -1 is reported through the application and no screen
					// is opened.
					if (nid.mBSSID == null) {
						NMCException err = new NMCException("",-1);
						TwonkyRemoteApplication.getInstance().reportError(err,null); 
					} else {
						DualLineItem mi = mSettingsArrayList.get(position);
			            if (mi != null) {
			            	Intent myIntent;
			            	// Dispatches on the row's stored id, not on the position, so rows can
			            	// be reordered without changing this switch.
			            	switch (mi.getId()) {
			            	case SETTINGS_ITEM_GOTO_SET_PLAYER:
			                	myIntent = new Intent(SettingsScreen.this,SelectRenderer.class);
			                    // Mode 1 is passed as an extra to the selection screen; the
			                    // library case sends the same value under its own key.
			                    myIntent.putExtra("RendererSelectionMode",1);
			            		startActivity(myIntent);
			            		break;
			            	case SETTINGS_ITEM_GOTO_SET_LIBRARY:
			                	myIntent = new Intent(SettingsScreen.this,SelectServer.class);
			                    myIntent.putExtra("ServerSelectionMode",1);
			            		startActivity(myIntent);
			            		break;
			            	case SETTINGS_ITEM_GOTO_DOWNLOAD_MANAGER:
			                	myIntent = new Intent(SettingsScreen.this,DownloadManagerScreen.class);
			            		startActivity(myIntent);                	
			            		break;
			            	case SETTINGS_ITEM_GOTO_SET_DOWNLOAD_FOLDERS:
			            		myIntent = new Intent(SettingsScreen.this,SetDownloadFoldersScreen.class);
			            		startActivity(myIntent);                	
			            		break;
			            	case SETTINGS_ITEM_GOTO_MEDIA_SHARING:
			            		// Media sharing is handed to ServiceHelper instead of an activity
			            		// intent.
			            		ServiceHelper helper = new ServiceHelper(SettingsScreen.this);
			            		helper.editSettings();
			            		break;
			            	case SETTINGS_ITEM_GOTO_ABOUT:
			                	myIntent = new Intent(SettingsScreen.this,About.class);
								startActivity(myIntent);
			            		break;
			            	}
			            } 
					}
				}
	        });
	    	getListView().setSelector(R.drawable.list_item_selector);
	    	mAdapter.notifyDataSetChanged();
	
	    	// Paired with unregisterObserver in onDestroy so the monitor stops calling back into
	    	// this activity once it is gone.
	    	TwonkyRemoteApplication.getInstance().getLocalServerMonitor().registerObserver(this);
	    } catch (Exception e) {
	    	TwonkyRemoteApplication.getInstance().reportError(e);
	    }
	}

	void updateServerName() {
		if (mSettingsArrayList != null) {
			 // Builds a new item with the same title and id as getSettings, so only the subtitle
			 // text with the current default server name changes.
			 DualLineItem dl = new DualLineItem(getString(R.string.settingsScreenItemSetLibrary),getString(R.string.settingsScreenItemConnectedTo) + " " + GlobalDeviceManager.GetDefaultServerName(),SETTINGS_ITEM_GOTO_SET_LIBRARY);
			 mSettingsArrayList.set(LIST_POSITION_FOR_SERVER_NAME, dl);
			 mAdapter.notifyDataSetChanged();
		}
	}
	
	private void getSettings() {
        mSettingsArrayList = new ArrayList<DualLineItem>();
        if (mSettingsArrayList != null) {
        	mSettingsArrayList.add(new DualLineItem(getString(R.string.settingsScreenItemSetPlayer),getString(R.string.settingsScreenItemConnectToPlayers),SETTINGS_ITEM_GOTO_SET_PLAYER));
        	mSettingsArrayList.add(new DualLineItem(getString(R.string.settingsScreenItemSetLibrary),getString(R.string.settingsScreenItemConnectedTo) + " " + GlobalDeviceManager.GetDefaultServerName(),SETTINGS_ITEM_GOTO_SET_LIBRARY));
        	mSettingsArrayList.add(new DualLineItem(getString(R.string.settingsScreenItemMediaSharingSetting),getString(R.string.settingsScreenItemManageMediaSharing),SETTINGS_ITEM_GOTO_MEDIA_SHARING));
    		mSettingsArrayList.add(new DualLineItem(getString(R.string.settingsScreenItemDownloadManager),getString(R.string.settingsScreenItemViewActivity),SETTINGS_ITEM_GOTO_DOWNLOAD_MANAGER));
        	mSettingsArrayList.add(new DualLineItem(getString(R.string.settingsScreenItemSetDownloadFolders),getString(R.string.settingsScreenItemSelectLocations),SETTINGS_ITEM_GOTO_SET_DOWNLOAD_FOLDERS));
        	mSettingsArrayList.add(new DualLineItem(getString(R.string.settingsScreenItemAbout),"",SETTINGS_ITEM_GOTO_ABOUT));
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes the library row in case the default server changed while another screen, such
		// as SelectServer, was on top.
		updateServerName();
		
	 	Log.d(TAG, "onResume"); 
	}
	
	@Override
	protected void onDestroy() {
        TwonkyRemoteApplication.getInstance().getLocalServerMonitor().unregisterObserver(this);
		super.onDestroy();
	}

	/**
	 * A server restart may change the default server name, so the library row is rebuilt.
	 */
	public void onServerRestart(TMSMonitor tms, Intent intent) {
		updateServerName();
	}

	//----- Unused server status callbacks, implemented to comply with TMSMonitor.Observer -----
	
	public void onServerError(TMSMonitor tms, Throwable throwable) {
	}
	
	/**
	 * Left empty: of the monitor events, only a restart changes what this screen shows.
	 */
	public void onServerScanStarted(TMSMonitor tms, Intent intent) {
	}
		
	public void onServerScanCompleted(TMSMonitor tms, Intent intent) {
	}
		
	public void onServerStopped(TMSMonitor tms, Intent intent) {
	}
		
	public void onServerShareChange(TMSMonitor tms, String share) {
	}

	public void onServerStarted(TMSMonitor tms, Intent intent) {
	}
}
