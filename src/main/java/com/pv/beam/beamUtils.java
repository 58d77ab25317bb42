/*
 * Resolves a content URI to the file path stored in MediaStore's data column. It returns null when
 * the query gives no cursor or not exactly one row, and closes any cursor it opened.
 */
package com.pv.beam;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class beamUtils {	

	// resolves a content URI to the file path stored in its data column
	static public String getContentName(Context context, Uri uri) {
		Cursor cursor = null;

		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor == null || cursor.getCount() != 1) {
				return null;
			}
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}	
	}
}
