/*
 * Keeps per-server favorites and play statistics in a local SQLite database with two tables keyed
 * by hash code, and hands out cursors that refresh themselves when those tables change. Callers
 * call open() or getHandle() before any read or write, since the query and update methods use the
 * handle set there; close() first writes pending play statistics and then closes the helper. Every
 * query passes this object as cursor factory, so its results are UsageCursor objects that requery
 * when FAVORITES_URI or USAGE_URI is notified, and the write paths send those notifications. Play
 * tracking reads the stored stat, bumps it in memory, queues it in mPendingStats and flushes the
 * queue in one transaction. Most reads and deletes are filtered by mServer, so changing the server
 * switches which rows they see.
 */
package com.pv.twonkyremote.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as its own CursorFactory, so newCursor wraps every queryWithFactory result in a
 * UsageCursor.
 */
public class DBusage  implements SQLiteDatabase.CursorFactory {


	public static final String TAG = "DBusage";
	
	/**
	 * Column names shared by both tables; the favorites table lacks only the last play time and
	 * play count columns.
	 */
	public static final String KEY_HASHCODE = "hashcode";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SERVER = "server";
	public static final String KEY_BOOKMARK = "bookmark";
	public static final String KEY_ICON = "icon";
	public static final String KEY_CREATETIME = "createtime";
	public static final String KEY_LASTPLAYTIME = "lastplaytime";
	public static final String KEY_TOTALPLAYCOUNT = "totalplaycount";

	private DatabaseHelper mDbHelper;
	/**
	 * Projection for usage queries; getUsageStatFromCursor looks columns up by these names, so all
	 * eight must be present.
	 */
	private static final String[] mUsageColumns = new String[] { KEY_HASHCODE, KEY_TYPE,
			KEY_SERVER, KEY_BOOKMARK, KEY_ICON, KEY_CREATETIME, KEY_LASTPLAYTIME, KEY_TOTALPLAYCOUNT };
	private static final String[] mFavColumns = new String[] { KEY_HASHCODE, KEY_TYPE,
		KEY_SERVER, KEY_BOOKMARK, KEY_ICON, KEY_CREATETIME };

	private String mServer;
	private Context mContext;

	private SQLiteDatabase mDb;
	/**
	 * True between openDB and closeDB; it keeps the helper from being asked again and lets closeDB
	 * skip the flush when nothing is open.
	 */
	private boolean opened = false;

	/**
	 * Stats changed by trackPlayed, waiting for flushUsageStats to write their play time and count
	 * back; entries are matched by hash code ignoring case.
	 */
	private ArrayList<UsageStat> mPendingStats = new ArrayList<UsageStat>();

	/**
	 * Raising this makes the helper call onUpgrade, which drops both tables and all their data.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String USAGE_TABLE = "usage";
	/**
	 * The hash code alone is the primary key, so the same hash under two servers shares one row
	 * and replace() overwrites it.
	 */
	private static final String CREATE_USAGE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + USAGE_TABLE +
			" (" + KEY_HASHCODE + " VARCHAR PRIMARY KEY, "
			+ KEY_TYPE + " VARCHAR, "
			+ KEY_SERVER + " VARCHAR, "
			+ KEY_BOOKMARK + " VARCHAR, "
			+ KEY_ICON + " VARCHAR, "
			+ KEY_CREATETIME + " LONG NOT NULL DEFAULT 0, "
			+ KEY_LASTPLAYTIME + " LONG NOT NULL DEFAULT 0, "
			+ KEY_TOTALPLAYCOUNT + " LONG NOT NULL DEFAULT 0);";
	
	private static final String FAVORITES_TABLE = "favorites";
	private static final String CREATE_FAVORITES_TABLE =
		"CREATE TABLE IF NOT EXISTS " + FAVORITES_TABLE +
		" (" + KEY_HASHCODE + " VARCHAR PRIMARY KEY, "
		+ KEY_TYPE + " VARCHAR, "
		+ KEY_SERVER + " VARCHAR, "
		+ KEY_BOOKMARK + " VARCHAR, "
		+ KEY_ICON + " VARCHAR, "
		+ KEY_CREATETIME + " LONG NOT NULL DEFAULT 0);";

