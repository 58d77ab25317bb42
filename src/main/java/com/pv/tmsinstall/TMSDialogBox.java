/*
 * Asks on the splash screen whether to upgrade the media server. OK finishes the parent and opens
 * the store page through the parent's installer, while Cancel or Back only finish the parent. The
 * constructor runs init, which must come before show, and dismiss closes whatever show displayed.
 * Each exit path clears the builder so a later init starts from a new one.
 */
package com.pv.tmsinstall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.pv.twonkyremote.R;
import com.pv.twonkyremote.SplashScreen;

/*
 * Asks the user whether to upgrade the Twonkymedia server
 * through the Android Market.
 */
public class TMSDialogBox {
	
    protected SplashScreen mParent;
    protected Dialog mDlg;

    public AlertDialog.Builder mDialogBuilder = null;

    public TMSDialogBox(SplashScreen parent) {
    	init(parent);
    }
    
    public void init(SplashScreen parent)
    {
    	mParent = parent;

    	// An existing builder is reused, so a repeated init only resets its title, message and
    	// listeners.
    	if (mDialogBuilder == null) {
	        mDialogBuilder = new AlertDialog.Builder(mParent);
    	}
    	
    	mDialogBuilder.setTitle(R.string.upgradeTmsTitle);
    	mDialogBuilder.setMessage(String.format(mParent.getString(R.string.upgradeTmsMsg),mParent.getString(R.string.secondary_app_name)));
    
    	mDialogBuilder.setPositiveButton(R.string.btnOK,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				mDialogBuilder = null;
				// The parent is finished first, and the store page is then opened through the
				// parent's installer.
				mParent.finish();
				mParent.mInstaller.showAndroidMarket();
			}
    	});

    	mDialogBuilder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				mDialogBuilder = null;
				mParent.finish();
			}
    	});

    	mDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					mDialogBuilder = null;
					mParent.finish();
				}
				// Returning false leaves the key unconsumed, so the dialog's default Back handling
				// still runs after the parent is told to finish.
				return false;
			}
    	});
    	
    }
    
	public void show() {		
		// Needs the builder set by init; the created dialog is kept so dismiss can close it later.
		mDlg = mDialogBuilder.show();
	}

	public void dismiss() {		
		if (mDlg != null) {
	        mDlg.dismiss();
	        mDlg = null;
		}
    }

}
