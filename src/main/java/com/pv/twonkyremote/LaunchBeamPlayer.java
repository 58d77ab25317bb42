/*
 * Turns the beam intent data held by the application into a filled renderer queue. It closes the
 * splash backdrop activity and picks the current queue for the beam's mime type. It then attaches
 * the renderer if needed, empties the queue, and adds each beam URI. Content URIs are served
 * through a restarted local webserver so the renderer gets an http URL. YouTube URIs bound for the
 * local renderer get a format parameter appended first.
 */
package com.pv.twonkyremote;

import android.net.Uri;
import android.util.Log;

import com.pv.beam.BeamIntentData;
import com.pv.beam.MimeType;

import java.io.IOException;

public class LaunchBeamPlayer{
   private static final String TAG = "BEAM";
   
   /**
    * Returns null when there is no beam data or no queue for the beam's type. Otherwise it returns
    * the queue, even when some URIs were skipped.
    */
   public static RendererQueue LaunchBeamPlayerView(){
      TwonkyRemoteApplication.getInstance().killSplashBackDropActivity();

      BeamIntentData myBeamData = TwonkyRemoteApplication.getInstance().getBeamIntentData();
      RendererQueue mRendererQueue = null;
      if(myBeamData == null){
         Log.e(TAG, "No Beam Data");
         return null;
      }
      mRendererQueue = TwonkyRemoteApplication.getInstance().getCurrentRendererQueue(MimeType.GetQueueTypeFromMimeType(myBeamData.getMimeType()));
      if (myBeamData != null && mRendererQueue != null){
         if (!mRendererQueue.mIsLoaded){
            // mIsLoaded records whether attachRenderer succeeded, but the queue is filled below
            // either way.
            mRendererQueue.mIsLoaded = mRendererQueue.attachRenderer();
         }
         Log.e(TAG, "FOUND RENDERER");
         // The queue is stopped and both its list and sync state cleared first, so the beam
         // replaces whatever was queued before.
         mRendererQueue.StopSync();
         mRendererQueue.ClearQueueList();
         mRendererQueue.ClearQueueSync();

         for(int x =0 ; x< myBeamData.getBeamURI().size(); x++){
            String tempURI = checkLocalRendererForYouTubeContent(mRendererQueue, (String) myBeamData.getBeamURI().get(x), myBeamData.getMimeType());
            // a content URI reaches the renderer as the URL of the local webserver serving it
            if (tempURI.startsWith("content:")) {
               try {
                  // The webserver is restarted for each content URI, so each AddMetadataToQueue
                  // call receives the URL that is current at that moment.
                  TwonkyRemoteApplication.getInstance().restartWebserverForUri(Uri.parse(tempURI));
                  tempURI = TwonkyRemoteApplication.getInstance().getWebserver().getHttpUrl();
               } catch (IOException e) {
                  Log.e(TAG, "Webserver failed: " + e);
                  // only the phone's own music and video player opens a content URI itself
                  if (!mRendererQueue.IsLocalRenderer() || mRendererQueue.GetQueueType() == RendererQueue.QueueType.PHOTOS)
                     continue;
               }
            }
            // When the webserver fails, the raw content URI is queued for a local non-photo
            // renderer; in every other case the continue above skips it.
            mRendererQueue.AddMetadataToQueue(tempURI);
         }
      }
      return mRendererQueue;
   }

   //
   //  Check for Local and change playback format
   //

   private static String checkLocalRendererForYouTubeContent(RendererQueue BeamRenderQueue, String URI, String MimeType){
      String localURI = URI;
      //changing Youtube format
      if(MimeType.contains("video/YouTube") && BeamRenderQueue.IsLocalRenderer()){
         Log.w(TAG, "changing Youtube format");
         localURI = localURI + "&fmt=18";
      }
      return localURI;
   }      
}