	// URIs used to notify cursors about changes to the tables.
	public static final Uri FAVORITES_URI = Uri.parse("content://DBusage/favorites");
	public static final Uri USAGE_URI = Uri.parse("content://DBusage/usage");

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Opened with the default cursor factory; the custom factory is supplied per query
			// instead.
			super(context, "twrem_cache.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_USAGE_TABLE);
			db.execSQL(CREATE_FAVORITES_TABLE);
			db.setVersion(DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Drops rather than migrates, so every stored favorite and stat is lost on a version
			// change; reset() uses this path to wipe the tables.
			db.execSQL("DROP TABLE IF EXISTS " + USAGE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE);
			onCreate(db);
		}
	}
	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 * @param server the server whose records are used
	 */
	public DBusage(Context ctx, String server) {
		mDbHelper = new DatabaseHelper(ctx);
		mServer = server;
		mContext = ctx;

	}

	
	/**
	 * Wipes both tables through the upgrade path, then closes the handle, so open() must be called
	 * again before further use; the flush done on close finds no rows to update.
	 */
	public void reset() {
		openDB();
		mDbHelper.onUpgrade(mDb, 1, 1);
		closeDB();
	}
	
	/**
	 * Must run before the other methods: they use mDb directly, and while it is null most of them
	 * end in their catch blocks and return null, -1 or false.
	 */
	public DBusage open() throws SQLException {
		openDB();
		return this;
	}
	
	private SQLiteDatabase openDB() {
		if (!opened) {
			// The helper runs onCreate for a new file or onUpgrade when the stored version
			// differs.
			mDb = mDbHelper.getWritableDatabase();
		}
		opened = true;
		// Caps the database file at 20 MB (20 * 1024 * 1024 bytes); applied on every call, even
		// when already open.
		mDb.setMaximumSize(20 * 1024 * 1024);
		
		// Make sure both tables exist.
		mDb.execSQL(CREATE_USAGE_TABLE);
		// CREATE TABLE IF NOT EXISTS makes these repeated calls harmless and restores a table that
		// is missing.
		mDb.execSQL(CREATE_FAVORITES_TABLE);
		return mDb;
	}
	
	/**
	 * Opens on demand, so it can stand in for open() while also returning the raw database.
	 */
	public SQLiteDatabase getHandle() {
		return openDB();
	}
	
	public void close() {
		closeDB();
	}
	
	private void closeDB() {
		if (opened) {
			// Pending play statistics live only in memory, so they are written before the helper
			// closes.
			flushUsageStats();
			mDbHelper.close();
		}
		opened = false;
	}
	
	
	public String getServer() {
		return mServer;
	}
	
	public void setServer(String server) {
		mServer = server;
		mContext.getContentResolver().notifyChange(FAVORITES_URI, null);
		mContext.getContentResolver().notifyChange(USAGE_URI, null);
	}

	/**
	 * Add a favorite
	 * 
	 * @return 0 if it already exists, the row id, or -1 if the operation failed
	 */
	public long addFavorite(String hashCode, String type, String bookmark, String icon) {
		// Looks up by hash and the current server; a null cursor from a failed query counts as not
		// existing, so the insert is still tried.
		Cursor cur = getFavorite(hashCode);
		long retVal = 0;
		boolean exists = cur != null && cur.getCount() != 0;
		if (cur != null) { cur.close(); }
		if (exists) {
			// Already a favorite: leave it unchanged.
		}
		else {
			try {
				ContentValues cv = new ContentValues();
				cv.put(KEY_HASHCODE, hashCode);
				cv.put(KEY_SERVER, mServer);
				cv.put(KEY_TYPE, type);
				cv.put(KEY_BOOKMARK, bookmark);
				if ( icon != null ) { cv.put(KEY_ICON, icon); }
				// The creation time is what getFavorites sorts by and what deleteOldFavorites
				// compares against.
				cv.put(KEY_CREATETIME, System.currentTimeMillis());
				// With the hash-only primary key, replace() also overwrites an entry with this
				// hash saved under another server.
				retVal = mDb.replace(FAVORITES_TABLE, null, cv);
				mContext.getContentResolver().notifyChange(FAVORITES_URI, null);
			}
			catch (Exception e) {
				retVal = -1;
			}
		}
		return retVal;
	}

