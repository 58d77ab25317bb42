/*
 * Joins several cursors into one and decodes the current row's image column into a Bitmap.
 */
package com.pv.twonkyremote.db;

import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ThumbnailCursor extends MergeCursor {

	public ThumbnailCursor(Cursor[] cursors) {
		super(cursors);
	}

	public Bitmap getBitmap() {
		Bitmap bmp = null;
		// Returns null when no image column exists; BitmapFactory also returns null for
		// undecodable bytes.
		if ( getColumnIndex("image") != -1 ) {
			byte[] byt = this.getBlob(this.getColumnIndex("image"));
			bmp = BitmapFactory.decodeByteArray(byt, 0, byt.length);
		}
		return bmp;
	}
}
