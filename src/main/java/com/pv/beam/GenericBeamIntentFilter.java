/*
 * Takes a VIEW, SEND, SEND_MULTIPLE or custom beam intent and gathers its URIs into the uris
 * field. It then either rewrites a YouTube link, or normalises sdcard paths and works out a MIME
 * type into the mimeType field. onResume sets the order: getListOfContents must succeed before
 * handleContentURIs stores both fields as BeamIntentData on the application singleton.
 * startBeaming then launches BeamURIHandler with the MIME type as an extra. On failure a toast is
 * shown and the activity finishes.
 */
package com.pv.beam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pv.twonkyremote.R;
import com.pv.twonkyremote.TwonkyRemoteActivity;
import com.pv.twonkyremote.TwonkyRemoteApplication;
import com.pv.utils.Log;

import java.util.ArrayList;

public class GenericBeamIntentFilter extends TwonkyRemoteActivity {
	private static final String TAG = "BEAM";

	/**
	 * Overwritten by findMIMEType, which may leave it null, or set to "video/YouTube" by the
	 * YouTube branch.
	 */
	String mimeType = "";
	/**
	 * Created lazily by addUriToList, so it stays null when no non-empty URI was ever added.
	 */
	ArrayList<String> uris = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The activity finishes whenever it leaves the foreground, including after startBeaming
		// starts BeamURIHandler, so each instance handles a single intent.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "BrowserBeamIntent Resumed");
		// A false result covers no URI, an empty list, or a MIME type that could not be found.
		boolean done = getListOfContents();
		if (done) {
			handleContentURIs();	
		}
		else {
			Log.w(TAG, getString(R.string.unrecognized_content));
			Toast.makeText(this, getString(R.string.unrecognized_content), Toast.LENGTH_LONG).show();
			finish();
		}

	}

	private boolean getListOfContents() {

		boolean done = getIntentUris();
		// Only the first entry decides between the YouTube and the file paths, and it also drives
		// the MIME lookup.
		if (!done || uris == null || uris.size()==0) {
			return false;
		}

		// YouTube content arrives either as a "vnd.youtube:" URI or as a youtube.com URL;
		// both are handled before any file name or MIME type processing.
		String checkURL = checkForYouTubeFormat(uris.get(0));

		if (!TextUtils.isEmpty(checkURL)) {
			Log.d(TAG, "Formatted YouTube URI");
			uris.set(0, checkURL);
			mimeType = "video/YouTube";
			done = true;
		}
		else {
			// sdcard rewriting happens before the MIME lookup, so the lookup sees the rewritten
			// first URI.
			reformatAllFilenameIfNeeded(uris);
			done = findMIMEType(uris);
		}
		return done;
	}


	private boolean findMIMEType(ArrayList<String> uris) {
		Intent intent = getIntent();
		mimeType = intent.getType();
		boolean done = false;

		Log.i(TAG, "Original Type: " + mimeType);
		// The intent's own type is kept only if it contains one of these substrings.
		// "application/ogg" passes, while "text/plain" falls through to the extension lookup.
		if (mimeType != null && (mimeType.contains("audio") || 
				mimeType.contains("ogg") ||
				mimeType.contains("video") ||
				mimeType.contains("image"))) {			 
			Log.d(TAG, "we have a mime type from the Intent: " + mimeType);
			done = true;
		}

		else {
			// A null or empty result from the extension lookup leaves done false.
			mimeType = MimeType.ExtendedCheckGetMimeType(uris.get(0));

			if (!TextUtils.isEmpty(mimeType)) {
				Log.i(TAG, "got MIME : " + mimeType);
				done = true;
			}
		}
		return done;
	}





	String checkForYouTubeFormat(String uri) {
		String YouTubeURI = "";
		Log.i(TAG, "you tube check" + uri);
		String YouTubeVideoID;

		// formatStringAgainstPrefix strips the "vnd.youtube:" prefix
		YouTubeVideoID = formatStringAgainstPrefix(uri, "vnd.youtube:");
		// formatStringAgainstPostfix cuts off the query part after the video id
		YouTubeVideoID = formatStringAgainstPostfix(YouTubeVideoID, "?");

		// if the format prefix check failed, the video id is empty
		if (!TextUtils.isEmpty(YouTubeVideoID)) {
			YouTubeURI = "http://www.youtube.com/watch?v=";
			YouTubeURI = YouTubeURI +YouTubeVideoID;
		}


		// now lets try the host name and see if it is youtube
		String hostname = Uri.parse(uri).getHost();
		if (!TextUtils.isEmpty(hostname) && hostname.endsWith("youtube.com")) {
			YouTubeURI = uri;
		}

		return YouTubeURI;
	}

	private void reformatAllFilenameIfNeeded(ArrayList<String> uris) {
		for (int i = 0; i < uris.size(); i++) {
			String newUrl = reformatFilenameIfNeeded(uris.get(i));
			if (!TextUtils.isEmpty(newUrl)) {
				// Replacing at the same index keeps the list order and size, so the loop index
				// stays valid. Entries with no sdcard prefix are left as they are.
				uris.remove(i);
				uris.add(i, newUrl);	
			}
		}
	}


	private String reformatFilenameIfNeeded(String uri) {
		// sniff for /mnt/sdcard in the string and map it to /sdcard
		String localFileString = null;

		String mntFileString = formatStringAgainstPrefix(uri, "file:///mnt/sdcard");
		if (!TextUtils.isEmpty(mntFileString)) {			
			Log.d(TAG, "found mnt tag");
			localFileString = "file:///sdcard" + mntFileString;
		}
		else {
			mntFileString = formatStringAgainstPrefix(uri, "/mnt/sdcard");
			if (!TextUtils.isEmpty(mntFileString)) {
				Log.d(TAG, "found mnt tag");
				localFileString = "file:///sdcard" + mntFileString;				
			}
		}

		Log.w(TAG, "content = " + localFileString);

		return localFileString;
	}

	/**
	 * Returns the text after the prefix, or null if uri is empty or lacks the prefix. A uri equal
	 * to the prefix gives "", which callers treat as no match.
	 */
	String formatStringAgainstPrefix(String uri, String prefix) {
		String baseStr = prefix;
		String tmpStr = null;

		if (TextUtils.isEmpty(uri)) {
			return null;
		}

		if (!uri.startsWith(baseStr)) {
			tmpStr = null;
		}
		else {
			tmpStr = uri.substring(baseStr.length());
		}

		return tmpStr;
	}

	/**
	 * Returns the text before the first delimiter, the whole string if the delimiter is absent, or
	 * null for empty input.
	 */
	String formatStringAgainstPostfix(String uri, String delimiter) {
		String tmpStr = null;

		if (TextUtils.isEmpty(uri)) {
			return null;
		}

		int index;
		index = uri.indexOf(delimiter);
		if (index == -1) {
			return uri;
		}
		tmpStr = uri.substring(0, index);
		return tmpStr;
	}


	// PRIVATE FROM HERE
	private boolean getIntentUris() {
		// done turns true only when a branch adds a non-empty string to uris. An unlisted action
		// leaves it false.
		boolean done = false;
		String uri = null;
		Intent intent = getIntent();
		String action = intent.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			// Content URIs are resolved to a file path, and a null path makes addUriToList return
			// false.
			if (intent.getScheme().equalsIgnoreCase("content"))
				done = addUriToList(beamUtils.getContentName(this, intent.getData()));
			else {
				uri = intent.getData().toString();
				done = addUriToList(uri);
			}
		}

		else if (Intent.ACTION_SEND.equals(action) && getIntent().hasExtra(Intent.EXTRA_STREAM)) {

			Uri stream = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (stream == null) {
				Log.i(TAG, "Error: Invalid Stream Content");
				done = false;
			}
			else {
				// check for the file:// or content:// scheme -- if the scheme is "content", it needs to be resolved
				String scheme = stream.getScheme();
				if (scheme != null && scheme.equalsIgnoreCase("content")) {
					uri = beamUtils.getContentName(this, stream);
					done = addUriToList(uri);
				}
				else {
					uri = stream.toString();
					done = addUriToList(uri);
				}
			}
		}

		else if (Intent.ACTION_SEND.equals(action)) {
			// EXTRA_SUBJECT is only consulted when EXTRA_TEXT is empty.
			uri = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			if (TextUtils.isEmpty(uri)) {
				uri = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
			}

			done =  addUriToList(uri);
		}

		// PVWARE BEAM Intent
		else if ("com.pv.twrem.action.ACTION_BEAM_CONTENT".equals(action)) {
			done = addUriToList(intent.getDataString());
		}


		else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && getIntent().hasExtra(Intent.EXTRA_STREAM)) {
			// Every stream goes through getContentName regardless of scheme, and empty results are
			// skipped by addUriToList. done is set true even if none were added; getListOfContents
			// then rejects the null list.
			ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (streams.size() == 0) {
				Log.i(TAG, "Error: Invalid Stream Array Content");
				done = false;
			}
			else {
				String stream = null;
				for (int i = 0; i < streams.size(); i++) {
					stream = beamUtils.getContentName(this,  (Uri) streams.get(i));
					addUriToList(stream);
				}
				done = true;
			}
		}
		return done;
	}

	/**
	 * Empty or null strings are not stored and report false.
	 */
	private boolean addUriToList(String uri) {
		if (TextUtils.isEmpty(uri))
			return false;
		if (uris == null) 
			uris = new ArrayList<String>();
		uris.add(uri);
		return true;
	}



	private void handleContentURIs() {
		// BeamIntentData keeps a reference to the same uris list and does not copy it.
		BeamIntentData myBeamData = new BeamIntentData(uris, mimeType);
		TwonkyRemoteApplication.getInstance().setBeamIntentData(myBeamData);

		startBeaming();
	}

	private void startBeaming() {
		Intent intent = new Intent().setClass(this, BeamURIHandler.class);
		intent.putExtra("MimeType", mimeType);
		// CLEAR_TOP removes activities above an existing BeamURIHandler, and SINGLE_TOP reuses
		// that instance if it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}
}
