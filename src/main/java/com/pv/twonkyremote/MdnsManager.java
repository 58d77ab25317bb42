/*
 * Discovers AirPlay and AirTunes services on the local Wi-Fi network with JmDNS and keeps one
 * AppleLdmr renderer per device, keyed by a deviceid@name string. init holds a Wi-Fi lock, binds
 * JmDNS to the Wi-Fi address, subscribes to both service types and starts watching connectivity,
 * and close undoes all of this and destroys every renderer. JmDNS reports a service through
 * serviceAdded, which posts a message so the Handler requests its details. serviceResolved then
 * creates or updates the renderer, and serviceRemoved deletes it. A change of access point
 * restarts the cycle through close followed by init, and the renderer map is guarded by this
 * object's monitor.
 */
package com.pv.twonkyremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmcutil.AppleLdmr;
import com.pv.tmsutil.ShareSettingsHelper;
import com.pv.types.tm_string_class_j;
import com.pv.wifi.PVWifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

class MdnsManager implements ServiceListener {
	
	private static final String TAG = "MdnsManager";
	
	/**
	 * Only message code the handler acts on; any other what value is ignored.
	 */
	private static int MSG_NEW_SERVICE_ADDED = 1;
	
	private WifiStateChangeReceiver mWifiListener;
	/**
	 * Keyed by the string built in newServiceFound, which is the bare service name or the deviceid
	 * prefix plus "@" plus that name; the same string is stored on each renderer as UNIQUE_NAME so
	 * disableOtherRenderers can find it again.
	 */
	private HashMap<String, AppleLdmr> mBonjourNameToLdmr = new HashMap<String, AppleLdmr>();
	
	private static final String AIRPLAY_PROTOCOL = "_airplay._tcp.local.";
	private static final String AIRTUNES_PROTOCOL = "_raop._tcp.local.";
	
	private static final String UNIQUE_NAME = "UNIQUE_NAME";
	
	/**
	 * Restarts discovery only when the Wi-Fi BSSID actually differs from the last one seen, so
	 * repeated connectivity broadcasts for the same access point do nothing.
	 */
	class WifiStateChangeReceiver extends BroadcastReceiver {
		private final String TAG = "MDNS_Wifi";
		private MdnsManager mListener;
		private Context mContext;
		private boolean mRegistered = false;
		/**
		 * Seeded at registration, so a broadcast about the network already joined at that moment
		 * does not trigger a restart.
		 */
		private String mCurrentBSSID = "";

		@Override
		public void onReceive(Context context, Intent intent) {
            NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            
            // Non-Wi-Fi events are ignored, and the BSSID compared comes from ShareSettingsHelper
            // rather than from the intent.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            	ShareSettingsHelper.NetworkID nid = ShareSettingsHelper.getNetworkID(mContext);
            	if (!TextUtils.equals(mCurrentBSSID, nid.mBSSID)) {
                	Log.d(TAG, "Wifi Connectivity Change! " + info.toString());
                	mCurrentBSSID = nid.mBSSID;
                	// This re-enters the owner, whose close unregisters this receiver and whose
                	// init registers a fresh one.
                	mListener.onWifiChanged(mCurrentBSSID);
            	}
            }
		}

		public void registerThisReceiver(Context context, MdnsManager listener) {
			Log.d(TAG, "registerThisReceiver");
			
			// A second call, or a call with a null argument, only logs, and in the null case
			// mRegistered stays false.
			if (mRegistered) {
				Log.d(TAG, "already registered!");
			} else {
				if ((context == null) || (listener == null)) {
					Log.e(TAG, "invalid arguments");
				} else {
					mContext = context;
					mListener = listener;
					
					ShareSettingsHelper.NetworkID nid = ShareSettingsHelper.getNetworkID(mContext);
					mCurrentBSSID = nid.mBSSID;
					
					IntentFilter intentFilter = new IntentFilter();
			        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			        mContext.registerReceiver(this, intentFilter);
			        
			        mRegistered = true;
				}
			}
		}
		
