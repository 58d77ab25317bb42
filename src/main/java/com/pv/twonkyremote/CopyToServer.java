/*
 * Lets the user choose a destination server other than the source server and returns its bookmark
 * to the calling activity. onCreate reads the SourceServer extra and builds a server cursor
 * filtered on that bookmark and on isLocalDevice. It shows a scanning placeholder, then starts
 * discovery. onReady swaps in the server list or a no-servers message. A tap returns RESULT_OK
 * with a ServerBookmark extra; the back key returns RESULT_CANCELED with no data.
 */
package com.pv.twonkyremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.cursor.NMCServerCursor;

public class CopyToServer extends TwonkyRemoteActivity
	implements AdapterView.OnItemClickListener
{

	NMCServerCursor mCursor;
	SimpleCursorAdapter mAdapter;
	String mSourceServer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.copyto);

		String sourceServer = getIntent().getStringExtra("SourceServer");
		setupList(sourceServer);
	}

	private void setupList(String aExceptServer)
	{
		try
		{
			// This runs only if a list was built before; it detaches the old cursor and click
			// listener so taps can't reach the discarded cursor.
			if (mAdapter != null)
			{
				mAdapter.changeCursor(null);
				mAdapter = null;

				// Free previous records before creating new one
				mCursor = null;
				getListView().setOnItemClickListener(null);
			}
		
			mSourceServer = aExceptServer;
			mCursor = new NMCServerCursor(NMC.DEVICE_COLUMN_NAMES);
		
			mCursor.registerObserver(new MetadataCursor.Observer()
			{
				@Override
				public void onError(MetadataCursor cursor, Throwable error)
				{
					reportError(error);
				}

				@Override
				public void onReady(MetadataCursor cursor)
				{
				    if (mCursor.getCount() >= 1)
					{
				    	getListView().setAdapter(mAdapter);
				    	getListView().setOnItemClickListener(CopyToServer.this);
					}
				    else
				    {
						getListView().setAdapter(new MessageAdapter(getApplicationContext(), R.string.noOtherServersFound));
				    }
				}
			});

			// The filters compare nmc:bookmark with the source server's bookmark, and
			// isLocalDevice with the string "true". The source value is null when the extra is
			// absent.
			mCursor.addDeviceFilter(new MetadataCache.PropertyFilter("nmc:bookmark", MetadataCache.PropertyFilter.MatchType.EQUALS, aExceptServer, false));
			mCursor.addDeviceFilter(new MetadataCache.PropertyFilter("isLocalDevice", MetadataCache.PropertyFilter.MatchType.EQUALS, "true", false));

		    String[] columnNames = { "nmc:icon", "friendlyName" };
			mAdapter = new SimpleCursorAdapter(this.getApplicationContext(), R.layout.icon_title_list_item, mCursor, columnNames, new int[] { R.id.library_item_icon, R.id.library_item_title } );
			mAdapter.setViewBinder(mCursor.getViewBinder());
		    
			getListView().setAdapter(new LoadingAdapter(this.getApplicationContext(), R.string.scanningForSources));

			// init() runs last so the observer and mAdapter exist before onReady can use them.
			mCursor.init();
		}
		catch(Exception ex)
		{
			reportError(ex);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id)
	{
		mCursor.moveToPosition(pos);
		selectServer(mCursor.getItemData());
	}

	private void selectServer(MetadataRecord aServer)
	{
		Intent data = new Intent();
		// The caller gets only the bookmark string, read from the row that onItemClick moved the
		// cursor to.
		data.putExtra("ServerBookmark", aServer.getProperty("nmc:bookmark"));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// Back is handled here so the caller sees RESULT_CANCELED and the screen closes; all other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back key cancels the selection
			setResult(RESULT_CANCELED);
			finish();
			handled = true;
		}
		else
		{
		    handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private ListView getListView()
	{
		return (ListView)findViewById(R.id.copyto_list);
	}
}
