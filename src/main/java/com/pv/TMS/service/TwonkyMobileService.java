/*
 * Runs a native media server as an Android background service, driven by startService intents
 * whose actions onStart turns into runnables on one private looper thread. Each action method on
 * that thread reads mServerState (IDLE, STARTING, RESTARTING, RUNNING, STOPPING) and returns the
 * next state; the runnable stores it and then passes it through stopIfIdle, so a service that ends
 * up idle tears itself down. A start installs the bundled zip resources into the app data
 * directory when the recorded version is missing or differs from the APK version, checks the SD
 * card and Wi-Fi, and then either launches TMSNative with the share directory saved for the
 * current network or opens an activity to ask for one. Results go out as broadcasts, and a
 * separate scan-monitor thread polls the server's RPC status URL to report scanning and
 * completion. Stopping is itself an intent, ACTION_SHUTDOWN, which marks the service finalized so
 * that later intents are rejected.
 */
package com.pv.TMS.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.pv.TMS.TmsUI;
import com.pv.tmsutil.ServiceActions;
import com.pv.tmsutil.ServiceHelper;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.twonkyremote.R;
import com.pv.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TwonkyMobileService extends Service {

	private static final String TAG = "TMS_SERV";

	/**
	 * Guards createStatusBar so the ongoing notification is posted only once; cancelStatusBar
	 * clears it so the next start can post it again.
	 */
	private boolean mNotificationActive = false;
	/**
	 * Set when ACTION_SHUTDOWN arrives. After that, onStart answers every other action through
	 * rejectIntent and stops again, and onConfigurationChanged posts nothing. onCreate resets it,
	 * so a newly created instance accepts work.
	 */
	private boolean mFinalized = false;
	/**
	 * Shared by notify and cancel, so the single status-bar notification can be replaced or
	 * removed by the same id.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**********************************************************
	 * Internal State Variables
	 **********************************************************/
	TMSNative mTmsNative = null;
	/**
	 * App private data directory, set in onCreate. The install files, the version file and
	 * TMSNative are all rooted here.
	 */
	private String mInstallPath = null;
	/**
	 * Language code passed to the most recent tmsStart. actionConfigChanged compares the current
	 * locale's mapped code against it to decide whether to restart.
	 */
	private String mTmsLanguage = null;

	/**
	 * Worker thread whose Handler serializes every state-changing action. It is created and
	 * awaited in onCreate and quit in onDestroy.
	 */
	LooperThread mLooper;

	/**
	 * Chosen by platform level in createWifiLock, acquired in onCreate and released in destroy.
	 */
	WifiLockInterface mWifiLock = null;

	/**********************************************************
	 * Multicast Lock methods
	 **********************************************************/
	private void createWifiLock() {
		// Build.VERSION.SDK is the API level as a string. Level 4 and above gets WifiLockMulticast
		// and older releases get WifiLockSimple; both are used only through WifiLockInterface
		// acquire and release.
		if (Integer.parseInt(Build.VERSION.SDK) >= 4) {
			mWifiLock = new WifiLockMulticast(this);
		} else {
			mWifiLock = new WifiLockSimple(this);
		}
	}

	private void acquireWifiLock() {
		if (mWifiLock != null) {
			mWifiLock.acquire();
		}
	}

	private void releaseWifiLock() {
		if (mWifiLock != null) {
			mWifiLock.release();
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Service Methods
	// ////////////////////////////////////////////////////////////////////
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Builds everything the action methods rely on before any onStart can post work: the Wi-Fi
	 * lock, the two receivers, the install path, the TMSNative wrapper and the looper thread. The
	 * receivers are only created here; actionStartTms registers them once its checks pass.
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		// Only ACTION_SHUTDOWN sets this flag, so each new instance starts out accepting actions.
		mFinalized = false;
		createWifiLock();
		acquireWifiLock();
		// An existing receiver is reused. destroy nulls both receivers, so a later onCreate builds
		// fresh ones.
		if (mWifiStateChangeReceiver == null) {
			mWifiStateChangeReceiver = new WifiStateChangeReceiver();
		}
		if (mMediaMountReceiver == null) {
			mMediaMountReceiver = new MediaMountReceiver();
		}
		// Builds the data directory from the package name; for example, package com.pv.TMS gives
		// /data/data/com.pv.TMS. installTMS unpacks into this directory.
		mInstallPath = "/data/data/" + getPackageName();
		Log.d(TAG, "install path is " + mInstallPath);
		// Every start, stop and RPC URL lookup goes through this one TMSNative instance, which
		// destroy releases and nulls.
		mTmsNative = new TMSNative(this, mInstallPath);

		// Create a looper thread
		mLooper = new LooperThread();
		mLooper.start();

		// Wait for thread to start
		try {
			// Blocks the main thread until run() has created mHandler. onStart dereferences
			// mLooper.mHandler as soon as an intent arrives, so it needs the handler to exist
			// first.
			mLooper.mStarted.await();
		} catch (InterruptedException e) {
			// An interrupt only logs; onCreate then returns without waiting any longer for the
			// handler.
			Log.e(TAG, "Service startup interrupted");
			e.printStackTrace();
		}

		return;
	}

	/**
	 * Tears down in a fixed order: notification, native server, Wi-Fi lock, both receivers, then a
	 * toast telling the user why the server stopped. With bStopSelf true it also queues
	 * ACTION_SHUTDOWN, so the service actually stops later through onStart; onDestroy passes false
	 * because the service is already ending. The native wrapper and the receivers are nulled after
	 * release, so a second call skips them, while the notification cancel and the lock release run
	 * again each time.
	 */
	private void destroy(boolean bStopSelf) {
		String msg;

		Log.d(TAG, "called destroy " + Boolean.toString(bStopSelf));

		cancelStatusBar();

		if (mTmsNative != null) {
			mTmsNative.destroy();
			mTmsNative = null;
		}

		releaseWifiLock();

		if (mWifiStateChangeReceiver != null) {
			mWifiStateChangeReceiver.unregisterThisReceiver(this);
			mWifiStateChangeReceiver = null;
		}
		if (mMediaMountReceiver != null) {
			mMediaMountReceiver.unregisterThisReceiver(this);
			mMediaMountReceiver = null;
		}

		// If the server has stopped for some reason, show a toast
		// indicating why.
		msg = null;
		// When both flags are set, the Wi-Fi loss message wins over the plain stop message. Both
		// flags are cleared here, so each stop reason is shown at most once.
		if (mWifiLostToast) {
			msg = getString(R.string.wifi_loss_error);
		} else if (mServerStoppedToast) {
			msg = getString(R.string.server_stopped);
		}
		mWifiLostToast = false;
		mServerStoppedToast = false;
		// Only the standalone package shows this toast; an embedding package gets none.
		if (isStandaloneApp()) {
			if (msg != null) {
				Log.d(TAG, msg);
				Intent intent = new Intent(this, Toaster.class);
				intent.putExtra("Message", msg);
				intent.putExtra("Duration", Toast.LENGTH_LONG);
				// A service context has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		if (bStopSelf) {
			// The stop arrives later as an intent, after the runnable that called destroy has
			// returned.
			sendShutdownRequest();
		}

	}

	/**
	 * Quits the looper first so no queued runnable runs after teardown; queued work is dropped,
	 * and a runnable already executing finishes. destroy(false) then releases resources without
	 * requesting another shutdown.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Allow the thread to terminate
		if ((mLooper != null) && (mLooper.mHandler != null)) {
			mLooper.mHandler.getLooper().quit();
			mLooper = null;
		}
		destroy(false);
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		Runnable r = new Runnable() {
			public void run() {
				mServerState = actionStopTms();
			}
		};
		mLooper.mHandler.postAtFrontOfQueue(r);
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. ACTION_SHUTDOWN is handled at once on the calling thread;
	 * after it, mFinalized turns every other action into a rejection broadcast plus another
	 * stopSelf. All other actions are posted to the looper, and every posted runnable except the
	 * one for ACTION_STOP_TMS ends with stopIfIdle, so an action that leaves the server IDLE shuts
	 * the service down.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");

		super.onStart(intent, startId);

		// Checked before mFinalized, so a shutdown is honored even after one has already been
		// processed.
		if (intent.getAction().equals(ServiceActions.ACTION_SHUTDOWN(this))) {
			mFinalized = true;
			stopSelf();
			// In an embedding package, the whole process exits right after stopSelf; the
			// standalone package relies on stopSelf alone.
			if (!isStandaloneApp()) {
				// force service stop
				System.exit(0);
			}
		} else if (mFinalized) {
			rejectIntent(intent);
			stopSelf();
		} else if (intent.getAction()
				.equals(ServiceActions.ACTION_START_TMS(this))) {
			Log.d(TAG, "ACTION_START_TMS");
			Runnable r = new Runnable() {
				public void run() {
					// The first assignment stores the handler's result so that stopIfIdle reads
					// it. For example, a start that fails its SD card check returns IDLE, and
					// stopIfIdle then destroys the service and returns STOPPING.
					mServerState = actionStartTms();
					mServerState = stopIfIdle();
				}
			};
			mLooper.mHandler.post(r);
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_RESTART_TMS(this))) {
			Log.d(TAG, "ACTION_RESTART_TMS");

			Runnable r = new Runnable() {
				public void run() {
					mServerState = actionRestartTms();
					mServerState = stopIfIdle();
				}
			};
			mLooper.mHandler.post(r);
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_SCAN_STATUS(this))) {
			boolean rescan = false;
			final Bundle extras = intent.getExtras();
			// Missing extras mean a plain status request with no rescan.
			if (extras != null)
				rescan = extras.getBoolean("rescan", false);
			Log.d(TAG, "ACTION_SCAN_STATUS rescan " + rescan);
			// A rescan first sends the rescan RPC and then monitors with start confirmation; a
			// plain status request only starts the monitor or asks it for another scanning
			// broadcast.
			if (rescan) {
				Runnable r = new Runnable() {
					public void run() {
						actionRescan();
						mServerState = stopIfIdle();
					}
				};
				mLooper.mHandler.post(r);
			} else {
				Runnable r = new Runnable() {
					public void run() {
						actionScanStatus(false);
						mServerState = stopIfIdle();
					}
				};
				mLooper.mHandler.post(r);
			}
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_STOP_TMS(this))) {
			Log.d(TAG, "ACTION_STOP_TMS");
			Runnable r = new Runnable() {
				public void run() {
					mServerState = actionStopTms();
				}
			};
			// No stopIfIdle here, because actionStopTms does its own destroy and always returns
			// STOPPING.
			mLooper.mHandler.post(r);
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_WIFI_CHANGE(this))) {
			Log.d(TAG, "ACTION_WIFI_CHANGE");
			Runnable r = new Runnable() {
				public void run() {
					mServerState = actionWifiChange();
					mServerState = stopIfIdle();
				}
			};
			mLooper.mHandler.post(r);
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_MEDIA_CHANGE(this))) {
			Log.d(TAG, "ACTION_MEDIA_CHANGE");
			Runnable r = new Runnable() {
				public void run() {
					mServerState = actionMediaChange();
					mServerState = stopIfIdle();
				}
			};
			mLooper.mHandler.post(r);
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_EDIT_SETTINGS(this))) {
			Log.d(TAG, "ACTION_EDIT_SETTINGS");
			Runnable r = new Runnable() {
				public void run() {
					mServerState = actionEditSettings();
					mServerState = stopIfIdle();
				}
			};
			mLooper.mHandler.post(r);
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_SHARE_SETTINGS_AVAILABLE(this))
				|| intent.getAction().equals(
						ServiceActions.ACTION_SHARE_SETTINGS_ERROR(this))
				|| intent.getAction().equals(
						ServiceActions.ACTION_SHARE_SETTINGS_CANCELED(this))) {
			// ShareSettingsHandler dispatches on the action again on the looper and ends with
			// stopIfIdle itself.
			mLooper.mHandler.post(new ShareSettingsHandler(this, intent));
		} else if (intent.getAction()
				.equals(ServiceActions.ACTION_NATIVE_ERROR(this))) {
			// A native error is posted to the front of the looper queue, so
			// it runs ahead of any queued actions.
			final String error = intent.getStringExtra("error");
			Runnable r = new Runnable() {
				public void run() {
					mServerState = actionNativeError(error);
					mServerState = stopIfIdle();
				}
			};
			mLooper.mHandler.postAtFrontOfQueue(r);
		} else {
			// Unknown actions still run stopIfIdle, so an unrecognized intent sent to an idle
			// service ends it.
			Log.d(TAG, "Unknown service action: " + intent.getAction());
			Runnable r = new Runnable() {
				public void run() {
					mServerState = stopIfIdle();
				}
			};
			mLooper.mHandler.post(r);
		}

		return;
	}

	/* time out counter */
	private final int WIFI_TIMEOUT = 60000;
	/**
	 * Set by startWifiTimer and cleared only by cancelWifiTimer; the runnable does not clear it
	 * when it fires, so isWifiTimerActive stays true until the next cancel.
	 */
	private Runnable mWifiTimeoutRunner;

	/**
	 * STARTING and RESTARTING both mean the service is waiting for the share settings activity.
	 * RESTARTING is entered only when a running server moves to a network with no saved settings.
	 * STOPPING means destroy has already queued the shutdown.
	 */
	private enum ServerState {
		IDLE, RUNNING, STARTING, RESTARTING, STOPPING
	}

	/**
	 * Written only by runnables on mLooper, including ShareSettingsHandler, so transitions are
	 * serialized; the scan monitor thread never writes it.
	 */
	private ServerState mServerState = ServerState.IDLE;

	/**
	 * Any configuration change, not only a locale change, posts actionConfigChanged, which
	 * restarts the server only when the mapped language code differs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!mFinalized) {
			Log.d(TAG, "onConfigurationChanged lang is "
					+ newConfig.locale.getLanguage());
			Runnable r = new Runnable() {
				public void run() {
					mServerState = actionConfigChanged();
					mServerState = stopIfIdle();
				}
			};
			mLooper.mHandler.post(r);
		}

	}

	/**
	 * Answers an action that arrives after shutdown with the broadcast its sender waits for. A
	 * start gets the last error message, because a null argument reuses mLastErrorMsg. Restart and
	 * edit get a not-running broadcast, a scan gets a scan error, and a stop gets stopped with
	 * stateChanged false. Wi-Fi, media, share-settings and native-error actions get no reply.
	 */
	private void rejectIntent(Intent intent) {
		if (intent.getAction().equals(ServiceActions.ACTION_START_TMS(this))) {
			sendErrorBroadcast(null);
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_RESTART_TMS(this))) {
			sendNotRunningBroadcast("");
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_SCAN_STATUS(this))) {
			sendScanErrorBroadcast();
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_STOP_TMS(this))) {
			sendStoppedBroadcast(false);
		} else if (intent.getAction()
				.equals(ServiceActions.ACTION_WIFI_CHANGE(this))) {
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_MEDIA_CHANGE(this))) {
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_EDIT_SETTINGS(this))) {
			sendNotRunningBroadcast("");
		} else if (intent.getAction().equals(
				ServiceActions.ACTION_SHARE_SETTINGS_AVAILABLE(this))
				|| intent.getAction().equals(
						ServiceActions.ACTION_SHARE_SETTINGS_ERROR(this))
				|| intent.getAction().equals(
						ServiceActions.ACTION_SHARE_SETTINGS_CANCELED(this))) {
		} else if (intent.getAction()
				.equals(ServiceActions.ACTION_NATIVE_ERROR(this))) {
		} else {
			Log.d(TAG,
					"Unexpected service action in rejectIntent: "
							+ intent.getAction());
		}
	}

	/**
	 * Only IDLE does real work, in a fixed order: install if needed, airport-mode defaults, SD
	 * card check, register the media receiver, Wi-Fi check, register the Wi-Fi receiver, then
	 * start with saved share settings or ask for them. Each failed check broadcasts an error and
	 * returns the unchanged IDLE state, which stopIfIdle turns into a shutdown.
	 */
	private ServerState actionStartTms() {
		Log.d(TAG, "actionStartTms");
		ServerState state;
		if (mServerState == ServerState.IDLE) {
			Log.d(TAG, "actionStartTms-IDLE");

			// isInstalled compares the number in tmsversion.txt with the APK versionCode, so
			// installing a new APK version makes the next start reinstall the server files.
			if (!isInstalled()) {
				String installError;

				sendInstallStartedBroadcast();
				if ((installError = installTMS()) != null) {
					sendErrorBroadcast(installError);
					state = mServerState; // state does not change
					return state;
				}
				sendInstallCompletedBroadcast();
			}

			// set default airport mode share preferences
			ShareSettingsHelper.setAirportModeSharePrefs(this);

			if (!sdcardCheck()) {
				Log.e(TAG, "No SD card, server won't be started");
				sendErrorBroadcast(getString(R.string.dialog_message_sd_card_error));
				state = mServerState;
				return state;
			}
			// Each receiver is registered only after the check before it has passed; destroy
			// unregisters both.
			mMediaMountReceiver.registerThisReceiver(this);

			ShareSettingsHelper.NetworkID nid = ShareSettingsHelper
					.getNetworkID(this);
			// A null BSSID is treated as having no Wi-Fi connection.
			if (nid.mBSSID == null) {
				Log.e(TAG, "No Wifi, server won't be started");
				sendErrorBroadcast(getString(R.string.dialog_message_wifi_error));
				state = mServerState;
				return state;
			}
			mWifiStateChangeReceiver.registerThisReceiver(this);

			// At this point we have a valid wifi network ID:

			String contentdir = ShareSettingsHelper.getSharePrefs(this,
					nid.mBSSID);
			// Share settings are saved per BSSID; null means this network has none yet.
			if (contentdir != null) {

				mTmsLanguage = getTmsLanguage();
				boolean startStatus = false;
				startStatus = mTmsNative.tmsStart(contentdir, mTmsLanguage);
				if (startStatus) {
					sendStartedBroadcast("started");
					actionScanStatus(false);
					// Records the network the server started on, so actionWifiChange can compare
					// later networks against it.
					mWifiBSSID = nid.mBSSID;
					state = ServerState.RUNNING;
				} else {
					sendErrorBroadcast(getString(R.string.server_start_failed));
					state = mServerState; // state does not change
				}

			} else {
				// no preferences, prompt wait for user share settings
				getShareSettings();
				// The server is not started here. Once the activity answers,
				// actionShareSettingsAvailable starts it and sends the started broadcast.
				state = ServerState.STARTING;
			}

		} else if (mServerState == ServerState.STOPPING) {
			Log.d(TAG, "actionStartTms-STOPPING");
			// send an error report
			sendErrorBroadcast(getString(R.string.server_start_failed));
			// The server hasn't stopped yet. Issue another TmsShutdown event.
			sendShutdownRequest();
			state = mServerState; // state does not change
		} else if (mServerState == ServerState.RUNNING) {
			Log.d(TAG, "actionStartTms-Running");
			// A repeated start while running just repeats the started broadcast with state
			// running; createStatusBar inside it does nothing while the notification is already
			// active.
			sendStartedBroadcast("running");
			state = mServerState; // state does not change
		} else if ((mServerState == ServerState.STARTING) || (mServerState == ServerState.RESTARTING)) {
			Log.d(TAG, "actionStartTms-Starting or Restarting");
			// A start while waiting for share settings sends nothing, because the pending result
			// will produce the broadcast.
			state = mServerState; // state does not change
		} else {
			Log.w(TAG, "Unhandled state");
			state = mServerState;
		}
		return state;
	}

	/**
	 * Restarts a running server in place. It looks up the friendly name through the RPC URL for
	 * the restarting broadcast, stops the native process with the scan monitor told not to report
	 * an error, and starts again with a null content directory. A failed start drops to IDLE, so
	 * stopIfIdle then shuts the service down; when the server is not running, only a not-running
	 * broadcast goes out.
	 */
	private ServerState actionRestartTms() {
		ServerState state;
		if (mServerState == ServerState.RUNNING) {

			String friendlyname = null;
			String rpcUrl = mTmsNative.getRpcUrl();
			if (rpcUrl != null) {
				friendlyname = ShareSettingsHelper.GetServerName(rpcUrl);
			}
			sendRestartingBroadcast(friendlyname, null);
			stopNativeProcess(true);
			boolean startStatus = false;

			mTmsLanguage = getTmsLanguage();
			startStatus = mTmsNative.tmsStart(null, mTmsLanguage);
			if (startStatus) {
				sendStartedBroadcast("restarted");
				actionScanStatus(false);
				// A successful restart stays RUNNING.
				state = mServerState;
			} else {
				sendErrorBroadcast(getString(R.string.server_start_failed));
				state = ServerState.IDLE;
			}
		} else {
			sendNotRunningBroadcast(getString(R.string.dialog_message_restart_error));
			state = mServerState;
		}

		return state;
	}

	/**
	 * Maps the device locale's language to the code the server is started with. en, fr, de, it,
	 * es, nl and ru pass through unchanged; null or any other value falls back to en. For example,
	 * a de_DE locale yields de, and a pt_BR locale yields en.
	 */
	private String getTmsLanguage() {
		String deviceLanguage = getResources().getConfiguration().locale
				.getLanguage();
		String tmsLanguage;
		if ((deviceLanguage == null)
				|| !(deviceLanguage.equals("en") || deviceLanguage.equals("fr")
						|| deviceLanguage.equals("de")
						|| deviceLanguage.equals("it")
						|| deviceLanguage.equals("es")
						|| deviceLanguage.equals("nl") || deviceLanguage
							.equals("ru"))) {
			Log.w(TAG, "Unsupported language " + deviceLanguage
					+ " defaulting to English");
			tmsLanguage = "en";
		} else if (deviceLanguage.equals("ja")) {
			// TMS Japanese is indexed by 'jp', not 'ja'
			tmsLanguage = "jp";
		} else {
			tmsLanguage = deviceLanguage;
		}
		return tmsLanguage;
	}

	/**
	 * Only a RUNNING server reacts, and only when the mapped code changes. For example, switching
	 * the device from English to French restarts the server with fr, while switching to an
	 * unsupported language maps to en and does nothing if en is already running.
	 */
	private ServerState actionConfigChanged() {
		Log.d(TAG, "actionConfigChanged");
		ServerState state = mServerState;
		if (mServerState == ServerState.RUNNING) {
			String newTmsLanguage = getTmsLanguage();
			if ((newTmsLanguage != null)
					&& !newTmsLanguage.equals(mTmsLanguage)) {
				Log.d(TAG, "Server language change from " + mTmsLanguage
						+ " to " + newTmsLanguage);
				// Recreate the status bar notification before restarting the
				// server in the new language.
				cancelStatusBar();
				// createStatusBar reads its texts through getString, so recreating the
				// notification picks up the new locale. The cancel must come first, because
				// createStatusBar does nothing while mNotificationActive is set.
				createStatusBar();
				sendRestartingBroadcast(null, newTmsLanguage);
				stopNativeProcess(true);

				// Recorded before the start, so a failed start still leaves the new language as
				// the last one requested.
				mTmsLanguage = newTmsLanguage;
				if (mTmsNative.tmsStart(null, newTmsLanguage)) {
					sendStartedBroadcast("restarted");
					actionScanStatus(false);
				} else {
					sendErrorBroadcast(getString(R.string.server_start_failed));
					state = ServerState.IDLE;
				}
			}
		}
		return state;
	}

	/**
	 * Appended to the RPC URL from TMSNative to form each request URL.
	 */
	private static String RPC_RESCAN = "rescan/";
	private static String RPC_INFO_STATUS = "info_status/";
	private static int RPC_TIMEOUT = 1000;
	/**
	 * Confirmation polls every 200 ms while waittime is below 2500. Because waittime grows before
	 * each poll, that allows up to 13 polls, about 2.6 s in all.
	 */
	private static int SCAN_CONFIRM_TIME = 2500;
	private static int SCAN_CONFIRM_POLL_INTERVAL = 200;
	/**
	 * Once a scan is running, status is polled once a second until it ends or three requests have
	 * failed.
	 */
	private static int SCAN_POLL_INTERVAL = 1000;

	/**
	 * Sends the rescan RPC with a retry limit of 3. Success starts a confirming monitor, because a
	 * scan is known to be starting; failure reports a scan error.
	 */
	private void actionRescan() {
		Log.d(TAG, "actionRescan");
		String response = sendRpcRequest(RPC_RESCAN, RPC_TIMEOUT, 3);
		if (response != null) {
			actionScanStatus(true);
		} else {
			sendScanErrorBroadcast();
		}
	}

	/**
	 * When true, the next poll that finds a scan running sends a scanning broadcast. It is cleared
	 * once that broadcast is sent or when the monitor is stopped.
	 */
	private boolean mNeedScanMsg = false;
	/**
	 * Suppresses the final scan error broadcast when the monitor is interrupted for a restart.
	 */
	private boolean mScanMonitorNoError = false;
	/**
	 * Tells the next monitor whether to wait for a scan to start before watching for it to end.
	 */
	private boolean mScanConfirm = false;
	/**
	 * Replaced by a new Thread on every start, since a Java thread cannot be started twice.
	 */
	private Thread mScanMonitor = null;

	/**
	 * Builds the monitor without starting it. It can first poll info_status until dbupdate shows a
	 * scan in progress, then polls until the scan ends and broadcasts the counts. Three failed
	 * requests, counted across both phases, or an interrupt end it with a scan error broadcast
	 * unless mScanMonitorNoError is set.
	 */
	private void newScanMonitor() {
		mScanMonitor = new Thread() {
			public void run() {
				InfoStatus info;
				String response;
				int waittime = 0;
				int exceptions = 0;
				try {
					Log.d(TAG, "Scan Monitor thread");
					if (mScanConfirm) {
						info = new InfoStatus();
						info.mScanning = false;
						// Confirmation stops after three failed requests, once the time budget
						// runs out, or as soon as a scan is seen.
						while ((exceptions < 3)
								&& (waittime < SCAN_CONFIRM_TIME)
								&& !info.mScanning) {
							waittime += SCAN_CONFIRM_POLL_INTERVAL;
							Thread.sleep(SCAN_CONFIRM_POLL_INTERVAL);
							response = sendRpcRequest(RPC_INFO_STATUS,
									RPC_TIMEOUT, 1);
							if (response == null)
								++exceptions;
							else
								info = parseInfoStatus(response);
						}
						// An unconfirmed start is only logged. The second loop still runs, and if
						// its first poll reports no scan, that counts as a completed scan.
						if (!info.mScanning)
							Log
									.w(TAG,
											"Scan Monitor could not confirm scan start after "
													+ waittime);
						else
							Log.d(TAG,
									"Scan Monitor confirmed scan start after "
											+ waittime);
					}
					// Without confirmation, the first poll that reports no scan ends the monitor
					// with a complete broadcast, so a status request while no scan is running
					// reports the current counts at once.
					while (exceptions < 3) {
						response = sendRpcRequest(RPC_INFO_STATUS, RPC_TIMEOUT,
								1);
						if (response == null)
							++exceptions;
						else {
							info = parseInfoStatus(response);
							if (!info.mScanning) {
								Log.d(TAG, "Scan Monitor scan complete after "
										+ waittime);
								sendScanCompleteBroadcast(info);
								return;
							}
							// The scanning broadcast goes out at most once per request:
							// startScanMonitor or a repeated status request sets the flag, and
							// this branch clears it.
							if (mNeedScanMsg) {
								mNeedScanMsg = false;
								sendScanningBroadcast();
							}
						}
						Thread.sleep(SCAN_POLL_INTERVAL);
						// waittime only feeds the log messages in this phase.
						waittime += SCAN_POLL_INTERVAL;
					}
				} catch (InterruptedException e) {
					Log.d(TAG, "Scan Monitor Interruped!");
				}
				// Report a scan error unless the monitor was stopped because
				// the server is restarting.
				if (!mScanMonitorNoError) {
					sendScanErrorBroadcast();
				}
			}
		};
	}

	/**
	 * With no live monitor it starts one. With a live one, a plain status request only asks for
	 * another scanning broadcast, while a confirmed rescan replaces the monitor, stopping the old
	 * one with restarting true so it sends no scan error.
	 */
	private void actionScanStatus(boolean confirmScan) {
		// Creates a thread object only so that isAlive can be asked; startScanMonitor builds the
		// thread that actually runs.
		if (mScanMonitor == null) {
			newScanMonitor();
		}
		if (mScanMonitor.isAlive()) {
			// If we receive a second scan start, we must cancel and restart the
			// scan monitor. On a rescan, we know a scan start is actually
			// active,
			// so we confirm the scan. On a normal status request, we don't know
			// that a scan is starting, so we won't confirm the scan.
			if (confirmScan) {
				stopScanMonitor(true);
				startScanMonitor(confirmScan);
			} else {
				mNeedScanMsg = true;
			}
		} else {
			startScanMonitor(confirmScan);
		}
	}

	/**
	 * The flags are set before start() so the new thread sees them from its first poll. It then
	 * waits for isAlive in 100 ms steps, at most 30 tries or about 3 s, so the caller's next
	 * isAlive check sees the new monitor.
	 */
	private void startScanMonitor(boolean confirmScan) {
		Log.d(TAG, "startScanMonitor " + confirmScan);
		newScanMonitor();
		mNeedScanMsg = true;
		mScanConfirm = confirmScan;
		mScanMonitorNoError = false;
		mScanMonitor.start();
		int tries = 0;
		while (!mScanMonitor.isAlive() && (tries < 30)) {
			++tries;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Interrupts a live monitor and waits up to 30 steps of 100 ms for it to end. restarting true
	 * sets mScanMonitorNoError so the interrupted thread exits without a scan error broadcast;
	 * false lets it report the error. mNeedScanMsg is cleared first so the ending thread sends no
	 * scanning broadcast after this point.
	 */
	private void stopScanMonitor(boolean restarting) {
		Log.d(TAG, "stopScanMonitor");
		if ((mScanMonitor != null) && mScanMonitor.isAlive()) {
			mNeedScanMsg = false;
			mScanMonitorNoError = restarting;
			mScanMonitor.interrupt();
			int tries = 0;
			while (mScanMonitor.isAlive() && (tries < 30)) {
				++tries;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Parsed server status. The counts stay as strings copied from the response and read 0 until
	 * parsed.
	 */
	public class InfoStatus {
		boolean mScanning = false;
		String mMusic = "0";
		String mPictures = "0";
		String mVideos = "0";
	}

	/**
	 * Cuts each value out as the text between one label and the next, so the labels must appear in
	 * this order: dbupdate|, musictracks|, pictures|, videos|, licensestatus. For example,
	 * dbupdate|busy...musictracks|40pictures|7videos|3licensestatus gives music 40, pictures 7,
	 * videos 3 and scanning true.
	 */
	private InfoStatus parseInfoStatus(String serverResponse) {
		InfoStatus info = new InfoStatus();

		String dbupdateStr = "dbupdate|";
		String musictracksStr = "musictracks|";
		String picturesStr = "pictures|";
		String videosStr = "videos|";

		String update = serverResponse.substring(
				serverResponse.indexOf(dbupdateStr) + dbupdateStr.length(),
				serverResponse.indexOf(musictracksStr));
		info.mMusic = serverResponse.substring(
				serverResponse.indexOf(musictracksStr)
						+ musictracksStr.length(), serverResponse
						.indexOf(picturesStr));
		info.mPictures = serverResponse.substring(
				serverResponse.indexOf(picturesStr) + picturesStr.length(),
				serverResponse.indexOf(videosStr));
		info.mVideos = serverResponse.substring(
				serverResponse.indexOf(videosStr) + videosStr.length(),
				serverResponse.indexOf("licensestatus"));

		// a dbupdate value containing "..." means a scan is in progress
		if (update.contains("..."))
			info.mScanning = true;

		return info;
	}

	/**
	 * Stops the native process only when RUNNING, reports whether the state changed, and sets the
	 * stop toast only for an actual stop. Passing false to stopNativeProcess lets a live scan
	 * monitor end with a scan error broadcast. destroy(true) is skipped when the state is already
	 * STOPPING, so repeated stop requests do not queue repeated shutdowns.
	 */
	private ServerState actionStopTms() {
		if (mServerState == ServerState.RUNNING) {
			stopNativeProcess(false);
			sendStoppedBroadcast(true);
			mServerStoppedToast = true;
		} else {
			sendStoppedBroadcast(false);
		}

		if (mServerState != ServerState.STOPPING) {
			destroy(true);
		}

		return ServerState.STOPPING;
	}

	/**
	 * Common tail of the posted actions. An IDLE result means nothing is running or pending, so
	 * the service is destroyed and a shutdown requested; any other state comes back unchanged.
	 */
	private ServerState stopIfIdle() {
		ServerState state;
		if (mServerState == ServerState.IDLE) {
			destroy(true);
			state = ServerState.STOPPING;
		} else {
			state = mServerState;
		}
		return state;
	}

	// ////////////////////////////////////////////////////////////////////
	// Install
	// ////////////////////////////////////////////////////////////////////
	private final static String VERSIONFILE = "/tmsversion.txt";

	/**
	 * A missing or unreadable version file gives -1, and so does an unknown package, so the test
	 * against 0 forces an install in either case. For example, an installed 12 against an APK
	 * versionCode of 13 reinstalls.
	 */
	private boolean isInstalled() {
		int thisVersion = getApkVersion();
		int installedVersion = getInstalledVersion();
		Log.d(TAG, "thisVersion " + thisVersion + " installedVersion "
				+ installedVersion);
		return (installedVersion > 0) && (installedVersion == thisVersion);
	}

	private int getApkVersion() {
		int versionCode = -1;
		PackageInfo pi;

		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * Reads the first line of tmsversion.txt as an integer. A missing file, an empty file or an
	 * IOException leaves the result at -1.
	 */
	private int getInstalledVersion() {
		int version = -1;
		String filename = mInstallPath + VERSIONFILE;
		File file = new File(filename);

		if (file.exists()) {
			FileInputStream fstream = null;
			BufferedReader reader = null;
			String str = null;
			try {
				fstream = new FileInputStream(filename);
				reader = new BufferedReader(new InputStreamReader(fstream), 128);
				str = reader.readLine();
				if (str != null) {
					version = Integer.parseInt(str);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
				if (fstream != null) {
					try {
						fstream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return version;
	}

	/**
	 * Called last in installTMS, so the version only matches once every archive has been unpacked.
	 * A write failure is swallowed, which leaves the old or missing version and makes the next
	 * start install again.
	 */
	private void setInstalledVersion(int version) {
		BufferedWriter out;
		try {
			out = new BufferedWriter(new FileWriter(mInstallPath + VERSIONFILE));
			out.write(Integer.toString(version));
			out.close();
			Log.d(TAG, "setInstalledVersion " + version);
		} catch (Exception e) {
		}
	}

	/**
	 * Depth-first: deletes the children first, stops at the first failure, then deletes the
	 * directory itself. A missing path is not a directory, and its delete just returns false.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Returns null on success or an error string for the error broadcast. It removes a fixed list
	 * of files and directories under the install path, unpacks five raw zip resources into the
	 * data directory and its subdirectories, marks the executables, and finally records the APK
	 * version.
	 */
	private String installTMS() {
		String result = null;
		try {
			Log.d(TAG, "removing old files");
			// The deleteDir results are ignored, so entries that do not exist are skipped without
			// error.
			deleteDir(new File(mInstallPath + "/resources/views"));
			deleteDir(new File(mInstallPath + "/resources"));
			deleteDir(new File(mInstallPath + "/databases"));
			deleteDir(new File(mInstallPath + "/cgi-bin"));
			deleteDir(new File(mInstallPath + "/shared_prefs"));
			new File(mInstallPath + "/db.info").delete();
			new File(mInstallPath + "/twonkymedia-locations-6.db").delete();
			new File(mInstallPath + "/twonkymedia-config1.html").delete();
			new File(mInstallPath + "/twonkymedia-config.html").delete();
			new File(mInstallPath + "/twonkymedia-server.ini").delete();
			new File(mInstallPath + "/twonkymediaserver-log.txt").delete();
			new File(mInstallPath + "/twonkymediaserver").delete();
			new File(mInstallPath + "/twonkymedia-server-default.ini").delete();
			new File(mInstallPath + "/tsbyebye").delete();
			new File(mInstallPath + "/twonkymedia-locations.db").delete();
			new File(mInstallPath + "/libtmsmonitor.so").delete();
			new File(mInstallPath + "/mediaserver.pid").delete();
			new File(mInstallPath + "/byebye").delete();
		} catch (Exception e) {
			result = getString(R.string.twonkyserver_error) + e.toString();
			return result;
		}

		try {
			Log.d(TAG, "installing new files");
			// The subdirectories must exist before unpacking, because writeFile opens each target
			// file directly and creates no directories.
			new File(mInstallPath + "/cgi-bin").mkdir();
			new File(mInstallPath + "/resources").mkdir();
			new File(mInstallPath + "/resources/views").mkdir();

			Log.d(TAG, "tms.zip");
			InputStream ins = getResources().openRawResource(R.raw.tms);
			ZipInputStream zin = new ZipInputStream(ins);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				// Each entry name is appended as is to the target directory; read calls on the
				// ZipInputStream return only the current entry's bytes.
				writeFile(zin, ze.getName(), mInstallPath + "/");
			}
			zin.close();
			// set executable bits, before the server is run
			Runtime.getRuntime().exec(
					"chmod 755 " + mInstallPath + "/twonkymediaserver").waitFor();

			Log.d(TAG, "tmsini.zip");
			ins = this.getResources().openRawResource(R.raw.tmsini);
			zin = new ZipInputStream(ins);
			ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				writeFile(zin, ze.getName(), mInstallPath + "/");
			}
			zin.close();
			// set executable bits
			Runtime.getRuntime().exec(
					"chmod 755 " + mInstallPath + "/twonkymedia-server-default.ini");

			Log.d(TAG, "cgi-bin.zip");
			ins = this.getResources().openRawResource(R.raw.cgibin);
			zin = new ZipInputStream(ins);
			ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				writeFile(zin, ze.getName(), mInstallPath + "/cgi-bin/");
			}
			// set executable bits
			Runtime.getRuntime().exec(
					"chmod 755 " + mInstallPath + "/cgi-bin/cgi-jpegscale");
			Runtime.getRuntime().exec(
					"chmod 755 " + mInstallPath + "/cgi-bin/jpeg-scale.desc");
			Runtime.getRuntime().exec(
					"chmod 755 " + mInstallPath + "/cgi-bin/mp4convert");
			Runtime.getRuntime().exec(
					"chmod 755 " + mInstallPath + "/cgi-bin/mp4convert.desc");
			zin.close();

			Log.d(TAG, "resources.zip");
			ins = this.getResources().openRawResource(R.raw.resources);
			zin = new ZipInputStream(ins);
			ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				writeFile(zin, ze.getName(), mInstallPath + "/resources/");
			}
			zin.close();

			Log.d(TAG, "views.zip");
			ins = this.getResources().openRawResource(R.raw.views);
			zin = new ZipInputStream(ins);
			ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				writeFile(zin, ze.getName(), mInstallPath + "/resources/views/");
			}
			zin.close();

			// Successful. Set installed version to the APK version
			setInstalledVersion(getApkVersion());

		} catch (Exception e) {
			// Any exception, including one from waiting on the first chmod, returns before the
			// version is recorded, so the next start reinstalls.
			result = getString(R.string.twonkyserver_error) + e.toString();
			return result;
		}

		return null;
	}

	// ////////////////////////////////////////////////////////////////////
	// Share Settings Handler
	// ////////////////////////////////////////////////////////////////////

	public class ShareSettingsHandler implements Runnable {
		/**
		 * The owning service; supplies the action names and receives the new state.
		 */
		private TwonkyMobileService mOwner;
		private Intent mIntent;
		/**
		 * Extras are captured when the intent arrives and read later on the looper.
		 */
		private Bundle mExtras;

		public ShareSettingsHandler(TwonkyMobileService owner, Intent intent) {
			mOwner = owner;
			mIntent = intent;
			mExtras = intent.getExtras();
		}

		/**
		 * Runs on the looper and maps the share settings result action to its handler, then
		 * applies stopIfIdle, so a cancel or error that leaves IDLE ends the service.
		 */
		public void run() {
			String action = mIntent.getAction();

			if (action.equals(ServiceActions
					.ACTION_SHARE_SETTINGS_AVAILABLE(mOwner))) {
				Log.d(TAG, "ACTION_SHARE_SETTINGS_AVAILABLE");
				mOwner.mServerState = actionShareSettingsAvailable(mExtras);
			} else if (action.equals(ServiceActions
					.ACTION_SHARE_SETTINGS_CANCELED(mOwner))) {
				Log.d(TAG, "ACTION_SHARE_SETTINGS_CANCELED");
				mOwner.mServerState = actionShareSettingsCanceled();
			} else if (action.equals(ServiceActions
					.ACTION_SHARE_SETTINGS_ERROR(mOwner))) {
				Log.d(TAG, "ACTION_SHARE_SETTINGS_ERROR");
				mOwner.mServerState = actionShareSettingsError(mExtras);
			} else {
				Log.d(TAG, "Unknown intent received: " + action);
			}
			mOwner.mServerState = stopIfIdle();
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Utilities
	// ////////////////////////////////////////////////////////////////////
	private ServerState handleShareSettingsErrorWhileRunning() {
		// Stops the server directly, flags the stop toast and reports the error. Returning IDLE
		// makes stopIfIdle shut the service down.
		mTmsNative.tmsStop();
		mServerStoppedToast = true;
		sendErrorBroadcast(getString(R.string.share_settings_error));
		return ServerState.IDLE;
	}

	private ServerState handleSdcardErrorWhileRunning() {
		// Same shape as the share settings case, but for a lost SD card.
		mTmsNative.tmsStop();
		mServerStoppedToast = true;
		sendErrorBroadcast(getString(R.string.dialog_message_sd_card_error));
		return ServerState.IDLE;
	}

	/**
	 * Opens the edit activity with the running server's RPC URL as its rpcUrl extra. A running
	 * server with no URL is handled as a share settings error and stopped.
	 */
	private ServerState actionEditSettings() {
		ServerState state;
		if (mServerState == ServerState.RUNNING) {
			String rpcUrl = mTmsNative.getRpcUrl();
			if (rpcUrl == null) {
				state = handleShareSettingsErrorWhileRunning();
			} else {
				Intent intent = new Intent(this,
						EditShareSettingsActivity.class);

				intent.setAction(Intent.ACTION_MAIN);
				intent.putExtra("rpcUrl", rpcUrl);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				state = mServerState;
			}
		} else {
			sendNotRunningBroadcast("");
			state = mServerState;
		}
		return state;
	}

	/**
	 * Compares the running package name. Only the standalone package shows stop toasts, uses the
	 * Wi-Fi loss timer and skips the process exit on shutdown.
	 */
	private boolean isStandaloneApp() {
		/* return true if running as standalone app */
		return getPackageName().equals("com.pv.TMS");
	}

	/**
	 * Returns IDLE only when the card is gone while the server is running; every other path keeps
	 * the current state.
	 */
	private ServerState actionMediaChange() {
		// A media change has occurred. If the server is currently running, we
		// must confirm that the sd card is still available; otherwise the
		// event is ignored.
		if (mServerState == ServerState.RUNNING) {
			if (!sdcardCheck()) {
				return handleSdcardErrorWhileRunning();
			} else {
				Log.d(TAG, "Media change event ignored");
			}
		} else if ((mServerState == ServerState.STARTING)
				|| (mServerState == ServerState.RESTARTING)) {
			// we are waiting for the 'share settings activity', which will
			// inform us of any error/success.
			Log.d(TAG, "Media change event ignored");
		} else if (mServerState == ServerState.IDLE) {
			Log.d(TAG, "Media change event ignored");
		} else if (mServerState == ServerState.STOPPING) {
			Log.d(TAG, "Media change event ignored");
			// The server hasn't stopped yet. Issue another TmsShutdown event.
			sendShutdownRequest();
		} else {
			Log.w(TAG, "Unhandled state");
			Log.d(TAG, "Media change event ignored");
		}
		return mServerState;
	}

	/**
	 * Network the running server serves. It is null while a network change waits for share
	 * settings, or after the Wi-Fi loss timeout has stopped the server.
	 */
	String mWifiBSSID = null;

	private ServerState actionWifiChange() {
		// 1) If old bssid == new bssid, ignore
		// 2) old bssid != new bssid:
		// 2a) ) if can get rpc url, get old contentdir from server
		// 2b) get new contentdir from sharing apk
		// 2c) if correct contentdir for new wifi is not set up (if no settings
		// for the network), stop server and prompt user for new settings.
		// 2d) compare new contentdir with old contentdir, if changed, update
		// the
		// server with the new contentdir, and rescan.

		if (mServerState == ServerState.RUNNING) {
			ShareSettingsHelper.NetworkID nid = ShareSettingsHelper
					.getNetworkID(this);
			// A lost connection does not stop the server at once. The standalone package gives it
			// WIFI_TIMEOUT, 60000 ms, to come back; an embedding package keeps running.
			if (nid.mBSSID == null) {
				Log.d(TAG, "Wifi connection lost");
				if (isStandaloneApp() && !isWifiTimerActive())
					startWifiTimer();
			} else if (nid.mBSSID.equals(mWifiBSSID)) {
				// Reconnecting to the same network cancels the pending timeout stop.
				Log.d(TAG, "Wifi connection restored");
				if (isWifiTimerActive())
					cancelWifiTimer();
			} else {
				Log.d(TAG, "Wifi connection changed from " + mWifiBSSID
						+ " to " + nid.mBSSID);
				if (isWifiTimerActive())
					cancelWifiTimer();

				String rpcUrl = mTmsNative.getRpcUrl();
				String currentContentdir;
				if (rpcUrl == null) {
					return handleShareSettingsErrorWhileRunning();
				} else {
					currentContentdir = ShareSettingsHelper
							.getContentdirFromServer(rpcUrl);
					// A server value that cannot be read becomes unknown, so the comparison below
					// updates the server unless the saved directory is literally unknown.
					if (currentContentdir == null)
						currentContentdir = "unknown";
				}

				String contentdir = ShareSettingsHelper.getSharePrefs(this,
						nid.mBSSID);
				if (contentdir == null) {
					// Stops the native process and waits in RESTARTING;
					// actionShareSettingsAvailable starts it again with the chosen directory and
					// reports restarted.
					stopNativeProcess(false);
					mWifiBSSID = null;
					getShareSettings();
					return ServerState.RESTARTING;
				}

				// The same directory on the new network needs no server update; only the recorded
				// BSSID changes.
				if (!currentContentdir.equals(contentdir)) {
					String result = ShareSettingsHelper.setContentdirToServer(
							rpcUrl, contentdir);
					// A null result from setContentdirToServer is handled as a failure and stops
					// the server.
					if (result == null) {
						return handleShareSettingsErrorWhileRunning();
					} else {
						sendShareChangeBroadcast(contentdir);
						actionRescan();
					}
				}
				mWifiBSSID = nid.mBSSID;
			}

		} else if ((mServerState == ServerState.STARTING)
				|| (mServerState == ServerState.RESTARTING)) {
			// we are waiting for the 'share settings activity', which will
			// inform us of
			// any error/success.
			Log.d(TAG, "Wifi connection event ignored");
		} else if (mServerState == ServerState.IDLE) {
			Log.d(TAG, "Wifi connection event ignored");
		} else if (mServerState == ServerState.STOPPING) {
			Log.d(TAG, "Wifi connection event ignored");
			// The server hasn't stopped yet. Issue another TmsShutdown event.
			sendShutdownRequest();
		} else {
			Log.w(TAG, "Unhandled state");
			Log.d(TAG, "Wifi connection event ignored");
		}
		return mServerState;
	}

	/**
	 * Runs WIFI_TIMEOUT after a loss. If the server is still RUNNING with no BSSID, it stops it
	 * with the Wi-Fi loss toast; a connection to any network by then leaves the server alone.
	 */
	private ServerState actionWifiTimeout() {
		if (mServerState == ServerState.RUNNING) {
			ShareSettingsHelper.NetworkID nid = ShareSettingsHelper
					.getNetworkID(this);
			if (nid.mBSSID == null) {
				Log.d(TAG, "Wifi connection lost");
				mWifiBSSID = null;
				mWifiLostToast = true;
				return actionStopTms();
			}
		} else
			Log.d(TAG, "wifi timeout ignored");
		return mServerState;
	}

	/**
	 * Cancels any earlier timer first, so at most one delayed timeout is pending.
	 */
	private void startWifiTimer() {
		Log.d(TAG, "startWifiTimer");
		cancelWifiTimer();
		mWifiTimeoutRunner = new Runnable() {
			public void run() {
				Log.d(TAG, "Wifi Timeout");
				mServerState = actionWifiTimeout();
				mServerState = stopIfIdle();
			}
		};
		mLooper.mHandler.postDelayed(mWifiTimeoutRunner, WIFI_TIMEOUT);
	}

	private boolean isWifiTimerActive() {
		return mWifiTimeoutRunner != null;
	}

	/**
	 * removeCallbacks only drops the runnable if it has not run yet.
	 */
	private void cancelWifiTimer() {
		if (mWifiTimeoutRunner != null) {
			Log.d(TAG, "cancelWifiTimer");
			mLooper.mHandler.removeCallbacks(mWifiTimeoutRunner);
			mWifiTimeoutRunner = null;
		}
	}

	/**
	 * After this activity is launched, STARTING or RESTARTING waits for one of the share settings
	 * actions to come back through onStart.
	 */
	private void getShareSettings() {
		Intent intent = new Intent(this, ShareSettingsActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Always stops the scan monitor first, passing restarting through so a restart produces no
	 * scan error. Returns whether the native server was running and was stopped; no caller uses
	 * the result.
	 */
	boolean stopNativeProcess(boolean restarting) {
		boolean stopped;
		stopScanMonitor(restarting);
		if (mTmsNative.isRunning()) {
			mTmsNative.tmsStop();
			stopped = true;
		} else {
			stopped = false;
		}
		return stopped;
	}

	/**
	 * Saves the chosen settings in both the running and waiting states, so they persist even if
	 * the start then fails. While RUNNING, settings for the current network update the server
	 * directory and rescan, and settings for another network are saved but not applied. While
	 * waiting, they start the server if the SD card is present and the network is unchanged,
	 * reporting restarted for RESTARTING and started for STARTING.
	 */
	private ServerState actionShareSettingsAvailable(Bundle extras) {
		ServerState state;
		if (mServerState == ServerState.RUNNING) {
			String bssid = extras.getString("bssid");
			String contentdir = extras.getString("contentdir");
			boolean remember = extras.getBoolean("remember");

			ShareSettingsHelper
					.saveSharePrefs(this, bssid, contentdir, remember);

			ShareSettingsHelper.NetworkID nid = ShareSettingsHelper
					.getNetworkID(this);
			if ((nid.mBSSID != null) && nid.mBSSID.equals(bssid)) {
				// At this point we have a bssid that matches the current
				// bssid, and a contentdir to be set.
				String rpcUrl = mTmsNative.getRpcUrl();
				String currentContentdir;
				if (rpcUrl == null) {
					state = handleShareSettingsErrorWhileRunning();
				} else {
					currentContentdir = ShareSettingsHelper
							.getContentdirFromServer(rpcUrl);
					if (currentContentdir == null)
						currentContentdir = "unknown";

					if (!currentContentdir.equals(contentdir)) {
						String result = ShareSettingsHelper
								.setContentdirToServer(rpcUrl, contentdir);
						if (result == null) {
							return handleShareSettingsErrorWhileRunning();
						} else {
							sendShareChangeBroadcast(contentdir);
							actionRescan();
						}
					}
					state = mServerState;
				}
			} else {
				// ignore the share preference;
				Log.d(TAG, "share settings ignored");
				state = mServerState;
			}

		} else if ((mServerState == ServerState.STARTING)
				|| (mServerState == ServerState.RESTARTING)) {
			String startState;
			if (mServerState == ServerState.STARTING){
				startState = "started";
			} else {
				startState = "restarted";
			}
			String bssid = extras.getString("bssid");
			String contentdir = extras.getString("contentdir");
			boolean remember = extras.getBoolean("remember");

			ShareSettingsHelper
					.saveSharePrefs(this, bssid, contentdir, remember);

			if (!sdcardCheck()) {
				sendErrorBroadcast(getString(R.string.dialog_message_sd_card_error));
				state = ServerState.IDLE;
			} else {
				ShareSettingsHelper.NetworkID nid = ShareSettingsHelper
						.getNetworkID(this);
				// A network switch while the activity was open gives a share settings error and
				// IDLE, rather than starting on the wrong network.
				if ((nid.mBSSID != null) && nid.mBSSID.equals(bssid)) {

					mTmsLanguage = getTmsLanguage();
					if (mTmsNative.tmsStart(contentdir, mTmsLanguage)) {
						sendStartedBroadcast(startState);
						actionScanStatus(false);
						mWifiBSSID = bssid;
						state = ServerState.RUNNING;
					} else {
						sendErrorBroadcast(getString(R.string.server_start_failed));
						state = ServerState.IDLE;
					}

				} else {
					Log.e(TAG, "network changed from " + bssid + " to "
							+ nid.mBSSID);
					sendErrorBroadcast(getString(R.string.share_settings_error));
					state = ServerState.IDLE;
				}
			}
		} else {
			Log.d(TAG, "share settings ignored");
			state = mServerState;
		}

		return state;
	}

	/**
	 * Cancel while waiting ends in IDLE and therefore in a service shutdown. The stop toast is
	 * raised only for RESTARTING, where a server had been running before.
	 */
	private ServerState actionShareSettingsCanceled() {
		ServerState state;
		if ((mServerState == ServerState.STARTING)
				|| (mServerState == ServerState.RESTARTING)) {
			sendCanceledBroadcast(getString(R.string.server_start_canceled));
			if(mServerState == ServerState.RESTARTING) {
				mServerStoppedToast = true;
			}
			state = ServerState.IDLE;
		} else {
			Log.d(TAG, "share settings cancel ignored");
			state = mServerState;
		}
		return state;
	}

	/**
	 * Forwards the activity's msg extra as the error text; a null msg reuses the last error
	 * message.
	 */
	private ServerState actionShareSettingsError(Bundle extras) {
		ServerState state;
		if ((mServerState == ServerState.STARTING)
				|| (mServerState == ServerState.RESTARTING)) {
			sendErrorBroadcast(extras.getString("msg"));
			if(mServerState == ServerState.RESTARTING) {
				mServerStoppedToast = true;
			}
			state = ServerState.IDLE;
		} else {
			Log.d(TAG, "share settings error ignored");
			state = mServerState;
		}
		return state;
	}

	private boolean sdcardCheck() {
		File sdcard;
		sdcard = new File("/sdcard");
		// true only while the sd card is mounted and writable
		return sdcard.canWrite();
	}

	/**
	 * Posts one ongoing, non-clearable notification that opens TmsUI when tapped.
	 * sendStartedBroadcast calls this, so each successful start or restart shows it.
	 */
	private void createStatusBar() {
		if (!mNotificationActive) {
			mNotificationActive = true;
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence strAbout = getString(R.string.status_bar_name);
			CharSequence tickerText = strAbout + " "
					+ getString(R.string.status_bar_started);
			int icon = R.drawable.server_status_icon;
			Notification notification = new Notification(icon, tickerText,
					System.currentTimeMillis());
			CharSequence contentTitle = strAbout + " "
					+ getString(R.string.status_bar_running);
			CharSequence contentText = getString(R.string.status_bar_text);
			Context context = getApplicationContext();

			Intent notificationIntent = new Intent(this, sUIClass);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);
			notification.flags |= Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;

			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Cancels unconditionally and resets the guard, so the next createStatusBar posts again.
	 */
	private void cancelStatusBar() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		mNotificationActive = false;
	}

	/**
	 * Reads mTmsNative once into a local, so the null check and the URL lookup use the same
	 * reference while destroy may null the field. It returns null when there is no RPC URL or when
	 * the request helper returns null, and callers treat null as failure.
	 */
	private String sendRpcRequest(String cmd, int timeout, int max_exceptions) {
		String retVal = null;
		TMSNative tmsNative = mTmsNative;
		String url = (tmsNative != null) ? tmsNative.getRpcUrl() : null;
		if (url == null) {
			Log.e(TAG,
					"Failed to send Rpc request-- server RPC URL not available");
		} else {
			retVal = ServiceHelper.sendHttpRequestWithRetries(url + cmd,
					timeout, max_exceptions);
		}
		return retVal;
	}

	/**
	 * Activity opened when the notification is tapped.
	 */
	private static final Class<TmsUI> sUIClass = TmsUI.class;

	/**
	 * Copies the stream into home plus file, overwriting any existing file, until read returns no
	 * bytes; for a ZipInputStream that is the current entry only. The caller closes the input.
	 */
	private void writeFile(InputStream in, String file, String home)
			throws IOException {
		byte[] buffer = new byte[1024];
		OutputStream out = null;
		int len;

		file = home + file;
		out = new FileOutputStream(file);
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		out.close();

	}

	/**
	 * Set wherever a stop happens for a reason the user should see; destroy reads and clears both.
	 */
	boolean mWifiLostToast = false;
	boolean mServerStoppedToast = false;
	/**
	 * Created in onCreate, registered by actionStartTms, and unregistered and nulled by destroy.
	 */
	private WifiStateChangeReceiver mWifiStateChangeReceiver = null;
	private MediaMountReceiver mMediaMountReceiver = null;

	/***********************************************************
	 * IPC Communication Methods
	 ***********************************************************/

	private String mLastErrorMsg = "";
	/**
	 * Together with mLastErrorMsg, remembers the last message so a null argument repeats it. For
	 * example, rejecting a start after shutdown resends the last error text.
	 */
	private String mLastCanceledMsg = "";

	private void sendInstallStartedBroadcast() {
		Intent intent;
		intent = new Intent(ServiceActions.BROADCAST_INSTALLATION_STARTED(this));
		Log.d(TAG, ServiceActions.BROADCAST_INSTALLATION_STARTED(this));
		sendBroadcast(intent);
	}

	private void sendInstallCompletedBroadcast() {
		Intent intent;
		intent = new Intent(
				ServiceActions.BROADCAST_INSTALLATION_COMPLETED(this));
		Log.d(TAG, ServiceActions.BROADCAST_INSTALLATION_COMPLETED(this));
		sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String msg) {
		Intent intent;
		if (msg == null)
			msg = mLastErrorMsg;
		mLastErrorMsg = msg;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_ERROR(this));
		intent.putExtra("msg", msg);
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_ERROR(this));

		sendBroadcast(intent);
	}

	/**
	 * stateChanged is true only when a running server was actually stopped.
	 */
	private void sendStoppedBroadcast(boolean changed) {
		Intent intent;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_STOPPED(this));
		intent.putExtra("stateChanged", changed);
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_STOPPED(this));
		sendBroadcast(intent);
	}

	/**
	 * Uses the error action with isCanceled true, so receivers tell a user cancel apart from a
	 * failure by that extra.
	 */
	private void sendCanceledBroadcast(String msg) {
		Intent intent;
		if (msg == null)
			msg = mLastCanceledMsg;
		mLastCanceledMsg = msg;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_ERROR(this));
		intent.putExtra("msg", msg);
		intent.putExtra("isCanceled", true);
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_ERROR(this) + " (canceled)");
		sendBroadcast(intent);
	}

	private void sendShareChangeBroadcast(String contentdir) {
		Intent intent;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_SHARE_CHANGE(this));
		intent.putExtra("contentdir", contentdir);
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_SHARE_CHANGE(this)
				+ " contentdir= " + contentdir);
		sendBroadcast(intent);
	}

	private void sendNotRunningBroadcast(String msg) {
		Intent intent;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_NOT_RUNNING(this));
		intent.putExtra("msg", msg);
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_NOT_RUNNING(this));
		sendBroadcast(intent);
	}

	/**
	 * The counts are sent as the strings parsed from the server response.
	 */
	private void sendScanCompleteBroadcast(InfoStatus info) {
		Intent intent;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_SCAN_COMPLETE(this));
		intent.putExtra("music", info.mMusic);
		intent.putExtra("pictures", info.mPictures);
		intent.putExtra("videos", info.mVideos);
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_SCAN_COMPLETE(this));
		sendBroadcast(intent);
	}

	private void sendScanErrorBroadcast() {
		Intent intent;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_SCAN_ERROR(this));
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_SCAN_ERROR(this));
		sendBroadcast(intent);
	}

	private void sendScanningBroadcast() {
		Intent intent;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_SCANNING(this));
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_SCANNING(this));
		sendBroadcast(intent);
	}

	/**
	 * The rpcUrl extra is left out when TMSNative has no URL. The call to createStatusBar at the
	 * end makes sure the notification is up after every started, restarted or running broadcast.
	 */
	private void sendStartedBroadcast(String startState) {
		Intent intent;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_STARTED(this));
		intent.putExtra("startState", startState);
		String rpcUrl = mTmsNative.getRpcUrl();
		if (rpcUrl != null) {
			intent.putExtra("rpcUrl", rpcUrl);
		}
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_STARTED(this)
				+ " startState " + startState);
		sendBroadcast(intent);
		createStatusBar();
	}

	/**
	 * Either extra is left out when null: a restart supplies only the friendly name, and a
	 * language change only the language.
	 */
	private void sendRestartingBroadcast(String newFriendlyname,
			String newLanguage) {
		Intent intent;
		intent = new Intent(ServiceActions.BROADCAST_SERVER_RESTARTING(this));
		if (newFriendlyname != null) {
			intent.putExtra("friendlyname", newFriendlyname);
		}
		if (newLanguage != null) {
			intent.putExtra("language", newLanguage);
		}
		Log.d(TAG, ServiceActions.BROADCAST_SERVER_RESTARTING(this) + " fname "
				+ newFriendlyname + " lang " + newLanguage);
		sendBroadcast(intent);
	}

	/**
	 * Ignored when already STOPPING or IDLE. Otherwise it reports the native message after the
	 * server error text, then destroys and requests shutdown without going through actionStopTms.
	 */
	private ServerState actionNativeError(String msg) {
		ServerState state;
		if ((mServerState == ServerState.STOPPING)
				|| (mServerState == ServerState.IDLE)) {
			Log.d(TAG, "native error ignored ");
			state = mServerState;
		} else {
			mServerStoppedToast = true;
			sendErrorBroadcast(getString(R.string.twonkyserver_error) + msg);
			destroy(true);
			state = ServerState.STOPPING;
		}
		return state;
	}

	/**
	 * Routes the error through startService and onStart instead of acting directly, so the
	 * handling runs on the looper, posted to the front of its queue.
	 */
	public void reportNativeError(String msg) {
		Log.d(TAG, "reportNativeError");
		Intent intent = new Intent(this, TwonkyMobileService.class);
		intent.setAction(ServiceActions.ACTION_NATIVE_ERROR(this));
		intent.putExtra("error", msg);
		ComponentName comp = startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
	}

	/**
	 * Stops through an intent rather than calling stopSelf here, so the stop runs after the
	 * current looper runnable returns and sets mFinalized in onStart.
	 */
	private void sendShutdownRequest() {
		Log.d(TAG, "sendShutdownRequest");
		Intent intent = new Intent(this, TwonkyMobileService.class);
		intent.setAction(ServiceActions.ACTION_SHUTDOWN(this));
		ComponentName comp = startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
	}

	/**
	 * Used to run an event in LooperThread
	 */
	class LooperThread extends Thread {
		/**
		 * Null until run() creates it; onCreate waits on mStarted for that to happen.
		 */
		public Handler mHandler;
		public CountDownLatch mStarted = new CountDownLatch(1);

		@Override
		public void run() {
			// Looper.prepare must come before new Handler(), which binds to this thread's looper.
			Looper.prepare();
			mHandler = new Handler();
			mStarted.countDown(); // Notify caller that we've started
			// Runs posted work until onDestroy calls quit on this looper.
			Looper.loop();
		}
	}
}
