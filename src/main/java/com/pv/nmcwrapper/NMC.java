/*
 * Loads the native NMC library on the first getInstance call and initialises it, then uses a
 * throwaway NMCServerContext to send configuration ioCtl commands to the control point. The
 * resulting singleton hands out renderer and server cursors. onDestroy calls finalize, which runs
 * nativeExit at most once, and then drops the instance, so a later getInstance runs the whole
 * initialisation again.
 */
package com.pv.nmcwrapper;

import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.nmcwrapper.cursor.NMCRendererCursor;
import com.pv.nmcwrapper.cursor.NMCServerCursor;
import com.pv.utils.Log;

/**
 * NMC singleton class.
 */
public class NMC
{
	private static final String TAG = "NMC";

	// Standard column names.
	public static final String [] DEVICE_COLUMN_NAMES = {
		"ObjectType",
		"nmc:hashCode",
		"ObjectClass",
		"friendlyName",
		"nmc:bookmark",
		"nmc:icon",
		"manufacturer",
		"modelName",
		"modelNumber",
		"modelDescription",
		"isLocalDevice",
		"isAppleDevice",
		"isProxyServer",
		"ExtraInfo"
	};

	/**
	 * Column set for browse entries; NMCBrowseCache uses it for search pages and for parent
	 * metadata below the device level.
	 */
	public static final String [] BROWSE_COLUMN_NAMES = {
		"Object@id",
		"ObjectType",
		"nmc:hashCode",
		"ObjectClass",
		"Title",
		"nmc:bookmark",
		"nmc:icon",
		"nmc:isDirectory",
		"Artist",
		"Resource@Duration",
		"Date",
		"Album",
		"ExtraInfo"
	};
	//--------------------------------------------------------------------------

	private static NMC sInstance = null;

	/**
	 * Set by the first finalize call so that nativeExit runs at most once, whether onDestroy or
	 * the garbage collector calls finalize first.
	 */
	private boolean mExited = false;

	//--------------------------------------------------------------------------

	private NMC()
	{
		// Prints the stack of whatever triggered creation, so the log shows which call path first
		// built the singleton.
		Log.i(TAG, "NMC Singleton created.");
		(new Throwable()).printStackTrace();
	}
	//--------------------------------------------------------------------------

	public static NMC getInstance() throws NMCException
	{
		// Only the first call does any work. A non-zero code from nativeInit throws before
		// sInstance is assigned, so the next call retries the whole sequence.
		if (sInstance == null)
		{
			Log.e(TAG, "Loading Library");
			System.loadLibrary("nmc-jni");
			int err = tm_nmc_common_j.nativeInit();
			if (err != 0)
			{
				throw new NMCException("Error initializing NMC", err);
			}
			sInstance = new NMC();
			// This context exists only to send control commands. The mode is set before
			// GetNMCState is queried, so the logged state reflects the new mode.
			NMCServerContext metadataContext =
				new NMCServerContext();

			// Put the control point in Stand Alone mode.
			metadataContext.ioCtl(
				"SetNMCMode Standalone"
			);

			String result =
				metadataContext.ioCtl(
					"GetNMCState"
				);
			Log.w(TAG, "server proxy set in " + result + " mode");

			// The reply is only logged; a failure here does not stop initialisation.
			result = metadataContext.ioCtl("SetNMCUserAgent TwonkyMedia-NMC DLNADOC/1.50 mobileview");
			Log.i(TAG, "SetNMCUserAgent returned " + result + ".");

			Log.e(TAG, "Done creating NMC");
		}
		return sInstance;
	}
	//--------------------------------------------------------------------------

	public static void onDestroy()
	{
		Log.i(TAG, "NMC onDestroy called.");
		// Clearing sInstance after finalize means the next getInstance reloads and reinitialises
		// the native layer instead of returning a shut-down object.
		if (sInstance != null)
		{
			sInstance.finalize();
			sInstance = null;
		}
	}
	//--------------------------------------------------------------------------

	@Override
	public void finalize()
	{
		if (mExited)
		{
			return;
		}
		mExited = true;
		Log.i(TAG, "NMC Singleton finalizing.");

		tm_nmc_common_j.nativeExit();
	}
	//--------------------------------------------------------------------------

	public NMCRendererCursor getRendererCursor(String [] columns) throws Exception
	{
		return new NMCRendererCursor(columns);
	}
	//--------------------------------------------------------------------------

	public NMCRendererCursor getRendererCursor() throws Exception
	{
		// The no-argument variants use the device columns and call init themselves; the variants
		// that take columns return an uninitialised cursor and leave init to the caller.
		NMCRendererCursor ret = getRendererCursor(DEVICE_COLUMN_NAMES);
		ret.init();
		return ret;
	}
	//--------------------------------------------------------------------------

	public NMCServerCursor getServerCursor(String [] columns) throws Exception
	{
		return new NMCServerCursor(columns);
	}
	//--------------------------------------------------------------------------

	public NMCServerCursor getServerCursor() throws Exception
	{
		// Servers are listed as devices, so this also uses DEVICE_COLUMN_NAMES rather than the
		// browse columns.
		NMCServerCursor ret = getServerCursor(DEVICE_COLUMN_NAMES);
		ret.init();
		return ret;
	}
	//--------------------------------------------------------------------------
	
}
