package com.pv.twonkyremote;

import android.view.MotionEvent;
import android.view.View;

import com.pv.twonkyremote.Graphic.PVRect;
import com.pv.twonkyremote.Graphic.PVSize;
import com.pv.twonkyremote.SliderView.SliderDisplayData;

/**
 * Video player screen. Both sliders repeat RemoteMusic's drawables and geometry, and the carousel
 * sizes match RemotePhoto.
 */
public class RemoteVideo extends Player {
	private final String TAG = "RemoteVideo";

	
	@Override
	public int getContentView() {
		return R.layout.remote_player_video;
	}

	@Override
	public int getDefaultArtId() {
		return R.drawable.art_video_placeholder_250px;
	}

	/**
	 * Track and progress share one size and one source rectangle, so the filled part lines up with
	 * the background.
	 */
	@Override
	public SliderDisplayData getVolSliderData() {
    	SliderDisplayData  d = new SliderDisplayData(
				R.id.volumelayout,
				//thumb drawable
				R.drawable.player_thumb_control,
				R.drawable.player_thumb_control_focus,
				//thumb visible size didplay unit
				new PVSize(26, 26),
				//thumb bitmap rect from original bitmap
				new PVRect(0, 0, 26, 26),				
				//background progress drawable
				R.drawable.player_progress_back,
				//background progress visible size didplay unit 
				new PVSize(146, 14),
				//background progress bitmap rect from original bitmap
				new PVRect( 0, 6, 146, 14),
				//progress drawable
				R.drawable.player_progress,
				//progress visible size didplay unit 
				new PVSize(146, 14),
				//progress bitmap rect from original bitmap
				new PVRect( 0, 6, 146, 14)
			);		
		return d;    	
    }
	/**
	 * Identical to the volume slider apart from the layout id.
	 */
	@Override
	public SliderDisplayData getTimeSliderData() {
    	SliderDisplayData  d = new SliderDisplayData(
				R.id.timelinelayout,
				//thumb drawable
				R.drawable.player_thumb_control,
				R.drawable.player_thumb_control_focus,
				//thumb visible size didplay unit
				new PVSize(26, 26),
				//thumb bitmap rect from original bitmap
				new PVRect(0, 0, 26, 26),				
				//background progress drawable
				R.drawable.player_progress_back,
				//background progress visible size didplay unit 
				new PVSize(146, 14),
				//background progress bitmap rect from original bitmap
				new PVRect( 0, 6, 146, 14),
				//progress drawable
				R.drawable.player_progress,
				//progress visible size didplay unit 
				new PVSize(146, 14),
				//progress bitmap rect from original bitmap
				new PVRect(0, 6, 146, 14)
			);		
		return d;    	
    }
	
	@Override
	public PVSize getCarouselCenterSize() {
		return new PVSize(114,171);
	}

	@Override
	public PVSize getCarouselSideSize() {
		return new PVSize(60,110);
	}

	/**
	 * Returning false leaves the touch unconsumed for other handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

}
