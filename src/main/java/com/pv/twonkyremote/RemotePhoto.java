/*
 * Photo variant of Player: supplies the photo layout, placeholder art, and carousel sizes of
 * 114x171 in the center and 60x110 at the sides, and its touch handler returns false so touches
 * are not consumed.
 */
package com.pv.twonkyremote;

import android.view.MotionEvent;
import android.view.View;

import com.pv.twonkyremote.Graphic.PVSize;

public class RemotePhoto extends Player {
	private final String TAG = "RemotePhoto";

	@Override
	public int getContentView() {		
		return R.layout.remote_player_photo;
	}

	@Override
	public int getDefaultArtId() {
		return R.drawable.art_photo_placeholder_250px;
	}


	@Override
	public PVSize getCarouselCenterSize() {
		return new PVSize(114,171);
	}

	@Override
	public PVSize getCarouselSideSize() {
		return new PVSize(60,110);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

}
