package com.pv.twonkyremote.db;

public class DBconstants 
{
	public static final String DATABASE_NAME = "twrem_cache.db";
	/**
	 * 20 × 1024 × 1024 bytes, applied through setMaximumSize on every open.
	 */
	public static final long DB_MAX_SIZE = 20971520; //20 MB
	
	public static final String DB_SORT_ASCENDING = " ASC";
	public static final String DB_SORT_DESCENDING = " DESC";
	
	public static final int DB_SHRINK_PERCENT = 50; // shrink the DB by this percent when disk is full
}
