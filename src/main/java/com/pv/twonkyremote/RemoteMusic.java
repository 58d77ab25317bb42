package com.pv.twonkyremote;

import android.view.MotionEvent;
import android.view.View;

import com.pv.twonkyremote.Graphic.PVRect;
import com.pv.twonkyremote.Graphic.PVSize;
import com.pv.twonkyremote.SliderView.SliderDisplayData;

/**
 * Music player screen: supplies the layout, placeholder art, slider geometry and carousel sizes
 * that Player uses.
 */
public class RemoteMusic extends Player {
	private final String TAG = "RemoteMusic";

	@Override
	public int getContentView() {
		return R.layout.remote_player_music;
	}

	@Override
	public int getDefaultArtId() {
		return R.drawable.art_music_placeholder_250px;
	}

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
	 * Same sizes and rectangles as the volume slider; only the layout id differs.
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
	
	
	/**
	 * Music art is square, 150x150, while photo and video use 114x171.
	 */
	@Override
	public PVSize getCarouselCenterSize() {		
		return new PVSize(150,150);
	}


	@Override
	public PVSize getCarouselSideSize() {
		return new PVSize(60,110);
	}

	/**
	 * Returning false leaves the touch unconsumed, so other handlers still receive it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

}
