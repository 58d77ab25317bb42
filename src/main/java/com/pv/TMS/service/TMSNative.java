/*
 * Launches a native server executable as a child process and supervises it from a Monitor thread.
 * The constructor fixes the paths passed on the command line and creates the cache folders.
 * tmsStart builds the arguments, deletes the old db.info, runs the binary, and polls db.info for a
 * port to form a local RPC URL; only then does it start the Monitor, which blocks until the
 * process exits. "Running" means the Monitor thread is alive. tmsStop first sends a stop request
 * over RPC and falls back to interrupting the Monitor, while Monitor.destroy kills the process and
 * clears the URL.
 */
package com.pv.TMS.service;

import android.os.Environment;

import com.pv.tmsutil.ServiceHelper;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class TMSNative {
	private final String TAG = "TMSNative";
	/**
	 * Exit codes of the binary: run() only logs 0, 41 and 42, and reports any other code to the
	 * listener as an error.
	 */
	private final int STOP_CODE = 41;
	private final int RESTART_CODE = 42;
	private final int UNKNOWN_CODE = 0;
	/**
	 * Timeout in milliseconds for the stop request sent by tmsStop.
	 */
	private static final int RPC_TIMEOUT = 2000;	// 2s
	/**
	 * 25 tries × 200 ms gives about 5 seconds for a port to appear in db.info, plus one check made
	 * before the first sleep.
	 */
	private static int SHORT_POLL = 200;    // 200 msec            
	private static int SHORT_POLL_TRIES = 25;   // 5 seconds
	
	private TwonkyMobileService mListener = null;
	/**
	 * This first Monitor is never started, so isRunning() is false and destroy() does nothing
	 * before the first tmsStart; each start replaces it.
	 */
	private Monitor mMonitor = new Monitor();
	/**
	 * Set once by the constructor and passed to the binary as command-line values by
	 * Monitor.executeBinary.
	 */
	private String PATH, EXECUTABLE, INIFILE, LOGFILE, CACHEDIR, DBDIR, RMHOMEDRIVE;
	
	public TMSNative(TwonkyMobileService listener, String install_path) {
		Log.d(TAG, "TMSNative");

		mListener = listener;
		
		PATH = install_path;
        EXECUTABLE = PATH + "/twonkymediaserver";
        INIFILE = PATH + "/twonkymedia-server.ini";
        LOGFILE = "/dev/null";
        // The cache root on external storage gets a .nomedia marker, then CACHEDIR is pointed at
        // its "cache" subfolder, which is what the binary receives.
        CACHEDIR = Environment.getExternalStorageDirectory().toString() + "/twonkymedia/tmscache";
        // Create app folder and app cache folder
        new File(CACHEDIR).mkdirs(); 
        // Add file called '.nomedia', to avoid scanning of cache by media scanners.
        try {
			new File(CACHEDIR,".nomedia").createNewFile();
		} catch (IOException e) {
			// Only logged: startup goes on without the marker.
			Log.w(TAG, "Could not create .nomedia file in " + CACHEDIR);
		}
        
        CACHEDIR = CACHEDIR + "/cache"; 
        new File(CACHEDIR).mkdirs(); // Create the actual sub-folder
        DBDIR = PATH + "/databases";
        RMHOMEDRIVE = PATH;
	}
	
	public void destroy() {
		Log.d(TAG, "destroy");
		
		tmsStop();
	}
	
	public boolean isRunning() {
		// True from start() until run() returns after the process exits or the thread is
		// interrupted, not merely while an RPC URL is known.
		return mMonitor.isAlive();
	}
	
	public String getRpcUrl() {
		if (isRunning())
			return mMonitor.mRpcUrl;
		else 
			return null;
	}
	
	/**
	 * Returns false if already running, if language is null, if the binary cannot be launched, or
	 * if no port shows up in db.info in time. executeBinary must finish before start(), because
	 * run() waits on the process it creates.
	 */
	public boolean tmsStart(String contentdir, String language) {
		Log.d(TAG, "tmsStart");
		if (isRunning()) {
			Log.e(TAG, "tmsStart already running");
			return false;
		}
		
		// Kills any process and clears any URL left by the previous Monitor, which has already
		// exited.
		mMonitor.destroy(); 
		mMonitor = new Monitor();
		if (!mMonitor.executeBinary(contentdir, language)) {
			Log.d(TAG, "tmsStart failed");
			mMonitor.destroy();
			return false;
		}
		mMonitor.start();
		// Polls for up to 3 seconds for the thread to become alive.
		return waitForMonitorToStart(3);
	}
	
	public void tmsStop() {
		Log.d(TAG, "tmsStop");
		if (mMonitor.isAlive()) {			
			String rpcUrl = getRpcUrl();
			if (rpcUrl != null) {
				// A non-null reply plus an exit within 5 seconds ends in a plain destroy; any
				// other outcome falls through to tmsKill.
				String ret = ServiceHelper.sendHttpRequestWithRetries(rpcUrl + "stop/", RPC_TIMEOUT, 1);
				if (ret != null) {
					if (waitForMonitorToExit(5)) {
						mMonitor.destroy();
						return;
					}
				}				
			}
			tmsKill();
		}
		else {
			// The Monitor is not alive, but destroy still kills any process it holds and clears
			// the URL.
			mMonitor.destroy();
		}
	}
	
	/**
	 * Polls every 100 ms for seconds*10 rounds, so 5 gives 50 rounds, about 5 s. An interrupt ends
	 * the wait early, and the result is whatever state the thread is in at the end.
	 */
	private boolean waitForMonitorToExit(int seconds) {
		int counter;
		
		for (counter=0; (counter<(seconds*10)) && mMonitor.isAlive(); counter++) {
			// wait 100ms for binary to exit
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return !mMonitor.isAlive();		
	}

	private boolean waitForMonitorToStart(int seconds) {
		int counter;
		
		for (counter=0; (counter<(seconds*10)) && !mMonitor.isAlive(); counter++) {
			// wait 100ms for binary to start running
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return mMonitor.isAlive();		
	}
	public void tmsKill() { 
		Log.d(TAG, "tmsKill");
		
		// The interrupt breaks run() out of waitFor(), and run() then destroys the process. If the
		// thread is still alive after 3 s, nothing more is done here.
		mMonitor.interrupt();
		
		if (waitForMonitorToExit(3)) {
			mMonitor.destroy();
		}
	}
	
	/**
	 * Called from the Monitor thread on an unexpected exit, so the listener runs on that thread.
	 */
	public void reportNativeError(String err) {
		Log.d(TAG, "reportNativeError");
		
		mListener.reportNativeError(err);
	}
	
    /**
     * Owns one native process: executeBinary must run before start(), since run() blocks on
     * mNativeProcess.
     */
    private class Monitor extends Thread {
    	private Process mNativeProcess;
    	private String mRpcUrl;
    	int mExitCode;
    	
    	Monitor() {
    		mRpcUrl = null;
    	}
    	
		public boolean executeBinary(String contentdir, String language) {
			try {
		        // 13 compulsory elements; with a content dir and a language the array grows to 13
		        // + 2 + 2 = 17, in that order.
		        String[] initialarg = new String[] {
		        		EXECUTABLE,
		        		"-appdata", 
		        		PATH, 
		        		"-inifile", INIFILE, 
		        		"-logfile", LOGFILE, 
		        		"-cachedir", CACHEDIR, 
		        		"-dbdir", DBDIR,
		        		"-rmhomedrive", RMHOMEDRIVE};
		        
		        String[] cmdarg = null;
		        int numargs = initialarg.length;
		        
		        Log.d(TAG, "executeBinary contentdir " + contentdir + " language " + language);

		        // language info is required, if we don't have it don't try to run
		        if (language == null) {
		        	return false;
		        }
		        
		        // optional arguments go after the compulsory ones            
		        String language_arg[] = null;
		        String contentdir_arg[] = null;
		        
		        if (contentdir != null) {
		        	contentdir_arg = new String[] {"-contentdir", contentdir};
		        	numargs += 2;
		        }
		        
		        if (language != null) {
		        	language_arg = new String[] {"-language", language};
		        	numargs += 2;
		        }
		                
		        // numargs first holds the total length, then is reset and reused as the write
		        // offset for the optional pairs.
		        cmdarg = new String[numargs];
		        System.arraycopy(initialarg, 0, cmdarg, 0, initialarg.length);
		        numargs = initialarg.length;
		        
		        if (contentdir_arg != null) {
		        	System.arraycopy(contentdir_arg, 0, cmdarg, numargs, contentdir_arg.length); 
		        	numargs += contentdir_arg.length;
		        }
		        
		        if (language_arg != null) {
		        	System.arraycopy(language_arg, 0, cmdarg, numargs, language_arg.length); 
		        	numargs += language_arg.length;
		        }
		        
		        // Removing db.info first means any port read later was written by this launch.
		        deleteDbInfo();  // so we don't process old db file
		        mNativeProcess = Runtime.getRuntime().exec(cmdarg);
		        // If no URL is found the process is left running and false is returned; tmsStart
		        // then destroys it.
		        mRpcUrl = waitForServerRpcUrl(SHORT_POLL, SHORT_POLL_TRIES);

           		if (mRpcUrl != null) {			
           			// synchronize the contentdirectory with the server
           			if (contentdir != null) {
           				// The content dir is pushed to the server over RPC once the URL is known.
           				ShareSettingsHelper.setContentdirToServer(mRpcUrl, contentdir);
           			}
           			Log.d(TAG, "twonkymediaserver Started");
           			return true;
           		}
           		else {
           			return false;
           		}
		    }
		    catch (IOException e) {
	    		Log.e(TAG, "executeBinary IO exception");
		    }
			return false;
		}
		
		public void destroy() {
			if (mNativeProcess != null) {
				mNativeProcess.destroy();	// kill twonkyserver
			}
			mRpcUrl = null;	// reset the RpcUrl to indicate that the server isn't running
		}
		
		/**
		 * Waits for server RPC url.  Returns after pollInterval*tries msecs if not found.
		 * @param pollInterval polling interval in milliseconds
		 * @param tries number of checks before quitting
		 * @return the RPC url, or null if it was not found
		 */
		private String waitForServerRpcUrl(int pollInterval, int tries) {
			// One read before any sleep, so 25 tries means up to 26 reads.
			String url = getServerRpcUrl();
			if (url == null) {
				Log.d(TAG, "Waiting on server RPC URL...");
			}
			int couter;
			for (couter=0; (url==null) && couter<tries; couter++) {
				try {
					Thread.sleep(pollInterval);
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
					break;
				}
				url = getServerRpcUrl();
			}
			return url;
		}
        
        private void deleteDbInfo() {
            String dbFname = PATH + "/db.info";
            File file = new File(dbFname);
            file.delete();
        }
        
        private String getServerRpcUrl() {
            String dbFname = PATH + "/db.info";
            File currentFile = null;
            String result = null;
            String port = null;
            
            boolean serverIsReady = false;
            
            try {
                currentFile = new File(dbFname);
                if (currentFile.exists()) {
                    serverIsReady = true;
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
            
            if (!serverIsReady) {
                Log.d(TAG, "Server db file is not ready");
            }
            else {
                FileInputStream dbStream = null;
                BufferedReader buffReader = null;
                String line = "";
                try {
                    dbStream = new FileInputStream(dbFname);
                    buffReader = new BufferedReader(new InputStreamReader(dbStream), 4096);
                    line = buffReader.readLine();
                    while (line != null) {
                        // A line with more than one colon splits into more than two parts and is
                        // skipped.
                        String[] parts = line.split(":");
                        if (parts.length == 2 && parts[0].equals("sp")) {
                            port = parts[1];
                            if (port.equals("0")) {
                                port = null;
                            }
                            // The scan stops at the first "sp" line even when its port is "0",
                            // leaving the result null.
                            break;
                        }
                        line = buffReader.readLine();
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.toString());
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                } finally {
                    if (buffReader != null) {
                        try {
                            buffReader.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    if (dbStream != null) {
                        try {
                            dbStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }
            if (port != null) {
                Log.d(TAG, "RPC URL http://127.0.0.1:" + port + "/rpc/");
                result = "http://127.0.0.1:" + port + "/rpc/";
            }
            else {
                Log.d(TAG, "RPC URL is not ready");
                result = null;
            }
            return result;
        }
		
		/**
		 * Waits for the native process to exit and logs its exit code.
		 */
		@Override
		public void run() {
			try {
				// Blocks until the process exits or this thread is interrupted by tmsKill.
				mExitCode = mNativeProcess.waitFor();
				
				// Cleared at once, so the stale URL is not used while the exit is being logged.
				mRpcUrl = null;	// unset the rpc url, our binary has exited
				
				switch (mExitCode) {
				case UNKNOWN_CODE:
					Log.d(TAG, "twonkymediaserver UNKNOWN_CODE exit");
					break;
				case STOP_CODE:
			    	Log.d(TAG, "twonkymediaserver STOP exit");
					break;
				case RESTART_CODE:
					Log.d(TAG, "twonkymediaserver RESTART_CODE exit");
					break;
				default:
					Log.e(TAG, "twonkymediaserver unexpected exit. Code=" + Integer.toString(mMonitor.mExitCode));
					reportNativeError("twonkymediaserver stopped unexpectedly. Code=" + Integer.toString(mMonitor.mExitCode));
				break;
				}
			}
			catch (InterruptedException e) {
	    		Log.d(TAG, "monitor thread interrupted");
			}
			
			// Reached on both a normal exit and an interrupt; after an interrupt this is what
			// kills the process that is still running.
			mNativeProcess.destroy();
			mRpcUrl = null;
		}
		
    };
	
};
