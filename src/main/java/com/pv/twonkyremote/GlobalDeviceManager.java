/*
 * Holds the app's chosen media server and its per-media-type default renderers in static fields,
 * and persists them through Global's network-based preferences. Getters load a cached field from
 * preferences only while it is null. clearNetworkBasedPrefsIfNewNetworkIsDetected nulls those
 * fields to force a reload, while clearAllPreferences sets them to "" and wipes storage. The
 * fallback methods search a server or renderer cursor for the saved bookmark and, when it is
 * absent, save the first local device that is not flagged as Apple as the new default. Media types
 * are plain ints: 0 means all, 1 selects the music fields, 2 video, 3 photo. The proxy helpers
 * open a temporary native control-point context and send it an ioctl.
 */
package com.pv.twonkyremote;

import android.text.TextUtils;

import com.pv.metadata.data.MetadataRecord;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.cursor.NMCRendererCursor;
import com.pv.nmcwrapper.cursor.NMCServerCursor;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

public class GlobalDeviceManager {

	private static final String TAG = "GDM";

	/**
	 * Network id recorded by the last clearNetworkBasedPrefsIfNewNetworkIsDetected call; while it
	 * is null, the next call always clears the cached defaults.
	 */
	public static String mNetworkID = null;
	static private String mLocalRendererBookmark;
	static private String mLocalRendererName;

	// Proxy related
	static private String mLocalServerBookmark;
	/**
	 * Set only by setLocalServerFeatures from the server's "isProxyServer" property;
	 * isLocalServerAProxy also requires a non-null bookmark.
	 */
	static private boolean bIsLocalServerAProxy = false;

	/**
	 * Written by searchForLocalRenderer and read straight afterwards by
	 * doFallbackToLocalRendererIfNeeded to decide whether the fallback worked.
	 */
	static private boolean mIsLocalRendererAvailable = false;
	/**
	 * Return codes shared by doFallbackToLocalServerIfNeeded and
	 * doFallbackToLocalRendererIfNeeded.
	 */
	public static int FALLBACK_SUCCESSFUL = 1;
	public static int FALLBACK_NOT_NEEDED = 2;
	public static int FALLBACK_ERROR = 3;

	// Server
	static private MetadataRecord mDefaultServer = null;

	// Default Renderers info
	private static String mDefaultMusicPlayerBookmark = null;
	private static String mDefaultPhotoPlayerBookmark = null;
	private static String mDefaultVideoPlayerBookmark = null;
	private static String mDefaultMusicPlayerName = null;
	private static String mDefaultPhotoPlayerName = null;
	private static String mDefaultVideoPlayerName = null;
	/**
	 * -2 means not yet loaded; getSelectRendererTabSelection then reads it once from preferences,
	 * defaulting to 0.
	 */
	private static int mCurrentRendererMediaType = -2;

	/**
	 * To detect whether any of the default renderers is available. The app
	 * might chose to go to local playback if everything is unavailable.
	 */
	private static boolean mIsDefaultRendererAvailable = false;

	/**
	 * Renderer records are kept in memory only and never persisted, so they stay null after a
	 * restart until SetDefaultRenderer, updateAllRendererMetadata or updateRendererMetadata fills
	 * them.
	 */
	private static MetadataRecord mMusicRendererMetadata = null;
	private static MetadataRecord mPhotosRendererMetadata = null;
	private static MetadataRecord mVideosRendererMetadata = null;
	/**
	 * Used to determine which of the active/passive queues is being used for the
	 * Media Transfer transactions
	 */
	private static int mTransferActiveQueue = -1; // Default = -1 (Uninitialized)

	private static GlobalDeviceManager sInstance = null;

	/**
	 * Construction runs clearAllPreferences, which also calls Global.clearAllPreferences, so
	 * creating the singleton erases stored defaults.
	 */
	private GlobalDeviceManager() {
		clearAllPreferences();
	}

