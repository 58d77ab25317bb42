package com.pv.beam;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pv.twonkyremote.TwonkyRemoteActivity;
import com.pv.utils.Log;

/* 
 * The beam intent filter in this application indicates that this application can be passed URIs or Content
 * By other Android applications.
 * 
 * This relies on the Android "Intent" mechanism where the beaming is achieved by sending a content
 * or URI to an Intent for the activity to handle
 * 
 */
public class PVBeamIntentFilter extends TwonkyRemoteActivity {
	private static final String TAG = "BEAM";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "PV Beam Activity Launched");
	}
	
	/**
	 * Adds only a log line to the normal finish.
	 */
	@Override
	public void finish() 
	{
		Log.d(TAG, "finish");

		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume re-reads the starting intent, so the alert appears again each time the
		// activity comes back.
		Log.d(TAG, "PV Beam Activity Resumed");
		
		// get the URI from the intent (if there is one)
		String intentURI = extractIntent();
		
		// given the URI content, do something with it
		HandleBeamIntent(intentURI);
	}
	
	

	private void HandleBeamIntent(String intentURI) {
		
		//
		// Here is where we handle the beamed content.  For this example, we simply dump it to the 
		// screen as an alert
		//
		ShowBeamIntentAlert(intentURI);
	}
	
	private void ShowBeamIntentAlert(String intentURI) {
		
		// An empty URI still goes on to the alert and result; the toast is only a warning.
		if (TextUtils.isEmpty(intentURI))
			Toast.makeText(this, "No message supplied in Intent!", Toast.LENGTH_LONG).show();

		String Message = "done with intent:\n"
				+ intentURI
				+ "\n";
		Message += "MIME type:\n"
				+ getIntent().getType()
				+ "\n";
		Message += "component: " + getIntent().getComponent()
				+ "\n";
		Log.d(TAG, Message);
		new AlertDialog.Builder(this)
		.setTitle("PV Beam Intent")
		.setMessage(Message)
		.show();
		
		
		Intent resultValue = new Intent();

		// the beamed URI is returned under the key "URI"
		resultValue.putExtra("URI", intentURI);
		// The result reaches only a caller that started this activity for a result.
		setResult(RESULT_OK, resultValue);
	}
	

	private String extractIntent() {
		String BeamURL;
		String uri = getIntentUri();

		// end if we have no return URI, otherwise do some more work on it
		if (TextUtils.isEmpty(uri))
			return "";

		// a "vnd.youtube:" URI is turned into a YouTube watch URL
		BeamURL = checkYouTubeFormat(uri);

		// Only the "vnd.youtube:" form is rewritten; ordinary youtube.com URLs pass through
		// unchanged.
		if (!TextUtils.isEmpty(BeamURL))
			uri = BeamURL;

		// give back the URI string
		return uri;
	}

	/**
	 * Returns "" for unrecognised actions. VIEW, SEND or the beam action can still give null when
	 * data or extras are absent; extractIntent treats null and "" alike.
	 */
	private String getIntentUri() {
		String uri = "";
		Intent intent = getIntent();  // Lets get the Intent that started this activity
		String action = intent.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			uri = intent.getDataString();
		}
		else if (Intent.ACTION_SEND.equals(action)) {
			uri = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			if (TextUtils.isEmpty(uri)) {
				uri = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
			}			
		}
		// PVWARE BEAM Intent
		else if ("com.pv.twrem.action.ACTION_BEAM_CONTENT".equals(action)) {
			uri = intent.getDataString();
		}



		Log.i(TAG, "Intent data = " + uri);
		return uri;
	}



	// YouTube content may be beamed as a "vnd.youtube:<id>?<params>" URI;
	// it is turned into a regular YouTube watch URL here.
	String checkYouTubeFormat(String uri) {
		String YouTubeURI;
		YouTubeURI = "http://www.youtube.com/watch?v=";

		String YouTubeVideoID;

		YouTubeVideoID = checkStringAgainstYouTubeFormat(uri, "vnd.youtube:", "?");

		// if the format prefix check failed, the video id is empty
		if (TextUtils.isEmpty(YouTubeVideoID)) {
			return null;
		}


		// now lets do the alterations
		YouTubeURI += YouTubeVideoID;
		return YouTubeURI;
	}

	// strips the prefix and cuts off everything from the delimiter on; null if the prefix is missing
	String checkStringAgainstYouTubeFormat(String uri, String prefix, String delimiter) {
		String baseStr = prefix;
		String tmpStr = null;

		// uri must be non-null here; extractIntent only calls this after an empty check.
		if (uri.indexOf(baseStr) == -1) {
			tmpStr = null;
		}
		else {
			tmpStr = uri.substring(uri.indexOf(baseStr) + baseStr.length());
			int index;
			index = tmpStr.indexOf(delimiter);
			if (index != -1) {
				tmpStr = tmpStr.substring(0, index);
			}
		}

		return tmpStr;
	}
}
