/*
 * Holds one cached thumbnail: the bitmap, the URI it is keyed by and its image type, plus usage
 * figures that stay 0 unless the seven-argument constructor supplies them. Every field is set only
 * in a constructor.
 */
package com.pv.twonkyremote.db;

import android.graphics.Bitmap;

public class CacheThumbnail
{
	private Bitmap _bmp;
	private String _uri;
	private String _type;
	
	/**
	 * DBthumbs.insert() ignores these and writes its own size and times; DBthumbs fills them in
	 * when it reads a row back.
	 */
	private long _bytecount = 0;
	private long _createtime = 0;
	private long _lastgettime = 0;
	private long _totalgetcount = 0;

	/**
	 * Type stays null here; insert() stores such a thumbnail as PNG.
	 */
	public CacheThumbnail(Bitmap b,String uri)
	{
		_bmp = b;
		_uri = uri;
	}
	
	public CacheThumbnail(Bitmap b,String uri, String type)
	{
		_bmp = b;
		_uri = uri;
		_type = type;
	}
	
	public CacheThumbnail(Bitmap b, String uri, String type, 
						  long bytecount, long createtime,
						  long lastgettime, long totalgetcount)
	{
		_bmp = b;
		_uri = uri;
		_type = type;
		_bytecount = bytecount;
		_createtime = createtime;
		_lastgettime = lastgettime;
		_totalgetcount = totalgetcount;
	}
	
	public Bitmap getBitmap()
	{
		return _bmp;
	}
	
	public String getURI()
	{
		return _uri;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public long getByteCount()
	{
		return _bytecount;
	}
	
	public long getCreateTime()
	{
		return _createtime;
	}
	
	public long getLastGetTime()
	{
		return _lastgettime;
	}
	
	public long getTotalGetCount()
	{
		return _totalgetcount;
	}
}
