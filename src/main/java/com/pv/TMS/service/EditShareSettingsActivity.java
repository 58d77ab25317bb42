package com.pv.TMS.service;

import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.twonkyremote.R;

/**
 * Changes what the running server shares on the current network. The service starts it with the
 * server's "rpcUrl"; the boxes show the server's contentdir, and "remember" whether the choice is
 * saved for this network. Apply answers like the first prompt does.
 */
public class EditShareSettingsActivity extends ShareSettingsActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.tm_edit_settings_tr;
	}

	@Override
	protected void drawShareSettings() {
		String contentdir = ShareSettingsHelper.getContentdirFromServer(getIntent().getStringExtra("rpcUrl"));
		// Without the server's contentdir the boxes are disabled and Apply changes nothing.
		if (contentdir == null) {
			mMusic.setEnabled(false);
			mPictures.setEnabled(false);
			mVideos.setEnabled(false);
			mRemember.setEnabled(false);
		} else {
			ShareSettingsHelper.setMusic(mMusic, contentdir);
			ShareSettingsHelper.setPictures(mPictures, contentdir);
			ShareSettingsHelper.setVideos(mVideos, contentdir);
			mRemember.setChecked(ShareSettingsHelper.getSharePrefs(this, mNetworkID.mBSSID) != null);
		}
	}
}