	/**
	 * Creates the instance on the first call only, so only that first call triggers the preference
	 * wipe done by the constructor.
	 */
	public static GlobalDeviceManager getInstance() throws NMCException {

		if (sInstance == null)
			sInstance = new GlobalDeviceManager();

		return sInstance;
	}

	/**
	 * A null record clears only the in-memory server; stored preferences stay, so GetDefaultServer
	 * then returns the stored bookmark. Bookmark and name are persisted only when non-null, but
	 * the application is always told the bookmark, even a null one.
	 */
	static void SetDefaultServer(MetadataRecord serverInfo) {

		mDefaultServer = serverInfo;

		if (null != serverInfo) {
			String bookmark = serverInfo.getProperty("nmc:bookmark");
			String friendlyName = serverInfo.getProperty("friendlyName");

			if (bookmark != null)
				Global.setNetworkBasedPreferenceString(
						"DefaultServerBookmark", bookmark);

			if (friendlyName != null)
				Global.setNetworkBasedPreferenceString(
						"DefaultServerName", friendlyName);

			TwonkyRemoteApplication.getInstance().setCurrentServer(bookmark);
		}
	}

	/**
	 * The name is persisted even when no server record is held, so GetDefaultServerName returns it
	 * from preferences in that case.
	 */
	static void changeDefaultServerName(String newName) {
		Global.setNetworkBasedPreferenceString(
				"DefaultServerName", newName);

		if (mDefaultServer != null)
			mDefaultServer.setProperty("friendlyName", newName);
	}

	/**
	 * Field and preference both hold 1 or 0, so GetTransferActiveQueue never has to reload after
	 * this call.
	 */
	static void SetTransferActiveQueue(boolean bSet) {

		if (bSet)
			mTransferActiveQueue = 1;
		else
			mTransferActiveQueue = 0;
		Global.setPreferenceInt(
				"TransferActiveQueue", mTransferActiveQueue);
	}

	/**
	 * -1 means not yet loaded; an absent preference defaults to 1, so a fresh install reports
	 * true.
	 */
	static boolean GetTransferActiveQueue() {

		if (mTransferActiveQueue == -1)
			mTransferActiveQueue = Global
					.getPreferenceInt("TransferActiveQueue",
							1);

		return mTransferActiveQueue > 0;
	}

	/**
	 * Type -1 and any value other than 0 to 3 are ignored. Type 0 recurses for 1, 3 and 2, so all
	 * three slots get the same bookmark, name and metadata. Each concrete type updates its memory
	 * fields first and then persists bookmark and name.
	 */
	static void SetDefaultRenderer(String aRendererBookmark,
			String aFriendlyName, int aMediaType, MetadataRecord metadata) {

		if (aMediaType == -1) {
			return;
		} else if (aMediaType == 0) {

			// If "ALL" is selected, set it for all media types
			SetDefaultRenderer(aRendererBookmark, aFriendlyName,
					1,
					metadata);
			SetDefaultRenderer(aRendererBookmark, aFriendlyName,
					3,
					metadata);
			SetDefaultRenderer(aRendererBookmark, aFriendlyName,
					2,
					metadata);

		} else if (aMediaType == 1) {
			mMusicRendererMetadata = metadata;
			mDefaultMusicPlayerBookmark = aRendererBookmark;
			mDefaultMusicPlayerName = aFriendlyName;
			Global.setNetworkBasedPreferenceString(
					"DefaultAudioPlayerBookmark",
					mDefaultMusicPlayerBookmark);
			Global.setNetworkBasedPreferenceString(
					"DefaultAudioPlayerName",
					mDefaultMusicPlayerName);
		} else if (aMediaType == 3) {
			mPhotosRendererMetadata = metadata;
			mDefaultPhotoPlayerBookmark = aRendererBookmark;
			mDefaultPhotoPlayerName = aFriendlyName;
			Global.setNetworkBasedPreferenceString(
					"DefaultPhotoPlayerBookmark",
					mDefaultPhotoPlayerBookmark);
			Global.setNetworkBasedPreferenceString(
					"DefaultPhotoPlayerName",
					mDefaultPhotoPlayerName);
		} else if (aMediaType == 2) {
			mVideosRendererMetadata = metadata;
			mDefaultVideoPlayerBookmark = aRendererBookmark;
			mDefaultVideoPlayerName = aFriendlyName;
			Global.setNetworkBasedPreferenceString(
					"DefaultVideoPlayerBookmark",
					mDefaultVideoPlayerBookmark);
			Global.setNetworkBasedPreferenceString(
					"DefaultVideoPlayerName",
					mDefaultVideoPlayerName);
		}
	}

