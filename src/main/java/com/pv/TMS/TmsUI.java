/*
 * Runs the status screen for a media server service: it asks ServiceHelper to start, stop, restart
 * or scan the server and shows music, photo and video counts. Broadcasts from the service and from
 * SD card mount events reach UiBroadcastRec, which turns each action into a job number and calls
 * updateUI. updateUI moves the work to the UI thread, where doUpdateUI runs it. The flags
 * isVisible, isContentUpdateInProgress, isSDcard and isExitInProgress, with the single progress
 * dialog held in pd and pdMsg, decide which jobs touch the screen. onCreate must bind the views
 * before any count refresh and register the receiver before the server is started.
 */
package com.pv.TMS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pv.tmsutil.ServiceHelper;
import com.pv.twonkyremote.R;
import com.pv.utils.Log;

import java.io.File;

public class TmsUI extends Activity implements BroadcastListener, View.OnClickListener {
	private static final String TAG = "TMS_UI";
	
	/**
	 * Title of the progress dialog now showing, so that a caller can close only the dialog it
	 * opened.
	 */
	private String pdMsg = null;
	public boolean proStarted = false;
	public boolean cnt = false;
	public boolean msg = false;
	/**
	 * Set when a scan is requested or job 5 arrives, and cleared by jobs 1 and 2, so a second
	 * rescan only shows the progress dialog again.
	 */
	public boolean isContentUpdateInProgress = false;
	/**
	 * Once set it is never cleared, so stop() does its work only on the first call.
	 */
	public boolean isExitInProgress = false;
	
	/**
	 * Set to -1 by doReportNativeError, which makes the error dialog's OK button call finish()
	 * instead of stop().
	 */
	private int status = 0;
	/**
	 * Makes the power-on sound play only on the first server-started job, not after a restart.
	 */
	private boolean isStarted = false;
	/**
	 * True between onStart and onStop; most jobs change the screen only while this is true.
	 */
	private boolean isVisible = false;
	
	/**
	 * Counts are kept as the strings delivered in the scan-complete extras and are trimmed before
	 * display.
	 */
	private String mStrNumMusicFiles = null;
	private String mStrNumVideoFiles = null;
	private String mStrNumPhotoFiles = null;
	public int set = -99;
	
	/**
	 * Set from the server-started extras, cleared on stop or server error, and passed on to the
	 * About and Settings screens when not null.
	 */
	private String mRpcUrl = null;
	
	Button bExit;
	Button bSync;
	Button bRefresh;
	Button bStart;
	Button bQuit;

	/**
	 * Built in setupEvents; the no-SD dialog's OK button sends intentNOSDcard or
	 * intentSDcardMounted, which come back as jobs 10 and 11.
	 */
	Intent intentProgress;
	Intent intentNOSDcard;
	Intent intentSDcardMounted;
	Intent intentRescanComplete;
	Intent intentRescanError;
	private final float POWER_ON_OFF_SOUND_EFFECT_VOLUME = 0.2f;
	private final float RESCAN_SOUND_EFFECT_VOLUME = 1.0f;
	/**
	 * Every sound-effect player gets this listener, so each MediaPlayer is released after it
	 * finishes.
	 */
	private final MediaPlayer.OnCompletionListener mReleaseOnCompletion = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	private NotificationManager mManager;
	Notification notification;

	TextView tvMusic;
	TextView tvVideo;
	TextView tvPhoto;
	public Button bPro1;
	public Button bPro2;
	public Button bPro3;
	public Button bPro4;
	public Button bPro5;
	public Context glbContext = null;
	/**
	 * Cleared when /sdcard is not writable or on bad removal, and set again on job 7; reScan and
	 * refreshCounts check it.
	 */
	private boolean isSDcard = true;
	/**
	 * Each button and back-key handler sets this to null, so the next showDialogBox starts from a
	 * fresh builder.
	 */
	public AlertDialog.Builder mDialogBuilder = null;
	UiBroadcastRec mReceiver = null;

	TextView photoText, musicText, videoText;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		mStrNumVideoFiles = "0";
		mStrNumMusicFiles = "0";
		mStrNumPhotoFiles = "0";

		// Registers the receiver before startTMS, so status broadcasts sent after the start
		// request can reach doUpdateUI.
		setupEvents();

