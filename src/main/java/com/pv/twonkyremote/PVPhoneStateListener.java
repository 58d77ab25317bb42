/*
 * Pauses local music and video playback when a call goes off-hook and resumes it when the call
 * state returns to idle. PauseSession sets a flag for each queue it paused. ResumeSession resumes
 * only the queues whose flag is set and clears a flag once that queue is resumed. Ringing alone
 * only logs.
 */
package com.pv.twonkyremote;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pv.utils.Log;

public class PVPhoneStateListener extends PhoneStateListener {
	private final static String TAG = "PVPhoneState";
	private boolean iAudioWasPlaying = false;
	private boolean iVideoWasPlaying = false;

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch(state){
		
		case TelephonyManager.CALL_STATE_IDLE:
			Log.d(TAG, "IDLE");
			// Idle with neither flag set does nothing, so an idle state after a call that paused
			// nothing leaves playback alone.
			if(iAudioWasPlaying || iVideoWasPlaying) {
				ResumeSession();
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.d(TAG, "OFFHOOK");
			PauseSession();
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			Log.d(TAG, "RINGING");
			break;
		}
	}
	
	private void PauseSession() {
		// Check audio
		
		RendererQueue mRendererQueue  = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.MUSIC);
		// Only a queue on the local renderer that reports RENDERER_PLAYING is paused; remote
		// renderers keep playing.
		if(mRendererQueue  != null && mRendererQueue.IsLocalRenderer() && 
				mRendererQueue.GetPlayStatusSync().playstate == RendererQueue.RendererPlayState.RENDERER_PLAYING) {
			Log.i(TAG,"Pausing music");
			mRendererQueue.Pause();
			iAudioWasPlaying = true;
		}
		
		// Check video
		
		mRendererQueue  = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.VIDEOS);
		if(mRendererQueue != null && mRendererQueue.IsLocalRenderer() && 
				mRendererQueue.GetPlayStatusSync().playstate == RendererQueue.RendererPlayState.RENDERER_PLAYING) {
			Log.i(TAG,"Pausing video");
			mRendererQueue.Pause();
			iVideoWasPlaying = true;
		}
	}
	
	private void ResumeSession() {
		
		// Audio
		if(iAudioWasPlaying) {
			RendererQueue mRendererQueue  = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.MUSIC);
			// If the music queue is gone or no longer local, the flag stays set and resume is
			// tried again at the next idle state.
			if(mRendererQueue != null && mRendererQueue.IsLocalRenderer()) {
				Log.i(TAG,"resuming music");
				mRendererQueue.Resume();
				iAudioWasPlaying = false;
			}
		}
		
		// Video
		if(iVideoWasPlaying) {
			RendererQueue mRendererQueue  = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(RendererQueue.QueueType.VIDEOS);
			// Same rule as music: the video flag clears only after a successful local resume.
			if(mRendererQueue  != null && mRendererQueue.IsLocalRenderer()) {
				Log.i(TAG,"resuming video");
				mRendererQueue.Resume();
				iVideoWasPlaying = false;
			}
		}
		
	}

}
