package com.pv.twonkyremote;

import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;
import com.pv.utils.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

/**
 * TransferQueue class
 *
 * <p>Class used to initiate and process Queue transfers to and from the DMS.</p>
 *
 */
public class TransferQueue extends Observable implements tm_nmc_downloadListenerInterface, tm_nmc_uploadListenerInterface {

	/** Playlist types. */
	public static final int NMC_PLAYLIST_TYPE_MUSIC   = 1;
	public static final int NMC_PLAYLIST_TYPE_PICTURE = 2;
	public static final int NMC_PLAYLIST_TYPE_VIDEO   = 4;
	public static final int NMC_PLAYLIST_TYPE_MIXED   = 8;

	/** File formats */
	public static final int NMC_FILE_FORMAT_WPL       = 0;

	private static final String TAG = "TransferQueue";

	private String mPath;				// Path to file
	private String mExt = ".wpl";				// Extention

	/**
	 * Holds the current transfer status.
	 * Contains a message representing status, or success response such as file location.
	 */
	static class TransferStatus extends Observable {
		/**
		 * Exactly one of mPath or mMessage is meaningful: path on success, message on error. Null
		 * arguments become "".
		 */
		public boolean mErrorOccured = true;
		public String mPath;
		public String mMessage;

		TransferStatus(boolean errorOccured, String message, String path) {
			this.mPath = path != null? path : "";
			this.mMessage = message != null? message : "";
			this.mErrorOccured = errorOccured;
		}
	};

	private FileOutputStream mStreamOut = null;
	private FileInputStream mStreamIn = null;
	/**
	 * Summed across chunks and never reset; only used in the final log line.
	 */
	private int mTotalSize = 0;

	/**
	 * TransferQueue class constructor
	 * @param filename	Name of file to read/write without extention (.wpl).
	 */
	public TransferQueue(String filename) {
		String path = (filename == null || filename.equals(""))? "temp" : filename;
		// For example, "party" gives /sdcard/party.wpl, and null or "" gives /sdcard/temp.wpl.
		this.mPath = "/sdcard/" + path + mExt;
	}

    private void createFile() throws FileNotFoundException {
		// false truncates any existing file instead of appending.
		mStreamOut = new FileOutputStream(this.mPath, false);
		Log.i(TAG, "Created output file: " + this.mPath);
	}

    private void openFile() throws FileNotFoundException {
		mStreamIn = new FileInputStream(this.mPath);
		Log.i(TAG, "Opened input file: " + this.mPath);
	}

  	private void notifyError(String message) {
  		setChanged();
  		notifyObservers(new TransferStatus(true, message, null));
  	}

  	private void notifySuccess(String path) {
  		setChanged();
  		notifyObservers(new TransferStatus(false, "", path));
  	}

  	public boolean done = false;

  	/**
	 * Called by DownloadListener thread upon receiving a packet from the DMS.
	 * @param[in] buffer Buffer containing a chunk of data.
	 * @return True if there is more data to receive. False when finished.
	 */
	@Override
	public boolean downloadCallback(byte[] buffer) {
		// An empty buffer marks the end of the download, and returning true asks for more. The
		// file is only created on the first non-empty chunk, so an empty download reports an
		// error.
		if (buffer.length > 0) {
			// Receiving data
			mTotalSize += buffer.length;
			try {
				if (mStreamOut == null) {
					createFile();
				}
				mStreamOut.write(buffer);
				Log.i(TAG, "download [" + this + "]: " + buffer.length);
				return true;
			} catch (IOException e) {
				Log.e(TAG, "Error writing to file: " + this.mPath);
				e.printStackTrace();
				if (mStreamOut != null) {
					try {
						mStreamOut.close();
					} catch (IOException e2) {
						Log.e(TAG, "Error closing file");
					}
					mStreamOut = null;
				}
				// Falls through to return false, which ends the download after the error.
				notifyError("Error writing to file " + this.mPath);
			}
		} else {
			// Download finished
			Log.i(TAG, "download [" + this + "] total: " + mTotalSize);
			if (mStreamOut == null) {
				Log.e(TAG, "File does not exist. Is queue empty?");
				notifyError("Error writing file " + this.mPath);
			} else {
				try {
					mStreamOut.close();
					mStreamOut = null;
					notifySuccess(this.mPath);
				} catch (IOException e1) {
					Log.e(TAG, "Error closing file");
					notifyError("Error closing file " + this.mPath);
				}
			}
		}

		return false;
	}

    /**
	 * Called upon initiation of playlist creation with the DMS,
	 * before sending data.
	 * @param uploadBuffer	Buffer to send to the DMS.
	 * @return Number of bytes written to buffer.
	 */
	@Override
	public int uploadCallback(byte[] uploadBuffer) {
		int bytesMoved = 0;

		try {
			if (mStreamIn == null) {
				openFile();
			}
			bytesMoved = mStreamIn.read(uploadBuffer);
			Log.i(TAG, "upload [" + this + "]: " + bytesMoved);

			// read returns -1 at end of file. It is mapped to 0 so the caller sees zero bytes
			// moved, and the stream is closed before success is reported.
			if (bytesMoved <= 0) {
				// Upload finished. Cleanup.
				bytesMoved = 0;
				mStreamIn.close();
				mStreamIn = null;
				notifySuccess(this.mPath);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error reading file: " + this.mPath);
			e.printStackTrace();
			if (mStreamIn != null) {
				try {
					mStreamIn.close();
				} catch (IOException e2) {
					Log.e(TAG, "Error closing file");
				}
				mStreamIn = null;
			}
			notifyError("Error reading playlist file: " + this.mPath);
		}

		return bytesMoved;
	}
}