	/**
	 * Prefers the held record's bookmark; without a record it falls back to the stored preference.
	 */
	public static String GetDefaultServer() {
		return (null == mDefaultServer) ? (Global
				.getNetworkBasedPreferenceString(
						"DefaultServerBookmark", null)) : mDefaultServer
				.getProperty("nmc:bookmark");
	}

	/**
	 * True only for a manufacturer exactly "PacketVideo" or "Vodafone", or one containing
	 * "Microsoft". It is false while no server record is held, even if a bookmark is stored.
	 */
	public static boolean defaultServerSupportsTabBrowse() {
		// Only servers from these manufacturers support browsing by tabs
		boolean supported = false;
		if (mDefaultServer != null) {
			String mfr = mDefaultServer.getProperty("manufacturer");
			if (mfr != null
					&& (mfr.equals("PacketVideo") || mfr.equals("Vodafone") || mfr
							.contains("Microsoft"))) {
				supported = true;
			}
		}
		return supported;
	}

	static int getSelectRendererTabSelection() {
		if (mCurrentRendererMediaType == -2)
			mCurrentRendererMediaType = Global.getPreferenceInt(
					"CurrentRendererMediaType", 0);

		return mCurrentRendererMediaType;
	}

	/**
	 * Persisted together with the field so the cached value and preference agree.
	 */
	static void setSelectRendererTabSelection(int aType) {
		mCurrentRendererMediaType = aType;

		Global.setPreferenceInt("CurrentRendererMediaType",
				mCurrentRendererMediaType);
	}

	/**
	 * Reads memory only, with no preference fallback; type 0 and unknown types return null.
	 */
	public static MetadataRecord GetDefaultRendererMetadata(int aMediaType) {
		if (aMediaType == 1)
			return mMusicRendererMetadata;
		else if (aMediaType == 3)
			return mPhotosRendererMetadata;
		else if (aMediaType == 2)
			return mVideosRendererMetadata;

		return null;
	}

	/**
	 * For type 0 the three bookmarks are compared: music "A", photo "A", video "A" gives "A",
	 * while "A", "A", "B" or any null gives "". Type 0 therefore never returns null, and unknown
	 * types return null. A field set to "" by clearAllPreferences is not reloaded, because only
	 * null triggers the read.
	 */
	public static String GetDefaultRenderer(int aMediaType) {

		Log.d(TAG, "GetDefaultRenderer with " + aMediaType);
		String rend = null;
		if (aMediaType == 0) {
			String strM = GetDefaultRenderer(1);
			String strP = GetDefaultRenderer(3);
			String strV = GetDefaultRenderer(2);
			if ((strM != null) && (strP != null) && (strV != null)
					&& (strM.equals(strP)) && strM.equals(strV))
				rend = strM;
			else
				rend = "";
		} else if (aMediaType == 1) {
			if (mDefaultMusicPlayerBookmark == null)
				mDefaultMusicPlayerBookmark = Global
						.getNetworkBasedPreferenceString(
								"DefaultAudioPlayerBookmark", null);
			rend = mDefaultMusicPlayerBookmark;
		} else if (aMediaType == 3) {
			if (mDefaultPhotoPlayerBookmark == null)
				mDefaultPhotoPlayerBookmark = Global
						.getNetworkBasedPreferenceString(
								"DefaultPhotoPlayerBookmark", null);
			rend = mDefaultPhotoPlayerBookmark;
		} else if (aMediaType == 2) {
			if (mDefaultVideoPlayerBookmark == null)
				mDefaultVideoPlayerBookmark = Global
						.getNetworkBasedPreferenceString(
								"DefaultVideoPlayerBookmark", null);
			rend = mDefaultVideoPlayerBookmark;
		}
		return rend;
	}

