/*
 * Reads the installed version code of the server package through the package manager and offers
 * three ways to a newer copy: its store page, the system app-management screen, or a direct
 * download handed to the system package installer. Everything goes through the owning activity,
 * which supplies the package manager, private file storage and startActivity.
 */
package com.pv.tmsinstall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pv.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TMSInstaller {

	/**
	 * Public so callers can compare against the same threshold that isUpdateRequired uses.
	 */
	public static final int MIN_TMS_VERSION_FOR_AUTO_LAUNCH = 602;

	private static final String TAG = "TmsInstaller";

	final int MIN_TMS_VERSION = MIN_TMS_VERSION_FOR_AUTO_LAUNCH;
	final String DOWNLOAD_URL = "https://www.media-server.example/TMS.apk";
	final String DOWNLOAD_DIR = "/sdcard";
	final String DOWNLOAD_NAME = "TMS.apk";
	final String TWONKY_SERVICE_PACKAGE = "com.pv.TMS";

	private Activity mOwner;

	public TMSInstaller(Activity owner) {
		mOwner = owner;		
	}
	
	/*
	 * If the Twonkymedia version is not high enough, an upgrade
	 * is required. 
	 */
	public boolean isUpdateRequired() {
		int version = getVersionNumber();
		// Because a missing package reports -1, an absent server also counts as needing an update,
		// e.g. -1 or 601 give true, 602 gives false.
		return (version < MIN_TMS_VERSION);
	}

	/*
	 * Don't remove app when it already does not exist (version < 0)
	 */
	public boolean isUninstallRequired()
	{
		int version = getVersionNumber();

		// True for any installed version, including 0; false only when the lookup failed and
		// returned -1.
		return (version >= 0);
	}
	/*
	 * Get Twonkymedia version number, or -1 if it is not installed.
	 */
	public int getVersionNumber() {
		PackageManager pm = mOwner.getPackageManager();
		PackageInfo pi = null; 
		try {
			pi = pm.getPackageInfo(TWONKY_SERVICE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// -1 is below any version code an installed package reports, which is what the two
			// checks above rely on.
			return -1;
		}
		return pi.versionCode;	
	}
	
	/*
	 * Start Android Market.
	 */
	public void showAndroidMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
			Uri.parse("market://details?id="+TWONKY_SERVICE_PACKAGE));
		// Unlike showApplicationSettings, a missing handler for the market URI is not caught here.
		mOwner.startActivity(intent);
	}

	public void showApplicationSettings() {
	    try {
			mOwner.startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
		} catch (ActivityNotFoundException e) {
			// A missing settings screen is only logged, so callers get no failure signal.
			Log.d(TAG, "showApplicationSettings " + e.toString());
		}
	    
	}
	
	/*
	 * Downloads the package and asks the system to install it.
	 */
	public void downloadApkSync() throws IOException {
		// Blocks the calling thread for the whole transfer.
		URL url = new URL("https://www.media-server.example/TMS.apk");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        c.setDoOutput(false);
        // Kept in the app's own files, which other apps may read but not replace.
        File file = mOwner.getFileStreamPath(DOWNLOAD_NAME);
        FileOutputStream fos = null;
        try {
        c.connect();
        
        InputStream is = c.getInputStream();

        fos = mOwner.openFileOutput(DOWNLOAD_NAME, Context.MODE_WORLD_READABLE);

        byte[] buffer = new byte[1024];
        int len1 = 0;
        // Copies 1024-byte chunks until read returns -1 at end of stream.
        while ((len1 = is.read(buffer)) > 0) {
            fos.write(buffer, 0, len1);
        }
        } finally {
        // Runs on success or failure; on failure the IOException then propagates and the installer
        // below is never started.
        c.disconnect();
        if (fos != null) {
            fos.close();
        }
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Hands the system installer the same private file written above, typed as an Android
        // package archive.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mOwner.startActivity(intent);
	}
		
}
