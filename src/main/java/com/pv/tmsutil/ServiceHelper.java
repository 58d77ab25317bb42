package com.pv.tmsutil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.pv.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServiceHelper {

	public static final String RPC_GET_OPTION_CONTENTDIR = "get_option?contentdir";
	public static final String RPC_GET_PATH_ID = "get_path?id=";
	public static final String RPC_VERSION = "version/";
	public static final String RPC_INFO_STATUS = "info_status/";

	
	private static final String TAG = "ServiceHelper";
	
	private Activity mOwner;
	
	public ServiceHelper(Activity owner)
	{
		mOwner = owner;
	}
	
	/** 
	 *  Registers activity to receive and handle broadcasts
	 */
	public void registerBroadcastReceiver(BroadcastReceiver rcvr) {
		
		Log.d(TAG, "registerBroadcastReceiver");
		
		IntentFilter filter = new IntentFilter();		
		filter.addAction(ServiceActions.BROADCAST_INSTALLATION_STARTED(mOwner));
	    filter.addAction(ServiceActions.BROADCAST_INSTALLATION_COMPLETED(mOwner));
		filter.addAction(ServiceActions.BROADCAST_SERVER_STOPPED(mOwner));
		filter.addAction(ServiceActions.BROADCAST_SERVER_STARTED(mOwner));
		filter.addAction(ServiceActions.BROADCAST_SERVER_ERROR(mOwner));
	    filter.addAction(ServiceActions.BROADCAST_SERVER_NOT_RUNNING(mOwner));
	    filter.addAction(ServiceActions.BROADCAST_SERVER_SHARE_CHANGE(mOwner));
	    filter.addAction(ServiceActions.BROADCAST_SERVER_RESTARTING(mOwner));
	    filter.addAction(ServiceActions.BROADCAST_SERVER_SCANNING(mOwner));
	    filter.addAction(ServiceActions.BROADCAST_SERVER_SCAN_COMPLETE(mOwner));
	    filter.addAction(ServiceActions.BROADCAST_SERVER_SCAN_ERROR(mOwner));

		mOwner.registerReceiver(rcvr, filter);
	}
	
	public void UnregisterBroadcastReceiver(BroadcastReceiver rcvr) {
	    mOwner.unregisterReceiver(rcvr);
	}

	
	
	/** 
	 * Sends TMS service intents in order to send commands to the background service
	 */	
	public void startTms() {		
		Log.d(TAG, "startTms");
		
		Intent intent = new Intent(ServiceActions.ACTION_START_TMS(mOwner));
		ComponentName comp = mOwner.startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
	}

	/** 
	 * Sends command to restart Twonkymedia.
	 */	
	public void restartTms() {		
		Log.d(TAG, "restartTms");
		
		Intent intent = new Intent(ServiceActions.ACTION_RESTART_TMS(mOwner));
		ComponentName comp = mOwner.startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
	}	
	
	/** 
	 * This will send a command to check if the server is still scanning, and rescan if requested
	 */	
	public void scanStatus(boolean fForceRescan) {		
		Log.d(TAG, "scanStatus");
		
		Intent intent = new Intent(ServiceActions.ACTION_SCAN_STATUS(mOwner));
		if (fForceRescan)
			intent.putExtra("rescan", true);
		
		ComponentName comp = mOwner.startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
	}
	
	
	/** 
	 * Sends TMS service intents in order to send commands to the background service
	 */	
	public void stopTms() {
		
		Log.d(TAG, "stopTms");
		
		Intent intent = new Intent(ServiceActions.ACTION_STOP_TMS(mOwner));
		ComponentName comp = mOwner.startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
	}
	
	/** 
	 * Sends command to edit Twonkymedia's settings.
	 */	
	public void editSettings() {
		
		Log.d(TAG, "editSettings");
		
		Intent intent = new Intent(ServiceActions.ACTION_EDIT_SETTINGS(mOwner));
		ComponentName comp = mOwner.startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
		
	}	

	/** 
	 * Tells Twonkymedia to accept some new settings
	 */	
	public void shareSettings(String bssid, String name, boolean fAlways) {
		
		Log.d(TAG, "shareSettings");
		
		Intent intent = new Intent(ServiceActions.ACTION_SHARE_SETTINGS_AVAILABLE(mOwner));
		intent.putExtra(ServiceActions.BSSID_KEY, bssid);
		intent.putExtra(ServiceActions.CONTENTDIR_KEY, name);
		intent.putExtra(ServiceActions.REMEMBER_KEY, fAlways);
		
		ComponentName comp = mOwner.startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
		
	}

	
	/** 
	 * Tells Twonkymedia that the new settings could not be provided
	 */	
	public void shareSettingsError(String msg) {
		
		Log.d(TAG, "shareSettingsError");
		
		Intent intent = new Intent(ServiceActions.ACTION_SHARE_SETTINGS_ERROR(mOwner));
		intent.putExtra(ServiceActions.MSG_KEY, msg);
		
		ComponentName comp = mOwner.startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
	}
	
	/** 
	 * Tell the share that the Settings canceled their new config. 
	 */	
	public void shareSettingsCanceled() {
		
		Log.d(TAG, "shareSettingsCanceled");
		
		Intent intent = new Intent(ServiceActions.ACTION_SHARE_SETTINGS_CANCELED(mOwner));
		ComponentName comp = mOwner.startService(intent);
		if (comp != null) {
			Log.d(TAG, comp.flattenToString());
		}
	}
	/** 
	 * Sends http request
	 */	
	public static String sendHttpRequest(String strRequest, int nTimeoutMSec) throws IOException {
		
		Log.d(TAG, "sendHttpRequest = " + strRequest);
		
		String strResponse = null;
		
		 // here we send an HTTP GET request
	    HttpGet httpget= new HttpGet(strRequest);
	    // we create an HTTP client
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    
	    if (nTimeoutMSec > 0) {
			HttpParams params = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(params, nTimeoutMSec);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(params,  nTimeoutMSec);
			
			httpclient.setParams(params);
	    }
	    
	    HttpResponse serverResponse = null;
	    
	    try {
	    try {
	    	serverResponse = httpclient.execute(httpget);
	    } catch(SocketTimeoutException e) {
	    	Log.d(TAG, "Socket Timeout " + e.toString());
	    }
	        	    
	    if (serverResponse != null) {
	    	if(serverResponse.getStatusLine().getStatusCode() == 200) {  // 200 code is "OK"
	    		InputStream responseContent = serverResponse.getEntity().getContent();
	    		strResponse = ServiceHelper.convertStreamToString(responseContent);
	    		
		        responseContent.close();
		        serverResponse.getEntity().consumeContent();
		    } else {
		    	Log.d(TAG, "Server Returns Error Response" +serverResponse.getStatusLine().getStatusCode());
		    }
    	} else {
    		Log.d(TAG, "Server response is null");
    	}
	    } finally {
	    	httpclient.getConnectionManager().shutdown();
	    }
	    
		Log.d(TAG, "HTTP Response = " + strResponse);
		
		return strResponse;
	}
	
	/** 
	 * Sends http request with tries upon failures
	 */	
	public static String sendHttpRequestWithRetries(String path, int timeoutInMsec, int numRetries) {
		String tms_response = null;
		int numTries = 0;
		while (tms_response == null && numTries < numRetries) {
			try {
				tms_response = ServiceHelper.sendHttpRequest(path, timeoutInMsec);
				numTries++;
			} catch (IOException e) {
				Log.e(TAG, "Failed to send Rpc request. " + e.toString());
				numTries++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					break;
				}
			}
		}
		return tms_response;
	}
	
	private static String convertStreamToString(InputStream is) {
	    /*
	     * To convert the InputStream to String we use the BufferedReader.readLine()
	     * method. We iterate until the BufferedReader return null which means
	     * there's no more data to read. Each line will appended to a StringBuilder
	     * and returned as String.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 4096);
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line);
	        }
	        is.close();
	        return sb.toString();
	    } catch (IOException e) {
	        Log.e(TAG, "Error converting InputStream to String.");
	    } 
	    return null;
	}	
	
}
