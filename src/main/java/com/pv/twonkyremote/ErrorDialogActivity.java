/*
 * Shows an ErrorDialogBox built from intent extras (type, message, title and retry flag). The
 * user's choice comes back through onErrorDialogClick, which opens the Wi-Fi settings screen for
 * one action and forwards every action to the application object.
 */
package com.pv.twonkyremote;

import android.content.Intent;
import android.os.Bundle;

public class ErrorDialogActivity extends TwonkyRemoteActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Missing extras default to type 0, null strings and no retry button.
        int type = getIntent().getIntExtra("ErrorDialogType", 0);
    	String msg = getIntent().getStringExtra("ErrorDialogMessage");
		String title = getIntent().getStringExtra("ErrorDialogTitle");
		boolean retry = getIntent().getBooleanExtra("ShowRetryButton", false);
        
		ErrorDialogBox myBox = new ErrorDialogBox(this);
		myBox.showDialog(type, msg, title, retry);
	}

	@Override
	public void onErrorDialogClick(int aAction) {
		
		switch (aAction) {
		
		// launch wireless settings screen from this activity, then pass the action on
		case 4:
	        // There is no break after startActivity, so this action also reaches the application
	        // handler in default.
	        Intent in = new Intent("android.settings.WIFI_SETTINGS");
			startActivity(in);
		default:
			TwonkyRemoteApplication app = TwonkyRemoteApplication.getInstance();
			app.onErrorDialogClick(aAction);
			break;
			
		}

	}
}
