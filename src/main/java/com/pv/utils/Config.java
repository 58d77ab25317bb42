package com.pv.utils;

/**
 * Compile-time switches read by Log and Instrumentation. Both default to off.
 */
public class Config
{
	/********************
	 * Logging Settings.
	 *******************/

	/**
	 * Set logging to true to publish logs. 
	 */
	public static final boolean LOGGING = false;

	/** Enables the instrumentation API */
    public static boolean INSTRUMENTATION = false;
    
}
