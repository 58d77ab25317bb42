/*
 * Shows the launch splash, then gates entry to the app on a background server service. It first
 * asks TMSInstaller whether an existing install must be removed, then starts the service through
 * ServiceHelper and waits for a started or error broadcast. onResume drives the flow: while the
 * first-time wizard is pending it posts beginSplashSequence after a delay, otherwise it runs it at
 * once and goes straight to server selection once the check has passed. The broadcast result lands
 * in onTMSStarted, which opens the first-time screen or the server selection screen, or shows an
 * error dialog. A wifi lock is taken in onCreate and released in onDestroy, so it spans the
 * activity's life.
 */
package com.pv.twonkyremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pv.tmsinstall.TMSInstaller;
import com.pv.tmsutil.ServiceActions;
import com.pv.tmsutil.ServiceHelper;
import com.pv.utils.Log;
import com.pv.wifi.PVWifiManager;

public class SplashScreen extends TwonkyRemoteActivity {

    private static final String TAG = "SplashScreen";

    /**
     * Set from the "startState" extra of the started broadcast; true only when that extra equals
     * "running", and read only by the launch-time log.
     */
    boolean isTMSwasAlreadyRunning;
    /**
     * True when the wizard has not been completed, except that a launching intent carrying
     * UserDeclinedWifi forces it false.
     */
    boolean mIsFirstTimeWizard;
    /**
     * Cleared by every startTMS call and set only by the started broadcast, so after an error
     * broadcast onTMSStarted still sees false and shows the error dialog.
     */
    boolean isTMSstarted;
    /**
     * Taken just before startTms and subtracted when the started broadcast arrives; a start at
     * 1000 with the broadcast at 1850 logs 850 ms.
     */
    long launchTMStime;

    ImageButton btnSplash;

    private static final int FIRST_TIME_SPLASH_DELAY = 2000; //ms

    /**
     * The one dialog currently shown; onResume holds the splash sequence back while it is showing,
     * and launchSelectServer dismisses and drops it.
     */
    private ErrorDialogBox mInfoDialogBox;
    public TMSInstaller mInstaller = null;
    BroadcastReceiver mReceiver = null;
    ServiceHelper mServiceHelper;
    /**
     * Guards against launching the next screen twice: cleared by each launch method before
     * startActivity and set back to true on every resume.
     */
    boolean isActive = true;
    int mTmsErrorCode;
    boolean mReceivedTMSError = false;
    String mTmsErrorMessage;
    boolean mTitleShown;


    //used for 1st time wizard; state machine
    boolean mPassedWifiCheck = false;
    /**
     * Set once checkForTms finds no uninstall is needed; while true, beginSplashSequence does
     * nothing and returns false.
     */
    boolean mPassedTmsCheck = false;

    /**
     * Both are created lazily by initFirstTimeSplashDelay and reused; onPause removes the pending
     * runner so the delayed sequence cannot fire while paused.
     */
    Handler mTimoutHandler;
    Runnable mTimeoutRunner;

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        mTitleShown = false;

        Global.init(this);

        // Retrieve the default server from persistent storage
        GlobalDeviceManager.GetDefaultServer();

        // Retrieve the currently selected tab index to be displayed in Select Device dialog
        GlobalDeviceManager.getSelectRendererTabSelection();

        boolean userDeclinedWifi = this.getIntent().getBooleanExtra("UserDeclinedWifi", false);
        if(userDeclinedWifi)
        {
            mIsFirstTimeWizard = false;
        }
        else
        {
            mIsFirstTimeWizard = !Global.isFirstTimeWizardCompleted();
        }

        //launch with splash screen
        if (isBeamLaunch()) {
            setContentView(R.layout.splashscreen_beam);
        } else {
            setContentView(R.layout.splashscreen);
        }
        // Launch type 2 is treated as a reconnect, which swaps the splash text and may clear
        // network-based preferences.
        if (isReconnecting()) {
            Log.d(TAG, "isReconnecting");
            setText(R.id.splashScreenText, R.string.reConnect);

            // we may or may not be on the same network as we were when we booted so clear them
            // out now so they do not get used anywhere
            GlobalDeviceManager.clearNetworkBasedPrefsIfNewNetworkIsDetected();
     }

