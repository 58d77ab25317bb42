/*
 * Maps the integer status codes returned by native control point calls to names and console
 * messages, and fans out global state events to registered Java listeners. castBoolReturn turns a
 * status into a boolean and prints a description to standard error for any nonzero code.
 * registerStateListener and unregisterStateListener edit a shared list that stateListenerCallback
 * walks, calling each listener with a key and a value; all three synchronize on that list.
 */
package com.pv.nmc;

import java.util.Iterator;
import java.util.LinkedList;

public class tm_nmc_common_j 
{

  // Return values: errors
  public static final int CP_ERR_NO_ERROR = 0;
  /**
   * 0 is the only success value. Every other code, including the HTTP-style ones further down,
   * makes castBoolReturn return false.
   */
  public static final int CP_ERR_INVALID_INDEX = 1;
  public static final int CP_ERR_INVALID_PARAM = 2;
  public static final int CP_ERR_DEVICE_GONE = 3;
  public static final int CP_ERR_DEVICE_NOT_ACTIVATED = 4;
  public static final int CP_ERR_INVALID_UPNP_DEVICE = 5;
  public static final int CP_ERR_NO_RESPONSE = 6;
  public static final int CP_ERR_BAD_RESPONSE = 7;
  public static final int CP_ERR_OUT_OF_MEMORY = 8;
  public static final int CP_ERR_NOT_FOUND = 9;
  public static final int CP_ERR_BUFFER_TOO_SMALL = 10;
  public static final int CP_ERR_POWER_DOWN = 11;
  public static final int CP_ERR_DUPLICATE = 12;
  public static final int CP_ERR_NOT_IMPLEMENTED = 13;
  public static final int CP_ERR_FAILED = 14;
  public static final int CP_ERR_USER_ABORTED = 20;
  public static final int CP_ERR_REJECTED_BROKEN_ACTION = 21;

  /**
   * CP_ERR_HTTP_OK (200) is nonzero, so castBoolReturn logs it and returns false like any error.
   */
  public static final int CP_ERR_HTTP_OK = 200;
  public static final int CP_ERR_PRECONDITION_FAILED = 412;

  public static final int CP_ERR_INVALID_ARGS_RESPONSE = 402;
  public static final int CP_ERR_ACTION_FAILED_RESPONSE = 501;
  public static final int CP_ERR_INTERNAL_ERROR = 500;
  public static final int CP_ERR_ACTION_NOT_IMPLEMENTED = 602;
  public static final int CP_ERR_NO_SUCH_OBJECT = 701;
  public static final int CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE = 702;
  public static final int CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE = 703;
  public static final int CP_ERR_REQUIRED_TAG_RESPONSE = 704;
  public static final int CP_ERR_READ_ONLY_TAG_RESPONSE = 705;
  public static final int CP_ERR_PARAMETER_MISMATCH_RESPONSE = 706;
  public static final int CP_ERR_NO_SUCH_CONTAINER = 710;
  public static final int CP_ERR_RESTRICTED_OBJECT_RESPONSE = 711;
  public static final int CP_ERR_BAD_METADATA_RESPONSE = 712;
  public static final int CP_ERR_RESTRICTED_PARENT_RESPONSE = 713;
  public static final int CP_ERR_ILLEGAL_MIME_TYPE = 714;
  /**
   * TRANSITION_NOT_AVAILABLE, SEEK_MODE_NOT_SUPPORTED and ILLEGAL_SEEK_TARGET share the values
   * 701, 710 and 711 with NO_SUCH_OBJECT, NO_SUCH_CONTAINER and RESTRICTED_OBJECT_RESPONSE. A
   * returned number cannot tell the two names apart, and castBoolReturn prints both names for each
   * value.
   */
  public static final int CP_ERR_TRANSITION_NOT_AVAILABLE = 701;
  public static final int CP_ERR_SEEK_MODE_NOT_SUPPORTED = 710;
  public static final int CP_ERR_UNSUPPORTED_PLAY_SPEED = 717;
  public static final int CP_ERR_ILLEGAL_SEEK_TARGET = 711;
  public static final int CP_ERR_INVALID_INSTANCEID = 718;
  public static final int CP_ERR_ACCESS_DENIED = 801;

  // File formats
  public static final int FILE_FORMAT_WPL = 0;

  // Load types
  public static final int NMC_LOAD_TYPE_METADATA = 1;
  /**
   * The load types 1, 2 and 4 are distinct single bits.
   */
  public static final int NMC_LOAD_TYPE_DEVDESCR = 2;
  public static final int NMC_LOAD_TYPE_PROPERTIES = 4;


  // Initialize nmc
  public static native int nativeInit();

