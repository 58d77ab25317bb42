/*
 * Shows a live list of discovered media servers and lets the user choose the default library, then
 * hands off to SelectRenderer. The mode comes from the "ServerSelectionMode" intent extra: wizard,
 * settings, or waiting for the stored default server. onCreate first inflates the mode's layout
 * and buttons, then builds the server cursor and adapter. A DataSetObserver on the adapter reacts
 * on the UI thread to each cursor change by updating the count message, the spinner and the
 * buttons. In waiting mode it instead advances as soon as the default or local server appears, and
 * a 20-second Handler timeout backs this up. Leaving the screen goes through unregisterCallbacks
 * so the observer and the pending timeout stop before the next activity starts.
 */
package com.pv.twonkyremote;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pv.metadata.cache.SortOrder;
import com.pv.metadata.cursor.BasicMetadataCursor;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.cursor.NMCServerCursor;
import com.pv.utils.Log;

public class SelectServer extends TwonkyRemoteActivity implements View.OnClickListener
{
	private static final String TAG = "SelectServer";
	/**
	 * Values of the "ServerSelectionMode" extra. A missing extra yields -1, which matches no case
	 * in initButtonsAndLabels, so no layout is inflated.
	 */
	public static final int SERVER_SELECTION_WIZARD				= 0;
	public static final int SERVER_SELECTION_SETTINGS_ALL		= 1;
	public static final int SERVER_SELECTION_WAITING_FOR_DEFAULT_SERVER = 2;
	
	/**
	 * Selects carousel or list layouts. mAdapterViewStyle is set to STYLE_LIST at its declaration
	 * and is not reassigned anywhere in this class.
	 */
	private static final int STYLE_CAROUSEL = 0;
	private static final int STYLE_LIST = 1;
	/**
	 * Menu item IDs matched in onOptionsItemSelected alongside the R.id menu entries.
	 */
	private static final int CLEAR_PREFS = 0;
	private static final int SET_DUMMY_SERVER = 1;
	private static final int SET_DUMMY_RENDERER = 2;
	
	DataSetObserver						mObserver;
	RadioButtonListViewBinder 			mRadioButtonListViewBinder;
	
	SimpleCursorAdapter mAdapter 			= null;
	NMCServerCursor 	mCursor 			= null;
	TextView 			m_btnNext			= null;
	AdapterView<Adapter>		 mGallery	= null;
	
	TextView			mBtnCancel			= null; // only for settings mode
	TextView			mBtnSet				= null; // only for settings mode
	TextView			mBtnDone			= null; // only for settings mode
	
	LinearLayout		mTextPanel			= null;
	TextView			m_btnSplash			= null;
	
	ProgressBar 		mEmbeddedProgressBar = null;
	AnimationDrawable	mSpinnerDrawable;
	AlertDialog			mProgress			= null;
	
	/**
	 * Record last picked by position through setSelectedItem(int). btnSet and
	 * gotoSelectRendererActivity(true) read it. Selecting by record, as checkLocalOnlyOption does,
	 * leaves it unchanged.
	 */
	MetadataRecord			mHighlightedItem;
	boolean				mClickedOnFoundDefaultServerDialog = false;
	boolean				mPromptOnce = false;
	int mServerSelectionMode;
	/**
	 * -1 means there is no saved scroll position. onRestoreInstanceState sets it, and onResume
	 * applies it once and then resets it to -1.
	 */
	int mScrollPosition = -1;
	/**
	 * Stays true until the first change that reports at least one server, so the button panel is
	 * reset only on that first arrival.
	 */
	boolean bWaitingOnFirstDevice = true;
	int mAdapterViewStyle = STYLE_LIST;
	/**
	 * Set on the first focus change. The spinner animation is only started after that.
	 */
	boolean mGotOnWindowFocusChanged = false;
	/**
	 * Makes sure the lone local server is auto-selected at most once, even though
	 * checkLocalOnlyOption runs on every cursor change.
	 */
	boolean mIsLocalSelectedByDefault = false;
	
