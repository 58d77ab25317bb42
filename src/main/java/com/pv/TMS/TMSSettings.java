/*
 * Settings screen that edits the sound preference, the server name and which media types (music,
 * pictures, videos) are shared on the current network. onCreate records each starting value. Apply
 * compares the widgets against those values, saves sharing and sound, and asks for confirmation
 * before renaming the server, because a rename is paired with a restart flag. The result Intent
 * carries the restart and share-change flags, with RESULT_OK from HandleExit and RESULT_CANCELED
 * from onStop.
 */
package com.pv.TMS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pv.tmsutil.ServiceHelper;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.tmsutil.ShareSettingsHelper.NetworkID;
import com.pv.twonkyremote.R;
import com.pv.utils.Log;

public class TMSSettings extends Activity implements OnClickListener {
	private static final String TAG = "TMSSettings";
	/**
	 * Starting values captured in onCreate and drawShareSettings, which Apply compares against;
	 * origM, origV and origP stay null when the server returned no content dir.
	 */
	private Boolean origSound;
	private Boolean origM; 
	private Boolean origV; 
	private Boolean origP; 
	/**
	 * Flags returned to the caller: bRestart is set only when the user confirms the rename prompt,
	 * and bShareChange only when a share box differs from its starting value.
	 */
	private Boolean bRestart = false;
	private Boolean bShareChange = false;
	private CheckBox cbSound = null;
	
	private String origSeverName;
	private EditText etServerName;
	
