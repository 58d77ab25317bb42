/*
 * Runs media downloads and uploads one at a time in the background for clients bound through a
 * Messenger. IncomingHandler turns client messages into Observer registration, queue replies
 * carrying this service, and new transfers. queueDownload and queueUpload read item metadata on
 * their own threads, build a TransferTask, attach the registered observers and append it to
 * mTransferQueue. The item that fills an empty queue posts mNextTransfer, which after
 * DEFAULT_PERIODIC_DELAY starts the queue's head on a worker thread. Tasks report progress,
 * completion, errors and cancellation as TransferMessage notifications, and a finished or
 * cancelled running task leaves the queue and schedules the next run.
 */
package com.pv.twonkyremote;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pv.beam.MimeType;
import com.pv.metadata.data.MetadataRecord;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;
import com.pv.tmsutil.TMSMonitor;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Download service executes downloads and uploads in the background. Using a service and separate thread allows the
 * activity to be suspended while a download or upload is still in progress. Uses a queue to allow multiple transfers
 * to be started.
 */
public class DownloadService extends Service
{
    private static final String TAG = "DownloadService";
    /**
     * Downloads are written to mPath plus this suffix. They are renamed to mPath plus the real
     * extension only after the last buffer, so a partly written file never carries the final name.
     */
    public static final String TEMP_EXT = ".bin";
    private static final boolean SINGLE_TRANSFER_ONLY = true;
    /**
     * Block size handed to the download and upload calls. It is also the most bytes readLocalFile
     * reads per uploadCallback, and the divisor for the upload buffer queue: 2097152 / 8192 gives
     * 256 entries.
     */
    private static final int MAX_BLOCK_SIZE = 8192;
    /**
     * Milliseconds passed to postDelayed, so each queued or following transfer starts about three
     * seconds after it is scheduled.
     */
    private static final int DEFAULT_PERIODIC_DELAY = 3000;

    /**
     * 5 * 1024 * 1024 = 5242880 bytes. queueDownload drops a share download whose reported size is
     * larger, before it is queued.
     */
    private static final int SHARE_MAX_SIZE = 5 * 1024 * 1024;    // max size if use for sending emails.

    /**
     * REGISTER and UNREGISTER expect an Observer in msg.obj. It is added to or removed from the
     * service's set and from every task already queued.
     */
    public static final int MSG_REGISTER_CLIENT = 100;
    public static final int MSG_UNREGISTER_CLIENT = 101;
    /**
     * Carries a MetadataRecord in msg.obj and a Bundle with "bookmark", "mediatype", "foldername"
     * and the optional "share" flag.
     */
    public static final int MSG_QUEUE_DOWNLOAD = 102;
    /**
     * Each REQUEST code is answered on msg.replyTo with the matching SEND code, whose obj is this
     * service; the client can read getTransferQueue from it. All three replies carry the same
     * object.
     */
    public static final int MSG_REQUEST_DOWNLOAD_QUEUE = 103;
    public static final int MSG_SEND_DOWNLOAD_QUEUE = 104;
    /**
     * Carries a MetadataRecord in msg.obj and a Bundle with the source "bookmark", "mediatype" and
     * "destserver_bookmark".
     */
    public static final int MSG_QUEUE_UPLOAD = 105;
    public static final int MSG_REQUEST_UPLOAD_QUEUE = 106;
    public static final int MSG_SEND_UPLOAD_QUEUE = 107;
    public static final int MSG_REQUEST_TRANSFER_QUEUE = 108;
    public static final int MSG_SEND_TRANSFER_QUEUE = 109;

    /**
     * Status carried in each TransferMessage. Only DownloadTask sends TRANSFER_STARTED; uploads go
     * straight to progress. TRANSFER_UNKNOWN is only the field default in TransferMessage.
     */
    public enum TransferStatus
    {
        TRANSFER_UNKNOWN,
        TRANSFER_STARTED,
        TRANSFER_PROGRESS,
        TRANSFER_CANCELLED,
        TRANSFER_COMPLETE,
        TRANSFER_ERROR
    };

    /**
     * Media category that picks the download folder. Its int codes match the "mediatype" value
     * clients send, which is used when the protocol info names no category.
     */
    public enum FileType
    {
        UNKNOWN,
        MUSIC,
        PHOTO,
        VIDEO;

        /**
         * Maps UNKNOWN, MUSIC, PHOTO and VIDEO to 0 through 3, the inverse of toEnum. The switch
         * covers every constant, so -1 is never returned for a non-null value; a null en throws
         * NullPointerException in the switch.
         */
        public static int toInt(FileType en)
        {
            int retval = -1;

            switch (en)
            {
                case UNKNOWN:
                    retval = 0;
                    break;
                case MUSIC:
                    retval = 1;
                    break;
                case PHOTO:
                    retval = 2;
                    break;
                case VIDEO:
                    retval = 3;
                    break;
            }

            return retval;
        }

        /**
         * Inverse of toInt: 2 gives PHOTO, and any value outside 0 to 3, such as 7 or -1, gives
         * UNKNOWN, so an unexpected mediatype value never fails.
         */
        public static FileType toEnum(int val)
        {
            FileType retType;

            switch (val)
            {
                case 0:
                    retType = UNKNOWN;
                    break;
                case 1:
                    retType = MUSIC;
                    break;
                case 2:
                    retType = PHOTO;
                    break;
                case 3:
                    retType = VIDEO;
                    break;
                default:
                    retType = UNKNOWN;
                    break;
            }

            return retType;
        }
    };

    /**
     * Argument that every task passes to notifyObservers, so observers receive it as the second
     * parameter of update. The text holds an error message for most TRANSFER_ERROR messages and
     * the final file path for a completed download, and is empty in the rest.
     */
    public class TransferMessage
    {
        private CharSequence mText = null;
        private TransferStatus mStatus = TransferStatus.TRANSFER_UNKNOWN;

        /**
         * Text starts as "" rather than null, so getText returns a non-null value for status-only
         * messages.
         */
        public TransferMessage(TransferStatus status)
        {
            mText = "";
            mStatus = status;
        }

        public TransferMessage(CharSequence text, TransferStatus status)
        {
            mText = text;
            mStatus = status;
        }

        public CharSequence getText()
        {
            return mText;
        }

        public TransferStatus getStatus()
        {
            return mStatus;
        }

        public void setText(CharSequence text)
        {
            mText = text;
        }

        public void setStatus(TransferStatus status)
        {
            mStatus = status;
        }
    };

    /**
     * Common state of one queued transfer. It extends Observable, so each task keeps its own
     * observer list, filled from the service's registered observers when the task is created or
     * when a client registers later. Subclasses supply cancel(), which is how the service stops
     * any queued task.
     */
    public abstract class TransferTask extends Observable
    {
        /**
         * Bytes transferred so far: written to disk for a download, copied into upload buffers for
         * an upload.
         */
        long mSize = 0;
        /**
         * Expected size in bytes from the item's Resource@Size metadata. An upload compares
         * mUploadSize against it exactly to detect completion.
         */
        long mTotalSize = 0;
        String mTitle = null;
        String mArtist = null;
        /**
         * Protocol info string read from the source. Its third colon-separated field is the mime
         * type used by extractExtension.
         */
        String mProtocolInfo = null;
        String mExtension = null;
        String mFolderName = null;
        Bitmap mArtwork = null;
        /**
         * DownloadTask declares a field of the same name, and its cancel and isCanceled use that
         * one; UploadTask uses this one.
         */
        boolean mCanceled = false;
        /**
         * Raw "mediatype" value from the client. UploadTask converts it with FileType.toEnum only
         * when the protocol info names no category.
         */
        int mMediaType = 0;
        FileType mFileType = FileType.UNKNOWN;

