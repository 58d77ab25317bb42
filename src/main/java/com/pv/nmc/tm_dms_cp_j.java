/*
 * Connects Java callers to a native DMS control point: most members are native declarations that
 * take an int context and return an int status, and a few Java methods manage contexts and
 * listeners around them. createContext hands out a context id, either popping a released one from
 * the reuse queue or asking native code for a new one; deleteContext unregisters that context's
 * listener and pushes its id back. tm_dmscp_register_callback_j keeps a static context-to-listener
 * map in step with native registration, and tm_dmscp_callback_function_j reads that map to route
 * each status event. Both collections are shared across threads and guarded by locking on the
 * collection itself.
 */
package com.pv.nmc;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Every member is static, so one listener map and one reuse queue serve all contexts in the
 * process, and nothing here needs an instance.
 */
public class tm_dms_cp_j 
{
    // Playlist constants
  public static final int PLAYLIST_FORMAT_WPL = 0;

  /**
   * INVALID is zero and each other playlist type is a distinct single bit (1, 2, 4, 8). These
   * constants and PLAYLIST_FORMAT_WPL match the nPlaylistType and nFileFormat parameters of
   * tm_dmscp_upload_playlist_jni by name. PLAYLIST_FORMAT_WPL has the same value, 0, as
   * tm_nmc_common_j.FILE_FORMAT_WPL.
   */
  public static final int PLAYLIST_TYPE_INVALID = 0;
  public static final int PLAYLIST_TYPE_MUSIC   = 1;
  public static final int PLAYLIST_TYPE_PICTURE = 2;
  public static final int PLAYLIST_TYPE_VIDEO   = 4;
  public static final int PLAYLIST_TYPE_MIXED   = 8;

  
    // Default context
  public static final int DMSCP_DEFAULT_CONTEXT = 0;


  /**********************************************************************
   * IOCtrl property strings
   **********************************************************************/
  public static final String DMSCP_IOCTL_GET_ITEM_CACHE          = "GetDMSItemCache";
  /**
   * The ioctl names come in Get/Set and Enable/Disable pairs, each pair around one property.
   * Callers pass on the value strings, not the constant names, so editing a value changes the
   * command text.
   */
  public static final String DMSCP_IOCTL_SET_ITEM_CACHE          = "SetDMSItemCache";
  public static final String DMSCP_IOCTL_ENABLE_PROXY            = "EnableDMSProxy";
  public static final String DMSCP_IOCTL_DISABLE_PROXY           = "DisableDMSProxy";
  public static final String DMSCP_IOCTL_GET_UPLOAD_PROTOCOL_INFO= "GetDMSUploadProtocolInfo";

  
  /***********************************************************************
   * Bookmark definitions
   ***********************************************************************/
  public static final String DMS_BOOKMARK_MUSIC        = ".,music";
  /**
   * Every bookmark is the prefix ".," followed by a category word and, for sub-views, a slash and
   * a view name. The category word is the singular "picture" although the constants say PICTURES,
   * and the bare forms such as DMS_BOOKMARK_MUSIC carry the category alone.
   */
  public static final String DMS_BOOKMARK_MUSIC_ALL    = ".,music/all";
  public static final String DMS_BOOKMARK_MUSIC_FOLDERS= ".,music/folders";
  public static final String DMS_BOOKMARK_MUSIC_ARTISTINDEX    = ".,music/artistindex";
  public static final String DMS_BOOKMARK_MUSIC_ARTISTS        = ".,music/artists";
  public static final String DMS_BOOKMARK_MUSIC_ALBUMS = ".,music/albums";
  public static final String DMS_BOOKMARK_MUSIC_GENRE  = ".,music/genre";
  public static final String DMS_BOOKMARK_MUSIC_PLAYLISTS = ".,music/playlists";
  public static final String DMS_BOOKMARK_MUSIC_RATING = ".,music/rating";
  public static final String DMS_BOOKMARK_MUSIC_ARTISTALBUM = ".,music/artistalbum";
  public static final String DMS_BOOKMARK_MUSIC_GENREARTISTALBUM = ".,music/genreartistalbum";


