/*
 * Lets the user pick a remote player for one media type and makes it the default renderer.
 * onCreate reads the MediaType extra and builds a renderer cursor with device filters. It shows a
 * scanning placeholder, then starts discovery. The cursor's onReady callback swaps in the device
 * list or a no-players message. Tapping a row maps the media type to a player type number, passes
 * the chosen record to GlobalDeviceManager and closes the screen.
 */
package com.pv.twonkyremote;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.cursor.NMCRendererCursor;

public class BeamTo extends TwonkyRemoteActivity
	implements AdapterView.OnItemClickListener
{

	NMCRendererCursor mCursor;
	SimpleCursorAdapter mAdapter;
	String mMediaType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.beamto);

		// A missing extra becomes "Unknown", so mMediaType is never null in beamTo, and this value
		// maps to player type -2.
		String listType = getIntent().getStringExtra("MediaType");
		if (listType == null)
			listType = "Unknown";

		setupList(listType);
	}

	private void setupList(String aMediaType)
	{
		try
		{
			// This runs only if a list was built before; it detaches the old cursor and click
			// listener so a tap can't be resolved against the discarded cursor.
			if (mAdapter != null)
			{
				mAdapter.changeCursor(null);
				mAdapter = null;

				// Free previous records before creating new one
				mCursor = null;
				getListView().setOnItemClickListener(null);
			}
		
			mMediaType = aMediaType;
			mCursor = new NMCRendererCursor(NMC.DEVICE_COLUMN_NAMES);
		
			// The observer is registered before init() and reads mAdapter, which is assigned
			// below, so both must stay ahead of the init() call at the end.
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
				    	getListView().setOnItemClickListener(BeamTo.this);
					}
				    else
				    {
						getListView().setAdapter(new MessageAdapter(getApplicationContext(), R.string.noRemotePlayersFound));
				    }
				}
			});

			// Devices are filtered on friendly name against the local photo and local player
			// names, and on TwonkySupportedMedia containing the requested type, such as "Video".
			mCursor.addDeviceFilter(new MetadataCache.PropertyFilter("friendlyName", MetadataCache.PropertyFilter.MatchType.EQUALS, "Local Photo", false));
			mCursor.addDeviceFilter(new MetadataCache.PropertyFilter("friendlyName", MetadataCache.PropertyFilter.MatchType.EQUALS, getString(R.string.local_player), false));
			mCursor.addDeviceFilter(new MetadataCache.PropertyFilter("TwonkySupportedMedia", MetadataCache.PropertyFilter.MatchType.CONTAINS, aMediaType, true, true));

		    String[] columnNames = { "nmc:icon", "friendlyName" };
			mAdapter = new SimpleCursorAdapter(this.getApplicationContext(), R.layout.icon_title_list_item, mCursor, columnNames, new int[] { R.id.library_item_icon, R.id.library_item_title } );
			mAdapter.setViewBinder(mCursor.getViewBinder());
		    
			getListView().setAdapter(new LoadingAdapter(this.getApplicationContext(), R.string.scanningForPlayers));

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
		// The list position equals the cursor row because mAdapter is backed by mCursor, so this
		// move selects the tapped record.
		mCursor.moveToPosition(pos);
		beamTo(mCursor.getItemData());
	}

	private void beamTo(MetadataRecord aRenderer)
	{
		// Map the media type to the renderer type ID.
		int playerType = -2;
		// Only "Audio", "Video" and "Image" map to 1, 2 and 3; any other type, such as "Unknown",
		// keeps -2.
		if(mMediaType.equals("Audio"))
		{
			playerType = 1; 
		}
		else if(mMediaType.equals("Video"))
		{
			playerType = 2; 
		}
		else if(mMediaType.equals("Image"))
		{
			playerType = 3; 
		}

		GlobalDeviceManager.SetDefaultRenderer(aRenderer.getProperty("nmc:bookmark"),
											   aRenderer.getProperty("friendlyName"),
											   playerType,
											   aRenderer);
		finish();
	}

	private ListView getListView()
	{
		return (ListView)findViewById(R.id.beamto_list);
	}
}
