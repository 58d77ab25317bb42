package com.pv.TMS.service;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pv.tmsutil.ServiceHelper;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.tmsutil.ShareSettingsHelper.NetworkID;
import com.pv.twonkyremote.R;
import com.pv.utils.Log;

/**
 * Asks what the server shares on a network that has no saved choice. The service starts it and
 * waits: it answers exactly once, with shareSettings, shareSettingsError (no network) or, when it
 * is left without a choice, shareSettingsCanceled.
 */
public class ShareSettingsActivity extends Activity implements OnClickListener {
	private static final String TAG = "ShareSettings";

	protected NetworkID mNetworkID = null;
	protected CheckBox mMusic = null;
	protected CheckBox mPictures = null;
	protected CheckBox mVideos = null;
	protected CheckBox mRemember = null;
	private boolean mAnswered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mNetworkID = ShareSettingsHelper.getNetworkID(this);
		TextView netName = (TextView)findViewById(R.id.id_share_settings_network_name);
		netName.append(" " + ((mNetworkID.mSSID == null) ? "None" : mNetworkID.mSSID));

		mMusic = (CheckBox)findViewById(R.id.id_share_settings_music);
		mPictures = (CheckBox)findViewById(R.id.id_share_settings_pictures);
		mVideos = (CheckBox)findViewById(R.id.id_share_settings_videos);
		mRemember = (CheckBox)findViewById(R.id.id_share_settings_remember);
		findViewById(R.id.btnApply).setOnClickListener(this);
		View discard = findViewById(R.id.btnDiscard);
		if (discard != null) {
			discard.setOnClickListener(this);
		}
		drawShareSettings();
	}

	protected int getLayoutId() {
		return R.layout.tm_share_settings_tr;
	}

	/**
	 * A new network starts with everything shared and the choice remembered.
	 */
	protected void drawShareSettings() {
		ShareSettingsHelper.setMusic(mMusic, ShareSettingsHelper.CONTENTDIR_ALL);
		ShareSettingsHelper.setPictures(mPictures, ShareSettingsHelper.CONTENTDIR_ALL);
		ShareSettingsHelper.setVideos(mVideos, ShareSettingsHelper.CONTENTDIR_ALL);
		mRemember.setChecked(true);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnApply) {
			useShareSettings();
		}
		finish();
	}

	private void useShareSettings() {
		ServiceHelper helper = new ServiceHelper(this);
		mAnswered = true;
		if (!mMusic.isEnabled()) {
			// the current settings could not be read: there is nothing to change
			helper.shareSettingsCanceled();
		} else if (mNetworkID.mBSSID == null) {
			helper.shareSettingsError(getString(R.string.share_settings_error));
		} else {
			String contentdir = ShareSettingsHelper.makeContentdirString(mMusic, mPictures, mVideos);
			helper.shareSettings(mNetworkID.mBSSID, contentdir, mRemember.isChecked());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Back, Discard or anything else that ends the screen without a choice.
		if (isFinishing() && !mAnswered) {
			mAnswered = true;
			new ServiceHelper(this).shareSettingsCanceled();
		}
	}
}
