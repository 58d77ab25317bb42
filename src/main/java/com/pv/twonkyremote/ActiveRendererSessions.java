/*
 * Lists the media renderers that are currently playing and gives each one a row with mini player
 * controls, plus a button that stops them all. onResume calls createList, which starts a thread
 * running retrieveRenderers against a native control-point context. When that thread finishes, its
 * message makes the handler run setUIData on the UI thread, which attaches a RendererQueue and
 * MiniPlayer to each session, starts the device icon fetch and posts a second message. That
 * message runs finishRendererRetrieval, which binds the adapter, dismisses the progress dialog and
 * starts a thread that copies each renderer's queue items into its RendererQueue. Icons arrive
 * later through ARSFetcherObserver and are applied by position.
 */
package com.pv.twonkyremote;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pv.metadata.data.MetadataRecord;
import com.pv.metadata.fetcher.BulkBitmapFetcher;
import com.pv.metadata.fetcher.Fetcher;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCRendererContext;
import com.pv.nmcwrapper.context.NMCRendererQueueContext;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ActiveRendererSessions extends TwonkyRemoteActivity {

	private final static String TAG = "ActiveRendererSessions";
	private static final boolean DEBUG_ERROR_ALERTS = false;

	/**
	 * Message codes sent through mMessenger: the retrieval thread posts the first when
	 * retrieveRenderers returns, and setUIData posts the second after every session has its
	 * RendererQueue and MiniPlayer.
	 */
	private static final int MSG_RETRIEVAL_FINISHED  = 1;
	private static final int MSG_SECOND_PASS_FINISHED  = 2;
	
	/**
	 * The handler is built with the activity, so it binds to the looper of the thread that
	 * constructs the activity; worker threads send through this messenger to hand control back.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	// UI stuff 
	private ListView mListView = null;
	private RendererSessionAdapter mAdapter = null;
	/**
	 * Sessions shown in the list; retrieveRenderers replaces it on each run, and the adapter and
	 * the second pass read it afterwards.
	 */
	private ArrayList<RendererSession> mList = null;
	/**
	 * Icon source records, filled in step with mRendererIconSessions so that index n of both lists
	 * refers to the same renderer; only sessions whose NMC metadata lookup succeeded appear here.
	 */
	private ArrayList<MetadataRecord> mRendererMetadataList = null;
	private ArrayList<RendererSession> mRendererIconSessions = null; // session of each metadata record
	private ProgressDialog mProgressDlg = null;


	// TwonkyMedia JNI stuff
	private int mContext = -1;
	private int mCount = 0;
	/**
	 * Retrieval threads started but not yet finished, changed only while holding the activity
	 * lock; the native context is deleted by onDestroy or by the last finishing thread, whichever
	 * sees this at zero with mDestroyed set.
	 */
	private int mRetrievalsRunning = 0;
	private boolean mDestroyed = false;
	
	// Retrieve renderers in a secondary thread
	private Thread mRetrievalThread = null;
	private Thread mSecondPassThread = null;  // Get metadata for the same items a 2nd time


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_renderer_sessions);
        // The stop button stays disabled until finishRendererRetrieval finds at least one session.
        TextView btn = (TextView) findViewById(R.id.activeRendererSessionsStopButton);
        btn.setEnabled(false);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "stop button clicked");
                // Stops the queue of every listed session; sessions whose RendererQueue has not
                // yet been created by setUIData are passed over.
                Iterator<RendererSession> iter = mList.iterator();
                while(iter.hasNext()) {
                	RendererSession item = iter.next();
                	if(item!=null && item.mRendererQueue!=null) {
                		item.mRendererQueue.Stop();
                	}
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
		Log.d(TAG,"onResume: cleaning previous data...");
		// Drops sessions from an earlier visit before a fresh retrieval, so returning to the
		// activity rebuilds the list from the renderers' current state.
		if(mList!=null) {
			mList.clear();
		}
		if(mAdapter!=null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
        createList();
    }
    
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        // Releases the native renderer context that retrieveRenderers creates once and reuses for
        // the life of the activity; a retrieval still running releases it when it finishes.
        synchronized (this) {
            mDestroyed = true;
            if(mRetrievalsRunning==0) {
                tm_dmr_cp_j.deleteContext(mContext);
            }
        }
    }
    
    @Override 
    protected void onPause() {
    	super.onPause();
		// Dismisses the progress dialog so it does not outlive the visible activity; a retrieval
		// already running carries on in its thread.
		if(mProgressDlg!=null) {
			mProgressDlg.cancel();
		}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
    		Log.d(TAG,"onKeyDown: KEYCODE_BACK, cancelling progress dialog");
    		mProgressDlg.cancel();
            break;
        }

        return super.onKeyDown(keyCode, event);
    }
    

    private void createList() {   	
    	Log.e(TAG,"createList");
    	
    	mListView = (ListView) findViewById(R.id.activeList);
    	
    	mList = new ArrayList<RendererSession>();
    	
    	// The dialog stays up until finishRendererRetrieval, onPause or the back key cancels it.
    	mProgressDlg = ProgressDialog.show(this, "", getString(R.string.retrievingRenderers));
    	
    	// Retrieve renderers using thread and messages
    	mRetrievalThread = new Thread()
    	{
    		@Override
    		public void run()
    		{
    			retrieveRenderers();
    			// Releases the native context here when the activity was destroyed during
    			// retrieval and this was the last running retrieval.
    			synchronized (ActiveRendererSessions.this) {
    				mRetrievalsRunning--;
    				if(mDestroyed && mRetrievalsRunning==0) {
    					tm_dmr_cp_j.deleteContext(mContext);
    				}
    			}
            	if(mMessenger!=null)
            	{
            		// Hands control back to IncomingHandler, which runs setUIData on the UI
            		// thread.
            		Message msg = Message.obtain(null, MSG_RETRIEVAL_FINISHED);
            		try {
            			mMessenger.send(msg);
            		} catch (RemoteException e) {
            			Log.e(TAG,"Unable to send MSG_RETRIEVAL_FINISHED");
            			e.printStackTrace();
            		} 
            	}
    		}
    	};
    	
    	
    	// The counter is raised before the thread starts, so a destroy that arrives while the
    	// thread runs sees the retrieval as running.
    	synchronized (this) {
    		mRetrievalsRunning++;
    	}
    	mRetrievalThread.start();
    }
    
    public void retrieveRenderers() {
    	// Runs on the retrieval thread; the UI reads the new list only after the finish message
    	// has been handled.
    	mList = new ArrayList<RendererSession>();
    	
    	// The native context is created on first use and reused by later retrievals until
    	// onDestroy releases it.
    	if (mContext == -1) {
    		mContext = tm_dmr_cp_j.createContext();
    	}
    	Log.d(TAG,"mContext = "+mContext);
    	
    	tm_int32_class_j count = new tm_int32_class_j(0);	
    	int result = tm_dmr_cp_j.tm_dmrcp_get_count_jni(mContext, count); 
    	// When the count cannot be read, the metadata lists keep their earlier contents and no
    	// sessions are added.
    	if(failed(result)) {
    		showAlert("Error", "Could not retrieve number of renderers");
    	} 
    	else {
       		mCount = count.Value;
    		Log.d(TAG,"found "+count.Value+" renderers");

    		mRendererMetadataList = new ArrayList<MetadataRecord>();
    		mRendererIconSessions = new ArrayList<RendererSession>();

    		for(int ii=0; ii<mCount; ii++) {
    			Log.d(TAG,"== Renderer # "+ii+" ==");


    			// Each renderer is selected by index in the native context, and every query that
    			// follows applies to that selection.
    			if(failed(tm_dmr_cp_j.tm_dmrcp_go_index_jni(mContext, ii))) {
    				showAlert("Error", "Failed to go to index "+ii);
    			} else {

    				// Determine current play queue item
    				tm_int32_class_j tm_playIndex = new tm_int32_class_j(0); 
    				tm_int32_class_j tm_remaining = new tm_int32_class_j(0); 
    				// On failure the play index keeps its initial 0, so the queue is then
    				// positioned on its first item.
    				if(failed(tm_dmr_cp_j.tm_queue_get_playindex_jni(mContext, tm_playIndex,  tm_remaining))) {
    					showAlert("Error", "Failed to get current play index");
    				}
    				int playIndex  = tm_playIndex.Value;
    				int remaining   = tm_remaining.Value;
    				Log.d(TAG,"playIndex: " +playIndex );
    				Log.d(TAG,"remaining: " +remaining );
    				
    				// Get renderer current state
    				tm_int32_class_j tm_playState = new tm_int32_class_j(0);
    				tm_string_class_j tm_strPosition = new tm_string_class_j("");
    				tm_string_class_j tm_strDuration = new tm_string_class_j("");
    				// The two 32 arguments are the buffer sizes for the position and duration
    				// strings; if the state query fails, the renderer is not skipped and
    				// processing continues.
    				if(failed(tm_dmr_cp_j.tm_dmrcp_get_state_jni(mContext, tm_playState, 32, tm_strPosition, 32, tm_strDuration))) {
    					showAlert("Error", "Failed to get renderer state");
    				} 
    				else {
    					// skip if not playing content
    					if(0==tm_playState.Value || 5==tm_playState.Value || 4==tm_playState.Value || 6==tm_playState.Value) {
    						Log.d(TAG,"Skipping renderer which is not playing content");
    						continue;
    					}
    				}

    				// go to current item
    				if(failed(tm_dmr_cp_j.tm_queue_go_index_jni(mContext, playIndex))) {
    					showAlert("Error", "Failed to go to first queue item");
    				} else {

    					RendererSession item = new RendererSession();

    					tm_string_class_j tm_name = new tm_string_class_j(new String());
    					// A failed name lookup falls back to a fixed label instead of dropping the
    					// renderer.
    					if(failed(tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(mContext, "friendlyName", 0, 0, tm_name))) {
    						tm_name.Value = "Unknown Player";
    					}
    					
    					if(tm_name.Value!=null) {
    						// A renderer named "Local Photo" is left out entirely, including from
    						// both icon lists.
    						if(tm_name.Value.equals("Local Photo")) {
    							continue; // Skip local photo
    						}
    						item.mName = new String(tm_name.Value);
    					}
    					
    					// The bookmark identifies the renderer in the NMC and RendererQueue calls
    					// below; when it cannot be read, mBookmark stays null.
    					tm_string_class_j tm_bookmark = new tm_string_class_j(new String());
    					if(failed(tm_dmr_cp_j.tm_dmrcp_get_bookmark_jni(mContext, tm_bookmark))) {
        					showAlert("Error", "Failed to get bookmark");
    						tm_name.Value += " (Missing Bookmark)";
    					}

    					if(tm_bookmark.Value!=null) {
    						item.mBookmark = tm_bookmark.Value;
    					}

    					tm_string_class_j tm_strIsLocal = new tm_string_class_j(new String());
    					tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(
    							mContext, "isLocalDevice", 0, 0, tm_strIsLocal );
    					
    					tm_string_class_j tmstrIsApple = new tm_string_class_j("");
    					tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(mContext, "isAppleDevice", 0, 0, tmstrIsApple);
    					boolean bIsLocal = false;
    					// A renderer counts as local only when isLocalDevice is "true" and
    					// isAppleDevice is not: true and false gives local, true and true gives
    					// remote. getView uses the result to pick the row background.
    					if(tm_strIsLocal.Value.equals("true") && !tmstrIsApple.Value.equals("true"))
    						bIsLocal = true;

    					Log.d(TAG,"isLocalDevice: " + bIsLocal);
    					item.mLocalDevice = bIsLocal;
    					

    					// NMC stuff
    					NMCRendererContext rc;
    					try {
    						// Looks up the renderer's device record by its bookmark; the record
    						// and its session are added together so that icon results line up with
    						// sessions by index, and on failure neither is added.
    						rc = new NMCRendererContext();
    						if(rc!=null) {
    							rc.goToBookmark(item.mBookmark, false);
    							MetadataRecord rec = rc.getCurrentItemMetadata(NMC.DEVICE_COLUMN_NAMES);
    							mRendererMetadataList.add(rec);
    							mRendererIconSessions.add(item);
    						}
    					} catch (NMCException e) {
    						Log.e(TAG,"error retrieving metadata record, bookmark: "+item.mBookmark);
    						e.printStackTrace();
    					}


    					try {
    						// A per-session queue context, kept on the session so the second pass
    						// can walk the renderer's queue later.
    						item.mRendererQueueContext = new NMCRendererQueueContext(item.mBookmark);
    						item.mRendererQueueContext.setRenderer(item.mBookmark);
    						item.mRendererQueueContext.goToCurrentPlayingItem();

    						item.mArtist = item.mRendererQueueContext.getCurrentItemMetadata("Artist");
    						item.mTitle = item.mRendererQueueContext.getCurrentItemMetadata("Title");

    						// Use ObjectType to determine type of playlist
    						String type = item.mRendererQueueContext.getCurrentItemMetadata("ObjectType");
    						// The current item's ObjectType picks the queue type: "Image" gives
    						// PHOTOS, "Video" gives VIDEOS, and "Audio", any other value or null
    						// gives MUSIC; if the context throws, mQueueType stays null.
    						RendererQueue.QueueType queueType = RendererQueue.QueueType.MUSIC; // default
    						if(type!=null) {
    							if(type.equals("Audio")) {
    								queueType = RendererQueue.QueueType.MUSIC;
    							} else if(type.equals("Image")) {
    								queueType = RendererQueue.QueueType.PHOTOS;
    							} else if(type.equals("Video")) {
    								queueType = RendererQueue.QueueType.VIDEOS;
    							}
    						}
    						item.mQueueType = queueType;
    					} catch (NMCException e) {
    						Log.e(TAG,"failed creating NMCRendererQueueContext: "+e.getLocalizedMessage());
    						e.printStackTrace();
    					}

    					// The session is added even when the NMC lookups above failed, with those
    					// fields left null.
    					mList.add(item);
    				} // tm_queue_go_index_jni
    			} // tm_dmrcp_go_index_jni
    		} // for each renderer
    	}
    }
    
    private void getDeviceIcons() {
        // Fetches each record's "nmc:icon" bitmap at 72 by 72 in the background; nothing is
        // fetched when no record was gathered.
        if(mRendererMetadataList!=null && !mRendererMetadataList.isEmpty()) {
            BulkBitmapFetcher bbf = 
                new BulkBitmapFetcher(mRendererMetadataList, 0, mRendererMetadataList.size(), 
                		"nmc:icon", 72, 72, true, false);
            ARSFetcherObserver observer = new ARSFetcherObserver();
            bbf.registerObserver(observer);
            bbf.start();
        }
    }
    
    private void setUIData() {
		Log.d(TAG,"setUIData");
		RendererSession item;
		    	
		// Runs on the UI thread after retrieval: each session gets a RendererQueue built from its
		// bookmark and queue type, and a MiniPlayer that listens to that queue's helper.
		Iterator<RendererSession> iter = mList.iterator();
		while(iter.hasNext()) {
			item  = iter.next();
			
			item.mRendererQueue = new RendererQueue(item.mBookmark, item.mQueueType);
			
			if(item.mRendererQueue==null) {
				Log.e(TAG,"Failed to create RendererQueue");
				continue;
			}
			RendererQueueHelper helper = item.mRendererQueue.GetHelper();
			if(helper==null) {
				Log.e(TAG,"Failed to get RendererQueueHelper");
				continue;
			}
			
			item.mMiniPlayer = new MiniPlayer(this);
			item.mMiniPlayer.setRendererQueue(item.mRendererQueue);
			helper.registerListener(item.mMiniPlayer);



		}	
		
    	// Posts the next step instead of calling it, so finishRendererRetrieval runs after this
    	// method returns.
    	if(mMessenger!=null)
    	{
    		Message msg = Message.obtain(null, MSG_SECOND_PASS_FINISHED);
    		try {
    			mMessenger.send(msg);
    			Log.d(TAG,"Sent MSG_SECOND_PASS_FINISHED");
    		} catch (RemoteException e) {
    			Log.e(TAG,"Unable to send MSG_SECOND_PASS_FINISHED");
    			e.printStackTrace();
    		}
    	}
		// The icon fetch starts here, and its results are applied through ARSFetcherObserver.
		getDeviceIcons();
		
    }
    

    private void finishRendererRetrieval() {
		// The adapter wraps mList itself, so later changes to session fields show once
		// notifyDataSetChanged is called.
		mAdapter = new RendererSessionAdapter(this, R.layout.active_renderer_sessions, mList);
		mListView.setAdapter(mAdapter);
		if(mProgressDlg!=null) {
			mProgressDlg.cancel();
		}
		
		if(!mList.isEmpty()) {
			TextView stopButton = (TextView) findViewById(R.id.activeRendererSessionsStopButton);
			stopButton.setEnabled(true);
		}
		
		
		// The second pass iterates over a snapshot, so onResume clearing or replacing mList does
		// not disturb it.
		final ArrayList<RendererSession> sessions = new ArrayList<RendererSession>(mList);
		mSecondPassThread = new Thread(new Runnable()
			{
				public void run()
				{
					// Fill each session's RendererQueue with the metadata of every item in its queue
					Log.d(TAG,"Starting second pass");
					
					RendererSession item;
					Iterator<RendererSession> iter = sessions.iterator();
					while(iter.hasNext()) {
						item  = iter.next();
						
			            // mRendererQueue was set by setUIData, which posts the message that leads
			            // to this method.
			            RendererQueueHelper helper = item.mRendererQueue.GetHelper();
			            if(helper==null) {
			            	Log.e(TAG,"Failed to get RendererQueueHelper");
			            	continue;
			            }
					
			            // Sessions whose queue context could not be created keep an empty queue
			            // list.
			            if(item.mRendererQueueContext==null) {
			            	continue;
			            }
			    		try {
			    			int jj = 0;
							// The count is read again on every pass and indices run from 0 to
							// count-1; for a three-item queue, items 0, 1 and 2 are fetched.
							while(jj<item.mRendererQueueContext.getCount()) {
					    		Log.d(TAG,"  getting renderer item metadata #"+jj );
								item.mRendererQueueContext.goToIndex(jj);
								MetadataRecord metadata = item.mRendererQueueContext.getCurrentItemMetadata(NMC.BROWSE_COLUMN_NAMES); // retrieve full metadata


					            // Each item is keyed by its own nmc:bookmark property and carries
					            // the full browse metadata.
					            RendererQueueHelper.RendererQueueItem rqi = helper.new RendererQueueItem(metadata.getProperty("nmc:bookmark"), metadata);
					            if(rqi!=null) {
					            	rqi.SetIsQueued(true); // the renderer holds it already
					            	boolean bAdded = item.mRendererQueue.GetQueueList().add(rqi);
					            	Log.d(TAG,"add to rendererQueue: " + bAdded);
					            }
			    				
					    		Log.d(TAG,"queue item #"+jj);
					    		Log.d(TAG,"  type: "+metadata.getProperty("ObjectType"));
					    		Log.d(TAG,"  title: "+metadata.getProperty("Title"));
					    		Log.d(TAG,"  artist: "+metadata.getProperty("Artist"));
					    		jj++;
				    		}
						} catch (NMCException e) {
							Log.e(TAG,"failed creating NMCRendererQueueContext: "+e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
					}
			});
				mSecondPassThread.start();
    }
    

   
    
    /**
     * Used to determine if the JNI call was successful.
     * 
     * @param result : Result returned from the JNI call
     * @return true if the call was successful, otherwise false
     */
    private boolean failed(int result)
    {
    	// Returns the negation of the native boolean cast, so true here means the native call
    	// reported failure; each native step in retrieveRenderers tests its result this way.
    	return !tm_nmc_common_j.castBoolReturn(result);
    }
    
    
     /**
     * Alert hook for error reporting; currently does nothing.
     * 
     * @param title - Title of alert
     * @param message - Message in the body of the alert.
     */
    protected void showAlert(String title, String message)
    { }
    
    
    // Handler of incoming messages from the retrieval and UI setup steps.
    private class IncomingHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		// Both steps are moved onto the UI thread because they touch views and the adapter.
    		switch (msg.what) {
    		case MSG_RETRIEVAL_FINISHED:
    			runOnUiThread(new Runnable() {
    				public void run() {
    					setUIData();
    				}
    			});
    			break;
    		case MSG_SECOND_PASS_FINISHED:
    			runOnUiThread(new Runnable() {
    				public void run() {
    					finishRendererRetrieval();
    				}
    			});
    			break;
    		default:
    			break;
    		}
    	}
    }
    
    
    /** Adapter for creating each view */
    private class RendererSessionAdapter extends ArrayAdapter<RendererSession> {

		public RendererSessionAdapter(Context context, int textViewResourceId,
				ArrayList<RendererSession> items) {
			super(context, textViewResourceId, items);
		}
		
		/**
		 * Reuses convertView when one is given, otherwise inflates a new row, then binds the row
		 * to the session at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.renderer_session_item, null);
			}

			Log.d(TAG,"getView  "+position);


			RendererSession item = getItem(position);
			if (item != null && getCount()>position && v !=null) {						
				Log.d(TAG,"playBtn:  "+String.valueOf(v.findViewById(R.id.rendererSessionBtnPlay)));
				Log.d(TAG,"pauseBtn: "+String.valueOf(v.findViewById(R.id.rendererSessionBtnPause)));

				// Sessions without a MiniPlayer skip the control binding but still get their name,
				// background, icon and text.
				if(item.mMiniPlayer!=null) {

					// The MiniPlayer is rebound to this row's views on every call, because a
					// recycled row may have shown another session.
					item.mMiniPlayer.setListAdapter(this);

					item.mMiniPlayer.SetButtons(new MiniPlayer.MiniPlayerButtons(
							R.id.rendererSessionBtnPlay,
							R.id.rendererSessionBtnPause,
							R.id.rendererSessionBtnQueue,
							0,
							0,
							0,
							0,
							0,
							0,
							0
					), v);

					item.mMiniPlayer.SetTextFields(new MiniPlayer.MiniPlayerText(
							R.id.rendererSessionText1,
							R.id.rendererSessionText2,
							0,
							0
					), v);


					Log.d(TAG,"getView: calling RendererQueue.GetPlayStatus()");
					// Queries the play status before isPaused is read below, so the button shown
					// matches the renderer.
					item.mRendererQueue.GetPlayStatus();
					ImageButton playBtn = (ImageButton) v.findViewById(R.id.rendererSessionBtnPlay);
					ImageButton pauseBtn = (ImageButton) v.findViewById(R.id.rendererSessionBtnPause);
					if(playBtn!=null && pauseBtn!=null) {
						// Only one of play and pause is visible: a paused player shows play, a
						// playing one shows pause.
						if(item.mMiniPlayer.isPaused()) {
							Log.d(TAG,"  MiniPlayer paused");
							playBtn.setVisibility(View.VISIBLE);
							pauseBtn.setVisibility(View.GONE);
						} else {
							Log.d(TAG,"  MiniPlayer playing");
							playBtn.setVisibility(View.GONE);
							pauseBtn.setVisibility(View.VISIBLE);           		    		
						}
						playBtn.refreshDrawableState();
						pauseBtn.refreshDrawableState();
					}
				}

				if(item.mLocalDevice) {
					v.setBackgroundResource(R.drawable.background_mini_player_local_small);
				} else {
					v.setBackgroundResource(R.drawable.background_mini_player_small);
				}

				TextView tt;
				tt = (TextView) v.findViewById(R.id.rendererSessionName);
				if(tt!=null && item.mName!=null) {
					tt.setText(item.mName);
				}

				ImageView iv;
				iv = (ImageView) v.findViewById(R.id.rendererSessionDeviceIcon);
				// The icon stays null until ARSFetcherObserver assigns it, and the rows refresh
				// when that happens.
				if(iv!=null && item.mDeviceIcon!=null) {
					iv.setImageBitmap(item.mDeviceIcon);
				}
				

				tt = (TextView) v.findViewById(R.id.rendererSessionText1);
				if(tt!=null && item.mTitle!=null) {
					tt.setText(item.mTitle);
				}
				
				tt = (TextView) v.findViewById(R.id.rendererSessionText2);
				if(tt!=null && item.mArtist!=null) {
					tt.setText(item.mArtist);
				}
			}
			return v;
		}
    }
    
    /**
     * Data for one row: retrieveRenderers fills the name, bookmark, text and queue context,
     * setUIData adds the queue and mini player, and the fetcher observer adds the icon.
     */
    private class RendererSession {
    	private String mName; // Twonky name 
    	private boolean mLocalDevice;
    	private String mTitle;
    	private String mArtist;
    	private RendererQueue.QueueType mQueueType;
    	private String mBookmark;
    	
    	private MiniPlayer mMiniPlayer = null;
    	private RendererQueue mRendererQueue = null;
    	private Bitmap mDeviceIcon = null;
    	private NMCRendererQueueContext mRendererQueueContext = null;
    	
    	@Override
    	public String toString() {
    		// Joins name, title and artist; a session named Kitchen playing Song by Band gives
    		// "Kitchen | Song | Band".
    		return mName+" | "+mTitle+" | "+mArtist;
    	}
    }
    
    //////////////////////////////////
    /// BEGIN FETCHER OBSERVER HOOKS
    //////////////////////////////////
    private class ARSFetcherObserver implements Fetcher.Observer
    {
        private Fetcher mFetcher = null;
        
        public void onFetcherCanceled(Fetcher fetcher)
        {
            Log.e(TAG, "onFetcherCanceled: "+fetcher.toString());
        }

        public void onFetcherDone(Fetcher fetcher)
        {
            // Keeps the fetcher so the posted runnable can read it on the UI thread.
            mFetcher = fetcher;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                	Log.d(TAG,"onFetcherDone");
                	// Only BulkBitmapFetcher results are used; any other fetcher type is ignored.
                	if(mFetcher!=null && (mFetcher instanceof BulkBitmapFetcher)) {
                		BulkBitmapFetcher bbf = (BulkBitmapFetcher) mFetcher;
                		Collection<Bitmap> bitmaps = bbf.getBitmaps();
                		Iterator<Bitmap> it = bitmaps.iterator();
                		Bitmap bmp = null;
                		int pos = 0;
                		// Icons are assigned by position: the nth bitmap goes to the session of the
                		// nth record in mRendererMetadataList.
                		while(it.hasNext()) {
                			bmp = it.next();
                			RendererSession item = mRendererIconSessions.get(pos);
                			item.mDeviceIcon = bmp;
                			pos++;
                		}
                		// Refreshes all rows so that getView picks up the new icons.
                		mAdapter.notifyDataSetChanged();
                	}
                }
            });
        }

        public void onFetcherError(Fetcher fetcher, Throwable e)
        {
        	Log.e(TAG, "onFetcherError: "+e.getLocalizedMessage());
        }
    }
    //////////////////////////////////
    /// END FETCHER OBSERVER HOOKS
    //////////////////////////////////
}