        public String getExtension()
        {
            return mExtension;
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getArtist()
        {
            return mArtist;
        }

        public Bitmap getArtwork()
        {
            return mArtwork;
        }

        public long getSize()
        {
            return mSize;
        }

        public long getTotalSize()
        {
            return mTotalSize;
        }

        public FileType getFileType()
        {
            return mFileType;
        }

        public String getFolderName()
        {
            return mFolderName;
        }

        public boolean isCanceled()
        {
            return mCanceled;
        }

        public void setArtwork(Bitmap artwork)
        {
            mArtwork = artwork;
        }

        public void setTotalSize(long total)
        {
            mTotalSize = total;
        }

        public void setFileType(FileType fileType)
        {
            mFileType = fileType;
        }

        public void setMediaType(int mediaType)
        {
            mMediaType = mediaType;
        }

        public void setSize(long size)
        {
            mSize = size;
        }

        public void setTitle(String title)
        {
            mTitle = title;
        }

        public void setArtist(String artist)
        {
            mArtist = artist;
        }

        public void setProtocolInfo(String info)
        {
            mProtocolInfo = info;
        }

        /**
         * setChanged is required first: Observable.notifyObservers does nothing unless the changed
         * flag is set, and it clears the flag again after notifying.
         */
        public void notifyErrorToObservers(final String msg)
        {
            Log.d(TAG, "notifyErrorToObservers : " + msg);
            setChanged();
            notifyObservers(new TransferMessage(msg, TransferStatus.TRANSFER_ERROR));
        }

        /**
         * Deletes the entries directly inside dir. A subdirectory that still holds files is not
         * removed, since File.delete fails on a non-empty directory.
         */
        private void deleteFiles(File dir)
        {

            if (dir.exists() && dir.isDirectory()) {

                String workNames[] = null;
                File workFile = null;

                workNames = dir.list();

                for (int i = 0; i<workNames.length; i++)
                {
                    workFile = new File(dir.getPath(), workNames[i]);
                    if (workFile!=null && workFile.exists())
                    {
                        workFile.delete();
                    }
                }
            }
        }


        /**
         * Called by cancelAllTransfers and onDestroy on every queued task, running or waiting, so
         * an implementation has to cope with a task that never started.
         */
        public abstract void cancel();
    };

    /**
     * Writes one item from a server context to local storage. The constructor fixes the target
     * path, and startDownload opens a temporary file and starts the transfer with this task as
     * listener. downloadCallback appends each buffer until an empty one arrives; then the file is
     * renamed, the task leaves the queue and the next transfer is scheduled.
     */
    public class DownloadTask extends TransferTask implements tm_nmc_downloadListenerInterface
    {
        private FileType mType;
        /**
         * Target folder plus sanitised title, without any extension. The temporary file is mPath +
         * TEMP_EXT and the finished one is mPath + mExtension.
         */
        private String mPath;
        private FileOutputStream mStream = null;
        /**
         * Context already moved to the item's bookmark by queueDownload; startDownload downloads
         * from it.
         */
        private int mContext;
        private boolean mCanceled;
        private boolean mForShare;  // true if this file will be used for sharing by email

        /**
         * basePath is joined to the title with no separator added, so a folder preference is
         * expected to end with one. With basePath "/sdcard/Music/" and title "Live/Take 2", mPath
         * becomes "/sdcard/Music/Live_Take_2".
         */
        public DownloadTask(String title, String artist, String foldername, Bitmap artwork,
                            String extension, FileType type, int context, long totalSize, boolean forShare)
        {
            super();

            mTitle = title;
            mArtist = artist;
            mFolderName = foldername;
            mArtwork = artwork;
            mExtension = extension;
            mFileType = type;
            mContext = context;
            mTotalSize = totalSize;
            mCanceled = false;
            mSize = 0;
            mForShare = forShare;

            String basePath;
            switch (mFileType)
            {
                case MUSIC:
                    basePath = Global.getPreferenceString("musicFolder", Global.DEFAULT_MUSIC_FOLDER);
                    break;
                case PHOTO:
                    basePath = Global.getPreferenceString("photoFolder", Global.DEFAULT_PHOTO_FOLDER);
                    break;
                case VIDEO:
                    basePath = Global.getPreferenceString("videoFolder", Global.DEFAULT_VIDEO_FOLDER);
                    break;
                default:
                    basePath = Global.DEFAULT_BASE_PATH;
                    break;

            }

            // sometimes file names contain '/'.  this confuses java file io, so we replace these with '_'.
            mTitle = createValidFilename(mTitle);

            //If this file will be used to share by email, path is different from normal file.
            if (forShare) {
                // A share download goes under the cache directory from CacheFileAccessor instead
                // of the media folder. startDownload empties that directory before writing.
                CacheFileAccessor cacheAccessor = new CacheFileAccessor(totalSize);

                mPath = cacheAccessor.getCacheDirectoryPath() + mTitle;
            } else {
                mPath = basePath + mTitle;
            }
            Log.d(TAG, "download path: " + mPath);

        }