	/**
	 * Handler and runnable for the waiting-mode timeout. mIsTimerRunning stops a second runnable
	 * from being posted while one is pending.
	 */
	Handler				mTimoutHandler;
	Runnable			mTimeoutRunner;
	boolean 			mIsTimerRunning;
	/**
	 * Delay in milliseconds (20 seconds) passed to postDelayed.
	 */
	private final int	WAITING_FOR_DEFAULT_SERVER__TIME = 20000;
	private final String KEY_SCROLL_POSITION = "Scroll Pos";
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "SelectServer onCreate");
        
        // Global.init runs before any layout or device lookup in this activity.
        Global.init(this);        
        // Must come before the lines below: it reads mServerSelectionMode and sets the content
        // view, and both findViewById and initListAndCursor depend on them.
        initButtonsAndLabels();
		mEmbeddedProgressBar = (ProgressBar)findViewById(R.id.waitingForDeviceSpinnerProgressBar);
		initListAndCursor();
        
        // If the default server is already in the cursor, the activity moves on at once. Otherwise
        // it shows the searching text and arms the timeout.
        if(mServerSelectionMode == SERVER_SELECTION_WAITING_FOR_DEFAULT_SERVER)
        {
        	if(GlobalDeviceManager.isDefaultServerAvailable(mCursor))
			{
				gotoSelectRendererActivity(false);
			}
			else
			{
				setText(R.id.splashScreenServerStatus, "Searching For Server: " + GlobalDeviceManager.GetDefaultServerName());        			
				initSearchForDefaultDeviceTimer(WAITING_FOR_DEFAULT_SERVER__TIME);
			}   
        }
        else if(mServerSelectionMode == SERVER_SELECTION_WIZARD)
        {
	        // In wizard mode, offers the local library when it is the only server found.
	        checkLocalOnlyOption();
			addContentImages();
        }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// The server may have appeared while the activity was paused. onPause cancels the timer
    	// and clears mIsTimerRunning, so the timer can be armed again here with a full delay.
    	if(mServerSelectionMode == SERVER_SELECTION_WAITING_FOR_DEFAULT_SERVER)
        {
        	if(GlobalDeviceManager.isDefaultServerAvailable(mCursor))
        	{
        		gotoSelectRendererActivity(false);
        	}
        	else
        	{
        		initSearchForDefaultDeviceTimer(WAITING_FOR_DEFAULT_SERVER__TIME);
        	}        	
        }
    	else
    	{
    		// Applies a restored scroll position: it refreshes the count message, reselects the
    		// row, then clears the value so later resumes do not repeat it.
    		if(mScrollPosition != -1)
    		{
	    		if(mCursor != null)
	    		{
	    			setLibsFoundMessage(mCursor.getCount());
	    		}
	    		if(mGallery != null)
	    		{
	    			mGallery.setSelection(mScrollPosition);
	    		}
	    		mScrollPosition = -1;
    		}
    	}
    }
    
    void initButtonsAndLabels()
    {
        // Returns -1 when the extra is absent. The switch then falls to default and no layout is
        // set.
        mServerSelectionMode = getIntent().getIntExtra("ServerSelectionMode", -1);        
        
        switch(mServerSelectionMode)
        {
	        case SERVER_SELECTION_WIZARD:
	        	if(mAdapterViewStyle == STYLE_CAROUSEL)
	        	{
		        	setContentView(R.layout.select_server_wizard);
	        	}
	        	else
	        	{
	        		setContentView(R.layout.select_server_wizard_listmode);
	        	}
		        m_btnNext = (TextView) findViewById(R.id.btnNext);
		        if (m_btnNext != null) 
		        {
		        	m_btnNext.setOnClickListener(this);
		        }        
	        	break;
	        case SERVER_SELECTION_SETTINGS_ALL:
	        	// Only the carousel settings layout has the Set, Cancel and Done buttons. The list
	        	// settings layout uses btnNext instead.
	        	if(mAdapterViewStyle == STYLE_CAROUSEL)
	        	{
	        		setContentView(R.layout.select_server_settings);
	        		
	        		mBtnSet = (TextView) findViewById(R.id.btnSet);
	    	        if (mBtnSet != null) 
	    	        {
	    	        	mBtnSet.setOnClickListener(this);
	    	        }    
	    	        mBtnCancel = (TextView) findViewById(R.id.btnCancel);
	    	        if (mBtnCancel != null) 
	    	        {
	    	        	mBtnCancel.setOnClickListener(this);
	    	        }             
	    	        mBtnDone = (TextView) findViewById(R.id.btnDone);
			        if (mBtnDone != null) 
			        {
			        	mBtnDone.setOnClickListener(this);
			        }        
	        		// Shows the current default server's name in paragraph2.
	        		setConnectedDeviceText(GlobalDeviceManager.GetDefaultServerName());	        	
	        	}
	        	else
	        	{
	        		setContentView(R.layout.select_server_settings_listmode);
			        m_btnNext = (TextView) findViewById(R.id.btnNext);
			        if (m_btnNext != null) 
			        {
			        	m_btnNext.setOnClickListener(this);
			        }        
	        	}        	
	        	break;
        	default:
        		break;        
        }
        
        // Runs after setContentView, because the spinner image is looked up in the layout just
        // inflated.
        initSpinningWheel();
    }

    void initSpinningWheel()
    {
    	// Layouts without this ImageView leave mSpinnerDrawable null, and every later spinner call
    	// checks for that.
    	ImageView img = (ImageView)findViewById(R.id.imageSpinnerForListView);
    	if(img != null)
    	{
    		// The AnimationDrawable is taken from the background assigned just above.
    		img.setBackgroundResource(R.drawable.progress_spinning_wheel);
    		mSpinnerDrawable = (AnimationDrawable)img.getBackground();
    	}
    }
    
    void updateSpinningWheel()
    {

    	// Both indicators are hidden in waiting mode, when there is no cursor, or once any server
    	// is listed. Only an empty cursor in the other modes shows a spinner.
    	if(mServerSelectionMode == SERVER_SELECTION_WAITING_FOR_DEFAULT_SERVER ||
    		mCursor == null || 
    		mCursor.getCount() != 0 )
    	{
    		if(mEmbeddedProgressBar != null)
    			mEmbeddedProgressBar.setVisibility(View.INVISIBLE);
    		
    		if(mSpinnerDrawable != null)
    			setViewVisible(R.id.imageSpinnerForListView, View.INVISIBLE);
    	}
    	else
    	{
    		// List style shows the animated image, and carousel style shows the embedded
    		// ProgressBar instead.
    		if(mAdapterViewStyle == STYLE_LIST)
    		{
    			if(mEmbeddedProgressBar != null)
    				mEmbeddedProgressBar.setVisibility(View.INVISIBLE);
    			
    			if(mSpinnerDrawable != null)
    				setViewVisible(R.id.imageSpinnerForListView, View.VISIBLE);
    			
    			// Before window focus has been reported, the animation is left to
    			// onWindowFocusChanged to start.
    			if(mSpinnerDrawable != null && mGotOnWindowFocusChanged)
    				mSpinnerDrawable.start();
    		}
    		else
    		{
    			if(mEmbeddedProgressBar != null)
    				mEmbeddedProgressBar.setVisibility(View.VISIBLE);
    			
    			if(mSpinnerDrawable != null)
    				setViewVisible(R.id.imageSpinnerForListView, View.INVISIBLE);
    		}
    	}
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) 
    {
		super.onWindowFocusChanged(hasFocus);
		// Set on any focus change, gained or lost, and never cleared.
		mGotOnWindowFocusChanged = true;
		// Starts the spinner that updateSpinningWheel made visible but could not start yet, as
		// long as no server is listed.
		if(mSpinnerDrawable != null && mCursor != null && mCursor.getCount() == 0)
		{
			mSpinnerDrawable.start();
		}
	}
    
    /** when the server selection mode is the wizard, then check to see if we can present the user with
     * the local library option.
     */
    void checkLocalOnlyOption()
    {
    	if(mServerSelectionMode == SERVER_SELECTION_WIZARD)
    	{
			MetadataRecord srv = GlobalDeviceManager.searchForLocalServer(mCursor);
			// Applies only when exactly one server is found and it is the local one. With a count
			// of 1 it sets the useLocalLibrary text and selects it. With a count of 2 nothing
			// changes.
			if(srv != null && mCursor.getCount() == 1)
			{
				setText(R.id.paragraph2, R.string.useLocalLibrary);
				if(!mIsLocalSelectedByDefault)
				{
					mIsLocalSelectedByDefault = true;
					// Selecting a record in list style also makes it the default server (see
					// setSelectedItem).
					setSelectedItem(srv);
					if(m_btnNext != null)
						m_btnNext.setVisibility(View.VISIBLE);
				}
			}
    	}    		
    }
    
    void initListAndCursor()
    {
    	try
        {
	        // Get the server cursor from the NMC, specifying the columns to fetch for each server.
	    	mCursor = NMC.getInstance().getServerCursor(NMC.DEVICE_COLUMN_NAMES);
	    	
	    	// Register the callbacks before initializing the cursor: report errors, and attach the adapter once the cursor is ready.
	    	mCursor.registerObserver(new MetadataCursor.Observer()
	    	{
				public void onError(MetadataCursor cursor, Throwable err) 
				{
					reportError(err);
				}
				
				// The adapter is attached to the view only once the cursor reports ready, not when
				// it is created.
				public void onReady(MetadataCursor cursor) 
				{
					if(mGallery != null)
					{
						mGallery.setAdapter(mAdapter);
					}
				}
			});
	
	    	// Sort the servers by friendly name, ascending.
	    	mCursor.setSortOrder(new SortOrder("friendlyName", "+"));
	    	
	    	if(mAdapterViewStyle == STYLE_CAROUSEL)
	    	{
		        // Adapt the cursor into the carousel, showing only the device icons.
		        String[] from = new String[] {  "nmc:icon"};
		        int[] to = new int[] { R.id.thumbnail_image};
		        mAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.device_item, mCursor, from, to);
		    	
		        // The cursor's ViewBinder is needed to bind the thumbnails.
		    	mAdapter.setViewBinder(mCursor.getViewBinder());
		    	mGallery = (AdapterView<Adapter>) findViewById(R.id.DeviceCarousel);
	    	}
	    	else
	    	{
		        // friendlyName is mapped twice so the radiobutton view gets a bind call.
		        // RadioButtonListViewBinder ignores that column and compares bookmarks instead.
		        String[] from = new String[] {  "nmc:icon", "friendlyName", "friendlyName"};
		        int[] to = new int[] { R.id.thumbnail_image, R.id.deviceName, R.id.radiobutton};
		        mAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.device_item_listmode, mCursor, from, to);
		        mRadioButtonListViewBinder = new RadioButtonListViewBinder();
		        // In settings mode, the current default server's row starts out marked.
		        if(mServerSelectionMode == SERVER_SELECTION_SETTINGS_ALL)
		        {
		        	mRadioButtonListViewBinder.setBookmark(GlobalDeviceManager.GetDefaultServer());
		        }
		        mAdapter.setViewBinder(mRadioButtonListViewBinder);
		        mGallery = (AdapterView<Adapter>) findViewById(R.id.deviceList);
	    	}
	    	
	    	if(mGallery != null)
	    	{
		    	mGallery.setSelected(true);
		    	mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		    	{
		    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		    		{
		    			// A click records the row as mHighlightedItem. In list style it also saves
		    			// it as the default server and reveals Next.
		    			setSelectedItem(arg2);
		    			if(mAdapterViewStyle == STYLE_LIST)
		    			{
		    				if(m_btnNext != null)
		    					m_btnNext.setVisibility(View.VISIBLE);	
		    			}
		    		}
		    	});
		    	if(mAdapterViewStyle == STYLE_CAROUSEL)
		    	{
			    	// In carousel style, scrolling alone changes the selection. When nothing is
			    	// selected, the first item is reselected if any exist.
			    	mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			    	{
				    	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
				    	{
				    		Log.d("MB", "Item Selected " + arg2);
				    		setSelectedItem(arg2);
				    	}
				
				    	public void onNothingSelected(AdapterView<?> arg0) 
				    	{
				    		if(mGallery != null)
				    		{
					    		if(mGallery.getCount() > 0)
					    		{
					    			mGallery.setSelection(0);
					    		}
				    		}
				    	}
			    	});
		    	}
    		}
	    	
	    	// Fires whenever the adapter's data changes. All view updates and navigation are
	    	// posted to the UI thread through runOnUiThread.
	    	mObserver = new DataSetObserver()
			{
	    		public void onChanged()
	    		{
	    			super.onChanged();
	    			runOnUiThread(new Runnable()
					{
						public void run() 
						{
							Log.d(TAG, "NMC Changed.  WifiAvail=" + TwonkyRemoteApplication.isWifiAvailable() + " LocalSrvAvail=" + (GlobalDeviceManager.searchForLocalServer(mCursor) != null));
							Log.d(TAG, "Default Server is " + GlobalDeviceManager.GetDefaultServerName() + " " + GlobalDeviceManager.GetDefaultServer());							

							// With Wi-Fi and a stored default, it waits until that server appears.
							// Without Wi-Fi, or with no default, the local server becomes the
							// default as soon as it is found.
							if(mServerSelectionMode == SERVER_SELECTION_WAITING_FOR_DEFAULT_SERVER)
							{
								// if the default server is available, then goto the SelectRenderer activity.
								if(TwonkyRemoteApplication.isWifiAvailable() && 
										GlobalDeviceManager.GetDefaultServer() != null)
								{
									if(GlobalDeviceManager.isDefaultServerAvailable(mCursor))
									{
										gotoSelectRendererActivity(false);
									}
								}
								else
								{
									Log.d(TAG, "Select Server: NoWiFi: USE LOCAL MODE");
									MetadataRecord srv = GlobalDeviceManager.searchForLocalServer(mCursor);
									if(srv != null)
									{
										Log.d(TAG, "Found local server");
										GlobalDeviceManager.SetDefaultServer(srv);
										gotoSelectRendererActivity(false);										
									}
									else
									{
										Log.d(TAG, "Unable to find local server");										
									}
									
								}
							}
							else
							{
								// In list-style wizard mode, Next is not shown here; it appears
								// only after the user clicks a row.
								if(mCursor.getCount() > 0)
								{
									if(mAdapterViewStyle == STYLE_CAROUSEL || mServerSelectionMode == SERVER_SELECTION_SETTINGS_ALL)
									{
										if(m_btnNext != null)
											m_btnNext.setVisibility(View.VISIBLE);
									}	
									
									if(bWaitingOnFirstDevice)
									{
										updateButtonPanel(false);
										bWaitingOnFirstDevice = false;	
									}									
								}
	
								// Runs on every change, including when the count drops to 0. That
								// puts the screen back into its scanning state.
								setLibsFoundMessage(mCursor.getCount());	
								checkLocalOnlyOption();
							}
						}
	    			});
	    		}
			};
			
			// The observer and the initial zero-count "scanning" state are set up before init
			// starts the search, so results from it go through the observer.
			mAdapter.registerDataSetObserver(mObserver);
			setLibsFoundMessage(0);
    		// Finally call init to fire up the search.
    		mCursor.init();
    	}
    	catch(Exception e)
    	{
    		reportError(e);
    	}
    }
	
	void setTitle(String title)
	{
		setText(R.id.title, title);
	}
	
	/**
	 * A view missing from the current layout is ignored. Not every layout has every ID these
	 * helpers touch.
	 */
	void setText(int id, String aText)
	{
		TextView v = (TextView)findViewById(id);
		if(v != null)
			v.setText(aText);
	}
	
	void setText(int id, int stringID)
	{
		String text = getString(stringID);
		setText(id, text);
	}
		
	void setVisible(int resID, int visibility)
	{
		View v = findViewById(resID);
		if(v != null)
		{
			v.setVisibility(visibility);
		}
	}
	
	void setViewVisible(int resID, int visibility)
	{
		View v = findViewById(resID);
		if(v != null)
		{
			v.setVisibility(visibility);
		}
	}
	
	void setSelectedItem(int aPos)
	{	
		// Moves the shared cursor to aPos. Other code reading the cursor afterwards sees this row.
		mCursor.moveToPosition(aPos);
    	mHighlightedItem = mCursor.getItemData();
    	setSelectedItem(mHighlightedItem);
	}
	
	void setSelectedItem(MetadataRecord item)
	{
		if(item != null)
    	{
    		if(mAdapterViewStyle == STYLE_CAROUSEL)
    			setText(R.id.selectedDevice, item.getProperty("friendlyName"));
    		
    		// In settings mode, a new pick brings back Set and Cancel in place of Done.
    		if(mServerSelectionMode == SERVER_SELECTION_SETTINGS_ALL)
    		{
    			updateButtonPanel(false);
    		}
		
			// The radio binder exists only in list style. There the pick is marked and saved as
			// the default right away, with no confirm step.
			if(mRadioButtonListViewBinder != null)
			{
				mRadioButtonListViewBinder.setBookmark(item.getProperty("nmc:bookmark"));
				if(mAdapterViewStyle == STYLE_LIST)
				{
					GlobalDeviceManager.SetDefaultServer(item);
				}
		        // Requerying makes the adapter rebind its rows, so the radio images follow the new
		        // bookmark.
		        runOnUiThread(new Runnable()
	    		{
	    			public void run() 
	    			{
	    				mCursor.requery();
	    			}
	    		});
			}
    	}
	}
	
	void setConnectedDeviceText(String s)
	{
		setText(R.id.paragraph2, s);
	}
	
	void setLibsFoundMessage(int aCount)
	{
		try
		{
			// don't bother if searching for default- the text is already there from above.
			if(mServerSelectionMode != SERVER_SELECTION_WAITING_FOR_DEFAULT_SERVER)
			{
				// With servers found, wizard mode shows the count, e.g. "3 " followed by
				// librariesFound. The list is made visible, and list style blanks selectedDevice.
				if(aCount > 0)
				{
		    		if(mServerSelectionMode == SERVER_SELECTION_WIZARD)
		    		{
		    			String str = "" + aCount + " " + getString(R.string.librariesFound);
			    		setText(R.id.paragraph2, str);
		    		}
		    		
		    		if(mGallery != null)
		    			mGallery.setVisibility(View.VISIBLE);
		    		
		    		if(mAdapterViewStyle == STYLE_LIST)
		    		{
		    			setText(R.id.selectedDevice, "");
		    		}
				}
				else
				{
					// With no servers, it shows the scanning text, clears paragraph2 in wizard
					// mode and hides the list until something is found.
					setText(R.id.selectedDevice, R.string.scanningForSources);
					
					if(mServerSelectionMode == SERVER_SELECTION_WIZARD)
					{
			    		setText(R.id.paragraph2, "");
					}					
					
	    			if(mGallery != null)
		    			mGallery.setVisibility(View.INVISIBLE);
				}
				
				// Spinner visibility is recomputed after every message update.
				updateSpinningWheel();
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	void gotoSelectRendererActivity(boolean bSaveSettings)
	{
		// register the local server's features if it is present:
    	MetadataRecord srv = GlobalDeviceManager.searchForLocalServer(mCursor);
    	if(srv != null)
    	{
    		Log.d(TAG, "registering local server");
    		GlobalDeviceManager.setLocalServerFeatures(srv);
    	}
    	else
    	{
    		Log.w(TAG, "could not find local server");
    	}
		
    	// True only from the carousel-style Next button. List style has already saved the default
    	// in setSelectedItem.
    	if(bSaveSettings)
		{
			GlobalDeviceManager.SetDefaultServer(mHighlightedItem);
		}
		Intent startIntent = new Intent().setClass(this, SelectRenderer.class);
		
		// The renderer mode extra follows the server mode: wizard gives 0, settings gives 1 and
		// waiting gives 2.
		switch(mServerSelectionMode)
		{
			case SERVER_SELECTION_WIZARD:
				startIntent.putExtra("RendererSelectionMode", 0);
				// A toast announces a successful fallback to the local library.
				int res = GlobalDeviceManager.doFallbackToLocalServerIfNeeded(mCursor);
				if(res == GlobalDeviceManager.FALLBACK_SUCCESSFUL)
				{
					Toast t = Toast.makeText(getApplicationContext(), getString(R.string.defaultToLocalLibrary) + " " + GlobalDeviceManager.GetDefaultServerName(), Toast.LENGTH_LONG);
					t.show();
				}
				
				break;
			case SERVER_SELECTION_SETTINGS_ALL:
				startIntent.putExtra("RendererSelectionMode", 1);
				
				int res2 = GlobalDeviceManager.doFallbackToLocalServerIfNeeded(mCursor);
				if(res2 == GlobalDeviceManager.FALLBACK_SUCCESSFUL)
				{
					Log.d(TAG, "Server Fallback To Local Success");
					Toast t = Toast.makeText(getApplicationContext(),
							getString(R.string.defaultToLocalLibrary) + " " + GlobalDeviceManager.GetDefaultServerName(),
							Toast.LENGTH_LONG);
					t.show();
				}
				break;
			// In waiting mode, FALLBACK_ERROR stays on this screen and re-arms the timeout. The
			// mode extra 2 is added only when proceeding.
			case SERVER_SELECTION_WAITING_FOR_DEFAULT_SERVER:
	    		int res3 = GlobalDeviceManager.doFallbackToLocalServerIfNeeded(mCursor);
				if(res3 == GlobalDeviceManager.FALLBACK_SUCCESSFUL)
				{
					Toast t = Toast.makeText(getApplicationContext(), getString(R.string.defaultToLocalLibrary) + " " + GlobalDeviceManager.GetDefaultServerName(), Toast.LENGTH_LONG);
					t.show();
				}
				else if(res3 == GlobalDeviceManager.FALLBACK_ERROR)
				{
					Log.d(TAG, "Fallback To Local FAILED");
					initSearchForDefaultDeviceTimer(WAITING_FOR_DEFAULT_SERVER__TIME);
					return;
				}
				startIntent.putExtra("RendererSelectionMode", 2);
				break;
		}		
		
		// Stops the observer and any pending timeout before navigating, so neither can trigger
		// this method again after the activity has left.
		unregisterCallbacks();
		startActivity(startIntent);
		
		finish();
	}
	
	public void unregisterCallbacks()
	{
		// Clears the handler reference after removing its callback. mObserver is nulled so a
		// second call does nothing.
		if(mTimoutHandler != null)
		{
			mTimoutHandler.removeCallbacks(mTimeoutRunner);
			mTimoutHandler = null;
		}
		if(mAdapter != null)
		{
			if(mObserver != null)
			{
				mAdapter.unregisterDataSetObserver(mObserver);
				mObserver = null;
			}
		}
	}
		
	/*************************************************************************************
	*	Start View.OnClickListener
	*************************************************************************************/
	public void onClick(View v) 
	{
		if(mServerSelectionMode == SERVER_SELECTION_WIZARD)
		{
			if(v.getId() == R.id.btnNext)
			{
				// Carousel style saves mHighlightedItem as the default. List style has already
				// saved it on click.
				if(mAdapterViewStyle == STYLE_CAROUSEL)
					gotoSelectRendererActivity(true);
				else
					gotoSelectRendererActivity(false);
			}
		}
		else if(mServerSelectionMode == SERVER_SELECTION_SETTINGS_ALL)
		{
			// Next, Cancel and Done simply close the screen. Set applies the highlighted server
			// and swaps the panel to Done.
			switch(v.getId())
			{
				case R.id.btnNext:
					finish();
					break;
				case R.id.btnCancel:
					finish();
					break;
				case R.id.btnDone:
					finish();
					break;
				case R.id.btnSet:
					setConnectedDeviceText(mHighlightedItem.getProperty("friendlyName"));
					GlobalDeviceManager.SetDefaultServer(mHighlightedItem);
					updateButtonPanel(true);
					break;
			}
		}
		else if(mServerSelectionMode == SERVER_SELECTION_WAITING_FOR_DEFAULT_SERVER)
		{
			// The splash button opens settings and then closes this screen.
			if(v.getId() == R.id.splashScreenButton)
			{
				gotoSettingsScreen();
				finish();
			}
		}
	}
	

	
	/*************************************************************************************
	*	End View.OnClickListener
	*************************************************************************************/

	
	public void onStop()
	{
		super.onStop();
	}
	
	public void onPause()
	{
		super.onPause();
		// Cancels the pending timeout and clears the flag, so onResume can arm a fresh 20-second
		// wait.
		if(mTimoutHandler != null)
		{
			mTimoutHandler.removeCallbacks(mTimeoutRunner);
			mIsTimerRunning = false;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back also closes the splash backdrop activity; the default back handling still runs
		// afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// dismiss the splash screen- we've backed out to the main screen.
			TwonkyRemoteApplication.getInstance().killSplashBackDropActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void showAlert(final String title, final String message)
	{
		// Posted to the UI thread, so it can be called from the cursor's background callbacks.
		runOnUiThread(new Runnable()
		{
			public void run() 
			{
				@SuppressWarnings("unused")
				AlertDialog alert = new AlertDialog.Builder(SelectServer.this)
		        .setTitle(title)
		        .setMessage(message)
		        .show();							
			}
		});
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
	{
        super.onPrepareOptionsMenu(menu);
        if(menu != null)
        {
        	// Clears the menu before inflating, so repeated prepares do not stack duplicate items.
        	menu.clear();
        }
        getMenuInflater().inflate(R.menu.start_up_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean retval = false;

        // IDs that match no case return false and fall through to default handling.
        switch (item.getItemId()) {
        case CLEAR_PREFS:
        	GlobalDeviceManager.clearAllPreferences();
        	retval = true;
        	break;
        case SET_DUMMY_SERVER:    
        	GlobalDeviceManager.SetDefaultServer(null);
        	retval = true;
        	break;
        case SET_DUMMY_RENDERER:
        	GlobalDeviceManager.SetDefaultRenderer("badserverbookmark", "Dead Server", 0, null);
        	retval = true;
        	break;
			case R.id.settings: 
				Intent intent = new Intent(this, SettingsScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				retval = true;
				break;
			case R.id.help: 
				startActivity(new Intent(this, Help.class));
				retval = true;
				break;
			case R.id.exit: 
				TwonkyRemoteApplication.getInstance().exit(this);
				retval = true;
				break;
		}
		return retval;
	}
	
    
    /**
     * Replaces all children of aParent with one inflated layout, sized to the parent's own layout
     * params.
     */
    private void setView(LinearLayout aParent, int aChildId)
	{
		if(aParent != null)
		{
			aParent.removeAllViews();
			
			View vv = View.inflate(this, aChildId, null);
			if(vv != null)
			{
	    		aParent.addView(vv, new LinearLayout.LayoutParams(aParent.getLayoutParams().width, aParent.getLayoutParams().height));
			}
		}
	}

    void initSearchForDefaultDeviceTimer(int aDelay)
    {
    	// Posts a one-shot runnable. The guard prevents a second timer while one is pending.
    	if(!mIsTimerRunning)
    	{
			mTimoutHandler = new Handler();
			mTimeoutRunner = new Runnable(){
				public void run() 
				{
					// Cleared first, so a later call to this method can arm a new wait.
					mIsTimerRunning = false;
					
					MetadataRecord srv = GlobalDeviceManager.searchForLocalServer(mCursor);
					// Advances if a local server or the default server is present. Otherwise it
					// re-inits the cursor to search again. The runnable does not repost itself; a
					// new wait starts only from onCreate, onResume or a failed fallback.
					if(srv != null || GlobalDeviceManager.isDefaultServerAvailable(mCursor))
					{
						Log.d(TAG, "Timeout:goto select renderer");
						gotoSelectRendererActivity(false);
					}
					else
					{
						try
						{
							Log.d(TAG, "Timeout: reinit cursor");
							mCursor.init();
						}
						catch(Exception e)
						{
							
						}
					}
				}};
			mTimoutHandler.postDelayed(mTimeoutRunner, aDelay);
			mIsTimerRunning = true;
    	}
    }
    
    void switchToWizardMode()
    {
		Intent intent = new Intent(this, SelectServer.class);
		intent.putExtra("ServerSelectionMode", SelectServer.SERVER_SELECTION_WIZARD);
		
		// Callbacks are removed before relaunching this activity in wizard mode, so the old
		// instance stops reacting.
		unregisterCallbacks();
		
		startActivity(intent);
		finish();
    }
    void gotoSettingsScreen()
    {
		Intent in = new Intent(this,SettingsScreen.class);
		in.putExtra("SettingsFromSplash", true);
		// Does not finish by itself. The splash-button path in onClick calls finish afterwards.
		unregisterCallbacks();
		startActivity(in);		
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
		// Release the cursor; we are done with it.
		if(mAdapter != null)
		{
  		  	// changeCursor(null) detaches and closes the server cursor, and the references are
  		  	// dropped.
  		  	mAdapter.changeCursor(null);
  		  	mObserver = null;
  		  	mCursor = null;
		}
    }
    
    //Helpers which get values from the cursor to populate Screens
    private String getValueFromColumn(String colName)
    {
    	return mCursor.getString(mCursor.getColumnIndex(colName));
    }
    
    private void addContentImages()
	{
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	try
    	{
	    	// Saves the first visible position, plus one unless the last visible position is 1.
	    	// For example, first 0 and last 4 saves 1, while first 0 and last 1 saves 0. If
	    	// mGallery is null, the exception is caught and nothing is stored.
	    	int position = mGallery.getFirstVisiblePosition();
	    	if(mGallery.getLastVisiblePosition() != 1)
	    	{
	    		position++;
	    	}
	    	outState.putInt(KEY_SCROLL_POSITION, position);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	if(savedInstanceState != null)
    	{
    		// Bundle.getInt returns 0 when the key is missing, so a bundle without a saved
    		// position still selects row 0 in onResume.
    		mScrollPosition =  savedInstanceState.getInt(KEY_SCROLL_POSITION);	
    	}    	
    }

    void updateButtonPanel(boolean bShowDone)
    {
    	// true shows only Done. false shows Set and Cancel and hides Done. Outside the carousel
    	// settings layout these buttons are null and nothing changes.
    	if(bShowDone)
    	{
    		if(mBtnSet != null)
    			mBtnSet.setVisibility(View.INVISIBLE);
    		
    		if(mBtnCancel != null)
    			mBtnCancel.setVisibility(View.INVISIBLE);
    		
    		if(mBtnDone != null)
    			mBtnDone.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		if(mBtnSet != null)
    			mBtnSet.setVisibility(View.VISIBLE);
    		
    		if(mBtnCancel != null)
    			mBtnCancel.setVisibility(View.VISIBLE);
    		
    		if(mBtnDone != null)
    			mBtnDone.setVisibility(View.INVISIBLE);    		
    	}
    }
	
	private boolean isBeamLaunch()
	{
		return TwonkyRemoteApplication.getInstance().getLaunchType() == 1;
	}	

	
	/**
	 * Binds list rows. The radiobutton view shows selected or unselected depending on whether the
	 * row's nmc:bookmark equals mBookmark, and every other view is bound by the base cursor
	 * binder.
	 */
	public class RadioButtonListViewBinder extends BasicMetadataCursor.ViewBinder
	{
		private String mBookmark;
		
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			boolean bRetVal = true;
			try
			{
				int vid = view.getId();		
				
				if(vid == R.id.radiobutton)
				{
					String bm = cursor.getString(cursor.getColumnIndex("nmc:bookmark"));
					// A null mBookmark leaves every row unselected.
					if(mBookmark != null && mBookmark.equals(bm))
					{
						((ImageView)view).setImageResource(R.drawable.btn_icon_list_radio_selected);	
					}
					else 
					{
						((ImageView)view).setImageResource(R.drawable.btn_icon_list_radio_unselected);
					}
				}
				else
				{
					bRetVal = super.setViewValue(view, cursor, columnIndex);
				}
			}
			catch(Exception e)
			{
				
			}
			// true tells SimpleCursorAdapter the view is already bound. An exception before the
			// super call leaves it true, so the adapter skips its own binding for that view.
			return bRetVal;
		}
		
		public void setBookmark(String bm)
		{
			mBookmark = bm;
		}
	}	
}