	public static String GetDefaultServerName() {
		return (null == mDefaultServer) ? (Global
				.getNetworkBasedPreferenceString(
						"DefaultServerName", null)) : mDefaultServer
				.getProperty("friendlyName");
	}

	/**
	 * True when all three names equal the localized local-player string, or otherwise when all
	 * three bookmarks agree on a non-empty value; a mismatch yields "" from GetDefaultRenderer(0)
	 * and fails the length check.
	 */
	public static boolean isSamePlayerForAllContent() {

		boolean b = false;
		String name = GetDefaultRendererName(0);
		if (name != null
				&& name.equals(TwonkyRemoteApplication.getInstance().getString(
						R.string.local_player)))
			b = true;
		else {
			name = GetDefaultRenderer(0);
			if (name != null && name.length() > 0)
				b = true;
		}
		return b;
	}

	/**
	 * Same agreement rule and lazy loading as GetDefaultRenderer, applied to friendly names.
	 */
	public static String GetDefaultRendererName(int aMediaType) {
		String rend = null;
		if (aMediaType == 0) {
			String strM = GetDefaultRendererName(1);
			String strP = GetDefaultRendererName(3);
			String strV = GetDefaultRendererName(2);
			if ((strM != null) && (strP != null) && (strV != null)
					&& (strM.equals(strP)) && strM.equals(strV))
				rend = strM;
			else
				rend = "";
		}
		if (aMediaType == 1) {
			if (mDefaultMusicPlayerName == null)
				mDefaultMusicPlayerName = Global
						.getNetworkBasedPreferenceString(
								"DefaultAudioPlayerName", null);
			rend = mDefaultMusicPlayerName;
		} else if (aMediaType == 3) {
			if (mDefaultPhotoPlayerName == null)
				mDefaultPhotoPlayerName = Global
						.getNetworkBasedPreferenceString(
								"DefaultPhotoPlayerName", null);
			rend = mDefaultPhotoPlayerName;
		} else if (aMediaType == 2) {
			if (mDefaultVideoPlayerName == null)
				mDefaultVideoPlayerName = Global
						.getNetworkBasedPreferenceString(
								"DefaultVideoPlayerName", null);
			rend = mDefaultVideoPlayerName;
		}
		return rend;
	}

	/**
	 * Null and "" both count as not saved.
	 */
	public static boolean isDefaultServerSaved() {
		boolean b = false;
		String def = GetDefaultServer();
		b = (def == null ? false : !def.equals(""));
		return b;
	}

	/**
	 * Checks only the music slot, so a saved photo or video renderer alone gives false.
	 */
	public static boolean isDefaultRendererSaved() {
		boolean b = false;
		String def = GetDefaultRenderer(1);
		b = (def == null ? false : !def.equals(""));
		return b;
	}

	/**
	 * On a hit, mDefaultServer is replaced by the cursor's current record for that bookmark; on a
	 * miss it is left unchanged. An unset bookmark gives -1 from cursorIndexOf and so counts as
	 * unavailable. The cursor is left moved to the found row.
	 */
	public static boolean isDefaultServerAvailable(NMCServerCursor cursor) {
		boolean b = false;

		Log.d(TAG, "isDefaultServerAvailable");
		int index = cursorIndexOf(cursor, "nmc:bookmark", GetDefaultServer());
		if (index >= 0) {
			Log.d(TAG, "YES");
			cursor.moveToPosition(index);
			mDefaultServer = cursor.getItemData();
			b = (mDefaultServer != null);
		} else
			Log.d(TAG, "NO");

		return b;
	}

