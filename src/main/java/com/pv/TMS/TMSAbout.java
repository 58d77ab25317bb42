/*
 * Shows an About screen with linkified text. When the launching Intent carries an rpcUrl extra, it
 * also shows the server version fetched over HTTP, and it hides the version line whenever no
 * version is obtained.
 */
package com.pv.TMS;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pv.tmsutil.ServiceHelper;
import com.pv.twonkyremote.R;

import java.io.IOException;

public class TMSAbout extends Activity {
	
	/**
	 * Stays null unless the version request returns a value; a null here makes onCreate hide the
	 * version line.
	 */
	private String  tms_version = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tm_about);

        ImageView im = (ImageView) findViewById(R.id.about_background_image);
        TmsUI.setScreenBackgroundImage(this,im);

        TextView tv = (TextView)findViewById(R.id.tv_about_twonky);
    	tv.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
        // tv now points at the version view, so the catch block hides that view and not the About
        // text.
        try{
            tv = (TextView)findViewById(R.id.tv_about_serverversion);
            String rpcUrl = getIntent().getStringExtra("rpcUrl");
            if( rpcUrl != null ) { 
            	// The request goes to rpcUrl with "version/" appended, so a URL ending in "rpc/"
            	// becomes "rpc/version/"; the returned text is appended to the label.
            	tms_version = ServiceHelper.sendHttpRequest(rpcUrl + "version/", 
        				Constants.RPC_TIMEOUT);
            }
            if(tv != null && tms_version != null ) 
            	tv.append(tms_version);
            else if ( tv != null )
        		tv.setVisibility(View.GONE);
        } catch (IOException  e) {
            if ( tv != null )
                tv.setVisibility(View.GONE);
        } 
    	
    }
}
