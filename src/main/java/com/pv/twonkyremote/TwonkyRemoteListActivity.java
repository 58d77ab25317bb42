/*
 * ListActivity version of the base activity: it joins the application's activity list on create
 * and leaves it on destroy, but does not call initApplication.
 */
package com.pv.twonkyremote;

import android.app.ListActivity;
import android.os.Bundle;

class TwonkyRemoteListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TwonkyRemoteApplication.getInstance().AddToActivityList(this);
	}

	@Override
	protected void onDestroy()
	{
		TwonkyRemoteApplication.getInstance().RemoveFromActivityList(this);

		super.onDestroy();
	}

}