	public static boolean isDefaultServerLocal() {

		if (mDefaultServer != null) {
			// Tested before isLocalDevice, so a device flagged both Apple and local counts as not
			// local.
			String isApple = mDefaultServer.getProperty("isAppleDevice");
			if (isApple != null && isApple.equals("true")) {
				return false;
			}

			String isLocal = mDefaultServer.getProperty("isLocalDevice");
			if (isLocal != null && isLocal.equals("true"))
				return true;
		}

		return false;
	}

	/**
	 * Uses the server variant of cursorIndexOfIgnoreApple, which looks only at the first local
	 * match; if that one is Apple, null is returned even when another local server follows.
	 */
	public static MetadataRecord searchForLocalServer(NMCServerCursor cursor) {
		MetadataRecord server = null;

		int index = -1;

		if (cursor != null)
			index = cursorIndexOfIgnoreApple(cursor, "isLocalDevice", "true");

		if (index >= 0 && cursor.moveToPosition(index)) {
			server = cursor.getItemData();
		}
		return server;
	}

	/**
	 * A successful fallback goes through SetDefaultServer, so the local server is also persisted
	 * and passed to the application.
	 */
	public static int doFallbackToLocalServerIfNeeded(NMCServerCursor cursor) {

		if (isDefaultServerAvailable(cursor)) {
			return FALLBACK_NOT_NEEDED;
		} else {
			MetadataRecord server = searchForLocalServer(cursor);
			if (server != null) {
				// Set this Local server as the default Server.
				SetDefaultServer(server);
				return FALLBACK_SUCCESSFUL;
			} else
				return FALLBACK_ERROR;
		}

	}

    /**
     * Finds the first non-Apple local renderer; if its bookmark is the app's local image DMR, it
     * searches again one row later. Example: rows [image DMR, Apple local, other local] give 0,
     * then skip 1, then return 2. If no second one exists, index is -1 and the fields below are
     * reset. On success the cursor stays on the chosen row.
     */
    public static MetadataRecord searchForLocalRenderer(NMCRendererCursor cursor) {
        MetadataRecord rnd = null;

        int index = cursorIndexOfIgnoreApple(cursor, "isLocalDevice", "true", 0);
        // Local DMR has been found for displaying photos, but we also want to
        // find a local DMR for music and video playback

        if (index >= 0 && cursor.moveToPosition(index)) {
            mLocalRendererBookmark = cursor.getString(cursor
                    .getColumnIndex("nmc:bookmark"));
            if (mLocalRendererBookmark != null
                    && mLocalRendererBookmark.equals(TwonkyRemoteApplication
                    .getInstance().GetLocalImageDmrBookmark())) {
                Log.d("MB",
                        "Found local PHOTO Renderer, but we want the other local renderer");
                // Check if there is any other local renderer
                index = cursorIndexOfIgnoreApple(cursor, "isLocalDevice", "true",
                        index + 1);
            }
        }

        if (index >= 0 && cursor.moveToPosition(index)) {
            mLocalRendererBookmark = cursor.getString(cursor
                    .getColumnIndex("nmc:bookmark"));
            if (mLocalRendererBookmark != null
                    && mLocalRendererBookmark.equals(TwonkyRemoteApplication
                    .getInstance().GetLocalImageDmrBookmark()))
                Log.d("MB", "Found local PHOTO Renderer, the one we want");

            mLocalRendererName = cursor.getString(cursor
                    .getColumnIndex("friendlyName"));
            rnd = cursor.getItemData();
            mIsLocalRendererAvailable = true;
        } else {
            // reset the local render name and bookmark because it might not be
            // active
            mLocalRendererBookmark = "";
            mLocalRendererName = "";
            mIsLocalRendererAvailable = false;
        }
        return rnd;
    }


