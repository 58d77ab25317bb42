/*
 * A non-drawing View that acts as the controller for a small transport bar. It binds itself as
 * click listener to play, pause, stop, skip, queue, library, time, device and beam buttons and to
 * the title fields, found either in the activity or in a given parent view. Clicks become calls on
 * the RendererQueue, and renderer events (rendererEventCallback) and helper events
 * (miniplayerEventCallback) update the track text and the play/pause visibility on the UI thread.
 * Index, pause flag, last position and skip direction are shared by both callbacks and the click
 * handlers. setRendererQueue must be called before refresh, any click or any event, because most
 * paths dereference the queue without a null check.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pv.metadata.data.MetadataRecord;
import com.pv.twonkyremote.Graphic.PVSize;
import com.pv.twonkyremote.MiniPlayerHelper.MiniPlayerCallback;
import com.pv.twonkyremote.MiniPlayerHelper.MiniPlayerCallbackType;
import com.pv.twonkyremote.MiniPlayerHelper.MiniPlayerListener;
import com.pv.twonkyremote.RendererQueue.PlayerStateEvent;
import com.pv.twonkyremote.RendererQueue.QueueType;
import com.pv.twonkyremote.RendererQueue.RendererActivity;
import com.pv.twonkyremote.RendererQueue.RendererCallbackType;
import com.pv.twonkyremote.RendererQueue.RendererListener;
import com.pv.twonkyremote.RendererQueue.RendererPlayState;
import com.pv.twonkyremote.RendererQueue.RendererQueueError;
import com.pv.twonkyremote.RendererQueue.TrackInfo;
import com.pv.twonkyremote.RendererQueueHelper.RendererQueueItem;

public class MiniPlayer extends View implements OnClickListener,
		RendererListener, MiniPlayerListener {
	private static final String TAG = "MiniPlayer";

	/**
	 * Almost every method dereferences this field directly; only rendererEventCallback,
	 * showPlayStateBtns, handleBeamToBtnPress and a few branches test it for null first.
	 */
	private RendererQueue mRendererQueue = null;
	/**
	 * Last track info shown; set from metadata callbacks and cleared by handleStop when the queue
	 * becomes empty.
	 */
	private TrackInfo mTrackInfo = null;
	private MiniPlayerButtons mButtons = new MiniPlayerButtons();
	private MiniPlayerText mTextFields = new MiniPlayerText();
	/**
	 * Optional; notified whenever the play-button state changes so list rows that mirror the
	 * player can redraw.
	 */
	private BaseAdapter mListAdapter = null;
	/**
	 * Set only by the View-scoped SetButtons/SetTextFields overloads; invalidated after each
	 * play-button state change.
	 */
	private View mParentView = null;
	private ImageButton mPlayButton = null;
	private ImageButton mPauseButton = null;
	private ImageButton mQueueButton = null;
	private ImageButton mBackButton = null;
	private ImageButton mNextButton = null;
	private ImageButton mLibraryButton = null;
	private ImageButton mStopButton = null;
	private ImageButton mTimeButton = null;
	private ImageButton mDeviceButton = null;
	private ImageButton mBeamButton = null;
	private TextView mTitleText = null;
	private TextView mArtistText = null;
	private TextView mAlbumText = null;
	private TextView mDeviceText = null;

	/**
	 * Direction of the last user skip; the validation-timeout handler repeats it, so a failed
	 * track after pressing back moves back again.
	 */
	private enum PlayDir {
		ePlayForward, ePlayReverse
	};

	/**
	 * True when hosted in the full playback screen: play always plays directly, progress events
	 * skip polling, and stop/error paths may finish the activity.
	 */
	private boolean mIsPlayBackView = false;
	/**
	 * Set by handlePause, cleared by handleStop, handlePlaying and the resume path; while true,
	 * playstate callbacks do not track position and validation timeouts do not skip.
	 */
	private boolean mIsPaused = false;
	private MiniPlayerHelper mHelper = null;
	private Toast mToast = null;
	private PlayDir mPlayDir = PlayDir.ePlayForward;
	/**
	 * Bookmark chosen by SetPlayIndex(…, true), played later by StartDelayPlayback when the helper
	 * reports eDelayedPlay.
	 */
	private String mDelayBookmark = null;
	/**
	 * Queue index being shown; -1 until a track is known. Written from refresh's worker thread as
	 * well as the UI thread.
	 */
	private int mCurrentIndex = -1;
	/**
	 * Last position in seconds seen while playing, or -1 after a stop or a new track; a
	 * RENDERER_STOPPED playstate is only acted on once this is 0 or more.
	 */
	private int mLastPlaySecs = -1;
	private int mDurationSecs = -1;
	private int mRemainingSecs = -1;
	/**
	 * Cache of the last state applied to the buttons so showPlayStateBtns touches views only on a
	 * change; starting Undefined makes the first call always apply.
	 */
	PlayButtonState mBtnPlayState = PlayButtonState.ePlayStateUndefined;

	static final int SCROLL_TOLERANCE = 1000;
	/**
	 * Value passed to mHelper.RefreshMetadata when a beamed item still has no metadata.
	 */
	static final int REFRESH_METADATA_PERIODIC = 2000;
	/**
	 * Button states: Hidden shows neither play nor pause, Playing shows pause, Stopped shows play.
	 */
	private enum PlayButtonState {
		ePlayStateUndefined,
		ePlayStateHidden,
		ePlayStatePlaying,
		ePlayStateStopped
	}
	
	private Activity mActivity;
	
	/**
	 * Views are looked up in the activity's content, so the layout must already be set.
	 * Registering with the helper routes helper events back to miniplayerEventCallback.
	 */
	public MiniPlayer(Activity activity) {
		super(activity);
		mActivity = activity;
		mHelper = new MiniPlayerHelper(mActivity);
		mHelper.registerListener(this);
		
	    // Set default buttons and text fields
	    SetButtons(GetStdMiniPlayerButtons());
	    SetTextFields(GetStdMiniPlayerTextFields());
		
		// Tapping the whole title container is handled like tapping a title field and can open the
		// player screen.
		LinearLayout ll = (LinearLayout) mActivity.findViewById(R.id.content_titles);
		if (ll != null)
			ll.setOnClickListener(this);
		else
			Log.e(TAG, "content_titles layout is null");
	}
	
    /**
     * Runs only when the garbage collector reclaims this object, so the listener stays registered
     * until then.
     */
    @Override
    protected void finalize()
    {
      CancelVerifyPlayState();
      mHelper.unregisterListener(this);
    }

    /**
     * Called before every user transport action and on errors: clears any pending play-state
     * verification in the helper and hides a visible error toast.
     */
    public void CancelVerifyPlayState()
    {
      if (mHelper != null)
      {
    	  mHelper.CancelVerifyPlayState();
      }
      if (mToast != null)
      {
    	  mToast.cancel();
      }
    }

	/**
	 * Ids from the standard mini-player layout, used by the constructor.
	 */
	public MiniPlayerButtons GetStdMiniPlayerButtons() {
		return new MiniPlayerButtons(R.id.btnPlay, R.id.btnPause,
				R.id.btnQueue, R.id.btnBack, R.id.btnNext,
				R.id.btnLibrary, R.id.btnStop, R.id.btnTime,
				R.id.btnDevice, R.id.btnBeam);
	}

	public MiniPlayerText GetStdMiniPlayerTextFields() {
		return new MiniPlayerText(R.id.contenttitle, R.id.artisttitle,
				R.id.albumtitle, R.id.devicetitle);
	}
	
	/**
	 * Adapter whose notifyDataSetChanged is called on each button-state change.
	 */
	public void setListAdapter(BaseAdapter adapter) {
		mListAdapter = adapter;
	}

	/**
	 * Looks up each button in the activity whose id is positive and makes this instance its click
	 * listener. An id of 0 skips the lookup and leaves the previous ImageButton field untouched; a
	 * lookup that returns null leaves the field null, so that button's actions never reach
	 * onClick.
	 */
	public void SetButtons(MiniPlayerButtons buttons) {
		mButtons = buttons;
		if (mButtons.mPlayBtnId > 0) {
			mPlayButton = (ImageButton) mActivity.findViewById(mButtons.mPlayBtnId);
			if (mPlayButton != null)
				mPlayButton.setOnClickListener(this);
		}
		if (mButtons.mPauseBtnId > 0) {
			mPauseButton = (ImageButton) mActivity.findViewById(mButtons.mPauseBtnId);
			if (mPauseButton != null)
				mPauseButton.setOnClickListener(this);
		}
		if (mButtons.mQueueBtnId > 0) {
			mQueueButton = (ImageButton) mActivity.findViewById(mButtons.mQueueBtnId);
			if (mQueueButton != null)
				mQueueButton.setOnClickListener(this);
		}
		if (mButtons.mBackBtnId > 0) {
			mBackButton = (ImageButton) mActivity.findViewById(mButtons.mBackBtnId);
			if (mBackButton != null)
				mBackButton.setOnClickListener(this);
		}
		if (mButtons.mNextBtnId > 0) {
			mNextButton = (ImageButton) mActivity.findViewById(mButtons.mNextBtnId);
			if (mNextButton != null)
				mNextButton.setOnClickListener(this);
		}
		if (mButtons.mLibraryBtnId > 0) {
			mLibraryButton = (ImageButton) mActivity.findViewById(mButtons.mLibraryBtnId);
			if (mLibraryButton != null)
				mLibraryButton.setOnClickListener(this);
		}
		if (mButtons.mStopBtnId > 0) {
			mStopButton = (ImageButton) mActivity.findViewById(mButtons.mStopBtnId);
			if (mStopButton != null)
				mStopButton.setOnClickListener(this);
		}
		if (mButtons.mTimeBtnId > 0) {
			mTimeButton = (ImageButton) mActivity.findViewById(mButtons.mTimeBtnId);
			if (mTimeButton != null)
				mTimeButton.setOnClickListener(this);
		}
		if (mButtons.mDeviceBtnId > 0) {
			mDeviceButton = (ImageButton) mActivity.findViewById(mButtons.mDeviceBtnId);
			if (mDeviceButton != null)
				mDeviceButton.setOnClickListener(this);
		}
		if (mButtons.mBeamBtnId > 0) {
			mBeamButton = (ImageButton) mActivity.findViewById(mButtons.mBeamBtnId);
			if (mBeamButton != null)
				mBeamButton.setOnClickListener(this);
		}
	}

	/**
	 * Same binding as the activity version, but searches only inside v and remembers v so
	 * showPlayStateBtns can invalidate it.
	 */
	public void SetButtons(MiniPlayerButtons buttons, View v) {
		mButtons = buttons;
		mParentView = v;
		if (mButtons.mPlayBtnId > 0) {
			mPlayButton = (ImageButton) v.findViewById(mButtons.mPlayBtnId);
			if (mPlayButton != null)
				mPlayButton.setOnClickListener(this);
		}
		if (mButtons.mPauseBtnId > 0) {
			mPauseButton = (ImageButton) v.findViewById(mButtons.mPauseBtnId);
			if (mPauseButton != null)
				mPauseButton.setOnClickListener(this);
		}
		if (mButtons.mQueueBtnId > 0) {
			mQueueButton = (ImageButton) v.findViewById(mButtons.mQueueBtnId);
			if (mQueueButton != null)
				mQueueButton.setOnClickListener(this);
		}
		if (mButtons.mBackBtnId > 0) {
			mBackButton = (ImageButton) v.findViewById(mButtons.mBackBtnId);
			if (mBackButton != null)
				mBackButton.setOnClickListener(this);
		}
		if (mButtons.mNextBtnId > 0) {
			mNextButton = (ImageButton) v.findViewById(mButtons.mNextBtnId);
			if (mNextButton != null)
				mNextButton.setOnClickListener(this);
		}
		if (mButtons.mLibraryBtnId > 0) {
			mLibraryButton = (ImageButton) v.findViewById(mButtons.mLibraryBtnId);
			if (mLibraryButton != null)
				mLibraryButton.setOnClickListener(this);
		}
		if (mButtons.mStopBtnId > 0) {
			mStopButton = (ImageButton) v.findViewById(mButtons.mStopBtnId);
			if (mStopButton != null)
				mStopButton.setOnClickListener(this);
		}
		if (mButtons.mTimeBtnId > 0) {
			mTimeButton = (ImageButton) v.findViewById(mButtons.mTimeBtnId);
			if (mTimeButton != null)
				mTimeButton.setOnClickListener(this);
		}
		if (mButtons.mDeviceBtnId > 0) {
			mDeviceButton = (ImageButton) v.findViewById(mButtons.mDeviceBtnId);
			if (mDeviceButton != null)
				mDeviceButton.setOnClickListener(this);
		}
		if (mButtons.mBeamBtnId > 0) {
			mBeamButton = (ImageButton) v.findViewById(mButtons.mBeamBtnId);
			if (mBeamButton != null)
				mBeamButton.setOnClickListener(this);
		}
	}

	/**
	 * Unlike SetButtons there is no positive-id check; each found TextView routes clicks to
	 * onClick, where title fields open the player and the device field opens renderer selection.
	 */
	public void SetTextFields(MiniPlayerText textFields) {
		mTextFields = textFields;
		mTitleText = (TextView) mActivity.findViewById(mTextFields.mContentTitleId);
		if (mTitleText != null)
			mTitleText.setOnClickListener(this);
		mArtistText = (TextView) mActivity.findViewById(mTextFields.mArtistTitleId);
		if (mArtistText != null)
			mArtistText.setOnClickListener(this);
		mAlbumText = (TextView) mActivity.findViewById(mTextFields.mAlbumTitleId);
		if (mAlbumText != null)
			mAlbumText.setOnClickListener(this);
		mDeviceText = (TextView) mActivity.findViewById(mTextFields.mDeviceTitleId);
		if (mDeviceText != null)
			mDeviceText.setOnClickListener(this);
	}

	/**
	 * View-scoped variant; also stores v as the view to invalidate after button changes.
	 */
	public void SetTextFields(MiniPlayerText textFields, View v) {
		mTextFields = textFields;
		mParentView = v;
		mTitleText = (TextView) v.findViewById(mTextFields.mContentTitleId);
		if (mTitleText != null)
			mTitleText.setOnClickListener(this);
		mArtistText = (TextView) v.findViewById(mTextFields.mArtistTitleId);
		if (mArtistText != null)
			mArtistText.setOnClickListener(this);
		mAlbumText = (TextView) v.findViewById(mTextFields.mAlbumTitleId);
		if (mAlbumText != null)
			mAlbumText.setOnClickListener(this);
		mDeviceText = (TextView) v.findViewById(mTextFields.mDeviceTitleId);
		if (mDeviceText != null)
			mDeviceText.setOnClickListener(this);
	}
	
	public boolean isPaused() {
		return mIsPaused;
	}

	public RendererQueue getRendererQueue() {
		return mRendererQueue;
	}

	/**
	 * Must be called before refresh, clicks or events are delivered.
	 */
	public void setRendererQueue(RendererQueue q) {
		mRendererQueue = q;
		Log.d(TAG, "setRendererQueue: " + mRendererQueue);
	}

	public void setIsPlayBackView(boolean isPlayback) {
		mIsPlayBackView = isPlayback;
	}

	public int getCurrentPlayIndex() {
		return mCurrentIndex;
	}

	/**
	 * Seconds; -1 when no position has been recorded since the last stop or track start.
	 */
	public int getLastPlayPosSecs() {
		return mLastPlaySecs;
	}

	public int getDurationSecs() {
		return mDurationSecs;
	}

	public int getRemainingSecs() {
		return mRemainingSecs;
	}

	/**
	 * Same as pressing back: cancels verification, sets reverse direction and moves to the
	 * previous index if one exists.
	 */
	public void SkipPrevious() {
		handleBackBtnPress();
	}

	public void SkipNext() {
		handleNextBtnPress();
	}

	/**
	 * Applies a known play state from outside with the same mapping as renderer callbacks, but
	 * without the auto-seek or metadata checks.
	 */
	public void SetPlayState(RendererPlayState s) {
		switch (s) {
		case RENDERER_STOPPED:
			handleStop();
			break;
		case RENDERER_PLAYING:
			showPlayStateBtns(true);
			StartMonitor();
			break;
		case RENDERER_PAUSED_PLAYBACK:
			handlePause();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Cancels any toast and repaints renderer visuals at once, then reads the renderer state and
	 * play index on a worker thread and applies them on the UI thread. Exceptions on the worker
	 * thread are only logged, leaving the previous display.
	 */
	public void refresh() {

    // Clean up any toasts
    if ( mToast != null )
    {
    	mToast.cancel();
    }
    refreshRendererUI();
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					final RendererPlayState s = mRendererQueue
							.GetRendererState();
					// Written off the UI thread, then read by the UI runnable below.
					mCurrentIndex = mRendererQueue.GetPlayIndex();
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
			                // For music queues the artist and album fields are restricted to one
			                // line each.
			                if(mRendererQueue.GetQueueType() == QueueType.MUSIC)
			                {
			                  if (mArtistText != null)
			                  {
			                	  mArtistText.setLines(1);
			                  }
			                  if (mAlbumText != null)
			                  {
			                	  mAlbumText.setLines(1);
			                  }
			                }
			                refreshRendererUI();
							showPlayStateBtns(s == RendererPlayState.RENDERER_PLAYING);
							// Out-of-range indexes, including -1, blank the title fields through
							// getMetadata.
							showTrackInfo(getMetadata(mCurrentIndex));
							// Sent through mHelper, with which this instance registered itself in
							// the constructor.
							MiniPlayerCallback event = new MiniPlayerCallback(MiniPlayerCallbackType.eTrackChange, mCurrentIndex);
							mHelper.sendEvent(event);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Error refreshing miniplayer");
				}
			}
		};
		t.start();
	}

    /**
     * Syncs device icon, device name and the local-versus-remote look. The icon is fetched
     * synchronously at 60×60 on the calling thread. Header, play, pause and queue images use fixed
     * R ids rather than mButtons, and any exception aborts the rest of the update silently.
     */
    private void refreshRendererUI()
    {
      try
      {
        if ( mDeviceButton != null )
        {
          MetadataRecord m = GlobalDeviceManager.GetDefaultRendererMetadata(SelectRenderer.getRendererTypeFromQueueType( mRendererQueue.GetQueueType() ));
          if ( m != null )
          {
              Bitmap b = null;
              try
              {
              	// Caught separately so a failed icon fetch still lets the friendly name be set.
              	b = m.getBitmapSync("nmc:icon", 60, 60,false);
              }
              catch(Throwable e)
              {
              	e.printStackTrace();
              }
              if (b != null)
              {
                BitmapDrawable d = new BitmapDrawable(b);
                mDeviceButton.setImageDrawable(d);
              }
              
              if ( mDeviceText != null )
              {
                mDeviceText.setText(m.getProperty("friendlyName"));
              }
          }
        }

        // The header exists only in some layouts; when absent, only the dividers below are
        // restyled.
        LinearLayout ll = (LinearLayout) mActivity.findViewById(R.id.llMiniHeader);
        if (ll != null)
        {
          ImageButton btnPlay = (ImageButton) mActivity.findViewById(R.id.btnPlay);
          ImageButton btnPause = (ImageButton) mActivity.findViewById(R.id.btnPause);
          ImageButton btnQueue = (ImageButton) mActivity.findViewById(R.id.btnQueue);
          // Remote renderers get the mini_player_* drawable set; the local renderer gets the
          // mini_player_local_* set.
          if ( !mRendererQueue.IsLocalRenderer() )
          {
            ll.setBackgroundResource(R.drawable.background_mini_player);
            if ( btnPlay != null )
            {
              btnPlay.setImageResource(R.drawable.mini_player_play_btns);
              btnPlay.refreshDrawableState();
            }
            if ( btnPause != null )
            {
              btnPause.setImageResource(R.drawable.mini_player_pause_btns);
              btnPause.refreshDrawableState();
            }
            if ( btnQueue != null )
            {
              btnQueue.setImageResource(R.drawable.mini_player_queue_btns);
              btnQueue.refreshDrawableState();
            }
           }
          else
          {
            ll.setBackgroundResource(R.drawable.background_mini_player_local);
            if ( btnPlay != null )
            {
              btnPlay.setImageResource(R.drawable.mini_player_local_play_btns);
              btnPlay.refreshDrawableState();
            }
            if ( btnPause != null )
            {
              btnPause.setImageResource(R.drawable.mini_player_local_pause_btns);
              btnPause.refreshDrawableState();
            }
            if ( btnQueue != null )
            {
              btnQueue.setImageResource(R.drawable.mini_player_local_queue_btns);
              btnQueue.refreshDrawableState();
            }
          }
          ll.refreshDrawableState();
        }

        // The three divider images follow the same local/remote choice as the header.
        int[] ivId = { R.id.div1, R.id.div2, R.id.div3 };
        for ( int i = 0; i < ivId.length; i++ )
        {
          ImageView iv = (ImageView) mActivity.findViewById(ivId[i]);
          if ( iv != null )
          {
            if ( !mRendererQueue.IsLocalRenderer() )
            {
              iv.setBackgroundResource(R.drawable.divider_line_mini_player_remote);
            }
            else
            {
              iv.setBackgroundResource(R.drawable.divider_line_mini_player);
            }
            iv.refreshDrawableState();
          }
        }
      }
      catch (Exception e)
      {
        // ignore UI refresh failures
      }
    }

	/**
	 * Listeners receive the same helper events this instance sends and handles.
	 */
	public boolean registerListener(MiniPlayerListener listener) {
		return mHelper.registerListener(listener);
	}

	public boolean unregisterListener(MiniPlayerListener listener) {
		return mHelper.unregisterListener(listener);
	}

	@Override
	public void miniplayerEventCallback(final MiniPlayerCallback event) {
		// Helper events may arrive on other threads, so every case runs on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				switch (event.cb_type) {
				// Acts only if this player's queue is still the app's current queue for its type,
				// compared by bookmark. It then shows stopped controls and, unless paused, skips
				// again in mPlayDir: after a back press it goes to the previous track, otherwise
				// to the next.
				case eValidationTimeOut:
				{
					RendererQueue q = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(mRendererQueue.GetQueueType());
					if ( q != null 
							&& q.GetRendererBookmark().equalsIgnoreCase(mRendererQueue.GetRendererBookmark()) )
					{
					    showPlayStateBtns(false);
					    if ( !mIsPaused )
					    {
							Log.e(TAG, "MiniPlayer - Play validation failed.  Starting next track.");
							if (PlayDir.ePlayForward == mPlayDir) {
							  SkipNext();
							}
							else if(PlayDir.ePlayReverse == mPlayDir){
							  SkipPrevious();
							}
							else
							{
							  SkipNext();
							}
					    }
					}
					break;
				}
				// The full playback view ignores progress ticks; elsewhere the monitor is re-armed
				// when the helper allows it, and a status poll is requested.
				case ePlayBackProgress:
				{
					Log.d(TAG, "miniplayerEventCallback ePlaybackProgress");
					if (!mIsPlayBackView) {
						if (mHelper.IsPlayStatusMonitoringAllowed())
						{
							StartMonitor();
						}
						mRendererQueue.GetPlayStatus();
					}
					break;
				}
				// The monitor starts only for a non-empty queue, but a status poll is requested
				// either way.
				case eTrackChange:
				{
					mCurrentIndex = event.cb_intvalue;
					if ( mRendererQueue.GetQueueList().size() > 0 )
					{
					    StartMonitor();
					}
					mRendererQueue.GetPlayStatus();
					break;
				}
				// Fires after SetPlayIndex asked the helper for a delayed start.
				case eDelayedPlay: {
					StartDelayPlayback();
					break;
				}
				// Runs on a worker thread because track info and artwork are fetched
				// synchronously. Only the last-played item counts, and only if it is beamed and
				// its metadata is not yet set. Title, artist and album are copied into its record,
				// the album-art URI is added as a version of the icon key and prefetched, and the
				// UI then shows the info and sends eRefreshAlbumArt.
				case eRefreshMetadata:
				{
					Thread t = new Thread() {
						@Override
						public void run() {
							final int index = mRendererQueue.GetLastPlayIndex();
							if ( index >= 0 && index < mRendererQueue.GetQueueList().size() )
							{
								RendererQueueItem item = mRendererQueue.GetQueueList().get(index);
								if ( item != null 
									 && item.GetIsBeam() 
									 && item.GetIsBeamMetadataSet() == false )
								{
									MetadataRecord m = item.getMetadata();
									if ( m != null )
									{
										final TrackInfo info = mRendererQueue.GetTrackInfoSync();
										m.setProperty("Title", info.title);
										m.setProperty("Artist", info.artist);
										m.setProperty("Album", info.album);
										final String key = "nmc:icon";
										m.setProperty(key, key);
										m.addBitmapVersion(key, info.albumArtURI);
										// Uses the VIDEOS standard artwork size whatever the queue
										// type.
										PVSize stdSize = TwonkyRemoteApplication.getInstance().getStdArtworkSize(QueueType.VIDEOS);
										try
										{
											m.getBitmapSync(key,stdSize.width, stdSize.height,true);
										}
										catch(Throwable e)
										{
											e.printStackTrace();
										}
										// Marked even if the bitmap fetch threw, so this refresh
										// happens at most once per item.
										item.SetIsBeamMetadataSet(true);
										mActivity.runOnUiThread(new Runnable() {
											public void run() {
												mTrackInfo = info;
												showTrackInfo(mTrackInfo);
												MiniPlayerCallback event = new MiniPlayerCallback(MiniPlayerCallbackType.eRefreshAlbumArt, mCurrentIndex);
												mHelper.sendEvent(event);
											}
										});
									}			
								}
							}
						}
					};
					t.start();
					break;
				}					
				default:
					break;
				}
			}
		});
	}

	/**
	 * Updates index and titles immediately and sends eTrackChange. With play set, it stores the
	 * item's bookmark and asks the helper for a 1000 delay; playback starts only when eDelayedPlay
	 * is handled. Each call overwrites mDelayBookmark, so the most recently chosen item is what
	 * StartDelayPlayback plays. get() needs a valid index when play is true; the skip handlers
	 * check the range first.
	 */
	public void SetPlayIndex(int index, boolean play) {
		mCurrentIndex = index;
		showTrackInfo(getMetadata(mCurrentIndex));
		MiniPlayerCallback event = new MiniPlayerCallback(MiniPlayerCallbackType.eTrackChange, mCurrentIndex);
		mHelper.sendEvent(event);
		if (play) {
			RendererQueueItem item = mRendererQueue.GetQueueList().get(
					mCurrentIndex);
			if (item != null) {
				mDelayBookmark = item.getBookMark();
				mHelper.DelayPlayback(1000);
			}
		}
	}

	private void StartDelayPlayback() {
		mRendererQueue.Play(mDelayBookmark);
	}

	/**
	 * Photo queues are never polled for play status.
	 */
	public void StartMonitor() {
		if ( mRendererQueue.GetQueueType() != QueueType.PHOTOS )
		{
			Log.d(TAG, "StartMonitor");
	      mHelper.StartPlayStatusMonitor();
		}
	}

	/**
	 * Same rule as StartMonitor(), with an explicit poll interval.
	 */
	public void StartMonitor(int msPollInterval) {
		if ( mRendererQueue.GetQueueType() != QueueType.PHOTOS )
		{
		  mHelper.StartPlayStatusMonitor(msPollInterval);
		}
	}

	public void StopMonitor() 
	{
		Log.d(TAG, "StopMonitor");
		mHelper.StopPlayStatusMonitor();
	}

	/**
	 * Returns the helper's PERIODIC_DELAY constant, not an interval passed to StartMonitor(int).
	 */
	public int GetMonitorInterval() {
		return mHelper.PERIODIC_DELAY;
	}

	/**
	 * Ignored when the event is null or no queue is attached; otherwise dispatched by callback
	 * type on the UI thread.
	 */
	public void rendererEventCallback(final RendererActivity event) {
		Log.d(TAG, "rendererEventCallback");
		if (event == null || mRendererQueue == null)
			return;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (event.callbackType == RendererCallbackType.CALLBACK_RENDERER) {
					RendererPlayState s = event.renderEvent.status;
					Log.d(TAG, "CALLBACK_RENDERER RendererPlayState = " + s);
					// matches() tests the whole string as a regex; this pattern has no special
					// characters, so it is an exact comparison. A beamed item still lacking
					// metadata gets a delayed metadata refresh.
					if ( event.renderEvent.rendererinfo.matches("DmrChangedMetadata") )
					{
						int index = mRendererQueue.GetLastPlayIndex();
						if ( index >= 0 && index < mRendererQueue.GetQueueList().size() )
						{
							RendererQueueItem item = mRendererQueue.GetQueueList().get(index);
							if ( item != null 
								 && item.GetIsBeam() 
								 && item.GetIsBeamMetadataSet() == false )
							{
								mHelper.RefreshMetadata(REFRESH_METADATA_PERIODIC);
							}			
						}
					}
					switch (s) {
					case RENDERER_STOPPED:
						handleStop();
						break;
					case RENDERER_PLAYING: 
					{
						
						// A pending auto-seek position is applied only on a DmrChangedState event
						// that reports playing.
						if (mRendererQueue != null 
					        && mRendererQueue.GetAutoPlaySeekPos() > 0 && event.renderEvent.rendererinfo.matches("DmrChangedState")) {
							mRendererQueue.GoAutoPlaySeek();
						}
						showPlayStateBtns(true);
						StartMonitor();
						break;
					}
					case RENDERER_PAUSED_PLAYBACK:
						handlePause();
						break;
					default:
						break;
					}
				} else if (event.callbackType == RendererCallbackType.CALLBACK_QUEUE) {
					RendererPlayState s = event.queueEvent.renderplaystate;
					Log.d(TAG, "CALLBACK_QUEUE RendererPlayState = " + s);
					switch (s) {
					case RENDERER_STOPPED: {
						// A queue-level stop only decides whether to close the playback screen;
						// the buttons and monitor are left as they are.
						handleStopAndFinish();
						break;
					}
					case RENDERER_PLAYING: {
						int index = event.queueEvent.playindex;
						// The queue reports which index started, and handlePlaying shows that item
						// without replaying it.
						handlePlaying(index);
						break;
					}
					case RENDERER_PAUSED_PLAYBACK:
						handlePause();
						break;
					// After an add, the controls follow the renderer's real state: paused or
					// stopped shows play, playing shows pause.
					case RENDER_QUEUE_ITEM_ADDED:
					{
				      if ( mRendererQueue!=null )
				      {
				        RendererPlayState ps = mRendererQueue.GetRendererState();
                        // NOTE: Make sure the miniplayer buttons are not showing
                        //       when the play state is anything OTHER than playing
				        if(ps!=RendererPlayState.RENDERER_PLAYING)
				        {
				          showPlayStateBtns(false);  
				        }
				        else if(ps == RendererPlayState.RENDERER_PLAYING)
				        {
				          showPlayStateBtns(true);
				        }
				      }
					  break;
					}
					default:
						break;
					}
				} else if (event.callbackType == RendererCallbackType.CALLBACK_METADATA) {
					mTrackInfo = event.trackInfo;
					showTrackInfo(mTrackInfo);
				} else if ( event.callbackType == RendererCallbackType.CALLBACK_PLAYSTATE){
					
					final PlayerStateEvent state = event.playerStatus;
					if (state != null) {
						RendererPlayState s = state.playstate;
						if ( s == RendererPlayState.RENDERER_PLAYING ) {
						  // Confirms to the helper that playback is really happening.
						  mHelper.ValidatePlayState(true);
						  showPlayStateBtns(true);
						  
						  // Calculate Play Time and duration
						  if (mRendererQueue != null && mRendererQueue.GetQueueType() != QueueType.PHOTOS) {
							Log.d(TAG, "CALLBACK_PLAYSTATE PLAYING Pos = " + mLastPlaySecs);
							StartMonitor();
							if (!mIsPaused) {
								int szQ = mRendererQueue.GetQueueList().size();
								String duration = state.duration;
								String position = state.position;
								// Remaining time is duration minus position. Example: duration 200
								// and position 185 give remSec 15; 15 % 5 == 0, so verification is
								// posted with 1000 × 15 + 10000 = 25000. With remSec 14 nothing is
								// posted on this poll.
								int pos = Global.getTimeSecs(position);
								int dur = Global.getTimeSecs(duration);
								int remSec = dur - pos;
								mDurationSecs = dur;
								mRemainingSecs = remSec;
								// A pending auto-seek takes priority over verification on this
								// poll.
								if ( mRendererQueue.GetAutoPlaySeekPos() > 0 ) {
					              mRendererQueue.GoAutoPlaySeek();
								}
								else if (szQ > 0 && getCurrentPlayIndex() < (szQ - 1) && pos != mLastPlaySecs) {
								  if(pos > mLastPlaySecs )
								  {
									mPlayDir = PlayDir.ePlayForward;
								  }
          
								  if (remSec > 0 && remSec % 5 == 0) {
									mHelper.PostVerifyPlayState(true, (1000 * remSec) + 10000);
								  }
								}
								// Recorded even on the auto-seek path, so the next poll compares
								// against this position.
								mLastPlaySecs = pos;
							}
						  }
						}
					    else if (s == RendererPlayState.RENDERER_STOPPED ) {
						  Log.d(TAG, "CALLBACK_PLAYSTATE RENDERER_STOPPED");
						  mHelper.ValidatePlayState(false);
						  // Stop is acted on only once a playing position has been seen, ignoring
						  // a stopped status that arrives before playback begins.
						  if (mRendererQueue != null 
						      && mRendererQueue.GetQueueType() != QueueType.PHOTOS 
	            			  && mLastPlaySecs >= 0) {
							handleStop();
						  }
						}
					    else if (s == RendererPlayState.RENDERER_PAUSED_PLAYBACK ) {
						  Log.d(TAG, "CALLBACK_PLAYSTATE RENDERER_PAUSED_PLAYBACK");
						  handlePause();
						}
					  }
				} else if (event.callbackType == RendererCallbackType.CALLBACK_ERROR) {
					// show a toast with the error
					Log.d(TAG, "RendererCallback.ERROR" + mRendererQueue.GetLastError());
					StopMonitor();
					showPlayStateBtns(false);
					mHelper.ValidatePlayState(false);
					CancelVerifyPlayState();

					String errMsg = null;
					if (mRendererQueue != null) 
					{
					  // NOTE: Fall back to an unknown error if the last error
					  //       cannot be read.
					  RendererQueueError err = RendererQueueError.ERROR_UNKNOWN_FAILURE;
					  try
					  {
					    err = mRendererQueue.GetLastError();
					  }
					  catch (Exception e)
					  {
					    Log.e(TAG,"miniPlayer error trap exception.  "+e.getLocalizedMessage());
					  }
					  switch (err) 
					  {
    					case ERROR_ADD_FAILED: 
    					{
    						errMsg = getResources().getString(R.string.err_add_failed);
    						break;
    					}
    					case ERROR_GO_INDEX_FAILED: 
    					{
    						errMsg = getResources().getString(R.string.err_goindex_failed);
    						break;
    					}
    					case ERROR_PAUSE_FAILED:
    						errMsg = getResources().getString(R.string.err_pause_failed);
    						break;
    					case ERROR_PLAY_FAILED:
    						errMsg = getResources().getString(R.string.err_play_failed);
    						break;
    					case ERROR_STOP_FAILED:
    						errMsg = getResources().getString(R.string.err_stop_failed);
    						break;
                        // A lost renderer sends eRendererLost to listeners and applies the stopped
                        // state, with no toast.
                        case ERROR_RENDERER_LOST :
                        {
                        	mHelper.sendEvent(new MiniPlayerCallback(MiniPlayerCallbackType.eRendererLost, 0));
                        	SetPlayState(RendererPlayState.RENDERER_STOPPED);
                        	break;
                        }
    					default:
    						break;
					  }
  					// Any earlier toast is cancelled so only one error toast is shown, and none is
  					// shown while the activity is finishing.
  					if (errMsg != null && errMsg.length() > 0) 
  					{
  						if (mToast != null) 
  						{
  							mToast.cancel();
  						}
  						if (!mActivity.isFinishing()) 
  						{
  							mToast = Toast.makeText(mActivity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
  							mToast.show();
  							if (mRendererQueue.GetLastError() == RendererQueueError.ERROR_PLAY_FAILED) 
  							{
  								// If items remain in the queue, verify the play state after
  								// a delay; otherwise leave the playback screen.
  								if ( mCurrentIndex < (mRendererQueue.GetQueueList().size() - 1) ) 
  								{
  									mHelper.PostVerifyPlayState(true,3000);
  								}
  								else if(mIsPlayBackView) 
  								{
  					              mActivity.finish();
  								}
  							}
  						}
					  }
					}
				}
			}
		});
	}

    /**
     * Forgets the position and pause flag, clears track text only when the queue is empty, shows
     * stopped controls and stops polling. With 3 items still queued, the last titles stay visible.
     */
    private void handleStop() 
    {
      Log.d(TAG, "handleStop");
      mLastPlaySecs = -1;
      mIsPaused = false;
      mHelper.ValidatePlayState(false);
      int szQ = mRendererQueue.GetQueueList().size();
      if ( szQ == 0 ) {
        mTrackInfo = null;
        showTrackInfo(mTrackInfo);
      }
      showPlayStateBtns(false);
      StopMonitor();
    }
    
    /**
     * Only in the full playback view, and only when the last-played item was played and is the
     * final queue entry. Music or video closes if the item was beamed, and video also closes on
     * the local renderer. Example: 5 videos on the local renderer, index 4 played, so finish;
     * index 3 stays open.
     */
    private void handleStopAndFinish()
    {
      if (mIsPlayBackView) 
      {
        int szQ = mRendererQueue.GetQueueList().size();
        int index = mRendererQueue.GetLastPlayIndex();
        if ( index >= 0 && index < szQ )
        {
          RendererQueueItem item = mRendererQueue.GetQueueList().get(index);
          if ( item != null 
              && item.GetIsPlayed() ) 
          {
            switch (mRendererQueue.GetQueueType()) {
            case MUSIC:
            case VIDEOS:
            if (szQ > 0 && index == (szQ - 1)) {
              if (item.GetIsBeam()) {
                mActivity.finish();
              } else if ( mRendererQueue.GetQueueType() == QueueType.VIDEOS ) {
                if ( mRendererQueue.IsLocalRenderer() ) {
                  mActivity.finish();
                }
              }
            }
            break;
            default:
            break;
            }
          }
        }
      }
    }
	
    /**
     * Resets position tracking for the new track; SetPlayIndex is called with play false so the
     * renderer is not told to play again.
     */
    private void handlePlaying(int index) {
  	  mLastPlaySecs = -1;
  	  mIsPaused = false;
  	  mHelper.ValidatePlayState(true);
  	  showPlayStateBtns(true);
  	  SetPlayIndex(index, false);
  	  StartMonitor();
    }

    /**
     * Only the buttons and validation change; the monitor keeps running.
     */
    private void handlePause() {
  	  Log.d(TAG, "handlePause");
  	  mIsPaused = true;
  	  mHelper.ValidatePlayState(false);
  	  showPlayStateBtns(false);
    }

	/**
	 * Maps playing to the Playing state. Not playing with an empty queue outside the playback view
	 * becomes Hidden, and anything else becomes Stopped. Views are changed only when the state
	 * differs from mBtnPlayState, so visibility changed elsewhere is not corrected until the state
	 * changes.
	 */
	private void showPlayStateBtns(boolean isPlaying) 
	{  
  	  PlayButtonState s = PlayButtonState.ePlayStateHidden;
  	  if (isPlaying)
  	  {
  	      s = PlayButtonState.ePlayStatePlaying;
  	  }
  	  else if (mRendererQueue != null 
  		          && mRendererQueue.GetQueueList().isEmpty() 
  		          && !mIsPlayBackView )
  	  {
  		  s = PlayButtonState.ePlayStateHidden;
  	  }
  	  else
  	  {
  	      s = PlayButtonState.ePlayStateStopped;
  	  }

  	  // Only adjust the play/pause button visibility when the state changes
  	  if ( mBtnPlayState != s )
  	  {
  	      Log.d(TAG, "showPlayStateBtns(" + isPlaying + ") mBtnPlayState: " + mBtnPlayState);

  	      if ( mPlayButton != null )
			{
				// Play is visible only in the Stopped state; pause only while playing.
				int i = (!isPlaying && s != PlayButtonState.ePlayStateHidden) ? View.VISIBLE
						: View.GONE;
				Log.d(TAG, "  playBtn visibility: " + i);
				mPlayButton.setVisibility(i);
				mPlayButton.refreshDrawableState();
			}
  	      if ( mPauseButton != null )
		    {
			  int i = isPlaying ? View.VISIBLE : View.GONE;
			  Log.d(TAG, "  pauseBtn visibility: " + i);
		      mPauseButton.setVisibility(i);
		      mPauseButton.refreshDrawableState();
		    }
			// The middle divider is hidden when both play and pause are gone or absent. It is
			// looked up in the activity, not in mParentView.
			ImageView iv = (ImageView) mActivity.findViewById(R.id.div2);
			if(iv != null )
			{
			  iv.setVisibility(((mPauseButton == null || mPauseButton.getVisibility() == View.GONE)
					  && (mPlayButton == null || mPlayButton.getVisibility() == View.GONE)) ? View.GONE
							  : View.VISIBLE);
			  iv.refreshDrawableState();
			}
  		  mBtnPlayState = s;
  		  if ( mParentView != null )
  		  {
  			  Log.d(TAG, "calling postInvalidate on " + mParentView);
  			  mParentView.postInvalidate();
  		  }
  		  if(mListAdapter != null)
  		  {
  			  Log.d(TAG, "calling notifyDataSetChanged");
  			  mListAdapter.notifyDataSetChanged();
  		  }
  	  } 
	}

	/**
	 * A null info blanks title, artist and album and removes their click listeners along with the
	 * container's, so empty titles cannot open the player. The device text is not touched.
	 */
	private void showTrackInfo(TrackInfo info) {
		OnClickListener l = this;
		if (info == null) {
			l = null;
		}
		LinearLayout ll = (LinearLayout) mActivity.findViewById(R.id.content_titles);
		if (ll != null)
		{
			ll.setOnClickListener(l);
		}
		else
		{
			Log.e(TAG, "content_titles layout is null");
		}

		if (mTitleText != null) {
			mTitleText.setText((info != null) ? info.title : "");
			mTitleText.setOnClickListener(l);
			mTitleText.refreshDrawableState();
		}

		if (mArtistText != null) {
			mArtistText.setText((info != null) ? info.artist : "");
			mArtistText.setOnClickListener(l);
			mArtistText.refreshDrawableState();
		}

		if (mAlbumText != null) {
			mAlbumText.setText((info != null) ? info.album : "");
			mAlbumText.setOnClickListener(l);
			mAlbumText.refreshDrawableState();
		}
	}

	/**
	 * Title ids are checked before button ids, so an id in both sets acts as a title. Titles open
	 * the player only if the queue has items or the renderer is playing.
	 */
	public void onClick(View v) {
		final int id = v.getId();
		if ( id == mTextFields.mContentTitleId
			 || id == mTextFields.mArtistTitleId
			 || id == mTextFields.mAlbumTitleId
			 || id == R.id.content_titles ) 
	    {
		  RendererPlayState ps = mRendererQueue.GetRendererState();
		  if ( mRendererQueue.GetQueueList().size() > 0
			   || ps == RendererPlayState.RENDERER_PLAYING ) {
			Log.d(TAG, "metadata clicked");
			TwonkyRemoteApplication.getInstance().launchPlayerClass(mActivity, mRendererQueue, false);
		  }
		}
		else if (id == mTextFields.mDeviceTitleId) {
			handleDeviceBtnPress();
		}
		else if (id == mButtons.mPlayBtnId) {
			handlePlayBtnPress();
		}
		else if (id == mButtons.mStopBtnId) {
			handleStopBtnPress();
		}
		else if (id == mButtons.mPauseBtnId) {
			handlePauseBtnPress();
		}
		else if (id == mButtons.mQueueBtnId) {
			handleQueueBtnPress();
		}
		else if (id == mButtons.mBackBtnId) {
			handleBackBtnPress();
		}
		else if (id == mButtons.mNextBtnId) {
			handleNextBtnPress();
		}
		else if (id == mButtons.mLibraryBtnId) {
			handleLibraryBtnPress();
		}
		else if (id == mButtons.mTimeBtnId) {
			handleTimeBtnPress();
		}
		else if (id == mButtons.mDeviceBtnId) {
			handleDeviceBtnPress();
		}
		else if (id == mButtons.mBeamBtnId) {
			handleBeamToBtnPress();
		}
	}

	/**
	 * Calls during a renderer transition are dropped. The playback view, a remote renderer, or
	 * local music play here; other local queues open the player screen with the flag set to true
	 * instead. A paused queue is resumed rather than restarted; otherwise eTrackChange with index
	 * 0 is sent before Play().
	 */
	private void handlePlayBtnPress() {
		Log.d(TAG, "handlePlayBtnPress()");
		if ( mRendererQueue.GetRendererState() == RendererPlayState.RENDERER_TRANSITIONING )
		{
		  // Ignore clicks while the renderer is transitioning
		  return;
		}
		try {
			CancelVerifyPlayState();
			boolean playNow = mIsPlayBackView;
			if (!playNow) {
				if (mRendererQueue.IsLocalRenderer()) {
					if (mRendererQueue.GetQueueType() == QueueType.MUSIC ) {
						playNow = true;
					}
					else
					{
						TwonkyRemoteApplication.getInstance().launchPlayerClass(mActivity, mRendererQueue, true);
					}
				} else {
					playNow = true;
				}
			}
			if (playNow) {
				StartMonitor();
				if (mIsPaused) {
					mRendererQueue.Resume();
					mIsPaused = false;
					return;
				}
				MiniPlayerCallback event = new MiniPlayerCallback(MiniPlayerCallbackType.eTrackChange, 0);
				mHelper.sendEvent(event);
				mRendererQueue.Play();
			}
		} catch (Exception e) {
			Log.e(TAG, "play click exception");
		}
	}

	/**
	 * A suspended queue is cleared and stopped instead of paused; exceptions are swallowed.
	 */
	private void handlePauseBtnPress() {
		Log.d(TAG, "handlePauseBtnPress()");
		if ( mRendererQueue.GetRendererState() == RendererPlayState.RENDERER_TRANSITIONING )
		{
		  // Ignore clicks while the renderer is transitioning
		  return;
		}
		try {
			CancelVerifyPlayState();
			boolean dopause = !mRendererQueue.IsSuspended();
			if (dopause) {
				mRendererQueue.Pause();
			} else {
			    mRendererQueue.ClearQueue();			
				mRendererQueue.Stop();
			}
		} catch (Exception e) {
			//do nothing
		}
	}

	/**
	 * A photo slideshow on a remote renderer also closes the hosting activity after stop.
	 */
	private void handleStopBtnPress() {
		try {
			CancelVerifyPlayState();
			mRendererQueue.Stop();
			
			if ( mRendererQueue.GetQueueType() == QueueType.PHOTOS
				 && !mRendererQueue.IsLocalRenderer() ) {
				mActivity.finish();
			}
		} catch (Exception e) {
			//do nothing
		}
	}

	/**
	 * Example: at index 0 the target is -1 and nothing happens; at index 3 item 2 is selected and
	 * played after the helper's delay. mPlayDir is set to reverse even when no move happens.
	 */
	private void handleBackBtnPress() {
		try {
			CancelVerifyPlayState();
			mPlayDir = PlayDir.ePlayReverse;
			int curIndex = mCurrentIndex;
			int count = mRendererQueue.GetQueueList().size();
			int seekIndex = curIndex - 1;
			if ((seekIndex >= 0) && (seekIndex < count)) {
				SetPlayIndex(seekIndex, true);
			}
		} catch (Exception e) {
			Log.e(TAG, "previous track click exception");
		}
	}

	/**
	 * At the last index the target equals the count and is rejected. With index -1 the target is
	 * 0, so next starts the first item.
	 */
	private void handleNextBtnPress() {
		try {
			CancelVerifyPlayState();
			mPlayDir = PlayDir.ePlayForward;
			int curIndex = mCurrentIndex;
			int count = mRendererQueue.GetQueueList().size();
			int seekIndex = curIndex + 1;
			if ((seekIndex >= 0) && (seekIndex < count)) {
				SetPlayIndex(seekIndex, true);
			}
		} catch (Exception e) {
			Log.e(TAG, "next track click exception");
		}
	}

	/**
	 * The queue screen shows whatever the application's current queue is, so it is set to this one
	 * first; SINGLE_TOP|CLEAR_TOP reuses an existing queue screen rather than stacking another.
	 */
	private void handleQueueBtnPress() {
		Log.d(TAG, "queue button pressed in miniplayer: " + toString());
		TwonkyRemoteApplication app = TwonkyRemoteApplication.getInstance();
		app.setCurrentRendererQueue(mRendererQueue);
		Log.d(TAG, "setCurrentRendererQueue:\n  " + mRendererQueue);
		Intent in = new Intent(mActivity, RendererQueueList.class);
  		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
  				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(in);
	}

	private void handleLibraryBtnPress() {
		try {
			Intent in = new Intent(mActivity, HomeScreen.class);
  			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
  					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			mActivity.startActivity(in);
		} catch (Exception e) {
			Log.e(TAG, "library click exception");
		}
	}

	/**
	 * The current interval is read on a worker thread; the dialog is then built on the UI thread.
	 */
	private void handleTimeBtnPress() {
		Thread t = new Thread() {
			public void run() {
				String defaultInterval = mRendererQueue
						.GetSlideShowIntervalSync();
				showSlideShowSettingsDialog(defaultInterval);
			}
		};

		t.start();
	}

	private void showSlideShowSettingsDialog(final String defaultInterval) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Offered interval choices, sent to the renderer as strings exactly as listed.
				final CharSequence[] items = { "5", "10", "15", "30", "60" };

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(getResources().getString(R.string.slideshowspeed));
				// Stays -1, so no choice is checked, when the current interval matches none of the
				// five strings exactly.
				int index = -1;
				int length = items.length;
				Log.d(TAG, "current Item is = " + defaultInterval);
				for (int ii = 0; ii < length; ii++) {
					if (defaultInterval.equals(items[ii])) {
						index = ii;
						break;
					}
				}
				Log.d(TAG, "current Item index is = " + index);

				builder.setSingleChoiceItems(items, index,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								Log
										.d(TAG, "Selected Item index is = "
												+ item);
								// Selecting a choice applies it at once and closes the dialog;
								// there is no confirm button.
								mRendererQueue.SetSlideShowInterval(items[item]
										.toString());
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Opens renderer selection in mode 1 for this queue's type, from both the device button and
	 * the device text.
	 */
	private void handleDeviceBtnPress() {
		Intent intent = new Intent(mActivity, SelectRenderer.class);
		intent.putExtra("RendererSelectionMode", 1);
		int queueType = QueueType.toInt(mRendererQueue.GetQueueType());
		intent.putExtra("QueueType", queueType);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
	  			| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	/**
	 * Music, video and photo queues map to Audio, Video and Image labels; any other type sends
	 * Unknown.
	 */
	private void handleBeamToBtnPress() {
		if (mRendererQueue != null) {
			String mediaType = "Unknown";
			switch (mRendererQueue.GetQueueType()) {
			case MUSIC:
				mediaType = "Audio";
				break;
			case VIDEOS:
				mediaType = "Video";
				break;
			case PHOTOS:
				mediaType = "Image";
				break;
			}
			Intent intent = new Intent(mActivity, BeamTo.class);
			intent.putExtra("MediaType", mediaType);
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Side effect: an out-of-range index blanks the title fields before null is returned.
	 */
	private TrackInfo getMetadata(int index) {
		TrackInfo t = null;
		if (index >= 0 && index < mRendererQueue.GetQueueList().size()) {
			RendererQueueItem item = mRendererQueue.GetQueueList().get(index);
			t = getMetadata(item);
		} else {
			showTrackInfo(null);
		}
		return t;
	}

	/**
	 * Note the TrackInfo argument order: artist, album, title, art URI, then 0. Returns null when
	 * the item or its record is missing.
	 */
	private TrackInfo getMetadata(RendererQueueItem item) {
		TrackInfo t = null;
		if (item != null) {
			MetadataRecord m = item.getMetadata();
			if (m != null) {
				t = new TrackInfo(m.getProperty("Artist"),
						m.getProperty("Album"),m.getProperty("Title")
						,m.getProperty("AlbumArtURI"),0);
			}
		}
		return t;
	}

	/**
	 * Layout ids for the transport buttons; 0 means no such button, and SetButtons skips any id
	 * that is not positive.
	 */
	public static class MiniPlayerButtons {
		public int mPlayBtnId = 0;
		public int mPauseBtnId = 0;
		public int mQueueBtnId = 0;
		public int mBackBtnId = 0;
		public int mNextBtnId = 0;
		public int mLibraryBtnId = 0;
		public int mStopBtnId = 0;
		public int mTimeBtnId = 0;
		public int mDeviceBtnId = 0;
		public int mBeamBtnId = 0;

		public MiniPlayerButtons() {
		}

		public MiniPlayerButtons(int playId, int pauseId, int queueId,
				int backId, int nextId, int libraryId, int stopId, int timeId,
				int deviceId, int beamId) {
			mPlayBtnId = playId;
			mPauseBtnId = pauseId;
			mQueueBtnId = queueId;
			mBackBtnId = backId;
			mNextBtnId = nextId;
			mLibraryBtnId = libraryId;
			mStopBtnId = stopId;
			mTimeBtnId = timeId;
			mDeviceBtnId = deviceId;
			mBeamBtnId = beamId;
		}
	}

	/**
	 * Layout ids for the title, artist, album and device text fields bound by SetTextFields.
	 */
	public static class MiniPlayerText {
		public int mContentTitleId = 0;
		public int mArtistTitleId = 0;
		public int mAlbumTitleId = 0;
		public int mDeviceTitleId = 0;

		public MiniPlayerText() {
		}

		public MiniPlayerText(int contentTitleId, int artistTitleId,
				int albumTitleId, int deviceTitleId) {
			mContentTitleId = contentTitleId;
			mArtistTitleId = artistTitleId;
			mAlbumTitleId = albumTitleId;
			mDeviceTitleId = deviceTitleId;
		}
	}
}
