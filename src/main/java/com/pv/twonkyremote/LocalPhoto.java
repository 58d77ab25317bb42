/*
 * Shows photos played by the application's local image renderer on a Player screen. initPlayer
 * makes this activity the renderer's listener, and the renderer's callbacks reach the UI thread
 * through runOnUiThread; pause, resume, stop and disable wait up to three seconds on a latch for
 * that UI work. onImagePlay starts a DownloadBitmapTask, which holds mDownloadLock while it copies
 * an http image to a temp file, reads the image bounds, picks a sample size that fits the display
 * and decodes it, then cross-fades or swaps the result into the ImageView. Taps show the top and
 * bottom panels, hidden again after ten seconds or by another tap. onDestroy cancels downloads,
 * waits briefly for one still running, deletes the temp file and hands the renderer back its
 * earlier listener.
 */
package com.pv.twonkyremote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pv.nmcutil.ImageLdmr;
import com.pv.nmcutil.Ldmr;
import com.pv.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LocalPhoto 
	extends Player
	implements ImageLdmr.ImageLdmrListener {
	
	private final String TAG = "LocalPhoto";
	
	/**
	 * Every http download is written to this one path and then decoded from it. Tasks must not
	 * share it, which mDownloadLock enforces, and onDestroy deletes it.
	 */
	private final String TEMP_IMAGE_FILE = "/sdcard/twonkymedia/tmscache/tempimage";
	/**
	 * Bundle key under which onSaveInstanceState stores the queue's last play index; onCreate
	 * reads it back into mPlayPos.
	 */
	private final String PLAY_INDEX = "PLAY_INDEX";
	
	private ImageLdmr mImageRenderer;
	/**
	 * Listener the renderer had before initPlayer replaced it; cleanupPlayerAndExit and onDestroy
	 * put it back.
	 */
	private ImageLdmr.ImageLdmrListener mOldListener;
	/**
	 * -1 means no known index, so onLayout calls Play() with no argument instead of Play(index).
	 */
	private int mPlayPos = -1;
	private ImageView mImage;
	private View topPanel = null;
	private View bottomPanel = null;
    private Animation animTweener;
    
    private Handler mHandler = new Handler();
    
	/**
	 * Milliseconds the tapped-open panels stay visible before mTapTimeout hides them.
	 */
	private final int DEFAULT_PERIODIC_DELAY = 10 * 1000;
	
	/**
	 * Milliseconds the cross-fade between two photos of the same orientation lasts.
	 */
	private final int TRANSITION_DURATION = 500;
	
	/**
	 * A DownloadBitmapTask holds this for its whole background run, so tasks run one at a time
	 * over the shared temp file and decode options; onDestroy takes it briefly to wait for a
	 * running task.
	 */
	private ReentrantLock mDownloadLock = new ReentrantLock();
	/**
	 * Volatile because onDestroy sets it on the UI thread while writeFile and doInBackground read
	 * it on the worker thread; nothing after onCreate clears it, so once set every later task ends
	 * early.
	 */
	private volatile boolean mDownloadCancelled;
	
	/**
	 * 16 KB scratch buffer handed to BitmapFactory as inTempStorage for every decode.
	 */
	byte[] mByteArrayForBitmap;
	
	/**
	 * Decode options reused by every task; mDownloadLock keeps two tasks from changing them at
	 * once.
	 */
	BitmapFactory.Options mBfOpt;
	
	/**
	 * Makes onImagePause, onImagePlay, onImageResume and onImageStop run one at a time when the
	 * renderer calls them from several threads.
	 */
	private Object mRequestLock = new Object();

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(
    				Bundle savedInstanceState
    				)
    {
        super.onCreate(savedInstanceState);   
        mByteArrayForBitmap = new byte[16*1024];
        mBfOpt = new BitmapFactory.Options();
        
        // A saved index exists only when the activity is being recreated.
        if (savedInstanceState != null)
        {
        	mPlayPos = savedInstanceState.getInt(PLAY_INDEX);
        }      
        mDownloadCancelled = false;
    }
    
    @Override
    public void initPlayer() {
    	mImageRenderer = TwonkyRemoteApplication.getInstance().getLocalImageRenderer();
    	mOldListener = mImageRenderer.getListener();
    	// From here on, the renderer's play, pause, resume, stop and disable callbacks come to
    	// this activity.
    	mImageRenderer.setListener(this);
    	// A photo the renderer began before this screen listened went to the old listener, which
    	// drops it: show it here, as onImagePlay would have (1 is the renderer's playing state).
    	if (mImageRenderer.getPlayState() == 1)
    		new DownloadBitmapTask().execute(mImageRenderer.getPlayinfo()[0]);
    }

    @Override
	public int getContentView() {
		return R.layout.local_player_photo;
	}

	@Override
	public int getDefaultArtId() {
		return R.drawable.art_photo_placeholder_250px;
	}

	@Override
    public void onLayout() {
		mImage = (ImageView) findViewById(R.id.localphotoimage);
		if (mImage != null) {
			mImage.setKeepScreenOn(true);
		}
		topPanel = findViewById(R.id.top_panel);
        bottomPanel = findViewById(R.id.bottom_panel);
                    
        // Playback starts only when the renderer is neither playing nor transitioning, so
        // recreating the screen does not restart the current photo; a restored index resumes at
        // that queue position.
        if (   (mRendererQueue.GetRendererState() != RendererQueue.RendererPlayState.RENDERER_PLAYING)
        	&& (mRendererQueue.GetRendererState() != RendererQueue.RendererPlayState.RENDERER_TRANSITIONING))
        {
	        if (mPlayPos > -1) {
	        	mRendererQueue.Play(mPlayPos);
	        }
	        else {
	        	mRendererQueue.Play();
	        }
        }
        //refresh the view
        mRendererQueue.GetPlayStatus();
	 }
	
	@Override
	public void onSetToBackground() {
        // Stop is sent only when onLayout found the image view.
        if (mImage != null) {
        	mImage.setKeepScreenOn(false);
        	mRendererQueue.Stop();
        }
	}
	
	@Override
	protected void cleanupPlayerAndExit() {
        if (mImageRenderer != null)
        {
			// Nulling mImageRenderer afterwards makes onDestroy skip the disable and listener
			// restore a second time.
			mImageRenderer.disablePlayback();
			if (mOldListener != null)
				mImageRenderer.setListener(mOldListener);
			mImageRenderer = null;
		}
        super.cleanupPlayerAndExit();
	}

	@Override
    public void onCarouselTap() {
    	// A hidden top panel means the panels are closed. The pending timeout is removed before it
    	// is posted again, so only one timeout is ever queued and each tap restarts the ten
    	// seconds.
    	if (this.topPanel.getVisibility() == View.GONE)
    	{
    		this.zoomUp();
        	mHandler.removeCallbacks(mTapTimeout );
            mHandler.postDelayed(mTapTimeout, DEFAULT_PERIODIC_DELAY);
    	}
    	else
    	{
    		mHandler.removeCallbacks(mTapTimeout );
    		this.zoomDown();
    	}
    }
	   
	@Override
	public void onDestroy() {
		//stop any current image downloads
		mDownloadCancelled = true;
		//wait for the download thread to cancel
		try {
			// tryLock succeeds as soon as a running task releases the lock and is released again
			// at once. After three seconds without the lock, teardown continues anyway.
			if (mDownloadLock.tryLock(3, TimeUnit.SECONDS))
				mDownloadLock.unlock();
		} catch (InterruptedException e) {
		}
		
		File temp = new File(TEMP_IMAGE_FILE);
		try {
			// File.delete returns false instead of throwing when no temp file exists.
			temp.delete();
		}
		catch (Exception e) {
		}
		
        if (mImageRenderer != null)
        {
			mImageRenderer.disablePlayback();
			if (mOldListener != null)
				mImageRenderer.setListener(mOldListener);
			mImageRenderer = null;
		}
        if (mImage != null) {
        	mImage.setKeepScreenOn(false);
        }
        mByteArrayForBitmap = null;
        mBfOpt = null;
        mImage = null;
        mOldListener = null;
        mHandler.removeCallbacks(mTapTimeout);
        topPanel = null;
        bottomPanel = null;
        animTweener = null;
        System.gc();
		super.onDestroy();
	}
    
    @Override
    protected void onSaveInstanceState (
    				Bundle outState
    				)
    {
    	{
    		//use our last play position
    		int nIndex = mRendererQueue.GetLastPlayIndex();
    		// The queue's last play index is saved, not mPlayPos, so the index matches the queue
    		// even if no photo finished loading.
    		outState.putInt(PLAY_INDEX, nIndex);
    	}
    	super.onSaveInstanceState(outState);
    }
    
    private void zoomUp(){
        topPanel.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);          
        // One fade-in animation is shared by both panels so they fade in together.
        animTweener = AnimationUtils.loadAnimation(this,R.anim.fade_in);
        topPanel.startAnimation(animTweener);
        bottomPanel.startAnimation(animTweener); 
    }
    
    private  void zoomDown(){
        animTweener = AnimationUtils.loadAnimation(this,R.anim.fade_out);
        topPanel.startAnimation(animTweener);
        bottomPanel.startAnimation(animTweener); 
        topPanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
    }
    
    private void StartTransition(
    	Drawable oldDraw,
    	Drawable newDraw,
    	int duration)
    {
        Drawable[] array = new Drawable[2];
        array[0] = oldDraw;
        array[1] = newDraw;
        
        // A two-layer TransitionDrawable fades from layer 0, the old photo, to layer 1, the new
        // one, over the given milliseconds.
        TransitionDrawable drawableTrans = new TransitionDrawable(array);
        drawableTrans.setId( 0, 0);
        drawableTrans.setId (1,1);
        
        drawableTrans.setDrawableByLayerId(0, array[0]);
        drawableTrans.setDrawableByLayerId(1, array[1]);
        
        mImage.setImageDrawable(null);
        mImage.setImageDrawable(drawableTrans);
        drawableTrans.startTransition(duration);	
    }

	/**
	 * Returns true only if the UI runnable counted the latch down within three seconds, and false
	 * on timeout or interrupt. Callers ignore the result, so a renderer thread is never blocked
	 * longer than that.
	 */
	private boolean waitForLatch(CountDownLatch latch) {
		try
		{
			boolean alldone = latch.await(3, TimeUnit.SECONDS);
			if (!alldone)
			{
				Log.d(TAG, "waitForlatch timed out!");
				return false;
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;
	}
	// methods controlling the image player
	@Override
	public void onImageDisablePlayback() {
		//hide the image
		CountDownLatch latch = new CountDownLatch(1);
		// The renderer's thread blocks until the UI thread has hidden the image or three seconds
		// pass.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mImage.setVisibility(android.widget.ImageView.INVISIBLE);
				latch.countDown();
			}

		});
		waitForLatch(latch);
	}
	@Override
	public int onImagePause() {
		synchronized(mRequestLock) {
			CountDownLatch latch = new CountDownLatch (1);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only the mini player's state changes; the shown photo stays. Every callback
					// here returns 0.
					mMiniPlayer.SetPlayState(RendererQueue.RendererPlayState.RENDERER_PAUSED_PLAYBACK);
					latch.countDown();
				}

			});
			waitForLatch(latch);
			return 0;
		}
	}
	
	/**
	 * Ceiling of dividend/divisor for positive values, for example 2592/800 gives (int)3.24 = 3,
	 * and the remainder 192 is greater than 0, so the result is 4. For 1600/800 the remainder is
	 * 0, so the result stays 2.
	 */
	private int roundUpDivision (float dividend, float divisor) {
		return ((int)(dividend/divisor) + ((dividend % divisor > 0) ? 1 : 0));
	}
	
	@Override
	public int onImagePlay(Ldmr.PlaylistEntry currentItem) {
		synchronized(mRequestLock) {
			final String imageUrl = currentItem.getUrl();
			// The AsyncTask is created and executed on the UI thread, and this callback returns
			// without waiting for the download.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new DownloadBitmapTask().execute(imageUrl);				
				}
				
			});
			return 0;
		}
	}

	@Override
	public int onImageResume() {
		synchronized(mRequestLock) {
			CountDownLatch latch = new CountDownLatch (1);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mMiniPlayer.SetPlayState(RendererQueue.RendererPlayState.RENDERER_PLAYING);
					latch.countDown();
				}

			});
			waitForLatch(latch);
			return 0;
		}
	}

	@Override
	public int onImageStop() {
		synchronized(mRequestLock) {
			CountDownLatch latch = new CountDownLatch (1);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// After the screen has been destroyed mImage is null, so only the mini player
					// is updated.
					if (mImage != null)
						mImage.setKeepScreenOn(false);
					mMiniPlayer.SetPlayState(RendererQueue.RendererPlayState.RENDERER_STOPPED);
					latch.countDown();
				}

			});
			waitForLatch(latch);
			return 0;
		}
	}
	
	private void writeFile(
		InputStream is,
		String filename) 
		throws IOException
	{
		OutputStream os = null;
		try {
			byte[] buffer = new byte[4096];
			int len;
			os = new FileOutputStream(filename);
			// read returns -1 at end of stream, which ends the loop. Cancellation is checked after
			// each 4 KB chunk and reported as an IOException, so the caller's error path handles
			// it.
			while((len = is.read(buffer)) > 0){
                os.write(buffer, 0, len);
                if (mDownloadCancelled) {
                	throw new IOException("cancelled");
                }
            }
			os.close();
		}
		catch (IOException e) {
			// If opening the file failed, os is null and the resulting NullPointerException is
			// swallowed here, so the original IOException is the one rethrown.
			try {
				os.close();
			}
			catch (Exception e2){}
			throw e;
		}
	}
	
	/**
	 * Fetches and decodes one photo off the UI thread and shows it in onPostExecute. A null result
	 * shows the placeholder, unless the screen is cancelled or gone.
	 */
	private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
		
		/** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    @Override
	    protected Bitmap doInBackground(String... url) {
	    	
	    	Bitmap imgBitmap = null;
	    	try {
	    		// Waits for the lock in one-second steps so a cancellation while queued ends the
	    		// task. These returns come before the try whose finally unlocks, so unlock only
	    		// runs once the lock is held.
	    		while (!mDownloadLock.tryLock(1, TimeUnit.SECONDS))
	    		{
	    			if (mDownloadCancelled)
	    				return null;
	    		}
	    	}
	    	catch (InterruptedException e)
	    	{
	    		return imgBitmap;
	    	}
	    	
	    	try {
		    	// Exactly one URL is accepted per execute call.
		    	if (url.length != 1) {
		    		Log.e(TAG, "Invalid argument passed to DownloadBitmapTask");
		    		return null;
		    	}
		    	String gsUrl = url[0];
		    	if (TextUtils.isEmpty(gsUrl)) {
		    		Log.e(TAG, "URL is empty");
		    		return null;
		    	}
		        String filename = gsUrl;
		        InputStream is = null;
		        try {
			    	// Only http: URLs are downloaded; any other string is opened directly as a
			    	// local file path.
			    	if (gsUrl.startsWith("http:")) {
			            HttpGet httpRequest = new HttpGet(gsUrl);	
			            HttpClient httpclient = new DefaultHttpClient();
			            try {
			            	HttpResponse response = httpclient.execute(httpRequest);
			            	HttpEntity entity = response.getEntity();
			            	writeFile (entity.getContent(), TEMP_IMAGE_FILE);
			            }
			            finally {
			            	// closes the socket too, without reading the rest of a cancelled download
			            	httpclient.getConnectionManager().shutdown();
			            }
						filename = TEMP_IMAGE_FILE;
			    	}
			    	// get image size before decoding
			        is = new FileInputStream(filename);
			        System.gc();
			        if (mDownloadCancelled) {
			        	return null;
			        }
			        
			    	// The first pass sets inJustDecodeBounds and reads only outWidth and outHeight
			    	// without allocating pixels. Zeroing them first means a failed decode shows as
			    	// outWidth <= 0 rather than the previous image's size.
			    	mBfOpt.inTempStorage = mByteArrayForBitmap;
			    	mBfOpt.inSampleSize = 1;
			    	// decode bounds only with inSampleSize 1
			    	mBfOpt.outHeight = mBfOpt.outWidth = 0;
			        mBfOpt.inJustDecodeBounds = true;
			        BitmapFactory.decodeStream(is, null, mBfOpt);
			        if (mBfOpt.outWidth <= 0) {
			        	throw new IOException("Could not decode image dimensions for " + gsUrl);
			        }
			        if (mDownloadCancelled) {
			        	return null;
			        }
			        // pick a sample size so the image fits the display
			        Display display = ((android.view.WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			        // Each side is divided by the display side, rounded up, and the larger
			        // quotient is used. For example, 2592x1944 on a 480x800 display gives 6 and 3,
			        // so the decoder is asked to subsample by 6.
			        int nSampleW = roundUpDivision(mBfOpt.outWidth , display.getWidth());
			        int nSampleH = roundUpDivision (mBfOpt.outHeight , display.getHeight());
			        mBfOpt.inSampleSize = nSampleW > nSampleH ? nSampleW : nSampleH;
			        mBfOpt.inJustDecodeBounds = false;
			        // The bounds pass consumed the stream, so the file is opened again for the
			        // full decode.
			        is.close();
			        is = new FileInputStream(filename);
			        imgBitmap = BitmapFactory.decodeStream(is, null, mBfOpt);           
			    }	    
			    catch (MalformedURLException e) {
			    	//error
			        Log.e(TAG, e.toString());
			        imgBitmap = null;
				}
			    catch (IOException  e)
			    {
			    	// error
				    Log.e(TAG, e.toString());
				    imgBitmap = null;
				}
			    catch (OutOfMemoryError e) {
			    	Log.e(TAG, e.toString());
			    	imgBitmap = null;
			    }
			    catch (Exception e) {
			    	Log.e(TAG, e.toString());
			    	imgBitmap = null;
			    }
			    finally {
			    	try {
				        if (is != null)
				        	is.close();
			    	}
			        catch (IOException e) {
			        	Log.e(TAG, e.toString());
			        }
			    }
	    	}
	    	finally {
	    		// The lock is released however the work above ends, so later queued tasks can run.
	    		mDownloadLock.unlock();
	    	}
	        return imgBitmap;
	    }

	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    @Override
	    protected void onPostExecute(Bitmap imgBitmap) {
	    	// Results arriving after onDestroy are dropped.
	    	if (mDownloadCancelled) {
	    		Log.d(TAG, "Image download cancelled");
	    		return;
	    	}
	    	if (mImage == null) {
	    		Log.d(TAG, "No imageview found");
	    		return;
	    	}
	    	if (imgBitmap != null) {
	    		BitmapDrawable dNew = new BitmapDrawable(imgBitmap);
	    		Drawable dOld = mImage.getDrawable();
	    		boolean doTrans = false;
	    		// The cross-fade runs only when the old and new images are both landscape or both
	    		// portrait. A 640x480 photo after an 800x600 one fades, while a square photo or a
	    		// change of orientation is swapped in directly.
	    		if (dOld != null) {
	    			//check if images are of the same orientation
		    		if ((dOld.getIntrinsicHeight() < dOld.getIntrinsicWidth() && dNew.getIntrinsicHeight() < dNew.getIntrinsicWidth() ) ||
		    				(dOld.getIntrinsicWidth() < dOld.getIntrinsicHeight() && dNew.getIntrinsicWidth() < dNew.getIntrinsicHeight()))
		    			doTrans = true;
	    		}
	    		if (doTrans) {
	    			StartTransition(dOld, dNew, TRANSITION_DURATION);
	    		}
	    		else {
	    			mImage.setImageBitmap(null);
	    			mImage.setImageBitmap(imgBitmap);
	    		}
	    		// The screen stays on only while the queue has more items to show.
	    		if (mRendererQueue.GetRemainingCount() == 0) {
	    			mImage.setKeepScreenOn(false);
	    		}
	    		else {
	    			mImage.setKeepScreenOn(true);
	    		}
	    		// Remembers the queue position of the shown photo so onLayout can start from it
	    		// later.
	    		mPlayPos = mRendererQueue.GetLastPlayIndex();
	    		mMiniPlayer.SetPlayState(RendererQueue.RendererPlayState.RENDERER_PLAYING);
	    	}
	    	else {
	    		// Used for empty, failed and out-of-memory downloads.
	    		mImage.setImageDrawable(getResources().getDrawable(R.drawable.art_photo_placeholder_250px));
	    	}
		}
	};
	
	/*************************************************************************
     * <p>Once tap timeout is over, remove the panels
     *************************************************************************/
    private final Runnable mTapTimeout = new Runnable() {
        @Override
        public void run() {
        	zoomDown();
        }
    };
}