        /**
         * Path without extension. Callers append getExtension() for the finished file, whose path
         * is also the text of the TRANSFER_COMPLETE message.
         */
        public String getPath()
        {
            return mPath;
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getArtist()
        {
            return mArtist;
        }

        public Bitmap getArtwork()
        {
            return mArtwork;
        }

        public long getSize()
        {
            return mSize;
        }

        public long getTotalSize()
        {
            return mTotalSize;
        }

        /**
         * Reads DownloadTask's own mCanceled, which its cancel() sets.
         */
        public boolean isCanceled()
        {
            return mCanceled;
        }

        public FileType getFileType()
        {
            return mFileType;
        }

        public String getFolderName()
        {
            return mFolderName;
        }

        public boolean isForShare(){
            return mForShare;
        }

        /**
         * Runs on the thread started by mNextTransfer for the head of the queue. It returns true
         * only when the output stream is open and the download call returned 0. Each false return
         * has already notified observers with TRANSFER_ERROR, and the caller then removes the task
         * and schedules the next one.
         */
        public boolean startDownload()
        {
            boolean retval = false;

            String tempPath;
            File tempFile;
            File destFile;

            // mPath was fixed in the constructor, so this affects only the title text. The title
            // was already sanitised there, and '_' is not in the replaced set, so a second pass
            // leaves it unchanged.
            mTitle = createValidFilename(mTitle);
            tempPath = mPath + TEMP_EXT;
            tempFile =  new File(tempPath);
            destFile = new File(mPath + mExtension);

            try
            {
                if (isForShare()) {
                    // The share directory is everything before the last '/', e.g.
                    // "/cache/share/IMG_1" gives "/cache/share". Emptying it keeps only the file
                    // now being written there; a missing directory is created instead.
                    String dir = mPath.substring(0, mPath.lastIndexOf("/"));
                    File baseDir = new File(dir);
                    if (baseDir != null) {
                        if (baseDir.exists()) {
                            deleteFiles(baseDir);
                        } else {
                            baseDir.mkdirs();
                        }
                    }
                }

                // The stream is opened only when neither the temporary nor the finished file
                // exists. If "Song.mp3" is already there, or a "Song.bin" was left behind, mStream
                // stays null and the task ends with unableToCreateFile instead of overwriting.
                if (tempFile != null && !tempFile.exists() && destFile != null && !destFile.exists()) {
                    mStream = new FileOutputStream(tempPath, false);
                }

                if (mStream == null)
                {
                    Log.e(TAG, "Failed to create output stream: " + tempPath);
                    throw new FileNotFoundException("Unable to create output stream: " + tempPath);
                }
                Log.d(TAG, "Created output file: " + tempPath);
                Log.d(TAG, "Expected total size: " + mTotalSize);

                // This task is passed as the listener, so data arrives through downloadCallback. A
                // non-zero status is treated as a failed start.
                int status = tm_dms_cp_j.tm_dmscp_download_jni(mContext, this, "Resource@URI", 0, MAX_BLOCK_SIZE);
                Log.d(TAG, "tm_dms_cp_j.tm_dmscp_download_jni: "+status);

                // One setChanged covers whichever of the two notifications below is sent.
                setChanged();

                if (status != 0)
                {
                    String errMsg = getString(R.string.errorDownloading);
                    displayMessage(errMsg);
                    notifyObservers(new TransferMessage(errMsg, TransferStatus.TRANSFER_ERROR));
                    // After a failed start the temporary file is removed, since the existence
                    // check above would otherwise refuse a later attempt at the same path.
                    try
                    {
                        mStream.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                        Log.e(TAG, "Error closing stream: " + e1.toString());
                    }
                    tempFile.delete();
                }
                else
                {
                    Log.d(TAG, "download started");
                    notifyObservers(new TransferMessage(TransferStatus.TRANSFER_STARTED));
                    retval = true;
                }
            }
            catch (FileNotFoundException e)
            {
                Log.e(TAG, "failed to create download output file");
                Log.e(TAG, e.getLocalizedMessage());

                String errMsg = getString(R.string.unableToCreateFile);
                setChanged();
                notifyObservers(new TransferMessage(errMsg, TransferStatus.TRANSFER_ERROR));
            }

            return retval;
        }

        /**
         * Returns true only when a non-empty buffer was written. A null buffer cancels the task, a
         * cancelled task ignores buffers, and an empty buffer marks the end of the data.
         */
        public boolean downloadCallback(final byte[] buffer)
        {
            boolean retval = false;

            if (buffer == null)
            {
                Log.e(TAG, "downloadCallback buffer null");
                cancel();
            }
            else if (mCanceled)
            {
                Log.e(TAG, "downloadCallback: cancelled: " + this);
            }
            else if (buffer.length > 0)
            {
                // The count grows before the write, so it includes a buffer that then fails to
                // write. Buffers of 8192, 8192 and 1000 bytes bring mSize to 17384, which
                // observers can compare with mTotalSize for progress.
                mSize += buffer.length;
                setChanged();
                notifyObservers(new TransferMessage(TransferStatus.TRANSFER_PROGRESS));

                try
                {
                    mStream.write(buffer);
                    retval = true;
                }
                catch (IOException e)
                {
                	Log.e(TAG, "Error writing to file: " + e.toString());
                    setChanged();
                    notifyObservers(new TransferMessage(getString(R.string.errorWritingToFile, e.toString()), TransferStatus.TRANSFER_ERROR));
                    cancel();
                }
            }
            else    // buffer.length <= 0
            {
                Log.d(TAG, "download complete: " + mTitle + ", total = " + mSize);

                try
                {
                    mStream.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error closing file");
                    setChanged();
                    notifyObservers(new TransferMessage(getString(R.string.errorClosingFile), TransferStatus.TRANSFER_ERROR));
                }

                // if extension is defined, rename file
                if (mExtension != null)
                {
                    String destFilename = mPath + mExtension;
                    Log.d(TAG, "renaming to " + destFilename);
                    File src = new File(mPath + TEMP_EXT);
                    File dest = new File(destFilename);
                    src.renameTo(dest);
                }

                // Removing the task before notifying and posting mNextTransfer makes the next item
                // the head, so the delayed run starts that one instead of this finished task.
                boolean bRemoved = mTransferQueue.remove(this);
                Log.d(TAG, "Removed [" + this.mTitle + "] from queue: " + bRemoved);
                Log.d(TAG, "Queue size: " + mTransferQueue.size());
                setChanged();
                // The message text is the finished path, e.g. "/sdcard/Music/Song.mp3".
                notifyObservers(new TransferMessage(mPath + mExtension, TransferStatus.TRANSFER_COMPLETE));
                processNextDownload();
            }

            return retval;
        }

        /**
         * This is also reached from downloadCallback on a null buffer or a write error. The
         * temporary file is deleted, and the task leaves the queue before the next transfer is
         * scheduled. Only the running task schedules it: a waiting one, or one already removed,
         * would start the running head a second time.
         */
        public void cancel()
        {
            Log.d(TAG, "Cancelling \"" + mTitle + "\" at " + mSize + " bytes");

            // The flag is set first so that any later downloadCallback ignores its buffer instead
            // of writing to the closed stream.
            mCanceled = true;

            if (mStream != null)
            {
                try
                {
                    mStream.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error closing file");
                }
            }

            // The temporary file is deleted whether or not it was created; File.delete then just
            // returns false.
            String tempPath = mPath + TEMP_EXT;
            File tempFile = new File(tempPath);
            if (tempFile != null)
            {
                boolean bDeleted = tempFile.delete();
                Log.d(TAG, "deleted temporary file: " + bDeleted);
            }

            boolean bRemoved = mTransferQueue.remove(this);
            Log.d(TAG, "Removed [" + this.mTitle + "] from queue: " + bRemoved);
            setChanged();
            notifyObservers(new TransferMessage(TransferStatus.TRANSFER_CANCELLED));
            if (bRemoved && mStream != null)
            {
                processNextDownload();
            }
        }

        /**
         * Log lines such as "Adding ... to queue" print the task through this.
         */
        public String toString()
        {
            return mTitle;
        }

        public String getExtension()
        {
            return mExtension;
        }

        public void notifyErrorToObservers(final String msg)
        {
            Log.d(TAG, "notifyErrorToObservers : " + msg);
            setChanged();
            notifyObservers(new TransferMessage(msg, TransferStatus.TRANSFER_ERROR));
        }
        /**
         * startDownload calls this copy; it behaves like the one in TransferTask.
         */
        private void deleteFiles(File dir)
        {

            if (dir.exists() && dir.isDirectory()) {

                String workNames[] = null;
                File workFile = null;

                workNames = dir.list();

                for (int i = 0; i<workNames.length; i++)
                {
                    workFile = new File(dir.getPath(), workNames[i]);
                    if (workFile!=null && workFile.exists())
                    {
                        workFile.delete();
                    }
                }
            }
        }
    };

    /**
     * Copies an item from a source server to a destination server. If the local server monitor
     * maps the item's id to a file path, uploadCallback reads that file directly. Otherwise the
     * source is downloaded into memory: downloadCallback queues each buffer in mSrcQueue and
     * uploadCallback takes them out, so the two callbacks form a bounded producer and consumer
     * pair. An empty array in mSrcQueue marks the end of data or a cancellation.
     */
    public class UploadTask extends TransferTask implements tm_nmc_downloadListenerInterface, tm_nmc_uploadListenerInterface
    {
        /**
         * 2097152 is 2 * 1024 * 1024. It bounds the bytes waiting in mSrcQueue, at most
         * MAX_BLOCK_SIZE per buffer.
         */
        private static final int MAX_MEMORY_DOWNLOAD = 2097152;
        /**
         * Holds MAX_MEMORY_DOWNLOAD / MAX_BLOCK_SIZE = 256 buffers, so put in downloadCallback
         * waits once 256 are pending, and take in uploadCallback waits while none are.
         */
        private LinkedBlockingQueue<byte[]> mSrcQueue = null;
        /**
         * Set when the source download delivers its empty end buffer, or when the upload reaches
         * mTotalSize.
         */
        private boolean mDoneDownloading = false;
        /**
         * Once set, the task has finished or failed: cleanup in uploadCallback runs, and later
         * calls return 0 at once.
         */
        private boolean mDoneUploading = false;
        private String mSrcBookmark = null;
        private String mDestBookmark = null;
        /**
         * Bytes received from the source, whether from the memory download or from readLocalFile.
         * mUploadSize counts bytes handed to the upload and is mirrored into mSize for progress.
         */
        private long mDownloadSize = 0;
        private long mUploadSize = 0;
        /**
         * Both stay 0 until startUpload stores them. cancel() uses a non-zero mDestContext to tell
         * the running upload from a waiting one.
         */
        private int mSrcContext = 0, mDestContext = 0;
        private String mLocalFileUrl = null;
        /**
         * True when the item maps to a local file path. It starts true and is set by startUpload
         * from mLocalFileUrl.
         */
        private boolean mIsLocalFile = true;
        private FileInputStream mFileInputStream = null;

        public UploadTask()
        {
            super();
            mSrcQueue = new LinkedBlockingQueue<byte[]>(MAX_MEMORY_DOWNLOAD / MAX_BLOCK_SIZE);
        }

        /**
         * Contexts kept by startUpload are released only when the task is garbage collected, not
         * when the upload finishes.
         */
        protected void finalize()
        {
            tm_dms_cp_j.tm_dmscp_delete_context_jni(mSrcContext);
            tm_dms_cp_j.tm_dmscp_delete_context_jni(mDestContext);
        }

        public void setSrcBookmark(String bookmark)
        {
            mSrcBookmark = bookmark;
        }

        public void setDestBookmark(String bookmark)
        {
            mDestBookmark = bookmark;
        }

        public void setSrcContext(int context)
        {
            mSrcContext = context;
        }