	public boolean deleteFavorite(String hashCode) {
		boolean retVal = false;
		
		try {
			// Quotes inside values are doubled, e.g. it's becomes 'it''s', so the literal stays
			// intact.
			if (mDb.delete(FAVORITES_TABLE, KEY_HASHCODE + "= '" + hashCode.replace("'", "''")+"' AND " + KEY_SERVER + " = '" + mServer.replace("'", "''") + "'", null) > 0) {
				retVal = true;
			} 
			else {
				retVal = false;
			}
			// Notifies even when nothing was deleted.
			mContext.getContentResolver().notifyChange(FAVORITES_URI, null);
		}
		catch (Exception e) {
		}
		return retVal;
	}

	public boolean deleteOldFavorites(long dateOlderThan) {
		boolean retVal = false;
		
		try {
			// Strict comparison: with dateOlderThan 1000, a favorite created at 999 is deleted and
			// one created at 1000 stays.
			if (mDb.delete(FAVORITES_TABLE, KEY_CREATETIME + "<" + dateOlderThan + " AND " + KEY_SERVER + "= '" + mServer.replace("'", "''") + "'", null) > 0) {
				retVal = true;
			} 
			else {
				retVal = false;
			}
			mContext.getContentResolver().notifyChange(FAVORITES_URI, null);
		}
		catch (Exception e) {
		}
		return retVal;
	}
	
	public Cursor getFavorites() {
		Cursor retVal = null;
		try {
			// Distinct rows of the current server, oldest first; the cursor watches FAVORITES_URI,
			// so it requeries after favorites change.
			retVal = mDb.queryWithFactory(this, true, FAVORITES_TABLE, mFavColumns, KEY_SERVER + "= '" + mServer.replace("'", "''") + "'" , null, null, null, KEY_CREATETIME, null);
			retVal.setNotificationUri(mContext.getContentResolver(), FAVORITES_URI);
		}
		catch (Exception e) { 
		}
		return retVal;
	}

	public Cursor getFavorites(String type) {
		Cursor retVal = null;
		try {
			// String.valueOf turns a null type into the text null instead of throwing.
			retVal = mDb.queryWithFactory(this, true, FAVORITES_TABLE, mFavColumns, KEY_TYPE + " = " + "'" + String.valueOf(type).replace("'", "''") + "' AND " + KEY_SERVER + "= '" + mServer.replace("'", "''") + "'", null, null, null, KEY_CREATETIME, null);
			retVal.setNotificationUri(mContext.getContentResolver(), FAVORITES_URI);
		}
		catch (Exception e) { 
		}
		return retVal;
	}

	public Cursor getFavorites(int limit) throws SQLException {
		Cursor retVal = null;
		try {
			// The limit is always passed; in SQLite, 0 yields no rows and a negative value means
			// no limit.
			retVal = mDb.queryWithFactory(this, true, FAVORITES_TABLE, mFavColumns, KEY_SERVER + "= '" + mServer.replace("'", "''") + "'", null, null, null, KEY_CREATETIME, String.valueOf(limit));
			retVal.setNotificationUri(mContext.getContentResolver(), FAVORITES_URI);
		}
		catch (Exception e) { 
		}
		return retVal;
	}

	public Cursor getFavorites(String type, int limit) throws SQLException {
		Cursor retVal = null;
		try {
			retVal = mDb.queryWithFactory(this, true, FAVORITES_TABLE, mFavColumns, KEY_TYPE + " = " + "'" + String.valueOf(type).replace("'", "''") + "' AND " + KEY_SERVER + "= '" + mServer.replace("'", "''") + "'", null, null, null, KEY_CREATETIME, String.valueOf(limit));
			retVal.setNotificationUri(mContext.getContentResolver(), FAVORITES_URI);
		}
		catch (Exception e) { 
		}
		return retVal;
	}