  public static final String DMS_BOOKMARK_PICTURES  = ".,picture";
  public static final String DMS_BOOKMARK_PICTURES_ALL = ".,picture/all";
  public static final String DMS_BOOKMARK_PICTURES_FOLDERS = ".,picture/folders";
  public static final String DMS_BOOKMARK_PICTURES_DATE= ".,picture/date";
  public static final String DMS_BOOKMARK_PICTURES_ALBUMS= ".,picture/albums";
  public static final String DMS_BOOKMARK_PICTURES_PLAYLISTS= ".,picture/playlists";
  public static final String DMS_BOOKMARK_PICTURES_KEYWORDS= ".,picture/keywords";
  public static final String DMS_BOOKMARK_PICTURES_RATING = ".,picture/rating";

  public static final String DMS_BOOKMARK_VIDEO       = ".,video";
  public static final String DMS_BOOKMARK_VIDEO_ALL   = ".,video/all";
  public static final String DMS_BOOKMARK_VIDEO_FOLDERS  = ".,video/folders";
  public static final String DMS_BOOKMARK_VIDEO_SERIES= ".,video/series";
  public static final String DMS_BOOKMARK_VIDEO_ALBUMS= ".,video/albums";
  public static final String DMS_BOOKMARK_VIDEO_RATING= ".,video/rating";
  public static final String DMS_BOOKMARK_VIDEO_ACTORS= ".,video/actors";
  public static final String DMS_BOOKMARK_VIDEO_GENRE = ".,video/genre";
  public static final String DMS_BOOKMARK_VIDEO_PLAYLISTS = ".,video/playlists";

  /**
   * This bookmark has no category word, unlike the per-media playlist bookmarks such as
   * ".,music/playlists".
   */
  public static final String DMS_BOOKMARK_PLAYLISTS = ".,playlists";


  /**
   * tm_dmscp_callback_function_j
   *
   * Callback to pass up status changes (contains text-encoded bookmark)
   *
   * \param[out] nContext :
   *    This is the DMSCP context to associate with this function
   * \param[out] nEventType :
   *    The event type of this update
   * \param[out] strCurrentPositionBookmark :
   *    The bookmark of the current position
   */
  public static void tm_dmscp_callback_function_j(int nContext,
                                                  int nEventType, 
                                                  String strCurrentPositionBookmark)
  {
    // The listener is fetched under the lock but invoked after the lock is released, so a slow
    // statusCallback does not block registration or event delivery on other threads.
    tm_dms_cp_statusListenerInterface L = null;
    
    // Look up listener
    synchronized(listeners)
    {
      // Autoboxing turns nContext into an Integer that equals the keys stored with new Integer, so
      // the lookup finds a listener registered for the same number.
      L = listeners.get(nContext);
    }

    // If found, then pass callback
    if (L != null)
    {
      // Events for a context with no listener, whether never registered or already unregistered,
      // skip this call and are dropped without error.
      L.statusCallback(nContext,
                       nEventType, 
                       strCurrentPositionBookmark);
    }
  }
  
  
  
  /**
   * tm_dmscp_register_callback_j
   *
   * Register client status listener for this context.
   *
   * \param[in] nContext :
   *    The DMSCP context to associate with client listener. 
   * \param[in] clientListener :
   *    Client listener, or null to unregister
   *
   * \return Error code.
   */
  static public int tm_dmscp_register_callback_j(int nContext,
                                                 tm_dms_cp_statusListenerInterface clientListener)
  {
    // 0 is the success code (CP_ERR_NO_ERROR in tm_nmc_common_j); each branch overwrites rc with a
    // native result.
    int rc = 0;
    if (clientListener != null)
    {
      // Register listener
      synchronized(listeners)
      {
        // The map entry is written before the native registration, so a callback that arrives
        // during or right after that registration finds the listener. put replaces any listener
        // already held for this context.
        listeners.put(new Integer(nContext), clientListener);
      }

      rc = tm_dmscp_register_callback_jni(nContext);

      // If failure, then unregister listener
      if (rc != 0)
      {
        synchronized(listeners)
        {
          // The rollback removes the entry entirely, so any listener that put just replaced is
          // gone too and the context ends with none. Example: the native call returns 9, the entry
          // is removed, and 9 is returned.
          listeners.remove(new Integer(nContext));
        }
      }
    }
    // Else null -- unregister listener
    else
    {
      // Unregistration runs in the reverse order, native side first, and the map entry is removed
      // whatever code the native call returns.
      rc = tm_dmscp_unregister_callback_jni(nContext);

      // Unregister at java
      synchronized(listeners)
      {
        listeners.remove(new Integer(nContext));
      }
    }

    // 0 means success; any other value is a native status that tm_nmc_common_j.castBoolReturn can
    // print and turn into false.
    return rc;
  }


