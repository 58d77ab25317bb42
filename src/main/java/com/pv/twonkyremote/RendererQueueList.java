/*
 * Activity that shows the current renderer's play queue as a two-line list, with buttons to open
 * the player, save the queue as a playlist, edit it, or clear it. onResume fetches the current
 * RendererQueue from the application and registers for its helper's events. setupList copies each
 * queue item's metadata into a BasicMetadataCursor bound through a SimpleCursorAdapter, and it is
 * rerun after a non-cancelled edit, after clearing, and when the queue-all runner finishes.
 * Playing events and the play index fetched on a worker thread mark one row through a PLAYSTATE
 * metadata property, which QueueListViewBinder renders in bold. Saving goes through
 * ExportAlertDialog, which observes the export and reports its result.
 */
package com.pv.twonkyremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pv.metadata.cursor.BasicMetadataCursor;
import com.pv.metadata.cursor.MetadataCursor;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.NMC;
import com.pv.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class RendererQueueList extends TwonkyRemoteListActivity
		implements RendererQueue.RendererListener,
		LibQueueAll.QueueAllRunnable.Observer
{
	private final String TAG = "RendererQueueList";
	private RendererQueue mRendererQueue = null;
	private static final String PLAYSTATE = "PLAYSTATE";
	private static final String PLAYSTATE_PLAY = "play";
	private String mPlaylistName = null;
	/**
	 * -1 means no row is highlighted; later set from GetPlayIndex on a worker thread and from
	 * playing events through setSelectionUI.
	 */
	private int mPlayIndex;
	private BasicMetadataCursor mCursor;
	private SimpleCursorAdapter mAdapter = null;
	/**
	 * Non-null only while an export is running: DoExport refuses to start a second one,
	 * onExportComplete clears it, and ExportAlertDialog ignores notifications that arrive once it
	 * is null.
	 */
	private ExportAlertDialog mExportAlertDlg;
	private ProgressDialog mProgressDlg;

	private static final int EDIT_QUEUE = 1;
	// Queue request view items
	TextView mBtnNowPlaying;
	TextView mBtnClear;
	TextView mBtnEdit;
	TextView mBtnSave;

	// Handles the queue option buttons
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btnNowPlaying:
				goPlayer();
				break;
			case R.id.btnSaveImage:
				showSaveAsPrompt();
				break;
			case R.id.btnEditImage:
				goEdit();
				break;
			case R.id.btnClearImage:
				// Clears both the queue list and the queue, closes any running player for it, then
				// rebuilds the now empty list. An exception is swallowed and leaves the screen as
				// it was.
				try
				{
					mRendererQueue.ClearQueueList();
					mRendererQueue.ClearQueue();
					finishPlayer();
					setupList();
				} catch (Exception e)
				{
				}
				break;
			default:
				break;
			}
		}
	};

	public RendererQueueList()
	{
		super();

		mPlayIndex = -1; // Start off the class with no selection
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.renderer_queue_list);

		TextView tR = (TextView) findViewById(R.id.renderertitle);
		if (tR != null)
		{
			tR.setText(HomeScreen.GetRendererName()); // Set text
		}
		TextView tQ = (TextView) findViewById(R.id.queuetitle);
		if (tQ != null)
		{
			tQ.setText(HomeScreen.GetQueueNameID()); // Set text
		}

		// Create click listeners for the different options in the layout and
		// hook up the handler
		mBtnClear = (TextView) findViewById(R.id.btnClearImage);
		if (mBtnClear != null)
		{
			mBtnClear.setOnClickListener(this.onClickListener);
			Drawable top = getResources().getDrawable(
					R.drawable.queue_list_clear_btns);
			// setCompoundDrawables draws with the drawable's own bounds, unlike
			// setCompoundDrawablesWithIntrinsicBounds, so the bounds must be set before it is
			// called.
			top.setBounds(0, 15, 106, 72); // initialize drawable bounds
			mBtnClear.setCompoundDrawables(null, top, null, null);
		}
		mBtnSave = (TextView) findViewById(R.id.btnSaveImage);
		if (mBtnSave != null)
		{
			mBtnSave.setOnClickListener(this.onClickListener);
			Drawable top = getResources().getDrawable(
					R.drawable.queue_list_save_btns);
			top.setBounds(0, 15, 106, 72); // initialize drawable bounds
			mBtnSave.setCompoundDrawables(null, top, null, null);
		}
		mBtnEdit = (TextView) findViewById(R.id.btnEditImage);
		if (mBtnEdit != null)
		{
			mBtnEdit.setOnClickListener(this.onClickListener);
			Drawable top = getResources().getDrawable(
					R.drawable.queue_list_edit_btns);
			top.setBounds(0, 15, 106, 72); // initialize drawable bounds
			mBtnEdit.setCompoundDrawables(null, top, null, null);
		}
		mBtnNowPlaying = (TextView) findViewById(R.id.btnNowPlaying);
		mBtnNowPlaying.setOnClickListener(this.onClickListener);

		// The observer registration lets onQueueAllDone rebuild the list once background queueing
		// finishes; onDestroy removes it.
		mQueueAll = HomeScreen.getQueueAllRunner();
		if (mQueueAll != null)
			mQueueAll.registerObserver(RendererQueueList.this);

		// Initially populate the list, this method needs to be called after the
		// view inflation has been done
		setupList();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		TwonkyRemoteApplication app = (TwonkyRemoteApplication) TwonkyRemoteApplication
				.getInstance();
		// The queue is looked up again each time the activity comes forward. registerListener
		// removes any earlier entry first, so repeated resumes do not add duplicates, and with no
		// current queue the activity closes.
		mRendererQueue = app.getCurrentRendererQueue();

		// Listen to the current queue's helper
		if (mRendererQueue != null)
		{
			mRendererQueue.GetHelper().registerListener(this);
		} else
		{
			this.finish();
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the cursor and drops both registrations so neither the helper nor the queue-all
		// runner keeps calling into a destroyed activity.
		if (mCursor != null)
		{
			mCursor.close();
			mCursor = null;
		}
		if (mRendererQueue != null)
			mRendererQueue.GetHelper().unregisterListener(this);
		if (mQueueAll != null)
			mQueueAll.unregisterObserver(RendererQueueList.this);
	}

	private void setupList()
	{
		// Build the list on the UI thread
		Thread t = new Thread()
		{
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							if (mRendererQueue == null)
								finish(); // we need this

							Log.d(TAG, "setupList");
							// Create the array adapter used by the listview
							if (mCursor != null)
							{
								mCursor.close();
								mCursor = null;
							}
							if (mCursor == null)
								mCursor = new BasicMetadataCursor(
										NMC.BROWSE_COLUMN_NAMES);

							if (mCursor == null)
								finish(); // we need this

							String[] columns =
							{ "Title", "ExtraInfo" };

							mAdapter = new SimpleCursorAdapter(
									getApplicationContext(),
									R.layout.dual_line_item, mCursor, columns,
									new int[]
									{ R.id.dual_line_text1,
											R.id.dual_line_text2 });

							if (mAdapter == null)
								finish(); // we need this

							// Keeps the four option buttons in step with the cursor: a count of 0
							// disables all of them, and any row enables all of them.
							mCursor.registerDataSetObserver(new DataSetObserver()
							{
								@Override
								public void onChanged()
								{
									boolean empty = (mCursor.getCount() <= 0);
									mBtnSave.setEnabled(!empty);
									mBtnEdit.setEnabled(!empty);
									mBtnClear.setEnabled(!empty);
									mBtnNowPlaying.setEnabled(!empty);
								}

								@Override
								public void onInvalidated()
								{
									boolean empty = (mCursor.getCount() <= 0);
									mBtnSave.setEnabled(!empty);
									mBtnEdit.setEnabled(!empty);
									mBtnClear.setEnabled(!empty);
									mBtnNowPlaying.setEnabled(!empty);
								}
							});

							mCursor.registerObserver(new MetadataCursor.Observer()
							{

								@Override
								public void onReady(MetadataCursor cursor)
								{
								}

								@Override
								public void onError(MetadataCursor cursor,
										Throwable err)
								{
									Log.e(TAG, err.toString());
								}

							});

							// Lets populate this thing
							ArrayList<RendererQueueHelper.RendererQueueItem> queue = mRendererQueue
									.GetQueueList();
							ArrayList<MetadataRecord> items = new ArrayList<MetadataRecord>();
							// The copy is taken while holding the queue list's own lock, so the
							// cursor receives a snapshot of the metadata in queue order.
							synchronized (queue)
							{
								Iterator<RendererQueueHelper.RendererQueueItem> i = queue
										.iterator();
								while (i.hasNext())
								{
									items.add(i.next().getMetadata());
								}
							}
							mCursor.init(items);
							mAdapter.setViewBinder(new QueueListViewBinder());
							getListView().setOnScrollListener(
									mCursor.getScrollListener());
							// Set up the ListView with the array adapter
							setListAdapter(mAdapter);
							getListView().setSelector(
									R.drawable.list_item_selector);

							// Play the clicked item
							getListView().setOnItemClickListener(
									new AdapterView.OnItemClickListener()
									{
										public void onItemClick(
												AdapterView parent, View v,
												int position, long id)
										{
											// Each row matches the queue position with the same
											// index, and playback is requested by the record's
											// nmc:bookmark property.
											mCursor.moveToPosition(position);
											MetadataRecord m = mCursor
													.getItemData();
											mRendererQueue.Play(m
													.getProperty("nmc:bookmark"));

											// Local non-music queues go
											// straight to the player
											if (mRendererQueue
													.IsLocalRenderer()
													&& (mRendererQueue
															.GetQueueType() != RendererQueue.QueueType.MUSIC))
											{
												goPlayer();
											}
										}
									});

							// create a total count
							TextView tT = (TextView) findViewById(R.id.totalcount);
							if (tT != null)
							{
								// Builds the count label, for example 1 gives the singular item
								// string and 0 or 3 give the plural items string.
								int count = items.size();
								String txtItem = count + " ";
								if (count == 1)
								{
									txtItem += getString(R.string.item);
								} else
								{
									txtItem += getString(R.string.items);
								}
								tT.setText(txtItem);
							}
							// Runs after the new cursor is in place so the highlight lands on the
							// rebuilt rows.
							updateSelectionUI();
						} catch (Exception e)
						{
							Log.e(TAG, e.toString());
						}
					}
				});
			}
		};
		t.start();
	}

	private void updateSelectionUI()
	{
		// Fetch the play index in a worker thread
		Thread t = new Thread()
		{
			public void run()
			{
				Log.d(TAG, "updateSelectionUI Entry");
				// GetPlayIndex is called off the UI thread, and its result is applied to the list
				// on the UI thread.
				mPlayIndex = mRendererQueue.GetPlayIndex();

				runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						setSelectionUI(mPlayIndex);
					}
				});
				Log.d(TAG, "updateSelectionUI Exit");
			}
		};
		t.start();
	}

	/**
	 * Prompt for a playlist name. The playlist is written when the user
	 * confirms the prompt
	 */
	private void showSaveAsPrompt()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.playlistName);
		alert.setMessage(R.string.savePlaylist);
		final EditText input = new EditText(this);
		input.setText(R.string.newPlaylist);
		alert.setView(input);

		alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				DoExport(input.getText().toString());
			}
		});

		alert.setNegativeButton(R.string.btnCancel,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Canceled.
					}
				});
		alert.show();
	}

	/**
	 *  Remove and/or reset the export results objects
	 */
	private void onExportComplete()
	{
		mExportAlertDlg = null;
		if (mProgressDlg != null)
			mProgressDlg.dismiss();
		mProgressDlg = null;
	}

	private void DoExport(String playlistName)
	{
		if (mExportAlertDlg != null)
			Log.d(TAG, "Duplicate export call. Already in progress..");
		else
		{
			mExportAlertDlg = new ExportAlertDialog();
			mPlaylistName = playlistName;
			// The progress dialog stays up until ExportAlertDialog receives the export result and
			// calls onExportComplete.
			mProgressDlg =
					ProgressDialog.show(this, "", getString(R.string.savingPlaylist));
			mRendererQueue.ExportQueue(mPlaylistName, mExportAlertDlg);
		}
	}

	private void goPlayer()
	{
		// The player is launched only when the queue holds at least one item.
		if (mRendererQueue.GetQueueList().size() > 0)
		{
			// Player launch is managed by the application. See
			// TwonkyRemoteApplication::launchPlayerClass().
			TwonkyRemoteApplication app = (TwonkyRemoteApplication) TwonkyRemoteApplication
					.getInstance();
			app.launchPlayerClass(this, mRendererQueue, true);
		}
	}

	private void finishPlayer()
	{
		// Find the player, if it is still running, finish it.
		Class aClass = ((TwonkyRemoteApplication) TwonkyRemoteApplication
				.getInstance()).getPlayerClass(mRendererQueue);
		if (aClass != null)
		{
			Activity activity = ((TwonkyRemoteApplication) TwonkyRemoteApplication
					.getInstance()).FindActivityInList(aClass);
			if (activity != null)
			{
				activity.finish();
			}
		}
	}

	private void goEdit()
	{
		// Set the queue on the app for the queue edit page to use
		TwonkyRemoteApplication app = (TwonkyRemoteApplication) TwonkyRemoteApplication
				.getInstance();
		// The edit screen reads the queue from the application, so it is set there before starting
		// the activity; a result other than RESULT_CANCELED rebuilds the list.
		app.setCurrentRendererQueue(mRendererQueue);
		Log.d(TAG, "setCurrentRendererQueue:\n  " + mRendererQueue);

		// goto activity
		Intent in = new Intent(this, RendererQueueEdit.class);
		startActivityForResult(in, EDIT_QUEUE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		switch (requestCode)
		{
		case EDIT_QUEUE:
			if (resultCode != RESULT_CANCELED)
			{
				setupList();
			}
			break;
		}
	}

	private void refreshList()
	{
		try
		{
			if (mCursor != null)
			{
				// Unlike setupList, this refills the existing cursor in place and redraws the
				// list, keeping the same adapter and listeners.
				mCursor.clear();
				// Repopulate
				ArrayList<RendererQueueHelper.RendererQueueItem> queue = mRendererQueue
						.GetQueueList();
				ArrayList<MetadataRecord> items = new ArrayList<MetadataRecord>();
				synchronized (queue)
				{
					Iterator<RendererQueueHelper.RendererQueueItem> i = queue.iterator();
					while (i.hasNext())
					{
						items.add(i.next().getMetadata());
					}
				}
				mCursor.init(items);

				mAdapter.notifyDataSetChanged();
				getListView().invalidateViews();
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Callback from the RendererQueue
	 * 
	 * @param event
	 */
	@Override
	public void rendererEventCallback(final RendererQueue.RendererActivity event)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Highlight the item now playing
				if (event.callbackType == RendererQueue.RendererCallbackType.CALLBACK_QUEUE)
				{
					RendererQueue.RendererPlayState s = event.queueEvent.renderplaystate;
					switch (s)
					{

					case RENDERER_PLAYING:
						setSelectionUI(event.queueEvent.playindex);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Clears PLAYSTATE on every row, then marks only the given index with play. For example, index
	 * 2 of 5 rows leaves rows 0, 1, 3 and 4 empty and row 2 as play. The redraw then scrolls that
	 * row to the top.
	 */
	private void setSelectionUI(int index)
	{
		if (mCursor != null)
		{
			int c = mCursor.getCount();
			for (int i = 0; i < c; i++)
			{
				mCursor.moveToPosition(i);
				MetadataRecord m = mCursor.getItemData();
				if (m != null)
					m.setProperty(PLAYSTATE, "");
			}
			mCursor.moveToPosition(index);
			MetadataRecord m = mCursor.getItemData();
			if (m != null)
				m.setProperty(PLAYSTATE, PLAYSTATE_PLAY);
		}

		// Set current index we know
		mPlayIndex = index;

		if ((mAdapter != null) && (getListView() != null))
		{
			mAdapter.notifyDataSetChanged();
			getListView().invalidateViews();
			getListView().setSelectionFromTop(index, 0);
		}
	}

	// QueueAll observer methods to take actions after
	// QueueAllRunnable finishes accumulating play queue.
	@Override
	public void onQueueAllProgress(LibQueueAll.QueueAllRunnable queueAllRunnable,
			int numQueued, int itemCount)
	{
		// If you want to display spinner, etc., use onQueueAllCount().
	}

	@Override
	public void onQueueAllError(LibQueueAll.QueueAllRunnable queueAllRunnable, Throwable err)
	{
	}

	@Override
	public void onQueueAllDone(LibQueueAll.QueueAllRunnable queueAllRunnable, int numAdded)
	{
		// setupList posts its work to the UI thread, so it can be called from whichever thread
		// delivers this callback.
		setupList();
	}

	@Override
	public void onQueueAllCount(LibQueueAll.QueueAllRunnable queueAllRunnable, int numQueued)
	{
		// We don't care
	}

	private LibQueueAll.QueueAllRunnable mQueueAll = null;

	public class QueueListViewBinder extends BasicMetadataCursor.ViewBinder
	{

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			try
			{
				// The first text line is drawn bold when PLAYSTATE equals play, ignoring case, and
				// normal when it is empty or anything else. The default binding then fills in the
				// text.
				if (view.getId() == R.id.dual_line_text1
						&& cursor instanceof MetadataCursor)
				{
					MetadataRecord item = ((MetadataCursor) cursor).getItemData();
					boolean bPlaying = false;
					if (item != null)
					{
						String playstate = item.getProperty(PLAYSTATE);
						if (playstate.length() > 0)
						{
							bPlaying = playstate.equalsIgnoreCase(PLAYSTATE_PLAY);
						}
					}

					if (bPlaying == true)
					{
						TextView t = (TextView) view;
						t.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
					} else
					{
						TextView t = (TextView) view;
						t.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					}
					return super.setViewValue(view, cursor, columnIndex);
				} else if (view instanceof TextView || view instanceof ImageView)
				{
					return super.setViewValue(view, cursor, columnIndex);
				}
			} catch (Exception e)
			{

			}
			// A true result tells the adapter the view is already bound, so any other view type,
			// or a failure above, leaves the view unchanged.
			return true;
		}
	}

	/**
	 * Observes the queue export and shows its result.
	 */
	class ExportAlertDialog implements Observer
	{
		Object mData;

		@Override
		public void update(Observable observable, Object data)
		{
			// Save the data for later, along with the dialog
			mData = data;

			// Handle the result on the UI Thread.
			RendererQueueList.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// OK to continue? Otherwise silently eat notification
					if (mExportAlertDlg == null)
					{
						Log.e(TAG, "Stray update notification was ignored.");
					} else
					{
						onExportComplete();
						// Build the result dialog
						AlertDialog dlg =
								new AlertDialog.Builder(RendererQueueList.this).create();
						dlg.setButton(AlertDialog.BUTTON_POSITIVE,
								getString(R.string.btnOK),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// Nothing to do
									}
								});

						// A TransferStatus with its error flag set shows its own message, one
						// without it shows the saved message, and any other data shows the generic
						// save error.
						if (mData instanceof TransferQueue.TransferStatus)
						{
							// Transfer completed: report error or success
							TransferQueue.TransferStatus status = (TransferQueue.TransferStatus) mData;
							if (status.mErrorOccured)
							{
								Log.e(TAG, "Error exporting queue");
								dlg.setMessage(status.mMessage);
							} else
							{
								Log.i(TAG, "Queue has been saved");
								dlg.setMessage(getString(R.string.queueSaved));
							}
						} else
						{
							Log.e(TAG, "Unexpected observer callback");
							dlg.setMessage(getString(R.string.queueSaveError));
						}
						dlg.show();
					}
				}
			});
		}
	}

}
