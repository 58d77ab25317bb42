/*
 * Shows the help screen and makes the links in the user-guide and FAQ texts tappable.
 */
package com.pv.TMS;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.pv.twonkyremote.R;

public class TMSHelp extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tm_main_help);

    	// Links in these TextViews respond to taps only once LinkMovementMethod is set.
    	TextView tv = (TextView)findViewById(R.id.tv_help_userguide);
    	tv.setMovementMethod(LinkMovementMethod.getInstance());

    	TextView tv1 = (TextView)findViewById(R.id.tv_help_faq);
    	tv1.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    }
}