	public Cursor getFavorite(String hashCode) {
		Cursor retVal = null;
		try {
			// Hash plus the current server, and the hash is the primary key, so at most one row
			// comes back.
			retVal = mDb.queryWithFactory(this, true, FAVORITES_TABLE, mFavColumns, KEY_HASHCODE + "= '" + hashCode.replace("'", "''") + "' AND " + KEY_SERVER + " = '" + mServer.replace("'", "''") + "'", null, null, null, null, null);
			retVal.setNotificationUri(mContext.getContentResolver(), FAVORITES_URI);
		}
		catch (Exception e) { 
		}
		return retVal;
	}
	

	/**
	 * Returns -1 when the favorite is absent or the query failed.
	 */
	public long getFavoriteCreateTime(String hashCode) {
		long retVal = -1;
		Cursor cur = getFavorite(hashCode);
		if ( cur != null ) {
			if ( cur.moveToFirst()) {
				retVal = cur.getLong(cur.getColumnIndex(KEY_CREATETIME));
			}
			cur.close();
		}
		return retVal;
	}
	
	
	/**
	 * Track the last time this stat was played
	 * 
	 * @return the total play count of the stat
	 */
	public long trackPlayed(String hashCode, String type, String bookmark, String icon) {
		// A failed query also returns null and is treated as a first play.
		UsageStat stat = getUsageStat(hashCode);
		long totalplaycount;
		
		if ( stat != null ) {
			// An existing stat changes only in memory here and the flush below updates its row;
			// e.g. a stored count of 4 becomes 5, and 5 is returned.
			stat.setTotalPlayCount(stat.getTotalPlayCount() + 1);
			stat.setLastPlayTime(System.currentTimeMillis());
			totalplaycount = stat.getTotalPlayCount();
		}
		else {
			// A new stat starts with count 1 and both times set to now, and insert writes it in
			// full.
			stat = new UsageStat(hashCode, type, mServer, bookmark, icon);
			totalplaycount = stat.getTotalPlayCount();
			insert(stat);
		}
		// Queued even when just inserted, so the flush writes the same time and count again.
		addUsageStat(stat);
		// Flushing right away keeps the row current without waiting for close().
		flushUsageStats();
		
		return totalplaycount;
	}
	
	
	/**
	 * Insert a usage stat.
	 * 
	 * Overrides any other records with the same hash code.
	 * 
	 * @return long id of the row or -1 if the operation failed.
	 */
	private long insert(UsageStat stat) {

		long retVal = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_HASHCODE, stat.getHashCode());
			cv.put(KEY_TYPE, stat.getType());
			cv.put(KEY_SERVER, mServer);
			cv.put(KEY_BOOKMARK, stat.getBookmark());
			// A null icon is stored as NULL here, whereas addFavorite leaves the key out.
			cv.put(KEY_ICON, stat.getIcon());
			
			cv.put(KEY_CREATETIME, stat.getCreateTime());
			cv.put(KEY_LASTPLAYTIME, stat.getLastPlayTime());
			cv.put(KEY_TOTALPLAYCOUNT, stat.getTotalPlayCount());