        //disable settings in first time wizard
        TextView v = (TextView) this.findViewById(R.id.splashScreenButton);
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }


        // The installer is built once and reused by every later uninstall check.
        if (mInstaller == null) {
            mInstaller = new TMSInstaller(this);
        }

        // Create and lock the wifi for this session.
        PVWifiManager.createWifiLock(this);  
        // Held until onDestroy releases it.
        PVWifiManager.acquireWifiLock();   
    }

    void setText(int id, String title) {
        TextView v = (TextView) this.findViewById(id);
        if (v != null) {
            v.setText(title);
        }
    }

    void setText(int id, int stringID ) {
        String text = this.getString(stringID);
        setText(id, text);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * When an uninstall is needed this only shows the prompt and stops; mPassedTmsCheck stays
     * false, so the next beginSplashSequence (on a later resume once the dialog is gone) repeats
     * the check. Otherwise it marks the check passed and starts the service.
     */
    void checkForTms() {
        Log.d(TAG, "checkForTMS installation");
        if (mInstaller.isUninstallRequired()) {
            Log.e(TAG, "TMS Uninstall required");
            showPromptUninstallTMSDialogBox();
        } else {
            mPassedTmsCheck = true;
            onTMSUninstalled();
        }
    }

    /**
     * Reuses the receiver and ServiceHelper created by the first startTMS, so a retry only resets
     * the result state and starts the service again.
     */
    public void retryStartTMS() {
        Log.d(TAG,  "retryStartTMS");
        startTMS();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,  "onDestroy");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mReceiver = null;
        PVWifiManager.releaseWifiLock();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Without this the delayed beginSplashSequence could run while the activity is in the
        // background.
        if (mTimoutHandler != null) {
            mTimoutHandler.removeCallbacks(mTimeoutRunner);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // While a dialog is up the flow waits for the user's choice in onErrorDialogClick instead
        // of restarting.
        if (mInfoDialogBox == null || (!mInfoDialogBox.isShowing())) {

            // initial launch.  delay continuous
            if (mIsFirstTimeWizard) {
                int delay = FIRST_TIME_SPLASH_DELAY;
                // The first pass waits 2000 ms so the splash is seen; mTitleShown is set only
                // after the runner has fired, so a later resume posts with no delay and clears
                // both pass flags so the checks run again from the start.
                if (mTitleShown) {
                    // straight feed.
                    delay = 0;
                    mPassedWifiCheck = false;
                    mPassedTmsCheck = false;
                }
                initFirstTimeSplashDelay(delay);
            } else {
                // False means the check already passed on an earlier pass, so server selection
                // opens directly.
                if (!beginSplashSequence()) {                    
                    launchSelectServer();
                }
            }
        }
        isActive = true;
    }

    /**
     * Returns true when it started the uninstall check and false when nothing was left to do.
     */
    public boolean beginSplashSequence() {
        Log.d(TAG, "beginSplashSequence");
        boolean actionTaken = true;

        // this first tms check will be allowed to go thru again.
        if (!mPassedTmsCheck) {
            checkForTms();
        }
        else {
            actionTaken = false;
        }
        return actionTaken;
    }

    private void startTMS() {
        Log.d(TAG, "startTMS");
        // Reset for each attempt so a previous error message or started state cannot leak into
        // this one.
        mTmsErrorMessage = "";
        isTMSstarted = false;
        // Created once and kept across retries.
        if (mReceiver == null) {
            // Add body to be invoked when TMS is  started
            mReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent i) {
                    if ((i != null) && (i.getAction().equals(ServiceActions.BROADCAST_SERVER_STARTED(context)))) {
                        Log.d(TAG, "onReceive BROADCAST_SERVER_STARTED");
                        String startState = i.getStringExtra("startState");
                        // A null extra counts as not already running.
                        isTMSwasAlreadyRunning = (startState != null) && (startState.equals("running"));
                        isTMSstarted = true;
                        // everything happens in the UI thread
                        runOnUiThread(new Runnable() {
                            public void run() {
                                 // Calculate the time taken to launch the TMS
                                long launchDuration = System.currentTimeMillis() - launchTMStime;
                                Log.d("TMS", "TMS Launch Time " + launchDuration + " ms. AlreadyRunning=" + isTMSwasAlreadyRunning);
                                onTMSStarted();
                            }
                        });
                    } else if ((i != null) && i.getAction().equals(ServiceActions.BROADCAST_SERVER_ERROR(context))) {
                        Log.d(TAG, "onReceive BROADCAST_SERVER_ERROR");
                        mTmsErrorMessage = i.getStringExtra("msg");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onTMSStarted();
                            }
                        });
                    }
                }
            };
        }
        // Created and registered only on the first start, so retries do not register the receiver
        // a second time.
        if (mServiceHelper == null) {
            mServiceHelper = new ServiceHelper(this);
            mServiceHelper.registerBroadcastReceiver(mReceiver);
        }

        launchTMStime = System.currentTimeMillis();
        mServiceHelper.startTms();
    }

    private void onTMSUninstalled() {
        Log.e(TAG, "onTMSUninstalled");
        startTMS();
    }

    private void onTMSStarted() {
        Log.d(TAG, "onTMSStarted");
        // Reached from both broadcasts; the flag alone tells success from error.
        if (!isTMSstarted) {
            showUnableToStartTMSDialogBox(mTmsErrorMessage);
        } else {
            if (mIsFirstTimeWizard) {
                launchFirstTimeScreen();
            } else {
                launchSelectServer();
            }
        }
    }

    /**
     * The Handler is built on the calling UI thread, so the runner runs there; the runner is built
     * once and marks mTitleShown after its first run.
     */
    private void initFirstTimeSplashDelay(long aDelayMs) {
        if (mTimoutHandler == null) {
            mTimoutHandler = new Handler();
        }
        if (mTimeoutRunner == null) {
            mTimeoutRunner = new Runnable() {
                public void run() {
                    beginSplashSequence();
                    mTitleShown = true;
                }
            };
        }
        mTimoutHandler.postDelayed(mTimeoutRunner, aDelayMs);
    }
    private void launchSelectServer() {
        Log.d(TAG, "launchSelectServer");
        if (isActive) {
            if (mInfoDialogBox != null) {
                mInfoDialogBox.dismiss();
                mInfoDialogBox = null;
            }
            Intent intent = new Intent(this, SelectServer.class);
            // SelectServer receives mode value 2.
            intent.putExtra("ServerSelectionMode", 2);
            isActive = false;
            startActivity(intent);
            
            // Unlike launchFirstTimeScreen this activity is not finished; it hands a reference to
            // itself to the application object instead.
            TwonkyRemoteApplication.getInstance().setReferenceToSplashActivity(this);
        }
    }

    private void launchFirstTimeScreen() {
        Log.d(TAG, "launchFirstTimeScreen");
        if (isActive) {
            Intent intent = new Intent(this, FirstTimeScreen.class);            
            isActive = false;
            startActivity(intent);
            finish();
        }
    }

    private void showPromptUninstallTMSDialogBox() {
        Log.d(TAG, "showPromptUninstallTMSDialogBox");
        mInfoDialogBox = new ErrorDialogBox(this);
        mInfoDialogBox.showAsPromptUninstallErrorDialog();
    }

    /**
     * The parameter shadows the field of the same name; the value passed in is what the dialog
     * shows.
     */
    private void showUnableToStartTMSDialogBox(String mTmsErrorMessage) {
        Log.d(TAG, "showUnableToStartTMSDialogBox");
        mInfoDialogBox = new ErrorDialogBox(this);
        mInfoDialogBox.showAsUnableToStartServerDialog(mTmsErrorMessage);
    }

    // Startup menu

    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared and re-inflated on every prepare so items never pile up.
        if (menu != null) {
            menu.clear();
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.start_up_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        // Item ids not listed return false.
        switch (item.getItemId()) {
            case R.id.settings:
                Intent settings = new Intent(this, SettingsScreen.class);
                startActivity(settings);
                retval = true;
                break;
            case R.id.help:
                Intent i = new Intent(this, Help.class);
                startActivity(i);
                retval = true;
                break;
            case R.id.exit:
                TwonkyRemoteApplication.getInstance().exit(this);
                retval = true;
                break;
        }
        return retval;
    }

    @Override
    public void onErrorDialogClick(int aAction) {
        switch (aAction) {
        // Action 6 opens the system uninstall screen for the package in the URI; every other
        // action is passed to the application object.
        case 6:
            {
                // uninstall the TMS package
                Uri packageUri = Uri.parse("package:com.pv.TMS");
                startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
            }
            break;
        default:
            TwonkyRemoteApplication.getInstance().onErrorDialogClick(aAction);
            break;
        }

        // Dismissed after any action; the reference is kept, so onResume's isShowing check sees it
        // closed and resumes the sequence.
        if (mInfoDialogBox != null) {
            mInfoDialogBox.dismiss();
        }
    }

    private boolean isReconnecting() {
        return TwonkyRemoteApplication.getInstance().getLaunchType() == 2;
    }
    
    /**
     * Launch type 1 picks the alternate splash layout in onCreate.
     */
    private boolean isBeamLaunch() {
        return TwonkyRemoteApplication.getInstance().getLaunchType() == 1;
    }
}
