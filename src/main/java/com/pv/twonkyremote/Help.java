/*
 * Shows the help layout, lets links in the user guide text open when tapped, and points the volume
 * keys at the music stream.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * The app's help screen: its title and the user guide.
 */
public class Help extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

    	TextView tv = (TextView)findViewById(R.id.tv_help_userguide);
    	// Without this movement method, links in the guide text are drawn but do nothing when
    	// tapped.
    	tv.setMovementMethod(LinkMovementMethod.getInstance());

    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