		// ensure that the application takes control of the volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Sets the layout and binds tvMusic, tvPhoto and tvVideo, which later count updates need;
		// they start at the "0" values set above.
		showTmsStatus();
		startTMS();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		isVisible = true;
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		dismissProgressMessage(null);
		isVisible = false;
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// On each resume, an unwritable /sdcard zeroes the counts and opens the no-SD dialog. Then
		// the counts are redrawn and a status request goes out with no progress dialog.
		File sdcard = new File(SD_CARD_DIR);
		if (!sdcard.canWrite()) {
			showZeroCounts();
			isSDcard = false;
			showDialogBox(1);
		}
		refreshCounts();
		getUpdatedContent(false);
	}

	public static final int MENU_HELP = 1;
	public static final int MENU_ABOUT = 2;
	public static final int MENU_SETTINGS = 3;
	public static final int MENU_QUIT = 4;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		Resources res = getResources();
		// Menu items exist only in the standalone package; otherwise the menu stays empty but true
		// is still returned.
		if (isStandaloneApp()) {
			CharSequence cs = res.getText(R.string.menu_settings);
			menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, cs);
			cs = res.getText(R.string.menu_help);
			menu.add(Menu.NONE, MENU_HELP, Menu.NONE, cs);
			cs = res.getText(R.string.menu_about);
			menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, cs);
			cs = res.getText(R.string.menu_quit);
			menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, cs);	
		}
			
		return true;
	}

	private boolean isStandaloneApp() {
		// The package name also decides what the back key does and whether the power button is
		// wired up.
		return getPackageName().equals("com.pv.TMS");
	}
	
	private void userRequestedExit() {
		stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		boolean retVal = false;
		switch (item.getItemId()) {
		case MENU_HELP:
			showHelp();
			retVal = true;
			break;
		case MENU_ABOUT:
			showAbout();
			retVal = true;
			break;
		case MENU_SETTINGS:
			showSettings();
			retVal = true;
			break;
		case MENU_QUIT:
			userRequestedExit();
			retVal = true;
			break;
		default:
			break;
		}
		return retVal;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// One unregister call removes the receiver from both filters it was registered with in
		// setupBroadcastReceiver.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mReceiver = null;
		super.onDestroy();
		// Closes any progress dialog still showing, whatever its title.
		dismissProgressMessage(null);
	}

	private static final String SD_CARD_DIR = "/sdcard";

	private void setupEvents() {
		// These action strings must match the filter in setupBroadcastReceiver and the keys in
		// UiBroadcastRec.
		intentProgress = new Intent("progress");
		intentNOSDcard = new Intent("No sdcard");
		intentSDcardMounted = new Intent("sdcard mounted");
		intentRescanComplete = new Intent("rescan completed");
		intentRescanError = new Intent("rescan error");
		mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notification = new Notification(R.drawable.server_launcher_icon, "Error",
				System.currentTimeMillis());

		setupBroadcastReceiver();
	}

	protected void startTMS() {
		// The dialog opened here is closed when the server-started job arrives while visible, or
		// by any job that dismisses with null.
		showProgressMessage(R.string.connecting);
		Log.d(TAG, "startTMS");
		new ServiceHelper(this).startTms();
	}

	protected void restartTMS() {
		showProgressMessage(R.string.starting);
		Log.d(TAG, "restartTMS");
		new ServiceHelper(this).restartTms();
	}
	
	protected void stopTMS(Context cxt) {
		Log.d(TAG, "stopTMS");
		new ServiceHelper(this).stopTms();
	}

	/**
	 * A null msg closes whatever is showing; otherwise only a dialog with that exact title. For
	 * example, scan complete passes the "scanning" text, so a "starting" dialog stays up.
	 */
	private void dismissProgressMessage(String msg) {
		if (pd != null){
			if (msg == null || msg.equals(pdMsg)) {
				pd.dismiss();
				pd = null;
				pdMsg = null;
			}
		}
	}
	
	private ProgressDialog pd;

	/**
	 * Keeps the current dialog if its title equals msg; otherwise replaces it with a cancelable
	 * one. If show throws, pd stays null, so the next call tries again.
	 */
	protected void showProgressMessage(String msg) {
		try {
			if (pd == null || pdMsg == null || !pdMsg.equals(msg)) {
				dismissProgressMessage(null);
				pdMsg = msg;
				pd = ProgressDialog.show(this, msg, getString(R.string.wait),
						true, true);
				pd.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			}
		} catch (Exception e) {

		}
	}

	private void showProgressMessage(int resourceID) {
		String msg = getResources().getString(resourceID);
		showProgressMessage(msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// In the standalone app, back moves the task behind others and leaves the server and
		// activity alive; embedded, it closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isStandaloneApp())
				moveTaskToBack(true);
			else
				finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void doReportNativeError(String error) {
		
		// Only the status value and dialog 3 depend on this call; the error text is not shown.
		status = -1;
		showDialogBox(3);

	}

	@Override
	public void updateUI(final int job, final Bundle extraBundle) {
		// This would be called back from different threads.
		runOnUiThread(new Runnable() {
			public void run() {
				doUpdateUI(job, extraBundle);
			}
		});
	}

	public void reportNativeError(final String error) {
		Log.d(TAG, "reportNativeError");
		// This would be called back from different threads.
		final String strError = new String(error);
		runOnUiThread(new Runnable() {
			public void run() {
				doReportNativeError(strError);
			}
		});
	}

	/**
	 * Job numbers come from the action map in UiBroadcastRec. Jobs 1, 4 and 12 read extraBundle,
	 * so those broadcasts must carry extras.
	 */
	protected void doUpdateUI(int job, Bundle extraBundle) {
		switch (job) {
		case 0:
			Log.d(TAG, "ON_TMS_INSTALLATION_COMPLETED");
			dismissProgressMessage(null);
			break;
		case 1:
			Log.d(TAG, "ON_TMS_SCAN_COMPLETE");
			isContentUpdateInProgress = false;
			// Counts are stored even when the screen is hidden, and refreshCounts shows them on
			// the next resume.
			mStrNumMusicFiles = extraBundle.getString("music");
			mStrNumVideoFiles = extraBundle.getString("videos");
			mStrNumPhotoFiles = extraBundle.getString("pictures");
			// Closes only a dialog titled "scanning", leaving any other progress dialog open.
			dismissProgressMessage(getString(R.string.scanning));
			if (isVisible) {
				refreshCounts();
				tvMusic.requestFocus();
			}
			break;
		case 2:
			Log.d(TAG, "ON_TMS_SCAN_ERROR");
			isContentUpdateInProgress = false;
			dismissProgressMessage(getString(R.string.scanning));
			if (isVisible) {
				tvMusic.requestFocus();
			}
			break;
		case 3:
			Log.d(TAG, "ON_TMS_SERVER_STOPPED");
			mRpcUrl = null;
			// stop() only asks the service to stop; this job is what closes the activity
			// afterwards.
			finish();
			break;
		case 4:
			Log.d(TAG, "ON_TMS_SERVER_STARTED");
			mRpcUrl = extraBundle.getString("rpcUrl");
			Log.d(TAG, "Server path " + mRpcUrl);
			if (isVisible) {
				dismissProgressMessage(getString(R.string.starting));
				// The sound plays only on the first start, so a restart stays silent.
				if (!isStarted) {
					isStarted = true;
					if(IsSoundEnabled()) {
						MediaPlayer mp = MediaPlayer.create(this, R.raw.on);
						mp.setOnCompletionListener(mReleaseOnCompletion);
						mp.setVolume(POWER_ON_OFF_SOUND_EFFECT_VOLUME, POWER_ON_OFF_SOUND_EFFECT_VOLUME);
						mp.start();
					}
					
				}
				// After the server starts, counts are requested with a progress dialog shown.
				getUpdatedContent(true);
			}
			break;
		case 5:
			Log.d(TAG, "ON_TMS_SCANNING");
			isContentUpdateInProgress = true;
			if (isVisible) {
				showProgressMessage(R.string.scanning);
			}
			break;
		case 6:
			Log.d(TAG, "ON_OS_MEDIA_BAD_REMOVAL");
			dismissProgressMessage(null);
			// The flag is cleared even while hidden, so reScan and refreshCounts on resume treat
			// the card as missing.
			isSDcard = false;
			if (isVisible) {
				showZeroCounts();
				showDialogBox(1);
			}
			break;
		case 7:
			Log.d(TAG, "ON_OS_MEDIA_MOUNTED");
			isSDcard = true;
			dismissProgressMessage(null);
			break;
		case 10:
			Log.d(TAG, "ON_UI_NO_SD_CARD");
			if (isVisible) {
				showDialogBox(1);
			}
			break;
		case 11:
			Log.d(TAG, "ON_UI_SD_CARD_MOUNTED");
			dismissProgressMessage(null);
			if (isVisible) {
				reScan();
			}
			break;
		case 12:
			{
				Log.d(TAG, "ON_TMS_SERVER_ERROR");
				// Missing key counts as not canceled.
				boolean canceled = extraBundle.getBoolean("isCanceled", false);
				
				mRpcUrl = null;
				// Hidden, or canceled while visible, closes quietly; otherwise reportNativeError
				// posts back to the UI thread and opens error dialog 3.
				if(!isVisible)
					finish();
				else {	
					/* don't show error message to the user if we're about to exit */
					if(canceled)
						finish();
					else		
						reportNativeError(extraBundle.getString("msg"));				}
			}
			break;
			
		case 13:	
			Log.d(TAG, "ON_TMS_INSTALLATION_STARTED");
			if(isVisible)
				showProgressMessage(R.string.installing);
			break;
		case 15:
			Log.d(TAG, "ON_TMS_SERVER_NOT_RUNNING");
			break;
		case 16:
			Log.d(TAG, "ON_TMS_SERVER_SHARE_CHANGE");
			if(isVisible) {
				getUpdatedContent(true);
			}
			break;
		case 17:
			Log.d(TAG, "ON_TMS_SERVER_RESTARTING");
			if(isVisible)	{
				showProgressMessage(R.string.starting);
			}
			break;
		default:
			Log.e(TAG, "doUpdateUI Unknown intent");
			break;
		}

	}

	/**
	 * Id 1 is the no-SD dialog, 2 the sound dialog and 3 the unrecoverable-error dialog.
	 */
	public void showDialogBox(int aDialogBoxId) {

		
		if(mDialogBuilder == null){
			mDialogBuilder = new AlertDialog.Builder(this);
		}
		if (aDialogBoxId == 1) {
			mDialogBuilder.setTitle(R.string.dialog_title_no_sd_card);
			mDialogBuilder.setMessage(R.string.dialog_message_no_sd_card);
			mDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {					
					// The broadcast returns as job 10, which opens this dialog again while the
					// card is missing, or job 11, which starts a rescan.
					if (isSDcard == false) {
						sendBroadcast(intentNOSDcard);
					} else {
						sendBroadcast(intentSDcardMounted);
					}
					mDialogBuilder = null;					
				}
			});
			mDialogBuilder.setNegativeButton(R.string.button_quit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					stop();
					mDialogBuilder = null;
				}
			});
			mDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {						
						mDialogBuilder = null;					
					}
					return false;
				}
			});
		} else if (aDialogBoxId == 3) {
			mDialogBuilder.setTitle(R.string.dialog_title_error);
			mDialogBuilder.setMessage(R.string.dialog_error_unrecoverable);
			mDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					// -1 means the error came from reportNativeError, so the activity closes
					// without a stop request.
					if (status == -1)
						finish();
					else
						stop();
					mDialogBuilder = null;
				}
			});
			mDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Back on the error dialog also sends a stop request to the server.
						stop();
						mDialogBuilder = null;
					}
					return false;
				}
			});
		} else if (aDialogBoxId == 2) {
			
			mDialogBuilder.setTitle(R.string.dialog_title_sound);
			if(IsSoundEnabled())
				mDialogBuilder.setMessage(R.string.dialog_message_sound_on);
			else
				mDialogBuilder.setMessage(R.string.dialog_message_sound_off);	
			
			mDialogBuilder.setPositiveButton(R.string.dialog_button_sound_on, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					setSound(true);
					mDialogBuilder = null;
				}
			});
			mDialogBuilder.setNegativeButton(R.string.dialog_button_sound_off, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					setSound(false);
					mDialogBuilder = null;
				}
			});
			mDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event){
					if (keyCode == KeyEvent.KEYCODE_BACK) {						
						mDialogBuilder = null;					
					}	
					return false;
				}
			});
		}
		AlertDialog alert = mDialogBuilder.show();
		alert.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
	}

	
	/**
	 * Plays the power-on effect at low volume when the sound preference is on.
	 */
	public void setSound(boolean s) {
		
		
		if(IsSoundEnabled()) {
			MediaPlayer mp = MediaPlayer.create(this, R.raw.on);
			mp.setVolume(POWER_ON_OFF_SOUND_EFFECT_VOLUME, POWER_ON_OFF_SOUND_EFFECT_VOLUME);
			mp.setOnCompletionListener(mReleaseOnCompletion);
			mp.start();
		}
	}

	
	/**
	 * Shows the closing dialog, plays the power-off effect and asks the service to stop. The
	 * activity then finishes when job 3 arrives.
	 */
	public void stop() {
		if(!isExitInProgress) {
			isExitInProgress = true;
			
			showProgressMessage(R.string.closing_twonky);

			
			if(IsSoundEnabled()) {
				MediaPlayer mp = MediaPlayer.create(this, R.raw.off);
				mp.setOnCompletionListener(mReleaseOnCompletion);
				mp.setVolume(POWER_ON_OFF_SOUND_EFFECT_VOLUME, POWER_ON_OFF_SOUND_EFFECT_VOLUME);
				mp.start();
			}
			stopTMS(this);
		}
	}

	protected void resetProgress() {
		// 4 is the value of View.INVISIBLE, so the views keep their layout space.
		bPro1.setVisibility(4);
		bPro2.setVisibility(4);
		bPro3.setVisibility(4);
		bPro4.setVisibility(4);
		bPro5.setVisibility(4);
	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_rescan:
			Log.d(TAG, "new_rescan");
			// The rescan sound plays only when no scan is running, but reScan is called either
			// way.
			if(!isContentUpdateInProgress) {
				if(IsSoundEnabled()) {
					MediaPlayer mp = MediaPlayer.create(this, R.raw.rescan);
					mp.setOnCompletionListener(mReleaseOnCompletion);
					mp.setVolume(RESCAN_SOUND_EFFECT_VOLUME, RESCAN_SOUND_EFFECT_VOLUME);
					mp.start();
				}
			}
			reScan();
			break;
		case R.id.new_power_status:
			Log.d(TAG, "new_power_status");
			userRequestedExit();
			break;
		}
	}
	
	private void showHelp() {
		Intent intent = new Intent(this, TMSHelp.class);
		startActivity(intent);
	}
	
	private void showAbout() {
		Intent intent = new Intent(this, TMSAbout.class);
		if(mRpcUrl != null)	
			intent.putExtra("rpcUrl", mRpcUrl);
		startActivity(intent);
	}
	
	private void showSettings() {
		Intent intent = new Intent(this, TMSSettings.class);
		if(mRpcUrl != null)	
			intent.putExtra("rpcUrl", mRpcUrl);
		// The result is handled in onActivityResult under Constants.SET_SETTINGS.
		startActivityForResult(intent, Constants.SET_SETTINGS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		if (requestCode == Constants.SET_SETTINGS && 
				resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			// Missing keys read as false. A restart wins over a share change, and a share change
			// alone only requests fresh counts.
			Boolean bRestart = bundle.getBoolean("RESTART");
			Boolean bShareChange = bundle.getBoolean("SHARE_CHANGE");
			if (bRestart) {
				restartTMS();
			} else if (bShareChange) {
				getUpdatedContent(true);
			}
		}
	}

	/**
	 * No card opens dialog 1. A running scan only shows its progress again. Otherwise the flag is
	 * set before the request, so quick repeat clicks cannot send a second scan.
	 */
	private void reScan() {
		if (!isSDcard) {
			showDialogBox(1);
		} else if (isContentUpdateInProgress) {
			showProgressMessage(R.string.scanning);
		} else {
			isContentUpdateInProgress = true;
			showProgressMessage(R.string.scanning);
			ServiceHelper helper = new ServiceHelper(this);
			// reScan passes true here, while getUpdatedContent passes false for a plain status
			// request.
			helper.scanStatus(true);
		}
	}

	public void refreshCounts() {

		File sdcard = new File(SD_CARD_DIR);
		// Both checks must pass: a writable /sdcard alone is not enough after a bad removal
		// cleared isSDcard.
		if (sdcard.canWrite() && isSDcard) {
			showContentCounts();
		} else {
			showZeroCounts();
		}
				
	}
	
	private void showContentCounts()	{
		tvMusic.setText(mStrNumMusicFiles.trim());
		tvPhoto.setText(mStrNumPhotoFiles.trim());
		tvVideo.setText(mStrNumVideoFiles.trim());
	}
	
	/**
	 * The stored strings are reset as well, so later refreshes show zeros until the next
	 * scan-complete job.
	 */
	public void showZeroCounts() {

		mStrNumMusicFiles = "0";
		mStrNumPhotoFiles = "0";
		mStrNumVideoFiles = "0";
		
		showContentCounts();
	}
	
	/**
	 * With showdialog false, as from onResume, the status request goes out without a progress
	 * dialog unless a scan is already running.
	 */
	private void getUpdatedContent(boolean showdialog) {
		if(isContentUpdateInProgress)	{
			showProgressMessage(R.string.scanning);
		} else	{
			if(showdialog) {
				showProgressMessage(R.string.scanning);
			}

			new ServiceHelper(this).scanStatus(false);
		}
	}
	
	public static void setScreenBackgroundImage(Activity activity, ImageView im) {
		
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		// Getting Display object
		Display d = wm.getDefaultDisplay();

		// Getting resolution.
		int iResolutionWidth = d.getWidth();
		
		// A width of 320 or less picks the smaller image; for example 320 picks bgd_hvga508, and
		// 480 picks bgd_fwvga_480x816.
		if (iResolutionWidth <= 320) {
			im.setImageResource(R.drawable.bgd_hvga508);
		} else {
			im.setImageResource(R.drawable.bgd_fwvga_480x816);
		}
	}

	public void showTmsStatus() {
        
       try {
			// Any exception while inflating or binding is caught and discarded here, which leaves
			// the text view fields unset.
			setContentView(R.layout.tm_status_tr);
			if(isStandaloneApp()) {
				ImageView im = (ImageView) findViewById(R.id.main_background_image);
				setScreenBackgroundImage(this, im);
				
				Button power = (Button) findViewById(R.id.new_power_status);
				power.setOnClickListener(this);
			}
			View rescan = (View) findViewById(R.id.new_rescan);
			rescan.setOnClickListener(this);

			tvMusic = (TextView) findViewById(R.id.new_musicCount);
			tvPhoto = (TextView) findViewById(R.id.new_photoCount);
			tvVideo = (TextView) findViewById(R.id.new_videoCount);
			
	
			tvMusic.setFocusable(true);
			// showContentCounts below then sets the same texts again.
			tvMusic.setTextKeepState(mStrNumMusicFiles.trim());
			tvPhoto.setTextKeepState(mStrNumPhotoFiles.trim());
			tvVideo.setTextKeepState(mStrNumVideoFiles.trim());
			
			showContentCounts();
		} catch (Exception ee) {
			ee.toString();
		}
	}
    
	Boolean IsSoundEnabled(){
		SharedPreferences prefs = getSharedPreferences("tmsprefsfile", MODE_PRIVATE);
		// Sound counts as on until the "Sound" key has been stored.
		return prefs.getBoolean("Sound", true);
	}
	
	private void setupBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("rescan completed");
		intentFilter.addAction("rescan error");
		intentFilter.addAction("No sdcard");
		intentFilter.addAction("sdcard mounted");
		intentFilter.addAction("progress");

		// Media mount intents carry a file URI, so this filter needs the "file" data scheme to
		// match them. ACTION_MEDIA_REMOVED has no entry in the receiver's map and is only logged.
		IntentFilter intentFilterSDCard = new IntentFilter();
		intentFilterSDCard.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilterSDCard.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilterSDCard.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilterSDCard.addDataScheme("file");

		mReceiver = new UiBroadcastRec(this, this);
		// The same receiver is given to ServiceHelper before the two local registrations below.
		new ServiceHelper(this).registerBroadcastReceiver(mReceiver);
		registerReceiver(mReceiver, intentFilter);
		registerReceiver(mReceiver, intentFilterSDCard);
	}

}
