/*
 * Local music player screen that configures its Player base through overrides: layout, placeholder
 * art, volume and timeline slider geometry, and carousel item sizes. Only the carousel centre size
 * depends on runtime state, the current display dimensions. Every other override returns fixed
 * values.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.pv.twonkyremote.Graphic.PVRect;
import com.pv.twonkyremote.Graphic.PVSize;
import com.pv.twonkyremote.SliderView.SliderDisplayData;

public class LocalMusic extends Player {
	/**
	 * Used together with the next constant in getCarouselCenterSize() to pick the smaller artwork
	 * size on small screens.
	 */
	private final int MDPI_DISPLAY_WIDTH = 320;
	private final int EXPECTED_MINIMUM_LDPI_DISPLAY_HEIGHT = 427;

	@Override
	public int getContentView() { return R.layout.local_player_music; }
	@Override
	public int getDefaultArtId() { return R.drawable.art_music_placeholder_250px; }
	@Override
	public SliderDisplayData getVolSliderData() { 
		
		// The volume and timeline sliders share the same thumb drawables and the same sizes and
		// rects for the thumb, background and progress layers, differing only in their layout id.
		return new SliderDisplayData(	R.id.volumelayout,
										R.drawable.player_thumb_control,
										R.drawable.player_thumb_control_focus,
										new PVSize(26, 26),
										new PVRect(0, 0, 26, 26),
										R.drawable.player_progress_back,
										new PVSize(146, 14),
										new PVRect(0, 6, 146, 14),
										R.drawable.player_progress,
										new PVSize(146, 14),
										new PVRect(0, 6, 146, 14));
									
	}

	@Override
	public SliderDisplayData getTimeSliderData() { 
			return new SliderDisplayData(	R.id.timelinelayout,
											R.drawable.player_thumb_control,
											R.drawable.player_thumb_control_focus,
											new PVSize(26, 26),
											new PVRect(0, 0, 26, 26),
											R.drawable.player_progress_back,
											new PVSize(146, 14),
											new PVRect(0, 6, 146, 14),
											R.drawable.player_progress,
											new PVSize(146, 14),
											new PVRect(0, 6, 146, 14));
			
	}
	
	@Override
	public PVSize getCarouselCenterSize() {
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Example: a 320x427 display gives 120x120; 320x480 or a 480-wide display gives 167x167,
		// because the width must equal 320 exactly.
		return (screenWidth == MDPI_DISPLAY_WIDTH && screenHeight <= EXPECTED_MINIMUM_LDPI_DISPLAY_HEIGHT) ? 
				
				new PVSize(120, 120) : new PVSize(167, 167);
		
	}
	
	@Override
	public PVSize getCarouselSideSize() { return new PVSize(0, 0); }
}
