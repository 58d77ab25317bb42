package com.pv.utils;

import java.io.IOException;

/**
 * Thin wrappers over android.util.Log that drop every message unless Config.LOGGING is true.
 */
public class Log {

	/** Write a debug output to adb log */
	public static void d(String tag, String string)
	{
		// LOGGING is a compile-time constant, so with false this block is compiled away.
		if (Config.LOGGING)
		{
			android.util.Log.d(tag, string);
		}
	}
	/** Write an error output to adb log */
	public static void e(String tag, String string)
	{
		if (Config.LOGGING)
		{
			android.util.Log.e(tag, string);
		}
	}
	/** Write an information output to adb log */
	public static void i(String tag, String string)
	{
		if (Config.LOGGING)
		{
			android.util.Log.i(tag, string);
		}
	}
	/** Write a warning output to adb log */
	public static void w(String tag, String string)
	{
		if (Config.LOGGING)
		{
			android.util.Log.w(tag, string);
		}
	}
	/** Write a verbose output to adb log */
	public static void v(String tag, String string)
	{
		if (Config.LOGGING)
		{
			android.util.Log.v(tag, string);
		}
	}
    public static void getStackTraceString( IOException e )
    {
    }
}
