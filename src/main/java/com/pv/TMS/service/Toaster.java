/*
 * Activity that shows the "Message" extra as a Toast, using the "Duration" extra or LENGTH_LONG by
 * default. It finishes straight away and shows nothing if the message is absent.
 */
package com.pv.TMS.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pv.utils.Log;

public class Toaster extends Activity {

	private static final String TAG = "Toaster";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		CharSequence msg = i.getCharSequenceExtra("Message");
		int duration = i.getIntExtra("Duration", Toast.LENGTH_LONG );
		if (msg != null) {
			Toast t = Toast.makeText(this, msg, duration);
			t.show();
		}

		finish();
	}
}