			// replace() removes any row with the same hash, whatever its server, before inserting.
			retVal = mDb.replace(USAGE_TABLE, null, cv);
			mContext.getContentResolver().notifyChange(USAGE_URI, null);
		}
		catch (Exception e) {
			retVal = -1;
		}
		
		return retVal;
	}
	/**
	 * Delete the usage stats for a given hashcode
	 */
	public boolean deleteStat(String hashCode) {

		boolean retVal;

		try {
			// Matches on the hash alone, so rows with this hash are removed whatever their server.
			if (mDb.delete(USAGE_TABLE, KEY_HASHCODE + "= '" + hashCode.replace("'", "''") + "'", null) > 0) {
				retVal = true;
			} 
			else {
				retVal = false;
			}
			// Notifies only when a row was removed, unlike the favorite deletes.
			if ( retVal ) { mContext.getContentResolver().notifyChange(USAGE_URI, null); }

		}
		catch (Exception t) {
			retVal = false;
		}

		return retVal;
	}

	/** 
	 * Delete usage stats last played before a given date
	 */
	public boolean deleteStatOlderThan(long dateOlderThan) {

		Boolean retVal = false;

		try {
			// The last play time must be strictly before dateOlderThan, the same rule as
			// deleteOldFavorites.
			retVal = mDb.delete(USAGE_TABLE, KEY_LASTPLAYTIME + "<" + dateOlderThan + " AND " + KEY_SERVER + "= '" + mServer.replace("'", "''") + "'", null) > 0;
			if ( retVal ) { mContext.getContentResolver().notifyChange(USAGE_URI, null); }

		}
		catch (Exception e) {
			retVal = false;
		}

		return retVal;
	}

	/** 
	 * Delete usage stats last played before a given date
	 */
	public boolean deleteStatLastPlayedBefore(String dateOlderThan) {

		Boolean retVal = false;

		try {
			// The values are bound as arguments instead of being quoted into the clause.
			retVal = mDb.delete(USAGE_TABLE, KEY_LASTPLAYTIME + "<? AND " + KEY_SERVER + "=?", new String[] { dateOlderThan, mServer }) > 0;
			if ( retVal ) { mContext.getContentResolver().notifyChange(USAGE_URI, null); }

		}
		catch (Exception e) {
			retVal = false;
		}

		return retVal;
	}

	

	/**
	 * Gets the first, last times and total plays for a track
	 * 
	 * @param hashCode
	 * @return The stat for the hashcode, or null if there is none.
	 */
	public UsageStat getUsageStat(String hashCode) {

		UsageStat retVal = null;
		Cursor cur;
		try {
			cur = mDb.queryWithFactory(this, true, USAGE_TABLE, mUsageColumns, KEY_HASHCODE + "= '" + hashCode.replace("'", "''") + "' AND " + KEY_SERVER + " = '" + mServer.replace("'", "''") + "'", null, null, null, null, null);

			if ( cur != null ) {			
				// Only the first row is read; an empty result leaves retVal null.
				if ( cur.moveToFirst()) {
					retVal = getUsageStatFromCursor(cur);
				}
				cur.close();
			}
		}
		catch (Exception e) { 
			retVal = null;
		}
		return retVal;
	}

	/**
	 * Returns -1 when there is no stat; the play count getter below returns 0 instead.
	 */
	public long getUsageStatFirstPlayed(String hashCode) {
		UsageStat stat = getUsageStat(hashCode);
		long retVal = -1;
		if ( stat != null ) { retVal = stat.getCreateTime(); }
		return retVal;
	}

	public long getUsageStatLastPlayTime(String hashCode) {
		UsageStat stat = getUsageStat(hashCode);
		long retVal = -1;
		if ( stat != null ) { retVal = stat.getLastPlayTime(); }
		return retVal;
	}

	public long getUsageStatTotalPlayCount(String hashCode) {
		UsageStat stat = getUsageStat(hashCode);
		long retVal = 0;
		if ( stat != null ) { retVal = stat.getTotalPlayCount(); }
		return retVal;
	}

	
	/**
	 * Get a cursor for a set of usage statistics
	 */
	public Cursor getUsageStats(String orderBy, int limit) {
		Cursor retVal;
		try {
			// A limit of 0 or less becomes null, meaning no LIMIT clause, so every row of the
			// server is returned; orderBy is inserted as given.
			retVal = mDb.queryWithFactory(this, true, USAGE_TABLE, mUsageColumns, KEY_SERVER+ "= '" + mServer.replace("'", "''") + "'", null, null, null, orderBy, (limit > 0 ? String.valueOf(limit) : null));
			retVal.setNotificationUri(mContext.getContentResolver(), USAGE_URI);
		}
		catch (Exception e) { retVal = null; }
		return retVal;
	}
	
	public Cursor getTopPlayed(int limit) {
		// Highest play count first.
		return getUsageStats(KEY_TOTALPLAYCOUNT + " DESC", limit);
	}
	
	/**
	 * Most recent play first.
	 */
	public Cursor getRecentlyPlayed(int limit) {
		return getUsageStats(KEY_LASTPLAYTIME + " DESC", limit);
	}
	
	
	/**
	 * Translate a cursor to a usage stat
	 * 
	 * @param cur A cursor at the appropriate record
	 * 
	 * @return A UsageStat for the record, or null on failure.
	 */
	private final UsageStat getUsageStatFromCursor(Cursor cur) {
		UsageStat stat = null;

		try {	
			// Columns are looked up by name, so the cursor must carry the usage projection; a
			// missing column throws inside the try and the method returns null.
			String hashCode = cur.getString(cur.getColumnIndex(KEY_HASHCODE));
			String type = cur.getString(cur.getColumnIndex(KEY_TYPE));
			String server = cur.getString(cur.getColumnIndex(KEY_SERVER));
			String bookmark = cur.getString(cur.getColumnIndex(KEY_BOOKMARK));
			String icon = cur.getString(cur.getColumnIndex(KEY_ICON));
			
			long createtime = cur.getLong(cur.getColumnIndex(KEY_CREATETIME));
			long lastplaytime = cur.getLong(cur.getColumnIndex(KEY_LASTPLAYTIME));
			long totalplaycount = cur.getLong(cur.getColumnIndex(KEY_TOTALPLAYCOUNT));

			stat = new UsageStat(hashCode, type, server, bookmark, icon, createtime, lastplaytime, totalplaycount);
		}
		catch (Exception e) { }

		return stat;
	}

	
	/**
	 * Writes only the last play time and the count; returns true when a row for this hash and
	 * server changed, and false when none matched or the update threw.
	 */
	private boolean updateUsageStat(String hashCode, long lastplaytime, long totalplaycount) {

		boolean retVal = false;
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_LASTPLAYTIME, lastplaytime);
			args.put(KEY_TOTALPLAYCOUNT, totalplaycount);
			if (mDb.update(USAGE_TABLE, args, KEY_HASHCODE + "= '" + hashCode.replace("'", "''") + "' AND " + KEY_SERVER + " = '" + mServer.replace("'", "''") + "'", null) > 0) {
				retVal = true;
			} 
			else {
				retVal = false;
			}
		}
		catch (Exception e) { }
		return retVal;
	}

	/**
	 * Merges into the pending list: an entry with the same hash, ignoring case, takes the new time
	 * and count, so no duplicate is added.
	 */
	private void addUsageStat(UsageStat stat) {
		UsageStat aStat = findUsageStat(stat.getHashCode());
		if ( aStat != null ) {
			aStat.setLastPlayTime(stat.getLastPlayTime());
			aStat.setTotalPlayCount(stat.getTotalPlayCount());
		}
		else {
			mPendingStats.add(stat);
		}
	}
	
	/**
	 * Linear scan returning the first case-insensitive hash match, or null.
	 */
	private UsageStat findUsageStat(String hashCode) {
		UsageStat aStat = null;
		
		if ( mPendingStats != null && !mPendingStats.isEmpty()) {
			for (Iterator<UsageStat> e = mPendingStats.iterator(); e.hasNext();) {
			    aStat = e.next();
			    if ( aStat.getHashCode().equalsIgnoreCase(hashCode)) {
			    	return aStat;
			    }
			}
		}
		return null;
	}
	
	/**
	 * Returns how many pending stats matched a row. All updates share one transaction, and
	 * endTransaction in finally commits only if setTransactionSuccessful was reached; otherwise it
	 * rolls back.
	 */
	private int flushUsageStats() {
		int recsReturned = 0;
		if ( mPendingStats != null && !mPendingStats.isEmpty()) {
			mDb.beginTransaction();
			try {
				for (Iterator<UsageStat> e = mPendingStats.iterator(); e.hasNext();) {
				    UsageStat aStat = e.next();
					if ( updateUsageStat(aStat.getHashCode(), aStat.getLastPlayTime(), aStat.getTotalPlayCount())) {
						recsReturned++;
					}
				}
				mDb.setTransactionSuccessful();
			}
			finally {
				mDb.endTransaction();
			}
			// Notifies after the transaction ends, so a requery sees committed data.
			mContext.getContentResolver().notifyChange(USAGE_URI, null);
		}
		return recsReturned;
	}
	
	@Override
	public Cursor newCursor(SQLiteDatabase db,
            SQLiteCursorDriver masterQuery, String editTable,
            SQLiteQuery query) {
		// SQLite calls this for each queryWithFactory that passes this object.
		return new UsageCursor(db, masterQuery, editTable, query);
	}

	public class UsageCursor extends SQLiteCursor {

	
		/**
		 * Set by setNotificationUri; it stays null for cursors that never get a URI, such as the
		 * one in getUsageStat.
		 */
		ContentObserver mObserver;
		
        public UsageCursor (SQLiteDatabase db,
                SQLiteCursorDriver driver, String editTable,
                SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        	super.setNotificationUri(cr, notifyUri);

        	// The Handler binds to the calling thread's Looper, so onChange and requery run on
        	// that thread; a thread without a Looper throws here.
        	Handler h = new Handler();
    		mObserver = new ContentObserver(h) {
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					requery();
				}
    		};
    		// Passing true also fires for changes notified on descendant URIs.
    		mContext.getContentResolver().registerContentObserver(notifyUri, true, mObserver);
        }
        
        @Override
        public void close() {
        	super.close();
        	// The observer is removed once the cursor closes, so no requery reaches a closed
        	// cursor.
        	if ( mObserver != null ) {
        		mContext.getContentResolver().unregisterContentObserver(mObserver);
        	}
        }
	}

	/**
	 * This class just holds a bunch of data about a hash: the first time it was added,
	 * the last time it was encountered, and how many times it was encountered.
	 */
	class UsageStat {

		//These track basics about the sounds played
		private String _hashCode;
		private String _type;
		private String _server;
		private String _bookmark;
		private String _icon;

		/**
		 * Times are milliseconds from System.currentTimeMillis.
		 */
		private long _createtime;
		private long _lastplaytime;
		private long _totalplaycount;
		
		/**
		 * Constructor for a sound that does not already have a stat
		 */
		UsageStat(String hashCode, String type, String server, String bookmark, String icon) {
			_hashCode = hashCode;
			_type = type;
			_server = server;
			_bookmark = bookmark;
			_icon = icon;

			// Creation and last play time both start at now, and the count at 1 for the first
			// play.
			_createtime = System.currentTimeMillis();
			_lastplaytime = System.currentTimeMillis();
			_totalplaycount = 1;
		}


		/**
		 * Constructor for a sound that has a stat
		 */
		UsageStat(String hashCode, String type, String server, String bookmark, String icon, long createtime, long lastplaytime, long totalplaycount) {
			_hashCode = hashCode;
			_type = type;
			_server = server;
			_bookmark = bookmark;
			_icon = icon;

			_createtime = createtime;
			_lastplaytime = lastplaytime;
			_totalplaycount = totalplaycount;
		}

		public String getHashCode() { return _hashCode; }
		public String getType() { return _type; }
		public String getServer() { return _server; }
		public String getBookmark() { return _bookmark; }
		public String getIcon() { return _icon; }
		
		public long getCreateTime() { return _createtime; }
		public long getLastPlayTime() { return _lastplaytime; }
		public void setLastPlayTime(long _lastplaytime) { this._lastplaytime = _lastplaytime; }
		public long getTotalPlayCount() { return _totalplaycount; }
		public void setTotalPlayCount(long _totalplaycount) { this._totalplaycount = _totalplaycount; }
	}
}
