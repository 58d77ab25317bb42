/*
 * An exception that can carry an integer NMC error code, turning that code into a symbolic name
 * and an English message. Constructors that take a code log the exception and its stack trace at
 * once; the others leave the code at 0, meaning no error. A static table set through
 * setErrorStrings maps codes to string ids for localised text, and every instance shares it.
 */
package com.pv.nmcwrapper;

import com.pv.utils.Log;

public class NMCException extends Exception
{
	private static final long serialVersionUID = 1L;

	public static final String TAG = "NMCException";

	/**
	 * Defaults to NMC_ERR_NO_ERROR, so exceptions built without a code add no NMC details to
	 * toString.
	 */
	int mError = 0;

	public NMCException()
	{
	}
	//--------------------------------------------------------------------------

	public NMCException(String detailMessage)
	{
		super(detailMessage);
	}
	//--------------------------------------------------------------------------

	public NMCException(String detailMessage, int error)
	{
		super(detailMessage);
		mError = error;
		// Logging happens during construction, so every exception with a code is logged with its
		// stack trace even if a caller later catches and ignores it.
		logError();
	}
	//--------------------------------------------------------------------------

	public NMCException(Throwable throwable)
	{
		super(throwable);
	}
	//--------------------------------------------------------------------------

	public NMCException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
	//--------------------------------------------------------------------------

	public NMCException(String detailMessage, int error, Throwable throwable)
	{
		super(detailMessage, throwable);
		mError = error;
		logError();
	}
	//--------------------------------------------------------------------------

	public String toString()
	{
		// NMC details are appended only for a non-zero code. For example, code 6 with message
		// "Error initializing NMC" gives the superclass text followed by " CP_ERR_NO_RESPONSE:
		// Failed to connect to device."
		String ret = super.toString();

		// If this is an NMC Error, display NMC error information.
		if (getNMCError() != NMC_ERR_NO_ERROR)
		{
			ret += " " + getNMCErrorString() + ": " + getNMCErrorMessage();
		}

		return ret;
	}

	//-------------------------
	// NMC Error codes.
	public static final int NMC_ERR_NO_ERROR = 0;
	/**
	 * Codes 1 to 14 and 20 describe local failures; the values from 200 upward are status numbers
	 * reported for device responses. No constants exist for 15 to 19.
	 */
	public static final int NMC_ERR_INVALID_INDEX = 1;
	public static final int NMC_ERR_INVALID_PARAM = 2;
	public static final int NMC_ERR_DEVICE_GONE = 3;
	public static final int NMC_ERR_DEVICE_NOT_ACTIVATED = 4;
	public static final int NMC_ERR_INVALID_UPNP_DEVICE = 5;
	public static final int NMC_ERR_NO_RESPONSE = 6;
	public static final int NMC_ERR_BAD_RESPONSE = 7;
	public static final int NMC_ERR_OUT_OF_MEMORY = 8;
	public static final int NMC_ERR_NOT_FOUND = 9;
	public static final int NMC_ERR_BUFFER_TOO_SMALL = 10;
	public static final int NMC_ERR_POWER_DOWN = 11;
	public static final int NMC_ERR_DUPLICATE = 12;
	public static final int NMC_ERR_NOT_IMPLEMENTED = 13;
	public static final int NMC_ERR_FAILED = 14;
	public static final int NMC_ERR_USER_ABORTED = 20;
	/**
	 * This code is non-zero, so an exception carrying it still gets NMC details appended in
	 * toString.
	 */
	public static final int NMC_ERR_HTTP_OK = 200;
	public static final int NMC_ERR_INVALID_ARGS_RESPONSE = 402;
	public static final int NMC_ERR_PRECONDITION_FAILED = 412;
	public static final int NMC_ERR_INTERNAL_ERROR = 500;
	public static final int NMC_ERR_ACTION_FAILED_RESPONSE = 501;
	public static final int NMC_ERR_TRANSITION_NOT_AVAILABLE = 701;
	public static final int NMC_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE = 702;
	public static final int NMC_ERR_INVALID_NEW_TAG_VALUE_RESPONSE = 703;
	public static final int NMC_ERR_REQUIRED_TAG_RESPONSE = 704;
	public static final int NMC_ERR_READ_ONLY_TAG_RESPONSE = 705;
	public static final int NMC_ERR_PARAMETER_MISMATCH_RESPONSE = 706;
	public static final int NMC_ERR_SEEK_MODE_NOT_SUPPORTED = 710;
	public static final int NMC_ERR_RESTRICTED_OBJECT_RESPONSE = 711;
	public static final int NMC_ERR_BAD_METADATA_RESPONSE = 712;
	public static final int NMC_ERR_RESTRICTED_PARENT_RESPONSE = 713;
	public static final int NMC_ERR_ILLEGAL_MIME_TYPE = 714;
	public static final int NMC_ERR_ACCESS_DENIED = 801;
	
	public int getNMCError()
	{
		return mError;
	}