  /**
   * createContext
   *
   * Create a new DMS CP context.
   *
   * Client should call deleteContext when finished with this
   * context.
   *
   * \return DMS CP context handle on success, 
   *         otherwise Integer.MIN_VALUE
   */
  static public int createContext()
  {
    System.out.println("tm_dms_cp_j.createContext()");

   // Prepare return code
    int rc;

    // Synchronize on reusable context queue
    synchronized (reusableContexts)
    {
      // If there is at least one reusable context, then reuse it
      if (reusableContexts.size() > 0)
      {
        // Remove reusable context from queue
        rc = reusableContexts.removeFirst().intValue();
      }
      // Else, need to create context
      else
      {
        // Holder for the new context
        tm_int32_class_j contextResult = new tm_int32_class_j(Integer.MIN_VALUE);

        // Create context on cp
        if (tm_dmscp_create_context_jni(contextResult) == 0)
        {
          // Native creation runs inside the queue lock, so concurrent createContext calls are
          // serialized end to end. contextResult.Value is read only when the native call returns
          // 0.
          rc = contextResult.Value;
        }
        else
        {
          // Integer.MIN_VALUE is the failure sentinel: deleteContext refuses to queue it, so
          // passing a failed result to deleteContext does not put that value into circulation.
          rc = Integer.MIN_VALUE;
        }
      }
    }

    // A reused id comes from the front of the queue, where deleteContext adds ids, so reuse is
    // last-in first-out. Example: delete 5, then delete 7, and the next two calls return 7 and
    // then 5 without any native call.
    return rc;
  }


  /**
   * deleteContext
   *
   * Delete the given DMS CP context.
   *
   * The context must have been created using the createContext
   * function before calling this function.
   *
   * \param[in] nContext :
   *    The context to tear down
   */
  static public void deleteContext(int nContext)
  {
    System.out.println("tm_dms_cp_j.deleteContext()");

    // Unregister dmscp callback for specified context
    tm_dmscp_register_callback_j(nContext, null);

    // Unless this is a bad context, then it can be added to the reusable
    // context queue
    if (Integer.MIN_VALUE != nContext)
    {
      // Synchronize on reusable contexts
      synchronized (reusableContexts)
      {
        // The listener for this id was unregistered just before, so a later createContext that
        // hands out this id gives its new user a context with no listener until one is registered.
        reusableContexts.addFirst(nContext);
      }
    }
  }


  /*****************************************************************************************************************************
   * Request/Response handling
   *****************************************************************************************************************************/
  public static native int tm_dmscp_search_jni( int nContext, 
                                                String strQuery);

  /**
   * Results other than the status come back through holder objects. Text comes back in a
   * tm_string_class_j, in the same way that createContext reads contextResult.Value after
   * tm_dmscp_create_context_jni fills its tm_int32_class_j.
   */
  public static native 
  int tm_dmscp_extract_metadata_jni( int nContext, 
                                     String strBookmark,
                                     int nHeaderOnly,
                                     int nDetailLevel,
                                     tm_string_class_j metadata);

  /**
   * nFileSize is the only long parameter among these natives, so it can carry sizes beyond the int
   * range that every other numeric argument here uses.
   */
  public static native 
  int tm_dmscp_upload_jni( int nContext, 
                           tm_nmc_uploadListenerInterface listener,
                           String strSource, 
                           String strTarget, 
                           int nOverwrite, 
                           int nTimeout, 
                           tm_string_class_j result,
                           long nFileSize);

  /**
   * Unlike tm_dmscp_upload_jni, this call takes no source path and no file size; only the target,
   * format and type are given.
   */
  public static native 
  int tm_dmscp_upload_playlist_jni( int nContext, 
                                    tm_nmc_uploadListenerInterface listener,
                                    String strTarget, 
                                    int nFileFormat, 
                                    int nPlaylistType,
                                    int nOverwrite, 
                                    int nTimeout, 
                                    tm_string_class_j result);

  /**
   * The only input is the context, so the object affected can only be one that this context
   * already identifies.
   */
  public static native int tm_dmscp_delete_object_jni( int nContext);