  // Clean up the nmc
  public static native int nativeExit();

  // Enable/disable global state callback
  public static native void enableStateCallback();
  /**
   * Enabling and disabling the state callback is separate from the listener list.
   * registerStateListener and unregisterStateListener never call these methods, so registered
   * listeners stay in the list whatever the enabled state.
   */
  public static native void disableStateCallback();

  // Interpret return value as boolean
  public static boolean castBoolReturn(int rc)
  {
    // If nonzero value, then interpret
    if (rc != 0)
    {
      // Only nonzero codes reach the switch. Each case prints one line to System.err, and the
      // result depends only on the comparison at the end.
      switch(rc)
      {
      case CP_ERR_INVALID_INDEX:
        System.err.println("CP_ERR_INVALID_INDEX: Target index does not exist.");
        break;
      case CP_ERR_INVALID_PARAM:
        System.err.println("CP_ERR_INVALID_PARAM: Parameter missing or invalid.");
        break;
      case CP_ERR_DEVICE_GONE:
        System.err.println("CP_ERR_DEVICE_GONE: Specified device does not exist.");
        break;
      case CP_ERR_DEVICE_NOT_ACTIVATED:
        System.err.println("CP_ERR_DEVICE_NOT_ACTIVATED: Known device that is currently not accessible.");
        break;
      case CP_ERR_INVALID_UPNP_DEVICE:
        System.err.println("CP_ERR_INVALID_UPNP_DEVICE: Specified device does not exist.");
        break;
      case CP_ERR_NO_RESPONSE:
        System.err.println("CP_ERR_NO_RESPONSE: Failed to connect to device.");
        break;
      case CP_ERR_BAD_RESPONSE:
        System.err.println("CP_ERR_BAD_RESPONSE: Invalid response from device.");
        break;
      case CP_ERR_OUT_OF_MEMORY:
        System.err.println("CP_ERR_OUT_OF_MEMORY: Out of memory.");
        break;
      case CP_ERR_NOT_FOUND:
        System.err.println("CP_ERR_NOT_FOUND: Query led to no result.");
        break;
      case CP_ERR_BUFFER_TOO_SMALL:
        System.err.println("CP_ERR_BUFFER_TOO_SMALL: Result does not fit into provided buffer.");
        break;
      case CP_ERR_POWER_DOWN:
        System.err.println("CP_ERR_POWER_DOWN: System is being shutdown function aborted.");
        break;
      case CP_ERR_DUPLICATE:
        System.err.println("CP_ERR_DUPLICATE: Target already exists.");
        break;
      case CP_ERR_NOT_IMPLEMENTED:
        System.err.println("CP_ERR_NOT_IMPLEMENTED: Function / service not implemented.");
        break;
      case CP_ERR_FAILED:
        System.err.println("CP_ERR_FAILED: Local function failed for unknown reason.");
        break;
      case CP_ERR_USER_ABORTED:
        System.err.println("CP_ERR_USER_ABORTED: User aborted operation.");
        break;
      case CP_ERR_REJECTED_BROKEN_ACTION:
        System.err.println("CP_ERR_REJECTED_BROKEN_ACTION");
        break;

      case CP_ERR_HTTP_OK:
        System.err.println("CP_ERR_HTTP_OK: HTTP request succeeded.");
        break;
      case CP_ERR_PRECONDITION_FAILED:
        System.err.println("CP_ERR_PRECONDITION_FAILED: State does not allow this type of request.");
        break;

      case CP_ERR_INVALID_ARGS_RESPONSE:
        System.err.println("CP_ERR_INVALID_ARGS_RESPONSE: SOAP request with invalid arguments.");
        break;
      case CP_ERR_ACTION_FAILED_RESPONSE:
        System.err.println("CP_ERR_ACTION_FAILED_RESPONSE: Action failed for unknown reason.");
        break;
      case CP_ERR_INTERNAL_ERROR:
        System.err.println("CP_ERR_INTERNAL_ERROR: Unknown internal device error.");
        break;
      case CP_ERR_ACTION_NOT_IMPLEMENTED:
        System.err.println("CP_ERR_ACTION_NOT_IMPLEMENTED: Action not implemented.");
        break;
      // This single case also covers CP_ERR_TRANSITION_NOT_AVAILABLE because both constants equal
      // 701 and Java rejects duplicate case labels. The cases for 710 and 711 below are handled
      // the same way.
      case CP_ERR_NO_SUCH_OBJECT:
        System.err.println("CP_ERR_TRANSITION_NOT_AVAILABLE or CP_ERR_NO_SUCH_OBJECT: State does not allow requested action, or server does not find specified object.");
        break;
      case CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE:
        System.err.println("CP_ERR_INVALID_CURRENT_TAG_VALUE_RESPONSE: Update of object failed due to invalid supplied current value.");
        break;
      case CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE:
        System.err.println("CP_ERR_INVALID_NEW_TAG_VALUE_RESPONSE: Update of object failed due to invalid new value.");
        break;
      case CP_ERR_REQUIRED_TAG_RESPONSE:
        System.err.println("CP_ERR_REQUIRED_TAG_RESPONSE: Missing parameter.");
        break;
      case CP_ERR_READ_ONLY_TAG_RESPONSE:
        System.err.println("CP_ERR_READ_ONLY_TAG_RESPONSE: Property is read-only.");
        break;
      case CP_ERR_PARAMETER_MISMATCH_RESPONSE:
        System.err.println("CP_ERR_PARAMETER_MISMATCH_RESPONSE: Parameters do not match.");
        break;
      case CP_ERR_NO_SUCH_CONTAINER:
        System.err.println("CP_ERR_SEEK_MODE_NOT_SUPPORTED or CP_ERR_NO_SUCH_CONTAINER: Device does not support requested seek mode, or server does not find specified container.");
        break;
      case CP_ERR_RESTRICTED_OBJECT_RESPONSE:
        System.err.println("CP_ERR_RESTRICTED_OBJECT_RESPONSE or CP_ERR_ILLEGAL_SEEK_TARGET: Object is read-only, or cannot seek to requested track or position (DMR response).");
        break;
      case CP_ERR_BAD_METADATA_RESPONSE:
        System.err.println("CP_ERR_BAD_METADATA_RESPONSE: Wrong metadata for object.");
        break;
      case CP_ERR_RESTRICTED_PARENT_RESPONSE:
        System.err.println("CP_ERR_RESTRICTED_PARENT_RESPONSE: Parent directory of object is read-only.");
        break;
      case CP_ERR_ILLEGAL_MIME_TYPE:
        System.err.println("CP_ERR_ILLEGAL_MIME_TYPE: MIME type not supported.");
        break;
      case CP_ERR_UNSUPPORTED_PLAY_SPEED:
        System.err.println("CP_ERR_UNSUPPORTED_PLAY_SPEED: Play speed not supported.");
        break;
      case CP_ERR_INVALID_INSTANCEID:
        System.err.println("CP_ERR_INVALID_INSTANCEID: InstanceID not supported");
        break;
      case CP_ERR_ACCESS_DENIED:
        System.err.println("CP_ERR_ACCESS_DENIED: No permission to access server/service.");
        break;
      // Codes with no case, for example 99 or a negative value, print "Unknown return code: 99"
      // (with the actual number) and still return false.
      default: 
        System.err.println("Unknown return code: "+rc);
        break;
      }
    }

    // Example: castBoolReturn(0) returns true and prints nothing; castBoolReturn(412) prints the
    // precondition message and returns false.
    return rc == CP_ERR_NO_ERROR;
  }