	/**
	 * Maps the code to its CP_ symbolic name. Unmatched codes fall through to their decimal text;
	 * for example, 17 gives "17".
	 */
	public String getNMCErrorString()
	{
		String err;
		
		switch (getNMCError())
		{
			case NMC_ERR_NO_ERROR:
				err = "CP_ERR_NO_ERROR";
				break;
			case NMC_ERR_INVALID_INDEX:
				err = "CP_ERR_INVALID_INDEX";
				break;
			case NMC_ERR_INVALID_PARAM:
				err = "CP_ERR_INVALID_PARAM";
				break;
			case NMC_ERR_DEVICE_GONE:
				err = "CP_ERR_DEVICE_GONE";
				break;
			case NMC_ERR_DEVICE_NOT_ACTIVATED:
				err = "CP_ERR_DEVICE_NOT_ACTIVATED";
				break;
			case NMC_ERR_INVALID_UPNP_DEVICE:
				err = "CP_ERR_INVALID_UPNP_DEVICE";
				break;
			case NMC_ERR_NO_RESPONSE:
				err = "CP_ERR_NO_RESPONSE";
				break;
			case NMC_ERR_BAD_RESPONSE:
				err = "CP_ERR_BAD_RESPONSE";
				break;
			case NMC_ERR_OUT_OF_MEMORY:
				err = "CP_ERR_OUT_OF_MEMORY";
				break;
			case NMC_ERR_NOT_FOUND:
				err = "CP_ERR_NOT_FOUND";
				break;
			case NMC_ERR_BUFFER_TOO_SMALL:
				err = "CP_ERR_BUFFER_TOO_SMALL";
				break;
			case NMC_ERR_POWER_DOWN:
				err = "CP_ERR_POWER_DOWN";
				break;
			case NMC_ERR_DUPLICATE:
				err = "CP_ERR_DUPLICATE";
				break;
			case NMC_ERR_NOT_IMPLEMENTED:
				err = "CP_ERR_NOT_IMPLEMENTED";
				break;
			case NMC_ERR_FAILED:
				err = "CP_ERR_FAILED";
				break;
			case NMC_ERR_USER_ABORTED:
				err = "CP_ERR_USER_ABORTED";
				break;
			case NMC_ERR_HTTP_OK:
				err = "CP_ERR_HTTP_OK";
				break;
			case NMC_ERR_INVALID_ARGS_RESPONSE:
				err = "CP_ERR_INVALID_ARGS_RESPONSE";
				break;
			case NMC_ERR_PRECONDITION_FAILED:
				err = "CP_ERR_PRECONDITION_FAILED";
				break;
			case NMC_ERR_INTERNAL_ERROR:
				err = "CP_ERR_INTERNAL_ERROR";
				break;
			case NMC_ERR_ACTION_FAILED_RESPONSE:
				err = "CP_ERR_ACTION_FAILED_RESPONSE";
				break;
			case NMC_ERR_TRANSITION_NOT_AVAILABLE:
				err = "CP_ERR_TRANSITION_NOT_AVAILABLE";
				break;
			case NMC_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE:
				err = "CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE";
				break;
			case NMC_ERR_INVALID_NEW_TAG_VALUE_RESPONSE:
				err = "CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE";
				break;
			case NMC_ERR_REQUIRED_TAG_RESPONSE:
				err = "CP_ERR_REQUIRED_TAG_RESPONSE";
				break;
			case NMC_ERR_READ_ONLY_TAG_RESPONSE:
				err = "CP_ERR_READ_ONLY_TAG_RESPONSE.";
				break;
			case NMC_ERR_PARAMETER_MISMATCH_RESPONSE:
				err = "CP_ERR_PARAMETER_MISMATCH_RESPONSE";
				break;
			case NMC_ERR_SEEK_MODE_NOT_SUPPORTED:
				err = "CP_ERR_SEEK_MODE_NOT_SUPPORTED";
				break;
			case NMC_ERR_RESTRICTED_OBJECT_RESPONSE:
				err = "CP_ERR_RESTRICTED_OBJECT_RESPONSE";
				break;
			case NMC_ERR_BAD_METADATA_RESPONSE:
				err = "CP_ERR_BAD_METADATA_RESPONSE.";
				break;
			case NMC_ERR_RESTRICTED_PARENT_RESPONSE:
				err = "CP_ERR_RESTRICTED_PARENT_RESPONSE";
				break;
			case NMC_ERR_ILLEGAL_MIME_TYPE:
				err = "CP_ERR_ILLEGAL_MIME_TYPE";
				break;
			case NMC_ERR_ACCESS_DENIED:
				err = "CP_ERR_ACCESS_DENIED";
				break;
			default:
				err = Integer.toString(getNMCError());
				break;
		}
		
		return err;
	}

