/*
 * Plays video from the application's local video renderer on a PlaybackSurfaceView. Playback
 * follows the surface: surfaceCreated gives the holder to the renderer and starts playing if it is
 * not already, and surfaceDestroyed disables rendering and drops the holder and view. onLayout
 * sets the surface up when no holder is held; otherwise, if this queue is still the current one
 * for its renderer, it resumes a paused video or replays the last index. onSetToBackground pauses
 * a playing renderer and sets mIsPaused so the next layout or surface creation continues from
 * there. Taps on the surface show the control panels, hidden after ten seconds or another tap.
 */
package com.pv.twonkyremote;

import android.content.res.Configuration;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pv.nmcutil.VideoLdmr;
import com.pv.utils.Log;

public class LocalVideo
	extends Player 
	implements SurfaceHolder.Callback
{
	final static String LDMR_MODELNAME = "VideoLdmr";

	private final String TAG = "LocalVideo";
	
    private VideoLdmr   mVideoRenderer;
    private SurfaceHolder mSurfaceHolder;
	
	private View topPanel = null;
	private View bottomPanel = null;
    private Animation animTweener;

	private PlaybackSurfaceView mSurface = null;

	private Handler mHandler = new Handler();
	
	private final int DEFAULT_PERIODIC_DELAY = 10 * 1000;
	

	/**
	 * Set only when onSetToBackground paused a playing renderer. onLayout then resumes and
	 * surfaceCreated replays the last index; both clear it.
	 */
	private boolean mIsPaused = false;
	
	@Override
	public void initPlayer() {
		mVideoRenderer = TwonkyRemoteApplication.getInstance().getLocalVideoRenderer();
	}
	
	@Override
	public int getContentView() {
		return R.layout.local_player_video;
	}


	@Override
	public int getDefaultArtId() {
		return R.drawable.art_video_placeholder_250px;
	}

	
     @Override
     public void onLayout() {
    	 Log.e(TAG, "onLayout");
 		 topPanel = findViewById(R.id.top_panel);
         bottomPanel = findViewById(R.id.bottom_panel);

         // A null holder means the first layout or a surface destroyed meanwhile; playback then
         // starts in surfaceCreated, not here.
         if (mSurfaceHolder == null) {
	         
	         setSurfaceView();
         }
         else {
        	 RendererQueue q = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(mRendererQueue.GetQueueType());
        	 // Playback is touched only if the application's current queue of this type has the
        	 // same renderer bookmark, compared case-insensitively; otherwise nothing is started.
        	 if (q != null && ((q.GetRendererBookmark().equalsIgnoreCase(mRendererQueue.GetRendererBookmark())))) {
        		 mRendererQueue.GetTrackInfo();
	        	 if (mIsPaused) {
	        		 mRendererQueue.Resume();
	        		 mIsPaused = false;
	        	 }
	        	 else
	        	 {
	                 int pos = mRendererQueue.GetLastPlayIndex();
	                 mRendererQueue.Play(pos);
	        	 }
        		 mMiniPlayer.StartMonitor();
        	 }
         }
    }
     
     @Override
    public void onSetToBackground() {
       	 zoomDown();
    	 // Only a playing renderer is paused, so mIsPaused never marks a stopped video.
    	 if (mRendererQueue.GetRendererState() == RendererQueue.RendererPlayState.RENDERER_PLAYING) {
    		 mRendererQueue.Pause();
    		 mIsPaused = true;
    	 }
     }

     @Override
	public SliderView.SliderDisplayData getTimeSliderData() {
		//android specific resources
		return new SliderView.SliderDisplayData (
				R.id.timelinelayout , 
				R.drawable.player_thumb_control, 
				R.drawable.player_thumb_control_focus,
				new Graphic.PVSize (26,26),
				new Graphic.PVRect(0,0,26, 26),
				R.drawable.player_progress_back_video,
				new Graphic.PVSize (264,14),
				new Graphic.PVRect (0,6,264, 14),
				R.drawable.player_progress,
				new Graphic.PVSize (264,14),
				new Graphic.PVRect (0,6,264, 14));
	}

     void setSurfaceView() {
 		mSurface = (PlaybackSurfaceView) findViewById(R.id.surface);
 		mSurface.addTapListener(onTap);
 		
        mSurfaceHolder = mSurface.getHolder();
        mSurfaceHolder.addCallback(this);
        // Push-buffer surfaces are the holder type older Android versions need for a surface fed
        // by a media player or camera.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
     
     @Override
    public void surfaceCreated(SurfaceHolder holder) {
         // The renderer needs the surface before Play below can draw to it.
         mVideoRenderer.setSurface(holder);
		 
         mRendererQueue.GetTrackInfo(); //refresh the track info
         // When not already playing, playback restarts from index 0, or from the last index when
         // onSetToBackground paused it (the lost surface reset the player, so it cannot resume).
         if (mRendererQueue.GetRendererState() != RendererQueue.RendererPlayState.RENDERER_PLAYING)
         {
	         //Restart the play back
	         mRendererQueue.Play(mIsPaused ? mRendererQueue.GetLastPlayIndex() : 0);
	         mIsPaused = false;
         }
         mMiniPlayer.StartMonitor();
    }


     @Override
     public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
     }

     @Override
     public boolean onTouch(View v, MotionEvent event) {
         // Returning false leaves touches unconsumed, so they still reach other handlers such as
         // the surface's tap listener.
         return false;
     }

     @Override
	public void onDestroy() {
		 if (mMiniPlayer != null) {
			 // Stops the mini player's pending play-state checks so none run on a destroyed
			 // screen.
			 mMiniPlayer.CancelVerifyPlayState();
		 }
		 mHandler.removeCallbacks(mTapTimeout);

         if (mVideoRenderer != null)
         {
        	 mVideoRenderer.disablePlayback();
            mVideoRenderer = null;
         }
         
         if (mSurfaceHolder != null) {
        	 mSurfaceHolder.removeCallback(this);
         }
         if (mSurface != null) {
        	 mSurface.setKeepScreenOn(false);
        	mSurface.removeTapListener(onTap);
         }
         super.onDestroy();
	}


	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mVideoRenderer != null)
        {
			mVideoRenderer.disablePlayback(); //stops us rendering to the surface
		}
		// Nulling the holder makes the next onLayout call setSurfaceView again instead of
		// restarting playback.
		if (mSurfaceHolder != null) {
        	 mSurfaceHolder.removeCallback(this);
        	 mSurfaceHolder = null;
         }
         if (mSurface != null) {
        	 mSurface.setKeepScreenOn(false);
        	 mSurface.removeTapListener(onTap);
        	 mSurface = null;
         }		
	}
    
    private void zoomUp(){
        topPanel.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);
        animTweener = AnimationUtils.loadAnimation(this,R.anim.fade_in);
        topPanel.startAnimation(animTweener);
        bottomPanel.startAnimation(animTweener); 
    }
    
    private void zoomDown(){
        animTweener = AnimationUtils.loadAnimation(this,R.anim.fade_out);
        topPanel.startAnimation(animTweener);
        bottomPanel.startAnimation(animTweener); 
        topPanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
    }

	private PlaybackSurfaceView.TapListener onTap = new PlaybackSurfaceView.TapListener() {

		@Override
		public void onTap(MotionEvent event) {
			// Same toggle as the photo player: open panels with a fresh ten-second timeout, or
			// close them and drop the timeout.
			if (topPanel.getVisibility() == View.GONE)
    		{
    			zoomUp();
	        	mHandler.removeCallbacks(mTapTimeout );
	            mHandler.postDelayed(mTapTimeout, DEFAULT_PERIODIC_DELAY);
    		}
    		else
    		{
    			mHandler.removeCallbacks(mTapTimeout );
    			zoomDown();
    		}

		}		
	};
	
	/*************************************************************************
     * <p>Once tap timeout is over, remove the panels
     *************************************************************************/
    private final Runnable mTapTimeout = new Runnable() {
        @Override
        public void run() {
        	zoomDown();
        }
    };
}
