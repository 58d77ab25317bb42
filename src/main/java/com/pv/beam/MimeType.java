/*
 * Maps a MIME type string to a renderer type code, a tab index or a RendererQueue type by
 * substring checks. It also finds a MIME type from a URL's extension through Android's
 * MimeTypeMap. The static mimeType field is shared. Each mapping method stores its argument there
 * before calling MimeTypeContains, which only reads that field, so MimeTypeContains depends on an
 * earlier store. GetRendererFromMimeType combines the two mappings to build a queue for the
 * default renderer.
 */
package com.pv.beam;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pv.twonkyremote.GlobalDeviceManager;
import com.pv.twonkyremote.RendererQueue;
import com.pv.utils.Log;

public class MimeType {

	private final static String TAG = "PVMimeType";
	static private RendererQueue mRendererQueue;
	static RendererQueue.QueueType queueType = RendererQueue.QueueType.UNKNOWN;
	/**
	 * Written by every mapping method and by ExtendedCheckGetMimeType, then read by
	 * MimeTypeContains.
	 */
	private static String mimeType = null;

	/**
	 * Returns audio 1, video 2, image 3, otherwise -1. Audio is tested first, so a string
	 * containing both "audio" and "video" yields 1.
	 */
	public static int SelectRendererTypeFromMimeType(String aMimeType) {
		int returnVal = -1;

		mimeType = aMimeType;
		if (TextUtils.isEmpty(mimeType)) 
			return -1;

		if (MimeTypeContains("audio")) {
			Log.d(TAG, "Audio type");
			returnVal = 1;
		}
		else if (MimeTypeContains("video")) {
			Log.d(TAG, "Video type");
			returnVal = 2;
		}
		else if (MimeTypeContains("image")) {
			Log.d(TAG, "Image type");
			returnVal = 3;
		}

		return returnVal;
	}

	public static RendererQueue.QueueType GetQueueTypeFromMimeType(String aMimeType) {
		RendererQueue.QueueType returnVal = RendererQueue.QueueType.UNKNOWN;

		mimeType = aMimeType;
		if (TextUtils.isEmpty(mimeType)) 
			return RendererQueue.QueueType.UNKNOWN;

		if (MimeTypeContains("audio")) {
			Log.d(TAG, "Audio type");
			returnVal = RendererQueue.QueueType.MUSIC;
		}
		else if (MimeTypeContains("video")) {
			Log.d(TAG, "Video type");
			returnVal = RendererQueue.QueueType.VIDEOS;
		}
		else if (MimeTypeContains("image")) {
			Log.d(TAG, "Image type");
			returnVal = RendererQueue.QueueType.PHOTOS;
		}
		else
			returnVal =  RendererQueue.QueueType.UNKNOWN;

		return returnVal;
	}

	
	/**
	 * Checks the string stored by the most recent mapping call, not an argument.
	 */
	public static boolean MimeTypeContains(String referenceString) {
		String baseStr = referenceString;

		if (mimeType.indexOf(baseStr) == -1) {			
			return false;
		}
		else {
			return true;
		}
	}



	/**
	 * Gives the same ordering as the renderer codes but one lower: audio 0, video 1, image 2,
	 * unknown -1.
	 */
	public static int SelectRendererTabFromMimeType(String aMimeType) {
		int returnVal = -1;

		mimeType = aMimeType;
		if (TextUtils.isEmpty(aMimeType)) {
			Log.e(TAG, "Error in Tab types");
			return -1;			
		}

		if (MimeTypeContains("audio")) {
			Log.d(TAG, "Audio type");
			returnVal = 0;
		}
		else if (MimeTypeContains("video")) {
			Log.d(TAG, "Video type");
			returnVal = 1;
		}
		else if (MimeTypeContains("image")) {
			Log.d(TAG, "Image type");
			returnVal = 2;
		}

		return returnVal;
	}


	/**
	 * For example, "application/pdf" gets code -1, so it becomes renderer type 2 with a VIDEOS
	 * queue. If building the queue throws, null is returned.
	 */
	public static RendererQueue GetRendererFromMimeType(String aMimeType) {
		mRendererQueue = null;
		int rendererType = SelectRendererTypeFromMimeType(aMimeType);

		// unknown types fall back to the video renderer
		if (rendererType == -1) {
			rendererType = 2;
			queueType = RendererQueue.QueueType.VIDEOS;
		}
		else {
			queueType = GetQueueTypeFromMimeType(aMimeType);
		}

		Log.d(TAG, " renderer Q is null");
		try {
			mRendererQueue = new RendererQueue(GlobalDeviceManager.GetDefaultRenderer(rendererType), queueType);
		}
		catch (Exception e) {
			Log.e(TAG, "can not find renderer");
		}

		return mRendererQueue;
	}

	/**
	 * A single extension lookup with no decode or dot retry.
	 */
	static String GetMimeType2(String uri) {
		MimeTypeMap map = MimeTypeMap.getSingleton();

		String type = map.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
		Log.d(TAG, "Mime type is " + type);
		return type;
	}


	/**
	 * The second attempt runs on the percent-decoded URI, only when the raw URI gives no type.
	 */
	static String ExtendedCheckGetMimeType(String uri) {
		mimeType = "";
		String type = null;
		mimeType = getMimeTypeFromUrl(uri);

		if (TextUtils.isEmpty(mimeType)) {
			type = Uri.decode(uri);
			mimeType = getMimeTypeFromUrl(type);
		}

		Log.d(TAG, "Mime type is " + mimeType);
		return mimeType;
	}

	/**
	 * When no extension is extracted, it retries from one character before the last dot. With no
	 * dot, lastIndexOf gives -1, so the whole string is retried. An unknown extension gives null.
	 */
	private static String getMimeTypeFromUrl(String uri) {
		MimeTypeMap myMimeTypeMap = MimeTypeMap.getSingleton();

		// if no extension is found, retry from just before the last dot
		String tempExt = MimeTypeMap.getFileExtensionFromUrl(uri);
		if (TextUtils.isEmpty(tempExt)) {
			int dot = uri.lastIndexOf('.');
			String tmpStr = uri.substring(dot > 1 ? dot-1 : 0);
			tempExt = MimeTypeMap.getFileExtensionFromUrl(tmpStr);
		}
		String myMimetype = myMimeTypeMap.getMimeTypeFromExtension(tempExt.toLowerCase());
		return myMimetype;
	}

	/**
	 * Returns "" rather than null when MimeTypeMap has no extension for the type.
	 */
	public static String getExtensionFromMimeType(String mimeType) {
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String ext;

		ext = map.getExtensionFromMimeType(mimeType);

		// map some extensions to their more common forms
		if (!TextUtils.isEmpty(ext)) {
			if (ext.equals("mpga"))
				ext = "mp3";
			else if (ext.equals("qt"))
				ext = "mov";
			else if (ext.equals("3gpp"))
				ext = "3gp";
		}
		else
			ext = "";
		return ext;
	}
}
