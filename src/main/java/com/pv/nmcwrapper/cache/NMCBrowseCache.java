/*
 * Keeps a paged cache of metadata records for one browse position on a media server. Each
 * navigation method (fetchBookmark, fetchDirectory, fetchParent, search) clears the cache, marks
 * it not ready and queues an NMCFetcher. That fetcher moves the native context, sets the name,
 * level and size, and then calls ready(); MetadataFetcher instances from newDataFetcher fill the
 * pages. As a server-context observer it resets the context when contact is lost, and on an update
 * it drops its contents only if the item count changed. An optional Timer drives that same update
 * path. Parent metadata is loaded on a separate thread through a temporary context.
 */
package com.pv.nmcwrapper.cache;

import com.pv.metadata.cache.MetadataCache;
import com.pv.metadata.cache.SortOrder;
import com.pv.metadata.data.MetadataRecord;
import com.pv.metadata.fetcher.DataFetcher;
import com.pv.nmcwrapper.NMC;
import com.pv.nmcwrapper.NMCException;
import com.pv.nmcwrapper.context.NMCBrowseContext;
import com.pv.nmcwrapper.context.NMCContext;
import com.pv.nmcwrapper.context.NMCQuery;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.utils.Instrumentation;
import com.pv.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class NMCBrowseCache extends NMCCache
	implements NMCServerContext.Observer
{
	public static final String TAG = "NMCBrowseCache";

	//-------------------------------------------------------------------------

	private Timer mUpdateTimer = null;
	/**
	 * Written from the background thread started in updateParentMetadata. It stays null until that
	 * thread first succeeds and keeps its old value when a later attempt fails.
	 */
	private MetadataRecord mParentMetadata = null;
	/**
	 * -1 until a fetcher stores the context's level through setLevel; fetchDirectory also bumps it
	 * ahead of its fetcher.
	 */
	private int mLevel = -1;
	/**
	 * Set to true by every navigation method; onUpdated resizes the cache only while it is true.
	 */
	private boolean mCanRefresh = true;

	//-------------------------------------------------------------------------

	public NMCBrowseCache(String [] propertyNames) throws NMCException
	{
		super(propertyNames);
		// Goes through the overriding setPageSize, which also sizes the native context if one
		// already exists.
		setPageSize(10);
	}

	//-------------------------------------------------------------------------

	@Override
	protected DataFetcher newDataFetcher(
		DataFetcher.FetchRange range,
		String [] properties)
	{
		// Page loads are done by MetadataFetcher, using the range and properties the base cache
		// asks for.
		return new MetadataFetcher(range, properties);
	}

	//-------------------------------------------------------------------------

	@Override
	public void setPageSize(int pageSize)
	{
		super.setPageSize(pageSize);

		// Keeps the native context's cache size equal to the page size. A native failure is only
		// printed, so the local page size still changes.
		if (getContext() != null)
		{
			try
			{
				((NMCServerContext) getContext()).setCacheSize(pageSize, false);
			}
			catch (NMCException e)
			{
				e.printStackTrace();
			}
		}
	}
	//--------------------------------------------------------------------------

	@Override
	public void setContext(NMCContext newContext)
	{
		super.setContext(newContext);

		// Re-applies the current page size to each newly installed context, such as the
		// NMCBrowseContext built inside fetchBookmark. The cast requires an NMCServerContext.
		if (getContext() != null)
		{
			try
			{
				((NMCServerContext) getContext()).setCacheSize(getPageSize(), false);
			}
			catch (NMCException e)
			{
				e.printStackTrace();
			}
		}
	}

	//-------------------------------------------------------------------------

	public void init(final String bookmark)
	{
		// The initial load always drills down into the bookmark.
		fetchBookmark(bookmark, true);
	}
	//--------------------------------------------------------------------------

	@Override
	public void close() throws Exception
	{
		// The timer is stopped before the base close so that no timer tick calls onUpdated on a
		// closed cache.
		if (mUpdateTimer != null)
		{
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
		super.close();
	}
	//--------------------------------------------------------------------------

	public void fetchBookmark(final String bookmark, final boolean drillDown)
	{
		// A null or empty bookmark is ignored: nothing is cleared or queued, and the cache keeps
		// its contents and ready state.
		if ((bookmark != null) && (bookmark.length() > 0))
		{
			clear();
			setReady(false);
			mCanRefresh = true;
			addFetcher(new NMCFetcher()
			{
				@Override public void fetch(NMCContext context, MetadataCache cache)
					throws NMCException
				{
					Log.i("NMCFetcher",
						"NMCFetcher " + hashCode() +
						" fetching bookmark " + bookmark +
						", drillDown=" + drillDown
					);
					Instrumentation.Stopwatch functionWatch = Instrumentation.getInstance().getStopwatch(
						"NMCBrowseCache.fetchBookmark"
					).start();
					Instrumentation.Stopwatch watch = Instrumentation.getInstance().getStopwatch(
						"NMCBrowseCache.fetchBookmark (go to bookmark)"
					).start();

					// Build a new context and make it the context used by this NMCBrowseCache.
					context = new NMCBrowseContext();
					// The new context is installed both on this cache and on the cache passed to
					// the fetcher, so each gets the page size through the setContext override
					// before navigation starts.
					setContext(context);
					((NMCBrowseCache) cache).setContext(context);
					((NMCBrowseContext) context).goToBookmark(bookmark, drillDown);
					watch.stop();

					watch = Instrumentation.getInstance().getStopwatch(
						"NMCBrowseCache.fetchBookmark (setup name, level and count)"
					).start();

					// A level below 1 after moving is treated as a bad response. The exception
					// leaves fetch before setSize and ready run.
					int contextLevel = ((NMCServerContext) context).getLevel();
					if (contextLevel < 1)
					{
						throw new NMCException(
							"Invalid level " + contextLevel + " after goToBookmark().",
							NMCException.NMC_ERR_BAD_RESPONSE
						);
					}
					// At level 1 the device's friendly name is used as the name.
					else if (contextLevel == 1)
					{
						// At level 1 the current item is the server device itself, so its
						// friendlyName becomes the cache name.
						cache.setName(
							context.getCurrentItemMetadata("friendlyName")
						);
					}
					else
					{
						cache.setName(context.getName());
					}
					// setLevel posts the assignment to the UI thread, so mLevel may change after
					// ready() has already been signalled.
					setLevel(contextLevel);
					cache.setSize(context.getCount());
					cache.ready();
					watch.stop();
					functionWatch.stop();

					// Started after ready(), so the contents are available before the parent
					// metadata arrives on its own thread.
					updateParentMetadata();
				}
			});
		}
	}
	//--------------------------------------------------------------------------

	/**
	 * Goes to a well known bookmark on the given server.
	 * @param serverBookmark
	 * @param wellKnownBookmark
	 */
	public void fetchBookmark(final String serverBookmark, final String wellKnownBookmark)
	{
		// Only the well-known bookmark is checked for null or empty; the server bookmark is passed
		// on unchecked. Any level is accepted here, and a level other than 1 takes its name from
		// getName().
		if ((wellKnownBookmark != null) && (wellKnownBookmark.length() > 0))
		{
			clear();
			setReady(false);
			mCanRefresh = true;
			addFetcher(new NMCFetcher()
			{
				@Override public void fetch(NMCContext context, MetadataCache cache)
					throws NMCException
				{
					Log.i("NMCFetcher",
						"NMCFetcher " + hashCode() +
						" fetching bookmark " + wellKnownBookmark +
						" for server " + serverBookmark +
						"."
					);
					Instrumentation.Stopwatch functionWatch = Instrumentation.getInstance().getStopwatch(
						"NMCBrowseCache.fetchBookmark"
					).start();
					Instrumentation.Stopwatch watch = Instrumentation.getInstance().getStopwatch(
						"NMCBrowseCache.fetchBookmark (go to bookmark)"
					).start();

					// Build a new context and make it the context used by this NMCBrowseCache.
					context = new NMCBrowseContext();
					setContext(context);
					((NMCBrowseCache) cache).setContext(context);
					((NMCServerContext) context).goToBookmark(
						serverBookmark,
						wellKnownBookmark
					);
					int contextLevel = ((NMCServerContext) context).getLevel();
					watch.stop();

					watch = Instrumentation.getInstance().getStopwatch(
						"NMCBrowseCache.fetchBookmark (setup name, level and count)"
					).start();
					// At level 1 the device's friendly name is used as the name.
					if (contextLevel == 1)
					{
						cache.setName(
							context.getCurrentItemMetadata("friendlyName")
						);
					}
					else
					{
						cache.setName(context.getName());
					}
					setLevel(contextLevel);
					cache.setSize(context.getCount());
					cache.ready();
					watch.stop();
					functionWatch.stop();

					updateParentMetadata();
				}
			});
		}
	}
	//--------------------------------------------------------------------------

	public void fetchDirectory(final int index)
	{
		clear();
		setReady(false);
		mCanRefresh = true;
		// Incremented at once so that getLevel shows the deeper level before the fetcher runs;
		// setLevel later replaces it with the level the context reports.
		mLevel++;
		addFetcher(new NMCFetcher()
		{
			@Override public void fetch(NMCContext context, MetadataCache cache)
				throws NMCException
			{
				Log.i("NMCFetcher",
					"NMCFetcher " + hashCode() +
					" fetching directory at index " + index + "."
				);
				// Navigation reuses the existing context, selecting the item at the index and then
				// entering it, unlike fetchBookmark, which builds a new context.
				Instrumentation.Stopwatch functionWatch = Instrumentation.getInstance().getStopwatch(
					"NMCBrowseCache.fetchParent"
				).start();

				((NMCServerContext) context).goToIndex(index);
				((NMCServerContext) context).goToDirectory();

				int contextLevel = ((NMCServerContext) context).getLevel();
				if (contextLevel < 1)
				{
					throw new NMCException(
						"Invalid level " + contextLevel + " after goToDirectory().",
						NMCException.NMC_ERR_BAD_RESPONSE
					);
				}
				// At level 1 the device's friendly name is used as the name.
				else if (contextLevel == 1)
				{
					cache.setName(
						context.getCurrentItemMetadata("friendlyName")
					);
				}
				else
				{
					cache.setName(context.getName());
				}
				setLevel(contextLevel);
				cache.setSize(context.getCount());
				cache.ready();
				functionWatch.stop();

				updateParentMetadata();
			}
		});
	}
	//--------------------------------------------------------------------------

	public void fetchParent()
	{
		clear();
		setReady(false);
		mCanRefresh = true;
		addFetcher(new NMCFetcher()
		{
			@Override public void fetch(NMCContext context, MetadataCache cache)
				throws NMCException
			{
				Log.i("NMCFetcher",
					"NMCFetcher " + hashCode() +
					" fetching parent."
				);
				Instrumentation.Stopwatch functionWatch = Instrumentation.getInstance().getStopwatch(
					"NMCBrowseCache.fetchParent"
				).start();

				((NMCServerContext) context).goToParent();

				// goToParent works on the current context; a level below 1 afterwards is reported
				// as a bad response, as in fetchDirectory.
				int contextLevel = ((NMCServerContext) context).getLevel();
				if (contextLevel < 1)
				{
					throw new NMCException(
						"Invalid level " + contextLevel + "after goToDirectory().",
						NMCException.NMC_ERR_BAD_RESPONSE
					);
				}
				// At level 1 the device's friendly name is used as the name.
				else if (contextLevel == 1)
				{
					cache.setName(
						context.getCurrentItemMetadata("friendlyName")
					);
				}
				else
				{
					cache.setName(context.getName());
				}
				setLevel(contextLevel);
				cache.setSize(context.getCount());
				cache.ready();
				functionWatch.stop();

				updateParentMetadata();
			}
		});
	}
	//--------------------------------------------------------------------------

	public void search(final String bookmark, final NMCQuery query, final SortOrder sortOrder)
	{
		clear();
		setReady(false);
		mCanRefresh = true;
		addFetcher(new NMCFetcher()
		{
			@Override public void fetch(NMCContext context, MetadataCache cache)
				throws NMCException
			{
				String info =
					"NMCFetcher " + hashCode() +
					" searching.";
				if (bookmark != null)
				{
					info += " Bookmark = " + bookmark;
				}
				if (query != null)
				{
					info += " Query = " + query.toString();
				}
				if (sortOrder != null)
				{
					info += " Sort = " + sortOrder.toString();
				}

				Log.i("NMCFetcher", info);
				Instrumentation.Stopwatch functionWatch = Instrumentation.getInstance().getStopwatch(
					"NMCBrowseCache.search"
				).start();
				// The unique key is set before any result page is queued, so every page is added
				// under the same key.
				cache.setUniquePropertyKey("nmc:hashCode");
				if (sortOrder != null)
				{
					cache.setSortOrder(sortOrder);
				}
				// Without a bookmark the search starts from the context's current position. The
				// cast requires the current context to be an NMCBrowseContext, such as the one
				// fetchBookmark installs.
				if (bookmark != null)
				{
					((NMCBrowseContext) context).goToBookmark(bookmark, false);
				}
				((NMCBrowseContext) context).search(query);
				cache.setName("Search Results");
				setLevel(context.getLevel());
				final int newSize = context.getCount();
				// Pages are queued ahead of time, one per page size. For example, 25 results with
				// a page size of 10 queue ranges starting at 0, 10 and 20, each 10 long; 0 results
				// queue none. These pages use BROWSE_COLUMN_NAMES rather than the constructor's
				// property names.
				final int pageSize = NMCBrowseCache.this.getPageSize();

				// Queue a fetcher for each page of the results.
				for (int start=0; start<newSize; start+=pageSize)
				{
					NMCBrowseCache.this.addFetcher(
						new MetadataFetcher(
							new DataFetcher.FetchRange(start, pageSize),
							NMC.BROWSE_COLUMN_NAMES,
							false
						)
					);
				}

				cache.ready();
				functionWatch.stop();
			}
		});
	}
	//--------------------------------------------------------------------------

	// NMCServerContext.Observer.
	//--------------------------------------------------------------------------

	public void onContactLost(final NMCContext context, final String bookmark)
	{
		Log.w(
			TAG,
			"Contact lost notification received for context " +
				context.getContextID() +
				", bookmark " + bookmark
		);

		// A successful reset leaves the cached contents as they are. A failed reset empties the
		// cache and passes the error to listeners.
		try
		{
			// Try a reset.
			context.reset();
		}
		catch (NMCException e)
		{
			// Couldn't recover, clear cache.
			Log.w(TAG, "Context reset failed.");
			clear();
			notifyError(e);
		}
	}
	//--------------------------------------------------------------------------

	public void onDetected(final NMCContext context, final String bookmark)
	{
		// Detection is only logged; the cache does not change.
		Log.v(
			TAG,
			"Detected notification received for context " +
				context.getContextID() +
				", bookmark " + bookmark
		);
	}
	//--------------------------------------------------------------------------

	public void onUpdated(final NMCServerContext context, final String bookmark)
	{
		Log.d(
			TAG,
			"Context updated notification received for context " +
				context.getContextID() +
				", bookmark " + bookmark
		);
		try
		{
			// The old size is read before the reset. For example, 40 cached and 42 after the reset
			// gives clear(42) and ready(); equal counts keep the existing pages even if the items
			// themselves changed.
			int oldCount = getSize();
			context.reset();
			if (mCanRefresh)
			{
				// Automatic refresh, only drop existing cache if size has changed.
				int newCount = context.getCount();
				if (newCount != oldCount)
				{
					Log.w(
						TAG,
						"Cache " + hashCode() + " detected size change in context " +
							context.getContextID() +
							": old size = " + oldCount + ", new size = " +
							newCount + "."
					);
					clear(newCount);
					ready();
				}
			}
		}
		catch (Throwable err)
		{
			// Any Throwable, not only NMCException, empties the cache and is passed to listeners.
			Log.e(
				TAG,
				"Cache " + hashCode() + " encountered Exception resetting context " +
					context.getContextID() + "."
			);
			clear();
			notifyError(err);
		}
	}
	//--------------------------------------------------------------------------

	@Override
	public void onError(NMCContext context, NMCException e)
	{
		// Errors from the context go straight to the cache's listeners, with no reset attempt.
		notifyError(e);
	}
	//--------------------------------------------------------------------------

	public int getLevel()
	{
		return mLevel;
	}
	//--------------------------------------------------------------------------

	public MetadataRecord getParentMetadata()
	{
		return mParentMetadata;
	}
	//--------------------------------------------------------------------------

	/**
	 * @param mSec - if mSec <= 0, update interval is disabled.
	 */
	public void setUpdateInterval(int mSec)
	{
		// Each call replaces any earlier timer; a value of 0 or less only cancels it. The task
		// first runs after mSec and then every mSec on the Timer's own thread, so onUpdated runs
		// off the UI thread.
		if (mUpdateTimer != null)
		{
			mUpdateTimer.cancel();
			Log.d(TAG, "Cache " + hashCode() + " update timer canceled.");
			mUpdateTimer = null;
		}
		if (mSec > 0)
		{
			mUpdateTimer = new Timer();
			Log.d(TAG, "Cache " + hashCode() +
				" starting update timer at interval " + mSec + "ms.");
			mUpdateTimer.schedule(new TimerTask()
			{
				@Override public void run()
				{
					try
					{
						NMCServerContext context =
							(NMCServerContext) getContext();
						String bookmark = getBookmark();

						// A tick with no context or no bookmark does nothing, which lets the timer
						// run before the first fetch finishes.
						if ((context != null) && (bookmark != null))
						{
							Log.d(TAG, "Cache " + NMCBrowseCache.this.hashCode() +
								" timer sending update.");

							onUpdated(context, bookmark);
						}
					}
					catch (NMCException e)
					{
						Log.e(TAG, "Cache " + NMCBrowseCache.this.hashCode() +
							" encountered an error during auto-update.");
					}
				}
			}, mSec, mSec);
		}
	}
	//--------------------------------------------------------------------------

	public void setServerSortOrder(SortOrder sortOrder) throws NMCException
	{
		// Does nothing when no context is installed yet.
		if (getContext() != null)
		{
			((NMCServerContext) getContext()).setSortOption(sortOrder);
		}
	}
	//--------------------------------------------------------------------------

	private void setLevel(final int level)
	{
		// The level is assigned on the UI thread, so getLevel callers on that thread see changes
		// in order with other UI work.
		Runnable run = new Runnable()
		{
			public void run()
			{
				mLevel = level;
			}
		};

		runOnUiThread(run);
	}
	//--------------------------------------------------------------------------

	private void updateParentMetadata()
	{
		try
		{
			// Assumes the context is an NMCBrowseContext; a ClassCastException or other failure is
			// caught below and only logged.
			final NMCBrowseContext context = (NMCBrowseContext) getContext();
			if (context != null)
			{
				final String bookmark = context.getBookmark();
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// A separate context is used, so moving to the parent does not disturb
							// the position of the cache's own context.
							NMCServerContext parentContext = new NMCServerContext();
							parentContext.goToBookmark(bookmark, false);
							int parentLevel = parentContext.getLevel();
							parentContext.goToParent();
							// The result is accepted only if goToParent lowered the level by
							// exactly one; for example, from level 3 the parent must report level
							// 2.
							if (parentContext.getLevel() == (parentLevel - 1))
							{
								// A parent at level 0 is the device list, so device columns are
								// read; deeper parents use the browse columns.
								String[] columnNames =
									(parentContext.getLevel() > 0) ?
									NMC.BROWSE_COLUMN_NAMES :
									NMC.DEVICE_COLUMN_NAMES;
								mParentMetadata =
									parentContext.getCurrentItemMetadata(columnNames);
								Log.d(TAG,
									"Updated parent metadata: " + mParentMetadata + "."
								);
							}
							else
							{
								Log.w(TAG, "Go to parent failure updating parent metadata.");
							}
						}
						catch (Throwable err)
						{
							Log.e(TAG, "Exception updating parent metadata.");
							err.printStackTrace();
						}
					}
				}).start();
			}
		}
		catch (Throwable err)
		{
			Log.e(TAG, "Exception updating parent metadata.");
			err.printStackTrace();
		}
	}
	//--------------------------------------------------------------------------

}
