/*
 * Lets the user choose a default media renderer from a live device list, in one of three modes
 * taken from the "RendererSelectionMode" intent extra: wizard, settings, or waiting for a saved
 * default. onCreate sets the layout and buttons, then builds an NMCRendererCursor and an adapter.
 * A DataSetObserver on the adapter reacts to each change in the device list. It updates the
 * found-devices text, auto-selects the local player when it is the only device, or calls
 * gotoHomeScreen once a saved default shows up. Choices are written to GlobalDeviceManager per
 * content tab (all, music, videos, photos). In waiting mode a 30-second Handler timer also calls
 * gotoHomeScreen, and the lifecycle methods detach and reattach that timer and the observer.
 */
package com.pv.twonkyremote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pv.beam.BeamIntentData;
import com.pv.beam.MimeType;
import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.SortOrder;
import com.pv.metadata.cursor.BasicMetadataCursor;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.cursor.NMCRendererCursor;
import com.pv.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The activity is both the button click listener and an item click listener; onClick dispatches
 * every button by the current mode and then by view id.
 */
public class SelectRenderer extends TwonkyRemoteActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Mode values read from the "RendererSelectionMode" extra; any other value, including the -1
	 * used when the extra is missing, gets no layout or button wiring in initButtonsAndLabels.
	 */
	public static final int RENDERER_SELECTION_SETTINGS = 1;
	public static final int RENDERER_SELECTION_WIZARD = 0;
	public static final int RENDERER_SELECTION_WAITING_FOR_DEFAULT_RENDERER = 2;

	private static final String TAG = "SelectRenderer";		
	/**
	 * Adapter view styles; mAdapterViewStyle starts as STYLE_LIST and picks the layouts, bound
	 * columns, view binder and listeners used in initButtonsAndLabels and initListAndCursor.
	 */
	private static final int STYLE_LIST = 1;
	private static final int STYLE_CAROUSEL = 0;
	
	/**
	 * Filter on friendlyName equal to "Local Photo"; it is added to the cursor's device filters in
	 * every mode except waiting mode.
	 */
	MetadataCache.PropertyFilter mLocalPhotoFilter = null;
	NMCRendererCursor mCursor = null;
	SimpleCursorAdapter mAdapter = null;
	AdapterView<Adapter> mGallery;

	/**
	 * Timeout for waiting mode; mIsTimerRunning keeps initSearchForDefaultDeviceTimer from posting
	 * the runnable twice and is cleared in onPause.
	 */
	Runnable mTimeoutRunner;
	Handler mTimoutHandler;
	boolean mIsTimerRunning;

	/**
	 * Delay in milliseconds before waiting mode gives up and calls gotoHomeScreen.
	 */
	private final int WAITING_FOR_DEFAULT_RENDERER_TIME = 30000; //30 sec

	TextView m_btnNext;


	ImageButton m_btnSkip;
	TextView m_btnSplash;

	/**
	 * mRendererViewMode holds one of the RENDERER_SELECTION values; mRendererCurrentSelection
	 * holds the active content tab as a MEDIA_TYPE value.
	 */
	int mRendererViewMode;
	int mRendererCurrentSelection;
	/**
	 * Content tab values: a saved tab of NONE or UNKNOWN is replaced with ALL_TAB, and
	 * getRendererTypeFromQueueType returns UNKNOWN for queue types it does not map.
	 */
	public static final int MEDIA_TYPE_NONE = -1;
	public static final int MEDIA_TYPE_ALL_TAB = 0;
	public static final int MEDIA_TYPE_UNKNOWN = -2;
	public static final int MEDIA_TYPE_MUSIC = 1;
	public static final int MEDIA_TYPE_VIDEOS = 2;
	public static final int MEDIA_TYPE_PHOTOS = 3;


	/**
	 * State for downloadCallback: received buffers are written to m_fos, and when the stream ends
	 * m_downloadFile is opened.
	 */
	ProgressDialog m_progressDialog;
	File m_downloadFile;
	FileOutputStream m_fos;

	ProgressBar mEmbeddedProgressBar;
	AnimationDrawable mSpinnerDrawable;
	DataSetObserver mObserver;
	boolean mGotOnWindowFocusChanged = false; //spinning wheel is started only once the window has focus

	int mAdapterViewStyle  = STYLE_LIST;

	
	//All Content Tab elements
	LinearLayout mMusicSelectionArea;
	LinearLayout mVideosSelectionArea;
	LinearLayout mPhotosSelectionArea;

	TextView mSelectedDevice;

	TextView mBtnCancel;
	TextView mBtnSet;
	TextView mBtnDone;	
	TextView mBtnAllContent;
	TextView mBtnMusic;
	TextView mBtnVideo;
	TextView mBtnPhotos;
	ImageButton mCheckTransfer;

	

	/**
	 * Order matters: initButtonsAndLabels sets the mode and the layout that the following
	 * findViewById calls and initListAndCursor search. Waiting mode then arms the timeout, and
	 * wizard mode checks at once whether the local player is the only device.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"SelectRenderer onCreate");
		Global.init(getApplicationContext());
		initButtonsAndLabels();
		mEmbeddedProgressBar = (ProgressBar)findViewById(R.id.waitingForDeviceSpinnerProgressBar);
		initListAndCursor();
		if(mRendererViewMode == RENDERER_SELECTION_WAITING_FOR_DEFAULT_RENDERER) {
			initSearchForDefaultDeviceTimer();
		} else if(mRendererViewMode == RENDERER_SELECTION_WIZARD) {
			checkLocalOnlyOption();
		}

	}
	
	
	/**
	 * Reads the mode and starting tab from the intent, sets the layout for the mode and style, and
	 * wires buttons. Any exception is passed to reportError and skips the rest, including
	 * initSpinningWheel.
	 */
	void initButtonsAndLabels() {
		try {
			mRendererViewMode = getIntent().getIntExtra("RendererSelectionMode", -1);
			
			//Grab current queue type, if passed in
			int queueType = getIntent().getIntExtra("QueueType", -1);
			
			// Example: a QueueType extra of 2 opens the videos tab; with no extra the saved tab is
			// used, and a saved -1 or -2 becomes ALL_TAB (0).
			if(queueType != -1) {
				mRendererCurrentSelection = queueType;
			} else {
				mRendererCurrentSelection = GlobalDeviceManager.getSelectRendererTabSelection();
				if((mRendererCurrentSelection == MEDIA_TYPE_NONE) || (mRendererCurrentSelection == MEDIA_TYPE_UNKNOWN)) {
					mRendererCurrentSelection = MEDIA_TYPE_ALL_TAB; 
				}
			}

			switch(mRendererViewMode) {
				case RENDERER_SELECTION_WIZARD:
					// The wizard only needs Next, which saves the choice if needed and moves on to
					// the home screen.
					if(mAdapterViewStyle == STYLE_CAROUSEL) {
						setContentView(R.layout.select_renderer_wizard);
					} else {
						setContentView(R.layout.select_renderer_wizard_listmode);
					}
					
					m_btnNext = (TextView)findViewById(R.id.btnNext);
					if(m_btnNext!= null) {
						m_btnNext.setOnClickListener(this);
					}
					break;
				case RENDERER_SELECTION_SETTINGS:
					// Settings in carousel style gets Set, Cancel and Done; settings in list style
					// gets only Next, which closes the screen because list taps are already saved.
					if(mAdapterViewStyle == STYLE_CAROUSEL) {
						setContentView(R.layout.select_renderer_settings);
						mBtnSet =(TextView)findViewById(R.id.btnSet);
						if(mBtnSet!= null) {
							mBtnSet.setOnClickListener(this);
						}
						mBtnCancel =(TextView)findViewById(R.id.btnCancel);
						if(mBtnCancel!= null) {
							mBtnCancel.setOnClickListener(this);
						}
		
						mBtnDone =(TextView)findViewById(R.id.btnDone);
						if(mBtnDone != null) {
							mBtnDone.setOnClickListener(this);
						}
					} else {
						setContentView(R.layout.select_renderer_settings_listmode);
						m_btnNext = (TextView)findViewById(R.id.btnNext);
						if(m_btnNext!= null) {
							m_btnNext.setOnClickListener(this);
						}						
					}

					
					mBtnAllContent = (TextView)findViewById(R.id.btnAllContent);
					if(mBtnAllContent != null) {
						mBtnAllContent.setOnClickListener(this);
						// setCompoundDrawables draws with the drawable's own bounds, so the bounds
						// must be set first: an 80 by 57 icon placed 10 pixels down. The same
						// bounds are used for each of the four tab buttons.
						Drawable top = getResources().getDrawable(R.drawable.device_item_allcontent_icon_selector);
						top.setBounds(0, 10, 80, 67);
						mBtnAllContent.setCompoundDrawables(null, top, null, null);

					}
					
					mBtnMusic = (TextView)findViewById(R.id.btnMusic);
					if(mBtnMusic != null) {
						mBtnMusic.setOnClickListener(this);
						Drawable top = getResources().getDrawable(R.drawable.device_item_music_icon_selector);
						top.setBounds(0, 10, 80, 67);
						mBtnMusic.setCompoundDrawables(null, top, null, null);
					}
					mBtnVideo = (TextView)findViewById(R.id.btnVideo);
					if(mBtnVideo != null) {
						mBtnVideo.setOnClickListener(this);
						Drawable top = getResources().getDrawable(R.drawable.device_item_video_icon_selector);
						top.setBounds(0, 10, 80, 67);
						mBtnVideo.setCompoundDrawables(null, top, null, null);

					}
					
					mBtnPhotos = (TextView)findViewById(R.id.btnPhotos);

					if(mBtnPhotos != null) {
						mBtnPhotos.setOnClickListener(this);
						Drawable top = getResources().getDrawable(R.drawable.device_item_photos_icon_selector);
						top.setBounds(0, 10, 80, 67);
						mBtnPhotos.setCompoundDrawables(null, top, null, null);
					}

					mSelectedDevice = (TextView)findViewById(R.id.selectedDevice);

			
					// Runs after all four tab buttons are looked up, because setContentType calls
					// setSelected on each of them without null checks; it also stores the starting
					// tab.
					setContentType(mRendererCurrentSelection);

					// The transfer-active-queue checkbox is drawn from the saved setting, and each
					// tap toggles it in onClick.
					mCheckTransfer = (ImageButton)findViewById(R.id.checkTransferActiveQueue);
		
					if(mCheckTransfer != null) {						
						mCheckTransfer.setOnClickListener(this);
						drawCheck();
					}
			
					
					break;
				default:
					break;
			}
			
			initSpinningWheel();
			
		} catch (Exception e) {
			reportError(e);
		}
	}

	/**
	 * Uses the list spinner image's background as a frame animation; mSpinnerDrawable stays null
	 * when the layout has no such image, and updateSpinningWheel then skips the image.
	 */
	void initSpinningWheel() {
		try {
			ImageView img = (ImageView)findViewById(R.id.imageSpinnerForListView);
			if(img != null) {
				img.setBackgroundResource(R.drawable.progress_spinning_wheel);
				mSpinnerDrawable = (AnimationDrawable) img.getBackground();
			}
		} catch(Exception e) {
			reportError(e);
		}
	}

	/**
	 * Hides both busy indicators in waiting mode, when there is no cursor, or once any device is
	 * listed. With an empty list, list style starts the frame animation (only after window focus),
	 * while carousel style shows the embedded progress bar instead.
	 */
	void updateSpinningWheel() {
		try {
			if((mRendererViewMode == RENDERER_SELECTION_WAITING_FOR_DEFAULT_RENDERER)|| (mCursor == null)|| (mCursor.getCount() != 0)) {
				if(mEmbeddedProgressBar != null) {
					mEmbeddedProgressBar.setVisibility(ImageView.INVISIBLE);						
				}				
				if(mSpinnerDrawable != null) {
					setViewVisible(R.id.imageSpinnerForListView, ImageView.INVISIBLE);
				}
				return;
			}
			if(mAdapterViewStyle == STYLE_LIST) 
			{
				if(mEmbeddedProgressBar != null) {
					mEmbeddedProgressBar.setVisibility(ImageView.INVISIBLE);						
				}
				if(mSpinnerDrawable != null)  {
					if(mGotOnWindowFocusChanged)
						mSpinnerDrawable.start();
				}
			} 
			else 
			{
				if(mEmbeddedProgressBar != null) {
					mEmbeddedProgressBar.setVisibility(ImageView.VISIBLE);						
				}
				if(mSpinnerDrawable != null)  
				{
					setViewVisible(R.id.imageSpinnerForListView, ImageView.INVISIBLE);
				}
			}				
		} catch(Exception e) {
			reportError(e);
		}
	}

    /**
     * Sets the focus flag on any focus change, even focus loss, and starts the animation right
     * away if the list is still empty, covering the case where updateSpinningWheel ran before
     * focus arrived.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) 
    {
    	super.onWindowFocusChanged(hasFocus);
    	
    	//Start the spinning wheel once the window has focus, while no renderer is found yet
    	mGotOnWindowFocusChanged  = true;
    	if(mSpinnerDrawable != null) {
    		if((mCursor != null) && (mCursor.getCount() == 0))
    			mSpinnerDrawable.start();
    	}
    }
	/**
	 * Builds the renderer cursor sorted on friendlyName, the adapter and view binder for the
	 * current style, the list-change observer, the click listeners and the device filter. init()
	 * is called only after all of these are attached.
	 */
	void initListAndCursor() {
		
		try {
			
			mCursor = new NMCRendererCursor(NMC.DEVICE_COLUMN_NAMES);			
			// The adapter is attached to the list only in onReady, so the list view shows nothing
			// until the cursor reports it is ready; cursor errors go to reportError.
			mCursor.registerObserver(new MetadataCursor.Observer(){
	
				@Override
				public void onError(MetadataCursor cursor, Throwable err) {
					reportError(err);
				}
	
				@Override
				public void onReady(MetadataCursor cursor) {
					if (mGallery != null) {
						mGallery.setAdapter(mAdapter);
					}
				}
			});
			mCursor.setSortOrder(new SortOrder("friendlyName", "+"));
			
			
			int[] toViews = null ;
			// Carousel rows bind only the icon; list rows also bind the name and a radio image.
			// The radio image is fed the friendlyName column, but RadioButtonListViewBinder
			// ignores that value and decides from the saved default.
			if(mAdapterViewStyle == STYLE_CAROUSEL) {
				String[] fromColumns = new String[] {  "nmc:icon" };
				toViews = new int[] { R.id.thumbnail_image };	
	
				mAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.device_item, mCursor, fromColumns, toViews);
				// assign the metadata cursor view binder
				mAdapter.setViewBinder(mCursor.getViewBinder());
				mGallery = (AdapterView<Adapter>) findViewById(R.id.DeviceCarousel);
			} else {
				String[] fromColumns = new String[] {  "nmc:icon", "friendlyName" , "friendlyName"};
				toViews = new int[] { R.id.thumbnail_image, R.id.deviceName, R.id.radiobutton };
	
				mAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.device_item_listmode, mCursor, fromColumns, toViews);
				mAdapter.setViewBinder(new RadioButtonListViewBinder());	
				mGallery = (AdapterView<Adapter>) findViewById(R.id.deviceList);
			}
	
			
			// Called on each change to the adapter's data. The work is posted to the UI thread
			// because it touches views and may start another activity.
			mObserver = new DataSetObserver(){
				@Override
				public void onChanged() {
	
					try {
						super.onChanged();
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								
	
								// Example: a beamed photo gives the photos type; if a photos
								// default is saved, the handler returns here and skips the rest,
								// and it goes home only when that default is in the current list.
								if(isBeamLaunch()) {
									int i = GetBeamContentType();
									if(isDefaultBookmarkSet(i)) {
										int ct = GetBeamContentType();
										if(GlobalDeviceManager.isDefaultRendererAvailable(mCursor, ct)) {
										
											gotoHomeScreen();
										}
										return;
									}
								}
								
									// Waiting mode with Wi-Fi and a saved default goes home as
									// soon as any saved default is listed. Otherwise it goes home
									// only if falling back to the local renderer succeeds.
									if(mRendererViewMode  == RENDERER_SELECTION_WAITING_FOR_DEFAULT_RENDERER) {									
										Log.d(TAG, "WifiAvail=" + TwonkyRemoteApplication.isWifiAvailable());
										if(TwonkyRemoteApplication.isWifiAvailable() && GlobalDeviceManager.isDefaultRendererSaved()) {	
											if(GlobalDeviceManager.isAnyDefaultRendererAvailable(mCursor)) {										
												Log.d(TAG,"SelectRenderer Found Default");
												gotoHomeScreen(); //All set!
											}								
										} else {
																					
											if(GlobalDeviceManager.doFallbackToLocalRendererIfNeeded(mCursor, true) == GlobalDeviceManager.FALLBACK_SUCCESSFUL) {
												Log.d(TAG, "No Wifi. Use local");
												gotoHomeScreen(); //All set!
											} else {
												Log.d(TAG, "Unable to fallback to local renderer");
											}
										}
									} else {
										
										if(mCursor.getCount() > 0) {
											
											// In the list-style wizard, Next stays hidden until a
											// row is tapped or the local player is auto-selected.
											if(((mAdapterViewStyle == STYLE_CAROUSEL || mRendererViewMode == RENDERER_SELECTION_SETTINGS))) {
												 if(m_btnNext!=null) {
													 m_btnNext.setVisibility(View.VISIBLE);
												 }
											 }
																				 
											setPlayerFoundMessage(mCursor.getCount());
											// The first non-empty list restores the Set and Cancel
											// panel once; later changes leave the panel as the
											// user left it.
											if(bWaitingOnFirstDevice) {
												//first device discovered. Update the button panel
												updateButtonPanel(false);
												bWaitingOnFirstDevice = false;
											}
										}
										else {
											setPlayerFoundMessage(mCursor.getCount());
										}
		
										// Rechecked on every change, because the list may shrink
										// or grow to just the local player.
										if(mRendererViewMode  == RENDERER_SELECTION_WIZARD) {
											checkLocalOnlyOption();
										}
		
									}									
								
							}
						});
					} catch (Exception e) {
						reportError(e);
					}
				}
				// True only for the music, videos and photos types with a non-empty saved
				// bookmark; ALL_TAB and any other value give false.
				private boolean isDefaultBookmarkSet(int rendererType){
					boolean retVal = false;
					switch(rendererType) {
					case MEDIA_TYPE_MUSIC:
					case MEDIA_TYPE_VIDEOS:
					case MEDIA_TYPE_PHOTOS:
						String bookmark = GlobalDeviceManager.GetDefaultRenderer(rendererType);
						if((bookmark != null) && (!bookmark.equals(""))) {
							retVal = true;
						}
						break;
					}
					return retVal;
					
				}
				
			};
	
			mAdapter.registerDataSetObserver(mObserver);
			
			if(mGallery!=null) {				 
				// Tapping a row selects it; in list style it also reveals Next.
				mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
	
						setSelectedItem(position);
						
						if(((mAdapterViewStyle == STYLE_LIST))) {
							if((m_btnNext!=null)) {
								m_btnNext.setVisibility(View.VISIBLE);
							}
						}
					}
			    });
				// In carousel style, scrolling a device into focus selects it without a tap.
				if(mAdapterViewStyle  == STYLE_CAROUSEL) {
					mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					    	setSelectedItem(position);
					    }
					    public void onNothingSelected(AdapterView<?> parent) {
					    }
					});					
				}
			}
	
	
			if(mRendererViewMode != RENDERER_SELECTION_WAITING_FOR_DEFAULT_RENDERER) {
				mLocalPhotoFilter = new MetadataCache.PropertyFilter("friendlyName", MetadataCache.PropertyFilter.MatchType.EQUALS, "Local Photo", false);
				mCursor.addDeviceFilter(mLocalPhotoFilter);
			}
	
			// Shows the scanning or found message for the starting count before discovery begins.
			if(mCursor != null)
				setPlayerFoundMessage(mCursor.getCount());
			
			mCursor.init();			
		} catch (Exception e) {
			reportError(e);
		}
	}



	
	/**
	 * Ignores ids that are missing from the current layout.
	 */
	void setViewVisible(int resID, int visibility) {
		 View v = findViewById(resID);
		 if(v!= null)
			 v.setVisibility(visibility);		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
		setSelectedItem(position);
	}

	MetadataRecord mHighLightedMetaDataRecord;
	/**
	 * Moves the shared cursor to the tapped row, keeps that row's record for later saving, and
	 * hands it to the record overload.
	 */
	void setSelectedItem(int aPos) {
		
		if(mCursor!= null) {
			mCursor.moveToPosition(aPos);
			mHighLightedMetaDataRecord = mCursor.getItemData();
			setSelectedItem(mHighLightedMetaDataRecord);
		}
		
	}

	
	/**
	 * Only acts in wizard mode when the local renderer is the single listed device.
	 * mIsLocalSelectedByDefault limits the auto-selection to once, so later list changes do not
	 * override the user's pick.
	 */
	void checkLocalOnlyOption() {
		//When the local renderer is the only one, choose it as default
		if(mRendererViewMode  == RENDERER_SELECTION_WIZARD) {
			MetadataRecord rnd = GlobalDeviceManager.searchForLocalRenderer(mCursor);
			if((rnd != null) && (mCursor.getCount()  == 1)) {
				setText(R.id.paragraph2, R.string.useLocalPlayer);
				if(! mIsLocalSelectedByDefault) {
					mIsLocalSelectedByDefault = true;
					setSelectedItem(rnd);
					if(m_btnNext!=null) {
						m_btnNext.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
	}

	/**
	 * Cleared by the observer after the first non-empty list has restored the button panel.
	 */
	boolean bWaitingOnFirstDevice = true;
	boolean mIsLocalSelectedByDefault = false;
	
	/**
	 * Caches the bookmark and name of the chosen record, cutting the name to 32 characters (a
	 * 40-character name keeps its first 32).
	 */
	void setSelectedItem(MetadataRecord item) {
		if(item != null) {
			mHiglightedBookMark = item.getProperty("nmc:bookmark");
			mHiglightedDeviceName = item.getProperty("friendlyName");
			
			if(mHiglightedDeviceName!=null && mHiglightedDeviceName.length()> 32) {
				mHiglightedDeviceName = mHiglightedDeviceName.substring(0, 32);
			}
			
			// Only the next line depends on the carousel check; the settings and list checks below
			// run for either style.
			if(mAdapterViewStyle == STYLE_CAROUSEL) 
				setHighlightedDeviceText(mHiglightedDeviceName);
			
				if(mRendererViewMode == RENDERER_SELECTION_SETTINGS) {
					updateButtonPanel(false);
		    	} 
				// List style saves immediately and requeries, so the binder redraws each radio
				// image against the new default.
				if(mAdapterViewStyle == STYLE_LIST) {
					SaveHighlightedRendererToPrefs();
					runOnUiThread(new Runnable() {
						public void run() {
							mCursor.requery();
						}
					});
				}
			}
		
	}
	String mHiglightedBookMark;
	String mHiglightedDeviceName;

	
	/**
	 * Fills the selectedDevice label, if the layout has one.
	 */
	void setHighlightedDeviceText(String s) {
 		TextView v =  (TextView) findViewById(R.id.selectedDevice);
		if(v != null) {
			v.setText(s);
		}
		
	}
	/**
	 * The wizard shows the name in paragraph2 and settings shows it in selectedPlayer; waiting
	 * mode shows nothing.
	 */
	void setConnectedDeviceText(String s) {
		switch(mRendererViewMode) {
			case RENDERER_SELECTION_WIZARD:
				setText(R.id.paragraph2, s);
				break;
			case RENDERER_SELECTION_SETTINGS:
				setText(R.id.selectedPlayer, s);			
				break;
		}		
	}

	/**
	 * Returns true to keep receiving data. A zero-length buffer marks the end: the stream is
	 * closed, the dialog dismissed, the file opened as audio, and false is returned. An
	 * IOException is swallowed and returns true.
	 */
	public boolean downloadCallback(byte[] downloadBuffer) {
		try {
			if (downloadBuffer.length == 0) {
				m_fos.close();
				m_progressDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(m_downloadFile), "audio/*");
				startActivity(intent);
				return false;
			} else {
				m_fos.write(downloadBuffer);
			}
		} catch (IOException ioe) {
		}
		return true;
	}

	/**
	 * Posts to the UI thread, so callers on any thread can show the dialog.
	 */
	protected void showAlert(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(SelectRenderer.this)
						.setTitle(title)
						.setMessage(message)
						.show();
			}
		});
	}
	/**
	 * For non-beam launches, unregisters the timer and observer first so neither can call this
	 * again. Resolves any local fallback, updates renderer metadata and builds the renderer
	 * queues, then routes by launch type and finishes. If the fallback fails, it restarts in
	 * wizard mode instead.
	 */
	public void gotoHomeScreen() {
        if(!isBeamLaunch()){
               unregisterCallbacks();
        }
		
		if(m_btnSplash !=null) {
			m_btnSplash.setVisibility(View.INVISIBLE);
		}
		
		int fb = GlobalDeviceManager.doFallbackToLocalRendererIfNeeded(mCursor, false);
		GlobalDeviceManager.updateAllRendererMetadata(mCursor);
		 
		Log.d(TAG,"gotoHomeScreen: calling TRA.createRendererQueues");
		TwonkyRemoteApplication.getInstance().createRendererQueues();
		// A successful fallback shows a toast naming the music default, which is now the local
		// player.
		if(fb == GlobalDeviceManager.FALLBACK_SUCCESSFUL || fb ==GlobalDeviceManager.FALLBACK_NOT_NEEDED ) {
			if(fb== GlobalDeviceManager.FALLBACK_SUCCESSFUL) {
				Toast t = Toast.makeText(getApplicationContext(), 
						getString(R.string.defaultToLocalPlayer) + " " + GlobalDeviceManager.GetDefaultRendererName(MEDIA_TYPE_MUSIC), 
						Toast.LENGTH_LONG);
				t.show();
			}
			// Beam launches open the player for the beamed item and then change the launch type,
			// so later calls to isBeamLaunch are false.
			if (isBeamLaunch()) {
			 	LaunchBeamPlayerView();
			 	TwonkyRemoteApplication.getInstance().setLaunchType(3);
			 	TwonkyRemoteApplication.getInstance().resetBeamIntentData();
			} else if(isReconnecting()) {
		        TwonkyRemoteApplication.getInstance().killSplashBackDropActivity();
			} else {			
				// The home screen gets the default server as "UUID"; CLEAR_TOP with SINGLE_TOP
				// reuses an existing HomeScreen instance instead of stacking a new one.
				Intent intent =  new Intent().setClass(this, HomeScreen.class);
				intent.putExtra("UUID", GlobalDeviceManager.GetDefaultServer());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        startActivity(intent);
			}
	        finish();
		} else {			
			Log.d(TAG, "Unable to fallback to local renderer. Switch to Wizard mode");
			switchToWizardMode();
		}
	}

	/**
	 * Maps the beamed item's MIME type to a content type value for the default-bookmark and
	 * availability checks.
	 */
	private int GetBeamContentType()
	{
		BeamIntentData myBeamData = TwonkyRemoteApplication.getInstance().getBeamIntentData();
		int contentType = MimeType.SelectRendererTypeFromMimeType(myBeamData.getMimeType());
		return contentType;
	}
	/**
	 * A null queue is reported as an unrecognized format, and no player is started.
	 */
	private void LaunchBeamPlayerView()
	{
		RendererQueue mRendererQueue = com.pv.twonkyremote.LaunchBeamPlayer.LaunchBeamPlayerView();
		if (mRendererQueue == null)
		{
			Log.e("BEAM","DID NOT FIND RENDERER");
			Throwable err = new Throwable(getResources().getString(R.string.unrecognized_format));
			 TwonkyRemoteApplication.getInstance().reportError(err);
		}
		else
		{
			goPlayer(mRendererQueue);
		}	
	}
	
	private void goPlayer(RendererQueue mRendererQueue)
	{
		Log.d("BEAM", "Trying to launch player");
		TwonkyRemoteApplication.getInstance().launchPlayerClass(this, mRendererQueue, true);
	}
	
	/**
	 * Dispatches clicks by mode first; a view id without a case in the active mode is ignored.
	 */
	@Override
	public void onClick(View v) {
		if(mRendererViewMode  == RENDERER_SELECTION_WIZARD) {
			if(v.getId() == R.id.btnNext) {
				if(mAdapterViewStyle == STYLE_CAROUSEL) {
				// Carousel style saves only when Next is pressed, while list style has already
				// saved on each tap.
				SaveHighlightedRendererToPrefs();
				}
				gotoHomeScreen();
			}
		} else if(mRendererViewMode  == RENDERER_SELECTION_SETTINGS) {
			 switch(v.getId()) {
				case  R.id.btnNext: //List mode
					finish(); //Return back to settings
					break;
				case R.id.btnCancel:
					finish(); //Return back to settings
					break;
				case R.id.btnDone:
					finish(); //Return back to settings
					break;
				// Shows the chosen name as the connected player, saves it, swaps Set and Cancel
				// for Done, and refreshes the renderer metadata from the cursor.
				case R.id.btnSet:
			    	setConnectedDeviceText(mHiglightedDeviceName);
			    	SaveHighlightedRendererToPrefs();
					updateButtonPanel(true);
					GlobalDeviceManager.updateAllRendererMetadata(mCursor);
					if(v.getId() == R.id.btnNext) {//List mode
						finish();
					}
				   	break;
				case R.id.btnAllContent: //Select all media types
					setContentType(MEDIA_TYPE_ALL_TAB);
					break;
				case R.id.btnMusic: //Select music only
					setContentType(MEDIA_TYPE_MUSIC);
					break;
				case R.id.btnVideo: //Select videos only
					setContentType(MEDIA_TYPE_VIDEOS);				
					break;
				case R.id.btnPhotos: //Select photos only
					setContentType(MEDIA_TYPE_PHOTOS);				
					break;
				// Toggles the saved transfer-active-queue flag, then redraws the check to match.
				case R.id.checkTransferActiveQueue:
					GlobalDeviceManager.SetTransferActiveQueue(!GlobalDeviceManager.GetTransferActiveQueue());
					drawCheck();					
					break;
				default:
			    	
		
			}
		} else if(mRendererViewMode  == RENDERER_SELECTION_WAITING_FOR_DEFAULT_RENDERER) {
			// The splash button leaves waiting mode for the settings screen and closes this one.
			if(v.getId() == R.id.splashScreenButton) {
				 gotoSettingsScreen(); 	
				 finish();
			}
		}
	}
	
	/**
	 * Writes the highlighted device as the default for the active tab. Photos use the bookmark
	 * from getPhotosBookmark, and ALL_TAB writes four entries: the tab itself, music, videos and
	 * photos.
	 */
	void SaveHighlightedRendererToPrefs() {
		if(mRendererCurrentSelection == MEDIA_TYPE_PHOTOS) {
			String bookmark = getPhotosBookmark(mHiglightedDeviceName, mHiglightedBookMark, mHighLightedMetaDataRecord);
			GlobalDeviceManager.SetDefaultRenderer(bookmark,mHiglightedDeviceName, mRendererCurrentSelection, mHighLightedMetaDataRecord);
		} else if(mRendererCurrentSelection == MEDIA_TYPE_ALL_TAB) {
			//'All content' sets the same renderer for every content type
			GlobalDeviceManager.SetDefaultRenderer(mHiglightedBookMark, mHiglightedDeviceName, mRendererCurrentSelection, mHighLightedMetaDataRecord);
			// Music and videos are saved before getPhotosBookmark runs, because it may overwrite
			// the record's nmc:bookmark with the photo bookmark.
			GlobalDeviceManager.SetDefaultRenderer(mHiglightedBookMark, mHiglightedDeviceName, MEDIA_TYPE_MUSIC, mHighLightedMetaDataRecord);
			GlobalDeviceManager.SetDefaultRenderer(mHiglightedBookMark, mHiglightedDeviceName, MEDIA_TYPE_VIDEOS, mHighLightedMetaDataRecord);
			String bookmark = getPhotosBookmark(mHiglightedDeviceName, mHiglightedBookMark, mHighLightedMetaDataRecord);
			GlobalDeviceManager.SetDefaultRenderer(bookmark, mHiglightedDeviceName, MEDIA_TYPE_PHOTOS, mHighLightedMetaDataRecord);
		} else {
			GlobalDeviceManager.SetDefaultRenderer(mHiglightedBookMark, mHiglightedDeviceName, mRendererCurrentSelection, mHighLightedMetaDataRecord);
		}
	}

	/**
	 * For a name matching the local player string (case-insensitive), swaps in the local image
	 * renderer bookmark, writes it into the record, and stores both bookmarks in the network-based
	 * preferences. Any other name returns the bookmark unchanged.
	 */
	String  getPhotosBookmark(String friendlyName, String bookmark, MetadataRecord m) {
		String bk = bookmark;
		if(friendlyName.equalsIgnoreCase(getString(R.string.local_player))) {
			bk = TwonkyRemoteApplication.getInstance().GetLocalImageDmrBookmark();
			if(m != null) {
				m.setProperty("nmc:bookmark", bk);
			}
			Global.setNetworkBasedPreferenceString("localPhotoBookmark", bk);
			Global.setNetworkBasedPreferenceString("localVideoBookmark", bookmark);
		}
		return bk;
		
	}

	/**
	 * Stores the tab, shows Set and Cancel again, and requeries so the radio images follow the new
	 * tab's default. It then marks one of the four tab buttons and sets the labels; a value
	 * outside the four tabs skips that part.
	 */
	void setContentType(int aContentType) {
		mRendererCurrentSelection = aContentType;
		GlobalDeviceManager.setSelectRendererTabSelection(aContentType);
		if(mCursor!= null) {
			updateButtonPanel(false);
 			runOnUiThread(new Runnable() {
				public void run() {
					mCursor.requery();
				}
			});
		} 

		switch(aContentType) {
			case MEDIA_TYPE_ALL_TAB:
		    	mBtnAllContent.setSelected(true);
		    	mBtnMusic.setSelected(false);
		    	mBtnVideo.setSelected(false);		    	
		    	mBtnPhotos.setSelected(false);
		    	
		    	setText(R.id.labelSetPlayerFor, R.string.setPlayerSettingsAll);
		    	
		    	// When every type shares one renderer, the music default's name stands for all of
		    	// them; otherwise a "various players" label is shown.
		    	if(GlobalDeviceManager.isSamePlayerForAllContent()) {
			    	setText(R.id.selectedPlayer, GlobalDeviceManager.GetDefaultRendererName(MEDIA_TYPE_MUSIC));				
		    	} else {
			    	setText(R.id.selectedPlayer, R.string.variousPlayers);		    		
		    	}
				break;
			case MEDIA_TYPE_MUSIC:
		    	mBtnAllContent.setSelected(false);
		    	mBtnMusic.setSelected(true);
		    	mBtnVideo.setSelected(false);
		    	mBtnPhotos.setSelected(false);
				setText(R.id.labelSetPlayerFor, R.string.setPlayerSettingsMusic);

		    	setText(R.id.selectedPlayer, GlobalDeviceManager.GetDefaultRendererName(aContentType));				

				break;
			case MEDIA_TYPE_VIDEOS:
		    	mBtnAllContent.setSelected(false);
		    	mBtnMusic.setSelected(false);
		    	mBtnVideo.setSelected(true);	
		    	mBtnPhotos.setSelected(false);
				setText(R.id.labelSetPlayerFor, R.string.setPlayerSettingsVideos);

		    	setText(R.id.selectedPlayer, GlobalDeviceManager.GetDefaultRendererName(aContentType));				
				break;
			case MEDIA_TYPE_PHOTOS:
		    	mBtnAllContent.setSelected(false);
		    	mBtnMusic.setSelected(false);
		    	mBtnVideo.setSelected(false);		    	
		    	mBtnPhotos.setSelected(true);
				setText(R.id.labelSetPlayerFor, R.string.setPlayerSettingsPhotos);

		    	setText(R.id.selectedPlayer, GlobalDeviceManager.GetDefaultRendererName(aContentType));
				break;
				
		}
	}
	
	/**
	 * true shows only Done after a save; false shows Set and Cancel for a pending choice. Layouts
	 * without these buttons are skipped through the null checks.
	 */
	void updateButtonPanel(boolean bShowDone) {
		if(bShowDone) {
			if(mBtnSet!= null) {
				mBtnSet.setVisibility(View.INVISIBLE);
			}
			if(mBtnCancel!= null) {
				mBtnCancel.setVisibility(View.INVISIBLE);
			}
			if(mBtnDone != null) {
				mBtnDone.setVisibility(View.VISIBLE);
			}
		} else {
			if(mBtnSet!= null) {
				mBtnSet.setVisibility(View.VISIBLE);
			}
			if(mBtnCancel!= null) {
				mBtnCancel.setVisibility(View.VISIBLE);
			}
			if(mBtnDone != null) {
				mBtnDone.setVisibility(View.INVISIBLE);
			}			
		}
	}

	/**
	 * Does nothing in waiting mode. With devices, the wizard shows the count (3 gives "3 " plus
	 * the found string) and the list is shown; with none, a scanning message replaces it and the
	 * list is hidden. Any exception is swallowed.
	 */
	void setPlayerFoundMessage(int aCount) {
		
		
		try {
			//Do nothing if waiting for default renderer
			if(mRendererViewMode == RENDERER_SELECTION_WAITING_FOR_DEFAULT_RENDERER)
				return;
			
			if(aCount > 0) {
				if(mRendererViewMode  == RENDERER_SELECTION_WIZARD) {
					String str = (aCount + " " + getString(R.string.playersFound));
					setText(R.id.paragraph2, str);
				}
				if(mGallery!= null) {
					mGallery.setVisibility(View.VISIBLE);
				}
				if(mAdapterViewStyle  == STYLE_LIST) {
					setText(R.id.selectedDevice, "");
				}
			} else {
				setText(R.id.selectedDevice, R.string.scanningForPlayers);
				if(mRendererViewMode  == RENDERER_SELECTION_WIZARD) {
					setText(R.id.paragraph2, "");
				}
				if(mGallery!= null) {
					mGallery.setVisibility(View.INVISIBLE);
				}
			}
			
			updateSpinningWheel();
		} catch (Exception e) {
		}
	}

	void setTitle(String title) {
		setText(R.id.title, title);
	}
	/**
	 * Both setText overloads ignore ids that are missing from the current layout.
	 */
	void setText(int id, String title) {
		TextView v = (TextView) findViewById(id);
		
		if(v != null) {
			v.setText(title);
		}
	}
	void setText(int id, int stringID) {
		String text = getString(stringID);
		setText(id, text);
	}

	void setTextColor(int id, int color) {
		// One empty state set matches every view state, so the color applies whether the view is
		// pressed, focused or idle.
		ColorStateList c  = new ColorStateList(new int[][]{new int[0]},new int[]{color});
		TextView v = (TextView) findViewById(id);
		if(v != null) {

			v.setTextColor(c);
		}
	}

	void setTextBackgroundColor(int id, int color) {
		View v = (View) findViewById(id);
		if(v != null) {
			v.setBackgroundColor(color);
		}
		
	}
	/**
	 * Clears before inflating because this runs each time the menu is shown, which would otherwise
	 * add the items again.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if(menu != null) menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.start_up_menu, menu);
		return true;

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;

		switch (item.getItemId()) {
		case R.id.settings:
			Intent intent = new Intent(this, SettingsScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			retval = true;
			break;
		case R.id.help:
			Intent intent2 = new Intent(this, Help.class);
			startActivity(intent2);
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
	 * Marks a row's radio image as selected when the row is the saved default for the current tab.
	 * The local player is matched by name and any other device by bookmark. Other views go to the
	 * base binder; an exception leaves the view unchanged and returns true.
	 */
	public class RadioButtonListViewBinder extends BasicMetadataCursor.ViewBinder {

	    @Override
	    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

	    	boolean retval = true;
	    	try {
	    		// Reads the tab from GlobalDeviceManager rather than the activity field;
	    		// setContentType updates both together.
	    		String bookmark = GlobalDeviceManager.GetDefaultRenderer(GlobalDeviceManager.getSelectRendererTabSelection());
	    		String deviceName = GlobalDeviceManager.GetDefaultRendererName(GlobalDeviceManager.getSelectRendererTabSelection());
	    		boolean bRadioSet = false;
	    		if(view.getId() == R.id.radiobutton) {
		    		if((deviceName != null)  && (deviceName.equalsIgnoreCase(getString(R.string.local_player)))) {
		    			String name = cursor.getString(cursor.getColumnIndex("friendlyName"));
		    			if((name != null)  && (name.equalsIgnoreCase(getString(R.string.local_player)))) {
		    				bRadioSet = true;
		    			}
		    		} else {
		    			String bm = cursor.getString(cursor.getColumnIndex("nmc:bookmark"));
		    			if((bookmark != null) && (bookmark.equals(bm))) {
		    				bRadioSet = true;
		    			}		    			
		    		}
		    		if(bRadioSet) {
		    			((ImageView)view).setImageResource(R.drawable.btn_icon_list_radio_selected);
		    		} else {
		    			((ImageView)view).setImageResource(R.drawable.btn_icon_list_radio_unselected);
		    		}
		    		retval = true;
	    		} else {
	    			retval = super.setViewValue(view, cursor, columnIndex);
	    		}
	    	} catch (Exception e) {
	    		
	    	}
	    	return retval;
	    }
    }


	/**
	 * Draws the pressed or normal check image to match the saved transfer-active-queue flag.
	 */
	private void drawCheck() {
		
		if(mCheckTransfer != null)  {
			Drawable chkState;
			if(GlobalDeviceManager.GetTransferActiveQueue()) {					
				chkState = getResources().getDrawable(R.drawable.btn_icon_list_check_pressed);
			} else {
				chkState = getResources().getDrawable(R.drawable.btn_icon_list_check_normal);					
			}
			mCheckTransfer.setBackgroundDrawable(chkState);
			mCheckTransfer.refreshDrawableState();
		}
	}
	/**
	 * Creates the handler and runnable on first use and posts the timeout only if none is pending.
	 * onCreate and onResume both call this, and the flag makes the second call a no-op.
	 */
	public void initSearchForDefaultDeviceTimer() {
		if (!mIsTimerRunning) {
			if(mTimoutHandler == null) {
				mTimoutHandler = new Handler();
			}
			if(mTimeoutRunner == null) {
	
				mTimeoutRunner = new Runnable() {
					@Override
					public void run() {
						gotoHomeScreen();
					}
				};
			}
			mTimoutHandler.postDelayed(mTimeoutRunner, WAITING_FOR_DEFAULT_RENDERER_TIME);
			mIsTimerRunning = true;
		}
	}
	/**
	 * Restarts this screen in wizard mode as a new activity; callbacks are removed first so this
	 * instance's timer or observer cannot fire afterwards.
	 */
	void switchToWizardMode(){
		Intent intent = new Intent(this, SelectRenderer.class);
		intent.putExtra("RendererSelectionMode",RENDERER_SELECTION_WIZARD);
		unregisterCallbacks();
		startActivity(intent);
		finish();
		
	}
	
	/**
	 * Opens settings with "SettingsFromSplash" set; this method does not finish the activity, so
	 * the caller does.
	 */
	void gotoSettingsScreen() {
		Intent in = new Intent(this, SettingsScreen.class);
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_CLEAR_TOP);
		in.putExtra("SettingsFromSplash", true);	
		unregisterCallbacks();
		startActivity(in);
	}
	
	/**
	 * Nulling the handler makes the next timer start create a fresh one; mIsTimerRunning is not
	 * reset here but in onPause.
	 */
	public void unregisterCallbacks() {
		if(mTimoutHandler != null ) {
			mTimoutHandler.removeCallbacks(mTimeoutRunner);
			mTimoutHandler = null;
		}
		if(mAdapter != null) {
			if(mObserver != null ) {
				mAdapter.unregisterDataSetObserver(mObserver);
				mObserver = null;
			}
		}
	}

	/**
	 * Keeps the observer that was active at onStop, because unregisterCallbacks nulls mObserver.
	 */
	private DataSetObserver mStoppedObserver;

	@Override
	public void onStop() {
		super.onStop();
		mStoppedObserver = mObserver;
		unregisterCallbacks();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Reattaches the observer saved at onStop; if it was already removed (for example by
		// gotoHomeScreen), nothing is reattached.
		if(mAdapter != null && mStoppedObserver != null) {
			mObserver = mStoppedObserver;
			mAdapter.registerDataSetObserver(mObserver);
		}
		mStoppedObserver = null;
	}
    /**
     * Cancels the pending timeout and clears the flag, so onResume can post a fresh full 30-second
     * wait.
     */
    @Override
    public void onPause() {
    	super.onPause();

		if(mTimoutHandler != null) {
			mTimoutHandler.removeCallbacks(mTimeoutRunner);
		}
		mIsTimerRunning = false;
    	
    	Log.d("SelectRenderer", "onPause");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.d("SelectRenderer", "onResume");
    	// On resume in waiting mode, goes home at once if a saved default is listed; otherwise it
    	// restarts the timeout.
    	if(mRendererViewMode == RENDERER_SELECTION_WAITING_FOR_DEFAULT_RENDERER) {
			if(GlobalDeviceManager.isAnyDefaultRendererAvailable(mCursor)) {										
				gotoHomeScreen(); //All set!
			} else {
    			//Start 30 sec timer again
				initSearchForDefaultDeviceTimer();
    		}
    	}
    }

    
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"onDestroy");
		if(mAdapter != null) {
			// changeCursor(null) detaches the cursor from the adapter and closes it before the
			// observer is removed.
			mAdapter.changeCursor(null);
			if(mObserver != null) {
				mAdapter.unregisterDataSetObserver(mObserver);
				mObserver= null;
			}
		}
		mCursor = null;
		
	}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back also closes the splash backdrop activity, then the key is passed on for normal
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		TwonkyRemoteApplication.getInstance().killSplashBackDropActivity();
        }
    	return super.onKeyDown(keyCode, event);
	

    }
    
	/**
	 * Launch type 1 is treated as a beam launch here, and 2 as reconnecting in isReconnecting.
	 */
	private boolean isBeamLaunch()
	{
		return TwonkyRemoteApplication.getInstance().getLaunchType() == 1;
	}
	
	private boolean isReconnecting()
	{
		return TwonkyRemoteApplication.getInstance().getLaunchType() == 2;
	}
		
	/**
	 * Maps a queue type to a content type value, for example VIDEOS to MEDIA_TYPE_VIDEOS (2); any
	 * other type logs an error and returns MEDIA_TYPE_UNKNOWN (-2).
	 */
	static int getRendererTypeFromQueueType(RendererQueue.QueueType qtype){
		int rendererType = MEDIA_TYPE_UNKNOWN;
		switch(qtype){
		case MUSIC:
			rendererType = MEDIA_TYPE_MUSIC;
			break;
		case VIDEOS:
			rendererType = MEDIA_TYPE_VIDEOS;
			break;
		case PHOTOS:
			rendererType = MEDIA_TYPE_PHOTOS;
			break;
		default:
			Log.e("SelectRenderer", "getRendererTypeFromQueueType- unknown media type encountered");
		}
		return rendererType;
	}

}
