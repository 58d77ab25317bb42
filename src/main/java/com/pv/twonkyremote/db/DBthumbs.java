/*
 * Caches thumbnail bitmaps in an SQLite table keyed by URI, storing the compressed image bytes
 * with size, creation time, last read time and read count. open() must run before the query
 * methods, since mDb is only assigned in openDB(). A read through getThumb() decodes the row,
 * raises its read count and writes the new figures to the row. It also records them in the
 * in-memory mPendingStats list, which closeDB() writes back in one transaction. insert() replaces
 * any row with the same URI, and when that write fails, for example once the database reaches
 * DB_MAX_SIZE, it purges the least recently read half of the table.
 */
package com.pv.twonkyremote.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.metadata.data.BitmapCache;
import com.pv.utils.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class DBthumbs implements BitmapCache
{
	public static final String TAG = "DBthumbs";
	/**
	 * Raising this number makes the helper's onUpgrade drop and recreate the table, discarding
	 * every cached thumbnail.
	 */
	private static final int DATABASE_VERSION = 2;
	
	public static final String THUMBNAILS_TABLE = "thumbs";
	private static final String CREATE_THUMBNAILS_TABLE = "CREATE TABLE IF NOT EXISTS " + THUMBNAILS_TABLE +
														  " (uri VARCHAR PRIMARY KEY, image BLOB NOT NULL," +
														  " type TEXT NOT NULL, tag VARCHAR," + 
														  " bytecount LONG NOT NULL DEFAULT 0," +
														  " createtime LONG NOT NULL DEFAULT 0," +
														  " lastgettime LONG NOT NULL DEFAULT 0," +
														  " totalgetcount LONG NOT NULL DEFAULT 0);";

	public static final String KEY_SEQNO = "_id";
	public static final String KEY_URI = "uri";
	public static final String KEY_IMG = "image";
	public static final String KEY_CREATETIME = "createtime";
	public static final String KEY_BYTECOUNT = "bytecount";
	public static final String KEY_LASTGETTIME = "lastgettime";
	public static final String KEY_TOTALGETCOUNT = "totalgetcount";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TAG = "tag";
	
	/**
	 * Columns read by the thumbnail queries; tag is left out, so only Tag(uri) reads it.
	 */
	public static final String[] mColumns = { KEY_URI, KEY_IMG, KEY_TYPE, 
											  KEY_BYTECOUNT, KEY_CREATETIME,
											  KEY_LASTGETTIME, KEY_TOTALGETCOUNT };

	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	/**
	 * Guards openDB() and closeDB() so the helper opens and closes the database once per cycle,
	 * and pending stats are flushed only while a handle is open.
	 */
	private boolean opened = false;
	/**
	 * Stay 0 until setPreferredSize() is called; they are only reported to BitmapCache callers and
	 * play no part in storing or decoding.
	 */
	private int mPreferredWidth = 0;
	private int mPreferredHeight = 0;
	/**
	 * Read figures recorded by getCacheThumbnailFromCursor(), at most one per URI, kept until
	 * flushUsageStats() writes them on close.
	 */
	private ArrayList<UsageStat> mPendingStats = new ArrayList<UsageStat>();

	/**
	 * Only builds the helper; nothing is opened until open() or getHandle() is called.
	 */
	public DBthumbs(Context ctx)
	{
		this.mCtx = ctx;
		mDbHelper = new DatabaseHelper(mCtx);
	}
	
	/**
	 * 
	 * Call this function if corruption is detected in the database.  This
	 * will remove the corrupt database and re-create an empty one.
	 */
	public void reset() {
		// openDB() runs first so mDb exists, then onUpgrade with equal versions drops the table
		// and recreates it empty; the database is left closed, so open() must be called again
		// before further queries.
		openDB();
		mDbHelper.onUpgrade(mDb, DATABASE_VERSION, DATABASE_VERSION);
		closeDB();
	}

	public DBthumbs open() throws SQLException
	{
		openDB();
		return this;
	}

	private SQLiteDatabase openDB()
	{
		// getWritableDatabase() is called only on the first open and later calls reuse mDb. The
		// size cap and the CREATE TABLE IF NOT EXISTS run on every call, the latter doing nothing
		// once the table exists.
		if (!this.opened)
		{
			mDb = mDbHelper.getWritableDatabase();
		}
		opened = true;
		mDb.setMaximumSize(DBconstants.DB_MAX_SIZE);
		mDb.execSQL(CREATE_THUMBNAILS_TABLE);
		return mDb;
	}
	

	/**
	 * 
	 * Shrink the database by purging the oldest thumbnails.
	 * 
	 * @param percent the database should be shrunk by
	 */
	public void shrinkBy(int percent)
	{
		if (percent == 100) { // shrink by 100%, recreate database
			reset();
		}
		else if ((percent > 0) && (percent < 100))
		{
			try {
				// nRecs is how many rows to keep. Example: 200 rows with percent 50 gives
				// 200*50/100 = 100; rows are sorted newest read first, position 100 is the 101st
				// row, and every row read strictly before it is deleted, so rows sharing its
				// timestamp survive and at most 99 go.
				int nRecs = (getRecordCount() * (100 - percent)) / 100;
				String sortOrder = KEY_LASTGETTIME + DBconstants.DB_SORT_DESCENDING;
				String[] cols = { KEY_LASTGETTIME };
				Cursor cur = mDb.query(THUMBNAILS_TABLE, cols, null, null, null, null, sortOrder);
				long t;
				try {
					// With an empty table moveToPosition fails and getLong throws; the catch below
					// swallows it and the table is left untouched.
					cur.moveToPosition(nRecs); // move to the first timestamp of a valid bitmap to keep
					t = cur.getLong(cur.getColumnIndex(KEY_LASTGETTIME));
				} finally {
					cur.close();
				}
				
				int n = mDb.delete(THUMBNAILS_TABLE, KEY_LASTGETTIME + " < " + t, null);
				Log.w(TAG, "Database shrunk, " + n + " oldest bitmaps purged.");
			} catch (Exception e) {
				// ignore, just means not enough room
			}
		}
	}
	
	
	/************************************************************
	 *
	 * 					BitmapCache Methods
	 * 
	 ************************************************************/
	
	/**
	 * 
	 * Implementation of the BitmapCache.cacheBitmap() method
	 */
	@Override
	public boolean cacheBitmap(String uri, String type, Bitmap bitmap)
	{
		CacheThumbnail thumb = new CacheThumbnail(bitmap, uri, type);
		// insert() returns the new row id or -1, so any failed write, including one that triggered
		// a shrink, reports false.
		return (insert(thumb) > 0);
	}
	
	
	/**
	 * 
	 * Implementation of the BitmapCache.getBitmap() method
	 */
	@Override
	public Bitmap getBitmap(String uri) throws Throwable
	{
		CacheThumbnail thumb = getThumb(uri);
		// getThumb() counts this as a read, updating the row and the pending stats.
		return thumb != null ? thumb.getBitmap() : null;
	}


	/**
	 * 
	 * Implementation of the BitmapCache.isCached() method
	 */
	@Override
	public boolean isCached(String uri) throws Throwable
	{
		// Goes through getThumb(), so a check also decodes the bitmap and counts as a read.
		return getThumb(uri) != null;
	}
	
	
	/**
	 * 
	 * Sets the preferred thumbnail size.
	 */
	public void setPreferredSize(int width, int height)
	{
		this.mPreferredWidth = width;
		this.mPreferredHeight = height;
	}
	
	
	/**
	 * 
	 * Implementation of the BitmapCache.getPreferredWidth() method
	 */
	@Override
	public int getPreferredWidth()
	{
		return this.mPreferredWidth;
	}
	
	
	/**
	 * 
	 * Implementation of the BitmapCache.getPreferredHeight() method
	 */
	@Override
	public int getPreferredHeight()
	{
		return this.mPreferredHeight;
	}
	
	
	/************************************************************
	 *
	 * 					End BitmapCache Methods
	 * 
	 ************************************************************/
	

	public int getRecordCount()
	{
		// Returns 0 both for an empty table and when the query fails.
		int retVal = 0;
		try {
			String[] cols = { "COUNT(*) AS n" };
			Cursor cur = mDb.query(THUMBNAILS_TABLE, cols, null, null, null, null, null, null);
			if (cur.moveToFirst()) {
				retVal = cur.getInt(cur.getColumnIndex("n"));
			}
			cur.close();
		} catch (Exception e) {
			// no op
		}
		return retVal;
	}	
	

	/**
	 * 
	 * Return this database handle.
	 */
	public SQLiteDatabase getHandle()
	{
		// Opens the database if it is not already open, so callers may use this in place of
		// open().
		return openDB();
	}


	public void close()
	{
		closeDB();
	}


	private void closeDB()
	{
		if (opened)
		{
			// Pending stats are written before the helper closes, because flushUsageStats() needs
			// mDb.
			flushUsageStats();
			mDbHelper.close();
		}
		opened = false;
	}


	public boolean Tag(String uri, String tag)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_TAG, tag);
		boolean retVal = false;
		try {
			// Single quotes in the URI are doubled so it can sit inside the SQL string literal;
			// the result is true only when a row with that URI exists.
			retVal = (mDb.update(THUMBNAILS_TABLE, args, "uri= '" + uri.replace("'", "''") + "'", null) > 0);
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}


	public String Tag(String uri)
	{
		// Returns "" when no row matches or the query fails; a matching row with no tag gives null
		// from getString.
		String retVal = "";
		String[] col = { KEY_TAG };
		try {
			Cursor cur = mDb.query(true, THUMBNAILS_TABLE, col,
					"uri='" + uri.replace("'", "''") + "'", null, null, null,
					null, null);
			if (cur.moveToFirst()) {
				retVal =  cur.getString(cur.getColumnIndex(KEY_TAG));
			}
			cur.close();
		} catch (Exception e) {
			retVal = "";
		}
		return retVal;
	}

	public long insert(CacheThumbnail thumbnail)
	{
		ContentValues cv = new ContentValues();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// "jpg" in any letter case is stored as JPEG. Every other type, including "png" and none,
		// is re-encoded as PNG, and the type column records which was used.
		if ("jpg".equalsIgnoreCase(thumbnail.getType())) {
			thumbnail.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
			cv.put(KEY_TYPE, "jpg");
		} else {
			thumbnail.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			cv.put(KEY_TYPE, "png");
		}
		cv.put(KEY_URI, thumbnail.getURI());
		cv.put(KEY_IMG, out.toByteArray());
		cv.put(KEY_BYTECOUNT, out.size());
		// Both times get the current clock. totalgetcount is not supplied, so the column default 0
		// applies, and since replace() swaps out any existing row for the URI, caching it again
		// resets its count.
		cv.put(KEY_CREATETIME, System.currentTimeMillis());
		cv.put(KEY_LASTGETTIME, System.currentTimeMillis());

		long retVal = -1;
		try {
			retVal = mDb.replace(THUMBNAILS_TABLE, null, cv);
			// replace() reports failure as -1 rather than throwing. The shrink frees room for
			// later inserts, but this thumbnail is not retried, so -1 is still returned.
			if (retVal < 0) {
				// Disk full, shrink db
				DBthumbs.this.shrinkBy(DBconstants.DB_SHRINK_PERCENT);
			}
		} catch (Exception e) {
			retVal = -1;
		}

		return retVal;
	}

	public boolean deleteByURI(String findURI)
	{
		boolean retVal = false;
		try {
			String where = KEY_URI + "= '" + findURI.replace("'", "''") + "'";
			retVal = (mDb.delete(THUMBNAILS_TABLE, where, null) > 0);
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}

	public boolean deleteOldestCreateDate(String dateOlderThan)
	{
		
		boolean retVal = false;
		try {
			// The cutoff is bound as a parameter, so it needs no quoting; it is compared with
			// createtime, which holds System.currentTimeMillis() values.
			String where = KEY_CREATETIME + "<?";
			retVal = (mDb.delete(THUMBNAILS_TABLE, where, new String[] { dateOlderThan }) > 0);
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}

	public boolean deleteOldestLastGetDate(String dateOlderThan)
	{
		boolean retVal = false;
		try {
			// Same as deleteOldestCreateDate() but against lastgettime, which moves forward with
			// each read through getThumb().
			String where = KEY_LASTGETTIME + "<?";
			retVal = (mDb.delete(THUMBNAILS_TABLE, where, new String[] { dateOlderThan }) > 0);
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}

	public boolean deleteLargestByteSize(String sizeLargerThan)
	{
		boolean retVal = false;
		try {
			// Deletes rows whose compressed size in bytes exceeds the bound value.
			String where = KEY_BYTECOUNT + ">?";
			retVal = (mDb.delete(THUMBNAILS_TABLE, where, new String[] { sizeLargerThan }) > 0);
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}

	public long getTotalByteCount()
	{
		long retVal = 0;
		try {
			// Sums bytecount row by row. With no rows getAllThumbs() returns null, giving 0; a
			// failure gives -1.
			ThumbnailCursor c = getAllThumbs();
			if ((c != null) && (c.moveToFirst())) {
				do {
					retVal += c.getLong(c.getColumnIndex(KEY_BYTECOUNT));
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			retVal = -1;
		}
		return retVal;
	}

	/**
	 * 
	 * @return ThumbnailCursor that you will pass into the ThumbnailGroup
	 * @throws SQLException
	 */
	public ThumbnailCursor getAllThumbs() throws SQLException
	{
		ThumbnailCursor cursor = null;
		try {
			Cursor c = mDb.query(true, THUMBNAILS_TABLE, mColumns, null, null,
					null, null, null, null);
			// A cursor is handed out only when it has at least one row; an empty result is closed
			// here and null returned, so callers must check for null and close what they get.
			if (c.moveToFirst()){
				Cursor[] ctCursors = { c };
				cursor = new ThumbnailCursor(ctCursors);
			} else {
				c.close();
				cursor = null;
			}
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}

	public CacheThumbnail getThumb(String findURI) throws Throwable
	{
		CacheThumbnail thumb = null;
		// No try/catch here: a null URI or a failed query propagates to the caller, unlike the
		// other lookups, which return sentinel values.
		String where = KEY_URI + "='" + findURI.replace("'", "''") + "'"; // escape single quotes
		String limit = "1";
		Cursor cur =  mDb.query(true, THUMBNAILS_TABLE, mColumns, where, null, null, null, null, limit);
		if (cur.moveToFirst())
		{
			// This call closes cur, increments the read count and queues a pending stat.
			thumb = getCacheThumbnailFromCursor(cur);
			ContentValues cv = new ContentValues();
			cv.put(KEY_LASTGETTIME, System.currentTimeMillis());
			// Example: a stored count of 3 with no pending stat gives the thumbnail a count of 4,
			// written here at once; the pending stat also holds 4 and writes the same value again
			// on close.
			cv.put(KEY_TOTALGETCOUNT, thumb.getTotalGetCount());
			mDb.update(THUMBNAILS_TABLE, cv, where, null);
		}
		cur.close();
		return thumb;
	}

	public long getThumbCreateTime(String findURI)
	{
		long retVal = -1;
		try {
			String where = KEY_URI + "= '" + findURI.replace("'", "''") + "'";
			// -1 means no row for the URI or a failed query.
			Cursor cur = mDb.query(true, THUMBNAILS_TABLE, mColumns, where, null, null, null, null, "1");
			if (cur.moveToFirst())
			{
				retVal = cur.getLong(cur.getColumnIndex(KEY_CREATETIME));
			}
			else
			{
				retVal = -1;
			}
			cur.close();
		} catch (Exception e) {
			retVal = -1;
		}
		return retVal;
	}

	public long getThumbByteCount(String findURI)
	{
		long retVal = -1;
		try {
			String where = KEY_URI + "= '" + findURI.replace("'", "''") + "'";
			Cursor cur = mDb.query(true, THUMBNAILS_TABLE, mColumns, where, null, null, null, null, "1");
			if (cur.moveToFirst())
			{
				retVal = cur.getLong(cur.getColumnIndex(KEY_BYTECOUNT));
			}
			else
			{
				retVal = -1;
			}
			cur.close();
		} catch (Exception e) {
			retVal = -1;
		}
		return retVal;
	}

	public long getThumbLastGetTime(String findURI)
	{
		long retVal = -1;
		try {
			// A pending stat is checked first, as it holds the figures of the latest read recorded
			// in memory.
			UsageStat stat = findUsageStat(findURI);
			if (stat != null) 
			{
				retVal = stat.getLastGetTime();
			}
			else
			{
				Cursor cur = mDb.query(true, THUMBNAILS_TABLE, mColumns, KEY_URI + "= '" + findURI.replace("'", "''") + "'", null, null, null, null, "1");
				if (cur.moveToFirst())
				{
					retVal = cur.getLong(cur.getColumnIndex(KEY_LASTGETTIME));
				}
				else
				{
					retVal = -1;
				}
				cur.close();
			}
		} catch (Exception e) {
			retVal = -1;
		}
		return retVal;
	}

	public long getThumbTotalGetCount(String findURI)
	{
		long retVal = -1;
		try {
			UsageStat stat = findUsageStat(findURI);
			if (stat != null) 
			{
				retVal = stat.getTotalGetCount();
			}
			else
			{
				Cursor cur = mDb.query(true, THUMBNAILS_TABLE, mColumns, KEY_URI + "= '" + findURI.replace("'", "''") + "'", null, null, null, null, "1");
				if (cur.moveToFirst())
				{
					retVal = cur.getLong(cur.getColumnIndex(KEY_TOTALGETCOUNT));
				}
				else
				{
					retVal = -1;
				}
				cur.close();
			}
		} catch (Exception e) {
			retVal = -1;
		}
		return retVal;
	}

	public ThumbnailCursor getThumbnailCursor(String findURI) throws SQLException
	{
		ThumbnailCursor cursor = null;
		try {
			Cursor cur = mDb.query(true, THUMBNAILS_TABLE, mColumns,
					KEY_URI + "= '" + findURI.replace("'", "''") + "'", null,
					null, null, null, "1");
			if (cur.moveToFirst()){
				Cursor[] ctCursors = { cur };
				cursor = new ThumbnailCursor(ctCursors);
			} else {
				cur.close();
				cursor = null;
			}	
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}

	public ThumbnailCursor getThumbs(String colOrderBy, String limit, String sortOrder) throws SQLException
	{
		ThumbnailCursor cursor = null;
		try {
			// sortOrder is appended directly, so it must carry its own leading space, as
			// DB_SORT_ASCENDING and DB_SORT_DESCENDING do, e.g. "lastgettime" + " DESC".
			Cursor c = mDb.query(true, THUMBNAILS_TABLE, mColumns, null, null, null, null, colOrderBy + (sortOrder == null ? "" : sortOrder), limit);
			if (c.moveToFirst()){
				Cursor[] ctCursors = { c };
				cursor = new ThumbnailCursor(ctCursors);
			} else {
				c.close();
				cursor = null;
			}
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}

	public Cursor getTopThumbnails(String limit) throws SQLException
	{
		Cursor cursor = null;
		try {
			// Most read first. Unlike getThumbs(), the raw cursor is returned even when empty,
			// with null only on failure.
			cursor = mDb.query(true, THUMBNAILS_TABLE, mColumns, null, null, null, null, KEY_TOTALGETCOUNT + DBconstants.DB_SORT_DESCENDING, limit);
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}	

	public Cursor getRecentThumbnails(String limit) throws SQLException
	{
		Cursor cursor = null;
		try {
			// Most recently read first; empty results still return a cursor.
			cursor = mDb.query(true, THUMBNAILS_TABLE, mColumns, null, null, null, null, KEY_LASTGETTIME + DBconstants.DB_SORT_DESCENDING, limit);
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * The cursor must be on a row, and it is closed here, so callers cannot move it afterwards.
	 */
	private final CacheThumbnail getCacheThumbnailFromCursor(Cursor c) throws Throwable
	{
		CacheThumbnail retVal = null;
		byte[] blob = c.getBlob(c.getColumnIndex(KEY_IMG));
		Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		String uri = c.getString(c.getColumnIndex(KEY_URI));
		String type = c.getString(c.getColumnIndex(KEY_TYPE));
		// Size comes from the blob itself rather than the bytecount column; for rows written by
		// insert() the two agree.
		long bytecount = blob.length;
		long createtime = c.getLong(c.getColumnIndex(KEY_CREATETIME));
		long lastgettime = System.currentTimeMillis();
		long totalgetcount = 0;
		// A pending stat for the URI already holds the latest count, so it is incremented in
		// place; otherwise the stored count plus one seeds a new stat.
		UsageStat stat = findUsageStat(uri);
		if (stat != null)
		{
			stat.setTotalGetCount(stat.getTotalGetCount() + 1);
			stat.setLastGetTime(lastgettime);
			totalgetcount = stat.getTotalGetCount();
		}
		else
		{
			totalgetcount = c.getLong(c.getColumnIndex(KEY_TOTALGETCOUNT));
			totalgetcount += 1;					
			stat = new UsageStat(uri, lastgettime, totalgetcount);
		}
		c.close();
		
		// Defer updating the database usage stats until we finish parsing the cursor
		addUsageStat(stat);
		
		retVal = new CacheThumbnail(bmp, uri, type, bytecount, createtime,
												lastgettime, totalgetcount);

		return retVal;
	}
	
	private boolean updateThumbnail(String uri, long lastgettime, long totalgetcount)
	{
		boolean retVal = false;
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_LASTGETTIME, lastgettime);
			args.put(KEY_TOTALGETCOUNT, totalgetcount);
			// True only when a row with that URI still exists; stats for rows deleted since the
			// read update nothing.
			retVal = (mDb.update(THUMBNAILS_TABLE, args,
					KEY_URI + "= '" + uri.replace("'", "''") + "'", null) > 0);
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}
	
	private void addUsageStat(UsageStat stat)
	{
		// Keeps at most one stat per URI: an existing entry takes the new values, otherwise the
		// stat is appended.
		UsageStat aStat = findUsageStat(stat.getURI());
		if (aStat != null)
		{
			aStat.setLastGetTime(stat.getLastGetTime());
			aStat.setTotalGetCount(stat.getTotalGetCount());
		} else {
			mPendingStats.add(stat);
		}
	}
	
	private UsageStat findUsageStat(String findURI)
	{
		if (mPendingStats != null) {
			if (!mPendingStats.isEmpty()) {
				synchronized(mPendingStats) {
					// Linear scan that returns the first stat whose URI matches, or null.
					Iterator<UsageStat> e = mPendingStats.iterator();
					while (e.hasNext()) {
						UsageStat aStat = e.next();
						// Matching is case-sensitive, like the SQL uri= comparison, so URIs
						// differing only in case keep separate pending stats.
						if (aStat.getURI().equals(findURI))
						{
							return aStat;
						}
					}
				}
			}
		}
		return null;
	}
	
	private int flushUsageStats()
	{
		int recsReturned = 0;
		if (mPendingStats != null){
			if (!mPendingStats.isEmpty()) {
				// All updates share one transaction. The list is cleared only after the
				// transaction is marked successful, so if an exception escapes the loop, the
				// changes roll back and the stats are kept for the next flush.
				mDb.beginTransaction();
				try {
					synchronized (mPendingStats) {
						Iterator<UsageStat> e = mPendingStats.iterator();
						// A do-while is usable here because the list was checked to be non-empty
						// above.
						do {
							UsageStat aStat = e.next();
							if (updateThumbnail(aStat.getURI(), aStat.getLastGetTime(), aStat.getTotalGetCount()))
							{
								// Counts only rows actually updated; stats whose row is gone are
								// dropped with the rest when the list is cleared.
								recsReturned++;
							}
						} while (e.hasNext());
					}
					mDb.setTransactionSuccessful();
					mPendingStats.clear();
				} finally {
					mDb.endTransaction();
				}
			}
		}
		return recsReturned;
	}
	
	/**
	 * Read figures for one URI awaiting flush, created only by getCacheThumbnailFromCursor().
	 */
	private class UsageStat
	{
		private String _uri;
		private long _lastgettime;
		private long _totalgetcount;
		
		UsageStat(String uri, long lastgettime, long totalgetcount)
		{
			_uri = uri;
			_lastgettime = lastgettime;
			_totalgetcount = totalgetcount;
		}
		
		public String getURI() { return _uri; }
		
		public long getLastGetTime() { return _lastgettime; }
		public void setLastGetTime(long lastgettime) { _lastgettime = lastgettime; }
		
		public long getTotalGetCount() { return _totalgetcount; }
		public void setTotalGetCount(long totalgetcount) { _totalgetcount = totalgetcount; }
	}

	/**
	 * 
	 * Implementation of the SQLiteOpenHelper class
	 *
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DBconstants.DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_THUMBNAILS_TABLE);			
			db.setVersion(DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Drops all cached data instead of migrating it; reset() also calls this with equal
			// old and new versions to empty the cache.
			db.execSQL("DROP TABLE IF EXISTS " + THUMBNAILS_TABLE);
			onCreate(db);
		}
	}
}