        public void setDestContext(int context)
        {
            mDestContext = context;
        }

        /**
         * Runs on the mNextTransfer thread for the queue's head and returns true only when the
         * upload call returned 0. The steps run in order. It creates the source and destination
         * contexts, moves the source to its bookmark and reads its protocol info and object id. It
         * then chooses a local file or starts a download to memory, reads the size and picks the
         * file type and extension. Last, it moves the destination to its bookmark and starts the
         * upload. On false the caller removes the task and schedules the next one.
         */
        public boolean startUpload()
        {
            Log.d(TAG, "startUpload");

            boolean retval = false;

            tm_int32_class_j srcContext = new tm_int32_class_j(0);
            // A status of 0 is treated as success for each tm_dms_cp_j call here; any other value
            // stops the chain.
            int status = tm_dms_cp_j.tm_dmscp_create_context_jni(srcContext);

            if (status != 0)
            {
                Log.e(TAG, "Error creating source context: " + status);
                String errMsg = getString(R.string.failedToTransfer);
                displayMessage(errMsg);
            }
            else
            {
                // create destination context
                tm_int32_class_j destContext = new tm_int32_class_j(0);
                status = tm_dms_cp_j.tm_dmscp_create_context_jni(destContext);

                if (status != 0)
                {
                    Log.e(TAG, "Error creating destination context: " + status);
                    String errMsg = getString(R.string.errorDownloading);
                    displayMessage(errMsg);
                }
                else
                {
                    // go to bookmark to prepare source context
                    status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(srcContext.Value, mSrcBookmark);

                    if (status != 0)
                    {
                        Log.e(TAG, "Error going to bookmark: " + status);
                        String errMsg = getString(R.string.failedToTransfer);
                        displayMessage(errMsg);
                    }
                    else
                    {
                        // Determine protocol info for destination transfer
                        tm_string_class_j tm_protocolInfo = new tm_string_class_j(new String());
                        status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(	srcContext.Value,
                                "Resource@ProtocolInfo",
                                0,
                                0,
                                tm_protocolInfo);

                        if (status != 0)
                        {
                            Log.e(TAG, "Error extracting protocol info of item: " + status);
                            String errMsg = getString(R.string.failedToTransfer);
                            displayMessage(errMsg);
                        }
                        else
                        {
                            Log.d(TAG, "protocol: " + tm_protocolInfo.Value);
                            
                            mProtocolInfo = tm_protocolInfo.Value;

                            // get upload file url from the id of the source context.
                            mLocalFileUrl = null;
                            tm_string_class_j tm_id = new tm_string_class_j(new String());
                            // The object id is what the local server monitor uses to look up a
                            // file path for the item.
                            status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(srcContext.Value, "Object@id", 0, 0, tm_id);
                            if (status != 0)
                            {
                                Log.e(TAG, "Error extracting id of item: " + status);
                                // mDestContext is still 0 here, so the cancel() inside uploadError
                                // does not schedule the next transfer. mNextTransfer's failure
                                // branch does that after this false return, and the same holds for
                                // the other early returns below.
                                uploadError();
                                return false;
                            }
                            else{
                                Log.d(TAG, "Upload object id: "+tm_id.Value);
                            }

                            String id = tm_id.Value;
                            TMSMonitor tmsMon = TwonkyRemoteApplication.getInstance().getLocalServerMonitor();

                            // The result is treated as a local file path; TextUtils.isEmpty counts
                            // both null and "" as no local file, which selects the download to
                            // memory.
                            String fileUrl = tmsMon.getFileUrl(id);
                            Log.d(TAG, "local filepath: " + fileUrl);

                            mLocalFileUrl = fileUrl;
                            mIsLocalFile = !TextUtils.isEmpty(mLocalFileUrl);
                            File infile = null;

                            if (!mIsLocalFile)
                            {
                                // The source context is stored before the download starts, so
                                // finalize can release it even if a later step fails. From here
                                // downloadCallback may receive buffers, which wait in mSrcQueue
                                // until the upload starts taking them.
                                mSrcContext = srcContext.Value;

                                status = tm_dms_cp_j.tm_dmscp_download_jni(mSrcContext, this, "Resource@URI", 0, MAX_BLOCK_SIZE);

                                Log.d(TAG, "tm_dms_cp_j.tm_dmscp_download_jni: " + status);

                                if (status != 0)
                                {
                                    String errMsg = getString(R.string.failedToTransfer);
                                    displayMessage(errMsg);
                                    setChanged();
                                    notifyObservers(new TransferMessage(errMsg, TransferStatus.TRANSFER_ERROR));
                                    uploadError();
                                    return false;
                                }
                                else
                                {
                                    Log.d(TAG, "download to memory started");
                                }
                            }
                            else
                            {
                                try
                                {
                                    // A stream left from an earlier start of this same task is
                                    // closed before a new one is opened.
                                    if (mFileInputStream != null)
                                    {
                                        mFileInputStream.close();
                                    }

                                    infile = new File(mLocalFileUrl);
                                    mFileInputStream = new FileInputStream(infile);
                                }
                                catch (FileNotFoundException e)
                                {
                                    Log.e(TAG, "local file path not found: " + mLocalFileUrl);
                                    uploadError();
                                    return false;
                                }
                                catch (IOException e)
                                {
                                    Log.e(TAG, "error handling local file.");
                                    uploadError();
                                    return false;
                                }
                            }

                            // determine total size of source context (for upload progress)
                            tm_string_class_j strTotalSize = new tm_string_class_j(new String());
                            status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(	srcContext.Value,
                                    "Resource@Size",
                                    0,
                                    0,
                                    strTotalSize);

                            // Without size metadata a local file's length is used, e.g. a
                            // 3145728-byte file gives "3145728". A remote source gets "0", which
                            // fails the check below.
                            if (status != 0)
                            {
                                Log.e(TAG, "Error extracting size of item: " + status);

                                if (infile != null)
                                {
                                    strTotalSize.Value = infile.length() + "";
                                    Log.e(TAG, "Retrieved size from file: " + strTotalSize.Value);
                                }
                                else
                                {
                                    Log.e(TAG, "Could not get size of file.");
                                    strTotalSize.Value = "0";
                                }
                            }

                            // The decimal text is parsed, e.g. "4096" gives 4096.
                            Long lngVal = new Long(strTotalSize.Value);
                            long totalSize = 0;

                            if (lngVal != null)
                            {
                                totalSize = lngVal.longValue();
                            }

                            // A size of 0 or less stops the upload, since completion is detected
                            // only when mUploadSize equals a positive mTotalSize.
                            if (totalSize <= 0)
                            {
                                Log.e(TAG, "totalSize is " + totalSize);
                                String errMsg = getString(R.string.errorDownloading);
                                displayMessage(errMsg);
                                uploadError();
                            }
                            else
                            {
                                Log.d(TAG, "totalSize is " + totalSize);

                                // detect the type of file
                                FileType fileType = FileType.UNKNOWN;
                                // These are case-sensitive substring tests on the raw protocol
                                // info, made in this order. "http-get:*:audio/mpeg:*" gives MUSIC
                                // and "http-get:*:video/mp4:*" gives VIDEO, while "Video/MP4"
                                // matches nothing and falls back to mMediaType. Text containing
                                // both "audio" and "video" becomes MUSIC.
                                if (mProtocolInfo.contains("music") ||
                                        mProtocolInfo.contains("audio"))
                                {
                                    fileType = FileType.MUSIC;
                                }
                                else if (mProtocolInfo.contains("photo") ||
                                        mProtocolInfo.contains("image"))
                                {
                                    fileType = FileType.PHOTO;
                                }
                                else if (mProtocolInfo.contains("video"))
                                {
                                    fileType = FileType.VIDEO;
                                }

                                if (FileType.UNKNOWN == fileType)
                                {
                                    // determine file type by selected tab.
                                    Log.d(TAG, "file type unknown from protocol info, using tab");

                                    // Here mMediaType is a FileType code from 0 to 3. Any other
                                    // value gives UNKNOWN.
                                    fileType = FileType.toEnum(mMediaType);
                                }

                                Log.d(TAG, "file type: " + fileType);

                                // store transfer details
                                this.mTotalSize = totalSize;
                                this.mFileType = fileType;
                                this.mExtension = extractExtension(mProtocolInfo);

                                // mDestContext becomes non-zero only here, which is what lets
                                // cancel() of this running task schedule the next one.
                                mSrcContext = srcContext.Value;
                                mDestContext = destContext.Value;

                                // The sanitised title is the name sent to the destination, e.g.
                                // "My Song.v2" becomes "My_Song_v2".
                                mTitle = createValidFilename(mTitle);

                                // navigate upload server to bookmark directory
                                status = tm_dms_cp_j.tm_dmscp_go_directory_jni(mDestContext);
                                // A failed directory change is only logged; the bookmark step
                                // below decides whether the upload continues.
                                if (status != 0)
                                {
                                    Log.e(TAG, "Failed to navigate upload server");                           
                                }
                                else
                                {
                                    Log.d(TAG, "Navigated to destination directory");
                                }

                                // go to bookmark to prepare destination context
                                Log.d(TAG, "destContext=" + destContext.Value + ", destBookmark=" + mDestBookmark);
                                status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(destContext.Value, mDestBookmark);

                                if (status != 0)
                                {
                                    Log.e(TAG, "Error going to bookmark: " + status);
                                    String errMsg = getString(R.string.errorDownloading);
                                    displayMessage(errMsg);
                                }
                                else
                                {
                                    // start transferring data.
                                    tm_string_class_j tmBookmark = new tm_string_class_j("");
                                    // This task is the upload listener, so data is requested
                                    // through uploadCallback, and a return of 0 is treated as a
                                    // started upload. Any other return leaves retval false and
                                    // runs the cleanup below.
                                    int uploadRetVal = tm_dms_cp_j.tm_dmscp_upload_jni(mDestContext, this, mTitle,
                                            mProtocolInfo, MAX_BLOCK_SIZE, 1024, tmBookmark, 0L);

                                    if (uploadRetVal == 0)
                                    {
                                        Log.d(TAG, "tm_dmscp_upload_jni was successful");
                                        retval = true;
                                    }
                                    else
                                    {
                                        Log.e(TAG, "tm_dmscp_upload_jni returned " + uploadRetVal);
                                    }

                                }
                            }
                        }
                    }
                }
            }

            if (!retval && !mIsLocalFile)
            {
                // the source download to memory stops; it may wait on a full mSrcQueue
                mCanceled = true;
                mSrcQueue.clear();
            }

            // On failure the local file stream is closed and cleared, so a later uploadCallback
            // for this task reads nothing.
            if (!retval && mFileInputStream != null)
            {
                try
                {
                    mFileInputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                mFileInputStream = null;
            }

            return retval;
        }

        /**
         * Sizes each read by available(), capped at maxSize. Reading a 20000-byte file with
         * maxSize 8192 gives 8192, 8192 and 3616 bytes, then null once available() reports 0. Null
         * is also returned when the stream is missing, a read fails or read reports no bytes.
         */
        private byte[] readLocalFile(int maxSize)
        {
            int bytesLeft = 0;
            int availableSize = 0;
            byte[] buffer = null;

            try
            {
                if (mFileInputStream != null)
                {
                    availableSize = mFileInputStream.available();

                    if (availableSize > 0)
                    {
                        bytesLeft = Math.min(availableSize, maxSize);

                        buffer = new byte[bytesLeft];
                        bytesLeft = mFileInputStream.read(buffer, 0, bytesLeft);
                        // Local reads count toward mDownloadSize too, so it tracks source bytes in
                        // both modes.
                        mDownloadSize += bytesLeft;

                        Log.d(TAG, "read local file buffer: " + bytesLeft);
                    }
                    else
                    {
                        Log.e(TAG, "mFileInputStream.available(): " + availableSize);
                    }
                }
                else
                {
                    Log.e(TAG, "mFileInputStream is null");
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "readLocalFile IO exception.");
                e.printStackTrace();
            }

            if (bytesLeft > 0)
            {
                Log.d(TAG, "readLocalFile returned buffer with bytes: " + bytesLeft);
            }
            else
            {
                Log.e(TAG, "readLocalFile read zero bytes");
                buffer = null;
            }

            return buffer;
        }

        /**
         * Ends the upload as failed. cancel() sets mCanceled, leaves the empty wake-up array,
         * removes the task and notifies TRANSFER_CANCELLED, and observers then also get
         * TRANSFER_ERROR. The second remove does nothing when cancel() already removed the task.
         */
        private void uploadError()
        {
            mSrcQueue.clear();
            cancel();
            setChanged();
            notifyObservers(new TransferMessage(TransferStatus.TRANSFER_ERROR));
            mTransferQueue.remove(this);

            Log.d(TAG, "removed " + mTitle + " from transfer queue");
        }

        /**
         * Producer side for a remote source; it returns true only when a non-empty buffer was
         * queued.
         */
        public boolean downloadCallback(byte[] downloadBuffer)
        {
            boolean retval = false;

            // After cancellation each incoming buffer is dropped. The queue is reset to a single
            // empty array, so an uploadCallback blocked in take wakes up with no data.
            if (mCanceled)
            {
                Log.d(TAG, "Cancelling download to memory...");
                mSrcQueue.clear();
                mSrcQueue.offer(new byte[0]);
            }
            else
            {
                // Buffers are accepted only while the queue holds at most MAX_MEMORY_DOWNLOAD
                // entries. The queue itself holds at most MAX_MEMORY_DOWNLOAD bytes, so put waits
                // while it is full. A null buffer fails the whole upload.
                if ((downloadBuffer != null) && (mSrcQueue.size() <= MAX_MEMORY_DOWNLOAD))
                {
                    int size = downloadBuffer.length;
                    mDownloadSize += size;

                    if (size > 0)
                    {
                        Log.d(TAG, "downloadCallback: " + mDownloadSize + "/" + mTotalSize);

                        try
                        {
                            // A copy is queued, so later changes to the caller's array cannot
                            // alter bytes waiting for upload.
                            mSrcQueue.put(downloadBuffer.clone());
                            Log.d(TAG, "put buffer into src: " + size);
                        }
                        catch (InterruptedException e)
                        {
                            Log.e(TAG, "put interrupted");
                            e.printStackTrace();
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Upload failed to download source");
                            e.printStackTrace();
                            uploadError();
                            return false;
                        }

                        retval = true;
                    }
                    else
                    {
                        Log.d(TAG, "done downloading");
                        // An empty buffer marks the end of the source download. An empty array is
                        // queued for it, so a waiting upload wakes.
                        mDoneDownloading = true;
                        try
                        {
                            mSrcQueue.put(new byte[0]);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    uploadError();
                }
            }

            return retval;
        }

        /**
         * Consumer side: fills uploadBuffer and returns the number of bytes copied, and a return
         * of 0 ends the upload. With mTotalSize 20000 the calls return 8192, 8192 and 3616. On the
         * third, mUploadSize reaches 20000, observers get TRANSFER_COMPLETE and the task cleans
         * up; any later call returns 0 through the mDoneUploading branch.
         */
        public int uploadCallback(byte[] uploadBuffer)
        {
            int retval = 0;

            Log.e(TAG, "uploadCallback");

            // A call after completion returns 0 without notifying observers again, since the error
            // report further down sits inside the other branch.
            if (mDoneUploading)
            {
                Log.d(TAG, "done uploading");
                mTransferQueue.remove(this);
                Log.d(TAG, "removed " + mTitle + " from transfer queue");
            }
            else
            {
                if (mCanceled)
                {
                    Log.d(TAG, "Cancelling upload...");
                    mSrcQueue.clear();
                }

                // With uploadBuffer null there is nowhere to copy, so the upload fails. mCanceled
                // is then set and the reading branch is skipped.
                if (uploadBuffer == null)
                {
                    Log.e(TAG, "uploadCallback buffer is null.");
                    uploadError();
                }
                else if (!mCanceled)
                {
                    byte[] data = null;

                    try
                    {
                        if (!mIsLocalFile)
                        {
                            Log.e(TAG, "waiting on download buffer");
                            // Unblocked by a queued buffer, by downloadCallback's end marker or by
                            // the empty array that cancel() offers.
                            data = mSrcQueue.take();    // take() blocks when queue is empty
                            Log.e(TAG, "done waiting on download buffer");
                        }
                        else
                        {
                            if (mFileInputStream != null)
                            {
                                data = readLocalFile(MAX_BLOCK_SIZE);
                            }
                        }

                        // An empty array, such as the end or cancel marker, still passes here with
                        // length 0. It gives retval 0 and a TRANSFER_PROGRESS notice before the
                        // checks below fail the upload.
                        if (data != null)
                        {
                            mUploadSize += data.length;
                            mSize = mUploadSize;

                            Log.e(TAG, "took buffer from src: " + data.length);
                            Log.e(TAG, "  upload progress: " + mUploadSize + "/" + mTotalSize);

                            // If uploadBuffer is shorter than data, arraycopy throws
                            // ArrayIndexOutOfBoundsException, handled below as an upload error.
                            System.arraycopy(data, 0, uploadBuffer, 0, data.length);
                            retval = data.length;

                            setChanged();
                            notifyObservers(new TransferMessage(TransferStatus.TRANSFER_PROGRESS));
                        }
                    }
                    catch (InterruptedException e1)
                    {
                        Log.e(TAG, "upload take interrupted");
                        e1.printStackTrace();
                    }
                    catch (ArrayIndexOutOfBoundsException e2)
                    {
                        Log.e(TAG, "upload out of bounds exception error");
                        e2.printStackTrace();
                        retval = 0;
                        uploadError();
                    }
                    catch (OutOfMemoryError er)
                    {
                        Log.e(TAG, "upload - out of memory error.");
                        retval = 0;
                        uploadError();
                    }

                    // Completion needs an exact match. The mUploadSize > 0 test keeps a zero total
                    // from counting as done before any data moved.
                    if (mUploadSize > 0 && mUploadSize == mTotalSize)
                    {
                        Log.d(TAG, "uploaded = total, done uploading");
                        mDoneDownloading = true;
                        mDoneUploading = true;
                        Log.d(TAG, "upload complete");
                        setChanged();
                        notifyObservers(new TransferMessage(TransferStatus.TRANSFER_COMPLETE));
                    }
                    else if (data == null || data.length == 0)
                    {
                        Log.e(TAG, "source queue empty.");
                        mDoneUploading = true;
                        retval = 0;
                        uploadError();
                    }
                }

                if (mDoneUploading)
                {
                    // The counters are reset so getSize and getTotalSize read 0 after the task
                    // ends.
                    mUploadSize = 0;
                    mSize = 0;
                    mTotalSize = 0;

                    if (mFileInputStream != null)
                    {
                        try
                        {
                            mFileInputStream.close();
                            mFileInputStream = null;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    Log.d(TAG, "removing upload task");
                    mTransferQueue.remove(this);
                    // When this end came through uploadError, its cancel() has set mCanceled and,
                    // for the running task, already scheduled the next transfer. This check keeps
                    // it from being scheduled twice.
                    if (!mCanceled && !mTransferQueue.isEmpty())
                    {
                        Log.d(TAG, "processing next upload...");
                        processNextUpload();
                    }
                }

                // This covers a null buffer, an empty or interrupted source, a copy failure and
                // cancellation. The remove does nothing when uploadError already removed the task.
                if (retval == 0)
                {
                    Log.d(TAG, "uploadCallback returning 0...");
                    setChanged();
                    notifyObservers(new TransferMessage(TransferStatus.TRANSFER_ERROR));
                    mTransferQueue.remove(this);
                    Log.d(TAG, "removed " + mTitle + " from transfer queue");
                }
            }

            return retval;
        }

        /**
         * This sets the flag and empties the buffer queue, leaving an empty array that wakes a
         * waiting upload, without any native call. The native
         * transfer sees the cancellation only through the callbacks: uploadCallback then returns
         * 0, which also reports TRANSFER_ERROR. Only the running task (its destination context
         * is set when it starts) schedules the next one: a waiting one would start the running
         * head a second time.
         */
        public void cancel()
        {
            mCanceled = true;
            mSrcQueue.clear();
            // offer never waits, and after clear the queue has room, so the empty wake-up array is
            // always added.
            mSrcQueue.offer(new byte[0]);
            boolean bRet = mTransferQueue.remove(this);
            Log.d(TAG, "cancel: remove item returned " + bRet);
            setChanged();
            notifyObservers(new TransferMessage(TransferStatus.TRANSFER_CANCELLED));
            if (bRet && mDestContext != 0)
            {
                processNextUpload();
            }

            return;
        }
    };

    /**
     * Observers registered by clients. Each new task copies them. The set is locked because
     * queueDownload and queueUpload read it on their own threads while IncomingHandler changes it.
     */
    private HashSet<Observer> mObservers = new HashSet<Observer>();
    /**
     * Transfers in order, with the running one at the head. CopyOnWriteArrayList lets the handler,
     * worker threads and callbacks iterate over a snapshot while tasks remove themselves. Adds
     * also lock the list, so the add and the size check happen together.
     */
    private CopyOnWriteArrayList<TransferTask> mTransferQueue = null;
    /**
     * Created in onCreate. onBind hands out its binder, so every client message reaches
     * IncomingHandler.
     */
    private Messenger mMessenger = null;
    /**
     * A no-argument Handler binds to the Looper of the thread constructing the service, so
     * mNextTransfer runs there and only starts a worker thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Posted with a delay by processNextDownload and processNextUpload. Each run starts the
     * current head of mTransferQueue. A task that fails to start is removed and the runnable is
     * posted again, so the queue keeps moving past items that cannot start.
     */
    private final Runnable mNextTransfer = new Runnable()
    {
        public void run()
        {
            // start a thread to process the next download so the UI can still
            // respond back if the application gets suspended
            Thread t = new Thread("download")
            {
                public void run()
                {
                    Log.e(TAG, "running DL thead");

                    if (!mTransferQueue.isEmpty())
                    {
                        Iterator<TransferTask> it = mTransferQueue.iterator();
                        TransferTask task;

                        // The loop stops after the first element, so only the head is started. The
                        // next one waits until this one ends and schedules another run.
                        while (it != null && it.hasNext())
                        {
                            task = it.next();

                            if (task instanceof UploadTask)
                            {
                                UploadTask ut = (UploadTask)task;

                                Log.d(TAG, "going to startUpload: " + ut.getTitle());

                                if (!ut.startUpload())
                                {
                                    Log.e(TAG, "startUpload failed, removing task and processing next...");
                                    removeFailedTransfer(task);
                                    processNextUpload();
                                }
                                else
                                {
                                    Log.d(TAG, "startUpload success");
                                }

                                break;
                            }

                            if (task instanceof DownloadTask)
                            {
                                DownloadTask dt = (DownloadTask)task;

                                if (!dt.startDownload())
                                {
                                    Log.e(TAG, "startDownload failed, removing task and processing next...");
                                    removeFailedTransfer(task);
                                    processNextDownload();
                                }

                                break;
                            }
                        }
                    }
                }
            };

            // Low priority keeps transfer setup from competing with the thread that posted the
            // runnable.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    };

    /**
     * Handles client messages on the Looper of the thread that created it, which is the one
     * running onCreate. Observer and reply objects travel in msg.obj as plain references, and the
     * replies carry this Service instance, which only a client in the same process can receive.
     */
    private class IncomingHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_REGISTER_CLIENT:
                    Log.d(TAG, "MSG_REGISTER_CLIENT: " + msg.replyTo);

                    // A new observer is also attached to every queued task, so it gets updates for
                    // transfers that are already waiting or running.
                    if (msg.obj instanceof Observer)
                    {
                        Observer observer = (Observer)msg.obj;
                        Log.d(TAG, "registerObserver: " + observer);

                        synchronized (mObservers)
                        {
                            mObservers.add(observer);
                        }

                        // Add this new observer to all queued items
                        Iterator<TransferTask> it = mTransferQueue.iterator();
                        while (it != null && it.hasNext())
                        {
                            TransferTask task = it.next();
                            task.addObserver(observer);
                        }
                    }

                    break;

                case MSG_UNREGISTER_CLIENT:
                    Log.d(TAG, "MSG_UNREGISTER_CLIENT: " + msg.replyTo);

                    // The observer is detached from every queued task too, and tasks queued later
                    // will not copy it, since it has left the set.
                    if (msg.obj instanceof Observer)
                    {
                        Observer observer = (Observer)msg.obj;
                        Log.d(TAG, "unregisterObserver: " + observer);

                        synchronized (mObservers)
                        {
                            mObservers.remove(observer);
                        }

                        // Remove this observer from all queued items
                        Iterator<TransferTask> it = mTransferQueue.iterator();
                        while (it != null && it.hasNext())
                        {
                            TransferTask task = it.next();
                            task.deleteObserver(observer);
                        }
                    }

                    break;

                case MSG_REQUEST_DOWNLOAD_QUEUE:
                    Message outMsg = Message.obtain(null, MSG_SEND_DOWNLOAD_QUEUE, DownloadService.this);
                    outMsg.obj = DownloadService.this;

                    try
                    {
                        msg.replyTo.send(outMsg);
                        Log.d(TAG, "sent download queue to client");
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }

                    break;

                case MSG_REQUEST_UPLOAD_QUEUE:
                    outMsg = Message.obtain(null, MSG_SEND_UPLOAD_QUEUE, DownloadService.this);
                    outMsg.obj = DownloadService.this;

                    try
                    {
                        msg.replyTo.send(outMsg);
                        Log.d(TAG, "sent upload queue to client");
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }

                    break;

                case MSG_REQUEST_TRANSFER_QUEUE:
                    outMsg = Message.obtain(null, MSG_SEND_TRANSFER_QUEUE, DownloadService.this);
                    outMsg.obj = DownloadService.this;

                    try
                    {
                        msg.replyTo.send(outMsg);
                        Log.d(TAG, "sent upload queue to client");
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }

                    break;

                case MSG_QUEUE_UPLOAD:
                    // A missing "mediatype" key reads as 0, which toEnum maps to UNKNOWN; missing
                    // bookmark keys come through as null.
                    if (msg.obj instanceof MetadataRecord)
                    {
                        if (msg.getData() != null)
                        {
                            String bookmark = msg.getData().getString("bookmark");
                            int mediaType = msg.getData().getInt("mediatype");
                            String destServerBookmark = msg.getData().getString("destserver_bookmark");
                            MetadataRecord m = (MetadataRecord)msg.obj;

                            Log.d(TAG, "MSG_QUEUE_UPLOAD: ");
                            Log.d(TAG, "  bookmark: " + bookmark);
                            Log.d(TAG, "  destBookmark: " + destServerBookmark);
                            Log.d(TAG, "  mediaType:" + mediaType);

                            queueUpload(m, bookmark, destServerBookmark, mediaType);
                        }
                    }

                    break;

                case MSG_QUEUE_DOWNLOAD:
                    if (msg.obj instanceof MetadataRecord)
                    {
                        if (msg.getData() != null)
                        {
                            Log.d(TAG, "MSG_QUEUE_DOWNLOAD");

                            String bookmark = msg.getData().getString("bookmark");
                            int mediatype = msg.getData().getInt("mediatype");
                            String foldername = msg.getData().getString("foldername");

                            MetadataRecord m = (MetadataRecord)msg.obj;

                            boolean share = msg.getData().getBoolean("share", false); // true : this file is for sending the email.

                            queueDownload(m, foldername, bookmark, mediatype, share);
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Has to run before any message or transfer: it creates the queue and the Messenger that
     * onBind returns, then makes the default download folders.
     */
    public void onCreate()
    {
        Log.d(TAG, "onCreate");
        mTransferQueue = new CopyOnWriteArrayList<TransferTask>();
        mMessenger = new Messenger(new IncomingHandler());

        Global.createDefaultDownloadFolders();
    }

    /**
     * Returns 0 and does nothing else; transfers are started only through bound messages.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand");

        return 0;
    }

    /**
     * Prepares one download on a new thread. It positions a context at the bookmark, reads
     * protocol info and size, picks the type and extension, then builds the task and queues it. A
     * failure at any step ends the thread with nothing queued, and any exception is only logged.
     */
    private void queueDownload(final MetadataRecord metadata, final String foldername, final String bookmark, final int mediaType, final boolean share)
    {
        // perform time-consuming operations in another thread
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    Log.d(TAG, "queueDownload");

                    // create context from content object
                    tm_int32_class_j ptrContext = new tm_int32_class_j(0);

                    int status = tm_dms_cp_j.tm_dmscp_create_context_jni(ptrContext);

                    if (status != 0)
                    {
                        Log.e(TAG, "Error creating context: " + status);
                        String errMsg = getString(R.string.errorDownloading);
                        displayMessage(errMsg);
                    }
                    else
                    {
                        status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(ptrContext.Value, bookmark);

                        if (status != 0)
                        {
                            Log.e(TAG, "Error going to bookmark: " + status);
                            String errMsg = getString(R.string.errorDownloading);
                            displayMessage(errMsg);
                        }
                        else
                        {
                            // Determine headers for download transfer
                            tm_string_class_j tm_protocolInfo = new tm_string_class_j(new String());
                            status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni( ptrContext.Value,
                                    "Resource@ProtocolInfo",
                                    0,
                                    0,
                                    tm_protocolInfo);

                            if (status != 0)
                            {
                                Log.e(TAG, "Error extracting protocol info of item: " + status);
                                String errMsg = getString(R.string.errorDownloading);
                                displayMessage(errMsg);
                            }
                            else
                            {
                                Log.d(TAG, "protocol: " + tm_protocolInfo.Value);

                                // determine total size for queue item progress
                                tm_string_class_j strTotalSize = new tm_string_class_j(new String());
                                status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni( ptrContext.Value,
                                        "Resource@Size",
                                        0,
                                        0,
                                        strTotalSize);

                                // A missing size becomes "0", which the check below rejects.
                                if (status != 0)
                                {
                                    Log.e(TAG, "Error extracting size of item: " + status);
                                    strTotalSize.Value = "0";
                                }

                                Long lngVal = new Long(strTotalSize.Value);
                                long totalSize = 0;

                                if (lngVal != null)
                                {
                                    totalSize = lngVal.longValue();
                                }

                                if (totalSize <= 0)
                                {
                                    Log.e(TAG, "totalSize is " + totalSize);
                                    String errMsg = getString(R.string.errorDownloading);
                                    displayMessage(errMsg);
                                }
                                else
                                {
                                    Log.d(TAG, "totalSize is " + totalSize);

                                    // Create download task
                                    String title = metadata.getProperty("Title");
                                    String artist = metadata.getProperty("Artist");
                                    String extension = extractExtension(tm_protocolInfo.Value);

                                    // detect the type of file
                                    FileType fileType = FileType.UNKNOWN;
                                    // Same category rules as in startUpload, falling back to the
                                    // client's "mediatype" value.
                                    if (tm_protocolInfo.Value.contains("music") ||
                                            tm_protocolInfo.Value.contains("audio"))
                                    {
                                        fileType = FileType.MUSIC;
                                    }
                                    else if (tm_protocolInfo.Value.contains("photo") ||
                                            tm_protocolInfo.Value.contains("image"))
                                    {
                                        fileType = FileType.PHOTO;
                                    }
                                    else if (tm_protocolInfo.Value.contains("video"))
                                    {
                                        fileType = FileType.VIDEO;
                                    }

                                    if (FileType.UNKNOWN == fileType)
                                    {
                                        // determine file type by selected tab.
                                        Log.d(TAG, "file type unknown from protocol info, using tab");
                                        fileType = FileType.toEnum(mediaType);
                                    }

                                    Log.d(TAG, "file type: " + fileType);

                                    // The item's icon is requested at 70 by 70 for display with
                                    // the task. The context goes to the task, which downloads from
                                    // it.
                                    DownloadTask task = new DownloadTask(title, artist,
                                            foldername,
                                            metadata.getBitmap("nmc:icon", 70, 70),
                                            extension, fileType, ptrContext.Value, totalSize, share);

                                    // Add download task to transfer queue
                                    if (task != null)
                                    {
                                        synchronized (mObservers)
                                        {
                                            Iterator<Observer> it = mObservers.iterator();
                                            Observer obs;
                                            while (it != null && it.hasNext())
                                            {
                                                obs = it.next();
                                                task.addObserver(obs);
                                            }
                                        }

                                        // share only supports photos, and only up to SHARE_MAX_SIZE.
                                        if (share) {
                                            // These checks run before the task is queued, so a
                                            // rejected share reaches only the observers copied
                                            // above and never the queue. A 6291456-byte photo is
                                            // over 5242880 and is refused.
                                            if (fileType != FileType.PHOTO) {
                                                task.notifyErrorToObservers(getString(R.string.err_shareByEmail_unsupported_type));
                                                return;
                                            } else if (totalSize > SHARE_MAX_SIZE) {
                                                task.notifyErrorToObservers(getString(R.string.err_shareByEmail_size_over));
                                                return;
                                            }
                                        }

                                        Log.d(TAG, "Adding " + task + " to queue");
                                        // Only the item that makes the queue non-empty schedules
                                        // processing. Later items wait until the running task
                                        // completes or is cancelled and posts mNextTransfer
                                        // itself. Items are queued from their own threads, so the
                                        // add and the check go together.
                                        synchronized (mTransferQueue)
                                        {
                                            mTransferQueue.add(task);
                                            if (mTransferQueue.size() == 1)
                                            {
                                                processNextDownload();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        };

        t.start();
    }

    /**
     * Builds one upload on a new thread. The source size read here is only an early value for
     * display: the context is deleted right away, and startUpload later creates fresh contexts and
     * reads the size again. Unlike queueDownload, failures here are only logged and the task is
     * queued anyway, and startUpload repeats the same steps.
     */
    private void queueUpload(final MetadataRecord metadata, final String srcBookmark, final String destBookmark, final int mediaType)
    {
        // perform time-consuming operations in another thread
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    Log.d(TAG, "queueUpload");
                    Log.d(TAG, "  destBookmark=" + destBookmark);

                    String title = metadata.getProperty("Title");
                    String artist = metadata.getProperty("Artist");

                    // create source context
                    tm_int32_class_j srcContext = new tm_int32_class_j(0);
                    int status = tm_dms_cp_j.tm_dmscp_create_context_jni(srcContext);

                    if (status != 0)
                    {
                        Log.e(TAG, "Error creating source context: " + status);
                    }

                    // go to bookmark to prepare source context
                    status = tm_dms_cp_j.tm_dmscp_go_bookmark_jni(srcContext.Value, srcBookmark);

                    if (status != 0)
                    {
                        Log.e(TAG, "Error going to bookmark: " + status);
                    }

                    // determine total size of source context (for upload progress)
                    tm_string_class_j strTotalSize = new tm_string_class_j(new String());
                    status = tm_dms_cp_j.tm_dmscp_extract_metadata_jni(	srcContext.Value,
                            "Resource@Size",
                            0,
                            0,
                            strTotalSize);

                    if (status != 0)
                    {
                        Log.e(TAG, "Error extracting size of item: " + status);
                        strTotalSize.Value = "0";
                    }

                    tm_dms_cp_j.tm_dmscp_delete_context_jni(srcContext.Value);

                    Long lngVal = new Long(strTotalSize.Value);
                    long totalSize = 0;

                    if (lngVal != null)
                    {
                        totalSize = lngVal.longValue();
                    }

                    Log.d(TAG, "totalSize is " + totalSize);

                    // create upload task
                    UploadTask task = new UploadTask();
                    task.setTotalSize(totalSize);
                    task.setArtwork(metadata.getBitmap("nmc:icon", 70, 70));
                    task.setTitle(title);
                    task.setArtist(artist);
                    task.setSrcBookmark(srcBookmark);
                    task.setDestBookmark(destBookmark);
                    task.setMediaType(mediaType);

                    if (task != null)
                    {
                        // add observers from observer set
                        synchronized (mObservers)
                        {
                            Iterator<Observer> it = mObservers.iterator();
                            Observer obs;
                            while (it != null && it.hasNext())
                            {
                                obs = it.next();
                                task.addObserver(obs);
                            }
                        }

                        Log.d(TAG, "Adding " + task.getTitle() + " to queue");
                        // As with downloads, only the item that fills an empty queue schedules a
                        // run.
                        synchronized (mTransferQueue)
                        {
                            mTransferQueue.add(task);

                            if (mTransferQueue.size() == 1)
                            {
                                processNextUpload();
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        };

        t.start();
    }

    /**
     * The iterator is a snapshot, so tasks removing themselves in cancel() do not disturb the
     * loop. A run that a cancel() schedules later finds the cleared queue and starts nothing.
     */
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        Iterator<TransferTask> it = mTransferQueue.iterator();
        TransferTask task;

        while (it != null && it.hasNext())
        {
            task = (TransferTask)it.next();
            task.cancel();
        }

        mTransferQueue.clear();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    /**
     * Returns the live list, not a copy. Clients that got this service through a SEND reply read
     * it, and its iterators are snapshots.
     */
    public CopyOnWriteArrayList<TransferTask> getTransferQueue()
    {
        return mTransferQueue;
    }

    private void displayMessage(CharSequence msg)
    {
    }

    private void displayMessage(int stringId)
    {
    }

    // extract extension by file mime type in protocolInfo
    private String extractExtension(final String protocolInfo)
    {
        String retval = new String();

        if (protocolInfo != null && protocolInfo.length() > 0)
        {
            String info = protocolInfo.toLowerCase();
            int start = info.indexOf(':');
            int end;

            if (start != -1)
            {
                start = info.indexOf(':', start + 1);
            }

            if (start != -1)
            {
                end = info.indexOf(':', start + 1);

                if (end != -1 && end > start + 1)
                {
                    String mimeType = info.substring(start + 1, end);
                    String ext = MimeType.getExtensionFromMimeType(mimeType);

                    if (!TextUtils.isEmpty(ext))
                    {
                        retval = "." + createValidFilename(ext);
                    }
                    else
                    {
                        // fall back to the subtype of the mime type
                        int index = mimeType.indexOf('/');

                        if (index != -1)
                        {
                            // The subtype is sanitised like titles, so "vnd.abc" becomes
                            // ".vnd_abc".
                            retval = "." + createValidFilename(mimeType.substring(index + 1));
                        }
                    }
                }
            }
        }

        Log.d(TAG, "extractExtension returning: " + retval);
        return retval;
    }

    /**
     * Reports failedToTransfer to the task's observers, then removes the task. Returns false when
     * the task had already left the queue, as an UploadTask does through uploadError.
     */
    private boolean removeFailedTransfer(TransferTask task)
    {
        Log.d(TAG, "removeFailedTransfer: " + task.getTitle());

        task.notifyErrorToObservers(getString(R.string.failedToTransfer));
        boolean retval = mTransferQueue.remove(task);

        return retval;
    }

    // replaces invalid file characters with underscore
    private String createValidFilename(String filename)
    {
        String retVal = filename;

        char[] invalidChars = {' ', '/', '\\', '?', '%', '*', ':', '|', '"', '<', '>', '.', '#'};

        for (int i = 0; i < invalidChars.length; i++)
        {
            retVal = retVal.replace(invalidChars[i], '_');
        }

        return retVal;
    }

    /**
     * Both schedule the same runnable after DEFAULT_PERIODIC_DELAY. The two names only tell the
     * callers apart, since mNextTransfer decides by the type of the head.
     */
    private void processNextDownload()
    {
        mHandler.postDelayed(mNextTransfer, DEFAULT_PERIODIC_DELAY);
    }

    private void processNextUpload()
    {
        mHandler.postDelayed(mNextTransfer, DEFAULT_PERIODIC_DELAY);
    }

    /**
     * Cancels each queued task in turn. The running task's cancel() schedules mNextTransfer, but
     * the waiting tasks remove themselves in this same loop, so that run usually finds the queue
     * empty.
     */
    public void cancelAllTransfers()
    {
        if (mTransferQueue != null && !mTransferQueue.isEmpty())
        {
            Iterator<TransferTask> it = mTransferQueue.iterator();
            TransferTask task;
            while (it != null && it.hasNext())
            {
                task = (TransferTask)it.next();
                Log.d(TAG, "cancelling task: " + task.getTitle());
                task.cancel();
            }
        }
    }
}
