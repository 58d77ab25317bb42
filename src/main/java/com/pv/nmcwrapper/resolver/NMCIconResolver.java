/*
 * Picks a Drawable for the nmc:icon column of a metadata record. It tries a subclass hook for
 * renderers or servers first, then the record's ObjectClass, then its ObjectType, each passed as a
 * key to the single-argument resolveImage overload. isPlaceholder tells callers whether the icon
 * only stands in for real artwork; renderer, server and nocover icons count as final.
 */
package com.pv.nmcwrapper.resolver;

import android.graphics.drawable.Drawable;

import com.pv.metadata.data.MetadataRecord;
import com.pv.metadata.resolver.ImageResolver;
import com.pv.utils.Log;

import java.util.LinkedList;

public abstract class NMCIconResolver extends ImageResolver
{
	public final static String	LOADING		= "Loading";
	public final static String	RENDERER	= "Renderer";
	
	public final String TAG = "NMCIconResolver";
	
	/**
	 * Shared by every instance; holds each ObjectClass already logged, so each class is logged
	 * once per process.
	 */
	static LinkedList<String> sClassesFound = new LinkedList<String>();
	
    @Override
    public boolean isPlaceholder(MetadataRecord item, String column, int width, int height)
    {
    	// Any other column, or a null item, counts as a placeholder; a null column throws.
    	if (column.equals("nmc:icon") && item != null)
    	{
    		String itemType = item.getProperty("ObjectType");
    		if (itemType != null && (itemType.equals("Server") ||
    								 itemType.equals(RENDERER)))
    			return false;
    		
    		String uri = item.getBitmapUri(column, width, height);
    		if (uri != null && uri.contains("/nocover_"))
    			return false;
    	}
    	return true;
    }

	@Override
	public Drawable resolveImage(MetadataRecord item, String fn, int width, int height)
	{
		Drawable bmp = null;
		if (fn.equals("nmc:icon"))
		{
			if (item != null)
			{
				String type = item.getProperty("ObjectType");
				String itemClass = item.getProperty("ObjectClass");

				if (type != null && type.equals(RENDERER))
				{
					bmp = resolveRendererIcon(item, width, height);
				}
				else if (type != null && type.equals("Server"))
				{
					bmp = resolveServerIcon(item, width, height);
				}

				// ObjectClass is tried before ObjectType, so a class-specific image wins over the
				// generic type image.
				if (bmp == null && itemClass != null)
				{
					bmp = resolveImage(itemClass);
					
			    	if (sClassesFound.indexOf(itemClass) < 0)
			    	{
			    		Log.v(TAG, item.getProperty("Title") + " = " + itemClass);
			    		sClassesFound.add(itemClass);
			    	}
				}
				
				if (bmp == null && type != null)
				{
					bmp = resolveImage(type);
				}
			}
			else
			{
				// A null record gets the image keyed by LOADING.
				bmp = resolveImage(LOADING);
			}
		}
		
		return bmp;
	}
	
	public abstract Drawable resolveServerIcon(MetadataRecord item, int mWidth, int mHeight);

	public abstract Drawable resolveRendererIcon(MetadataRecord item, int mWidth, int mHeight);
}