	/**
	 * The availability check runs before the force flag is tested, so mIsDefaultRendererAvailable
	 * is refreshed even when forced. On success, music and video get the found renderer, and photo
	 * gets the app's local image DMR bookmark under the same name. All three take
	 * cursor.getItemData() from the row searchForLocalRenderer left the cursor on, and the tab
	 * selection becomes 0 (all).
	 */
	public static int doFallbackToLocalRendererIfNeeded(
			NMCRendererCursor cursor, boolean bForceFallback) {
		Log.d(TAG, "doFallbackToLocalRendererIfNeeded");
		if (isAnyDefaultRendererAvailable(cursor) && !bForceFallback) {
			Log.d(TAG, " Renderer FALLBACK_NOT_NEEDED");
			return FALLBACK_NOT_NEEDED;
		} else {
			searchForLocalRenderer(cursor);
			if (mIsLocalRendererAvailable) {
				// Default the audio and video players to the local DMR that
				// was found.
				SetDefaultRenderer(mLocalRendererBookmark, mLocalRendererName,
						1,
						cursor.getItemData());
				SetDefaultRenderer(mLocalRendererBookmark, mLocalRendererName,
						2,
						cursor.getItemData());

				// The photo player uses the local image renderer bookmark
				// together with the name of the local DMR that was found
				SetDefaultRenderer(TwonkyRemoteApplication.getInstance()
						.GetLocalImageDmrBookmark(), mLocalRendererName,
						3,
						cursor.getItemData());
				setSelectRendererTabSelection(0);
				Log.d(TAG, "Renderer FALLBACK_SUCCES");
				return FALLBACK_SUCCESSFUL;
			} else {
				Log.d(TAG, "Renderer FALLBACK_ERROR");
				return FALLBACK_ERROR;
			}
		}
	}

	/**
	 * Each slot's metadata is replaced only when its bookmark is found, so slots not found keep
	 * their earlier record. The photo slot falls back to the app's local video renderer bookmark
	 * when its own bookmark is missing.
	 */
	public static void updateAllRendererMetadata(NMCRendererCursor cursor) {
		if (cursor != null) {
			int index = cursorIndexOf(cursor, "nmc:bookmark",
					GetDefaultRenderer(1));

			if (index >= 0 && cursor.moveToPosition(index))
				mMusicRendererMetadata = cursor.getItemData();

			index = cursorIndexOf(cursor, "nmc:bookmark",
					GetDefaultRenderer(2));

			if (index >= 0 && cursor.moveToPosition(index))
				mVideosRendererMetadata = cursor.getItemData();

			index = cursorIndexOf(cursor, "nmc:bookmark",
					GetDefaultRenderer(3));
			if (index == -1) { // Check for the local player incase it is not
				// found from before.
				index = cursorIndexOf(cursor, "nmc:bookmark",
						TwonkyRemoteApplication.getInstance()
								.getLocalVideoRendererBookmark());
			}
			if (index >= 0 && cursor.moveToPosition(index))
				mPhotosRendererMetadata = cursor.getItemData();

		}

	}

	/**
	 * Types other than 1 to 3 are ignored; a null record clears that slot.
	 */
	public static void updateRendererMetadata(MetadataRecord m, int mediaType) {
		switch (mediaType) {
		case 1:
			mMusicRendererMetadata = m;
			break;
		case 2:
			mVideosRendererMetadata = m;
			break;
		case 3:
			mPhotosRendererMetadata = m;
			break;
		}
	}

	/**
	 * Short-circuits at the first default found; null or empty bookmarks count as not found. Also
	 * caches the result in mIsDefaultRendererAvailable.
	 */
	static boolean isAnyDefaultRendererAvailable(NMCRendererCursor cursor) {
		if (cursor != null) {
			mIsDefaultRendererAvailable = (cursorIndexOf(cursor,
					"nmc:bookmark",
					GetDefaultRenderer(1)) >= 0)
					|| (cursorIndexOf(cursor, "nmc:bookmark",
							GetDefaultRenderer(2)) >= 0)
					|| (cursorIndexOf(cursor, "nmc:bookmark",
							GetDefaultRenderer(3)) >= 0);
		} else {
			mIsDefaultRendererAvailable = false;
		}
		return mIsDefaultRendererAvailable;
	}

