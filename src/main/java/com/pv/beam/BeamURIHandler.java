package com.pv.beam;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pv.twonkyremote.R;
import com.pv.twonkyremote.RendererQueue;
import com.pv.twonkyremote.SplashScreen;
import com.pv.twonkyremote.TwonkyRemoteActivity;
import com.pv.twonkyremote.TwonkyRemoteApplication;
import com.pv.utils.Log;

public class BeamURIHandler extends TwonkyRemoteActivity {
	private static final String TAG = "BEAM";
	private String mimeType;
	RendererQueue mRendererQueue;
	RendererQueue.QueueType queueType = RendererQueue.QueueType.UNKNOWN;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRendererQueue = null;
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Finishing on pause keeps this pass-through screen from staying in the back stack once
		// another activity covers it.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The MIME type comes from the "MimeType" extra that GenericBeamIntentFilter.startBeaming
		// puts on the intent; it is re-read on every resume.
		ExtractIntentParameters();

		// make sure we can handle this mime type, if not, make a suitable Toast
		// and get out
		if (MimeType.SelectRendererTypeFromMimeType(mimeType) == -1) {
			String text = getString(R.string.unrecognized_content);
			Toast t = Toast.makeText(this, text, Toast.LENGTH_LONG);
			t.show();
			finish();
		}
		else {
			BeamContent();			
		}
	}


	// ----------- PRIVATE METHODS ------------


	private void ExtractIntentParameters() {
		mimeType = getIntent().getStringExtra("MimeType");
		Log.d(TAG, "Beaming MIME Type " + mimeType);
	}

	private void BeamContent() {

		// tell the application to start up in Beamed content mode
		TwonkyRemoteApplication.getInstance().setLaunchType(1);

		// launch the application with this beamed content in mind
		final Intent intent = new Intent(this, SplashScreen.class);
		startActivity(intent);
		// Finished right after launching the splash screen so Back does not return to this empty
		// screen.
		finish();
	}


	void ShowBeamIntentAlert(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Intent Received");
		alert.setMessage(message);
		alert.show();

	}


}
