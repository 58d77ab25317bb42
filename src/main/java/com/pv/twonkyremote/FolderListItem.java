package com.pv.twonkyremote;

import android.graphics.Bitmap;

/*
 * Folder list item records that are placed in the browser list.
 */

public class FolderListItem
{
	/**
	 * A plain data holder for one browser row; every field starts as null.
	 */
	Bitmap m_bm;
	String m_thumbnail_URL;
	String m_thumbnail_size;		
	String m_title;
	String m_uuid;
	String m_content_type;
}