	private NetworkID mNetworkID = null;
	private CheckBox mMusic = null;
	private CheckBox mPictures = null;
	private CheckBox mVideos = null;
	private CheckBox mRemember = null;
	private String mContentdir = null;
	private Button mBtnApply = null;
	private Button mBtnDiscard = null;
	private TextView mNetName = null;
	private String mRpcUrl = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tm_settings);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// May be null, in which case SetServerName does nothing.
		mRpcUrl = getIntent().getStringExtra("rpcUrl");
		
		// Background image depending on screen size
		View   im= findViewById( R.id.tm_settings_background );
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    int width = display.getWidth();  
	    int height = display.getHeight();
	    // Width is checked first, so a 320x800 screen still gets the 320x480 image; otherwise
	    // height picks between the 800 and 854 images.
	    if( width <=320){
	    	im.setBackgroundResource(R.drawable.background_settings_320_480);
	    }else if( height <=800){
	    	im.setBackgroundResource(R.drawable.background_settings_480_800);
	    }else{
	    	im.setBackgroundResource(R.drawable.background_settings_480_854);
	    }
		
		cbSound = (CheckBox)findViewById( R.id.chkSoundOn );
		// origSound is assigned the stored value here, so IsSoundChanged compares against what the
		// screen first showed.
		cbSound.setChecked( origSound = IsSoundEnabled() );
		
		etServerName = (EditText)findViewById( R.id.txtServerName );
		// keep the original name to check later if it's changed
		etServerName.setText((origSeverName = GetServerName()));
		
        // Keeps the soft keyboard closed when the screen opens, even though the screen holds an
        // editable name field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	   
		mNetName = (TextView)findViewById(R.id.id_share_settings_network_name);
		
		mMusic = (CheckBox)findViewById(R.id.id_share_settings_music);	
		mPictures = (CheckBox)findViewById(R.id.id_share_settings_pictures);	
		mVideos = (CheckBox)findViewById(R.id.id_share_settings_videos);
		mRemember = (CheckBox)findViewById(R.id.id_share_settings_remember);
		mBtnApply = (Button)findViewById(R.id.btnApply);
		mBtnApply.setOnClickListener(this);
		mBtnDiscard = (Button)findViewById(R.id.btnDiscard);
		mBtnDiscard.setOnClickListener(this);
		
		drawShareSettings();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnApply ) {
			useShareSettings();
			useSoundSetting();
			// Sharing and sound are saved before the rename prompt, so they apply whichever answer
			// the user gives; with no rename, the screen closes at once with RESULT_OK.
			if( IsServerNameChanged() ) 
				HandleRestartPrompt();
			else {
				HandleExit();
			}
		}else if(v.getId() == R.id.btnDiscard){
			this.finish();
		}
	}
	
	private void drawShareSettings() {
		
		mNetworkID = ShareSettingsHelper.getNetworkID(this);			
		// The label is appended to, so its layout text acts as a prefix followed by " None" or the
		// SSID.
		if( mNetworkID.mSSID == null )
			mNetName.append(" None");
		else
			mNetName.append(" " + mNetworkID.mSSID);
		
		mContentdir = ShareSettingsHelper.getContentdirFromServer(mRpcUrl);
		// A null content dir disables all four boxes, and useShareSettings checks
		// mMusic.isEnabled(), so sharing is skipped and the null orig values are never read.
		if( mContentdir == null ){
			mMusic.setEnabled(false);
			mPictures.setEnabled(false);
			mVideos.setEnabled(false);
			mRemember.setEnabled(false);
		}else{
			ShareSettingsHelper.setMusic(mMusic, mContentdir);
			ShareSettingsHelper.setPictures(mPictures, mContentdir);
			ShareSettingsHelper.setVideos(mVideos, mContentdir);
			
			origM = mMusic.isChecked();
			origV = mVideos.isChecked();
			origP = mPictures.isChecked();
			
			// Remember starts checked only when share prefs already exist for this BSSID.
			String prefs = ShareSettingsHelper.getSharePrefs(this, mNetworkID.mBSSID);
			mRemember.setChecked(prefs != null);
		}
	}
	private void useShareSettings() {
		String contentdir;
		ServiceHelper helper;
		// Share settings are sent only when the boxes are enabled and a BSSID is known.
		if( mMusic.isEnabled() && mNetworkID != null && mNetworkID.mBSSID != null ){
			contentdir = ShareSettingsHelper.makeContentdirString(mMusic, mPictures, mVideos);
			// bShareChange only ever turns true; shareSettings is still called when no box
			// changed, passing the Remember state.
			if(mMusic.isChecked()!=origM.booleanValue() || mPictures.isChecked()!=origP.booleanValue() || mVideos.isChecked()!=origV.booleanValue()){
				bShareChange = true;
			}
			helper = new ServiceHelper(this);
			helper.shareSettings(mNetworkID.mBSSID, contentdir, mRemember.isChecked() );
		}
	}
	
	public void useSoundSetting() {
		if (IsSoundChanged()) {
			// Preferences are written only when the box differs from its starting value; commit
			// saves synchronously.
			final SharedPreferences TMSPrefs = getSharedPreferences( Constants.TMS_PREFS_FILE, MODE_PRIVATE);
			final SharedPreferences.Editor editor = TMSPrefs.edit();		
			if( cbSound != null )
				editor.putBoolean(Constants.PREFS_KEY__SOUND, cbSound.isChecked() );
			editor.commit();
		}
	}
	
	void HandleRestartPrompt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.settings_restart);
        alert.setMessage(R.string.settings_restart_server);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The new name is sent only on Yes; No closes without renaming, so bRestart stays
                // false.
                SetServerName();
                bRestart = true;
                HandleExit();
            }
        });
        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	HandleExit();
            }
        });
        alert.show();
	}
		
	@Override
	public void onStop() {
		
		Log.d(TAG, "onStop");
		super.onStop();

		// Clear ourselves from the back stack
		Intent intent = new Intent();
		intent.putExtra(Constants.SET_RESTART, bRestart);
		intent.putExtra(Constants.SET_SHARE_CHANGE, bShareChange);
		setResult(RESULT_CANCELED, intent);
		// finish is skipped when HandleExit or Discard has already finished the activity.
		if( isFinishing() == false )
			finish();
	}
	
	void HandleExit() {
		Intent intent = new Intent();
		intent.putExtra(Constants.SET_RESTART, bRestart);
		intent.putExtra(Constants.SET_SHARE_CHANGE, bShareChange);
		setResult(RESULT_OK, intent);
		finish(); 	
	}
	
	Boolean IsSoundEnabled() {
   		SharedPreferences TMSPrefs = getSharedPreferences( Constants.TMS_PREFS_FILE, MODE_PRIVATE);
   		// Defaults to true when no sound preference has ever been stored.
   		Boolean bPrefSound = TMSPrefs.getBoolean(Constants.PREFS_KEY__SOUND, true);
   		return bPrefSound;
	}

	String GetServerName()
	{
		getResources().getString(R.string.settings_prompt_editservername);
		// The name is read from the server at mRpcUrl, and the result becomes origSeverName.
		return(ShareSettingsHelper.GetServerName(mRpcUrl));
	}

	void SetServerName( )
	{
		if( mRpcUrl != null )
			ShareSettingsHelper.SetServerName(mRpcUrl, etServerName);
	}
	
	
	Boolean IsSoundChanged() {
		return (origSound.booleanValue() != cbSound.isChecked());
	}
	
	Boolean IsServerNameChanged() {
		String TestName =  etServerName.getText().toString(); 
		// Exact string comparison, so adding only a trailing space counts as a change and triggers
		// the restart prompt.
		return(!TestName.equals(origSeverName));
	}
}