  /**
   * State listener support
   */
  private static LinkedList<tm_nmc_stateListenerInterface> listeners =
                 new LinkedList<tm_nmc_stateListenerInterface>();

  /**
   * A null listener is ignored. The same listener can be added more than once and is then called
   * once per entry.
   */
  public static void registerStateListener(tm_nmc_stateListenerInterface listener)
  {
    if (null != listener)
    {
      synchronized (listeners)
      {
        // add appends to the tail, so stateListenerCallback calls listeners in registration order.
        listeners.add(listener);
      }
    }
  }

  public static void unregisterStateListener(tm_nmc_stateListenerInterface listener)
  {
    if (null != listener)
    {
      synchronized (listeners)
      {
        // remove drops only the first entry that equals the listener. Unregistering a listener
        // that was never registered does nothing.
        listeners.remove(listener);
      }
    }
  }

  /**
   * Callback function for native call
   */
  public static void stateListenerCallback(String strKey, String strValue)
  {
    System.out.println("stateListenerCallback()");

    // Call all registered listeners
    synchronized (listeners)
    {
      // The lock is held for the whole walk, so register and unregister calls from other threads
      // wait until every listener returns. A listener must not register or unregister from inside
      // stateCallback, because changing the list during the iteration makes the iterator throw
      // ConcurrentModificationException.
      Iterator<tm_nmc_stateListenerInterface> it = listeners.iterator();
      while (it.hasNext())
      {
        tm_nmc_stateListenerInterface listener = it.next();
        // An exception from one listener ends the loop, so the listeners after it miss that event,
        // and the exception propagates to the native caller.
        listener.stateCallback(strKey,strValue);
      }
    }
  }


}
