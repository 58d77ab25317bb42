/*
 * Shows the transfer queue of DownloadService as a list, with a progress bar, a megabyte counter
 * and a transfer label. onCreate binds to the service. When the connection arrives, a register
 * message and a queue request go out through a Messenger. IncomingHandler then receives a reply
 * that carries the service object, copies its queue into mDownloadsArrayList (the list behind the
 * adapter) and observes each task. Tasks call update with TransferMessage statuses, which set
 * mProgressStatus and refresh the views on the UI thread. The first list entry is read as the
 * active transfer. Registration is sent again in onResume when bound and withdrawn in onPause and
 * onDestroy.
 */
package com.pv.twonkyremote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pv.twonkyremote.DownloadService.DownloadTask;
import com.pv.twonkyremote.DownloadService.TransferMessage;
import com.pv.twonkyremote.DownloadService.TransferTask;
import com.pv.twonkyremote.DownloadService.UploadTask;
import com.pv.utils.Log;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManagerScreen extends TwonkyRemoteListActivity implements Observer, ServiceConnection
{
	// local constants
	private static final String TAG = "DownloadManagerScreen";
	/**
	 * A float divisor of 1048576, so byte counts become fractional megabytes in updateProgress;
	 * for example, 3145728 bytes gives 3.0.
	 */
	private static final float MBYTE = 1024 * 1024;
	
	// local variables
	private CopyOnWriteArrayList<TransferTask> mDownloadsArrayList = null;
	/**
	 * Wraps the same list object as mDownloadsArrayList, so changes to that list show up after
	 * notifyDataSetChanged.
	 */
	private DownloadManagerAdapter mAdapter = null;
	private TwonkyProgressBar mProgressBar = null;
	private TextView mProgressTextView = null;
	private TextView mTransferTextView = null;
	private Button mCancelAllButton = null;
	/**
	 * Percent of the top task, from 0 to 100. update and updateList write it, and only
	 * updateProgress pushes it to the progress bar.
	 */
	private int mProgressStatus = 0;
	/**
	 * Null before onServiceConnected and after a disconnect or onDestroy, so every send checks it
	 * first.
	 */
	private Messenger mService = null;
	/**
	 * Given to the service as replyTo, so the service's replies are handled by IncomingHandler on
	 * the looper of the thread that built this activity.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Set only when IncomingHandler receives the service object. Until then, progress sizes come
	 * from the notifying task and queue rebuilds are skipped.
	 */
	private DownloadService mDownloadService = null;
	
    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_manager_screen);
        
        // connect to download service
        Intent intent = new Intent(this, DownloadService.class);
        // Any saved state is passed on to the service as intent extras.
        if (savedInstanceState != null) {
        	intent.putExtras(savedInstanceState);
        }
        // Flag 0 binds without creating the service, so onServiceConnected fires only once the
        // service is running.
        this.bindService(intent, this, 0);

        // create empty list
        mDownloadsArrayList = new CopyOnWriteArrayList<TransferTask>();
        mAdapter = new DownloadManagerAdapter(this, R.layout.dual_line_icon_item, mDownloadsArrayList);
        mAdapter.setNotifyOnChange(true);
        this.setListAdapter(mAdapter);
        
        // create progress bar
        mProgressBar = (TwonkyProgressBar)findViewById(R.id.dmProgressBar);
        // The bar only displays progress; it takes no input.
        mProgressBar.setClickable(false);

        // create text element for current progress
        mProgressTextView = (TextView)findViewById(R.id.downloadManagerProgressText);
        // Zero placeholders stay until updateProgress finds a top task.
        mProgressTextView.setText(String.format(getString(R.string.downloadProgress), 0.0f, 0.0f));
        
        // create text element for current activity
        mTransferTextView = (TextView)findViewById(R.id.downloadManagerTransferText);

        // create Cancel All button for cancelling downloads
        mCancelAllButton = (Button)findViewById(R.id.cancelAllButton);
        // Stays disabled until updateList finds the adapter non-empty.
        mCancelAllButton.setEnabled(false);
        mCancelAllButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Log.d(TAG, "cancelling all downloads");
        		
        		// remove tasks from queue
        		TwonkyRemoteApplication.getInstance().CancelDownloadQueue();

        		// and also from adapter and list
        		mDownloadsArrayList.clear();
        		// The shared list is already empty here; clearing the adapter as well fires a
        		// change notification, because notify-on-change is set.
        		mAdapter.clear();
        		
        		// update UI
        		updateList();
        		updateProgress();
        		
        		// cancel all download tasks
        		if (mDownloadService != null) {
	        		// Possible only after IncomingHandler has delivered the service reference.
	        		mDownloadService.cancelAllTransfers();
        		}
        	}
        });
    }

    @Override
    protected void onPause() {
    	
    	super.onPause();
    	
		// unregister from DS (MSG_UNREGISTER_CLIENT)
		if (mService != null) {
			// Unregistering on every pause pairs with the re-registration in onResume.
			Message msg = Message.obtain(null, 101, this);
			try {
				mService.send(msg);
			}
			catch (RemoteException e) {
				Log.e(TAG, "Send MSG_UNREGISTER_CLIENT: " + e.toString());
			}
		}
    }

    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();

    	// stop observing the queued tasks
    	for (TransferTask t : mDownloadsArrayList) {
    		// Detaching from each task stops later notifications from reaching this destroyed
    		// screen and its views.
    		t.deleteObserver(this);
    	}

		// unregister from DS (MSG_UNREGISTER_CLIENT)
		if (mService != null) {
			Message msg = Message.obtain(null, 101, this);
			try {
				mService.send(msg);
			}
			catch (RemoteException e) {
				Log.e(TAG, "Send MSG_UNREGISTER_CLIENT: " + e.toString());
			}
		}

    	// unbind from DS
    	mService = null;
    	// mService is cleared first so no later path sends on it; unbindService pairs with the
    	// bindService call in onCreate.
    	this.unbindService(this);
    }

    @Override
    protected void onResume() {
    	
    	super.onResume();
    	Log.d(TAG, "onResume");
        
    	// register with DS (MSG_REGISTER_CLIENT)
		if ((mMessenger != null) && (mService != null)) {
			try {
				// On a first resume mService may still be null, because binding is asynchronous;
				// in that case onServiceConnected does the registration.
				Message msg = Message.obtain(null, 100, this);
				msg.replyTo = mMessenger;
				mService.send(msg);
				Log.d(TAG, "sent MSG_REGISTER_CLIENT to download service");
			}
			catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
        
        // update UI with stuff that's already in the queue
		updateList();
        updateProgress();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
		// cancel selected download
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Log.d(TAG, "onContextItemSelected: cancelling" + info.position);
		// info.position indexes the adapter's list, so the task cancelled is the row that was
		// long-pressed.
		TransferTask task = mAdapter.getItem(info.position);
		task.cancel();
		// Removal from the adapter also takes the task out of mDownloadsArrayList, since both
		// share one list.
		mAdapter.remove(task);
		mAdapter.notifyDataSetChanged();
    	
    	return super.onContextItemSelected(item);
    }
    
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// called on download service connect

        mService = new Messenger(service);

		// register with DS (MSG_REGISTER_CLIENT), then request the queue (MSG_REQUEST_TRANSFER_QUEUE)
		try {
			// Both messages carry mMessenger, so the service's answer to the queue request reaches
			// IncomingHandler.
			Message msg = Message.obtain(null, 100, this);
			msg.replyTo = mMessenger;
			mService.send(msg);
			Log.d(TAG, "sent MSG_REGISTER_CLIENT to DS");
			
			msg = Message.obtain(null, 108, this);
			msg.replyTo = mMessenger;
			mService.send(msg);
			Log.d(TAG, "sent MSG_REQUEST_TRANSFER_QUEUE to DS");
		}
		catch (RemoteException e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// called on download service disconnect
        Log.i(TAG, "service \"" + name.getClassName() + "\" disconnected");
        // Only the messenger is dropped; mDownloadService and the list keep their last contents.
        mService = null;
	}

    /* Observer interface */
	@Override
    public void update(Observable observable, Object data) {
    	
		// observer view, update progress bar and status text fields
		if (observable instanceof TransferTask) {
			TransferTask task = (TransferTask)observable;
			// Tasks are expected to notify with a TransferMessage as the data argument.
			TransferMessage msg = (TransferMessage)data;
			
			Log.d(TAG, "update: " + task.getTitle());
			if ((msg.getText() != null) && (msg.getText().length() > 0)) {
				Log.d(TAG, "  msg text: " + msg.getText());
				// Any non-empty text from the task is shown as a long toast, posted to the UI
				// thread because view work belongs there.
				this.runOnUiThread(new ToastRunnable(this, msg.getText()));
			}
			
			Log.d(TAG, "  status: " + msg.getStatus());
			switch (msg.getStatus()) {
			
			case TRANSFER_STARTED:
				Log.d(TAG, "TRANSFER_STARTED");
				// reset, refresh
				mProgressStatus = 0;
		        runOnUiThread(new Runnable() {
		        	public void run() {	 
						updateList();
		        		updateProgress();
		        	}
		        });
		        break;
		        
			case TRANSFER_PROGRESS:
				// The notifying task's own sizes serve as defaults when the service or its queue
				// is not available.
				long size = task.getSize();
				long totalSize = task.getTotalSize();
				
				// get sizes from download service if available
				if (mDownloadService != null) {
					CopyOnWriteArrayList<TransferTask> queue = mDownloadService.getTransferQueue();
					if ((queue != null) && (queue.isEmpty() == false)) {
						// Index 0 of the service queue is taken as the running transfer. Its sizes
						// are copied into the notifying task so the two agree.
						TransferTask topTask = queue.get(0);
						if (topTask != null) {
							size = topTask.getSize();
							totalSize = topTask.getTotalSize();
							Log.d(TAG, "used actual DS task sizes");
							task.setSize(size);
							task.setTotalSize(totalSize);
						}
					}
				}
				
				Log.d(TAG, "  size=" + size + ", totalSize=" + totalSize);
				
				// update progress
				if ((totalSize > 0) && (size <= totalSize)) {
					mProgressStatus = (int)(100.0f * ((float)size / totalSize));
	                
	                // update activity text
					final String xText;
			    	// The label is chosen by the task's runtime type, and is empty for any other
			    	// kind of TransferTask.
			    	if (observable instanceof DownloadTask) {
			    		xText = getString(R.string.downloading);
			    	}
			    	else if (observable instanceof UploadTask) {
						xText = getString(R.string.copying);
			    	}
			    	else {
			    		xText = "";
			    	}
			    	runOnUiThread(new Runnable() {
			    		public void run() {	 
			        		mTransferTextView.setText(xText);
			        		mTransferTextView.refreshDrawableState();
			    			updateProgress();
			    		}
			    	});
				}
                break;

			case TRANSFER_ERROR:
			case TRANSFER_CANCELLED:
			case TRANSFER_COMPLETE:
				// Rebuilds the list on the UI thread from the service queue, which may now hold
				// fewer tasks.
				runOnUiThread(new Runnable() {
					public void run() {
				// update list of remaining download tasks stored with download service
				if (mDownloadService != null) {
					CopyOnWriteArrayList<TransferTask> queue = mDownloadService.getTransferQueue();
					Iterator<TransferTask> it = queue.iterator();
					
					// clear current list
					mDownloadsArrayList.clear();
					Log.d(TAG, "populating list with " + queue.size() + " items");

					// refill the list
					while (it.hasNext()) {
						TransferTask dt = it.next();
						// Adding an observer a second time is harmless, because
						// java.util.Observable ignores duplicates.
						dt.addObserver(DownloadManagerScreen.this);
						boolean addRet = mDownloadsArrayList.add(dt);
						Log.d(TAG, "add " + dt.getTitle() + ", totalSize=" + dt.getTotalSize() + ", returned " + addRet);
					}
				}
				else {
					Log.e(TAG, "DownloadService var is null");
				}

				if (mDownloadsArrayList.isEmpty() == false) {
					Log.d(TAG, "tasks remaining: " + mDownloadsArrayList.size());
					
					// reset progress field
					mProgressStatus = 0;
				}
					}
				});
				
				// reset activity text and refresh screen
				runOnUiThread(new Runnable() {
					public void run() {
		        		mTransferTextView.setText("");
		        		mTransferTextView.refreshDrawableState();
		        		updateList();
						updateProgress();
					}
				});
		        break;
		        
			default:
				break;
			}
		}
    }	

	/*** custom classes ***/
    
    // Adapter class for my version of a dual line list item that contains an album cover bitmap.
    // This flavor displays download/upload jobs
    private class DownloadManagerAdapter extends ArrayAdapter<TransferTask> {

        /**
         * The same list object that the outer class fills, read directly by position in getView.
         */
        private CopyOnWriteArrayList<TransferTask> mDMItems;
        
        public DownloadManagerAdapter(Context context, int textViewResourceId, CopyOnWriteArrayList<TransferTask> items) {
                super(context, textViewResourceId, items);
                mDMItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) { // only inflate if the view isn't recycled
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.dual_line_icon_item, null);
                }
                if ((mDMItems != null) && (v != null)) {
                    // Reads the shared list directly; the position comes from the ListView's
                    // current count.
                    TransferTask item = mDMItems.get(position);
                    if (item != null) {
                            ImageView iv = (ImageView)v.findViewById(R.id.dual_line_icon);
                            if (iv != null) {
                            	Bitmap bm = item.getArtwork();
                            	if (bm != null) {
                            		iv.setImageBitmap(bm);
                            	}
                            	else {
                            		// Clears artwork left in a recycled row when this task has
                            		// none.
                            		iv.setImageDrawable(null);
                            	}
                            }

                            TextView tv1 = (TextView)v.findViewById(R.id.dual_line_icon_text1);
                            if (tv1 != null) {
                            	tv1.setText(item.getTitle());
                            }
                            TextView tv2 = (TextView)v.findViewById(R.id.dual_line_icon_text2);
                            if (tv2 != null) {
                            	// The second line shows the artist.
                            	tv2.setText(item.getArtist());
                            }
                    }
                }
                return v;
        }
	}
    
    // class for runnable to make toast on UI thread
    public class ToastRunnable implements Runnable {
    	
    	private Context mContext = null;
    	private CharSequence mText = null;
    	
    	public ToastRunnable(Context context, CharSequence text) {
    		// The context is the activity, which the toast needs.
    		mContext = context;
    		mText = text;
    	}
    	
    	@Override
    	public void run() {
    		// display toast
    		if ((mContext != null) && (mText != null) && (mText.length() > 0)) {
    			Log.d(TAG, "making toast: " + mText);
    			// The check above drops a null context or empty text without showing anything.
    			Toast toast = Toast.makeText(mContext, mText, Toast.LENGTH_LONG);
    			toast.show();
    		}
    	}
    }
    
    private class IncomingHandler extends Handler {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		// Messages with any code other than those listed are ignored.
    		switch (msg.what) {
    		
			// messages from the DS that carry a reference to it, including MSG_SEND_TRANSFER_QUEUE
			case 104:
            case 107:
            case 109:
            	// the sent message contains an object, a reference to the DS
            	if (msg.obj instanceof DownloadService) {
            		Log.d(TAG, "MSG_SEND_TRANSFER_QUEUE");
            		mDownloadService = (DownloadService)msg.obj;
  				
            		// make copy of download task list, update observer
    				CopyOnWriteArrayList<TransferTask> queue = mDownloadService.getTransferQueue();
    				Iterator<TransferTask> it = queue.iterator();
					
					// clear current list
					mDownloadsArrayList.clear();
					Log.d(TAG, "populating list with " + queue.size() + " items");

					// refill the list
					while (it.hasNext()) {
						TransferTask dt = it.next();
						// Subscribes so the task's progress and status changes reach update.
						dt.addObserver(DownloadManagerScreen.this);
						boolean addRet = mDownloadsArrayList.add(dt);
						Log.d(TAG, "add " + dt.getTitle() + ", totalSize=" + dt.getTotalSize() + ", returned " + addRet);
					}

					// refresh screen
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ListView lv = getListView();
							// setOnCreateContextMenuListener replaces the listener set by
							// registerForContextMenu. The menu holds a single cancel entry, which
							// is why onContextItemSelected treats any selection as a cancel.
							registerForContextMenu(lv);
							lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
								public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
									MenuItem menuItem = menu.add(R.string.btnCancel);
									Log.d(TAG, "created context menu:" + menuItem.getItemId());
								}
							});
							updateList();
							updateProgress();
						}
					});
            	}
				break;			
			
			default:
				break;
    		}
    	}
    }

    /* UI-related methods */
    private void updateList() {
    	
    	// if list is empty, disable cancel all button
    	if ((mAdapter != null) && (mCancelAllButton != null)) {
    		boolean adapterEmpty = mAdapter.isEmpty();
    		// Cancel All is enabled only while the adapter has rows.
    		mCancelAllButton.setEnabled(!adapterEmpty);

    		if (adapterEmpty) {
    			Log.d(TAG, "adapter empty");
    			// With nothing queued, the bar falls back to zero on the next updateProgress.
    			mProgressStatus = 0;
    		}

    		mAdapter.notifyDataSetChanged();
    		getListView().refreshDrawableState();
    	}
    }
    
    private void updateProgress() {
    	
		TransferTask task = null;
		
		if (mDownloadsArrayList.isEmpty() == false) {
			// The first entry is read as the running transfer.
			task = mDownloadsArrayList.get(0);
			if (task != null) {
				Log.d(TAG, "updateProgress: top element: " + task.getTitle());
			}
			else {
				Log.e(TAG, "updateProgress: error getting top element");
			}
		}

		// update the progress text and progress bar
    	if ((mProgressTextView != null) && (task != null)) {
			// Converts bytes to megabytes for the format string; for example, 1572864 bytes gives
			// 1.5.
			float size = task.getSize() / MBYTE;
			float totalSize = task.getTotalSize() / MBYTE;

			Log.d(TAG, "  size=" + task.getSize() + ", totalSize=" + task.getTotalSize());
			Log.d(TAG, "  size(MB)=" + size + ", totalSize(MB)=" + totalSize);
			
			// update MB indicators
			mProgressTextView.setText(String.format(getString(R.string.downloadProgress), size, totalSize));
    	}
    	else {
			// nothing is in progress, so reset indicators
    		Log.d(TAG, "updateProgress: no downloads in progress");
			// Without a top task, both counters show zero.
			mProgressTextView.setText(String.format(getString(R.string.downloadProgress), 0.0f, 0.0f));
    	}

    	// update UI elements
    	mProgressTextView.refreshDrawableState();
        // Shows mProgressStatus as last computed by update or updateList; this method does not
        // recompute it.
        mProgressBar.setProgress(mProgressStatus);
        mProgressBar.refreshDrawableState();
    }
    
}