  public static native 
  int tm_dmscp_download_jni( int nContext, 
                             tm_nmc_downloadListenerInterface listener,
                             String strUri, 
                             int nOverwrite, 
                             int nTimeout);

  public static native 
  int tm_dmscp_set_metadata_jni( int nContext, 
                            String strUri,
                            int nTitleRoot,
                            String strFields);

  /*****************************************************************************************************************************
   * Structure and navigation of the DMS.
   *****************************************************************************************************************************/
  public static native int tm_dmscp_go_directory_jni( int nContext);

  /**
   * Navigation calls name a target but never a starting point, so the starting point can only come
   * from the context's own state, and separate contexts navigate independently.
   */
  public static native int tm_dmscp_go_parent_jni( int nContext);

  public static native int tm_dmscp_go_home_jni( int nContext);

  public static native int tm_dmscp_go_bookmark_jni( int nContext, 
                                                     String strDescrBookmark);

  public static native int tm_dmscp_go_index_jni( int nContext, 
                                                  int nIndex);

  public static native int tm_dmscp_get_bookmark_jni( int nContext, 
                                                      int bText, 
                                                      tm_string_class_j strBookmark);

  /**
   * A boolean result needs a tm_boolean_class_j holder because the int return value is already
   * taken by the status code.
   */
  public static native int tm_dmscp_is_directory_jni( int nContext, 
                                                      tm_boolean_class_j bIsDirectory);

  /*****************************************************************************************************************************
   * Current directory listing
   *****************************************************************************************************************************/
  public static native int tm_dmscp_load_metadata_jni( int nContext, 
                                                       tm_nmc_metadataListenerInterface listener,
                                                       int nTimeout);

  /**
   * Index, count and level come back through tm_int32_class_j holders for the same reason.
   */
  public static native int tm_dmscp_get_index_jni( int nContext, 
                                                   tm_int32_class_j nIndex);

  public static native int tm_dmscp_get_count_jni( int nContext, 
                                                   tm_int32_class_j nCount);

  public static native int tm_dmscp_get_level_jni( int nContext, 
                                                   tm_int32_class_j nLevel);

  public static native int tm_dmscp_get_metadata_jni( int nContext, 
                                                      int nIndex,
                                                      tm_string_class_j strMetaData);

  public static native int tm_dmscp_get_temp_bookmark_jni( int nContext, 
                                                           tm_string_class_j nUri);

  /*****************************************************************************************************************************
   * Utility functions
   *****************************************************************************************************************************/
  public static native int tm_dmscp_get_device_info_jni( int nContext, 
                                                         int nType,
                                                         tm_string_class_j strInfoString);

  public static native int tm_dmscp_get_levelname_jni( int nContext, 
                                                       int nLevel,
                                                       tm_string_class_j strLevelName);

  public static native int tm_dmscp_get_search_capabilities_jni( int nContext, 
                                                                 int nType,
                                                                 tm_string_class_j strSearchCapabilities);

  public static native int tm_dmscp_get_sort_capabilities_jni( int nContext, 
                                                               int nType,
                                                               tm_string_class_j strSortCapabilities);

  public static native int tm_dmscp_set_sort_option_jni( int nContext, 
                                                         String strSortOption);

  /*****************************************************************************************************************************
   * Control
   *****************************************************************************************************************************/
  public static native int tm_dmscp_ioctl_jni( int nContext,
                                               String strIOCtlString,
                                               int nValue_IIQ,
                                               tm_string_class_j strResult);

  
  /*****************************************************************************************************************************
   * Internals
   *****************************************************************************************************************************/
  // Register internal
  public static native int tm_dmscp_register_callback_jni( int nContext);
  /**
   * Calling these two natives directly changes native registration without touching the Java
   * listener map, which leaves the map and the native side out of step.
   */
  public static native int tm_dmscp_unregister_callback_jni( int nContext);

  // Create/delete context
  public static native int tm_dmscp_create_context_jni( tm_int32_class_j contextResult);
  public static native int tm_dmscp_delete_context_jni( int nContext);

 
  // Statics
  private static HashMap<Integer, tm_dms_cp_statusListenerInterface> listeners =
    new HashMap<Integer, tm_dms_cp_statusListenerInterface>();


  // Reusable context ids
  private static LinkedList<Integer> reusableContexts =
    new LinkedList<Integer>();

}