	/**
	 * Maps the code to a fixed English sentence, with "Unknown error." for any code not listed. It
	 * does not consult the localisation table.
	 */
	public String getNMCErrorMessage()
	{
		String err;
		
		switch (getNMCError())
		{
			case NMC_ERR_NO_ERROR:
				err = "Call succeeded.";
				break;
			case NMC_ERR_INVALID_INDEX:
				err = "Target index does not exist.";
				break;
			case NMC_ERR_INVALID_PARAM:
				err = "Parameter missing or invalid.";
				break;
			case NMC_ERR_DEVICE_GONE:
				err = "Specified device does not exist.";
				break;
			case NMC_ERR_DEVICE_NOT_ACTIVATED:
				err = "Known device that is currently not accessible.";
				break;
			case NMC_ERR_INVALID_UPNP_DEVICE:
				// Shares its text with NMC_ERR_DEVICE_GONE, so the message alone cannot tell these
				// two codes apart; getNMCErrorString can.
				err = "Specified device does not exist.";
				break;
			case NMC_ERR_NO_RESPONSE:
				err = "Failed to connect to device.";
				break;
			case NMC_ERR_BAD_RESPONSE:
				err = "Invalid response from device.";
				break;
			case NMC_ERR_OUT_OF_MEMORY:
				err = "Out of memory.";
				break;
			case NMC_ERR_NOT_FOUND:
				err = "Query led to no result.";
				break;
			case NMC_ERR_BUFFER_TOO_SMALL:
				err = "Result does not fit into provided buffer.";
				break;
			case NMC_ERR_POWER_DOWN:
				err = "System is being shutdown function aborted.";
				break;
			case NMC_ERR_DUPLICATE:
				err = "Target already exists.";
				break;
			case NMC_ERR_NOT_IMPLEMENTED:
				err = "Function / service not implemented.";
				break;
			case NMC_ERR_FAILED:
				err = "Local function failed for unknown reason.";
				break;
			case NMC_ERR_USER_ABORTED:
				err = "User aborted operation.";
				break;
			case NMC_ERR_HTTP_OK:
				err = "HTTP request succeeded.";
				break;
			case NMC_ERR_INVALID_ARGS_RESPONSE:
				err = "SOAP request with invalid arguments.";
				break;
			case NMC_ERR_PRECONDITION_FAILED:
				err = "State does not allow this type of request.";
				break;
			case NMC_ERR_INTERNAL_ERROR:
				err = "Unknown internal device error.";
				break;
			case NMC_ERR_ACTION_FAILED_RESPONSE:
				err = "Action failed for unknown reason.";
				break;
			case NMC_ERR_TRANSITION_NOT_AVAILABLE:
				err = "State does not allow requested action.";
				break;

			case NMC_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE:
				err = "Update of object failed due to invalid supplied current value.";
				break;
			case NMC_ERR_INVALID_NEW_TAG_VALUE_RESPONSE:
				err = "Update of object failed due to invalid new value.";
				break;
			case NMC_ERR_REQUIRED_TAG_RESPONSE:
				err = "Missing parameter.";
				break;
			case NMC_ERR_READ_ONLY_TAG_RESPONSE:
				err = "Property is read-only.";
				break;
			case NMC_ERR_PARAMETER_MISMATCH_RESPONSE:
				err = "Parameters do not match.";
				break;
			case NMC_ERR_SEEK_MODE_NOT_SUPPORTED:
				err = "Device does not support requested seek mode.";
				break;
			case NMC_ERR_RESTRICTED_OBJECT_RESPONSE:
				err = "Object is read-only.";
				break;
			case NMC_ERR_BAD_METADATA_RESPONSE:
				err = "Wrong metadata for object.";
				break;
			case NMC_ERR_RESTRICTED_PARENT_RESPONSE:
				err = "Parent directory of object is read-only.";
				break;
			case NMC_ERR_ILLEGAL_MIME_TYPE:
				err = "MIME type not supported.";
				break;
			case NMC_ERR_ACCESS_DENIED:
				err = "No permission to access server/service.";
				break;
			default:
				err = "Unknown error.";
				break;
		}
		
		return err;
	}
	//--------------------------------------------------------------------------

	public void logError()
	{
		// Uses toString, so the log line carries the symbolic name and message whenever the code
		// is non-zero.
		Log.e(TAG, toString());
		printStackTrace();
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Table of String ids that can be used to return localized error messages.
	 * Each entry pairs an NMC error with a String id.
	 */
	private static int [][] mErrorMessageTable = null;
	//--------------------------------------------------------------------------

	/**
	 * Get a String id that can be used to look up a String to return localized
	 * error information.
	 * @see setErrorStrings.
	 */
	public int getNMCErrorMessageId()
	{
		// Scans the rows in order and returns column 1 of the first row whose column 0 equals the
		// code, so with duplicate codes the first row wins. With table {{6, 42}} and code 6 the
		// result is 42. It returns 0 when no table is set or no row matches. Each row needs at
		// least two entries.
		if (mErrorMessageTable != null)
		{
			int err = getNMCError();
			for (int i=0; i<mErrorMessageTable.length; i++)
			{
				if (mErrorMessageTable[i][0] == err)
				{
					return mErrorMessageTable[i][1];
				}
			}
		}
		return 0;
	}
	//--------------------------------------------------------------------------

	/**
	 * Set a Table of String ids that can be used to return localized
	 * error information.
	 */
	public static void setErrorStrings(int [][] messageStrings)
	{
		// Stores the given array itself in a static field, so it affects every instance and later
		// edits to the array are seen. Passing null turns off the lookup.
		mErrorMessageTable = messageStrings;
	}
	//--------------------------------------------------------------------------

}