	static boolean isDefaultRendererAvailable(NMCRendererCursor cursor,
			int aMediaType) {
		return cursorIndexOf(cursor, "nmc:bookmark",
				GetDefaultRenderer(aMediaType)) >= 0;
	}

	/**
	 * Starts the search at row 0.
	 */
	public static int cursorIndexOf(NMCRendererCursor cursor, String aColumn,
			String aSearchString) {
		return cursorIndexOf(cursor, aColumn, aSearchString, 0);
	}

	/**
	 * Returns -1 without touching the cursor when it is null or the search string is null or
	 * empty, which lets callers pass unset bookmarks directly.
	 */
	public static int cursorIndexOf(NMCRendererCursor cursor, String aColumn,
			String aSearchString, int aStartIndex) {
		int res = -1;
		if ((cursor != null) && (aSearchString != null)
				&& (aSearchString.length() != 0)) {
			res = cursor.indexOf(aColumn, aSearchString, aStartIndex);
		}
		return res;
	}

	/**
	 * Same guard as the renderer version, but the server cursor search takes no start index.
	 */
	public static int cursorIndexOf(NMCServerCursor cursor, String aColumn,
			String aSearchString) {
		int res = -1;
		if ((cursor != null) && (aSearchString != null)
				&& (aSearchString.length() != 0)) {
			res = cursor.indexOf(aColumn, aSearchString);
		}
		return res;
	}

    /**
     * Each Apple match restarts the search one row past it. Example: matches at 2 (Apple) and 5
     * check 2, search from 3 and return 5. It returns -1 when no non-Apple match remains or a move
     * fails, and it leaves the cursor on the returned row.
     */
    public static int cursorIndexOfIgnoreApple(NMCRendererCursor cursor, String column, String what, int startingPos) {
        int index = -1;
        index = cursorIndexOf(cursor, column, what, startingPos);
        while (index >= 0 && cursor.moveToPosition(index)) {
            String isApple = cursor.getString(cursor.getColumnIndex("isAppleDevice"));
            if (!TextUtils.isEmpty(isApple) && isApple.equalsIgnoreCase("true")) {
                index = cursorIndexOf(cursor, column, what, index +1);
            } else {
                return index;
            }
        }
        return -1;
    }

	/**
	 * Checks only the first match: an Apple device, or a failed move, gives -1 instead of
	 * continuing the search.
	 */
	public static int cursorIndexOfIgnoreApple(NMCServerCursor cursor,
			String column, String what) {
		int index = -1;
		index = cursorIndexOf(cursor, column, what);
		if (index >= 0 && cursor.moveToPosition(index)) {
			String isApple = cursor.getString(cursor
					.getColumnIndex("isAppleDevice"));
			if (!TextUtils.isEmpty(isApple) && isApple.equalsIgnoreCase("true")) {
				index = -1;
			}
		} else {
			index = -1;
		}
		return index;
	}

	/**
	 * Fields become "" rather than null, so the lazy getters will not reload them from
	 * preferences. mTransferActiveQueue, mCurrentRendererMediaType, the renderer metadata and
	 * mNetworkID are not reset here.
	 */
	public static void clearAllPreferences() {

		mDefaultServer = null;

		// Renderers
		mDefaultMusicPlayerBookmark = "";
		mDefaultMusicPlayerName = "";
		mDefaultPhotoPlayerBookmark = "";
		mDefaultPhotoPlayerName = "";
		mDefaultVideoPlayerBookmark = "";
		mDefaultVideoPlayerName = "";
		mLocalRendererBookmark = "";
		mLocalRendererName = "";

		// Proxy
		mLocalServerBookmark = "";
		bIsLocalServerAProxy = false;

		Global.clearAllPreferences();
	}

