/*
 * Base activity that registers itself with the application singleton when created and unregisters
 * when destroyed. It forwards error reports and error-dialog clicks to the application and
 * rebuilds the options menu each time the menu is shown.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class TwonkyRemoteActivity extends Activity {

	private static final String TAG = "TwonkyRemoteActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application is initialised before this activity is added to its list.
		TwonkyRemoteApplication.getInstance().initApplication();
		TwonkyRemoteApplication.getInstance().AddToActivityList(this);
	}

	@Override
	protected void onDestroy()
	{
		// The activity unregisters before super.onDestroy().
		TwonkyRemoteApplication.getInstance().RemoveFromActivityList(this);

		super.onDestroy();
	}

	void reportError(Throwable aError){

		TwonkyRemoteApplication.getInstance().reportError(aError);
	}

	void reportError(Throwable aError, Runnable aRetry){

		TwonkyRemoteApplication.getInstance().reportError(aError, aRetry);
	}


	public void onErrorDialogClick(int aAction){

		TwonkyRemoteApplication.getInstance().onErrorDialogClick(aAction);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Remove all existing items that might have been inflated in onCreate(), then add new ones.
		if (menu != null) {
			menu.clear();
		}

		// Because the menu was cleared first, onCreateOptionsMenu rebuilds it from scratch each
		// time instead of adding duplicate items.
		return onCreateOptionsMenu(menu);
	}
}
