package com.pv.twonkyremote;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.cache.NMCBrowseCache;
import com.pv.nmcwrapper.cursor.NMCBrowseCursor;

import java.util.Collection;

/**
 * A browse cursor over locally stored favorites, selected by one of four fixed bookmarks. It
 * always reports level 2 and keeps no server browse cache.
 */
public class FavoritesCursor extends NMCBrowseCursor 
{
	String mName;
	String mBookmark;
	
	//Bookmark keys
	public static final String MUSIC_FAVORITES_BOOKMARK = "MusicFavorites";
	public static final String VIDEO_FAVORITES_BOOKMARK = "VideoFavorites";
	public static final String PHOTO_FAVORITES_BOOKMARK = "PhotoFavorites";
	public static final String ALL_FAVORITES_BOOKMARK = "AllFavorites";
		
	public FavoritesCursor( String[] columnNames, String name)
		throws Exception
	{
		//There is a remote possibility of an exception from the super
		//this class does not need to handle it
		super( columnNames );
		mName = name;
	}

	@Override
	public void goToBookmark(String bookmark, boolean drillDown) 
	{
		// The bookmark is stored even when it is not recognised, so getBookmark returns whatever
		// was last requested.
		mBookmark = bookmark;
		
		//The protocol type for this level of browse
		String protocolType = null;
		
		if( mBookmark != null )
		{
			if( mBookmark.equals(MUSIC_FAVORITES_BOOKMARK) )
			{
				protocolType = "Audio";
			}
			else if( mBookmark.equals(VIDEO_FAVORITES_BOOKMARK) )
			{
				protocolType = "Video";
			}
			else if( mBookmark.equals(PHOTO_FAVORITES_BOOKMARK) )
			{
				protocolType = "Image";
			}
			else if( mBookmark.equals(ALL_FAVORITES_BOOKMARK) )
			{
				// ALL_FAVORITES asks for type "Unknown", which is not restricted to one media
				// type.
				protocolType = "Unknown";
			}
		}
		
		if( protocolType==null )
		{
    		// A null or unrecognised bookmark is reported through notifyError with code 9 and is
    		// never thrown.
    		notifyError( new NMCException("Invalid bookmark for Favorites", 9));
		}
		else
		{
			//Get a list of records for the specified protocol type
			Collection<MetadataRecord> items = 
				TwonkyRemoteApplication.getInstance().getFavorites(protocolType);
			
			//Initialize the cursor with the metadata
			try
			{
				init( items );
			}
			catch( Exception err )
			{
				// Init failures are also reported to listeners instead of being thrown.
				notifyError( err );
			}
		}	
	}

	@Override
	protected MetadataCache getNewCache() 
		throws Exception 
	{
		return new MetadataCache( this.getColumnNames() );
	}

	@Override
	public String getBookmark() 
	{
		return mBookmark;
	}

	@Override
	public String getName() 
	{
		return mName;
	}

	@Override
	public int getLevel() 
	{
		return 2;
	}

	@Override
	public NMCBrowseCache getBrowseCache() 
	{
		// This level doesn't maintain a server browse cache
		return null;
	}

	/**
	 * This list must stay in step with the bookmarks accepted by goToBookmark.
	 */
	static boolean isFavoritesBookmark( String bookmark )
	{
		boolean isFav = false;
		
		if( bookmark != null )
		{
			if( bookmark.equals( MUSIC_FAVORITES_BOOKMARK) || 
				bookmark.equals( VIDEO_FAVORITES_BOOKMARK) || 
				bookmark.equals( PHOTO_FAVORITES_BOOKMARK) ||
				bookmark.equals( ALL_FAVORITES_BOOKMARK) )
			{
				isFav = true;
			}
		}
		
		return isFav;
	}
	

}