	/**
	 * On a changed id, or none recorded yet, cached values become null so the next getter reloads
	 * them through Global's network-based preferences. Example: the first call, with a null id,
	 * clears; a later call with the same id keeps the cache. The id is recorded on every call.
	 */
	public static void clearNetworkBasedPrefsIfNewNetworkIsDetected() {
		if (mNetworkID == null
				|| !mNetworkID.equals(TwonkyRemoteApplication.getNetworkId())) {
			mDefaultServer = null;

			// Renderers
			mDefaultMusicPlayerBookmark = null;
			mDefaultMusicPlayerName = null;
			mDefaultPhotoPlayerBookmark = null;
			mDefaultPhotoPlayerName = null;
			mDefaultVideoPlayerBookmark = null;
			mDefaultVideoPlayerName = null;
		}

		mNetworkID = TwonkyRemoteApplication.getNetworkId();
	}

	public static String getLocalServerBookmark() {
		return mLocalServerBookmark;
	}

	/**
	 * This function returns true if the local server is also a proxy server
	 * 
	 * @return A boolean flag which is true or false depending on the status
	 * */
	public static boolean isLocalServerAProxy() {
		// After clearAllPreferences the bookmark is "" and passes the null check, but the flag is
		// then false.
		return ((bIsLocalServerAProxy) && (mLocalServerBookmark != null));
	}

	/**
	 * Returns true only when both the context creation and the proxy ioctl return 0. A creation
	 * failure is wrapped in an NMCException that is caught at once just to print its trace.
	 * GetNMCState is queried only to log the resulting mode. The context is deleted at the end of
	 * the branch that created it.
	 */
	public static boolean setProxyServer(String aServerBookmark, boolean action) {
		int err = 0;
		boolean aResult = true;
		final String DMSCP_PROXY_ACTION;

		// Create a temp cp_context
		tm_int32_class_j context = new tm_int32_class_j(0);
		err = tm_dms_cp_j.tm_dmscp_create_context_jni(context);

		if (0 != err) {
			try {
				throw new NMCException("Error creating new context.", err);
			} catch (NMCException e) {
				e.printStackTrace();
				aResult = false;
			}
		} else {

			// Using this new context goto the preferred bookmark
			tm_dms_cp_j.tm_dmscp_go_bookmark_jni(context.Value, aServerBookmark);

			tm_string_class_j strIoctlResult = new tm_string_class_j(
					new String());

			if (true == action)
				DMSCP_PROXY_ACTION = "EnableDMSProxy";
			else
				DMSCP_PROXY_ACTION = "DisableDMSProxy";
			// Enable or disable the proxy on this server

			err = tm_dms_cp_j.tm_dmscp_ioctl_jni(context.Value,
					DMSCP_PROXY_ACTION, 0, strIoctlResult);
			if (err != 0) {
				Log.w(TAG, "Can not set Proxy Server" + String.valueOf(err));
				aResult = false;
			} else {
				Log.w(TAG, "local server set as proxy");
				err = tm_dms_cp_j.tm_dmscp_ioctl_jni(context.Value,
						"GetNMCState", 0, strIoctlResult);
				Log.i(TAG, "local server in " + strIoctlResult.Value + " mode");
			}

			tm_dms_cp_j.tm_dmscp_delete_context_jni(context.Value);
		}

		return aResult;
	}

	/**
	 * A null record is ignored; the flag is true only when "isProxyServer" is exactly "true",
	 * while the bookmark may be stored as null.
	 */
	public static void setLocalServerFeatures(MetadataRecord srv) {
		if (srv != null) {
			mLocalServerBookmark = srv.getProperty("nmc:bookmark");
			bIsLocalServerAProxy = "true".equals(srv.getProperty("isProxyServer")) ? true : false;
		}
	}

	/**
	 * Makes no native call and returns false unless the local server is known to be a proxy.
	 */
	static boolean setLocalProxyServer(boolean action) {

		return (isLocalServerAProxy() ? setProxyServer(
				GlobalDeviceManager.getLocalServerBookmark(), action) : false);

	}

}