		public void unregisterThisReceiver(Context context) {
			Log.d(TAG, "unregisterThisReceiver");
			
			// When not registered this only logs, so close can run more than once without
			// unregistering twice.
			if (!mRegistered) {
				Log.d(TAG, "already unregistered!");
			} else {
				context.unregisterReceiver(this);
				mRegistered = false;
			}	
		}
	}

	private JmDNS mJmDNS;
	private Context mContext;
	
	/**
	 * The context is needed later by getIP, the Wi-Fi lock, the receiver and the renderers'
	 * resources.
	 */
	public MdnsManager(Context context) {
		if (context == null) {
			Log.e(TAG, "null passed as context");
			throw new NullPointerException();
		}
		
		mContext = context;
	}
	
	/**
	 * Splits the WifiInfo int into four bytes, low byte first; for example 0x0100A8C0 becomes C0
	 * A8 00 01, the address 192.168.0.1.
	 */
	private byte[] getIP() {
		byte[] ipbytes;
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		ipbytes = new byte[] {
				(byte)(ip & 0xff),
				(byte)((ip >> 8) & 0xff),
				(byte)((ip >> 16) & 0xff),
				(byte)((ip >> 24) & 0xff)
		};
		return ipbytes;
	}
	
	/**
	 * Call once before discovery; calling again without close throws. The Wi-Fi lock is taken
	 * before JmDNS is created and the listeners are attached, and any failure inside is rethrown
	 * as an IOException carrying only the message.
	 */
	public void init() throws IOException {
		if (mJmDNS != null) {
			throw new RuntimeException("Already initialized !");
		}
		
		try {
			PVWifiManager.createWifiLock(mContext);
			PVWifiManager.acquireWifiLock();
			mJmDNS = JmDNS.create(InetAddress.getByAddress(getIP()));
			mJmDNS.addServiceListener(AIRTUNES_PROTOCOL, this);
			mJmDNS.addServiceListener(AIRPLAY_PROTOCOL, this);
			
			mWifiListener = new WifiStateChangeReceiver();
			mWifiListener.registerThisReceiver(mContext, this);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Each step checks or clears its own field, so the receiver and JmDNS steps are skipped when
	 * init never set them or close already ran.
	 */
	public synchronized void close() {
		if (mWifiListener != null) {
			mWifiListener.unregisterThisReceiver(mContext);
			mWifiListener = null;
		}
		
		PVWifiManager.releaseWifiLock();
		
		// Every renderer is destroyed before the map is emptied, so none survive a network
		// restart; new ones are built as services resolve again.
		for (AppleLdmr renderer : mBonjourNameToLdmr.values()) {
			renderer.onDestroy();
		}
		mBonjourNameToLdmr.clear();

		if (mJmDNS != null) {	
			mJmDNS.removeServiceListener(AIRTUNES_PROTOCOL, this);
			mJmDNS.removeServiceListener(AIRPLAY_PROTOCOL, this);
			try {
				mJmDNS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mJmDNS = null;
		}
	}
	
	/**
	 * Removes the entry before destroying it; a name with no entry is ignored.
	 */
	private synchronized void deleteLdmr(String name) {
		AppleLdmr device = mBonjourNameToLdmr.get(name);
		if (device != null) {
			mBonjourNameToLdmr.remove(name);
			device.onDestroy();
		}
	}

	/**
	 * JmDNS calls this on its own thread; the lookup is handed to the handler so
	 * requestServiceInfo runs on the thread whose Looper owns the handler.
	 */
	public void serviceAdded(ServiceEvent event) {
		Log.d(TAG, "serviceAdded..." + event.toString());
		// Request the service info so that serviceResolved gets called
		
		Message msg = Message.obtain();
		msg.what = MSG_NEW_SERVICE_ADDED;
		msg.obj = new ServiceData(event.getType(), event.getName());
		
		handler.sendMessage(msg);
	}
	
	/**
	 * Carries only the type and name out of the event into the message.
	 */
	private static class ServiceData {
		public String type;
		public String name;
		
		public ServiceData(String t, String n) {
			type = t;
			name = n;
		}
	}
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs this manager.
	 */
	private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			if (msg.what == MSG_NEW_SERVICE_ADDED) {
				ServiceData data = (ServiceData) msg.obj;
				Log.d(TAG, "Send requestServiceInfo for " + data.type + " " + data.name);
				// mJmDNS is read once into a local, so a close on another thread between the null
				// check and the call cannot leave it null at the call.
				JmDNS jmdns = mJmDNS;
				if (jmdns != null) {
					jmdns.requestServiceInfo(data.type, data.name);
				}
			}
		}
	};

	public void serviceRemoved(ServiceEvent event) {
		ServiceInfo info = event.getInfo();
		String name = info.getName();
		// the same key as newServiceFound gave the entry
		String deviceid = info.getPropertyString("deviceid");
		if (deviceid != null) {
			name = deviceid.replaceAll(":", "") + "@" + name;
		}
		
		deleteLdmr(name);
				
		String notice = "GONE: " + info.getQualifiedName() + " --- " + info.getHostAddress();
		Log.d(TAG, notice);
	}

	public void serviceResolved(ServiceEvent event) {
		// Resolved details go to newServiceFound, which runs under the monitor.
		newServiceFound(event.getInfo());
	}
	
	
	/**
	 * Merges one device's two service types into one renderer. Whichever service resolves first
	 * creates the AppleLdmr with its own port and 0 for the other, and the second only sets its
	 * own port on the existing entry. Services without an IPv4 address are dropped.
	 */
	private synchronized void newServiceFound(ServiceInfo info) {
		// Encryption stays required except for an AirTunes service whose "am" value starts with
		// "appletv", ignoring case.
		boolean cryptRequired = true;

		String name = info.getName();
		String type = info.getType();
		
		Log.d(TAG, "newSericeFound name=" + name + " type=" + type);
		
		if (info.getInet4Address() == null) {
			Log.d(TAG, "newServiceFound Inet4Address returned null -- skipping");
			return;
		}
		
		int airtunes_port=0, airplay_port=0;
		
		// Use deviceid@friendlyname as the key, so services of different devices
		// with the same friendly name do not replace each other
		String deviceid = info.getPropertyString("deviceid");
		if (deviceid != null) {
			// Colons are stripped, so deviceid "AA:BB" with name "Den" gives the key "AABB@Den".
			deviceid = deviceid.replaceAll(":", "");
			Log.d(TAG, "deviceid = " + deviceid);
			name = new String(deviceid + "@" + name);
			Log.d(TAG, "changed name to " + name);
		}
		
		String notice = "ADDED: " + info.getQualifiedName() + " --- " + info.getHostAddress();

		// Logs every TXT property that has a string value; nothing here affects the result.
		Enumeration<String> keys = info.getPropertyNames();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String val = info.getPropertyString(key);
			if (val != null) {
				Log.d(TAG, key + "= " + val);
			}
		}
		
		String model = info.getPropertyString("am");

		// The display name is the text after the first "@", so "AABB@Den" shows "Den"; with no "@"
		// or nothing after it the whole key is shown.
		String friendly_name = name;
		String[] substrings = name.split("@", 2);
		if (substrings.length>=2) {
			if (!TextUtils.isEmpty(substrings[1])) {
				friendly_name = substrings[1];
			} 
		} 
		
		if (type.equals(AIRTUNES_PROTOCOL)) {
			airtunes_port = info.getPort();
			if (TextUtils.isEmpty(model)) {
				model = "Unknown";
			}
			// ATV doesn't require crypt
			if (!TextUtils.isEmpty(model) && 
					model.toLowerCase().startsWith("appletv")) {
				cryptRequired = false;
			}
		}
		else if (type.equals(AIRPLAY_PROTOCOL)) {
			airplay_port = info.getPort();
			// AirPlay reads the model from "model" rather than "am"; both branches fall back to
			// "Unknown" when the value is empty.
			model = info.getPropertyString("model");
			if (TextUtils.isEmpty(model)) {
				model = "Unknown";
			}
			Log.d(TAG, "Found airplay port " + airplay_port);
		}
		
		AppleLdmr existing_ldmr = mBonjourNameToLdmr.get(name);
		if (existing_ldmr != null) {
			Log.d(TAG, "Found existing device with name " + name);
			// airplay_port is nonzero only when this call handles an AirPlay service, so it
			// selects which port the existing renderer receives.
			if (airplay_port != 0) {
				// means we've encountered airplay service for already registered renderer
				existing_ldmr.setAirplayPort(airplay_port);
			} else {
				// we've encountered airtunes service
				existing_ldmr.setAirtunesParams(airtunes_port, cryptRequired);
			}
		} else {
			Log.d(TAG, "Instantiating Apple device");
			
			CharSequence supported_mime_types;
			
			// Only models starting with "appletv2" get the appletv2 MIME list; each branch takes
			// the first string of its array resource.
			if (model.toLowerCase().startsWith("appletv2")) {
				supported_mime_types = mContext.getResources().getStringArray(R.array.mimetypes_appletv2)[0];
			} else {
				supported_mime_types = mContext.getResources().getStringArray(R.array.mimetypes_airtunes)[0];
			}
			
			AppleLdmr newLdmr = new AppleLdmr(
					mContext, 
					model,
					friendly_name,
					supported_mime_types,
					R.drawable.art_photo_placeholder_250px);
			
			mBonjourNameToLdmr.put(name, newLdmr);
			
			Log.d(TAG, "Initializing Apple device");
		    
			// The renderer is initialized and tagged with its key as UNIQUE_NAME before addClient
			// receives the device's IPv4 address, both ports and the crypt flag.
			newLdmr.init(TwonkyRemoteApplication.getInstance().getLocalServerMonitor());
			newLdmr.setProperty(UNIQUE_NAME, 0, name);
			
			Log.d(TAG, "Adding Apple device");
			
			newLdmr.addClient(info.getInet4Address().getHostAddress(),
					airtunes_port, airplay_port, cryptRequired);	
		}
		
		Log.d(TAG, notice);
	}

	private void log_services(ServiceInfo[] infos) {
		if (infos != null) {
			for (ServiceInfo info : infos) {
				Enumeration<String> keys = info.getPropertyNames();
				Log.d(TAG, "FOUND: " + info.getHostAddress());
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					String val = info.getPropertyString(key);
					if (val != null) {
						Log.d(TAG, key + "= " + val);
					}
				}
			}
		}
	}
	
	/**
	 * Only logs what JmDNS currently lists for both types; the renderer map is left unchanged.
	 */
	public void refreshDevices() {

		if (mJmDNS != null) {
			ServiceInfo[] infos = mJmDNS.list(AIRTUNES_PROTOCOL);
			log_services(infos);
			infos = mJmDNS.list(AIRPLAY_PROTOCOL);
			log_services(infos);
		}
	}

	/**
	 * Finds the renderer a control-point bookmark points to through its UNIQUE_NAME metadata, then
	 * calls disablePlayback on every other renderer. Errors are logged and the steps continue; if
	 * the extracted name matches no entry the lookup gives null and every renderer is disabled.
	 */
	public void disableOtherRenderers(String bookmark) {
		int context = tm_dmr_cp_j.createContext();
		
		// get unique name
		
		int res = tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(context, bookmark);
		if (res != 0) {
			Log.e(TAG, "Go to renderer bookmark failed " + res);
		} 
		
		tm_string_class_j strMetadata = new tm_string_class_j("");
		res = tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(context, UNIQUE_NAME, 0, 0, strMetadata);
		
		if (res != 0) {
			Log.e(TAG, "Extract metadata failed " + res);
		} 
		
		// Nothing returns early after createContext, so the native context is always deleted
		// before the map is touched.
		tm_dmr_cp_j.deleteContext(context);
		
		synchronized (this) {
			AppleLdmr activatedRenderer = mBonjourNameToLdmr.get(strMetadata.Value);
		
			// disable playbacks for all other renderers
			for (AppleLdmr renderer : mBonjourNameToLdmr.values()) {
				if (renderer != activatedRenderer) {
					renderer.disablePlayback();
				}
			}
		}
	}
	
	// called by WifiStateChangeReceiver when the network changes
	synchronized public void onWifiChanged(String bssid) {
		// bssid is not used - just restart discovery
		
		close();
		
		// close has already cleared mJmDNS, so init does not hit its already-initialized check; a
		// failed init is only logged.
		try {
			init();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	
	
}
