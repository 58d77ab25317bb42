/*
 * Takes a link from a view or share intent, sends it to the selected renderer's queue and shows
 * the received text in an alert. onCreate reads the link through getIntentUri, and HandleIntent
 * rewrites a YouTube app link into a watch URL when it matches, then passes the result to
 * BeamContent. onPause ends the activity.
 */
package com.pv.twonkyremote;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pv.utils.Log;

public class BeamIntent extends TwonkyRemoteActivity {
    private static final String TAG = "Beam";
    RendererQueue mRendererQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRendererQueue = null;

        String intent = HandleIntent();
        ShowBeamIntentAlert(intent);
    }

    private String HandleIntent() {
        String uri = getIntentUri();
        if (uri == null)
            uri = "";
        else {
            // A link in the YouTube app form is beamed as a web URL; anything else is beamed as
            // received.
            String YouTubeURL = checkYouTubeFormat(uri);
            if (!TextUtils.isEmpty(YouTubeURL)) {
                BeamContent(YouTubeURL);
            }
            else {
                BeamContent(uri); // play the intent
            }
        }
        return uri;
    }

    String checkYouTubeFormat(String uri) {
        String YouTubeURI = "http://www.youtube.com/watch?v=";
        // verify format for this URL
        // vnd.youtube:XXXXXXXXXXX?vndapp=youtube_mobile&vndclient=mv-google&vndel=watch&vnd...
        // need to become
        // http://www.youtube.com/watch?v=XXXXXXXXXXX

        String YouTubeVideoID = checkStringAgainstYouTubeFormat(uri, "vnd.youtube:", "?");
        // An empty or null ID gives null, which makes HandleIntent beam the original text;
        // "vnd.youtube:abc?x=1" yields the ID "abc" and a watch URL ending in v=abc.
        if(TextUtils.isEmpty(YouTubeVideoID))
            YouTubeURI = null;
        else
            YouTubeURI += YouTubeVideoID;
        return YouTubeURI;
    }

    String checkStringAgainstYouTubeFormat(String uri, String prefix, String delimiter) {
        int index;
        String baseStr = prefix;

        String tmpStr;
        // Keeps the text after the first occurrence of prefix, up to the first delimiter; with no
        // delimiter the whole remainder is kept, and with no prefix the result is null.
        if(uri.indexOf(baseStr)==-1)
            tmpStr = null;
        else {
            tmpStr = uri.substring(uri.indexOf(baseStr) + baseStr.length());
            index = tmpStr.indexOf(delimiter);
            if(index != -1)
                tmpStr = tmpStr.substring(0, index); // get just the ID part between : and ?
        }
        return tmpStr;
    }

    private void BeamContent(String beamURI) {
        // The queue is created on first use for the currently selected renderer with an unknown
        // type; if creation throws, the link is not queued.
        if (mRendererQueue == null) {
            try {
                mRendererQueue = new RendererQueue(Global.getSelectedRenderer(), RendererQueue.QueueType.UNKNOWN);
            } catch (Exception e) {
                Log.e(TAG,"can not find renderer");
            }
        }
        if (mRendererQueue != null) {
            mRendererQueue.AddMetadataToQueue(beamURI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause keeps this activity from lingering once the user leaves the alert.
        finish();
    }

    void ShowBeamIntentAlert(String intent) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Intent Received");
        alert.setMessage(intent);
        alert.show();
    }

    private String getIntentUri() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String uri=null;
        // VIEW intents carry the link as data and SEND intents as text, falling back to the
        // subject; other actions give null, which HandleIntent turns into an empty string.
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData().toString();
        }
        else if(Intent.ACTION_SEND.equals(action)) {
            uri = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
            if(TextUtils.isEmpty(uri))
                uri = this.getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        }
        if (TextUtils.isEmpty(uri)) {
            Toast.makeText(this, "No message supplied!", Toast.LENGTH_LONG).show();
        }
        return uri;
    }

}
