/*
 * Tracks WiFi and cellular connectivity for a native communications layer and, when needed, keeps
 * a route to the configured server on mobile data. Constructing it with a Context registers two
 * broadcast receivers and tries to set the system network preference. initialize() then loads the
 * configured WiFi networks and starts the native side, and checkConnectionInfo is polled per
 * adapter type to read system state and pass connection info to native methods. The WiFi receiver
 * records when a connected WiFi drops, so a drop younger than five seconds still counts as
 * connected. Status and certificate events fan out to registered listeners, and preferred SSIDs
 * are read from and saved to configuration as a comma-separated list.
 */
package com.belneza.RADialer.jni.commmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class ComManager {
	 final static String LOG_TAG = "ComManager";
	 /**
	  * Implemented in the native library: initializeJni is called from initialize(), the three
	  * setters receive tower and connection data gathered below, and checkVoiceRSSI returns a
	  * native verdict.
	  */
	 native public void initializeJni(boolean isProvisioned);
	 native public void setCellTowerInfo(String netop, int lac, int cid, int roam);
	 native public void setConnectionInfo(boolean preferredsSSID, String bssid, String ssid, int dhcpIp, int rssi);
	 native public void setConnectionInfoCell(boolean preferredsSSID, int dhcpIp);
	 native public boolean checkVoiceRSSI();
	 private Context m_context;
	 private WifiManager m_wifiManager;
     /**
      * True while this object has switched the system network preference to mobile; the
      * non-forcing branch of forceMobileConnectionForAddress reads it to restore the WiFi
      * preference once and then clears it.
      */
     private boolean m_preferredNetworkSet = false;
     /**
      * Holds the last requestRouteToHost result; while true the route request is skipped, and
      * every hipri start, hipri stop or WiFi preference restore clears it so the route is
      * requested again.
      */
     private boolean m_routeEstablished = false;
     /**
      * Starts true so the constructor's first setNetworkPreference attempt actually runs; the
      * constructor then stores whether that call succeeded, and once false, setNetworkPreference
      * does nothing.
      */
     private boolean canSetNetworkPreference = true;
     /**
      * Network type the constructor applied, later replaced by the preference read just before
      * mobile is forced; only log messages read it.
      */
     private int m_lastPreferredNetwork;
     /**
      * A WiFi loss younger than this many milliseconds still counts as connected; for example a
      * loss at 100000 ms checked at 103000 ms gives 3000 < 5000, so the check reports true.
      */
     final static long WIFI_CONNECTION_LOSS_HYSTERESIS = 5000; // in MilliSec
     
     /**
      * elapsedRealtime() of the last transition out of CONNECTED, reset to 0 when WiFi becomes
      * CONNECTED again; only wifiActionReceiver writes it.
      */
     private long m_wifiNetworkStateConnectLossTime = 0;
     /**
      * Last WiFi state seen in a network-state broadcast; stays UNKNOWN until the first such
      * broadcast arrives.
      */
     private NetworkInfo.State m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
     /**
      * Last cellular IP passed to native, or 0 after a failure or disable; starting at -1 makes
      * the first failure or disable get logged, while repeats of the same outcome stay quiet.
      */
     private int lastConnectedCellIp = -1; 

     private static final String ACTION_SIGNAL_STRENGTH_CHANGED = "android.intent.action.SIG_STR";
     
     private static final String ACTION_EMERGENCY_CALLBACK_MODE_CHANGED 
    	 = "android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED";
     private static final String PHONE_IN_ECM_STATE = "phoneinECMState";
     
     /**
      * System broadcast action strings registered in enableCellActionHandling; cellActionReceiver
      * only logs these events and changes no state.
      */
     private static final String ACTION_ANY_DATA_CONNECTION_STATE_CHANGED
         = "android.intent.action.ANY_DATA_STATE";
     private static final String ACTION_RADIO_TECHNOLOGY_CHANGED="android.intent.action.RADIO_TECHNOLOGY";
     private static final String ACTION_SERVICE_STATE_CHANGED="android.intent.action.SERVICE_STATE";
     private static final String ACTION_DATA_CONNECTION_FAILED="android.intent.action.DATA_CONNECTION_FAILED";

     /**
      * Extra keys read by cellActionReceiver; STATE_CHANGE_REASON_KEY and FAILURE_REASON_KEY hold
      * the same key and serve two different actions.
      */
     private static final String DATA_APN_KEY         = "apn";
     private static final String DATA_APN_TYPES_KEY   = "apnType";
     private static final String DATA_IFACE_NAME_KEY  = "iface";
     private static final String EXTRA_WIFI_INFO_KEY  = "wifiInfo";
     private static final String NETWORK_UNAVAILABLE_KEY   = "networkUnvailable";
     private static final String PHONE_NAME_KEY            = "phoneName";
     private static final String STATE_CHANGE_REASON_KEY   = "reason";
     private static final String FAILURE_REASON_KEY   = "reason";
     private static final String STATE_KEY            = "state";
     
     /**
      * Adapter codes understood by checkConnectionInfo; any other value, NULL_ADAPTER included, is
      * logged and yields false.
      */
     public static final int WIFI_ADAPTER = 0;
     public static final int CELLULAR_VOICE_ADAPTER = 2;
     public static final int NULL_ADAPTER = 3;
     
     final static String  SIM_BSSID = "00:30:44:06:41:92;";
     final static String  SIM_NETOP = "310410";
     final static int     SIM_LAC = 35033;
     final static int     SIM_CID = 47222;
     final static int     SIM_RSSI = -64;
     final static String  SIM_SSID = "scorpwifi";
     final static boolean SIM_ROAM = false;
     private TelephonyManager m_telephonyManager = null;
     private ConnectivityManager m_connectivityManager = null;
     private int m_networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
     
     /**
      * Count of entries in m_configuredNetworkList flagged preferred; GetSelectedConnectionIds
      * sizes its array from it, so it must change together with the flags.
      */
     private int m_preferredNetworksSize;
 
     /**
      * Picks a starting network preference: WiFi when WiFi is enabled, otherwise the current
      * system preference re-applied. The outcome of that first call fixes canSetNetworkPreference,
      * which nothing else reassigns. Receivers are registered here, so unregisterReceivers must be
      * called before the Context goes away.
      */
     public ComManager(Context ctx) {
    	 m_context = ctx;
    	 m_connectivityManager = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	 m_wifiManager = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
    	 m_telephonyManager = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE); 
    	 m_networkType = m_telephonyManager.getNetworkType();

    	 // Read before any change so the log below can show the preference as it was.
    	 int preferredNetwork = m_connectivityManager.getNetworkPreference();
    	 if (null != m_wifiManager && m_wifiManager.isWifiEnabled()) { 
    		 canSetNetworkPreference = setNetworkPreference(ConnectivityManager.TYPE_WIFI);
    		 m_lastPreferredNetwork = ConnectivityManager.TYPE_WIFI;
    	 } else {
    		 canSetNetworkPreference = setNetworkPreference(preferredNetwork);
    		 m_lastPreferredNetwork = preferredNetwork;
    	 }
    	 if (!canSetNetworkPreference) {
    		 AxUtils.axLog(4, 2, "ComManager(): no permission to setNetworkPreference");
    	 } else {
    		 AxUtils.axLog(4, 2, 
        		 "ComManager(): restored default network preference." +
        		 " original="+preferredNetwork + " default="+m_lastPreferredNetwork);
    	 }

    	 // Receivers may fire as soon as they are registered; they touch only the WiFi state
    	 // fields, not the listener list created next.
    	 enableWiFiActionHandling(ctx);
    	 enableCellActionHandling(ctx);
    	 mConnectionListener = new ArrayList<ConnectionStausListener>();
     }
     
     public boolean isWiFiEnabled() { return m_wifiManager.isWifiEnabled(); }
     
     /**
      * Returns WifiManager's result; forceMobileConnectionForAddress calls this off then on after
      * restoring the WiFi preference.
      */
     public boolean setWiFiEnabled(boolean enable) {
    	 AxUtils.axLog(
    		 4, 2, 
    		 "ComManager.setWiFiEnabled(): "+(enable ? "Enabling" : "Disabling")+" WiFi.\n");
    	 return m_wifiManager.setWifiEnabled(enable);
     }
     
     public void WiFiConnect() {	 
     }
     
     public void WiFiDisconnect() {
     }
     
     /**
      * Routes WIFI_ADAPTER to the WiFi check and CELLULAR_VOICE_ADAPTER to the cellular check; for
      * example a value of 3 only logs an error and returns false.
      */
     public boolean checkConnectionInfo(int adapterType)
     {
    	 boolean result = false;
    	 if (adapterType == WIFI_ADAPTER) {
    		 result = checkConnectionInfoWiFi();
    	 } else if (adapterType == CELLULAR_VOICE_ADAPTER)	{
    		 result = checkConnectionInfoCell();
    	 } else {
    		 AxUtils.axLog(1, 2, 
    			 String.format("ComManager.checkConnectionInfo(): Unrecognized adapter type. type=%d\n",
    				 adapterType));
    	 }
    	 return result;
     }
        
     /**
      * Returns true and passes BSSID, SSID, IP and RSSI to native only when WifiInfo has a nonzero
      * IP and the WiFi-active test passes; otherwise it returns the hysteresis result without
      * calling native.
      */
     public boolean checkConnectionInfoWiFi() {
    	 // Passes the current WiFi connection to the native layer.
    	 // This is called periodically by a routine that is called in a loop.
    	 WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();        
    	 boolean result = false;
    	 // A zero IP means no DHCP address yet, which is handled the same as no WiFi.
    	 if (null != wifiInfo && wifiInfo.getIpAddress() != 0)	{
    		// isWifiNetworkConnected falls back to hysteresis itself, so native can still receive
    		// WifiInfo data during a short loss while another network is active.
    		if (isWifiNetworkConnected()) {
    			boolean isPreferredConnectionId = true;
    			// With the any-network setting every SSID counts as preferred; otherwise the
    			// network id must match a configured network flagged preferred.
    			if(!this.m_isAnyNetwork) {
    				isPreferredConnectionId = isPreferredConnectionId(wifiInfo.getNetworkId());
    			} else { 
    				isPreferredConnectionId = true;
    			}
    			// From API 17 on, the SSID is reported in quotes
    			String wifiInfoSsid = wifiInfo.getSSID();
    			// Example: a reported SSID of "office" in quotes becomes office; SSIDs shorter
    			// than two characters, lacking either quote, or reported below API 17 pass
    			// unchanged.
    			if(!TextUtils.isEmpty (wifiInfoSsid) && Build.VERSION.SDK_INT >= 17 && wifiInfoSsid.length() >= 2) {
	    			if(wifiInfoSsid.startsWith("\"") && wifiInfoSsid.endsWith("\"")){
	    				wifiInfoSsid = wifiInfoSsid.substring(1, wifiInfoSsid.length() - 1);
					}
    			}
    			setConnectionInfo(
    				isPreferredConnectionId, 
    				wifiInfo.getBSSID(), 
    				wifiInfoSsid, 
    				wifiInfo.getIpAddress(), 
    				wifiInfo.getRssi());
    			result = true;
    		} else {
    			// With checkStateConnect true this is also true whenever the last broadcast WiFi
    			// state is still CONNECTED.
    			result = isInConnectLossHysteresis(true);
    		}
    	 } else {
    		 result = isInConnectLossHysteresis(true);
    	 }
    	 return result;
     }

     /**
      * Same tests as checkConnectionInfoWiFi, without the preferred-network check and without
      * passing anything to native.
      */
     public boolean isWiFiConnected() {
    	 boolean result = false;
    	 WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
    	 if (null != wifiInfo && wifiInfo.getIpAddress() != 0) {
    		 if (isWifiNetworkConnected()) {
    			 result = true;
    		 } else {
    			 result = isInConnectLossHysteresis(true);
    		 }
    	 } else {
    		 result = isInConnectLossHysteresis(true);	 
    	 }
    	 return result;
     }

     /**
      * A zero IP returns false here with no hysteresis fallback, although isWifiNetworkConnected
      * may still use hysteresis when an IP is present.
      */
     public boolean isConnectedToPreferredWiFi() {
    	 boolean result = false;
    	 WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
    	 if (null != wifiInfo && wifiInfo.getIpAddress() != 0) {
    		 if (isWifiNetworkConnected()) {
			    boolean isPreferredConnectionId = true;
			    if(!m_isAnyNetwork)
			    	isPreferredConnectionId = isPreferredConnectionId(wifiInfo.getNetworkId());
			    else
			    	isPreferredConnectionId = true;
		    	result = isPreferredConnectionId;
    		 }
    	 }
    	 return result;
     }
     
     private int convertINetAddressFromHostToNetOrderIp(byte[] ipbytes) {
    	 return ((ipbytes[0] & 0xFF) | ((ipbytes[1] << 8 ) & 0xFF00) | ((ipbytes[2] << 16) & 0xFF0000) | ((ipbytes[3] << 24) & ~0xFFFFFF));
     } 
     
     /**
      * Returns false when cellular data is off by configuration or within five seconds of a WiFi
      * loss. Otherwise it first forces or releases the mobile route, then returns true in two
      * cases: no active network but hipri or mobile is connected or connecting, with nothing
      * passed to native; or an address distinct from WiFi's was found and passed to native.
      */
     public boolean checkConnectionInfoCell() {
    	 // Gets the IP the route to the server would use and compares it to the Wifi IP.
    	 // If the IP differs, it is passed to the native layer as the cellular IP.
    	 // This is called periodically by a routine that is called in a loop.
    	 int localIp = 0;
    	 boolean hipriConnected = false;
    	 boolean result = false;
    	 if(!isCellDataEnabled()) 
    	 {
    		 // Logs only on the first pass after a change, since later passes already see 0.
    		 if(lastConnectedCellIp != 0) {
    			 lastConnectedCellIp = 0;
    			 AxLog.d(2, "ComManager.checkConnectionInfoCell(): Cellular data usage is disabled.\n");
    		 }
    		 result = false;
    	 }
    	 else if(isInConnectLossHysteresis(false)) {
    		 // Passing false ignores the last broadcast state, so only the five-second window
    		 // after a WiFi loss blocks the cellular check.
    		 result = false;
    	 }
    	 else {
    		 String remoteAddress = (String)configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS);
     	     // A nonzero value lets a connected preferred WiFi replace the forced mobile route.
     	     int adn_wifi = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_WIFI_CONNECTION);
     	     boolean isVo3GCallActive = RADialer.isVo3GCall();
    		 
     	     // Decide whether to force the mobile connection. Ensure it's forced if network voice is needed
    		 // (voice-over-3G), but release it if only data is needed and the WiFi is connected to
    		 // a preferred WiFi network, or just plain connected if the WiFi-enable setting is off.
        	 boolean forceMobileConfig = true;
        	 // Traced cases: no call and WiFi down gives not forced; no call with WiFi up but not
        	 // preferred gives forced; no call with preferred WiFi and the setting 0 gives forced;
        	 // an active Vo3G call gives forced regardless of WiFi.
        	 if (!isVo3GCallActive && (!isWiFiConnected() || (isConnectedToPreferredWiFi() && adn_wifi != 0))) {
        		 forceMobileConfig = false;
        		 m_routeEstablished = false;
        	 }
        	 
    		 try {
    			 // With no remote address configured, neither forcing nor teardown runs and
    			 // hipriConnected stays false.
    			 if (null != remoteAddress) {
    				 hipriConnected = 
    				 forceMobileConnectionForAddress(m_context, remoteAddress, forceMobileConfig, isVo3GCallActive);
    			 }
    		 } catch (Exception e) {
    			 // Any exception from the route logic is logged and the poll continues with
    			 // hipriConnected false.
    			 AxLog.exception(e);
    		 }
    		         
    		 // check if it is connected
    		 NetworkInfo connInfo = m_connectivityManager.getActiveNetworkInfo();
    		 // With no active network, a connected or connecting hipri or mobile network still
    		 // counts as success, but nothing reaches native and lastConnectedCellIp is left
    		 // unchanged.
    		 if (null == connInfo) {
    			 NetworkInfo.State hipriNetState = NetworkInfo.State.UNKNOWN;
    			 NetworkInfo hiprinetworkinfo = m_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
    			 if (hiprinetworkinfo != null) {
    				 hipriNetState = hiprinetworkinfo.getState();	     
    		 		 if((hipriNetState.compareTo(NetworkInfo.State.CONNECTED) == 0) || (hipriNetState.compareTo(NetworkInfo.State.CONNECTING) == 0))
    		 		 {
    		 			 return true;
    		 		 }
    			 }
    			 
	    		 NetworkInfo.State mobileNetState = NetworkInfo.State.UNKNOWN;
    			 NetworkInfo mobilenetworkinfo = m_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    			 if (mobilenetworkinfo != null) {
    				 mobileNetState = mobilenetworkinfo.getState(); 
      		 		 if(mobileNetState.compareTo(NetworkInfo.State.CONNECTED) == 0 || (mobileNetState.compareTo(NetworkInfo.State.CONNECTING) == 0))
      		 		 {
    		 			 return true;
    		 		 }
	    		 }
    			 
    			 if (lastConnectedCellIp != 0) {
    				 AxLog.i(2, "ComManager.checkConnectionInfoCell(): Failed. getActiveNetworkInfo() returned null." +
    		    			 " hiPriState=%s mobileState=%s lastConnectedCellIp=%d\n",
    		    			 hipriNetState.toString(), mobileNetState.toString(), lastConnectedCellIp);
	    		 }
    			 lastConnectedCellIp = 0;
    			 result = false;
    		 }
    		 else {
	    		 int connType = connInfo.getType();
	    		 // WiFi as the active type is accepted only while forceMobileConnectionForAddress
	    		 // reports an established mobile host route, which may date from an earlier poll.
	    		 if(    (connType == ConnectivityManager.TYPE_MOBILE)
	    			 || (connType == ConnectivityManager.TYPE_WIFI && hipriConnected)
	    			 ) {
	    		
		    		 // Use wifi dhcp ip if wifi is connected, compare it to the active network ip.
		    		 // If it is not the same, set the cellular ip to the active network ip. 
		    		 WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
		    		 int WifiIpAddr = 0;
		    		 if (null != wifiInfo) {
		    			 WifiIpAddr = wifiInfo.getIpAddress();
		    		 }
		    		 
		    		 // Active network could be enabled, however not connected.
		    		 if (!connInfo.isConnected()) {
		    			 AxLog.d(2, "ComManager.checkConnectionInfoCell(): getActiveNetworkInfo() returned no active network.\n");
		    		 } 
		    		 else { 
		    			 int socketip = 0;
		    			 // The socket picks the local address of whichever interface currently
		    			 // routes to the server.
		    			 socketip = getIpFromSocket(remoteAddress);
		    			 // use the ip we got from the socket only if there is no wifi ip
		    			 // or the ip isn't the same as the wifi ip
		    			 if (0 != socketip) { 
		    				 // Example: WiFi IP 0x0A01A8C0 and the same socket IP means server
		    				 // traffic still leaves over WiFi, so localIp stays 0; a different
		    				 // socket IP, or no WiFi IP, is taken as the cellular address.
		    				 if ((0 != WifiIpAddr && socketip != WifiIpAddr) || 0 == WifiIpAddr) {
				    			 localIp = socketip;
				    		 }
		    			 }
		    				 
		    			 if (localIp != 0)
		    			 {
					    	 // Native receives the address on every successful poll, while the log
					    	 // and the interface dump happen only when the address changes.
					    	 setConnectionInfoCell(true, localIp);
					    	 if(lastConnectedCellIp!=localIp) {	
				    			 lastConnectedCellIp = localIp;
				    			 AxLog.i(
				    				 2,
				    				 "ComManager.checkConnectionInfoCell(): Network has IP adress. socketip=%s",
				    				 Integer.toHexString(localIp));
				    			 enumerateInterfaceAddresses();
					    	 }
			    			 return true;
		    			 }
		    		 }
		    		 // Reached when the network is not connected or no distinct address was found;
		    		 // logs once per loss.
		    		 if(lastConnectedCellIp != 0) {
		    			 lastConnectedCellIp = 0;
			    		 AxLog.e(2, "ComManager.checkConnectionInfoCell(): Cellular network IP not found.\n");
		    		 }
	    		 }
	    		 result = false;
    		 }
     	 }
    	 return result;
     }

     /**
      * Returns the local IPv4 address the route to the remote uses, in the layout of
      * convertINetAddressFromHostToNetOrderIp, or 0 for a loopback address or any exception.
      * remoteAddress is resolved exactly as given.
      */
     public int getIpFromSocket(String remoteAddress)
     {
    	 // Fallback target used when no address is given.
    	 String remote = "8.8.8.8";
    	 if (null != remoteAddress) {
    		 remote = remoteAddress;
    	 }
    	 int socketip = 0;
    	 // Connecting a datagram socket only selects the local address that the
    	 // route to the remote would use; no data is sent.
    	 DatagramChannel dgc = null;
    	 try {
               InetAddress inetaddress = InetAddress.getByName(remote);
               dgc = DatagramChannel.open();
               DatagramSocket socket = dgc.socket();
               InetSocketAddress socketaddress = new InetSocketAddress(inetaddress, 53);
               socket.connect(socketaddress);
               inetaddress = socket.getLocalAddress();
               inetaddress.toString();
               // A loopback local address means no usable route and is reported as 0.
               boolean isLoopback = inetaddress.isLoopbackAddress();
               if (!isLoopback)	{
            	   int ip = convertINetAddressFromHostToNetOrderIp(inetaddress.getAddress());
            	   socketip = ip;
               }
               socket.close();
           } catch (Exception e) {
        	   e.printStackTrace();
        	   AxUtils.axLog(1, 2, "getIpFromSocket(): exception getting local ip via socket: " + e.toString());
           } finally {
        	   // Runs on every path, so the channel is closed even when an exception skipped
        	   // socket.close().
        	   if (null != dgc) {
        		   try {
        			   dgc.close();
        		   } catch (Exception e) {
        			   AxUtils.axLog(1, 2, "getIpFromSocket(): exception closing channel: " + e.toString());
        		   }
        	   }
           }
    	   return socketip; 
     }
     
     /**
      * Logs every address of every interface with its flags; exceptions are logged rather than
      * thrown.
      */
     public void enumerateInterfaceAddresses()
     {
         try {
     		 Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
             while (en.hasMoreElements()) {
                 NetworkInterface intf = en.nextElement();
                 Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                 while (enumIpAddr.hasMoreElements()) {
                     InetAddress inetAddress = enumIpAddr.nextElement();
                     String inetAddressStr = inetAddress.toString();
                     // IPv6 is detected by a colon in the text form; for those addresses the ip
                     // field shows only the first four bytes.
                     boolean isIpv6 = inetAddressStr.contains(":");
                     byte[] ipbytes = inetAddress.getAddress();
                     int ip = convertINetAddressFromHostToNetOrderIp(ipbytes);
                     String msg = "enumerateInterfaces(): interface=" + intf.getName()
         				+ " inetAddress=" + inetAddressStr
     					+ " ip=" + Integer.toHexString(ip)
     					+ " loopback=" + (inetAddress.isLoopbackAddress() ? "true" : "false")
     					+ " linklocal=" + (inetAddress.isLinkLocalAddress()? "true" : "false")
     					+ " multicast=" + (inetAddress.isMulticastAddress() ? "true" : "false")
     					+ " ipv6=" + isIpv6;
                     AxUtils.axLog(8, 2, msg);
                 }
             }
         } catch (Exception ex) {
        	 ex.printStackTrace();
             AxUtils.axLog(1, 2, "enumerateInterfaces exception: " + ex.toString());
         }
     } 
     
     // This routine takes a string which is in the format xxxURL:port/route and returns
 	// the xxxURL portion of it.
 	public static String extractAddressFromUrl(String url)
 	{
 		String result = "";
 		String tempURL = "";
 		
 		// Search for the scheme seperator in the string
 		int schemeIdx = url.indexOf("://");
 		// Now at this point, if we have a url or address with a scheme
 		if (schemeIdx > 0) {
 			tempURL = url.substring(schemeIdx + 3);
 		} else {
 			tempURL = url;
 		}
 		
 		// Try to find the optional port
 		int idx = tempURL.indexOf(':');
 		if (idx >= 0) {
 			result = tempURL.substring(0, idx);
 	 	} else {
 	 		result = tempURL;
 	 	}

 		// Try to find the optional route
 		idx = result.indexOf('/');
 		// Route and query are cut from what is left after the port cut, so they only matter when
 		// no port was present, e.g. host/path?x gives host.
 		if (idx >= 0)
 			result = result.substring(0, idx);
 		
 		// And finally look for an URL parameter list
 		idx = result.indexOf('?');
 		if (idx >= 0)
 			result = result.substring(0, idx);
 		return result;
 	}
 	
 	private static int lookupHost(String hostname) 
 	{
 	    InetAddress inetAddress;
 	    try {
 	        inetAddress = InetAddress.getByName(hostname);
 	    } catch (UnknownHostException e) {
 	    	AxUtils.axLog(
 	    		2, 2, 
 	    		String.format(
 	    			"ComManager.lookupHost(): Failed. InetAddress.getByName() failed. hostname=%s e=%s",
 	    			hostname, e.toString()));
 	    	return 0;
 	    }
 	    if (inetAddress == null) {
 	       return 0;
 	    }
 	    byte[] addrBytes;
 	    int addr;
 	    addrBytes = inetAddress.getAddress();
 	    addr = ((addrBytes[3] & 0xff) << 24)
 	            | ((addrBytes[2] & 0xff) << 16)
 	            | ((addrBytes[1] & 0xff) << 8)
 	            |  (addrBytes[0] & 0xff);
 	    return addr;
 	}
 	
 	/**
 	 * Returns whether the host route to the server is established after this call; false when not
 	 * forcing or when setup fails. Keeps m_hipriStarted, m_hipriElapsedTime, m_routeEstablished
 	 * and m_preferredNetworkSet in step with the system calls it makes.
 	 */
 	private boolean forceMobileConnectionForAddress(
 		Context context, 
 		String address, 
 		boolean forceMobileConfig, 
 		boolean isVo3GCallActive) 
 	{		
		if (null == m_connectivityManager){
			AxUtils.axLog(
				1, 2, 
	            "forceMobileConnectionForAddress(): m_connectivityManager is null, cannot try to force a mobile connection");
	    	return false;
	    }

        if (!forceMobileConfig)
        {
        	// Don't force the mobile connection. Tear it down if necessary.
            if (m_hipriStarted) {
				// Stopping the feature releases hipri, and the route goes with it, so the flag is
				// cleared and the route is requested again the next time forcing begins.
				int result = m_connectivityManager.stopUsingNetworkFeature(
					ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
            	m_hipriStarted = false;
                AxUtils.axLog(4, 2, "forceMobileConnectionForAddress(): stopUsingNetworkFeature(enableHIPRI) result=" + result);
                m_routeEstablished = false;
            }

            // Undone only if this object forced the mobile preference and WiFi is enabled; WiFi is
            // then switched off and on, which drops and re-establishes its connection.
            if (m_preferredNetworkSet && m_wifiManager != null && isWiFiEnabled()) {
                setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                AxUtils.axLog(4, 2, 
                	"forceMobileConnectionForAddress() wifi enabled, restore network preference." +
                	" original=" + m_lastPreferredNetwork +
                	" now=" + m_connectivityManager.getNetworkPreference());
                m_preferredNetworkSet = false;
                m_routeEstablished = false;
                setWiFiEnabled(false);
                setWiFiEnabled(true);
            }
            return false;
        }

        // Reads the hipri state before deciding whether to start it; a connected or connecting
        // hipri later selects TYPE_MOBILE_HIPRI for the route.
        NetworkInfo networkInfo = m_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
        NetworkInfo.State state = networkInfo.getState();
        long elapsedms = SystemClock.elapsedRealtime() - m_hipriElapsedTime;
        // hipri is restarted on the first poll more than 40 seconds after the last start; started
        // at 10000 ms, a poll at 50001 ms gives 40001 > 40000, so the feature starts again and the
        // route is re-requested.
        boolean refreshcon = m_hipriStarted && elapsedms > 40000;
        boolean hipriConnected = state.compareTo(NetworkInfo.State.CONNECTED) == 0 
        	|| state.compareTo(NetworkInfo.State.CONNECTING) == 0;
        networkInfo = m_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        networkInfo.getState();
        // && binds tighter than ?:, so this equals !(canSetNetworkPreference &&
        // isCellNetworkConnected()); hipri is skipped only when the preference can be forced and
        // mobile is already active.
        boolean startHipriConn = canSetNetworkPreference && isCellNetworkConnected() ? false : true;
        if (refreshcon || (forceMobileConfig && !m_hipriStarted && startHipriConn)) {
        	int result = m_connectivityManager.startUsingNetworkFeature(
        		ConnectivityManager.TYPE_MOBILE, 
        		"enableHIPRI");
            m_hipriElapsedTime = SystemClock.elapsedRealtime();
            m_hipriStarted = true;
            m_routeEstablished = false;
            AxUtils.axLog(4, 2, "forceMobileConnectionForAddress(): hipri network started. result=" + result);
        }

        // The route is requested once per establishment; each hipri start or stop and each
        // preference restore clears the flag.
        if (!m_routeEstablished) {
        	AxUtils.axLog(8, 2, "forceMobileConnectionForAddress(): need to set route");
            int hostaddr = 0;
            String hostname = extractAddressFromUrl(address);
            if (TextUtils.isEmpty(hostname))
            	hostname = address;

            hostaddr = lookupHost(hostname);
            // Both 0, the lookup-failure value, and -1 are rejected before any route or preference
            // change.
            if(0 == hostaddr || -1 == hostaddr) {
            	AxUtils.axLog(
            		1, 2, 
            		"forceMobileConnectionForAddress(): Wrong host address transformation, result was " + hostaddr);
                return false;
            } 
            // Uses the hipri route type when this object started hipri or hipri is already up, and
            // plain mobile otherwise.
            int networkType = m_hipriStarted || hipriConnected ? 
            	ConnectivityManager.TYPE_MOBILE_HIPRI : 
            	ConnectivityManager.TYPE_MOBILE;
            // Without hipri, prefer the mobile network so the route can be set on it.
            if (canSetNetworkPreference && networkType == ConnectivityManager.TYPE_MOBILE) {
                // The current preference is saved for logging, then mobile is preferred;
                // m_preferredNetworkSet records that the WiFi preference must be restored when
                // forcing ends.
                m_lastPreferredNetwork = m_connectivityManager.getNetworkPreference();
                setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
                m_preferredNetworkSet = true;
                AxUtils.axLog(
                	4, 2, 
                	"forceMobileConnectionForAddress(): network preference forced to mobile. was " + 
                	m_lastPreferredNetwork);
            }
            m_routeEstablished = m_connectivityManager.requestRouteToHost(networkType, hostaddr);
            if(!m_routeEstablished) {
    			AxUtils.axLog(
    				1, 2, 
    				"forceMobileConnectionForAddress(): requestRouteToHost failed for target address: " 
    				+ Integer.toHexString(hostaddr) + " host=" + hostname +
                    " type=" + ((networkType == ConnectivityManager.TYPE_MOBILE_HIPRI) ? "hipri" : "mobile"));
            } else {
    			AxUtils.axLog(
    				4, 2,
    				"forceMobileConnectionForAddress(): route set to target address: " 
    				+ Integer.toHexString(hostaddr) + " host=" + hostname +
                    " for network type=" + ((networkType == ConnectivityManager.TYPE_MOBILE_HIPRI) ? "hipri" : "mobile"));
            }
        }
        return m_routeEstablished;
     }
     
     /**
      * Passes operator, LAC, CID and a roaming code to native: ROAMING_ON or ROAMING_OFF when the
      * network type is known, 0 for unknown type or no phone. GSM sends LAC and CID, CDMA sends
      * zeros for both, and other phone types or a null cell location send nothing.
      */
     public void getCellTowerInfo() {
    	 if (m_telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
    		 setCellTowerInfo(m_telephonyManager.getNetworkOperator(), 0, 0, 0);
    	 }
    	 else {
    		boolean roaming = m_telephonyManager.isNetworkRoaming();
    		int ROAMING_ON = 2;
    		int ROAMING_OFF = 1;
    		int roam = ROAMING_ON;
    		if (!roaming) { roam = ROAMING_OFF; }
    		
	     	if (m_telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
	     	{
	     		GsmCellLocation cell;
	     		// The cast relies on GSM phones reporting a GsmCellLocation.
	     		cell = (GsmCellLocation) m_telephonyManager.getCellLocation();
	     		if (cell != null) {
	     			setCellTowerInfo(
	     				m_telephonyManager.getNetworkOperator(), cell.getLac(), cell.getCid(), roam);
	    		}
	     	}
	     	else if (m_telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
	     	{
	     		CellLocation cell;
	     		cell = m_telephonyManager.getCellLocation();
	     		if (cell != null){
	     			setCellTowerInfo(m_telephonyManager.getNetworkOperator(), 0, 0, roam);
	     		}
	     	}
			else if (m_telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				setCellTowerInfo(m_telephonyManager.getNetworkOperator(), 0, 0, 0);	     	   
			}
     	}
     }
     /**
      * True between a startUsingNetworkFeature and a stopUsingNetworkFeature made by this object;
      * m_hipriElapsedTime holds elapsedRealtime() of the last start for the 40-second refresh.
      */
     private boolean m_hipriStarted = false;
     private long m_hipriElapsedTime = 0;
     
     /**
      * Builds the configured-network list before starting native, so the list exists before any
      * WiFi check reads it.
      */
     public void initialize(boolean isProvisioned)
     {
    	 initializeNetworkConfigurations();
    	 initializeJni(isProvisioned);
     }

     /**
      * Snapshot of the system's configured WiFi networks with preferred flags; null until
      * initialize() or GetAllConnectionConfigurations() runs, and replaced whole on each rebuild.
      */
     private ArrayList<ConnectionConfiguration> m_configuredNetworkList;
     
     /**
      * Returns the preferred flag of the first configured network whose UID equals the id; -1, the
      * id for no current network, and unknown ids give false.
      */
     private boolean isPreferredConnectionId(int connectionid) {
    	 if (connectionid != -1) { 
    		for (int i =0; i < m_configuredNetworkList.size(); i ++) {
    			if (m_configuredNetworkList.get(i).GetUID() == connectionid) { 
    				return m_configuredNetworkList.get(i).preferred;
    			}
    		}	 
    		return false;
    	 }
    	 return false;
     }
      
     /**
      * Listeners called in list order by onConnectionChange and onCertNeedConfirm.
      */
     ArrayList<ConnectionStausListener> mConnectionListener;
	 public static interface ConnectionStausListener{
     	 public void onCertificateNeedConfirm(int sslErrorCode, String SubjectName);
		 public void onConnectionStausChange(
			 boolean registered, 
			 boolean bWifi, 
			 boolean bVoice, 
			 String register_status,
		     String error_string,
		     String timestamp,
		     String sslErrorCode);
	 }
	 
     /**
      * Removing first keeps each listener in the list at most once and moves an existing one to
      * the end.
      */
     public void addConnectionStatusListener(ConnectionStausListener cslistener) {
    	 mConnectionListener.remove(cslistener);
    	 mConnectionListener.add(cslistener);
     }
     
     public void removeConnectionStatusListener(ConnectionStausListener cslistener) {
    	 mConnectionListener.remove(cslistener);
     }
     
     /**
      * Hands the status change to each listener in list order with the arguments unchanged; the
      * size is read once before the loop.
      */
     public void onConnectionChange(
    		 boolean registered, 
    		 boolean bWifi, 
    		 boolean bVoice, 
    		 String register_status,
    		 String error_string,
    		 String timestamp,
    		 String sslstr)	{
    	 int size = mConnectionListener.size();
    	 for (int i = 0; i < size; i ++) { 
    		 mConnectionListener.get(i).
    			 onConnectionStausChange(
    			 registered, 
    			 bWifi, 
    			 bVoice, 
				 register_status,
				 error_string,
				 timestamp,
				 sslstr);
    	 }
     }
     
     /**
      * Hands the certificate confirmation request to each listener in list order.
      */
     public void onCertNeedConfirm(int sslErrorCode, String SubjectName) {
    	 int size = mConnectionListener.size();
    	 for (int i = 0; i < size; i ++) { 
    		 mConnectionListener.get(i).onCertificateNeedConfirm(sslErrorCode, SubjectName);
    	 }
     }
     
     /**
      * Native entry points for status queries, certificate trust decisions and forced network
      * selection; their behavior lives in the native library.
      */
     public native int requestConnectionStatus();
     public native void appendPendingCertificateToTrustList();
     public native void clearHandShakeCertificate();
     public native int registerConnectionStatusObserver();
     
     public native int unRegisterConnectionStatusObserver();
     
     public native void notTrustPendingCertificate();

     public native void setForceNetworkSelection(int forcedSetting);
     public native void clearForceNetworkSelection();
     
     /**
      * Picks the roaming or home pair of settings. If either value is -1 the result stays true;
      * otherwise both must equal 1. Examples: server 1 and client 0 gives false, and server -1
      * gives true whatever the client value is.
      */
     private boolean isCellDataEnabled()
     {
    	 boolean result = true;
    	 int cellularDataEnabledOnServer;
		 boolean isNetworkRoaming = m_telephonyManager.isNetworkRoaming();
		 int cellularDataEnabledOnClient;
    	 if (isNetworkRoaming) {
	    	 cellularDataEnabledOnServer = 
	    		 (int)configMgr.getIntValue(
	    			 configMgr.RAConfigGroupCommManager, 
	    			 configParams.RA_I_COMM_ENABLE_CELLULAR_DATA_ROAMING);
	    	 cellularDataEnabledOnClient = 
	    		 (int)configMgr.getIntValue(
	    			 configMgr.RAConfigGroupCommManager, 
	    			 configParams.RA_I_COMM_ALLOW_CELLULAR_DATA_ROAMING);
    	 }
    	 else{
	    	 cellularDataEnabledOnServer = 
	    		 (int)configMgr.getIntValue(
	    			 configMgr.RAConfigGroupCommManager, 
	    			 configParams.RA_I_COMM_ENABLE_CELLULAR_PACKET_DATA);
	    	 cellularDataEnabledOnClient = 
	    		 (int)configMgr.getIntValue(
	    			 configMgr.RAConfigGroupCommManager, 
	    			 configParams.RA_I_COMM_ALLOW_DATA_CONNECTION);
    	 }
	     if (cellularDataEnabledOnServer != -1 && cellularDataEnabledOnClient != -1) {
		     result = cellularDataEnabledOnServer == 1 && cellularDataEnabledOnClient == 1;
	     }
	     return result;
     }
     
     private void initializeNetworkConfigurations() {
    	  List<WifiConfiguration> networks = m_wifiManager.getConfiguredNetworks();
    	  // Stored list format: SSIDs joined by commas, optionally prefixed by -1, to mean any
    	  // network is accepted.
    	  String preferredNetworkssids = (String) configMgr.getStringValue(
    			  configMgr.RAConfigGroupCommManager,  configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI);
    	  String[] preferredNetworks = null; 
    	  // A list starting with "-1," means any network is accepted
       	  if (null != preferredNetworkssids) {
    		  // Example: "-1,a,b" sets any-network; "a,b" does not, and a missing value also sets
    		  // any-network.
    		  m_isAnyNetwork = preferredNetworkssids.startsWith("-1,");
    	  } else { 
    		  m_isAnyNetwork = true;
    	  }
    	  if (m_isAnyNetwork && null != preferredNetworkssids) {
    		  // Dropping the three-character prefix leaves the names, so "-1,a,b" becomes "a,b"; a
    		  // bare "-1," becomes empty and flags nothing preferred.
    		  preferredNetworkssids = preferredNetworkssids.substring(3);
    	  }
    	  if (null != preferredNetworkssids && preferredNetworkssids.length() > 0) { 
    		  preferredNetworks = preferredNetworkssids.split(","); 
    	  }
    	  int size = 0;
    	  if (networks != null) {
    		  size = networks.size();
    	  } 
    	  // Rebuilt from scratch, so preferred flags always come from the stored SSID list and not
    	  // from earlier in-memory changes.
    	  m_configuredNetworkList = new ArrayList<ConnectionConfiguration>(size);
    	  m_preferredNetworksSize = 0;
    	  for (int i = 0; i < size; i ++) { 
    		  ConnectionConfiguration netconf = 
    			  new ConnectionConfiguration(networks.get(i).networkId, networks.get(i).SSID);
    		  m_configuredNetworkList.add(netconf);
    		  if (null != preferredNetworks) { 
    			  for (int j = 0; j < preferredNetworks.length; j ++) { 
    				  // SSIDs are compared exactly as the system configuration stores them, quotes
    				  // included, and the break makes each configuration count once toward
    				  // m_preferredNetworksSize.
    				  if(null != netconf.GetSSID() && netconf.GetSSID().equals(preferredNetworks[j])) {
    					  netconf.preferred = true;
    					  m_preferredNetworksSize ++;
    					  break;
    				  }
    				 
    			  }
    		  }
    	  }
     }
     
     /**
      * Rebuilds from the system on every call and returns the internal list itself, so changes to
      * its preferred flags affect isPreferredConnectionId.
      */
     public ArrayList<ConnectionConfiguration> GetAllConnectionConfigurations()
     {
    	 initializeNetworkConfigurations();
    	 return m_configuredNetworkList;
     }
     
     /**
	 *  Get the network ids of the preferred networks
	 */
	 public int[] GetSelectedConnectionIds() {
		// The array length comes from m_preferredNetworksSize, so it must agree with the flags;
		// both are updated together in the two methods that change them.
		int [] ids = new int[m_preferredNetworksSize];
		int id_i = 0;
		for (int i = 0; i < m_configuredNetworkList.size(); i ++) {
			if (m_configuredNetworkList.get(i).preferred) {
				ids[id_i ++] = m_configuredNetworkList.get(i).GetUID();
			}
		}
		return ids;
	 }
	 
	 /**
	  * True when any WiFi network counts as preferred; set from the stored list prefix and by
	  * SaveSelectedConnectionIds.
	  */
	 private boolean m_isAnyNetwork;
	 /**
	 * Save the network id from java 
	 * to RA config parameter 
	 */
	 public void SaveSelectedConnectionIds(int[] ids) {
		// null selects any network: the stored SSIDs are kept and the prefix added if missing, so
		// "a,b" becomes "-1,a,b" and a missing value becomes "-1,"; in-memory flags are left as
		// they were.
		if (null == ids) {
			 String strid = (String)configMgr.getStringValue(
	    			  configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI);
			 if (null == strid) { 
				 strid = "";
			 }
			 if (!strid.startsWith("-1,")) {
				 strid = "-1," + strid;
			 }
			 configMgr.setStringValue(
				 configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI, strid);
			 m_isAnyNetwork = true;
		} else {
			// Flags are reset, then set for configurations whose UID appears in ids. Example: ids
			// {5, 9} with only 5 configured as SSID a stores "a" and a count of 1; unknown ids are
			// dropped, and copyOf trims the unused slots.
			int size = ids.length;
			int id_i = 0;
			String[] nets = new String[size];
			for (int i = 0; i < m_configuredNetworkList.size(); i ++) { 
				m_configuredNetworkList.get(i).preferred = false;
			}
			m_preferredNetworksSize = 0;
			for (int i = 0; i < m_configuredNetworkList.size(); i ++) {
				ConnectionConfiguration config = m_configuredNetworkList.get(i);
				for (int j = 0; j < size; j ++) {
					if (config.GetUID() == ids[j]) { 
						config.preferred = true;
						nets[id_i ++] = config.GetSSID();
						m_preferredNetworksSize ++;
						break;
					}
				}
			}
			configMgr.setStringValue(
				configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI, 
				TextUtils.join(",", Arrays.copyOf(nets, id_i)));
			m_isAnyNetwork = false;
		}
	 }
    
     private static int ipToInt(String ipAddress) {
        String[] ipAddressInArray = ipAddress.split("\\.");
     
        int result = 0;
        for (int i = 0; i < ipAddressInArray.length; i++) {
            int ip = Integer.parseInt(ipAddressInArray[i]);
            int power = 3 - i;
            result = (int) (result + (ip % 256) * Math.pow(256, power));
        }
        return result;
     } 
   
     /**
      * Returns the first non-loopback address found across interfaces, converted by ipToInt, or 0
      * when none exists or a SocketException occurs.
      */
     private int getSimulatorLocalIpAddress() { 
	     try {
	          for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	              NetworkInterface intf = en.nextElement();
	              for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                  InetAddress inetAddress = enumIpAddr.nextElement();
	                  if (!inetAddress.isLoopbackAddress()) {
	                      Log.d(LOG_TAG, "using host ip address " + inetAddress.getHostAddress().toString());
	                  	  return ipToInt(inetAddress.getHostAddress().toString());
	                  }
	              }
	          }
	     } catch (SocketException ex) {
    	 	  Log.e(LOG_TAG, ex.toString());
	     }
	     return 0;
     }
     
     public boolean isAnyPreferredNetwork() { 
    	 return m_isAnyNetwork;
     }
     
     /**
      * True only when the active network is mobile or hipri and is connected or connecting; no
      * hysteresis applies here.
      */
     public boolean isCellNetworkConnected() {
    	 boolean result = false;
	  	 // Use connectivity manager to check if the active network is _CELL_.
	  	 // Active network could be enabled, however not connected.
	  	 NetworkInfo networkInfo = m_connectivityManager.getActiveNetworkInfo();
	  	 if (null != networkInfo) {
	  		 @SuppressWarnings("unused")
			NetworkInfo.State state = networkInfo.getState();
	  		 int type = networkInfo.getType();
	  		 @SuppressWarnings("unused")
			String typeName = networkInfo.getTypeName();
	  		 networkInfo.getDetailedState();
	  		 if ((type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_HIPRI) &&
	  			 networkInfo.isConnectedOrConnecting()) {
		  		 result = true;
	  		 }
	  	 }
	  	 return result;
     }
     
     /**
      * An active WiFi network counts whatever its connected state; otherwise the hysteresis check
      * with last-state fallback decides, so a last broadcast state of CONNECTED also yields true.
      */
     public boolean isWifiNetworkConnected() {
    	 boolean result = false;
	  	 // Use connectivity manager to check if the active network is _WIFI_.
	  	 NetworkInfo networkInfo = m_connectivityManager.getActiveNetworkInfo();
	  	 if (null != networkInfo) {
	  		 @SuppressWarnings("unused")
			NetworkInfo.State state = networkInfo.getState();
	  		 int type = networkInfo.getType();
	  		 @SuppressWarnings("unused")
			String typeName = networkInfo.getTypeName();
	  		 networkInfo.getDetailedState();
	  		 if (type == ConnectivityManager.TYPE_WIFI) {
		  		 result = true;
	  		 }
	  	 }
	  	 if(!result) {
	  		 result = isInConnectLossHysteresis(true);
	  	 }
	  	 return result;
     }
     
     /**
      * Two tests in order: a loss less than 5000 ms ago, then, if checkStateConnect, a last
      * broadcast state of CONNECTED. With the loss time at 0 the difference is time since boot,
      * which passes the window only in the first five seconds after boot.
      */
     private boolean isInConnectLossHysteresis(boolean checkStateConnect) {
    	 boolean result = false;
    	 long lossTime = SystemClock.elapsedRealtime() - m_wifiNetworkStateConnectLossTime;
    	 if(lossTime < WIFI_CONNECTION_LOSS_HYSTERESIS) {
	    	result = true;
	    	AxUtils.axLog(8, 2, 
    			 "ComManager.isInConnectLossHysteresis: " +
    			 "in connect loss hysteresis:"+
    			 m_wifiNetworkStateConnectLossTime+","+
    			 lossTime+
    			 " state="+m_wifiNetworkState+
    			 "d\n");	    	
    	 }
    	 else if(m_wifiNetworkState == NetworkInfo.State.CONNECTED &&
    			 checkStateConnect) {
	    	 result = true;
	    	 AxUtils.axLog(8, 2, 
	    			 "ComManager.isInConnectLossHysteresis: " +
	    			 "return last state:"+
	    			 m_wifiNetworkStateConnectLossTime+
	    			 " state="+m_wifiNetworkState+
	    			 "d\n");	    	
    	 }
    	 return result;
     }
     
     /**
      * Calls the system only while canSetNetworkPreference holds; an exception from the call, such
      * as a missing permission, is logged and returns false.
      */
     private boolean setNetworkPreference(int Preference){ 
         boolean result = false;
         if (canSetNetworkPreference) { 
        	 try { 
        		 m_connectivityManager.setNetworkPreference(Preference); 
                 result = true;
        	 } catch (Exception e) { 
        		 AxUtils.axLog(1, 2, "Exception calling setNetworkPreference: " + e);
        	 }
         }
         return result;
     }
     
     /**
      * Registered from the constructor; events arrive on the Context's main thread and feed the
      * WiFi state fields used by the hysteresis checks.
      */
     private void enableWiFiActionHandling(Context context) {
    	 IntentFilter iFilter = new IntentFilter();
    	 iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    	 iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    	 iFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    	 iFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
    	 iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    	 iFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION); 
    	 iFilter.addAction(WifiManager.RSSI_CHANGED_ACTION); 
         context.registerReceiver(wifiActionReceiver, iFilter);
     }
     
     /**
      * Both receivers are registered in the constructor; a second call makes unregisterReceiver
      * throw IllegalArgumentException, because they are no longer registered.
      */
     public void unregisterReceivers()
     {
    	 if(null != wifiActionReceiver && null != m_context)
    		 m_context.unregisterReceiver(wifiActionReceiver);
    	 if(null != cellActionReceiver && null != m_context)
    		 m_context.unregisterReceiver(cellActionReceiver);
     }
     
     /**
      * Airplane mode plus the system data, radio and service-state actions; the receiver below
      * only logs them.
      */
     private void enableCellActionHandling(Context context) {
    	 IntentFilter iFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    	 
    	 // Notice whenever the network goes up or down or changes state.
    	 iFilter.addAction(ACTION_ANY_DATA_CONNECTION_STATE_CHANGED);
    	 // Notice when the network is switched between data and voice.
    	 iFilter.addAction(ACTION_RADIO_TECHNOLOGY_CHANGED);
    	 // Notice when the service state changes
    	 iFilter.addAction(ACTION_SERVICE_STATE_CHANGED);
    	 // Notice when data connection fails
    	 iFilter.addAction(ACTION_DATA_CONNECTION_FAILED);
    	 context.registerReceiver(cellActionReceiver, iFilter);
     }

     /**
      * Logging only: no field of this class is changed by these events.
      */
     private final BroadcastReceiver cellActionReceiver = 
    	  new BroadcastReceiver() {
    	  @Override
    	  public void onReceive(Context context, Intent intent) {
    		  String action = intent.getAction();
    		  if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
    			  boolean state = intent.getBooleanExtra("state", false);
    			  AxLog.i(
    				  2,
    				  "ComManager.cellActionReceiver.onReceive(): Airplane mode changed. state=%s\n",
    				  state ? "TRUE" : "FALSE");
		    } else if (action.equals(ACTION_ANY_DATA_CONNECTION_STATE_CHANGED)) {
		    	  String apnName  = intent.getStringExtra(DATA_APN_KEY);
		    	  String apnType  = intent.getStringExtra(DATA_APN_TYPES_KEY);
		    	  String state    = intent.getStringExtra(STATE_KEY);
		    	  String reason   = intent.getStringExtra(STATE_CHANGE_REASON_KEY);
		    	  boolean networkUnvailable = intent.getBooleanExtra(NETWORK_UNAVAILABLE_KEY, false);
		    	  AxLog.i(
		    		  2,
		    		  "ComManager.cellActionReceiver.onReceive():" +
		    		  " Data connection change." +
		    		  " apnName='%s'" +
		    		  " apnType='%s'" +
		    		  " state='%s'" +
		    		  " reason='%s'" +
		    		  " networkUnavailable=%s\n",
		    		  apnName,
		    		  apnType,
		    		  state,
		    		  reason,
		    		  networkUnvailable ? "TRUE" : "FALSE");
		    	  
			} else if (action.equals(ACTION_RADIO_TECHNOLOGY_CHANGED)) {
					String name = intent.getStringExtra(PHONE_NAME_KEY);
					AxLog.i(
						0,
			    		  "ComManager.cellActionReceiver.onReceive():" +
			    		  " Radio change." +
			    		  " name='%s'\n",
			    		  name);
			
			} else if (action.equals(ACTION_SERVICE_STATE_CHANGED)) {
				// Extras are read by fixed key names; a missing key gives the Bundle default of 0,
				// false or null.
				Bundle bundle = intent.getExtras();
		    	  int serviceState = bundle.getInt("state");
		    	  boolean roaming = bundle.getBoolean("roaming");
		    	  String opLong = bundle.getString("operator-alpha-long");
		    	  String opShort = bundle.getString("operator-alpha-short");
		    	  String numeric = bundle.getString("operator-numeric");
		    	  boolean manual = bundle.getBoolean("manual");
		    	  AxLog.i(
		    		  2,
		             "ComManager.cellActionReceiver.onReceive():" +
		             " Service state change." +
		             " state=%s(%d)" +
		             " roaming=%s" +
		             " opLong='%s'" +
		             " opShort='%s'" +
		             " opNum='%s'" +
		             " manual=%s\n",
		             ServiceState_str(serviceState), serviceState,
		             roaming ? "TRUE" : "FALSE",
		             opLong,
		             opShort,
		             numeric,
		             manual ? "TRUE" : "FALSE");
		    	  
			} else if (action.equals(ACTION_DATA_CONNECTION_FAILED)) {
				    String name = intent.getStringExtra(PHONE_NAME_KEY);
				    String state = intent.getStringExtra(STATE_KEY);
				    String reason = intent.getStringExtra(FAILURE_REASON_KEY);
				    AxLog.i(
				    	2,
				        "ComManager.cellActionReceiver.onReceive():" +
				        " Data connection failed." +
				        " name='%s'" +
				        " state='%s'" +
				        " reason='%s'\n",
				        name,
				        state,
				        reason);
				    
			} else {
				AxLog.d(
					2,
				        "ComManager.cellActionReceiver.onReceive():" +
				        " Ignoring unrecognized action type." +
				        " action='%s'\n",
				        action);
			}
    	  }
     };

     /**
      * Maps ServiceState constants to their names for logs; any other value gives (unrecognized).
      */
     public static String ServiceState_str(int state) {
         String strState = "(unrecognized)";
         switch (state) {
         case ServiceState.STATE_IN_SERVICE:
             strState = "STATE_IN_SERVICE";
             break;

         case ServiceState.STATE_OUT_OF_SERVICE:
             strState = "STATE_OUT_OF_SERVICE";
             break;

         case ServiceState.STATE_EMERGENCY_ONLY:
             strState = "STATE_EMERGENCY_ONLY";
             break;

         case ServiceState.STATE_POWER_OFF:
             strState = "STATE_POWER_OFF";
             break;
             
         default:
             break;
         }
         return strState;
    }
     
     /**
      * Maps WifiManager state constants to their names; the -1 used for a missing extra gives
      * (unrecognized).
      */
     public static String WifiState_str(int state) {
         String strState = "(unrecognized)";
         switch (state) {
         case WifiManager.WIFI_STATE_DISABLING:
        	 strState = "WIFI_STATE_DISABLING";
             break;

         case WifiManager.WIFI_STATE_DISABLED:
        	 strState = "WIFI_STATE_DISABLED";
             break;

         case WifiManager.WIFI_STATE_ENABLING:
        	 strState = "WIFI_STATE_ENABLING";
             break;

         case WifiManager.WIFI_STATE_ENABLED:
        	 strState = "WIFI_STATE_ENABLED";
             break;
             
         case WifiManager.WIFI_STATE_UNKNOWN:
        	 strState = "WIFI_STATE_UNKNOWN";
             break;
             
         default:
             break;
         }
         return strState;
    }
     
     /**
      * The only receiver path that changes state: network-state broadcasts update
      * m_wifiNetworkState and the loss time, while every other action is only logged.
      */
     private final BroadcastReceiver wifiActionReceiver = 
     new BroadcastReceiver() {
    	  @Override
    	  public void onReceive(Context context, Intent intent) {
    		  String action = intent.getAction();
    	 
    		  if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) { 
    			  String networkInfoStr = null;
    			  NetworkInfo nInfo = 
    				  (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
    			  if(nInfo != null) {
    				  NetworkInfo.State nstate = nInfo.getState();
    				  // Remember when a connected WiFi was lost
    				  if (m_wifiNetworkState != nstate) {
    					  if(m_wifiNetworkState == NetworkInfo.State.CONNECTED) {
    						  m_wifiNetworkStateConnectLossTime = SystemClock.elapsedRealtime();
    						  AxLog.d(2, "ComManager.wifiActionReceiver.onReceive(): loss of connect\n");
    					  }
    					  else if(nstate == NetworkInfo.State.CONNECTED) {
    						  m_wifiNetworkStateConnectLossTime = 0;
    					  }
    				  }
    				  m_wifiNetworkState = nstate;
    				  networkInfoStr = String.format(
    					  "(connectLossTime=%d type=%s subtype=%s state=%s detailedState=%s extraInfo='%s' reason='%s') m_wifiNetworkState=%s",
    					  m_wifiNetworkStateConnectLossTime,
    					  nInfo.getTypeName(),
    					  nInfo.getSubtypeName(),
    					  nInfo.getState().toString(),
    					  nInfo.getDetailedState().toString(),
    					  nInfo.getExtraInfo(),
    					  nInfo.getReason(),
    					  m_wifiNetworkState.toString()
    					  );
    			  }
    			  
    			  String wifiInfoStr = null;
    			  WifiInfo wInfo = 
    					  (WifiInfo)intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
    			  if(wInfo != null) {
    				  wifiInfoStr = String.format(
    					  "(macAddress=%s ssid='%s' bssid=%s supplicantState=%s detailedState=%s linkSpeed=%d rssi=%d)",
    					  wInfo.getMacAddress(),
    					  wInfo.getSSID(),
    					  wInfo.getBSSID(),
    					  wInfo.getSupplicantState().toString(),
    					  WifiInfo.getDetailedStateOf(wInfo.getSupplicantState()).toString(),
    					  wInfo.getLinkSpeed(),
    					  wInfo.getRssi()
    					  );
    			  }

    			  String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);

    			  String ip = null;
				  WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				  WifiInfo conInfo = wifiManager.getConnectionInfo();
				  if ((null != conInfo) && (-1 < conInfo.getNetworkId())) {
					  int ipi = conInfo.getIpAddress();
					  ip = String.format(
						  "%d.%d.%d.%d", 
						  ipi & 0xff,
						  ipi >> 8 & 0xff,
						  ipi >> 16 & 0xff,
						  ipi >> 24 & 0xff);
    			  }
    			  
    			  AxLog.i(2,
    				  "ComManager.wifiActionReceiver.onReceive():" +
	    			  " WiFi network state changed." +
	    			  " networkInfo=%s" +
	    			  " wifiInfo=%s" +
	    			  " bssid=%s" +
	    			  " ip=%s\n",
	    			  networkInfoStr,
	    			  wifiInfoStr,
	    			  bssid,
	    			  ip);
    			  
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// -1 when the extra is missing, printed through WifiState_str as (unrecognized).
				int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				int prevState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
				String ip = null;
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo conInfo = wifiManager.getConnectionInfo();
				if ((null != conInfo) && (-1 < conInfo.getNetworkId())) {
					int ipi = conInfo.getIpAddress();
					ip = String.format(
						"%d.%d.%d.%d", 
						ipi & 0xff,
						ipi >> 8 & 0xff,
						ipi >> 16 & 0xff,
						ipi >> 24 & 0xff);
				}
				AxLog.i(
					2,
	    			  "ComManager.wifiActionReceiver.onReceive():" +
	    			  " WiFi state changed." +
	    			  " newState=%s(%d)" +
	    			  " prevState=%s(%d)" +
	    			  " ip=%s\n",
	    			  WifiState_str(newState), newState,
	    			  WifiState_str(prevState), prevState,
	    			  ip);
				
			} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				// Note that this is the state of authentication to a single bssid.
				// It does not indicate connected/disconnected as it pertains to the Wifi network.
				SupplicantState supp = 
					(SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				String strState = null;
				if (supp != null) {
					strState = supp.toString();
				}
				AxLog.i(
					2,
					"ComManager.wifiActionReceiver.onReceive():" +
					" WiFi supplicant state changed." +
					" supplicantState=%s\n", 
					strState);

			} else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				AxLog.d(2, "ComManager.wifiActionReceiver.onReceive(): action='%s'\n", action);
			} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) { 
				AxLog.d(2, "ComManager.wifiActionReceiver.onReceive(): action='%s'\n", action);
			} else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) { 
				AxLog.d(2, "ComManager.wifiActionReceiver.onReceive(): action='%s'\n", action);
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) { 
				AxLog.d(2, "ComManager.wifiActionReceiver.onReceive(): action='%s'\n", action);
			} else {
				AxLog.d(2, "ComManager.wifiActionReceiver.onReceive(): action='%s'\n", action);
			}
    	  }
     };
}
